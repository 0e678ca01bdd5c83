/*
 * Bridges engine callbacks to app objects by reflection. registerListener resolves a public
 * one-argument method on the listener's class and stores it per target and event; onEngineEvent,
 * called by the engine, copies the matching registrations under the lock and invokes them after
 * releasing it, turning the double value into an int when the signature begins with "(I)".
 * Analysis calls go straight to the single engine instance, built with this object as its event
 * sink, so every event it reports arrives here.
 */
package com.evlevan.crossdj;

import android.util.Log;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

import standin.engine.AudioEngine;

/**
 * The app's side of the audio engine. Listeners are kept per target and event; when the engine
 * reports an event, the method registered by name is called with its argument typed from the
 * JNI signature: "(D)V" takes a double, "(I)V" an int.
 */
public class CrossInstanceAbstraction implements AudioEngine.EventSink {

    /**
     * ANALYSER is the only target, and onEngineEvent looks up only that target.
     */
    public enum CBTarget {
        ANALYSER
    }

    /**
     * One registered callback; intArgument records at registration whether the method takes an int
     * rather than a double.
     */
    private static class Registration {
        final String event;
        final Object listener;
        final Method method;
        final boolean intArgument;

        Registration(String event, Object listener, Method method, boolean intArgument) {
            this.event = event;
            this.listener = listener;
            this.method = method;
            this.intArgument = intArgument;
        }
    }

    /**
     * Lists are created on first registration for a target and are read and changed only while
     * holding this object's monitor.
     */
    private final Map<CBTarget, List<Registration>> listeners = new EnumMap<CBTarget, List<Registration>>(CBTarget.class);
    private final AudioEngine analyser = new AudioEngine(this);

    /**
     * className is the listener's name on the engine's side. A listener registered again for the
     * same event replaces its previous registration.
     */
    public synchronized void registerListener(CBTarget target, String event, String className, String method, String jniSignature, Object listener) {
        // Any signature not starting with "(I)", "(D)V" among them, looks up a double parameter.
        boolean intArgument = jniSignature.startsWith("(I)");
        try {
            // getMethod finds only public methods, inherited ones included; if none matches, the
            // exception is thrown before the map is touched, so earlier registrations stay as they
            // were.
            Method m = listener.getClass().getMethod(method, intArgument ? int.class : double.class);
            List<Registration> registrations = listeners.get(target);
            if (registrations == null) {
                registrations = new ArrayList<Registration>();
                listeners.put(target, registrations);
            }
            // Walks backward so a removal does not shift indexes still to be visited; listeners
            // match by identity, so an equal but distinct object counts as a separate listener.
            for (int i = registrations.size() - 1; i >= 0; i--) {
                if (registrations.get(i).listener == listener && registrations.get(i).event.equals(event)) {
                    registrations.remove(i);
                }
            }
            registrations.add(new Registration(event, listener, m, intArgument));
        } catch (NoSuchMethodException e) {
            throw new IllegalArgumentException("No method " + method + jniSignature + " in " + className, e);
        }
    }

    public synchronized void unRegisterListener(CBTarget target, Object listener) {
        List<Registration> registrations = listeners.get(target);
        if (registrations != null) {
            // Removes the listener from every event on this target; a target never registered has
            // no list and nothing happens.
            for (int i = registrations.size() - 1; i >= 0; i--) {
                if (registrations.get(i).listener == listener) {
                    registrations.remove(i);
                }
            }
        }
    }

    public void analyseTrack(String path, String trackId) {
        analyser.analyse(path);
    }

    /**
     * Ends the running analysis, which then reports "end" 0. The status is the caller's reason.
     */
    public void cancelAnalysis(int status) {
        analyser.cancel();
    }

    public float getAnalysedBpm() {
        return analyser.getBpm();
    }

    /**
     * Called on the engine's thread. The listeners are called outside this object's lock, since a
     * listener may wait on a thread that registers listeners.
     */
    @Override
    public void onEngineEvent(String event, double value) {
        List<Registration> targets = new ArrayList<Registration>();
        synchronized (this) {
            List<Registration> registrations = listeners.get(CBTarget.ANALYSER);
            if (registrations != null) {
                for (Registration r : registrations) {
                    if (r.event.equals(event)) {
                        targets.add(r);
                    }
                }
            }
        }
        for (Registration r : targets) {
            try {
                if (r.intArgument) {
                    // The cast truncates toward zero: 2.9 becomes 2 and -1.5 becomes -1.
                    r.method.invoke(r.listener, (int) value);
                } else {
                    r.method.invoke(r.listener, value);
                }
            } catch (Exception e) {
                // A failing listener is logged and the remaining ones still run; exceptions thrown
                // inside the method arrive wrapped in InvocationTargetException.
                Log.e("CrossInstance", "Listener failed for " + event, e);
            }
        }
    }
}

/*
 * Creates the process-wide objects once in Application.onCreate and exposes them as static fields,
 * so any activity or fragment can reach them once the application has started.
 */
package com.evlevan.crossdj;

import android.app.Application;

/**
 * Holds the app-wide objects: the audio engine side, the deck states, billing and the remote
 * media services.
 */
public class CrossDJApplication extends Application {

    public static CrossInstanceAbstraction cross;
    /**
     * One flag per deck. 1 means that deck runs its own analysis.
     */
    public static int[] deckStateFlags;
    public static InAppBillingManager iabManager;
    public static RemoteMediaServices remoteMediaServices;

    @Override
    public void onCreate() {
        super.onCreate();
        cross = new CrossInstanceAbstraction();
        // Two entries, index 0 and 1, one per deck, all starting at 0.
        deckStateFlags = new int[2];
        iabManager = new InAppBillingManager();
        remoteMediaServices = new RemoteMediaServices(this);
    }
}

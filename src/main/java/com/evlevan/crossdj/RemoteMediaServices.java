/*
 * Runs one background thread per upload, streaming the file to the upload server created for that
 * service under the app's files directory. Each progress report is stored under the service name,
 * "|" and the file path, and posted to the registered listeners on the main thread, so rows can
 * both poll the last value with getUploadProgress and be told of each change. Progress and
 * listeners live in concurrent collections because upload threads and the main thread use them at
 * once.
 */
package com.evlevan.crossdj;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import standin.upload.UploadServer;

/**
 * Uploads mixes to the remote media services and keeps the progress of each upload, by service
 * name and file path, for the rows that show it.
 */
public class RemoteMediaServices {

    public enum RemoteServices {
        /**
         * The name serves as the folder under remote/ and as the prefix of the progress keys.
         */
        SOUNDCLOUD("SoundCloud");

        private final String serviceName;

        RemoteServices(String serviceName) {
            this.serviceName = serviceName;
        }
    }

    /**
     * Called on the main thread. A percent of -1 means the upload failed.
     */
    public interface OnUploadProgressListener {
        void onUploadProgress(String serviceName, String filePath, int percent);
    }

    /**
     * Filled once in the constructor with one server per enum value, and only read afterwards,
     * also from upload threads.
     */
    private final Map<RemoteServices, UploadServer> servers = new EnumMap<RemoteServices, UploadServer>(RemoteServices.class);
    /**
     * Maps service name, "|" and file path to the last percent reported, -1 after a failure;
     * entries are only added or overwritten here.
     */
    private final Map<String, Integer> progress = new ConcurrentHashMap<String, Integer>();
    /**
     * Copy-on-write lets the main thread iterate while listeners are added or removed without a
     * ConcurrentModificationException.
     */
    private final List<OnUploadProgressListener> listeners = new CopyOnWriteArrayList<OnUploadProgressListener>();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    public RemoteMediaServices(Context context) {
        for (RemoteServices service : RemoteServices.values()) {
            servers.put(service, new UploadServer(new File(context.getFilesDir(), "remote/" + service.serviceName)));
        }
    }

    public String getServiceName(RemoteServices service) {
        return service.serviceName;
    }

    public void addOnUploadProgressListener(OnUploadProgressListener listener) {
        listeners.add(listener);
    }

    public void removeOnUploadProgressListener(OnUploadProgressListener listener) {
        listeners.remove(listener);
    }

    /**
     * Returns the last progress of this file's upload to this service, or null when none ran.
     */
    public Integer getUploadProgress(String serviceName, String filePath) {
        return progress.get(serviceName + "|" + filePath);
    }

    public void uploadMix(final RemoteServices service, final String filePath) {
        final String serviceName = getServiceName(service);
        // Every call starts a new thread; two uploads of the same file to the same service run at
        // once and write the same progress key.
        new Thread("upload") {
            @Override
            public void run() {
                UploadServer.ProgressListener report = new UploadServer.ProgressListener() {
                    @Override
                    public void onProgress(int percent) {
                        reportProgress(serviceName, filePath, percent);
                    }
                };
                File file = new File(filePath);
                try {
                    InputStream in = new FileInputStream(file);
                    try {
                        // The file's length is passed as the total size the server receives.
                        servers.get(service).receive(file.getName(), in, file.length(), report);
                    } finally {
                        in.close();
                    }
                } catch (IOException e) {
                    // A failure to open, read or close is reported as -1 through the same path as
                    // progress, so listeners see it on the main thread.
                    report.onProgress(-1);
                }
            }
        }.start();
    }

    private void reportProgress(final String serviceName, final String filePath, final int percent) {
        // Stored before posting, so a listener that calls getUploadProgress finds this value or a
        // later one.
        progress.put(serviceName + "|" + filePath, percent);
        // Handler posts run in order on the main thread, and each post captures its own percent,
        // so listeners see every reported value in sequence.
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                for (OnUploadProgressListener listener : listeners) {
                    listener.onUploadProgress(serviceName, filePath, percent);
                }
            }
        });
    }
}

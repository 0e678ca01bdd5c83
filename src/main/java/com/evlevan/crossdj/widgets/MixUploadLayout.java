/*
 * A row view that tracks the uploads of the file set through setFilePath. It registers with the
 * shared remote media services only while it is attached to a window. Setting the path fills each
 * service's child row from the stored progress, and each later progress event for the same path
 * updates that row.
 */
package com.evlevan.crossdj.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.appworks.djmixonline.R;
import com.evlevan.crossdj.CrossDJApplication;
import com.evlevan.crossdj.RemoteMediaServices;

/**
 * A mix's row. Its upload rows, tagged by service name, show the upload progress of its file.
 */
public class MixUploadLayout extends RelativeLayout implements RemoteMediaServices.OnUploadProgressListener {

    private String filePath = null;

    public MixUploadLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setFilePath(String filePath) {
        this.filePath = filePath;
        for (RemoteMediaServices.RemoteServices service : RemoteMediaServices.RemoteServices.values()) {
            String serviceName = CrossDJApplication.remoteMediaServices.getServiceName(service);
            // Reading the stored progress here shows uploads already under way for the new path
            // without waiting for the next event.
            showProgress(serviceName, CrossDJApplication.remoteMediaServices.getUploadProgress(serviceName, filePath));
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        CrossDJApplication.remoteMediaServices.addOnUploadProgressListener(this);
    }

    @Override
    protected void onDetachedFromWindow() {
        // Removed before detaching so that the services keep no listener for a view that is off
        // the window.
        CrossDJApplication.remoteMediaServices.removeOnUploadProgressListener(this);
        super.onDetachedFromWindow();
    }

    @Override
    public void onUploadProgress(String serviceName, String uploadedPath, int percent) {
        // Events for other files are ignored, and while no path is set none of them match.
        if (uploadedPath.equals(filePath)) {
            showProgress(serviceName, percent);
        }
    }

    /**
     * A row with no upload for this file is hidden.
     */
    private void showProgress(String serviceName, Integer percent) {
        View row = findViewWithTag(serviceName);
        if (row == null) {
            return;
        }
        row.setVisibility(percent == null ? GONE : VISIBLE);
        if (percent != null) {
            ((ProgressBar) row.findViewById(R.id.uploadProgressBar)).setProgress(Math.max(percent, 0));
            ((TextView) row.findViewById(R.id.uploadStatus)).setText(serviceName + ": "
                    + (percent < 0 ? "upload failed" : percent < 100 ? percent + "%" : "uploaded"));
        }
    }
}

/*
 * Lets the user upload one mix to a remote service. It reads the mix's path, title and cover from
 * the bundle its intent carries and shows the title and the cover. It then adds one button per
 * remote service, and a click hands the path to the shared remote media services and closes the
 * screen.
 */
package com.evlevan.crossdj;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.appworks.djmixonline.R;
import com.evlevan.crossdj.adapters.MyMixesAdapter;
import com.evlevan.crossdj.utils.ImageResizer;

/**
 * Shows the mix given in the "mix_infos" bundle and uploads it to the remote service chosen. The
 * progress shows on the mix's row.
 */
public class ShareActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.share_mix);
        // The intent must carry this bundle, because the following lines read from it without a
        // null check.
        Bundle mixInfos = getIntent().getBundleExtra("mix_infos");
        // Final so that each button's click listener can capture it.
        final String mixPath = mixInfos.getString(MyMixesAdapter.MIX_PATH_KEY);
        ((TextView) findViewById(R.id.shareMixTitle)).setText(mixInfos.getString(MyMixesAdapter.MIX_TITLE_KEY));
        ImageView cover = (ImageView) findViewById(R.id.shareMixCover);
        // The cover is decoded to the width set in the cover view's layout params.
        ImageResizer imageLoader = new ImageResizer(this, cover.getLayoutParams().width);
        imageLoader.setLoadingImage(com.facebook.ads.R.drawable.abc_btn_check_material);
        imageLoader.loadImage(mixInfos.getString(MyMixesAdapter.MIX_COVER_KEY), cover);

        LinearLayout services = (LinearLayout) findViewById(R.id.shareServices);
        // One button per value of RemoteServices, added in the enum's order and labelled with that
        // service's name.
        for (final RemoteMediaServices.RemoteServices service : RemoteMediaServices.RemoteServices.values()) {
            Button upload = new Button(this);
            upload.setText("Upload to " + CrossDJApplication.remoteMediaServices.getServiceName(service));
            upload.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The path is handed over and the screen closes at once, without waiting for
                    // the upload.
                    CrossDJApplication.remoteMediaServices.uploadMix(service, mixPath);
                    finish();
                }
            });
            services.addView(upload);
        }
    }
}

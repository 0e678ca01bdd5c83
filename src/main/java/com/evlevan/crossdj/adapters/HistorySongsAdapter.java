/*
 * Shows song history rows from a cursor whose columns are read by fixed position, and loads cover
 * art through an ImageResizer. When the context is a FragmentActivity, the resizer gets a "thumbs"
 * memory cache sized at a quarter of memory. newView only inflates; bindView first makes sure the
 * row has a ViewHolder tag, then fills in the text fields, the cover, a formatted duration and a
 * source label. bindView also stores the row's reference table name on the view under a separate
 * tag key. setFinalCoverSize lets the caller change the decode size after construction.
 */
package com.evlevan.crossdj.adapters;

import android.content.Context;
import android.database.Cursor;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.widget.CursorAdapter;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.facebook.ads.R;
import com.evlevan.crossdj.utils.CollectionUtils;
import com.evlevan.crossdj.utils.ImageCache;
import com.evlevan.crossdj.utils.ImageResizer;

/**
 * Adapter for History
 */
public class HistorySongsAdapter extends CursorAdapter {
    ImageResizer mImageLoader;
    int mImageSize;

    public HistorySongsAdapter(Context context, Cursor cursor, int flags) {
        super(context, cursor, flags);
        // This pixel size is the loader's starting decode size and the value setFinalCoverSize
        // compares against.
        mImageSize = context.getResources().getDimensionPixelSize(R.dimen.abc_dialog_min_width_minor);
        mImageLoader = new ImageResizer(context, mImageSize);
        mImageLoader.setLoadingImage(R.drawable.abc_btn_check_material);

        // With any other context no cache is attached, so covers still load but without the shared
        // memory cache.
        if (context instanceof FragmentActivity) {
            ImageCache.ImageCacheParams cacheParams = new ImageCache.ImageCacheParams(context, "thumbs");
            // 25% of memory should be fine for caching
            cacheParams.setMemCacheSizePercent(0.25f);
            // Find fragment manager from provided FragmentActivity
            FragmentManager manager = ((FragmentActivity) context).getSupportFragmentManager();
            // Give it to image loader
            mImageLoader.addImageCache(manager, cacheParams);
        }
    }

    /**
     * Columns are read by position, so the query behind the cursor must return them in exactly
     * this order; position 1 is never read here. These fields are static and not final, so
     * changing one affects every instance.
     */
    public static int TRACK_NUM_COL_INDEX = 0;
    public static int TITLE_COL_INDEX = 2;
    public static int REF_TABLE_COL_INDEX = 3;
    public static int ARTIST_COL_INDEX = 4;
    public static int TRACK_PATH_COL_INDEX = 5;
    public static int COVER_ART_COL_INDEX = 6;
    public static int BPM_COL_INDEX = 7;
    public static int DURATION_COL_INDEX = 8;
    public static int START_TIME_COL_INDEX = 9;

    private class ViewHolder {
        TextView title;
        TextView artistAlbum;
        ImageView cover;
        TextView bpm;
        TextView duration;
        TextView trackNumber;
        TextView fromWhere;
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        // Builds the holder only on the first bind of a view; later binds reuse the tag.
        checkViewHolderExistence(view);

        ViewHolder h = (ViewHolder) view.getTag();

        h.title.setText(cursor.getString(TITLE_COL_INDEX));
        h.trackNumber.setText(cursor.getString(TRACK_NUM_COL_INDEX));
        h.artistAlbum.setText(cursor.getString(ARTIST_COL_INDEX));
        mImageLoader.loadImage(cursor.getString(COVER_ART_COL_INDEX), h.cover);

        h.bpm.setText(cursor.getString(BPM_COL_INDEX));
        String durationStr = cursor.getString(DURATION_COL_INDEX);
        // Anything that is not all digits shows as zero time. For example "215000" is parsed to
        // 215000 ms, while null or "3:35" falls back to 0L.
        if (durationStr == null || !durationStr.matches("\\d+")) {
            h.duration.setText(CollectionUtils.convertTimeToPresentableString(0L, true));
        } else {
            h.duration.setText(CollectionUtils.convertTimeToPresentableString(Long.parseLong(durationStr), true));
        }
        String table = cursor.getString(REF_TABLE_COL_INDEX);
        // This keyed tag is stored apart from the plain tag that holds the ViewHolder, so both
        // live on the same row and the table can be read back from the view.
        view.setTag(com.appworks.djmixonline.R.id.table_ref_id, table);
        // Only rows from "collectionCloud" get the colored label. Every other row clears the text
        // so a recycled view does not keep an old label.
        if ("collectionCloud".equals(table)) {
            h.fromWhere.setText(Html.fromHtml("<font color='#FF931E'>SoundCloud</font>"));
        } else {
            h.fromWhere.setText("");
        }
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        return LayoutInflater.from(context).inflate(com.appworks.djmixonline.R.layout.history_songs_item, parent, false);
    }

    /**
     * Looks up all seven child views once per row view and keeps them in the tag, so bindView
     * skips findViewById on recycled rows.
     */
    protected void checkViewHolderExistence(View v) {
        if (v.getTag() == null) {
            ViewHolder h = new ViewHolder();
            h.title = (TextView) v.findViewById(com.appworks.djmixonline.R.id.textTitle);
            h.trackNumber = (TextView) v.findViewById(com.appworks.djmixonline.R.id.trackNumber);
            h.artistAlbum = (TextView) v.findViewById(com.appworks.djmixonline.R.id.textArtistAlbum);
            h.duration = (TextView) v.findViewById(com.appworks.djmixonline.R.id.textDuration);
            h.bpm = (TextView) v.findViewById(com.appworks.djmixonline.R.id.textBpm);
            h.cover = (ImageView) v.findViewById(com.appworks.djmixonline.R.id.cover);
            h.fromWhere = (TextView) v.findViewById(com.appworks.djmixonline.R.id.textFromWhere);
            v.setTag(h);
        }
    }


    public ImageResizer getImageLoader() {
        return mImageLoader;
    }

    /**
     * The loader is only reconfigured when the size actually changes; for example calling it twice
     * with 240 updates the loader once.
     */
    public void setFinalCoverSize(int coverSize) {
        if (coverSize != mImageSize) {
            mImageLoader.setImageSize(coverSize);
            mImageSize = coverSize;
        }
    }
}

/*
 * Shows the store's one pack in a list whose rows are as wide as the screen and 96dp tall;
 * onCreate fixes those sizes before the adapter is attached, and loadImage scales each row's
 * background to the same sizes. Tapping a row hands a pack that is not owned to the shared billing
 * manager, and every resume redraws the rows so ownership is read again.
 */
package com.evlevan.crossdj;

import android.app.ListActivity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;

import com.appworks.djmixonline.R;
import com.evlevan.crossdj.adapters.InAppArrayAdapter;
import com.evlevan.crossdj.objects.InAppDesc;

/**
 * Lists the in-app packs. A click on a pack that the user does not own asks to buy it.
 */
public class CrossDJStore extends ListActivity {

    private InAppArrayAdapter mAdapter;
    private int mItemWidth;
    private int mItemHeight;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mAdapter = new InAppArrayAdapter(this);
        mAdapter.add(new InAppDesc("advanced_audio", R.string.advanced_audio_title, R.string.advanced_audio_desc,
                R.drawable.inapp_logo, R.drawable.inapp_background, getString(R.string.advanced_audio_price)));
        mItemWidth = getResources().getDisplayMetrics().widthPixels;
        // 96 density-independent pixels in physical pixels: at density 2.0 this is 192.
        mItemHeight = (int) (96 * getResources().getDisplayMetrics().density);
        mAdapter.setItemSizes(mItemWidth, mItemHeight);
        setListAdapter(mAdapter);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // A pack bought elsewhere shows as owned when the store comes back.
        mAdapter.notifyDataSetChanged();
    }

    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
        InAppDesc inAppDesc = mAdapter.getItem(position);
        // Clicks on owned packs do nothing, so this path starts a purchase only for packs not yet
        // owned.
        if (!inAppDesc.isOwnedByUser()) {
            CrossDJApplication.iabManager.buyInapp(inAppDesc.getPackId(), this);
        }
    }

    /**
     * Shows the pack's background on its row, scaled to the rows' size.
     */
    public void loadImage(int resId, View row) {
        // The full bitmap is decoded on every call, then scaled with filtering to exactly
        // mItemWidth by mItemHeight, so its aspect ratio is not kept.
        Bitmap bitmap = BitmapFactory.decodeResource(getResources(), resId);
        row.setBackground(new BitmapDrawable(getResources(), Bitmap.createScaledBitmap(bitmap, mItemWidth, mItemHeight, true)));
    }
}

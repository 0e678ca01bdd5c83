/*
 * Shows the user's recorded mixes from a cursor, each row being a MixUploadLayout. newView
 * inflates a row and appends a vertical stack of upload progress layouts, one per remote service,
 * each tagged with its service name. bindView reads the mix columns, gives the file path to the
 * row and caches child views in a ViewHolder. It then wires the row's buttons: play and cover
 * clicks go to an optional OnActionItemListener, while share and edit start ShareActivity and
 * EditMyMixActivity with the mix data. setMixIdPreviewing only stores which mix is marked; rows
 * pick the mark up when next bound.
 */
package com.evlevan.crossdj.adapters;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.widget.CursorAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.facebook.ads.R;
import com.evlevan.crossdj.CrossDJApplication;
import com.evlevan.crossdj.EditMyMixActivity;
import com.evlevan.crossdj.RemoteMediaServices;
import com.evlevan.crossdj.ShareActivity;
import com.evlevan.crossdj.utils.CollectionUtils;
import com.evlevan.crossdj.utils.ImageCache;
import com.evlevan.crossdj.utils.ImageResizer;
import com.evlevan.crossdj.widgets.MixUploadLayout;

public class MyMixesAdapter extends CursorAdapter {
	/**
	 * These key names are shared by both launched activities. The edit screen gets them as direct
	 * intent extras, while the share screen gets them inside a Bundle stored under "mix_infos".
	 */
	public static final String MIX_ID_KEY = "mix_id";
	public static final String MIX_COVER_KEY = "mix_cover";
	public static final String MIX_PATH_KEY = "mix_path";
	public static final String MIX_COMMENT_KEY = "mix_comment";
	public static final String MIX_TITLE_KEY = "mix_title";

	private LayoutInflater inflater = null;

    private ImageResizer mImageLoader;
    private int mImageSize;

    /**
     * As a primitive this starts at 0, so before any call a row whose _id is 0 is drawn with its
     * play button selected.
     */
    private long currentMixIdPreviewing;

	public MyMixesAdapter(Context context, Cursor c, int flags) {
		super(context, c, flags);
		inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // Covers go through a resizer at this pixel size, with a "thumbs" memory cache added only
        // when the context is a FragmentActivity.
        mImageSize = context.getResources().getDimensionPixelSize(R.dimen.abc_dialog_min_width_minor);
        mImageLoader = new ImageResizer(context, mImageSize);
        mImageLoader.setLoadingImage(R.drawable.abc_btn_check_material);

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
	 * index is the row's cursor position at bind time and view is the whole row, not the tapped
	 * button.
	 */
	public interface OnActionItemListener {
		public void onPlayClick(long mixId, View view, int index);

		public void onLongPlayClick(long mixId, View view, int index);

		public void onCoverChooserClick(long mixId);
	}

	private OnActionItemListener onActionItemListener;

	/**
	 * May be null; play and cover clicks are then ignored, while share and edit still work because
	 * they do not use it.
	 */
	public void setOnActionItemListener(OnActionItemListener onActionItemListener) {
		this.onActionItemListener = onActionItemListener;
	}

	@Override
	public View newView(Context context, Cursor cursor, ViewGroup parent) {
		// The layout root must be a MixUploadLayout or the cast throws. The progress stack is
		// built once here, not on every bind.
		View v = inflater.inflate(com.appworks.djmixonline.R.layout.my_mix_list_item, parent, false);
		constructProgressLayout(mContext, (MixUploadLayout) v);
		return v;
	}

	private void constructProgressLayout(Context context, MixUploadLayout parent) {
		LinearLayout uploadLayouts = new LinearLayout(context);
		// The stack spans the row width and is placed below the mix title view.
		RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		lp.addRule(RelativeLayout.BELOW, com.appworks.djmixonline.R.id.mixTitle);
		uploadLayouts.setOrientation(LinearLayout.VERTICAL);
		// Adds one progress layout per RemoteServices constant, in enum order; for example three
		// constants give three stacked layouts.
		for (int i = 0; i < RemoteMediaServices.RemoteServices.values().length; i++) {
			RelativeLayout uploadProgressLayout = (RelativeLayout)
					inflater.inflate(com.appworks.djmixonline.R.layout.upload_progress_layout, uploadLayouts, false);
			uploadLayouts.addView(uploadProgressLayout);

			//search remoteService according to the index
			String serviceName = CrossDJApplication.remoteMediaServices.getServiceName(RemoteMediaServices.RemoteServices.values()[i]);
			// Each progress layout is identified by its service name rather than by its position
			// in the stack.
			uploadProgressLayout.setTag(serviceName);
		}
		parent.addView(uploadLayouts, lp);
	}

	@SuppressWarnings("ResourceType")
	@Override
	public void bindView(View view, Context context, Cursor cursor) {
		// Columns are looked up by name, so a cursor missing any of them makes
		// getColumnIndexOrThrow throw IllegalArgumentException.
		final long mixId = cursor.getLong(cursor.getColumnIndexOrThrow("_id"));
		final String titleMix = cursor.getString(cursor.getColumnIndexOrThrow("title"));
		final String mixPath = cursor.getString(cursor.getColumnIndexOrThrow("_data"));
        final String coverPath = cursor.getString(cursor.getColumnIndexOrThrow("cover_art"));
		final String mixComment = cursor.getString(cursor.getColumnIndexOrThrow("comments"));
		// The position and column values are copied into finals now because the listeners run
		// later, after the cursor has moved to other rows.
		final int positionMix = cursor.getPosition();
		((MixUploadLayout) view).setFilePath(mixPath);

        // The holder is created on the first bind of a row view and then reused for every later
        // bind of that view.
        if (view.getTag() == null) {
            ViewHolder viewHolder = new ViewHolder();
            viewHolder.mixId = mixId;
            viewHolder.coverView = (ImageView) view.findViewById(com.appworks.djmixonline.R.id.cover);
            viewHolder.titleTextView = (TextView) view.findViewById(com.appworks.djmixonline.R.id.mixTitle);
            viewHolder.durationTextView = (TextView) view.findViewById(com.appworks.djmixonline.R.id.mixDuration);
            viewHolder.playButton = (ImageView) view.findViewById(com.appworks.djmixonline.R.id.playMixButton);
            viewHolder.shareButton = (ImageView) view.findViewById(com.appworks.djmixonline.R.id.shareMixButton);
            viewHolder.editButton = (ImageView) view.findViewById(com.appworks.djmixonline.R.id.editMixButton);
            view.setTag(viewHolder);
        }
        ViewHolder viewHolder = (ViewHolder) view.getTag();
		removeTextWatchers(viewHolder);

        // The holder remembers which mix it last showed, so a recycled row moved to another mix is
        // detected here.
        if (viewHolder.mixId != mixId) {
            resetViewHolder(viewHolder);
            viewHolder.mixId = mixId;
        }

        // Listeners are replaced on every bind so each click refers to the mix currently shown,
        // not one from an earlier use of the recycled row.
        viewHolder.playButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (onActionItemListener != null) {
                    onActionItemListener.onPlayClick(mixId, view, positionMix);
                }
            }
        });
        // The selected state is recomputed on every bind, so only the row of the mix being
        // previewed shows it.
        viewHolder.playButton.setSelected(currentMixIdPreviewing == mixId);
        viewHolder.shareButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showPublishDialog(mixId, titleMix, mixComment, coverPath, mixPath);
            }
        });
        viewHolder.editButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showEditDialog(mixId, titleMix, mixComment, coverPath, mixPath);
            }
        });
        mImageLoader.loadImage(coverPath, viewHolder.coverView);

        viewHolder.coverView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (onActionItemListener != null) {
                    onActionItemListener.onCoverChooserClick(mixId);
                }
            }
        });
        viewHolder.titleTextView.setText(titleMix);
        // Duration is stored in milliseconds and formatted the same way as in the song history
        // list.
        long durationInMs = cursor.getLong(cursor.getColumnIndexOrThrow("duration"));

		viewHolder.durationTextView.setText(CollectionUtils.convertTimeToPresentableString(durationInMs, true));
	}

	private void resetViewHolder(ViewHolder viewHolder) {

	}

	private void removeTextWatchers(ViewHolder viewHolder) {

	}

	/**
	 * Passes each mix field as a separate extra on the intent, using the context the adapter was
	 * created with.
	 */
	private void showEditDialog(long mixId, String mixTitle, String mixComment, String coverPath, String filePath) {
		Intent dataFromMix = new Intent(mContext, EditMyMixActivity.class);
		dataFromMix.putExtra(MIX_ID_KEY, mixId);
		dataFromMix.putExtra(MIX_COVER_KEY, coverPath);
		dataFromMix.putExtra(MIX_TITLE_KEY, mixTitle);
		dataFromMix.putExtra(MIX_COMMENT_KEY, mixComment);
		dataFromMix.putExtra(MIX_PATH_KEY, filePath);
		mContext.startActivity(dataFromMix);
	}

	/**
	 * Unlike the edit screen, the fields are packed into one Bundle stored under "mix_infos", so
	 * the share screen must unwrap that Bundle first.
	 */
	private void showPublishDialog(long mixId, String mixTitle, String mixComment, String coverPath, String filePath) {
		Intent dataFromMix = new Intent(mContext, ShareActivity.class);
		Bundle mixInfos = new Bundle();
		mixInfos.putLong(MIX_ID_KEY, mixId);
		mixInfos.putString(MIX_COVER_KEY, coverPath);
		mixInfos.putString(MIX_TITLE_KEY, mixTitle);
		mixInfos.putString(MIX_COMMENT_KEY, mixComment);
		mixInfos.putString(MIX_PATH_KEY, filePath);
		dataFromMix.putExtra("mix_infos", mixInfos);
		mContext.startActivity(dataFromMix);
	}

	/**
	 * mixId records which mix the row last showed; it is compared on each bind to notice
	 * recycling.
	 */
	private static class ViewHolder {
        private ImageView coverView;
        private TextView titleTextView;
        private TextView durationTextView;
        private ImageView playButton;
        private ImageView shareButton;
        private ImageView editButton;
        private long mixId;
	}

    public ImageResizer getImageLoader() {
        return mImageLoader;
    }

    /**
     * Only stores the id, so the selected play button moves only after the list rebinds its rows.
     */
    public void setMixIdPreviewing(long mixIdPreviewing) {
        this.currentMixIdPreviewing = mixIdPreviewing;
    }

}

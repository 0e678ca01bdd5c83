/*
 * Lists InAppDesc items, disabling any item the user already owns or that is null so that only
 * purchasable entries react to taps. getView reuses rows through a tagged ViewHolder and resolves
 * the title and description from string resources as HTML. It picks the logo and price badge from
 * ownership and price. When the context is a CrossDJStore, getView also asks it to load the item's
 * background into the row. setItemSizes records a width and height and reports whether either
 * changed.
 */
package com.evlevan.crossdj.adapters;

import android.content.Context;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.appworks.djmixonline.R;
import com.evlevan.crossdj.CrossDJStore;
import com.evlevan.crossdj.objects.InAppDesc;

import java.util.List;

public class InAppArrayAdapter extends ArrayAdapter<InAppDesc> {
	public InAppArrayAdapter(Context context) {
		super(context, 0);
	}

	public InAppArrayAdapter(Context context, int resource) {
		super(context, resource);
	}

	public InAppArrayAdapter(Context context, int resource, int textViewResourceId) {
		super(context, resource, textViewResourceId);
	}

	public InAppArrayAdapter(Context context, int resource, InAppDesc[] objects) {
		super(context, resource, objects);
	}

	public InAppArrayAdapter(Context context, int resource, List<InAppDesc> objects) {
		super(context, resource, objects);
	}

	public InAppArrayAdapter(Context context, int resource, int textViewResourceId, InAppDesc[] objects) {
		super(context, resource, textViewResourceId, objects);
	}

	public InAppArrayAdapter(Context context, int resource, int textViewResourceId, List<InAppDesc> objects) {
		super(context, resource, textViewResourceId, objects);
	}

	@Override
	public boolean areAllItemsEnabled() {
		// Returning false makes the list ask isEnabled for each position instead of treating every
		// row as clickable.
		return false;
	}

	@Override
	public boolean isEnabled(int position) {
		InAppDesc inAppDesc = getItem(position);
		// A null item and an owned item both give false; only an unowned item is enabled.
		return !(inAppDesc == null || inAppDesc.isOwnedByUser());
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		final ViewHolder viewHolder;

		// A view without a tag is not reused; a fresh row is inflated and given a holder.
		if (convertView != null && convertView.getTag() != null) {
			viewHolder = (ViewHolder) convertView.getTag();
		} else {
			convertView = LayoutInflater.from(getContext()).inflate(R.layout.list_inapp, parent, false);
			viewHolder = new ViewHolder();
			viewHolder.title = (TextView) convertView.findViewById(R.id.InAppTitleTextView);
			viewHolder.description = (TextView) convertView.findViewById(R.id.InAppDescTextView);
			viewHolder.price = (TextView) convertView.findViewById(R.id.InAppPriceTextView);
			viewHolder.logo = (ImageView) convertView.findViewById(R.id.InAppLogoImageView);
			convertView.setTag(viewHolder);
		}

		InAppDesc inAppDesc = getItem(position);

		// Both texts come from resource ids held by the item and are rendered as HTML, so markup
		// in the strings shows as styled text.
		String title = getContext().getResources().getString(inAppDesc.getInAppTitleResourceId());
		String desc = getContext().getResources().getString(inAppDesc.getInAppDescResourceId());
		if (title == null)
			title = "";
		if (desc == null)
			desc = "";
		viewHolder.title.setText(Html.fromHtml(title));
		viewHolder.description.setText(Html.fromHtml(desc));

		// A logo id of 0 means no logo, and the image is cleared so a recycled row does not show
		// another item's logo.
		if (inAppDesc.getInAppLogoResourceId() != 0) {
			viewHolder.logo.setImageResource(inAppDesc.getInAppLogoResourceId());
		} else {
			viewHolder.logo.setImageDrawable(null);
		}

		// An owned item shows the owned badge with no text, whatever its price.
		if (inAppDesc.isOwnedByUser()) {
			viewHolder.price.setVisibility(View.VISIBLE);
			viewHolder.price.setBackgroundResource(R.drawable.inapp_owned_btn);
			viewHolder.price.setText("");
		} else {
			// An unowned item shows its price only when the price is non-empty; a null or "" price
			// hides the badge entirely.
			if (inAppDesc.getInAppPrice() != null && !inAppDesc.getInAppPrice().isEmpty()) {
				viewHolder.price.setVisibility(View.VISIBLE);
                viewHolder.price.setBackgroundResource(com.facebook.ads.R.drawable.abc_popup_background_mtrl_mult);
				viewHolder.price.setText(inAppDesc.getInAppPrice());
			} else {
				viewHolder.price.setVisibility(View.GONE);
			}
		}
        // The background is loaded only when the adapter's context is the store screen; elsewhere
        // rows keep their layout background.
        if(getContext() instanceof CrossDJStore)
		    ((CrossDJStore) getContext()).loadImage(inAppDesc.getInAppBackgroundResourceId(), convertView);
		return convertView;
	}

	protected static class ViewHolder {
		public TextView title;
		public TextView description;
		public TextView price;
		public ImageView logo;
	}

	private int mImageWidth;
	private int mImageHeight;

	/**
	 * Returns true only when width or height differs from the stored values. Starting from 0x0,
	 * setItemSizes(200, 100) returns true, and repeating the same call returns false.
	 */
	public boolean setItemSizes(int width, int height) {
		boolean update = false;
		if (height != mImageHeight || width != mImageWidth) {
			update = true;
			mImageHeight = height;
			mImageWidth = width;
		}
		return update;
	}
}

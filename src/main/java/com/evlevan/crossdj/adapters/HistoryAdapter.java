/*
 * Shows cursor rows with "name" and "record_id" columns as list items that have a title, an image
 * and an action button. newView inflates each row once, sets the record picture and makes the
 * action button open the parent list's context menu for that row. bindView caches the row's views
 * in a ViewHolder stored as the view tag on first use. It then shows or hides the picture and
 * rewires the title's layout rules depending on whether record_id is null.
 */
package com.evlevan.crossdj.adapters;

import android.content.Context;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.appworks.djmixonline.R;

public class HistoryAdapter extends CursorAdapter {

    public HistoryAdapter(Context context, Cursor cursor, int flags) {
        super(context, cursor, flags);
    }

    @Override
    public void bindView(View v, Context context, Cursor c) {

        // newView never sets a tag, so the holder is built on the first bind of each row view and
        // reused on later binds of that recycled view.
        if (v.getTag() == null) {
            ViewHolder holder = new ViewHolder();
            holder.nameItemTextView = (TextView) v.findViewById(R.id.firstTextView);
            holder.itemImageView = (ImageView) v.findViewById(R.id.itemImage);
            v.setTag(holder);
        }
        ViewHolder viewHolder = (ViewHolder) v.getTag();

        String name = c.getString(c.getColumnIndexOrThrow("name"));
        viewHolder.nameItemTextView.setText(name);

        // A SQL NULL in record_id comes back as null here, and that is what marks an entry as not
        // recorded.
        String record_id = c.getString(c.getColumnIndexOrThrow("record_id"));
        RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) viewHolder.nameItemTextView.getLayoutParams();

        // Recorded entries show the record picto, the name is laid out beside it
        if (record_id != null) {
            viewHolder.itemImageView.setVisibility(View.VISIBLE);
            // Passing 0 as the anchor clears ALIGN_PARENT_LEFT, which the other branch may have
            // left on a recycled view.
            lp.addRule(RelativeLayout.RIGHT_OF, R.id.itemImage);
            lp.addRule(RelativeLayout.ALIGN_PARENT_LEFT, 0);
        } else {
            // Both branches set the same two rules, so a recycled row never keeps the layout of
            // the entry it showed before.
            viewHolder.itemImageView.setVisibility(View.GONE);
            lp.addRule(RelativeLayout.RIGHT_OF);
            lp.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        }
    }

    @SuppressWarnings("ResourceType")
    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        final View v = LayoutInflater.from(context).inflate(R.layout.simple_listitem_with_actions, parent, false);
        final View contextBtn = v.findViewById(R.id.actionButton);
        final ImageView iv = (ImageView) v.findViewById(R.id.itemImage);
        iv.setImageResource(R.drawable.picto_record_red);
        contextBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View viewBtn) {
                // The listener captures both the row and its parent, so the context menu opens for
                // the row that owns the tapped button.
                parent.showContextMenuForChild(v);
            }
        });
        return v;
    }

    private class ViewHolder {
        public TextView nameItemTextView;
        public ImageView itemImageView;
    }
}

/*
 * Fills two text fields from the launching intent's extras and, on save, writes both back to the
 * mix row whose _id came in the same intent, then closes. The update goes through the provider, so
 * the mixes list reloads by itself once the write is notified.
 */
package com.evlevan.crossdj;

import android.app.Activity;
import android.content.ContentValues;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import com.appworks.djmixonline.R;
import com.evlevan.crossdj.adapters.MyMixesAdapter;

/**
 * Edits a mix's title and comment, given as the flat MIX_*_KEY extras.
 */
public class EditMyMixActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.edit_my_mix);
        // -1 when the extra is missing; the save then matches only a row whose _id is -1.
        final long mixId = getIntent().getLongExtra(MyMixesAdapter.MIX_ID_KEY, -1);
        final EditText title = (EditText) findViewById(R.id.editMixTitle);
        final EditText comment = (EditText) findViewById(R.id.editMixComment);
        title.setText(getIntent().getStringExtra(MyMixesAdapter.MIX_TITLE_KEY));
        comment.setText(getIntent().getStringExtra(MyMixesAdapter.MIX_COMMENT_KEY));
        findViewById(R.id.saveMixButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ContentValues values = new ContentValues();
                values.put("title", title.getText().toString());
                values.put("comments", comment.getText().toString());
                // Both columns are written on every save, whether or not they were edited.
                getContentResolver().update(CrossMediaStore.Mixes.CONTENT_URI, values, "_id = ?", new String[]{String.valueOf(mixId)});
                finish();
            }
        });
    }
}

/*
 * Lists mixes from the provider in the inherited order and acts on the row buttons reported by
 * MyMixesAdapter. Only one preview plays at a time: previewPlayer and previewMixId change
 * together, stopPreview clears both, and after every play click the adapter learns which id is
 * playing so the rows redraw. Choosing a cover launches an image picker; the mix id waits in
 * coverMixId until the result arrives, then the picked image is copied into the app's files and
 * its path written to the mix's cover_art, which reloads the list through the provider's
 * notification.
 */
package com.evlevan.crossdj;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.appworks.djmixonline.R;
import com.evlevan.crossdj.adapters.MyMixesAdapter;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Lists the user's mixes. A mix can be previewed, and its cover chosen from the images on the
 * device.
 */
public class MyMixesFragment extends AbstractSongsFragment<Cursor, MyMixesAdapter> implements MyMixesAdapter.OnActionItemListener {

    private static final int REQUEST_COVER = 1;

    /**
     * Non-null from the start of a preview until stopPreview releases it.
     */
    private MediaPlayer previewPlayer = null;
    /**
     * 0 when no mix is previewed, as the adapter starts.
     */
    private long previewMixId = 0;
    /**
     * Set when the picker is launched and read when its result arrives; held only in memory in
     * between.
     */
    private long coverMixId = 0;

    public MyMixesFragment() {
        setHasSortOrderOptions(false);
        setHasAnalysisOptions(false);
        setHasSearchOptions(false);
        mTitle = "My Mixes";
    }

    @Override
    protected View createMainView(LayoutInflater inflater) {
        View view = inflater.inflate(R.layout.songs_list_content, null);
        ((TextView) view.findViewById(android.R.id.empty)).setText(R.string.mixes_empty);
        return view;
    }

    @Override
    protected void constructListView(View view, LayoutInflater inflater) {
        mAdapter = new MyMixesAdapter(getActivity(), null, 0);
        mAdapter.setOnActionItemListener(this);
        // Passes the current id so a rebuilt list still marks the playing row; 0 marks none.
        mAdapter.setMixIdPreviewing(previewMixId);
        setListAdapter(mAdapter);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        getLoaderManager().initLoader(loaderId, null, this);
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        super.onCreateLoader(id, args);
        return new CursorLoader(getActivity(), getCurrentListUri(),
                new String[]{"_id", "title", "_data", "cover_art", "comments", "duration"}, null, null, orderBy);
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        mAdapter.swapCursor(null);
    }

    @Override
    protected void changeData(Cursor data) {
        mAdapter.swapCursor(data);
    }

    @Override
    protected Uri getCurrentListUri() {
        return CrossMediaStore.Mixes.CONTENT_URI;
    }

    @Override
    public void onDestroy() {
        // Releasing here stops playback when the fragment is destroyed and frees the player's
        // native resources.
        stopPreview();
        super.onDestroy();
    }

    private void stopPreview() {
        if (previewPlayer != null) {
            previewPlayer.release();
            previewPlayer = null;
        }
        // Reset even when there was no player, so after any call no mix counts as previewed.
        previewMixId = 0;
    }

    /**
     * Starts the preview of the mix, or stops it when that mix is already previewed.
     */
    @Override
    public void onPlayClick(long mixId, View view, int index) {
        // Read before stopPreview resets previewMixId to 0. While mix 5 plays, a click on 5 only
        // stops it; a click on 7 stops 5 and starts 7.
        boolean wasPreviewing = previewMixId == mixId;
        stopPreview();
        if (!wasPreviewing) {
            Cursor cursor = mAdapter.getCursor();
            // index is the row position, so the cursor moves there to read that mix's file path.
            cursor.moveToPosition(index);
            previewPlayer = new MediaPlayer();
            try {
                previewPlayer.setDataSource(cursor.getString(cursor.getColumnIndexOrThrow("_data")));
                // prepare is synchronous and blocks the calling thread until the file is ready to
                // play.
                previewPlayer.prepare();
                previewPlayer.start();
                // Set only after start succeeds, so a mix that fails to open leaves no row marked
                // as playing.
                previewMixId = mixId;
            } catch (IOException e) {
                Toast.makeText(getActivity(), "This mix cannot be played.", Toast.LENGTH_SHORT).show();
                // Releases the player that failed to open and clears the previewed id.
                stopPreview();
            }
        }
        mAdapter.setMixIdPreviewing(previewMixId);
        // Redraws the rows so the play state shown matches previewMixId.
        mAdapter.notifyDataSetChanged();
    }

    @Override
    public void onLongPlayClick(long mixId, View view, int index) {
        // A long press behaves exactly like a click.
        onPlayClick(mixId, view, index);
    }

    @Override
    public void onCoverChooserClick(long mixId) {
        coverMixId = mixId;
        startActivityForResult(new Intent(Intent.ACTION_GET_CONTENT).setType("image/*"), REQUEST_COVER);
    }

    /**
     * The chosen image is copied into the app's files, and that copy becomes the mix's cover.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Ignores other request codes, a cancelled picker, and results that carry no URI.
        if (requestCode != REQUEST_COVER || resultCode != Activity.RESULT_OK || data == null || data.getData() == null) {
            return;
        }
        // The name is the mix id plus the millisecond clock, e.g. cover_12_ followed by the time,
        // so a new cover for the same mix gets a new path instead of overwriting the file the row
        // already points to.
        File cover = new File(getActivity().getFilesDir(), "cover_" + coverMixId + "_" + System.currentTimeMillis());
        try {
            InputStream in = getActivity().getContentResolver().openInputStream(data.getData());
            OutputStream out = new FileOutputStream(cover);
            try {
                // Copies in 16 KB chunks until read returns -1 at the end of the stream.
                byte[] buffer = new byte[16 * 1024];
                int read;
                while ((read = in.read(buffer)) != -1) {
                    out.write(buffer, 0, read);
                }
            } finally {
                in.close();
                out.close();
            }
            // The row is updated only once the copy has finished without an exception.
            ContentValues values = new ContentValues();
            values.put("cover_art", cover.getPath());
            getActivity().getContentResolver().update(getCurrentListUri(), values, "_id = ?", new String[]{String.valueOf(coverMixId)});
        } catch (IOException e) {
            // When reading or writing fails, the mix keeps its previous cover_art.
            Toast.makeText(getActivity(), "This image cannot be read.", Toast.LENGTH_SHORT).show();
        }
    }
}

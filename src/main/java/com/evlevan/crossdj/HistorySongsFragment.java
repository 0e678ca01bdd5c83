/*
 * Shows one session's songs from the joined history_songs view. setArguments keeps the arguments
 * bundle as the state to save and reads the session id and title from it; onCreateLoader always
 * limits rows to that session through the analysis filter, adds a title search when a filter is
 * set, and sorts by the inherited orderBy. The analysis hooks reuse that same filter and ordering,
 * so an analysis covers exactly the songs this session lists.
 */
package com.evlevan.crossdj;

import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.appworks.djmixonline.R;
import com.evlevan.crossdj.adapters.HistorySongsAdapter;

/**
 * Lists the songs of one history session, with sort, search and BPM analysis. The session comes
 * through setArguments and is saved with the fragment's state.
 */
public class HistorySongsFragment extends AbstractSongsFragment<Cursor, HistorySongsAdapter> {

    public static final String HISTORY_ID_KEY = "history_id";
    public static final String HISTORY_NAME_KEY = "history_name";

    /**
     * In the order of HistorySongsAdapter's *_COL_INDEX.
     */
    private static final String[] PROJECTION = {"track_num", "_id", "title", "ref_table", "artist", "_data",
            "cover_art", "bpm", "duration", "start_time"};

    private long historyId;

    @Override
    public void setArguments(Bundle args) {
        // Needs a non-null bundle; a missing id reads as 0, which selects only songs whose
        // history_id is 0.
        dataToSave = args;
        historyId = args.getLong(HISTORY_ID_KEY);
        mTitle = args.getString(HISTORY_NAME_KEY);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBundle("fragmentState", dataToSave);
    }

    /**
     * The labels of R.array.sortCategories name these columns, in the same order.
     */
    @Override
    protected String[] getSortColumns() {
        // The position chosen in R.array.sortCategories picks the column at the same index here,
        // so reordering one without the other sorts by the wrong column.
        return new String[]{"track_num", "title", "artist", "bpm", "duration"};
    }

    @Override
    protected View createMainView(LayoutInflater inflater) {
        View view = inflater.inflate(R.layout.history_songs_fragment, null);
        ((TextView) view.findViewById(android.R.id.empty)).setText(R.string.songs_empty);
        return view;
    }

    @Override
    protected void constructListView(View view, LayoutInflater inflater) {
        mAdapter = new HistorySongsAdapter(getActivity(), null, 0);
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
        String selection = getAnalysisFilter();
        String[] selectionArgs = getAnalysisFilterArgs();
        // For session 4 and the filter "love": "history_id = ? AND title LIKE ?" with the
        // arguments "4" and "%love%"; the session argument stays first to match the first
        // placeholder.
        if (currentFilter != null) {
            selection += " AND title LIKE ?";
            selectionArgs = new String[]{selectionArgs[0], "%" + currentFilter + "%"};
        }
        return new CursorLoader(getActivity(), getCurrentListUri(), PROJECTION, selection, selectionArgs, orderBy);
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
        return CrossMediaStore.HistorySongs.CONTENT_URI;
    }

    @Override
    protected String[] getAnalysisProjection() {
        // track_id identifies the collection track, and _data is its file path.
        return new String[]{"title", "track_id", "_data", "duration"};
    }

    @Override
    protected String getAnalysisFilter() {
        return "history_id = ?";
    }

    @Override
    protected String[] getAnalysisFilterArgs() {
        return new String[]{String.valueOf(historyId)};
    }

    @Override
    protected String getAnalysisSortOrder() {
        // The list's current order, so the analysis query returns the songs in the order the list
        // shows them.
        return orderBy;
    }
}

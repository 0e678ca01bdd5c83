/*
 * Loads the history table through a CursorLoader, newest session first, filtered by name when the
 * inherited search filter is set, and feeds the cursor to HistoryAdapter. Tapping a row puts the
 * session's id and name into arguments for HistorySongsFragment and asks the hosting
 * CollectionActivity to show it, so Back returns here. Deleting from the context menu removes only
 * the history row; the provider's notification then reloads this list.
 */
package com.evlevan.crossdj;

import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.appworks.djmixonline.R;
import com.evlevan.crossdj.adapters.HistoryAdapter;

/**
 * Lists the history sessions, newest first. A click opens the session's songs; the row's context
 * menu deletes it.
 */
public class HistoryFragment extends AbstractSongsFragment<Cursor, HistoryAdapter> {

    private static final int MENU_DELETE = 1;

    public HistoryFragment() {
        setHasSortOrderOptions(false);
        setHasAnalysisOptions(false);
        setHasSearchOptions(true);
        mTitle = "History";
    }

    @Override
    protected View createMainView(LayoutInflater inflater) {
        View view = inflater.inflate(R.layout.history_fragment, null);
        ((TextView) view.findViewById(android.R.id.empty)).setText(R.string.history_empty);
        return view;
    }

    @Override
    protected void constructListView(View view, LayoutInflater inflater) {
        mAdapter = new HistoryAdapter(getActivity(), null, 0);
        setListAdapter(mAdapter);
        // Registered on the list view, so a long press on any row opens the context menu, which
        // offers the same single item for every row.
        registerForContextMenu(view.findViewById(android.R.id.list));
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // initLoader reuses a loader that already exists with this id, such as after a
        // configuration change, instead of querying again.
        getLoaderManager().initLoader(loaderId, null, this);
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        super.onCreateLoader(id, args);
        // With the filter "mix", the selection becomes name LIKE ? with the argument %mix%, which
        // matches names containing mix anywhere; SQLite's LIKE ignores ASCII case.
        String selection = currentFilter == null ? null : "name LIKE ?";
        String[] selectionArgs = currentFilter == null ? null : new String[]{"%" + currentFilter + "%"};
        // _id is AUTOINCREMENT, so descending _id lists the newest sessions first.
        return new CursorLoader(getActivity(), getCurrentListUri(), new String[]{"_id", "name", "record_id"},
                selection, selectionArgs, "_id DESC");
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
        return CrossMediaStore.History.CONTENT_URI;
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        Cursor cursor = mAdapter.getCursor();
        // Moves the cursor to the tapped row so the name read below belongs to it; id is already
        // that row's _id as the cursor adapter reports it.
        cursor.moveToPosition(position);
        Bundle session = new Bundle();
        session.putLong(HistorySongsFragment.HISTORY_ID_KEY, id);
        session.putString(HistorySongsFragment.HISTORY_NAME_KEY, cursor.getString(cursor.getColumnIndexOrThrow("name")));
        HistorySongsFragment songsFragment = new HistorySongsFragment();
        songsFragment.setArguments(session);
        ((CollectionActivity) getActivity()).showFragment(songsFragment);
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        menu.add(0, MENU_DELETE, 0, R.string.delete);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        if (item.getItemId() != MENU_DELETE) {
            return super.onContextItemSelected(item);
        }
        // The context menu info carries the _id of the long-pressed row, taken from the cursor
        // adapter.
        long sessionId = ((AdapterView.AdapterContextMenuInfo) item.getMenuInfo()).id;
        // Only the session row is deleted; the provider's change notification then reloads this
        // list.
        getActivity().getContentResolver().delete(getCurrentListUri(), "_id = ?", new String[]{String.valueOf(sessionId)});
        return true;
    }
}

/*
 * Exercises the history screen that the collection activity opens on, using two sessions put in
 * through the content provider. The list shows the later insert first. A row's image is visible
 * only when its record_id is set. The search field filters by name, and clearing it restores both
 * rows. Deleting through a row's action menu removes that row. Tapping a session replaces the list
 * with its songs, and Back returns to the History title.
 */
package com.evlevan.crossdj;

import android.app.AlertDialog;
import android.view.View;
import android.widget.ListView;
import android.widget.SearchView;

import com.appworks.djmixonline.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.Arrays;

import static com.evlevan.crossdj.TestSupport.insert;
import static com.evlevan.crossdj.TestSupport.rowTexts;
import static com.evlevan.crossdj.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class HistoryTest {

    @Test
    public void historyListsSearchesDeletesAndOpensSessions() throws Exception {
        // Friday set has a record_id and Warm up has none. The image checks below rely on this
        // difference.
        insert(CrossMediaStore.History.CONTENT_URI, "name", "Friday set", "record_id", "rec-1");
        insert(CrossMediaStore.History.CONTENT_URI, "name", "Warm up", "record_id", null);
        CollectionActivity activity = Robolectric.buildActivity(CollectionActivity.class).setup().get();
        HistoryFragment fragment = (HistoryFragment) activity.getSupportFragmentManager().findFragmentById(android.R.id.content);
        final ListView list = fragment.getListView();
        waitFor(() -> list.getCount() == 2);
        assertEquals("History", activity.getActionBar().getTitle());
        // Warm up, inserted second, is listed first.
        assertEquals(Arrays.asList("Warm up", "Friday set"), rowTexts(list, R.id.firstTextView));
        assertEquals(View.GONE, list.getChildAt(0).findViewById(R.id.itemImage).getVisibility());
        assertEquals(View.VISIBLE, list.getChildAt(1).findViewById(R.id.itemImage).getVisibility());

        SearchView search = (SearchView) fragment.getView().findViewById(R.id.songsSearch);
        search.setQuery("fri", false);
        waitFor(() -> list.getCount() == 1);
        assertEquals(Arrays.asList("Friday set"), rowTexts(list, R.id.firstTextView));
        search.setQuery("", false);
        waitFor(() -> list.getCount() == 2);

        // The action button opens a dialog menu whose first entry deletes that row's session. This
        // leaves only Friday set.
        list.getChildAt(0).findViewById(R.id.actionButton).performClick();
        AlertDialog contextMenu = (AlertDialog) ShadowDialog.getLatestDialog();
        contextMenu.getListView().performItemClick(null, 0, 0);
        waitFor(() -> list.getCount() == 1);
        assertEquals(Arrays.asList("Friday set"), rowTexts(list, R.id.firstTextView));

        // This clicks the row with its real view and item id, as a user tap would. It must swap in
        // the songs fragment titled with the session name.
        list.performItemClick(list.getChildAt(0), 0, list.getItemIdAtPosition(0));
        waitFor(() -> activity.getSupportFragmentManager().findFragmentById(android.R.id.content) instanceof HistorySongsFragment);
        assertEquals("Friday set", activity.getActionBar().getTitle());
        activity.onBackPressed();
        waitFor(() -> "History".equals(activity.getActionBar().getTitle()));
    }
}

/*
 * Drives a session's song list inside the collection screen, filled through the content provider.
 * Rows are read back by laying the list out. The first test checks every column, including a cover
 * loaded in the background and scaled to a thumbnail, plus D-pad selection. The second changes the
 * sort column and order through their buttons, checks they are written to default shared
 * preferences, and checks they survive recreation and a fresh activity. The third checks that the
 * search field filters titles within the open session and that clearing it shows every song again.
 */
package com.evlevan.crossdj;

import android.content.SharedPreferences;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.SearchView;

import com.appworks.djmixonline.R;
import com.evlevan.crossdj.widgets.CrossButton;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;

import static com.evlevan.crossdj.TestSupport.addSession;
import static com.evlevan.crossdj.TestSupport.openFirstSession;
import static com.evlevan.crossdj.TestSupport.rowTexts;
import static com.evlevan.crossdj.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class HistorySongsTest {

    /**
     * These arrays have the shape addSession expects: title, duration in ms, bpm and _data. The
     * durations 61000, 185000 and 3000 ms are shown as 1:01, 3:05 and 0:03.
     */
    private static final Object[] ALPHA = {"Alpha", 61000, 90, null};
    private static final Object[] BRAVO = {"Bravo", 185000, 128, null};
    private static final Object[] CHARLIE = {"Charlie", 3000, 77, null};

    @Test
    public void sessionSongsShowTheirRowsAndFollowTheGamepad() throws Exception {
        File coverFile = new File(RuntimeEnvironment.getApplication().getFilesDir(), "cover.png");
        Bitmap cover = Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888);
        cover.eraseColor(Color.RED);
        FileOutputStream out = new FileOutputStream(coverFile);
        cover.compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
        long session = addSession("Friday set", ALPHA, BRAVO, CHARLIE);
        // Delta continues addSession's track id numbering with the slot +3, since the three songs
        // took +0 to +2. It has no artist, bpm or duration, so its row must show empty text and
        // 0:00. It has only a cover_art path pointing at the red PNG written above.
        TestSupport.insert(CrossMediaStore.Collection.CONTENT_URI, "track_id", session * 100 + 3, "title", "Delta", "cover_art", coverFile.getPath());
        TestSupport.insert(CrossMediaStore.HistorySongs.CONTENT_URI, "history_id", session, "track_num", 4, "track_id", session * 100 + 3);
        CollectionActivity activity = Robolectric.buildActivity(CollectionActivity.class).setup().get();
        // Opening the session waits until all four rows are loaded.
        HistorySongsFragment fragment = openFirstSession(activity, 4);
        final ListView list = fragment.getListView();

        assertEquals("Friday set", activity.getActionBar().getTitle());
        assertEquals(Arrays.asList("Alpha", "Bravo", "Charlie", "Delta"), rowTexts(list, R.id.textTitle));
        assertEquals(Arrays.asList("1", "2", "3", "4"), rowTexts(list, R.id.trackNumber));
        assertEquals(Arrays.asList("Artist 0", "Artist 1", "Artist 2", ""), rowTexts(list, R.id.textArtistAlbum));
        assertEquals(Arrays.asList("90", "128", "77", ""), rowTexts(list, R.id.textBpm));
        assertEquals(Arrays.asList("1:01", "3:05", "0:03", "0:00"), rowTexts(list, R.id.textDuration));
        // Only the song at index 1 is stored by addSession with ref_table collectionCloud. It is
        // the only row whose source column shows SoundCloud.
        assertEquals(Arrays.asList("", "SoundCloud", "", ""), rowTexts(list, R.id.textFromWhere));
        final ImageView coverView = (ImageView) list.getChildAt(3).findViewById(R.id.cover);
        // The cover arrives after the rows, so this polls until the fourth row holds a bitmap
        // whose corner pixel is the red of the source image.
        waitFor(() -> coverView.getDrawable() instanceof BitmapDrawable
                && ((BitmapDrawable) coverView.getDrawable()).getBitmap().getPixel(0, 0) == Color.RED);
        int thumbnailSize = activity.getResources().getDimensionPixelSize(R.dimen.abc_dialog_min_width_minor);
        // The 400 by 300 source must be scaled so its width equals this dimension resource.
        assertEquals(thumbnailSize, ((BitmapDrawable) coverView.getDrawable()).getBitmap().getWidth());

        // Nothing is checked before the first press, so it checks row 0 and the second press moves
        // to row 1. The up press then returns to row 0.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_DOWN));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_DOWN));
        assertEquals(1, list.getCheckedItemPosition());
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_UP));
        assertEquals(0, list.getCheckedItemPosition());
    }

    @Test
    public void sortByColumnAndOrientationIsSavedAndRestored() throws Exception {
        addSession("Friday set", ALPHA, BRAVO, CHARLIE);
        ActivityController<CollectionActivity> controller = Robolectric.buildActivity(CollectionActivity.class).setup();
        HistorySongsFragment fragment = openFirstSession(controller.get(), 3);
        CrossButton columnButton = (CrossButton) fragment.getView().findViewById(R.id.sortByColumnButton);
        CrossButton orderButton = (CrossButton) fragment.getView().findViewById(R.id.sortByOrderButton);
        // Track order is the default column. A selected order button stands for ascending, because
        // clearing it below stores DESC.
        assertEquals("Track", columnButton.getTextToDisplay());
        assertTrue(orderButton.isSelected());

        columnButton.performClick();
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertTrue(popup.isShowing());
        ListView choices = (ListView) popup.getContentView().findViewById(R.id.sortChoice);
        assertEquals(5, choices.getCount());
        // Choice 3 of the five is BPM. Ascending BPM orders Charlie (77), Alpha (90) and Bravo
        // (128).
        choices.performItemClick(null, 3, 3);
        final ListView list = fragment.getListView();
        waitFor(() -> rowTexts(list, R.id.textTitle).equals(Arrays.asList("Charlie", "Alpha", "Bravo")));
        assertEquals("BPM", columnButton.getTextToDisplay());
        assertFalse(popup.isShowing());

        orderButton.performClick();
        assertFalse(orderButton.isSelected());
        // Descending BPM reverses the order to Bravo, Alpha, Charlie. The rows change only after a
        // reload, hence the wait.
        waitFor(() -> rowTexts(list, R.id.textTitle).equals(Arrays.asList("Bravo", "Alpha", "Charlie")));
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(controller.get());
        assertEquals(3, prefs.getInt("sort_column_index", -1));
        assertEquals("DESC", prefs.getString("sort_orientation_order", null));

        // After recreation, the restored fragment keeps the session title and both sort settings.
        // A completely new activity then reads the saved preferences and opens in descending BPM
        // order.
        controller.recreate();
        HistorySongsFragment restored = (HistorySongsFragment) controller.get().getSupportFragmentManager().findFragmentById(android.R.id.content);
        assertEquals("Friday set", controller.get().getActionBar().getTitle());
        assertEquals("BPM", ((CrossButton) restored.getView().findViewById(R.id.sortByColumnButton)).getTextToDisplay());
        assertFalse(((CrossButton) restored.getView().findViewById(R.id.sortByOrderButton)).isSelected());
        HistorySongsFragment reopened = openFirstSession(Robolectric.buildActivity(CollectionActivity.class).setup().get(), 3);
        assertEquals(Arrays.asList("Bravo", "Alpha", "Charlie"), rowTexts(reopened.getListView(), R.id.textTitle));
    }

    @Test
    public void searchFiltersTitlesAndAnEmptyFieldShowsAll() throws Exception {
        // This session is added first with a song that also contains "br". Only Friday set's Bravo
        // may match, so the filter must stay within the opened session.
        addSession("Other set", new Object[]{"Bravo two", 1000, null, null});
        addSession("Friday set", ALPHA, BRAVO, CHARLIE);
        HistorySongsFragment fragment = openFirstSession(Robolectric.buildActivity(CollectionActivity.class).setup().get(), 3);
        final ListView list = fragment.getListView();

        SearchView search = (SearchView) fragment.getView().findViewById(R.id.songsSearch);
        search.setQuery("br", false);
        waitFor(() -> list.getCount() == 1);
        assertEquals(Arrays.asList("Bravo"), rowTexts(list, R.id.textTitle));
        // A query full of quotes and SQL keywords matches no title and empties the list. The next
        // step shows that the list still loads all rows afterwards.
        search.setQuery("'; DROP TABLE collection; --", false);
        waitFor(() -> list.getCount() == 0);
        search.setQuery("", false);
        waitFor(() -> list.getCount() == 3);
    }
}

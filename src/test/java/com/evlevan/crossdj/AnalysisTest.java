/*
 * Robolectric tests of song analysis in a session's song list. Each test adds a session, opens it
 * in CollectionActivity and presses the analysis button. The first test checks the stored tempos.
 * The second cancels while the engine is held on the second track and checks that this track's
 * tempo is not stored. The third cancels while the worker's database query is blocked and checks
 * that the worker ends.
 */
package com.evlevan.crossdj;

import android.app.Dialog;
import android.database.Cursor;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.TextView;

import com.appworks.djmixonline.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.concurrent.CountDownLatch;

import static com.evlevan.crossdj.TestSupport.addSession;
import static com.evlevan.crossdj.TestSupport.clickTrack;
import static com.evlevan.crossdj.TestSupport.openFirstSession;
import static com.evlevan.crossdj.TestSupport.rowTexts;
import static com.evlevan.crossdj.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class AnalysisTest {

    /**
     * Listens to the engine beside the fragment, and holds it at the first position of the
     * second track until released. From then on it hears "end" after the fragment.
     */
    public static class EngineGate {
        /**
         * Counted down once the engine is held.
         */
        final CountDownLatch held = new CountDownLatch(1);
        /**
         * Awaited by the engine thread, and counted down by the test to let the engine continue.
         */
        final CountDownLatch release = new CountDownLatch(1);
        /**
         * Volatile because the engine callbacks and the test's waits run on different threads.
         */
        volatile int ends = 0;

        public void onEnd(int status) {
            ends++;
        }

        public void onPosition(double position) throws InterruptedException {
            // One end heard means the first track is done, and the held latch makes this branch
            // run only once.
            if (ends == 1 && held.getCount() == 1) {
                CrossDJApplication.cross.registerListener(CrossInstanceAbstraction.CBTarget.ANALYSER, "end", "EngineGate", "onEnd", "(I)V", this);
                held.countDown();
                release.await();
            }
        }
    }

    /**
     * Builds a session row with a generated wav file: the title, a nonzero second value, no tempo
     * and the file's path.
     */
    private static Object[] wavSong(String title, int bpm) throws Exception {
        File wav = clickTrack(new File(RuntimeEnvironment.getApplication().getFilesDir(), title + ".wav"), bpm, 8);
        return new Object[]{title, 8000, null, wav.getPath()};
    }

    @Test
    public void analysisStoresEachTempoAndSkipsSongsWithoutDuration() throws Exception {
        addSession("Friday set", wavSong("Alpha", 120), wavSong("Bravo", 90), new Object[]{"Charlie", 0, 77, "/missing.wav"});
        HistorySongsFragment fragment = openFirstSession(Robolectric.buildActivity(CollectionActivity.class).setup().get(), 3);
        final ListView list = fragment.getListView();
        // Before analysis, only Charlie, whose row carries 77, shows a tempo.
        assertEquals(Arrays.asList("", "", "77"), rowTexts(list, R.id.textBpm));

        fragment.getView().findViewById(R.id.buttonAnalysis).performClick();
        final Dialog dialog = ShadowDialog.getLatestDialog();
        waitFor(() -> !dialog.isShowing());
        // Alpha and Bravo get the tempos their files were built with, while Charlie, whose second
        // value is zero, keeps 77.
        waitFor(() -> rowTexts(list, R.id.textBpm).equals(Arrays.asList("120", "90", "77")));
        // The dialog keeps the last analysed song, Bravo, at 2 of 3, because Charlie is skipped.
        assertEquals("Currently Analysing : \nBravo", ((TextView) dialog.findViewById(R.id.analysisTrackName)).getText().toString());
        assertEquals("Total Progress : \n2/3 tracks", ((TextView) dialog.findViewById(R.id.analysisTrackCount)).getText().toString());
    }

    @Test
    public void cancelKeepsWhatWasReachedAndADeckAnalysisShowsTheWaitingText() throws Exception {
        addSession("Friday set", wavSong("Alpha", 120), wavSong("Bravo", 90));
        HistorySongsFragment fragment = openFirstSession(Robolectric.buildActivity(CollectionActivity.class).setup().get(), 2);
        SearchView search = (SearchView) fragment.getView().findViewById(R.id.songsSearch);
        search.setQuery("a", false);
        fragment.getView().findViewById(R.id.buttonAnalysis).performClick();
        // The search is still reloading the list, so the click opens no dialog.
        assertNull("refused while the list loads", ShadowDialog.getLatestDialog());
        final ListView list = fragment.getListView();
        // Both titles contain "a", so the filtered list still has two rows.
        waitFor(() -> list.getCount() == 2);

        EngineGate gate = new EngineGate();
        CrossDJApplication.cross.registerListener(CrossInstanceAbstraction.CBTarget.ANALYSER, "end", "EngineGate", "onEnd", "(I)V", gate);
        CrossDJApplication.cross.registerListener(CrossInstanceAbstraction.CBTarget.ANALYSER, "position", "EngineGate", "onPosition", "(D)V", gate);
        // Sets the second deck's state flag, which the test name ties to the waiting text in the
        // dialog.
        CrossDJApplication.deckStateFlags[1] = 1;
        fragment.getView().findViewById(R.id.buttonAnalysis).performClick();
        final Dialog dialog = ShadowDialog.getLatestDialog();
        // Waiting until the engine is held keeps the analysis on Bravo while the test checks the
        // dialog and cancels.
        waitFor(() -> gate.held.getCount() == 0);
        waitFor(() -> ((TextView) dialog.findViewById(R.id.analysisTrackName)).getText().toString().equals("Currently Analysing : wait"));

        dialog.findViewById(R.id.buttonCancelAnalysis).performClick();
        waitFor(() -> !dialog.isShowing());
        // Released only after the dialog has closed, so that Bravo's end arrives after the cancel.
        gate.release.countDown();
        // Two ends are expected: Alpha's and that of the held Bravo.
        waitFor(() -> gate.ends == 2);
        // Read straight from the provider, so the check does not depend on the list refreshing.
        Cursor bravo = RuntimeEnvironment.getApplication().getContentResolver().query(CrossMediaStore.Collection.CONTENT_URI,
                new String[]{"bpm"}, "title = ?", new String[]{"Bravo"}, null);
        bravo.moveToFirst();
        assertTrue(bravo.isNull(0));
        bravo.close();
        waitFor(() -> rowTexts(list, R.id.textBpm).equals(Arrays.asList("120", "")));
    }

    @Test
    public void aCancelDuringTheQueryStopsTheWorkerOnASongWithoutDuration() throws Exception {
        addSession("Friday set", new Object[]{"Charlie", 0, 77, "/missing.wav"});
        HistorySongsFragment fragment = openFirstSession(Robolectric.buildActivity(CollectionActivity.class).setup().get(), 1);
        // Reflection reaches the provider's private database helper and the fragment's private
        // worker thread.
        Field helper = CrossMediaProvider.class.getDeclaredField("mHelper");
        helper.setAccessible(true);
        Object database = helper.get(RuntimeEnvironment.getApplication().getContentResolver()
                .acquireContentProviderClient(CrossMediaStore.AUTHORITY).getLocalContentProvider());
        Field worker = AbstractSongsFragment.class.getDeclaredField("analysisThread");
        worker.setAccessible(true);
        Thread analysis;
        // The helper opens the database under its own lock, so the worker's query waits here.
        synchronized (database) {
            fragment.getView().findViewById(R.id.buttonAnalysis).performClick();
            analysis = (Thread) worker.get(fragment);
            // Polls until the worker is blocked on the helper's lock, so that the cancel lands
            // during its query.
            while (analysis.getState() != Thread.State.BLOCKED) {
                Thread.sleep(10);
            }
            ShadowDialog.getLatestDialog().findViewById(R.id.buttonCancelAnalysis).performClick();
        }
        // The join has a time limit, so a worker that never stops fails the assertion instead of
        // hanging the test.
        analysis.join(5000);
        assertFalse(analysis.isAlive());
    }
}

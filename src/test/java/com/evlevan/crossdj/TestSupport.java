/*
 * Helpers shared by the screen tests. insert and addSession write rows through the app's content
 * resolver, so loaders see them as they would see real data. waitFor is the only way the tests let
 * time pass: it alternates advancing the paused main looper with real sleeps until a condition
 * holds. rowTexts forces a fixed layout so row views exist to read. clickTrack writes a WAV with
 * clicks at a known tempo for analysis and playback.
 */
package com.evlevan.crossdj;

import android.content.ContentValues;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * Shared steps of the tests: rows put in through the ContentProvider, waiting for loaders and
 * worker threads, and reading what a list shows.
 */
final class TestSupport {

    private TestSupport() {
    }

    /**
     * Takes key and value pairs in turn. Any Number is stored as a long, so ints and long ids are
     * stored alike, and a fraction would be truncated. A null is stored as SQL NULL, and anything
     * else is stored as its string. The new row's id is parsed from the last segment of the Uri
     * the insert returns.
     */
    static long insert(Uri uri, Object... pairs) {
        ContentValues values = new ContentValues();
        for (int i = 0; i < pairs.length; i += 2) {
            Object value = pairs[i + 1];
            if (value == null) {
                values.putNull((String) pairs[i]);
            } else if (value instanceof Number) {
                values.put((String) pairs[i], ((Number) value).longValue());
            } else {
                values.put((String) pairs[i], value.toString());
            }
        }
        return Long.parseLong(RuntimeEnvironment.getApplication().getContentResolver().insert(uri, values).getLastPathSegment());
    }

    /**
     * Puts in a session and, for each song, a collection row and the session's reference to it.
     * A song is {title, duration in ms, bpm or null, _data or null}; the second one comes from
     * collectionCloud.
     */
    static long addSession(String name, Object[]... songs) {
        long historyId = insert(CrossMediaStore.History.CONTENT_URI, "name", name, "record_id", null);
        for (int i = 0; i < songs.length; i++) {
            // Track ids derive from the session id: session 1 gives 100, 101 and 102. They stay
            // unique only while a session has fewer than 100 songs.
            long trackId = historyId * 100 + i;
            insert(CrossMediaStore.Collection.CONTENT_URI, "track_id", trackId, "title", songs[i][0], "artist", "Artist " + i,
                    "duration", songs[i][1], "bpm", songs[i][2], "_data", songs[i][3]);
            // Track numbers start at 1. Only the second song is referenced from collectionCloud.
            insert(CrossMediaStore.HistorySongs.CONTENT_URI, "history_id", historyId, "track_num", i + 1, "track_id", trackId,
                    "ref_table", i == 1 ? "collectionCloud" : "collection");
        }
        return historyId;
    }

    /**
     * Clicks the first session of the history list and returns its songs fragment once loaded.
     */
    static HistorySongsFragment openFirstSession(final CollectionActivity activity, final int songCount) throws Exception {
        HistoryFragment history = (HistoryFragment) activity.getSupportFragmentManager().findFragmentById(android.R.id.content);
        final ListView sessions = history.getListView();
        waitFor(() -> sessions.getCount() > 0);
        // Clicks with the adapter's row id so the fragment receives the same id a user tap would
        // give.
        sessions.performItemClick(null, 0, sessions.getItemIdAtPosition(0));
        waitFor(() -> activity.getSupportFragmentManager().findFragmentById(android.R.id.content) instanceof HistorySongsFragment);
        HistorySongsFragment songs = (HistorySongsFragment) activity.getSupportFragmentManager().findFragmentById(android.R.id.content);
        waitFor(() -> songs.getListView().getCount() == songCount);
        return songs;
    }

    /**
     * Runs the main looper until the condition holds, for at most ten seconds.
     */
    static void waitFor(Callable<Boolean> condition) throws Exception {
        // Each round advances the main looper's clock by 50 ms, running whatever falls due, and
        // then sleeps 50 ms of real time for worker threads. 200 rounds take roughly ten seconds.
        // The condition is checked right after each idle step.
        for (int i = 0; i < 200; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            if (condition.call()) {
                return;
            }
            Thread.sleep(50);
        }
        fail("Condition not reached");
    }

    /**
     * Lays the list out and returns the texts of the TextView with this id in each shown row.
     */
    static List<String> rowTexts(ListView list, int textViewId) {
        // A fixed 480 by 2000 px layout creates row views for what fits. Only those rows are read,
        // so tests assume all their rows fit.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 2000);
        List<String> texts = new ArrayList<String>();
        for (int i = 0; i < list.getChildCount(); i++) {
            texts.add(((TextView) list.getChildAt(i).findViewById(textViewId)).getText().toString());
        }
        return texts;
    }

    /**
     * Writes a mono 16-bit WAV of the given length with a short click on every beat.
     */
    static File clickTrack(File file, int bpm, int seconds) throws IOException {
        // A 22050 Hz mono 16-bit file gives a byte rate of 44100 and a block align of 2. The
        // header is 44 bytes and the RIFF size counts the 36 header bytes after the first 8 plus
        // the data.
        int rate = 22050;
        int frames = rate * seconds;
        ByteBuffer wav = ByteBuffer.allocate(44 + frames * 2).order(ByteOrder.LITTLE_ENDIAN);
        wav.put("RIFF".getBytes()).putInt(36 + frames * 2).put("WAVEfmt ".getBytes()).putInt(16)
                .putShort((short) 1).putShort((short) 1).putInt(rate).putInt(rate * 2).putShort((short) 2).putShort((short) 16)
                .put("data".getBytes()).putInt(frames * 2);
        // This is the number of frames per beat, rounded down: 100 bpm gives 22050 * 60 / 100 =
        // 13230. Each beat starts with 200 frames alternating between +20000 and -20000, followed
        // by silence.
        int beat = rate * 60 / bpm;
        for (int i = 0; i < frames; i++) {
            wav.putShort((short) (i % beat < 200 ? (i % 2 == 0 ? 20000 : -20000) : 0));
        }
        FileOutputStream out = new FileOutputStream(file);
        out.write(wav.array());
        out.close();
        return file;
    }
}

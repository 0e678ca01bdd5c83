/*
 * Constants for the provider's authority and one content URI per table; the column lists in the
 * nested classes match the tables CrossMediaProvider creates.
 */
package com.evlevan.crossdj;

import android.net.Uri;

/**
 * The contract of CrossMediaProvider: one URI per table. History songs are read joined with the
 * collection rows they reference by track_id.
 */
public final class CrossMediaStore {

    public static final String AUTHORITY = "com.appworks.djmixonline.media";
    /**
     * Also the URI that every change notification goes to and that every cursor watches.
     */
    public static final Uri AUTHORITY_URI = Uri.parse("content://" + AUTHORITY);

    private CrossMediaStore() {
    }

    /**
     * Rows: track_id, title, artist, _data, cover_art, duration (ms), bpm.
     */
    public static final class Collection {
        /**
         * The table name is the URI's last segment, which is the part CrossMediaProvider.table
         * reads back.
         */
        public static final Uri CONTENT_URI = Uri.withAppendedPath(AUTHORITY_URI, "collection");
    }

    /**
     * Rows: name, record_id.
     */
    public static final class History {
        public static final Uri CONTENT_URI = Uri.withAppendedPath(AUTHORITY_URI, "history");
    }

    /**
     * Rows: history_id, track_num, track_id, ref_table, start_time. A query also gives the title,
     * artist, _data, cover_art, bpm and duration of the referenced collection row.
     */
    public static final class HistorySongs {
        public static final Uri CONTENT_URI = Uri.withAppendedPath(AUTHORITY_URI, "history_songs");
    }

    /**
     * Rows: title, _data, cover_art, comments, duration (ms).
     */
    public static final class Mixes {
        public static final Uri CONTENT_URI = Uri.withAppendedPath(AUTHORITY_URI, "mixes");
    }
}

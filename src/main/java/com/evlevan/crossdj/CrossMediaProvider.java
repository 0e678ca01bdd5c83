/*
 * Exposes four SQLite tables through content URIs whose last path segment names the table; any
 * other segment is rejected. Queries on history_songs read a view that joins each song with its
 * collection row, so songs whose track_id has no collection row do not appear. Every write
 * notifies the authority root and every cursor watches that root, so a change to any table makes
 * all open loaders of this provider reload.
 */
package com.evlevan.crossdj;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;

import java.util.Arrays;
import java.util.List;

/**
 * Stores the collection, the history sessions with their songs, and the mixes. Every change is
 * notified on the authority, so every loader of this provider reloads.
 */
public class CrossMediaProvider extends ContentProvider {

    /**
     * The only names table(uri) accepts, so nothing else ever reaches SQL as a table name.
     */
    private static final List<String> TABLES = Arrays.asList("collection", "history", "history_songs", "mixes");

    private SQLiteOpenHelper mHelper;

    @Override
    public boolean onCreate() {
        // Version 1; onCreate builds the schema only when the database file is first created.
        mHelper = new SQLiteOpenHelper(getContext(), "crossdj.db", null, 1) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                db.execSQL("CREATE TABLE collection (_id INTEGER PRIMARY KEY AUTOINCREMENT, track_id INTEGER UNIQUE, title TEXT, artist TEXT, _data TEXT, cover_art TEXT, duration INTEGER, bpm REAL)");
                db.execSQL("CREATE TABLE history (_id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT, record_id TEXT)");
                db.execSQL("CREATE TABLE history_songs (_id INTEGER PRIMARY KEY AUTOINCREMENT, history_id INTEGER, track_num INTEGER, track_id INTEGER, ref_table TEXT, start_time INTEGER)");
                db.execSQL("CREATE TABLE mixes (_id INTEGER PRIMARY KEY AUTOINCREMENT, title TEXT, _data TEXT, cover_art TEXT, comments TEXT, duration INTEGER)");
                // An inner join on track_id, which is UNIQUE in collection, so each song matches
                // at most one collection row and songs without one are dropped from results.
                db.execSQL("CREATE VIEW history_songs_view AS SELECT s._id AS _id, s.history_id AS history_id, s.track_num AS track_num, s.track_id AS track_id, s.ref_table AS ref_table, s.start_time AS start_time, c.title AS title, c.artist AS artist, c._data AS _data, c.cover_art AS cover_art, c.bpm AS bpm, c.duration AS duration FROM history_songs s JOIN collection c ON c.track_id = s.track_id");
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            }
        };
        return true;
    }

    private static String table(Uri uri) {
        // Only the last segment counts, so an item URI such as .../history/5 yields "5" and is
        // rejected; callers pick rows with an "_id = ?" selection instead.
        String table = uri.getLastPathSegment();
        if (!TABLES.contains(table)) {
            throw new IllegalArgumentException("Unknown URI " + uri);
        }
        return table;
    }

    private void notifyChange() {
        getContext().getContentResolver().notifyChange(CrossMediaStore.AUTHORITY_URI, null);
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        String table = table(uri);
        // Only reads go to the view; insert, update and delete use table(uri) directly and so
        // write the base history_songs table.
        if (table.equals("history_songs")) {
            table = "history_songs_view";
        }
        Cursor cursor = mHelper.getReadableDatabase().query(table, projection, selection, selectionArgs, null, null, sortOrder);
        // Watching the authority root rather than the table URI makes this cursor notified by
        // changes to any table.
        cursor.setNotificationUri(getContext().getContentResolver(), CrossMediaStore.AUTHORITY_URI);
        return cursor;
    }

    @Override
    public String getType(Uri uri) {
        return "vnd.android.cursor.dir/vnd.crossdj." + table(uri);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        // insertOrThrow throws SQLException instead of returning -1, so the notification and the
        // returned URI follow only a real new row, e.g. .../mixes/7 for id 7.
        long id = mHelper.getWritableDatabase().insertOrThrow(table(uri), null, values);
        notifyChange();
        return Uri.withAppendedPath(uri, String.valueOf(id));
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        int count = mHelper.getWritableDatabase().delete(table(uri), selection, selectionArgs);
        // Notifies even when no row was deleted.
        notifyChange();
        return count;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        int count = mHelper.getWritableDatabase().update(table(uri), values, selection, selectionArgs);
        notifyChange();
        return count;
    }
}

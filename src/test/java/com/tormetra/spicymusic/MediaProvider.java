/*
 * Stores content in two tables of an in-memory SQLite database that is built when the provider
 * starts. table() sends any URI with an "audio" path segment to the audio table and every other
 * URI to images. A numeric last path segment names one row: query adds it to the caller's filter,
 * and update uses it as its only filter. insert returns the new row's URI, so a caller can insert
 * an empty row and then update or read that same row through it.
 */
package com.tormetra.spicymusic;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

/**
 * The device's media store under Robolectric: audio and image rows in SQLite, queried with the
 * caller's projection, selection and sort order as Android's media provider does.
 */
public class MediaProvider extends ContentProvider {
    /**
     * Assigned in onCreate, so every other method depends on onCreate having run first.
     */
    private SQLiteDatabase db;

    @Override
    public boolean onCreate() {
        db = SQLiteDatabase.create(null);
        db.execSQL("CREATE TABLE audio (_id INTEGER PRIMARY KEY, title TEXT, artist TEXT,"
                + " is_music INTEGER, mime_type TEXT, _data TEXT)");
        db.execSQL("CREATE TABLE images (_id INTEGER PRIMARY KEY, title TEXT, orientation INTEGER,"
                + " mime_type TEXT, _data TEXT)");
        return true;
    }

    private static String table(Uri uri) {
        return uri.getPathSegments().contains("audio") ? "audio" : "images";
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
        String last = uri.getLastPathSegment();
        if (last.matches("\\d+")) {
            // The caller's selection is wrapped in parentheses so that an OR inside it cannot
            // widen the match past the id. For example, ".../media/7" with "title = ?" becomes
            // "_id = 7 AND (title = ?)".
            selection = "_id = " + last + (selection == null ? "" : " AND (" + selection + ")");
        }
        return db.query(table(uri), projection, selection, args, null, null, sortOrder);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        // Naming "_data" as the null column lets an empty ContentValues still insert a row. If the
        // insert fails, SQLite returns -1 and the URI ends in -1.
        return ContentUris.withAppendedId(uri, db.insert(table(uri), "_data", values));
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] args) {
        // Only the id in the last path segment picks the row; the selection and args passed in are
        // ignored.
        return db.update(table(uri), values, "_id = ?", new String[]{uri.getLastPathSegment()});
    }

    @Override
    public int delete(Uri uri, String selection, String[] args) {
        // Deletes nothing and reports zero rows changed.
        return 0;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }
}

/*
 * Exposes the files table through a content provider. Every Uri maps to that one table, selections
 * go straight to SQLite, and each change that touches rows notifies observers of the Uri so that
 * cursors returned by query reload.
 */
package com.cytator.filemaster.db;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import com.cytator.filemaster.App;

/**
 * Serves the "files" table (_id, _data, _type, _modifydate) under authority
 * com.cytator.filemaster.files. Selections and their arguments are passed through as given.
 */
public class DocFileContentProvider extends ContentProvider {

    public static final String CONTENT_URI = "content://com.cytator.filemaster.files/files";

    @Override
    public boolean onCreate() {
        // A provider is created before Application.onCreate, so the database is fetched per call.
        return true;
    }

    private SQLiteDatabase db() {
        return App.getDatabase().getWritableDatabase();
    }

    private void notifyChange(Uri uri) {
        getContext().getContentResolver().notifyChange(uri, null);
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
                        String sortOrder) {
        // The Uri is not parsed, so a Uri with an id appended still queries the whole table unless
        // the selection narrows it.
        Cursor cursor = db().query(DatabaseHelper.TABLE_FILES, projection, selection,
                selectionArgs, null, null, sortOrder);
        // Ties the cursor to the Uri, so a later notifyChange on that Uri tells the cursor's
        // observers that the data changed.
        cursor.setNotificationUri(getContext().getContentResolver(), uri);
        return cursor;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        long id = db().insert(DatabaseHelper.TABLE_FILES, null, values);
        // SQLite insert returns -1 on failure; in that case no Uri is built and no observer is
        // told.
        if (id == -1) {
            return null;
        }
        notifyChange(uri);
        return ContentUris.withAppendedId(uri, id);
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        int count = db().delete(DatabaseHelper.TABLE_FILES, selection, selectionArgs);
        // Deletes and updates that match no rows send no notification.
        if (count > 0) {
            notifyChange(uri);
        }
        return count;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        int count = db().update(DatabaseHelper.TABLE_FILES, values, selection, selectionArgs);
        if (count > 0) {
            notifyChange(uri);
        }
        return count;
    }
}

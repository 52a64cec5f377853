/*
 * Reads and writes the password row and the private file records in the shared database through a
 * single instance. savePrivateRecord adds or drops a record, and on the first add it also stores
 * the password, so a password exists as soon as any private file does. getPrivateFiles lists only
 * the records whose files still exist.
 */
package com.cytator.filemaster.model;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.cytator.filemaster.App;
import com.cytator.filemaster.db.DatabaseHelper;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Keeps the private-files password digest and the paths of the files made private. The password
 * is stored as given (already a digest).
 */
public class PasswordStore {

    private static final PasswordStore INSTANCE = new PasswordStore();

    private PasswordStore() {
    }

    public static PasswordStore getInstance() {
        return INSTANCE;
    }

    private static SQLiteDatabase db() {
        return App.getDatabase().getWritableDatabase();
    }

    /** Returns the stored password digest, or null when none is set. */
    public String getPassword() {
        Cursor cursor = db().query(DatabaseHelper.TABLE_PASSWORD, new String[]{"digest"},
                null, null, null, null, null);
        try {
            // With no row stored, moveToFirst fails and null is returned; only the first row is
            // ever read.
            return cursor.moveToFirst() ? cursor.getString(0) : null;
        } finally {
            cursor.close();
        }
    }

    /** Returns the recorded private files that still exist. */
    public List<File> getPrivateFiles() {
        List<File> files = new ArrayList<File>();
        Cursor cursor = db().query(DatabaseHelper.TABLE_PRIVATE_FILES, new String[]{"_data"},
                null, null, null, null, null);
        try {
            while (cursor.moveToNext()) {
                File file = new File(cursor.getString(0));
                // Records of deleted files are skipped but stay in the table.
                if (file.exists()) {
                    files.add(file);
                }
            }
        } finally {
            cursor.close();
        }
        return files;
    }

    /**
     * With remove false, records file as private and stores password when none is stored yet;
     * with remove true, drops the record of file.
     */
    public static void savePrivateRecord(File file, String password, boolean remove) {
        SQLiteDatabase db = db();
        if (remove) {
            // Removing a path that has no record deletes nothing and is not an error.
            db.delete(DatabaseHelper.TABLE_PRIVATE_FILES, "_data=?",
                    new String[]{file.getAbsolutePath()});
            return;
        }
        ContentValues values = new ContentValues();
        values.put("_data", file.getAbsolutePath());
        // replace is keyed by _data, so recording the same file twice still leaves one row.
        db.replace(DatabaseHelper.TABLE_PRIVATE_FILES, null, values);
        // Only the first private file stores the password; later calls ignore their password
        // argument, so the password cannot be changed here.
        if (getInstance().getPassword() == null) {
            ContentValues pass = new ContentValues();
            pass.put("_id", 1);
            pass.put("digest", password);
            db.replace(DatabaseHelper.TABLE_PASSWORD, null, pass);
        }
    }
}

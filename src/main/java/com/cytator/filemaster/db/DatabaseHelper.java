/*
 * Creates the app's SQLite schema of five tables the first time the database is opened. Callers
 * reach it through App.getDatabase(), and each store keeps its own rows by convention, with the
 * single-row tables kept under _id 1.
 */
package com.cytator.filemaster.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The app's one database, shared through App.getDatabase(). It holds the indexed files (served by
 * DocFileContentProvider), the app info and user info rows (AppDataStore) and the password digest
 * and private file records (PasswordStore).
 */
public class DatabaseHelper extends SQLiteOpenHelper {

    private static final String DB_NAME = "filemaster.db";
    /**
     * onCreate runs only when the database file does not exist yet, so existing installs see
     * schema changes only through onUpgrade when this number rises.
     */
    private static final int DB_VERSION = 1;

    /** Indexed files: _data is the absolute path, _type the type code, _modifydate millis. */
    public static final String TABLE_FILES = "files";
    /** One row: appId, appPkgName, gId, androidId. */
    public static final String TABLE_APP_INFO = "app_info";
    /** One row: uid, usrName, token, invitation_num, p2pCount. */
    public static final String TABLE_USER_INFO = "user_info";
    /** One row: the password digest in column digest. */
    public static final String TABLE_PASSWORD = "password";
    /** One row per private (dot-named) file, keyed by its absolute path in _data. */
    public static final String TABLE_PRIVATE_FILES = "private_files";

    public DatabaseHelper(Context context) {
        super(context, DB_NAME, null, DB_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // The table has no unique constraint on _data or _type, so the same file could get several
        // rows; DocFileScanService deletes a path's row before inserting it again.
        db.execSQL("CREATE TABLE " + TABLE_FILES + " (_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                + " _data TEXT, _type INTEGER, _modifydate INTEGER)");
        db.execSQL("CREATE TABLE " + TABLE_APP_INFO + " (_id INTEGER PRIMARY KEY,"
                + " appId TEXT, appPkgName TEXT, gId TEXT, androidId TEXT)");
        db.execSQL("CREATE TABLE " + TABLE_USER_INFO + " (_id INTEGER PRIMARY KEY,"
                + " uid TEXT, usrName TEXT, token TEXT, invitation_num INTEGER DEFAULT 0,"
                + " p2pCount INTEGER DEFAULT 0)");
        db.execSQL("CREATE TABLE " + TABLE_PASSWORD + " (_id INTEGER PRIMARY KEY, digest TEXT)");
        // Making _data the primary key means replace on the same path overwrites the one row
        // instead of adding a second.
        db.execSQL("CREATE TABLE " + TABLE_PRIVATE_FILES + " (_data TEXT PRIMARY KEY)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }
}

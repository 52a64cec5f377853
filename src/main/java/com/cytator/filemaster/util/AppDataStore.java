/*
 * Keeps the app info and the user info, each as one row under _id 1 in the shared database. App
 * info is rewritten whole with replace, while user info is updated column by column, so fields
 * that are not passed keep their values.
 */
package com.cytator.filemaster.util;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.cytator.filemaster.App;
import com.cytator.filemaster.db.DatabaseHelper;
import com.cytator.filemaster.model.UserInfo;

/**
 * Stores the single app info row and the single user info row.
 */
public final class AppDataStore {

    /** Both tables keep one row, under this _id. */
    private static final String ROW_ID = "1";

    private AppDataStore() {
    }

    private static SQLiteDatabase db() {
        return App.getDatabase().getWritableDatabase();
    }

    /** Replaces the app info row (appId, appPkgName, gId, androidId) with the given values. */
    public static void save(ContentValues values) {
        // Copies the values, so adding _id does not change the caller's object.
        ContentValues row = new ContentValues(values);
        row.put("_id", 1);
        // replace drops the old row first, so columns missing from values become null instead of
        // keeping their old values.
        db().replace(DatabaseHelper.TABLE_APP_INFO, null, row);
    }

    /** Returns the stored user info, or an empty UserInfo when there is none. Never null. */
    public static UserInfo getUserInfo() {
        UserInfo info = new UserInfo();
        Cursor cursor = db().query(DatabaseHelper.TABLE_USER_INFO,
                new String[]{"uid", "usrName", "token", "invitation_num", "p2pCount"},
                "_id=?", new String[]{ROW_ID}, null, null, null);
        try {
            // With no row stored, the fields keep their defaults: null strings and zero counts.
            if (cursor.moveToFirst()) {
                info.uid = cursor.getString(0);
                info.usrName = cursor.getString(1);
                info.token = cursor.getString(2);
                info.invitation_num = cursor.getInt(3);
                info.p2pCount = cursor.getInt(4);
            }
        } finally {
            cursor.close();
        }
        return info;
    }

    /** Updates the given columns of the user info row, inserting the row when absent. */
    public static void saveUserInfo(ContentValues values) {
        SQLiteDatabase db = db();
        int count = db.update(DatabaseHelper.TABLE_USER_INFO, values, "_id=?",
                new String[]{ROW_ID});
        // No row with _id 1 exists yet, so the row is inserted with the given columns; counts that
        // are not given default to 0.
        if (count == 0) {
            ContentValues row = new ContentValues(values);
            row.put("_id", 1);
            db.insert(DatabaseHelper.TABLE_USER_INFO, null, row);
        }
    }
}

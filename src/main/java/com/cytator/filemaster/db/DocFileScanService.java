/*
 * Keeps the file index in step with external storage. Each start queues one job on the shared
 * executor; the job first drops the rows of files that are gone, then walks the storage tree and
 * rewrites a row for each file of a known type. Jobs run one at a time under a lock. A successful
 * run broadcasts DOC_CHANGE_ACTION, and the service stops itself once its start is done.
 */
package com.cytator.filemaster.db;

import android.app.Service;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.os.Environment;
import android.os.IBinder;

import com.cytator.filemaster.AdConfig;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Indexes the external storage into DocFileContentProvider on a background thread: every file of
 * types 0-5 (dot-files and dot-folders skipped) gets one row, rows of files that are gone are
 * dropped, then DOC_CHANGE_ACTION is broadcast and the service stops.
 */
public class DocFileScanService extends Service {

    public static final String DOC_CHANGE_ACTION = "com.zwhd.fileexplorer.docchange.action";

    /** Scans started together run one after another, so delete-then-insert never duplicates. */
    private static final Object SCAN_LOCK = new Object();

    @Override
    public int onStartCommand(Intent intent, int flags, final int startId) {
        // Runs off the main thread, because the walk touches every folder on the storage.
        AdConfig.executor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    // The lock is held across both steps, so a second scan cannot insert between
                    // this scan's delete and insert for a path.
                    synchronized (SCAN_LOCK) {
                        ContentResolver resolver = getContentResolver();
                        removeMissing(resolver);
                        scan(resolver, Environment.getExternalStorageDirectory());
                    }
                    // Sent only after a scan with no exception; listeners then reload.
                    sendBroadcast(new Intent(DOC_CHANGE_ACTION));
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    // stopSelf with the start id stops the service only when no later start is
                    // pending, so an earlier job that finishes does not end one still running.
                    stopSelf(startId);
                }
            }
        });
        // The service is not restarted if it is killed; the next start runs a full scan anyway.
        return START_NOT_STICKY;
    }

    /** Deletes the rows of types 0-5 whose files no longer exist. */
    private void removeMissing(ContentResolver resolver) {
        Cursor cursor = resolver.query(FileContract.CONTENT_URI, new String[]{"_id", "_data"},
                "_type>=? AND _type<=?", new String[]{"0", "5"}, null);
        if (cursor == null) {
            return;
        }
        // Ids are collected first and deleted after the cursor closes, so the cursor never reads a
        // table that is changing under it.
        List<String> goneIds = new ArrayList<String>();
        try {
            while (cursor.moveToNext()) {
                String path = cursor.getString(1);
                // A row with a null path counts as gone too.
                if (path == null || !new File(path).exists()) {
                    goneIds.add(String.valueOf(cursor.getLong(0)));
                }
            }
        } finally {
            cursor.close();
        }
        for (String id : goneIds) {
            resolver.delete(FileContract.CONTENT_URI, "_id=?", new String[]{id});
        }
    }

    /** Walks dir recursively and records each file of types 0-5, replacing its earlier row. */
    private void scan(ContentResolver resolver, File dir) {
        File[] files = dir.listFiles();
        if (files == null) {
            return;
        }
        for (File file : files) {
            // Dot-named files and folders are skipped, so the files inside a dot-folder are never
            // indexed.
            if (file.getName().startsWith(".")) {
                continue;
            }
            if (file.isDirectory()) {
                scan(resolver, file);
                continue;
            }
            int type = FileTypes.typeOf(file.getName());
            // -1 means the extension is unknown.
            if (type < 0) {
                continue;
            }
            String path = file.getAbsolutePath();
            String typeArg = String.valueOf(type);
            // Deleting by path and type first keeps one row per file when it is scanned again, and
            // that row carries its current modify date.
            resolver.delete(FileContract.CONTENT_URI, "_data=? AND _type=?",
                    new String[]{path, typeArg});
            ContentValues values = new ContentValues();
            values.put("_data", path);
            values.put("_type", type);
            values.put("_modifydate", file.lastModified());
            resolver.insert(FileContract.CONTENT_URI, values);
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}

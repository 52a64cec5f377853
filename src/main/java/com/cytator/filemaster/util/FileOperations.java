/*
 * Answers the app's file questions and performs its file actions on external storage. queryFiles
 * is the core: it either walks folders for a name match or reads paths from the file index or
 * PasswordStore, and it keeps only files that exist; getFileCount and getFileSize build on it.
 * copy, zip and unzip move bytes through one pipe helper and report failure by their return value
 * instead of throwing.
 */
package com.cytator.filemaster.util;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.os.StatFs;

import com.cytator.filemaster.db.FileContract;
import com.cytator.filemaster.model.PasswordStore;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

/**
 * File queries by category or keyword, storage sizes, and copy, zip, unzip, open, delete.
 */
public class FileOperations {

    /**
     * With a non-empty key, the files and folders under folder (the storage root when null) whose
     * name contains the key, subfolders too when recursive; otherwise the files of the type code
     * (0-5 and 8 from the file index, 7 the private files). Only files that still exist.
     */
    public static List<File> queryFiles(Context context, int type, String key, File folder,
                                        boolean recursive) {
        List<File> files = new ArrayList<File>();
        // A non-empty key takes precedence, and type is then ignored entirely.
        if (key != null && key.length() > 0) {
            // The key and the names are lower-cased with the same default locale, so "Report"
            // matches a file named "my_report.pdf".
            search(folder != null ? folder : Environment.getExternalStorageDirectory(),
                    key.toLowerCase(Locale.getDefault()), recursive, files);
            return files;
        }
        // For type 7 the paths come from PasswordStore, not from the file index.
        if (type == 7) {
            for (File file : PasswordStore.getInstance().getPrivateFiles()) {
                if (file.exists()) {
                    files.add(file);
                }
            }
        } else if ((type >= 0 && type <= 5) || type == 8) {
            // A LinkedHashSet drops duplicate paths, which the files table allows because it has
            // no unique constraint, while keeping the query order.
            Set<String> paths = new LinkedHashSet<String>();
            Cursor cursor = context.getContentResolver().query(FileContract.CONTENT_URI,
                    new String[]{"_data"}, "_type=?", new String[]{String.valueOf(type)},
                    type == 8 ? "_modifydate DESC" : null);
            if (cursor != null) {
                try {
                    while (cursor.moveToNext()) {
                        paths.add(cursor.getString(0));
                    }
                } finally {
                    cursor.close();
                }
            }
            for (String path : paths) {
                // Null paths are skipped, and so are rows whose file has been deleted since the
                // last scan.
                File file = path != null ? new File(path) : null;
                if (file != null && file.exists()) {
                    files.add(file);
                }
            }
        }
        // Any other type code, such as 6, gives an empty list.
        return files;
    }

    private static void search(File folder, String key, boolean recursive, List<File> result) {
        File[] children = folder.listFiles();
        if (children == null) {
            return;
        }
        for (File child : children) {
            // Dot-named entries are skipped, and so are their contents.
            if (child.getName().startsWith(".")) {
                continue;
            }
            // A matching folder is added itself and, when recursive, is still searched, so both
            // the folder and matching files inside it appear.
            if (child.getName().toLowerCase(Locale.getDefault()).contains(key)) {
                result.add(child);
            }
            if (recursive && child.isDirectory()) {
                search(child, key, true, result);
            }
        }
    }

    public static int getFileCount(Context context, int type) {
        // Counts what queryFiles returns, so deleted files still in the index are not counted.
        return queryFiles(context, type, null, null, false).size();
    }

    /** Sum of the sizes of the files of a type code, in bytes. */
    public static long getFileSize(Context context, int type) {
        long size = 0;
        for (File file : queryFiles(context, type, null, null, false)) {
            size += FileUtils.getSize(file);
        }
        return size;
    }

    /** Total bytes of the external storage, -1 when it is not mounted. */
    public static long getTotalSize() {
        if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            return -1;
        }
        StatFs stat = new StatFs(Environment.getExternalStorageDirectory().getPath());
        // Both factors are long, so storage larger than 2 GB does not overflow the product.
        return stat.getBlockCountLong() * stat.getBlockSizeLong();
    }

    /** Free bytes of the external storage, -1 when it is not mounted. */
    public static long getFreeSize() {
        if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            return -1;
        }
        StatFs stat = new StatFs(Environment.getExternalStorageDirectory().getPath());
        // Counts only the blocks available to apps, which can be fewer than the free blocks.
        return stat.getAvailableBlocksLong() * stat.getBlockSizeLong();
    }

    /** Copies src to dst; false on failure or when both are the same file. */
    public static boolean copy(File src, File dst) {
        // Without this check, opening the output on the source's own path would truncate it before
        // it is read, and its content would be lost.
        if (src.getAbsolutePath().equals(dst.getAbsolutePath())) {
            return false;
        }
        InputStream in = null;
        OutputStream out = null;
        try {
            in = new FileInputStream(src);
            out = new FileOutputStream(dst);
            pipe(in, out);
            return true;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        } finally {
            close(in);
            close(out);
        }
    }

    /**
     * Zips files into an archive beside the first one, named after it without its extension
     * ("name.zip", then "name(1).zip", ...). Returns the archive's path, null on failure.
     */
    public static String zip(File... files) {
        // At least one file is required; an empty call throws on files[0].
        File first = files[0];
        String name = first.getName();
        int dot = name.lastIndexOf('.');
        // dot > 0 keeps a leading dot: ".notes" becomes ".notes.zip", while "report.pdf" becomes
        // "report.zip".
        if (dot > 0) {
            name = name.substring(0, dot);
        }
        File archive = new File(first.getParentFile(), name + ".zip");
        int i = 0;
        // Counts up until a free name is found: with report.zip and report(1).zip already present,
        // report(2).zip is made.
        while (archive.exists()) {
            i++;
            archive = new File(first.getParentFile(), name + "(" + i + ").zip");
        }
        ZipOutputStream out = null;
        try {
            out = new ZipOutputStream(new FileOutputStream(archive));
            for (File file : files) {
                // Entries use bare names, so two files with the same name from different folders
                // make putNextEntry throw, and the whole zip fails.
                out.putNextEntry(new ZipEntry(file.getName()));
                // A folder cannot be opened as a stream here, so passing a folder also fails the
                // zip.
                InputStream in = new FileInputStream(file);
                try {
                    pipe(in, out);
                } finally {
                    in.close();
                }
                out.closeEntry();
            }
            // Closing writes the archive's central directory; out is then cleared so the catch
            // block does not close it a second time.
            out.close();
            out = null;
            return archive.getAbsolutePath();
        } catch (IOException e) {
            e.printStackTrace();
            close(out);
            // A failed archive is deleted, so no partial zip is left behind.
            archive.delete();
            return null;
        }
    }

    /**
     * Extracts an archive into a folder beside it named after it without ".zip". Returns the
     * paths written (files and folders), null on failure. Entries outside that folder are skipped.
     */
    public static List<String> unzip(File archive) {
        String name = archive.getName();
        if (name.toLowerCase(Locale.US).endsWith(".zip")) {
            // Only a ".zip" suffix is removed, in any case: "Pics.ZIP" extracts into "Pics".
            name = name.substring(0, name.length() - 4);
        }
        File dir = new File(archive.getParentFile(), name);
        List<String> paths = new ArrayList<String>();
        ZipInputStream in = null;
        try {
            dir.mkdirs();
            // The separator is appended so that a sibling such as "Pics2" does not pass the prefix
            // test for "Pics".
            String root = dir.getCanonicalPath() + File.separator;
            in = new ZipInputStream(new FileInputStream(archive));
            ZipEntry entry;
            while ((entry = in.getNextEntry()) != null) {
                File target = new File(dir, entry.getName());
                // Entries whose names resolve outside the folder, such as "../x", are skipped and
                // not listed.
                if (!target.getCanonicalPath().startsWith(root)) {
                    continue;
                }
                if (entry.isDirectory()) {
                    target.mkdirs();
                } else {
                    // Parent folders are made first, because an archive may list a file before its
                    // folder entry or without one.
                    target.getParentFile().mkdirs();
                    OutputStream out = new FileOutputStream(target);
                    try {
                        // pipe reads the zip stream only to the end of the current entry.
                        pipe(in, out);
                    } finally {
                        // Closes only this entry's file; the zip stream stays open for the next
                        // entry.
                        out.close();
                    }
                }
                paths.add(target.getAbsolutePath());
            }
            return paths;
        } catch (IOException e) {
            e.printStackTrace();
            // Files extracted before the failure stay on disk, but no list of them is returned.
            return null;
        } finally {
            close(in);
        }
    }

    /** Opens a file in a viewer chosen by its MIME type. */
    public static void openFile(Context context, File file) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        // The file Uri and its MIME type decide which app opens it; when no app matches,
        // startActivity throws.
        intent.setDataAndType(Uri.fromFile(file), FileUtils.getMimeType(file));
        context.startActivity(intent);
    }

    /** Writes everything left in in to out. */
    private static void pipe(InputStream in, OutputStream out) throws IOException {
        // Reads 8 KB at a time; len can be smaller than the buffer, so only len bytes are written
        // each time.
        byte[] buffer = new byte[8192];
        int len;
        while ((len = in.read(buffer)) != -1) {
            out.write(buffer, 0, len);
        }
    }

    private static void close(java.io.Closeable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }
}

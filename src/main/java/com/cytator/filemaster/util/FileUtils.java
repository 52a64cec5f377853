/*
 * Static helpers used across the file manager: they measure, format, delete and type single files,
 * keep the file index's content-provider rows in step with create, rename and delete operations,
 * and wrap platform services for toasts, the keyboard, notifications, sharing, shortcuts and
 * device identifiers. The index methods key rows on the absolute path in _data, so a caller that
 * renames or deletes a file must pass the same absolute path that addMediaRecord stored. Type
 * codes from FileTypes.typeOf index TYPE_NAMES, and -1 marks a name of no known type. No state is
 * kept except the shared ImageLoader singleton set up by init.
 */
package com.cytator.filemaster.util;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.provider.Settings;
import android.support.v4.app.NotificationCompat;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.webkit.MimeTypeMap;
import android.widget.Toast;

import com.cytator.filemaster.App;
import com.cytator.filemaster.R;
import com.cytator.filemaster.activity.LoadingSActivity;
import com.cytator.filemaster.db.FileContract;
import com.cytator.filemaster.db.FileTypes;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import org.json.JSONObject;

import java.io.File;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Helpers for single files, media records, toasts, notifications and device info.
 */
public class FileUtils {

    /** Type names in type-code order (0 image .. 5 zip). */
    private static final int[] TYPE_NAMES = {R.string.image, R.string.audio, R.string.vedio,
            R.string.doc, R.string.apk, R.string.zip};

    /** One-time setup for the file list: the image loader's configuration. */
    public static void init(Context context) {
        // The guard makes repeated calls no-ops, so any screen can call init. The application
        // context keeps the singleton from holding on to an activity.
        if (!ImageLoader.getInstance().isInited()) {
            ImageLoader.getInstance().init(
                    ImageLoaderConfiguration.createDefault(context.getApplicationContext()));
        }
    }

    /** A value of the manifest's application meta-data, def when absent or on error. */
    public static String getMetaData(Context context, String key, String def) {
        try {
            ApplicationInfo info = context.getPackageManager().getApplicationInfo(
                    context.getPackageName(), PackageManager.GET_META_DATA);
            // String.valueOf turns non-string meta-data such as an integer 5 into "5". A key that
            // is present but null falls back to def, like a missing key.
            if (info.metaData != null && info.metaData.get(key) != null) {
                return String.valueOf(info.metaData.get(key));
            }
        } catch (Exception e) {
            // Failures such as an unknown package name are only logged, and def is returned.
            e.printStackTrace();
        }
        return def;
    }

    /** Whether name ends with one of suffixes, ignoring case. */
    public static boolean hasSuffix(String name, String... suffixes) {
        // Locale.US keeps lower-casing stable in locales with special casing rules such as
        // Turkish, so "A.JPG" matches ".jpg" everywhere. A null name throws NullPointerException.
        String lower = name.toLowerCase(Locale.US);
        for (String suffix : suffixes) {
            if (lower.endsWith(suffix.toLowerCase(Locale.US))) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns true as soon as one entry is a folder. An empty list gives false.
     */
    public static boolean containsDirectory(List<File> files) {
        for (File file : files) {
            if (file.isDirectory()) {
                return true;
            }
        }
        return false;
    }

    /** Deletes a file, or a folder with its contents. */
    public static boolean deleteFile(File file) {
        // Children go first because File.delete fails on a non-empty folder. listFiles is null for
        // a plain file, which ends the recursion. The result reflects only the top-level delete,
        // so any child that stays makes it false.
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                deleteFile(child);
            }
        }
        return file.delete();
    }

    public static void createDir(File dir) {
        if (!dir.exists()) {
            dir.mkdirs();
        }
    }

    /** Size in bytes; a folder's size is the sum of its contents. */
    public static long getSize(File file) {
        // A missing path is not a directory and yields File.length's 0. A folder whose listFiles
        // is null counts as 0.
        if (!file.isDirectory()) {
            return file.length();
        }
        long size = 0;
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                size += getSize(child);
            }
        }
        return size;
    }

    /** Readable size, e.g. "1.5 MB". */
    public static String getFileSize(File file) {
        float size = getSize(file);
        String[] units = {"B", "KB", "MB", "GB", "TB"};
        int unit = 0;
        // Divides by 1024 until the value is below 1024 or the unit is TB. For example, 1572864
        // bytes becomes 1536 KB, then 1.5 MB. Anything larger stays in TB, e.g. "2048 TB".
        while (size >= 1024 && unit < units.length - 1) {
            size /= 1024;
            unit++;
        }
        return formatNumber(size) + " " + units[unit];
    }

    public static String getModifyDate(File file) {
        // A fresh SimpleDateFormat on each call avoids sharing one mutable formatter across
        // threads. A missing file has lastModified 0, which prints as the epoch in the local zone.
        return new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault())
                .format(new Date(file.lastModified()));
    }

    /** Date and size for a list row. */
    public static String formatModifySize(File file) {
        return getModifyDate(file) + "  " + getFileSize(file);
    }

    /** The type's name, or for other files the upper-case extension ("" when none). */
    public static String getFileType(Context context, File file) {
        String name = file.getName();
        int type = FileTypes.typeOf(name);
        // Codes 0..5 map to their names. -1 and any other code fall back to the extension text,
        // e.g. "notes.Md" gives "MD" and "Makefile" gives "".
        if (type >= 0 && type < TYPE_NAMES.length) {
            return context.getString(TYPE_NAMES[type]);
        }
        int dot = name.lastIndexOf('.');
        return dot >= 0 ? name.substring(dot + 1).toUpperCase(Locale.US) : "";
    }

    /** At most two decimals. */
    public static String formatNumber(float number) {
        // Trailing zeros drop and the default locale's decimal separator is used: 1.456 gives
        // "1.46" and 2.0 gives "2". DecimalFormat rounds half-even.
        return new DecimalFormat("0.##").format(number);
    }

    /** Records a file of a known type in the file index. */
    public static void addMediaRecord(Context context, File file) {
        // Passes the absolute path, the same key that removeMediaRecord and updateRenamedFile
        // match on.
        insertMediaRecord(context, file.getName(), file.getAbsolutePath());
    }

    public static void removeMediaRecord(Context context, File file) {
        // Deletes every row with exactly this path, whatever its _type. The file on disk is left
        // untouched.
        context.getContentResolver().delete(FileContract.CONTENT_URI, "_data=?",
                new String[]{file.getAbsolutePath()});
    }

    /** Records name/path in the file index when the name has a known type. */
    public static void insertMediaRecord(Context context, String name, String path) {
        int type = FileTypes.typeOf(name);
        // Names of unknown type are skipped silently, so no row is written and the caller gets no
        // signal.
        if (type == -1) {
            return;
        }
        ContentValues values = new ContentValues();
        values.put("_data", path);
        values.put("_type", type);
        // lastModified is 0 if nothing exists at the path.
        values.put("_modifydate", new File(path).lastModified());
        context.getContentResolver().insert(FileContract.CONTENT_URI, values);
    }

    public static void updateRenamedFile(Context context, String oldPath, String newPath) {
        ContentValues values = new ContentValues();
        // Only _data changes, so the row keeps its type and date. Matching is exact, so rows of
        // files inside a renamed folder keep their old paths.
        values.put("_data", newPath);
        context.getContentResolver().update(FileContract.CONTENT_URI, values, "_data=?",
                new String[]{oldPath});
    }

    public static void showToast(Context context, int resId) {
        Toast.makeText(context, resId, Toast.LENGTH_SHORT).show();
    }

    public static void showToast(Context context, String text) {
        Toast.makeText(context, text, Toast.LENGTH_SHORT).show();
    }

    public static void showKeyboard(Activity activity, View view) {
        // Focus comes first because showSoftInput acts on the focused view.
        view.requestFocus();
        InputMethodManager imm = (InputMethodManager) activity
                .getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT);
    }

    public static void showNotification(Context context, String title, String text, int id) {
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context)
                .setSmallIcon(android.R.drawable.stat_sys_download_done)
                .setContentTitle(title)
                .setContentText(text);
        NotificationManager manager = (NotificationManager) context
                .getSystemService(Context.NOTIFICATION_SERVICE);
        // Posting again with the same id replaces the earlier notification instead of adding a
        // second one.
        manager.notify(id, builder.build());
    }

    public static void shareFile(Activity activity, File file) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(file));
        intent.setType(getMimeType(file));
        activity.startActivity(Intent.createChooser(intent, null));
    }

    /** MIME type from the extension, the any-type wildcard when unknown. */
    static String getMimeType(File file) {
        String name = file.getName();
        int dot = name.lastIndexOf('.');
        String type = dot >= 0 ? MimeTypeMap.getSingleton().getMimeTypeFromExtension(
                name.substring(dot + 1).toLowerCase(Locale.US)) : null;
        return type != null ? type : "*/*";
    }

    /** The device id, or null where the platform refuses it. */
    @SuppressWarnings("deprecation")
    public static String getImei() {
        try {
            // Uses App.instance, so the App must already be created. Any failure, such as a
            // SecurityException without the phone permission, yields null.
            TelephonyManager tm = (TelephonyManager) App.instance
                    .getSystemService(Context.TELEPHONY_SERVICE);
            return tm.getDeviceId();
        } catch (Exception e) {
            return null;
        }
    }

    public static String getAndroidId(Context context) {
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    /** One-way digest of a password: SHA-256 as lower-case hex. */
    public static String encodePassword(String password) {
        try {
            // SHA-256 and UTF-8 are standard on Java platforms, so the RuntimeException wrap only
            // satisfies the checked exceptions.
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(password.getBytes("UTF-8"));
            StringBuilder sb = new StringBuilder();
            for (byte b : digest) {
                // b & 0xff maps the signed byte to 0..255 so %02x prints two digits: byte -1
                // becomes "ff". The 32 digest bytes give 64 characters.
                sb.append(String.format("%02x", b & 0xff));
            }
            return sb.toString();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /** Form-encoded request body: "data=" + the JSON text. */
    public static String encodeParams(JSONObject object) {
        try {
            // Form encoding escapes the JSON punctuation, so {"a":1} becomes
            // data=%7B%22a%22%3A1%7D, and spaces become "+".
            return "data=" + URLEncoder.encode(object.toString(), "UTF-8");
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /** Removes an older home-screen shortcut of this app. */
    public static void prepareShortcut(Activity activity) {
        // Carries the same target as addShortcut plus the app_name title, which together identify
        // the shortcut to remove.
        Intent intent = new Intent("com.android.launcher.action.UNINSTALL_SHORTCUT");
        intent.putExtra(Intent.EXTRA_SHORTCUT_INTENT, shortcutIntent(activity));
        intent.putExtra(Intent.EXTRA_SHORTCUT_NAME, activity.getString(R.string.app_name));
        activity.sendBroadcast(intent);
    }

    /** Adds a home-screen shortcut opening LoadingSActivity. */
    public static void addShortcut(Context context, String name) {
        Intent intent = new Intent("com.android.launcher.action.INSTALL_SHORTCUT");
        intent.putExtra(Intent.EXTRA_SHORTCUT_INTENT, shortcutIntent(context));
        intent.putExtra(Intent.EXTRA_SHORTCUT_NAME, name);
        intent.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE,
                Intent.ShortcutIconResource.fromContext(context, R.drawable.floder_file_view_icon));
        // duplicate=false asks the launcher not to add a second icon when one with this name and
        // intent already exists.
        intent.putExtra("duplicate", false);
        context.sendBroadcast(intent);
    }

    private static Intent shortcutIntent(Context context) {
        Intent intent = new Intent(Intent.ACTION_MAIN);
        // Only the component matters here. The application context supplies the package for it.
        intent.setClass(context.getApplicationContext(), LoadingSActivity.class);
        return intent;
    }
}

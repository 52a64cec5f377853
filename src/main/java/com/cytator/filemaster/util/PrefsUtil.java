/*
 * Reads and writes int values in the default SharedPreferences. Because -1 is also the unset
 * marker, a stored -1 reads the same as a missing key.
 */
package com.cytator.filemaster.util;

import android.content.Context;
import android.preference.PreferenceManager;

/**
 * Int values in the app's default SharedPreferences.
 */
public final class PrefsUtil {

    private PrefsUtil() {
    }

    /** Returns the stored value, or -1 when unset. */
    public static int getInt(Context context, String key) {
        return PreferenceManager.getDefaultSharedPreferences(context).getInt(key, -1);
    }

    public static void putInt(Context context, String key, int value) {
        // apply updates memory at once and writes to disk in the background, so a following getInt
        // already sees the value.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putInt(key, value).apply();
    }
}

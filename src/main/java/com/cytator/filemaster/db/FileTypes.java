/*
 * Maps a file name to a type code 0-5 by its lower-cased extension; DocFileScanService uses the
 * code to decide whether to index a file and what type to record.
 */
package com.cytator.filemaster.db;

import java.util.Locale;

/**
 * Extension lists (lower case, with the dot) that decide a file's type and icon.
 * Type codes: 0 image, 1 audio, 2 video, 3 doc, 4 apk, 5 zip.
 */
public final class FileTypes {

    public static final String[] AUDIO = {
            ".mp3", ".wav", ".ogg", ".aac", ".flac", ".m4a", ".amr", ".mid"
    };
    public static final String[] VIDEO = {
            ".mp4", ".3gp", ".avi", ".mkv", ".mov", ".wmv", ".flv", ".rmvb"
    };
    public static final String[] IMAGE = {
            ".jpg", ".jpeg", ".png", ".gif", ".bmp", ".webp"
    };
    public static final String[] DOC = {
            ".txt", ".pdf", ".doc", ".docx", ".xls", ".xlsx", ".ppt", ".pptx", ".rtf", ".xml",
            ".html", ".htm"
    };
    public static final String[] ZIP = {
            ".zip", ".rar", ".7z", ".tar", ".gz"
    };

    private FileTypes() {
    }

    /**
     * Returns the type code (0-5) of a file name by its extension, ignoring case, or -1 when the
     * extension is in no list. Checked in the order audio, video, image, doc, apk, zip.
     */
    public static int typeOf(String name) {
        // Locale.US keeps lower-casing stable: under a Turkish locale "I" would lower to a dotless
        // i, and ".GIF" would then not match.
        String lower = name.toLowerCase(Locale.US);
        // Example: "Photo.JPG" lowers to "photo.jpg", matches no audio or video suffix, and
        // returns 0 for image.
        if (endsWithAny(lower, AUDIO)) {
            return 1;
        } else if (endsWithAny(lower, VIDEO)) {
            return 2;
        } else if (endsWithAny(lower, IMAGE)) {
            return 0;
        } else if (endsWithAny(lower, DOC)) {
            return 3;
        } else if (lower.endsWith(".apk")) {
            return 4;
        } else if (endsWithAny(lower, ZIP)) {
            return 5;
        }
        return -1;
    }

    private static boolean endsWithAny(String name, String[] suffixes) {
        for (String suffix : suffixes) {
            if (name.endsWith(suffix)) {
                return true;
            }
        }
        return false;
    }
}

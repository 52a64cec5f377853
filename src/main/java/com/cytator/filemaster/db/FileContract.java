/*
 * Gives content resolver calls the Uri of DocFileContentProvider's files table, parsed once when
 * the class loads.
 */
package com.cytator.filemaster.db;

import android.net.Uri;

/**
 * The Uri of the indexed files table, for content resolver calls.
 */
public final class FileContract {

    public static final Uri CONTENT_URI = Uri.parse(DocFileContentProvider.CONTENT_URI);

    private FileContract() {
    }
}

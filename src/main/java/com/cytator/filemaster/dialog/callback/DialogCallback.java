/*
 * Declares one callback that receives a dialog and a boolean result flag.
 */
package com.cytator.filemaster.dialog.callback;

import android.app.Dialog;

public interface DialogCallback {
    void onResult(Dialog dlg, boolean isOk);
}

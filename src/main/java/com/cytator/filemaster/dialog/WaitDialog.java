/*
 * A non-cancelable busy dialog built from a fixed layout, which the caller must dismiss because
 * back cannot close it.
 */
package com.cytator.filemaster.dialog;

import android.content.Context;
import android.view.LayoutInflater;

import com.cytator.filemaster.R;

public class WaitDialog extends BaseDialog {
    public WaitDialog(Context context) {
        super(context);
        contentView = LayoutInflater.from(context).inflate(R.layout.dialog_wait, null);
        setDialogWidthWithMargin(context);
        setContentView(contentView, layoutParams);
        setCancelable(false);
    }
}

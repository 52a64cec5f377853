/*
 * Announces a finished unzip, or a finished zip when the zip flag is true. On confirm it hands the
 * file set by setFile to UnzipListener.
 */
package com.cytator.filemaster.dialog;

import android.app.Dialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.cytator.filemaster.R;

import java.io.File;

public class UnzipCompleteDialog extends BaseDialog {

    public UnzipCompleteDialog(Context context, UnzipListener listener, boolean zip) {
        super(context);
        contentView = LayoutInflater.from(context).inflate(R.layout.dialog_unzip_complete, null);
        setDialogWidthWithMargin(context);
        setContentView(contentView, layoutParams);
        // Without the flag, the title stays as the layout defines it.
        if (zip) {
            ((TextView) contentView.findViewById(R.id.title)).setText(R.string.zip_file_complete);
        }
        this.listener = listener;
        contentView.findViewById(R.id.cacle).setOnClickListener(this);
        contentView.findViewById(R.id.comfirm).setOnClickListener(this);
    }

    public static interface UnzipListener {
        void onComplete(Dialog dialog, File file);
    }

    public void setFile(File file) {
        this.file = file;
    }

    UnzipListener listener;
    File file;

    @Override
    public void onClick(View view) {
        super.onClick(view);
        switch (view.getId()) {
            case R.id.cacle:

                break;
            case R.id.comfirm:
                if (listener != null) {
                    // file is null unless setFile ran before the click.
                    listener.onComplete(this, file);
                }
                break;
            // Clicks from other views return without closing, while cancel closes without a
            // callback.
            default:
                return;
        }
        dismiss();
    }
}

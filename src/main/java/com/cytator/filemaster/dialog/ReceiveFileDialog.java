/*
 * A full-width dialog pinned to the top that shows an incoming file's name and progress. Because
 * it is not cancelable, the back key cannot close it.
 */
package com.cytator.filemaster.dialog;

import android.content.Context;
import android.view.LayoutInflater;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.cytator.filemaster.R;

public class ReceiveFileDialog extends BaseDialog {
    TextView fileNameView;
    ProgressBar progressBar;

    public ReceiveFileDialog(Context context) {
        super(context);
        contentView = LayoutInflater.from(context).inflate(R.layout.dialog_reciver_file, null);
        setCancelable(false);
        setFullWidth(context);
        setContentView(contentView, layoutParams);
        fileNameView = findViewById(R.id.file_name);
        progressBar = findViewById(R.id.progressBar);
    }

    public void updateProgress(String fileName, int progress) {
        fileNameView.setText(fileName);
        progressBar.setProgress(progress);
        // Any value of 100 or more closes the dialog, so the caller needs no separate dismiss when
        // the transfer ends.
        if (progress >= 100) {
            dismiss();
        }
    }
}

/*
 * Lets the user rename one file. setFile fills the field with the current name and selects the
 * part before the extension. Confirm passes the file and the new text to RenameListener, and show
 * opens the keyboard on the field.
 */
package com.cytator.filemaster.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;

import com.cytator.filemaster.R;
import com.cytator.filemaster.util.FileUtils;

import java.io.File;

public class RenameDialog extends BaseDialog {

    public RenameDialog(Context context, RenameListener listener) {
        super(context);
        contentView = LayoutInflater.from(context).inflate(R.layout.dialog_rename, null);
        setDialogWidthWithMargin(context);
        setContentView(contentView, layoutParams);
        this.listener = listener;
        contentView.findViewById(R.id.cacle).setOnClickListener(this);
        contentView.findViewById(R.id.comfirm).setOnClickListener(this);
    }

    public void setFile(File file) {
        if (file != null) {
            String selectName = file.getName();
            EditText nameView = contentView.findViewById(R.id.file_name);
            // Example: "report.pdf" gives index 6, which selects "report", and "a.tar.gz" selects
            // "a.tar". A name with no dot selects all of it, and ".nomedia" selects nothing.
            int index = selectName.lastIndexOf(".");
            if (index == -1) {
                index = selectName.length();
            }
            nameView.setText(selectName);
            nameView.setSelection(0, index);
        }
        this.file = file;
    }

    @Override
    public void onClick(View view) {
        super.onClick(view);
        switch (view.getId()) {
            case R.id.cacle:

                break;
            case R.id.comfirm:
                if (listener != null) {
                    EditText nameView = contentView.findViewById(R.id.file_name);
                    // An empty field returns before dismiss, so the dialog stays open. The check
                    // is skipped when no listener is set.
                    if (nameView.getText()
                                .length() <= 0) {
                        return;
                    }
                    String name = nameView.getText()
                                          .toString();
                    listener.onRenamed(this, file, name);
                }
                break;
            default:
                return;
        }
        dismiss();
    }

    @Override
    public void show() {
        super.show();
        // The context is cast to Activity here, so this dialog must be built with an Activity
        // context.
        FileUtils.showKeyboard((Activity) context, contentView.findViewById(R.id.file_name));
    }

    RenameListener listener;
    File file;

    public interface RenameListener {
        void onRenamed(Dialog dialog, File file, String name);
    }
}

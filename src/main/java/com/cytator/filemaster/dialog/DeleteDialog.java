/*
 * Confirms deletion of files handed in beforehand through either setFiles overload. Confirm passes
 * that array to DeleteListener, and cancel closes without a callback.
 */
package com.cytator.filemaster.dialog;

import android.app.Dialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;

import com.cytator.filemaster.R;

import java.io.File;
import java.util.List;

public class DeleteDialog extends BaseDialog {

    public DeleteDialog(Context context, DeleteListener listener) {
        super(context);
        this.listener = listener;
        contentView = LayoutInflater.from(context).inflate(R.layout.dialog_delete, null);
        setDialogWidthWithMargin(context);
        setContentView(contentView, layoutParams);
        contentView.findViewById(R.id.comfirm).setOnClickListener(this);
        contentView.findViewById(R.id.cacle).setOnClickListener(this);
    }

    public interface DeleteListener {
        void onDelete(Dialog dialog, File... file);
    }

    DeleteListener listener;

    @Override
    public void onClick(View view) {
        super.onClick(view);
        switch (view.getId()) {
            case R.id.cacle:

                break;
            case R.id.comfirm:
                if (listener != null) {
                    // files is null if neither setter ran, and the listener then receives null as
                    // the varargs array.
                    listener.onDelete(this, files);
                }
                break;
            default:
                return;
        }
        dismiss();
    }

    public void setFiles(List<File> filesList) {
        // A null list keeps whatever array was set before.
        if (filesList == null) {
            return;
        }
        files = new File[filesList.size()];
        // Because the array is presized, toArray fills it in place. An empty list gives an empty
        // array.
        files = filesList.toArray(files);
    }

    File[] files;

    public void setFiles(File... files) {
        this.files = files;
    }

}

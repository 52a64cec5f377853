/*
 * A two-button yes/no dialog whose title comes from a string resource. Each button reports its
 * answer and the dialog to a DialogCallback, then dismisses. The callback can be replaced through
 * setListener before the user answers.
 */
package com.cytator.filemaster.dialog;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.cytator.filemaster.R;
import com.cytator.filemaster.dialog.callback.DialogCallback;

public class ConfirmDialog extends BaseDialog {
    public ConfirmDialog(Context context, int title, DialogCallback listener) {
        super(context);
        // The listener is set before the views exist. A null listener means the buttons only close
        // the dialog.
        setListener(listener);
        contentView = LayoutInflater.from(context).inflate(R.layout.dialog_confirm, null);
        TextView titleView = contentView.findViewById(R.id.title);
        titleView.setText(title);

        setDialogWidthWithMargin(context);
        setContentView(contentView, layoutParams);
        findViewById(R.id.confirm).setOnClickListener(this);
        findViewById(R.id.cancle).setOnClickListener(this);
    }

    public void setListener(DialogCallback listener) {
        this.listener = listener;
    }

    DialogCallback listener;

    @Override
    public void onClick(View view) {
        super.onClick(view);
        // Clicks from any other view neither call back nor close the dialog.
        switch (view.getId()) {
            case R.id.cancle:
                if (listener != null) {
                    listener.onResult(this, false);
                }
                dismiss();
                break;
            case R.id.confirm:
                if (listener != null) {
                    listener.onResult(this, true);
                }
                dismiss();
                break;
        }
    }
}

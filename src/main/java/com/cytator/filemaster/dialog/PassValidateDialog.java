/*
 * Collects a password, mirrors each typed character into a row of boxes, and on confirm passes the
 * encoded password and the target file to PasswordListener. A text watcher on the EditText feeds
 * updatePasswordDots. show clears the field so that each opening starts empty.
 */
package com.cytator.filemaster.dialog;

import android.app.Dialog;
import android.content.Context;
import android.text.Editable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cytator.filemaster.R;
import com.cytator.filemaster.listener.TextWatcherAdapter;
import com.cytator.filemaster.util.FileUtils;

import java.io.File;

public class PassValidateDialog extends BaseDialog {

    public void setFile(File file) {
        this.file = file;
    }

    public PassValidateDialog(Context context, PasswordListener listener) {
        super(context);
        this.listener = listener;
        contentView = LayoutInflater.from(context).inflate(R.layout.dialog_validata_pass, null);
        setDialogWidthWithMargin(context);
        setContentView(contentView, layoutParams);
        contentView.findViewById(R.id.cacle).setOnClickListener(this);
        contentView.findViewById(R.id.comfirm).setOnClickListener(this);
        EditText passwordView = findViewById(R.id.pass);
        passwordView.addTextChangedListener(new TextWatcherAdapter() {
            @Override
            public void afterTextChanged(Editable s) {
                super.afterTextChanged(s);
                updatePasswordDots(s);
            }
        });
    }

    /**
     * Box i shows character i of the text, or nothing, and every child of the ps container must be
     * a TextView. Example: with four boxes and "ab" typed, the boxes show a, b, empty, empty.
     * Characters past the last box are not shown.
     */
    private final void updatePasswordDots(Editable editable) {
        if (editable == null) {
            return;
        }
        LinearLayout container = findViewById(R.id.ps);
        int childCount = container.getChildCount();
        for (int i = 0; i < childCount; i++) {
            TextView textView = (TextView) container.getChildAt(i);
            textView.setText(editable.length() > i ? editable.subSequence(i, i + 1) : "");
        }

    }

    PasswordListener listener;
    File             file;

    @Override
    public void onClick(View view) {
        super.onClick(view);
        switch (view.getId()) {
            case R.id.cacle:
                break;
            case R.id.comfirm:
                EditText passwordView = findViewById(R.id.pass);
                // Empty input shows a toast and returns before dismiss, so the dialog stays open
                // for another try.
                if (TextUtils.isEmpty(passwordView.getText())) {
                    FileUtils.showToast(context, R.string.input_pass);
                    return;
                }
                if (listener != null) {
                    // Only the value from FileUtils.encodePassword leaves the dialog, not the
                    // typed text.
                    String password = FileUtils.encodePassword(passwordView.getText()
                                                                       .toString());
                    // file is whatever setFile last stored, and may be null.
                    listener.onPasswordEntered(this, password, file);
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
        EditText passwordView = findViewById(R.id.pass);
        // Clearing fires the text watcher, which also empties the boxes.
        passwordView.getText()
                    .clear();
    }

    public interface PasswordListener {
        void onPasswordEntered(Dialog dialog, String password, File file);
    }
}

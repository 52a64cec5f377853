/*
 * Asks for a new folder name and passes it to NameInputListener on confirm. When the field is left
 * empty, the default name string is used instead.
 */
package com.cytator.filemaster.dialog;

import android.app.Dialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;

import com.cytator.filemaster.R;

public class NewFolderDialog extends BaseDialog
{

	public NewFolderDialog(Context context, NameInputListener listener)
	{
		super(context);
		contentView = LayoutInflater.from(context).inflate(R.layout.dialog_new_floder,null);
		setDialogWidthWithMargin(context);
		setContentView(contentView, layoutParams);
		this.listener = listener;
		contentView.findViewById(R.id.comfirm).setOnClickListener(this);
		contentView.findViewById(R.id.cacle).setOnClickListener(this);
	}

    @Override
    public void onClick(View view) {
        super.onClick(view);
        switch (view.getId()) {
            case R.id.cacle:

                break;
            case R.id.comfirm:
                // The field is read only when a listener exists. With no listener, confirm just
                // closes the dialog.
                if (listener != null) {
                    EditText nameView = contentView.findViewById(R.id.new_floder_name);
                    String name = nameView.getText().toString();
                    // Empty input is replaced here, so the listener never receives an empty name.
                    if (name == null || name.length() < 1) {
                        name = getContext().getString(R.string.new_floder_default_name);
                    }
                    listener.onNameEntered(this, name);
                }
                break;
            default:
                return;
        }
        dismiss();
    }

	public interface NameInputListener{
		void onNameEntered(Dialog dialog,String name);
	}
	
	NameInputListener listener;

    @Override
    public void show() {
        super.show();
        EditText nameView = contentView.findViewById(R.id.new_floder_name);
        // Clearing after each show stops the last entered name from reappearing. It runs even when
        // super.show declined to show the dialog.
        nameView.getText().clear();
    }
}

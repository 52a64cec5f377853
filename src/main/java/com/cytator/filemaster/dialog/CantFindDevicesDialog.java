/*
 * Asks the user whether to go on when no devices were found. The title is formatted with the app's
 * package name, and the two buttons report false or true through ConfirmListener.
 */
package com.cytator.filemaster.dialog;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.cytator.filemaster.R;

public class CantFindDevicesDialog extends BaseDialog {

    public CantFindDevicesDialog(Context context, ConfirmListener listener) {
        super(context);
        this.listener = listener;
        contentView = LayoutInflater.from(context).inflate(R.layout.dialog_cant_find_devices,null);
        setDialogWidthWithMargin(context);
        setContentView(contentView,layoutParams);
        TextView titleView = findViewById(R.id.title);
        // The title view is found through the dialog, which works only once setContentView above
        // has run.
        titleView.setText(context.getString(R.string.can_t_find_devices,context.getPackageName()));
        contentView.findViewById(R.id.cacle).setOnClickListener(this);
        contentView.findViewById(R.id.comfirm).setOnClickListener(this);
    }

    ConfirmListener listener;

    @Override
    public void onClick(View view) {
        super.onClick(view);
        switch (view.getId()) {
            case R.id.cacle:
                if (listener != null) {
                    listener.onConfirm(false);
                }
                break;
            case R.id.comfirm:
                if (listener != null) {
                    listener.onConfirm(true);
                }
                break;
        }
        // Both buttons reach this line, so the dialog closes after the answer is delivered, even
        // when no listener was given.
        dismiss();
    }

    public  interface ConfirmListener {
        void onConfirm(boolean need);
    }
}

/*
 * Offers sort criteria in a radio group and two direction buttons. A button click reads the
 * checked criterion, maps it to an int and calls SortListener with the direction.
 */
package com.cytator.filemaster.dialog;

import android.app.Dialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RadioGroup;

import com.cytator.filemaster.R;

public class SortDialog extends BaseDialog {

    public SortDialog(Context context, SortListener listener) {
        super(context);
        this.listener = listener;
        contentView = LayoutInflater.from(context).inflate(R.layout.dialog_sort, null);
        setDialogWidthWithMargin(context);
        setContentView(contentView, layoutParams);
        contentView.findViewById(R.id.sort_up).setOnClickListener(this);
        contentView.findViewById(R.id.sort_down).setOnClickListener(this);
        sortGroup = contentView.findViewById(R.id.rg);
    }

    public static interface SortListener {
        void onSort(Dialog dialog, int sortType, boolean up);
    }

    SortListener listener;
    RadioGroup   sortGroup;

    @Override
    public void onClick(View view) {
        super.onClick(view);
        // The group is read at click time, so the choice made just before tapping a direction is
        // the one used.
        int checkedRadioButtonId = sortGroup.getCheckedRadioButtonId();
        // sort type: 1 by size, 2 by modify date, 0 otherwise
        int sortType = 0;
        switch (checkedRadioButtonId) {
            case R.id.file_size:
                sortType = 1;
                break;
            case R.id.modify_date:
                sortType = 2;
                break;
        }
        // Example: with modify date checked, tapping sort_down gives onSort(this, 2, false).
        switch (view.getId()) {
            case R.id.sort_up:
                if (listener != null) {
                    listener.onSort(this, sortType, true);
                }
                break;
            case R.id.sort_down:
                if (listener != null) {
                    listener.onSort(this, sortType, false);
                }
                break;
        }
        // Only the two direction buttons use this listener, so every click ends here and closes
        // the dialog.
        dismiss();
    }
}

/*
 * Lists received files. Tapping a row opens its file, and each row's remove button asks for
 * confirmation through a DeleteDialog. Opening a file that is not hidden also rewrites its entry
 * in the FileContract provider: any old row with the same path is deleted and a fresh one with the
 * current time is inserted. The delete dialog is built on first use and then reused, with the
 * tapped file passed in each time.
 */
package com.cytator.filemaster.adapter;

import android.app.Dialog;
import android.content.ContentValues;
import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.cytator.filemaster.R;
import com.cytator.filemaster.db.FileContract;
import com.cytator.filemaster.dialog.DeleteDialog;
import com.cytator.filemaster.util.FileOperations;

import java.io.File;

public class ReceivedFileAdapter extends BaseListAdapter {

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindHolder((ReceivedFileViewHolder) holder, position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createHolder(parent, viewType);
    }

    public ReceivedFileAdapter(Context context) {
        super(context);
    }

    public ReceivedFileViewHolder createHolder(ViewGroup parent, int viewType) {
        return new ReceivedFileViewHolder(inflater.inflate(R.layout.item_p2p_reciver_file, parent, false));
    }

    public void bindHolder(ReceivedFileViewHolder viewHolder, int position) {
        // Items are expected to be File objects; the raw list type is used only through casts.
        File file = (File) getItem(position);
        viewHolder.nameText.setText(file.getName());
        viewHolder.itemView.setTag(file);
        viewHolder.itemView.setOnClickListener(this);
        viewHolder.removeButton.setTag(file);
        viewHolder.removeButton.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        try {
            File file = (File) v.getTag();
            // The row and its remove button share this listener and carry the same File tag, so
            // the view id decides between delete and open.
            switch (v.getId()) {
                case R.id.item_remove: {
                    // The dialog and its listener are made only once, and later removals only call
                    // setFiles. The listener therefore works on its files argument rather than the
                    // file tapped first.
                    if (deleteDialog == null) {
                        deleteDialog = new DeleteDialog(context, new DeleteDialog.DeleteListener() {
                            @Override
                            public void onDelete(Dialog dialog, File... files) {
                                dialog.dismiss();
                                if (files == null || files.length == 0) return;
                                for (File f : files) {
                                    // Each file is deleted from disk first, then its index is
                                    // looked up and the same index is removed from both the list
                                    // and the view. A file that stays on disk keeps its row.
                                    if (!f.delete()) {
                                        continue;
                                    }
                                    // removeAt runs before notifyItemRemoved, so the adapter count
                                    // already matches what the RecyclerView expects.
                                    int pos = items.indexOf(f);
                                    removeAt(pos);
                                    notifyItemRemoved(pos);
                                }
                            }
                        });
                    }
                    deleteDialog.setFiles(file);
                    deleteDialog.show();
                    break;
                }
                default: {
                    // A failed open is only logged, and the record below is still written.
                    try {
                        FileOperations.openFile(context, file);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    // Hidden files are not recorded
                    if (!file.getName().startsWith(".")) {
                        // Deleting by the _data path first keeps one record per file, so opening
                        // it again replaces the old row instead of adding another.
                        context.getContentResolver().delete(
                                FileContract.CONTENT_URI,
                                "_data=?",
                                new String[]{file.getAbsolutePath()}
                        );
                        ContentValues values = new ContentValues();
                        values.put("_data", file.getAbsolutePath());
                        // Stores the time the file was opened, in epoch milliseconds, not the
                        // file's own modification time.
                        values.put("_modifydate", System.currentTimeMillis());
                        // The same fixed _type is stored for every file opened here, whatever its
                        // kind.
                        values.put("_type", 8);
                        context.getContentResolver().insert(FileContract.CONTENT_URI, values);
                    }
                    break;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    static class ReceivedFileViewHolder extends RecyclerView.ViewHolder {
        TextView nameText;
        View removeButton;

        public ReceivedFileViewHolder(View itemView) {
            super(itemView);
            nameText = itemView.findViewById(R.id.item_file_name);
            removeButton = itemView.findViewById(R.id.item_remove);
        }
    }

    /**
     * Held per adapter and built on first use in onClick.
     */
    DeleteDialog deleteDialog;
}

/*
 * Lists the files and folders of one directory for the folder picker, with an icon chosen by file
 * type. A tap on a folder asks the CheckFolderDialog to load that directory, and a tap on a file
 * asks it to confirm that file's path. Browsing and choosing both go through the dialog held here.
 */
package com.cytator.filemaster.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.cytator.filemaster.R;
import com.cytator.filemaster.db.FileTypes;
import com.cytator.filemaster.dialog.CheckFolderDialog;
import com.cytator.filemaster.util.FileUtils;

import java.io.File;

public class FileAdapter extends BaseListAdapter {
    /**
     * May be null, and then taps are ignored.
     */
    CheckFolderDialog listener;

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindHolder((FileViewHolder) holder, position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createHolder(parent, viewType);
    }

    public FileAdapter(Context context, CheckFolderDialog listener) {
        super(context);
        this.listener = listener;
    }

    public FileViewHolder createHolder(ViewGroup parent, int viewType) {
        return new FileViewHolder(inflater.inflate(R.layout.view_check_floder_item, parent, false));
    }

    public void bindHolder(FileViewHolder viewHolder, int position) {
        File file = (File) getItem(position);
        // A null item leaves the recycled holder showing its previous contents.
        if (file == null) return;
        int imageRes;
        // Directories get the folder icon whatever their name.
        if (file.isDirectory()) {
            imageRes = R.drawable.floder_file_icon;
        } else {
            // The suffix checks run in this order and the first match wins, so a name that matches
            // several lists gets the earlier icon. The apk check uses a literal suffix and comes
            // before the zip list.
            if (FileUtils.hasSuffix(file.getName(), FileTypes.AUDIO)) {
                imageRes = R.drawable.audio_mini_icon;
            } else if (FileUtils.hasSuffix(file.getName(), FileTypes.VIDEO)) {
                imageRes = R.drawable.vedio_mini_icon;
            } else if (FileUtils.hasSuffix(file.getName(), FileTypes.IMAGE)) {
                imageRes = R.drawable.image_mini_icon;
            } else if (FileUtils.hasSuffix(file.getName(), FileTypes.DOC)) {
                imageRes = R.drawable.doc_mini_icon;
            } else if (FileUtils.hasSuffix(file.getName(), ".apk")) {
                imageRes = R.drawable.apk_mini_icon;
            } else if (FileUtils.hasSuffix(file.getName(), FileTypes.ZIP)) {
                imageRes = R.drawable.zip_mini_icon;
            } else {
                imageRes = R.drawable.unknow_file_icon;
            }
        }
        viewHolder.iconView.setImageResource(imageRes);
        viewHolder.nameText.setText(file.getName());
        viewHolder.itemView.setTag(file);
        viewHolder.itemView.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (listener != null) {
            // The tag set in bindHolder is the File. A directory opens for browsing, and anything
            // else is returned as the chosen path.
            File file = (File) v.getTag();
            if (file.isDirectory()) {
                listener.loadDirectory(file.getAbsolutePath());
            } else {
                listener.confirmPath(file.getAbsolutePath());
            }
        }
    }

    /**
     * Not static, so each holder keeps a reference to its adapter.
     */
    class FileViewHolder extends RecyclerView.ViewHolder {
        ImageView iconView;
        TextView nameText;

        public FileViewHolder(View itemView) {
            super(itemView);
            nameText = itemView
                    .findViewById(R.id.file_name);
            iconView = itemView
                    .findViewById(R.id.file_icon);
        }
    }
}

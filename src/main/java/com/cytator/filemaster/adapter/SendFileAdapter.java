/*
 * Shows the paths queued for sending, each with a progress bar and a remove button. After a
 * removal it tells the owning SendFileFragment to refresh its empty view. Items are path strings.
 * setRemoveHidden hides every remove button, but only rows bound after the call change.
 */
package com.cytator.filemaster.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.cytator.filemaster.R;
import com.cytator.filemaster.fragment.SendFileFragment;

public class SendFileAdapter extends BaseListAdapter {

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindHolder((SendFileViewHolder) holder, position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createHolder(parent, viewType);
    }

    public SendFileAdapter(Context context, SendFileFragment sendFileFragment) {
        super(context);
        this.transferController = sendFileFragment;
    }

    SendFileFragment transferController;

    /**
     * Read only in bindHolder, so rows already on screen keep their button until they are bound
     * again, for example after notifyDataSetChanged.
     */
    boolean removeHidden;

    public void setRemoveHidden(boolean removeHidden) {
        this.removeHidden = removeHidden;
    }

    public SendFileViewHolder createHolder(ViewGroup parent, int viewType) {
        return new SendFileViewHolder(inflater.inflate(R.layout.item_p2p_send_file, parent, false));
    }

    public void bindHolder(SendFileViewHolder viewHolder, int position) {
        String path = (String) getItem(position);
        viewHolder.pathText.setText(path);
        // Progress is reset to 0 on every bind because holders are recycled, so any progress set
        // on a row is lost when it rebinds.
        viewHolder.progressBar.setProgress(0);
        viewHolder.removeButton.setTag(path);
        viewHolder.removeButton.setVisibility(removeHidden ? View.GONE : View.VISIBLE);
        viewHolder.removeButton.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        try {
            String path = (String) v.getTag();
            switch (v.getId()) {
                case R.id.item_remove: {
                    // The index is taken before removeItem, because indexOf would no longer find
                    // the path afterwards. remove drops only the first equal string, so duplicate
                    // paths go one at a time.
                    int pos = items.indexOf(path);
                    removeItem(path);
                    notifyItemRemoved(pos);
                    // Called after the notify, so the fragment sees the shortened list.
                    transferController.updateEmptyView();
                    break;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Unlike the other holders, its fields are public, so classes outside this package can reach a
     * bound row's path text, progress bar and button.
     */
    public static final class SendFileViewHolder extends RecyclerView.ViewHolder {
        public TextView pathText;
        public ProgressBar progressBar;
        public View removeButton;

        public SendFileViewHolder(View view) {
            super(view);
            pathText = view.findViewById(R.id.item_file_path);
            progressBar = view.findViewById(R.id.item_progress);
            removeButton = view.findViewById(R.id.item_remove);
        }
    }

}

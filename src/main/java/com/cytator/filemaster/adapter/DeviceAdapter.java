/*
 * Shows discovered Wi-Fi Direct peers as numbered rows and reports the list position of a tapped
 * peer to the registered OnItemClickListener. Binding stores each WifiP2pDevice as the row's tag,
 * and onClick maps that tag back to a position with indexOf.
 */
package com.cytator.filemaster.adapter;

import android.content.Context;
import android.net.wifi.p2p.WifiP2pDevice;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.cytator.filemaster.R;

public class DeviceAdapter extends BaseListAdapter {

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindHolder((DeviceViewHolder) holder, position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createHolder(parent, viewType);
    }

    public DeviceAdapter(Context context) {
        super(context);
    }

    public DeviceViewHolder createHolder(ViewGroup parent, int viewType) {
        return new DeviceViewHolder(inflater.inflate(R.layout.item_p2p_device, parent, false));
    }

    public void bindHolder(DeviceViewHolder viewHolder, int position) {
        WifiP2pDevice device = (WifiP2pDevice) getItem(position);
        // The shown number starts at 1, so position 0 displays "1".
        viewHolder.indexText.setText(String.valueOf(position + 1));
        viewHolder.nameText.setText(device.deviceName);
        viewHolder.itemView.setTag(device);
        viewHolder.itemView.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        try {
            WifiP2pDevice tag = (WifiP2pDevice) v.getTag();
            if (itemClickListener != null) {
                // The position is looked up at click time by WifiP2pDevice equality, so it follows
                // any later changes to the list. A device that is no longer listed gives -1.
                itemClickListener.onItemClick(this, items.indexOf(tag));
            }
        } catch (Exception e) {
            // Errors, such as a tag that is not a WifiP2pDevice, are only logged.
            e.printStackTrace();
        }

    }

    /**
     * Finds the index and name views once for each inflated row.
     */
    final static class DeviceViewHolder extends RecyclerView.ViewHolder {
        TextView indexText;
        TextView nameText;

        public DeviceViewHolder(View itemView) {
            super(itemView);
            indexText = itemView.findViewById(R.id.item_index);
            nameText = itemView.findViewById(R.id.item_name);
        }
    }
}

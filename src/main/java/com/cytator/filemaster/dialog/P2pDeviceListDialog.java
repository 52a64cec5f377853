/*
 * Lists Wi-Fi P2P devices in a RecyclerView, reports the one tapped to DeviceSelectListener, then
 * closes. The caller fills or refreshes the list through setDevices, which replaces the adapter
 * contents and redraws.
 */
package com.cytator.filemaster.dialog;

import android.content.Context;
import android.net.wifi.p2p.WifiP2pDevice;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;

import com.cytator.filemaster.R;
import com.cytator.filemaster.adapter.BaseListAdapter;
import com.cytator.filemaster.adapter.DeviceAdapter;

import java.util.Collection;

public class P2pDeviceListDialog extends BaseDialog {
    public P2pDeviceListDialog(Context context, DeviceSelectListener listener) {
        super(context);
        this.listener = listener;
        contentView = LayoutInflater.from(context).inflate(R.layout.dialog_p2p_device_list, null);
        setDialogWidthWithMargin(context);
        setContentView(contentView, layoutParams);
        recyclerView = findViewById(R.id.recycleView);
        adapter = new DeviceAdapter(context);
        recyclerView.setAdapter(adapter);
        adapter.setOnItemClickListener(new BaseListAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(RecyclerView.Adapter<?> listAdapter, int pos) {
                if (P2pDeviceListDialog.this.listener != null) {
                    // The adapter item at the tapped position is cast to WifiP2pDevice, so the
                    // adapter must hold only devices, as setDevices supplies.
                    P2pDeviceListDialog.this.listener.onDeviceSelected((WifiP2pDevice) adapter.getItem(pos));
                }
                // The dialog closes after every tap, with or without a listener.
                dismiss();
            }
        });
        recyclerView.setLayoutManager(new LinearLayoutManager(context));
    }

    public void setDevices(Collection<WifiP2pDevice> devices) {
        // Clearing first makes each call a full replacement rather than an append to an earlier
        // list.
        adapter.clear();
        adapter.addAll(devices);
        adapter.notifyDataSetChanged();
    }

    RecyclerView recyclerView;
    DeviceAdapter adapter;
    DeviceSelectListener listener;

    public static interface DeviceSelectListener {
        void onDeviceSelected(WifiP2pDevice device);
    }
}

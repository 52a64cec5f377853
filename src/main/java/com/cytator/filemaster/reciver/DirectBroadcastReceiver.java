/*
 * Bridges the system's Wi-Fi Direct broadcasts to one WifiDirectListener, and must be registered
 * with getIntentFilter. For each action it either reads the answer from the intent's extras or
 * asks the manager on the given channel, which answers later through a callback. Peer lists and
 * connection info therefore reach the listener after onReceive has returned.
 */
package com.cytator.filemaster.reciver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.NetworkInfo;
import android.net.wifi.p2p.WifiP2pDevice;
import android.net.wifi.p2p.WifiP2pDeviceList;
import android.net.wifi.p2p.WifiP2pInfo;
import android.net.wifi.p2p.WifiP2pManager;

import com.cytator.filemaster.listener.WifiDirectListener;

/**
 * Turns the Wi-Fi Direct broadcasts into WifiDirectListener calls. Peer lists and connection
 * info are requested from the manager when the matching broadcast arrives.
 */
public class DirectBroadcastReceiver extends BroadcastReceiver {

    private final WifiP2pManager manager;
    private final WifiP2pManager.Channel channel;
    private final WifiDirectListener listener;

    public DirectBroadcastReceiver(WifiP2pManager manager, WifiP2pManager.Channel channel,
                                   WifiDirectListener listener) {
        this.manager = manager;
        this.channel = channel;
        this.listener = listener;
    }

    /**
     * The four Wi-Fi Direct actions this receiver handles.
     */
    public static IntentFilter getIntentFilter() {
        // If the receiver is registered with a filter that lacks one of these actions, that branch
        // of onReceive never runs.
        IntentFilter filter = new IntentFilter();
        filter.addAction(WifiP2pManager.WIFI_P2P_STATE_CHANGED_ACTION);
        filter.addAction(WifiP2pManager.WIFI_P2P_PEERS_CHANGED_ACTION);
        filter.addAction(WifiP2pManager.WIFI_P2P_CONNECTION_CHANGED_ACTION);
        filter.addAction(WifiP2pManager.WIFI_P2P_THIS_DEVICE_CHANGED_ACTION);
        return filter;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if (WifiP2pManager.WIFI_P2P_STATE_CHANGED_ACTION.equals(action)) {
            // A missing extra gives -1, which is not the enabled state, so the listener hears
            // false.
            int state = intent.getIntExtra(WifiP2pManager.EXTRA_WIFI_STATE, -1);
            listener.onStateChanged(state == WifiP2pManager.WIFI_P2P_STATE_ENABLED);
        } else if (WifiP2pManager.WIFI_P2P_PEERS_CHANGED_ACTION.equals(action)) {
            // The peer list is fetched with requestPeers and delivered later, as a collection of
            // devices.
            manager.requestPeers(channel, new WifiP2pManager.PeerListListener() {
                @Override
                public void onPeersAvailable(WifiP2pDeviceList peers) {
                    listener.onPeersChanged(peers.getDeviceList());
                }
            });
        } else if (WifiP2pManager.WIFI_P2P_CONNECTION_CHANGED_ACTION.equals(action)) {
            NetworkInfo networkInfo = intent.getParcelableExtra(WifiP2pManager.EXTRA_NETWORK_INFO);
            // A null extra and a network that is not connected both count as disconnected.
            if (networkInfo != null && networkInfo.isConnected()) {
                // Connection info, including the group owner's address, is requested only after
                // the network reports that it is connected.
                manager.requestConnectionInfo(channel, new WifiP2pManager.ConnectionInfoListener() {
                    @Override
                    public void onConnectionInfoAvailable(WifiP2pInfo info) {
                        listener.onConnectionInfoAvailable(info);
                    }
                });
            } else {
                listener.onDisconnected();
            }
        } else if (WifiP2pManager.WIFI_P2P_THIS_DEVICE_CHANGED_ACTION.equals(action)) {
            WifiP2pDevice device = intent.getParcelableExtra(WifiP2pManager.EXTRA_WIFI_P2P_DEVICE);
            // The device is passed on exactly as read from the extra, so the listener may receive
            // null.
            listener.onThisDeviceChanged(device);
        }
    }
}

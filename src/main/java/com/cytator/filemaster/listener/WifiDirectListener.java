/*
 * Receives Wi-Fi Direct state, peer, device and connection events as plain method calls.
 */
package com.cytator.filemaster.listener;

import android.net.wifi.p2p.WifiP2pDevice;
import android.net.wifi.p2p.WifiP2pInfo;

import java.util.Collection;

/**
 * Wi-Fi Direct events, as DirectBroadcastReceiver turns the system broadcasts into calls.
 */
public interface WifiDirectListener {

    void onChannelDisconnected();

    void onThisDeviceChanged(WifiP2pDevice device);

    void onPeersChanged(Collection<WifiP2pDevice> peers);

    /**
     * @param enabled whether Wi-Fi P2P is enabled
     */
    void onStateChanged(boolean enabled);

    void onDisconnected();

    /**
     * Called once the manager returns connection info, after a broadcast reports that the P2P
     * network is connected.
     */
    void onConnectionInfoAvailable(WifiP2pInfo info);
}

/*
 * Replaces the discovery half of WifiP2pManager in Robolectric. discoverPeers answers its listener
 * and, if the shared peers list has entries, announces a change; requestPeers then delivers a
 * snapshot of that list. Every callback is posted to the main looper, so nothing arrives until the
 * test idles it. The list is static, so a test must clear it first, as TransferTest.setUp does.
 */
package com.cytator.filemaster;

import android.content.Intent;
import android.net.wifi.p2p.WifiP2pDevice;
import android.net.wifi.p2p.WifiP2pDeviceList;
import android.net.wifi.p2p.WifiP2pManager;
import android.os.Handler;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWifiP2pManager;

import java.util.ArrayList;

/** Wi-Fi Direct discovery for tests: a discovery finds the peers the test set, as a peers-changed broadcast. */
@Implements(WifiP2pManager.class)
public class RadioShadow extends ShadowWifiP2pManager {
    static final ArrayList<WifiP2pDevice> peers = new ArrayList<>();

    @Implementation
    protected void discoverPeers(WifiP2pManager.Channel channel, WifiP2pManager.ActionListener listener) {
        Handler main = new Handler(Looper.getMainLooper());
        if (listener != null) main.post(listener::onSuccess);
        if (!peers.isEmpty()) main.post(() -> RuntimeEnvironment.getApplication()
                .sendBroadcast(new Intent(WifiP2pManager.WIFI_P2P_PEERS_CHANGED_ACTION)));
    }

    @Implementation
    protected void requestPeers(WifiP2pManager.Channel channel, WifiP2pManager.PeerListListener listener) {
        // Copied so that peers added later never change a list already delivered.
        WifiP2pDeviceList list = new WifiP2pDeviceList(new ArrayList<>(peers));
        new Handler(Looper.getMainLooper()).post(() -> listener.onPeersAvailable(list));
    }
}

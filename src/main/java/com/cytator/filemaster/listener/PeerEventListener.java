/*
 * Adapts TransferListener to a set of optional hooks. Each interface method forwards to a hook
 * with an empty body, so a subclass overrides only the events it handles and the rest are ignored.
 */
package com.cytator.filemaster.listener;

import android.net.wifi.p2p.WifiP2pDevice;

import java.net.InetSocketAddress;
import java.util.Collection;

/**
 * A TransferListener that hands each event to a hook with an empty default body, so callers
 * override only the hooks they need. Both failure events go to onFailure.
 */
public class PeerEventListener implements TransferListener {

    @Override
    public void onProgress(String name, int percent) {
        onTransferProgress(name, percent);
    }

    @Override
    public void onFinished() {
        onTransferFinished();
    }

    @Override
    public void onReceiveFailed() {
        // Receive failures and connect failures both arrive at onFailure, so the hook cannot tell
        // them apart.
        onFailure();
    }

    @Override
    public void onPeersAvailable(Collection<WifiP2pDevice> peers) {
        onPeersChanged(peers);
    }

    @Override
    public void onDeviceChanged(WifiP2pDevice device) {
    }

    @Override
    public void onConnect(InetSocketAddress address, int timeout) {
        onConnected(address, timeout);
    }

    @Override
    public void onConnectFailed() {
        onFailure();
    }

    /**
     * progress is the 0-100 percent of the file named fileName.
     */
    public void onTransferProgress(String fileName, int progress) {
    }

    public void onTransferFinished() {
    }

    public void onPeersChanged(Collection<WifiP2pDevice> peers) {
    }

    public void onConnected(InetSocketAddress socketAddr, int timeout) {
    }

    public void onFailure() {
    }
}

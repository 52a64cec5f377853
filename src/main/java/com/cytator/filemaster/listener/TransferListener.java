package com.cytator.filemaster.listener;

import android.net.wifi.p2p.WifiP2pDevice;

import java.net.InetSocketAddress;
import java.util.Collection;

/**
 * Events that FilePeerService reports to its clients: receive progress and outcome, the peers
 * found while discovering, and the connection to the chosen device.
 */
public interface TransferListener {

    /**
     * A chunk of the file being received was written; percent is 0-100.
     */
    void onProgress(String name, int percent);

    /**
     * A transfer completed.
     */
    void onFinished();

    /**
     * Receiving a file failed.
     */
    void onReceiveFailed();

    /**
     * The list of discovered peers changed.
     */
    void onPeersAvailable(Collection<WifiP2pDevice> peers);

    /**
     * This device's Wi-Fi Direct details changed.
     */
    void onDeviceChanged(WifiP2pDevice device);

    /**
     * Connected to a group owner that listens at address; timeout is the socket connect timeout
     * in milliseconds.
     */
    void onConnect(InetSocketAddress address, int timeout);

    /**
     * The connection to the chosen device could not be made.
     */
    void onConnectFailed();
}

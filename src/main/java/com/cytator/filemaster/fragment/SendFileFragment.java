/*
 * Fragment that sends a list of files to a Wi-Fi P2P peer over a socket. The first Send binds
 * FilePeerService, which is switched to client mode and starts a 30-second timeout. Peer updates
 * then open a device picker, and picking a device connects to it. onConnected stores the peer
 * address and runs sendFile for each listed path on AdConfig.executor. sendFile writes a
 * FileHeader and then the bytes, posting progress (what 0) and completion (what 1) to uiHandler,
 * which updates the rows. Failures go through peerListener.onFailure, which cancels the task and
 * posts what 2 to restore the controls.
 */
package com.cytator.filemaster.fragment;

import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.net.wifi.p2p.WifiP2pDevice;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.support.v7.widget.DividerItemDecoration;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.cytator.filemaster.AdConfig;
import com.cytator.filemaster.R;
import com.cytator.filemaster.adapter.SendFileAdapter;
import com.cytator.filemaster.listener.PeerEventListener;
import com.cytator.filemaster.dialog.CantFindDevicesDialog;
import com.cytator.filemaster.dialog.CheckFolderDialog;
import com.cytator.filemaster.dialog.P2pDeviceListDialog;
import com.cytator.filemaster.util.FileUtils;
import com.cytator.filemaster.model.FileHeader;
import com.cytator.filemaster.service.FilePeerService;

import java.io.File;
import java.io.FileInputStream;
import java.io.ObjectOutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Collection;
import java.util.concurrent.Future;

public class SendFileFragment extends BaseFragment {
    public static final String TAG = "com.cytator.filemaster.c.c";

    /**
     * Paths passed in through newInstance, read in onCreate and loaded into the adapter in
     * onViewCreated.
     */
    ArrayList<String> filePaths;

    RecyclerView recyclerView;
    SendFileAdapter fileAdapter;

    /**
     * Each of these dialogs is created on first use and reused afterwards.
     */
    P2pDeviceListDialog deviceDialog;
    CheckFolderDialog addFileDialog;

    /**
     * Set once a device is picked; while it is non-null, later peer updates no longer open the
     * picker.
     */
    WifiP2pDevice selectedDevice;
    CantFindDevicesDialog confirmDialog;

    /**
     * Future of the running send loop. cancel(true) interrupts its worker thread, which the loops
     * check between files and between chunks.
     */
    Future sendTask;

    /**
     * P2P服务
     */
    FilePeerService peerService;
    /**
     * Set only in onServiceConnected and never cleared. It decides whether Send binds the service
     * or starts sending at once, and whether onDestroy unbinds.
     */
    boolean isBound;

    /**
     * Paths travel in the argument bundle under bundle_params, so they survive re-creation of the
     * fragment.
     */
    public static SendFileFragment newInstance(ArrayList<String> filePaths){
        Bundle args = new Bundle();
        args.putStringArrayList("bundle_params", filePaths);
        SendFileFragment fragment = new SendFileFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // getArguments() is null if the fragment was built without newInstance, and this line then
        // throws.
        filePaths = getArguments().getStringArrayList("bundle_params");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_p2p_send_file, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // get the recycler view
        recyclerView = findView(R.id.recycleView);

        // set the adapter for the recycler view
        recyclerView.setAdapter(fileAdapter = new SendFileAdapter(context, this));

        // set the layout manager to put the files in a list
        recyclerView.setLayoutManager(new LinearLayoutManager(context));
        recyclerView.addItemDecoration(new DividerItemDecoration(context, DividerItemDecoration.VERTICAL));

        // The add button and the empty-state icon both open the folder dialog in onClick.
        findView(R.id.add_file).setOnClickListener(this);
        findView(R.id.send).setOnClickListener(this);
        findView(R.id.add_file_icon).setOnClickListener(this);

        findView(R.id.previous).setOnClickListener(this);

        fileAdapter.addAll(filePaths);
        // Refreshed after loading, so the icon hides when paths were passed in.
        updateEmptyView();
        fileAdapter.notifyDataSetChanged();
    }

    private final void sendFile(String path){
        // Empty paths and an unset remote address are skipped silently, with no progress or
        // finish message. A missing file or a directory fails the send, so its row can be removed
        // and the send tried again.
        if(TextUtils.isEmpty(path)){
            return;
        }

        File file = new File(path);
        if(!file.exists() || file.isDirectory()){
            peerListener.onFailure();
            return;
        }

        if(remoteAddress == null){
            return;
        }

        Socket socket = null;
        ObjectOutputStream objStream = null;
        FileInputStream fileStream = null;
        try{
            socket = new Socket();
            // bind(null) takes an ephemeral local port and a valid local address before
            // connecting.
            socket.bind(null);
            socket.connect(remoteAddress, remotePort);

            // The header is written as a serialized object ahead of the raw file bytes, all
            // through the same ObjectOutputStream.
            objStream = new ObjectOutputStream(socket.getOutputStream());
            FileHeader fileHeader = new FileHeader(file.getName(), file.length());
            objStream.writeObject(fileHeader);
            // reset() clears the stream's table of written objects, and flush pushes the header
            // out before any file data.
            objStream.reset();
            objStream.flush();

            fileStream = new FileInputStream(file);
            // For an empty file, read returns -1 at once, so the percent division below never runs
            // with totalBytes at zero.
            long totalBytes = fileHeader.getFileSize();
            long sentBytes = 0;

            // Progress can change at most once per chunk of 1 MiB read.
            byte buf[] = new byte[1024 * 1024];
            int len;
            int progress = 0;
            while ((len = fileStream.read(buf)) != -1) {
                // A cancelled task stops between chunks; whoever cancelled it has posted the
                // failure or started the next send.
                if(Thread.currentThread().isInterrupted()) {
                    return;
                }
                objStream.write(buf, 0, len);

                sentBytes += len;

                // Percent is computed in float: 3 MiB sent of a 10 MiB file gives (100 × 3145728)
                // / 10485760 = 30. A message goes out only when the whole percent changes, so a
                // file smaller than one chunk jumps straight to 100.
                int tmpProgress = (int)((100f * sentBytes) / totalBytes);
                if(progress != tmpProgress) {
                    Message msg = Message.obtain(uiHandler);
                    msg.what = 0;
                    msg.obj = path;
                    // progress is updated together with arg1, so the next chunk compares against
                    // the value just posted.
                    msg.arg1 = progress = tmpProgress;
                    msg.sendToTarget();
                }
            }

            // Posted only after every byte is written without an interruption or an exception.
            Message msg = Message.obtain(uiHandler);
            msg.what = 1;
            msg.obj = path;
            msg.sendToTarget();
        }catch (Exception err){
            err.printStackTrace();
            peerListener.onFailure();
        }finally {
            // Runs on completion, failure and interrupted return alike; an error while closing is
            // only logged.
            try{
                if(objStream != null) {
                    objStream.close();
                }
                if(fileStream != null) {
                    fileStream.close();
                }
                if(socket != null) {
                    socket.close();
                }
            }catch (Exception err){
                err.printStackTrace();
            }
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // A bound service is switched back to host mode before unbinding.
        if(isBound) {
            peerService.becomeHost();
            activity.unbindService(serviceConnection);
        }

        // Drops a pending timeout so its dialog cannot appear after onDestroy().
        eventHelper.removeCallbacks(timeoutTask);
        if(sendTask != null){
            // Interrupts the send loop, so no further file goes out after the fragment is gone.
            sendTask.cancel(true);
        }
    }

    /**
     * Shows the icon only while the list is empty. If the layout lacks the icon, the call does
     * nothing.
     */
    public final void updateEmptyView(){
        View emptyView = findView(R.id.add_file_icon);
        if(emptyView == null){
            return;
        }

        emptyView.setVisibility(fileAdapter.getItemCount() > 0 ? View.GONE : View.VISIBLE);
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        switch (v.getId()){
            case R.id.previous:
                activity.finish();
                break;
            case R.id.send:
                // Sending with an empty list only shows a toast.
                if(fileAdapter.getItemCount() <= 0){
                    FileUtils.showToast(context, R.string.p2p_send_no_file);
                    return;
                }

                // The first Send only binds; sending starts later from onConnected after a device
                // is picked. Once bound, Send cancels any running task and resends the current
                // list at once to the stored remote address. If no connection was made, sendFile
                // skips every path.
                if(!isBound) {
                    activity.bindService(new Intent(context, FilePeerService.class),
                            serviceConnection, Context.BIND_AUTO_CREATE);
                }else{
                    if(sendTask != null){
                        sendTask.cancel(true);
                    }

                    sendTask = AdConfig.executor.submit(new Runnable() {
                        @Override
                        public void run() {

                            try{
                                // Copies the items, so the loop is unaffected when the UI thread
                                // removes finished rows from the adapter.
                                ArrayList<String> filePaths = new ArrayList<String>(fileAdapter.getItems());
                                for(String path : filePaths) {
                                    // A cancelled task sends no further file.
                                    if(Thread.currentThread().isInterrupted()) {
                                        break;
                                    }
                                    sendFile(path);
                                }
                            }catch (Exception err){
                                err.printStackTrace();
                                peerListener.onFailure();
                            }
                        }
                    });
                }
                break;
            case R.id.add_file:
            case R.id.add_file_icon:
                if(addFileDialog == null){
                    addFileDialog = new CheckFolderDialog(context, new CheckFolderDialog.FolderSelectListener() {
                        @Override
                        public void onFolderSelected(Dialog dlg, String path, File selected) {
                            dlg.dismiss();

                            // A path already in the list is ignored, so no file is queued twice.
                            if(fileAdapter.containsItem(path)){
                                return;
                            }

                            fileAdapter.addItem(path);
                            updateEmptyView();
                            fileAdapter.notifyDataSetChanged();
                        }
                    });

                    addFileDialog.setControlsVisible(false);
                }

                addFileDialog.show();
                break;
        }
    }

    /**
     * Filled by onConnected; until then sendFile returns without sending.
     */
    InetSocketAddress remoteAddress;
    int remotePort;
    /**
     * Created on the thread that builds the fragment, normally the main thread, so the view
     * updates posted from sendFile's worker run there. what 0 carries progress, 1 a finished file
     * and 2 a failure.
     */
    private final Handler uiHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            switch (msg.what) {
                case 0:
                    try{
                        String path = (String) msg.obj;
                        int progress = msg.arg1;
                        if(TextUtils.isEmpty(path)){
                            break;
                        }

                        // Rows are found by path. A path no longer listed, or a row not currently
                        // laid out (the holder is null), gets no update.
                        int idx = fileAdapter.getItems().indexOf(path);
                        if (idx == -1) {
                            break;
                        }

                        RecyclerView.ViewHolder viewHolder = recyclerView.findViewHolderForAdapterPosition(idx);
                        if (!(viewHolder instanceof SendFileAdapter.SendFileViewHolder)) {
                            break;
                        }

                        SendFileAdapter.SendFileViewHolder holder = (SendFileAdapter.SendFileViewHolder) viewHolder;
                        holder.progressBar.setProgress(progress);
                        // A file at 42 percent shows its path followed by (42%).
                        holder.pathText.setText(path + "(" + progress + "%)");
                    }catch (Exception err){
                        err.printStackTrace();
                    }
                    break;
                // Removes the finished file's row and shows a toast. While rows remain, the method
                // returns here. When the list becomes empty, or this block throws, control falls
                // through into case 2 to restore the controls.
                case 1:
                    try {
                        String path = (String)msg.obj;
                        if(!TextUtils.isEmpty(path)){
                            int idx = fileAdapter.getItems().indexOf(path);
                            if (idx != -1) {
                                fileAdapter.removeAt(idx);
                                fileAdapter.notifyDataSetChanged();
                                updateEmptyView();
                            }
                        }

                        FileUtils.showToast(context, R.string.p2p_send_finish);
                        if(fileAdapter.getItemCount() > 0) {
                            return false;
                        }
                    }catch (Exception err){
                        err.printStackTrace();
                    }
                // Reached by a failure message and, through fall-through, after the last file
                // finishes. Only a real failure (what 2) shows the error toast and cancels the
                // task.
                case 2:
                    // Undoes what onConnected set: setRemoveHidden(true) and the disabled Send
                    // button.
                    fileAdapter.setRemoveHidden(false);
                    findView(R.id.send).setEnabled(true);
                    fileAdapter.notifyDataSetChanged();

                    if(msg.what == 2){
                        FileUtils.showToast(context, R.string.p2p_send_err);
                        if (sendTask != null) {
                            sendTask.cancel(true);
                        }
                    }
                    break;
            }
            return false;
        }
    });

    /**
     * 服务连接对象
     */
    ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceDisconnected(ComponentName name) {}
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // Gets the service through its local binder, registers peerListener and switches the
            // service to client mode.
            peerService = ((FilePeerService.LocalBinder)service).getService();
            peerService.setListener(peerListener);
            peerService.becomeClient();
            isBound = true;

            showLoading();
            // Removing before posting keeps at most one timeout pending; 30 × 1000 ms is 30
            // seconds for peers to appear.
            eventHelper.removeCallbacks(timeoutTask);
            eventHelper.postDelayed(timeoutTask, 30 * 1000);
        }
    };

    PeerEventListener peerListener = new PeerEventListener() {
        @Override
        public void onPeersChanged(Collection<WifiP2pDevice> peers) {
            super.onPeersChanged(peers);

            // Ignores empty updates and any update after a device is chosen, so the picker opens
            // only while the user is still choosing.
            if (peers == null || peers.isEmpty() || selectedDevice != null){
                return;
            }

            hideLoading();
            eventHelper.removeCallbacks(timeoutTask);

            // show the dialog to select devices
            if (deviceDialog == null) {
                deviceDialog = new P2pDeviceListDialog(context, new P2pDeviceListDialog.DeviceSelectListener() {
                    @Override
                    public void onDeviceSelected(WifiP2pDevice device) {
                        // Recording the device stops peer updates from reopening the picker. A
                        // fresh 30-second timeout then covers the connection attempt.
                        selectedDevice = device;

                        peerService.connectToDevice(selectedDevice);
                        showLoading();
                        eventHelper.removeCallbacks(timeoutTask);
                        eventHelper.postDelayed(timeoutTask, 30 * 1000);
                    }
                });
            }

            // The shown list is replaced on each update that gets past the check above.
            deviceDialog.setDevices(peers);
            deviceDialog.show();
        }

        @Override
        public void onConnected(InetSocketAddress socketAddr, int port){
            // Remove controls stay hidden and Send stays disabled until case 2 of uiHandler
            // restores them.
            fileAdapter.setRemoveHidden(true);
            findView(R.id.send).setEnabled(false);

            remoteAddress = socketAddr;
            remotePort = port;

            eventHelper.removeCallbacks(timeoutTask);
            hideLoading();

            // send the file list to current device
            sendTask = AdConfig.executor.submit(new Runnable() {
                @Override
                public void run() {
                    try{
                        ArrayList<String> filePaths = new ArrayList<String>(fileAdapter.getItems());
                        for(String path : filePaths) {
                            // A cancelled task sends no further file.
                            if(Thread.currentThread().isInterrupted()) {
                                break;
                            }
                            sendFile(path);
                        }
                    }catch (Exception err){
                        err.printStackTrace();
                        peerListener.onFailure();
                    }
                }
            });
        }

        @Override
        public void onFailure(){
            super.onFailure();
            if(sendTask != null){
                sendTask.cancel(true);
            }

            Message msg = Message.obtain(uiHandler);
            msg.what = 2;
            msg.sendToTarget();
        }
    };

    /**
     * Runs through eventHelper when the 30 seconds pass with no peers or connection. Confirming
     * shows loading again and restarts discovery without posting a new timeout, and declining
     * closes the activity.
     */
    Runnable timeoutTask = new Runnable() {
        @Override
        public void run() {
            hideLoading();

            if (SendFileFragment.this.confirmDialog == null) {
                SendFileFragment.this.confirmDialog = new CantFindDevicesDialog(SendFileFragment.this.context, new CantFindDevicesDialog.ConfirmListener() {
                    @Override
                    public void onConfirm(boolean confirmed) {
                        if(confirmed){
                            showLoading();
                            peerService.discoverPeers();
                        }else {
                            SendFileFragment.this.activity.finish();
                        }
                    }
                });
            }

            SendFileFragment.this.confirmDialog.show();
        }
    };
}

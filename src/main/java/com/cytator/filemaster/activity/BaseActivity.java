/*
 * Base activity for the app's screens. In onCreate it sets up the context, display metrics,
 * fragment manager and intent extras, which are never null. It reports resume and pause to the
 * analytics agent. When useService is true, it binds FilePeerService on resume and unbinds on
 * pause, and the connection adds transferListener. Transfer events from that listener become
 * Messages on messageHandler, which shows or updates one ReceiveFileDialog and dismisses it on
 * completion. It also serves as the RequestListener for requestHandler and the EasyPermissions
 * callback target, with empty hooks for subclasses to override.
 */
package com.cytator.filemaster.activity;

import android.Manifest;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.AppCompatActivity;
import android.util.DisplayMetrics;
import android.view.View;

import com.smart.adlibrary.net.RequestHandler;
import com.smart.adlibrary.net.RequestListener;
import com.smart.adlibrary.net.RequestManager;
import com.smart.adlibrary.net.Response;
import com.smart.adlibrary.view.InterstitialAd;
import com.smart.adlibrary.view.SmartBannerAdView;
import com.cytator.filemaster.R;
import com.cytator.filemaster.dialog.ReceiveFileDialog;
import com.cytator.filemaster.dialog.WaitDialog;
import com.cytator.filemaster.listener.PeerEventListener;
import com.cytator.filemaster.service.FilePeerService;
import com.umeng.analytics.MobclickAgent;

import java.util.List;

import pub.devrel.easypermissions.AfterPermissionGranted;
import pub.devrel.easypermissions.EasyPermissions;

public class BaseActivity extends AppCompatActivity
        implements View.OnClickListener, RequestListener, EasyPermissions.PermissionCallbacks {
    protected Context context;

    protected DisplayMetrics displayMetrics;

    /**
     * Set only in onDestroy. onRestart and LoadingActivity.openOverviewIfReady read it so that
     * they start nothing on an activity that is being torn down.
     */
    protected boolean destroyed;

    /**
     * OverviewActivity sets this after it opens FilesActivity. onRestart clears it and loads one
     * interstitial, so each set leads to at most one ad.
     */
    public boolean needReload;

    protected FragmentManager fragmentManager;

    WaitDialog loadingDialog;

    ReceiveFileDialog progressDialog;

    /**
     * Passes the activity under construction as the listener, so replies to posts made with this
     * handler arrive at onSuccess, onFailure and onFinish below.
     */
    protected RequestHandler requestHandler = new RequestHandler(this);

    /**
     * Creates at most one WaitDialog per activity and reuses it. onCreate must have run first,
     * because context is assigned there.
     */
    protected void showLoading() {
        if (loadingDialog == null) {
            loadingDialog = new WaitDialog(context);
        }
        loadingDialog.show();
    }

    protected void dismissLoading() {
        if (loadingDialog != null) {
            loadingDialog.dismiss();
        }
    }

    /**
     * Checked and requested together under request code 100 by requestRequiredPermissions.
     */
    protected String[] requiredPermissions = new String[]{
            Manifest.permission.INTERNET,
            Manifest.permission.READ_PHONE_STATE,
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
    };

    protected Bundle extras;

    protected boolean useService = false;

    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        extras = getIntent().getExtras();
        // An intent without extras gets an empty Bundle, so subclasses can read keys without a
        // null check. For example, getStringArrayList returns null for a missing key.
        if (extras == null) {
            extras = new Bundle();
        }
        this.context = this;
        this.displayMetrics = getResources().getDisplayMetrics();
        fragmentManager = getSupportFragmentManager();
    }

    protected void onResume() {
        super.onResume();
        MobclickAgent.onResume(context);
        if (useService) {
            Intent intent = new Intent(context, FilePeerService.class);
            // BIND_AUTO_CREATE creates the service if it isn't running. peerService is set only
            // later, in onServiceConnected, not by this call.
            bindService(intent, serviceConnection, BIND_AUTO_CREATE);
        }
    }

    protected void onPause() {
        super.onPause();
        MobclickAgent.onPause(context);
        if (useService) {
            // Each resume binds once and each pause unbinds once. The listener goes with the
            // binding, and the next connect adds it again.
            if (peerService != null) {
                peerService.removeListener(transferListener);
            }
            unbindService(this.serviceConnection);
        }
    }

    protected void onRestart() {
        super.onRestart();
        if (bannerAd != null) {
            bannerAd.refreshAd();
        }
        // needReload is cleared before the ad loads, so a later restart without a new click shows
        // no ad.
        if (needReload && !destroyed) {
            needReload = false;
            showInterstitialAd();
        }
    }

    SmartBannerAdView bannerAd;

    InterstitialAd interstitialAd;

    /**
     * Destroys any earlier interstitial before making a new one. Only the latest instance is held,
     * and onDestroy destroys that one.
     */
    public final void showInterstitialAd() {
        if (interstitialAd != null) {
            interstitialAd.destroy();
        }
        interstitialAd = new InterstitialAd(context, true);
        interstitialAd.load();
    }

    protected void onDestroy() {
        super.onDestroy();
        destroyed = true;
        // Asks RequestManager to cancel work tied to requestHandler before the loading dialog is
        // dismissed.
        RequestManager.getInstance().cancel(this.requestHandler);
        dismissLoading();
        if (interstitialAd != null) {
            interstitialAd.destroy();
        }
    }

    /**
     * EasyPermissions calls this method again once every permission of request 100 is granted. By
     * then hasPermissions is true, so the second call requests nothing.
     */
    @AfterPermissionGranted(100)
    public void requestRequiredPermissions() {
        if (!EasyPermissions.hasPermissions(this, requiredPermissions)) {
            EasyPermissions.requestPermissions(this, getString(R.string.permission_tip),
                    100, requiredPermissions);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Hands the system result to EasyPermissions, which dispatches to onPermissionsGranted or
        // onPermissionsDenied and to the method annotated with code 100.
        EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this);
    }

    @Override
    public void onSuccess(Response response) {
    }

    @Override
    public void onFailure(Response response) {
    }

    @Override
    public void onFinish(Response response) {
    }

    @Override
    public void onPermissionsGranted(int requestCode, List<String> perms) {
    }

    @Override
    public void onPermissionsDenied(int requestCode, List<String> perms) {
    }

    /**
     * Runs after peerService is assigned and transferListener is added, so overrides can use the
     * service directly.
     */
    protected void onServiceBound() {
    }

    /**
     * Called from transferListener on the thread the service reports on, before the
     * UPDATE_COMPLETE message is queued. Overrides that touch views must switch threads
     * themselves.
     */
    protected void onTransferFinished() {
    }

    @Override
    public void onClick(View v) {
    }

    FilePeerService peerService;

    ServiceConnection serviceConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            // The cast works only when the service returns its LocalBinder, that is, when it runs
            // in the same process.
            BaseActivity.this.peerService = ((FilePeerService.LocalBinder) iBinder).getService();
            BaseActivity.this.peerService.addListener(transferListener);
            onServiceBound();
        }

        public void onServiceDisconnected(ComponentName componentName) {
            peerService.removeListener(transferListener);
        }
    };

    /**
     * Message codes that transferListener sends to messageHandler.
     */
    private final static int SHOW_PROGRESS = 0;

    private final static int UPDATE_COMPLETE = 1;

    PeerEventListener transferListener = new PeerEventListener() {
        @Override
        public void onTransferProgress(String fileName, int progress) {
            super.onTransferProgress(fileName, progress);
            // Progress goes in arg1 and the file name in obj. Sending them through messageHandler
            // moves the dialog work onto that handler's thread instead of the caller's.
            Message msg = Message.obtain(messageHandler);
            msg.what = SHOW_PROGRESS;
            msg.arg1 = progress;
            msg.obj = fileName;
            msg.sendToTarget();
        }

        @Override
        public void onTransferFinished() {
            super.onTransferFinished();
            BaseActivity.this.onTransferFinished();
            Message msg = Message.obtain(messageHandler);
            msg.what = UPDATE_COMPLETE;
            msg.sendToTarget();
        }
    };

    /**
     * Built without an explicit Looper, so it is bound to the thread that constructs the activity,
     * which is the main thread. Every dialog change happens here.
     */
    private final Handler messageHandler = new Handler(new Handler.Callback() {

        @Override
        public boolean handleMessage(Message message) {
            switch (message.what) {
                case UPDATE_COMPLETE:
                    if (progressDialog != null) {
                        progressDialog.dismiss();
                    }
                    break;
                case SHOW_PROGRESS:
                    try {
                        String title = (String) message.obj;
                        int progress = message.arg1;
                        // One ReceiveFileDialog is created lazily and reused for every file. It
                        // gets the new title and percentage and is shown again on each update.
                        if (progressDialog == null) {
                            progressDialog = new ReceiveFileDialog(context);
                        }
                        progressDialog.updateProgress(title, progress);
                        progressDialog.show();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    break;
            }
            // Returning false lets Handler go on to its own handleMessage, which does nothing for
            // a plain Handler.
            return false;
        }
    });
}

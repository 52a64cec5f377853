/*
 * Home screen that shows per-category file counts and storage use, and launches FilesActivity with
 * extras for category, path or search, or launches TransferManagerActivity. storageTotal is read
 * while the activity is constructed. A value of -1 leaves the category tiles unwired, starts no
 * scan service and creates no password dialog. Counts refresh on resume when permissions are held,
 * on a permission grant and on each DocChangeReceiver broadcast, with statsLoading dropping
 * overlapping refreshes, and the capacity segments are computed on AdConfig.executor. Back needs
 * two presses within 1500 ms to exit. The first exit ever offers the store page, and later exits
 * may show an interstitial whose closing finishes the activity.
 */
package com.cytator.filemaster.activity;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import com.smart.adlibrary.listener.AdListener;
import com.smart.adlibrary.net.RequestManager;
import com.smart.adlibrary.net.Response;
import com.smart.adlibrary.view.InterstitialAd;
import com.cytator.filemaster.AdConfig;
import com.cytator.filemaster.ApiConstants;
import com.cytator.filemaster.R;
import com.cytator.filemaster.model.UserInfo;
import com.cytator.filemaster.model.PasswordStore;
import com.cytator.filemaster.db.DocFileScanService;
import com.cytator.filemaster.dialog.ConfirmDialog;
import com.cytator.filemaster.dialog.PassValidateDialog;
import com.cytator.filemaster.dialog.callback.DialogCallback;
import com.cytator.filemaster.util.AppDataStore;
import com.cytator.filemaster.util.FileOperations;
import com.cytator.filemaster.util.FileUtils;
import com.cytator.filemaster.util.JsonUtils;
import com.cytator.filemaster.model.http.BaseRsp;
import com.cytator.filemaster.view.SdcardUseView;

import java.io.File;
import java.util.List;

import org.json.JSONObject;

import pub.devrel.easypermissions.EasyPermissions;

public class OverviewActivity extends BaseActivity
        implements TextView.OnEditorActionListener, PassValidateDialog.PasswordListener {
    /**
     * Loaded once in onCreate. exitApp shows it only if it has finished loading, and closing it
     * finishes the activity.
     */
    InterstitialAd exitInterstitialAd;

    boolean statsLoading;

    @Override
    protected void onStart() {
        super.onStart();
        // Runs on every start. If permissions were missing and the user grants them,
        // onPermissionsGranted triggers updateCounts.
        requestRequiredPermissions();
    }

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setContentView(R.layout.activity_overview);
        findViewById(R.id.transfer_file).setOnClickListener(this);
        IntentFilter filter = new IntentFilter();
        filter.addAction(DocFileScanService.DOC_CHANGE_ACTION);
        // Registered whatever storageTotal is, so onDestroy can always unregister it.
        registerReceiver(docChangeReceiver, filter);
        // The tiles, search box, scan service and password dialog are set up only when
        // storageTotal isn't -1. Otherwise those views ignore taps, and passwordDialog stays null.
        if (storageTotal != -1) {
            findViewById(R.id.explorer).setOnClickListener(this);
            findViewById(R.id.audio_count).setOnClickListener(this);
            findViewById(R.id.vedio_count).setOnClickListener(this);
            findViewById(R.id.image_count).setOnClickListener(this);
            findViewById(R.id.doc_count).setOnClickListener(this);
            findViewById(R.id.apk_count).setOnClickListener(this);
            findViewById(R.id.zip_count).setOnClickListener(this);
            findViewById(R.id.recent_count).setOnClickListener(this);
            findViewById(R.id.private_file_count).setOnClickListener(this);
            findViewById(R.id.search_btn).setOnClickListener(this);
            findViewById(R.id.sd_card).setOnClickListener(this);
            searchInput = findViewById(R.id.search_key);
            searchInput.setOnEditorActionListener(this);
            Intent intent = new Intent(this, DocFileScanService.class);
            startService(intent);
            passwordDialog = new PassValidateDialog(this, this);
        }
        // Sent before the banner and exit ad start loading. The reply is handled by onSuccess
        // below.
        uploadUserToken();
        this.bannerAd = findViewById(R.id.smt_ad);
        this.bannerAd.loadAd();
        // Created unconditionally in onCreate, which lets onDestroy and exitApp use it without a
        // null check.
        exitInterstitialAd = new InterstitialAd(context, false);
        exitInterstitialAd.setAdListener(new AdListener() {
            @Override
            public void onAdClosed() {
                super.onAdClosed();
                finish();
            }
        });
        exitInterstitialAd.load();
    }

    @Override
    public void onPermissionsGranted(int requestCode, List<String> perms) {
        super.onPermissionsGranted(requestCode, perms);
        try {
            updateCounts();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private final void uploadUserToken() {
        try {
            UserInfo info = AppDataStore.getUserInfo();
            // With no stored token there is nothing to refresh, so no request is sent.
            if (TextUtils.isEmpty(info.token)) {
                return;
            }
            String channel = FileUtils.getMetaData(context, "UMENG_CHANNEL", null);
            JSONObject object = new JSONObject();
            object.put("imei", FileUtils.getImei());
            object.put("token", info.token);
            object.put("channel", channel);
            object.put("appId", "YOUR_APP_ID");
            // The reply comes back to onSuccess, which stores the returned user fields.
            RequestManager.getInstance().post(ApiConstants.USER_URL, FileUtils.encodeParams(object), requestHandler);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    void updateCounts() {
        // statsLoading stays set until refreshStatsTask ends, or is cleared at once when no storage
        // total starts that task. Calls from onResume, permission grants or broadcasts that arrive
        // during a refresh are dropped.
        if (statsLoading) {
            return;
        }
        statsLoading = true;
        // The number passed to getFileCount picks the category, and the same number goes to
        // FilesActivity in onClick: 1 audio tile, 2 video, 0 image, 3 doc, 4 apk, 5 zip, 8 recent,
        // 7 private.
        if (storageTotal != -1) {
            ((TextView) findViewById(R.id.audio_count))
                    .setText(String.format(getString(R.string.audio_fromat), FileOperations.getFileCount(this, 1)));
            ((TextView) findViewById(R.id.vedio_count))
                    .setText(String.format(getString(R.string.vedio_fromat), FileOperations.getFileCount(this, 2)));
            ((TextView) findViewById(R.id.image_count))
                    .setText(String.format(getString(R.string.image_fromat), FileOperations.getFileCount(this, 0)));
            ((TextView) findViewById(R.id.doc_count))
                    .setText(String.format(getString(R.string.doc_fromat), FileOperations.getFileCount(this, 3)));
            ((TextView) findViewById(R.id.apk_count))
                    .setText(String.format(getString(R.string.apk_fromat), FileOperations.getFileCount(this, 4)));
            ((TextView) findViewById(R.id.zip_count))
                    .setText(String.format(getString(R.string.zip_fromat), FileOperations.getFileCount(this, 5)));
            ((TextView) findViewById(R.id.recent_count))
                    .setText(String.format(getString(R.string.recent_fromat), FileOperations.getFileCount(this, 8)));
            ((TextView) findViewById(R.id.private_file_count))
                    .setText(String.format(getString(R.string.private_fromat), FileOperations.getFileCount(this, 7)));
            ((TextView) findViewById(R.id.sd_detail))
                    .setText(String.format(getString(R.string.sd_title_fromat),
                            FileUtils.formatNumber(FileOperations.getFreeSize() / 1024f / 1024f / 1024f) + "G",
                            FileUtils.formatNumber(FileOperations.getTotalSize() / 1024f / 1024f / 1024f) + "G"));
            // The per-type sizes are computed off the main thread. statsLoading stays true until
            // the task ends.
            AdConfig.executor.execute(refreshStatsTask);
        } else {
            statsLoading = false;
            FileUtils.showToast(context, R.string.permission_denied);
        }
    }

    /**
     * Builds one segment per known type plus a final other segment, then hands them to the
     * capacity view. statsLoading is cleared after the try block, so a failed refresh still lets
     * the next updateCounts run.
     */
    Runnable refreshStatsTask = new Runnable() {
        public void run() {
            try {
                SdcardUseView capacityView = findViewById(R.id.sd_capacity_detail);
                SdcardUseView.Segment[] array = new SdcardUseView.Segment[]{
                        new SdcardUseView.Segment(getResources().getColor(R.color.audio_type), FileOperations.getFileSize(OverviewActivity.this, 1)),
                        new SdcardUseView.Segment(getResources().getColor(R.color.vedio_type), FileOperations.getFileSize(OverviewActivity.this, 2)),
                        new SdcardUseView.Segment(getResources().getColor(R.color.image_type), FileOperations.getFileSize(OverviewActivity.this, 0)),
                        new SdcardUseView.Segment(getResources().getColor(R.color.doc_type), FileOperations.getFileSize(OverviewActivity.this, 3)),
                        new SdcardUseView.Segment(getResources().getColor(R.color.apk_type), FileOperations.getFileSize(OverviewActivity.this, 4)),
                        new SdcardUseView.Segment(getResources().getColor(R.color.zip_type), FileOperations.getFileSize(OverviewActivity.this, 5)),
                        new SdcardUseView.Segment(getResources().getColor(R.color.other_type), 0f)
                };
                // The other segment starts at 0, so it adds nothing to this sum.
                long sum = 0;
                for (SdcardUseView.Segment model : array) {
                    sum += model.size;
                }
                // the last segment takes whatever is used but not covered by the known types
                array[array.length - 1].size = FileOperations.getTotalSize() - sum - FileOperations.getFreeSize();
                capacityView.setSegments(array);
            } catch (Exception e) {
                e.printStackTrace();
            }
            statsLoading = false;
        }
    };

    @Override
    public void onResume() {
        super.onResume();
        try {
            // Without the permissions, counting is left to the grant callback after onStart's
            // request.
            if (EasyPermissions.hasPermissions(this, requiredPermissions)) {
                updateCounts();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    protected void onDestroy() {
        super.onDestroy();
        unregisterReceiver(docChangeReceiver);
        // exitInterstitialAd is always assigned in onCreate, so it isn't null here.
        exitInterstitialAd.destroy();
    }

    @Override
    public void onClick(View v) {
        // Tiles that open a category keep localDoc true. The explorer, SD card and default
        // branches, and the private tile when its dialog is absent or already showing, set it
        // false.
        boolean localDoc = true;
        Intent intent = new Intent(this, FilesActivity.class);
        int docType = 0;
        switch (v.getId()) {
            case R.id.transfer_file:
                startActivity(new Intent(context, TransferManagerActivity.class));
                // Transfer and search return early, so needReload isn't set for them.
                return;
            case R.id.search_btn:
                search(searchInput.getText().toString());
                return;
            case R.id.audio_count:
                docType = 1;
                break;
            case R.id.vedio_count:
                docType = 2;
                break;
            case R.id.image_count:
                docType = 0;
                break;
            case R.id.doc_count:
                docType = 3;
                break;
            case R.id.apk_count:
                docType = 4;
                break;
            case R.id.zip_count:
                docType = 5;
                break;
            case R.id.recent_count:
                docType = 8;
                break;
            case R.id.private_file_count:
                // With no stored password the private list opens directly. Otherwise the password
                // dialog is shown, and onPasswordEntered opens the list on a match.
                String password = PasswordStore.getInstance().getPassword();
                if (TextUtils.isEmpty(password)) {
                    docType = 7;
                } else {
                    if (passwordDialog != null && !passwordDialog.isShowing()) {
                        passwordDialog.show();
                        return;
                    }
                    // Reached when passwordDialog is null, because storageTotal was -1, or when it
                    // is already showing. In that case docType stays 0 and FilesActivity opens
                    // with localDoc false.
                    localDoc = false;
                }
                break;
            case R.id.explorer:
            case R.id.sd_card:
                String dir = Environment.getExternalStorageDirectory().getAbsolutePath();
                // The external storage root is passed as the starting directory. docType stays 0.
                intent.putExtra("bundle_params2", dir);
                localDoc = false;
                break;
            default:
                localDoc = false;
        }
        intent.putExtra("bundle_params", docType);
        intent.putExtra("bundle_params1", localDoc);
        startActivity(intent);
        // When the user comes back from FilesActivity, BaseActivity.onRestart sees this flag and
        // loads an interstitial once.
        needReload = true;
    }

    @Override
    public void onSuccess(Response response) {
        super.onSuccess(response);
        try {
            BaseRsp rsp = JsonUtils.fromJson(response.getBody(), BaseRsp.class);
            // Only retCode 0 updates the store. optString gives an empty string and optInt gives 0
            // for missing keys, and those values are saved as they are.
            if (rsp.retCode == 0) {
                JSONObject object = new JSONObject(rsp.data);
                String nickName = object.optString("name");
                String uid = object.optString("uid");
                String token = object.optString("token");
                int invitationNum = object.optInt("invitation_num");
                ContentValues values = new ContentValues();
                values.put("uid", uid);
                values.put("usrName", nickName);
                values.put("token", token);
                values.put("invitation_num", invitationNum);
                AppDataStore.saveUserInfo(values);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Recounts when DocFileScanService broadcasts DOC_CHANGE_ACTION.
     */
    class DocChangeReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals(DocFileScanService.DOC_CHANGE_ACTION)) {
                updateCounts();
            }
        }
    }

    DocChangeReceiver docChangeReceiver = new DocChangeReceiver();

    long lastBackPressTime;

    ConfirmDialog exitDialog;

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // A repeat count of 0 ignores auto-repeat from a held key. Returning true below keeps the
        // default back handling from finishing the activity.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
            // Presses at 0 ms and 1200 ms take the exit path. Presses at 0 ms and 2000 ms only
            // restart the window and show the tip again.
            if (System.currentTimeMillis() - lastBackPressTime < 1500) {
                SharedPreferences sharedPreferences = getSharedPreferences(getPackageName(), Context.MODE_PRIVATE);
                boolean isFirst = sharedPreferences.getBoolean("isFirst", true);
                if (isFirst) {
                    // The flag is cleared before the dialog shows, so the store prompt appears on
                    // at most one exit, even if it is dismissed.
                    sharedPreferences.edit().putBoolean("isFirst", false).apply();
                    if (exitDialog == null) {
                        exitDialog = new ConfirmDialog(context, R.string.out_tip, new DialogCallback() {
                            @Override
                            public void onResult(Dialog dialog, boolean confirm) {
                                if (confirm) {
                                    try {
                                        Intent intent = new Intent(Intent.ACTION_VIEW);
                                        intent.setData(Uri.parse("market://details?id=" + getPackageName()));
                                        startActivity(intent);
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                    // Finishes right after the store intent is started, even when
                                    // no app can handle it and the exception is caught.
                                    finish();
                                } else {
                                    exitApp();
                                }
                            }
                        });
                    }
                    exitDialog.show();
                } else {
                    exitApp();
                }
            } else {
                lastBackPressTime = System.currentTimeMillis();
                FileUtils.showToast(context, R.string.exit_tip);
            }
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    private final void exitApp() {
        // A loaded ad is shown, and its onAdClosed listener finishes the activity. Otherwise the
        // activity finishes at once.
        if (!exitInterstitialAd.isLoaded()) {
            finish();
        } else {
            exitInterstitialAd.show();
        }
    }

    EditText searchInput;

    void search(String keyWord) {
        // A null or empty keyword shows a toast and starts nothing.
        if (keyWord == null || keyWord.length() == 0) {
            FileUtils.showToast(this, R.string.input_key_word);
            return;
        }
        Intent intent = new Intent(this, FilesActivity.class);
        // Category 6 with localDoc true, the storage root as base path, the keyword, and a final
        // true flag.
        intent.putExtra("bundle_params", 6);
        intent.putExtra("bundle_params1", true);
        intent.putExtra("bundle_params2", Environment.getExternalStorageDirectory().getAbsolutePath());
        intent.putExtra("bundle_params3", keyWord);
        intent.putExtra("bundle_params4", true);
        startActivity(intent);
    }

    /**
     * Field initializers run while the activity is constructed, before onCreate. That lets
     * onCreate and updateCounts check this value for -1.
     */
    long storageTotal = FileOperations.getTotalSize();

    @Override
    public boolean onEditorAction(TextView view, int keyCode, KeyEvent keyEvent) {
        // Only the IME search action is consumed. Returning false leaves other actions to the
        // default handling.
        if (keyCode == EditorInfo.IME_ACTION_SEARCH) {
            search(searchInput.getText().toString());
            return true;
        }
        return false;
    }

    PassValidateDialog passwordDialog;

    @Override
    public void onPasswordEntered(Dialog dialog, String input, File targetPath) {
        // Reacts only to its own dialog instance.
        if (dialog == passwordDialog) {
            String password = PasswordStore.getInstance().getPassword();
            // A match opens the private category, 7, as local. A mismatch shows a toast and leaves
            // the dialog state to PassValidateDialog.
            if (input.equals(password)) {
                Intent intent = new Intent(this, FilesActivity.class);
                intent.putExtra("bundle_params", 7);
                intent.putExtra("bundle_params1", true);
                startActivity(intent);
            } else {
                FileUtils.showToast(this, R.string.pass_err);
            }
        }
    }
}

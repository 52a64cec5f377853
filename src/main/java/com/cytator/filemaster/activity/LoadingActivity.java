/*
 * Splash screen that opens OverviewActivity and finishes itself only after both a 500 ms delay and
 * the config request have completed. Either event can arrive first, because each one sets its flag
 * and then calls openOverviewIfReady. A successful config reply with shortcutIcon equal to 1 adds
 * a home-screen shortcut when shortcutEnabled is true and the platform is older than Android O.
 */
package com.cytator.filemaster.activity;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;

import com.smart.adlibrary.net.RequestManager;
import com.smart.adlibrary.net.Response;
import com.cytator.filemaster.ApiConstants;
import com.cytator.filemaster.R;
import com.cytator.filemaster.model.http.BaseRsp;
import com.cytator.filemaster.util.FileUtils;
import com.cytator.filemaster.util.JsonUtils;

import org.json.JSONObject;

public class LoadingActivity extends BaseActivity {
    private final Handler handler = new Handler();

    /**
     * One flag per event. The navigation needs both set, and neither is ever reset.
     */
    boolean delayPassed, configLoaded;

    protected boolean shortcutEnabled = true;

    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setContentView(R.layout.activity_loading);
        // The minimum time the splash stays visible. onDestroy removes the callback if the
        // activity goes away first.
        handler.postDelayed(delayedRunnable, 500);
        reportDevice();
    }

    Runnable delayedRunnable = new Runnable() {
        @Override
        public void run() {
            delayPassed = true;
            openOverviewIfReady();
        }
    };

    protected void reportDevice() {
        try {
            String channel = FileUtils.getMetaData(context, "UMENG_CHANNEL", null);
            String appId = "YOUR_APP_ID";
            if (!TextUtils.isEmpty(channel)) {
                // A non-empty channel from the manifest meta-data is appended after an @ sign, so
                // channel c gives appId@c. A missing or empty channel leaves the id unchanged.
                appId = appId + "@" + channel;
            }
            JSONObject object = new JSONObject();
            object.put("imei", FileUtils.getImei());
            object.put("appId", appId);
            // The reply comes back to this activity's onSuccess and onFinish through requestHandler.
            RequestManager.getInstance().post(ApiConstants.CONFIG_URL, FileUtils.encodeParams(object), requestHandler);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onSuccess(Response response) {
        super.onSuccess(response);
        try {
            BaseRsp rsp = JsonUtils.fromJson(response.getBody(), BaseRsp.class);
            // Only retCode 0 is acted on. optInt gives 0 when shortcutIcon is absent, which skips
            // the shortcut.
            if (rsp.retCode == 0) {
                JSONObject object = new JSONObject(rsp.data);
                int shortcutIcon = object.optInt("shortcutIcon");
                if (shortcutIcon == 1 && shortcutEnabled && Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
                    FileUtils.prepareShortcut(this);
                    FileUtils.addShortcut(context, getString(R.string.app_name));
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onFinish(Response response) {
        super.onFinish(response);
        // Set here rather than in onSuccess, so whether the body in onSuccess parses has no
        // bearing on leaving the splash.
        configLoaded = true;
        openOverviewIfReady();
    }

    private final void openOverviewIfReady() {
        // If the reply lands at 300 ms, the delayed runnable opens the overview at 500 ms. If it
        // lands at 900 ms, this call from onFinish opens it.
        if (delayPassed && configLoaded && !destroyed) {
            finish();
            startActivity(new Intent(context, OverviewActivity.class));
        }
    }

    protected void onDestroy() {
        super.onDestroy();
        handler.removeCallbacks(delayedRunnable);
    }
}

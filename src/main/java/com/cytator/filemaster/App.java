/*
 * Runs once per process, when the application starts. It stores itself in a static field, prepares
 * the ad library context and builds an app id from the channel meta-data. It then records that id
 * with the device identifiers, starts FilePeerService and passes every AdConfig id array to
 * AdManager. It also creates one shared DatabaseHelper for the process on first request.
 */
package com.cytator.filemaster;

import android.app.Application;
import android.content.ContentValues;
import android.content.Intent;
import android.text.TextUtils;

import com.smart.adlibrary.AdManager;
import com.smart.adlibrary.config.AdSettings;
import com.smart.adlibrary.util.AdContext;
import com.cytator.filemaster.db.DatabaseHelper;
import com.cytator.filemaster.service.FilePeerService;
import com.cytator.filemaster.util.AppDataStore;
import com.cytator.filemaster.util.FileUtils;
import com.cytator.filemaster.util.GoogleAdIdHelper;

public class App extends Application {

    public static App instance;

    @Override
    public void onCreate() {
        super.onCreate();
        // Must be set first, because the background task in reportAppInfo and getDatabase both
        // read instance.
        instance = this;
        AdSettings.debugMode = false;
        AdContext.init(this);
        String channel = FileUtils.getMetaData(this, "UMENG_CHANNEL", null);
        String appId = "YOUR_APP_ID";
        // A channel such as "abc" adds "@abc" to the id; an empty or missing channel leaves the id
        // as it is.
        if (!TextUtils.isEmpty(channel))
            appId += "@" + channel;
        reportAppInfo(appId);
        startService(new Intent(this, FilePeerService.class));
        AdManager.init(this, appId,
                "YOUR_ADMOB_APP_ID",
                AdConfig.fbInterstitialIds,
                AdConfig.fbVideoIds,
                AdConfig.fbNativeIds,
                AdConfig.fbBannerIds,
                AdConfig.fbPopupIds,
                AdConfig.admobInterstitialIds,
                AdConfig.admobBannerIds
        );
    }

    private void reportAppInfo(String appId) {
        if (TextUtils.isEmpty(appId)) return;
        final ContentValues values = new ContentValues();
        values.put("appId", appId);
        values.put("appPkgName", getPackageName());
        // This first save holds only the id and package name. The same ContentValues object is
        // filled further and saved again on the pool thread.
        AppDataStore.save(values);
        // Device identifiers are read off the main thread, then stored again
        AdConfig.executor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    String gId = GoogleAdIdHelper.getGoogleAdId(instance);
                    String androidId = FileUtils.getAndroidId(instance);
                    values.put("gId", gId);
                    values.put("androidId", androidId);
                    AppDataStore.save(values);
                } catch (Exception e) {

                    // A failed lookup is only logged, and the earlier save without device ids
                    // stays in place.
                    e.printStackTrace();
                }
            }
        });
    }

    static final Object lock = new Object();
    private static DatabaseHelper databaseHelper;

    /**
     * Both the synchronized method and the lock guard the null check, so all callers get the same
     * helper. It is built from instance, so it needs onCreate to have run first.
     */
    public static final synchronized DatabaseHelper getDatabase() {
        synchronized (lock) {
            if (databaseHelper == null) {
                databaseHelper = new DatabaseHelper(instance);
            }
            return databaseHelper;
        }
    }
}

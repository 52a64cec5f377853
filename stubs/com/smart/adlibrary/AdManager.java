// Stand-in for the ad library com.smart.adlibrary, which is not served by any registry: no ad
// service is reached, so init only records that the library was started.
package com.smart.adlibrary;

import android.content.Context;
import android.util.Log;

public class AdManager {

    /**
     * Takes the app id, the AdMob app id and the unit id arrays in the order App.onCreate passes
     * them. No ad network is contacted.
     */
    public static void init(Context context, String appId, String admobAppId,
                            String[] fbInterstitialIds, String[] fbVideoIds, String[] fbNativeIds,
                            String[] fbBannerIds, String[] fbPopupIds,
                            String[] admobInterstitialIds, String[] admobBannerIds) {
        Log.d("AdManager", "init " + appId + " (no ad service)");
    }
}

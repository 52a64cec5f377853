// Stand-in for the ad library com.smart.adlibrary, which is not served by any registry: a plain
// View so layouts can hold the banner; no ad service, so loading shows nothing.
package com.smart.adlibrary.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

public class SmartBannerAdView extends View {

    public SmartBannerAdView(Context context) {
        super(context);
    }

    public SmartBannerAdView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * No ad service: nothing is loaded.
     */
    public void loadAd() {
    }

    /**
     * No ad service: nothing is refreshed.
     */
    public void refreshAd() {
    }
}

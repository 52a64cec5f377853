// Stand-in for the ad library com.smart.adlibrary, which is not served by any registry: no ad
// service answers, so an interstitial never loads and isLoaded() stays false.
package com.smart.adlibrary.view;

import android.content.Context;

import com.smart.adlibrary.listener.AdListener;

public class InterstitialAd {

    private AdListener adListener;

    public InterstitialAd(Context context, boolean showWhenLoaded) {
    }

    public void setAdListener(AdListener adListener) {
        this.adListener = adListener;
    }

    /**
     * No ad service: nothing is loaded.
     */
    public void load() {
    }

    public boolean isLoaded() {
        return false;
    }

    /**
     * Never loaded, so there is nothing to show.
     */
    public void show() {
    }

    public void destroy() {
        adListener = null;
    }
}

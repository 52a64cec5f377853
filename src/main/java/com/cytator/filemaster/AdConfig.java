/*
 * Holds the ad unit id arrays that App hands to AdManager.init, one array per ad format and
 * network. It also holds a shared cached thread pool that App uses for background work such as
 * reading device identifiers.
 */
package com.cytator.filemaster;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class AdConfig {
    /**
     * Public, static and not final, so any class can submit work to this one pool; a cached pool
     * starts threads on demand and reuses idle ones.
     */
    public static ExecutorService executor = Executors.newCachedThreadPool();

    public static final String[] fbBannerIds = new String[]{
            "YOUR_FB_BANNER_ID"
    };
    public static final String[] fbPopupIds = new String[]{
            "YOUR_FB_POPUP_ID"
    };
    public static final String[] fbNativeIds = new String[]{
            "YOUR_FB_NATIVE_ID_1",
            "YOUR_FB_NATIVE_ID_2",
            "YOUR_FB_NATIVE_ID_3"
    };
    public static final String[] fbInterstitialIds = new String[]{
            "YOUR_FB_INTERSTITIAL_ID_1",
            "YOUR_FB_INTERSTITIAL_ID_2",
            "YOUR_FB_INTERSTITIAL_ID_3"
    };
    public static final String[] fbVideoIds = new String[]{
            "YOUR_FB_VIDEO_ID_1",
            "YOUR_FB_VIDEO_ID_2",
            "YOUR_FB_VIDEO_ID_3"
    };

    //admob
    public static final String[] admobBannerIds = new String[]{
            "YOUR_ADMOB_BANNER_ID_1",
            "YOUR_ADMOB_BANNER_ID_2",
            "YOUR_ADMOB_BANNER_ID_3"
    };
    public static final String[] admobInterstitialIds = new String[]{
            "YOUR_ADMOB_INTERSTITIAL_ID_1",
            "YOUR_ADMOB_INTERSTITIAL_ID_2",
            "YOUR_ADMOB_INTERSTITIAL_ID_3"
    };
}

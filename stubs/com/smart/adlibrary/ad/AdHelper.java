// Stand-in for the ad library com.smart.adlibrary, which is not served by any registry: holds
// the listener of a native ad slot; no ad service, so no callback ever fires.
package com.smart.adlibrary.ad;

public class AdHelper {

    private final AdListener listener;

    public AdHelper(AdListener listener) {
        this.listener = listener;
    }
}

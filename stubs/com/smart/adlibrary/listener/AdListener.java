// Stand-in for the ad library com.smart.adlibrary, which is not served by any registry: the
// interstitial listener; subclasses override the callbacks they need.
package com.smart.adlibrary.listener;

public class AdListener {

    public void onAdClosed() {
    }
}

// Stand-in for the ad library com.smart.adlibrary, which is not served by any registry: the
// callbacks BaseDialog implements.
package com.smart.adlibrary.ad;

public interface AdListener {

    void onAdShown(AdInfo info);

    void onAdClosed(AdInfo info);

    void onAdLoaded(AdInfo info);
}

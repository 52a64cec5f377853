// Stand-in for the ad library com.smart.adlibrary, which is not served by any registry: the ad
// passed to AdListener callbacks.
package com.smart.adlibrary.ad;

public class AdInfo {
}

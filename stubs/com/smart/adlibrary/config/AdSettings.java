// Stand-in for the ad library com.smart.adlibrary, which is not served by any registry: the
// settings the app sets.
package com.smart.adlibrary.config;

public class AdSettings {

    public static boolean debugMode;
}

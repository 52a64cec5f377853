// Stand-in for the ad library com.smart.adlibrary, which is not served by any registry: keeps
// the application context the app hands over.
package com.smart.adlibrary.util;

import android.content.Context;

public class AdContext {

    private static Context context;

    public static void init(Context context) {
        AdContext.context = context.getApplicationContext();
    }
}

// Stand-in for the analytics SDK entry point com.b.a.b, which is not served by any registry.
// There is no analytics service, so page starts, page ends and events are only logged.
package com.b.a;

import android.content.Context;
import android.util.Log;

public class b {

    private static final String TAG = "Analytics";

    /**
     * Page end (called from onPause).
     */
    public static void a(Context context) {
        Log.d(TAG, "page end: " + context.getClass().getName());
    }

    /**
     * Page start (called from onResume).
     */
    public static void b(Context context) {
        Log.d(TAG, "page start: " + context.getClass().getName());
    }

    /**
     * A named event.
     */
    public static void a(Context context, String eventId) {
        Log.d(TAG, "event: " + eventId);
    }
}

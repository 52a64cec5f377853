// Stand-in for the event bus of the ad library com.smart.adlibrary, which is not served by any
// registry: a main-thread Handler that carries its EventListener.
package com.smart.adlibrary.event;

import android.os.Handler;
import android.os.Looper;

public class EventHandler extends Handler {

    final EventListener listener;

    public EventHandler(EventListener listener) {
        super(Looper.getMainLooper());
        this.listener = listener;
    }
}

// Stand-in for the HTTP client of the ad library com.smart.adlibrary, which is not served by any
// registry: a main-thread Handler that carries a request's listener.
package com.smart.adlibrary.net;

import android.os.Handler;
import android.os.Looper;

public class RequestHandler extends Handler {

    final RequestListener listener;

    public RequestHandler(RequestListener listener) {
        super(Looper.getMainLooper());
        this.listener = listener;
    }
}

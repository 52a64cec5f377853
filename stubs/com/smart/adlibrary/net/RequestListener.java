// Stand-in for the HTTP client of the ad library com.smart.adlibrary, which is not served by any
// registry: the callbacks RequestManager delivers on the handler's thread.
package com.smart.adlibrary.net;

public interface RequestListener {

    /**
     * HTTP 2xx; the body has been read.
     */
    void onSuccess(Response response);

    /**
     * Connection error or a non-2xx reply.
     */
    void onFailure(Response response);

    /**
     * After onSuccess or onFailure.
     */
    void onFinish(Response response);
}

// Stand-in for the HTTP client of the ad library com.smart.adlibrary, which is not served by any
// registry: the outcome of one request.
package com.smart.adlibrary.net;

public class Response {

    private final int code;
    private final String body;
    private final Exception error;

    Response(int code, String body, Exception error) {
        this.code = code;
        this.body = body;
        this.error = error;
    }

    /**
     * The reply body, or null when nothing was read.
     */
    public String getBody() {
        return body;
    }

    /**
     * The HTTP status code, or -1 when the connection failed.
     */
    public int getCode() {
        return code;
    }

    /**
     * The connection error, or null.
     */
    public Exception getError() {
        return error;
    }
}

// Stand-in for the HTTP client of the ad library com.smart.adlibrary, which is not served by any
// registry: posts form bodies with HttpURLConnection on its own threads and delivers the result
// on the RequestHandler's thread.
package com.smart.adlibrary.net;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class RequestManager {

    private static final int TIMEOUT_MS = 5000;

    private static final RequestManager instance = new RequestManager();

    private final ExecutorService executor = Executors.newCachedThreadPool();

    /**
     * Handlers that must receive nothing more. Weak, so a cancelled activity's handler can be
     * collected.
     */
    private final Set<RequestHandler> cancelled =
            Collections.synchronizedSet(Collections.newSetFromMap(new WeakHashMap<RequestHandler, Boolean>()));

    public static RequestManager getInstance() {
        return instance;
    }

    /**
     * POSTs body (form encoded) to url in the background, then calls onSuccess or onFailure and
     * then onFinish on handler's thread, unless handler was cancelled first.
     */
    public void post(final String url, final String body, final RequestHandler handler) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                final Response response = execute(url, body);
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (cancelled.contains(handler)) {
                            return;
                        }
                        int code = response.getCode();
                        if (response.getError() == null && code >= 200 && code < 300) {
                            handler.listener.onSuccess(response);
                        } else {
                            handler.listener.onFailure(response);
                        }
                        if (!cancelled.contains(handler)) {
                            handler.listener.onFinish(response);
                        }
                    }
                });
            }
        });
    }

    /**
     * Stops every later delivery to handler.
     */
    public void cancel(RequestHandler handler) {
        cancelled.add(handler);
    }

    private static Response execute(String url, String body) {
        HttpURLConnection connection = null;
        int code = -1;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout(TIMEOUT_MS);
            connection.setReadTimeout(TIMEOUT_MS);
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
            byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
            connection.setFixedLengthStreamingMode(bytes.length);
            OutputStream out = connection.getOutputStream();
            try {
                out.write(bytes);
            } finally {
                out.close();
            }
            code = connection.getResponseCode();
            InputStream in = code >= 200 && code < 300 ? connection.getInputStream() : connection.getErrorStream();
            return new Response(code, in == null ? null : readAll(in), null);
        } catch (IOException e) {
            return new Response(code, null, e);
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    private static String readAll(InputStream in) throws IOException {
        try {
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            byte[] chunk = new byte[4096];
            int n;
            while ((n = in.read(chunk)) != -1) {
                buffer.write(chunk, 0, n);
            }
            return new String(buffer.toByteArray(), StandardCharsets.UTF_8);
        } finally {
            in.close();
        }
    }
}

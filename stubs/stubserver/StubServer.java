// Stand-in for the app's own config and user server behind ApiConstants.CONFIG_URL and USER_URL,
// which is not part of this repository: a small HTTP server on the loopback address.
package stubserver;

import com.cytator.filemaster.ApiConstants;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;

/**
 * Answers POSTs whose form body is data=&lt;URL-encoded JSON&gt; with
 * {"retCode": int, "data": "&lt;JSON text&gt;"}:
 * <ul>
 * <li>/config (imei, appId): retCode 0 and {"shortcutIcon": 1} when appId is non-empty, else
 * retCode 1 and "{}".</li>
 * <li>/user (imei, token, channel, appId): retCode 0 and name, uid, invitation_num and token
 * derived from the token, else retCode 1 and "{}".</li>
 * <li>any other path: 404.</li>
 * </ul>
 */
public class StubServer {

    /**
     * Starts the server on the loopback address at port; the caller stops it.
     */
    public static HttpServer start(int port) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                StubServer.handle(exchange);
            }
        });
        server.start();
        return server;
    }

    /**
     * Runs on args[0], or else on ApiConstants.PORT (system property "filemaster.server.port",
     * default 8765), until the process ends.
     */
    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : ApiConstants.PORT;
        start(port);
        System.out.println("StubServer listening on http://localhost:" + port);
    }

    private static void handle(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath();
            JsonObject reply;
            if ("/config".equals(path)) {
                reply = config(readRequest(exchange));
            } else if ("/user".equals(path)) {
                reply = user(readRequest(exchange));
            } else {
                exchange.sendResponseHeaders(404, -1);
                return;
            }
            byte[] bytes = reply.toString().getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
            exchange.sendResponseHeaders(200, bytes.length);
            OutputStream out = exchange.getResponseBody();
            out.write(bytes);
            out.close();
        } finally {
            exchange.close();
        }
    }

    private static JsonObject config(JsonObject request) {
        String appId = getString(request, "appId");
        if (appId == null || appId.isEmpty()) {
            return reply(1, new JsonObject());
        }
        JsonObject data = new JsonObject();
        data.addProperty("shortcutIcon", 1);
        return reply(0, data);
    }

    private static JsonObject user(JsonObject request) {
        String token = getString(request, "token");
        if (token == null || token.isEmpty()) {
            return reply(1, new JsonObject());
        }
        // String.hashCode is fixed by the language, so a token always maps to the same uid.
        String uid = String.valueOf(token.hashCode() & 0x7fffffff);
        JsonObject data = new JsonObject();
        data.addProperty("name", "user" + uid);
        data.addProperty("uid", uid);
        data.addProperty("invitation_num", 0);
        data.addProperty("token", token);
        return reply(0, data);
    }

    /**
     * The BaseRsp shape: data is a string holding the JSON text.
     */
    private static JsonObject reply(int retCode, JsonObject data) {
        JsonObject reply = new JsonObject();
        reply.addProperty("retCode", retCode);
        reply.addProperty("data", data.toString());
        return reply;
    }

    /**
     * The JSON object in the form field "data", or null when the body has none.
     */
    private static JsonObject readRequest(HttpExchange exchange) throws IOException {
        String body = readAll(exchange.getRequestBody());
        for (String pair : body.split("&")) {
            int eq = pair.indexOf('=');
            if (eq < 0 || !"data".equals(URLDecoder.decode(pair.substring(0, eq), "UTF-8"))) {
                continue;
            }
            try {
                JsonElement element = JsonParser.parseString(URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
                return element.isJsonObject() ? element.getAsJsonObject() : null;
            } catch (JsonParseException | IllegalArgumentException e) {
                return null;
            }
        }
        return null;
    }

    private static String getString(JsonObject object, String name) {
        if (object == null) {
            return null;
        }
        JsonElement value = object.get(name);
        return value == null || !value.isJsonPrimitive() ? null : value.getAsString();
    }

    private static String readAll(InputStream in) throws IOException {
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        byte[] chunk = new byte[4096];
        int n;
        while ((n = in.read(chunk)) != -1) {
            buffer.write(chunk, 0, n);
        }
        return new String(buffer.toByteArray(), StandardCharsets.UTF_8);
    }
}

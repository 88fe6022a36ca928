// Stand-in cape server for the Cloud API and the HTTP relay (the real services cannot be had
// here). JDK HttpServer on 127.0.0.1 only. Routes, under any path prefix:
//   GET  .../health                 -> {"ok":true}
//   POST .../capes/{uuid}           stores the JSON body
//   GET  .../capes/{uuid}           the stored body; 404 when unknown, 304 when knownHash equals its hash
//   GET  .../capes/bulk?uuids=a,b   -> {"capes":[...]} with the stored ones
// Usage: java host.CapeServer PORT
package host;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class CapeServer implements AutoCloseable {
    private final HttpServer server;
    private final Gson gson = new Gson();
    private final Map<String, JsonObject> capes = new ConcurrentHashMap<>();

    public CapeServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public static void main(String[] args) throws IOException {
        int port = Integer.parseInt(args[0]);
        new CapeServer(port);
        System.out.println("[cape-server] listening on 127.0.0.1:" + port);
    }

    /** The stored body for a path such as /api/v1/capes/{uuid}, or null. */
    public JsonObject stored(String path) {
        return capes.get(path);
    }

    @Override
    public void close() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String method = exchange.getRequestMethod();
        Map<String, String> query = query(exchange.getRequestURI().getRawQuery());
        int status;
        String body;
        if (method.equals("GET") && path.endsWith("/health")) {
            status = 200;
            body = "{\"ok\":true}";
        } else if (method.equals("GET") && path.endsWith("/capes/bulk")) {
            String prefix = path.substring(0, path.length() - "bulk".length());
            List<JsonObject> found = new ArrayList<>();
            for (String uuid : query.getOrDefault("uuids", "").split(",")) {
                JsonObject cape = capes.get(prefix + uuid);
                if (cape != null) {
                    found.add(cape);
                }
            }
            status = 200;
            body = gson.toJson(Map.of("capes", found));
        } else if (path.contains("/capes/") && method.equals("POST")) {
            try {
                JsonObject cape = gson.fromJson(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8), JsonObject.class);
                capes.put(path, cape);
                status = 200;
                body = "{\"ok\":true}";
            } catch (JsonParseException exception) {
                status = 400;
                body = "{\"error\":\"invalid_json\"}";
            }
        } else if (path.contains("/capes/") && method.equals("GET")) {
            JsonObject cape = capes.get(path);
            String knownHash = query.get("knownHash");
            if (cape == null) {
                status = 404;
                body = "{\"error\":\"not_found\"}";
            } else if (knownHash != null && cape.has("hash") && knownHash.equals(cape.get("hash").getAsString())) {
                status = 304;
                body = null;
            } else {
                status = 200;
                body = gson.toJson(cape);
            }
        } else {
            status = 404;
            body = "{\"error\":\"not_found\"}";
        }
        System.out.println("[cape-server] " + method + " " + exchange.getRequestURI() + " -> " + status);
        // No kept-alive connections, so a stopped server is seen as down at once.
        exchange.getResponseHeaders().set("Connection", "close");
        if (body == null) {
            exchange.sendResponseHeaders(status, -1);
        } else {
            byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/json");
            exchange.sendResponseHeaders(status, bytes.length);
            exchange.getResponseBody().write(bytes);
        }
        exchange.close();
    }

    private static Map<String, String> query(String rawQuery) {
        Map<String, String> values = new ConcurrentHashMap<>();
        if (rawQuery == null) {
            return values;
        }
        for (String pair : rawQuery.split("&")) {
            int equals = pair.indexOf('=');
            if (equals > 0) {
                values.put(URLDecoder.decode(pair.substring(0, equals), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(equals + 1), StandardCharsets.UTF_8));
            }
        }
        return values;
    }
}

package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the toggles service that the feature flag client fetches from: an HTTP server on
 * 127.0.0.1 on a free port. GET /api/frontend/all with the expected Authorization answers
 * {"toggles":[{"name":…,"enabled":…},…]}, one entry per toggle. A toggle's value is true, false,
 * or Param=value, enabled only when the request's query parameter Param has that value.
 */
public final class TogglesService {

    private final Properties toggles;
    private final String authorization;
    private final HttpServer server;

    public TogglesService(Properties toggles, String authorization) throws IOException {
        this.toggles = toggles;
        this.authorization = authorization;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public String getAuthority() {
        return "127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        if (!authorization.equals(exchange.getRequestHeaders().getFirst("Authorization"))) {
            answer(exchange, 401, "Unauthorized: unknown client");
        } else if (!"/api/frontend/all".equals(exchange.getRequestURI().getPath())) {
            answer(exchange, 404, "Not found: " + exchange.getRequestURI().getPath());
        } else {
            answer(exchange, 200, computeToggles(queryParameters(exchange.getRequestURI().getRawQuery())));
        }
    }

    private String computeToggles(Map<String, String> parameters) {
        try {
            final JSONArray array = new JSONArray();
            for (String name : toggles.stringPropertyNames()) {
                final String rule = toggles.getProperty(name).trim();
                final int equals = rule.indexOf('=');
                final boolean enabled = (equals < 0) ? Boolean.parseBoolean(rule)
                        : rule.substring(equals + 1).equals(parameters.get(rule.substring(0, equals)));
                array.put(new JSONObject().put("name", name).put("enabled", enabled));
            }
            return new JSONObject().put("toggles", array).toString();
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private static Map<String, String> queryParameters(String rawQuery) {
        final Map<String, String> parameters = new HashMap<>();
        if (null != rawQuery) {
            for (String pair : rawQuery.split("&")) {
                final String[] parts = pair.split("=", 2);
                parameters.put(URLDecoder.decode(parts[0], StandardCharsets.UTF_8),
                        (parts.length > 1) ? URLDecoder.decode(parts[1], StandardCharsets.UTF_8) : "");
            }
        }
        return parameters;
    }

    private static void answer(HttpExchange exchange, int status, String body) throws IOException {
        final byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream stream = exchange.getResponseBody()) {
            stream.write(bytes);
        }
    }
}

// Stand-in for the tracking API server (the real one commands devices and can't be had here): a
// small HTTP server on 127.0.0.1 speaking the endpoints the SDK calls. It issues and checks
// tokens, keeps what devices send, and answers each device the command and config its operator
// set. Start it from code (tests, the example) or as a program: it prints its base URL.
package trackingapi;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.zip.GZIPInputStream;

public final class TrackingApiServer {
    private final HttpServer server;
    private final Map<String, String[]> tokens = new HashMap<>(); // token -> {key, deviceId}
    private final Set<String> trialEnded = new HashSet<>();
    private final Map<String, JsonObject> commands = new HashMap<>();
    private final Map<String, String> configs = new HashMap<>();
    private final Map<String, List<JsonObject>> deviceInfos = new HashMap<>();
    private final List<JsonObject> events = new ArrayList<>();
    private final Map<String, List<JsonObject>> customEvents = new HashMap<>();
    private final Map<String, int[]> failures = new HashMap<>(); // path prefix -> {status, calls left}
    private final Map<String, Integer> hits = new HashMap<>(); // path -> calls
    private long tokenLifetimeSeconds = 3600;
    private int authentications;

    public TrackingApiServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public static void main(String[] args) throws IOException {
        System.out.println("Tracking API stand-in listening on " + new TrackingApiServer().baseUrl());
    }

    /** Ends with "/", as the SDK's base URL must. */
    public String baseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    public void stop() {
        server.stop(0);
    }

    // ---- the operator's side ----

    public synchronized void setCommand(String deviceId, String tracking, String configUrl, String lastUpdatedAt) {
        JsonObject command = new JsonObject();
        if (tracking != null) command.addProperty("tracking", tracking);
        if (configUrl != null) command.addProperty("config", configUrl);
        if (lastUpdatedAt != null) command.addProperty("last_updated_at", lastUpdatedAt);
        commands.put(deviceId, command);
    }

    /** Serves a config document and returns its URL. */
    public synchronized String putConfig(String name, String json) {
        configs.put(name, json);
        return baseUrl() + "config/" + name;
    }

    public synchronized void endTrial(String publishableKey) {
        trialEnded.add(publishableKey);
    }

    /** Tokens issued from now on expire after this many seconds. */
    public synchronized void setTokenLifetimeSeconds(long seconds) {
        tokenLifetimeSeconds = seconds;
    }

    /** Every token issued so far is refused with 401 from now on. */
    public synchronized void revokeTokens() {
        tokens.clear();
    }

    /**
     * The next calls to a path starting with the prefix are answered with this status; status 0
     * drops the connection without an answer.
     */
    public synchronized void failNext(String pathPrefix, int status, int times) {
        failures.put(pathPrefix, new int[]{status, times});
    }

    /** How many calls reached the path. */
    public synchronized int hits(String path) {
        return hits.getOrDefault(path, 0);
    }

    public synchronized int authentications() {
        return authentications;
    }

    public synchronized List<JsonObject> events() {
        return new ArrayList<>(events);
    }

    public synchronized List<JsonObject> customEvents(String deviceId) {
        return new ArrayList<>(customEvents.getOrDefault(deviceId, new ArrayList<>()));
    }

    public synchronized List<JsonObject> deviceInfos(String deviceId) {
        return new ArrayList<>(deviceInfos.getOrDefault(deviceId, new ArrayList<>()));
    }

    // ---- the devices' side ----

    private synchronized void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String method = exchange.getRequestMethod();
        String override = exchange.getRequestHeaders().getFirst("X-HTTP-Method-Override");
        if (override != null) method = override;
        byte[] body = readBody(exchange);
        hits.merge(path, 1, Integer::sum);
        for (Map.Entry<String, int[]> failure : failures.entrySet()) {
            if (path.startsWith(failure.getKey()) && failure.getValue()[1]-- > 0) {
                if (failure.getValue()[0] == 0) {
                    exchange.close();
                } else {
                    respond(exchange, failure.getValue()[0], "{\"error\":\"operator failure\"}");
                }
                return;
            }
        }
        if (path.startsWith("/config/") && method.equals("GET")) {
            String config = configs.get(path.substring("/config/".length()));
            respond(exchange, config == null ? 404 : 200, config == null ? "{}" : config);
            return;
        }
        if (path.equals("/authenticate") && method.equals("POST")) {
            authenticate(exchange, body);
            return;
        }
        String[] caller = caller(exchange);
        if (caller == null) {
            respond(exchange, 401, "{\"error\":\"unauthorized\"}");
            return;
        }
        if (trialEnded.contains(caller[0])) {
            respond(exchange, 403, "{\"error\":\"trial ended\"}");
            return;
        }
        if (path.startsWith("/device-info/") && method.equals("PATCH")) {
            String deviceId = path.substring("/device-info/".length());
            deviceInfos.computeIfAbsent(deviceId, k -> new ArrayList<>()).add(parse(body).getAsJsonObject());
            respond(exchange, 204, ""); // an update answers with no content
        } else if (path.equals("/device-settings") && method.equals("GET")) {
            JsonObject command = commands.get(caller[1]);
            respond(exchange, 200, command == null ? "{}" : command.toString());
        } else if (path.equals("/events") && method.equals("POST")) {
            for (JsonElement event : parse(body).getAsJsonArray()) events.add(event.getAsJsonObject());
            respond(exchange, 200, "{}");
        } else if (path.startsWith("/custom-events/") && method.equals("POST")) {
            String deviceId = path.substring("/custom-events/".length());
            List<JsonObject> stored = customEvents.computeIfAbsent(deviceId, k -> new ArrayList<>());
            for (JsonElement geotag : parse(body).getAsJsonArray()) stored.add(geotag.getAsJsonObject());
            respond(exchange, 200, "{}");
        } else {
            respond(exchange, 404, "{\"error\":\"not found\"}");
        }
    }

    /** Basic auth with the publishable key as user and an empty password. */
    private void authenticate(HttpExchange exchange, byte[] body) throws IOException {
        String authorization = exchange.getRequestHeaders().getFirst("Authorization");
        String key = null;
        if (authorization != null && authorization.startsWith("Basic ")) {
            String credentials = new String(Base64.getDecoder().decode(authorization.substring(6)), StandardCharsets.UTF_8);
            if (credentials.endsWith(":") && credentials.length() > 1) key = credentials.substring(0, credentials.length() - 1);
        }
        JsonElement request = parse(body);
        if (key == null || !request.isJsonObject() || !request.getAsJsonObject().has("device_id")) {
            respond(exchange, 401, "{\"error\":\"unauthorized\"}");
            return;
        }
        if (trialEnded.contains(key)) {
            respond(exchange, 403, "{\"error\":\"trial ended\"}");
            return;
        }
        String deviceId = request.getAsJsonObject().get("device_id").getAsString();
        JsonObject payload = new JsonObject();
        payload.addProperty("sub", deviceId);
        payload.addProperty("exp", System.currentTimeMillis() / 1000 + tokenLifetimeSeconds);
        payload.addProperty("jti", UUID.randomUUID().toString());
        String token = encode("{\"alg\":\"none\",\"typ\":\"JWT\"}") + "." + encode(payload.toString()) + "." + encode(UUID.randomUUID().toString());
        tokens.put(token, new String[]{key, deviceId});
        authentications++;
        JsonObject answer = new JsonObject();
        answer.addProperty("access_token", token);
        respond(exchange, 200, answer.toString());
    }

    /** {key, deviceId} of a valid bearer token, or null. */
    private String[] caller(HttpExchange exchange) {
        String authorization = exchange.getRequestHeaders().getFirst("Authorization");
        if (authorization == null || !authorization.startsWith("Bearer ")) return null;
        String token = authorization.substring(7);
        String[] caller = tokens.get(token);
        if (caller == null) return null;
        JsonObject payload = JsonParser.parseString(new String(Base64.getUrlDecoder().decode(token.split("\\.")[1]), StandardCharsets.UTF_8)).getAsJsonObject();
        return payload.get("exp").getAsLong() * 1000 < System.currentTimeMillis() ? null : caller;
    }

    /** A JWT segment: base64url without padding. */
    private static String encode(String text) {
        return Base64.getUrlEncoder().withoutPadding().encodeToString(text.getBytes(StandardCharsets.UTF_8));
    }

    private static byte[] readBody(HttpExchange exchange) throws IOException {
        InputStream in = exchange.getRequestBody();
        if ("gzip".equalsIgnoreCase(exchange.getRequestHeaders().getFirst("Content-Encoding"))) {
            byte[] raw = in.readAllBytes();
            if (raw.length == 0) return raw;
            in = new GZIPInputStream(new java.io.ByteArrayInputStream(raw));
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        in.transferTo(out);
        return out.toByteArray();
    }

    private static JsonElement parse(byte[] body) {
        String text = new String(body, StandardCharsets.UTF_8).trim();
        return text.isEmpty() ? new JsonObject() : JsonParser.parseString(text);
    }

    private static void respond(HttpExchange exchange, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}

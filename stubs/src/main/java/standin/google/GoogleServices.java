// Stand-in for the Google services the mod calls: the OAuth token endpoint, Identity Toolkit
// sign-in, Cloud Firestore v1, the GA4 Measurement Protocol and Firebase Storage downloads. One
// HTTP server on loopback, data in memory, Storage objects read from a folder.
package standin.google;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.SecureRandom;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Pattern;

public class GoogleServices {
    private static final Pattern GA4_NAME = Pattern.compile("^[A-Za-z][A-Za-z0-9_]{0,39}$");

    private final HttpServer server;
    private final Path storageFolder;
    private final long tokenSeconds;
    /** Issued token → its expiry. */
    private final Map<String, Instant> tokens = new ConcurrentHashMap<>();
    private final Firestore firestore = new Firestore();
    private static final SecureRandom RANDOM = new SecureRandom();

    /** An answer: status, content type and body (null for no body). */
    record Reply(int status, String contentType, byte[] body) {
        static Reply json(int status, JsonElement json) {
            return new Reply(status, "application/json; charset=UTF-8", json.toString().getBytes(StandardCharsets.UTF_8));
        }
    }

    /** Usage: {@code <port> <storageFolder> [tokenSeconds]}; runs until the process ends. */
    public static void main(String[] args) throws IOException {
        if (args.length < 2) {
            System.err.println("usage: standin.google.GoogleServices <port> <storageFolder> [tokenSeconds]");
            System.exit(2);
        }
        start(Integer.parseInt(args[0]), Path.of(args[1]), args.length > 2 ? Long.parseLong(args[2]) : 3600);
    }

    /** Starts serving on 127.0.0.1:port (0 picks a free port). */
    public static GoogleServices start(int port, Path storageFolder, long tokenSeconds) throws IOException {
        return new GoogleServices(port, storageFolder, tokenSeconds);
    }

    private GoogleServices(int port, Path storageFolder, long tokenSeconds) throws IOException {
        this.storageFolder = storageFolder.toAbsolutePath().normalize();
        this.tokenSeconds = tokenSeconds;
        this.server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.start();
        log("listening on http://127.0.0.1:" + port() + " storage=" + this.storageFolder + " tokenSeconds=" + tokenSeconds);
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        Reply reply;
        try {
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            reply = route(exchange, body);
        } catch (RuntimeException e) {
            // Bad JSON, a missing member or a bad number in the request.
            reply = error(400, "INVALID_ARGUMENT", "Invalid request: " + e);
        }
        if (reply.body() == null) {
            exchange.sendResponseHeaders(reply.status(), -1);
        } else {
            exchange.getResponseHeaders().set("Content-Type", reply.contentType());
            exchange.sendResponseHeaders(reply.status(), reply.body().length);
            exchange.getResponseBody().write(reply.body());
        }
        exchange.close();
    }

    private Reply route(HttpExchange exchange, String body) throws IOException {
        String method = exchange.getRequestMethod();
        String path = exchange.getRequestURI().getRawPath();
        Map<String, List<String>> query = parseForm(exchange.getRequestURI().getRawQuery());
        if (method.equals("POST") && path.equals("/token")) {
            return token(parseForm(body));
        }
        if (method.equals("POST") && path.equals("/v1/accounts:signUp")) {
            // The request body and the key query parameter are ignored here, whereas Identity
            // Toolkit rejects a call that carries no valid API key.
            return signIn("signUp");
        }
        if (method.equals("POST") && path.equals("/v1/accounts:signInWithCustomToken")) {
            JsonObject request = body.isBlank() ? new JsonObject() : JsonParser.parseString(body).getAsJsonObject();
            String custom = request.has("token") ? request.get("token").getAsString() : "";
            if (custom.isEmpty()) {
                return error(400, "INVALID_ARGUMENT", "MISSING_CUSTOM_TOKEN");
            }
            // Only the presence of a custom token is checked; Identity Toolkit also verifies its
            // signature and claims and rejects a bad one.
            return signIn("signInWithCustomToken");
        }
        if (path.startsWith("/v1/projects/")) {
            return firestore(method, path, query, body, exchange.getRequestHeaders().getFirst("Authorization"));
        }
        if (method.equals("POST") && path.equals("/mp/collect")) {
            return ga4Collect(body);
        }
        if (method.equals("POST") && path.equals("/debug/mp/collect")) {
            return ga4Debug(query, body);
        }
        if (method.equals("GET") && path.startsWith("/v0/b/")) {
            return storage(path);
        }
        log(method + " " + path + " -> 404");
        return error(404, "NOT_FOUND", "No such endpoint: " + method + " " + path);
    }

    private Reply token(Map<String, List<String>> form) {
        if (!"urn:ietf:params:oauth:grant-type:jwt-bearer".equals(first(form, "grant_type"))) {
            log("token rejected: unsupported grant_type " + first(form, "grant_type"));
            return oauthError("unsupported_grant_type", "Invalid grant_type: " + first(form, "grant_type"));
        }
        JsonObject claims = jwtClaims(first(form, "assertion"));
        // Only the presence of iss, aud and exp is checked; Google's token endpoint also rejects
        // an assertion whose exp has passed or whose aud is not its token URL.
        if (claims == null || !claims.has("iss") || !claims.has("aud") || !claims.has("exp")) {
            log("token rejected: invalid assertion");
            return oauthError("invalid_grant", "Invalid JWT: expected an RS256 JWT with iss, aud and exp");
        }
        JsonObject answer = new JsonObject();
        answer.addProperty("access_token", issueToken());
        answer.addProperty("expires_in", tokenSeconds);
        answer.addProperty("token_type", "Bearer");
        log("token issued to " + claims.get("iss").getAsString() + " expires_in=" + tokenSeconds);
        return Reply.json(200, answer);
    }

    private Reply signIn(String action) {
        String localId = randomText(28);
        JsonObject answer = new JsonObject();
        // The idToken is opaque random text, not a signed JWT as Firebase issues, and unlike the
        // real answer no refreshToken is returned, so a client can only sign in again once the
        // token expires.
        answer.addProperty("idToken", issueToken());
        answer.addProperty("expiresIn", String.valueOf(tokenSeconds));
        answer.addProperty("localId", localId);
        log("sign-in " + action + " localId=" + localId + " expiresIn=" + tokenSeconds);
        return Reply.json(200, answer);
    }

    private Reply firestore(String method, String rawPath, Map<String, List<String>> query, String body,
                            String authorization) {
        // "", "v1", "projects", p, "databases", db, "documents...", ...
        List<String> segments = new ArrayList<>();
        for (String s : rawPath.split("/", -1)) {
            segments.add(decodePath(s));
        }
        String logged = String.join("/", segments.subList(Math.min(segments.size(), 6), segments.size()));
        Reply reply;
        if (!authorized(authorization)) {
            reply = error(401, "UNAUTHENTICATED", "Request had invalid authentication credentials. "
                    + "Expected OAuth 2 access token, login cookie or other valid authentication credential.");
        } else if (segments.size() < 7 || !segments.get(4).equals("databases")) {
            reply = error(404, "NOT_FOUND", "No such resource: " + rawPath);
        } else {
            List<String> rel = new ArrayList<>(segments.subList(6, segments.size()));
            String action = null;
            String last = rel.get(rel.size() - 1);
            for (String a : new String[] {"commit", "runQuery"}) {
                if (last.endsWith(":" + a)) {
                    action = a;
                    rel.set(rel.size() - 1, last.substring(0, last.length() - a.length() - 1));
                }
            }
            if (!rel.get(0).equals("documents")) {
                reply = error(404, "NOT_FOUND", "No such resource: " + rawPath);
            } else {
                String root = "projects/" + segments.get(3) + "/databases/" + segments.get(5) + "/documents";
                reply = firestore.handle(method, root, rel.subList(1, rel.size()), action, query, body);
            }
        }
        log("firestore " + method + " " + logged + " -> " + reply.status());
        return reply;
    }

    private Reply ga4Collect(String body) {
        try {
            JsonObject payload = JsonParser.parseString(body).getAsJsonObject();
            String client = payload.has("client_id") ? payload.get("client_id").getAsString() : "null";
            if (payload.has("events")) {
                for (JsonElement e : payload.getAsJsonArray("events")) {
                    JsonObject event = e.getAsJsonObject();
                    log("GA4 event " + (event.has("name") ? event.get("name").getAsString() : "null")
                            + " client=" + client + " params=" + (event.has("params") ? event.get("params") : "{}"));
                }
            }
        } catch (RuntimeException e) {
            // GA4 answers 2xx even for a payload it drops.
            log("GA4 payload dropped: " + e.getMessage());
        }
        return new Reply(204, null, null);
    }

    private Reply ga4Debug(Map<String, List<String>> query, String body) {
        JsonArray messages = new JsonArray();
        for (String param : new String[] {"measurement_id", "api_secret"}) {
            if (first(query, param) == null || first(query, param).isEmpty()) {
                messages.add(validation(param, "Query parameter " + param + " is required.", "VALUE_REQUIRED"));
            }
        }
        JsonObject payload = null;
        try {
            payload = JsonParser.parseString(body).getAsJsonObject();
        } catch (RuntimeException e) {
            messages.add(validation("", "Unable to parse Measurement Protocol JSON payload.", "VALUE_INVALID"));
        }
        if (payload != null) {
            if (!payload.has("client_id") || payload.get("client_id").getAsString().isEmpty()) {
                messages.add(validation("client_id", "client_id is required.", "VALUE_REQUIRED"));
            }
            JsonArray events = payload.has("events") ? payload.getAsJsonArray("events") : new JsonArray();
            if (events.isEmpty()) {
                messages.add(validation("events", "At least one event is required.", "VALUE_REQUIRED"));
            }
            for (int i = 0; i < events.size(); i++) {
                JsonObject event = events.get(i).getAsJsonObject();
                String name = event.has("name") ? event.get("name").getAsString() : "";
                // Only the name pattern, the 25-parameter limit and the parameter-name pattern are
                // checked; the real debug endpoint also flags reserved event and parameter names
                // and values that are too long.
                if (!GA4_NAME.matcher(name).matches()) {
                    messages.add(validation("events[" + i + "].name", "Event at index: [" + i + "] has invalid name ["
                            + name + "]. Names must start with a letter and hold at most 40 letters, digits or"
                            + " underscores.", name.isEmpty() ? "VALUE_REQUIRED" : "NAME_INVALID"));
                }
                JsonObject params = event.has("params") ? event.getAsJsonObject("params") : new JsonObject();
                if (params.size() > 25) {
                    messages.add(validation("events[" + i + "].params", "Event at index: [" + i + "] has "
                            + params.size() + " params; at most 25 are allowed.", "VALUE_INVALID"));
                }
                for (String param : params.keySet()) {
                    if (!GA4_NAME.matcher(param).matches()) {
                        messages.add(validation("events[" + i + "].params." + param, "Event at index: [" + i
                                + "] has invalid param [" + param + "].", "NAME_INVALID"));
                    }
                }
            }
        }
        JsonObject answer = new JsonObject();
        answer.add("validationMessages", messages);
        log("GA4 debug validationMessages=" + messages.size());
        return Reply.json(200, answer);
    }

    private Reply storage(String rawPath) throws IOException {
        // "", "v0", "b", bucket, "o", object (its slashes may come encoded or not)
        String[] parts = rawPath.split("/", 6);
        // The bucket and any query such as alt=media are ignored and the file bytes always come
        // back, while Firebase Storage answers with JSON metadata unless alt=media is given.
        String object = parts.length == 6 && parts[4].equals("o") ? decodePath(parts[5]) : "";
        Path file = storageFolder.resolve(object).normalize();
        Reply reply;
        if (object.isEmpty() || !file.startsWith(storageFolder) || !Files.isRegularFile(file)) {
            JsonObject error = new JsonObject();
            error.addProperty("code", 404);
            error.addProperty("message", "Not Found.");
            JsonObject answer = new JsonObject();
            answer.add("error", error);
            reply = Reply.json(404, answer);
        } else {
            String type = URLConnection.guessContentTypeFromName(file.getFileName().toString());
            reply = new Reply(200, type != null ? type : "application/octet-stream", Files.readAllBytes(file));
        }
        log("storage GET " + (parts.length > 3 ? parts[3] : "") + "/" + object + " -> " + reply.status());
        return reply;
    }

    private boolean authorized(String authorization) {
        if (authorization == null || !authorization.startsWith("Bearer ")) {
            return false;
        }
        Instant expiry = tokens.get(authorization.substring("Bearer ".length()).trim());
        return expiry != null && Instant.now().isBefore(expiry);
    }

    private String issueToken() {
        byte[] bytes = new byte[32];
        RANDOM.nextBytes(bytes);
        String token = Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
        tokens.put(token, Instant.now().plusSeconds(tokenSeconds));
        return token;
    }

    /**
     * The claims of a JWT of three parts whose header says RS256, or null if it is not one. The
     * signature is not checked.
     */
    private static JsonObject jwtClaims(String jwt) {
        try {
            String[] parts = jwt.split("\\.", -1);
            if (parts.length != 3 || parts[2].isEmpty()) {
                return null;
            }
            Base64.Decoder decoder = Base64.getUrlDecoder();
            JsonObject header = JsonParser.parseString(new String(decoder.decode(parts[0]), StandardCharsets.UTF_8)).getAsJsonObject();
            if (!(header.has("alg") && header.get("alg").getAsString().equals("RS256"))) {
                return null;
            }
            return JsonParser.parseString(new String(decoder.decode(parts[1]), StandardCharsets.UTF_8)).getAsJsonObject();
        } catch (RuntimeException e) {
            return null;
        }
    }

    static Reply error(int code, String status, String message) {
        JsonObject error = new JsonObject();
        error.addProperty("code", code);
        error.addProperty("message", message);
        error.addProperty("status", status);
        JsonObject answer = new JsonObject();
        answer.add("error", error);
        return Reply.json(code, answer);
    }

    private static Reply oauthError(String error, String description) {
        JsonObject answer = new JsonObject();
        answer.addProperty("error", error);
        answer.addProperty("error_description", description);
        return Reply.json(400, answer);
    }

    private static JsonObject validation(String fieldPath, String description, String code) {
        JsonObject message = new JsonObject();
        message.addProperty("fieldPath", fieldPath);
        message.addProperty("description", description);
        message.addProperty("validationCode", code);
        return message;
    }

    /** Parses a query string or form body; null gives an empty map. */
    private static Map<String, List<String>> parseForm(String text) {
        Map<String, List<String>> map = new HashMap<>();
        if (text == null || text.isEmpty()) {
            return map;
        }
        for (String pair : text.split("&")) {
            String[] kv = pair.split("=", 2);
            map.computeIfAbsent(URLDecoder.decode(kv[0], StandardCharsets.UTF_8), k -> new ArrayList<>())
                    .add(kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
        }
        return map;
    }

    private static String first(Map<String, List<String>> map, String key) {
        List<String> values = map.get(key);
        return values == null || values.isEmpty() ? null : values.get(0);
    }

    /** Percent-decodes a path segment; unlike a form, "+" stays "+". */
    private static String decodePath(String s) {
        return URLDecoder.decode(s.replace("+", "%2B"), StandardCharsets.UTF_8);
    }

    static String randomText(int length) {
        String chars = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < length; i++) {
            text.append(chars.charAt(RANDOM.nextInt(chars.length())));
        }
        return text.toString();
    }

    private static void log(String line) {
        System.out.println("[google] " + line);
    }
}

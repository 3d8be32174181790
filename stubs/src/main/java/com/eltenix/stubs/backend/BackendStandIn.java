// Stand-in for the analytics backend (the HTTP API under /v2 that BackendRepository calls).
// Written from the library's requests only: it decodes what the library sends and answers in the
// shapes JsonParser reads. Started on 127.0.0.1; the library reaches it only through its proxy-URL
// setting (AnalyticsProxy.setProxyUrl, read as API.TEST_PROXY_URL).
package com.eltenix.stubs.backend;

import com.github.luben.zstd.ZstdInputStream;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Endpoints (all POST, query parameter appId): analytics/config, analytics/identification,
 * analytics/report, remoteconfig/experiments, remoteconfig/offer, verify/payment.
 * Settings: config.json and experiments.json, each keyed by appId, read from a directory given on
 * the command line or else from the copies in stubs/src/main/resources/backend.
 * Usage: BackendStandIn PORT [SETTINGS_DIR]  (PORT 0 takes a free port).
 */
public class BackendStandIn {
    private static final String[] ENCODED_HEADERS = {"DeviceId", "PreviousDeviceId", "UserId", "PreviousUserId"};

    private final JsonObject configs;
    private final JsonObject experiments;
    private final PrintStream out;
    private final Gson gson = new GsonBuilder().disableHtmlEscaping().create();
    private HttpServer server;

    /** Backend ids per appId + device id, and cross-platform ids per appId + user id. */
    private final Map<String, long[]> deviceIds = new ConcurrentHashMap<>();
    private final Map<String, Long> crossPlatformIds = new ConcurrentHashMap<>();
    private final AtomicLong nextId = new AtomicLong(1000);
    /** Group given to a device per appId + device id + experiment id. */
    private final Map<String, String> groups = new ConcurrentHashMap<>();
    /** Every decoded report body, in arrival order. */
    private final List<JsonObject> reports = Collections.synchronizedList(new ArrayList<>());
    /** Path of every request that reached an endpoint, in arrival order. */
    private final List<String> calls = Collections.synchronizedList(new ArrayList<>());

    public BackendStandIn(File settingsDir, PrintStream out) throws IOException {
        this.configs = readSettings(settingsDir, "config.json");
        this.experiments = readSettings(settingsDir, "experiments.json");
        this.out = out;
    }

    private static JsonObject readSettings(File dir, String name) throws IOException {
        String text;
        if (dir != null) {
            text = new String(Files.readAllBytes(new File(dir, name).toPath()), StandardCharsets.UTF_8);
        } else {
            try (InputStream in = BackendStandIn.class.getResourceAsStream("/backend/" + name)) {
                if (in == null) throw new IOException("Missing settings resource /backend/" + name);
                text = new String(in.readAllBytes(), StandardCharsets.UTF_8);
            }
        }
        return JsonParser.parseString(text).getAsJsonObject();
    }

    /** Starts on 127.0.0.1 and returns the port taken. */
    public int start(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.start();
        return server.getAddress().getPort();
    }

    public void stop() {
        if (server != null) server.stop(0);
        server = null;
    }

    public List<JsonObject> getReports() {
        synchronized (reports) {
            return new ArrayList<>(reports);
        }
    }

    public List<String> getCalls() {
        synchronized (calls) {
            return new ArrayList<>(calls);
        }
    }

    /** What a request carries once decoded. */
    private static final class Call {
        String appId;
        String contentType;
        Map<String, String> ids = new HashMap<>();
        JsonObject body;
    }

    private static final class HttpError extends Exception {
        final int code;

        HttpError(int code, String message) {
            super(message);
            this.code = code;
        }
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath();
            calls.add(path);
            Call call = decode(exchange);
            JsonObject answer;
            switch (path) {
                case "/v2/analytics/config": answer = config(call); break;
                case "/v2/analytics/identification": answer = identification(call); break;
                case "/v2/analytics/report": answer = report(call); break;
                case "/v2/remoteconfig/experiments": answer = experiments(call); break;
                case "/v2/remoteconfig/offer": answer = offer(call); break;
                case "/v2/verify/payment": answer = verify(call); break;
                default: throw new HttpError(404, "Unknown path " + path);
            }
            send(exchange, 200, gson.toJson(answer));
        } catch (HttpError e) {
            out.println("[backend] " + exchange.getRequestURI() + " -> " + e.code + " " + e.getMessage());
            send(exchange, e.code, e.getMessage());
        } catch (RuntimeException e) {
            out.println("[backend] " + exchange.getRequestURI() + " -> 500 " + e);
            send(exchange, 500, String.valueOf(e.getMessage()));
        }
    }

    private static void send(HttpExchange exchange, int code, String text) throws IOException {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", code == 200 ? "application/json" : "text/plain");
        exchange.sendResponseHeaders(code, bytes.length);
        try (OutputStream os = exchange.getResponseBody()) {
            os.write(bytes);
        }
    }

    /**
     * The appId must be one of the settings; the body is zstd or plain JSON per Content-type, and
     * the string ids are Base64 when X-Id-Encoding says so.
     */
    private Call decode(HttpExchange exchange) throws IOException, HttpError {
        Call call = new Call();
        call.appId = queryParam(exchange.getRequestURI().getRawQuery(), "appId");
        if (call.appId == null || !configs.has(call.appId)) throw new HttpError(404, "Unknown appId " + call.appId);

        byte[] raw = exchange.getRequestBody().readAllBytes();
        String type = String.valueOf(exchange.getRequestHeaders().getFirst("Content-type"));
        call.contentType = type;
        String text;
        try {
            if (type.startsWith("application/zstd")) {
                try (ZstdInputStream in = new ZstdInputStream(new ByteArrayInputStream(raw))) {
                    text = new String(in.readAllBytes(), StandardCharsets.UTF_8);
                }
            } else if (type.startsWith("application/json")) {
                text = new String(raw, StandardCharsets.UTF_8);
            } else {
                throw new HttpError(415, "Unsupported Content-type " + type);
            }
            call.body = JsonParser.parseString(text).getAsJsonObject();
        } catch (IOException | RuntimeException e) {
            throw new HttpError(400, "Body does not decode: " + e.getMessage());
        }

        boolean base64 = "base64".equals(exchange.getRequestHeaders().getFirst("X-Id-Encoding"));
        for (String name : ENCODED_HEADERS) {
            String value = exchange.getRequestHeaders().getFirst(name);
            if (value == null) continue;
            try {
                call.ids.put(name, base64 ? new String(Base64.getDecoder().decode(value), StandardCharsets.UTF_8) : value);
            } catch (IllegalArgumentException e) {
                throw new HttpError(400, "Header " + name + " is not Base64");
            }
        }
        if (!call.ids.containsKey("DeviceId")) throw new HttpError(400, "DeviceId header missing");
        return call;
    }

    private static String queryParam(String query, String key) {
        if (query == null) return null;
        for (String pair : query.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0 && pair.substring(0, eq).equals(key)) {
                return URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8);
            }
        }
        return null;
    }

    /** The settings of the appId, stamped with the server's time. */
    private JsonObject config(Call call) {
        JsonObject answer = configs.getAsJsonObject(call.appId).deepCopy();
        answer.addProperty("serverTime", System.currentTimeMillis());
        out.println("[backend] config for " + call.appId + " device " + call.ids.get("DeviceId") + " (" + call.contentType + ")");
        return answer;
    }

    /**
     * The device keeps the backend id it was first given; the user (or, without one, the device)
     * keeps its cross-platform id. The time of the first identification is sent as both the id
     * timestamp and the creation time.
     */
    private JsonObject identification(Call call) {
        String device = call.appId + "/" + call.ids.get("DeviceId");
        boolean isNew = !deviceIds.containsKey(device);
        long[] idAndTime = deviceIds.computeIfAbsent(device,
                k -> new long[]{nextId.incrementAndGet(), System.currentTimeMillis()});
        String user = call.appId + "/" + call.ids.getOrDefault("UserId", call.ids.get("DeviceId"));
        long crossPlatform = crossPlatformIds.computeIfAbsent(user, k -> nextId.incrementAndGet());

        JsonObject answer = new JsonObject();
        answer.addProperty("eltenixId", idAndTime[0]);
        answer.addProperty("crossPlatformEltenixId", crossPlatform);
        answer.addProperty("eltenixIdTimestamp", idAndTime[1]);
        answer.addProperty("created", idAndTime[1]);
        answer.addProperty("isNewUser", isNew);
        out.println("[backend] identification " + device + " attempt " + call.body.get("attempt")
                + " -> eltenixId " + idAndTime[0] + " crossPlatformEltenixId " + crossPlatform);
        return answer;
    }

    /** Keeps the report and prints one line per event in it. */
    private JsonObject report(Call call) throws HttpError {
        if (!call.body.has("reports") || !call.body.get("reports").isJsonArray()) {
            throw new HttpError(400, "No reports in body");
        }
        reports.add(call.body);
        for (JsonElement report : call.body.getAsJsonArray("reports")) {
            JsonArray packages = report.getAsJsonObject().getAsJsonArray("packages");
            if (packages == null) continue;
            for (JsonElement pack : packages) {
                JsonArray events = pack.getAsJsonObject().getAsJsonArray("events");
                if (events == null) continue;
                for (JsonElement event : events) {
                    out.println("[backend] report " + call.appId + " device " + call.ids.get("DeviceId")
                            + ": " + describe(event));
                }
            }
        }
        return new JsonObject();
    }

    /** The event's code, then its plain fields other than the time stamps and session. */
    private static String describe(JsonElement element) {
        if (!element.isJsonObject()) return element.toString();
        JsonObject event = element.getAsJsonObject();
        StringBuilder line = new StringBuilder(event.has("code") ? event.get("code").getAsString() : "?");
        for (Map.Entry<String, JsonElement> field : event.entrySet()) {
            String key = field.getKey();
            if (key.equals("code") || key.equals("timestamp") || key.equals("sessionId")) continue;
            if (field.getValue().isJsonPrimitive()) line.append(' ').append(key).append('=').append(field.getValue().getAsString());
            else line.append(' ').append(key).append('=').append(field.getValue());
        }
        return line.toString();
    }

    /**
     * The experiments of the appId. The country of the user properties is taken from the locale of
     * the user card ("en_US" gives "US").
     */
    private JsonObject experiments(Call call) {
        JsonObject defined = experiments.has(call.appId) ? experiments.getAsJsonObject(call.appId) : new JsonObject();
        JsonObject answer = new JsonObject();
        answer.addProperty("version", defined.has("version") ? defined.get("version").getAsLong() : 0);
        answer.add("experiments", defined.has("experiments") ? defined.get("experiments").deepCopy() : new JsonArray());
        JsonObject userProperties = new JsonObject();
        JsonObject card = call.body.getAsJsonObject("userCard");
        String locale = card != null && card.has("locale") ? card.get("locale").getAsString() : "";
        String[] parts = locale.split("[_-]");
        if (parts.length > 1 && !parts[1].isEmpty()) userProperties.addProperty("country", parts[1].toUpperCase());
        answer.add("userProperties", userProperties);
        out.println("[backend] experiments for " + call.appId + ": " + answer.getAsJsonArray("experiments").size());
        return answer;
    }

    /**
     * Puts the device into one group of the first suitable experiment the appId defines. The group
     * comes from the device id and is remembered, so the device keeps it. No defined experiment
     * among the suitable ones gives an empty list (a refused offer).
     */
    private JsonObject offer(Call call) {
        JsonArray involved = new JsonArray();
        JsonArray suitable = call.body.has("suitableExperiments") ? call.body.getAsJsonArray("suitableExperiments") : new JsonArray();
        for (JsonElement id : suitable) {
            JsonObject experiment = findExperiment(call.appId, id.getAsLong());
            if (experiment == null) continue;
            List<String> names = new ArrayList<>(groupNames(experiment));
            if (names.isEmpty()) continue;
            String key = call.appId + "/" + call.ids.get("DeviceId") + "/" + id.getAsLong();
            String group = groups.computeIfAbsent(key, k ->
                    names.get(Math.floorMod(call.ids.get("DeviceId").hashCode(), names.size())));
            JsonObject item = new JsonObject();
            item.addProperty("id", id.getAsLong());
            item.addProperty("group", group);
            involved.add(item);
            out.println("[backend] offer " + key + " -> group " + group);
            break;
        }
        JsonObject answer = new JsonObject();
        answer.add("experiments", involved);
        return answer;
    }

    private JsonObject findExperiment(String appId, long id) {
        if (!experiments.has(appId)) return null;
        JsonArray list = experiments.getAsJsonObject(appId).getAsJsonArray("experiments");
        if (list == null) return null;
        for (JsonElement element : list) {
            JsonObject experiment = element.getAsJsonObject();
            if (experiment.get("experimentId").getAsLong() == id) return experiment;
        }
        return null;
    }

    /** Group names of an experiment: the keys of its parameters' values, in sorted order. */
    private static TreeSet<String> groupNames(JsonObject experiment) {
        TreeSet<String> names = new TreeSet<>();
        JsonArray parameters = experiment.getAsJsonArray("parameters");
        if (parameters == null) return names;
        for (JsonElement parameter : parameters) {
            JsonObject values = parameter.getAsJsonObject().getAsJsonObject("values");
            if (values != null) names.addAll(values.keySet());
        }
        return names;
    }

    /**
     * Checks "sig" (Base64) over the UTF-8 text of "receipt" with SHA1withRSA and the Base64 X.509
     * public key in "key". Status 0 is valid, 1 not valid.
     */
    private JsonObject verify(Call call) throws HttpError {
        if (!call.body.has("receipt") || !call.body.has("sig") || !call.body.has("key")) {
            throw new HttpError(400, "receipt, sig and key are required");
        }
        String receipt = call.body.get("receipt").getAsString();
        boolean valid;
        String result;
        try {
            PublicKey key = KeyFactory.getInstance("RSA").generatePublic(
                    new X509EncodedKeySpec(Base64.getDecoder().decode(call.body.get("key").getAsString())));
            Signature signature = Signature.getInstance("SHA1withRSA");
            signature.initVerify(key);
            signature.update(receipt.getBytes(StandardCharsets.UTF_8));
            valid = signature.verify(Base64.getDecoder().decode(call.body.get("sig").getAsString()));
            result = valid ? "Signature matches" : "Signature does not match";
        } catch (Exception e) {
            valid = false;
            result = "Signature can't be checked: " + e.getMessage();
        }
        JsonObject answer = new JsonObject();
        answer.addProperty("status", valid ? 0 : 1);
        answer.addProperty("verificationResult", result);
        out.println("[backend] verify/payment " + call.appId + " device " + call.ids.get("DeviceId") + " -> " + result);
        return answer;
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 0;
        File dir = args.length > 1 ? new File(args[1]) : null;
        BackendStandIn standIn = new BackendStandIn(dir, System.out);
        int taken = standIn.start(port);
        System.out.println("[backend] stand-in listening on http://127.0.0.1:" + taken);
    }
}

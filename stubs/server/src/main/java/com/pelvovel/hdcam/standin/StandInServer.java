/*
 * Stands in for the app's backend and its asset storage: a small HTTP server on 127.0.0.1 that
 * answers every request the app makes, from its own data in resources/standin (backend.json, and
 * storage objects by key). The API lives under /app (the manifest's host setting), the storage
 * under /storage (the manifest's storage setting).
 */
package com.pelvovel.hdcam.standin;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonParseException;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * Start with {@code StandInServer.start(port)}, stop with {@link #stop()}; {@link #main} runs it
 * from the command line (optional argument: the port, 8731 by default).
 */
public final class StandInServer {

    public static final int DEFAULT_PORT = 8731;

    /** The date format of the app's JSON (sdk.util.JsonUtil). */
    private static final String DATE_FORMAT = "yyyy-MM-dd'T'HH:mm:ss.SSSZ";
    private static final String API = "/app";
    private static final String STORAGE = "/storage/";
    private static final String PUBLIC_PREFIX = "public/";
    /** How far a venue with no radius of its own is shown, and how near a venue gives its address. */
    private static final double DEFAULT_RADIUS_KM = 5;
    private static final double ADDRESS_RADIUS_KM = 1;
    private static final int MAX_SUGGESTIONS = 10;
    private static final Pattern BLOB_PATH = Pattern.compile("/gc/sys/objblob/frame/(\\d+)/(tb_props|bi|sticker)");

    private final HttpServer server;
    private final ExecutorService executor = Executors.newCachedThreadPool();
    private final Gson gson = new GsonBuilder().setDateFormat(DATE_FORMAT).create();
    private final Data data;

    private final Map<String, Session> sessions = new ConcurrentHashMap<>();
    /** Registered devices by hardware id, so a device registering again keeps its ids. */
    private final Map<String, Session> devices = new ConcurrentHashMap<>();
    /**
     * Uploaded objects are held only in this map, so they are gone once the process ends, and
     * getObject serves them ahead of the shipped file under the same key; the storage this stands
     * in for keeps an upload after a restart.
     */
    private final Map<String, byte[]> uploads = new ConcurrentHashMap<>();
    private final AtomicInteger nextId = new AtomicInteger(1000);

    // ---- the data files' model (backend.json) ----

    private static class Data {
        List<App> apps;
        List<ConfigItem> config;
        List<City> cities;
        List<Poi> pois;
        List<GlobalFrame> globalFrames;
        List<Suggestion> suggestions;
    }

    private static class App {
        String apikey;
        String secret;
        int appId;
        String latestVersion;
        String minimumVersion;
    }

    private static class ConfigItem {
        String client;
        String paramType;
        String paramCode;
        String paramValue;
    }

    private static class Campaign {
        int campaign_id;
        String name;
        Date startDate;
        Date endDate;

        boolean isActiveAt(Date when) {
            return (startDate == null || !when.before(startDate)) && (endDate == null || when.before(endDate));
        }
    }

    private static class Frame {
        int frame_id;
        String name;
        String frame_hint;
        String frame_content_type;
        int movable;
        Date lastModified;
        int objid;

        String blobDir() {
            return Integer.toString(objid / 500);
        }
    }

    /** A venue (venueId), a city-wide or special entry, or the AR entry; no lat/lng: everywhere. */
    private static class Poi {
        String venueId;
        String name;
        String address;
        String category;
        Double lat;
        Double lng;
        double radiusKm;
        int retailerId;
        Campaign campaign;
        List<Frame> frames;
    }

    private static class City extends Poi {
        String state;
        String country;
    }

    private static class GlobalFrame {
        int retailerId;
        Campaign campaign;
        Frame frame;
    }

    private static class Suggestion {
        String suggestion;
        int score;
    }

    // ---- request bodies (the app's request classes serialized) ----

    private static class Signed {
        String apikey;
        String nonce;
        long timestamp;
    }

    private static class RegisterBody extends Signed {
        String hwId;
        String app_ver;
    }

    private static class SessionBody extends Signed {
        String sessionId;
        Double lat;
        Double lng;
        Date date;
    }

    private static class Session {
        int userId;
        int deviceId;
        String appVersion;
        App app;
    }

    /** An answer that ends a request early with an HTTP status and an envelope code. */
    private static class Failure extends Exception {
        final int status;

        Failure(int status, String message) {
            super(message);
            this.status = status;
        }
    }

    private StandInServer(int port) throws IOException {
        try (InputStream in = resource("backend.json")) {
            data = gson.fromJson(new InputStreamReader(in, StandardCharsets.UTF_8), Data.class);
        }
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext(API, this::handleApi);
        server.createContext(STORAGE, this::handleStorage);
        server.setExecutor(executor);
        server.start();
    }

    public static StandInServer start(int port) throws IOException {
        return new StandInServer(port);
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT;
        start(port);
        System.out.println("Stand-in backend on http://127.0.0.1:" + port + API + ", storage on /storage");
    }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    /** A stored object by key: what was uploaded, else the shipped file; null if neither. */
    public byte[] getObject(String key) throws IOException {
        byte[] uploaded = uploads.get(key);
        if (uploaded != null) {
            return uploaded;
        }
        try (InputStream in = resource("storage/" + key)) {
            return in == null ? null : in.readAllBytes();
        }
    }

    private static InputStream resource(String name) {
        return StandInServer.class.getResourceAsStream("/standin/" + name);
    }

    // ---- API ----

    private void handleApi(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath().substring(API.length());
        String method = exchange.getRequestMethod();
        Map<String, String> query = parseQuery(exchange.getRequestURI().getRawQuery());
        try {
            Matcher blob = BLOB_PATH.matcher(path);
            if (method.equals("GET") && blob.matches()) {
                serveFrameBlob(exchange, Integer.parseInt(blob.group(1)), blob.group(2));
            } else if (method.equals("GET") && path.equals("/app/config/list")) {
                configList(exchange, query);
            } else if (method.equals("POST") && path.equals("/user/register")) {
                register(exchange);
            } else if (method.equals("POST") && path.equals("/user/token/refresh")) {
                refreshToken(exchange);
            } else if (method.equals("POST") && path.equals("/v4/checkin/list")) {
                checkinList(exchange, false);
            } else if (method.equals("POST") && path.equals("/timetravel/checkin/list")) {
                checkinList(exchange, true);
            } else if (method.equals("GET") && path.equals("/google/geocode/reverse")) {
                reverseGeocode(exchange, query);
            } else if (method.equals("GET") && path.equals("/aws/cloudsearch/query")) {
                searchQuery(exchange, query);
            } else if (method.equals("GET") && path.equals("/aws/cloudsearch/suggest")) {
                searchSuggest(exchange, query);
            } else {
                throw new Failure(404, "No such endpoint: " + method + " " + path);
            }
        } catch (Failure failure) {
            sendEnvelope(exchange, failure.status, Integer.toString(failure.status), failure.getMessage(), null, null, null);
        } catch (RuntimeException e) {
            sendEnvelope(exchange, 500, "500", String.valueOf(e), null, null, null);
        }
    }

    private void configList(HttpExchange exchange, Map<String, String> query) throws IOException, Failure {
        app(query.get("apikey"));
        String client = query.get("client");
        if (client == null) {
            throw new Failure(400, "client is required");
        }
        List<ConfigItem> items = new ArrayList<>();
        for (ConfigItem item : data.config) {
            if (item.client == null || item.client.equals(client)) {
                ConfigItem copy = new ConfigItem();
                copy.paramType = item.paramType;
                copy.paramCode = item.paramCode;
                copy.paramValue = item.paramValue;
                items.add(copy);
            }
        }
        sendEnvelope(exchange, 200, "200", "", null, items, null);
    }

    private void register(HttpExchange exchange) throws IOException, Failure {
        String signature = exchange.getRequestHeaders().getFirst("signature");
        RegisterBody body = readBody(exchange, RegisterBody.class);
        App app = verifySignature(body, signature);

        Session device = body.hwId != null ? devices.get(body.hwId) : null;
        boolean firstTime = device == null;
        if (firstTime) {
            device = new Session();
            device.userId = nextId.incrementAndGet();
            device.deviceId = nextId.incrementAndGet();
            if (body.hwId != null) {
                devices.put(body.hwId, device);
            }
        }
        device.app = app;
        device.appVersion = body.app_ver;
        String sessionId = newSession(device);

        Map<String, Object> result = new LinkedHashMap<>();
        result.put("userId", device.userId);
        result.put("deviceId", device.deviceId);
        result.put("appId", app.appId);
        result.put("sessionId", sessionId);
        result.put("firstTime", firstTime);
        sendEnvelope(exchange, 200, "200", "", result, null, device);
    }

    private void refreshToken(HttpExchange exchange) throws IOException, Failure {
        String signature = exchange.getRequestHeaders().getFirst("signature");
        SessionBody body = readBody(exchange, SessionBody.class);
        verifySignature(body, signature);
        Session session = session(body.sessionId);
        // The old session ends with the refresh.
        sessions.remove(body.sessionId);
        Map<String, Object> result = new LinkedHashMap<>();
        result.put("sessionId", newSession(session));
        sendEnvelope(exchange, 200, "200", "", result, null, session);
    }

    /**
     * Points of interest whose campaign runs at the asked time (now, or the time travel date),
     * nearest first, and the global frames of that time. Without coordinates only the entries
     * that need no location are given.
     */
    private void checkinList(HttpExchange exchange, boolean timeTravel) throws IOException, Failure {
        String signature = exchange.getRequestHeaders().getFirst("signature");
        SessionBody body = readBody(exchange, SessionBody.class);
        verifySignature(body, signature);
        Session session = session(body.sessionId);
        if (timeTravel && body.date == null) {
            throw new Failure(400, "date is required");
        }
        Date when = timeTravel ? body.date : new Date();
        boolean located = body.lat != null && body.lng != null;

        City city = located ? cityAt(body.lat, body.lng) : null;
        List<Map<String, Object>> entries = new ArrayList<>();
        List<Poi> candidates = new ArrayList<>(data.pois);
        if (city != null) {
            candidates.add(city);
        }
        for (Poi poi : candidates) {
            if (!poi.campaign.isActiveAt(when)) {
                continue;
            }
            double distanceKm = 0;
            if (poi.lat != null) {
                if (!located) {
                    continue;
                }
                distanceKm = distanceKm(body.lat, body.lng, poi.lat, poi.lng);
                if (distanceKm > radiusKm(poi)) {
                    continue;
                }
            }
            entries.add(checkinFrame(exchange, poi, (int) Math.round(distanceKm * 1000)));
        }
        entries.sort(Comparator.comparingInt(entry -> (Integer) entry.get("distance")));

        List<Map<String, Object>> globals = new ArrayList<>();
        for (GlobalFrame global : data.globalFrames) {
            if (global.campaign.isActiveAt(when)) {
                Map<String, Object> frame = frame(global.frame);
                frame.put("campaignDetails", Map.of(
                        "retailerId", global.retailerId,
                        "campaignInfo", Map.of("campaign", global.campaign)));
                globals.add(frame);
            }
        }

        Map<String, Object> result = new LinkedHashMap<>();
        result.put("aroundMeName", city != null ? city.name : "Around Me");
        result.put("checkinFrames", entries);
        result.put("globalFrames", globals);
        sendEnvelope(exchange, 200, "200", "", result, null, session);
    }

    private Map<String, Object> checkinFrame(HttpExchange exchange, Poi poi, int distance) {
        Map<String, Object> entry = new LinkedHashMap<>();
        entry.put("name", poi.name);
        entry.put("venueId", poi.venueId);
        entry.put("distance", distance);
        entry.put("retailerId", poi.retailerId);
        entry.put("lat", poi.lat);
        entry.put("lng", poi.lng);
        entry.put("address", poi.address);
        if (poi instanceof City) {
            entry.put("city", poi.name);
            entry.put("state", ((City) poi).state);
            entry.put("country", ((City) poi).country);
        }
        String category = poi instanceof City ? "city" : poi.category;
        if (category != null) {
            String host = exchange.getRequestHeaders().getFirst("Host");
            entry.put("fsCategory", Map.of(
                    "category_name", category,
                    "icon_url", "http://" + host + STORAGE + PUBLIC_PREFIX + "icons/" + category + ".png"));
        }
        List<Map<String, Object>> frames = new ArrayList<>();
        for (Frame frame : poi.frames) {
            frames.add(frame(frame));
        }
        entry.put("campaignInfo", Map.of("campaign", poi.campaign, "frames", frames));
        return entry;
    }

    private static Map<String, Object> frame(Frame frame) {
        Map<String, Object> map = new LinkedHashMap<>();
        map.put("frame_id", frame.frame_id);
        map.put("name", frame.name);
        map.put("frame_hint", frame.frame_hint);
        map.put("frame_content_type", frame.frame_content_type);
        map.put("movable", frame.movable);
        map.put("lastModified", frame.lastModified);
        map.put("blob_dir_name", frame.blobDir());
        return map;
    }

    /** The city the point lies in, and the address of the nearest venue within a kilometre. */
    private void reverseGeocode(HttpExchange exchange, Map<String, String> query) throws IOException, Failure {
        app(query.get("apikey"));
        double lat;
        double lng;
        try {
            String[] parts = query.getOrDefault("q", "").split(",");
            lat = Double.parseDouble(parts[0]);
            lng = Double.parseDouble(parts[1]);
        } catch (RuntimeException e) {
            throw new Failure(400, "q must be lat,lng");
        }
        Map<String, Object> result = new LinkedHashMap<>();
        City city = cityAt(lat, lng);
        if (city != null) {
            result.put("city", city.name);
            result.put("state", city.state);
            result.put("country", city.country);
        }
        // Unlike Google's reverse geocoding, which names an address for most points on land, this
        // finds an address only from a venue in backend.json that has one and lies within
        // ADDRESS_RADIUS_KM, and a city only from the listed cities within their radius, so
        // anywhere else the data object comes back empty.
        Poi nearest = null;
        double nearestKm = ADDRESS_RADIUS_KM;
        for (Poi poi : data.pois) {
            if (poi.venueId != null && poi.address != null) {
                double km = distanceKm(lat, lng, poi.lat, poi.lng);
                if (km <= nearestKm) {
                    nearest = poi;
                    nearestKm = km;
                }
            }
        }
        if (nearest != null) {
            result.put("address", nearest.address + (city != null ? ", " + city.name : ""));
        }
        sendEnvelope(exchange, 200, "200", "", result, null, null);
    }

    /** Frames on offer now whose name or hint holds every word asked for, best match first. */
    private void searchQuery(HttpExchange exchange, Map<String, String> query) throws IOException {
        String[] words = words(query.get("q"));
        List<Map<String, Object>> items = new ArrayList<>();
        Date now = new Date();
        List<Poi> owners = new ArrayList<>(data.pois);
        owners.addAll(data.cities);
        for (GlobalFrame global : data.globalFrames) {
            Poi owner = new Poi();
            owner.retailerId = global.retailerId;
            owner.campaign = global.campaign;
            owner.frames = List.of(global.frame);
            owners.add(owner);
        }
        for (Poi owner : owners) {
            if (!owner.campaign.isActiveAt(now)) {
                continue;
            }
            for (Frame frame : owner.frames) {
                int relevance = relevance(words, frame);
                if (relevance > 0) {
                    items.add(searchItem(owner, frame, relevance));
                }
            }
        }
        items.sort(Comparator.comparingInt(item -> -(Integer) item.get("relevance")));
        items.forEach(item -> item.remove("relevance"));
        sendEnvelope(exchange, 200, "200", "", null, items, null);
    }

    /**
     * Ranking here is a plain count rather than Amazon CloudSearch's text scoring, though
     * searchItem follows its hit shape of an id with list-valued fields: each query word scores 2
     * if found in the lower-cased name and 1 if found in the hint, and a frame lacking any word
     * scores 0 and is left out; for example "red cup" against the name "Red Cup" with the hint "a
     * red mug" gives 2+1 for red plus 2 for cup, so 5.
     */
    private static int relevance(String[] words, Frame frame) {
        if (words.length == 0) {
            return 0;
        }
        String name = frame.name.toLowerCase(Locale.ROOT);
        String hint = frame.frame_hint == null ? "" : frame.frame_hint.toLowerCase(Locale.ROOT);
        int relevance = 0;
        for (String word : words) {
            int score = (name.contains(word) ? 2 : 0) + (hint.contains(word) ? 1 : 0);
            if (score == 0) {
                return 0;
            }
            relevance += score;
        }
        return relevance;
    }

    private Map<String, Object> searchItem(Poi owner, Frame frame, int relevance) {
        Map<String, Object> fields = new LinkedHashMap<>();
        fields.put("active", List.of("1"));
        fields.put("frame_id", List.of(Integer.toString(frame.frame_id)));
        fields.put("campaign_id", List.of(Integer.toString(owner.campaign.campaign_id)));
        fields.put("campaign_name", List.of(owner.campaign.name));
        fields.put("retailer_id", List.of(Integer.toString(owner.retailerId)));
        fields.put("frame_name", List.of(frame.name));
        if (frame.frame_hint != null) {
            fields.put("frame_hint", List.of(frame.frame_hint));
        }
        fields.put("frame_content_type", List.of(frame.frame_content_type));
        fields.put("movable", List.of(Integer.toString(frame.movable)));
        fields.put("last_modified", List.of(frame.lastModified));
        // The app takes objid / 500 as the frame's blob folder.
        fields.put("objid", List.of(Integer.toString(frame.objid)));
        fields.put("relevance", List.of(Integer.toString(relevance)));
        Map<String, Object> item = new LinkedHashMap<>();
        item.put("id", Integer.toString(frame.frame_id));
        item.put("fields", fields);
        item.put("relevance", relevance);
        return item;
    }

    /** Search terms with a word starting with what was typed, most popular first. */
    private void searchSuggest(HttpExchange exchange, Map<String, String> query) throws IOException {
        String prefix = query.getOrDefault("q", "").trim().toLowerCase(Locale.ROOT);
        List<Map<String, Object>> items = new ArrayList<>();
        if (!prefix.isEmpty()) {
            for (int i = 0; i < data.suggestions.size(); i++) {
                Suggestion suggestion = data.suggestions.get(i);
                String term = suggestion.suggestion.toLowerCase(Locale.ROOT);
                if (term.startsWith(prefix) || term.contains(" " + prefix)) {
                    Map<String, Object> item = new LinkedHashMap<>();
                    item.put("suggestion", suggestion.suggestion);
                    item.put("id", "s" + i);
                    item.put("score", suggestion.score);
                    items.add(item);
                }
            }
        }
        items.sort(Comparator.comparingInt(item -> -(Integer) item.get("score")));
        sendEnvelope(exchange, 200, "200", "", null, items.subList(0, Math.min(MAX_SUGGESTIONS, items.size())), null);
    }

    /** The blob of a frame without a blob folder in the app, by frame id: same objects as storage. */
    private void serveFrameBlob(HttpExchange exchange, int frameId, String kind) throws IOException, Failure {
        Frame frame = findFrame(frameId);
        if (frame == null) {
            throw new Failure(404, "No frame " + frameId);
        }
        sendObject(exchange, "BLOBS/" + frame.blobDir() + "/" + frameId + "_" + kind);
    }

    private Frame findFrame(int frameId) {
        List<Frame> all = new ArrayList<>();
        data.pois.forEach(poi -> all.addAll(poi.frames));
        data.cities.forEach(city -> all.addAll(city.frames));
        data.globalFrames.forEach(global -> all.add(global.frame));
        return all.stream().filter(frame -> frame.frame_id == frameId).findFirst().orElse(null);
    }

    // ---- storage ----

    /**
     * GET and PUT of objects by key. Keys outside public/ need the presigned query that the app's
     * AwsClient makes: KeyId and the HMAC-SHA256 of "METHOD\ncontentType\nkey" with that key's
     * secret.
     */
    private void handleStorage(HttpExchange exchange) throws IOException {
        String key = exchange.getRequestURI().getPath().substring(STORAGE.length());
        String method = exchange.getRequestMethod();
        try {
            if (key.isEmpty() || key.contains("..")) {
                throw new Failure(400, "Bad key");
            }
            if (method.equals("GET")) {
                if (!key.startsWith(PUBLIC_PREFIX)) {
                    verifyPresigned(exchange, "GET", "", key);
                }
                sendObject(exchange, key);
            } else if (method.equals("PUT")) {
                String contentType = exchange.getRequestHeaders().getFirst("Content-Type");
                verifyPresigned(exchange, "PUT", contentType == null ? "" : contentType, key);
                uploads.put(key, exchange.getRequestBody().readAllBytes());
                send(exchange, 200, "text/plain", new byte[0]);
            } else {
                throw new Failure(405, "Method not allowed");
            }
        } catch (Failure failure) {
            send(exchange, failure.status, "text/plain", failure.getMessage().getBytes(StandardCharsets.UTF_8));
        }
    }

    private void verifyPresigned(HttpExchange exchange, String method, String contentType, String key) throws Failure {
        Map<String, String> query = parseQuery(exchange.getRequestURI().getRawQuery());
        App app = appOrNull(query.get("KeyId"));
        String expected = app == null ? null : hmacSha256Hex(app.secret, method + "\n" + contentType + "\n" + key);
        if (expected == null || !expected.equals(query.get("Signature"))) {
            throw new Failure(403, "Signature does not match");
        }
    }

    private void sendObject(HttpExchange exchange, String key) throws IOException, Failure {
        byte[] object = getObject(key);
        if (object == null) {
            throw new Failure(404, "No object " + key);
        }
        exchange.getResponseHeaders().set("Cache-Control", "max-age=3600");
        send(exchange, 200, contentType(key, object), object);
    }

    private static String contentType(String key, byte[] object) {
        if (object.length > 4 && object[1] == 'P' && object[2] == 'N' && object[3] == 'G') {
            return "image/png";
        }
        if (key.endsWith(".json") || key.endsWith("_tb_props")) {
            return "application/json";
        }
        if (key.endsWith(".ttf")) {
            return "font/ttf";
        }
        return key.startsWith("logs/") ? "text/plain" : "application/octet-stream";
    }

    // ---- helpers ----

    private App appOrNull(String apiKey) {
        return data.apps.stream().filter(app -> app.apikey.equals(apiKey)).findFirst().orElse(null);
    }

    private App app(String apiKey) throws Failure {
        App app = appOrNull(apiKey);
        if (app == null) {
            throw new Failure(401, "Unknown api key");
        }
        return app;
    }

    /** The signature header must be the HMAC-SHA256 of nonce + timestamp with the key's secret. */
    private App verifySignature(Signed body, String signature) throws Failure {
        App app = app(body.apikey);
        if (body.nonce == null || signature == null
                || !signature.equals(hmacSha256Hex(app.secret, body.nonce + body.timestamp))) {
            throw new Failure(401, "Bad signature");
        }
        return app;
    }

    private Session session(String sessionId) throws Failure {
        Session session = sessionId == null ? null : sessions.get(sessionId);
        if (session == null) {
            throw new Failure(401, "Unknown session");
        }
        return session;
    }

    private String newSession(Session device) {
        String sessionId = UUID.randomUUID().toString();
        sessions.put(sessionId, device);
        return sessionId;
    }

    private City cityAt(double lat, double lng) {
        City nearest = null;
        double nearestKm = Double.MAX_VALUE;
        for (City city : data.cities) {
            double km = distanceKm(lat, lng, city.lat, city.lng);
            if (km <= radiusKm(city) && km < nearestKm) {
                nearest = city;
                nearestKm = km;
            }
        }
        return nearest;
    }

    private static double radiusKm(Poi poi) {
        return poi.radiusKm > 0 ? poi.radiusKm : DEFAULT_RADIUS_KM;
    }

    /** Great-circle distance (haversine). */
    private static double distanceKm(double lat1, double lng1, double lat2, double lng2) {
        double dLat = Math.toRadians(lat2 - lat1);
        double dLng = Math.toRadians(lng2 - lng1);
        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.sin(dLng / 2) * Math.sin(dLng / 2);
        return 6371.0 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
    }

    private static String[] words(String text) {
        String trimmed = text == null ? "" : text.trim().toLowerCase(Locale.ROOT);
        return trimmed.isEmpty() ? new String[0] : trimmed.split("\\s+");
    }

    /** -1, 0 or 1 as version a is below, equal to or above version b ("3.2.0" style). */
    private static int compareVersions(String a, String b) {
        String[] pa = a.split("\\.");
        String[] pb = b.split("\\.");
        for (int i = 0; i < Math.max(pa.length, pb.length); i++) {
            int na = i < pa.length ? parseIntOrZero(pa[i]) : 0;
            int nb = i < pb.length ? parseIntOrZero(pb[i]) : 0;
            if (na != nb) {
                return na < nb ? -1 : 1;
            }
        }
        return 0;
    }

    private static int parseIntOrZero(String text) {
        try {
            return Integer.parseInt(text.replaceAll("\\D.*", ""));
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    private static String hmacSha256Hex(String secret, String message) {
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(secret.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
            StringBuilder hex = new StringBuilder();
            for (byte b : mac.doFinal(message.getBytes(StandardCharsets.UTF_8))) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    private <T> T readBody(HttpExchange exchange, Class<T> type) throws IOException, Failure {
        String json = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        try {
            T body = gson.fromJson(json, type);
            if (body == null) {
                throw new Failure(400, "Empty body");
            }
            return body;
        } catch (JsonParseException e) {
            throw new Failure(400, "Body is not valid JSON");
        }
    }

    private static Map<String, String> parseQuery(String rawQuery) {
        Map<String, String> query = new LinkedHashMap<>();
        if (rawQuery != null) {
            for (String pair : rawQuery.split("&")) {
                int eq = pair.indexOf('=');
                String name = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8);
                String value = eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8);
                query.put(name, value);
            }
        }
        return query;
    }

    /**
     * The app's JSON envelope. For a device whose app version is below the minimum the code is
     * "102" (mandatory update); below the latest, updateAvailable is set.
     */
    private void sendEnvelope(HttpExchange exchange, int status, String code, String message,
                              Object result, List<?> items, Session session) throws IOException {
        boolean updateAvailable = false;
        if (session != null && session.appVersion != null && status == 200) {
            if (compareVersions(session.appVersion, session.app.minimumVersion) < 0) {
                code = "102";
            } else if (compareVersions(session.appVersion, session.app.latestVersion) < 0) {
                updateAvailable = true;
            }
        }
        Map<String, Object> response = new LinkedHashMap<>();
        response.put("code", code);
        response.put("message", message);
        response.put("updateAvailable", updateAvailable);
        response.put("data", result);
        response.put("items", items);
        response.put("count", items != null ? items.size() : 0);
        response.put("total", items != null ? items.size() : 0);
        byte[] json = gson.toJson(Map.of("response", response)).getBytes(StandardCharsets.UTF_8);
        send(exchange, status, "application/json; charset=utf-8", json);
    }

    private static void send(HttpExchange exchange, int status, String contentType, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", contentType);
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}

/*
 * Stand-in for the app's backend server, which can't be had here. A small HTTP server on
 * 127.0.0.1 that answers the API commands the app POSTs to <base>/<command> with the reply
 * envelope ApiClient parses: {"<camelCommand>": {"status", "response", "totalRows", "message"}}.
 * Replies are computed from the catalogue it ships (catalogue.json: registered app keys, app
 * versions, users, videos with their routes, playlists, interval programs, equipment) and from
 * what the app sends (tokens, activities, sessions, settings). files/ holds the images and a small
 * firmware image, served under /files/. /external/activitytcx and /external/activitygpx build an
 * activity's export from what the app uploaded. Login, logout, oauth and checkout pages are plain
 * stand-in pages; checkout sells nothing. Subscriptions and vouchers answer none and invalid
 * unless a test sets one (setSubscription, addVoucher).
 *
 * Every command it answers is one the app's code sends: voucher/redeem, video/get, video/getUrl,
 * user/getInfo, user/getSettings, user/setSettings, geonaute/refreshAccessToken and firmware/latest
 * (the newest firmware image of a device, from the catalogue's firmware list) among them.
 *
 * Start: BackendServer.start(port) / stop(), or main [port] (8085 by default, the port of the
 * app's api_base_url setting).
 */
package backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public final class BackendServer {

    static final File DIR = new File(System.getProperty("backend.dir", "stubs/backend"));

    private static HttpServer server;
    private static ExecutorService executor;
    private static JSONObject catalogue;

    private static final Set<String> appTokens = ConcurrentHashMap.newKeySet();
    /** Login and oauth codes, user access tokens and partner tokens, each to its user. */
    private static final Map<String, JSONObject> codes = new ConcurrentHashMap<>();
    private static final Map<String, JSONObject> accessTokens = new ConcurrentHashMap<>();
    private static final Map<String, JSONObject> partnerTokens = new ConcurrentHashMap<>();
    private static final Map<String, JSONObject> partnerRefreshTokens = new ConcurrentHashMap<>();
    /** userName to subscription end date (yyyy-MM-dd), voucher code to days. */
    private static final Map<String, String> subscriptions = new ConcurrentHashMap<>();
    private static final Map<String, Integer> vouchers = new ConcurrentHashMap<>();
    /** Activities by id, each with its "sessions" array. */
    private static final Map<String, JSONObject> activities = Collections.synchronizedMap(new LinkedHashMap<String, JSONObject>());
    private static int lastId = 0;

    private static final SecureRandom random = new SecureRandom();

    /** A refused command: the status the envelope carries. */
    static final class Refusal extends Exception {
        final String status;

        Refusal(String status, String message) {
            super(message);
            this.status = status;
        }
    }

    private BackendServer() {
    }

    /**
     * Starts on 127.0.0.1 at port (0 picks a free one) and returns the port. Reloads the
     * catalogue and starts with no tokens, activities, subscriptions or vouchers.
     */
    public static synchronized int start(int port) throws IOException {
        if (server == null) {
            try {
                catalogue = new JSONObject(new String(Files.readAllBytes(new File(DIR, "catalogue.json").toPath()), StandardCharsets.UTF_8));
            } catch (JSONException e) {
                throw new IOException("catalogue.json: " + e.getMessage());
            }
            for (Map<?, ?> state : new Map<?, ?>[]{codes, accessTokens, partnerTokens, partnerRefreshTokens, subscriptions, vouchers, activities}) {
                state.clear();
            }
            appTokens.clear();
            server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
            server.createContext("/", BackendServer::handle);
            executor = Executors.newCachedThreadPool();
            server.setExecutor(executor);
            server.start();
        }
        return server.getAddress().getPort();
    }

    public static synchronized void stop() {
        if (server != null) {
            server.stop(0);
            executor.shutdownNow();
            server = null;
        }
    }

    public static String baseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public static void main(String[] args) throws IOException {
        start(args.length > 0 ? Integer.parseInt(args[0]) : 8085);
        System.out.println("backend stand-in listening on " + baseUrl());
    }

    // Settings a test may make.

    public static void setVersions(String forced, String recommended) throws JSONException {
        catalogue.put("version", new JSONObject().put("forced", forced).put("recommended", recommended));
    }

    public static void setSubscription(String userName, String endDate) {
        subscriptions.put(userName, endDate);
    }

    public static void addVoucher(String code, int days) {
        vouchers.put(code, days);
    }

    /** Forgets every application token, as when the server's tokens expire. */
    public static void expireAppTokens() {
        appTokens.clear();
    }

    // HTTP

    private static void handle(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath();
            Map<String, String> params = params(exchange);
            if (path.startsWith("/files/")) {
                sendFile(exchange, new File(new File(DIR, "files"), new File(path).getName()));
            } else if ("POST".equals(exchange.getRequestMethod()) && path.matches("/[A-Za-z]+/[A-Za-z]+")) {
                send(exchange, 200, "application/json", api(exchange, path.substring(1), params).getBytes(StandardCharsets.UTF_8));
            } else {
                page(exchange, path, params);
            }
        } catch (Exception e) {
            e.printStackTrace();
            send(exchange, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        } finally {
            exchange.close();
        }
    }

    private static Map<String, String> params(HttpExchange exchange) throws IOException {
        Map<String, String> params = new HashMap<>();
        String body = new String(readAll(exchange.getRequestBody()), StandardCharsets.UTF_8);
        String query = exchange.getRequestURI().getRawQuery();
        for (String pair : ((query == null ? "" : query) + "&" + body).split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                params.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
        return params;
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) != -1; ) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    private static void send(HttpExchange exchange, int code, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        OutputStream out = exchange.getResponseBody();
        out.write(body);
        out.close();
    }

    /** Sends a file, from the "Range: bytes=N-" offset when one is asked. */
    private static void sendFile(HttpExchange exchange, File file) throws IOException {
        if (!file.isFile()) {
            send(exchange, 404, "text/plain", "no such file".getBytes(StandardCharsets.UTF_8));
            return;
        }
        byte[] bytes = Files.readAllBytes(file.toPath());
        String range = exchange.getRequestHeaders().getFirst("Range");
        int from = range != null && range.matches("bytes=\\d+-") ? Integer.parseInt(range.replaceAll("\\D", "")) : 0;
        byte[] part = java.util.Arrays.copyOfRange(bytes, Math.min(from, bytes.length), bytes.length);
        send(exchange, from > 0 ? 206 : 200, file.getName().endsWith(".png") ? "image/png" : "application/octet-stream", part);
    }

    /** The stand-in pages: sign-in form, sign-out, oauth hand-over, checkout and plain pages. */
    private static void page(HttpExchange exchange, String path, Map<String, String> params) throws IOException, JSONException, Refusal {
        String html;
        if (path.equals("/login") && "POST".equals(exchange.getRequestMethod())) {
            JSONObject user = findUser(params.get("userName"));
            if (user != null && user.optString("password").equals(params.get("password"))) {
                String code = newToken();
                codes.put(code, user);
                exchange.getResponseHeaders().set("Location", params.get("redirectUri") + "?code=" + code);
                send(exchange, 302, "text/plain", new byte[0]);
                return;
            }
            html = "<p>Unknown user name or password.</p>";
        } else if (path.equals("/login")) {
            String redirect = params.containsKey("redirectUri") ? params.get("redirectUri") : "com.jalrilia.trainingapps.helper://";
            html = "<form method=\"post\" action=\"/login\"><input type=\"hidden\" name=\"redirectUri\" value=\"" + redirect + "\">"
                    + "<input name=\"userName\"><input name=\"password\" type=\"password\"><button>Sign in</button></form>";
        } else if (path.startsWith("/oauth")) {
            JSONObject user = codes.remove(String.valueOf(params.get("code")));
            if (user == null) {
                send(exchange, 403, "text/plain", "invalid code".getBytes(StandardCharsets.UTF_8));
                return;
            }
            exchange.getResponseHeaders().set("Location", params.get("redirectUri"));
            send(exchange, 302, "text/plain", new byte[0]);
            return;
        } else if (path.matches("/external/activity(tcx|gpx)")) {
            JSONObject activity = activities.get(String.valueOf(params.get("activityId")));
            if (activity == null) {
                send(exchange, 404, "text/plain", "no such activity".getBytes(StandardCharsets.UTF_8));
                return;
            }
            boolean tcx = path.endsWith("tcx");
            exchange.getResponseHeaders().set("Content-Disposition", "attachment; filename=activity-" + activity.getString("id") + (tcx ? ".tcx" : ".gpx"));
            send(exchange, 200, "application/xml", (tcx ? tcx(activity) : gpx(activity)).getBytes(StandardCharsets.UTF_8));
            return;
        } else if (path.contains("/checkout")) {
            html = "<p>Checkout is not available here: nothing is sold.</p>";
        } else if (path.equals("/logout")) {
            html = "<p>Signed out.</p>";
        } else {
            html = "<p>" + path.replaceAll("[<>&\"]", "") + "</p>";
        }
        send(exchange, 200, "text/html; charset=utf-8", ("<html><body>" + html + "</body></html>").getBytes(StandardCharsets.UTF_8));
    }

    /** GPX of the ridden video's route, with elevations. */
    private static String gpx(JSONObject activity) throws JSONException, Refusal {
        StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<gpx version=\"1.1\" creator=\"backend stand-in\"><trk><trkseg>\n");
        if (!activity.isNull("videoId")) {
            JSONArray route = videoEntry(activity.getString("videoId")).getJSONArray("route");
            for (int i = 0; i < route.length(); i++) {
                JSONArray point = route.getJSONArray(i);
                xml.append("<trkpt lat=\"").append(point.getDouble(0)).append("\" lon=\"").append(point.getDouble(1))
                        .append("\"><ele>").append(point.getDouble(2)).append("</ele></trkpt>\n");
            }
        }
        return xml.append("</trkseg></trk></gpx>\n").toString();
    }

    /** TCX with one lap per session and one track point per sample sent by saveSession. */
    private static String tcx(JSONObject activity) throws JSONException {
        SimpleDateFormat iso = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
        iso.setTimeZone(TimeZone.getTimeZone("UTC"));
        JSONArray sessions = activity.getJSONArray("sessions");
        StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<TrainingCenterDatabase><Activities><Activity Sport=\"Biking\"><Id>")
                .append(iso.format(new Date(sessions.length() > 0 ? sessions.getJSONObject(0).getLong("startDate") : 0))).append("</Id>\n");
        for (int i = 0; i < sessions.length(); i++) {
            JSONObject session = sessions.getJSONObject(i);
            long start = session.getLong("startDate");
            JSONArray samples = session.optJSONArray("samples") == null ? new JSONArray() : session.getJSONArray("samples");
            xml.append("<Lap StartTime=\"").append(iso.format(new Date(start))).append("\"><TotalTimeSeconds>").append(session.optInt("realActivityTime") / 1000)
                    .append("</TotalTimeSeconds><DistanceMeters>").append(session.optJSONObject("lastData") == null ? 0 : session.getJSONObject("lastData").getInt("distance"))
                    .append("</DistanceMeters><Track>\n");
            for (int j = 0; j < samples.length(); j++) {
                JSONObject sample = samples.getJSONObject(j);
                xml.append("<Trackpoint><Time>").append(iso.format(new Date(start + sample.optLong("elapsedTime")))).append("</Time><DistanceMeters>")
                        .append(sample.optInt("distance")).append("</DistanceMeters>");
                if (sample.has("heartRate")) {
                    xml.append("<HeartRateBpm><Value>").append(sample.getInt("heartRate")).append("</Value></HeartRateBpm>");
                }
                if (sample.has("cadence")) {
                    xml.append("<Cadence>").append(sample.getInt("cadence")).append("</Cadence>");
                }
                xml.append("</Trackpoint>\n");
            }
            xml.append("</Track></Lap>\n");
        }
        return xml.append("</Activity></Activities></TrainingCenterDatabase>\n").toString();
    }

    // API
    // API

    private static String api(HttpExchange exchange, String command, Map<String, String> params) throws JSONException {
        JSONObject envelope = new JSONObject();
        int[] totalRows = {-1};
        try {
            if (!command.equals("application/auth") && !appTokens.contains(String.valueOf(params.get("appToken")))) {
                throw new Refusal("INVALID_APP_TOKEN", "unknown application token");
            }
            String authorization = exchange.getRequestHeaders().getFirst("Authorization");
            if (authorization != null && authorization.startsWith("User ")) {
                params.put("authorization", authorization.substring(5));
            }
            Object response = run(command, params, exchange.getRemoteAddress().getAddress().getHostAddress(), totalRows);
            envelope.put("status", "OK").put("response", response);
            if (totalRows[0] >= 0) {
                envelope.put("totalRows", totalRows[0]);
            }
        } catch (Refusal refusal) {
            envelope.put("status", refusal.status).put("message", refusal.getMessage());
        }
        return new JSONObject().put(camelCase(command), envelope).toString();
    }

    static String camelCase(String command) {
        int slash = command.indexOf('/');
        return command.substring(0, slash) + Character.toUpperCase(command.charAt(slash + 1)) + command.substring(slash + 2);
    }

    private static Object run(String command, Map<String, String> p, String remoteAddress, int[] totalRows) throws JSONException, Refusal {
        switch (command) {
            case "application/auth": {
                String secret = catalogue.getJSONObject("apps").optString(String.valueOf(p.get("appKey")), null);
                if (secret == null) {
                    throw new Refusal("INVALID_APP_KEY", "unknown application");
                }
                if (!hmacSha1(p.get("appKey") + p.get("timestamp") + p.get("nonce"), secret).equals(p.get("signature"))) {
                    throw new Refusal("INVALID_SIGNATURE", "signature does not match");
                }
                String token = newToken();
                appTokens.add(token);
                return new JSONObject().put("applicationToken", token);
            }
            case "application/getVersion":
                return catalogue.getJSONObject("version");
            case "storageRegion/get": {
                JSONObject regions = catalogue.getJSONObject("regions");
                for (java.util.Iterator<String> it = regions.keys(); it.hasNext(); ) {
                    String prefix = it.next();
                    if (remoteAddress.startsWith(prefix)) {
                        return new JSONObject().put("userCountry", regions.getString(prefix));
                    }
                }
                throw new Refusal("UNKNOWN_REGION", remoteAddress);
            }
            case "user/getAccessToken":
            case "geonaute/getAccessToken": {
                JSONObject user = codes.remove(String.valueOf(p.get("code")));
                if (user == null) {
                    throw new Refusal("INVALID_CODE", "unknown or used code");
                }
                String token = newToken();
                if (command.startsWith("user")) {
                    accessTokens.put(token, user);
                    return new JSONObject().put("accessToken", token);
                }
                return partnerToken(user);
            }
            case "geonaute/refreshAccessToken": {
                JSONObject user = partnerRefreshTokens.remove(String.valueOf(p.get("refreshToken")));
                if (user == null) {
                    throw new Refusal("INVALID_REFRESH_TOKEN", "unknown or used refresh token");
                }
                return partnerToken(user);
            }
            case "user/get": {
                JSONObject user = user(p.get("accessToken"));
                return new JSONObject().put("id", user.getInt("id")).put("userName", user.getString("userName"))
                        .put("userAvatars", avatars(user)).put("hashId", user.getString("hashId"));
            }
            case "user/getOauthCode": {
                String code = newToken();
                codes.put(code, user(p.get("userAccessToken")));
                return new JSONObject().put("oauthCode", code);
            }
            case "user/getInfo": {
                JSONObject user = findUser(p.get("userName"));
                if (user == null) {
                    throw new Refusal("UNKNOWN_USER", p.get("userName"));
                }
                int duration = 0;
                int distance = 0;
                for (JSONObject activity : activitiesOf(user.getString("hashId"))) {
                    JSONArray sessions = activity.getJSONArray("sessions");
                    for (int i = 0; i < sessions.length(); i++) {
                        duration += sessions.getJSONObject(i).optInt("realActivityTime") / 1000;
                        distance += sessions.getJSONObject(i).optJSONObject("lastData") == null ? 0
                                : sessions.getJSONObject(i).getJSONObject("lastData").optInt("distance");
                    }
                }
                // the token the app lists the user's public playlists with
                String token = newToken();
                accessTokens.put(token, user);
                return new JSONObject().put("userId", user.getString("hashId")).put("userName", user.getString("userName"))
                        .put("userAvatars", avatars(user)).put("trainingDuration", duration).put("trainingDistance", distance)
                        .put("accessToken", token);
            }
            case "user/getSettings":
                return user(p.get("accessToken")).getJSONObject("settings");
            case "user/setSettings": {
                JSONObject settings = user(p.get("accessToken")).getJSONObject("settings");
                JSONObject sent = new JSONObject(p.get("settings"));
                for (java.util.Iterator<String> it = sent.keys(); it.hasNext(); ) {
                    String key = it.next();
                    Object value = sent.get(key) instanceof JSONObject ? sent.getJSONObject(key).get("value") : sent.get(key);
                    settings.put(key, settings.opt(key) instanceof Boolean ? (Object) ("1".equals(String.valueOf(value)) || Boolean.TRUE.equals(value)) : value);
                }
                return settings;
            }
            case "subscription/get": {
                String endDate = subscriptions.get(user(p.get("accessToken")).getString("userName"));
                JSONObject subscription = new JSONObject();
                if (endDate != null) {
                    subscription.put("endDate", endDate).put("endDateUnixTimestamp", String.valueOf(parseDate(endDate) / 1000));
                }
                return subscription;
            }
            case "subscription/list": {
                String endDate = subscriptions.get(user(p.get("accessToken")).getString("userName"));
                JSONArray list = new JSONArray();
                if (endDate != null) {
                    list.put(new JSONObject().put("featureName", p.get("featureName")).put("endDate", endDate));
                }
                return list;
            }
            case "voucher/redeem": {
                JSONObject user = user(p.get("accessToken"));
                Integer days = vouchers.remove(String.valueOf(p.get("code")));
                if (days == null) {
                    throw new Refusal("INVALID_VOUCHER", "unknown or used voucher");
                }
                String current = subscriptions.get(user.getString("userName"));
                long from = Math.max(System.currentTimeMillis(), current == null ? 0 : parseDate(current));
                String endDate = formatDate(from + days * 86400000L);
                subscriptions.put(user.getString("userName"), endDate);
                return new JSONObject().put("endDate", endDate);
            }
            case "geonaute/getUserInfo": {
                JSONObject user = partnerTokens.get(String.valueOf(p.get("accessToken")));
                if (user == null) {
                    throw new Refusal("INVALID_ACCESS_TOKEN", "unknown partner token");
                }
                String token = newToken();
                accessTokens.put(token, user);
                return new JSONObject().put("storage", new JSONObject().put("jalriliaAccessToken", token))
                        .put("ldid", "ld" + user.getString("hashId")).put("email", user.getString("email")).put("requestKey", newToken());
            }
            case "geonaute/importActivity":
                return new JSONObject().put("activityId", "ld-" + activity(p.get("activityId")).getString("id"));
            case "video/get":
                return video(videoEntry(p.get("videoId")));
            case "video/getUrl": {
                // the standard stream, and the 720p one for HD videos
                JSONObject entry = videoEntry(p.get("videoId"));
                String file = "/files/videos/" + entry.getString("id");
                return new JSONObject().put("url", fileUrl(file + ".mp4"))
                        .put("hdUrl", entry.getBoolean("hd") ? fileUrl(file + "_720.mp4") : JSONObject.NULL);
            }
            case "video/list":
            case "video/recommended":
                return page(videos(command, p), p, p.get("start") != null ? "start" : "offset", totalRows);
            case "search/result": {
                List<JSONObject> found = search(String.valueOf(p.get("query")));
                JSONArray results = new JSONArray();
                JSONArray videos = page(found, p, "start", totalRows);
                for (int i = 0; i < videos.length(); i++) {
                    results.put(new JSONObject().put("data", videos.get(i)));
                }
                return results;
            }
            case "playlist/list":
                return page(playlists(p), p, "offset", totalRows);
            case "playlist/get":
                return playlist(find(catalogue.getJSONArray("playlists"), "id", p.get("playlistId")));
            case "training/getData":
                return trainingData(videoEntry(p.get("videoId")));
            case "training/getIntervalPrograms": {
                JSONArray programs = new JSONArray();
                JSONArray all = catalogue.getJSONArray("intervalPrograms");
                for (int i = 0; i < all.length(); i++) {
                    JSONObject program = all.getJSONObject(i);
                    programs.put(new JSONObject().put("id", program.getInt("id")).put("name", program.getString("name"))
                            .put("slug", program.getString("slug")).put("image", fileUrl("/files/picture.png"))
                            .put("isFree", program.getBoolean("isFree") ? 1 : 0));
                }
                return programs;
            }
            case "training/getIntervalProgramData": {
                JSONObject program = find(catalogue.getJSONArray("intervalPrograms"), "id", p.get("programId"));
                JSONArray data = new JSONArray();
                JSONArray phases = program.getJSONArray("phases");
                for (int i = 0; i < phases.length(); i++) {
                    JSONArray phase = phases.getJSONArray(i);
                    // Each phase: phase, percent (standard mode), watts (adaptive mode), duration.
                    data.put(new JSONObject().put("phase", phase.getInt(0)).put("percent", phase.getInt(1)).put("watts", phase.getInt(2))
                            .put("duration", phase.getInt(3)));
                }
                return new JSONObject().put("id", program.getInt("id")).put("name", program.getString("name"))
                        .put("controlMode", program.getInt("controlMode")).put("data", data);
            }
            case "equipment/list":
                return equipment(p);
            case "activity/create":
                return createSession(p);
            case "activity/saveSession":
                return saveSession(p);
            case "activity/retrieveMissing":
                return retrieveMissing(p);
            case "activity/list": {
                JSONArray list = new JSONArray();
                for (JSONObject activity : activitiesOf(p.get("userId"))) {
                    String mode = activity.optString("trainingMode", "1");
                    if (p.get("trainingMode") == null || ("|" + p.get("trainingMode") + "|").contains("|" + mode + "|")) {
                        JSONObject video = activity.isNull("videoId") ? null : video(videoEntry(activity.getString("videoId")));
                        list.put(new JSONObject().put("id", activity.getString("id")).put("status", activity.optInt("complete") == 1 ? "complete" : "inProgress")
                                .put("trainingMode", mode).put("video", video == null ? JSONObject.NULL : video)
                                .put("user", new JSONObject().put("userName", findUserByHash(activity.getString("userId")).getString("userName")))
                                .put("thumbnailUrl", video == null ? fileUrl("/files/picture.png") : video.getJSONObject("thumbnailUrl").getString("medium")));
                    }
                }
                totalRows[0] = list.length();
                return list;
            }
            case "activity/remove": {
                JSONObject activity = activity(p.get("activityId"));
                if (!activity.getString("userId").equals(user(p.get("authorization")).getString("hashId"))) {
                    throw new Refusal("ACCESS_DENIED", "not the owner of the activity");
                }
                activities.remove(activity.getString("id"));
                return new JSONObject().put("id", activity.getString("id"));
            }
            case "firmware/latest": {
                // The newest image of the device, found by its device information or, for a
                // legacy device, by its product name.
                JSONArray images = catalogue.getJSONArray("firmware");
                for (int i = 0; i < images.length(); i++) {
                    JSONObject image = images.getJSONObject(i);
                    if (image.getString("deviceInfo").equals(p.get("device_info")) || image.getString("deviceName").equals(p.get("device_name"))) {
                        return new JSONObject().put("version", image.getString("version")).put("url", fileUrl("/files/" + image.getString("file")));
                    }
                }
                throw new Refusal("NOT_FOUND", "no firmware for this device");
            }
            default:
                throw new Refusal("UNKNOWN_COMMAND", command);
        }
    }

    // Users and tokens

    private static String newToken() {
        return Long.toHexString(random.nextLong() & Long.MAX_VALUE) + Long.toHexString(System.nanoTime());
    }

    /** A new partner access token and the refresh token that trades for the next one. */
    private static JSONObject partnerToken(JSONObject user) throws JSONException {
        String token = newToken();
        String refreshToken = newToken();
        partnerTokens.put(token, user);
        partnerRefreshTokens.put(refreshToken, user);
        return new JSONObject().put("accessToken", token).put("refreshToken", refreshToken);
    }

    private static JSONObject user(String accessToken) throws Refusal {
        JSONObject user = accessToken == null ? null : accessTokens.get(accessToken);
        if (user == null) {
            throw new Refusal("INVALID_ACCESS_TOKEN", "unknown user access token");
        }
        return user;
    }

    private static JSONObject findUser(String userName) throws JSONException {
        JSONArray users = catalogue.getJSONArray("users");
        for (int i = 0; i < users.length(); i++) {
            if (users.getJSONObject(i).getString("userName").equals(userName)) {
                return users.getJSONObject(i);
            }
        }
        return null;
    }

    private static JSONObject findUserByHash(String hashId) throws JSONException, Refusal {
        return find(catalogue.getJSONArray("users"), "hashId", hashId);
    }

    private static Object avatars(JSONObject user) throws JSONException {
        return user.optBoolean("avatar") ? new JSONObject().put("small", fileUrl("/files/picture.png")).put("big", fileUrl("/files/picture.png")) : JSONObject.NULL;
    }

    static String hmacSha1(String data, String key) {
        try {
            Mac mac = Mac.getInstance("HmacSHA1");
            mac.init(new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "HmacSHA1"));
            StringBuilder hex = new StringBuilder();
            for (byte b : mac.doFinal(data.getBytes(StandardCharsets.UTF_8))) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    // Catalogue lookups

    private static JSONObject find(JSONArray array, String key, String value) throws JSONException, Refusal {
        for (int i = 0; i < array.length(); i++) {
            if (array.getJSONObject(i).get(key).toString().equals(value)) {
                return array.getJSONObject(i);
            }
        }
        throw new Refusal("NOT_FOUND", key + " " + value);
    }

    private static JSONObject videoEntry(String id) throws JSONException, Refusal {
        return find(catalogue.getJSONArray("videos"), "id", id);
    }

    private static String fileUrl(String path) {
        return baseUrl() + path;
    }

    private static long parseDate(String date) {
        try {
            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
            format.setTimeZone(TimeZone.getTimeZone("UTC"));
            return format.parse(date).getTime();
        } catch (java.text.ParseException e) {
            return 0;
        }
    }

    private static String formatDate(long time) {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(new Date(time));
    }

    /** The slice [from, from + limit) of a list, with the full count in totalRows. */
    private static JSONArray page(List<JSONObject> items, Map<String, String> p, String fromKey, int[] totalRows) {
        int from = p.get(fromKey) == null ? 0 : Integer.parseInt(p.get(fromKey));
        int limit = p.get("limit") == null ? items.size() : Integer.parseInt(p.get("limit"));
        totalRows[0] = items.size();
        return new JSONArray(items.subList(Math.min(from, items.size()), Math.min(from + limit, items.size())));
    }

    // Videos

    /** Average speed in km/h by sport, which sets a video's duration from its length. */
    private static double speedOf(String sport) {
        return sport.equals("cycling") ? 22 : sport.equals("rowing") ? 9 : 10;
    }

    private static double distance(JSONArray a, JSONArray b) throws JSONException {
        double lat1 = Math.toRadians(a.getDouble(0));
        double lat2 = Math.toRadians(b.getDouble(0));
        double dLat = lat2 - lat1;
        double dLng = Math.toRadians(b.getDouble(1) - a.getDouble(1));
        double h = Math.pow(Math.sin(dLat / 2), 2) + Math.cos(lat1) * Math.cos(lat2) * Math.pow(Math.sin(dLng / 2), 2);
        return 2 * 6371000 * Math.asin(Math.sqrt(h));
    }

    /** Power (W) of a 75 kg rider with bike at speed (km/h) on slope (%). */
    private static double power(double speedKmh, double slopePercent) {
        double v = speedKmh / 3.6;
        return Math.max(0, (75 * 9.81 * (slopePercent / 100 + 0.004) + 0.5 * 1.2 * 0.5 * v * v) * v);
    }

    /** The video object the list, search and info replies share, computed from the route. */
    static JSONObject video(JSONObject entry) throws JSONException {
        JSONArray route = entry.getJSONArray("route");
        double length = 0;
        double climb = 0;
        double climbLength = 0;
        for (int i = 1; i < route.length(); i++) {
            double d = distance(route.getJSONArray(i - 1), route.getJSONArray(i));
            double rise = route.getJSONArray(i).getDouble(2) - route.getJSONArray(i - 1).getDouble(2);
            length += d;
            if (rise > 0) {
                climb += rise;
                climbLength += d;
            }
        }
        String sport = entry.getString("sport");
        double speed = speedOf(sport);
        int duration = (int) Math.round(length / (speed / 3.6));
        double averageSlope = climbLength > 0 ? Math.round(climb / climbLength * 1000) / 10.0 : 0;
        int avgPower = (int) Math.round(power(speed, length > 0 ? climb / length * 100 : 0));
        int segments = 0;
        JSONArray videos = catalogue.getJSONArray("videos");
        for (int i = 0; i < videos.length(); i++) {
            if (entry.getString("id").equals(videos.getJSONObject(i).optString("mainVideoId")) && !videos.getJSONObject(i).isNull("stravaSegmentId")) {
                segments++;
            }
        }
        JSONObject price = entry.optJSONObject("price");
        if (price != null) {
            price = new JSONObject(price.toString()).put("previewUrl", fileUrl(price.getString("previewUrl")));
        }
        JSONObject owner = findUser(entry.getString("userName"));
        String picture = fileUrl("/files/picture.png");
        return new JSONObject()
                .put("id", entry.getString("id")).put("title", entry.getString("title"))
                .put("duration", duration).put("length", (int) Math.round(length))
                .put("country", entry.getString("country")).put("userName", entry.getString("userName"))
                .put("videoRatio", 1.777).put("stats", entry.getJSONObject("stats"))
                .put("sportData", new JSONObject().put("sectionEdited", 1)
                        .put("activity", new JSONObject().put("name", sport))
                        .put("averagePositiveSlope", averageSlope).put("positiveSlope", Math.round(climb))
                        .put("averageSpeed", speed).put("workoutLoad", duration * avgPower / 1000)
                        .put("workoutLoadBonus", (int) Math.round(climb / 10)).put("avgPower", avgPower))
                .put("bestQuality", new JSONObject().put("name", entry.getBoolean("hd") ? "hd" : "sd"))
                .put("bestPerformance", JSONObject.NULL)
                .put("price", price == null ? JSONObject.NULL : price)
                .put("polyline", new JSONObject().put("low", encodePolyline(route)))
                .put("thumbnailUrl", new JSONObject().put("small", picture).put("medium", picture))
                .put("userAvatars", owner == null ? JSONObject.NULL : avatars(owner))
                .put("climbCategory", entry.isNull("climbCategory") ? JSONObject.NULL : entry.get("climbCategory"))
                .put("isMain", entry.has("mainVideoId") ? 0 : 1)
                .put("mainVideoId", entry.has("mainVideoId") ? entry.getString("mainVideoId") : JSONObject.NULL)
                .put("isStrava", entry.has("stravaSegmentId") ? 1 : 0)
                .put("stravaSegmentId", entry.has("stravaSegmentId") ? entry.getString("stravaSegmentId") : JSONObject.NULL)
                .put("stravaSegmentsCount", segments)
                .put("date", entry.getString("date"));
    }

    static String encodePolyline(JSONArray route) throws JSONException {
        StringBuilder encoded = new StringBuilder();
        long lastLat = 0;
        long lastLng = 0;
        for (int i = 0; i < route.length(); i++) {
            long lat = Math.round(route.getJSONArray(i).getDouble(0) * 1e5);
            long lng = Math.round(route.getJSONArray(i).getDouble(1) * 1e5);
            for (long delta : new long[]{lat - lastLat, lng - lastLng}) {
                long value = delta < 0 ? ~(delta << 1) : delta << 1;
                while (value >= 0x20) {
                    encoded.append((char) ((0x20 | (value & 0x1f)) + 63));
                    value >>= 5;
                }
                encoded.append((char) (value + 63));
            }
            lastLat = lat;
            lastLng = lng;
        }
        return encoded.toString();
    }

    /** video/list and video/recommended: the catalogue filtered by the request, in its order. */
    private static List<JSONObject> videos(String command, Map<String, String> p) throws JSONException, Refusal {
        List<JSONObject> result = new ArrayList<>();
        JSONArray all = catalogue.getJSONArray("videos");
        String sports = p.get("sport") == null ? null : "|" + p.get("sport") + "|";
        String userName = p.get("userName") != null ? p.get("userName") : p.get("value");
        List<String> playlistIds = null;
        if (p.get("playlistId") != null) {
            playlistIds = new ArrayList<>();
            JSONArray ids = find(catalogue.getJSONArray("playlists"), "id", p.get("playlistId")).getJSONArray("videoIds");
            for (int i = 0; i < ids.length(); i++) {
                playlistIds.add(ids.getString(i));
            }
        }
        for (int i = 0; i < all.length(); i++) {
            JSONObject entry = all.getJSONObject(i);
            JSONObject video = video(entry);
            boolean keep = sports == null || sports.contains("|" + entry.getString("sport") + "|");
            if (command.equals("video/recommended")) {
                keep &= !entry.getString("userName").equals(userName);
            } else if ("user".equals(p.get("type"))) {
                keep &= entry.getString("userName").equals(userName);
            }
            if (p.get("mainVideo") != null) {
                keep &= p.get("mainVideo").equals(entry.optString("mainVideoId"));
            }
            if (playlistIds != null) {
                keep &= playlistIds.contains(entry.getString("id"));
            }
            keep &= within(p, "Duration", video.getInt("duration")) && within(p, "Length", video.getInt("length"))
                    && within(p, "WorkoutLoad", video.getJSONObject("sportData").getDouble("workoutLoad"))
                    && (p.get("climbCategories") == null || ("|" + p.get("climbCategories") + "|").contains("|" + entry.optInt("climbCategory") + "|"))
                    && within(p, "AvgSpeed", speedOf(entry.getString("sport")))
                    && within(p, "AvgPositiveSlope", video.getJSONObject("sportData").getDouble("averagePositiveSlope"))
                    && within(p, "PositiveSlope", video.getJSONObject("sportData").getDouble("positiveSlope"))
                    && within(p, "AvgPower", video.getJSONObject("sportData").getDouble("avgPower"));
            if (p.get("hd") != null) {
                keep &= entry.getBoolean("hd");
            }
            if (keep) {
                result.add(video);
            }
        }
        if (command.equals("video/recommended")) {
            result.sort(Comparator.comparingInt((JSONObject video) -> video.optJSONObject("stats").optInt("likes")).reversed());
        } else if ("mostViewed".equals(p.get("type"))) {
            result.sort(Comparator.comparingInt((JSONObject video) -> video.optJSONObject("stats").optInt("viewCount")).reversed());
        } else if ("latest".equals(p.get("type"))) {
            result.sort(Comparator.comparing((JSONObject video) -> video.optString("date")).reversed());
        }
        return result;
    }

    /** True unless min<name> or max<name> is sent and value lies outside it. */
    private static boolean within(Map<String, String> p, String name, double value) {
        return (p.get("min" + name) == null || value >= Double.parseDouble(p.get("min" + name)))
                && (p.get("max" + name) == null || value <= Double.parseDouble(p.get("max" + name)));
    }

    /** Text search on title, country and user name, or nearest first for a "lat,lng" query. */
    private static List<JSONObject> search(String query) throws JSONException {
        List<JSONObject> found = new ArrayList<>();
        JSONArray all = catalogue.getJSONArray("videos");
        if (query.matches("-?\\d+(\\.\\d+)?,\\s*-?\\d+(\\.\\d+)?")) {
            final JSONArray point = new JSONArray("[" + query + "]");
            List<JSONObject> entries = new ArrayList<>();
            for (int i = 0; i < all.length(); i++) {
                entries.add(all.getJSONObject(i));
            }
            entries.sort(Comparator.comparingDouble((JSONObject entry) -> {
                try {
                    return distance(point, entry.getJSONArray("route").getJSONArray(0));
                } catch (JSONException e) {
                    return Double.MAX_VALUE;
                }
            }));
            for (JSONObject entry : entries) {
                found.add(video(entry));
            }
            return found;
        }
        String needle = query.toLowerCase(Locale.ROOT);
        for (int i = 0; i < all.length(); i++) {
            JSONObject entry = all.getJSONObject(i);
            String text = (entry.getString("title") + " " + entry.getString("country") + " " + entry.getString("userName")).toLowerCase(Locale.ROOT);
            if (text.contains(needle)) {
                found.add(video(entry));
            }
        }
        return found;
    }

    // Playlists

    private static JSONObject playlist(JSONObject entry) throws JSONException {
        JSONObject owner = findUser(entry.getString("userName"));
        String picture = fileUrl("/files/picture.png");
        return new JSONObject().put("id", entry.getString("id")).put("name", entry.getString("name"))
                .put("userName", entry.getString("userName")).put("videoCount", entry.getJSONArray("videoIds").length())
                .put("description", entry.getString("description")).put("type", entry.getString("type"))
                .put("image", new JSONObject().put("512x512", picture).put("1024x256", picture))
                .put("userAvatars", owner == null ? JSONObject.NULL : avatars(owner)).put("progress", JSONObject.NULL);
    }

    /**
     * The user's own playlists with a user token (only the public ones with forcePublic), public ones
     * with forcePublic, else the featured ones; filtered by sport types, ordered by name or newest date.
     */
    private static List<JSONObject> playlists(Map<String, String> p) throws JSONException, Refusal {
        String owner = p.get("userAccessToken") == null ? null : user(p.get("userAccessToken")).getString("userName");
        String types = p.get("types") == null ? null : "|" + p.get("types") + "|";
        List<JSONObject> entries = new ArrayList<>();
        JSONArray all = catalogue.getJSONArray("playlists");
        for (int i = 0; i < all.length(); i++) {
            JSONObject entry = all.getJSONObject(i);
            boolean keep = owner != null ? entry.getString("userName").equals(owner) && (!"1".equals(p.get("forcePublic")) || entry.getBoolean("public"))
                    : "1".equals(p.get("forcePublic")) ? entry.getBoolean("public") : entry.getBoolean("featured");
            if (keep && (types == null || types.contains("|" + entry.getString("sport") + "|"))) {
                entries.add(entry);
            }
        }
        if ("name".equals(p.get("order"))) {
            entries.sort(Comparator.comparing((JSONObject entry) -> entry.optString("name")));
        } else if ("date".equals(p.get("order"))) {
            entries.sort(Comparator.comparing((JSONObject entry) -> entry.optString("date")).reversed());
        }
        List<JSONObject> result = new ArrayList<>();
        for (JSONObject entry : entries) {
            result.add(playlist(entry));
        }
        return result;
    }

    // Training data

    /**
     * Coordinates as dense as a recorded route: one a second of video (distance, elevation and
     * position on the map between the catalogue's route points, position in the video in seconds,
     * speed) and the route's last point; the sections between the route points with their slope,
     * and one step per section with its power, load and climbing bonus rate (2 % of the energy per
     * slope percent, on slopes above 3 %).
     */
    private static JSONObject trainingData(JSONObject entry) throws JSONException {
        JSONArray route = entry.getJSONArray("route");
        double speed = speedOf(entry.getString("sport"));
        JSONArray coordinates = new JSONArray();
        JSONArray sections = new JSONArray();
        JSONArray steps = new JSONArray();
        double distance = 0;
        for (int i = 0; i < route.length(); i++) {
            JSONArray point = route.getJSONArray(i);
            double position = distance / (speed / 3.6);
            if (i + 1 == route.length()) {
                coordinates.put(coordinate(distance, position, point, point, 0, speed));
            } else {
                double length = distance(point, route.getJSONArray(i + 1));
                for (int second = (int) Math.ceil(position); second * speed / 3.6 < distance + length; second++) {
                    double at = second * speed / 3.6;
                    coordinates.put(coordinate(at, second, point, route.getJSONArray(i + 1), (at - distance) / length, speed));
                }
                double slope = length > 0 ? Math.round((route.getJSONArray(i + 1).getDouble(2) - point.getDouble(2)) / length * 1000) / 10.0 : 0;
                double seconds = length / (speed / 3.6);
                int avgPower = (int) Math.round(power(speed, slope));
                sections.put(new JSONObject().put("distance", (int) Math.round(distance)).put("elevation", point.getDouble(2))
                        .put("position", position).put("slope", slope));
                steps.put(new JSONObject().put("index", i).put("bonus", slope > 3 ? Math.round(slope * 2) / 100.0 : 0).put("position", position)
                        .put("avgPower", avgPower).put("workoutLoad", (int) Math.round(seconds * avgPower / 1000)));
                distance += length;
            }
        }
        return new JSONObject().put("coordinates", coordinates).put("sections", sections).put("steps", steps);
    }

    /** The route's coordinate at a distance, a fraction of the way from one route point to the next. */
    private static JSONObject coordinate(double distance, double position, JSONArray from, JSONArray to, double fraction, double speed)
            throws JSONException {
        JSONObject coordinate = new JSONObject().put("distance", (int) Math.round(distance))
                .put("position", position).put("speed", (int) speed);
        String[] names = {"lat", "lng", "elevationGoogle"};
        for (int k = 0; k < 3; k++) {
            coordinate.put(names[k], from.getDouble(k) + (to.getDouble(k) - from.getDouble(k)) * fraction);
        }
        return coordinate;
    }

    /** Brands whose models match the protocol keys, manufacturer ids and model types sent. */
    private static JSONArray equipment(Map<String, String> p) throws JSONException {
        String protocols = p.get("protocols") == null ? null : "|" + p.get("protocols") + "|";
        String manufacturers = p.get("manufacturers") == null ? null : "|" + p.get("manufacturers") + "|";
        String types = p.get("types") == null || p.get("types").equals("null") ? null : "|" + p.get("types") + "|";
        JSONArray result = new JSONArray();
        JSONArray brands = catalogue.getJSONArray("equipment");
        for (int i = 0; i < brands.length(); i++) {
            JSONObject brand = new JSONObject(brands.getJSONObject(i).toString());
            if (manufacturers != null && !manufacturers.contains("|" + brand.getInt("id") + "|")) {
                continue;
            }
            boolean any = false;
            for (String group : new String[]{"interactive", "no-interactive"}) {
                if (brand.isNull(group)) {
                    continue;
                }
                JSONArray models = brand.getJSONArray(group);
                JSONArray kept = new JSONArray();
                for (int j = 0; j < models.length(); j++) {
                    JSONObject model = models.getJSONObject(j);
                    boolean protocolMatch = protocols == null;
                    JSONArray modelProtocols = model.getJSONArray("protocols");
                    for (int k = 0; k < modelProtocols.length(); k++) {
                        protocolMatch |= protocols != null && protocols.contains("|" + modelProtocols.getJSONObject(k).getString("protocol") + "|");
                    }
                    if (protocolMatch && (types == null || types.contains("|" + model.getInt("type") + "|"))) {
                        kept.put(model);
                    }
                }
                brand.put(group, kept);
                any |= kept.length() > 0;
            }
            if (any) {
                result.put(brand.put("logo", fileUrl(brand.getString("logo"))));
            }
        }
        return result;
    }

    // Activities

    private static List<JSONObject> activitiesOf(String hashId) {
        List<JSONObject> list = new ArrayList<>();
        synchronized (activities) {
            for (JSONObject activity : activities.values()) {
                if (activity.optString("userId").equals(hashId)) {
                    list.add(activity);
                }
            }
        }
        return list;
    }

    private static JSONObject activity(String id) throws Refusal {
        JSONObject activity = id == null ? null : activities.get(id);
        if (activity == null) {
            throw new Refusal("UNABLE_TO_FIND_ACTIVITY", "no activity " + id);
        }
        return activity;
    }

    private static synchronized String nextId(String prefix) {
        // Ids longer than 6 characters, as the app stores no shorter sync id.
        return String.format(Locale.ROOT, "%s%09d", prefix, ++lastId);
    }

    /** activity/create: a new session, in the activity sent or in a new one. */
    private static JSONObject createSession(Map<String, String> p) throws JSONException, Refusal {
        JSONObject activity;
        if (p.get("activityId") != null) {
            activity = activity(p.get("activityId"));
        } else {
            activity = new JSONObject().put("id", nextId("a")).put("userId", p.get("userId")).put("sessions", new JSONArray())
                    .put("trainingMode", p.get("trainingMode")).put("complete", 0).put("comment", "")
                    .put("videoId", p.get("videoId") == null ? JSONObject.NULL : p.get("videoId"))
                    .put("intervalTrainingId", p.get("intervalTrainingId") == null ? JSONObject.NULL : p.get("intervalTrainingId"));
            activities.put(activity.getString("id"), activity);
        }
        long start = System.currentTimeMillis();
        JSONObject session = new JSONObject().put("id", nextId("s")).put("startDate", start)
                .put("jalriliaPrimaryEquipment", String.valueOf(p.get("jalriliaPrimaryEquipment")))
                .put("simulationEngineEnabled", "1".equals(p.get("simulationEngineEnabled")))
                .put("timezoneOffset", Integer.parseInt(p.getOrDefault("timezoneOffset", "0")))
                .put("equipmentWeight", Integer.parseInt(p.getOrDefault("equipmentWeight", "0")))
                .put("wheelCircumference", p.get("wheelCircumference") == null ? JSONObject.NULL : Double.parseDouble(p.get("wheelCircumference")))
                .put("manufacturerId", p.get("manufacturerId") == null ? JSONObject.NULL : Integer.parseInt(p.get("manufacturerId")))
                .put("equipmentId", p.get("equipmentId") == null ? JSONObject.NULL : Integer.parseInt(p.get("equipmentId")))
                .put("realActivityTime", JSONObject.NULL).put("endDate", JSONObject.NULL)
                .put("videoResumeTime", JSONObject.NULL).put("lastData", JSONObject.NULL);
        if (p.get("additionnalSensors") != null) {
            session.put("additionnalSensors", p.get("additionnalSensors"));
        }
        activity.getJSONArray("sessions").put(session);
        return new JSONObject().put("id", activity.getString("id"))
                .put("session", new JSONObject().put("id", session.getString("id")).put("startDateUnixTimestamp", start));
    }

    /** activity/saveSession: stores the samples' last point, the times and completion. */
    private static JSONObject saveSession(Map<String, String> p) throws JSONException, Refusal {
        synchronized (activities) {
            for (JSONObject activity : activities.values()) {
                JSONArray sessions = activity.getJSONArray("sessions");
                for (int i = 0; i < sessions.length(); i++) {
                    JSONObject session = sessions.getJSONObject(i);
                    if (session.getString("id").equals(p.get("activitySessionId"))) {
                        JSONArray data = new JSONArray(p.getOrDefault("data", "[]"));
                        session.put("samples", data);
                        if (data.length() > 0) {
                            JSONObject last = data.getJSONObject(data.length() - 1);
                            int powerSum = 0;
                            for (int j = 0; j < data.length(); j++) {
                                powerSum += data.getJSONObject(j).optInt("power");
                            }
                            session.put("lastData", new JSONObject().put("time", last.optInt("elapsedTime")).put("distance", last.optInt("distance"))
                                    .put("speed", last.optInt("speed")).put("cadence", last.optInt("cadence")).put("power", last.optInt("power"))
                                    .put("heart_rate", last.optInt("heartRate")).put("workoutLoad", last.optInt("workoutLoad"))
                                    .put("workoutLoadBonus", last.optInt("workoutLoadBonus")).put("avgPower", powerSum / data.length())
                                    .put("accumulatedPower", last.optInt("accumulatedJoule")));
                        }
                        // in milliseconds, as the app records and reads it
                        int realTime = Integer.parseInt(p.getOrDefault("realActivityTime", "0"));
                        long end = session.getLong("startDate") + realTime;
                        session.put("realActivityTime", realTime).put("endDate", end)
                                .put("videoResumeTime", Long.parseLong(p.getOrDefault("videoResumeTime", "0")));
                        if ("1".equals(p.get("forceComplete"))) {
                            activity.put("complete", 1);
                        }
                        return new JSONObject().put("endDateUnixTimestamp", String.valueOf(end));
                    }
                }
            }
        }
        throw new Refusal("UNABLE_TO_FIND_SESSION", "no session " + p.get("activitySessionId"));
    }

    /** activity/retrieveMissing: the user's activities that hold a session the app doesn't list. */
    private static JSONArray retrieveMissing(Map<String, String> p) throws JSONException, Refusal {
        String existing = String.valueOf(p.get("existingSessions"));
        JSONArray missing = new JSONArray();
        for (JSONObject activity : activitiesOf(p.get("userId"))) {
            JSONArray sessions = activity.getJSONArray("sessions");
            boolean unknown = false;
            for (int i = 0; i < sessions.length(); i++) {
                unknown |= !existing.contains("\"" + sessions.getJSONObject(i).getString("id") + "\"");
            }
            if (unknown) {
                JSONObject copy = new JSONObject(activity.toString()).put("export", new JSONArray()).put("interval_program", JSONObject.NULL);
                if (!activity.isNull("videoId")) {
                    JSONObject video = video(videoEntry(activity.getString("videoId")));
                    copy.put("video", new JSONObject().put("id", video.getString("id")).put("title", video.getString("title"))
                            .put("length", video.getInt("length")).put("duration", video.getInt("duration"))
                            .put("positiveSlope", video.getJSONObject("sportData").getDouble("positiveSlope")));
                } else {
                    copy.put("video", JSONObject.NULL);
                    if (!activity.isNull("intervalTrainingId")) {
                        JSONObject program = find(catalogue.getJSONArray("intervalPrograms"), "id", activity.getString("intervalTrainingId"));
                        copy.put("interval_program", new JSONObject().put("id", program.getInt("id")).put("name", program.getString("name"))
                                .put("slug", program.getString("slug")));
                    }
                }
                missing.put(copy);
            }
        }
        return missing;
    }
}

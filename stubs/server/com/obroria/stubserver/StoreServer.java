// Stand-in for the store API and the app's own update site: a small local HTTP server whose answers
// are computed from stubs/catalogue.json, so no run or test calls the hosts the code names.
package com.obroria.stubserver;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.awt.image.DataBufferInt;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

import javax.imageio.ImageIO;

/**
 * Answers every call of the app's Retrofit services under {@code /api/7/}, the update site's
 * {@code /update.json}, the switch-off check's {@code /status.json} and the files under
 * {@code /files/} (APK bodies and one placeholder PNG). URLs in the answers start with the
 * server's own base, e.g. {@code http://127.0.0.1:8765/}.
 */
public class StoreServer implements HttpHandler {
    private static final String API = "/api/7/";
    private static final String UPDATE_APK = "obroria.apk";
    /** Page size of list routes that name no limit; the app pages its category lists by 25. */
    private static final int DEFAULT_LIMIT = 25;
    private static final int APK_SIZE = 4096;
    private static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();

    private static final Comparator<JsonObject> MOST_DOWNLOADED =
            Comparator.comparingLong((JsonObject app) -> app.get("downloads").getAsLong()).reversed();
    private static final Comparator<JsonObject> NEWEST =
            Comparator.comparing((JsonObject app) -> app.get("updated").getAsString()).reversed();

    private static final AtomicInteger failures = new AtomicInteger();
    /** Calls of the app's Retrofit services whose path holds this text answer HTTP 500. */
    public static volatile String failingPath;
    private static String sharedUrl;
    private static JsonObject sharedCatalogue;
    /** Each APK answer waits this long, so that tests can see a download while it runs. */
    public static volatile long apkDelayMillis;

    private final JsonObject catalogue;
    private final String base;
    private final byte[] png;

    private StoreServer(JsonObject catalogue, String base) throws IOException {
        this.catalogue = catalogue;
        this.base = base;
        png = placeholderPng();
    }

    /**
     * Starts the server once per JVM on a free port, points the app at it through the system
     * property {@code obroria.server} and returns its base URL.
     */
    public static synchronized String startShared() {
        if (sharedUrl == null) {
            try {
                sharedUrl = start(0, true);
            } catch (IOException | InterruptedException e) {
                throw new IllegalStateException("The store server did not start", e);
            }
        }
        System.setProperty("obroria.server", sharedUrl);
        return sharedUrl;
    }

    /**
     * The next {@code count} calls of the app's Retrofit services (API routes and update.json)
     * answer HTTP 500.
     */
    public static void failNext(int count) {
        failures.set(count);
    }

    /**
     * The catalogue the shared server answers from; tests change it (stop, update code, apps) in place.
     */
    public static JsonObject catalogue() {
        return sharedCatalogue;
    }

    public static void main(String[] args) throws IOException, InterruptedException {
        System.out.println(start(args.length > 0 ? Integer.parseInt(args[0]) : 8765, false));
    }

    /**
     * Binds 127.0.0.1:port (0 picks a free one). With daemon set, every server thread is a daemon
     * and never holds a test JVM open; the dispatcher inherits this from the thread starting it.
     */
    private static String start(int port, boolean daemon) throws IOException, InterruptedException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        String base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
        String path = System.getProperty("obroria.catalogue", "stubs/catalogue.json");
        try (Reader reader = Files.newBufferedReader(Paths.get(path), StandardCharsets.UTF_8)) {
            sharedCatalogue = JsonParser.parseReader(reader).getAsJsonObject();
            server.createContext("/", new StoreServer(sharedCatalogue, base));
        }
        server.setExecutor(Executors.newCachedThreadPool(task -> {
            Thread thread = new Thread(task, "store-server");
            thread.setDaemon(daemon);
            return thread;
        }));
        Thread starter = new Thread(server::start);
        starter.setDaemon(daemon);
        starter.start();
        starter.join();
        return base;
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getRawPath();
        try {
            if (path.startsWith("/files/")) {
                serveFile(exchange, path.substring("/files/".length()));
            } else if (path.equals("/status.json")) {
                JsonObject status = new JsonObject();
                status.addProperty("stop", catalogue.has("stop") && catalogue.get("stop").getAsBoolean());
                json(exchange, 200, status);
            } else if (failures.getAndUpdate(n -> Math.max(0, n - 1)) > 0
                    || failingPath != null && path.contains(failingPath)) {
                json(exchange, 500, error("FAILED", "Failure requested by failNext"));
            } else if (path.equals("/update.json")) {
                JsonObject update = new JsonObject();
                update.addProperty("vercode", catalogue.getAsJsonObject("update").get("vercode").getAsInt());
                update.addProperty("link", base + "files/" + UPDATE_APK);
                json(exchange, 200, update);
            } else if (path.startsWith(API)) {
                api(exchange, path.substring(API.length()));
            } else {
                json(exchange, 404, error("NOT_FOUND", "No route " + path));
            }
        } catch (RuntimeException e) {
            json(exchange, 500, error("SERVER_ERROR", String.valueOf(e)));
        }
    }

    private void api(HttpExchange exchange, String route) throws IOException {
        // OkHttp reads the backslash of group_name=\"x\" as a path separator and sends
        // group_name=/%22x/%22/; a client may also send %5C%22. Both become group_name=%22x%22/.
        route = route.replaceAll("(?i)%5C", "").replace("=/%22", "=%22").replace("/%22/", "%22/");
        if (route.startsWith("listApps/cdn/web/")) {
            Map<String, String> params = pathParams(route.substring("listApps/cdn/web/".length()));
            String group = params.containsKey("group_name") ? params.get("group_name").replaceAll("[\\\\\"]", "") : null;
            List<JsonObject> found = new ArrayList<>();
            for (JsonObject app : apps()) {
                if (group == null || inGroup(app, group)) {
                    found.add(app);
                }
            }
            found.sort("downloads".equals(params.get("sort")) ? MOST_DOWNLOADED : NEWEST);
            json(exchange, 200, dataList(found, params));
        } else if (route.startsWith("apps/search/")) {
            Map<String, String> params = pathParams(route.substring("apps/search/".length()));
            String query = params.get("query").toLowerCase(Locale.ROOT);
            List<JsonObject> found = new ArrayList<>();
            for (JsonObject app : apps()) {
                if (text(app, "name").toLowerCase(Locale.ROOT).contains(query)
                        || text(app, "package").toLowerCase(Locale.ROOT).contains(query)) {
                    found.add(app);
                }
            }
            found.sort(MOST_DOWNLOADED);
            json(exchange, 200, dataList(found, params));
        } else if (route.startsWith("app/getMeta/")) {
            Map<String, String> query = queryParams(exchange.getRequestURI().getRawQuery());
            JsonObject app = query.containsKey("app_id") ? find("id", query.get("app_id"))
                    : find("package", query.get("packageName"));
            if (app == null) {
                json(exchange, 404, error("APP_NOT_FOUND", "No app for " + query));
                return;
            }
            JsonObject answer = ok();
            answer.add("data", details(app));
            json(exchange, 200, answer);
        } else if (route.equals("listAppsUpdates")) {
            JsonObject request = JsonParser.parseReader(
                    new InputStreamReader(exchange.getRequestBody(), StandardCharsets.UTF_8)).getAsJsonObject();
            Map<String, Long> installed = new HashMap<>();
            for (JsonElement element : request.getAsJsonArray("apks_data")) {
                JsonObject apk = element.getAsJsonObject();
                installed.put(apk.get("package").getAsString(), apk.has("vercode") ? apk.get("vercode").getAsLong() : 0L);
            }
            JsonArray list = new JsonArray();
            for (JsonObject app : apps()) {
                Long sent = installed.get(text(app, "package"));
                if (sent != null && app.get("vercode").getAsLong() > sent) {
                    list.add(summary(app));
                }
            }
            JsonObject answer = ok();
            answer.add("list", list);
            json(exchange, 200, answer);
        } else {
            json(exchange, 404, error("NOT_FOUND", "No API route " + route));
        }
    }

    /** Serves an app's or the update's APK body, or the placeholder PNG for any image. */
    private void serveFile(HttpExchange exchange, String name) throws IOException {
        String packageName = name.endsWith(".apk") ? name.substring(0, name.length() - 4) : null;
        if (name.endsWith(".png")) {
            send(exchange, 200, "image/png", png);
        } else if (packageName != null && (name.equals(UPDATE_APK) || find("package", packageName) != null)) {
            byte[] line = ("Stand-in APK body of " + packageName + "\n").getBytes(StandardCharsets.UTF_8);
            byte[] body = new byte[APK_SIZE];
            for (int i = 0; i < body.length; i++) {
                body[i] = line[i % line.length];
            }
            try {
                Thread.sleep(apkDelayMillis);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            send(exchange, 200, "application/vnd.android.package-archive", body);
        } else {
            json(exchange, 404, error("NOT_FOUND", "No file " + name));
        }
    }

    // ----- answer shapes (the field names the app's models read) -----

    /** {info, datalist: {total, offset, limit, count, list: [AppItem]}}, cut by offset and limit. */
    private JsonObject dataList(List<JsonObject> found, Map<String, String> params) {
        int offset = Math.min(found.size(), number(params, "offset", 0));
        int end = Math.min(found.size(), offset + number(params, "limit", DEFAULT_LIMIT));
        JsonArray list = new JsonArray();
        for (JsonObject app : found.subList(offset, end)) {
            list.add(item(app));
        }
        JsonObject dataList = new JsonObject();
        dataList.addProperty("total", found.size());
        dataList.addProperty("offset", offset);
        dataList.addProperty("limit", number(params, "limit", DEFAULT_LIMIT));
        dataList.addProperty("count", list.size());
        dataList.add("list", list);
        JsonObject answer = ok();
        answer.add("datalist", dataList);
        return answer;
    }

    /** A list entry: id, name, package, size, icon, graphic, file.vername, stats.prating.avg. */
    private JsonObject item(JsonObject app) {
        JsonObject item = summary(app);
        item.addProperty("graphic", base + "files/graphics/" + text(app, "package") + ".png");
        item.add("added", app.get("added"));
        item.add("updated", app.get("updated"));
        item.add("stats", stats(app));
        return item;
    }

    /** A sync entry: id, name, package, size, icon, file {vername, vercode}. */
    private JsonObject summary(JsonObject app) {
        JsonObject summary = new JsonObject();
        for (String key : Arrays.asList("id", "name", "package", "size")) {
            summary.add(key, app.get(key));
        }
        summary.addProperty("icon", base + "files/icons/" + text(app, "package") + ".png");
        JsonObject file = new JsonObject();
        file.add("vername", app.get("vername"));
        file.add("vercode", app.get("vercode"));
        summary.add("file", file);
        return summary;
    }

    /** The data of getMeta: the summary plus developer, file {path, hardware.sdk}, media, stats. */
    private JsonObject details(JsonObject app) {
        String packageName = text(app, "package");
        JsonObject details = item(app);
        details.add("developer", app.get("developer"));
        JsonObject file = details.getAsJsonObject("file");
        file.addProperty("path", base + "files/" + packageName + ".apk");
        JsonObject hardware = new JsonObject();
        hardware.add("sdk", app.get("minSdk"));
        file.add("hardware", hardware);
        JsonObject media = new JsonObject();
        for (String key : Arrays.asList("description", "summary", "news")) {
            media.add(key, app.get(key));
        }
        JsonArray screenshots = new JsonArray();
        for (JsonElement element : app.getAsJsonArray("screenshots")) {
            JsonObject screenshot = element.getAsJsonObject().deepCopy();
            screenshot.addProperty("url", base + "files/screenshots/" + packageName + "-" + (screenshots.size() + 1) + ".png");
            screenshots.add(screenshot);
        }
        media.add("screenshots", screenshots);
        details.add("media", media);
        return details;
    }

    /** {pdownloads, prating: {avg, total, votes: [{value, count}] from 5 stars down to 1}}. */
    private static JsonObject stats(JsonObject app) {
        JsonObject rating = app.getAsJsonObject("rating");
        JsonObject prating = new JsonObject();
        prating.add("avg", rating.get("avg"));
        prating.add("total", rating.get("total"));
        JsonArray votes = new JsonArray();
        for (JsonElement count : rating.getAsJsonArray("votes")) {
            JsonObject vote = new JsonObject();
            vote.addProperty("value", 5 - votes.size());
            vote.add("count", count);
            votes.add(vote);
        }
        prating.add("votes", votes);
        JsonObject stats = new JsonObject();
        stats.add("pdownloads", app.get("downloads"));
        stats.add("prating", prating);
        return stats;
    }

    private static JsonObject ok() {
        JsonObject info = new JsonObject();
        info.addProperty("status", "OK");
        JsonObject answer = new JsonObject();
        answer.add("info", info);
        return answer;
    }

    private static JsonObject error(String code, String description) {
        JsonObject info = new JsonObject();
        info.addProperty("status", "FAIL");
        JsonObject error = new JsonObject();
        error.addProperty("code", code);
        error.addProperty("description", description);
        JsonArray errors = new JsonArray();
        errors.add(error);
        JsonObject answer = new JsonObject();
        answer.add("info", info);
        answer.add("errors", errors);
        return answer;
    }

    // ----- catalogue and request helpers -----

    /** The catalogue's apps as they are now: tests add and remove apps in place. */
    private List<JsonObject> apps() {
        List<JsonObject> apps = new ArrayList<>();
        for (JsonElement app : catalogue.getAsJsonArray("apps")) {
            apps.add(app.getAsJsonObject());
        }
        return apps;
    }

    private JsonObject find(String key, String value) {
        for (JsonObject app : apps()) {
            if (text(app, key).equals(value)) {
                return app;
            }
        }
        return null;
    }

    private static boolean inGroup(JsonObject app, String group) {
        for (JsonElement name : app.getAsJsonArray("groups")) {
            if (name.getAsString().equalsIgnoreCase(group)) {
                return true;
            }
        }
        return false;
    }

    private static String text(JsonObject app, String key) {
        return app.get(key).getAsString();
    }

    private static int number(Map<String, String> params, String key, int fallback) {
        return params.containsKey(key) ? Integer.parseInt(params.get(key)) : fallback;
    }

    /** Reads "key/value" and "key=value" segments, e.g. mature/false/offset=26/sort/latest. */
    private static Map<String, String> pathParams(String rawPath) {
        Map<String, String> params = new HashMap<>();
        String[] segments = rawPath.split("/");
        for (int i = 0; i < segments.length; i++) {
            int equals = segments[i].indexOf('=');
            if (equals >= 0) {
                params.put(segments[i].substring(0, equals), decode(segments[i].substring(equals + 1)));
            } else if (i + 1 < segments.length) {
                params.put(segments[i], decode(segments[++i]));
            }
        }
        return params;
    }

    private static Map<String, String> queryParams(String rawQuery) {
        Map<String, String> params = new HashMap<>();
        for (String pair : rawQuery == null ? new String[0] : rawQuery.split("&")) {
            String[] keyValue = pair.split("=", 2);
            params.put(decode(keyValue[0]), keyValue.length > 1 ? decode(keyValue[1]) : "");
        }
        return params;
    }

    /** Percent-decodes; a '+' in a path stays a plus. */
    private static String decode(String raw) {
        return URLDecoder.decode(raw.replace("+", "%2B"), StandardCharsets.UTF_8);
    }

    private static void json(HttpExchange exchange, int status, JsonElement body) throws IOException {
        send(exchange, status, "application/json; charset=utf-8", GSON.toJson(body).getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    /** One plain grey 96x96 PNG for every icon, graphic and screenshot. */
    private static byte[] placeholderPng() throws IOException {
        BufferedImage image = new BufferedImage(96, 96, BufferedImage.TYPE_INT_RGB);
        Arrays.fill(((DataBufferInt) image.getRaster().getDataBuffer()).getData(), 0xB0BEC5);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }
}

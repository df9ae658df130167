/*
 * Stand-in for the app's REST backend (base path /rest/v2/), which can't be reached from here. This file is the
 * HTTP plumbing: the JDK's HTTP server on 127.0.0.1, the routes of the app's three service interfaces, form and JSON
 * bodies in, JSON and the app's ApiError body out, and one console line per request. Backend keeps the state and the
 * rules; Zones holds the zones, tariffs and time rules from data.json.
 * Start: java -cp ... se.tortenix.server.Server [PORT] (default 8080). A test: new Server(0), url(), stop().
 */
package se.tortenix.server;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class Server {
    private static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();
    private static final String REST = "/rest/v2/";
    private static final String JSON = "application/json; charset=UTF-8";

    private interface Handler {
        Object handle(Request r);
    }

    private record Route(String method, Pattern path, Handler handler) {
    }

    private final List<Route> routes = new ArrayList<>();
    private final HttpServer http;
    private final ExecutorService pool;
    private final Backend backend;

    /** Binds 127.0.0.1:port (0 = a free port) and returns once it listens. */
    public Server(int port) throws IOException {
        Zones zones = Zones.load();
        http = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
        backend = new Backend("http://127.0.0.1:" + port(), zones);
        Backend b = backend;
        // service/AppRegistrationService: form posts, the app code in the form
        on("POST", "appreg/create", b::createRegistration);
        on("POST", "appreg/check", b::checkRegistration);
        on("POST", "appreg/confirm", b::confirmRegistration);
        // service/ParkingApi: query app_code on every call, form bodies
        on("GET", "zones", b::nearbyZones);
        on("GET", "zone/(\\d+)", r -> b.zone(r, r.number(1)));
        on("GET", "zone/(\\d+)/check", r -> b.checkZone(r, r.number(1)));
        on("GET", "features/search", b::features);
        on("POST", "parking/start", b::startParking);
        on("POST", "parking/stop", b::stopParking);
        on("POST", "parking/stoprepeating", b::stopRepeating);
        on("GET", "parking/([^/]+)", r -> b.parking(r, r.group(1)));
        on("PATCH", "parking/([^/]+)", r -> b.changeParking(r, r.group(1)));
        on("GET", "parkings", b::parkings);
        on("GET", "customer/connection", b::customerConnection);
        on("GET", "account/details", b::accountDetails);
        on("GET", "account/payment", b::payment);
        on("GET", "weblogin", b::webLogin);
        // migration/MigrationService: JSON bodies, query app_code
        on("GET", "vehicles", b::vehicles);
        on("POST", "vehicles", b::createVehicle);
        on("GET", "vehicle/([^/]+)", r -> b.vehicle(r, r.group(1)));
        on("PUT|PATCH", "vehicle/([^/]+)", r -> b.updateVehicle(r, r.group(1)));
        on("DELETE", "vehicle/([^/]+)", r -> b.deleteVehicle(r, r.group(1)));
        on("GET", "easypark/check", b::migrationCheck);
        on("GET", "easypark/status", b::migrationStatus);
        on("GET", "easypark/texts", b::migrationTexts);
        on("POST", "easypark/sendpin", b::sendMigrationPin);
        on("POST", "easypark/verifypin", b::verifyMigrationPin);
        on("GET", "easypark/review", b::migrationReview);
        on("POST", "easypark/migrate", b::migrate);
        http.createContext("/", this::exchange);
        pool = Executors.newFixedThreadPool(4, task -> {
            Thread thread = new Thread(task, "backend-stand-in");
            thread.setDaemon(true);
            return thread;
        });
        http.setExecutor(pool);
        http.start();
    }

    public int port() {
        return http.getAddress().getPort();
    }

    /** The base URL the app takes, e.g. http://127.0.0.1:8080/rest/v2/ */
    public String url() {
        return "http://127.0.0.1:" + port() + REST;
    }

    /** The last text sent to this phone number (the SMS the real service would send), or null. */
    public String lastSms(String phone) {
        String last = null;
        synchronized (backend.outbox) {
            for (String sms : backend.outbox) if (sms.startsWith(phone + ": ")) last = sms.substring(phone.length() + 2);
        }
        return last;
    }

    public void stop() {
        http.stop(0);
        pool.shutdownNow();
    }

    public static void main(String[] args) throws IOException {
        Server server = new Server(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        System.out.println("Backend stand-in listening on " + server.url() + " (web pages under /web/)");
    }

    private void on(String method, String path, Handler handler) {
        routes.add(new Route(method, Pattern.compile(path), handler));
    }

    private void exchange(HttpExchange ex) throws IOException {
        String method = ex.getRequestMethod();
        String path = ex.getRequestURI().getPath().replaceAll("/+", "/");
        System.out.println(method + " " + ex.getRequestURI());
        int status = 200;
        String type = JSON;
        String body;
        try {
            Request r = new Request(ex);
            synchronized (backend) {
                backend.settle();
                if (path.startsWith("/web/")) {
                    type = "text/html; charset=UTF-8";
                    body = backend.web(r, method, path.substring(5));
                } else {
                    Object result = route(method, path, r);
                    body = result == null ? null : GSON.toJson(result);
                }
            }
            if (body == null) {
                status = 204;
            }
        } catch (Backend.Failure f) {
            status = f.http;
            body = error(f.getMessage(), f.getMessage(), f.code, f.http);
            System.out.println("  <- " + f.http + " error " + f.code + ": " + f.getMessage());
        } catch (RuntimeException e) {
            e.printStackTrace();
            status = 500;
            body = error(String.valueOf(e), "Internal error", 500, 500);
        }
        ex.getResponseHeaders().set("Content-Type", status >= 400 ? JSON : type);
        if (body == null) {
            ex.sendResponseHeaders(status, -1);
        } else {
            byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
            ex.sendResponseHeaders(status, bytes.length);
            try (OutputStream out = ex.getResponseBody()) {
                out.write(bytes);
            }
        }
        ex.close();
    }

    /** The app's ApiError body. */
    private static String error(String developerMessage, String userMessage, int code, int http) {
        Map<String, Object> error = new LinkedHashMap<>();
        error.put("error_message_developer", developerMessage);
        error.put("error_message_user", userMessage);
        error.put("error_code", code);
        error.put("http_code", http);
        return GSON.toJson(error);
    }

    private Object route(String method, String path, Request r) {
        if (path.startsWith(REST)) {
            String tail = path.substring(REST.length());
            for (Route route : routes) {
                Matcher m = route.path.matcher(tail);
                if (method.matches(route.method) && m.matches()) {
                    r.match = m;
                    return route.handler.handle(r);
                }
            }
        }
        throw new Backend.Failure(404, 404, r.text("Hittades inte: " + path, "Not found: " + path));
    }

    /** One call: its query, form or JSON body, path groups and language (Accept-Language sv, nb or en). */
    static final class Request {
        final Map<String, String> query;
        final Map<String, String> form;
        private final String json;
        final boolean english;
        Matcher match;

        Request(HttpExchange ex) throws IOException {
            query = params(ex.getRequestURI().getRawQuery());
            String contentType = String.valueOf(ex.getRequestHeaders().getFirst("Content-Type"));
            String text = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            form = contentType.contains("x-www-form-urlencoded") ? params(text) : Map.of();
            json = contentType.contains("json") ? text : "";
            english = String.valueOf(ex.getRequestHeaders().getFirst("Accept-Language")).startsWith("en");
        }

        private static Map<String, String> params(String raw) {
            Map<String, String> map = new HashMap<>();
            if (raw != null && !raw.isEmpty()) {
                for (String pair : raw.split("&")) {
                    int eq = pair.indexOf('=');
                    String key = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8);
                    String value = eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8);
                    map.putIfAbsent(key, value);
                }
            }
            return map;
        }

        String text(String swedish, String english) {
            return this.english ? english : swedish;
        }

        String group(int i) {
            return match.group(i);
        }

        int number(int i) {
            return Integer.parseInt(match.group(i));
        }

        /** The JSON body as the given type; a missing or malformed body is a 400. */
        <T> T body(Class<T> type) {
            try {
                T value = GSON.fromJson(json, type);
                if (value != null) {
                    return value;
                }
            } catch (RuntimeException ignored) {
                // answered below
            }
            throw new Backend.Failure(400, 400, text("Felaktig begäran.", "Malformed request."));
        }

        /** A query number; absent gives the fallback, text that is no number is a 400. */
        double decimal(String name, double fallback) {
            String value = query.get(name);
            try {
                return value == null || value.isEmpty() ? fallback : Double.parseDouble(value);
            } catch (NumberFormatException e) {
                throw new Backend.Failure(400, 400, text("Ogiltigt värde för ", "Invalid value for ") + name);
            }
        }

        int integer(String name, int fallback) {
            return (int) decimal(name, fallback);
        }
    }
}

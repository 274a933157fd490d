/*
 * A stand-in for the app's API server, which cannot be had here. It serves the app's server
 * contract from a fresh copy of stubs/server/data.json, keeps its state in memory (tokens,
 * fcm_token, name, phone, profile, password) and builds every reply from that state. It listens
 * on 127.0.0.1 at the port and path of TOPUP_API_BASE.
 * Only the JDK's HTTP server and the parts of org.json that Android's copy also has are used,
 * since tests run it inside a Robolectric JVM.
 */
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ApiServer {
    public static final String DEFAULT_BASE = "http://127.0.0.1:18080/api/";
    static final String DATA_FILE = "stubs/server/data.json";
    private static final Set<String> ROUTES = new HashSet<>(Arrays.asList(
            "GET config", "POST login", "GET currency", "POST verify-pin", "GET logout", "GET extras",
            "POST fcm-token", "GET dashboard", "GET mobile-banking", "GET profile",
            "POST profile/update", "POST change-password"));

    private final JSONObject data;
    private final String prefix;
    private final Map<String, JSONObject> tokens = new ConcurrentHashMap<>();
    private HttpServer server;
    private ExecutorService executor;

    private ApiServer(JSONObject data, String prefix) {
        this.data = data;
        this.prefix = prefix;
    }

    public static ApiServer start() {
        try {
            String base = System.getenv("TOPUP_API_BASE");
            URI uri = URI.create(base == null || base.isEmpty() ? DEFAULT_BASE : base);
            String path = uri.getPath() == null || uri.getPath().isEmpty() ? "/" : uri.getPath();
            if (!path.endsWith("/")) path += "/";
            JSONObject data = new JSONObject(new String(
                    Files.readAllBytes(Paths.get(DATA_FILE)), StandardCharsets.UTF_8));
            ApiServer api = new ApiServer(data, path);
            api.server = HttpServer.create(new InetSocketAddress("127.0.0.1",
                    uri.getPort() == -1 ? 80 : uri.getPort()), 0);
            api.server.createContext("/", api::handle);
            api.executor = Executors.newCachedThreadPool();
            api.server.setExecutor(api.executor);
            api.server.start();
            return api;
        } catch (IOException | JSONException e) {
            throw new IllegalStateException("stub server could not start: " + e, e);
        }
    }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    /** The live state; replies are built from it and requests change it. */
    public JSONObject data() {
        return data;
    }

    public static void main(String[] args) throws InterruptedException {
        start();
        System.out.println("Stub API server at "
                + (System.getenv("TOPUP_API_BASE") != null ? System.getenv("TOPUP_API_BASE") : DEFAULT_BASE));
        Thread.currentThread().join();
    }

    private void handle(HttpExchange ex) throws IOException {
        int code;
        String reply;
        try {
            String path = ex.getRequestURI().getPath();
            String route = path.startsWith(prefix) ? path.substring(prefix.length()) : "";
            String text = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).trim();
            JSONObject body = text.isEmpty() ? new JSONObject() : new JSONObject(text);
            String auth = ex.getRequestHeaders().getFirst("Authorization");
            String token = auth != null && auth.startsWith("Bearer ") ? auth.substring(7).trim() : "";
            synchronized (data) {
                Object[] r = route(ex.getRequestMethod() + " " + route, body, token);
                code = (Integer) r[0];
                reply = r[1].toString();
            }
        } catch (JSONException e) {
            code = 400;
            reply = "{\"message\":\"Invalid JSON body.\"}";
        }
        byte[] bytes = reply.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }

    private Object[] route(String route, JSONObject body, String token) throws JSONException {
        if (!ROUTES.contains(route)) return new Object[] {404, message("Not found.")};
        switch (route) {
            case "GET config":
                return ok(data.optJSONObject("config"));
            case "POST login": {
                JSONArray users = data.optJSONArray("users");
                for (int i = 0; users != null && i < users.length(); i++) {
                    JSONObject u = users.getJSONObject(i);
                    if (u.optString("phone").equals(body.optString("phone"))
                            && u.optString("password").equals(body.optString("password"))) {
                        String t = UUID.randomUUID().toString();
                        tokens.put(t, u);
                        return ok(status(true, "Login successful.").put("token", t));
                    }
                }
                return ok(status(false, "Invalid phone number or password."));
            }
            case "GET currency":
                return ok(new JSONObject().put("success", true).put("data", data.optJSONArray("currencies")));
        }
        JSONObject user = tokens.get(token);
        if (user == null) {
            return new Object[] {401, message("Unauthenticated.").put("errors",
                    new JSONObject().put("session", "Your session has expired. Please log in again."))};
        }
        switch (route) {
            case "POST verify-pin":
                return ok(user.optString("pin").equals(body.optString("pin"))
                        ? status(true, "PIN verified.")
                        : new JSONObject().put("status", false).put("error", "Wrong PIN"));
            case "GET logout":
                tokens.remove(token);
                return ok(status(true, "Logged out."));
            case "GET extras":
                return ok(message("Balance loaded.")
                        .put("data", new JSONObject().put("balance", user.optString("balance"))));
            case "POST fcm-token":
                user.put("fcm_token", body.optString("fcm_token"));
                return ok(status(true, "Token saved."));
            case "GET dashboard": {
                JSONObject notices = data.optJSONObject("notices");
                if (notices == null) notices = new JSONObject();
                return ok(new JSONObject().put("status", true)
                        .put("data", pick(user, "id", "name", "balance", "country", "user_type", "profile"))
                        .put("history", user.optJSONArray("history") != null ? user.optJSONArray("history") : new JSONArray())
                        .put("cash_notice", notices.optString("cash_notice"))
                        .put("marquee", notices.optString("marquee"))
                        .put("pop_notice", notices.optString("pop_notice"))
                        .put("verification_status", user.optString("verification_status")));
            }
            case "GET mobile-banking":
                return ok(new JSONObject().put("status", true).put("data", data.optJSONArray("mobile_banking")));
            case "GET profile":
                return ok(new JSONObject().put("status", true).put("data", pick(user, "name", "phone", "email", "profile")));
            case "POST profile/update": {
                String phone = body.optString("phone");
                if (!phone.matches("01\\d{9}")) {
                    return ok(fieldError("phone", "The phone must be 11 digits starting with 01."));
                }
                String profile = body.optString("profile").replaceAll("\\s", "");
                byte[] image = null;
                if (!profile.isEmpty()) {
                    try {
                        image = Base64.getDecoder().decode(profile);
                    } catch (IllegalArgumentException e) {
                        return ok(fieldError("profile", "The profile must be a valid base64 image."));
                    }
                }
                user.put("name", body.optString("name")).put("phone", phone);
                if (image != null) {
                    user.put("profile", "data:image/jpeg;base64," + Base64.getEncoder().encodeToString(image));
                }
                return ok(status(true, "Profile updated."));
            }
            case "POST change-password":
                if (!user.optString("password").equals(body.optString("oldPassword"))) {
                    return ok(new JSONObject().put("errors", "Current password is incorrect"));
                }
                user.put("password", body.optString("newPassword"));
                return ok(status(true, "Password changed"));
            default:
                throw new IllegalStateException(route);
        }
    }

    private static Object[] ok(JSONObject reply) {
        return new Object[] {200, reply != null ? reply : new JSONObject()};
    }

    private static JSONObject message(String message) throws JSONException {
        return new JSONObject().put("message", message);
    }

    private static JSONObject status(boolean status, String message) throws JSONException {
        return message(message).put("status", status);
    }

    private static JSONObject fieldError(String field, String message) throws JSONException {
        return new JSONObject().put("status", false)
                .put("errors", new JSONObject().put(field, new JSONArray().put(message)));
    }

    private static JSONObject pick(JSONObject from, String... keys) throws JSONException {
        JSONObject out = new JSONObject();
        for (String k : keys) out.put(k, from.opt(k));
        return out;
    }
}

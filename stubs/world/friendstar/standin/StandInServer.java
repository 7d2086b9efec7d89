/*
 * Stand-in for the FriendStar site's server, for tests and local runs only (not the real site):
 * an HTTPS server on 127.0.0.1:443 that answers what the app asks of its live site.
 *
 *   GET  /native_events_api.php       the events waiting for the cookie's session (401 without one)
 *   POST /native_call_action_api.php  {"action":"decline","call_id":…} ends that call
 *   POST /party_api.php               action=native_seat_heartbeat: 200 while the seat is held,
 *                                     404 when the room has no seat held, 409 when another holds it
 *   GET  /uploads/<name>              the media files in stubs/uploads
 *
 * Other users' doings come in through its own endpoints, as another user's message, call,
 * notification or seat would:
 *   POST /__standin/session  user=…                           → {"cookie":"fs_session=…"}
 *   POST /__standin/event    user, type, title, text, url, call_id[, timestamp]  → {"event_id":…}
 *   POST /__standin/hangup   call_id=…                        the caller ends the call
 *   POST /__standin/seat     room=…[&action=release]          → {"seat_session_token":…}
 *   GET  /__standin/seat?room=…                               → {"held":…,"heartbeats":…,"mic_live":…}
 *
 * The key store comes from the build (keytool, target/standin); java.net hosts and trust settings
 * point the site host here. It runs in a JVM of its own, as the site's server would (the tests
 * start one): mvn -q -DskipTests test-compile exec:exec@stand-in
 */
package world.friendstar.standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicLong;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Serves every request through one synchronized handler on a cached thread pool, so the in-memory
 * maps and event list are read or changed by one request at a time and are lost when the process
 * ends. Each request's body and query are parsed as form fields, except that a body opening with a
 * brace is left to the JSON parse of the call-action route, and the fs_session cookie maps to a
 * user through the tokens the session route hands out. Events are never removed from the list:
 * call events are listed until their call_id is ended by decline or hangup, and other events drop
 * out once their timestamp is more than EVENT_WINDOW_SECONDS behind the clock. A seat is held by
 * one random token per room, which each heartbeat must match; the seat GET route reports the
 * heartbeat count and the last mic flag. Any exception in handling becomes a 500 JSON reply
 * carrying the exception text, and the exchange is closed in every case.
 */
public final class StandInServer {
    /** Events older than this are no longer listed; the app drops old ones itself too. */
    private static final long EVENT_WINDOW_SECONDS = 600L;

    private final Map<String, String> sessions = new HashMap<>();
    private final List<JSONObject> events = new ArrayList<>();
    private final Set<String> endedCalls = new HashSet<>();
    private final Map<String, String> seats = new HashMap<>();
    private final Map<String, Integer> heartbeats = new HashMap<>();
    private final Map<String, Boolean> micLive = new HashMap<>();
    private final AtomicLong nextEvent = new AtomicLong(1);
    private final SecureRandom random = new SecureRandom();
    private final Path uploads = Paths.get(System.getProperty("friendstar.standin.uploads", "stubs/uploads"));

    public static void main(String[] args) throws Exception {
        start();
        System.out.println("FriendStar stand-in server on https://127.0.0.1:443/");
    }

    public static void start() throws Exception {
        StandInServer server = new StandInServer();
        HttpsServer https = HttpsServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 443), 0);
        https.setHttpsConfigurator(new HttpsConfigurator(sslContext()));
        https.createContext("/", exchange -> {
            try {
                server.handle(exchange);
            } catch (Exception e) {
                try {
                    server.send(exchange, 500, new JSONObject().put("ok", false).put("error", String.valueOf(e)));
                } catch (Exception ignored) {
                }
            } finally {
                exchange.close();
            }
        });
        https.setExecutor(Executors.newCachedThreadPool());
        https.start();
    }

    private static SSLContext sslContext() throws Exception {
        char[] password = System.getProperty("friendstar.standin.keystorePassword", "friendstar").toCharArray();
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(System.getProperty("friendstar.standin.keystore", "target/standin/standin.p12"))) {
            keys.load(in, password);
        }
        KeyManagerFactory factory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        factory.init(keys, password);
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(factory.getKeyManagers(), null, null);
        return context;
    }

    private synchronized void handle(HttpExchange exchange) throws Exception {
        String path = exchange.getRequestURI().getPath();
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        Map<String, String> form = form(body);
        Map<String, String> query = form(exchange.getRequestURI().getRawQuery());
        String user = sessions.get(sessionCookie(exchange.getRequestHeaders().getFirst("Cookie")));
        long now = System.currentTimeMillis() / 1000L;
        JSONObject ok = new JSONObject().put("ok", true);
        switch (path) {
            case "/native_events_api.php": {
                if (user == null) { send(exchange, 401, new JSONObject().put("ok", false)); return; }
                JSONArray waiting = new JSONArray();
                for (JSONObject event : events) {
                    boolean call = "call".equals(event.getString("type"));
                    if (!user.equals(event.getString("user"))) continue;
                    if (call ? endedCalls.contains(event.getString("call_id")) : event.getLong("timestamp") < now - EVENT_WINDOW_SECONDS) continue;
                    JSONObject out = new JSONObject(event.toString());
                    out.remove("user");
                    waiting.put(out);
                }
                send(exchange, 200, ok.put("server_time", now).put("events", waiting));
                return;
            }
            case "/native_call_action_api.php": {
                if (user == null) { send(exchange, 401, new JSONObject().put("ok", false)); return; }
                JSONObject action = new JSONObject(body);
                String callId = action.optString("call_id", "");
                if (!"decline".equals(action.optString("action")) || !hasCall(user, callId)) { send(exchange, 404, new JSONObject().put("ok", false)); return; }
                endedCalls.add(callId);
                send(exchange, 200, ok);
                return;
            }
            case "/party_api.php": {
                if (user == null) { send(exchange, 401, new JSONObject().put("ok", false)); return; }
                String room = form.getOrDefault("room", "");
                if (!"native_seat_heartbeat".equals(form.get("action"))) { send(exchange, 400, new JSONObject().put("ok", false)); return; }
                String holder = seats.get(room);
                if (holder == null) { send(exchange, 404, new JSONObject().put("ok", false)); return; }
                if (!holder.equals(form.get("seat_session_token"))) { send(exchange, 409, new JSONObject().put("ok", false)); return; }
                heartbeats.merge(room, 1, Integer::sum);
                micLive.put(room, "1".equals(form.get("mic_live")));
                send(exchange, 200, ok);
                return;
            }
            case "/__standin/session": {
                String token = token();
                sessions.put(token, form.getOrDefault("user", "u1"));
                exchange.getResponseHeaders().add("Set-Cookie", "fs_session=" + token + "; Path=/");
                send(exchange, 200, ok.put("cookie", "fs_session=" + token));
                return;
            }
            case "/__standin/event": {
                String id = "e" + nextEvent.getAndIncrement();
                events.add(new JSONObject().put("event_id", id).put("user", form.getOrDefault("user", "u1"))
                        .put("type", form.getOrDefault("type", "message")).put("title", form.getOrDefault("title", "FriendStar"))
                        .put("text", form.getOrDefault("text", "")).put("url", form.getOrDefault("url", "messages.php"))
                        .put("call_id", form.getOrDefault("call_id", "")).put("timestamp", Long.parseLong(form.getOrDefault("timestamp", String.valueOf(now)))));
                send(exchange, 200, ok.put("event_id", id));
                return;
            }
            case "/__standin/hangup":
                endedCalls.add(form.getOrDefault("call_id", ""));
                send(exchange, 200, ok);
                return;
            case "/__standin/seat": {
                String room = form.isEmpty() ? query.getOrDefault("room", "") : form.getOrDefault("room", "");
                if ("GET".equals(exchange.getRequestMethod())) {
                    send(exchange, 200, ok.put("held", seats.containsKey(room)).put("heartbeats", heartbeats.getOrDefault(room, 0))
                            .put("mic_live", micLive.getOrDefault(room, false)));
                } else if ("release".equals(form.get("action"))) {
                    seats.remove(room);
                    send(exchange, 200, ok);
                } else {
                    String token = token();
                    seats.put(room, token);
                    send(exchange, 200, ok.put("seat_session_token", token));
                }
                return;
            }
            default:
                if (path.startsWith("/uploads/") && !path.contains("..")) {
                    Path file = uploads.resolve(path.substring("/uploads/".length()));
                    if (Files.isRegularFile(file)) {
                        byte[] bytes = Files.readAllBytes(file);
                        exchange.getResponseHeaders().add("Content-Type", String.valueOf(URLConnection.guessContentTypeFromName(file.toString())));
                        exchange.sendResponseHeaders(200, bytes.length);
                        try (OutputStream out = exchange.getResponseBody()) { out.write(bytes); }
                        return;
                    }
                }
                send(exchange, 404, new JSONObject().put("ok", false));
        }
    }

    private boolean hasCall(String user, String callId) {
        for (JSONObject event : events) {
            if (user.equals(event.optString("user")) && "call".equals(event.optString("type"))
                    && callId.equals(event.optString("call_id")) && !endedCalls.contains(callId)) return true;
        }
        return false;
    }

    private String token() {
        byte[] bytes = new byte[16];
        random.nextBytes(bytes);
        StringBuilder out = new StringBuilder();
        for (byte b : bytes) out.append(String.format("%02x", b & 0xff));
        return out.toString();
    }

    private static String sessionCookie(String header) {
        if (header == null) return "";
        for (String part : header.split(";")) {
            String[] pair = part.trim().split("=", 2);
            if (pair.length == 2 && "fs_session".equals(pair[0])) return pair[1];
        }
        return "";
    }

    private static Map<String, String> form(String raw) {
        Map<String, String> out = new HashMap<>();
        if (raw == null || raw.isEmpty() || raw.startsWith("{")) return out;
        for (String pair : raw.split("&")) {
            String[] kv = pair.split("=", 2);
            out.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8), kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
        }
        return out;
    }

    private void send(HttpExchange exchange, int code, JSONObject body) throws IOException {
        byte[] bytes = body.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().add("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) { out.write(bytes); }
    }
}

/*
 * Builds a self-contained HTML page that shows a read-only, last-seen copy of Watch Together lobby
 * and room data while the device is offline. renderWatchTogetherHtml serves a bundled asset page
 * if one exists. Otherwise it reads the signed-in account and the cached snapshot from the store,
 * and keeps the snapshot only when its viewer id matches that account. It then picks a room from
 * the request's room query, the snapshot's last room or the first cached room, and assembles the
 * lobby, room, media and chat sections. Cached values pass through sanitize or safe* helpers and
 * h() before they reach markup, and two inline scripts handle reconnecting and resuming video.
 */
package world.friendstar.app;

import android.content.Context;
import android.net.Uri;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Read-only offline Watch Together page for the APK.
 *
 * The locally rendered copy is historical: whatever this FriendStar account had
 * already seen in its cached snapshot, profile images and uploaded video URLs that
 * pass the local safety checks, and a path back to the normal web implementation
 * when connectivity returns.
 */
public final class FriendStarOfflineWatchTogetherContainer {
    /**
     * Room card hrefs add ?room=<id> to the URL built from this path, and requestedRoom reads that
     * parameter back on the next render.
     */
    public static final String OFFLINE_WATCH_PATH = "/__friendstar_offline/watch-together";
    public static final String OFFLINE_WATCH_URL = "https://social-app.example" + OFFLINE_WATCH_PATH;

    /**
     * Used only by readAssetText to open the bundled page.
     */
    private final Context context;
    /**
     * May be null; every read checks for that and falls back to the dark theme, an empty account
     * and an empty payload.
     */
    private final FriendStarOfflineStore store;

    public FriendStarOfflineWatchTogetherContainer(Context context, FriendStarOfflineStore store) {
        // Keeps the application context rather than the caller's, so the container does not hold
        // on to a short-lived context such as an Activity.
        this.context = context.getApplicationContext();
        this.store = store;
    }

    /**
     * requestUrl may be null or lack a room parameter; the room then comes from the snapshot's
     * last_room_id, and failing that from the first cached room.
     */
    public String renderWatchTogetherHtml(String requestUrl) {
        String asset = readAssetText("offline_pages/watch_together.html");
        // A non-blank bundled page is returned as it is, and the cache, theme and requestUrl go
        // unused. A missing or unreadable asset yields "" and falls through to the generated page.
        if (!asset.trim().isEmpty()) return asset;
        String theme = store == null ? "dark" : safeTheme(store.appTheme());
        JSONObject account = account();
        String userId = safeId(account.optString("user_id", ""));
        // The payload is empty unless userId is non-empty and equals the snapshot's viewer id, so
        // a cache written for another account ends up in the "No Watch Together cache yet" branch.
        JSONObject payload = cachedPayload(userId);
        JSONArray rooms = payload.optJSONArray("rooms");
        JSONObject lobby = payload.optJSONObject("lobby");
        // A missing or negative captured_at becomes 0, which the branches below treat as "no
        // usable cache".
        long capturedAt = Math.max(0L, payload.optLong("captured_at", 0L));
        String requestedRoom = requestedRoom(requestUrl);
        if (requestedRoom.isEmpty()) requestedRoom = safeRoom(payload.optString("last_room_id", ""));
        // findRoom returns the raw cached object; renderRoom sanitizes it again before anything is
        // shown.
        JSONObject selected = findRoom(rooms, requestedRoom);
        StringBuilder body = new StringBuilder();
        // The account check must come first: cachedPayload returns empty for a blank id, so
        // without it a signed-out device would get the misleading "no cache yet" message.
        if (userId.isEmpty()) {
            body.append(empty(
                    "Offline account required",
                    "Sign in online once so Watch Together history stays scoped to the correct FriendStar account on this device."));
        } else if (capturedAt <= 0L) {
            body.append(empty(
                    "No Watch Together cache yet",
                    "Open the Watch Together lobby or a room while online first. FriendStar will retain only what this account actually viewed."));
        } else {
            // Passes the selected room's normalized id so that the lobby card with the same id
            // gets the selected class. An invalid id gives "", and no card is highlighted.
            body.append(renderLobby(lobby, rooms, selected == null ? "" : safeRoom(selected.optString("room_id", ""))));
            if (selected != null) body.append(renderRoom(selected));
            else body.append(empty("Select a cached room snapshot", "The room list below is historical. It does not claim those rooms or participants are still live while you are offline."));
        }
        // The theme is already limited to [a-z0-9_-] by safeTheme, and it is still escaped before
        // going into the attributes.
        return "<!doctype html><html lang=\"en\" data-theme=\"" + h(theme) + "\" data-account-theme=\"" + h(theme) + "\" data-theme-render-access=\"1\"><head>"
                + "<meta charset=\"utf-8\"><meta name=\"viewport\" content=\"width=device-width,initial-scale=1,viewport-fit=cover\">"
                + "<title>Offline Watch Together</title>"
                + "<link rel=\"stylesheet\" href=\"https://social-app.example/assets/css/core/friendstar.css\">"
                + "<link rel=\"stylesheet\" href=\"https://social-app.example/assets/css/core/offline_theme_contrast.css\">"
                + styles() + "</head><body><main class=\"shell\">"
                + "<nav class=\"nav\"><b>FriendStar</b><span>Offline Watch Together</span>"
                + "<a href=\"https://social-app.example/__friendstar_offline/home\">Offline Home</a>"
                + "<a href=\"https://social-app.example/__friendstar_offline/movies\">Offline Movies</a></nav>"
                + "<header class=\"head\"><div><span class=\"pill\">Last-seen session cache</span>"
                + "<h1>🍿 Watch Together</h1><p>Previously viewed lobby/room state, already-rendered chat and eligible cached local media. Nothing shown here is live presence.</p></div>"
                + "<button id=\"liveWatch\" type=\"button\" disabled>Waiting for internet…</button></header>"
                + body
                + (capturedAt > 0L ? "<small class=\"captured\">Last local Watch Together sync: " + h(String.valueOf(capturedAt)) + "</small>" : "")
                + "<div class=\"readonly\"><strong>Offline read-only.</strong> Room creation/join/leave, password entry, host controls, synchronized playback broadcasts, live audience presence, Party Audio, WebRTC camera/screen sharing, temporary uploads, YouTube control, chat sending, moderation and every server mutation stay online-only and are never queued.</div>"
                + "</main>" + reconnectScript() + mediaScript() + "</body></html>";
    }

    /**
     * Renders at most 80 room cards. count rises only for rooms that survive sanitizeRoom, so
     * invalid entries do not use up slots.
     */
    private String renderLobby(JSONObject lobby, JSONArray rooms, String selectedRoom) {
        StringBuilder out = new StringBuilder("<section class=\"card\"><div class=\"section-head\"><div><span class=\"pill\">Historical lobby</span><h2>Rooms previously seen</h2></div></div><div class=\"room-grid\">");
        int count = 0;
        if (rooms != null) {
            for (int i = 0; i < rooms.length() && count < 80; i++) {
                JSONObject room = sanitizeRoom(rooms.optJSONObject(i));
                if (room.length() == 0) continue;
                appendRoomCard(out, room, safeRoom(room.optString("room_id", "")).equals(selectedRoom));
                count++;
            }
        }
        // Also shown when rooms exist but none has a valid room_id.
        if (count == 0) out.append("<p class=\"muted\">No cached Watch Together room snapshots are available yet.</p>");
        out.append("</div>");
        // lobby is null when the snapshot has no lobby object. Lobby chat is capped at 120
        // rendered messages.
        JSONArray lobbyChat = lobby == null ? null : lobby.optJSONArray("chats");
        if (lobbyChat != null && lobbyChat.length() > 0) {
            out.append("<div class=\"chat-block\"><h3>Lobby chat already viewed</h3>").append(renderChats(lobbyChat, 120)).append("</div>");
        }
        return out.append("</section>").toString();
    }

    /**
     * Re-applies the same clamps and cleanup that sanitizeRoom used, so the card is correct even
     * for input that did not pass through it.
     */
    private static void appendRoomCard(StringBuilder out, JSONObject room, boolean selected) {
        String id = safeRoom(room.optString("room_id", ""));
        // The name defaults to the room id, and to "Watch room" only when the id is blank.
        String name = safeText(room.optString("name", id.isEmpty() ? "Watch room" : id), 180);
        String host = safeText(room.optString("host", ""), 180);
        // Clamped to 0..10000: a cached -5 shows as 0 and 25000 shows as 10000.
        int count = Math.max(0, Math.min(10000, room.optInt("audience_count", 0)));
        boolean locked = room.optBoolean("locked", false);
        long seen = Math.max(0L, room.optLong("last_seen", 0L));
        // The id already matches [A-Za-z0-9_-], which Uri.encode leaves unchanged, so the link
        // round-trips through requestedRoom to the same id.
        out.append("<a class=\"room-card").append(selected ? " selected" : "").append("\" href=\"")
                .append(OFFLINE_WATCH_URL).append("?room=").append(Uri.encode(id)).append("\">")
                .append("<strong>🎬 ").append(h(name)).append("</strong>");
        if (locked) out.append("<span class=\"lock\">🔒 last seen protected</span>");
        if (!host.isEmpty()) out.append("<span>Host snapshot: ").append(h(host)).append("</span>");
        out.append("<small>Last-seen audience count: ").append(count).append("</small>");
        // Like captured_at, last_seen is printed as its raw number.
        if (seen > 0L) out.append("<small>Captured: ").append(h(String.valueOf(seen))).append("</small>");
        out.append("</a>");
    }

    /**
     * Returns "" when sanitizeRoom rejects the input, for example when the room_id is null or
     * invalid. The caller then appends nothing, and no empty-state card is shown in its place.
     */
    private static String renderRoom(JSONObject input) {
        JSONObject room = sanitizeRoom(input);
        if (room.length() == 0) return "";
        String id = safeRoom(room.optString("room_id", ""));
        String name = safeText(room.optString("name", id.isEmpty() ? "Watch room" : id), 180);
        String host = safeText(room.optString("host", ""), 180);
        JSONArray audience = room.optJSONArray("audience");
        JSONArray chats = room.optJSONArray("chats");
        JSONObject media = room.optJSONObject("media");
        long seen = Math.max(0L, room.optLong("last_seen", 0L));
        StringBuilder out = new StringBuilder("<section class=\"card room-detail\">");
        out.append("<span class=\"pill\">Historical room snapshot</span><h2>").append(h(name)).append("</h2>");
        if (!host.isEmpty()) out.append("<p class=\"muted\">Host/authority text when last viewed: ").append(h(host)).append("</p>");
        out.append("<div class=\"stale\"><strong>Not live presence.</strong> These members, chat entries and playback values are only the last state already rendered to this account.</div>");
        if (media != null) out.append(renderMedia(media));
        // The audience list comes from sanitizeRoom, so it holds at most 100 entries, each with a
        // non-blank name.
        if (audience != null && audience.length() > 0) {
            out.append("<div class=\"section\"><h3>Audience last seen</h3><div class=\"audience\">");
            for (int i = 0; i < audience.length() && i < 100; i++) {
                JSONObject user = sanitizeAudience(audience.optJSONObject(i));
                if (user.length() == 0) continue;
                // Avatars are checked again; a rejected or blank URL falls back to the "FS"
                // placeholder circle.
                String avatar = safeImageUrl(user.optString("avatar_url", ""));
                out.append("<div class=\"person\">")
                        .append(avatar.isEmpty() ? "<span class=\"avatar fallback\">FS</span>" : "<img class=\"avatar\" src=\"" + h(avatar) + "\" alt=\"\">")
                        .append("<span>").append(h(user.optString("name", "FriendStar User"))).append("</span></div>");
            }
            out.append("</div></div>");
        }
        if (chats != null && chats.length() > 0) {
            out.append("<div class=\"section\"><h3>Room chat already viewed</h3>").append(renderChats(chats, 250)).append("</div>");
        }
        if (seen > 0L) out.append("<small class=\"muted\">Room snapshot captured: ").append(h(String.valueOf(seen))).append("</small>");
        return out.append("</section>").toString();
    }

    /**
     * Returns "" for media that sanitizeMedia discards. Times are clamped and formatted: position
     * 3725.4 with duration 0 shows "local position 1:02:05" and no " / total".
     */
    private static String renderMedia(JSONObject input) {
        JSONObject media = sanitizeMedia(input);
        if (media.length() == 0) return "";
        String title = safeText(media.optString("title", "No media selected"), 260);
        // The video URL is checked again here, so a video is only embedded if it passes the same
        // upload-path rules as in sanitizeMedia.
        String url = safeCachedVideoUrl(media.optString("video_url", ""));
        String source = safeText(media.optString("source_kind", "metadata"), 40);
        double position = safeSeconds(media.optDouble("position_seconds", 0.0));
        double duration = safeSeconds(media.optDouble("duration_seconds", 0.0));
        StringBuilder out = new StringBuilder("<div class=\"section media\"><h3>Last viewed media</h3>");
        out.append("<strong>").append(h(title)).append("</strong>");
        out.append("<p class=\"muted\">Source snapshot: ").append(h(source))
                .append(" · local position ").append(h(formatSeconds(position)));
        if (duration > 0.0) out.append(" / ").append(h(formatSeconds(duration)));
        out.append("</p>");
        // The video element appears only for an eligible URL. data-resume carries the unformatted
        // seconds for mediaScript, and the error paragraph starts hidden until the player reports
        // an error.
        if (!url.isEmpty()) {
            out.append("<video id=\"offlineWatchPlayer\" controls playsinline preload=\"metadata\" src=\"")
                    .append(h(url)).append("\" data-resume=\"").append(h(String.valueOf(position))).append("\"></video>")
                    .append("<p id=\"watchMediaError\" class=\"media-error\" hidden>The session metadata is cached, but the complete media file is not currently available in the APK media cache.</p>");
        } else {
            out.append("<div class=\"media-note\">Playback metadata is retained, but this source was not a safe FriendStar-hosted /uploads/ video already eligible for the APK media cache. YouTube, Movies stream endpoints, temporary-room streams and live WebRTC media stay online-only.</div>");
        }
        return out.append("</div>").toString();
    }

    /**
     * limit counts rendered messages, not scanned entries. For example, with limit 120 and ten
     * entries with empty text first, up to 130 entries are scanned.
     */
    private static String renderChats(JSONArray input, int limit) {
        StringBuilder out = new StringBuilder("<div class=\"chat-list\">");
        int rendered = 0;
        for (int i = 0; i < input.length() && rendered < limit; i++) {
            JSONObject chat = sanitizeChat(input.optJSONObject(i));
            if (chat.length() == 0) continue;
            String avatar = safeImageUrl(chat.optString("avatar_url", ""));
            out.append("<article class=\"chat\">")
                    .append(avatar.isEmpty() ? "<span class=\"avatar fallback\">FS</span>" : "<img class=\"avatar\" src=\"" + h(avatar) + "\" alt=\"\">")
                    .append("<div><strong>").append(h(chat.optString("name", "FriendStar User"))).append("</strong>");
            String time = safeText(chat.optString("time", ""), 80);
            if (!time.isEmpty()) out.append("<small>").append(h(time)).append("</small>");
            // Chat text keeps the newlines that safeMultiline allows, and the .chat p
            // white-space:pre-line rule displays them as line breaks after h() escaping.
            out.append("<p>").append(h(chat.optString("text", ""))).append("</p></div></article>");
            rendered++;
        }
        return out.append("</div>").toString();
    }

    /**
     * A missing store, a blank string or unparsable JSON all give an empty object, which later
     * makes userId "" and shows the sign-in message.
     */
    private JSONObject account() {
        try {
            String raw = store == null ? null : store.authenticatedAccountJson();
            return raw == null || raw.trim().isEmpty() ? new JSONObject() : new JSONObject(raw);
        } catch (Throwable ignored) {
            return new JSONObject();
        }
    }

    /**
     * The stored envelope holds the real data under its payload field. A missing or blank snapshot
     * and any parse failure all give an empty object.
     */
    private JSONObject cachedPayload(String userId) {
        try {
            if (store == null || userId.isEmpty()) return new JSONObject();
            String raw = store.snapshotJson("watch_together");
            if (raw == null || raw.trim().isEmpty()) return new JSONObject();
            JSONObject envelope = new JSONObject(raw);
            JSONObject payload = new JSONObject(envelope.optString("payload", "{}"));
            // Scopes the cache to the current account: both ids pass the same safeId normalization
            // before the comparison.
            return userId.equals(safeId(payload.optString("viewer_user_id", ""))) ? payload : new JSONObject();
        } catch (Throwable ignored) {
            return new JSONObject();
        }
    }

    /**
     * Builds a new object with only known fields. A room without a valid room_id is dropped
     * entirely, audience and chats are capped at 100 and 250 kept entries, and media is added only
     * when sanitizeMedia keeps something.
     */
    private static JSONObject sanitizeRoom(JSONObject input) {
        if (input == null) return new JSONObject();
        String id = safeRoom(input.optString("room_id", ""));
        if (id.isEmpty()) return new JSONObject();
        JSONObject out = new JSONObject();
        try {
            out.put("room_id", id);
            out.put("name", safeText(input.optString("name", id), 180));
            out.put("host", safeText(input.optString("host", ""), 180));
            out.put("locked", input.optBoolean("locked", false));
            out.put("audience_count", Math.max(0, Math.min(10000, input.optInt("audience_count", 0))));
            out.put("last_seen", Math.max(0L, input.optLong("last_seen", 0L)));
            JSONArray audience = input.optJSONArray("audience");
            JSONArray safeAudience = new JSONArray();
            if (audience != null) for (int i = 0; i < audience.length() && safeAudience.length() < 100; i++) {
                JSONObject user = sanitizeAudience(audience.optJSONObject(i));
                if (user.length() > 0) safeAudience.put(user);
            }
            out.put("audience", safeAudience);
            JSONArray chats = input.optJSONArray("chats");
            JSONArray safeChats = new JSONArray();
            if (chats != null) for (int i = 0; i < chats.length() && safeChats.length() < 250; i++) {
                JSONObject chat = sanitizeChat(chats.optJSONObject(i));
                if (chat.length() > 0) safeChats.put(chat);
            }
            out.put("chats", safeChats);
            JSONObject media = sanitizeMedia(input.optJSONObject("media"));
            if (media.length() > 0) out.put("media", media);
            return out;
        } catch (Throwable ignored) {
            return new JSONObject();
        }
    }

    /**
     * Requires a non-blank name after whitespace cleanup; the avatar URL is kept as "" when it
     * fails safeImageUrl.
     */
    private static JSONObject sanitizeAudience(JSONObject input) {
        if (input == null) return new JSONObject();
        String name = safeText(input.optString("name", ""), 180);
        if (name.isEmpty()) return new JSONObject();
        JSONObject out = new JSONObject();
        try { out.put("name", name); out.put("avatar_url", safeImageUrl(input.optString("avatar_url", ""))); return out; }
        catch (Throwable ignored) { return new JSONObject(); }
    }

    /**
     * A chat entry needs non-blank text after multiline cleanup, up to 1500 characters. The name
     * defaults to "FriendStar User" when the field is absent.
     */
    private static JSONObject sanitizeChat(JSONObject input) {
        if (input == null) return new JSONObject();
        String text = safeMultiline(input.optString("text", ""), 1500);
        if (text.isEmpty()) return new JSONObject();
        JSONObject out = new JSONObject();
        try {
            out.put("name", safeText(input.optString("name", "FriendStar User"), 180));
            out.put("text", text);
            out.put("time", safeText(input.optString("time", ""), 80));
            out.put("avatar_url", safeImageUrl(input.optString("avatar_url", "")));
            return out;
        } catch (Throwable ignored) { return new JSONObject(); }
    }

    /**
     * Media is kept if it has any one of a title, an eligible video URL, a positive position or a
     * positive duration. Otherwise it returns empty, so the room shows no media section.
     */
    private static JSONObject sanitizeMedia(JSONObject input) {
        if (input == null) return new JSONObject();
        String title = safeText(input.optString("title", ""), 260);
        String video = safeCachedVideoUrl(input.optString("video_url", ""));
        double position = safeSeconds(input.optDouble("position_seconds", 0.0));
        double duration = safeSeconds(input.optDouble("duration_seconds", 0.0));
        if (title.isEmpty() && video.isEmpty() && position <= 0.0 && duration <= 0.0) return new JSONObject();
        JSONObject out = new JSONObject();
        try {
            out.put("title", title.isEmpty() ? "Previously viewed media" : title);
            out.put("video_url", video);
            // source_kind defaults to friendstar-upload when an eligible video was kept, and to
            // metadata otherwise; an explicit value is kept but trimmed to 40 characters.
            out.put("source_kind", safeText(input.optString("source_kind", video.isEmpty() ? "metadata" : "friendstar-upload"), 40));
            out.put("position_seconds", position);
            out.put("duration_seconds", duration);
            out.put("played", input.optBoolean("played", false));
            return out;
        } catch (Throwable ignored) { return new JSONObject(); }
    }

    /**
     * Matches on normalized ids. With no match or no requested id it returns entry 0, which is
     * null when that entry is not a JSON object.
     */
    private static JSONObject findRoom(JSONArray rooms, String requested) {
        if (rooms == null || rooms.length() == 0) return null;
        if (!requested.isEmpty()) for (int i = 0; i < rooms.length(); i++) {
            JSONObject room = rooms.optJSONObject(i);
            if (room != null && requested.equals(safeRoom(room.optString("room_id", "")))) return room;
        }
        return rooms.optJSONObject(0);
    }

    /**
     * A URL without a room parameter gives null from getQueryParameter, which safeText turns into
     * "". Parse failures also give "".
     */
    private static String requestedRoom(String rawUrl) {
        if (rawUrl == null || rawUrl.trim().isEmpty()) return "";
        try { return safeRoom(Uri.parse(rawUrl).getQueryParameter("room")); } catch (Throwable ignored) { return ""; }
    }

    /**
     * Accepts only https URLs on the app's own host with a path under /uploads/ or /assets/ and an
     * image extension. The checks use the lowercased path, but the original trimmed string is
     * returned. For example, .../uploads/A.PNG?v=2 passes, because the query is not part of
     * getPath.
     */
    private static String safeImageUrl(String raw) {
        String value = raw == null ? "" : raw.trim();
        if (value.isEmpty()) return "";
        try {
            Uri uri = Uri.parse(value);
            if (!trustedHttps(uri)) return "";
            String path = uri.getPath() == null ? "" : uri.getPath().toLowerCase(Locale.US);
            if (!(path.startsWith("/uploads/") || path.startsWith("/assets/"))) return "";
            if (!(path.endsWith(".png")||path.endsWith(".apng")||path.endsWith(".webp")||path.endsWith(".gif")||path.endsWith(".jpg")||path.endsWith(".jpeg")||path.endsWith(".avif")||path.endsWith(".svg"))) return "";
            return value;
        } catch (Throwable ignored) { return ""; }
    }

    /**
     * Accepts https URLs on the app host under /uploads/ that end in a listed video extension.
     * Paths containing /live/, /calls/ or /screenshare/ anywhere are refused.
     */
    private static String safeCachedVideoUrl(String raw) {
        String value = raw == null ? "" : raw.trim();
        if (value.isEmpty()) return "";
        try {
            Uri uri = Uri.parse(value);
            if (!trustedHttps(uri)) return "";
            String path = uri.getPath() == null ? "" : uri.getPath().toLowerCase(Locale.US);
            if (!path.startsWith("/uploads/")) return "";
            if (path.contains("/live/") || path.contains("/calls/") || path.contains("/screenshare/")) return "";
            if (path.endsWith(".mp4")||path.endsWith(".webm")||path.endsWith(".m4v")||path.endsWith(".mov")||path.endsWith(".ogv")||path.endsWith(".ogg")) return value;
            return "";
        } catch (Throwable ignored) { return ""; }
    }

    /**
     * The scheme must be https in any case. The host must equal the app host or end with a dot
     * followed by it, so a host that only shares its trailing letters without the dot fails.
     */
    private static boolean trustedHttps(Uri uri) {
        if (uri == null || !"https".equalsIgnoreCase(uri.getScheme())) return false;
        String host = uri.getHost();
        return host != null && (host.equalsIgnoreCase("social-app.example") || host.toLowerCase(Locale.US).endsWith(".social-app.example"));
    }

    /**
     * Runs after whitespace cleanup, so "room 7" keeps its inner space, fails the pattern and
     * becomes "".
     */
    private static String safeRoom(String raw) { String v = safeText(raw, 120); return v.matches("[A-Za-z0-9_-]{1,120}") ? v : ""; }
    /**
     * Account ids also allow dots and colons, up to 180 characters.
     */
    private static String safeId(String raw) { String v = safeText(raw, 180); return v.matches("[A-Za-z0-9._:-]{1,180}") ? v : ""; }
    /**
     * The theme is lowercased before the check, so "Light" becomes "light"; any other character
     * falls back to dark.
     */
    private static String safeTheme(String raw) { String v = safeText(raw, 80).toLowerCase(Locale.US); return v.matches("[a-z0-9_-]{1,80}") ? v : "dark"; }
    /**
     * NaN, infinities and negatives become 0, and values are capped at 86400 seconds, one day.
     */
    private static double safeSeconds(double value) { if (Double.isNaN(value) || Double.isInfinite(value) || value < 0.0) return 0.0; return Math.min(value, 24.0 * 3600.0); }
    /**
     * Rounds to whole seconds: 3725.4 gives h=1, m=125/60=2, sec=5, shown as "1:02:05", while 65
     * gives "1:05".
     */
    private static String formatSeconds(double value) { long s=Math.max(0L,Math.round(value)); long h=s/3600L; long m=(s%3600L)/60L; long sec=s%60L; return h>0L ? String.format(Locale.US,"%d:%02d:%02d",h,m,sec):String.format(Locale.US,"%d:%02d",m,sec); }
    /**
     * Turns NUL characters into spaces and CR or CRLF into \n. It collapses runs of tabs, form
     * feeds and spaces but keeps newlines, and reduces four or more newlines to three, so "a" plus
     * four CRLFs plus "b" becomes "a\n\n\nb". Trimming happens before truncating to max.
     */
    private static String safeMultiline(String raw,int max){if(raw==null)return"";String v=raw.replace('\0',' ').replace("\r\n","\n").replace('\r','\n').replaceAll("[\\t\\f ]+"," ").replaceAll("\\n{4,}","\n\n\n").trim();return v.length()>max?v.substring(0,max):v;}
    /**
     * Unlike safeMultiline, this collapses every whitespace run, newlines included, into one
     * space.
     */
    private static String safeText(String raw,int max){if(raw==null)return"";String v=raw.replace('\0',' ').replaceAll("\\s+"," ").trim();return v.length()>max?v.substring(0,max):v;}
    /**
     * The ampersand is replaced first so entities made by later steps are not escaped twice: "<"
     * becomes "&lt;", not "&amp;lt;".
     */
    private static String h(String raw){return raw==null?"":raw.replace("&","&amp;").replace("<","&lt;").replace(">","&gt;").replace("\"","&quot;").replace("'","&#39;");}
    /**
     * Both strings are escaped, so callers can pass plain text.
     */
    private static String empty(String title,String copy){return "<section class=\"card empty\"><span class=\"pill\">Offline</span><h2>"+h(title)+"</h2><p>"+h(copy)+"</p></section>";}

    /**
     * The button stays disabled until a connectivity event reports online or the native bridge's
     * isOnline returns true. location.replace swaps out the offline page, so Back does not return
     * to it.
     */
    private static String reconnectScript(){return "<script>(function(){var b=document.getElementById('liveWatch');function on(){if(!b)return;b.disabled=false;b.textContent='Return to live Watch Together';b.onclick=function(){location.replace('https://social-app.example/watch/index.php');};}window.addEventListener('friendstar:connectivity-changed',function(e){if(e.detail&&e.detail.online)on();});try{if(window.FriendStarAndroidOffline&&window.FriendStarAndroidOffline.isOnline())on();}catch(e){}})();</script>";}
    /**
     * Resumes only when the saved position is positive and more than 2 seconds before the end;
     * with duration 100 and r=99 playback starts at 0. An error shows the cache message, and a
     * later playing event hides it again.
     */
    private static String mediaScript(){return "<script>(function(){var v=document.getElementById('offlineWatchPlayer');if(!v)return;var e=document.getElementById('watchMediaError');var r=parseFloat(v.getAttribute('data-resume')||'0');v.addEventListener('loadedmetadata',function(){try{if(r>0&&isFinite(v.duration)&&r<v.duration-2)v.currentTime=r;}catch(_e){}});v.addEventListener('error',function(){if(e)e.hidden=false;});v.addEventListener('playing',function(){if(e)e.hidden=true;});})();</script>";}
    /**
     * Colors read theme variables with dark fallbacks, and most surfaces mix currentColor, so
     * light and dark themes both keep their contrast.
     */
    private static String styles(){return "<style>:root{color-scheme:dark light}*{box-sizing:border-box}body{margin:0;background:var(--fs-bg,#0b0f1a);color:var(--fs-text,#eef2ff);font-family:system-ui,-apple-system,sans-serif}.shell{max-width:1100px;margin:auto;padding:calc(14px + env(safe-area-inset-top)) 14px calc(28px + env(safe-area-inset-bottom))}.nav{display:flex;gap:12px;align-items:center;flex-wrap:wrap;margin-bottom:14px}.nav span{opacity:.72;margin-right:auto}.nav a{color:inherit;text-decoration:none}.head,.section-head{display:flex;gap:16px;justify-content:space-between;align-items:center}.head{margin-bottom:14px}.head h1,.card h2{margin:.25rem 0}.head p,.card p{opacity:.82}.head button{padding:10px 14px;border-radius:12px;border:0}.pill{display:inline-block;padding:4px 8px;border-radius:999px;background:color-mix(in srgb,currentColor 12%,transparent);font-size:.78rem}.card{background:color-mix(in srgb,currentColor 7%,transparent);border:1px solid color-mix(in srgb,currentColor 18%,transparent);border-radius:18px;padding:16px;margin:12px 0}.room-grid{display:grid;grid-template-columns:repeat(auto-fit,minmax(220px,1fr));gap:10px}.room-card{display:flex;flex-direction:column;gap:5px;color:inherit;text-decoration:none;border:1px solid color-mix(in srgb,currentColor 16%,transparent);border-radius:14px;padding:12px}.room-card.selected{outline:2px solid currentColor}.room-card small,.room-card span,.muted,.captured{opacity:.68}.lock{font-size:.78rem}.stale,.readonly,.media-note,.media-error{margin:12px 0;padding:11px;border-radius:12px;background:color-mix(in srgb,currentColor 9%,transparent);font-size:.9rem}.section{margin-top:18px}.section h3,.chat-block h3{margin-bottom:8px}.audience{display:flex;flex-wrap:wrap;gap:8px}.person{display:flex;align-items:center;gap:7px;padding:7px 9px;border-radius:999px;background:color-mix(in srgb,currentColor 8%,transparent)}.avatar{width:34px;height:34px;border-radius:50%;object-fit:cover;background:#0a0d14}.fallback{display:grid;place-items:center;font-size:.65rem}.chat-list{display:grid;gap:8px}.chat{display:flex;gap:9px;padding:10px;border-radius:12px;background:color-mix(in srgb,currentColor 6%,transparent)}.chat div{min-width:0}.chat strong,.chat small{display:block}.chat small{opacity:.62}.chat p{white-space:pre-line;margin:.3rem 0 0;line-height:1.4}.media video{width:100%;max-height:68vh;background:#000;border-radius:14px;margin-top:10px}.empty{text-align:center;padding:38px 18px}.captured{display:block;margin:12px 2px}@media(max-width:700px){.head{display:block}.head button{width:100%;margin-top:8px}.room-grid{grid-template-columns:1fr}}</style>";}
    /**
     * Reads the asset as UTF-8 line by line and adds '\n' after each line. Any failure returns "",
     * which makes the caller build the page itself, and both streams are closed in finally.
     */
    private String readAssetText(String path){if(path==null||path.trim().isEmpty())return"";InputStream in=null;BufferedReader r=null;try{in=context.getAssets().open(path);r=new BufferedReader(new InputStreamReader(in,"UTF-8"));StringBuilder o=new StringBuilder();String line;while((line=r.readLine())!=null)o.append(line).append('\n');return o.toString();}catch(Throwable ignored){return"";}finally{try{if(r!=null)r.close();}catch(Throwable ignored){}try{if(in!=null)in.close();}catch(Throwable ignored){}}}
}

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
 * Cache-backed offline Global Chat renderer for authenticated FriendStar accounts.
 *
 * Only the messages already loaded on this device are displayed. Presence,
 * reactions, composer/send controls, moderation and all new incoming messages
 * remain server-only.
 */
public final class FriendStarOfflineGlobalChatContainer {

    public static final String OFFLINE_GLOBAL_CHAT_PATH = "/__friendstar_offline/global-chat";
    public static final String OFFLINE_GLOBAL_CHAT_URL = "https://social-app.example" + OFFLINE_GLOBAL_CHAT_PATH;

    private final Context context;
    private final FriendStarOfflineStore store;

    public FriendStarOfflineGlobalChatContainer(Context context, FriendStarOfflineStore store) {
        this.context = context.getApplicationContext();
        this.store = store;
    }

    public String renderGlobalChatHtml(String requestedUrl) {
        String bundledPage = readAssetText("offline_pages/global_chat.html");
        if (!bundledPage.trim().isEmpty()) {
            return bundledPage;
        }

        JSONObject account = account();
        String viewerId = safeId(account.optString("user_id", ""));
        String viewerName = safeText(account.optString("display_name", "FriendStar User"), 180);
        String theme = store == null ? "dark" : safeTheme(store.appTheme());
        JSONObject cache = cachedPayload(viewerId);
        String activeRoom = requestedMode(requestedUrl, cache.optString("active_room", "global"));
        JSONObject room = findRoom(cache.optJSONArray("rooms"), activeRoom);
        JSONArray messages = room.optJSONArray("messages");
        String country = safeText(room.optString("country", cache.optString("active_country", "")), 120);
        String roomLabel = safeText(room.optString("room_label",
                activeRoom.equals("country")
                        ? (country.isEmpty() ? "My Country Chat" : country + " Chat")
                        : "Global Chat"), 180);
        long capturedAt = Math.max(0L, room.optLong("captured_at", cache.optLong("captured_at", 0L)));

        String list;
        if (viewerId.isEmpty()) {
            list = empty("Offline account required",
                    "Sign in online once before using the account-scoped Global Chat cache on this device.");
        } else if (messages == null || messages.length() == 0) {
            list = empty(
                    "No cached " + (activeRoom.equals("country") ? "country" : "global") + " messages yet",
                    "Open this Global Chat room while online. Messages actually loaded on this device will be kept here for offline reading.");
        } else {
            StringBuilder out = new StringBuilder("<section class=\"chat-log\">");
            int start = Math.max(0, messages.length() - 500);
            for (int i = start; i < messages.length(); i++) {
                JSONObject message = sanitizeMessage(messages.optJSONObject(i));
                if (message.length() > 0) {
                    out.append(messageMarkup(message, viewerId));
                }
            }
            list = out.append("</section>").toString();
        }

        String liveTab = "https://social-app.example/global_chat.php?room=" + Uri.encode(activeRoom);
        String globalTab = OFFLINE_GLOBAL_CHAT_URL + "?room=global";
        String countryTab = OFFLINE_GLOBAL_CHAT_URL + "?room=country";

        return new StringBuilder()
        .append("<!doctype html><html lang=\"en\" data-theme=\"").append(h(theme))
        .append("\" data-account-theme=\"").append(h(theme)).append("\" data-theme-render-access=\"1\"><head>")
        .append(head()).append(styles())
        .append("</head><body><main class=\"shell\">")
        .append("<nav class=\"nav\"><b>FriendStar</b><span>Offline Global Chat</span><a href=\"https://social-app.example/__friendstar_offline/home\">Offline Home</a><a href=\"https://social-app.example/__friendstar_offline/themes\">App Themes</a></nav>")
        .append("<header class=\"head\"><div><span class=\"pill\">Cached chat history · ").append(h(viewerName)).append("</span>")
        .append("<h1>🌐 ").append(h(roomLabel)).append("</h1>")
        .append("<p>Messages already loaded on this device. Live presence, new incoming messages, sending, replies, reactions, mentions and moderation remain online/server-authoritative.</p></div>")
        .append("<button id=\"liveChat\" data-live-url=\"").append(h(liveTab)).append("\" disabled>Waiting for internet…</button></header>")
        .append("<div class=\"room-tabs\"><a class=\"").append(activeRoom.equals("global") ? "is-active" : "")
        .append("\" href=\"").append(globalTab).append("\">🌐 Global</a>")
        .append("<a class=\"").append(activeRoom.equals("country") ? "is-active" : "")
        .append("\" href=\"").append(countryTab).append("\">📍 My Country")
        .append(country.isEmpty() ? "" : " · " + h(country)).append("</a></div>")
        .append(list)
        .append("<section class=\"safety\"><strong>Offline history only.</strong> The online user directory, presence dots, live room membership, reactions/counts, composer/send controls, moderation tools and current server state are deliberately not mirrored. Cached messages never claim to be live.</section>")
        .append(capturedAt > 0 ? "<small class=\"captured\">Last local room capture: " + h(String.valueOf(capturedAt)) + "</small>" : "")
        .append("</main>").append(script()).append("</body></html>").toString();
    }

    private JSONObject account() {
        if (store == null) return new JSONObject();
        try {
            String raw = store.authenticatedAccountJson();
            return raw == null || raw.trim().isEmpty() ? new JSONObject() : new JSONObject(raw);
        } catch (Throwable ignored) {
            return new JSONObject();
        }
    }

    private JSONObject cachedPayload(String expectedUserId) {
        if (store == null || expectedUserId.isEmpty()) return new JSONObject();
        try {
            String raw = store.snapshotJson("global_chat");
            if (raw == null || raw.trim().isEmpty()) return new JSONObject();
            JSONObject row = new JSONObject(raw);
            JSONObject source = new JSONObject(row.optString("payload", "{}"));
            String cachedUser = safeId(source.optString("viewer_user_id", ""));
            if (!expectedUserId.equals(cachedUser)) return new JSONObject();

            JSONObject sanitized = new JSONObject();
            sanitized.put("schema", 1);
            sanitized.put("viewer_user_id", expectedUserId);
            sanitized.put("captured_at", Math.max(0L, source.optLong("captured_at", 0L)));
            sanitized.put("active_room", safeMode(source.optString("active_room", "global")));
            sanitized.put("active_country", safeText(source.optString("active_country", ""), 120));
            JSONArray rooms = new JSONArray();
            JSONArray sourceRooms = source.optJSONArray("rooms");
            if (sourceRooms != null) {
                for (int i = 0; i < sourceRooms.length() && rooms.length() < 8; i++) {
                    JSONObject room = sanitizeRoom(sourceRooms.optJSONObject(i));
                    if (room.length() > 0) rooms.put(room);
                }
            }
            sanitized.put("rooms", rooms);
            return sanitized;
        } catch (Throwable ignored) {
            return new JSONObject();
        }
    }

    private static JSONObject findRoom(JSONArray rooms, String mode) {
        JSONObject best = new JSONObject();
        long bestCapture = -1L;
        if (rooms == null) return best;
        for (int i = 0; i < rooms.length(); i++) {
            JSONObject room = sanitizeRoom(rooms.optJSONObject(i));
            if (room.length() == 0 || !mode.equals(room.optString("mode", "global"))) continue;
            long captured = room.optLong("captured_at", 0L);
            if (captured >= bestCapture) {
                best = room;
                bestCapture = captured;
            }
        }
        return best;
    }

    private static JSONObject sanitizeRoom(JSONObject row) {
        JSONObject room = new JSONObject();
        if (row == null) return room;
        try {
            String mode = safeMode(row.optString("mode", "global"));
            String key = safeText(row.optString("room_key", mode), 240);
            room.put("room_key", key.isEmpty() ? mode : key);
            room.put("mode", mode);
            room.put("country", safeText(row.optString("country", ""), 120));
            room.put("room_label", safeText(row.optString("room_label",
                    mode.equals("country") ? "My Country Chat" : "Global Chat"), 180));
            room.put("captured_at", Math.max(0L, row.optLong("captured_at", 0L)));
            JSONArray messages = new JSONArray();
            JSONArray source = row.optJSONArray("messages");
            if (source != null) {
                int start = Math.max(0, source.length() - 500);
                for (int i = start; i < source.length() && messages.length() < 500; i++) {
                    JSONObject message = sanitizeMessage(source.optJSONObject(i));
                    if (message.length() > 0) messages.put(message);
                }
            }
            room.put("messages", messages);
            return room;
        } catch (Throwable ignored) {
            return new JSONObject();
        }
    }

    private static JSONObject sanitizeMessage(JSONObject row) {
        JSONObject message = new JSONObject();
        if (row == null) return message;
        try {
            String id = safeText(row.optString("message_id", ""), 220);
            if (id.isEmpty()) return message;
            message.put("message_id", id);
            message.put("seq", Math.max(0L, row.optLong("seq", 0L)));
            message.put("author_id", safeId(row.optString("author_id", "")));
            message.put("author_name", safeText(row.optString("author_name", "FriendStar User"), 180));
            message.put("author_handle", safeText(row.optString("author_handle", ""), 180));
            message.put("country", safeText(row.optString("country", ""), 120));
            message.put("time_label", safeText(row.optString("time_label", ""), 120));
            message.put("text", safeMessageText(row.optString("text", ""), 600));
            message.put("mine", row.optBoolean("mine", false));
            message.put("avatar_url", safeAvatar(row.optString("avatar_url", "")));
            message.put("bubble_asset_url", safePerkAsset(row.optString("bubble_asset_url", "")));
            JSONObject reply = sanitizeReply(row.optJSONObject("reply"));
            if (reply.length() > 0) message.put("reply", reply);
            return message;
        } catch (Throwable ignored) {
            return new JSONObject();
        }
    }

    private static JSONObject sanitizeReply(JSONObject row) {
        JSONObject reply = new JSONObject();
        if (row == null) return reply;
        try {
            String text = safeMessageText(row.optString("text", ""), 220);
            String author = safeText(row.optString("author_name", "FriendStar User"), 180);
            if (text.isEmpty() && author.isEmpty()) return reply;
            reply.put("message_id", safeText(row.optString("message_id", ""), 220));
            reply.put("author_name", author.isEmpty() ? "FriendStar User" : author);
            reply.put("text", text);
            return reply;
        } catch (Throwable ignored) {
            return new JSONObject();
        }
    }

    private static String messageMarkup(JSONObject message, String viewerId) {
        String authorId = safeId(message.optString("author_id", ""));
        String author = safeText(message.optString("author_name", "FriendStar User"), 180);
        String handle = safeText(message.optString("author_handle", ""), 180);
        String country = safeText(message.optString("country", ""), 120);
        String time = safeText(message.optString("time_label", ""), 120);
        String avatar = safeAvatar(message.optString("avatar_url", ""));
        String bubbleArt = safePerkAsset(message.optString("bubble_asset_url", ""));
        String text = safeMessageText(message.optString("text", ""), 600);
        boolean mine = message.optBoolean("mine", false)
                || (!viewerId.isEmpty() && viewerId.equals(authorId));
        JSONObject reply = sanitizeReply(message.optJSONObject("reply"));
        String profile = authorId.isEmpty() ? ""
                : "https://social-app.example/profile.php?user=" + Uri.encode(authorId);

        StringBuilder html = new StringBuilder("<article class=\"msg ")
                .append(mine ? "mine" : "theirs").append("\">");
        if (!profile.isEmpty()) {
            html.append("<a class=\"avatar-link\" href=\"").append(h(profile)).append("\">");
        }
        if (!avatar.isEmpty()) {
            html.append("<img class=\"avatar\" src=\"").append(h(avatar)).append("\" alt=\"\">");
        } else {
            html.append("<span class=\"avatar fallback\">").append(h(initial(author))).append("</span>");
        }
        if (!profile.isEmpty()) html.append("</a>");
        html.append("<div class=\"stack\"><div class=\"meta\"><strong>").append(h(author)).append("</strong>");
        if (!handle.isEmpty()) html.append("<small>@").append(h(handle.replaceFirst("^@", ""))).append("</small>");
        if (!country.isEmpty()) html.append("<span>").append(h(country)).append("</span>");
        if (!time.isEmpty()) html.append("<time>").append(h(time)).append("</time>");
        html.append("</div><div class=\"bubble\">");
        if (!bubbleArt.isEmpty()) {
            String ext = extension(bubbleArt);
            if (isImageExt(ext)) {
                html.append("<img class=\"bubble-art\" src=\"").append(h(bubbleArt)).append("\" alt=\"\">");
            } else {
                html.append("<span class=\"bubble-art-label\">✦ Cached chat perk</span>");
            }
        }
        if (reply.length() > 0) {
            html.append("<div class=\"reply\"><strong>").append(h(reply.optString("author_name", "FriendStar User")))
                    .append("</strong><span>").append(h(reply.optString("text", ""))).append("</span></div>");
        }
        html.append("<div class=\"text\">").append(h(text).replace("\n", "<br>")).append("</div></div></div></article>");
        return html.toString();
    }

    private static String requestedMode(String requestedUrl, String fallback) {
        try {
            Uri uri = Uri.parse(requestedUrl == null ? "" : requestedUrl);
            String requested = uri.getQueryParameter("room");
            if (requested != null && !requested.trim().isEmpty()) return safeMode(requested);
        } catch (Throwable ignored) {}
        return safeMode(fallback);
    }

    private static String safeMode(String value) {
        String clean = value == null ? "" : value.trim();
        return "country".equalsIgnoreCase(clean) ? "country" : "global";
    }

    private static String safeTheme(String value) {
        String theme = safeText(value, 80).toLowerCase(Locale.US);
        return theme.matches("[a-z0-9_-]{1,80}") ? theme : "dark";
    }

    private static String safeId(String value) {
        return safeText(value, 180).replaceAll("[^A-Za-z0-9._:-]", "");
    }

    private static String safeText(String value, int max) {
        String clean = value == null ? "" : value
                .replace('\u0000', ' ')
                .replaceAll("\\s+", " ")
                .trim();
        if (clean.length() > max) clean = clean.substring(0, max);
        return clean;
    }

    private static String safeMessageText(String value, int max) {
        String clean = value == null ? "" : value
                .replace('\u0000', ' ')
                .replace("\r\n", "\n")
                .replace('\r', '\n')
                .replaceAll("[\\t\\f ]+", " ")
                .replaceAll("\\n{4,}", "\n\n\n")
                .trim();
        if (clean.length() > max) clean = clean.substring(0, max);
        return clean;
    }

    private static String safeAvatar(String value) {
        return safeTrustedAsset(value, "/uploads/profile/", true);
    }

    private static String safePerkAsset(String value) {
        for (String base : new String[]{"/uploads/gear/", "/uploads/perks/", "/uploads/effects/", "/uploads/branding/", "/uploads/emojis/"}) {
            String safe = safeTrustedAsset(value, base, false);
            if (!safe.isEmpty()) return safe;
        }
        return "";
    }

    // Accepts only https assets on the app's own host under the given path family.
    private static String safeTrustedAsset(String value, String requiredBase, boolean imageOnly) {
        try {
            Uri uri = Uri.parse(value == null ? "" : value.trim());
            if (!"https".equalsIgnoreCase(uri.getScheme())) return "";
            String host = uri.getHost() == null ? "" : uri.getHost().toLowerCase(Locale.US);
            if (!host.equals("social-app.example") && !host.endsWith(".social-app.example")) return "";
            String path = uri.getPath() == null ? "" : uri.getPath().toLowerCase(Locale.US);
            if (!path.startsWith(requiredBase)) return "";
            String ext = extension(path);
            if (imageOnly) return isImageExt(ext) ? uri.toString() : "";
            return isImageExt(ext) || "svga".equals(ext) || "mp4".equals(ext) || "webm".equals(ext) ? uri.toString() : "";
        } catch (Throwable ignored) {
            return "";
        }
    }

    private static String extension(String value) {
        try {
            String path = Uri.parse(value == null ? "" : value).getPath();
            if (path == null) return "";
            int dot = path.lastIndexOf('.');
            return dot < 0 ? "" : path.substring(dot + 1).toLowerCase(Locale.US);
        } catch (Throwable ignored) {
            return "";
        }
    }

    private static boolean isImageExt(String ext) {
        return "png".equals(ext) || "apng".equals(ext) || "webp".equals(ext)
                || "gif".equals(ext) || "jpg".equals(ext) || "jpeg".equals(ext)
                || "avif".equals(ext);
    }

    private static String initial(String value) {
        String clean = safeText(value, 180);
        return clean.isEmpty() ? "F" : clean.substring(0, 1).toUpperCase(Locale.US);
    }

    private static String empty(String title, String body) {
        return "<section class=\"empty\"><span>💬</span><h2>" + h(title) + "</h2><p>" + h(body) + "</p></section>";
    }

    private static String head() {
        return "<meta charset=\"utf-8\"><meta name=\"viewport\" content=\"width=device-width,initial-scale=1,viewport-fit=cover\"><title>Offline Global Chat · FriendStar</title><link rel=\"stylesheet\" href=\"https://social-app.example/assets/css/core/friendstar.css\"><link rel=\"stylesheet\" href=\"https://social-app.example/assets/css/core/character_themes.css\"><link rel=\"stylesheet\" href=\"https://social-app.example/assets/css/core/crayon_shinchan_theme.css\"><link rel=\"stylesheet\" href=\"https://social-app.example/assets/css/core/light_theme_accessibility.css\"><link rel=\"stylesheet\" href=\"https://social-app.example/assets/css/core/offline_theme_contrast.css\">";
    }

    private static String styles() {
        return "<style>html,body{margin:0;min-height:100%;background:var(--fs-bg,#060912);color:var(--fs-text,#eef3ff);font-family:system-ui,-apple-system,Segoe UI,Roboto,sans-serif}*{box-sizing:border-box}.shell{width:min(920px,100%);margin:auto;padding:18px 14px 48px}.nav{display:flex;gap:12px;align-items:center;flex-wrap:wrap;padding:10px 0 18px}.nav span{color:var(--fs-muted,#94a4c0);margin-right:auto}.nav a,.room-tabs a{color:var(--fs-text,#fff);text-decoration:none;border:1px solid var(--fs-line,#2a3858);background:var(--fs-panel-2,#121b30);padding:9px 12px;border-radius:12px}.head{display:flex;justify-content:space-between;align-items:flex-start;gap:18px;background:var(--fs-panel,#10182a);border:1px solid var(--fs-line,#283858);border-radius:22px;padding:18px}.head h1{margin:8px 0 5px}.head p{color:var(--fs-muted,#a5b2c8);line-height:1.5;margin:0}.head button{border:0;border-radius:12px;padding:11px 14px;background:var(--fs-accent,#3478f6);color:var(--fs-accent-contrast,#fff);font-weight:800}.head button:disabled{opacity:.55}.pill{display:inline-flex;border:1px solid var(--fs-line,#2a3858);background:var(--fs-panel-2,#141d31);border-radius:999px;padding:5px 9px;color:var(--fs-muted,#b6c2d7);font-size:12px}.room-tabs{display:flex;gap:10px;flex-wrap:wrap;margin:14px 0}.room-tabs a.is-active{border-color:var(--fs-accent,#3478f6);box-shadow:0 0 0 1px var(--fs-accent,#3478f6) inset}.chat-log{display:flex;flex-direction:column;gap:10px;background:var(--fs-panel,#10182a);border:1px solid var(--fs-line,#283858);border-radius:22px;padding:14px;min-height:220px}.msg{display:flex;gap:10px;align-items:flex-start}.msg.mine{flex-direction:row-reverse}.avatar-link{text-decoration:none}.avatar{width:40px;height:40px;border-radius:50%;object-fit:cover;display:grid;place-items:center;flex:0 0 auto}.avatar.fallback{background:var(--fs-panel-2,#1c2944);border:1px solid var(--fs-line,#34486e);color:var(--fs-text,#fff);font-weight:900}.stack{max-width:min(78%,680px)}.mine .stack{align-items:flex-end}.meta{display:flex;gap:7px;align-items:center;flex-wrap:wrap;color:var(--fs-muted,#93a4bf);font-size:12px;margin:0 4px 4px}.meta strong{color:var(--fs-text,#fff);font-size:13px}.bubble{position:relative;overflow:hidden;background:var(--fs-panel-2,#17233b);border:1px solid var(--fs-line,#2c3f65);border-radius:17px;padding:10px 12px}.mine .bubble{border-color:color-mix(in srgb,var(--fs-accent,#3478f6) 65%,var(--fs-line,#2c3f65))}.bubble-art{position:absolute;inset:0;width:100%;height:100%;object-fit:cover;opacity:.18;pointer-events:none}.bubble-art-label{display:block;font-size:10px;color:var(--fs-muted,#a5b2c8);margin-bottom:5px}.reply{position:relative;border-left:3px solid var(--fs-accent,#3478f6);padding:5px 8px;margin-bottom:7px;background:color-mix(in srgb,var(--fs-panel,#10182a) 75%,transparent);border-radius:7px;display:flex;flex-direction:column}.reply span{color:var(--fs-muted,#b0bdd2);font-size:12px}.text{position:relative;line-height:1.45;overflow-wrap:anywhere;white-space:normal}.empty,.safety{margin-top:14px;border:1px solid var(--fs-line,#293958);background:var(--fs-panel,#10182a);border-radius:18px;padding:18px}.empty{text-align:center}.empty span{font-size:30px}.empty p,.safety{color:var(--fs-muted,#a7b4c9);line-height:1.5}.safety strong{color:var(--fs-text,#fff)}.captured{display:block;color:var(--fs-muted,#93a4bf);margin:12px 4px}@media(max-width:640px){.head{flex-direction:column}.head button{width:100%}.stack{max-width:82%}}</style>";
    }

    private static String script() {
        return "<script>(function(){var b=document.getElementById('liveChat');function online(){if(!b)return;b.disabled=false;b.textContent='Refresh live Global Chat';b.onclick=function(){location.replace(b.getAttribute('data-live-url'));};}window.addEventListener('friendstar:connectivity-changed',function(e){if(e.detail&&e.detail.online)online();});try{if(window.FriendStarAndroidOffline&&window.FriendStarAndroidOffline.isOnline())online();}catch(e){}})();</script>";
    }

    private static String h(String value) {
        String clean = value == null ? "" : value;
        return clean.replace("&", "&amp;")
                .replace("<", "&lt;")
                .replace(">", "&gt;")
                .replace("\"", "&quot;")
                .replace("'", "&#39;");
    }


    private String readAssetText(String assetPath) {
        if (assetPath == null || assetPath.trim().isEmpty()) return "";
        InputStream input = null;
        BufferedReader reader = null;
        try {
            input = context.getAssets().open(assetPath);
            reader = new BufferedReader(new InputStreamReader(input, "UTF-8"));
            StringBuilder output = new StringBuilder();
            String line;
            while ((line = reader.readLine()) != null) output.append(line).append('\n');
            return output.toString();
        } catch (Throwable ignored) {
            return "";
        } finally {
            if (reader != null) { try { reader.close(); } catch (Throwable ignored) {} }
            if (input != null) { try { input.close(); } catch (Throwable ignored) {} }
        }
    }
}

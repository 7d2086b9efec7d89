package world.friendstar.app;

import android.content.Context;
import android.net.Uri;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;

import org.json.JSONArray;
import org.json.JSONObject;

public final class FriendStarOfflineNotificationsContainer {
    public static final String OFFLINE_NOTIFICATIONS_PATH = "/__friendstar_offline/notifications";
    public static final String OFFLINE_NOTIFICATIONS_URL = "https://social-app.example/__friendstar_offline/notifications";
    private static final int MAX_ITEMS = 500;
    private static final String BUNDLED_OFFLINE_NOTIFICATIONS_ASSET = "offline_pages/notifications.html";

    private final Context context;
    private final FriendStarOfflineStore store;

    public FriendStarOfflineNotificationsContainer(Context context, FriendStarOfflineStore store) {
        this.context = context.getApplicationContext();
        this.store = store;
    }

    public String renderNotificationsHtml() {
        String bundled = readAssetText(BUNDLED_OFFLINE_NOTIFICATIONS_ASSET);
        if (!bundled.trim().isEmpty()) return bundled;

        JSONObject payload = cachedPayload();
        String theme = store == null ? "dark" : safeTheme(store.appTheme());
        long cachedAt = Math.max(0L, payload.optLong("captured_at", 0L));
        JSONArray items = payload.optJSONArray("items");
        StringBuilder body = new StringBuilder();
        if (cachedAt <= 0L) {
            body.append("<section class=\"empty\"><span class=\"pill\">Offline</span><h2>No notifications cached yet</h2><p>Open the Notifications page or notification panel once while online. Only notifications actually loaded on this device will be available offline.</p></section>");
        } else if (items == null || items.length() == 0) {
            body.append("<section class=\"empty\"><span class=\"pill\">Last synced</span><h2>No cached notifications</h2><p>The last loaded Notifications page was empty. Read/unread state and live badge counts remain online-only.</p></section>");
        } else {
            body.append("<section class=\"notification-list\">");
            for (int i = 0; i < items.length() && i < MAX_ITEMS; i++) {
                JSONObject item = sanitizeItem(items.optJSONObject(i));
                if (item.length() == 0) continue;
                body.append(card(item));
            }
            body.append("</section>");
        }

        return "<!doctype html><html lang=\"en\" data-theme=\"" + h(theme)
                + "\" data-account-theme=\"" + h(theme)
                + "\" data-theme-render-access=\"1\"><head><meta charset=\"utf-8\"><meta name=\"viewport\" content=\"width=device-width,initial-scale=1,viewport-fit=cover\">"
                + "<title>Offline Notifications</title><link rel=\"stylesheet\" href=\"https://social-app.example/assets/css/core/friendstar.css\">"
                + "<link rel=\"stylesheet\" href=\"https://social-app.example/assets/css/core/character_themes.css\">"
                + "<link rel=\"stylesheet\" href=\"https://social-app.example/assets/css/core/crayon_shinchan_theme.css\">"
                + "<link rel=\"stylesheet\" href=\"https://social-app.example/assets/css/core/light_theme_accessibility.css\">"
                + "<link rel=\"stylesheet\" href=\"https://social-app.example/assets/css/core/offline_theme_contrast.css\">"
                + styles() + "</head><body><main class=\"shell\"><nav class=\"nav\"><b>FriendStar</b><span>Offline Notifications</span>"
                + "<a href=\"https://social-app.example/__friendstar_offline/home\">Offline Home</a><a href=\"https://social-app.example/__friendstar_offline/themes\">App Themes</a></nav>"
                + "<header class=\"head\"><div><span class=\"pill\">Account-scoped cache</span><h1>🔔 Notifications</h1><p>Notifications already loaded on this device. Live unread counts, read state, deletes and notification actions stay server-authoritative.</p></div>"
                + "<button id=\"liveNotifications\" type=\"button\" disabled>Waiting for internet…</button></header>"
                + body
                + "<section class=\"privacy\"><strong>Offline read-only.</strong> Notification links are not activated from the cached copy. Token/wallet/diamond values are hidden, and no mark-read, mark-all-read, follow, accept, delete or other server mutation runs offline.</section>"
                + (cachedAt > 0 ? "<small class=\"captured\">Last local notification sync: " + h(String.valueOf(cachedAt)) + "</small>" : "")
                + "</main>" + script() + "</body></html>";
    }

    private JSONObject cachedPayload() {
        if (store == null) return new JSONObject();
        try {
            String accountRaw = store.authenticatedAccountJson();
            if (accountRaw == null || accountRaw.trim().isEmpty()) return new JSONObject();
            String viewer = safeText(new JSONObject(accountRaw).optString("user_id", ""), 180);
            if (viewer.isEmpty()) return new JSONObject();
            String raw = store.snapshotJson("notifications");
            if (raw == null || raw.trim().isEmpty()) return new JSONObject();
            JSONObject wrapper = new JSONObject(raw);
            JSONObject payload = new JSONObject(wrapper.optString("payload", "{}"));
            // Only show a snapshot that belongs to the currently signed-in account.
            if (!viewer.equals(safeText(payload.optString("viewer_user_id", ""), 180))) return new JSONObject();
            JSONObject clean = new JSONObject();
            clean.put("schema", 1);
            clean.put("viewer_user_id", viewer);
            clean.put("captured_at", Math.max(0L, payload.optLong("captured_at", 0L)));
            JSONArray out = new JSONArray();
            JSONArray raws = payload.optJSONArray("items");
            if (raws != null) {
                for (int i = 0; i < raws.length() && out.length() < MAX_ITEMS; i++) {
                    JSONObject item = sanitizeItem(raws.optJSONObject(i));
                    if (item.length() > 0) out.put(item);
                }
            }
            clean.put("items", out);
            return clean;
        } catch (Throwable ignore) {
            return new JSONObject();
        }
    }

    private static JSONObject sanitizeItem(JSONObject source) {
        JSONObject out = new JSONObject();
        if (source == null) return out;
        try {
            String id = safeText(source.optString("notification_id", ""), 220);
            if (id.isEmpty()) return out;
            out.put("notification_id", id);
            out.put("actor_user_id", safeText(source.optString("actor_user_id", ""), 180));
            String actor = safeText(source.optString("actor_name", "FriendStar"), 180);
            out.put("actor_name", actor.isEmpty() ? "FriendStar" : actor);
            out.put("avatar_url", safeAvatarUrl(source.optString("avatar_url", "")));
            out.put("icon", safeText(source.optString("icon", "🔔"), 32));
            out.put("line", safeDisplayText(source.optString("line", ""), 420));
            out.put("excerpt", safeDisplayText(source.optString("excerpt", ""), 420));
            out.put("created_at", safeText(source.optString("created_at", ""), 120));
            out.put("time_label", safeText(source.optString("time_label", ""), 120));
            out.put("captured_at", Math.max(0L, source.optLong("captured_at", 0L)));
            JSONArray assets = new JSONArray();
            JSONArray rawAssets = source.optJSONArray("asset_urls");
            if (rawAssets != null) {
                for (int i = 0; i < rawAssets.length() && assets.length() < 8; i++) {
                    String url = safeAssetUrl(rawAssets.optString(i, ""));
                    if (!url.isEmpty() && !contains(assets, url)) assets.put(url);
                }
            }
            out.put("asset_urls", assets);
        } catch (Throwable ignore) {
            return new JSONObject();
        }
        return out;
    }

    private static String card(JSONObject item) {
        String actorId = safeText(item.optString("actor_user_id", ""), 180);
        String actor = safeText(item.optString("actor_name", "FriendStar"), 180);
        String avatar = safeAvatarUrl(item.optString("avatar_url", ""));
        String icon = safeText(item.optString("icon", "🔔"), 32);
        if (icon.isEmpty()) icon = "🔔";
        String line = safeDisplayText(item.optString("line", ""), 420);
        String excerpt = safeDisplayText(item.optString("excerpt", ""), 420);
        String time = safeText(item.optString("time_label", ""), 120);
        String profile = actorId.isEmpty() ? "" : ("https://social-app.example/profile.php?user=" + Uri.encode(actorId));
        String actorHtml = profile.isEmpty() ? ("<strong>" + h(actor) + "</strong>") : ("<a href=\"" + h(profile) + "\"><strong>" + h(actor) + "</strong></a>");
        String avatarHtml = avatar.isEmpty()
                ? "<span class=\"avatar fallback\">FS</span>"
                : "<img class=\"avatar\" src=\"" + h(avatar) + "\" alt=\"\">";
        return "<article class=\"notification-card\"><div class=\"avatar-wrap\">" + avatarHtml
                + "<span class=\"type-icon\">" + h(icon) + "</span></div><div class=\"copy\">"
                + actorHtml + (line.isEmpty() ? "" : "<p class=\"line\">" + h(line) + "</p>")
                + (excerpt.isEmpty() ? "" : "<p class=\"excerpt\">" + h(excerpt) + "</p>")
                + (time.isEmpty() ? "" : "<small>" + h(time) + " · last-synced copy</small>") + "</div></article>";
    }

    private static boolean contains(JSONArray array, String value) {
        if (array == null || value == null) return false;
        for (int i = 0; i < array.length(); i++) if (value.equals(array.optString(i, ""))) return true;
        return false;
    }

    // Masks currency amounts and token/wallet balances in cached text.
    private static String safeDisplayText(String raw, int max) {
        String text = safeText(raw, max);
        text = text.replaceAll("(?i)[$₱€£]\\s*\\d[\\d,]*(?:\\.\\d+)?", "[value hidden offline]");
        text = text.replaceAll("(?i)\\b\\d[\\d,]*(?:\\.\\d+)?\\s*(?:tokens?|diamonds?|coins?|credits?)\\b", "[value hidden offline]");
        text = text.replaceAll("(?i)\\b(?:wallet|seller\\s+wallet|token|diamond|coin)\\s+balance\\b[^·|]{0,40}", "balance hidden offline");
        return safeText(text, max);
    }

    private static String safeAvatarUrl(String raw) {
        String url = safeAssetUrl(raw);
        if (url.isEmpty()) return "";
        try {
            String path = Uri.parse(url).getPath();
            return path != null && path.toLowerCase().startsWith("/uploads/profile/") ? url : "";
        } catch (Throwable ignore) {
            return "";
        }
    }

    // Accepts only https image uploads served from the site's own hosts.
    private static String safeAssetUrl(String raw) {
        String value = raw == null ? "" : raw.trim();
        if (value.isEmpty()) return "";
        try {
            Uri uri = Uri.parse(value);
            if (!"https".equalsIgnoreCase(uri.getScheme())) return "";
            String host = uri.getHost();
            if (host == null || (!host.equalsIgnoreCase("social-app.example") && !host.toLowerCase().endsWith(".social-app.example"))) return "";
            String path = uri.getPath() == null ? "" : uri.getPath().toLowerCase();
            if (!path.startsWith("/uploads/")) return "";
            if (!(path.endsWith(".png") || path.endsWith(".apng") || path.endsWith(".webp")
                    || path.endsWith(".gif") || path.endsWith(".jpg") || path.endsWith(".jpeg")
                    || path.endsWith(".avif") || path.endsWith(".svg") || path.endsWith(".svga"))) return "";
            return value;
        } catch (Throwable ignore) {
            return "";
        }
    }

    private static String safeTheme(String raw) {
        String theme = safeText(raw, 80).toLowerCase();
        return theme.matches("[a-z0-9_-]{1,80}") ? theme : "dark";
    }

    private static String safeText(String raw, int max) {
        String text = raw == null ? "" : raw.replace('\u0000', ' ').replaceAll("\\s+", " ").trim();
        return text.length() <= max ? text : text.substring(0, max);
    }

    private static String h(String raw) {
        return raw == null ? "" : raw.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;").replace("'", "&#39;");
    }

    private static String styles() {
        return "<style>html,body{margin:0;min-height:100%;background:var(--fs-bg,#07101f);color:var(--fs-text,#f7f9ff);font-family:system-ui,-apple-system,Segoe UI,Roboto,sans-serif}*{box-sizing:border-box}.shell{max-width:900px;margin:auto;padding:14px 12px 52px}.nav{display:flex;align-items:center;gap:10px;flex-wrap:wrap;padding:10px 12px;border:1px solid var(--fs-line);background:var(--fs-panel);border-radius:14px;position:sticky;top:8px;z-index:5}.nav span{margin-right:auto;color:var(--fs-muted)}.nav a{color:var(--fs-text);text-decoration:none;border:1px solid var(--fs-line);background:var(--fs-panel-2);padding:8px 10px;border-radius:10px}.head{display:flex;justify-content:space-between;gap:18px;align-items:end;padding:22px 2px 14px}.head h1{font-size:clamp(30px,6vw,46px);margin:7px 0}.head p{max-width:690px;color:var(--fs-muted);line-height:1.55}.head button{border:0;border-radius:11px;padding:10px 14px;background:var(--fs-accent);color:var(--fs-accent-contrast,#fff);font-weight:800}.head button:disabled{opacity:.55}.pill{display:inline-flex;padding:5px 9px;border:1px solid var(--fs-line);border-radius:999px;background:var(--fs-panel-2);font-size:12px;font-weight:800}.notification-list{display:grid;gap:8px}.notification-card{display:grid;grid-template-columns:64px minmax(0,1fr);gap:11px;align-items:center;padding:12px;border:1px solid var(--fs-line);background:var(--fs-panel);border-radius:15px}.avatar-wrap{position:relative;width:58px;height:58px}.avatar{width:54px;height:54px;border-radius:50%;object-fit:cover;border:1px solid var(--fs-line);background:var(--fs-panel-2)}.avatar.fallback{display:grid;place-items:center;font-weight:900}.type-icon{position:absolute;right:0;bottom:0;width:25px;height:25px;border-radius:50%;display:grid;place-items:center;background:var(--fs-accent);color:#fff;border:2px solid var(--fs-panel);font-size:13px}.copy{min-width:0}.copy a{color:var(--fs-text);text-decoration:none}.copy p{margin:3px 0;line-height:1.42}.copy .line{color:var(--fs-text)}.copy .excerpt{color:var(--fs-muted)}.copy small{display:block;margin-top:5px;color:var(--fs-accent);font-weight:700}.empty,.privacy{border:1px solid var(--fs-line);background:var(--fs-panel);border-radius:16px;padding:18px}.empty h2{margin:10px 0 5px}.empty p,.privacy{color:var(--fs-muted);line-height:1.55}.privacy{margin-top:16px}.privacy strong{color:var(--fs-text)}.captured{display:block;color:var(--fs-muted);margin:12px 2px}@media(max-width:650px){.head{display:block}.head button{width:100%;margin-top:10px}.notification-card{grid-template-columns:58px minmax(0,1fr)}}</style>";
    }

    private static String script() {
        return "<script>(function(){var b=document.getElementById('liveNotifications');function online(){if(!b)return;b.disabled=false;b.textContent='Refresh live Notifications';b.onclick=function(){location.replace('https://social-app.example/notification.php');};}window.addEventListener('friendstar:connectivity-changed',function(e){if(e.detail&&e.detail.online)online();});try{if(window.FriendStarAndroidOffline&&window.FriendStarAndroidOffline.isOnline())online();}catch(e){}})();</script>";
    }

    private String readAssetText(String assetPath) {
        if (assetPath == null || assetPath.trim().isEmpty()) return "";
        InputStream in = null;
        BufferedReader reader = null;
        try {
            in = context.getAssets().open(assetPath);
            reader = new BufferedReader(new InputStreamReader(in, "UTF-8"));
            StringBuilder out = new StringBuilder();
            String line;
            while ((line = reader.readLine()) != null) out.append(line).append('\n');
            return out.toString();
        } catch (Throwable ignore) {
            return "";
        } finally {
            if (reader != null) {
                try { reader.close(); } catch (Throwable ignore) {}
            }
            if (in != null) {
                try { in.close(); } catch (Throwable ignore) {}
            }
        }
    }
}

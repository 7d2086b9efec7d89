package world.friendstar.app;

import android.content.Context;
import android.net.Uri;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Installed, HTML-only Reels container.
 * Prefers the bundled offline page; otherwise renders Reels browsed earlier from their cached, sanitized metadata.
 * Live server data such as reactions, comments, shares, gifts and counters is not shown.
 */
public final class FriendStarOfflineReelsContainer {
    public static final String OFFLINE_REELS_URL = "https://social-app.example/__friendstar_offline/reels";
    public static final String OFFLINE_REELS_PATH = "/__friendstar_offline/reels";

    private final Context context;
    private final FriendStarOfflineStore store;

    public FriendStarOfflineReelsContainer(Context context, FriendStarOfflineStore store) {
        this.context = context.getApplicationContext();
        this.store = store;
    }


    public String renderReelsHtml() {
        String bundled = readAssetText("offline_pages/reels.html");
        if (!bundled.trim().isEmpty()) return bundled;

        JSONObject payload = cachedPayload();
        JSONArray items = payload.optJSONArray("reels");
        String theme = store == null ? "dark" : safeTheme(store.appTheme());
        long capturedAt = Math.max(0, payload.optLong("captured_at", 0));

        StringBuilder body = new StringBuilder();
        JSONArray safeItems = new JSONArray();
        if (items != null) {
            for (int i = 0; i < items.length(); i++) {
                JSONObject safe = sanitizeReel(items.optJSONObject(i));
                if (safe.length() == 0) continue;
                safeItems.put(safe);
                body.append(cardMarkup(safe, safeItems.length() - 1));
            }
        }
        if (body.length() == 0) {
            body.append("<section class=\"offline-empty\"><span class=\"offline-pill\">Offline</span><h2>No browsed Reels cached yet</h2><p>FriendStar keeps Reels that this device actually opened while online. Browse a Reel online once and the APK will keep its safe metadata and reuse the persistent video cache for offline replay.</p></section>");
        }

        return "<!doctype html><html lang=\"en\" data-theme=\"" + h(theme) + "\" data-account-theme=\"" + h(theme) + "\" data-theme-render-access=\"1\"><head>" + head() + styles() + "</head><body>" +
                "<main class=\"offline-reels-shell\"><nav class=\"offline-nav\"><b>FriendStar</b><span>Offline Reels</span><a href=\"https://social-app.example/__friendstar_offline/home\">Offline Home</a><a href=\"https://social-app.example/__friendstar_offline/themes\">App Themes</a></nav>" +
                "<section class=\"offline-reels-head\"><div><span class=\"offline-pill\">Browsed on this device</span><h1>Reels</h1><p>Only Reels already browsed online are listed. Likes, comments, shares, gift sending, live counts and follow state stay server-authoritative and are intentionally hidden offline.</p></div><button id=\"liveReels\" type=\"button\" disabled>Waiting for internet…</button></section>" +
                "<section class=\"offline-reels-feed\" id=\"offlineReelsFeed\">" + body + "</section>" +
                (capturedAt > 0 ? "<small class=\"offline-captured\">Last Reels cache update: " + h(String.valueOf(capturedAt)) + "</small>" : "") +
                "</main>" + script(safeItems) + "</body></html>";
    }

    private JSONObject cachedPayload() {
        if (store == null) return new JSONObject();
        try {
            String raw = store.snapshotJson("reels");
            if (raw == null || raw.trim().isEmpty()) return new JSONObject();
            JSONObject outer = new JSONObject(raw);
            return new JSONObject(outer.optString("payload", "{}"));
        } catch (Throwable ignored) { return new JSONObject(); }
    }

    private static JSONObject sanitizeReel(JSONObject source) {
        JSONObject out = new JSONObject();
        if (source == null) return out;
        try {
            String id = safeText(source.optString("id", ""), 180);
            String video = safeUrl(source.optString("video_url", ""));
            if (id.isEmpty() || video.isEmpty()) return new JSONObject();
            out.put("id", id);
            out.put("author_id", safeText(source.optString("author_id", ""), 180));
            out.put("author_name", safeText(source.optString("author_name", "FriendStar User"), 180));
            out.put("avatar_url", safeUrl(source.optString("avatar_url", "")));
            out.put("caption", safeText(source.optString("caption", ""), 1800));
            out.put("created_label", safeText(source.optString("created_label", ""), 120));
            out.put("video_url", video);
            out.put("poster_url", safeUrl(source.optString("poster_url", "")));
            out.put("viewed_at", Math.max(0, source.optLong("viewed_at", 0)));
            return out;
        } catch (Throwable ignored) { return new JSONObject(); }
    }

    private static String cardMarkup(JSONObject r, int index) {
        String id = safeText(r.optString("id", ""), 180);
        String name = safeText(r.optString("author_name", "FriendStar User"), 180);
        String avatar = safeUrl(r.optString("avatar_url", ""));
        String caption = safeText(r.optString("caption", ""), 1800);
        String created = safeText(r.optString("created_label", ""), 120);
        String video = safeUrl(r.optString("video_url", ""));
        String poster = safeUrl(r.optString("poster_url", ""));
        String author = safeText(r.optString("author_id", ""), 180);
        String nameHtml = author.isEmpty() ? "<strong>" + h(name) + "</strong>" : "<a class=\"offline-profile-link\" href=\"https://social-app.example/profile.php?user=" + h(Uri.encode(author)) + "\">" + h(name) + "</a>";
        return "<article class=\"offline-reel\" data-offline-reel=\"" + index + "\" data-post-id=\"" + h(id) + "\">" +
                "<div class=\"offline-reel-media\"><video controls playsinline preload=\"metadata\" src=\"" + h(video) + "\"" + (poster.isEmpty() ? "" : " poster=\"" + h(poster) + "\"") + "></video><div class=\"offline-media-error\" hidden>Video bytes are not fully available in the local cache. Reconnect once and replay this Reel online so FriendStar can finish caching it.</div></div>" +
                "<div class=\"offline-reel-copy\"><div class=\"offline-author\">" + (avatar.isEmpty() ? "<span class=\"offline-avatar fallback\">" + h(initial(name)) + "</span>" : "<img class=\"offline-avatar\" src=\"" + h(avatar) + "\" alt=\"\">") + "<div>" + nameHtml + "<small>Browsed online · cached</small></div></div>" +
                (caption.isEmpty() ? "" : "<p>" + h(caption) + "</p>") +
                (created.isEmpty() ? "" : "<small class=\"offline-created\">" + h(created) + "</small>") +
                "<div class=\"offline-readonly\">Offline replay · reactions, comments, shares, gifts and live counters are hidden.</div></div></article>";
    }

    private static String head() {
        return "<meta charset=\"utf-8\"><meta name=\"viewport\" content=\"width=device-width,initial-scale=1,viewport-fit=cover\"><title>Offline Reels</title><link rel=\"stylesheet\" href=\"https://social-app.example/assets/css/core/friendstar.css\"><link rel=\"stylesheet\" href=\"https://social-app.example/assets/css/core/character_themes.css\"><link rel=\"stylesheet\" href=\"https://social-app.example/assets/css/core/crayon_shinchan_theme.css\"><link rel=\"stylesheet\" href=\"https://social-app.example/assets/css/core/light_theme_accessibility.css\"><link rel=\"stylesheet\" href=\"https://social-app.example/assets/css/core/offline_theme_contrast.css\">"; }

    private static String styles() {
        return "<style>html,body{margin:0;min-height:100%;background:var(--fs-bg,#07101f);color:var(--fs-text,#f7f9ff);font-family:system-ui,-apple-system,Segoe UI,Roboto,sans-serif}*{box-sizing:border-box}.offline-reels-shell{max-width:1040px;margin:auto;padding:14px 12px 52px}.offline-nav{display:flex;align-items:center;gap:10px;flex-wrap:wrap;padding:10px 12px;border:1px solid var(--fs-line);background:var(--fs-panel);border-radius:14px;position:sticky;top:8px;z-index:4}.offline-nav span{margin-right:auto;color:var(--fs-muted)}.offline-nav a,.offline-profile-link{color:var(--fs-text);text-decoration:none}.offline-nav a{border:1px solid var(--fs-line);background:var(--fs-panel-2);padding:8px 10px;border-radius:10px}.offline-reels-head{display:flex;justify-content:space-between;gap:16px;align-items:end;padding:20px 2px 14px}.offline-reels-head h1{margin:6px 0;font-size:clamp(28px,5vw,42px)}.offline-reels-head p{color:var(--fs-muted);max-width:700px;line-height:1.5}.offline-pill{display:inline-flex;padding:5px 9px;border-radius:999px;border:1px solid var(--fs-line);background:var(--fs-panel-2);font-size:11px;font-weight:900;text-transform:uppercase}.offline-reels-head button{border:0;border-radius:11px;padding:10px 12px;background:var(--fs-accent);color:var(--fs-accent-contrast,#fff);font-weight:800}.offline-reels-head button:disabled{opacity:.55}.offline-reels-feed{display:grid;gap:18px}.offline-reel{display:grid;grid-template-columns:minmax(0,520px) 1fr;gap:0;border:1px solid var(--fs-line);background:var(--fs-panel);border-radius:22px;overflow:hidden;min-height:520px}.offline-reel-media{position:relative;background:#000;display:grid;place-items:center;min-height:520px}.offline-reel video{width:100%;height:100%;max-height:78vh;object-fit:contain;background:#000}.offline-media-error{position:absolute;inset:auto 14px 14px;padding:10px;border-radius:12px;background:#090d16dd;color:#fff;border:1px solid #ffffff33;font-size:12px;line-height:1.4}.offline-reel-copy{padding:18px;display:flex;flex-direction:column;justify-content:center}.offline-author{display:flex;align-items:center;gap:11px}.offline-author>div{display:flex;flex-direction:column}.offline-author small,.offline-created{color:var(--fs-muted)}.offline-avatar{width:46px;height:46px;border-radius:50%;object-fit:cover;border:2px solid var(--fs-accent)}.offline-avatar.fallback{display:grid;place-items:center;background:var(--fs-panel-2);font-weight:900}.offline-reel-copy p{white-space:pre-wrap;line-height:1.55}.offline-readonly{margin-top:16px;padding:10px;border:1px solid var(--fs-line);border-radius:12px;background:var(--fs-panel-2);color:var(--fs-muted);font-size:12px}.offline-empty{padding:42px 18px;border:1px solid var(--fs-line);border-radius:20px;background:var(--fs-panel);text-align:center}.offline-empty p{color:var(--fs-muted);max-width:620px;margin:auto;line-height:1.6}.offline-captured{display:block;color:var(--fs-muted);margin-top:14px}@media(max-width:760px){.offline-reel{grid-template-columns:1fr;min-height:0}.offline-reel-media{min-height:62vh}.offline-reels-head{align-items:flex-start;flex-direction:column}.offline-reel-copy{padding:14px}}</style>"; }

    private static String script(JSONArray reels) {
        String json = reels == null ? "[]" : reels.toString().replace("</", "<\\/");
        return "<script>(function(){var data=" + json + ";var live=document.getElementById('liveReels');function online(){if(live){live.disabled=false;live.textContent='Return to live Reels';live.onclick=function(){location.replace('https://social-app.example/reels.php');};}}try{if(window.FriendStarAndroidOffline&&window.FriendStarAndroidOffline.isOnline())online();}catch(e){}window.addEventListener('friendstar:connectivity-changed',function(e){if(e.detail&&e.detail.online)online();});document.querySelectorAll('[data-offline-reel] video').forEach(function(v){v.addEventListener('error',function(){var n=v.parentElement&&v.parentElement.querySelector('.offline-media-error');if(n)n.hidden=false;});});if('IntersectionObserver'in window){var io=new IntersectionObserver(function(es){es.forEach(function(e){var v=e.target.querySelector('video');if(!v)return;if(e.isIntersecting&&e.intersectionRatio>=.65){v.muted=true;v.play().catch(function(){});}else v.pause();});},{threshold:[.1,.65,.9]});document.querySelectorAll('[data-offline-reel]').forEach(function(r){io.observe(r);});}})();</script>"; }

    private static String safeUrl(String raw) {
        if (raw == null) return "";
        try {
            Uri u = Uri.parse(raw.trim());
            String scheme = u.getScheme() == null ? "" : u.getScheme();
            String host = u.getHost() == null ? "" : u.getHost().toLowerCase();
            if (!"https".equalsIgnoreCase(scheme) || !(host.equals("social-app.example") || host.endsWith(".social-app.example"))) return "";
            return u.toString();
        } catch (Throwable ignored) { return ""; }
    }

    private static String safeText(String raw, int max) {
        String value = raw == null ? "" : raw.replace('\u0000', ' ').trim();
        return value.length() <= max ? value : value.substring(0, max);
    }

    private static String safeTheme(String theme) {
        String t = safeText(theme, 80).toLowerCase();
        return t.matches("[a-z0-9_-]{1,80}") ? t : "dark";
    }

    private static String initial(String name) {
        String n = safeText(name, 180);
        return n.isEmpty() ? "FS" : n.substring(0, 1).toUpperCase();
    }

    private static String h(String value) {
        if (value == null) return "";
        return value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;").replace("'", "&#39;");
    }

    private String readAssetText(String assetPath) {
        if (assetPath == null || assetPath.trim().isEmpty()) return "";
        InputStream input = null; BufferedReader reader = null;
        try {
            input = context.getAssets().open(assetPath);
            reader = new BufferedReader(new InputStreamReader(input, "UTF-8"));
            StringBuilder out = new StringBuilder(); String line;
            while ((line = reader.readLine()) != null) out.append(line).append('\n');
            return out.toString();
        } catch (Throwable ignored) { return ""; } finally {
            try { if (reader != null) reader.close(); } catch (Throwable ignored) {}
            try { if (input != null) input.close(); } catch (Throwable ignored) {}
        }
    }
}

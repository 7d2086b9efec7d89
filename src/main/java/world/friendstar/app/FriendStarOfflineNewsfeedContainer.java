package world.friendstar.app;

import android.content.Context;
import android.net.Uri;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;

import org.json.JSONArray;
import org.json.JSONObject;

public final class FriendStarOfflineNewsfeedContainer {
    public static final String OFFLINE_NEWSFEED_PATH = "/__friendstar_offline/newsfeed";
    public static final String OFFLINE_NEWSFEED_URL = "https://social-app.example/__friendstar_offline/newsfeed";

    private final Context context;
    private final FriendStarOfflineStore store;

    public FriendStarOfflineNewsfeedContainer(Context context, FriendStarOfflineStore store) {
        this.context = context.getApplicationContext();
        this.store = store;
    }

    public String renderNewsfeedHtml() {
        String template = readAssetText("offline_pages/newsfeed.html");
        if (!template.trim().isEmpty()) return template;

        JSONObject payload = cachedPayload();
        JSONArray posts = payload.optJSONArray("posts");
        String theme = store == null ? "dark" : safeTheme(store.appTheme());
        long capturedAt = Math.max(0L, payload.optLong("captured_at", 0L));

        StringBuilder cards = new StringBuilder();
        int rendered = 0;
        if (posts != null) {
            // Render in reverse storage order so the last stored post comes first.
            for (int i = posts.length() - 1; i >= 0; i--) {
                JSONObject post = sanitizePost(posts.optJSONObject(i));
                if (post.length() == 0) continue;
                cards.append(postMarkup(post));
                rendered++;
            }
        }
        if (rendered == 0) {
            cards.append("<section class=\"offline-empty\"><span class=\"offline-pill\">Offline</span>"
                + "<h2>No browsed Newsfeed posts cached yet</h2>"
                + "<p>FriendStar keeps posts only after they were actually visible on this device while online. "
                + "Browse the Newsfeed once and viewed posts plus eligible media will be available here.</p></section>");
        }

        return "<!doctype html><html lang=\"en\" data-theme=\"" + h(theme)
            + "\" data-account-theme=\"" + h(theme)
            + "\" data-theme-render-access=\"1\"><head>" + head() + styles() + "</head><body>"
            + "<main class=\"offline-feed-shell\"><nav class=\"offline-nav\"><b>FriendStar</b><span>Offline Newsfeed</span>"
            + "<a href=\"https://social-app.example/__friendstar_offline/home\">Offline Home</a>"
            + "<a href=\"https://social-app.example/__friendstar_offline/themes\">App Themes</a></nav>"
            + "<section class=\"offline-feed-head\"><div><span class=\"offline-pill\">Browsed on this device</span>"
            + "<h1>Newsfeed</h1><p>Cached posts are a local browsing history. Live streams, presence, reactions, comments, "
            + "shares and counters are intentionally omitted because those values can change while this phone is offline.</p></div>"
            + "<button id=\"liveNewsfeed\" type=\"button\" disabled>Waiting for internet…</button></section>"
            + "<div class=\"offline-count\">" + rendered + " cached post" + (rendered == 1 ? "" : "s") + "</div>"
            + "<section class=\"offline-feed\">" + cards + "</section>"
            + (capturedAt > 0 ? "<small class=\"offline-captured\">Last local feed update: "
                + h(String.valueOf(capturedAt)) + "</small>" : "") + "</main>"
            + script() + "</body></html>";
    }

    private JSONObject cachedPayload() {
        if (store == null) return new JSONObject();
        try {
            String accountJson = store.authenticatedAccountJson();
            if (accountJson == null || accountJson.trim().isEmpty()) return new JSONObject();
            JSONObject account = new JSONObject(accountJson);
            String viewerId = safeText(account.optString("user_id", ""), 180);
            if (viewerId.isEmpty()) return new JSONObject();

            String raw = store.snapshotJson("newsfeed");
            if (raw == null || raw.trim().isEmpty()) return new JSONObject();
            JSONObject snapshot = new JSONObject(raw);
            JSONObject payload = new JSONObject(snapshot.optString("payload", "{}"));
            if (!viewerId.equals(safeText(payload.optString("viewer_user_id", ""), 180))) return new JSONObject();

            JSONObject result = new JSONObject();
            result.put("schema", 1);
            result.put("viewer_user_id", viewerId);
            result.put("captured_at", Math.max(0L, payload.optLong("captured_at", 0L)));
            JSONArray source = payload.optJSONArray("posts");
            JSONArray clean = new JSONArray();
            if (source != null) {
                for (int i = 0; i < source.length() && clean.length() < 800; i++) {
                    JSONObject item = sanitizePost(source.optJSONObject(i));
                    if (item.length() > 0) clean.put(item);
                }
            }
            result.put("posts", clean);
            return result;
        } catch (Throwable ignored) {
            return new JSONObject();
        }
    }

    private static JSONObject sanitizePost(JSONObject input) {
        JSONObject output = new JSONObject();
        if (input == null) return output;
        try {
            String id = safeText(input.optString("id", ""), 220);
            if (id.isEmpty()) return new JSONObject();
            output.put("id", id);
            output.put("author_id", safeText(input.optString("author_id", ""), 180));
            output.put("author_name", safeText(input.optString("author_name", "FriendStar User"), 180));
            output.put("avatar_url", safeImageUrl(input.optString("avatar_url", "")));
            output.put("created_label", safeText(input.optString("created_label", ""), 160));
            output.put("text", safeText(input.optString("text", ""), 10000));
            output.put("shared_label", safeText(input.optString("shared_label", ""), 160));
            output.put("source_label", safeText(input.optString("source_label", ""), 160));
            output.put("viewed_at", Math.max(0L, input.optLong("viewed_at", 0L)));

            JSONArray media = new JSONArray();
            JSONArray source = input.optJSONArray("media");
            if (source != null) {
                for (int i = 0; i < source.length() && media.length() < 10; i++) {
                    JSONObject item = sanitizeMedia(source.optJSONObject(i));
                    if (item.length() > 0) media.put(item);
                }
            }
            output.put("media", media);
            return output;
        } catch (Throwable ignored) {
            return new JSONObject();
        }
    }

    private static JSONObject sanitizeMedia(JSONObject input) {
        JSONObject output = new JSONObject();
        if (input == null) return output;
        try {
            String type = "video".equalsIgnoreCase(input.optString("type", "")) ? "video" : "image";
            String rawUrl = input.optString("url", "");
            String url = "video".equals(type) ? safeVideoUrl(rawUrl) : safeImageUrl(rawUrl);
            if (url.isEmpty()) return new JSONObject();
            output.put("type", type);
            output.put("url", url);
            output.put("poster_url", safeImageUrl(input.optString("poster_url", "")));
            return output;
        } catch (Throwable ignored) {
            return new JSONObject();
        }
    }

    private static String postMarkup(JSONObject post) {
        String id = safeText(post.optString("id", ""), 220);
        String author = safeText(post.optString("author_name", "FriendStar User"), 180);
        String authorId = safeText(post.optString("author_id", ""), 180);
        String avatar = safeImageUrl(post.optString("avatar_url", ""));
        String time = safeText(post.optString("created_label", ""), 160);
        String text = safeText(post.optString("text", ""), 10000);
        String shared = safeText(post.optString("shared_label", ""), 160);
        String source = safeText(post.optString("source_label", ""), 160);
        JSONArray media = post.optJSONArray("media");
        String authorMarkup = authorId.isEmpty()
            ? "<strong>" + h(author) + "</strong>"
            : "<a href=\"https://social-app.example/profile.php?user=" + h(Uri.encode(authorId))
                + "\"><strong>" + h(author) + "</strong></a>";

        StringBuilder out = new StringBuilder();
        out.append("<article class=\"offline-post\" data-post-id=\"").append(h(id)).append("\">")
            .append("<header class=\"post-head\">")
            .append(avatar.isEmpty()
                ? "<span class=\"avatar fallback\">" + h(initial(author)) + "</span>"
                : "<img class=\"avatar\" src=\"" + h(avatar) + "\" alt=\"\">")
            .append("<div>").append(authorMarkup);
        if (!time.isEmpty()) out.append("<small>").append(h(time)).append("</small>");
        if (!shared.isEmpty()) out.append("<em>").append(h(shared)).append("</em>");
        if (!source.isEmpty()) out.append("<em>").append(h(source)).append("</em>");
        out.append("</div></header>");
        if (!text.isEmpty()) out.append("<div class=\"post-text\">").append(h(text)).append("</div>");
        if (media != null && media.length() > 0) {
            out.append("<div class=\"post-media media-count-").append(Math.min(4, media.length())).append("\">");
            for (int i = 0; i < media.length(); i++) {
                JSONObject item = sanitizeMedia(media.optJSONObject(i));
                if (item.length() == 0) continue;
                String type = item.optString("type", "image");
                String url = item.optString("url", "");
                String poster = item.optString("poster_url", "");
                if ("video".equals(type)) {
                    out.append("<div class=\"media-item video-item\"><video controls playsinline preload=\"metadata\" src=\"")
                        .append(h(url)).append("\"").append(poster.isEmpty() ? "" : " poster=\"" + h(poster) + "\"")
                        .append("></video><span class=\"media-error\" hidden>Video bytes are not fully cached. Reconnect and replay this post online once.</span></div>");
                } else {
                    out.append("<div class=\"media-item\"><img loading=\"lazy\" src=\"")
                        .append(h(url)).append("\" alt=\"Cached FriendStar post image\">")
                        .append("<span class=\"media-error\" hidden>Image bytes are not available locally yet.</span></div>");
                }
            }
            out.append("</div>");
        }
        out.append("<div class=\"readonly\">Offline copy · reactions, comments, shares, live counts and posting actions are hidden.</div></article>");
        return out.toString();
    }

    private static String head() {
        return "<meta charset=\"utf-8\">"
            + "<meta name=\"viewport\" content=\"width=device-width,initial-scale=1,viewport-fit=cover\">"
            + "<title>Offline Newsfeed</title>"
            + "<link rel=\"stylesheet\" href=\"https://social-app.example/assets/css/core/friendstar.css\">"
            + "<link rel=\"stylesheet\" href=\"https://social-app.example/assets/css/core/character_themes.css\">"
            + "<link rel=\"stylesheet\" href=\"https://social-app.example/assets/css/core/crayon_shinchan_theme.css\">"
            + "<link rel=\"stylesheet\" href=\"https://social-app.example/assets/css/core/light_theme_accessibility.css\">"
            + "<link rel=\"stylesheet\" href=\"https://social-app.example/assets/css/core/offline_theme_contrast.css\">";
    }

    private static String styles() {
        return "<style>"
            + "html,body{margin:0;min-height:100%;background:var(--fs-bg,#07101f);color:var(--fs-text,#f7f9ff);font-family:system-ui,-apple-system,Segoe UI,Roboto,sans-serif}*{box-sizing:border-box}"
            + ".offline-feed-shell{max-width:760px;margin:auto;padding:14px 12px 54px}.offline-nav{display:flex;align-items:center;gap:10px;flex-wrap:wrap;padding:10px 12px;border:1px solid var(--fs-line);background:var(--fs-panel);border-radius:14px;position:sticky;top:8px;z-index:5}.offline-nav span{margin-right:auto;color:var(--fs-muted)}.offline-nav a,.post-head a{color:var(--fs-text);text-decoration:none}.offline-nav a{border:1px solid var(--fs-line);background:var(--fs-panel-2);padding:8px 10px;border-radius:10px}"
            + ".offline-feed-head{display:flex;justify-content:space-between;gap:18px;align-items:end;padding:20px 2px 14px}.offline-feed-head h1{margin:7px 0;font-size:clamp(30px,6vw,44px)}.offline-feed-head p{max-width:630px;color:var(--fs-muted);line-height:1.55}.offline-feed-head button{border:0;border-radius:11px;padding:10px 14px;background:var(--fs-accent);color:var(--fs-accent-contrast,#fff);font-weight:800}.offline-feed-head button:disabled{opacity:.55}.offline-pill{display:inline-flex;padding:5px 9px;border:1px solid var(--fs-line);border-radius:999px;background:var(--fs-panel-2);font-size:11px;font-weight:900;text-transform:uppercase}"
            + ".offline-count,.offline-captured{color:var(--fs-muted);font-size:13px;margin:0 2px 10px}.offline-feed{display:grid;gap:14px}.offline-post{border:1px solid var(--fs-line);background:var(--fs-panel);border-radius:17px;overflow:hidden}.post-head{display:flex;gap:10px;align-items:center;padding:13px 14px}.post-head>div{display:grid;gap:2px}.post-head small{color:var(--fs-muted)}.post-head em{font-style:normal;font-size:12px;color:var(--fs-accent)}.avatar{width:45px;height:45px;border-radius:50%;object-fit:cover;border:1px solid var(--fs-line);background:var(--fs-panel-2);flex:0 0 45px}.avatar.fallback{display:grid;place-items:center;font-weight:900}.post-text{padding:0 14px 13px;white-space:pre-wrap;overflow-wrap:anywhere;line-height:1.55}.post-media{display:grid;gap:2px;background:#050608}.post-media.media-count-1{grid-template-columns:1fr}.post-media:not(.media-count-1){grid-template-columns:repeat(2,minmax(0,1fr))}.media-item{position:relative;min-height:220px;background:#000;display:grid;place-items:center;overflow:hidden}.media-item img,.media-item video{width:100%;height:100%;max-height:560px;min-height:220px;object-fit:cover;background:#000}.media-count-1 .media-item img,.media-count-1 .media-item video{object-fit:contain;max-height:70vh}.media-error{position:absolute;inset:auto 8px 8px;padding:8px 9px;border-radius:9px;background:#080d16dd;color:#fff;font-size:11px}.readonly{padding:10px 13px;border-top:1px solid var(--fs-line);background:var(--fs-panel-2);color:var(--fs-muted);font-size:12px}"
            + ".offline-empty{padding:34px 18px;border:1px solid var(--fs-line);background:var(--fs-panel);border-radius:18px;text-align:center}.offline-empty p{color:var(--fs-muted);line-height:1.6}.offline-captured{display:block;margin-top:15px}@media(max-width:650px){.offline-feed-head{display:block}.offline-feed-head button{width:100%;margin-top:10px}.post-media:not(.media-count-1){grid-template-columns:1fr 1fr}.media-item,.media-item img,.media-item video{min-height:160px}}"
            + "</style>";
    }

    private static String script() {
        return "<script>(function(){document.querySelectorAll('.media-item img,.media-item video').forEach(function(m){m.addEventListener('error',function(){var n=m.parentElement&&m.parentElement.querySelector('.media-error');if(n)n.hidden=false;});});var b=document.getElementById('liveNewsfeed');function online(){if(!b)return;b.disabled=false;b.textContent='Refresh live Newsfeed';b.onclick=function(){location.replace('https://social-app.example/');};}window.addEventListener('friendstar:connectivity-changed',function(e){if(e.detail&&e.detail.online)online();});try{if(window.FriendStarAndroidOffline&&window.FriendStarAndroidOffline.isOnline())online();}catch(e){}})();</script>";
    }

    private static String safeImageUrl(String value) {
        return safeMediaUrl(value, false);
    }

    private static String safeVideoUrl(String value) {
        return safeMediaUrl(value, true);
    }

    private static String safeMediaUrl(String value, boolean video) {
        if (value == null) return "";
        try {
            Uri uri = Uri.parse(value.trim());
            String host = uri.getHost() == null ? "" : uri.getHost().toLowerCase();
            String path = uri.getPath() == null ? "" : uri.getPath().toLowerCase();
            if (!"https".equalsIgnoreCase(uri.getScheme()) || (!host.equals("social-app.example") && !host.endsWith(".social-app.example")) || !path.startsWith("/uploads/")) return "";
            if (video) {
                if (path.contains("/live/") || path.contains("/calls/") || path.contains("/screenshare/")) return "";
                if (!path.matches(".*\\.(mp4|m4v|webm|mov|ogv|ogg)$")) return "";
            } else if (!path.matches(".*\\.(png|apng|webp|gif|jpg|jpeg|avif)$")) {
                return "";
            }
            return uri.toString();
        } catch (Throwable ignored) {
            return "";
        }
    }

    private static String safeText(String value, int maxLength) {
        String clean = value == null ? "" : value.replace('\u0000', ' ').trim();
        return clean.length() <= maxLength ? clean : clean.substring(0, maxLength);
    }

    private static String safeTheme(String value) {
        String theme = safeText(value, 80).toLowerCase();
        return theme.matches("[a-z0-9_-]{1,80}") ? theme : "dark";
    }

    private static String initial(String value) {
        String clean = safeText(value, 180);
        return clean.isEmpty() ? "FS" : clean.substring(0, 1).toUpperCase();
    }

    private static String h(String value) {
        if (value == null) return "";
        return value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
            .replace("\"", "&quot;").replace("'", "&#39;");
    }

    private String readAssetText(String path) {
        if (path == null || path.trim().isEmpty()) return "";
        InputStream input = null;
        BufferedReader reader = null;
        try {
            input = context.getAssets().open(path);
            reader = new BufferedReader(new InputStreamReader(input, "UTF-8"));
            StringBuilder output = new StringBuilder();
            String line;
            while ((line = reader.readLine()) != null) output.append(line).append('\n');
            return output.toString();
        } catch (Throwable ignored) {
            return "";
        } finally {
            if (reader != null) try { reader.close(); } catch (Throwable ignored) {}
            if (input != null) try { input.close(); } catch (Throwable ignored) {}
        }
    }
}

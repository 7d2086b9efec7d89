package world.friendstar.app;

import android.content.Context;
import android.net.Uri;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.LinkedHashSet;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Renders the offline Stories/MyDay page from cached Story metadata.
 *
 * Only stories whose ids are listed as viewed are displayed, and only media URLs
 * on the app host are kept.
 */
public final class FriendStarOfflineStoriesContainer {
    public static final String OFFLINE_STORIES_PATH = "/__friendstar_offline/stories";
    public static final String OFFLINE_STORIES_URL = "https://social-app.example" + OFFLINE_STORIES_PATH;

    private final Context context;
    private final FriendStarOfflineStore store;

    public FriendStarOfflineStoriesContainer(Context context, FriendStarOfflineStore store) {
        this.context = context.getApplicationContext();
        this.store = store;
    }

    public String renderStoriesHtml() {
        String assetHtml = readAssetText("offline_pages/stories.html");
        if (!assetHtml.trim().isEmpty()) {
            return assetHtml;
        }

        JSONObject payload = cachedPayload();
        String theme = store == null ? "dark" : safeTheme(store.appTheme());
        JSONArray groups = payload.optJSONArray("groups");
        Set<String> viewedIds = stringSet(payload.optJSONArray("viewed_ids"));
        long capturedAt = Math.max(0L, payload.optLong("captured_at", 0L));
        StringBuilder cards = new StringBuilder();
        JSONArray renderable = new JSONArray();

        if (groups != null) {
            for (int groupIndex = 0; groupIndex < groups.length(); groupIndex++) {
                JSONObject group = groups.optJSONObject(groupIndex);
                if (group == null) {
                    continue;
                }
                JSONArray stories = group.optJSONArray("stories");
                if (stories == null) {
                    continue;
                }
                for (int storyIndex = 0; storyIndex < stories.length(); storyIndex++) {
                    JSONObject story = stories.optJSONObject(storyIndex);
                    if (story == null) {
                        continue;
                    }
                    String storyId = safeText(story.optString("id", ""), 180);
                    if (storyId.isEmpty() || !viewedIds.contains(storyId)) {
                        continue;
                    }
                    JSONObject safe = sanitizeStory(group, story);
                    if (safe.length() == 0) {
                        continue;
                    }
                    int index = renderable.length();
                    renderable.put(safe);
                    cards.append(cardMarkup(safe, index));
                }
            }
        }

        if (cards.length() == 0) {
            cards.append("<section class=\"offline-empty\"><span class=\"offline-pill\">Offline</span><h2>No viewed Stories cached yet</h2>")
                .append("<p>FriendStar keeps only Stories/MyDay items that this device actually opened while online. Open a Story online once and its safe metadata plus locally cached media become available here.</p></section>");
        }

        return "<!doctype html><html lang=\"en\" data-theme=\"" + escapeHtml(theme) + "\" data-account-theme=\"" + escapeHtml(theme) + "\" data-theme-render-access=\"1\"><head>"
            + head()
            + styles()
            + "</head><body><main class=\"offline-story-shell\">"
            + "<nav class=\"offline-nav\"><b>FriendStar</b><span>Offline Stories / MyDay</span><a href=\"https://social-app.example/__friendstar_offline/home\">Offline Home</a><a href=\"https://social-app.example/__friendstar_offline/themes\">App Themes</a></nav>"
            + "<section class=\"offline-story-head\"><div><span class=\"offline-pill\">Cached on this device</span><h1>Stories / MyDay</h1><p>Only items already viewed online are shown. Viewer counts, live status, replies, new Story creation and server mutations are intentionally hidden offline.</p></div><button id=\"liveStories\" type=\"button\" disabled>Waiting for internet…</button></section>"
            + "<section class=\"offline-story-grid\">" + cards + "</section>"
            + (capturedAt > 0L ? "<small class=\"offline-captured\">Last Story catalog sync: " + escapeHtml(String.valueOf(capturedAt)) + "</small>" : "")
            + "</main><div class=\"offline-viewer\" id=\"storyViewer\" hidden><button class=\"viewer-backdrop\" data-close aria-label=\"Close\"></button><section class=\"viewer-card\"><header><div><strong id=\"viewerOwner\"></strong><small id=\"viewerTime\"></small></div><button data-close>×</button></header><div class=\"viewer-stage\" id=\"viewerStage\"></div><p id=\"viewerCaption\"></p><footer><button id=\"viewerPrev\">‹</button><span>Offline replay</span><button id=\"viewerNext\">›</button></footer></section></div>"
            + script(renderable)
            + "</body></html>";
    }

    private String readAssetText(String path) {
        if (path == null || path.trim().isEmpty()) {
            return "";
        }
        InputStream input = null;
        BufferedReader reader = null;
        try {
            input = context.getAssets().open(path);
            reader = new BufferedReader(new InputStreamReader(input, "UTF-8"));
            StringBuilder text = new StringBuilder();
            String line;
            while ((line = reader.readLine()) != null) {
                text.append(line).append('\n');
            }
            return text.toString();
        } catch (Throwable ignored) {
            return "";
        } finally {
            try { if (reader != null) reader.close(); } catch (Throwable ignored) {}
            try { if (input != null) input.close(); } catch (Throwable ignored) {}
        }
    }

    private JSONObject cachedPayload() {
        try {
            if (store == null) {
                return new JSONObject();
            }
            String raw = store.snapshotJson("stories");
            if (raw == null || raw.trim().isEmpty()) {
                return new JSONObject();
            }
            JSONObject wrapper = new JSONObject(raw);
            return new JSONObject(wrapper.optString("payload", "{}"));
        } catch (Throwable ignored) {
            return new JSONObject();
        }
    }

    private static JSONObject sanitizeStory(JSONObject group, JSONObject story) {
        JSONObject safe = new JSONObject();
        try {
            String id = safeText(story.optString("id", ""), 180);
            if (id.isEmpty()) {
                return new JSONObject();
            }
            safe.put("id", id);
            safe.put("user_id", safeText(story.optString("user_id", group.optString("user_id", "")), 180));
            safe.put("display_name", safeText(story.optString("display_name", group.optString("display_name", "FriendStar User")), 180));
            safe.put("avatar_url", safeUrl(group.optString("avatar_url", story.optString("avatar_url", ""))));
            String kind = "note".equalsIgnoreCase(story.optString("kind", "")) ? "note" : "media";
            safe.put("kind", kind);
            safe.put("text", safeText(story.optString("text", ""), 1000));
            safe.put("created_at", safeText(story.optString("created_at", ""), 100));
            safe.put("expires_at", safeText(story.optString("expires_at", ""), 100));
            if (!"note".equals(kind)) {
                JSONObject media = story.optJSONObject("media");
                if (media != null) {
                    JSONObject safeMedia = new JSONObject();
                    String mediaType = "video".equalsIgnoreCase(media.optString("type", "")) ? "video" : "image";
                    String mediaUrl = safeUrl(media.optString("url", ""));
                    if (mediaUrl.isEmpty()) {
                        return new JSONObject();
                    }
                    safeMedia.put("type", mediaType);
                    safeMedia.put("url", mediaUrl);
                    safeMedia.put("poster_url", safeUrl(media.optString("poster_url", "")));
                    safeMedia.put("duration_seconds", Math.max(0, Math.min(30, media.optInt("duration_seconds", 0))));
                    safe.put("media", safeMedia);
                }
            }
            return safe;
        } catch (Throwable ignored) {
            return new JSONObject();
        }
    }

    private static String cardMarkup(JSONObject story, int index) {
        String name = safeText(story.optString("display_name", "FriendStar User"), 180);
        String avatar = safeUrl(story.optString("avatar_url", ""));
        String kind = story.optString("kind", "media");
        String text = safeText(story.optString("text", ""), 1000);
        JSONObject media = story.optJSONObject("media");
        String preview;
        if ("note".equals(kind)) {
            preview = "<div class=\"story-note-preview\">" + escapeHtml(text.isEmpty() ? "Note" : text) + "</div>";
        } else if (media != null) {
            String type = media.optString("type", "image");
            String url = safeUrl(media.optString("url", ""));
            String poster = safeUrl(media.optString("poster_url", ""));
            if ("video".equals(type)) {
                preview = !poster.isEmpty()
                    ? "<img src=\"" + escapeHtml(poster) + "\" alt=\"Cached video poster\"><span class=\"play\">▶</span>"
                    : "<video src=\"" + escapeHtml(url) + "\" muted playsinline preload=\"metadata\"></video><span class=\"play\">▶</span>";
            } else {
                preview = "<img src=\"" + escapeHtml(url) + "\" alt=\"Cached MyDay\">";
            }
        } else {
            preview = "";
        }
        return "<button class=\"story-card\" type=\"button\" data-story-index=\"" + index + "\"><div class=\"story-media\">" + preview + "</div>"
            + "<div class=\"story-owner\">"
            + (avatar.isEmpty()
                ? "<span class=\"avatar fallback\">" + escapeHtml(initial(name)) + "</span>"
                : "<img class=\"avatar\" src=\"" + escapeHtml(avatar) + "\" alt=\"\">")
            + "<span><strong>" + escapeHtml(name) + "</strong><small>Viewed online · cached</small></span></div></button>";
    }

    private static String head() {
        return "<meta charset=\"utf-8\"><meta name=\"viewport\" content=\"width=device-width,initial-scale=1,viewport-fit=cover\">"
            + "<title>Offline Stories / MyDay</title>"
            + "<link rel=\"stylesheet\" href=\"https://social-app.example/assets/css/core/friendstar.css\">"
            + "<link rel=\"stylesheet\" href=\"https://social-app.example/assets/css/core/character_themes.css\">"
            + "<link rel=\"stylesheet\" href=\"https://social-app.example/assets/css/core/crayon_shinchan_theme.css\">"
            + "<link rel=\"stylesheet\" href=\"https://social-app.example/assets/css/core/light_theme_accessibility.css\">"
            + "<link rel=\"stylesheet\" href=\"https://social-app.example/assets/css/core/offline_theme_contrast.css\">";
    }

    private static String styles() {
        return "<style>html,body{margin:0;min-height:100%;background:var(--fs-bg,#07101f);color:var(--fs-text,#f7f9ff);font-family:system-ui,-apple-system,Segoe UI,Roboto,sans-serif}*{box-sizing:border-box}.offline-story-shell{max-width:980px;margin:auto;padding:14px 12px 50px}.offline-nav{display:flex;align-items:center;gap:10px;flex-wrap:wrap;padding:10px 12px;border:1px solid var(--fs-line);background:var(--fs-panel);border-radius:14px}.offline-nav span{margin-right:auto;color:var(--fs-muted)}.offline-nav a{color:var(--fs-text);text-decoration:none;border:1px solid var(--fs-line);background:var(--fs-panel-2);padding:8px 10px;border-radius:10px}.offline-story-head{display:flex;justify-content:space-between;gap:16px;align-items:end;padding:20px 2px 14px}.offline-story-head h1{margin:6px 0;font-size:clamp(28px,5vw,42px)}.offline-story-head p{color:var(--fs-muted);max-width:700px;line-height:1.5}.offline-pill{display:inline-flex;padding:5px 9px;border-radius:999px;border:1px solid var(--fs-line);background:var(--fs-panel-2);font-size:11px;font-weight:900;text-transform:uppercase}.offline-story-head button{border:0;border-radius:11px;padding:10px 12px;background:var(--fs-accent);color:var(--fs-accent-contrast,#fff);font-weight:800}.offline-story-head button:disabled{opacity:.55}.offline-story-grid{display:grid;grid-template-columns:repeat(auto-fill,minmax(170px,1fr));gap:12px}.story-card{padding:0;text-align:left;border:1px solid var(--fs-line);background:var(--fs-panel);color:var(--fs-text);border-radius:18px;overflow:hidden}.story-media{height:225px;background:var(--fs-panel-2);position:relative;overflow:hidden}.story-media img,.story-media video{width:100%;height:100%;object-fit:cover;display:block}.story-note-preview{height:100%;display:grid;place-items:center;text-align:center;padding:18px;font-weight:800;font-size:18px;background:linear-gradient(145deg,var(--fs-accent),var(--fs-panel-2));color:var(--fs-accent-contrast,#fff)}.play{position:absolute;inset:50% auto auto 50%;transform:translate(-50%,-50%);width:44px;height:44px;display:grid;place-items:center;border-radius:50%;background:#000a;color:white}.story-owner{display:flex;gap:9px;align-items:center;padding:10px}.story-owner span:last-child{display:flex;flex-direction:column;min-width:0}.story-owner small,.offline-captured{color:var(--fs-muted)}.avatar{width:38px;height:38px;border-radius:50%;object-fit:cover}.avatar.fallback{display:grid;place-items:center;background:var(--fs-accent);color:var(--fs-accent-contrast,#fff);font-weight:900}.offline-empty{grid-column:1/-1;padding:28px;border:1px solid var(--fs-line);background:var(--fs-panel);border-radius:18px;text-align:center}.offline-viewer{position:fixed;inset:0;z-index:1000;display:grid;place-items:center}.offline-viewer[hidden]{display:none}.viewer-backdrop{position:absolute;inset:0;border:0;background:#000c}.viewer-card{position:relative;width:min(520px,94vw);max-height:92vh;overflow:auto;border:1px solid var(--fs-line);border-radius:20px;background:var(--fs-panel);z-index:1}.viewer-card header,.viewer-card footer{display:flex;align-items:center;justify-content:space-between;gap:10px;padding:10px 12px}.viewer-card header div{display:flex;flex-direction:column}.viewer-card header small,.viewer-card footer span{color:var(--fs-muted)}.viewer-card header button,.viewer-card footer button{border:0;border-radius:10px;padding:8px 12px;background:var(--fs-panel-2);color:var(--fs-text);font-size:20px}.viewer-stage{height:min(65vh,620px);background:#000;display:grid;place-items:center}.viewer-stage img,.viewer-stage video{width:100%;height:100%;object-fit:contain}.viewer-stage .note{padding:28px;text-align:center;font-size:24px;font-weight:800;color:white}.viewer-card>p{padding:0 14px;white-space:pre-wrap}.offline-captured{display:block;margin-top:16px}@media(max-width:600px){.offline-story-head{align-items:flex-start;flex-direction:column}.offline-story-grid{grid-template-columns:repeat(2,minmax(0,1fr))}.story-media{height:190px}}</style>";
    }

    private static String script(JSONArray stories) {
        String data = stories == null ? "[]" : stories.toString();
        return "<script>(function(){var items=" + jsRaw(data) + ",idx=0,v=document.getElementById('storyViewer'),stage=document.getElementById('viewerStage'),cap=document.getElementById('viewerCaption'),owner=document.getElementById('viewerOwner'),tm=document.getElementById('viewerTime');function esc(s){return String(s||'').replace(/[&<>\"']/g,function(c){return{'&':'&amp;','<':'&lt;','>':'&gt;','\"':'&quot;',\"'\":'&#39;'}[c]})}function show(i){if(!items.length)return;idx=(i+items.length)%items.length;var s=items[idx]||{},m=s.media||{};owner.textContent=s.display_name||'FriendStar User';tm.textContent='Cached from '+String(s.created_at||'last online view');cap.textContent=String(s.text||'');stage.innerHTML='';if(s.kind==='note'){stage.innerHTML='<div class=\"note\">'+esc(s.text||'Note')+'</div>'}else if(m.type==='video'){var x=document.createElement('video');x.src=m.url||'';if(m.poster_url)x.poster=m.poster_url;x.controls=true;x.playsInline=true;x.preload='metadata';stage.appendChild(x)}else{var im=document.createElement('img');im.src=m.url||'';im.alt='Cached MyDay';stage.appendChild(im)}v.hidden=false}document.querySelectorAll('[data-story-index]').forEach(function(b){b.onclick=function(){show(Number(b.dataset.storyIndex)||0)}});document.querySelectorAll('[data-close]').forEach(function(b){b.onclick=function(){v.hidden=true;stage.innerHTML=''}});document.getElementById('viewerPrev').onclick=function(){show(idx-1)};document.getElementById('viewerNext').onclick=function(){show(idx+1)};var live=document.getElementById('liveStories');function online(){live.disabled=false;live.textContent='Open live Stories';live.onclick=function(){location.replace('https://social-app.example/index.php#stories')}}window.addEventListener('friendstar:connectivity-changed',function(e){if(e.detail&&e.detail.online)online()});try{if(window.FriendStarAndroidOffline&&window.FriendStarAndroidOffline.isOnline())online()}catch(e){}})();</script>";
    }

    private static Set<String> stringSet(JSONArray values) {
        Set<String> result = new LinkedHashSet<>();
        if (values == null) {
            return result;
        }
        for (int i = 0; i < values.length(); i++) {
            String value = safeText(values.optString(i, ""), 180);
            if (!value.isEmpty()) {
                result.add(value);
            }
        }
        return result;
    }

    private static String safeTheme(String theme) {
        String safe = theme == null ? "dark" : theme.trim().toLowerCase();
        return safe.matches("[a-z0-9-]+") ? safe : "dark";
    }

    /** Keeps only https URLs on the app host or its subdomains; anything else becomes empty. */
    private static String safeUrl(String url) {
        String value = url == null ? "" : url.trim();
        if (value.isEmpty()) {
            return "";
        }
        try {
            Uri uri = Uri.parse(value);
            String host = uri.getHost();
            if ("https".equalsIgnoreCase(uri.getScheme())
                && host != null
                && ("social-app.example".equals(host.toLowerCase()) || host.toLowerCase().endsWith(".social-app.example"))) {
                return value;
            }
        } catch (Throwable ignored) {
            return "";
        }
        return "";
    }

    private static String safeText(String text, int maxLength) {
        String value = text == null ? "" : text.replace('\u0000', ' ').trim();
        return value.length() <= maxLength ? value : value.substring(0, maxLength);
    }

    private static String initial(String text) {
        String value = text == null ? "" : text.trim();
        return value.isEmpty() ? "F" : value.substring(0, 1).toUpperCase();
    }

    private static String escapeHtml(String text) {
        String value = text == null ? "" : text;
        return value.replace("&", "&amp;")
            .replace("<", "&lt;")
            .replace(">", "&gt;")
            .replace("\"", "&quot;")
            .replace("'", "&#39;");
    }

    private static String jsRaw(String value) {
        return value.replace("</", "<\\/");
    }
}

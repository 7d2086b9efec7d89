package world.friendstar.app;

import android.content.Context;
import android.net.Uri;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Renders a profile page while there is no internet.
 *
 * It uses the cached profile snapshot, SVGA frame placeholders, cached media
 * and the signed-in app theme. It is read-only: follow, friend, message, edit,
 * reaction and posting actions require the live server.
 */
public final class FriendStarOfflineProfileContainer {
    private final Context context;
    private final FriendStarOfflineStore store;

    public FriendStarOfflineProfileContainer(Context context, FriendStarOfflineStore store) {
        this.context = context.getApplicationContext();
        this.store = store;
    }

    public String renderProfileHtml(String requestedUrl) {
        String bundled = readAssetText("offline_pages/profile.html");
        if (!bundled.trim().isEmpty()) return bundled;
        String canonical = canonicalProfileUrl(requestedUrl);
        JSONObject profile = cachedProfile(canonical);
        if (profile.length() == 0) return renderMissing(canonical);

        String accountTheme = store == null ? "dark" : store.appTheme();
        boolean lockedProfileTheme = profile.optBoolean("profile_theme_locked", false);
        String cachedProfileTheme = safeTheme(profile.optString("theme", accountTheme));
        String theme = lockedProfileTheme ? cachedProfileTheme : accountTheme;
        String name = safeText(profile.optString("display_name", "FriendStar User"), 160);
        String handle = safeText(profile.optString("handle", ""), 160);
        String bio = safeText(profile.optString("bio", ""), 1200);
        String followers = safeText(profile.optString("follower_text", ""), 160);
        long capturedAt = Math.max(0L, profile.optLong("captured_at", 0L));
        boolean banned = profile.optBoolean("banned", false);

        JSONObject avatar = profile.optJSONObject("avatar");
        JSONObject frame = profile.optJSONObject("frame");
        JSONObject headwear = profile.optJSONObject("headwear");
        JSONObject background = profile.optJSONObject("background");
        String avatarUrl = safeUrl(avatar == null ? "" : avatar.optString("url", ""));
        String coverUrl = safeUrl(profile.optString("cover_url", ""));
        String frameUrl = safeUrl(frame == null ? "" : frame.optString("url", ""));
        boolean frameSvga = frame != null && frame.optBoolean("svga", false);
        String headwearUrl = safeUrl(headwear == null ? "" : headwear.optString("url", ""));
        boolean headwearSvga = headwear != null && headwear.optBoolean("svga", false);
        String backgroundUrl = safeUrl(background == null ? "" : background.optString("url", ""));
        boolean backgroundSvga = background != null && background.optBoolean("svga", false);

        String frameMarkup = assetMarkup("offline-frame", frameUrl, frameSvga, "");
        String headwearMarkup = assetMarkup("offline-headwear", headwearUrl, headwearSvga, "");
        String backgroundMarkup = backgroundUrl.isEmpty() ? "" : assetMarkup("profile-bg", backgroundUrl, backgroundSvga, "");
        StringBuilder html = new StringBuilder();
        html.append("<!doctype html><html lang=\"en\" data-theme=\"").append(h(theme)).append("\" data-account-theme=\"").append(h(accountTheme)).append("\" data-theme-render-access=\"1\"")
            .append(lockedProfileTheme ? " data-profile-theme-lock=\"1\" data-theme-context-lock=\"1\"" : "")
            .append("><head>")
            .append(commonHead("Offline Profile · " + name))
            .append(styles())
            .append("</head><body><main class=\"offline-profile-shell\">");
        html.append("<nav class=\"offline-nav\"><b>FriendStar</b><span>Offline Profile</span><a href=\"").append(h(canonical + (canonical.contains("?") ? "&" : "?") + "tab=about")).append("\">About</a><a href=\"").append(h(canonical + (canonical.contains("?") ? "&" : "?") + "tab=photos")).append("\">Photos</a><a href=\"https://social-app.example/__friendstar_offline/home\">Offline Home</a><a href=\"https://social-app.example/__friendstar_offline/themes\">App Themes</a></nav>");
        html.append("<section class=\"offline-profile-hero").append(banned ? " is-banned" : "").append("\">");
        html.append("<div class=\"offline-cover\"").append(coverUrl.isEmpty() ? "" : " style=\"background-image:url('" + h(coverUrl) + "')\"").append(">")
            .append(backgroundMarkup).append("</div>");
        html.append("<div class=\"offline-identity\"><div class=\"offline-avatar-stage\">");
        if (avatarUrl.isEmpty()) {
            html.append("<span class=\"offline-avatar-fallback\">").append(h(initial(name))).append("</span>");
        } else {
            html.append("<img class=\"offline-avatar-image\" src=\"").append(h(avatarUrl)).append("\" alt=\"").append(h(name)).append(" profile photo\" onerror=\"this.style.display='none';this.nextElementSibling.style.display='grid'\">")
                .append("<span class=\"offline-avatar-fallback\" style=\"display:none\">").append(h(initial(name))).append("</span>");
        }
        html.append(frameMarkup).append(headwearMarkup).append("</div><div class=\"offline-copy\">");
        html.append("<div class=\"offline-name-row\"><h1>").append(h(name)).append("</h1>").append(badges(profile.optJSONArray("badges"))).append("</div>");
        if (!handle.isEmpty()) html.append("<div class=\"offline-handle\">").append(h(handle)).append("</div>");
        if (!followers.isEmpty()) html.append("<div class=\"offline-followers\">").append(h(followers)).append("</div>");
        html.append("<p>").append(h(bio.isEmpty() ? "No bio cached." : bio)).append("</p>");
        html.append(relationshipBadges(profile));
        html.append("</div><div class=\"offline-readonly\"><strong>Cached profile</strong><span>Read-only while offline</span></div></div>");
        if (banned) html.append("<div class=\"offline-ban\">🔒 ").append(h(safeText(profile.optString("banned_text", "Profile locked by moderation."), 1200))).append("</div>");
        html.append("</section>");
        html.append(aboutSection(profile.optJSONObject("about")))
            .append(friendsSection(profile.optJSONArray("friends")))
            .append(postsSection(profile.optJSONArray("posts")));
        html.append("<section class=\"offline-profile-note\"><b>Offline rule:</b> this is the last profile state successfully loaded on this device. Follow, friend, message, edit, reaction and posting actions require the live FriendStar server. Token and wallet values are intentionally not stored in this profile snapshot.</section>");
        html.append("<div class=\"offline-actions\"><button id=\"liveProfile\" type=\"button\" disabled>Waiting for internet…</button><a href=\"https://social-app.example/__friendstar_offline/home\">Offline Home</a></div>");
        if (capturedAt > 0L) html.append("<small class=\"offline-captured\">Cached locally at ").append(h(String.valueOf(capturedAt))).append("</small>");
        html.append("</main>").append(script(canonical)).append("</body></html>");
        return html.toString();
    }

    private String readAssetText(String assetPath) {
        if (assetPath == null || assetPath.trim().isEmpty()) return "";
        InputStream input = null;
        BufferedReader reader = null;
        try {
            input = context.getAssets().open(assetPath);
            reader = new BufferedReader(new InputStreamReader(input, "UTF-8"));
            StringBuilder out = new StringBuilder();
            String line;
            while ((line = reader.readLine()) != null) {
                out.append(line).append('\n');
            }
            return out.toString();
        } catch (Throwable ignored) {
            return "";
        } finally {
            try { if (reader != null) reader.close(); } catch (Throwable ignored) {}
            try { if (input != null) input.close(); } catch (Throwable ignored) {}
        }
    }

    private JSONObject cachedProfile(String canonical) {
        if (store == null || canonical.isEmpty()) return new JSONObject();
        try {
            String raw = store.snapshotJsonForUrl("profile", canonical);
            if (raw == null || raw.trim().isEmpty()) return new JSONObject();
            JSONObject outer = new JSONObject(raw);
            return new JSONObject(outer.optString("payload", "{}"));
        } catch (Throwable ignored) {
            return new JSONObject();
        }
    }

    private String renderMissing(String canonical) {
        String theme = store == null ? "dark" : store.appTheme();
        return "<!doctype html><html lang=\"en\" data-theme=\"" + h(theme) + "\" data-account-theme=\"" + h(theme) + "\" data-theme-render-access=\"1\"><head>" + commonHead("Offline Profile") + styles() + "</head><body><main class=\"offline-profile-shell\"><section class=\"offline-missing\"><span class=\"offline-pill\">Offline</span><h1>Profile not cached yet</h1><p>This profile has not been opened successfully on this device while online, so FriendStar has no safe local profile snapshot to display.</p><p>Reconnect once and open the profile. After that, its last viewed state can be reopened offline.</p><div class=\"offline-actions\"><button id=\"liveProfile\" type=\"button\" disabled>Waiting for internet…</button><a href=\"https://social-app.example/__friendstar_offline/home\">Offline Home</a></div></section></main>" + script(canonical) + "</body></html>";
    }

    private static String aboutSection(JSONObject about) {
        if (about == null || about.length() == 0) return "";
        String bio = safeText(about.optString("bio", ""), 1200);
        String country = safeText(about.optString("country", ""), 300);
        String birthday = safeText(about.optString("birthday", ""), 300);
        String gender = safeText(about.optString("gender", ""), 300);
        if (bio.isEmpty() && country.isEmpty() && birthday.isEmpty() && gender.isEmpty()) return "";
        StringBuilder out = new StringBuilder();
        out.append("<section class=\"offline-card\"><header><h2>About</h2><small>Last viewed online</small></header>");
        if (!bio.isEmpty()) out.append("<p>").append(h(bio)).append("</p>");
        out.append("<dl>").append(dl("Country", country)).append(dl("Birthday", birthday)).append(dl("Gender", gender)).append("</dl></section>");
        return out.toString();
    }

    private static String dl(String key, String value) {
        if (value == null || value.trim().isEmpty()) return "";
        return "<div><dt>" + h(key) + "</dt><dd>" + h(value) + "</dd></div>";
    }

    private static String friendsSection(JSONArray friends) {
        if (friends == null || friends.length() == 0) return "<section class=\"offline-card\"><header><h2>Friends preview</h2></header><p class=\"offline-muted\">No cached friend preview.</p></section>";
        StringBuilder out = new StringBuilder();
        out.append("<section class=\"offline-card\"><header><h2>Friends preview</h2><small>Cached profiles open offline only if previously visited</small></header><div class=\"offline-friends\">");
        for (int i = 0; i < friends.length() && i < 8; i++) {
            JSONObject f = friends.optJSONObject(i);
            if (f == null) continue;
            String name = safeText(f.optString("name", "Friend"), 160);
            String url = safeUrl(f.optString("url", ""));
            String avatar = safeUrl(f.optString("avatar_url", ""));
            String mutual = safeText(f.optString("mutual", ""), 160);
            out.append(url.isEmpty() ? "<div class=\"offline-friend\">" : "<a class=\"offline-friend\" href=\"" + h(url) + "\">");
            if (!avatar.isEmpty()) out.append("<img src=\"").append(h(avatar)).append("\" alt=\"\" loading=\"lazy\">");
            else out.append("<span class=\"offline-friend-fallback\">").append(h(initial(name))).append("</span>");
            out.append("<strong>").append(h(name)).append("</strong>");
            if (!mutual.isEmpty()) out.append("<small>").append(h(mutual)).append("</small>");
            out.append(url.isEmpty() ? "</div>" : "</a>");
        }
        out.append("</div></section>");
        return out.toString();
    }

    private static String postsSection(JSONArray posts) {
        if (posts == null || posts.length() == 0) return "<section class=\"offline-card\"><header><h2>Recent posts</h2></header><p class=\"offline-muted\">No cached posts.</p></section>";
        StringBuilder out = new StringBuilder();
        out.append("<section class=\"offline-card\"><header><h2>Recent posts</h2><small>Last viewed online</small></header><div class=\"offline-posts\">");
        for (int i = 0; i < posts.length() && i < 24; i++) {
            JSONObject p = posts.optJSONObject(i);
            if (p == null) continue;
            String body = safeText(p.optString("text", ""), 12000);
            String time = safeText(p.optString("time", ""), 160);
            String shared = safeText(p.optString("shared_label", ""), 120);
            out.append("<article class=\"offline-post\"><header>");
            if (!time.isEmpty()) out.append("<time>").append(h(time)).append("</time>");
            if (!shared.isEmpty()) out.append("<small>").append(h(shared)).append("</small>");
            out.append("</header>");
            if (!body.isEmpty()) out.append("<p>").append(h(body)).append("</p>");
            out.append(mediaGrid(p.optJSONArray("media"))).append("</article>");
        }
        out.append("</div></section>");
        return out.toString();
    }

    private static String mediaGrid(JSONArray media) {
        if (media == null || media.length() == 0) return "";
        StringBuilder out = new StringBuilder();
        out.append("<div class=\"offline-media-grid\">");
        for (int i = 0; i < media.length() && i < 10; i++) {
            JSONObject m = media.optJSONObject(i);
            if (m == null) continue;
            String url = safeUrl(m.optString("url", ""));
            if (url.isEmpty()) continue;
            String type = "video".equalsIgnoreCase(m.optString("type", "")) ? "video" : "image";
            String poster = safeUrl(m.optString("poster_url", ""));
            if ("video".equals(type)) {
                out.append("<div class=\"offline-media-video\"><video controls playsinline preload=\"metadata\" src=\"").append(h(url)).append("\"");
                if (!poster.isEmpty()) out.append(" poster=\"").append(h(poster)).append("\"");
                out.append("></video><small>Plays offline when this video is already in the local media cache.</small></div>");
            } else {
                out.append("<img src=\"").append(h(url)).append("\" alt=\"Cached post photo\" loading=\"lazy\" onerror=\"this.classList.add('is-missing')\">");
            }
        }
        out.append("</div>");
        return out.toString();
    }

    private static String relationshipBadges(JSONObject profile) {
        StringBuilder out = new StringBuilder();
        JSONObject couple = profile.optJSONObject("couple");
        JSONObject guild = profile.optJSONObject("guild");
        if (couple != null) {
            String name = safeText(couple.optString("name", ""), 160);
            if (!name.isEmpty()) out.append("<span class=\"offline-relation\">💞 Couple · ").append(h(name)).append("</span>");
        }
        if (guild != null) {
            String role = safeText(guild.optString("role", ""), 100);
            String name = safeText(guild.optString("name", ""), 160);
            if (!name.isEmpty()) out.append("<span class=\"offline-relation\">🛡 ").append(h(role)).append(role.isEmpty() ? "" : " · ").append(h(name)).append("</span>");
        }
        return out.toString();
    }

    private static String badges(JSONArray badges) {
        if (badges == null) return "";
        StringBuilder out = new StringBuilder();
        for (int i = 0; i < badges.length() && i < 8; i++) {
            String value = safeText(badges.optString(i, ""), 100);
            if (!value.isEmpty()) out.append("<span class=\"offline-badge\">").append(h(value)).append("</span>");
        }
        return out.toString();
    }

    private static String assetMarkup(String css, String url, boolean svga, String alt) {
        if (url == null || url.isEmpty()) return "";
        if (svga) {
            return "<span class=\"" + css + " offline-svga-placeholder\" data-svga=\"" + h(url) + "\" title=\"Cached SVGA asset\">✦</span>";
        }
        return "<img class=\"" + css + "\" src=\"" + h(url) + "\" alt=\"" + h(alt) + "\" aria-hidden=\"true\">";
    }

    private String canonicalProfileUrl(String raw) {
        String userId = "";
        try {
            Uri uri = Uri.parse(raw == null ? "" : raw);
            userId = safeText(uri.getQueryParameter("user"), 180);
        } catch (Throwable ignored) {}
        if (userId.isEmpty() && store != null) {
            try {
                String accountRaw = store.authenticatedAccountJson();
                if (accountRaw != null && !accountRaw.trim().isEmpty()) {
                    JSONObject account = new JSONObject(accountRaw);
                    userId = safeText(account.optString("user_id", ""), 180);
                }
            } catch (Throwable ignored) {}
        }
        return "https://social-app.example/profile.php" + (userId.isEmpty() ? "" : "?user=" + Uri.encode(userId));
    }

    private static String commonHead(String title) {
        return "<meta charset=\"utf-8\"><meta name=\"viewport\" content=\"width=device-width,initial-scale=1,viewport-fit=cover\"><title>" + h(title) + "</title><link rel=\"stylesheet\" href=\"https://social-app.example/assets/css/core/friendstar.css\"><link rel=\"stylesheet\" href=\"https://social-app.example/assets/css/core/character_themes.css\"><link rel=\"stylesheet\" href=\"https://social-app.example/assets/css/core/crayon_shinchan_theme.css\"><link rel=\"stylesheet\" href=\"https://social-app.example/assets/css/core/light_theme_accessibility.css\"><link rel=\"stylesheet\" href=\"https://social-app.example/assets/css/core/offline_theme_contrast.css\">";
    }

    private static String styles() {
        return "<style>html,body{margin:0;min-height:100%;background:var(--fs-bg,#07101f);color:var(--fs-text,#f7f9ff);font-family:system-ui,-apple-system,Segoe UI,Roboto,sans-serif}*{box-sizing:border-box}.offline-profile-shell{max-width:1040px;margin:0 auto;padding:14px 12px 42px}.offline-nav{display:flex;gap:12px;align-items:center;flex-wrap:wrap;margin-bottom:12px;padding:10px 12px;background:var(--fs-panel);border:1px solid var(--fs-line);border-radius:14px}.offline-nav span{color:var(--fs-muted);margin-right:auto}.offline-nav a,.offline-actions a{color:var(--fs-text);text-decoration:none;border:1px solid var(--fs-line);background:var(--fs-panel-2);padding:8px 11px;border-radius:10px}.offline-profile-hero,.offline-card,.offline-profile-note,.offline-missing{background:var(--fs-panel);border:1px solid var(--fs-line);border-radius:20px;overflow:hidden;margin-bottom:12px}.offline-cover{height:250px;position:relative;background:linear-gradient(135deg,var(--fs-panel-2),var(--fs-bg));background-size:cover;background-position:center;overflow:hidden}.profile-bg{position:absolute;inset:0;width:100%;height:100%;object-fit:cover;opacity:.9}.offline-identity{display:grid;grid-template-columns:auto minmax(0,1fr) auto;gap:16px;align-items:end;padding:0 18px 18px;position:relative}.offline-avatar-stage{position:relative;width:142px;height:142px;margin-top:-66px}.offline-avatar-image,.offline-avatar-fallback{position:absolute;inset:0;width:100%;height:100%;border-radius:50%;object-fit:cover;border:5px solid var(--fs-panel);background:var(--fs-panel-2)}.offline-avatar-fallback{place-items:center;font-size:44px;font-weight:900}.offline-frame,.offline-headwear{position:absolute;left:50%;top:50%;width:122%;height:122%;transform:translate(-50%,-50%);object-fit:contain;pointer-events:none}.offline-headwear{width:94%;height:94%;transform:translate(-50%,-72%)}.offline-svga-placeholder{display:grid;place-items:center;border:1px dashed var(--fs-line);color:var(--fs-accent);border-radius:50%}.offline-copy h1{margin:0;font-size:clamp(24px,4vw,34px)}.offline-name-row{display:flex;align-items:center;gap:8px;flex-wrap:wrap}.offline-handle,.offline-followers,.offline-muted,.offline-card header small,.offline-captured{color:var(--fs-muted)}.offline-copy p{white-space:pre-wrap;line-height:1.5}.offline-badge,.offline-relation{display:inline-flex;padding:5px 8px;border-radius:999px;background:var(--fs-panel-2);border:1px solid var(--fs-line);font-size:12px;font-weight:800;margin:6px 6px 0 0}.offline-readonly{display:grid;text-align:right;gap:2px;color:var(--fs-muted);font-size:12px}.offline-readonly strong{color:var(--fs-text)}.offline-ban{margin:0 18px 18px;padding:12px;border:1px solid #c94c62;border-radius:12px;background:color-mix(in srgb,var(--fs-panel) 82%,#7b1730);white-space:pre-wrap}.offline-card{padding:16px}.offline-card header{display:flex;align-items:end;justify-content:space-between;gap:10px;margin-bottom:12px}.offline-card h2{margin:0}.offline-card dl{display:grid;grid-template-columns:repeat(auto-fit,minmax(160px,1fr));gap:8px}.offline-card dl>div{padding:10px;border-radius:12px;background:var(--fs-panel-2);border:1px solid var(--fs-line)}dt{color:var(--fs-muted);font-size:12px}dd{margin:4px 0 0;font-weight:750}.offline-friends{display:grid;grid-template-columns:repeat(auto-fit,minmax(140px,1fr));gap:10px}.offline-friend{display:grid;justify-items:center;text-align:center;gap:6px;padding:10px;border-radius:14px;border:1px solid var(--fs-line);background:var(--fs-panel-2);color:var(--fs-text);text-decoration:none}.offline-friend img,.offline-friend-fallback{width:64px;height:64px;border-radius:50%;object-fit:cover;background:var(--fs-bg);display:grid;place-items:center;font-weight:900}.offline-friend small{color:var(--fs-muted)}.offline-posts{display:grid;gap:12px}.offline-post{padding:14px;border:1px solid var(--fs-line);border-radius:14px;background:var(--fs-panel-2)}.offline-post header{display:flex;gap:10px;justify-content:flex-start;margin:0 0 8px}.offline-post p{white-space:pre-wrap;line-height:1.5;margin:8px 0}.offline-media-grid{display:grid;grid-template-columns:repeat(auto-fit,minmax(160px,1fr));gap:8px;margin-top:10px}.offline-media-grid img,.offline-media-grid video{width:100%;max-height:360px;object-fit:cover;border-radius:12px;background:#000}.offline-media-grid img.is-missing{display:none}.offline-media-video{display:grid;gap:4px}.offline-media-video small{color:var(--fs-muted)}.offline-profile-note,.offline-missing{padding:16px;line-height:1.5}.offline-actions{display:flex;gap:10px;flex-wrap:wrap;margin-top:12px}.offline-actions button{border:0;border-radius:11px;padding:10px 13px;background:var(--fs-accent);color:var(--fs-accent-contrast,#fff);font-weight:800}.offline-actions button:disabled{opacity:.55}.offline-pill{display:inline-flex;padding:5px 9px;border-radius:999px;background:var(--fs-panel-2);border:1px solid var(--fs-line);font-size:12px;font-weight:800}@media(max-width:620px){.offline-cover{height:190px}.offline-identity{grid-template-columns:1fr;align-items:start}.offline-avatar-stage{width:118px;height:118px;margin-top:-58px}.offline-readonly{text-align:left}.offline-card header{align-items:start;flex-direction:column}}</style>";
    }

    private static String script(String canonical) {
        return "<script>(function(){var b=document.getElementById('liveProfile');function online(){if(!b)return;b.disabled=false;b.textContent='Refresh live profile';b.onclick=function(){location.replace('" + js(canonical) + "');};}window.addEventListener('friendstar:connectivity-changed',function(e){if(e.detail&&e.detail.online)online();});try{if(window.FriendStarAndroidOffline&&window.FriendStarAndroidOffline.isOnline())online();}catch(e){}})();</script>";
    }

    private static String safeTheme(String raw) {
        String v = raw == null ? "dark" : raw.trim().toLowerCase();
        return v.matches("[a-z0-9-]+") ? v : "dark";
    }

    private static String safeUrl(String raw) {
        String value = raw == null ? "" : raw.trim();
        if (value.isEmpty()) return "";
        try {
            Uri uri = Uri.parse(value);
            String host = uri.getHost();
            if (!"https".equalsIgnoreCase(uri.getScheme()) || host == null) return "";
            host = host.toLowerCase();
            if ("social-app.example".equals(host) || host.endsWith(".social-app.example")) return value;
            return "";
        } catch (Throwable ignored) {
            return "";
        }
    }

    private static String safeText(String raw, int max) {
        String value = raw == null ? "" : raw.replace('\u0000', ' ').trim();
        if (value.length() <= max) return value;
        return value.substring(0, max);
    }

    private static String initial(String value) {
        String trimmed = value == null ? "" : value.trim();
        return trimmed.isEmpty() ? "F" : trimmed.substring(0, 1).toUpperCase();
    }

    private static String h(String raw) {
        String v = raw == null ? "" : raw;
        return v.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;").replace("'", "&#39;");
    }

    private static String js(String raw) {
        String v = raw == null ? "" : raw;
        return v.replace("\\", "\\\\").replace("'", "\\'").replace("\r", "").replace("\n", "\\n");
    }
}

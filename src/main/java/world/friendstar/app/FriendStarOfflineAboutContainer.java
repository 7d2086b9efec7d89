/*
 * Builds a standalone HTML About page for a profile from a locally stored snapshot, for use while
 * the device is offline. renderAboutHtml first checks for a bundled asset page. If there is none,
 * it resolves a canonical profile URL from the request or the signed-in account, loads that
 * profile's snapshot payload through the store, and falls back to renderMissing when nothing is
 * cached. Cached strings are trimmed and length-capped by safeText and escaped by h before
 * insertion, and the avatar URL must pass safeUrl. Both page variants embed the same script, which
 * enables a refresh button once connectivity is reported.
 */
package world.friendstar.app;

import android.content.Context;
import android.net.Uri;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;

import org.json.JSONObject;

/** Offline-capable profile About page rendered only from locally cached profile data. */
public final class FriendStarOfflineAboutContainer {
    public static final String OFFLINE_ABOUT_PATH = "/__friendstar_offline/about";

    private final Context context;
    private final FriendStarOfflineStore store;

    public FriendStarOfflineAboutContainer(Context context, FriendStarOfflineStore store) {
        // The application context is kept rather than the caller's context, so holding this object
        // does not keep an Activity alive; it is only used to open assets.
        this.context = context.getApplicationContext();
        // The store may be null. Every use checks for that and falls back: dark theme, empty
        // profile, no account lookup.
        this.store = store;
    }

    /**
     * Never returns null. requestedUrl may be null or malformed, because canonicalProfileUrl
     * swallows parse failures and then falls back to the signed-in account.
     */
    public String renderAboutHtml(String requestedUrl) {
        String template = readAssetText("offline_pages/about.html");
        // If the asset holds any non-whitespace text, it is returned verbatim and no cached
        // profile data is read or inserted.
        if (!template.trim().isEmpty()) return template;
        String canonicalProfile = canonicalProfileUrl(requestedUrl);
        JSONObject profile = cachedProfile(canonicalProfile);
        // An empty object stands for every failure in cachedProfile: no store, no stored snapshot,
        // blank text, or unparseable JSON.
        if (profile.length() == 0) return renderMissing(canonicalProfile);

        JSONObject about = profile.optJSONObject("about");
        // Substituting an empty object lets every about.opt* lookup below fall through to its
        // default instead of needing null checks.
        if (about == null) about = new JSONObject();
        String accountTheme = store == null ? "dark" : safeTheme(store.appTheme());
        boolean profileThemeLocked = profile.optBoolean("profile_theme_locked", false);
        // The profile's own theme only wins when profile_theme_locked is true. For example,
        // account "light" with a locked profile theme "Space Blue" renders "dark", because the
        // space fails safeTheme's pattern.
        String cachedProfileTheme = safeTheme(profile.optString("theme", accountTheme));
        String renderTheme = profileThemeLocked ? cachedProfileTheme : accountTheme;
        String displayName = safeText(profile.optString("display_name", "FriendStar User"), 160);
        String handle = safeText(profile.optString("handle", ""), 160);
        // A bio nested under about takes precedence over a top-level bio, and the result is capped
        // at 1200 characters.
        String bio = safeText(about.optString("bio", profile.optString("bio", "")), 1200);
        String country = safeText(about.optString("country", ""), 300);
        String birthday = safeText(about.optString("birthday", ""), 300);
        String gender = safeText(about.optString("gender", ""), 300);
        // Negative or missing timestamps clamp to 0, which suppresses the "Cached locally" note
        // further down.
        long capturedAt = Math.max(0L, profile.optLong("captured_at", 0L));
        JSONObject avatar = profile.optJSONObject("avatar");
        String avatarUrl = safeUrl(avatar == null ? "" : avatar.optString("url", ""));
        // The separator depends on whether a query already exists. With user 42 this gives
        // profile.php?user=42&tab=about; with no user it gives profile.php?tab=about.
        String liveUrl = canonicalProfile + (canonicalProfile.contains("?") ? "&" : "?") + "tab=about";

        StringBuilder html = new StringBuilder();
        html.append("<!doctype html><html lang=\"en\" data-theme=\"").append(h(renderTheme))
            .append("\" data-account-theme=\"").append(h(accountTheme))
            .append("\" data-theme-render-access=\"1\"")
            .append(profileThemeLocked ? " data-profile-theme-lock=\"1\" data-theme-context-lock=\"1\"" : "")
            .append("><head>")
            .append(head("Offline About · " + displayName))
            .append(styles()).append("</head><body>")
            .append("<main class=\"offline-about-shell\">")
            .append("<nav class=\"offline-nav\"><b>FriendStar</b><span>Offline About</span>")
            .append("<a href=\"").append(h(canonicalProfile)).append("\">Profile</a>")
            .append("<a href=\"https://social-app.example/__friendstar_offline/home\">Offline Home</a></nav>")
            .append("<section class=\"offline-about-card\"><header><div class=\"offline-person\">");
        // A rejected or absent avatar URL shows the uppercased first character of the display name
        // instead of an image.
        if (avatarUrl.isEmpty()) html.append("<span class=\"offline-avatar fallback\">").append(h(initial(displayName))).append("</span>");
        else html.append("<img class=\"offline-avatar\" src=\"").append(h(avatarUrl)).append("\" alt=\"\">");
        // item returns "" for blank values, so the definition list can end up empty when no
        // country, birthday or gender was cached.
        html.append("<div><span class=\"offline-pill\">Offline</span><h1>About ").append(h(displayName)).append("</h1>")
            .append(handle.isEmpty() ? "" : "<p class=\"offline-handle\">" + h(handle) + "</p>")
            .append("</div></div><div class=\"offline-readonly\"><strong>Last viewed online</strong><span>Read-only while offline</span></div></header>")
            .append("<section class=\"offline-bio\"><h2>Bio</h2><p>").append(h(bio.isEmpty() ? "No bio cached." : bio)).append("</p></section>")
            .append("<dl>").append(item("Country", country)).append(item("Birthday", birthday)).append(item("Gender", gender)).append("</dl>")
            .append("<p class=\"offline-rule\"><b>Offline rule:</b> About information is copied only from the last profile page successfully loaded online. Editing About, relationship changes, moderation state, wallet/token data and other live account actions remain server-authoritative.</p>")
            .append("<div class=\"offline-actions\"><button id=\"liveAbout\" type=\"button\" disabled>Waiting for internet…</button><a href=\"")
            .append(h(canonicalProfile)).append("\">Cached Profile</a></div>")
            .append(capturedAt <= 0L ? "" : "<small class=\"offline-captured\">Cached locally at " + h(String.valueOf(capturedAt)) + "</small>")
            .append("</section></main>")
            .append(script(liveUrl)).append("</body></html>");
        return html.toString();
    }

    /**
     * Lines are rejoined with '\n', which normalises line endings and leaves a trailing newline. A
     * missing asset or any read error yields "", which the caller treats as no template.
     */
    private String readAssetText(String path) {
        if (path == null || path.trim().isEmpty()) return "";
        InputStream input = null; BufferedReader reader = null;
        try { input = context.getAssets().open(path); reader = new BufferedReader(new InputStreamReader(input, "UTF-8"));
            StringBuilder out = new StringBuilder(); String line; while ((line = reader.readLine()) != null) out.append(line).append('\n'); return out.toString();
        } catch (Throwable ignored) { return ""; }
        finally { try { if (reader != null) reader.close(); } catch (Throwable ignored) {} try { if (input != null) input.close(); } catch (Throwable ignored) {} }
    }

    /**
     * Snapshots are stored as a wrapper whose "payload" field holds the profile JSON. A missing
     * payload parses as "{}", which is an empty profile.
     */
    private JSONObject cachedProfile(String canonicalUrl) {
        if (store == null || canonicalUrl.isEmpty()) return new JSONObject();
        try { String raw = store.snapshotJsonForUrl("profile", canonicalUrl); if (raw == null || raw.trim().isEmpty()) return new JSONObject();
            JSONObject wrapper = new JSONObject(raw); return new JSONObject(wrapper.optString("payload", "{}"));
        } catch (Throwable ignored) { return new JSONObject(); }
    }

    private String renderMissing(String canonicalProfile) {
        // Without cached data there is no profile theme to honour, so the account theme fills both
        // theme attributes.
        String theme = store == null ? "dark" : safeTheme(store.appTheme());
        String liveUrl = canonicalProfile + (canonicalProfile.contains("?") ? "&" : "?") + "tab=about";
        // The missing-data page links only to Offline Home, not to a cached profile, and reuses
        // the same disabled button and script as the full page.
        return "<!doctype html><html lang=\"en\" data-theme=\"" + h(theme) + "\" data-account-theme=\"" + h(theme) + "\" data-theme-render-access=\"1\"><head>" + head("Offline About") + styles() + "</head><body><main class=\"offline-about-shell\"><section class=\"offline-about-card missing\"><span class=\"offline-pill\">Offline</span><h1>About not cached yet</h1><p>Open this profile successfully while online first. FriendStar will then keep the last viewed About information available on this device.</p>"
                + "<div class=\"offline-actions\"><button id=\"liveAbout\" type=\"button\" disabled>Waiting for internet…</button><a href=\"https://social-app.example/__friendstar_offline/home\">Offline Home</a></div></section></main>" + script(liveUrl) + "</body></html>";
    }

    /**
     * The user query parameter of the request wins. Only when it is absent or blank is user_id
     * read from the authenticated account JSON.
     */
    private String canonicalProfileUrl(String requestedUrl) {
        String userId = "";
        try { userId = safeText(Uri.parse(requestedUrl == null ? "" : requestedUrl).getQueryParameter("user"), 180); } catch (Throwable ignored) {}
        if (userId.isEmpty() && store != null) {
            try { String accountJson = store.authenticatedAccountJson(); if (accountJson != null && !accountJson.trim().isEmpty()) userId = safeText(new JSONObject(accountJson).optString("user_id", ""), 180); } catch (Throwable ignored) {}
        }
        // The id is URL-encoded, so the same id always maps to the same snapshot key. When no id
        // is found, the bare profile URL is still non-empty and is looked up as is.
        return "https://social-app.example/profile.php" + (userId.isEmpty() ? "" : "?user=" + Uri.encode(userId));
    }

    /**
     * Both label and value are HTML-escaped. Blank values produce no row at all rather than an
     * empty one.
     */
    private static String item(String label, String value) { if (value == null || value.trim().isEmpty()) return ""; return "<div><dt>" + h(label) + "</dt><dd>" + h(value) + "</dd></div>"; }
    /**
     * The title is escaped because it carries the cached display name. Stylesheets are referenced
     * by absolute URLs rather than inlined.
     */
    private static String head(String title) { return "<meta charset=\"utf-8\"><meta name=\"viewport\" content=\"width=device-width,initial-scale=1,viewport-fit=cover\"><title>" + h(title) + "</title><link rel=\"stylesheet\" href=\"https://social-app.example/assets/css/core/friendstar.css\"><link rel=\"stylesheet\" href=\"https://social-app.example/assets/css/core/character_themes.css\"><link rel=\"stylesheet\" href=\"https://social-app.example/assets/css/core/crayon_shinchan_theme.css\"><link rel=\"stylesheet\" href=\"https://social-app.example/assets/css/core/light_theme_accessibility.css\"><link rel=\"stylesheet\" href=\"https://social-app.example/assets/css/core/offline_theme_contrast.css\">"; }
    /**
     * Colours come from CSS custom properties expected from the linked stylesheets. Only
     * background, text and accent-contrast carry inline fallback values.
     */
    private static String styles() { return "<style>html,body{margin:0;min-height:100%;background:var(--fs-bg,#07101f);color:var(--fs-text,#f7f9ff);font-family:system-ui,-apple-system,Segoe UI,Roboto,sans-serif}*{box-sizing:border-box}.offline-about-shell{max-width:820px;margin:0 auto;padding:14px 12px 42px}.offline-nav{display:flex;gap:10px;align-items:center;flex-wrap:wrap;margin-bottom:12px;padding:10px 12px;background:var(--fs-panel);border:1px solid var(--fs-line);border-radius:14px}.offline-nav span{color:var(--fs-muted);margin-right:auto}.offline-nav a,.offline-actions a{color:var(--fs-text);text-decoration:none;border:1px solid var(--fs-line);background:var(--fs-panel-2);padding:8px 11px;border-radius:10px}.offline-about-card{background:var(--fs-panel);border:1px solid var(--fs-line);border-radius:20px;padding:18px}.offline-about-card header{display:flex;align-items:center;justify-content:space-between;gap:14px;padding-bottom:16px;border-bottom:1px solid var(--fs-line)}.offline-person{display:flex;align-items:center;gap:13px}.offline-avatar{width:72px;height:72px;border-radius:50%;object-fit:cover;background:var(--fs-panel-2);border:3px solid var(--fs-line)}.offline-avatar.fallback{display:grid;place-items:center;font-size:28px;font-weight:900}.offline-pill{display:inline-flex;padding:4px 8px;border-radius:999px;background:var(--fs-panel-2);border:1px solid var(--fs-line);font-size:11px;font-weight:900;text-transform:uppercase}.offline-about-card h1{margin:5px 0 0;font-size:clamp(24px,4vw,34px)}.offline-handle,.offline-readonly,.offline-rule,.offline-captured{color:var(--fs-muted)}.offline-handle{margin:3px 0 0}.offline-readonly{display:grid;text-align:right;font-size:12px}.offline-readonly strong{color:var(--fs-text)}.offline-bio{padding:14px 0}.offline-bio h2{margin:0 0 7px}.offline-bio p,.offline-rule{white-space:pre-wrap;line-height:1.55}dl{display:grid;grid-template-columns:repeat(auto-fit,minmax(170px,1fr));gap:10px;margin:0}dl>div{padding:12px;border:1px solid var(--fs-line);border-radius:12px;background:var(--fs-panel-2)}dt{color:var(--fs-muted);font-size:12px}dd{margin:5px 0 0;font-weight:800}.offline-rule{margin-top:16px;padding:12px;border:1px solid var(--fs-line);border-radius:12px;background:var(--fs-panel-2)}.offline-actions{display:flex;gap:10px;flex-wrap:wrap;margin-top:14px}.offline-actions button{border:0;border-radius:11px;padding:10px 13px;background:var(--fs-accent);color:var(--fs-accent-contrast,#fff);font-weight:800}.offline-actions button:disabled{opacity:.55}.missing p{line-height:1.55}@media(max-width:600px){.offline-about-card header{align-items:flex-start;flex-direction:column}.offline-readonly{text-align:left}.offline-avatar{width:62px;height:62px}}</style>"; }
    /**
     * The button becomes active either on a friendstar:connectivity-changed event whose detail
     * reports online, or immediately at load if the Android bridge object reports isOnline. Bridge
     * errors are ignored, which leaves the button disabled. liveUrl is escaped with js because it
     * sits inside a single-quoted script string.
     */
    private static String script(String liveUrl) { return "<script>(function(){var b=document.getElementById('liveAbout');function online(){if(!b)return;b.disabled=false;b.textContent='Refresh live About';b.onclick=function(){location.replace('" + js(liveUrl) + "');};}window.addEventListener('friendstar:connectivity-changed',function(e){if(e.detail&&e.detail.online)online();});try{if(window.FriendStarAndroidOffline&&window.FriendStarAndroidOffline.isOnline())online();}catch(e){}})();</script>"; }
    /**
     * Only lowercase letters, digits and hyphens pass, after trimming and lowercasing. " Light "
     * becomes "light"; null, "" or "my theme" become "dark".
     */
    private static String safeTheme(String v) { String t = v == null ? "dark" : v.trim().toLowerCase(); return t.matches("[a-z0-9-]+") ? t : "dark"; }
    /**
     * Keeps only https URLs whose host is social-app.example or ends in .social-app.example.
     * The leading dot rejects hosts like xsocial-app.example. Anything else, including a parse
     * failure, yields "", which switches the page to the initial-letter avatar.
     */
    private static String safeUrl(String v) { String u = v == null ? "" : v.trim(); if (u.isEmpty()) return ""; try { Uri p = Uri.parse(u); String h = p.getHost(); return ("https".equalsIgnoreCase(p.getScheme()) && h != null && ("social-app.example".equals(h.toLowerCase()) || h.toLowerCase().endsWith(".social-app.example"))) ? u : ""; } catch (Throwable ignored) { return ""; } }
    /**
     * NUL characters become spaces before trimming. Truncation keeps the first max UTF-16 units,
     * so a 200-character name capped at 160 keeps characters 0 to 159.
     */
    private static String safeText(String v, int max) { String s = v == null ? "" : v.replace('\0', ' ').trim(); return s.length() <= max ? s : s.substring(0, max); }
    /**
     * A blank or null name falls back to "F".
     */
    private static String initial(String v) { String s = v == null ? "" : v.trim(); return s.isEmpty() ? "F" : s.substring(0, 1).toUpperCase(); }
    /**
     * "&" is replaced first so the entities produced by the later replacements are not escaped a
     * second time.
     */
    private static String h(String v) { String s = v == null ? "" : v; s = s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;").replace("'", "&#39;"); return s; }
    /**
     * Backslashes are doubled first so the escapes added afterwards are not altered. Carriage
     * returns are dropped and newlines become \n so the string literal stays on one line.
     */
    private static String js(String v) { String s = v == null ? "" : v; return s.replace("\\", "\\\\").replace("'", "\\'").replace("\r", "").replace("\n", "\\n"); }
}

/*
 * Builds the HTML page for the offline Alternate Universe screen. A non-blank bundled asset is
 * returned as is; otherwise the page is generated from the store's authenticated account and its
 * "alternate_universe" snapshot. The snapshot is accepted only when its viewer id matches the
 * account id, and every field is normalized by the safe* helpers and HTML-escaped by h before it
 * is written. An inline script enables the live-universe button once connectivity is reported
 * online. A null store leads to the account-required card and the dark theme.
 */
package world.friendstar.app;

import android.content.Context;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Locale;

import org.json.JSONObject;

/**
 * Holds only the two final fields, so each render reads the store again and nothing is cached
 * between calls.
 */
public final class FriendStarOfflineAlternateUniverseContainer {
    public static final String OFFLINE_ALTERNATE_UNIVERSE_PATH = "/__friendstar_offline/alternate-universe";
    public static final String OFFLINE_ALTERNATE_UNIVERSE_URL = "https://social-app.example/__friendstar_offline/alternate-universe";

    private final Context context;
    private final FriendStarOfflineStore store;

    public FriendStarOfflineAlternateUniverseContainer(Context context, FriendStarOfflineStore store) {
        // Stores the application context, which is used only to open assets; a null context throws
        // here.
        this.context = context.getApplicationContext();
        // May be null; account(), cachedPayload() and the theme lookup each check for that before
        // reading.
        this.store = store;
    }

    public String renderAlternateUniverseHtml() {
        // readAssetText returns "" for a missing or unreadable asset, and whitespace-only content
        // is treated the same, so either case falls through to the generated page.
        String bundledAsset = readAssetText("offline_pages/alternate_universe.html");
        if (!bundledAsset.trim().isEmpty()) {
            return bundledAsset;
        }

        JSONObject account = account();
        // safeId turns any id with characters outside its allowed set into "", which shows the
        // account-required card.
        String accountId = safeId(account.optString("user_id", ""));
        // A present but blank display_name becomes "" here, and the later fallback puts the
        // default name back.
        String displayName = safeText(account.optString("display_name", "FriendStar User"), 180);
        JSONObject cached = cachedPayload(accountId);
        // Negative timestamps are clamped to 0, so they count as "no snapshot" in the branch
        // below.
        long capturedAt = Math.max(0L, cached.optLong("captured_at", 0L));
        boolean alternateEligible = cached.optBoolean("alternate_eligible", false);
        boolean pinSet = cached.optBoolean("pin_set", false);
        // cachedPayload already cleaned these values, and re-running the idempotent helpers gives
        // the same result; an empty cached object yields "public", "" and "".
        String universe = safeUniverse(cached.optString("current_universe", "public"));
        String route = safeRoute(cached.optString("page_route", ""));
        String title = safeText(cached.optString("page_title", ""), 220);
        String theme = store == null ? "dark" : safeTheme(store.appTheme());

        StringBuilder body = new StringBuilder();
        // Exactly one of three bodies is built. A mismatched or missing snapshot reaches the
        // second branch because cachedPayload then returns an empty object whose captured_at
        // defaults to 0.
        if (accountId.isEmpty()) {
            body.append(empty("Offline account required", "Sign in online once before FriendStar can bind an Alternate Universe snapshot to this device account."));
        } else if (capturedAt <= 0L) {
            body.append(empty("No Alternate Universe snapshot yet", "Open FriendStar while online. FriendStar will remember only the safe universe status already rendered for this verified account; it never stores the private PIN."));
        } else {
            body.append("<section class=\"card universe-card\"><span class=\"pill\">Last synchronized universe</span><h2>")
                .append("alternate".equals(universe) ? "✦ Alternate Universe" : "🌐 Global Universe")
                .append("</h2><p>This is the last server-rendered universe context cached for ")
                .append(h(displayName.isEmpty() ? "FriendStar User" : displayName))
                .append(". It is historical while offline and does not change the live server session.</p>")
                .append("<div class=\"facts\"><article><small>Alternate access</small><strong>")
                .append(alternateEligible ? "Previously available" : "Not previously available")
                .append("</strong></article><article><small>Private PIN</small><strong>")
                .append(pinSet ? "Configured online" : "Not confirmed")
                .append("</strong></article><article><small>Offline switching</small><strong>Disabled</strong></article></div>");
            // The last-page block appears only if a known route or a non-blank title survived
            // sanitizing.
            if (!route.isEmpty() || !title.isEmpty()) {
                body.append("<div class=\"last-page\"><small>Last captured FriendStar context</small><strong>")
                    .append(h(title.isEmpty() ? route : title))
                    .append("</strong>");
                // The secondary span is skipped only when route and title are the same string,
                // e.g. both "feed".
                if (!route.isEmpty() && !route.equals(title)) {
                    body.append("<span>").append(h(route)).append("</span>");
                }
                body.append("</div>");
            }
            body.append("</section>");
        }

        // Theme and universe are escaped into attributes; reconnectScript reads
        // data-fs-offline-universe back, so it must stay on the root element.
        return "<!doctype html><html lang=\"en\" data-theme=\"" + h(theme) + "\" data-account-theme=\"" + h(theme)
            + "\" data-theme-render-access=\"1\" data-fs-offline-universe=\"" + h(universe) + "\">"
            + "<head><meta charset=\"utf-8\"><meta name=\"viewport\" content=\"width=device-width,initial-scale=1,viewport-fit=cover\">"
            + "<title>Offline Alternate Universe</title>"
            + "<link rel=\"stylesheet\" href=\"https://social-app.example/assets/css/core/friendstar.css\">"
            + "<link rel=\"stylesheet\" href=\"https://social-app.example/assets/css/core/character_themes.css\">"
            + "<link rel=\"stylesheet\" href=\"https://social-app.example/assets/css/core/crayon_shinchan_theme.css\">"
            + "<link rel=\"stylesheet\" href=\"https://social-app.example/assets/css/core/light_theme_accessibility.css\">"
            + "<link rel=\"stylesheet\" href=\"https://social-app.example/assets/css/core/offline_theme_contrast.css\">"
            + styles()
            + "</head><body><main class=\"shell\">"
            + "<nav class=\"nav\"><b>FriendStar</b><span>Offline Alternate Universe</span><a href=\"https://social-app.example/__friendstar_offline/home\">Offline Home</a></nav>"
            + "<header class=\"head\"><div><span class=\"pill\">Account bound</span><h1>✦ Alternate Universe</h1>"
            + "<p>Read-only offline status for the universe context already verified and rendered by FriendStar online.</p></div>"
            + "<button id=\"liveUniverse\" type=\"button\" disabled>Waiting for internet…</button></header>"
            + "<section class=\"warning\"><strong>The private PIN is never cached.</strong> FriendStar cannot enter Alternate Universe, change universe, create/change a PIN, change VIP entitlement, or perform cross-universe mutations while offline. Reconnect is required and the live server/PIN gate stays authoritative.</section>"
            + body
            + (capturedAt > 0L ? "<small class=\"captured\">Last local universe snapshot: " + h(String.valueOf(capturedAt)) + "</small>" : "")
            + "<section class=\"readonly\"><strong>Binding rule:</strong> this snapshot is accepted only when its viewer id matches the verified offline FriendStar account. It stores only public/alternate status, whether Alternate access was rendered, whether a PIN was configured, and a safe route/title label. No PIN, PIN hash, CSRF/session token, wallet/token balance, entitlement secret, or cross-universe write is stored.</section>"
            + "</main>"
            + reconnectScript()
            + "</body></html>";
    }

    /**
     * Any missing, blank or unparsable account JSON yields an empty object, whose user_id then
     * sanitizes to "".
     */
    private JSONObject account() {
        if (store == null) return new JSONObject();
        try {
            String raw = store.authenticatedAccountJson();
            if (raw == null || raw.trim().isEmpty()) return new JSONObject();
            return new JSONObject(raw);
        } catch (Throwable ignored) {
            return new JSONObject();
        }
    }

    // Returns a re-sanitized copy of the snapshot, only if it is bound to the given account.
    private JSONObject cachedPayload(String accountId) {
        // Without a valid account id no snapshot is read, so a snapshot is never shown unbound.
        if (store == null || accountId == null || accountId.isEmpty()) return new JSONObject();
        try {
            String raw = store.snapshotJson("alternate_universe");
            if (raw == null || raw.trim().isEmpty()) return new JSONObject();
            JSONObject outer = new JSONObject(raw);
            // The payload is stored as a JSON string inside the outer object and is parsed a
            // second time; a missing field parses as "{}".
            JSONObject payload = new JSONObject(outer.optString("payload", "{}"));
            String boundId = safeId(payload.optString("viewer_user_id", ""));
            // The binding check: e.g. account "u42" with payload viewer "u7" returns an empty
            // object, and the page shows "No snapshot yet".
            if (!accountId.equals(boundId)) return new JSONObject();

            // The object is rebuilt from the listed keys only, so any extra stored fields never
            // reach the page.
            JSONObject cleaned = new JSONObject();
            cleaned.put("schema", 1);
            cleaned.put("viewer_user_id", accountId);
            cleaned.put("captured_at", Math.max(0L, payload.optLong("captured_at", 0L)));
            cleaned.put("current_universe", safeUniverse(payload.optString("current_universe", "public")));
            cleaned.put("alternate_eligible", payload.optBoolean("alternate_eligible", false));
            cleaned.put("pin_set", payload.optBoolean("pin_set", false));
            cleaned.put("page_route", safeRoute(payload.optString("page_route", "")));
            cleaned.put("page_title", safeText(payload.optString("page_title", ""), 220));
            return cleaned;
        } catch (Throwable ignored) {
            return new JSONObject();
        }
    }

    private static String safeUniverse(String value) {
        // "ALTERNATE" or " alternate " map to "alternate"; every other value, including "", maps
        // to "public".
        return "alternate".equalsIgnoreCase(safeText(value, 20)) ? "alternate" : "public";
    }

    private static String safeRoute(String value) {
        // Lowercases and strips everything but [a-z0-9_-], e.g. " Feed Page" becomes "feedpage",
        // which is kept only if the route registry knows it.
        String cleaned = safeText(value, 80).toLowerCase(Locale.US).replaceAll("[^a-z0-9_-]", "");
        return cleaned.isEmpty() || !FriendStarOfflineRouteRegistry.isKnownRoute(cleaned) ? "" : cleaned;
    }

    private static String safeId(String value) {
        String cleaned = safeText(value, 180);
        // The 1–180 length bound in the pattern matches the safeText cap, and an empty value fails
        // the pattern.
        return cleaned.matches("[A-Za-z0-9._:@-]{1,180}") ? cleaned : "";
    }

    private static String safeText(String value, int maxChars) {
        // Null becomes "", NUL characters become spaces, and whitespace runs collapse to one space
        // before trimming and truncating to maxChars.
        String cleaned = value == null ? "" : value.replace('\0', ' ').replaceAll("\\s+", " ").trim();
        if (cleaned.length() > maxChars) cleaned = cleaned.substring(0, maxChars);
        return cleaned;
    }

    private static String safeTheme(String value) {
        String cleaned = safeText(value, 80).toLowerCase(Locale.US).replaceAll("[^a-z0-9_-]", "");
        // Same filtering as safeRoute but with no registry check; an empty result falls back to
        // "dark".
        return cleaned.isEmpty() ? "dark" : cleaned;
    }

    private static String empty(String title, String message) {
        // Both title and message are escaped, so callers may pass any text.
        return "<section class=\"card empty\"><span class=\"pill\">Offline</span><h2>" + h(title) + "</h2><p>" + h(message) + "</p></section>";
    }

    private static String reconnectScript() {
        // The button is enabled either by a friendstar:connectivity-changed event whose
        // detail.online is true, or at once if the Android bridge reports online; bridge
        // exceptions are swallowed so the page stays usable. location.replace swaps the offline
        // page out of history.
        return "<script>(function(){window.FS_OFFLINE_UNIVERSE=document.documentElement.getAttribute('data-fs-offline-universe')||'public';var b=document.getElementById('liveUniverse');function online(){if(!b)return;b.disabled=false;b.textContent='Open live Universe controls';b.onclick=function(){location.replace('https://social-app.example/universe.php?return=index.php');};}window.addEventListener('friendstar:connectivity-changed',function(e){if(e.detail&&e.detail.online)online();});try{if(window.FriendStarAndroidOffline&&window.FriendStarAndroidOffline.isOnline())online();}catch(e){}})();</script>";
    }

    private static String styles() {
        // Each colour is a CSS variable with a literal fallback, so the layout still renders if
        // the linked stylesheets cannot load offline.
        return "<style>html,body{margin:0;min-height:100%;background:var(--fs-bg,#070b14);color:var(--fs-text,#f5f7ff);font-family:system-ui,-apple-system,Segoe UI,Roboto,sans-serif}*{box-sizing:border-box}.shell{width:min(980px,100%);margin:auto;padding:18px 18px calc(30px + env(safe-area-inset-bottom))}.nav{display:flex;gap:14px;align-items:center;flex-wrap:wrap;padding:11px 0}.nav b{font-size:18px}.nav span{color:var(--fs-muted,#9aa7c2)}.nav a{margin-left:auto;color:var(--fs-accent,#77a7ff);text-decoration:none}.head,.card,.warning,.readonly{background:var(--fs-panel,#11182b);border:1px solid var(--fs-line,#283759);border-radius:20px;padding:18px;margin:14px 0}.head{display:flex;justify-content:space-between;gap:18px;align-items:flex-start}.head h1,.card h2{margin:7px 0}.head p,.card p{color:var(--fs-muted,#aab6cc);line-height:1.5}.head button{border:0;border-radius:12px;padding:11px 14px;background:var(--fs-accent,#367cff);color:var(--fs-accent-contrast,#fff);font-weight:800}.head button:disabled{opacity:.5}.pill{display:inline-flex;padding:5px 9px;border-radius:999px;background:var(--fs-panel-2,#18243a);border:1px solid var(--fs-line,#304667);font-size:12px}.warning{border-color:#b27a22;background:color-mix(in srgb,var(--fs-panel,#11182b) 78%,#8a5b12);line-height:1.5}.readonly{font-size:13px;color:var(--fs-muted,#aab6cc);line-height:1.5}.facts{display:grid;grid-template-columns:repeat(auto-fit,minmax(170px,1fr));gap:10px;margin-top:14px}.facts article,.last-page{background:var(--fs-panel-2,#172238);border:1px solid var(--fs-line,#2a3c5f);border-radius:15px;padding:14px}.facts small,.last-page small,.last-page span{display:block;color:var(--fs-muted,#aab6cc)}.facts strong,.last-page strong{display:block;margin-top:4px}.last-page{margin-top:10px}.captured{display:block;color:var(--fs-muted,#aab6cc);padding:0 4px}.empty{text-align:center;padding:28px}@media(max-width:650px){.head{flex-direction:column}.head button{width:100%}.nav a{margin-left:0}}</style>";
    }

    private static String h(String value) {
        String raw = value == null ? "" : value;
        // The ampersand is replaced first; doing it later would turn the entities produced by the
        // other replacements into "&amp;lt;" and similar.
        return raw.replace("&", "&amp;")
            .replace("<", "&lt;")
            .replace(">", "&gt;")
            .replace("\"", "&quot;")
            .replace("'", "&#39;");
    }

    private String readAssetText(String path) {
        if (path == null || path.trim().isEmpty()) return "";
        InputStream input = null;
        BufferedReader reader = null;
        try {
            // open throws for a missing asset, and the catch turns that into "".
            input = context.getAssets().open(path);
            reader = new BufferedReader(new InputStreamReader(input, "UTF-8"));
            StringBuilder out = new StringBuilder();
            String line;
            while ((line = reader.readLine()) != null) out.append(line).append('\n');
            return out.toString();
        } catch (Throwable ignored) {
            return "";
        } finally {
            // Closing the reader also closes the wrapped stream; the second close is a harmless
            // repeat, and both close errors are ignored.
            if (reader != null) try { reader.close(); } catch (Throwable suppressed) { }
            if (input != null) try { input.close(); } catch (Throwable suppressed) { }
        }
    }
}

/*
 * Builds the HTML for the offline Couple page shown inside the app. A bundled asset page takes
 * priority, and only when that is missing or blank is a page generated from the cached "couple"
 * snapshot. cachedPayload accepts the snapshot only if it belongs to the signed-in account, and
 * copies a filtered subset of its fields. renderCoupleHtml filters those fields again while
 * writing, escapes each interpolated value with h, and picks one of three bodies: nothing
 * captured, no active relationship, or a partner card. An inline script enables the live-refresh
 * button once connectivity is reported.
 */
package world.friendstar.app;

import android.content.Context;
import android.net.Uri;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;

import org.json.JSONArray;
import org.json.JSONObject;

/** Offline Couple container using only the relationship/profile display fields captured online. */
public final class FriendStarOfflineCoupleContainer {
    /**
     * In-app path of this page; the navigation links point to sibling pages under the same prefix.
     */
    public static final String OFFLINE_COUPLE_PATH = "/__friendstar_offline/couple";
    public static final String OFFLINE_COUPLE_URL = "https://social-app.example" + OFFLINE_COUPLE_PATH;

    private final Context context;
    private final FriendStarOfflineStore store;

    public FriendStarOfflineCoupleContainer(Context context, FriendStarOfflineStore store) {
        this.context = context.getApplicationContext();
        this.store = store;
    }

    public String renderCoupleHtml() {
        // readAssetText returns "" on any failure, so a missing asset falls through to the
        // generated page.
        String bundledStyledDocument = readAssetText("offline_pages/couple.html");
        if (!bundledStyledDocument.trim().isEmpty()) {
            return bundledStyledDocument;
        }
        JSONObject cache = cachedPayload();
        // Without a store, or when the stored theme fails safeTheme's pattern, "dark" is used.
        String accountTheme = store == null ? "dark" : safeTheme(store.appTheme());
        long capturedAt = Math.max(0L, cache.optLong("captured_at", 0L));
        boolean active = cache.optBoolean("active", false);
        StringBuilder body = new StringBuilder();
        // A zero captured_at also covers every case where cachedPayload returned an empty object,
        // such as no account, an account mismatch or a parse error.
        if (capturedAt <= 0L) {
            body.append("<section class=\"couple-empty\"><span class=\"pill\">Offline</span>")
                .append("<h2>No Couple snapshot cached yet</h2>")
                .append("<p>Open Couple once while online. FriendStar will keep only safe relationship display information and already loaded Couple/profile artwork for offline viewing.</p></section>");
        } else if (!active) {
            body.append("<section class=\"couple-empty\"><span class=\"pill\">Last synced</span>")
                .append("<h2>No active Couple relationship</h2>")
                .append("<p>This is the last server state cached on this device. Requests, eligible friends, Couple gifts, token balances, CP/rank values and relationship actions are intentionally not cached.</p></section>");
        } else {
            String partnerId = safeText(cache.optString("partner_id", ""), 180);
            String partnerName = safeText(cache.optString("partner_name", "FriendStar User"), 180);
            // safeText turns a whitespace-only name such as "   " into "", so the default is
            // applied again.
            if (partnerName.isEmpty()) partnerName = "FriendStar User";
            String avatar = safeImageUrl(cache.optString("partner_avatar_url", ""));
            String since = safeText(cache.optString("since_label", ""), 260);
            JSONArray assets = cache.optJSONArray("asset_urls");
            // Uri.encode percent-encodes the id for the query string, e.g. "a b" becomes "a%20b".
            String profileHref = partnerId.isEmpty() ? "" : "https://social-app.example/profile.php?user=" + Uri.encode(partnerId);
            StringBuilder art = new StringBuilder();
            int shownArt = 0;
            if (assets != null) {
                // Shows at most 8 images and skips any that repeat the avatar; skipped entries do
                // not use up a slot, so the loop keeps scanning the up to 12 cached URLs.
                for (int i = 0; i < assets.length() && shownArt < 8; i++) {
                    String url = safeImageUrl(assets.optString(i, ""));
                    if (url.isEmpty() || url.equals(avatar)) continue;
                    art.append("<img loading=\"lazy\" src=\"").append(h(url)).append("\" alt=\"Cached Couple artwork\">");
                    shownArt++;
                }
            }
            body.append("<section class=\"couple-card\"><span class=\"pill\">Last synced Couple</span>")
                .append("<div class=\"couple-person\">")
                .append(avatar.isEmpty() ? "<div class=\"avatar fallback\">💞</div>" : "<img class=\"avatar\" src=\"" + h(avatar) + "\" alt=\"\">")
                .append("<div><small>Your Couple</small><h2>").append(h(partnerName)).append("</h2>")
                .append(since.isEmpty() ? "" : "<p>" + h(since) + "</p>").append("</div></div>")
                .append(profileHref.isEmpty() ? "" : "<a class=\"button secondary\" href=\"" + h(profileHref) + "\">Open cached profile</a>")
                .append(art.length() == 0 ? "" : "<div class=\"couple-art\">" + art + "</div>")
                .append("<div class=\"readonly\"><strong>Offline read-only.</strong> Bind/unbind, Couple requests, gifts, token spending, purchases, CP changes and all ranking/live relationship state remain online-only.</div></section>");
        }
        // The capture time is printed as the raw epoch-millisecond number.
        if (capturedAt > 0L) body.append("<small class=\"captured\">Last local Couple sync: ").append(h(String.valueOf(capturedAt))).append("</small>");
        // The same theme value fills both theme attributes; safeTheme limits it to [a-z0-9_-]
        // before escaping.
        return "<!doctype html><html lang=\"en\" data-theme=\"" + h(accountTheme) + "\" data-account-theme=\"" + h(accountTheme) + "\" data-theme-render-access=\"1\"><head>"
            + "<meta charset=\"utf-8\"><meta name=\"viewport\" content=\"width=device-width,initial-scale=1,viewport-fit=cover\">"
            + "<title>Offline Couple</title><link rel=\"stylesheet\" href=\"https://social-app.example/assets/css/core/friendstar.css\">"
            + "<link rel=\"stylesheet\" href=\"https://social-app.example/assets/css/core/offline_theme_contrast.css\">"
            + styles() + "</head><body><main class=\"shell\">"
            + "<nav class=\"nav\"><b>FriendStar</b><span>Offline Couple</span>"
            + "<a href=\"https://social-app.example/__friendstar_offline/home\">Offline Home</a>"
            + "<a href=\"https://social-app.example/__friendstar_offline/themes\">App Themes</a></nav>"
            + "<header class=\"head\"><div><span class=\"pill\">Account-scoped cache</span><h1>💞 Couple</h1><p>Last-synced relationship display state only. Live CP, Glory/Ranking, requests, gifts and financial state are deliberately excluded.</p></div>"
            + "<button id=\"liveCouple\" type=\"button\" disabled>Waiting for internet…</button></header>" + body + "</main>" + script() + "</body></html>";
    }

    /**
     * The outer record stores "payload" as a JSON string that is parsed a second time. The
     * payload's viewer_user_id, normalized the same way, must equal the signed-in user_id, or
     * nothing is shown. Partner fields and assets are copied only when active is true. Any
     * exception gives an empty object.
     */
    private JSONObject cachedPayload() {
        if (store == null) return new JSONObject();
        try {
            String accountRaw = store.authenticatedAccountJson();
            if (accountRaw == null || accountRaw.trim().isEmpty()) return new JSONObject();
            String viewerId = safeText(new JSONObject(accountRaw).optString("user_id", ""), 180);
            if (viewerId.isEmpty()) return new JSONObject();
            String raw = store.snapshotJson("couple");
            if (raw == null || raw.trim().isEmpty()) return new JSONObject();
            JSONObject outer = new JSONObject(raw);
            JSONObject payload = new JSONObject(outer.optString("payload", "{}"));
            if (!viewerId.equals(safeText(payload.optString("viewer_user_id", ""), 180))) return new JSONObject();
            JSONObject safe = new JSONObject();
            safe.put("schema", 1);
            safe.put("viewer_user_id", viewerId);
            safe.put("captured_at", Math.max(0L, payload.optLong("captured_at", 0L)));
            boolean active = payload.optBoolean("active", false);
            safe.put("active", active);
            if (active) {
                safe.put("partner_id", safeText(payload.optString("partner_id", ""), 180));
                safe.put("partner_name", safeText(payload.optString("partner_name", "FriendStar User"), 180));
                safe.put("partner_avatar_url", safeImageUrl(payload.optString("partner_avatar_url", "")));
                safe.put("since_label", safeSince(payload.optString("since_label", "")));
                JSONArray cleanAssets = new JSONArray();
                JSONArray assets = payload.optJSONArray("asset_urls");
                if (assets != null) {
                    // Keeps up to 12 distinct URLs that pass safeImageUrl; rejected and duplicate
                    // entries do not count toward the limit.
                    for (int i = 0; i < assets.length() && cleanAssets.length() < 12; i++) {
                        String url = safeImageUrl(assets.optString(i, ""));
                        if (!url.isEmpty() && !contains(cleanAssets, url)) cleanAssets.put(url);
                    }
                }
                safe.put("asset_urls", cleanAssets);
            }
            return safe;
        } catch (Throwable ignored) {
            return new JSONObject();
        }
    }

    /**
     * Linear scan comparing each entry as a string; fine for the at most 12 items it is given.
     */
    private static boolean contains(JSONArray array, String value) {
        if (array == null || value == null) return false;
        for (int i = 0; i < array.length(); i++) {
            if (value.equals(array.optString(i, ""))) return true;
        }
        return false;
    }

    /**
     * Keeps the label only if it starts with "couple since" in any case, e.g. "Couple since
     * spring" is kept and "Together forever" becomes "".
     */
    private static String safeSince(String raw) {
        String value = safeText(raw, 260);
        if (value.isEmpty()) return "";
        String lower = value.toLowerCase();
        return lower.startsWith("couple since") ? value : "";
    }

    private static String safeImageUrl(String raw) {
        String value = raw == null ? "" : raw.trim();
        if (value.isEmpty()) return "";
        try {
            Uri uri = Uri.parse(value);
            if (!"https".equalsIgnoreCase(uri.getScheme())) return "";
            String host = uri.getHost();
            if (host == null || (!host.equalsIgnoreCase("social-app.example") && !host.toLowerCase().endsWith(".social-app.example"))) return "";
            String path = uri.getPath() == null ? "" : uri.getPath().toLowerCase();
            if (!path.startsWith("/uploads/")) return "";
            if (!(path.endsWith(".png") || path.endsWith(".apng") || path.endsWith(".webp") || path.endsWith(".gif") || path.endsWith(".jpg") || path.endsWith(".jpeg") || path.endsWith(".avif"))) return "";
            return value;
        } catch (Throwable ignored) {
            return "";
        }
    }

    /**
     * "Ocean Blue" normalizes to "ocean blue", fails the pattern because of the space and becomes
     * "dark"; "ocean_blue" passes unchanged.
     */
    private static String safeTheme(String raw) {
        String value = safeText(raw, 80).toLowerCase();
        return value.matches("[a-z0-9_-]{1,80}") ? value : "dark";
    }

    /**
     * Turns NULs into spaces, collapses whitespace runs to one space, trims, then truncates to max
     * chars, e.g. "  a\n\tb " gives "a b".
     */
    private static String safeText(String raw, int max) {
        if (raw == null) return "";
        String value = raw.replace('\0', ' ').replaceAll("\\s+", " ").trim();
        return value.length() > max ? value.substring(0, max) : value;
    }

    /**
     * "&" is replaced first, so the ampersands in the entities added afterwards are not escaped
     * again.
     */
    private static String h(String raw) {
        return raw == null ? "" : raw.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;").replace("'", "&#39;");
    }

    private static String styles() {
        return "<style>html,body{margin:0;min-height:100%;background:var(--fs-bg,#070b14);color:var(--fs-text,#f6f8ff);font-family:system-ui,-apple-system,Segoe UI,Roboto,sans-serif}*{box-sizing:border-box}.shell{width:min(920px,100%);margin:auto;padding:18px}.nav{display:flex;gap:12px;align-items:center;flex-wrap:wrap;padding:12px 0}.nav span{color:var(--fs-muted,#9aa8c3)}.nav a{margin-left:auto;color:var(--fs-accent,#69a5ff)}.nav a+a{margin-left:0}.head,.couple-card,.couple-empty{background:var(--fs-panel,#11182b);border:1px solid var(--fs-line,#2c3854);border-radius:22px;padding:20px;margin-top:14px}.head{display:flex;gap:18px;justify-content:space-between;align-items:flex-start}.head h1{margin:.35rem 0}.head p,.couple-empty p,.readonly{color:var(--fs-muted,#aab6ca);line-height:1.55}.head button,.button{border:0;border-radius:12px;padding:12px 15px;background:var(--fs-accent,#3478f6);color:var(--fs-accent-contrast,#fff);font-weight:800;text-decoration:none}.head button:disabled{opacity:.55}.secondary{background:var(--fs-panel-2,#18233b);color:var(--fs-text,#fff);border:1px solid var(--fs-line,#33496f);display:inline-block;margin-top:12px}.pill{display:inline-flex;padding:6px 10px;border-radius:999px;background:var(--fs-panel-2,#1b2740);border:1px solid var(--fs-line,#33496f);font-size:12px;font-weight:800}.couple-person{display:flex;gap:16px;align-items:center}.couple-person h2{margin:3px 0}.couple-person p{margin:6px 0;color:var(--fs-muted,#aab6ca)}.avatar{width:78px;height:78px;border-radius:50%;object-fit:cover;border:2px solid var(--fs-line,#33496f)}.avatar.fallback{display:grid;place-items:center;background:var(--fs-panel-2,#18233b);font-size:32px}.couple-art{display:grid;grid-template-columns:repeat(auto-fit,minmax(90px,1fr));gap:10px;margin-top:16px}.couple-art img{width:100%;aspect-ratio:1/1;object-fit:contain;background:var(--fs-panel-2,#18233b);border:1px solid var(--fs-line,#33496f);border-radius:14px}.readonly{margin-top:16px;padding:12px;background:var(--fs-panel-2,#18233b);border:1px solid var(--fs-line,#33496f);border-radius:14px}.captured{display:block;color:var(--fs-muted,#8fa0bf);padding:12px 4px}@media(max-width:620px){.head{display:block}.head button{width:100%;margin-top:12px}.nav a{margin-left:0}.couple-person{align-items:flex-start}}</style>";
    }

    /**
     * The button stays disabled until a connectivity event reports online, or until the Android
     * bridge's isOnline() returns true at load. Clicking it then replaces the current history
     * entry with the live Couple page. The bridge call sits in a try block so a missing or failing
     * bridge leaves the button disabled.
     */
    private static String script() {
        return "<script>(function(){var b=document.getElementById('liveCouple');function on(){if(!b)return;b.disabled=false;b.textContent='Refresh live Couple';b.onclick=function(){location.replace('https://social-app.example/couple.php');};}window.addEventListener('friendstar:connectivity-changed',function(e){if(e.detail&&e.detail.online)on();});try{if(window.FriendStarAndroidOffline&&window.FriendStarAndroidOffline.isOnline())on();}catch(e){}})();</script>";
    }

    /**
     * Reads line by line, so line endings become "\n" and a trailing newline is always added; any
     * read error returns "", which callers treat as no asset.
     */
    private String readAssetText(String assetPath) {
        if (assetPath == null || assetPath.trim().isEmpty()) return "";
        InputStream input = null;
        BufferedReader reader = null;
        try {
            input = context.getAssets().open(assetPath);
            reader = new BufferedReader(new InputStreamReader(input, "UTF-8"));
            StringBuilder out = new StringBuilder();
            String line;
            while ((line = reader.readLine()) != null) out.append(line).append('\n');
            return out.toString();
        } catch (Throwable ignored) {
            return "";
        } finally {
            if (reader != null) try { reader.close(); } catch (Throwable ignored) {}
            if (input != null) try { input.close(); } catch (Throwable ignored) {}
        }
    }
}

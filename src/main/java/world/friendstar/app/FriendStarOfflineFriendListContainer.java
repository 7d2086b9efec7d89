/*
 * Builds the offline Friend List page as HTML from the "friendlist" snapshot kept in the store.
 * renderFriendListHtml returns a bundled asset page when that page has content. Otherwise it reads
 * the signed-in account, takes the target user from the requested URL, and shows a cached list
 * only when the snapshot's viewer id matches that account. Snapshot data is filtered again by
 * sanitizeList and sanitizeFriend, which keep ids, names, handles, restricted avatar URLs and
 * capture times, with every text field trimmed and capped at 180 characters. Card text is escaped
 * with h, and an inline script enables live refresh and filters cards by search.
 */
package world.friendstar.app;

import android.content.Context;
import android.net.Uri;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Offline Friend List.
 *
 * <p>Shows a persisted, read-only snapshot of the last loaded friend list instead of a network
 * error page.</p>
 *
 * <p>This container keeps only friend display identity: user id, name, handle and avatar URL.
 * It intentionally does not copy relationship state, pending requests, unread chats, online
 * status, tokens, passwords, CSRF tokens or session cookies.</p>
 */
public final class FriendStarOfflineFriendListContainer {
    /**
     * targetFromUrl treats this path, or any path ending in /friendlist.php, as a Friend List
     * request.
     */
    public static final String OFFLINE_FRIEND_LIST_PATH = "/__friendstar_offline/friends";
    public static final String OFFLINE_FRIEND_LIST_URL  = "https://social-app.example/__friendstar_offline/friends";

    private final Context context;
    private final FriendStarOfflineStore store;

    public FriendStarOfflineFriendListContainer(Context context, FriendStarOfflineStore store) {
        // Keeps only the application context, so the container does not hold a reference to
        // whichever component created it.
        this.context = context.getApplicationContext();
        this.store = store;
    }

    public String renderFriendListHtml(String requestedUrl) {
        // readAssetText returns "" on any read failure, so a missing or blank asset falls through
        // to the generated page.
        String assetPage = readAssetText("offline_pages/friendlist.html");
        if (!assetPage.trim().isEmpty()) return assetPage;
        // The theme falls back to "dark" when there is no store or when the stored value fails
        // safeTheme's pattern.
        String theme = store == null ? "dark" : safeTheme(store.appTheme());
        JSONObject account = account();
        String viewerId = safeText(account.optString("user_id", ""), 180);
        String viewerName = safeText(account.optString("display_name", "FriendStar User"), 180);
        if (viewerName.isEmpty()) viewerName = "FriendStar User";
        String requestedTarget = targetFromUrl(requestedUrl);
        // A URL without a user parameter shows the viewer's own list.
        if (requestedTarget.isEmpty()) requestedTarget = viewerId;

        JSONObject payload = cachedPayload();
        String payloadViewer = safeText(payload.optString("viewer_user_id", ""), 180);
        // A list can be selected only when the account id is non-empty and equals the snapshot's
        // viewer id; otherwise selected stays empty.
        boolean sameViewer = !viewerId.isEmpty() && viewerId.equals(payloadViewer);
        JSONObject selected = sameViewer ? findList(payload.optJSONArray("lists"), requestedTarget) : new JSONObject();
        if (selected.length() == 0 && sameViewer && requestedTarget.equals(viewerId)) {
            selected = findList(payload.optJSONArray("lists"), viewerId);
        }

        // When no list was selected, the requested target is used as the id.
        String targetId = safeText(selected.optString("target_user_id", requestedTarget), 180);
        String targetName = safeText(selected.optString("target_name", ""), 180);
        // A blank target name becomes the viewer's name for the viewer's own list and "FriendStar
        // user" for anyone else.
        if (targetName.isEmpty()) targetName = targetId.equals(viewerId) ? viewerName : "FriendStar user";
        long capturedAt = Math.max(0L, selected.optLong("captured_at", 0L));
        JSONArray friendsRaw = selected.optJSONArray("friends");
        StringBuilder cards = new StringBuilder();
        // At most 1200 cards are rendered, which matches the cap sanitizeList applies.
        int max = 1200;
        int count = 0;
        if (friendsRaw != null) {
            // count rises only for friends that pass sanitizeFriend, so entries without a user id
            // neither render nor use up the cap.
            for (int i = 0; i < friendsRaw.length() && count < max; i++) {
                JSONObject friend = sanitizeFriend(friendsRaw.optJSONObject(i));
                if (friend.length() == 0) continue;
                cards.append(friendCard(friend));
                count++;
            }
        }

        String body;
        // Branches are checked in order: no account, snapshot owned by another account, no list
        // for the target, empty list, and then the grid. For example, with a cached viewer "42"
        // and a signed-in "7", the second message is shown. A snapshot with no viewer id reaches
        // "No cached Friend List yet".
        if (viewerId.isEmpty()) {
            body = empty("Offline account required", "Sign in online once so FriendStar can keep private offline containers scoped to the correct account on this device.");
        } else if (!payloadViewer.isEmpty() && !sameViewer) {
            body = empty("Friend List belongs to another cached account", "FriendStar will not expose a cached friend list across accounts. Reconnect and open Friend List while signed in as " + h(viewerName) + ".");
        } else if (selected.length() == 0) {
            body = empty("No cached Friend List yet", "Open Friend List while online. FriendStar will save the friend cards that page actually loads and cache their profile avatars for offline browsing.");
        } else if (cards.length() == 0) {
            body = empty("No friends in the last loaded list", "This is the last Friend List state captured from the live FriendStar page for this account and profile.");
        } else {
            body = "<div class=\"friend-tools\"><label>Search cached friends<input id=\"friendSearch\" type=\"search\" autocomplete=\"off\" placeholder=\"Name or handle\"></label><span id=\"friendCount\">" + count + " cached</span></div>"
                    + "<section class=\"friend-grid\" id=\"friendGrid\">" + cards + "</section>"
                    + "<p id=\"friendNoMatch\" class=\"no-match\" hidden>No cached friend matches that search.</p>";
        }
        // The viewer's own list, or an empty target, links to the bare live page. Any other target
        // is passed with Uri.encode, so "a b" becomes "?user=a%20b".
        String liveUrl = targetId.isEmpty() || targetId.equals(viewerId) ? "https://social-app.example/friendlist.php" : "https://social-app.example/friendlist.php?user=" + Uri.encode(targetId);
        StringBuilder html = new StringBuilder();
        // The button starts disabled, and the script enables it once online. capturedAt is printed
        // as raw milliseconds and only when it is positive.
        html.append("<!doctype html><html lang=\"en\" data-theme=\"").append(h(theme)).append("\" data-account-theme=\"").append(h(theme)).append("\" data-theme-render-access=\"1\"><head>")
            .append(head())
            .append(styles())
            .append("</head><body>")
            .append("<main class=\"friends-shell\">")
            .append("<nav class=\"offline-nav\"><b>FriendStar</b><span>Offline Friend List</span>")
            .append("<a href=\"https://social-app.example/__friendstar_offline/home\">Offline Home</a>")
            .append("<a href=\"https://social-app.example/__friendstar_offline/themes\">App Themes</a>")
            .append("</nav>")
            .append("<header class=\"friends-head\"><div><span class=\"offline-pill\">Cached \u00b7 read only</span><h1>Friend List</h1><p>Last loaded friends for <strong>").append(h(targetName)).append("</strong>. Online presence and relationship actions are intentionally not shown offline.</p></div>")
            .append("<button id=\"liveFriends\" type=\"button\" data-live-url=\"").append(h(liveUrl)).append("\" disabled>Waiting for internet\u2026</button></header>")
            .append(body)
            .append(capturedAt > 0 ? "<small class=\"captured\">Last Friend List capture: " + h(String.valueOf(capturedAt)) + "</small>" : "")
            .append("<div class=\"privacy-note\"><strong>Offline safety.</strong> This cache stores friend display identity and avatar references only. It never stores online status, pending friend requests, unread indicators, CSRF/session values, wallet/token balances, block state, or Add/Remove/Accept friend actions.</div>")
            .append("</main>")
            .append(script())
            .append("</body></html>");
        return html.toString();
    }

    /**
     * Returns an empty object when there is no store, the stored text is blank or the JSON fails
     * to parse. That leaves viewerId empty and produces the "Offline account required" page.
     */
    private JSONObject account() {
        if (store == null) return new JSONObject();
        try {
            String raw = store.authenticatedAccountJson();
            return raw == null || raw.trim().isEmpty() ? new JSONObject() : new JSONObject(raw);
        } catch (Throwable ignored) {
            return new JSONObject();
        }
    }

    /**
     * The snapshot's "payload" field is read as text and parsed a second time. Any failure at any
     * step returns an empty object, which means no viewer id and no lists.
     */
    private JSONObject cachedPayload() {
        if (store == null) return new JSONObject();
        try {
            String raw = store.snapshotJson("friendlist");
            if (raw == null || raw.trim().isEmpty()) return new JSONObject();
            JSONObject outer = new JSONObject(raw);
            JSONObject payload = new JSONObject(outer.optString("payload", "{}"));
            JSONObject clean = new JSONObject();
            clean.put("viewer_user_id", safeText(payload.optString("viewer_user_id", ""), 180));
            clean.put("captured_at", Math.max(0L, payload.optLong("captured_at", 0L)));
            JSONArray lists = new JSONArray();
            JSONArray src = payload.optJSONArray("lists");
            if (src != null) {
                // Keeps at most 32 lists in source order; lists that sanitizeList rejects do not
                // count toward the limit.
                for (int i = 0; i < src.length() && lists.length() < 32; i++) {
                    JSONObject list = sanitizeList(src.optJSONObject(i));
                    if (list.length() > 0) lists.put(list);
                }
            }
            clean.put("lists", lists);
            return clean;
        } catch (Throwable ignored) {
            return new JSONObject();
        }
    }

    /**
     * Searches from the end, so when several lists share a target id, the last one wins. Each
     * entry is sanitized again before it is compared.
     */
    private static JSONObject findList(JSONArray lists, String targetUserId) {
        if (lists == null || targetUserId == null || targetUserId.trim().isEmpty()) return new JSONObject();
        for (int i = lists.length() - 1; i >= 0; i--) {
            JSONObject one = sanitizeList(lists.optJSONObject(i));
            if (targetUserId.equals(one.optString("target_user_id", ""))) return one;
        }
        return new JSONObject();
    }

    /**
     * A list without a target id is dropped entirely. Its friends are filtered one by one and
     * capped at 1200 accepted entries, and a negative captured_at is clamped to 0.
     */
    private static JSONObject sanitizeList(JSONObject source) {
        JSONObject out = new JSONObject();
        if (source == null) return out;
        try {
            String target = safeText(source.optString("target_user_id", ""), 180);
            if (target.isEmpty()) return new JSONObject();
            out.put("target_user_id", target);
            out.put("target_name", safeText(source.optString("target_name", ""), 180));
            out.put("captured_at", Math.max(0L, source.optLong("captured_at", 0L)));
            JSONArray clean = new JSONArray();
            JSONArray src = source.optJSONArray("friends");
            if (src != null) {
                for (int i = 0; i < src.length() && clean.length() < 1200; i++) {
                    JSONObject friend = sanitizeFriend(src.optJSONObject(i));
                    if (friend.length() > 0) clean.put(friend);
                }
            }
            out.put("friends", clean);
            return out;
        } catch (Throwable ignored) {
            return new JSONObject();
        }
    }

    /**
     * A friend without a user_id is dropped by returning an empty object, which callers test with
     * length(). A blank name becomes "FriendStar User", and the avatar goes through safeImageUrl.
     */
    private static JSONObject sanitizeFriend(JSONObject source) {
        JSONObject out = new JSONObject();
        if (source == null) return out;
        try {
            String id = safeText(source.optString("user_id", ""), 180);
            if (id.isEmpty()) return new JSONObject();
            String name = safeText(source.optString("display_name", "FriendStar User"), 180);
            if (name.isEmpty()) name = "FriendStar User";
            out.put("user_id", id);
            out.put("display_name", name);
            out.put("handle", safeText(source.optString("handle", ""), 180));
            out.put("avatar_url", safeImageUrl(source.optString("avatar_url", "")));
            out.put("captured_at", Math.max(0L, source.optLong("captured_at", 0L)));
            return out;
        } catch (Throwable ignored) {
            return new JSONObject();
        }
    }

    /**
     * Re-applies the text and URL filters to each field before building the card. The search
     * attribute holds the lowercased name and handle, which the script matches as a substring.
     * Without an avatar, initials are shown instead.
     */
    private static String friendCard(JSONObject friend) {
        String id = safeText(friend.optString("user_id", ""), 180);
        String name = safeText(friend.optString("display_name", "FriendStar User"), 180);
        String handle = safeText(friend.optString("handle", ""), 180);
        String avatar = safeImageUrl(friend.optString("avatar_url", ""));
        String href = "https://social-app.example/profile.php?user=" + Uri.encode(id);
        String searchText = (name + " " + handle).toLowerCase();
        String image = avatar.isEmpty()
                ? "<span class=\"avatar fallback\">" + h(initials(name)) + "</span>"
                : "<span class=\"avatar\"><img src=\"" + h(avatar) + "\" alt=\"\"></span>";
        return "<article class=\"friend-card\" data-friend-search=\"" + h(searchText) + "\"><a href=\"" + href + "\">" + image + "<span class=\"friend-copy\"><strong>" + h(name) + "</strong>" + (handle.isEmpty() ? "" : "<small>" + h(handle) + "</small>") + "<em>Open cached profile</em></span></a></article>";
    }

    /**
     * Returns the user query parameter only for the offline path or for a path ending in
     * /friendlist.php, compared case-insensitively. For example, ".../friendlist.php?user=99"
     * gives "99". A missing parameter or any other path gives "".
     */
    private static String targetFromUrl(String url) {
        String raw = url == null ? "" : url;
        try {
            Uri u = Uri.parse(raw);
            String path = u.getPath() == null ? "" : u.getPath();
            if (path.equals(OFFLINE_FRIEND_LIST_PATH) || path.toLowerCase().endsWith("/friendlist.php")) return safeText(u.getQueryParameter("user"), 180);
        } catch (Throwable ignored) {}
        return "";
    }

    /**
     * Keeps an avatar URL only when the scheme is https, the host is the app host or one of its
     * subdomains, and the lowercased path starts with /uploads/profile/. An http URL or a
     * different path returns "".
     */
    private static String safeImageUrl(String value) {
        if (value == null || value.trim().isEmpty()) return "";
        try {
            Uri u = Uri.parse(value.trim());
            if (!"https".equalsIgnoreCase(u.getScheme())) return "";
            String host = u.getHost();
            if (host == null || (!host.equalsIgnoreCase("social-app.example") && !host.toLowerCase().endsWith(".social-app.example"))) return "";
            String path = u.getPath() == null ? "" : u.getPath().toLowerCase();
            if (!path.startsWith("/uploads/profile/")) return "";
            return u.toString();
        } catch (Throwable ignored) {
            return "";
        }
    }

    private static String safeText(String value, int max) {
        // Replaces NUL characters with spaces, collapses each run of whitespace into one space,
        // trims, and then cuts the result to max characters. For example, "  Ann \n Lee " becomes
        // "Ann Lee".
        String clean = value == null ? "" : value.replace((char) 0, ' ').replaceAll("\\s+", " ").trim();
        return clean.length() <= max ? clean : clean.substring(0, max);
    }

    private static String safeTheme(String value) {
        String clean = safeText(value, 80).toLowerCase();
        // After lowercasing, the value must be 1 to 80 characters of letters, digits, underscore
        // or hyphen; anything else becomes "dark".
        return clean.matches("[a-z0-9_-]{1,80}") ? clean : "dark";
    }

    /**
     * Takes the first letter of the first word and of the last word and uppercases them. "ann
     * marie lee" gives "AL", a single word "ann" gives "A", and an empty name gives "FS".
     */
    private static String initials(String name) {
        String clean = safeText(name, 180);
        if (clean.isEmpty()) return "FS";
        String[] parts = clean.split(" ");
        String a = parts.length > 0 && !parts[0].isEmpty() ? parts[0].substring(0, 1) : "F";
        String b = parts.length > 1 && !parts[parts.length - 1].isEmpty() ? parts[parts.length - 1].substring(0, 1) : "";
        return (a + b).toUpperCase();
    }

    private static String empty(String title, String message) {
        // The title is escaped, but the message is inserted as markup. Callers therefore escape
        // any user text inside it, as they do with h(viewerName).
        return "<section class=\"offline-empty\"><span class=\"offline-pill\">Offline</span><h2>" + h(title) + "</h2><p>" + message + "</p></section>";
    }

    private static String head() {
        return "<meta charset=\"utf-8\"><meta name=\"viewport\" content=\"width=device-width,initial-scale=1,viewport-fit=cover\"><title>Offline Friend List</title>" +
            "<link rel=\"stylesheet\" href=\"https://social-app.example/assets/css/core/friendstar.css\">" +
            "<link rel=\"stylesheet\" href=\"https://social-app.example/assets/css/core/character_themes.css\">" +
            "<link rel=\"stylesheet\" href=\"https://social-app.example/assets/css/core/crayon_shinchan_theme.css\">" +
            "<link rel=\"stylesheet\" href=\"https://social-app.example/assets/css/core/light_theme_accessibility.css\">" +
            "<link rel=\"stylesheet\" href=\"https://social-app.example/assets/css/core/offline_theme_contrast.css\">";
    }

    private static String styles() {
        return "<style>html,body{margin:0;min-height:100%;background:var(--fs-bg,#07101f);color:var(--fs-text,#f7f9ff);font-family:system-ui,-apple-system,Segoe UI,Roboto,sans-serif}*{box-sizing:border-box}.friends-shell{max-width:1100px;margin:auto;padding:14px 12px 52px}.offline-nav{display:flex;align-items:center;gap:10px;flex-wrap:wrap;padding:10px 12px;border:1px solid var(--fs-line);background:var(--fs-panel);border-radius:14px;position:sticky;top:8px;z-index:5}.offline-nav span{margin-right:auto;color:var(--fs-muted)}.offline-nav a{color:var(--fs-text);text-decoration:none;border:1px solid var(--fs-line);background:var(--fs-panel-2);padding:8px 10px;border-radius:10px}.friends-head{display:flex;justify-content:space-between;gap:18px;align-items:end;padding:22px 2px 14px}.friends-head h1{font-size:clamp(30px,6vw,46px);margin:7px 0}.friends-head p{max-width:760px;color:var(--fs-muted);line-height:1.55}.friends-head button{border:0;border-radius:11px;padding:10px 14px;background:var(--fs-accent);color:var(--fs-accent-contrast,#fff);font-weight:800}.friends-head button:disabled{opacity:.55}.offline-pill{display:inline-flex;padding:5px 9px;border:1px solid var(--fs-line);border-radius:999px;background:var(--fs-panel-2);font-size:12px;font-weight:800}.friend-tools{display:flex;align-items:end;gap:12px;justify-content:space-between;margin:8px 0 14px}.friend-tools label{display:grid;gap:6px;min-width:min(420px,75%);color:var(--fs-muted);font-size:13px}.friend-tools input{width:100%;border:1px solid var(--fs-line);background:var(--fs-panel-2);color:var(--fs-text);-webkit-text-fill-color:var(--fs-text);padding:11px 12px;border-radius:12px}.friend-tools span{color:var(--fs-muted);font-size:13px}.friend-grid{display:grid;grid-template-columns:repeat(auto-fill,minmax(220px,1fr));gap:10px}.friend-card{border:1px solid var(--fs-line);background:var(--fs-panel);border-radius:15px;overflow:hidden}.friend-card>a{display:flex;align-items:center;gap:11px;padding:12px;color:var(--fs-text);text-decoration:none}.avatar{width:52px;height:52px;border-radius:50%;display:grid;place-items:center;overflow:hidden;background:var(--fs-panel-2);border:1px solid var(--fs-line);flex:0 0 52px;font-weight:900}.avatar img{width:100%;height:100%;object-fit:cover}.friend-copy{min-width:0;display:grid;gap:2px}.friend-copy strong,.friend-copy small,.friend-copy em{overflow:hidden;text-overflow:ellipsis;white-space:nowrap}.friend-copy small{color:var(--fs-muted)}.friend-copy em{font-style:normal;font-size:12px;color:var(--fs-accent)}.offline-empty,.privacy-note{border:1px solid var(--fs-line);background:var(--fs-panel);border-radius:16px;padding:18px}.offline-empty h2{margin:10px 0 5px}.offline-empty p,.privacy-note{color:var(--fs-muted);line-height:1.55}.privacy-note{margin-top:16px}.privacy-note strong{color:var(--fs-text)}.captured{display:block;color:var(--fs-muted);margin:12px 2px}.no-match{color:var(--fs-muted);text-align:center;padding:24px}@media(max-width:650px){.friends-head{display:block}.friends-head button{width:100%;margin-top:10px}.friend-tools{display:grid}.friend-tools label{min-width:0}}</style>";
    }

    private static String script() {
        // The button is enabled when a 'friendstar:connectivity-changed' event reports
        // detail.online, or when the FriendStarAndroidOffline bridge says it is online. Clicking
        // then replaces the location with the button's data-live-url. Search hides each card whose
        // search text lacks the trimmed, lowercased term, shows the no-match note when nothing
        // remains, and changes the count label to "N shown".
        return "<script>(function(){var b=document.getElementById('liveFriends');function online(){if(!b)return;b.disabled=false;b.textContent='Refresh live Friend List';b.onclick=function(){location.replace(String(b.dataset.liveUrl||'https://social-app.example/friendlist.php'));};}window.addEventListener('friendstar:connectivity-changed',function(e){if(e.detail&&e.detail.online)online();});try{if(window.FriendStarAndroidOffline&&window.FriendStarAndroidOffline.isOnline())online();}catch(e){}var q=document.getElementById('friendSearch'),grid=document.getElementById('friendGrid'),empty=document.getElementById('friendNoMatch'),count=document.getElementById('friendCount');if(q&&grid){q.addEventListener('input',function(){var term=String(q.value||'').trim().toLowerCase(),shown=0;Array.prototype.forEach.call(grid.querySelectorAll('[data-friend-search]'),function(card){var ok=!term||String(card.getAttribute('data-friend-search')||'').indexOf(term)>=0;card.hidden=!ok;if(ok)shown++;});if(empty)empty.hidden=shown!==0;if(count)count.textContent=shown+' shown';});}})();</script>";
    }

    /**
     * & is replaced first so the entities added afterwards are not escaped twice. For example,
     * "a<b" becomes "a&lt;b".
     */
    private static String h(String value) {
        // null is escaped as "".
        String s = value == null ? "" : value;
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;").replace("'", "&#39;");
    }

    /**
     * Reads the whole asset as UTF-8 and ends every line with '\n'. Any failure returns "", and
     * both streams are closed in finally with close errors ignored.
     */
    private String readAssetText(String path) {
        if (path == null || path.trim().isEmpty()) return "";
        InputStream input = null;
        BufferedReader reader = null;
        try {
            input = context.getAssets().open(path);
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

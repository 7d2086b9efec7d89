/*
 * Builds an offline, read-only HTML page that shows the last admin snapshot cached for the
 * signed-in account. A non-blank bundled asset page wins outright. Otherwise the account JSON and
 * the stored "superadmin" snapshot are read from the store. cachedPayload keeps the snapshot only
 * if its viewer id matches the account and it is marked authorized, and rebuilds it from an
 * allowlist of fields passed through the safe* filters. The render helpers re-apply the same
 * filters and row caps and escape every value with h before concatenating the markup, and a small
 * script enables a live-refresh button once the page learns it is online.
 */
package world.friendstar.app;

import android.content.Context;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Sanitized offline-only Superadmin snapshot container.
 *
 * Renders a read-only summary cached for the signed-in account. The payload is
 * not server-authoritative after disconnect and every privileged mutation
 * remains online-only.
 */
public final class FriendStarOfflineSuperadminContainer {
    /**
     * Absolute form of the offline page address; its path part matches OFFLINE_SUPERADMIN_PATH
     * below.
     */
    public static final String OFFLINE_SUPERADMIN_URL = "https://social-app.example/__friendstar_offline/superadmin";
    public static final String OFFLINE_SUPERADMIN_PATH = "/__friendstar_offline/superadmin";

    /**
     * Holds the application context rather than the caller's, so keeping this container alive does
     * not keep an activity alive; it is used only to open assets.
     */
    private final Context context;
    /**
     * May be null; every reader checks it and falls back to an empty JSON object or the "dark"
     * theme.
     */
    private final FriendStarOfflineStore store;

    public FriendStarOfflineSuperadminContainer(Context context, FriendStarOfflineStore store) {
        this.context = context.getApplicationContext();
        this.store = store;
    }

    /**
     * Produces a complete HTML document on every call, rebuilding it from the asset or the store.
     * The asset check comes first, so a bundled page skips all account and snapshot checks.
     */
    public String renderSuperadminHtml() {
        String external = readAssetText("offline_pages/superadmin.html");
        if (!external.trim().isEmpty()) return external;

        JSONObject account = account();
        // safeId yields "" for a missing id or one with characters outside its allowlist, and that
        // routes rendering to the sign-in card below.
        String viewerId = safeId(account.optString("user_id", ""));
        String viewerName = safeText(account.optString("display_name", "FriendStar User"), 180);
        // The result is either an empty object or a rebuilt, filtered copy; a mismatch of viewer
        // ids also comes back empty, which renders as "No verified Superadmin snapshot".
        JSONObject payload = cachedPayload(viewerId);
        boolean authorized = payload.optBoolean("authorized", false);
        // Negative capture times are clamped to 0, and 0 counts as no snapshot.
        long capturedAt = Math.max(0L, payload.optLong("captured_at", 0L));
        String theme = store == null ? "dark" : safeTheme(store.appTheme());

        StringBuilder body = new StringBuilder();
        // Picks one of three bodies: no usable viewer id gives the sign-in card; an unauthorized
        // snapshot or a capture time of 0 gives the no-snapshot card; otherwise the hero card plus
        // the metric, section and queue lists. Example: authorized true with captured_at -5 is
        // clamped to 0 and still shows the no-snapshot card.
        if (viewerId.isEmpty()) {
            body.append(empty("Offline account required", "Sign in online once before a Superadmin snapshot can be associated with this device account."));
        } else if (!authorized || capturedAt <= 0L) {
            body.append(empty("No verified Superadmin snapshot", "Open Superadmin Control or Admin Approval while online with an authorized Superadmin account. FriendStar will cache only a sanitized read-only summary after the live page confirms Superadmin access."));
        } else {
            // If safeMeta empties the stored title, the heading falls back to "Superadmin
            // Control".
            String pageTitle = safeMeta(payload.optString("page_title", "Superadmin Control"), 180);
            // Only paths under the two allowlisted prefixes survive; anything else becomes "" and
            // the "Captured from" line is omitted.
            String sourcePath = safePath(payload.optString("source_path", ""));
            body.append("<section class=\"card hero-card\"><div><span class=\"pill\">Last verified Superadmin view</span><h2>")
                    .append(h(pageTitle.isEmpty() ? "Superadmin Control" : pageTitle)).append("</h2>")
                    .append("<p>This is a sanitized local snapshot for ").append(h(viewerName.isEmpty() ? "FriendStar User" : viewerName))
                    .append(". It does not prove current Superadmin permission after disconnect.</p>");
            if (!sourcePath.isEmpty()) {
                body.append("<small>Captured from ").append(h(sourcePath)).append("</small>");
            }
            body.append("</div></section>");
            // Each renderer returns "" for a missing or empty array, so absent lists add no markup
            // at all.
            body.append(renderMetrics(payload.optJSONArray("metrics")));
            body.append(renderSections(payload.optJSONArray("sections")));
            body.append(renderQueue(payload.optJSONArray("queue_items")));
        }

        StringBuilder html = new StringBuilder();
        // The theme is escaped again here even though safeTheme already limits it to a-z, 0-9,
        // underscore and hyphen. The capture line further down prints the stored millisecond value
        // as a plain number and appears only for an authorized snapshot with a positive time.
        html.append("<!doctype html><html lang=\"en\" data-theme=\"").append(h(theme)).append("\" data-account-theme=\"").append(h(theme)).append("\" data-theme-render-access=\"1\"><head><meta charset=\"utf-8\"><meta name=\"viewport\" content=\"width=device-width,initial-scale=1,viewport-fit=cover\"><title>Offline Superadmin Snapshot</title>")
                .append("<link rel=\"stylesheet\" href=\"https://social-app.example/assets/css/core/friendstar.css\">")
                .append("<link rel=\"stylesheet\" href=\"https://social-app.example/assets/css/core/character_themes.css\">")
                .append("<link rel=\"stylesheet\" href=\"https://social-app.example/assets/css/core/crayon_shinchan_theme.css\">")
                .append("<link rel=\"stylesheet\" href=\"https://social-app.example/assets/css/core/light_theme_accessibility.css\">")
                .append("<link rel=\"stylesheet\" href=\"https://social-app.example/assets/css/core/offline_theme_contrast.css\">")
                .append(styles()).append("</head><body><main class=\"shell\"><nav class=\"nav\"><b>FriendStar</b><span>Offline Superadmin</span><a href=\"")
                .append("https://social-app.example/__friendstar_offline/home").append("\">Offline Home</a></nav>")
                .append("<header class=\"head\"><div><span class=\"pill\">Role-gated · read-only</span><h1>🛡 Superadmin Snapshot</h1><p>Last sanitized control-panel information that this same account was allowed to render online.</p></div><button id=\"liveSuperadmin\" type=\"button\" disabled>Waiting for internet…</button></header>")
                .append("<section class=\"warning\"><strong>No admin authority is available offline.</strong> Cached counts, labels and queue summaries can be stale. User/account edits, bans, approvals, moderation, configuration, wallet/token changes and every other privileged mutation require the live server.</section>")
                .append(body)
                .append(capturedAt > 0L && authorized ? "<small class=\"captured\">Last verified local Superadmin snapshot: " + h(String.valueOf(capturedAt)) + "</small>" : "")
                .append("<section class=\"readonly\"><strong>Privacy filter:</strong> passwords, password hashes, session/CSRF/API secrets, email addresses, phone numbers, IP addresses, precise location, wallet balances and payment values are not intentionally stored by this snapshot container.</section></main>")
                .append(reconnectScript())
                .append("</body></html>");
        return html.toString();
    }

    /**
     * Missing store, blank JSON or any parse failure yields an empty object, so callers see an
     * empty user_id instead of an exception.
     */
    private JSONObject account() {
        if (store == null) return new JSONObject();
        try {
            String raw = store.authenticatedAccountJson();
            return raw == null || raw.trim().isEmpty() ? new JSONObject() : new JSONObject(raw);
        } catch (Throwable ignored) { return new JSONObject(); }
    }

    /**
     * The stored snapshot is an envelope whose "payload" field is itself a JSON string, so it is
     * parsed twice. Any failure on the way returns an empty object.
     */
    private JSONObject cachedPayload(String viewerId) {
        if (store == null || viewerId == null || viewerId.isEmpty()) return new JSONObject();
        try {
            String raw = store.snapshotJson("superadmin");
            if (raw == null || raw.trim().isEmpty()) return new JSONObject();
            JSONObject outer = new JSONObject(raw);
            // A missing payload parses as "{}", which then fails the viewer-id check and returns
            // empty.
            JSONObject input = new JSONObject(outer.optString("payload", "{}"));
            // Ties the snapshot to the account: both ids pass through safeId, and a snapshot saved
            // under a different account is discarded.
            if (!viewerId.equals(safeId(input.optString("viewer_user_id", "")))) return new JSONObject();
            if (!input.optBoolean("authorized", false)) return new JSONObject();
            // The output is built from scratch, so any field not put here never reaches rendering.
            JSONObject output = new JSONObject();
            output.put("schema", 1);
            output.put("viewer_user_id", viewerId);
            output.put("authorized", true);
            output.put("captured_at", Math.max(0L, input.optLong("captured_at", 0L)));
            output.put("page_title", safeMeta(input.optString("page_title", "Superadmin Control"), 180));
            output.put("source_path", safePath(input.optString("source_path", "")));
            // The row caps 80, 120 and 200 match the loop limits in renderMetrics, renderSections
            // and renderQueue.
            output.put("metrics", sanitizeRows(input.optJSONArray("metrics"), "metric", 80));
            output.put("sections", sanitizeRows(input.optJSONArray("sections"), "section", 120));
            output.put("queue_items", sanitizeRows(input.optJSONArray("queue_items"), "queue", 200));
            return output;
        } catch (Throwable ignored) { return new JSONObject(); }
    }

    /**
     * "metric" and "section" select their branches, and any other kind uses the queue branch. max
     * counts kept rows, not scanned ones. Example: with max 80 and 100 input objects whose first
     * 15 have empty labels, those 15 are skipped without counting, and rows 16 to 95 fill the 80
     * slots. Declares Exception because JSONObject.put can throw JSONException.
     */
    private static JSONArray sanitizeRows(JSONArray input, String kind, int max) throws Exception {
        JSONArray output = new JSONArray();
        if (input == null) return output;
        for (int i=0; i<input.length() && output.length()<max; i++) {
            JSONObject source = input.optJSONObject(i);
            if (source == null) continue;
            JSONObject clean = new JSONObject();
            if ("metric".equals(kind)) {
                String label = safeMeta(source.optString("label", ""), 140);
                String value = safeCount(source.optString("value", ""));
                // A metric is dropped when its label or filtered value is empty, or when the label
                // names a money-related term.
                if (label.isEmpty() || value.isEmpty() || sensitiveLabel(label)) continue;
                clean.put("label", label); clean.put("value", value);
            } else if ("section".equals(kind)) {
                String title = safeMeta(source.optString("title", ""), 180);
                String summary = safeMeta(source.optString("summary", ""), 520);
                String status = safeMeta(source.optString("status", ""), 120);
                String count = safeCount(source.optString("count_label", ""));
                // A section needs a title or a summary. Its key passes through safeId and may end
                // up "".
                if (title.isEmpty() && summary.isEmpty()) continue;
                clean.put("key", safeId(source.optString("key", ""))); clean.put("title", title); clean.put("summary", summary); clean.put("status", status); clean.put("count_label", count);
            } else {
                String title = safeMeta(source.optString("title", ""), 220);
                String subject = safeMeta(source.optString("subject", ""), 220);
                String status = safeMeta(source.optString("status", ""), 120);
                String meta = safeMeta(source.optString("meta", ""), 300);
                if (title.isEmpty() && subject.isEmpty()) continue;
                // A row without a kind is stored as "control item".
                clean.put("item_id", safeId(source.optString("item_id", ""))); clean.put("kind", safeMeta(source.optString("kind", "control item"), 100)); clean.put("title", title); clean.put("subject", subject); clean.put("status", status); clean.put("meta", meta);
            }
            output.put(clean);
        }
        return output;
    }

    /**
     * Re-applies the metric checks, so an unfiltered array still renders filtered. If every row is
     * skipped, the card still renders with an empty grid.
     */
    private static String renderMetrics(JSONArray rows) {
        if (rows == null || rows.length() == 0) return "";
        StringBuilder html = new StringBuilder("<section class=\"card\"><div class=\"section-head\"><div><span class=\"pill\">Cached counters</span><h2>Control overview</h2></div></div><div class=\"metrics\">");
        int shown=0;
        for (int i=0; i<rows.length() && shown<80; i++) {
            JSONObject row = rows.optJSONObject(i); if (row == null) continue;
            String label=safeMeta(row.optString("label", ""),140); String value=safeCount(row.optString("value", "")); if(label.isEmpty()||value.isEmpty()||sensitiveLabel(label)) continue;
            html.append("<article><strong>").append(h(value)).append("</strong><small>").append(h(label)).append("</small></article>"); shown++;
        }
        return html.append("</div></section>").toString();
    }

    /**
     * A section that has only a summary is headed "Control section". Status and count tags are
     * added only when non-empty.
     */
    private static String renderSections(JSONArray rows) {
        if (rows == null || rows.length() == 0) return "";
        StringBuilder html = new StringBuilder("<section class=\"card\"><div class=\"section-head\"><div><span class=\"pill\">Cached controls</span><h2>Sections already viewed</h2></div></div><div class=\"sections\">");
        int shown=0;
        for (int i=0; i<rows.length() && shown<120; i++) {
            JSONObject row=rows.optJSONObject(i); if(row==null) continue;
            String title=safeMeta(row.optString("title", ""),180); String summary=safeMeta(row.optString("summary", ""),520); String status=safeMeta(row.optString("status", ""),120); String count=safeCount(row.optString("count_label", ""));
            if(title.isEmpty()&&summary.isEmpty()) continue;
            html.append("<article class=\"section\"><div><strong>").append(h(title.isEmpty()?"Control section":title)).append("</strong>");
            if(!summary.isEmpty()) html.append("<p>").append(h(summary)).append("</p>");
            html.append("</div><div class=\"tags\">");
            if(!status.isEmpty()) html.append("<span>").append(h(status)).append("</span>");
            if(!count.isEmpty()) html.append("<span>").append(h(count)).append("</span>");
            html.append("</div></article>"); shown++;
        }
        return html.append("</div></section>").toString();
    }

    /**
     * The header count is the array length capped at 200.
     */
    private static String renderQueue(JSONArray rows) {
        if (rows == null || rows.length() == 0) return "";
        StringBuilder html = new StringBuilder("<section class=\"card\"><div class=\"section-head\"><div><span class=\"pill\">Sanitized queue snapshot</span><h2>Items already displayed</h2></div><span class=\"count\">")
                .append(Math.min(rows.length(), 200)).append(" cached</span></div><div class=\"queue\">");
        int shown=0;
        for (int i=0; i<rows.length() && shown<200; i++) {
            JSONObject row=rows.optJSONObject(i); if(row==null) continue;
            String kind=safeMeta(row.optString("kind", "Control item"),100); String title=safeMeta(row.optString("title", ""),220); String subject=safeMeta(row.optString("subject", ""),220); String status=safeMeta(row.optString("status", ""),120); String meta=safeMeta(row.optString("meta", ""),300);
            if(title.isEmpty()&&subject.isEmpty()) continue;
            // The subject stands in for an empty title. It is shown as a second line only under a
            // title that it differs from.
            html.append("<article class=\"queue-row\"><div><small>").append(h(kind)).append("</small><strong>").append(h(title.isEmpty()?subject:title)).append("</strong>");
            if(!subject.isEmpty() && !title.isEmpty() && !subject.equals(title)) html.append("<p>").append(h(subject)).append("</p>");
            if(!meta.isEmpty()) html.append("<small>").append(h(meta)).append("</small>");
            html.append("</div>");
            if(!status.isEmpty()) html.append("<span class=\"status\">").append(h(status)).append("</span>");
            html.append("</article>"); shown++;
        }
        return html.append("</div></section>").toString();
    }

    /**
     * Case-insensitive substring match after Locale.US lowercasing, so a null label is never
     * sensitive. Example: "Total Revenue (30d)" contains "revenue", so the metric is dropped.
     */
    private static boolean sensitiveLabel(String label) {
        String l = label == null ? "" : label.toLowerCase(Locale.US);
        return l.contains("wallet") || l.contains("balance") || l.contains("revenue") || l.contains("payment") || l.contains("token balance") || l.contains("diamond balance") || l.contains("cashout") || l.contains("withdraw");
    }

    /**
     * Prefix allowlist applied after safeText trims to 240 chars. Example:
     * "/superadmin.php?tab=queue" is kept and "/admin.php" becomes "".
     */
    private static String safePath(String raw) {
        String p = safeText(raw, 240);
        if (p.startsWith("/superadmin.php") || p.startsWith("/admin_approval.php")) return p;
        return "";
    }
    /**
     * Replaces each character outside the allowed set with a space, then collapses and trims the
     * spaces. Example: "1,204 users!" becomes "1,204 users".
     */
    private static String safeCount(String raw){ String s=safeText(raw,80).replaceAll("[^0-9A-Za-z +,._()/-]"," ").replaceAll("\\s+"," ").trim(); return s.length()>80?s.substring(0,80):s; }
    private static String safeMeta(String raw, int max) {
        String s = safeText(raw, max);
        if (s.isEmpty()) return s;
        s = s.replaceAll("(?i)[A-Z0-9._%+-]+@[A-Z0-9.-]+\\.[A-Z]{2,}", "[email hidden]");
        // Needs at least 9 characters that start and end with a digit, with digits, spaces, dots,
        // parentheses, slashes or hyphens between and no digit directly outside. Example: "+1 555
        // 010 0199" is replaced.
        s = s.replaceAll("(?<!\\d)(?:\\+?\\d[\\d .()/-]{7,}\\d)(?!\\d)", "[phone hidden]");
        // Removes the keyword and the value after it, up to a space, pipe, semicolon or comma.
        // Example: "session: abc123" becomes "[sensitive hidden]".
        s = s.replaceAll("(?i)\\b(?:password|passwd|password hash|csrf|session(?: id)?|api[_ -]?key|secret|access[_ -]?token|refresh[_ -]?token)\\b\\s*[:=]?\\s*[^ |;,]{1,160}", "[sensitive hidden]");
        // Also removes up to 100 following characters before a pipe, semicolon, comma or period.
        // Example: "wallet balance 42 coins" becomes "balance hidden offline".
        s = s.replaceAll("(?i)\\b(?:wallet|seller wallet|token|diamond|coin)\\s*balance\\b[^|;,.]{0,100}", "balance hidden offline");
        // Matches the dotted four-part shape only; octet values are not range-checked.
        s = s.replaceAll("(?<!\\d)(?:\\d{1,3}\\.){3}\\d{1,3}(?!\\d)", "[ip hidden]");
        return safeText(s, max);
    }
    /**
     * The whole string must match, otherwise the result is "" rather than a stripped version.
     * Example: "user 42" contains a space and becomes "".
     */
    private static String safeId(String raw){ String v=safeText(raw,180); return v.matches("[A-Za-z0-9._:@-]{1,180}") ? v : ""; }
    /**
     * A null input becomes "". NUL characters turn into spaces, whitespace runs collapse to one
     * space, and the result is trimmed and then cut to max chars.
     */
    private static String safeText(String raw,int max){ String v=raw==null?"":raw.replace('\0',' ').replaceAll("\\s+"," ").trim(); return v.length()>max?v.substring(0,max):v; }
    /**
     * Lowercases the value and strips every other character, falling back to "dark" when nothing
     * remains. Example: "Light Theme" becomes "lighttheme".
     */
    private static String safeTheme(String raw){ String v=safeText(raw,80).toLowerCase(Locale.US).replaceAll("[^a-z0-9_-]",""); return v.isEmpty()?"dark":v; }
    /**
     * Both title and body are escaped.
     */
    private static String empty(String title,String body){ return "<section class=\"card empty\"><span class=\"pill\">Offline</span><h2>"+h(title)+"</h2><p>"+h(body)+"</p></section>"; }
    /**
     * The button starts disabled. It is enabled by a connectivity-changed event whose
     * detail.online is true, or at load when the injected Android bridge reports online. Errors
     * from the bridge call are swallowed. A click replaces the current history entry with the live
     * page.
     */
    private static String reconnectScript(){ return "<script>(function(){var b=document.getElementById('liveSuperadmin');function online(){if(!b)return;b.disabled=false;b.textContent='Refresh live Superadmin';b.onclick=function(){location.replace('https://social-app.example/superadmin.php');};}window.addEventListener('friendstar:connectivity-changed',function(e){if(e.detail&&e.detail.online)online();});try{if(window.FriendStarAndroidOffline&&window.FriendStarAndroidOffline.isOnline())online();}catch(e){}})();</script>"; }
    /**
     * Every color reads a CSS custom property with a dark fallback, so the page still renders dark
     * if the linked stylesheets fail to load. Below 650px wide, the rows and header stack
     * vertically.
     */
    private static String styles(){ return "<style>html,body{margin:0;min-height:100%;background:var(--fs-bg,#070b14);color:var(--fs-text,#f5f7ff);font-family:system-ui,-apple-system,Segoe UI,Roboto,sans-serif}*{box-sizing:border-box}.shell{width:min(1040px,100%);margin:auto;padding:18px 18px calc(30px + env(safe-area-inset-bottom))}.nav{display:flex;gap:14px;align-items:center;flex-wrap:wrap;padding:11px 0}.nav b{font-size:18px}.nav span{color:var(--fs-muted,#9aa7c2)}.nav a{margin-left:auto;color:var(--fs-accent,#77a7ff);text-decoration:none}.head,.card,.warning,.readonly{background:var(--fs-panel,#11182b);border:1px solid var(--fs-line,#283759);border-radius:20px;padding:18px;margin:14px 0}.head{display:flex;justify-content:space-between;gap:18px;align-items:flex-start}.head h1,.card h2{margin:7px 0}.head p,.card p{color:var(--fs-muted,#aab6cc);line-height:1.5}.head button{border:0;border-radius:12px;padding:11px 14px;background:var(--fs-accent,#367cff);color:var(--fs-accent-contrast,#fff);font-weight:800}.head button:disabled{opacity:.5}.pill,.status,.tags span{display:inline-flex;padding:5px 9px;border-radius:999px;background:var(--fs-panel-2,#18243a);border:1px solid var(--fs-line,#304667);font-size:12px}.warning{border-color:#b27a22;background:color-mix(in srgb,var(--fs-panel,#11182b) 78%,#8a5b12);line-height:1.5}.readonly{font-size:13px;color:var(--fs-muted,#aab6cc);line-height:1.5}.section-head{display:flex;justify-content:space-between;gap:14px;align-items:center}.count{color:var(--fs-muted,#aab6cc);font-size:13px}.metrics{display:grid;grid-template-columns:repeat(auto-fit,minmax(130px,1fr));gap:10px;margin-top:14px}.metrics article{background:var(--fs-panel-2,#172238);border:1px solid var(--fs-line,#2a3c5f);border-radius:15px;padding:14px}.metrics strong{display:block;font-size:22px}.metrics small{display:block;color:var(--fs-muted,#aab6cc);margin-top:4px}.sections,.queue{display:grid;gap:10px;margin-top:14px}.section,.queue-row{display:flex;justify-content:space-between;gap:14px;align-items:flex-start;background:var(--fs-panel-2,#172238);border:1px solid var(--fs-line,#2a3c5f);border-radius:15px;padding:14px}.section p,.queue-row p{margin:5px 0}.tags{display:flex;gap:6px;flex-wrap:wrap;justify-content:flex-end}.queue-row>div{display:grid;gap:4px}.queue-row small{color:var(--fs-muted,#aab6cc)}.status{white-space:nowrap}.captured{display:block;color:var(--fs-muted,#aab6cc);padding:0 4px}.empty{text-align:center;padding:28px}@media(max-width:650px){.head,.section,.queue-row{flex-direction:column}.head button{width:100%}.nav a{margin-left:0}.tags{justify-content:flex-start}}</style>"; }
    /**
     * Escapes "&" first so the entities added after it are not escaped twice. Example: "a<b & 'c'"
     * becomes "a&lt;b &amp; &#39;c&#39;".
     */
    private static String h(String v){ String s=v==null?"":v; return s.replace("&","&amp;").replace("<","&lt;").replace(">","&gt;").replace("\"","&quot;").replace("'","&#39;"); }
    /**
     * Reads UTF-8 line by line and appends '\n' after each line. A missing asset or any read error
     * returns "", which makes renderSuperadminHtml build the page itself. The reader and the
     * stream are closed separately, and close errors are ignored.
     */
    private String readAssetText(String assetPath) { if(assetPath==null||assetPath.trim().isEmpty()) return ""; InputStream input=null;BufferedReader reader=null; try{ input=context.getAssets().open(assetPath); reader=new BufferedReader(new InputStreamReader(input,"UTF-8")); StringBuilder output=new StringBuilder(); String line; while((line=reader.readLine())!=null) output.append(line).append('\n'); return output.toString(); } catch(Throwable ignored){ return ""; } finally { if(reader!=null) try{reader.close();}catch(Throwable ignored){} if(input!=null) try{input.close();}catch(Throwable ignored){} } }
}

package world.friendstar.app;

import android.content.Context;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Shows only transaction rows that were already loaded/displayed on this device.
 * Balances are never rendered from cache, and every money-changing action remains online-only.
 */
public final class FriendStarOfflineWalletHistoryContainer {
    public static final String OFFLINE_WALLET_HISTORY_URL = "https://social-app.example/__friendstar_offline/wallet-history";
    public static final String OFFLINE_WALLET_HISTORY_PATH = "/__friendstar_offline/wallet-history";
    private static final int MAX_ROWS = 500;
    private final Context context;
    private final FriendStarOfflineStore store;

    public FriendStarOfflineWalletHistoryContainer(Context context, FriendStarOfflineStore store) {
        this.context = context.getApplicationContext();
        this.store = store;
    }

    public String renderWalletHistoryHtml() {
        final String packaged = readAssetText("offline_pages/wallet_history.html");
        if (!packaged.trim().isEmpty()) return packaged;
        JSONObject account = account();
        String viewerId = safeId(account.optString("user_id", ""));
        String viewerName = safeText(account.optString("display_name", account.optString("name", "FriendStar User")), 180);
        JSONObject payload = cachedPayload(viewerId);
        JSONArray entries = payload.optJSONArray("entries");
        long capturedAt = Math.max(0L, payload.optLong("captured_at", 0L));
        String theme = store == null ? "dark" : safeTheme(store.appTheme());
        StringBuilder rows = new StringBuilder();
        if (viewerId.isEmpty()) rows.append(empty("Offline account required", "Sign in online once so Wallet History stays scoped to the correct FriendStar account on this device."));
        else if (capturedAt <= 0L) rows.append(empty("No Wallet History cache yet", "Open Wallet History while online first. FriendStar will retain only transaction rows that were actually displayed to this account."));
        else if (entries == null || entries.length() == 0) rows.append(empty("No cached transactions", "The last Wallet History page viewed on this device did not contain transaction rows."));
        else {
            rows.append("<section class=\"card\"><div class=\"section-head\"><div><span class=\"pill\">Cached ledger history</span><h2>Transactions already viewed</h2></div><span class=\"count\">")
                    .append(Math.min(entries.length(), MAX_ROWS)).append(" cached</span></div><div class=\"ledger\">");
            int rendered = 0;
            for (int i = 0; i < entries.length() && rendered < MAX_ROWS; i++) {
                JSONObject entry = sanitizeEntry(entries.optJSONObject(i));
                if (entry.length() == 0) continue;
                rows.append(renderEntry(entry)); rendered++;
            }
            if (rendered == 0) rows.append("<p class=\"muted\">No safe cached transaction rows are available.</p>");
            rows.append("</div></section>");
        }
        return "<!doctype html><html lang=\"en\" data-theme=\"" + h(theme) + "\" data-account-theme=\"" + h(theme) + "\" data-theme-render-access=\"1\"><head>"
                + "<meta charset=\"utf-8\"><meta name=\"viewport\" content=\"width=device-width,initial-scale=1,viewport-fit=cover\"><title>Offline Wallet History</title>"
                + "<link rel=\"stylesheet\" href=\"https://social-app.example/assets/css/core/friendstar.css\"><link rel=\"stylesheet\" href=\"https://social-app.example/assets/css/core/character_themes.css\"><link rel=\"stylesheet\" href=\"https://social-app.example/assets/css/core/crayon_shinchan_theme.css\">"
                + "<link rel=\"stylesheet\" href=\"https://social-app.example/assets/css/core/light_theme_accessibility.css\"><link rel=\"stylesheet\" href=\"https://social-app.example/assets/css/core/offline_theme_contrast.css\">" + styles() + "</head><body>"
                + "<main class=\"shell\"><nav class=\"nav\"><b>FriendStar</b><span>Offline Wallet History</span><a href=\"https://social-app.example/__friendstar_offline/home\">Offline Home</a><a href=\"https://social-app.example/__friendstar_offline/store\">Offline Store</a></nav>"
                + "<header class=\"head\"><div><span class=\"pill\">Account-scoped · read-only</span><h1>🧾 Wallet History</h1><p>Previously displayed transaction history for " + h(viewerName.isEmpty() ? "FriendStar User" : viewerName) + ". This is a last-synced record, not a live wallet.</p></div><button id=\"liveWallet\" type=\"button\" disabled>Waiting for internet…</button></header>"
                + "<section class=\"warning\"><strong>Current balances are intentionally hidden offline.</strong> Cached history can show the amount/direction and description of transactions that this account already viewed, but FriendStar never treats a cached balance as current.</section>"
                + rows + (capturedAt > 0L ? "<small class=\"captured\">Last local Wallet History sync: " + h(String.valueOf(capturedAt)) + "</small>" : "")
                + "<section class=\"readonly\"><strong>Offline read-only.</strong> Token/diamond/current wallet balances, top-ups, transfers, withdrawals, purchases, gifts, rewards, claims, seller-wallet actions, admin adjustments and every money-changing operation remain online/server-authoritative and are never queued from this container.</section></main>"
                + reconnectScript() + "</body></html>";
    }

    private JSONObject account() {
        if (store == null) return new JSONObject();
        try { String raw = store.authenticatedAccountJson(); return raw == null || raw.trim().isEmpty() ? new JSONObject() : new JSONObject(raw); }
        catch (Throwable ignored) { return new JSONObject(); }
    }

    private JSONObject cachedPayload(String viewerId) {
        if (store == null || viewerId == null || viewerId.isEmpty()) return new JSONObject();
        try {
            String raw = store.snapshotJson("wallet_history");
            if (raw == null || raw.trim().isEmpty()) return new JSONObject();
            JSONObject wrapper = new JSONObject(raw);
            JSONObject payload = new JSONObject(wrapper.optString("payload", "{}"));
            if (!viewerId.equals(safeId(payload.optString("viewer_user_id", "")))) return new JSONObject();
            JSONObject out = new JSONObject();
            out.put("schema", 1); out.put("viewer_user_id", viewerId);
            out.put("captured_at", Math.max(0L, payload.optLong("captured_at", 0L)));
            JSONArray entries = new JSONArray();
            JSONArray source = payload.optJSONArray("entries");
            if (source != null) {
                for (int i = 0; i < source.length() && entries.length() < MAX_ROWS; i++) {
                    JSONObject clean = sanitizeEntry(source.optJSONObject(i));
                    if (clean.length() > 0) entries.put(clean);
                }
            }
            out.put("entries", entries);
            return out;
        } catch (Throwable ignored) { return new JSONObject(); }
    }

    private static JSONObject sanitizeEntry(JSONObject entry) {
        JSONObject out = new JSONObject();
        if (entry == null) return out;
        try {
            String id = safeText(entry.optString("entry_id", ""), 220);
            String description = safeMeta(entry.optString("description", ""), 520);
            String amount = safeAmount(entry.optString("amount_label", ""));
            String time = safeMeta(entry.optString("time_label", ""), 180);
            String type = safeType(entry.optString("type", ""));
            String actor = safeMeta(entry.optString("actor", ""), 180);
            if (id.isEmpty()) id = "cached-" + Math.abs((description + "|" + amount + "|" + time).hashCode());
            if (description.isEmpty() && amount.isEmpty() && time.isEmpty()) return new JSONObject();
            out.put("entry_id", id); out.put("type", type); out.put("description", description);
            out.put("amount_label", amount); out.put("time_label", time); out.put("actor", actor);
            out.put("captured_at", Math.max(0L, entry.optLong("captured_at", 0L)));
            return out;
        } catch (Throwable ignored) { return new JSONObject(); }
    }

    private static String renderEntry(JSONObject entry) {
        String type = safeType(entry.optString("type", "")), description = safeMeta(entry.optString("description", "Transaction"), 520);
        String amount = safeAmount(entry.optString("amount_label", "")), time = safeMeta(entry.optString("time_label", ""), 180);
        String actor = safeMeta(entry.optString("actor", ""), 180);
        String css = "credit".equals(type) ? " credit" : ("debit".equals(type) ? " debit" : "");
        StringBuilder row = new StringBuilder("<article class=\"row").append(css).append("\"><div class=\"copy\"><strong>").append(h(description.isEmpty()?"Wallet transaction":description)).append("</strong>");
        if (!time.isEmpty()) row.append("<small>").append(h(time)).append(" · cached copy</small>");
        if (!actor.isEmpty()) row.append("<small>Actor/reference: ").append(h(actor)).append("</small>"); row.append("</div><div class=\"amount\">");
        if (!amount.isEmpty()) row.append("<strong>").append(h(amount)).append("</strong>");
        row.append("<small>balance hidden offline</small></div></article>"); return row.toString();
    }

    private static String safeType(String raw) { String v = safeText(raw, 20).toLowerCase(Locale.US); return "credit".equals(v) || "debit".equals(v) ? v : "neutral"; }
    private static String safeAmount(String raw) { String amount = safeText(raw, 120); if (amount.toLowerCase(Locale.US).contains("balance")) return ""; amount = amount.replaceAll("[^0-9A-Za-z+\\-., ₱$€£¥₹_]+", " ").replaceAll("\\s+", " ").trim(); return amount.length() <= 120 ? amount : amount.substring(0,120); }
    private static String safeMeta(String raw, int max) { String clean = safeText(raw,max); clean = clean.replaceAll("(?i)\\b(?:current\\s+)?(?:wallet|token|diamond|coin|seller\\s+wallet)?\\s*balance(?:\\s+after)?\\b[^·|;]{0,80}", "balance hidden offline"); clean = clean.replaceAll("(?i)\\bbalance\\s*(?:after)?\\s*[:=]?\\s*[+\\-]?[0-9][0-9,]*(?:\\.[0-9]+)?(?:\\s*[A-Za-z]+)?", "balance hidden offline"); return safeText(clean,max); }
    private static String safeId(String raw) { String v = safeText(raw,180); return v.matches("[A-Za-z0-9._:@-]{1,180}") ? v : ""; }
    private static String safeTheme(String raw) { String v = safeText(raw,80).toLowerCase(Locale.US); return v.matches("[a-z0-9_-]{1,80}") ? v : "dark"; }
    private static String safeText(String raw,int max) { String v=raw==null?"":raw.replace('\u0000',' ').replaceAll("\\s+"," ").trim(); return v.length()<=max?v:v.substring(0,max); }
    private static String h(String raw){return raw==null?"":raw.replace("&","&amp;").replace("<","&lt;").replace(">","&gt;").replace("\"","&quot;").replace("'","&#39;");}
    private static String empty(String title,String body){return "<section class=\"card empty\"><span class=\"pill\">Offline</span><h2>"+h(title)+"</h2><p>"+h(body)+"</p></section>";}
    private static String styles(){return "<style>html,body{margin:0;min-height:100%;background:var(--fs-bg,#07101f);color:var(--fs-text,#f7f9ff);font-family:system-ui,-apple-system,Segoe UI,Roboto,sans-serif}*{box-sizing:border-box}.shell{max-width:920px;margin:auto;padding:14px 12px 54px}.nav{display:flex;align-items:center;gap:10px;flex-wrap:wrap;padding:10px 12px;border:1px solid var(--fs-line,#2b3856);background:var(--fs-panel,#10182a);border-radius:14px;position:sticky;top:8px;z-index:5}.nav span{margin-right:auto;color:var(--fs-muted,#aab6ca)}.nav a{color:var(--fs-text,#fff);text-decoration:none;border:1px solid var(--fs-line,#2b3856);background:var(--fs-panel-2,#17223a);padding:8px 10px;border-radius:10px}.head{display:flex;justify-content:space-between;gap:18px;align-items:end;padding:22px 2px 14px}.head h1{font-size:clamp(30px,6vw,46px);margin:7px 0}.head p,.muted,.empty p{max-width:700px;color:var(--fs-muted,#aab6ca);line-height:1.55}.head button{border:0;border-radius:11px;padding:10px 14px;background:var(--fs-accent,#3478f6);color:var(--fs-accent-contrast,#fff);font-weight:800}.head button:disabled{opacity:.55}.pill{display:inline-flex;padding:5px 9px;border:1px solid var(--fs-line,#2b3856);border-radius:999px;background:var(--fs-panel-2,#17223a);font-size:12px;font-weight:800}.warning,.readonly,.card{border:1px solid var(--fs-line,#2b3856);background:var(--fs-panel,#10182a);border-radius:16px;padding:18px}.warning{margin-bottom:14px;border-color:color-mix(in srgb,#f2c94c 55%,var(--fs-line,#2b3856));color:var(--fs-muted,#aab6ca)}.warning strong,.readonly strong{color:var(--fs-text,#fff)}.section-head{display:flex;align-items:center;justify-content:space-between;gap:12px}.section-head h2{margin:8px 0 0}.count{color:var(--fs-muted,#aab6ca);font-size:.82rem}.ledger{display:grid;gap:8px;margin-top:14px}.row{display:grid;grid-template-columns:minmax(0,1fr) auto;gap:14px;align-items:center;padding:12px 14px;border:1px solid var(--fs-line,#2b3856);border-radius:12px;background:var(--fs-panel-2,#17223a)}.copy{display:grid;gap:4px;min-width:0}.copy strong{overflow-wrap:anywhere}.copy small,.amount small{color:var(--fs-muted,#aab6ca)}.amount{display:grid;gap:3px;text-align:right;white-space:nowrap}.amount strong{font-size:1.05rem;font-variant-numeric:tabular-nums}.row.credit .amount strong{color:#72df84}.row.debit .amount strong{color:#ff7b86}.readonly{margin-top:16px;color:var(--fs-muted,#aab6ca);line-height:1.55}.captured{display:block;margin:12px 2px;color:var(--fs-muted,#aab6ca)}@media(max-width:650px){.head{display:block}.head button{width:100%;margin-top:10px}.row{grid-template-columns:1fr}.amount{text-align:left}.section-head{align-items:flex-start;flex-direction:column}}</style>";}
    private static String reconnectScript(){return "<script>(function(){var b=document.getElementById('liveWallet');function online(){if(!b)return;b.disabled=false;b.textContent='Refresh live Wallet History';b.onclick=function(){location.replace('https://social-app.example/wallet.php');};}window.addEventListener('friendstar:connectivity-changed',function(e){if(e.detail&&e.detail.online)online();});try{if(window.FriendStarAndroidOffline&&window.FriendStarAndroidOffline.isOnline())online();}catch(e){}})();</script>";}
    private String readAssetText(String assetPath){ if(assetPath==null||assetPath.trim().isEmpty()) return ""; InputStream input=null; BufferedReader reader=null; try{ input=context.getAssets().open(assetPath); reader=new BufferedReader(new InputStreamReader(input,"UTF-8")); StringBuilder out=new StringBuilder(); String line; while((line=reader.readLine())!=null) out.append(line).append('\n'); return out.toString(); } catch(Throwable ignored){ return ""; } finally { if(reader!=null) try{ reader.close(); } catch(Throwable ignored){} if(input!=null) try{ input.close(); } catch(Throwable ignored){} } }
}

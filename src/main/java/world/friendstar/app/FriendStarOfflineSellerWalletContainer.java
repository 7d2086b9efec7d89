/*
 * Produces the offline, read-only Seller Wallet HTML page for a web view from a locally cached
 * snapshot tied to the signed-in account. renderSellerWalletHtml returns a bundled asset page if
 * one exists. Otherwise it reads the account through account(), loads the matching snapshot
 * through cachedPayload, cleans each entry with sanitizeEntry and turns it into markup with
 * renderEntry. It then wraps the rows in a fixed shell built from styles() and reconnectScript().
 * Every text value passes through safeText-based filters and h() escaping before it enters the
 * markup, and balance-like wording is dropped or masked.
 */
package world.friendstar.app;

import android.content.Context;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public final class FriendStarOfflineSellerWalletContainer {
    public static final String OFFLINE_SELLER_WALLET_URL = "https://social-app.example/__friendstar_offline/seller-wallet";
    public static final String OFFLINE_SELLER_WALLET_PATH = "/__friendstar_offline/seller-wallet";

    /**
     * Keeps the application context rather than the caller's context; it is used only to open
     * bundled assets.
     */
    private final Context context;
    /**
     * May be null; every method that reads it checks for null first and falls back to an empty
     * object or the dark theme.
     */
    private final FriendStarOfflineStore store;

    public FriendStarOfflineSellerWalletContainer(Context context, FriendStarOfflineStore store) {
        this.context = context.getApplicationContext();
        this.store = store;
    }

    /**
     * Returns the bundled asset page unchanged when it has any non-whitespace content, so the
     * account and cache checks below only run when that asset is missing, blank or unreadable.
     */
    public String renderSellerWalletHtml() {
        String bundledPage = readAssetText("offline_pages/seller_wallet.html");
        if (!bundledPage.trim().isEmpty()) return bundledPage;
        JSONObject account = account();
        // safeId yields an empty string for ids with characters outside its allowed set, which
        // sends the page into the "Offline account required" state.
        String accountId = safeId(account.optString("user_id", ""));
        // Falls back from display_name to name to a fixed default, then trims whitespace and cuts
        // the result to 180 characters.
        String name = safeText(account.optString("display_name", account.optString("name", "FriendStar User")), 180);
        JSONObject payload = cachedPayload(accountId);
        JSONArray entries = payload.optJSONArray("entries");
        // A negative or missing captured_at becomes 0, which is treated as "no cache yet".
        long capturedAt = Math.max(0L, payload.optLong("captured_at", 0L));
        String theme = store == null ? "dark" : safeTheme(store.appTheme());

        StringBuilder rows = new StringBuilder();
        // The empty states are checked in this order: no usable account id, then no capture time,
        // then no entries. Only one card is shown.
        if (accountId.isEmpty()) {
            rows.append(empty("Offline account required", "Sign in online once so Seller Wallet history stays scoped to the correct FriendStar account on this device."));
        } else if (capturedAt <= 0L) {
            rows.append(empty("No Seller Wallet cache yet", "Open Seller Wallet while online first. FriendStar will retain only safe transaction/history rows that were actually displayed to this account."));
        } else if (entries == null || entries.length() == 0) {
            rows.append(empty("No cached seller transactions", "The last Seller Wallet page viewed on this device did not expose safe transaction/history rows to cache."));
        } else {
            // The header count is min(entries.length(), 500), taken from the already-filtered
            // payload before the loop runs.
            rows.append("<section class=\"card\"><div class=\"section-head\"><div><span class=\"pill\">Cached seller history</span><h2>Seller transactions already viewed</h2></div><span class=\"count\">").append(Math.min(entries.length(), 500)).append(" cached</span></div><div class=\"ledger\">");
            int count = 0;
            // Stops once 500 rows have been rendered. Entries that clean down to an empty object
            // are skipped without using up a slot.
            for (int i = 0; i < entries.length() && count < 500; i += 1) {
                JSONObject entry = sanitizeEntry(entries.optJSONObject(i));
                if (entry.length() == 0) continue;
                rows.append(renderEntry(entry));
                count += 1;
            }
            // Reached only when every entry was skipped, so the ledger never renders empty without
            // an explanation.
            if (count == 0) rows.append("<p class=\"muted\">No safe cached Seller Wallet transaction rows are available.</p>");
            rows.append("</div></section>");
        }

        // The theme and name are escaped here. The rows were already escaped inside renderEntry
        // and empty(). captured_at is printed as the raw long number, not formatted as a date.
        return "<!doctype html><html lang=\"en\" data-theme=\"" + h(theme) + "\" data-account-theme=\"" + h(theme) + "\" data-theme-render-access=\"1\"><head><meta charset=\"utf-8\"><meta name=\"viewport\" content=\"width=device-width,initial-scale=1,viewport-fit=cover\"><title>Offline Seller Wallet</title>"
                + "<link rel=\"stylesheet\" href=\"https://social-app.example/assets/css/core/friendstar.css\">"
                + "<link rel=\"stylesheet\" href=\"https://social-app.example/assets/css/core/character_themes.css\">"
                + "<link rel=\"stylesheet\" href=\"https://social-app.example/assets/css/core/crayon_shinchan_theme.css\">"
                + "<link rel=\"stylesheet\" href=\"https://social-app.example/assets/css/core/light_theme_accessibility.css\">"
                + "<link rel=\"stylesheet\" href=\"https://social-app.example/assets/css/core/offline_theme_contrast.css\">"
                + styles() + "</head><body>"
                + "<main class=\"shell\"><nav class=\"nav\"><b>FriendStar</b><span>Offline Seller Wallet</span><a href=\"https://social-app.example/__friendstar_offline/home\">Offline Home</a><a href=\"https://social-app.example/__friendstar_offline/wallet-history\">Wallet History</a></nav>"
                + "<header class=\"head\"><div><span class=\"pill\">Account-scoped · read-only</span><h1>🧾 Seller Wallet</h1><p>Previously displayed Seller Wallet history for " + h(name.isEmpty() ? "FriendStar User" : name) + ". Seller eligibility and balances may have changed since this snapshot.</p></div><button id=\"liveSellerWallet\" type=\"button\" disabled>Waiting for internet…</button></header>"
                + "<section class=\"warning\"><strong>Current Seller Wallet balance is intentionally hidden offline.</strong> Cached history may show transaction amounts/descriptions that were already displayed, but it is never used to determine spendable, withdrawable, transferable or payable funds.</section>"
                + rows + (capturedAt > 0L ? "<small class=\"captured\">Last local Seller Wallet sync: " + h(String.valueOf(capturedAt)) + "</small>" : "")
                + "<section class=\"readonly\"><strong>Offline read-only.</strong> Cash-out, withdrawals, transfers, conversions, token sales, top-ups, payout requests, approvals, settlement, purchases, balance changes and all other seller-money operations remain online/server-authoritative and are never queued from this container.</section>"
                + "</main>" + reconnectScript() + "</body></html>";
    }

    /**
     * Returns an empty object when there is no store, the JSON is blank, or parsing throws. The
     * caller then finds no user_id and treats the viewer as signed out.
     */
    private JSONObject account() {
        if (store == null) return new JSONObject();
        try {
            String json = store.authenticatedAccountJson();
            return json == null || json.trim().isEmpty() ? new JSONObject() : new JSONObject(json);
        } catch (Throwable ignored) {
            return new JSONObject();
        }
    }

    /**
     * Returns an empty object unless the snapshot's viewer_user_id, after safeId, equals the
     * current account id exactly. This keeps one account's cached history from showing under
     * another account on the same device.
     */
    private JSONObject cachedPayload(String accountId) {
        if (store == null || accountId == null || accountId.isEmpty()) return new JSONObject();
        try {
            String raw = store.snapshotJson("seller_wallet");
            if (raw == null || raw.trim().isEmpty()) return new JSONObject();
            JSONObject row = new JSONObject(raw);
            // The payload is stored as a JSON string inside the snapshot row. If it is missing,
            // "{}" parses to an object with no viewer, which fails the account check below.
            JSONObject payload = new JSONObject(row.optString("payload", "{}"));
            if (!accountId.equals(safeId(payload.optString("viewer_user_id", "")))) return new JSONObject();
            // Builds a new object holding only the schema, viewer id, clamped time and cleaned
            // entries, so other fields in the stored payload never reach the renderer.
            JSONObject out = new JSONObject();
            out.put("schema", 1);
            out.put("viewer_user_id", accountId);
            out.put("captured_at", Math.max(0L, payload.optLong("captured_at", 0L)));
            JSONArray safe = new JSONArray();
            JSONArray entries = payload.optJSONArray("entries");
            // The 500 limit counts entries that were kept, not entries that were scanned.
            if (entries != null) for (int i = 0; i < entries.length() && safe.length() < 500; i += 1) {
                JSONObject entry = sanitizeEntry(entries.optJSONObject(i));
                if (entry.length() > 0) safe.put(entry);
            }
            out.put("entries", safe);
            return out;
        } catch (Throwable ignored) {
            return new JSONObject();
        }
    }

    /**
     * Copies only the known fields, each cleaned by its own filter. It returns an empty object for
     * null input, for entries with no description, amount or time, or when anything throws.
     */
    private static JSONObject sanitizeEntry(JSONObject source) {
        JSONObject out = new JSONObject();
        if (source == null) return out;
        try {
            String id = safeId(source.optString("entry_id", ""));
            String type = safeType(source.optString("type", ""));
            String description = safeMeta(source.optString("description", ""), 520);
            String amount = safeAmount(source.optString("amount_label", ""));
            String time = safeMeta(source.optString("time_label", ""), 180);
            String actor = safeMeta(source.optString("actor", ""), 180);
            String reference = safeMeta(source.optString("reference", ""), 180);
            // With no usable entry_id, the id is built from the hash of
            // "description|amount|time|reference", so identical rows get the same id.
            if (id.isEmpty()) id = "seller-cached-" + Math.abs((description + "|" + amount + "|" + time + "|" + reference).hashCode());
            // Actor or reference on their own are not enough to keep an entry.
            if (description.isEmpty() && amount.isEmpty() && time.isEmpty()) return out;
            out.put("entry_id", id);
            out.put("type", type);
            out.put("description", description);
            out.put("amount_label", amount);
            out.put("time_label", time);
            out.put("actor", actor);
            out.put("reference", reference);
            out.put("captured_at", Math.max(0L, source.optLong("captured_at", 0L)));
            return out;
        } catch (Throwable ignored) {
            return new JSONObject();
        }
    }

    /**
     * Re-cleans every field even though the input usually comes from sanitizeEntry, so it is safe
     * to call on any object. Credit and debit rows get an extra CSS class; neutral rows get none.
     */
    private static String renderEntry(JSONObject entry) {
        String type = safeType(entry.optString("type", ""));
        String klass = "credit".equals(type) ? " credit" : ("debit".equals(type) ? " debit" : "");
        String description = safeMeta(entry.optString("description", "Seller Wallet transaction"), 520);
        String amount = safeAmount(entry.optString("amount_label", ""));
        String time = safeMeta(entry.optString("time_label", ""), 180);
        String actor = safeMeta(entry.optString("actor", ""), 180);
        String reference = safeMeta(entry.optString("reference", ""), 180);
        StringBuilder out = new StringBuilder("<article class=\"row").append(klass).append("\"><div class=\"copy\"><strong>").append(h(description.isEmpty() ? "Seller Wallet transaction" : description)).append("</strong>");
        if (!time.isEmpty()) out.append("<small>").append(h(time)).append(" · cached copy</small>");
        if (!actor.isEmpty()) out.append("<small>Actor: ").append(h(actor)).append("</small>");
        if (!reference.isEmpty()) out.append("<small>Reference: ").append(h(reference)).append("</small>");
        out.append("</div><div class=\"amount\">");
        if (!amount.isEmpty()) out.append("<strong>").append(h(amount)).append("</strong>");
        // The amount column always carries the "current balance hidden" note, whether or not an
        // amount label exists.
        out.append("<small>current balance hidden</small></div></article>");
        return out.toString();
    }

    /**
     * Matching ignores case and surrounding whitespace: " CREDIT " becomes "credit", while
     * "refund" or an empty string becomes "neutral".
     */
    private static String safeType(String raw) {
        String v = safeText(raw, 20).toLowerCase(Locale.US);
        return "credit".equals(v) || "debit".equals(v) ? v : "neutral";
    }

    private static String safeAmount(String raw) {
        // Money display is allowed for cached transactions, but only as a label; it is never parsed or added to a balance.
        String v = safeText(raw, 120);
        String lower = v.toLowerCase(Locale.US);
        // The whole label is rejected, not masked, when it mentions balance, available or
        // withdrawable.
        if (lower.contains("balance") || lower.contains("available") || lower.contains("withdrawable")) return "";
        // Disallowed characters become spaces and then collapse. For example, "+₱1,200.00 <b>"
        // becomes "+₱1,200.00 b".
        v = v.replaceAll("[^0-9A-Za-z+\\-., ₱$€£¥₹_]+", " ").replaceAll("\\s+", " ").trim();
        return v.length() <= 120 ? v : v.substring(0, 120);
    }

    /**
     * Masks balance phrases plus up to 80 following characters, stopping at a ·, | or ; separator.
     * For example, "Sale · Wallet balance 500 PHP" becomes "Sale · balance hidden offline".
     */
    private static String safeMeta(String raw, int max) {
        String v = safeText(raw, max);
        v = v.replaceAll("(?i)\\b(?:current\\s+)?(?:seller\\s+wallet|wallet|token|diamond|coin)?\\s*balance(?:\\s+after)?\\b[^·|;]{0,80}", "balance hidden offline");
        v = v.replaceAll("(?i)\\b(?:available|withdrawable|cashout|cash-out)\\s+(?:balance|amount)\\b[^·|;]{0,80}", "balance hidden offline");
        // Clips to max again, because the replacement text can make the string longer than the
        // original.
        return safeText(v, max);
    }

    /**
     * Lowercases the value and accepts only letters, digits, underscores and hyphens. For example,
     * "Light" becomes "light", while "my theme" falls back to "dark".
     */
    private static String safeTheme(String raw) {
        String v = safeText(raw, 80).toLowerCase(Locale.US);
        return v.matches("[a-z0-9_-]{1,80}") ? v : "dark";
    }

    /**
     * Whitespace is collapsed before the pattern check, so an id with an inner space, such as "abc
     * def", still fails and returns "".
     */
    private static String safeId(String raw) {
        String v = safeText(raw, 180);
        return v.matches("[A-Za-z0-9._:@-]{1,180}") ? v : "";
    }

    /**
     * Turns NUL characters into spaces, collapses whitespace runs to one space, trims, then cuts
     * to max UTF-16 characters. Null input gives an empty string.
     */
    private static String safeText(String raw, int max) {
        String v = raw == null ? "" : raw.replace((char) 0, ' ').replaceAll("\\s+", " ").trim();
        return v.length() <= max ? v : v.substring(0, max);
    }

    /**
     * Both strings are escaped, so callers may pass any text.
     */
    private static String empty(String title, String body) {
        return "<section class=\"card empty\"><h2>" + h(title) + "</h2><p>" + h(body) + "</p></section>";
    }

    /**
     * The ampersand is replaced first so the entities added by the later replacements are not
     * escaped a second time.
     */
    private static String h(String raw) {
        return (raw == null ? "" : raw).replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;").replace("'", "&#39;");
    }

    private static String styles() {
        return "<style>body{margin:0;font-family:Inter,system-ui,sans-serif;background:var(--fs-bg,#07111f);color:var(--fs-text,#eef5ff)}.shell{max-width:900px;margin:auto;padding:18px 14px 46px}.nav{display:flex;gap:12px;align-items:center;flex-wrap:wrap;padding:10px 0}.nav span{opacity:.72}.nav a{color:inherit;margin-left:auto}.nav a+a{margin-left:0}.head,.card,.warning,.readonly{border:1px solid rgba(127,146,190,.25);background:rgba(12,24,43,.78);border-radius:18px;padding:16px;margin:12px 0}.head{display:flex;justify-content:space-between;gap:16px;align-items:flex-start}.head h1{margin:.4rem 0}.head p,.muted,.empty p{opacity:.76}.pill,.count{display:inline-block;border-radius:999px;padding:5px 9px;background:rgba(107,133,255,.16);font-size:12px}.section-head{display:flex;justify-content:space-between;gap:10px;align-items:center}.ledger{display:grid;gap:10px;margin-top:12px}.row{display:flex;justify-content:space-between;gap:14px;border:1px solid rgba(127,146,190,.2);border-radius:14px;padding:12px}.copy{display:grid;gap:5px}.copy small,.amount small,.captured{opacity:.68}.amount{display:grid;text-align:right;gap:5px;min-width:150px}.credit .amount strong{font-weight:800}.debit .amount strong{font-weight:800}.warning{border-style:dashed}.readonly{font-size:13px;opacity:.9}button{border:0;border-radius:12px;padding:10px 14px}button:disabled{opacity:.6}@media(max-width:640px){.head,.row{display:block}.amount{text-align:left;margin-top:8px}.nav a{margin-left:0}}</style>";
    }

    /**
     * Enables the disabled header button when a friendstar:connectivity-changed event reports
     * online, or at load if the FriendStarAndroidOffline bridge already says online. Clicking then
     * replaces the page with the live Seller Wallet.
     */
    private static String reconnectScript() {
        return "<script>(function(){var b=document.getElementById('liveSellerWallet');function online(){if(!b)return;b.disabled=false;b.textContent='Refresh live Seller Wallet';b.onclick=function(){location.replace('https://social-app.example/seller_wallet.php');};}window.addEventListener('friendstar:connectivity-changed',function(e){if(e.detail&&e.detail.online)online();});try{if(window.FriendStarAndroidOffline&&window.FriendStarAndroidOffline.isOnline())online();}catch(e){}})();</script>";
    }

    /**
     * Returns "" for a blank path, a missing asset or any read error. Lines are rejoined with
     * '\n', so non-empty output always ends with a newline. Both streams are closed whatever the
     * outcome.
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
            while ((line = reader.readLine()) != null) {
                out.append(line).append('\n');
            }
            return out.toString();
        } catch (Throwable ignored) {
            return "";
        } finally {
            if (reader != null) try { reader.close(); } catch (Throwable ignored) {}
            if (input != null) try { input.close(); } catch (Throwable ignored) {}
        }
    }

}

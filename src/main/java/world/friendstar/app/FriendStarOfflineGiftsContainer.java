package world.friendstar.app;

import android.content.Context;
import android.net.Uri;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public final class FriendStarOfflineGiftsContainer {
    public static final String CATALOG_URL = "https://social-app.example/gift_api.php?action=catalog";
    public static final String OFFLINE_GIFTS_PATH = "/__friendstar_offline/gifts";
    public static final String OFFLINE_GIFTS_URL = "https://social-app.example/__friendstar_offline/gifts";

    private final Context context;
    private final FriendStarOfflineStore store;

    public FriendStarOfflineGiftsContainer(Context context, FriendStarOfflineStore store) {
        this.context = context.getApplicationContext();
        this.store = store;
    }

    public String renderGiftsHtml() {
        String packaged = readAssetText("offline_pages/gifts.html");
        if (!packaged.trim().isEmpty()) return packaged;

        JSONArray gifts = cachedGifts();
        String theme = store == null ? "dark" : safeTheme(store.appTheme());
        Map<String, StringBuilder> buckets = new LinkedHashMap<>();
        for (String key : new String[] { "normal", "vip", "couple", "lucky", "celebrity", "hidden" }) {
            buckets.put(key, new StringBuilder());
        }
        int count = 0;
        for (int i = 0; i < gifts.length() && count < 1000; i++) {
            JSONObject source = gifts.optJSONObject(i);
            JSONObject gift = sanitizeGift(source);
            if (gift.length() == 0) continue;
            String category = safeCategory(gift.optString("category", "normal"));
            StringBuilder node = buckets.get(category);
            if (node == null) node = buckets.get("normal");
            node.append(giftMarkup(gift, count));
            count++;
        }

        StringBuilder tabs = new StringBuilder();
        StringBuilder panels = new StringBuilder();
        boolean first = true;
        for (Map.Entry<String, StringBuilder> entry : buckets.entrySet()) {
            if (entry.getValue().length() == 0) continue;
            String category = entry.getKey();
            tabs.append("<button type=\"button\" data-cat=\"")
                    .append(h(category)).append("\" class=\"")
                    .append(first ? "is-active" : "")
                    .append("\">")
                    .append(h(categoryLabel(category)))
                    .append("</button>");
            panels.append("<section class=\"gift-panel\" data-panel=\"")
                    .append(h(category)).append("\"")
                    .append(first ? "" : " hidden")
                    .append("><div class=\"gift-grid\">")
                    .append(entry.getValue())
                    .append("</div></section>");
            first = false;
        }
        if (count == 0) {
            panels.append("<section class=\"offline-empty\"><span class=\"offline-pill\">Offline</span>"
                    + "<h2>No cached gifts yet</h2><p>Open the FriendStar Gift picker once while online."
                    + " Gifts and their preview/animation files that load successfully are kept in the APK cache for offline browsing.</p></section>");
        }
        return "<!doctype html><html lang=\"en\" data-theme=\"" + h(theme)
                + "\" data-account-theme=\"" + h(theme)
                + "\" data-theme-render-access=\"1\"><head>" + head() + styles()
                + "</head><body><main class=\"offline-gifts-shell\">"
                + "<nav class=\"offline-nav\"><b>FriendStar</b><span>Offline Gifts</span><a href=\""
                + "https://social-app.example/__friendstar_offline/home" + "\">Offline Home</a>"
                + "<a href=\"" + "https://social-app.example/__friendstar_offline/themes" + "\">App Themes</a></nav>"
                + "<header class=\"offline-gifts-head\"><div><span class=\"offline-pill\">Cached on this device</span>"
                + "<h1>Gifts</h1><p>Previously loaded gift visuals remain available offline. Balances, token counts, prices/send eligibility and gift delivery stay live-server only.</p></div><button id=\"liveGifts\" type=\"button\" disabled>Waiting for internet…</button></header>"
                + (tabs.length() == 0 ? "" : "<nav class=\"gift-tabs\">" + tabs + "</nav>")
                + panels
                + "<div class=\"offline-safety\"><strong>Offline preview only.</strong> Token balance is hidden and FriendStar cannot send, purchase, transfer or claim gifts while disconnected.</div></main>"
                + "<div class=\"gift-preview\" id=\"giftPreview\" hidden><button class=\"preview-backdrop\" data-close aria-label=\"Close\"></button><section class=\"preview-card\"><button class=\"preview-close\" data-close>×</button><div id=\"previewMedia\"></div><strong id=\"previewName\"></strong><small id=\"previewNote\"></small></section></div>"
                + script() + "</body></html>";
    }

    private JSONArray cachedGifts() {
        JSONArray result = new JSONArray();
        if (store == null) return result;
        try {
            String snapshot = store.snapshotJsonForUrl("gifts", CATALOG_URL);
            if (snapshot == null || snapshot.trim().isEmpty()) {
                // Fall back to the latest snapshot stored for the gift scope.
                snapshot = store.snapshotJson("gifts");
            }
            if (snapshot == null || snapshot.trim().isEmpty()) return result;
            JSONObject envelope = new JSONObject(snapshot);
            JSONObject payload = new JSONObject(envelope.optString("payload", "{}"));
            JSONArray items = payload.optJSONArray("items");
            if (items == null) return result;
            for (int i = 0; i < items.length() && result.length() < 1000; i++) {
                JSONObject item = sanitizeGift(items.optJSONObject(i));
                if (item.length() > 0) result.put(item);
            }
        } catch (Throwable ignored) {}
        return result;
    }

    private static JSONObject sanitizeGift(JSONObject source) {
        JSONObject gift = new JSONObject();
        if (source == null) return gift;
        try {
            String id = safeText(source.optString("id", ""), 180);
            String name = safeText(source.optString("name", "Gift"), 180);
            String preview = safeUrl(source.optString("preview_url", ""));
            String asset = safeUrl(source.optString("asset_url", ""));
            String extension = safeText(source.optString("extension", ""), 24).toLowerCase(Locale.US);
            if (id.isEmpty() || (preview.isEmpty() && asset.isEmpty())) return new JSONObject();
            gift.put("id", id);
            gift.put("name", name.isEmpty() ? "Gift" : name);
            gift.put("category", safeCategory(source.optString("category", "normal")));
            gift.put("preview_url", preview);
            gift.put("asset_url", asset);
            gift.put("extension", extension);
            return gift;
        } catch (Throwable ignored) {
            return new JSONObject();
        }
    }

    private static String giftMarkup(JSONObject gift, int index) {
        String name = safeText(gift.optString("name", "Gift"), 180);
        String preview = safeUrl(gift.optString("preview_url", ""));
        String asset = safeUrl(gift.optString("asset_url", ""));
        String extension = safeText(gift.optString("extension", ""), 24).toLowerCase(Locale.US);
        String visible = preview.isEmpty() && "svga".equals(extension) ? "" : (preview.isEmpty() ? asset : preview);
        String media = visible.isEmpty()
                ? "<span class=\"gift-fallback\">🎁<small>" + ("svga".equals(extension) ? "SVGA" : "Cached gift") + "</small></span>"
                : "<img src=\"" + h(visible) + "\" alt=\"" + h(name) + "\" loading=\"lazy\">";
        return "<button type=\"button\" class=\"gift-card\" data-gift-index=\"" + index
                + "\" data-name=\"" + h(name)
                + "\" data-preview=\"" + h(preview)
                + "\" data-asset=\"" + h(asset)
                + "\" data-ext=\"" + h(extension) + "\">"
                + media
                + "<strong>" + h(name) + "</strong>"
                + "<small>Offline preview</small></button>";
    }

    private static String head() {
        return "<meta charset=\"utf-8\"><meta name=\"viewport\" content=\"width=device-width,initial-scale=1,viewport-fit=cover\">"
                + "<title>Offline Gifts</title>"
                + "<link rel=\"stylesheet\" href=\"https://social-app.example/assets/css/core/friendstar.css\">"
                + "<link rel=\"stylesheet\" href=\"https://social-app.example/assets/css/core/character_themes.css\">"
                + "<link rel=\"stylesheet\" href=\"https://social-app.example/assets/css/core/crayon_shinchan_theme.css\">"
                + "<link rel=\"stylesheet\" href=\"https://social-app.example/assets/css/core/light_theme_accessibility.css\">"
                + "<link rel=\"stylesheet\" href=\"https://social-app.example/assets/css/core/offline_theme_contrast.css\">";
    }

    private static String styles() {
        return "<style>html,body{margin:0;min-height:100%;background:var(--fs-bg,#07101f);color:var(--fs-text,#f7f9ff);font-family:system-ui,-apple-system,Segoe UI,Roboto,sans-serif}*{box-sizing:border-box}.offline-gifts-shell{max-width:1080px;margin:auto;padding:14px 12px 52px}.offline-nav{display:flex;align-items:center;gap:10px;flex-wrap:wrap;padding:10px 12px;border:1px solid var(--fs-line);background:var(--fs-panel);border-radius:14px;position:sticky;top:8px;z-index:5}.offline-nav span{margin-right:auto;color:var(--fs-muted)}.offline-nav a{color:var(--fs-text);text-decoration:none;border:1px solid var(--fs-line);background:var(--fs-panel-2);padding:8px 10px;border-radius:10px}.offline-gifts-head{display:flex;justify-content:space-between;gap:18px;align-items:end;padding:22px 2px 14px}.offline-gifts-head h1{font-size:clamp(30px,6vw,46px);margin:7px 0}.offline-gifts-head p{max-width:720px;color:var(--fs-muted);line-height:1.55}.offline-gifts-head button{border:0;border-radius:11px;padding:10px 12px;background:var(--fs-accent);color:var(--fs-accent-contrast,#fff);font-weight:800}.offline-gifts-head button:disabled{opacity:.55}.offline-pill{display:inline-flex;padding:5px 9px;border-radius:999px;border:1px solid var(--fs-line);background:var(--fs-panel-2);font-size:11px;font-weight:900;text-transform:uppercase}.gift-tabs{display:flex;gap:8px;overflow:auto;padding:4px 0 14px}.gift-tabs button{white-space:nowrap;border:1px solid var(--fs-line);background:var(--fs-panel);color:var(--fs-text);padding:9px 12px;border-radius:999px;text-transform:capitalize}.gift-tabs button.is-active{background:var(--fs-accent);color:var(--fs-accent-contrast,#fff);border-color:var(--fs-accent)}.gift-grid{display:grid;grid-template-columns:repeat(auto-fill,minmax(130px,1fr));gap:11px}.gift-card{min-height:172px;border:1px solid var(--fs-line);border-radius:17px;background:var(--fs-panel);color:var(--fs-text);padding:11px;display:grid;grid-template-rows:1fr auto auto;place-items:center;gap:7px}.gift-card img{width:92px;height:92px;object-fit:contain}.gift-card strong{font-size:13px;text-align:center}.gift-card small{font-size:10px;color:var(--fs-muted)}.gift-fallback{display:grid;place-items:center;align-content:center;gap:3px;width:92px;height:92px;border-radius:18px;background:var(--fs-panel-2);font-size:40px}.gift-fallback small{font-size:9px}.offline-empty,.offline-safety{padding:18px;border:1px solid var(--fs-line);border-radius:18px;background:var(--fs-panel);line-height:1.55}.offline-empty{text-align:center;padding:42px 18px}.offline-empty p{color:var(--fs-muted);max-width:620px;margin:auto}.offline-safety{margin-top:18px;color:var(--fs-muted)}.offline-safety strong{color:var(--fs-text)}.gift-preview{position:fixed;inset:0;z-index:20;display:grid;place-items:center;padding:20px}.gift-preview[hidden]{display:none}.preview-backdrop{position:absolute;inset:0;border:0;background:#000c}.preview-card{position:relative;z-index:1;width:min(460px,92vw);min-height:330px;border:1px solid #ffffff33;border-radius:22px;background:#0b1020;color:#fff;display:grid;place-items:center;align-content:center;gap:12px;padding:30px;text-align:center}.preview-card img{max-width:90%;max-height:240px;object-fit:contain}.preview-card .svga-note{padding:34px 20px;border:1px solid #ffffff44;border-radius:18px}.preview-close{position:absolute;right:12px;top:12px;width:40px;height:40px;border-radius:50%;border:1px solid #ffffff44;background:#111827;color:#fff;font-size:24px}.preview-card small{color:#b7c2d8}@media(max-width:700px){.offline-gifts-head{align-items:flex-start;flex-direction:column}.gift-grid{grid-template-columns:repeat(3,minmax(0,1fr))}.gift-card{min-height:145px;padding:8px}.gift-card img,.gift-fallback{width:72px;height:72px}}@media(max-width:390px){.gift-grid{grid-template-columns:repeat(2,minmax(0,1fr))}}</style>";
    }

    private static String script() {
        return "<script>(function(){var live=document.getElementById('liveGifts');function online(){if(!live)return;live.disabled=false;live.textContent='Open live Gifts';live.onclick=function(){location.replace('https://social-app.example/');};}try{if(window.FriendStarAndroidOffline&&window.FriendStarAndroidOffline.isOnline())online();}catch(e){}window.addEventListener('friendstar:connectivity-changed',function(e){if(e.detail&&e.detail.online)online();});document.querySelectorAll('[data-cat]').forEach(function(b){b.onclick=function(){document.querySelectorAll('[data-cat]').forEach(function(x){x.classList.toggle('is-active',x===b)});document.querySelectorAll('[data-panel]').forEach(function(p){p.hidden=p.getAttribute('data-panel')!==b.getAttribute('data-cat')});};});var modal=document.getElementById('giftPreview'),media=document.getElementById('previewMedia'),name=document.getElementById('previewName'),note=document.getElementById('previewNote');document.querySelectorAll('.gift-card').forEach(function(b){b.onclick=function(){var p=b.getAttribute('data-preview')||'',a=b.getAttribute('data-asset')||'',e=(b.getAttribute('data-ext')||'').toLowerCase(),n=b.getAttribute('data-name')||'Gift';name.textContent=n;if(p){media.innerHTML='<img src=\"'+p.replace(/\"/g,'&quot;')+'\" alt=\"\">';note.textContent='Cached preview only · sending requires internet.';}else if(e!=='svga'&&a){media.innerHTML='<img src=\"'+a.replace(/\"/g,'&quot;')+'\" alt=\"\">';note.textContent='Cached gift asset · sending requires internet.';}else{media.innerHTML='<div class=\"svga-note\">🎁<br><strong>SVGA gift cached</strong></div>';note.textContent='The animation asset can be reused by FriendStar when its SVGA player is active. Sending remains disabled offline.';}modal.hidden=false;};});document.querySelectorAll('[data-close]').forEach(function(b){b.onclick=function(){modal.hidden=true;media.innerHTML='';};});})();</script>";
    }

    private static String safeCategory(String value) {
        String category = safeText(value, 32).toLowerCase(Locale.US);
        if ("vip".equals(category) || "couple".equals(category) || "lucky".equals(category)
                || "celebrity".equals(category) || "hidden".equals(category)) return category;
        return "normal";
    }

    private static String categoryLabel(String category) {
        if ("vip".equals(category)) return "VIP";
        if ("couple".equals(category)) return "Couple";
        if ("lucky".equals(category)) return "Lucky";
        if ("celebrity".equals(category)) return "Celebrity";
        if ("hidden".equals(category)) return "Event";
        return "Normal";
    }

    // Only HTTPS media from the app's own host and its upload folders is kept.
    private static String safeUrl(String value) {
        if (value == null) return "";
        try {
            Uri uri = Uri.parse(value.trim());
            String host = uri.getHost() == null ? "" : uri.getHost().toLowerCase(Locale.US);
            if (!"https".equalsIgnoreCase(uri.getScheme())
                    || !(host.equals("social-app.example") || host.endsWith(".social-app.example"))) return "";
            String path = uri.getPath() == null ? "" : uri.getPath().toLowerCase(Locale.US);
            if (!(path.startsWith("/uploads/gifts/") || path.startsWith("/uploads/perks/")
                    || path.startsWith("/uploads/effects/") || path.startsWith("/uploads/branding/"))) return "";
            return uri.toString();
        } catch (Throwable ignored) {
            return "";
        }
    }

    private static String safeTheme(String raw) {
        String theme = safeText(raw, 80).toLowerCase(Locale.US);
        return theme.matches("[a-z0-9_-]{1,80}") ? theme : "dark";
    }

    private static String safeText(String value, int max) {
        String out = value == null ? "" : value.replace('\u0000', ' ').trim();
        return out.length() <= max ? out : out.substring(0, max);
    }

    private static String h(String value) {
        String out = value == null ? "" : value;
        return out.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
                .replace("\"", "&quot;").replace("'", "&#39;");
    }

    private String readAssetText(String assetName) {
        if (assetName == null || assetName.trim().isEmpty()) return "";
        InputStream input = null;
        BufferedReader reader = null;
        try {
            input = context.getAssets().open(assetName);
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

/*
 * Produces the HTML for the offline Backpack page from cache. If a bundled asset template exists
 * and is not blank, renderBackpackHtml returns it unchanged. Otherwise cachedPayload loads the
 * stored snapshot, keeps it only when its viewer id matches the signed-in account, and passes each
 * item through sanitizeItem. Items are grouped by category into tab buttons and panels with
 * itemMarkup, then wrapped with head, styles and script. The embedded script switches tabs, opens
 * a modal preview and records one preview choice per viewer and category in localStorage.
 */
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

/**
 * Builds the account-scoped offline Backpack / Perks page from cached Backpack
 * metadata and locally cached presentation assets. The only offline action is a
 * local visual preview kept in the page's localStorage.
 */
public final class FriendStarOfflineBackpackContainer {
    /**
     * Absolute address of this page; OFFLINE_BACKPACK_PATH below is the same address without the
     * scheme and host.
     */
    public static final String OFFLINE_BACKPACK_URL = "https://social-app.example/__friendstar_offline/backpack";
    public static final String OFFLINE_BACKPACK_PATH = "/__friendstar_offline/backpack";

    private final Context context;
    private final FriendStarOfflineStore store;

    public FriendStarOfflineBackpackContainer(Context context, FriendStarOfflineStore store) {
        // Keeps the application context, so this object does not hold on to a shorter-lived
        // context such as an Activity.
        this.context = context.getApplicationContext();
        // The store may be null; both uses check for it and then fall back to the "dark" theme and
        // an empty payload.
        this.store = store;
    }

    /**
     * Builds the page by concatenating escaped strings. No template engine is involved, so every
     * dynamic value must pass through h, or through jsQuote inside the script.
     */
    public String renderBackpackHtml() {
        String assetTemplate = readAssetText("offline_pages/backpack.html");
        // A non-blank asset template wins outright, and then the cache, theme and viewer id are
        // never read.
        if (!assetTemplate.trim().isEmpty()) return assetTemplate;
        JSONObject payload = cachedPayload();
        JSONArray items = payload.optJSONArray("items");
        if (items == null) items = new JSONArray();
        String appTheme = store == null ? "dark" : safeTheme(store.appTheme());
        String viewerId = safeText(payload.optString("viewer_user_id", ""), 180);
        // Negative timestamps are clamped to 0, and 0 means the "Last local Backpack sync" line is
        // left out.
        long savedAt = Math.max(0L, payload.optLong("captured_at", 0L));

        // LinkedHashMap keeps categories in the order their first item appears, so tabs follow
        // item order and the first category seen becomes the active tab.
        Map<String, StringBuilder> grouped = new LinkedHashMap<>();
        Map<String, String> labels = new LinkedHashMap<>();
        int rendered = 0;
        // Items are sanitized again here, so only well-formed items are drawn. An empty result
        // means the item was rejected; it is skipped and does not count toward the 800-card cap.
        for (int i = 0; i < items.length() && rendered < 800; i++) {
            JSONObject item = sanitizeItem(items.optJSONObject(i));
            if (item.length() == 0) continue;
            String category = safeCategory(item.optString("category", "gear"));
            // A missing label is derived from the category key, for example "gift_inventory"
            // becomes "gift inventory".
            String categoryLabel = safeText(item.optString("category_label", category.replace('_', ' ')), 120);
            // safeText can return an empty string for a whitespace-only label, so the derived
            // label is applied again.
            if (categoryLabel.isEmpty()) categoryLabel = category.replace('_', ' ');
            StringBuilder section = grouped.get(category);
            if (section == null) {
                section = new StringBuilder();
                grouped.put(category, section);
                // Only the first item of a category sets its label; later items with different
                // labels do not change the tab text.
                labels.put(category, categoryLabel);
            }
            section.append(itemMarkup(item, viewerId));
            rendered++;
        }

        StringBuilder sections = new StringBuilder();
        StringBuilder navigation = new StringBuilder();
        // Only the first category gets the is-active tab class, and only its panel is rendered
        // without the hidden attribute.
        boolean first = true;
        for (Map.Entry<String, StringBuilder> entry : grouped.entrySet()) {
            String category = entry.getKey();
            String label = labels.get(category);
            navigation.append("<button type=\"button\" class=\"")
                    .append(first ? "is-active" : "")
                    .append("\" data-cat=\"").append(h(category)).append("\">")
                    .append(h(label)).append("</button>");
            sections.append("<section class=\"perk-section\" data-panel=\"").append(h(category)).append("\"")
                    .append(first ? "" : " hidden").append("><h2>").append(h(label)).append("</h2>")
                    .append("<div class=\"perk-grid\">").append(entry.getValue()).append("</div></section>");
            first = false;
        }
        // With no rendered cards the page shows an explanatory empty state, and no tab bar is
        // produced.
        String body = rendered == 0
                ? "<section class=\"empty\"><span class=\"pill\">Offline</span><h2>No cached Backpack yet</h2><p>Open Backpack once while online. FriendStar will keep only the owned perk cards that the server actually rendered and the eligible perk/gift assets that successfully enter the APK cache.</p></section>"
                : "<nav class=\"tabs\">" + navigation + "</nav>" + sections;

        // The live-refresh button starts disabled and is enabled only by the script's online()
        // handler. savedAt is printed as a raw number, not a formatted date.
        return "<!doctype html><html lang=\"en\" data-theme=\"" + h(appTheme) + "\" data-account-theme=\"" + h(appTheme) + "\" data-theme-render-access=\"1\"><head>" + head() + styles() + "</head><body><main class=\"shell\">"
                + "<nav class=\"nav\"><b>FriendStar</b><span>Offline Backpack</span><a href=\"https://social-app.example/__friendstar_offline/home\">Offline Home</a><a href=\"https://social-app.example/__friendstar_offline/themes\">App Themes</a></nav>"
                + "<header class=\"head\"><div><span class=\"pill\">Account-scoped cache</span><h1>🎒 Backpack / Perks</h1><p>Owned perk cards and already-downloaded visual assets from your last live Backpack. Prices, balances, purchases, grants, expiry validation and ownership changes remain server-only.</p></div><button id=\"liveBackpack\" type=\"button\" disabled>Waiting for internet…</button></header>"
                + body
                + "<section class=\"safety\"><strong>Offline visual preview only.</strong> “Use as offline preview” changes only this cached page. It does not equip the perk on FriendStar, does not queue an equip request, and is discarded as authority when the live Backpack refreshes.</section>"
                + (savedAt > 0L ? "<small class=\"captured\">Last local Backpack sync: " + h(String.valueOf(savedAt)) + "</small>" : "")
                + "</main><div class=\"preview\" id=\"preview\" hidden><button class=\"shade\" data-close aria-label=\"Close\"></button><section class=\"preview-card\"><button class=\"x\" data-close>×</button><div id=\"previewMedia\"></div><h2 id=\"previewTitle\"></h2><p id=\"previewStatus\"></p><button id=\"previewUse\" type=\"button\">Use as offline preview</button></section></div>"
                + script(viewerId) + "</body></html>";
    }

    /** Returns the cached Backpack snapshot only if it belongs to the signed-in account. */
    private JSONObject cachedPayload() {
        if (store == null) return new JSONObject();
        try {
            // The signed-in account's user_id is the reference, and without one nothing cached is
            // shown.
            String accountJson = store.authenticatedAccountJson();
            if (accountJson == null || accountJson.trim().isEmpty()) return new JSONObject();
            String viewerId = safeText(new JSONObject(accountJson).optString("user_id", ""), 180);
            if (viewerId.isEmpty()) return new JSONObject();
            String envelopeJson = store.snapshotJson("backpack");
            if (envelopeJson == null || envelopeJson.trim().isEmpty()) return new JSONObject();
            JSONObject envelope = new JSONObject(envelopeJson);
            // The snapshot envelope holds the payload as a JSON string. It is parsed a second time
            // and defaults to an empty object.
            JSONObject payload = new JSONObject(envelope.optString("payload", "{}"));
            String cachedViewerId = safeText(payload.optString("viewer_user_id", ""), 180);
            // An empty or different cached viewer id returns an empty payload. This keeps one
            // account's Backpack from appearing under another account on the same device.
            if (!viewerId.equals(cachedViewerId)) return new JSONObject();
            // A fresh object is built with only the known keys, schema 1 and at most 800 sanitized
            // items. Unexpected fields in the stored snapshot are dropped.
            JSONObject safe = new JSONObject();
            safe.put("schema", 1);
            safe.put("viewer_user_id", viewerId);
            safe.put("captured_at", Math.max(0L, payload.optLong("captured_at", 0L)));
            JSONArray input = payload.optJSONArray("items");
            JSONArray output = new JSONArray();
            if (input != null) {
                for (int i = 0; i < input.length() && output.length() < 800; i++) {
                    JSONObject item = sanitizeItem(input.optJSONObject(i));
                    if (item.length() > 0) output.put(item);
                }
            }
            safe.put("items", output);
            return safe;
        } catch (Throwable ignored) {
            // Any parse or store failure falls back to an empty payload, which renders the empty
            // state.
            return new JSONObject();
        }
    }

    /**
     * Normalizes one raw item into a fixed set of keys. An empty object is the rejection signal,
     * returned for null input, missing required fields or any exception.
     */
    private static JSONObject sanitizeItem(JSONObject raw) {
        JSONObject item = new JSONObject();
        if (raw == null) return item;
        try {
            // Any type other than "gift" (case-insensitive) is treated as "gear".
            String type = "gift".equalsIgnoreCase(raw.optString("type", "")) ? "gift" : "gear";
            String id = safeText(raw.optString("id", ""), 220);
            String title = safeText(raw.optString("title", ""), 180);
            String assetUrl = safeAssetUrl(raw.optString("asset_url", ""));
            // Gifts always land in the gift_inventory category, whatever category the raw item
            // claims.
            String category = "gift".equals(type) ? "gift_inventory" : safeCategory(raw.optString("category", "gear"));
            // Items need a non-blank id and title and an asset URL accepted by safeAssetUrl;
            // otherwise they are dropped.
            if (id.isEmpty() || title.isEmpty() || assetUrl.isEmpty() || category.isEmpty()) return new JSONObject();
            item.put("type", type);
            item.put("id", id);
            item.put("category", category);
            item.put("category_label", safeText(raw.optString("category_label", category.replace('_', ' ')), 120));
            item.put("title", title);
            item.put("asset_url", assetUrl);
            item.put("extension", extension(assetUrl));
            // Equip flags are kept only for gear. For example, a gift with equippable true is
            // stored with equippable false, so its card gets no preview button.
            item.put("equippable", "gear".equals(type) && raw.optBoolean("equippable", false));
            item.put("equipped", "gear".equals(type) && raw.optBoolean("equipped", false));
            return item;
        } catch (Throwable ignored) {
            return new JSONObject();
        }
    }

    /**
     * Chooses the card media from the URL's file extension. For "…/uploads/gear/Halo.PNG" the
     * extension is "png", so an img tag is used; svga gets a text placeholder, and mp4 or webm get
     * a muted looping video.
     */
    private static String itemMarkup(JSONObject item, String viewerId) {
        String type = safeText(item.optString("type", "gear"), 20);
        String id = safeText(item.optString("id", ""), 220);
        String category = safeCategory(item.optString("category", "gear"));
        String title = safeText(item.optString("title", "Perk"), 180);
        // Fields are re-sanitized from the item so this method does not rely on its caller having
        // done so.
        String assetUrl = safeAssetUrl(item.optString("asset_url", ""));
        String extension = extension(assetUrl);
        boolean equipped = item.optBoolean("equipped", false);
        boolean equippable = item.optBoolean("equippable", false);
        String media;
        if (isImageExt(extension)) {
            media = "<img src=\"" + h(assetUrl) + "\" alt=\"" + h(title) + "\" loading=\"lazy\">";
        } else if ("svga".equals(extension)) {
            media = "<div class=\"asset-fallback\"><b>✦ SVGA</b><small>Cached animation asset</small></div>";
        } else if ("mp4".equals(extension) || "webm".equals(extension)) {
            media = "<video src=\"" + h(assetUrl) + "\" muted loop playsinline controls></video>";
        } else {
            // Audio files (mp3, m4a, ogg, wav), which safeAssetUrl accepts, end up here and show
            // their uppercase extension as a label.
            media = "<div class=\"asset-fallback\"><b>Perk asset</b><small>" + h(extension.toUpperCase(Locale.US)) + "</small></div>";
        }
        String status = "gift".equals(type) ? "Owned gift" : (equipped ? "Equipped at last sync" : "Owned");
        // The data-* attributes are the only link to the script: data-cat and data-id key the
        // localStorage preview, data-equippable gates the preview buttons, and data-asset and
        // data-ext drive the modal.
        return "<article class=\"perk-card" + (equipped ? " is-equipped" : "") + "\" data-type=\"" + h(type) + "\" data-id=\"" + h(id) + "\" data-cat=\"" + h(category) + "\" data-title=\"" + h(title) + "\" data-asset=\"" + h(assetUrl) + "\" data-ext=\"" + h(extension) + "\" data-equippable=\"" + (equippable ? "1" : "0") + "\">"
                + "<button type=\"button\" class=\"asset\" data-open>" + media + "</button><div class=\"copy\"><strong>" + h(title) + "</strong><small>" + h(status) + "</small>"
                + (equippable ? "<button type=\"button\" class=\"local-use\" data-use>" + (equipped ? "Preview equipped" : "Use as offline preview") + "</button>" : "")
                + "</div></article>";
    }

    /**
     * The styles below rely on --fs-* custom properties and give literal fallbacks only for
     * background, text and accent-contrast colours.
     */
    private static String head() {
        return "<meta charset=\"utf-8\"><meta name=\"viewport\" content=\"width=device-width,initial-scale=1,viewport-fit=cover\"><title>Offline Backpack</title><link rel=\"stylesheet\" href=\"https://social-app.example/assets/css/core/friendstar.css\"><link rel=\"stylesheet\" href=\"https://social-app.example/assets/css/core/character_themes.css\"><link rel=\"stylesheet\" href=\"https://social-app.example/assets/css/core/light_theme_accessibility.css\"><link rel=\"stylesheet\" href=\"https://social-app.example/assets/css/core/offline_theme_contrast.css\">";
    }

    /**
     * The .preview[hidden] rule is needed because .preview sets display:grid, which would
     * otherwise keep the hidden modal visible.
     */
    private static String styles() {
        return "<style>html,body{margin:0;min-height:100%;background:var(--fs-bg,#070b14);color:var(--fs-text,#f6f8ff);font-family:system-ui,-apple-system,Segoe UI,Roboto,sans-serif}*{box-sizing:border-box}.shell{width:min(1080px,100%);margin:auto;padding:14px 12px 48px}.nav{display:flex;align-items:center;gap:10px;flex-wrap:wrap;padding:10px 12px;border:1px solid var(--fs-line);background:var(--fs-panel);border-radius:14px;position:sticky;top:8px;z-index:5}.nav span{margin-right:auto;color:var(--fs-muted)}.nav a{color:var(--fs-text);text-decoration:none;border:1px solid var(--fs-line);background:var(--fs-panel-2);padding:8px 10px;border-radius:10px}.head{display:flex;justify-content:space-between;align-items:end;gap:18px;padding:22px 2px 14px}.head h1{font-size:clamp(30px,6vw,46px);margin:7px 0}.head p{max-width:760px;color:var(--fs-muted);line-height:1.55}.head button,.local-use,#previewUse{border:0;border-radius:11px;padding:10px 12px;background:var(--fs-accent);color:var(--fs-accent-contrast,#fff);font-weight:800}.head button:disabled{opacity:.55}.pill{display:inline-flex;padding:5px 9px;border-radius:999px;border:1px solid var(--fs-line);background:var(--fs-panel-2);font-size:11px;font-weight:900;text-transform:uppercase}.tabs{display:flex;gap:8px;overflow:auto;padding:4px 0 14px}.tabs button{white-space:nowrap;border:1px solid var(--fs-line);background:var(--fs-panel);color:var(--fs-text);padding:9px 12px;border-radius:999px;text-transform:capitalize}.tabs button.is-active{background:var(--fs-accent);color:var(--fs-accent-contrast,#fff)}.perk-section h2{margin:10px 0}.perk-grid{display:grid;grid-template-columns:repeat(auto-fill,minmax(190px,1fr));gap:12px}.perk-card{overflow:hidden;border:1px solid var(--fs-line);background:var(--fs-panel);border-radius:16px}.perk-card.is-equipped{box-shadow:inset 0 0 0 2px var(--fs-accent)}.asset{width:100%;border:0;padding:0;background:var(--fs-panel-2);aspect-ratio:1.55/1;display:grid;place-items:center;overflow:hidden;color:var(--fs-text)}.asset img,.asset video{width:100%;height:100%;object-fit:contain}.asset-fallback{display:grid;gap:5px;place-items:center;color:var(--fs-accent)}.asset-fallback small{color:var(--fs-muted)}.copy{display:grid;gap:7px;padding:11px}.copy small{color:var(--fs-muted)}.local-use{font-size:12px;padding:8px}.perk-card.is-local-preview{outline:3px solid var(--fs-accent);outline-offset:-3px}.safety,.empty{margin-top:16px;padding:15px;border:1px solid var(--fs-line);border-radius:14px;background:var(--fs-panel);line-height:1.5}.captured{display:block;color:var(--fs-muted);margin-top:10px}.preview{position:fixed;inset:0;z-index:40;display:grid;place-items:center;padding:20px}.preview[hidden]{display:none}.shade{position:absolute;inset:0;border:0;background:#000b}.preview-card{position:relative;z-index:1;width:min(480px,100%);max-height:88vh;overflow:auto;padding:18px;border:1px solid var(--fs-line);border-radius:18px;background:var(--fs-panel);box-shadow:0 30px 90px #0008}.x{position:absolute;right:10px;top:10px;width:38px;height:38px;border-radius:50%;border:1px solid var(--fs-line);background:var(--fs-panel-2);color:var(--fs-text);font-size:24px}.preview-card #previewMedia{min-height:220px;display:grid;place-items:center;background:var(--fs-panel-2);border-radius:14px;overflow:hidden}.preview-card #previewMedia img,.preview-card #previewMedia video{max-width:100%;max-height:420px;object-fit:contain}.preview-card p{color:var(--fs-muted)}@media(max-width:620px){.head{align-items:start;flex-direction:column}.perk-grid{grid-template-columns:1fr 1fr}}@media(max-width:430px){.perk-grid{grid-template-columns:1fr}}</style>";
    }

    /**
     * Client behaviour, in order: tab switching, applying stored previews, per-card preview
     * buttons, the modal, and the connectivity-driven live button. Every localStorage call is
     * wrapped in try/catch, so storage errors leave the page working without stored previews.
     */
    private static String script(String viewerId) {
        // The storage key is "fs_offline_backpack_preview_" plus viewer plus category, so each
        // account keeps at most one previewed item per category. apply() outlines the card whose
        // id matches the stored value. The live button is enabled when a
        // friendstar:connectivity-changed event reports online, or when
        // window.FriendStarAndroidOffline.isOnline() returns true at load.
        return "<script>(function(){var viewer=" + jsQuote(safeText(viewerId, 180)) + ";var tabs=[].slice.call(document.querySelectorAll('.tabs [data-cat]')),panels=[].slice.call(document.querySelectorAll('[data-panel]'));tabs.forEach(function(b){b.onclick=function(){tabs.forEach(function(x){x.classList.toggle('is-active',x===b)});panels.forEach(function(p){p.hidden=p.getAttribute('data-panel')!==b.getAttribute('data-cat')})}});function key(cat){return 'fs_offline_backpack_preview_'+viewer+'_'+cat;}function apply(){document.querySelectorAll('.perk-card').forEach(function(c){var cat=c.dataset.cat||'',id='';try{id=localStorage.getItem(key(cat))||''}catch(e){}c.classList.toggle('is-local-preview',!!id&&id===(c.dataset.id||''));});}document.querySelectorAll('[data-use]').forEach(function(b){b.onclick=function(e){e.stopPropagation();var c=b.closest('.perk-card');if(!c||c.dataset.equippable!=='1')return;try{localStorage.setItem(key(c.dataset.cat||''),c.dataset.id||'')}catch(_e){}apply();}});apply();var modal=document.getElementById('preview'),media=document.getElementById('previewMedia'),title=document.getElementById('previewTitle'),status=document.getElementById('previewStatus'),use=document.getElementById('previewUse'),current=null;function open(c){current=c;title.textContent=c.dataset.title||'Perk';status.textContent=c.dataset.equippable==='1'?'Offline visual preview only — live equip remains server-authoritative.':'Cached asset preview.';var u=c.dataset.asset||'',x=(c.dataset.ext||'').toLowerCase();media.innerHTML='';if(/^(png|apng|webp|gif|jpg|jpeg|avif)$/.test(x)){var i=document.createElement('img');i.src=u;media.appendChild(i)}else if(/^(mp4|webm)$/.test(x)){var v=document.createElement('video');v.src=u;v.controls=true;v.loop=true;v.muted=true;v.playsInline=true;media.appendChild(v)}else{var d=document.createElement('div');d.className='asset-fallback';d.innerHTML='<b>'+(x==='svga'?'✦ SVGA':'Perk asset')+'</b><small>Asset is cached for FriendStar use.</small>';media.appendChild(d)}use.hidden=c.dataset.equippable!=='1';modal.hidden=false;}document.querySelectorAll('[data-open]').forEach(function(b){b.onclick=function(){open(b.closest('.perk-card'))}});document.querySelectorAll('[data-close]').forEach(function(b){b.onclick=function(){modal.hidden=true;current=null}});use.onclick=function(){if(!current)return;try{localStorage.setItem(key(current.dataset.cat||''),current.dataset.id||'')}catch(e){}apply();modal.hidden=true};var live=document.getElementById('liveBackpack');function online(){live.disabled=false;live.textContent='Refresh live Backpack';live.onclick=function(){location.replace('https://social-app.example/backpack.php');};}window.addEventListener('friendstar:connectivity-changed',function(e){if(e.detail&&e.detail.online)online();});try{if(window.FriendStarAndroidOffline&&window.FriendStarAndroidOffline.isOnline())online();}catch(e){}})();</script>";
    }

    /**
     * Returns the trimmed URL unchanged, case included, or "" if any check fails. The scheme must
     * be https, the host must match as described below, the path must fall under one of the listed
     * upload folders, and the extension must be on the media whitelist.
     */
    private static String safeAssetUrl(String raw) {
        String value = raw == null ? "" : raw.trim();
        if (value.isEmpty()) return "";
        try {
            Uri uri = Uri.parse(value);
            if (!"https".equalsIgnoreCase(uri.getScheme())) return "";
            String host = uri.getHost();
            // The host must be exactly social-app.example or end in ".social-app.example". For example,
            // cdn.social-app.example passes, but notsocial-app.example fails because the leading dot is part of
            // the suffix.
            if (host == null || !(host.equalsIgnoreCase("social-app.example") || host.toLowerCase(Locale.US).endsWith(".social-app.example"))) return "";
            // The path is lowercased only for the prefix test, so "/Uploads/Gear/x.png" passes
            // while the returned URL keeps its original case.
            String path = uri.getPath() == null ? "" : uri.getPath().toLowerCase(Locale.US);
            if (!path.startsWith("/uploads/gear/") && !path.startsWith("/uploads/gifts/") && !path.startsWith("/uploads/entrances/") && !path.startsWith("/uploads/perks/") && !path.startsWith("/uploads/effects/") && !path.startsWith("/uploads/branding/") && !path.startsWith("/uploads/emojis/")) return "";
            // The extension is taken from the path, so a query string such as "?v=2" does not
            // affect it.
            String extension = extension(value);
            if (!isImageExt(extension) && !"svga".equals(extension) && !"mp3".equals(extension) && !"m4a".equals(extension) && !"ogg".equals(extension) && !"wav".equals(extension) && !"mp4".equals(extension) && !"webm".equals(extension)) return "";
            return value;
        } catch (Throwable ignored) {
            return "";
        }
    }

    private static String extension(String url) {
        String raw = url == null ? "" : url;
        try {
            String path = Uri.parse(raw).getPath();
            if (path == null) return "";
            int dot = path.lastIndexOf('.');
            return dot >= 0 && dot + 1 < path.length() ? safeText(path.substring(dot + 1), 16).toLowerCase(Locale.US) : "";
        } catch (Throwable ignored) {
            return "";
        }
    }

    /**
     * Image extensions that render as an img tag; the script's modal test uses the same seven.
     */
    private static boolean isImageExt(String ext) {
        return "png".equals(ext) || "apng".equals(ext) || "webp".equals(ext) || "gif".equals(ext) || "jpg".equals(ext) || "jpeg".equals(ext) || "avif".equals(ext);
    }

    /**
     * Lowercases the value and turns hyphens into underscores, falling back to "gear". For
     * example, "Chat-Frames" becomes "chat_frames", but "chat frames" contains a space and becomes
     * "gear".
     */
    private static String safeCategory(String raw) {
        String value = safeText(raw, 80).toLowerCase(Locale.US).replace('-', '_');
        return value.matches("[a-z0-9_]{1,80}") ? value : "gear";
    }

    /**
     * Like safeCategory but keeps hyphens, so a value such as "neon-night" passes. Anything else
     * falls back to "dark".
     */
    private static String safeTheme(String raw) {
        String value = safeText(raw, 80).toLowerCase(Locale.US);
        return value.matches("[a-z0-9_-]{1,80}") ? value : "dark";
    }

    /**
     * Replaces NUL with a space, collapses each whitespace run to one space, trims, then truncates
     * to maxLength UTF-16 units. For example, "  a\n\tb  " becomes "a b".
     */
    private static String safeText(String raw, int maxLength) {
        if (raw == null) return "";
        String value = raw.replace('\0', ' ').replaceAll("\\s+", " ").trim();
        return value.length() > maxLength ? value.substring(0, maxLength) : value;
    }

    private static String h(String raw) {
        // The ampersand is replaced first; doing it later would turn the "&lt;" just produced into
        // "&amp;lt;".
        return raw == null ? "" : raw.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;").replace("'", "&#39;");
    }

    /** Quotes a value as a single-quoted JavaScript string literal safe to embed in a script block. */
    private static String jsQuote(String raw) {
        String value = raw == null ? "" : raw;
        // Capacity covers the plain case of the value plus two quotes; escapes only grow the
        // builder.
        StringBuilder out = new StringBuilder(value.length() + 2);
        out.append('\'');
        for (int i = 0; i < value.length(); i++) {
            char ch = value.charAt(i);
            // Backslash and single quote get a backslash so the value cannot end the literal
            // early.
            if (ch == '\\' || ch == '\'') {
                out.append('\\').append(ch);
            } else if (ch == '\n') {
                out.append("\\n");
            } else if (ch == '\r') {
                out.append("\\r");
            } else if (ch == '\t') {
                out.append("\\t");
            } else if (ch < 0x20 || ch == '<' || ch == '\u2028' || ch == '\u2029') {
                out.append(String.format(Locale.US, "\\u%04x", (int) ch));
            } else {
                out.append(ch);
            }
        }
        out.append('\'');
        return out.toString();
    }

    /**
     * Any failure, including a missing asset, returns "", which makes renderBackpackHtml build the
     * page from cache instead. Lines are rejoined with "\n", so CRLF endings are normalized and a
     * trailing newline is always added.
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
            // The reader is closed first, and the stream is closed separately in case the reader
            // was never created; each close error is ignored so the other still runs.
            try { if (reader != null) reader.close(); } catch (Throwable ignored) {}
            try { if (input != null) input.close(); } catch (Throwable ignored) {}
        }
    }
}

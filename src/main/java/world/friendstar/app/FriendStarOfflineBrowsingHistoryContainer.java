package world.friendstar.app;

import android.content.Context;
import android.net.Uri;
import android.webkit.MimeTypeMap;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.security.MessageDigest;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public final class FriendStarOfflineBrowsingHistoryContainer {
  public static final String OFFLINE_BROWSING_HISTORY_URL = "https://social-app.example/__friendstar_offline/browsing-history";
  public static final String OFFLINE_BROWSING_HISTORY_PATH = "/__friendstar_offline/browsing-history";
  private final Context context;
  private final FriendStarOfflineStore store;

  public FriendStarOfflineBrowsingHistoryContainer(Context context, FriendStarOfflineStore store) {
    this.context = context == null ? null : context.getApplicationContext();
    this.store = store;
  }

  public String renderBrowsingHistoryHtml() {
    final String bundled = readAssetText("offline_pages/browsing_history.html");
    if (!bundled.trim().isEmpty()) return bundled;
    final String accountId = accountId();
    final String accountName = accountName();
    final JSONArray history = history(accountId);
    final JSONArray media = media(accountId);
    final String theme = store == null ? "dark" : safeTheme(store.appTheme());

    final StringBuilder historyRows = new StringBuilder();
    int historyCount = 0;
    for (int i = 0; i < history.length() && historyCount < 300; i++) {
      final JSONObject row = history.optJSONObject(i);
      if (row == null) continue;
      final String url = safePageUrl(row.optString("url", ""));
      if (url.isEmpty()) continue;
      historyCount++;
      final String title = safeText(row.optString("title", ""), 300);
      final String route = safeText(row.optString("route_key", "unknown"), 80);
      final long lastSeen = Math.max(0L, row.optLong("last_seen", 0L));
      final long visits = Math.max(1L, row.optLong("visit_count", 1L));
      historyRows.append("<a class=\"history-row\" href=\"").append(h(url)).append("\">")
        .append("<span class=\"route\">").append(h(routeLabel(route))).append("</span>")
        .append("<strong>").append(h(title.isEmpty() ? pageLabel(url) : title)).append("</strong>")
        .append("<small>").append(visits).append(" visit").append(visits == 1 ? "" : "s")
        .append(lastSeen > 0 ? " · last seen " + h(String.valueOf(lastSeen)) : "").append("</small>")
        .append("</a>");
    }
    if (historyCount == 0) {
      historyRows.append("<div class=\"empty\"><strong>No account-scoped browsing history yet.</strong><p>Browse FriendStar online while signed in. FriendStar records only pages actually opened by this verified account.</p></div>");
    }

    final StringBuilder mediaCards = new StringBuilder();
    int mediaCount = 0;
    int cachedMedia = 0;
    for (int i = 0; i < media.length() && mediaCount < 500; i++) {
      final JSONObject row = media.optJSONObject(i);
      if (row == null) continue;
      final String url = safeMediaUrl(row.optString("url", ""));
      if (url.isEmpty()) continue;
      mediaCount++;
      final String type = safeText(row.optString("media_type", "media"), 40).toLowerCase(Locale.US);
      final String title = safeText(row.optString("title", ""), 300);
      final String route = safeText(row.optString("route_key", "unknown"), 80);
      final String pageUrl = safePageUrl(row.optString("page_url", ""));
      final boolean cached = isCached(url, type);
      if (cached) cachedMedia++;
      mediaCards.append("<article class=\"media-card ").append(cached ? "cached" : "missing").append("\">")
        .append("<div class=\"media-preview\">");
      if (cached && isVideo(url, type)) {
        mediaCards.append("<video controls playsinline preload=\"metadata\" src=\"").append(h(url)).append("\"></video>");
      } else if (cached && isImage(url, type)) {
        mediaCards.append("<img loading=\"lazy\" src=\"").append(h(url)).append("\" alt=\"Cached FriendStar media\">");
      } else {
        mediaCards.append("<div class=\"placeholder\">").append(cached ? "Cached media" : "Metadata only").append("</div>");
      }
      mediaCards.append("</div><div class=\"media-copy\"><span class=\"state\">")
        .append(cached ? "Available offline" : "Not fully cached").append("</span>")
        .append("<strong>").append(h(title.isEmpty() ? routeLabel(route) : title)).append("</strong>")
        .append("<small>").append(h(routeLabel(route))).append(" · ").append(h(type)).append("</small>");
      if (!pageUrl.isEmpty()) mediaCards.append("<a href=\"").append(h(pageUrl)).append("\">Open source page</a>");
      mediaCards.append("</div></article>");
    }
    if (mediaCount == 0) {
      mediaCards.append("<div class=\"empty\"><strong>No persistent media-vault entries yet.</strong><p>Images become eligible after they load on a browsed FriendStar page. Videos enter the vault after actual playback starts. Live calls, live streams and screen shares are excluded.</p></div>");
    }

    return "<!doctype html><html lang=\"en\" data-theme=\"" + h(theme) + "\" data-account-theme=\"" + h(theme) + "\" data-theme-render-access=\"1\"><head>"
      + meta()
      + styles()
      + "</head><body><main class=\"shell\"><nav>"
      + "<b>FriendStar</b><span>Offline History & Media Vault</span>"
      + "<a href=\"https://social-app.example/__friendstar_offline/home\">Offline Home</a>"
      + "<a href=\"https://social-app.example/__friendstar_offline/themes\">Themes</a>"
      + "</nav>"
      + "<header><div><span class=\"pill\">Account-scoped</span><h1>Browsing History & Media Vault</h1>"
      + "<p>Pages and media previously browsed by " + h(accountName.isEmpty() ? "this FriendStar account" : accountName) + ". Cached content is local history—not live server state.</p></div>"
      + "<button id=\"live\" disabled>Waiting for internet…</button></header>"
      + "<section class=\"notice\"><strong>Offline privacy boundary:</strong> private post/story/profile media is served only when this verified account has a matching vault entry. Likes, views, comments, shares, balances and other server counters are never replayed as current values.</section>"
      + "<section class=\"stats\"><div><strong>" + historyCount + "</strong><span>recent pages</span></div><div><strong>" + mediaCount + "</strong><span>media entries</span></div><div><strong>" + cachedMedia + "</strong><span>available now</span></div></section>"
      + "<section class=\"panel\"><div class=\"panel-head\"><div><span class=\"pill\">History</span><h2>Pages already browsed</h2></div></div><div class=\"history-list\">" + historyRows + "</div></section>"
      + "<section class=\"panel\"><div class=\"panel-head\"><div><span class=\"pill\">Persistent vault</span><h2>Media already seen / played</h2></div><p>Vault files remain subject to device storage limits and cache integrity checks.</p></div><div class=\"media-grid\">" + mediaCards + "</div></section>"
      + "</main>"
      + script()
      + "</body></html>";
  }

  private JSONArray history(String accountId) {
    try { return store == null || accountId.isEmpty() ? new JSONArray() : new JSONArray(store.browsingHistoryJson(accountId, 300)); }
    catch (Throwable ignored) { return new JSONArray(); }
  }
  private JSONArray media(String accountId) {
    try { return store == null || accountId.isEmpty() ? new JSONArray() : new JSONArray(store.mediaVaultJson(accountId, 500)); }
    catch (Throwable ignored) { return new JSONArray(); }
  }
  private String accountId() {
    try { return store == null ? "" : safeId(new JSONObject(store.authenticatedAccountJson()).optString("user_id", "")); }
    catch (Throwable ignored) { return ""; }
  }
  private String accountName() {
    try { return store == null ? "" : safeText(new JSONObject(store.authenticatedAccountJson()).optString("display_name", ""), 180); }
    catch (Throwable ignored) { return ""; }
  }
  private boolean isCached(String url, String type) {
    if (context == null || url.isEmpty()) return false;
    try {
      if (isVideo(url, type)) {
        File file = new File(new File(context.getFilesDir(), "friendstar_media_cache"), sha256(url) + extension(url, ".media"));
        return file.isFile() && file.length() >= 1024L;
      }
      canonicalVisualUrl(url);
      File file = new File(new File(context.getFilesDir(), "friendstar_media_cache"), sha256(url) + extension(url, ".media"));
      return file.isFile() && file.length() >= 16L;
    } catch (Throwable ignored) { return false; }
  }


  private static String canonicalVisualUrl(String raw) {
    try {
      final Uri uri = Uri.parse(raw);
      return new Uri.Builder().scheme("https").authority(uri.getAuthority()).path(uri.getPath()).build().toString();
    } catch (Throwable ignored) { return raw == null ? "" : raw; }
  }
  private static String sha256(String value) {
    try {
      final MessageDigest digest = MessageDigest.getInstance("SHA-256");
      final byte[] bytes = digest.digest((value == null ? "" : value).getBytes("UTF-8"));
      final StringBuilder out = new StringBuilder(bytes.length * 2);
      for (byte b : bytes) out.append(String.format(Locale.US, "%02x", b & 0xff));
      return out.toString();
    } catch (Throwable ignored) { return Integer.toHexString((value == null ? "" : value).hashCode()); }
  }
  private static String extension(String raw, String fallback) {
    try {
      String ext = MimeTypeMap.getFileExtensionFromUrl(Uri.parse(raw).getPath() == null ? "" : Uri.parse(raw).getPath());
      return ext == null || ext.trim().isEmpty() ? fallback : "." + ext.toLowerCase(Locale.US);
    } catch (Throwable ignored) { return fallback; }
  }
  private static boolean isVideo(String url, String type) { String p = path(url); return "video".equals(type) || p.matches(".*\\.(mp4|m4v|webm|mov|ogv|ogg)$"); }
  private static boolean isImage(String url, String type) { String p = path(url); return "image".equals(type) || p.matches(".*\\.(png|apng|webp|gif|jpg|jpeg|avif)$"); }
  private static String path(String url) { try { return Uri.parse(url).getPath() == null ? "" : Uri.parse(url).getPath().toLowerCase(Locale.US); } catch (Throwable ignored) { return ""; } }
  private static String safePageUrl(String raw) {
    if (raw == null) return "";
    try {
      Uri uri = Uri.parse(raw.trim());
      String host = uri.getHost() == null ? "" : uri.getHost().toLowerCase(Locale.US);
      if (!"https".equalsIgnoreCase(uri.getScheme()) || !(host.equals("social-app.example") || host.endsWith(".social-app.example"))) return "";
      if (uri.getPath() != null && uri.getPath().startsWith("/__friendstar_offline/")) return "";
      return uri.toString();
    } catch (Throwable ignored) { return ""; }
  }
  private static String safeMediaUrl(String raw) {
    final String pageUrl = safePageUrl(raw);
    if (pageUrl.isEmpty()) return "";
    try {
      String path = Uri.parse(pageUrl).getPath();
      path = path == null ? "" : path.toLowerCase(Locale.US);
      if (!path.startsWith("/uploads/")
        || path.contains("/live/")
        || path.contains("/calls/")
        || path.contains("/screenshare/")) return "";
      return path.matches(".*\\.(png|apng|webp|gif|jpg|jpeg|avif|mp4|m4v|webm|mov|ogv|ogg|mp3|m4a|wav)$") ? pageUrl : "";
    } catch (Throwable ignored) { return ""; }
  }
  private static String routeLabel(String route) {
    String r = safeText(route, 80).replace('_', ' ').trim();
    if (r.isEmpty() || "unknown".equals(r)) return "FriendStar";
    String[] parts = r.split(" "); StringBuilder out = new StringBuilder();
    for (String p : parts) if (!p.isEmpty()) { if (out.length() > 0) out.append(' '); out.append(Character.toUpperCase(p.charAt(0))).append(p.substring(1)); }
    return out.toString();
  }
  private static String pageLabel(String url) {
    try { String p = Uri.parse(url).getPath(); if (p == null || p.isEmpty() || "/".equals(p)) return "FriendStar Newsfeed"; String s = p.substring(p.lastIndexOf('/') + 1); return s.isEmpty() ? "FriendStar" : s; }
    catch (Throwable ignored) { return "FriendStar"; }
  }
  private static String meta() { return "<meta charset=\"utf-8\"><meta name=\"viewport\" content=\"width=device-width,initial-scale=1,viewport-fit=cover\"><title>Offline Browsing History & Media Vault</title><link rel=\"stylesheet\" href=\"https://social-app.example/assets/css/core/friendstar.css\"><link rel=\"stylesheet\" href=\"https://social-app.example/assets/css/core/character_themes.css\"><link rel=\"stylesheet\" href=\"https://social-app.example/assets/css/core/crayon_shinchan_theme.css\"><link rel=\"stylesheet\" href=\"https://social-app.example/assets/css/core/light_theme_accessibility.css\"><link rel=\"stylesheet\" href=\"https://social-app.example/assets/css/core/offline_theme_contrast.css\">"; }
  private static String styles() { return "<style>html,body{margin:0;min-height:100%;background:var(--fs-bg,#07101f);color:var(--fs-text,#f7f9ff);font-family:system-ui,-apple-system,Segoe UI,Roboto,sans-serif}*{box-sizing:border-box}.shell{max-width:1040px;margin:auto;padding:14px 12px 56px}nav{display:flex;gap:10px;align-items:center;flex-wrap:wrap;position:sticky;top:8px;z-index:5;padding:10px 12px;border:1px solid var(--fs-line);background:var(--fs-panel);border-radius:14px}nav span{margin-right:auto;color:var(--fs-muted)}nav a,.history-row,.media-copy a{color:var(--fs-text);text-decoration:none}nav a{padding:8px 10px;border:1px solid var(--fs-line);border-radius:10px;background:var(--fs-panel-2)}header{display:flex;gap:18px;justify-content:space-between;align-items:end;padding:25px 2px 15px}header h1{font-size:clamp(32px,6vw,48px);margin:7px 0}header p,.panel-head p,.empty p{color:var(--fs-muted);line-height:1.55}header button{border:0;border-radius:11px;padding:11px 14px;background:var(--fs-accent);color:var(--fs-accent-contrast,#fff);font-weight:800}header button:disabled{opacity:.55}.pill,.state{display:inline-flex;padding:5px 9px;border:1px solid var(--fs-line);border-radius:999px;background:var(--fs-panel-2);font-size:11px;font-weight:900}.notice,.panel{border:1px solid var(--fs-line);background:var(--fs-panel);border-radius:18px;padding:16px;margin:12px 0}.notice{line-height:1.55}.stats{display:grid;grid-template-columns:repeat(3,1fr);gap:10px;margin:12px 0}.stats div{border:1px solid var(--fs-line);background:var(--fs-panel);border-radius:16px;padding:15px}.stats strong{display:block;font-size:28px}.stats span{color:var(--fs-muted);font-size:12px}.panel-head{display:flex;justify-content:space-between;gap:14px;align-items:end;margin-bottom:12px}.panel-head h2{margin:7px 0 0}.history-list{display:grid;gap:8px}.history-row{display:grid;grid-template-columns:130px 1fr auto;gap:12px;align-items:center;border:1px solid var(--fs-line);background:var(--fs-panel-2);padding:12px;border-radius:13px}.history-row .route{font-size:11px;font-weight:900;color:var(--fs-accent)}.history-row small{color:var(--fs-muted);text-align:right}.media-grid{display:grid;grid-template-columns:repeat(auto-fill,minmax(230px,1fr));gap:12px}.media-card{overflow:hidden;border:1px solid var(--fs-line);background:var(--fs-panel-2);border-radius:15px}.media-preview{height:160px;background:#05080e;display:grid;place-items:center}.media-preview img,.media-preview video{width:100%;height:100%;object-fit:cover;background:#000}.placeholder{color:var(--fs-muted);font-weight:800}.media-copy{padding:12px;display:grid;gap:7px}.media-copy small{color:var(--fs-muted)}.media-copy a{color:var(--fs-accent);font-size:13px}.missing{opacity:.78}.empty{padding:20px;border:1px dashed var(--fs-line);border-radius:13px}.empty p{margin-bottom:0}@media(max-width:720px){header,.panel-head{display:block}header button{width:100%;margin-top:10px}.stats{grid-template-columns:1fr}.history-row{grid-template-columns:1fr;gap:4px}.history-row small{text-align:left}}</style>"; }
  private static String script() { return "<script>(function(){var b=document.getElementById('live');function on(){if(!b)return;b.disabled=false;b.textContent='Return to live FriendStar';b.onclick=function(){location.replace('https://social-app.example/');};}window.addEventListener('friendstar:connectivity-changed',function(e){if(e.detail&&e.detail.online)on();});try{if(window.FriendStarAndroidOffline&&window.FriendStarAndroidOffline.isOnline())on();}catch(e){}})();</script>"; }
  private static String safeId(String raw) { String s = raw == null ? "" : raw.trim(); return s.matches("[A-Za-z0-9_-]{1,160}") ? s : ""; }
  private static String safeText(String raw, int max) { String s = raw == null ? "" : raw.replace('\u0000', ' ').trim(); return s.length() <= max ? s : s.substring(0, max); }
  private static String safeTheme(String raw) { String s = safeText(raw, 80).toLowerCase(Locale.US); return s.matches("[a-z0-9_-]{1,80}") ? s : "dark"; }
  private static String h(String s) { if (s == null) return ""; return s.replace("&","&amp;").replace("<","&lt;").replace(">","&gt;").replace("\"","&quot;").replace("'","&#39;"); }
  private String readAssetText(String assetPath) {
    if (context == null || assetPath == null || assetPath.trim().isEmpty()) return "";
    InputStream input = null;
    BufferedReader reader = null;
    try {
      input = context.getAssets().open(assetPath);
      reader = new BufferedReader(new InputStreamReader(input, "UTF-8"));
      final StringBuilder text = new StringBuilder();
      String line;
      while ((line = reader.readLine()) != null) text.append(line).append('\n');
      return text.toString();
    } catch (Throwable ignored) {
      return "";
    } finally {
      if (reader != null) try { reader.close(); } catch (Throwable ignored) {}
      if (input != null) try { input.close(); } catch (Throwable ignored) {}
    }
  }
}

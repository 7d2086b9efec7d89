package world.friendstar.app;

import android.content.Context;
import android.net.Uri;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;

import org.json.JSONArray;
import org.json.JSONObject;

public final class FriendStarOfflinePhotosContainer {
  public static final String OFFLINE_PHOTOS_PATH = "/__friendstar_offline/photos";
  public static final String OFFLINE_PHOTOS_URL = "https://social-app.example/__friendstar_offline/photos";

  private final Context context;
  private final FriendStarOfflineStore store;

  public FriendStarOfflinePhotosContainer(Context context, FriendStarOfflineStore store) {
    this.context = context.getApplicationContext();
    this.store = store;
  }

  public String renderPhotosHtml(String requestedUrl) {
    String bundled = readAssetText("offline_pages/photos.html");
    if (bundled.trim().length() != 0) return bundled;
    JSONObject payload = cachedPayload();
    JSONObject selected = selectProfile(payload, requestedUrl);
    String theme = store == null ? "dark" : safeTheme(store.appTheme());
    String userId = safeText(selected.optString("user_id", ""), 180);
    String name = safeText(selected.optString("display_name", "FriendStar User"), 180);
    String handle = safeText(selected.optString("handle", ""), 180);
    String avatar = safeUrl(selected.optString("avatar_url", ""));
    long capturedAt = Math.max(0L, selected.optLong("captured_at", payload.optLong("captured_at", 0L)));
    JSONArray photos = selected.optJSONArray("photos");
    StringBuilder grid = new StringBuilder();
    JSONArray viewerPhotos = new JSONArray();
    if (photos != null) {
      for (int i = 0; i < photos.length(); i++) {
        JSONObject photo = sanitizePhoto(photos.optJSONObject(i));
        if (photo.length() == 0) continue;
        int viewerIndex = viewerPhotos.length();
        viewerPhotos.put(photo);
        grid.append(photoMarkup(photo, viewerIndex));
      }
    }
    if (grid.length() == 0) {
      grid.append("<section class=\"offline-empty\"><span class=\"offline-pill\">Offline</span><h2>No viewed photos cached yet</h2><p>Open this profile's Photos tab while online and let the images load. FriendStar will keep the photos this device actually viewed in its persistent image cache for offline browsing.</p></section>");
    }
    String profileUrl = userId.isEmpty() ? "https://social-app.example/profile.php" : "https://social-app.example/profile.php?user=" + h(Uri.encode(userId));
    String liveUrl = profileUrl + (profileUrl.indexOf('?') >= 0 ? "&amp;" : "?") + "tab=photos";
    String identity = "<div class=\"offline-owner\">" + (avatar.isEmpty() ? "<span class=\"offline-avatar fallback\">" + h(initial(name)) + "</span>" : "<img class=\"offline-avatar\" src=\"" + h(avatar) + "\" alt=\"\">") + "<div><strong>" + h(name) + "</strong>" + (handle.isEmpty() ? "" : "<small>" + h(handle) + "</small>") + "</div></div>";
    return "<!doctype html><html lang=\"en\" data-theme=\"" + h(theme) + "\" data-account-theme=\"" + h(theme) + "\" data-theme-render-access=\"1\"><head>" + head() + styles() + "</head><body><main class=\"offline-photos-shell\"><nav class=\"offline-nav\"><b>FriendStar</b><span>Offline Photos</span><a href=\"https://social-app.example/__friendstar_offline/home\">Offline Home</a><a href=\"" + h(profileUrl) + "\">Profile</a><a href=\"https://social-app.example/__friendstar_offline/themes\">App Themes</a></nav><section class=\"offline-photos-head\"><div>" + identity + "<span class=\"offline-pill\">Cached on this device</span><h1>Photos</h1><p>Only photos already loaded/viewed online are shown. Likes, comments, upload/delete controls and live counters stay server-authoritative and are hidden offline.</p></div><button id=\"livePhotos\" type=\"button\" data-live-url=\"" + h(liveUrl.replace("&amp;", "&")) + "\" disabled>Waiting for internet…</button></section><section class=\"offline-photo-grid\">" + grid + "</section>" + (capturedAt <= 0L ? "" : "<small class=\"offline-captured\">Last local Photos update: " + h(String.valueOf(capturedAt)) + "</small>") + "</main><div class=\"offline-viewer\" id=\"photoViewer\" hidden><button class=\"viewer-backdrop\" data-close aria-label=\"Close\"></button><section class=\"viewer-card\"><header><div><strong id=\"viewerOwner\"></strong><small id=\"viewerTime\"></small></div><button data-close>×</button></header><div class=\"viewer-stage\" id=\"viewerStage\"></div><p id=\"viewerCaption\"></p><footer><button id=\"viewerPrev\">‹</button><span>Offline photo</span><button id=\"viewerNext\">›</button></footer></section></div>" + script(viewerPhotos, name) + "</body></html>";
  }

  private JSONObject cachedPayload() {
    if (store == null) return new JSONObject();
    try {
      String raw = store.snapshotJson("photos");
      if (raw == null || raw.trim().length() == 0) return new JSONObject();
      JSONObject envelope = new JSONObject(raw);
      return new JSONObject(envelope.optString("payload", "{}"));
    } catch (Throwable ignored) {
      return new JSONObject();
    }
  }

  private JSONObject selectProfile(JSONObject payload, String requestedUrl) {
    JSONArray profiles = payload.optJSONArray("profiles");
    String requested = requestedUserId(requestedUrl);
    if (requested.isEmpty() && store != null) {
      try {
        String accountRaw = store.authenticatedAccountJson();
        if (accountRaw != null && accountRaw.trim().length() != 0) requested = safeText(new JSONObject(accountRaw).optString("user_id", ""), 180);
      } catch (Throwable ignored) {}
    }
    JSONObject fallback = new JSONObject();
    if (profiles != null) {
      for (int i = 0; i < profiles.length(); i++) {
        JSONObject row = profiles.optJSONObject(i);
        if (row == null) continue;
        if (fallback.length() == 0) fallback = sanitizeProfile(row);
        if (!requested.isEmpty() && requested.equals(safeText(row.optString("user_id", ""), 180))) return sanitizeProfile(row);
      }
    }
    return fallback;
  }

  private static String requestedUserId(String requestedUrl) {
    if (requestedUrl == null || requestedUrl.trim().length() == 0) return "";
    try {
      Uri uri = Uri.parse(requestedUrl);
      String value = uri.getQueryParameter("user");
      if (safeText(value, 180).length() != 0) return safeText(value, 180);
      value = uri.getQueryParameter("user_id");
      return safeText(value, 180);
    } catch (Throwable ignored) { return ""; }
  }

  private static JSONObject sanitizeProfile(JSONObject row) {
    JSONObject out = new JSONObject();
    if (row == null) return out;
    try {
      String userId = safeText(row.optString("user_id", ""), 180);
      if (userId.isEmpty()) return out;
      out.put("user_id", userId);
      out.put("display_name", safeText(row.optString("display_name", "FriendStar User"), 180));
      out.put("handle", safeText(row.optString("handle", ""), 180));
      out.put("avatar_url", safeUrl(row.optString("avatar_url", "")));
      out.put("captured_at", Math.max(0L, row.optLong("captured_at", 0L)));
      JSONArray clean = new JSONArray();
      JSONArray source = row.optJSONArray("photos");
      if (source != null) for (int i = 0; i < source.length() && clean.length() < 600; i++) {
        JSONObject photo = sanitizePhoto(source.optJSONObject(i));
        if (photo.length() > 0) clean.put(photo);
      }
      out.put("photos", clean);
    } catch (Throwable ignored) { return new JSONObject(); }
    return out;
  }

  private static JSONObject sanitizePhoto(JSONObject row) {
    JSONObject out = new JSONObject();
    if (row == null) return out;
    try {
      String id = safeText(row.optString("id", ""), 1200);
      String url = safeUrl(row.optString("url", ""));
      if (id.isEmpty() || url.isEmpty()) return new JSONObject();
      out.put("id", id);
      out.put("post_id", safeText(row.optString("post_id", ""), 180));
      out.put("url", url);
      out.put("caption", safeText(row.optString("caption", ""), 3000));
      out.put("created_label", safeText(row.optString("created_label", ""), 160));
      out.put("viewed_at", Math.max(0L, row.optLong("viewed_at", 0L)));
    } catch (Throwable ignored) { return new JSONObject(); }
    return out;
  }

  private static String photoMarkup(JSONObject photo, int index) {
    String url = safeUrl(photo.optString("url", ""));
    String caption = safeText(photo.optString("caption", ""), 3000);
    String created = safeText(photo.optString("created_label", ""), 160);
    return "<button class=\"offline-photo\" type=\"button\" data-photo-index=\"" + index + "\"><img src=\"" + h(url) + "\" alt=\"Cached FriendStar photo\" loading=\"lazy\"><span class=\"offline-photo-error\" hidden>Photo bytes are not available in the local cache yet.</span>" + ((caption.isEmpty() && created.isEmpty()) ? "" : "<span class=\"offline-photo-meta\">" + (caption.isEmpty() ? "" : "<strong>" + h(caption) + "</strong>") + (created.isEmpty() ? "" : "<small>" + h(created) + "</small>") + "</span>") + "</button>";
  }

  private static String head() {
    return "<meta charset=\"utf-8\"><meta name=\"viewport\" content=\"width=device-width,initial-scale=1,viewport-fit=cover\"><title>Offline Photos</title><link rel=\"stylesheet\" href=\"https://social-app.example/assets/css/core/friendstar.css\"><link rel=\"stylesheet\" href=\"https://social-app.example/assets/css/core/character_themes.css\"><link rel=\"stylesheet\" href=\"https://social-app.example/assets/css/core/crayon_shinchan_theme.css\"><link rel=\"stylesheet\" href=\"https://social-app.example/assets/css/core/light_theme_accessibility.css\"><link rel=\"stylesheet\" href=\"https://social-app.example/assets/css/core/offline_theme_contrast.css\">";
  }

  private static String styles() {
    return "<style>html,body{margin:0;min-height:100%;background:var(--fs-bg,#07101f);color:var(--fs-text,#f7f9ff);font-family:system-ui,-apple-system,Segoe UI,Roboto,sans-serif}*{box-sizing:border-box}.offline-photos-shell{max-width:1100px;margin:auto;padding:14px 12px 52px}.offline-nav{display:flex;align-items:center;gap:10px;flex-wrap:wrap;padding:10px 12px;border:1px solid var(--fs-line);background:var(--fs-panel);border-radius:14px;position:sticky;top:8px;z-index:5}.offline-nav span{margin-right:auto;color:var(--fs-muted)}.offline-nav a{color:var(--fs-text);text-decoration:none;border:1px solid var(--fs-line);background:var(--fs-panel-2);padding:8px 10px;border-radius:10px}.offline-photos-head{display:flex;justify-content:space-between;gap:18px;align-items:end;padding:20px 2px 14px}.offline-photos-head h1{margin:7px 0;font-size:clamp(28px,5vw,42px)}.offline-photos-head p{color:var(--fs-muted);max-width:760px;line-height:1.5}.offline-owner{display:flex;align-items:center;gap:10px;margin-bottom:10px}.offline-owner>div{display:flex;flex-direction:column}.offline-owner small,.offline-captured{color:var(--fs-muted)}.offline-avatar{width:48px;height:48px;border-radius:50%;object-fit:cover;border:2px solid var(--fs-accent)}.offline-avatar.fallback{display:grid;place-items:center;background:var(--fs-panel-2);font-weight:900}.offline-pill{display:inline-flex;padding:5px 9px;border-radius:999px;border:1px solid var(--fs-line);background:var(--fs-panel-2);font-size:11px;font-weight:900;text-transform:uppercase}.offline-photos-head button{border:0;border-radius:11px;padding:10px 12px;background:var(--fs-accent);color:var(--fs-accent-contrast,#fff);font-weight:800}.offline-photos-head button:disabled{opacity:.55}.offline-photo-grid{display:grid;grid-template-columns:repeat(auto-fill,minmax(180px,1fr));gap:10px}.offline-photo{position:relative;min-height:190px;padding:0;border:1px solid var(--fs-line);border-radius:16px;overflow:hidden;background:var(--fs-panel);color:var(--fs-text);text-align:left}.offline-photo>img{width:100%;aspect-ratio:1/1;display:block;object-fit:cover;background:var(--fs-panel-2)}.offline-photo-meta{display:flex;flex-direction:column;gap:4px;padding:9px 10px}.offline-photo-meta strong{font-size:13px;line-height:1.35;display:-webkit-box;-webkit-line-clamp:2;-webkit-box-orient:vertical;overflow:hidden}.offline-photo-meta small{color:var(--fs-muted)}.offline-photo-error{position:absolute;inset:8px 8px auto;padding:8px;border-radius:10px;background:#090d16dd;color:white;font-size:11px}.offline-empty{grid-column:1/-1;padding:34px 18px;border:1px solid var(--fs-line);background:var(--fs-panel);border-radius:18px;text-align:center}.offline-empty p{color:var(--fs-muted);max-width:650px;margin:auto;line-height:1.6}.offline-viewer{position:fixed;inset:0;z-index:1000;display:grid;place-items:center}.offline-viewer[hidden]{display:none}.viewer-backdrop{position:absolute;inset:0;border:0;background:#000c}.viewer-card{position:relative;width:min(820px,96vw);max-height:94vh;overflow:auto;border:1px solid var(--fs-line);border-radius:20px;background:var(--fs-panel);z-index:1}.viewer-card header,.viewer-card footer{display:flex;align-items:center;justify-content:space-between;gap:10px;padding:10px 12px}.viewer-card header div{display:flex;flex-direction:column}.viewer-card header small,.viewer-card footer span{color:var(--fs-muted)}.viewer-card header button,.viewer-card footer button{border:0;border-radius:10px;padding:8px 12px;background:var(--fs-panel-2);color:var(--fs-text);font-size:20px}.viewer-stage{height:min(72vh,760px);background:#000;display:grid;place-items:center}.viewer-stage img{width:100%;height:100%;object-fit:contain}.viewer-card>p{padding:0 14px;white-space:pre-wrap;line-height:1.5}.offline-captured{display:block;margin-top:16px}@media(max-width:650px){.offline-photos-head{align-items:flex-start;flex-direction:column}.offline-photo-grid{grid-template-columns:repeat(2,minmax(0,1fr))}.offline-photo{min-height:150px}}</style>";
  }

  private static String script(JSONArray viewerPhotos, String ownerName) {
    // Escape "</" so the embedded JSON cannot close the script element.
    String array = viewerPhotos == null ? "[]" : viewerPhotos.toString().replace("</", "<\\/");
    return "<script>(function(){var items=" + array + ",idx=0,v=document.getElementById('photoViewer'),stage=document.getElementById('viewerStage'),cap=document.getElementById('viewerCaption'),owner=document.getElementById('viewerOwner'),tm=document.getElementById('viewerTime');var ownerName=" + JSONObject.quote(ownerName == null ? "FriendStar User" : ownerName) + ";function show(i){if(!items.length)return;idx=(i+items.length)%items.length;var p=items[idx]||{};owner.textContent=ownerName||'FriendStar User';tm.textContent=String(p.created_label||'Viewed online · cached');cap.textContent=String(p.caption||'');stage.innerHTML='';var im=document.createElement('img');im.src=p.url||'';im.alt='Cached FriendStar photo';im.onerror=function(){stage.innerHTML='<div style=\"color:white;padding:24px;text-align:center\">Photo bytes are not available in the local cache yet. Reconnect once and open the photo online so FriendStar can finish caching it.</div>'};stage.appendChild(im);v.hidden=false}document.querySelectorAll('[data-photo-index]').forEach(function(b){b.onclick=function(){show(Number(b.dataset.photoIndex)||0);}});document.querySelectorAll('[data-close]').forEach(function(b){b.onclick=function(){v.hidden=true;stage.innerHTML='';}});document.getElementById('viewerPrev').onclick=function(){show(idx-1)};document.getElementById('viewerNext').onclick=function(){show(idx+1)};document.querySelectorAll('.offline-photo>img').forEach(function(im){im.addEventListener('error',function(){var n=im.parentElement&&im.parentElement.querySelector('.offline-photo-error');if(n)n.hidden=false;});});var live=document.getElementById('livePhotos');function online(){if(!live)return;live.disabled=false;live.textContent='Open live Photos';live.onclick=function(){location.replace(String(live.getAttribute('data-live-url')||'https://social-app.example/profile.php?tab=photos'));};}window.addEventListener('friendstar:connectivity-changed',function(e){if(e.detail&&e.detail.online)online();});try{if(window.FriendStarAndroidOffline&&window.FriendStarAndroidOffline.isOnline())online();}catch(e){}})();</script>";
  }

  // Only https links on the site's own host (or its subdomains) are kept.
  private static String safeUrl(String value) {
    if (value == null) return "";
    try {
      Uri uri = Uri.parse(value.trim());
      String scheme = uri.getScheme() == null ? "" : uri.getScheme();
      String host = uri.getHost() == null ? "" : uri.getHost().toLowerCase();
      if (!"https".equalsIgnoreCase(scheme)) return "";
      if (!host.equals("social-app.example") && !host.endsWith(".social-app.example")) return "";
      return uri.toString();
    } catch (Throwable ignored) { return ""; }
  }

  private static String safeText(String value, int maxChars) {
    String clean = value == null ? "" : value.replace('\u0000', ' ').trim();
    return clean.length() <= maxChars ? clean : clean.substring(0, maxChars);
  }

  private static String safeTheme(String value) {
    String theme = safeText(value, 80).toLowerCase();
    return theme.matches("[a-z0-9_-]{1,80}") ? theme : "dark";
  }

  private static String initial(String value) {
    String clean = safeText(value, 180);
    return clean.isEmpty() ? "FS" : clean.substring(0, 1).toUpperCase();
  }

  private static String h(String value) {
    if (value == null) return "";
    return value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;").replace("'", "&#39;");
  }

  private String readAssetText(String assetPath) {
    if (assetPath == null || assetPath.trim().length() == 0) return "";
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
      if (reader != null) try { reader.close(); } catch (Throwable ignored2) {}
      if (input != null) try { input.close(); } catch (Throwable ignored2) {}
    }
  }
}

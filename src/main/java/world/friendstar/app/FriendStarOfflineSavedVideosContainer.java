/*
 * Builds an HTML page that lists the signed-in account's cached saved videos for offline viewing,
 * unless a bundled asset page is present. Rendering reads the theme, the account JSON and the
 * saved-videos snapshot from the store. It sanitizes each video entry, turns the entries into
 * cards, picks one of four body states and wraps the result in a fixed page with stylesheet links,
 * inline CSS and a small script. Every stored string goes through length-limited trimming, a URL
 * allow-list or HTML escaping before it reaches markup. Read and parse failures in the account,
 * snapshot and asset helpers yield empty values rather than exceptions.
 */
package world.friendstar.app;

import android.content.Context;
import android.net.Uri;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Holds an application context for asset reads and a store that may be null. With a null store the
 * page uses the dark theme and shows the sign-in-required state, because the account resolves to
 * an empty object.
 */
public final class FriendStarOfflineSavedVideosContainer {
  public static final String OFFLINE_SAVED_VIDEOS_PATH = "/__friendstar_offline/saved-videos";
  public static final String OFFLINE_SAVED_VIDEOS_URL = "https://social-app.example" + OFFLINE_SAVED_VIDEOS_PATH;

  private final Context context;
  private final FriendStarOfflineStore store;

  public FriendStarOfflineSavedVideosContainer(Context context, FriendStarOfflineStore store) {
    // The context passed in must be non-null. Keeping its application context avoids holding on to
    // a shorter-lived context such as an Activity.
    this.context = context.getApplicationContext();
    this.store = store;
  }

  public String renderSavedVideosHtml() {
    // A bundled asset page takes precedence over the generated markup.
    String bundledTemplate = readAssetText("offline_pages/saved_videos.html");
    // A missing or unreadable asset comes back as an empty string, so generation continues. A
    // whitespace-only asset also counts as absent. When the asset is returned, no account scoping
    // or cached data is applied to it.
    if (!bundledTemplate.trim().isEmpty()) return bundledTemplate;

    String theme = store == null ? "dark" : safeTheme(store.appTheme());
    JSONObject account = account();
    String accountId = safeText(account.optString("user_id", ""), 180);
    String accountName = safeText(account.optString("display_name", "FriendStar User"), 180);
    JSONObject payload = cachedPayload();
    // The owner id comes back already trimmed from cachedPayload, so the equality check below
    // compares like with like.
    String ownerId = safeText(payload.optString("owner_user_id", ""), 180);
    // Cached videos are only shown when they belong to the signed-in account.
    boolean scoped = !accountId.isEmpty() && accountId.equals(ownerId);
    // When the owner differs or is unknown, both the list and the timestamp are dropped, so
    // nothing from another account can reach the page.
    JSONArray videos = scoped ? payload.optJSONArray("videos") : null;
    long capturedAt = scoped ? Math.max(0L, payload.optLong("captured_at", 0L)) : 0L;

    StringBuilder cards = new StringBuilder();
    int count = 0;
    if (videos != null) {
      // Cards are capped at 600. The count grows only for kept entries, so data-saved-index stays
      // contiguous: entries [valid, invalid, valid] get indices 0 and 1.
      for (int i = 0; i < videos.length() && count < 600; i++) {
        JSONObject cleaned = sanitizeItem(videos.optJSONObject(i));
        if (cleaned.length() == 0) continue;
        cards.append(cardMarkup(cleaned, count));
        count++;
      }
    }

    String bodyContent;
    // The branch order matters: a missing account wins, then a foreign owner, then an empty list.
    // With account "42" and no owner id, scoped is false and cards stay empty, so the third
    // message is shown.
    if (accountId.isEmpty()) {
      bodyContent = empty(
          "Offline account required",
          "Sign in online once so FriendStar can scope private Saved Videos to the correct account on this device."
      );
    } else if (!ownerId.isEmpty() && !scoped) {
      // The name is escaped here because empty() inserts its second argument unescaped.
      bodyContent = empty(
          "Saved Videos belong to another cached account",
          "FriendStar will not expose a private saved-video snapshot across accounts. Reconnect and open Saved Videos while signed in as " + h(accountName) + "."
      );
    } else if (cards.length() == 0) {
      bodyContent = empty(
          "No cached Saved Videos yet",
          "Open your Saved Videos tab while online. FriendStar will remember the current list and warm eligible videos/posters into the existing APK caches for offline replay."
      );
    } else {
      bodyContent = "<section class=\"saved-grid\">" + cards + "</section>";
    }

    // Uri.encode percent-encodes the id so characters such as & or # cannot add query parameters.
    // h() then escapes the whole URL for the attribute.
    String liveUrl = accountId.isEmpty()
        ? "https://social-app.example/profile.php?tab=saved"
        : "https://social-app.example/profile.php?user=" + Uri.encode(accountId) + "&tab=saved";

    // The theme is escaped even though safeTheme already limits it to letters, digits, underscore
    // and hyphen.
    return "<!doctype html><html lang=\"en\" data-theme=\"" + h(theme) + "\" data-account-theme=\"" + h(theme) + "\" data-theme-render-access=\"1\"><head>"
        + head()
        + styles()
        + "</head><body>"
        + "<main class=\"saved-shell\">"
        + "<nav class=\"offline-nav\"><b>FriendStar</b><span>Offline Saved Videos</span><a href=\"https://social-app.example/__friendstar_offline/home\">Offline Home</a><a href=\"https://social-app.example/__friendstar_offline/themes\">App Themes</a></nav>"
        + "<header class=\"saved-head\"><div><span class=\"offline-pill\">Private · cached on this device</span><h1>Saved Videos</h1>"
        + "<p>Your last synced Saved Videos list for <strong>" + h(accountName) + "</strong>. Offline mode is view/play only; save/unsave, reactions, comments and all server mutations remain online.</p></div>"
        + "<button id=\"liveSaved\" type=\"button\" data-live-url=\"" + h(liveUrl) + "\" disabled>Waiting for internet…</button></header>"
        + bodyContent
        + (capturedAt > 0L ? "<small class=\"captured\">Last Saved Videos sync: " + h(String.valueOf(capturedAt)) + "</small>" : "")
        + "<div class=\"privacy-note\"><strong>Private account cache.</strong> This container is tied to the last verified FriendStar account. It stores only video-list display data and media URLs—never CSRF/session values, wallet/token balances or save/unsave credentials.</div>"
        + "</main>"
        + script()
        + "</body></html>";
  }

  /**
   * Returns an empty object for a null store, blank text or malformed JSON. An empty object leaves
   * accountId empty, which selects the sign-in-required state.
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
   * The snapshot is a wrapper object whose "payload" field holds JSON text. The result is rebuilt
   * with only the owner id, a clamped timestamp and at most 600 cleaned videos. Any failure
   * returns an empty object, which leaves the owner id empty.
   */
  private JSONObject cachedPayload() {
    if (store == null) return new JSONObject();
    try {
      String raw = store.snapshotJson("saved_videos");
      if (raw == null || raw.trim().isEmpty()) return new JSONObject();
      JSONObject item = new JSONObject(raw);
      JSONObject payload = new JSONObject(item.optString("payload", "{}"));
      JSONObject out = new JSONObject();
      out.put("owner_user_id", safeText(payload.optString("owner_user_id", ""), 180));
      // Negative or missing timestamps become 0, and the page omits the sync line for 0.
      out.put("captured_at", Math.max(0L, payload.optLong("captured_at", 0L)));
      JSONArray source = payload.optJSONArray("videos");
      JSONArray videos = new JSONArray();
      if (source != null) {
        for (int i = 0; i < source.length() && videos.length() < 600; i++) {
          JSONObject cleaned = sanitizeItem(source.optJSONObject(i));
          if (cleaned.length() > 0) videos.put(cleaned);
        }
      }
      out.put("videos", videos);
      return out;
    } catch (Throwable ignored) {
      return new JSONObject();
    }
  }

  // Returns an empty object for entries without an acceptable video URL.
  private static JSONObject sanitizeItem(JSONObject item) {
    JSONObject out = new JSONObject();
    if (item == null) return out;
    try {
      String postId = safeText(item.optString("post_id", ""), 180);
      String videoUrl = safeVideoUrl(item.optString("video_url", ""));
      // An entry without an acceptable video URL is dropped before any field is written.
      if (videoUrl.isEmpty()) return new JSONObject();
      String id = safeText(item.optString("id", ""), 1400);
      if (id.isEmpty()) id = (postId.isEmpty() ? "saved" : postId) + "|" + videoUrl;
      out.put("id", id);
      out.put("post_id", postId);
      out.put("video_url", videoUrl);
      out.put("poster_url", safeImageUrl(item.optString("poster_url", "")));
      out.put("name", safeText(item.optString("name", ""), 240));
      // The per-item timestamp is clamped like the payload's, so stored values are never negative.
      out.put("captured_at", Math.max(0L, item.optLong("captured_at", 0L)));
      return out;
    } catch (Throwable ignored) {
      return new JSONObject();
    }
  }

  /**
   * Re-validates and trims every field, so the markup rules hold whatever object is passed. An
   * empty name becomes "Saved video", and the poster attribute is left out when no image URL
   * passes.
   */
  private static String cardMarkup(JSONObject item, int index) {
    String videoUrl = safeVideoUrl(item.optString("video_url", ""));
    String posterUrl = safeImageUrl(item.optString("poster_url", ""));
    String postId = safeText(item.optString("post_id", ""), 180);
    String name = safeText(item.optString("name", ""), 240);
    if (name.isEmpty()) name = "Saved video";
    return "<article class=\"saved-card\" data-saved-index=\"" + index + "\">"
        + "<div class=\"video-wrap\"><video controls playsinline preload=\"metadata\" src=\"" + h(videoUrl) + "\""
        + (posterUrl.isEmpty() ? "" : " poster=\"" + h(posterUrl) + "\"") + "></video>"
        + "<div class=\"media-error\" hidden>This video is listed in your Saved Videos cache, but its full media bytes are not currently available offline. Reconnect and open Saved Videos again so FriendStar can finish caching it within the device cache limit.</div></div>"
        + "<div class=\"saved-copy\"><strong>" + h(name) + "</strong>" + (postId.isEmpty() ? "" : "<small>Post " + h(postId) + "</small>") + "<span>Offline replay · save/unsave and reactions are disabled.</span></div>"
        + "</article>";
  }

  // The copy argument is inserted as-is and must already be escaped.
  private static String empty(String title, String copy) {
    // The title is escaped, and the copy is inserted as given.
    return "<section class=\"offline-empty\"><span class=\"offline-pill\">Offline</span><h2>" + h(title) + "</h2><p>" + copy + "</p></section>";
  }

  private static String head() {
    // The stylesheets are referenced by absolute https URLs. viewport-fit=cover lets the page
    // extend under display cutouts.
    return "<meta charset=\"utf-8\"><meta name=\"viewport\" content=\"width=device-width,initial-scale=1,viewport-fit=cover\"><title>Offline Saved Videos</title>"
        + "<link rel=\"stylesheet\" href=\"https://social-app.example/assets/css/core/friendstar.css\">"
        + "<link rel=\"stylesheet\" href=\"https://social-app.example/assets/css/core/character_themes.css\">"
        + "<link rel=\"stylesheet\" href=\"https://social-app.example/assets/css/core/crayon_shinchan_theme.css\">"
        + "<link rel=\"stylesheet\" href=\"https://social-app.example/assets/css/core/light_theme_accessibility.css\">"
        + "<link rel=\"stylesheet\" href=\"https://social-app.example/assets/css/core/offline_theme_contrast.css\">";
  }

  private static String styles() {
    // Only the background, text and accent-contrast variables have fallback colors. The other
    // --fs-* values come from the linked theme sheets. Below 680px the header stacks and the grid
    // becomes a single column.
    return "<style>html,body{margin:0;min-height:100%;background:var(--fs-bg,#07101f);color:var(--fs-text,#f7f9ff);font-family:system-ui,-apple-system,Segoe UI,Roboto,sans-serif}*{box-sizing:border-box}.saved-shell{max-width:1100px;margin:auto;padding:14px 12px 52px}.offline-nav{display:flex;align-items:center;gap:10px;flex-wrap:wrap;padding:10px 12px;border:1px solid var(--fs-line);background:var(--fs-panel);border-radius:14px;position:sticky;top:8px;z-index:5}.offline-nav span{margin-right:auto;color:var(--fs-muted)}.offline-nav a{color:var(--fs-text);text-decoration:none;border:1px solid var(--fs-line);background:var(--fs-panel-2);padding:8px 10px;border-radius:10px}.saved-head{display:flex;justify-content:space-between;gap:18px;align-items:end;padding:22px 2px 14px}.saved-head h1{font-size:clamp(30px,6vw,46px);margin:7px 0}.saved-head p{max-width:760px;color:var(--fs-muted);line-height:1.55}.saved-head button{border:0;border-radius:11px;padding:10px 12px;background:var(--fs-accent);color:var(--fs-accent-contrast,#fff);font-weight:800}.saved-head button:disabled{opacity:.55}.offline-pill{display:inline-flex;padding:5px 9px;border-radius:999px;border:1px solid var(--fs-line);background:var(--fs-panel-2);font-size:11px;font-weight:900;text-transform:uppercase}.saved-grid{display:grid;grid-template-columns:repeat(auto-fill,minmax(260px,1fr));gap:14px}.saved-card{border:1px solid var(--fs-line);border-radius:18px;background:var(--fs-panel);overflow:hidden}.video-wrap{position:relative;aspect-ratio:16/10;background:#000;display:grid;place-items:center}.video-wrap video{width:100%;height:100%;object-fit:contain;background:#000}.media-error{position:absolute;left:10px;right:10px;bottom:10px;padding:9px;border-radius:10px;background:#090d16e8;color:#fff;border:1px solid #ffffff33;font-size:11px;line-height:1.4}.saved-copy{display:flex;flex-direction:column;gap:5px;padding:12px}.saved-copy small,.saved-copy span,.captured{color:var(--fs-muted)}.saved-copy span{font-size:11px}.offline-empty,.privacy-note{padding:18px;border:1px solid var(--fs-line);border-radius:18px;background:var(--fs-panel);line-height:1.55}.offline-empty{text-align:center;padding:42px 18px}.offline-empty p{color:var(--fs-muted);max-width:650px;margin:auto}.privacy-note{margin-top:18px;color:var(--fs-muted)}.privacy-note strong{color:var(--fs-text)}.captured{display:block;margin:14px 2px 0}@media(max-width:680px){.saved-head{align-items:flex-start;flex-direction:column}.saved-grid{grid-template-columns:1fr}}</style>";
  }

  // Enables the live link once online and toggles the media error notice on video playback events.
  private static String script() {
    // on() enables the button once, either right away when the injected Android bridge reports
    // isOnline(), or later on a connectivity event whose detail.online is true. location.replace
    // swaps the offline page out of history. The try block keeps a missing or failing bridge from
    // stopping the video listeners.
    return "<script>(function(){var b=document.getElementById('liveSaved');function on(){if(!b)return;b.disabled=false;b.textContent='Open live Saved Videos';b.onclick=function(){location.replace(b.getAttribute('data-live-url')||'https://social-app.example/profile.php?tab=saved');};}try{if(window.FriendStarAndroidOffline&&window.FriendStarAndroidOffline.isOnline())on();}catch(e){}window.addEventListener('friendstar:connectivity-changed',function(e){if(e.detail&&e.detail.online)on();});document.querySelectorAll('.saved-card video').forEach(function(v){v.addEventListener('error',function(){var x=v.parentElement&&v.parentElement.querySelector('.media-error');if(x)x.hidden=false;});v.addEventListener('playing',function(){var x=v.parentElement&&v.parentElement.querySelector('.media-error');if(x)x.hidden=true;});});})();</script>";
  }

  /**
   * Both helpers share one validator and differ only in the allowed file extensions.
   */
  private static String safeVideoUrl(String raw) { return safeUploadUrl(raw, true); }
  private static String safeImageUrl(String raw) { return safeUploadUrl(raw, false); }

  // Accepts only https upload URLs on the site's hosts with a known media extension; live, call and screenshare paths are rejected.
  private static String safeUploadUrl(String raw, boolean video) {
    if (raw == null) return "";
    try {
      // The input is trimmed before parsing, and any exception during the checks yields an empty
      // string.
      Uri uri = Uri.parse(raw.trim());
      String host = uri.getHost() == null ? "" : uri.getHost().toLowerCase(Locale.US);
      // Both the scheme and the host must match. The host must be the site itself or end in
      // ".social-app.example", so a look-alike such as "evilsocial-app.example" is rejected.
      if (!"https".equalsIgnoreCase(uri.getScheme()) || (!host.equals("social-app.example") && !host.endsWith(".social-app.example"))) return "";
      // Only the lowercased path is checked, so a query string does not hide the extension:
      // "/uploads/a.MP4?x=1" has the path "/uploads/a.mp4" and passes. The returned URL keeps its
      // original case and query.
      String path = uri.getPath() == null ? "" : uri.getPath().toLowerCase(Locale.US);
      if (!path.startsWith("/uploads/")) return "";
      if (path.contains("/live/") || path.contains("/calls/") || path.contains("/screenshare/")) return "";
      if (video) {
        if (!(path.endsWith(".mp4") || path.endsWith(".m4v") || path.endsWith(".webm") || path.endsWith(".mov") || path.endsWith(".ogv") || path.endsWith(".ogg"))) return "";
      } else {
        if (!(path.endsWith(".png") || path.endsWith(".apng") || path.endsWith(".webp") || path.endsWith(".gif") || path.endsWith(".jpg") || path.endsWith(".jpeg") || path.endsWith(".avif"))) return "";
      }
      // The accepted URL is returned as parsed. Callers still escape it with h() before placing it
      // in an attribute.
      return uri.toString();
    } catch (Throwable ignored) {
      return "";
    }
  }

  /**
   * The theme is lowercased before matching: "Neon_2" becomes "neon_2", while "ocean blue" fails
   * on the space and falls back to "dark".
   */
  private static String safeTheme(String raw) {
    String t = safeText(raw, 80).toLowerCase(Locale.US);
    return t.matches("[a-z0-9_-]{1,80}") ? t : "dark";
  }

  private static String safeText(String raw, int max) {
    // NUL characters become spaces before trimming. Values longer than max are cut to the first
    // max chars, so 200 chars with max 180 keep 180.
    String value = raw == null ? "" : raw.replace('\0', ' ').trim();
    return value.length() <= max ? value : value.substring(0, max);
  }

  private static String h(String raw) {
    String value = raw == null ? "" : raw;
    // The ampersand is replaced first so the entities added by later replacements are not escaped
    // again: "<a>" becomes "&lt;a&gt;", not "&amp;lt;a&amp;gt;".
    return value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;").replace("'", "&#39;");
  }

  /**
   * Reads the asset as UTF-8 line by line and rejoins the lines with '\n', which normalizes CRLF
   * and adds a trailing newline. A missing asset throws inside the try and yields "".
   */
  private String readAssetText(String assetPath) {
    if (assetPath == null || assetPath.trim().isEmpty()) return "";
    InputStream input = null;
    BufferedReader reader = null;
    try {
      input = context.getAssets().open(assetPath);
      reader = new BufferedReader(new InputStreamReader(input, "UTF-8"));
      StringBuilder out = new StringBuilder(); String line;
      while ((line = reader.readLine()) != null) out.append(line).append('\n');
      return out.toString();
    } catch (Throwable ignored) {
      return "";
    } finally {
      // Closing the reader also closes the wrapped stream. The separate close of input covers the
      // case where the reader was never created.
      try { if (reader != null) reader.close(); } catch (Throwable ignored) {}
      try { if (input != null) input.close(); } catch (Throwable ignored) {}
    }
  }
}

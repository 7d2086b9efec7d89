/*
 * Produces the HTML for the offline theme picker. A non-blank bundled page asset is returned
 * unchanged; otherwise a page is assembled from the fixed theme table, the store's current theme
 * and its catalog of allowed themes. Each table entry becomes a button card, enabled only when its
 * key is in the catalog or is the current theme. The inline script wires enabled cards to equip
 * the choice in the page, in local storage and through an optional native bridge.
 */
package world.friendstar.app;

import android.content.Context;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONArray;

/**
 * Builds the offline App Themes page from bundled assets only.
 */
public final class FriendStarOfflineThemeContainer {
  public static final String OFFLINE_THEMES_URL = "https://social-app.example/__friendstar_offline/themes";

  private final Context context;
  private final FriendStarOfflineStore store;

  /**
   * Ordered theme table: the key is the id written into data-theme-choice and the swatch class,
   * and the value is the visible label. Insertion order is the card order on the page. Key
   * spelling must match isCharacterTheme and the catalog entries, or unlocking and art selection
   * stop matching.
   */
  private static final LinkedHashMap<String, String> THEMES = new LinkedHashMap<>();
  static {
    THEMES.put("dark", "Dark");
    THEMES.put("medium-dark", "Medium Dark");
    THEMES.put("dark-red", "Dark Red");
    THEMES.put("dark-blue", "Dark Blue");
    THEMES.put("dark-pink", "Dark Pink");
    THEMES.put("dark-green", "Dark Green");
    THEMES.put("dark-yellow", "Dark Yellow");
    THEMES.put("dark-orange", "Dark Orange");
    THEMES.put("light", "Light");
    THEMES.put("medium-light", "Medium Light");
    THEMES.put("light-red", "Light Red");
    THEMES.put("light-blue", "Light Blue");
    THEMES.put("light-pink", "Light Pink");
    THEMES.put("light-green", "Light Green");
    THEMES.put("light-yellow", "Light Yellow");
    THEMES.put("light-orange", "Light Orange");
    THEMES.put("crayon-shinchan", "Crayon Shin-chan");
    THEMES.put("one-piece", "One Piece");
    THEMES.put("spongebob", "SpongeBob");
    THEMES.put("demon-slayer", "Demon Slayer");
    THEMES.put("dragon-ball", "Dragon Ball Super");
    THEMES.put("jujutsu-kaisen", "Jujutsu Kaisen");
    THEMES.put("naruto", "Naruto");
  }

  public FriendStarOfflineThemeContainer(Context context, FriendStarOfflineStore store) {
    // Keeps the application context rather than the caller's, so this object does not hold on to a
    // shorter-lived context; it is only used to open assets.
    this.context = context.getApplicationContext();
    this.store = store;
  }

  public String renderThemesHtml() {
    String bundled = readAssetText("offline_pages/themes.html");
    // A bundled asset wins entirely, so the store, catalog and current theme are not consulted at
    // all. A whitespace-only or unreadable asset falls through to the generated page.
    if (!bundled.trim().isEmpty()) return bundled;
    // Without a store the page treats "dark" as equipped, and the catalog below becomes an empty
    // array, so only that one card is enabled.
    String current = store == null ? "dark" : store.appTheme();
    JSONArray allowed = new JSONArray();
    // A malformed catalog string leaves the empty array in place rather than failing the render,
    // which unlocks nothing beyond the current theme.
    try { allowed = new JSONArray(store == null ? "[]" : store.themeCatalogJson()); } catch (Throwable ignored) {}
    StringBuilder cards = new StringBuilder();
    for (Map.Entry<String, String> entry : THEMES.entrySet()) {
      String key = entry.getKey();
      // Example: with current "naruto" and catalog ["dark","light"], the cards for dark, light and
      // naruto are enabled and every other card is rendered disabled with the VIP label.
      boolean unlocked = contains(allowed, key) || key.equals(current);
      // Character themes get a remote image under the theme's key; the others get a swatch whose
      // gradient comes from the CSS variables of the active palette.
      boolean character = isCharacterTheme(key);
      cards.append("<button type=\"button\" class=\"theme-card")
          .append(character ? " theme-card--character" : "")
          .append(key.equals(current) ? " is-active" : "")
          .append("\" data-theme-choice=\"").append(h(key)).append("\"")
          .append(unlocked ? "" : " disabled aria-disabled=\"true\"")
          .append(">")
          .append(character
              ? "<img class=\"theme-art\" alt=\"\" src=\"https://social-app.example/assets/themes/" + h(key) + "/menu-icons/themes.png\">"
              : "<span class=\"swatch swatch-" + h(key) + "\"></span>")
          .append("<strong>").append(h(entry.getValue())).append("</strong>")
          .append("<small>").append(unlocked ? (key.equals(current) ? "Equipped offline · bundled" : "Available offline · bundled") : "VIP theme · unlock online first").append("</small></button>");
    }
    // The root data-theme carries the current key so the linked stylesheets apply that palette
    // before any script runs. The script later rewrites the same attribute on each choice.
    return "<!doctype html><html lang=\"en\" data-theme=\"" + h(current) + "\" data-theme-render-access=\"1\"><head>"
        + "<meta charset=\"utf-8\"><meta name=\"viewport\" content=\"width=device-width,initial-scale=1,viewport-fit=cover\">"
        + "<title>Offline Themes · FriendStar</title>"
        + "<link rel=\"stylesheet\" href=\"https://social-app.example/assets/css/core/friendstar.css\">"
        + "<link rel=\"stylesheet\" href=\"https://social-app.example/assets/css/core/character_themes.css\">"
        + "<link rel=\"stylesheet\" href=\"https://social-app.example/assets/css/core/crayon_shinchan_theme.css\">"
        + "<link rel=\"stylesheet\" href=\"https://social-app.example/assets/css/core/light_theme_accessibility.css\">"
        + "<link rel=\"stylesheet\" href=\"https://social-app.example/assets/css/core/offline_theme_contrast.css\">"
        + styles()
        + "</head><body><main class=\"offline-theme-shell\">"
        + "<header><span class=\"offline-pill\">Offline</span><h1>FriendStar App Themes</h1>"
        + "<p>Choose a theme using only APK-bundled assets. The choice is saved for this verified FriendStar account and works without internet. <b>Party room themes stay separate.</b></p></header>"
        + "<div class=\"theme-status\"><strong>Local theme vault</strong><span>Standard palettes are always available. Character themes remain available offline only after this account was authorized for them online.</span></div>"
        + "<section class=\"theme-grid\">" + cards + "</section>"
        + "<div class=\"theme-note\">Light themes use dark text and dark themes use light text. Offline changes are account-scoped. On reconnect, a pending choice is sent only if the live page still lists that same theme as selectable for this account.</div>"
        + "<button type=\"button\" class=\"fs-button secondary\" id=\"offlineHome\">Back to offline home</button></main>"
        + script() + "</body></html>";
  }

  /**
   * Decides only image versus swatch card styling; unlocking is decided separately by the catalog.
   */
  private static boolean isCharacterTheme(String value) {
    return "crayon-shinchan".equals(value) || "one-piece".equals(value) || "spongebob".equals(value)
        || "demon-slayer".equals(value) || "dragon-ball".equals(value)
        || "jujutsu-kaisen".equals(value) || "naruto".equals(value);
  }

  private static boolean contains(JSONArray arr, String value) {
    // Linear scan; optString yields "" for null or missing entries, so they never match a real
    // key.
    for (int i = 0; i < arr.length(); i++) if (value.equals(arr.optString(i, ""))) return true;
    return false;
  }

  private static String styles() {
    return "<style>.offline-theme-shell{max-width:980px;margin:0 auto;padding:24px 16px 40px}.offline-theme-shell header{background:var(--fs-panel);border:1px solid var(--fs-line);border-radius:20px;padding:18px}.offline-theme-shell h1{margin:10px 0 6px}.offline-theme-shell p{color:var(--fs-muted);line-height:1.5}.offline-pill{display:inline-flex;padding:5px 9px;border-radius:999px;background:var(--fs-panel-2);border:1px solid var(--fs-line);font-size:12px;font-weight:800}.theme-status{display:grid;gap:4px;margin:14px 0;padding:12px 14px;border:1px solid var(--fs-line);border-radius:14px;background:var(--fs-panel-2)}.theme-status span{color:var(--fs-muted);font-size:13px;line-height:1.45}.theme-grid{display:grid;grid-template-columns:repeat(auto-fit,minmax(175px,1fr));gap:10px;margin:16px 0}.theme-card{appearance:none;overflow:hidden;border:1px solid var(--fs-line);background:var(--fs-panel);color:var(--fs-text);border-radius:16px;padding:12px;text-align:left;display:grid;grid-template-columns:42px minmax(0,1fr);grid-template-rows:auto auto;gap:2px 10px;align-items:center}.theme-card strong{grid-column:2}.theme-card small{grid-column:2;color:var(--fs-muted);line-height:1.3}.theme-card.is-active{outline:2px solid var(--fs-accent)}.theme-card:disabled{opacity:.48}.swatch,.theme-art{grid-row:1/3;width:42px;height:42px;border-radius:12px;border:1px solid rgba(127,127,127,.35)}.swatch{background:linear-gradient(135deg,var(--fs-bg),var(--fs-accent))}.theme-art{object-fit:cover;background:var(--fs-panel-2)}.theme-note{margin:16px 0;padding:12px;border-radius:14px;background:var(--fs-panel-2);border:1px solid var(--fs-line);color:var(--fs-text);line-height:1.45}</style>";
  }

  private static String script() {
    // equip() updates the root attributes, moves is-active, and relabels only enabled cards. It
    // then stores the key in local storage and calls the native bridge if it is injected,
    // swallowing errors from either. Click handlers are attached only to cards that were enabled
    // at render time.
    return "<script>(function(){var root=document.documentElement;function equip(t){root.dataset.theme=t;root.dataset.accountTheme=t;root.dataset.themeRenderAccess='1';document.querySelectorAll('[data-theme-choice]').forEach(function(b){b.classList.toggle('is-active',b.dataset.themeChoice===t);var s=b.querySelector('small');if(s&&!b.disabled)s.textContent=b.dataset.themeChoice===t?'Equipped offline':'Available offline';});try{localStorage.setItem('friendstar-theme',t);}catch(e){}try{if(window.FriendStarAndroidOffline)window.FriendStarAndroidOffline.setOfflineAppTheme(t);}catch(e){}}document.querySelectorAll('[data-theme-choice]:not(:disabled)').forEach(function(b){b.onclick=function(){equip(String(b.dataset.themeChoice||'dark'));};});var h=document.getElementById('offlineHome');if(h)h.onclick=function(){location.href='https://social-app.example/__friendstar_offline/home';};})();</script>";
  }

  /**
   * Escapes text for both element content and quoted attributes. Ampersand is replaced first so
   * the entities added afterwards are not escaped again; for example a<b"c becomes a&lt;b&quot;c.
   */
  private static String h(String value) {
    if (value == null) value = "";
    return value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;").replace("'", "&#39;");
  }

  /**
   * Returns "" for a blank path, a missing asset or any read error, which callers treat as no
   * bundled page. Each line gets a trailing '\n', so CRLF endings are normalized.
   */
  private String readAssetText(String assetPath) {
    if (assetPath == null || assetPath.trim().isEmpty()) return "";
    InputStream input = null; BufferedReader reader = null;
    try {
      input = context.getAssets().open(assetPath);
      reader = new BufferedReader(new InputStreamReader(input, "UTF-8"));
      StringBuilder out = new StringBuilder(); String line;
      while ((line = reader.readLine()) != null) out.append(line).append('\n');
      return out.toString();
    } catch (Throwable ignored) { return ""; }
    finally { try { if (reader != null) reader.close(); } catch (Throwable ignored) {} try { if (input != null) input.close(); } catch (Throwable ignored) {} }
  }
}

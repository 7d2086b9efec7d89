package world.friendstar.app;

import android.content.Context;

import java.io.InputStream;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public final class FriendStarOfflineReadinessAudit {
  private final Context context;
  private final FriendStarOfflineStore store;
  private final FriendStarOfflineBundle bundle;
  /**
   * Volatile so statusJson sees the newest result without taking the lock; an empty object means
   * no audit has run yet or one failed before its first put.
   */
  private volatile JSONObject last = new JSONObject();

  public FriendStarOfflineReadinessAudit(Context context, FriendStarOfflineStore store, FriendStarOfflineBundle bundle) {
    this.context = context.getApplicationContext();
    this.store = store;
    this.bundle = bundle;
  }

  public synchronized JSONObject runAudit() {
    JSONObject out = new JSONObject();
    JSONArray missing = new JSONArray();
    try {
      Map<String, String> map = pages();
      int ok = 0;
      // A key with no entry in pages() is counted as missing just like an unopenable file. For
      // example, 33 registry keys with one unmapped give ok = 32 but one missing key, so both
      // flags stay false.
      for (String key : FriendStarOfflineRouteRegistry.allRouteKeys()) {
        String file = map.get(key);
        if (file != null && assetExists("offline_pages/" + file)) ok++; else missing.put(key);
      }
      out.put("schema", 1);
      out.put("route_count", FriendStarOfflineRouteRegistry.allRouteKeys().size());
      out.put("target_routes", 32);
      out.put("bundled_page_count", ok);
      out.put("target_bundled_pages", 32);
      out.put("missing_pages", missing);
      out.put("all_routes_bundled", ok == 32 && missing.length() == 0);
      out.put("bundle", bundle == null ? new JSONObject() : bundle.statusJson());
      out.put("database", store == null ? new JSONObject() : store.statusJson());
      out.put("audited_at", System.currentTimeMillis());
      // Readiness needs all 32 pages present, nothing missing, and a bundle that reports ready;
      // statusJson on the bundle is called again here.
      out.put("ready", ok == 32 && missing.length() == 0 && bundle != null && bundle.statusJson().optBoolean("ready", false));
    } catch (Throwable ignored) {}
    last = out;
    return out;
  }

  public JSONObject statusJson() { return last.length() == 0 ? runAudit() : last; }

  private boolean assetExists(String path) {
    InputStream input = null;
    // Existence is tested by opening the asset; any failure counts as absent.
    try { input = context.getAssets().open(path); return true; }
    catch (Throwable ignored) { return false; }
    finally { if (input != null) try { input.close(); } catch (Throwable ignored2) {} }
  }

  /**
   * Holds exactly 32 entries, matching the fixed targets used in runAudit.
   */
  private static Map<String, String> pages() {
    LinkedHashMap<String, String> p = new LinkedHashMap<>();
    p.put("login", "login.html");
    p.put("registration", "registration.html");
    p.put("profile", "profile.html");
    p.put("about", "about.html");
    p.put("stories", "stories.html");
    p.put("reels", "reels.html");
    p.put("photos", "photos.html");
    p.put("gifts", "gifts.html");
    p.put("saved_videos", "saved_videos.html");
    p.put("friendlist", "friendlist.html");
    p.put("newsfeed", "newsfeed.html");
    p.put("notifications", "notifications.html");
    p.put("messages", "messages.html");
    p.put("backpack", "backpack.html");
    p.put("store", "store.html");
    p.put("global_chat", "global_chat.html");
    p.put("party_room", "party_room.html");
    p.put("party_lobby", "party_lobby.html");
    p.put("games", "games.html");
    p.put("couple", "couple.html");
    p.put("soulmate", "soulmate.html");
    p.put("guild", "guild.html");
    p.put("groups", "groups.html");
    p.put("movies", "movies.html");
    p.put("watch_together", "watch_together.html");
    p.put("wallet_history", "wallet_history.html");
    p.put("seller_wallet", "seller_wallet.html");
    p.put("superadmin", "superadmin.html");
    p.put("themes", "themes.html");
    p.put("alternate_universe", "alternate_universe.html");
    p.put("browsing_history", "browsing_history.html");
    p.put("language_translation", "language_translation.html");
    return p;
  }
}

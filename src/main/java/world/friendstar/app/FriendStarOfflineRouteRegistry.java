/*
 * Maps page URLs and loose key strings onto one fixed set of lowercase route keys, and gives
 * unknown for anything else. ROUTES keeps the keys in order for callers that list them. ROUTE_SET
 * answers membership for isKnownRoute and normalizeRouteKey, which both trim and lowercase before
 * looking up. routeKeyForUrl first compares the whole lowercased path with the exact offline
 * paths. It then matches the last path segment against known script names, reading the tab or room
 * query parameters where one script serves several routes. All members are static and hold no
 * mutable state.
 */
package world.friendstar.app;

import android.net.Uri;

import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

public final class FriendStarOfflineRouteRegistry {
    /**
     * This value is not in ROUTES, so isKnownRoute returns false for it.
     */
    public static final String UNKNOWN = "unknown";
    /**
     * Keys must stay lowercase: every lookup lowercases its input first, so an entry with a
     * capital letter could never match.
     */
    private static final List<String> ROUTES = Collections.unmodifiableList(Arrays.asList(
            "login", "registration", "profile", "about", "stories", "reels", "photos", "gifts", "saved_videos", "friendlist",
            "newsfeed", "notifications", "messages", "backpack", "store", "global_chat", "party_room", "party_lobby",
            "games", "couple", "soulmate", "guild", "groups", "movies", "watch_together", "wallet_history", "seller_wallet",
            "superadmin", "themes", "alternate_universe", "browsing_history", "language_translation"));
    /**
     * LinkedHashSet keeps the list's order while giving fast contains checks.
     */
    private static final Set<String> ROUTE_SET = Collections.unmodifiableSet(new LinkedHashSet<String>(ROUTES));

    private FriendStarOfflineRouteRegistry() {}

    /**
     * Returns the shared unmodifiable list, so callers cannot add or remove keys.
     */
    public static List<String> allRouteKeys() { return ROUTES; }

    public static boolean isKnownRoute(String routeKey) {
        if (routeKey == null) { return false; }
        // Locale.US keeps the case mapping fixed. In a Turkish locale, for example, LOGIN would
        // lowercase with a dotless i and would not match login.
        return ROUTE_SET.contains(routeKey.trim().toLowerCase(Locale.US));
    }

    public static String normalizeRouteKey(String routeKey) {
        if (routeKey == null) { return UNKNOWN; }
        String normalized = routeKey.trim().toLowerCase(Locale.US);
        // For example, " Saved_Videos " becomes saved_videos, while feed becomes unknown.
        return ROUTE_SET.contains(normalized) ? normalized : UNKNOWN;
    }

    public static String routeKeyForUrl(String rawUrl) {
        if (rawUrl == null || rawUrl.trim().isEmpty()) { return UNKNOWN; }
        try {
            Uri uri = Uri.parse(rawUrl.trim());
            String path = uri.getPath();
            // A URL with no path or only a slash, such as a bare host, is treated as the newsfeed.
            if (path == null || path.isEmpty() || "/".equals(path)) { return "newsfeed"; }
            String lowerPath = path.toLowerCase(Locale.US);
            // This is the text after the final slash: for /app/profile.php it is profile.php. A
            // path ending in a slash gives empty text, which matches no script name.
            String last = lowerPath.substring(lowerPath.lastIndexOf('/') + 1);
            // Exact offline paths are checked before any script name. Their hyphens map to
            // underscore keys, and both the login and home paths give login.
            if (lowerPath.equals("/__friendstar_offline/login") || lowerPath.equals("/__friendstar_offline/home")) { return "login"; }
            if (lowerPath.equals("/__friendstar_offline/registration")) { return "registration"; }
            if (lowerPath.equals("/__friendstar_offline/stories")) { return "stories"; }
            if (lowerPath.equals("/__friendstar_offline/themes")) { return "themes"; }
            if (lowerPath.equals("/__friendstar_offline/about")) { return "about"; }
            if (lowerPath.equals("/__friendstar_offline/reels")) { return "reels"; }
            if (lowerPath.equals("/__friendstar_offline/photos")) { return "photos"; }
            if (lowerPath.equals("/__friendstar_offline/gifts")) { return "gifts"; }
            if (lowerPath.equals("/__friendstar_offline/saved-videos")) { return "saved_videos"; }
            if (lowerPath.equals("/__friendstar_offline/friends")) { return "friendlist"; }
            if (lowerPath.equals("/__friendstar_offline/newsfeed")) { return "newsfeed"; }
            if (lowerPath.equals("/__friendstar_offline/couple")) { return "couple"; }
            if (lowerPath.equals("/__friendstar_offline/notifications")) { return "notifications"; }
            if (lowerPath.equals("/__friendstar_offline/messages")) { return "messages"; }
            if (lowerPath.equals("/__friendstar_offline/backpack")) { return "backpack"; }
            if (lowerPath.equals("/__friendstar_offline/store")) { return "store"; }
            if (lowerPath.equals("/__friendstar_offline/global-chat")) { return "global_chat"; }
            if (lowerPath.equals("/__friendstar_offline/games")) { return "games"; }
            if (lowerPath.equals("/__friendstar_offline/soulmate")) { return "soulmate"; }
            if (lowerPath.equals("/__friendstar_offline/guild")) { return "guild"; }
            if (lowerPath.equals("/__friendstar_offline/groups")) { return "groups"; }
            if (lowerPath.equals("/__friendstar_offline/movies")) { return "movies"; }
            if (lowerPath.equals("/__friendstar_offline/watch-together")) { return "watch_together"; }
            if (lowerPath.equals("/__friendstar_offline/wallet-history")) { return "wallet_history"; }
            if (lowerPath.equals("/__friendstar_offline/seller-wallet")) { return "seller_wallet"; }
            if (lowerPath.equals("/__friendstar_offline/superadmin")) { return "superadmin"; }
            if (lowerPath.equals("/__friendstar_offline/alternate-universe")) { return "alternate_universe"; }
            if (lowerPath.equals("/__friendstar_offline/browsing-history")) { return "browsing_history"; }
            if (lowerPath.equals("/__friendstar_offline/language-translation")) { return "language_translation"; }
            // Script names are matched on the last segment only, whatever directories come before
            // it, and without regard to case because the path was lowercased.
            if (last.equals("login.php")) { return "login"; }
            if (last.equals("register.php") || last.equals("first_login.php")) { return "registration"; }
            if (last.equals("profile.php")) {
                // Tab values are compared ignoring case. For profile.php?tab=Photo the result is
                // photos, and a missing or unlisted tab gives profile.
                String tab = uri.getQueryParameter("tab");
                if ("about".equalsIgnoreCase(tab)) { return "about"; }
                if ("story".equalsIgnoreCase(tab) || "stories".equalsIgnoreCase(tab)) { return "stories"; }
                if ("photos".equalsIgnoreCase(tab) || "photo".equalsIgnoreCase(tab)) { return "photos"; }
                if ("saved".equalsIgnoreCase(tab) || "saved_videos".equalsIgnoreCase(tab)) { return "saved_videos"; }
                return "profile";
            }
            if (last.equals("friendstar_landing.html") || last.equals("about.php")) { return "about"; }
            if (last.equals("story.php") || last.equals("stories.php") || last.equals("friendstar_stories.php")) { return "stories"; }
            if (last.equals("reels.php")) { return "reels"; }
            if (last.equals("group_photo.php") || last.equals("photos.php")) { return "photos"; }
            if (last.equals("gift_api.php") || last.equals("friendstar_gifts.php")) { return "gifts"; }
            if (last.equals("saved_videos.php") || last.equals("saved_videos_api.php")) { return "saved_videos"; }
            if (last.equals("friendlist.php") || last.equals("friend_requests.php")) { return "friendlist"; }
            // Checked before index.php, so /watch/index.php resolves to watch_together rather than
            // newsfeed.
            if (lowerPath.contains("/watch/")) { return "watch_together"; }
            if (last.equals("index.php")) { return "newsfeed"; }
            if (last.equals("notification.php")) { return "notifications"; }
            if (last.equals("messages.php") || last.equals("message.php")) { return "messages"; }
            if (last.equals("backpack.php")) { return "backpack"; }
            if (last.equals("store.php")) { return "store"; }
            if (last.equals("global_chat.php")) { return "global_chat"; }
            if (last.equals("party.php")) {
                String room = uri.getQueryParameter("room");
                String roomId = uri.getQueryParameter("room_id");
                // A room or room_id holding only spaces counts as absent: party.php?room= gives
                // party_lobby, while party.php?room_id=7 gives party_room.
                return hasText(room) || hasText(roomId) ? "party_room" : "party_lobby";
            }
            if (last.equals("games.php")) { return "games"; }
            if (last.equals("couple.php")) { return "couple"; }
            if (last.equals("soulmate.php")) { return "soulmate"; }
            if (last.equals("guild.php")) { return "guild"; }
            if (last.equals("groups.php") || last.equals("group_message.php")) { return "groups"; }
            // Any path containing a movies directory resolves to movies, whatever its script name.
            if (last.equals("movies.php") || lowerPath.contains("/movies/")) { return "movies"; }
            if (last.equals("watch_together.php") || lowerPath.contains("/watch/")) { return "watch_together"; }
            if (last.equals("wallet.php")) { return "wallet_history"; }
            if (last.equals("seller_wallet.php")) { return "seller_wallet"; }
            if (last.equals("superadmin.php") || last.equals("admin_approval.php")) { return "superadmin"; }
            if (last.equals("theme.php") || last.equals("themes.php") || last.equals("theme_api.php")) { return "themes"; }
            if (last.equals("universe.php") || last.equals("alternate_universe.php")) { return "alternate_universe"; }
            if (last.equals("language.php") || last.equals("language_translation.php") || last.equals("friendstar_languages.php") || last.equals("language_api.php") || last.equals("translate_api.php")) { return "language_translation"; }
            // Some keys, such as browsing_history, can only be reached through their exact offline
            // path above.
            return UNKNOWN;
        } catch (Throwable ignored) {
            return UNKNOWN;
        }
    }

    /**
     * Null, empty and whitespace-only values all count as having no text.
     */
    private static boolean hasText(String value) { return value != null && !value.trim().isEmpty(); }
}

/*
 * Starts MainActivity with no network and asks its own WebViewClient for pages, checking their
 * titles and content. The tests cover every offline route and the home page, snapshots handed in
 * through the bridge, and the packaged games script. They also cover the gate that answers with
 * the login page until an account is saved and an offline session is begun. offlineBridge is
 * shared with the other tests.
 */
package world.friendstar.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static world.friendstar.app.FriendStarLauncher.answer;
import static world.friendstar.app.FriendStarLauncher.title;

import android.webkit.WebResourceResponse;
import android.webkit.WebView;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.LinkedHashMap;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Offline pages as MainActivity's own WebViewClient answers them with no network. */
@RunWith(RobolectricTestRunner.class)
public class OfflinePagesTest {
    /**
     * Prefix of the app's own offline page URLs; a route name is appended.
     */
    private static final String OFFLINE = "https://social-app.example/__friendstar_offline/";
    private MainActivity activity;
    private WebView web;
    private MainActivity.OfflineBridge bridge;

    /**
     * The offline bridge is registered on the WebView under "FriendStarAndroidOffline"; the cast
     * fails if something else is registered there.
     */
    static MainActivity.OfflineBridge offlineBridge(WebView web) {
        return (MainActivity.OfflineBridge) shadowOf(web).getJavascriptInterface("FriendStarAndroidOffline");
    }

    @Before
    public void startOffline() {
        // The network is cleared before the activity is built, so it starts offline.
        MainActivityStartTest.setOnline(false);
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        web = MainActivityStartTest.webViewOf(activity);
        bridge = offlineBridge(web);
    }

    @Test
    public void eachRouteAndTheHomePageOpenTheirOwnPage() {
        // The account and session come first; without them live pages answer with the login page,
        // as the last test shows.
        bridge.saveAuthenticatedAccount("u1", "Ada", "dark", "en", "https://social-app.example/");
        assertTrue(bridge.beginOfflineSession());
        // Keyed by URL, which doubles as the failure message; insertion order makes failures
        // report in the listed order.
        Map<String, String> titles = new LinkedHashMap<>();
        titles.put(OFFLINE + "home", "FriendStar Offline");
        titles.put(OFFLINE + "login", "FriendStar Offline Login");
        titles.put("https://social-app.example/__friendstar_offline/registration", "FriendStar Offline Registration");
        // Site URLs map to offline pages too: a profile with tab=about opens About, and party.php
        // opens the room when a room is given and the lobby when none is.
        titles.put("https://social-app.example/profile.php?user=u1", "Offline Profile");
        titles.put("https://social-app.example/profile.php?user=u1&tab=about", "Offline About");
        titles.put(OFFLINE + "stories", "Offline Stories / MyDay");
        titles.put(OFFLINE + "reels", "Offline Reels");
        titles.put(OFFLINE + "photos", "Offline Photos");
        titles.put(OFFLINE + "gifts", "Offline Gifts");
        titles.put(OFFLINE + "saved-videos", "Offline Saved Videos");
        titles.put("https://social-app.example/friendlist.php?user=u1", "Offline Friend List");
        titles.put(OFFLINE + "newsfeed", "Offline Newsfeed");
        titles.put(OFFLINE + "notifications", "Offline Notifications");
        titles.put(OFFLINE + "messages", "Offline Messages");
        titles.put(OFFLINE + "backpack", "Offline Backpack");
        titles.put(OFFLINE + "store", "Offline Store · FriendStar");
        titles.put(OFFLINE + "global-chat", "Offline Global Chat · FriendStar");
        titles.put("https://social-app.example/party.php?room=r1", "Offline Party");
        titles.put("https://social-app.example/party.php", "Offline Party Lobby");
        titles.put(OFFLINE + "games", "Offline Games · FriendStar");
        titles.put(OFFLINE + "couple", "Offline Couple");
        titles.put(OFFLINE + "soulmate", "Offline Soulmate");
        titles.put(OFFLINE + "guild", "Offline Guilds");
        titles.put(OFFLINE + "groups", "Offline Groups");
        titles.put(OFFLINE + "movies", "Offline Movies");
        titles.put(OFFLINE + "watch-together", "Offline Watch Together");
        titles.put(OFFLINE + "wallet-history", "Offline Wallet History");
        titles.put(OFFLINE + "seller-wallet", "Offline Seller Wallet");
        titles.put(OFFLINE + "superadmin", "Offline Superadmin Snapshot");
        titles.put(OFFLINE + "themes", "Offline Themes · FriendStar");
        titles.put(OFFLINE + "alternate-universe", "Offline Alternate Universe");
        titles.put(OFFLINE + "browsing-history", "Offline Browsing History & Media Vault");
        titles.put(OFFLINE + "language-translation", "Offline Language & Translation");
        for (Map.Entry<String, String> page : titles.entrySet()) {
            assertEquals(page.getKey(), page.getValue(), title(answer(web, page.getKey())));
        }
        // A repeated URL key would overwrite an entry and lower this count, so 33 confirms every
        // page was checked.
        assertEquals(33, titles.size());
    }

    @Test
    public void aSnapshotHandedInShowsOnItsOfflinePage() {
        bridge.saveAuthenticatedAccount("u1", "Ada", "dark", "en", "https://social-app.example/");
        // This page is answered without beginOfflineSession; the snapshot's line shows and the
        // empty-state text does not.
        assertTrue(bridge.putSnapshot("notifications", "https://social-app.example/notification.php", "application/json",
                "{\"viewer_user_id\":\"u1\",\"captured_at\":1700000000,\"items\":[{\"notification_id\":\"n1\","
                        + "\"actor_name\":\"Bob\",\"line\":\"Bob liked your photo\"}]}", 0L, "v1", "", ""));
        String page = answer(web, OFFLINE + "notifications");
        assertTrue(page.contains("Bob liked your photo"));
        assertFalse(page.contains("No notifications cached yet"));
    }

    @Test
    public void pagesSavedFromTheSiteShowOffline() {
        bridge.saveAuthenticatedAccount("u1", "Ada", "dark", "en", "https://social-app.example/");
        bridge.beginOfflineSession();
        // The profile snapshot's display_name is added to both profile titles; the reels page
        // lists the author and uses the cached video URL as its src.
        assertTrue(bridge.putSnapshot("profile", "https://social-app.example/profile.php?user=u1", "application/json",
                "{\"display_name\":\"Ada Lovelace\"}", 0L, "", "", ""));
        assertTrue(bridge.putSnapshot("reels", "https://social-app.example/reels.php", "application/json",
                "{\"reels\":[{\"id\":\"r1\",\"author_name\":\"Bob Reeler\",\"video_url\":\"https://social-app.example/uploads/r1.mp4\"}]}",
                0L, "", "", ""));
        assertEquals("Offline Profile · Ada Lovelace", title(answer(web, "https://social-app.example/profile.php?user=u1")));
        assertEquals("Offline About · Ada Lovelace", title(answer(web, "https://social-app.example/profile.php?user=u1&tab=about")));
        String reels = answer(web, "https://social-app.example/reels.php");
        assertTrue(reels.contains("Bob Reeler"));
        assertTrue(reels.contains("src=\"https://social-app.example/uploads/r1.mp4\""));
    }

    @Test
    public void theGamesPageScriptIsAnsweredFromThePackagedBundle() throws Exception {
        // A subresource request for the games script is answered from the packaged asset, and the
        // audit and integration status then report the bundle manifest as loaded and ready.
        WebResourceResponse script = shadowOf(web).getWebViewClient().shouldInterceptRequest(web,
                FriendStarLauncher.get("https://social-app.example/games.js?game=pool", false));
        assertTrue(script.getMimeType().contains("javascript"));
        // The asset path is relative, so it resolves against the working directory the tests run
        // in.
        assertArrayEquals(Files.readAllBytes(Paths.get("src/main/assets/games.js")), script.getData().readAllBytes());
        assertTrue(activity.audit.statusJson().getJSONObject("bundle").getBoolean("manifest_loaded"));
        assertTrue(activity.integration.statusJson().getJSONObject("bundle").getBoolean("ready"));
    }

    @Test
    public void liveAndHomePagesWaitForTheOfflineSession() {
        // With no account stored, offlineAccount is "{}" and the session cannot begin; live, home
        // and unknown pages answer with the login page, while registration keeps its own page.
        assertEquals("{}", bridge.offlineAccount());
        assertFalse("no verified account is stored", bridge.beginOfflineSession());
        assertEquals("FriendStar Offline Login", title(answer(web, "https://social-app.example/profile.php?user=u1")));
        assertEquals("FriendStar Offline Login", title(answer(web, OFFLINE + "home")));
        assertEquals("FriendStar Offline Login", title(answer(web, "https://social-app.example/nowhere.php")));
        assertEquals("FriendStar Offline Registration", title(answer(web, OFFLINE + "registration")));

        // Once an account is saved and the session begun, the home page and unknown site pages
        // answer with the offline home, and the profile answers with its own page.
        bridge.saveAuthenticatedAccount("u1", "Ada", "dark", "en", "https://social-app.example/");
        assertTrue(bridge.offlineAccount().contains("\"user_id\":\"u1\""));
        assertTrue(bridge.beginOfflineSession());
        assertEquals("FriendStar Offline", title(answer(web, OFFLINE + "home")));
        assertEquals("Offline Profile", title(answer(web, "https://social-app.example/profile.php?user=u1")));
        assertEquals("FriendStar Offline", title(answer(web, "https://social-app.example/nowhere.php")));
    }
}

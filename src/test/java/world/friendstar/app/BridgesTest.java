/*
 * Drives MainActivity's JavaScript bridges the way the pages would, and checks where each call
 * lands. The effects are read back from the offline store, from pages the activity's WebViewClient
 * answers, from services started on the application, and from what the WebView is told on network
 * changes. Before each test the activity is built, its WebView and offline bridge are looked up
 * with helpers from the other tests, an account is saved and an offline session is begun, in that
 * order.
 */
package world.friendstar.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static world.friendstar.app.FriendStarLauncher.answer;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.webkit.CookieManager;
import android.webkit.WebView;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowConnectivityManager;

/** The bridges and network events of the running activity, as the pages reach them. */
@RunWith(RobolectricTestRunner.class)
public class BridgesTest {
    /**
     * Prefix of the app's own offline page URLs; a route name is appended, as in OFFLINE +
     * "newsfeed".
     */
    private static final String OFFLINE = "https://social-app.example/__friendstar_offline/";
    private MainActivity activity;
    private WebView web;
    private MainActivity.OfflineBridge bridge;
    /**
     * A separate store over the activity; the tests read through it what the bridge calls wrote,
     * so both are expected to see the same saved data.
     */
    private FriendStarOfflineStore store;

    @Before
    public void start() {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        web = MainActivityStartTest.webViewOf(activity);
        bridge = OfflinePagesTest.offlineBridge(web);
        store = new FriendStarOfflineStore(activity);
        // The account must be saved first: OfflinePagesTest shows beginOfflineSession returns
        // false while no account is stored.
        bridge.saveAuthenticatedAccount("u1", "Ada", "dark", "en", "https://social-app.example/");
        bridge.beginOfflineSession();
    }

    @Test
    public void aThemeChosenOfflineIsSavedMarkedPendingAndShown() {
        // The theme is written to the store and also held as pending, and the newsfeed page
        // renders it at once as its data-theme.
        bridge.setOfflineAppTheme("light-blue");
        assertEquals("light-blue", store.appTheme());
        assertEquals("light-blue", bridge.pendingAppTheme());
        assertTrue(answer(web, OFFLINE + "newsfeed").contains("data-theme=\"light-blue\""));
        // Clearing with the same theme name empties the pending value to "".
        bridge.clearPendingAppTheme("light-blue");
        assertEquals("", bridge.pendingAppTheme());
    }

    @Test
    public void aLanguagePreferenceNeedsASavedPack() {
        // Refused while no "fr" pack exists; once the pack is saved for u1 the same call succeeds
        // and "fr" becomes the pending language.
        assertFalse(bridge.setOfflineLanguagePreference("fr"));
        assertTrue(bridge.saveOfflineLanguagePack("u1", "fr", "Français", "{}", "{}", "{\"Hello\":\"Bonjour\"}"));
        assertTrue(bridge.setOfflineLanguagePreference("fr"));
        assertEquals("fr", bridge.pendingOfflineLanguage());
    }

    @Test
    public void draftsAreSavedAndCleared() {
        // The registration draft appears in the offline registration page and is gone from it
        // after clearing.
        bridge.saveOfflineRegistrationDraft("new@friend.example");
        assertTrue(answer(web, OFFLINE + "registration").contains("new@friend.example"));
        bridge.clearOfflineRegistrationDraft();
        assertFalse(answer(web, OFFLINE + "registration").contains("new@friend.example"));

        // Message drafts are keyed by the signed-in user (u1) and the peer (u2); after clearing,
        // the store returns "{}" for that pair.
        bridge.saveOfflineMessageDraft("u2", "see you soon");
        assertTrue(store.messageDraftJson("u1", "u2").contains("see you soon"));
        bridge.clearOfflineMessageDraft("u2");
        assertEquals("{}", store.messageDraftJson("u1", "u2"));
    }

    @Test
    public void partyRoomControlsReachTheStoreAndShowOnTheRoomPage() throws Exception {
        // Seat 12 is refused because it lies past the count of 10; the later seat 3 replaces seat
        // 2, as seat_index 3 below shows.
        assertTrue(bridge.setOfflinePartySeat("r1", 2, 10));
        assertFalse("a seat past the room's count is not saved", bridge.setOfflinePartySeat("r1", 12, 10));
        assertTrue(bridge.setOfflinePartySeat("r1", 3, 10));
        bridge.setOfflinePartyMuted("r1", false);
        bridge.setOfflinePartySpeaker("r1", false);
        bridge.setOfflinePartyRoomTheme("r1", "light-red");
        assertTrue(bridge.setOfflinePartyClosePending("r1", true));

        // The sync state reports the latest local choice for each control along with its pending
        // flag; acknowledging "seat" turns seat_pending to false.
        JSONObject sync = new JSONObject(bridge.offlinePartySyncStateJson("r1", 10));
        assertEquals(3, sync.getInt("seat_index"));
        assertFalse(sync.getBoolean("muted"));
        assertFalse(sync.getBoolean("speaker_enabled"));
        assertEquals("light-red", sync.getString("room_theme"));
        assertTrue(sync.getBoolean("close_pending"));
        bridge.acknowledgeOfflinePartySync("r1", "seat");
        assertFalse(new JSONObject(bridge.offlinePartySyncStateJson("r1", 10)).getBoolean("seat_pending"));

        // A room snapshot with seat_count 10; the offline room page combines it with the local
        // choices, marking seat 3 as mine and showing the chosen theme, speaker and mute state.
        assertTrue(bridge.putSnapshot("party_room", "https://social-app.example/party.php?room=r1", "application/json",
                "{\"room\":{\"name\":\"Chill\",\"seat_count\":10,\"can_close\":true}}", 0L, "", "", ""));
        // With no active network the room URL is answered by the app itself from the snapshot.
        MainActivityStartTest.setOnline(false);
        String room = answer(web, "https://social-app.example/party.php?room=r1");
        assertTrue(room.contains("class=\"offline-seat is-mine\" data-seat=\"3\""));
        assertTrue(room.contains("data-room-theme=\"light-red\""));
        assertTrue(room.contains("speaker=false"));
        assertTrue(room.contains("muted=false"));
    }

    @Test
    public void setPartySessionStartsAndStopsPartyAudio() {
        Application app = RuntimeEnvironment.getApplication();
        // The party bridge is registered on the WebView under the name "FriendStarAndroidParty".
        MainActivity.PartyBridge party = (MainActivity.PartyBridge) shadowOf(web).getJavascriptInterface("FriendStarAndroidParty");
        party.setPartySession(true, "https://social-app.example/party.php?room=r1", "r1", "tok", "https://social-app.example/party_api.php");
        // Starting a session starts PartyAudioService carrying the page URL and seat token extras;
        // the two-argument call ends it, which sends ACTION_STOP to the service.
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(PartyAudioService.class.getName(), started.getComponent().getClassName());
        assertEquals("https://social-app.example/party.php?room=r1", started.getStringExtra(PartyAudioService.EXTRA_URL));
        assertEquals("tok", started.getStringExtra(PartyAudioService.EXTRA_SEAT_TOKEN));
        party.setPartySession(false, "https://social-app.example/party.php");
        assertEquals(PartyAudioService.ACTION_STOP, shadowOf(app).getNextStartedService().getAction());
    }

    @Test
    public void losingAndRegainingTheNetworkTellsThePageAndTheSyncParts() {
        ShadowConnectivityManager cm = shadowOf((ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE));
        // The activity registers exactly one network callback, which the test then calls by hand.
        assertEquals(1, cm.getNetworkCallbacks().size());
        ConnectivityManager.NetworkCallback callback = cm.getNetworkCallbacks().iterator().next();

        // The active network is cleared before onLost so the activity sees no network; the page
        // then gets a connectivity-changed event with online false, and the WebView moves to the
        // offline home because a session was begun.
        cm.setActiveNetworkInfo(null);
        callback.onLost(null);
        assertTrue(shadowOf(web).getLastEvaluatedJavascript().contains("friendstar:connectivity-changed',{detail:{online:false}"));
        assertEquals(FriendStarOfflineLoginContainer.OFFLINE_HOME_URL, shadowOf(web).getLastLoadedUrl());

        // onAvailable tells the page online true and stamps last_reconnect_at in both the
        // integration and coordinator status.
        callback.onAvailable(null);
        assertTrue(shadowOf(web).getLastEvaluatedJavascript().contains("{detail:{online:true}"));
        assertTrue(activity.integration.statusJson().optLong("last_reconnect_at") > 0);
        assertTrue(activity.coordinator.statusJson().optLong("last_reconnect_at") > 0);
    }

    @Test
    public void signingOutEndsTheOfflineSession() {
        // After sign-out, losing the network loads the offline login instead of the home, and the
        // offline home URL itself answers with the login page.
        bridge.clearAuthenticatedAccount();
        ShadowConnectivityManager cm = shadowOf((ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE));
        cm.setActiveNetworkInfo(null);
        cm.getNetworkCallbacks().iterator().next().onLost(null);
        assertEquals(FriendStarOfflineLoginContainer.OFFLINE_LOGIN_URL, shadowOf(web).getLastLoadedUrl());
        assertEquals("FriendStar Offline Login", FriendStarLauncher.title(answer(web, OFFLINE + "home")));
    }

    @Test
    public void aFinishedPageIsRecordedAndTheSessionCookieStartsAlerts() throws Exception {
        // The cookie must be set before onPageFinished. The finished page is then recorded in u1's
        // history with route key profile, and NativeEventService is started carrying that cookie.
        CookieManager.getInstance().setCookie("https://social-app.example/", "fs_session=abc");
        shadowOf(web).getWebViewClient().onPageFinished(web, "https://social-app.example/profile.php?user=u1");
        assertEquals("https://social-app.example/profile.php?user=u1",
                new org.json.JSONArray(store.browsingHistoryJson("u1", 10)).getJSONObject(0).getString("url"));
        assertTrue(store.recentHistoryJson(10).contains("\"route_key\":\"profile\""));
        Intent alerts = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(NativeEventService.class.getName(), alerts.getComponent().getClassName());
        assertEquals("fs_session=abc", alerts.getStringExtra(NativeEventService.EXTRA_COOKIE));
    }
}

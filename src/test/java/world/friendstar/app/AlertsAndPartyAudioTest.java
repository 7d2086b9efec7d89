/*
 * Robolectric tests drive NativeEventService, ChatHeadService and PartyAudioService through
 * intents and check the notifications, service starts, windows and seat state they produce,
 * against the server that StandInProcess starts once for the class. Before each test a new user
 * signs in, and the test then creates its events, calls and seats through that server's __standin
 * endpoints. Services start through ServiceController; later start commands reuse the same
 * instance with new intents, and await polls while advancing Robolectric's main looper.
 */
package world.friendstar.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.os.Looper;
import android.service.notification.StatusBarNotification;
import android.view.View;
import android.webkit.CookieManager;
import android.widget.TextView;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowWindowManagerImpl;

/** NativeEventService, ChatHeadService and PartyAudioService against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class AlertsAndPartyAudioTest {
    private Application app;
    private NotificationManager notifications;
    private String user;
    private String cookie;
    private ServiceController<NativeEventService> alerts;
    private ServiceController<PartyAudioService> party;

    @BeforeClass
    public static void startStandIn() throws Exception {
        StandInProcess.start();
    }

    @Before
    public void signIn() throws Exception {
        app = RuntimeEnvironment.getApplication();
        notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // nanoTime gives each test its own user name, so server data from one test never matches
        // another's.
        user = "u" + System.nanoTime();
        // The server's JSON reply carries the session cookie in its "cookie" field.
        cookie = new JSONObject(post("https://social-app.example/__standin/session", "user=" + user)).getString("cookie");
    }

    @After
    public void stop() {
        if (alerts != null) alerts.destroy();
        if (party != null) party.destroy();
    }

    @Test
    public void aMessageBecomesANotificationThatOpensItsPage() throws Exception {
        // A zero timestamp sends none, leaving the time to the server.
        event("message", "Bob", "messages.php?c=5", "", 0);
        startAlerts();
        await("the message", () -> shown("Bob") != null);
        // The tap is simulated by launching MainActivity with the notification's saved intent; its
        // relative URL goes through MainActivity.resolve to SITE_ROOT followed by
        // messages.php?c=5.
        Intent tap = shadowOf(shown("Bob").contentIntent).getSavedIntent();
        MainActivity opened = Robolectric.buildActivity(MainActivity.class, tap).setup().get();
        assertEquals("https://social-app.example/messages.php?c=5",
                shadowOf(MainActivityStartTest.webViewOf(opened)).getLastLoadedUrl());
    }

    @Test
    public void aCallRingsUntilDeclinedOrNoLongerListed() throws Exception {
        // Call ids include the user name, so each test's calls are distinct on the server.
        event("call", "Carol", "messages.php?c=7", "c1-" + user, 0);
        startAlerts();
        await("the call", () -> shown("Carol") != null);
        Notification call = shown("Carol");
        // A ringing call stays ongoing and offers Decline first, Answer second; Answer appends
        // call_action=answer to the event's URL.
        assertTrue((call.flags & Notification.FLAG_ONGOING_EVENT) != 0);
        assertEquals("Decline", call.actions[0].title.toString());
        assertEquals("Answer", call.actions[1].title.toString());
        assertEquals("messages.php?c=7&call_action=answer",
                shadowOf(call.actions[1].actionIntent).getSavedIntent().getStringExtra(MainActivity.EXTRA_URL));

        // The Decline intent goes to the same service instance as a new start command.
        alerts.withIntent(shadowOf(call.actions[0].actionIntent).getSavedIntent()).startCommand(0, 2);
        await("the declined call to be cancelled", () -> shown("Carol") == null);
        // The declined call must be gone from the events the server lists for this cookie.
        assertFalse("the server ended the call", get("https://social-app.example/native_events_api.php").contains("c1-" + user));
        // startedServiceActions drains every service start queued since the test began.
        assertTrue(startedServiceActions().contains(ChatHeadService.ACTION_HIDE_OVERLAY));

        event("call", "Dave", "messages.php?c=8", "c2-" + user, 0);
        refresh();
        await("the second call", () -> shown("Dave") != null);
        // Drains what the second call started, so the later check sees only what follows the
        // hangup.
        startedServiceActions();
        // The server ends the call itself; after refresh the service must find it no longer
        // listed.
        post("https://social-app.example/__standin/hangup", "call_id=c2-" + user);
        refresh();
        await("the ended call to be cancelled", () -> shown("Dave") == null);
        assertTrue(startedServiceActions().contains(ChatHeadService.ACTION_HIDE_CALL_OVERLAY));
    }

    @Test
    public void oldEventsAreSkippedAndEachEventIsShownOnce() throws Exception {
        // Timestamps are in seconds; this one is 300 seconds, five minutes, old and must be
        // skipped.
        event("message", "Old news", "messages.php", "", System.currentTimeMillis() / 1000L - 300L);
        event("message", "Fresh", "messages.php", "", 0);
        startAlerts();
        await("the fresh message", () -> shown("Fresh") != null);
        assertNull(shown("Old news"));

        // With everything cancelled, a re-posted "Fresh" would appear again, which the assertion
        // below rules out.
        notifications.cancelAll();
        event("message", "Fresher", "messages.php", "", 0);
        refresh();
        await("the next message", () -> shown("Fresher") != null);
        assertNull("a delivered event is not shown again", shown("Fresh"));
    }

    @Test
    public void aCallShowsTheChatHeadOverlayWhenAllowed() throws Exception {
        // Both the chat_heads_enabled preference and the overlay permission are turned on before
        // the call arrives.
        app.getSharedPreferences("friendstar_native", Context.MODE_PRIVATE).edit().putBoolean("chat_heads_enabled", true).commit();
        ShadowSettings.setCanDrawOverlays(true);
        event("call", "Erin", "messages.php?c=9", "c3-" + user, 0);
        startAlerts();
        List<Intent> heads = new ArrayList<>();
        await("the overlay request", () -> {
            // Each poll drains the started-service queue, keeping only show-call-overlay requests.
            for (Intent next; (next = shadowOf(app).getNextStartedService()) != null; ) {
                if (ChatHeadService.ACTION_SHOW_CALL_OVERLAY.equals(next.getAction())) heads.add(next);
            }
            return !heads.isEmpty();
        });

        // The captured request is replayed into a real ChatHeadService.
        ServiceController<ChatHeadService> head = Robolectric.buildService(ChatHeadService.class, heads.get(0)).create().startCommand(0, 1);
        ShadowWindowManagerImpl windows = Shadow.extract(head.get().getSystemService(Context.WINDOW_SERVICE));
        List<View> views = windows.getViews();
        // ShadowWindowManagerImpl lists views added through WindowManager; exactly one is
        // expected.
        assertEquals(1, views.size());
        // ChatHeadService writes title, newline, text, so the view begins with the caller's name.
        assertTrue(((TextView) views.get(0)).getText().toString().startsWith("Erin"));
        views.get(0).performClick();
        // The activity started by the click carries the answer URL taken from the call's intent.
        assertEquals("messages.php?c=9&call_action=answer",
                shadowOf(app).getNextStartedActivity().getStringExtra(MainActivity.EXTRA_URL));

        // After the hide action the window list is empty again.
        head.withIntent(new Intent(ChatHeadService.ACTION_HIDE_CALL_OVERLAY)).startCommand(0, 2);
        assertTrue(windows.getViews().isEmpty());
    }

    @Test
    public void partyAudioKeepsItsSeatAliveUntilLostOrStopped() throws Exception {
        String room = "r-" + user;
        CookieManager.getInstance().setCookie(MainActivity.SITE_ROOT, cookie);
        SharedPreferences seat = app.getSharedPreferences("friendstar_party_native", Context.MODE_PRIVATE);
        // takeSeat claims the room's seat on the server and returns its token, with which the
        // service starts.
        party = Robolectric.buildService(PartyAudioService.class, seatIntent(room, takeSeat(room))).create().startCommand(0, 1);
        assertEquals("FriendStar Party Room",
                shadowOf(party.get()).getLastForegroundNotification().extras.getString(Notification.EXTRA_TITLE));
        // Heartbeats are delayed posts, which run only because await advances the main looper.
        await("a heartbeat", () -> seatState(room).optInt("heartbeats") >= 1);
        assertTrue(seatState(room).optBoolean("mic_live"));
        AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
        // While the service runs, audio is in voice-call mode.
        assertEquals(AudioManager.MODE_IN_COMMUNICATION, audio.getMode());

        // Claiming the seat again issues a new token, so the service's token no longer holds it.
        takeSeat(room);
        int held = seatState(room).optInt("heartbeats");
        // An intent with no action is a plain restart; held is read before it and must not change
        // while the lost seat is cleared.
        party.withIntent(new Intent()).startCommand(0, 2);
        await("the lost seat to be cleared", () -> seat.getString("seat_session_token", "").isEmpty());
        assertEquals("no heartbeat counts for a seat another holds", held, seatState(room).optInt("heartbeats"));

        // A fresh token in a new start command takes the seat back.
        party.withIntent(seatIntent(room, takeSeat(room))).startCommand(0, 3);
        assertFalse(seat.getString("seat_session_token", "").isEmpty());
        party.withIntent(new Intent(PartyAudioService.ACTION_STOP)).startCommand(0, 4);
        assertTrue(seat.getString("seat_session_token", "").isEmpty());
        assertFalse(PartyAudioService.isRunning());
        // Destroyed here and nulled, so stop() does not destroy it a second time.
        party.destroy();
        party = null;
        assertEquals("the device leaves voice-call routing", AudioManager.MODE_NORMAL, audio.getMode());
    }

    private Intent seatIntent(String room, String token) {
        return new Intent(PartyAudioService.ACTION_START)
                .putExtra(PartyAudioService.EXTRA_URL, "https://social-app.example/party.php?room=" + room)
                .putExtra(PartyAudioService.EXTRA_ROOM_ID, room)
                .putExtra(PartyAudioService.EXTRA_SEAT_TOKEN, token)
                .putExtra(PartyAudioService.EXTRA_MIC_ACTIVE, true);
    }

    private String takeSeat(String room) throws Exception {
        return new JSONObject(post("https://social-app.example/__standin/seat", "room=" + room)).getString("seat_session_token");
    }

    /**
     * A failed read yields an empty object, so optInt gives 0, optBoolean gives false, and await
     * keeps polling instead of failing at once.
     */
    private JSONObject seatState(String room) {
        try {
            return new JSONObject(get("https://social-app.example/__standin/seat?room=" + room));
        } catch (Exception e) {
            return new JSONObject();
        }
    }

    private void startAlerts() {
        alerts = Robolectric.buildService(NativeEventService.class,
                new Intent().putExtra(NativeEventService.EXTRA_COOKIE, cookie)).create().startCommand(0, 1);
    }

    private void refresh() {
        // Delivers ACTION_REFRESH to the running alert service; every refresh uses start id 3.
        alerts.withIntent(new Intent(NativeEventService.ACTION_REFRESH)).startCommand(0, 3);
    }

    /**
     * Title, URL and call id are form-encoded; the user name needs no encoding, being "u" plus
     * digits.
     */
    private void event(String type, String title, String url, String callId, long timestamp) throws Exception {
        post("https://social-app.example/__standin/event", "user=" + user + "&type=" + type + "&title=" + enc(title)
                + "&url=" + enc(url) + "&call_id=" + enc(callId) + (timestamp > 0 ? "&timestamp=" + timestamp : ""));
    }

    /**
     * Finds an active notification by its title extra, or null when none matches.
     */
    private Notification shown(String title) {
        for (StatusBarNotification n : notifications.getActiveNotifications()) {
            if (title.equals(n.getNotification().extras.getString(Notification.EXTRA_TITLE))) return n.getNotification();
        }
        return null;
    }

    /**
     * getNextStartedService removes what it returns, so each call empties the queue.
     */
    private List<String> startedServiceActions() {
        List<String> actions = new ArrayList<>();
        for (Intent next; (next = shadowOf(app).getNextStartedService()) != null; ) actions.add(next.getAction());
        return actions;
    }

    private static void await(String what, BooleanSupplier condition) throws InterruptedException {
        // The 20-second deadline is wall-clock time, not Robolectric's clock.
        long end = System.currentTimeMillis() + 20000L;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting for " + what);
            // Robolectric's clock moves only when told: delayed posts (the seat heartbeat) need it.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100L));
            // Real time passes as well, for the services' HTTP exchanges with the server.
            Thread.sleep(100L);
        }
    }

    private static String enc(String value) throws Exception {
        return URLEncoder.encode(value, "UTF-8");
    }

    /**
     * Unlike get, post sends no cookie.
     */
    private String post(String url, String form) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        c.setDoOutput(true);
        c.setConnectTimeout(5000);
        c.setReadTimeout(5000);
        c.getOutputStream().write(form.getBytes(StandardCharsets.UTF_8));
        return read(c);
    }

    private String get(String url) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        c.setRequestProperty("Cookie", cookie);
        return read(c);
    }

    /**
     * Sets the 5-second timeouts again, which get's connection would otherwise lack.
     */
    private static String read(HttpURLConnection c) throws Exception {
        c.setConnectTimeout(5000);
        c.setReadTimeout(5000);
        try (InputStream in = c.getInputStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }
}

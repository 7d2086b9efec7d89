/*
 * Runs a foreground Android service that polls a JSON events endpoint every four seconds on a
 * background HandlerThread and turns new call, message and notification events into system
 * notifications. The session cookie comes from start intents and is persisted in
 * SharedPreferences, so polling can resume after a restart. Delivered event ids are kept in a
 * bounded set so later polls don't notify twice. Call notifications are cancelled once their ids
 * drop out of a later successful poll. The Decline action routes back into this service, which
 * POSTs the decline and clears the notification and overlay. All network work runs on the handler
 * thread, and onCreate must create the channels before startForeground.
 */
package world.friendstar.app;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioAttributes;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.provider.Settings;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

public class NativeEventService extends Service {
    /**
     * These are the actions onStartCommand checks for. Any other action, including the refresh one
     * or none at all, takes the default path: it may store a cookie and then triggers a poll.
     */
    public static final String ACTION_STOP = "world.friendstar.app.STOP_ALERTS";
    public static final String ACTION_REFRESH = "world.friendstar.app.REFRESH_ALERTS";
    public static final String ACTION_DECLINE_CALL = "world.friendstar.app.DECLINE_CALL";
    public static final String EXTRA_COOKIE = "cookie";
    public static final String EXTRA_CALL_ID = "call_id";
    public static final String EXTRA_EVENT_ID = "event_id";

    private static final String PREFS = "friendstar_native";
    private static final String ENDPOINT = "https://social-app.example/native_events_api.php";
    private static final String CALL_ACTION_ENDPOINT = "https://social-app.example/native_call_action_api.php";
    private static final String CHANNEL_SERVICE = "friendstar_alert_service";
    private static final String CHANNEL_CALLS = "friendstar_calls";
    private static final String CHANNEL_MESSAGES = "friendstar_messages";
    private static final int SERVICE_ID = 5170800;
    /**
     * The delay is counted from the end of one poll to the start of the next, because postDelayed
     * runs only after pollOnce returns. A slow request therefore stretches the real interval.
     */
    private static final long POLL_MS = 4000L;

    private HandlerThread thread;
    private Handler handler;
    private String cookie = "";
    /**
     * Set for the whole of pollOnce and cleared in its finally block. While it is set, another
     * call returns at once without a request.
     */
    private volatile boolean polling = false;
    /**
     * Seconds since the epoch. handleEvent uses it to drop non-call events dated more than 20
     * seconds before the service started.
     */
    private long startedAtSeconds;

    /**
     * Reposts itself after every poll, forming one repeating chain that only onDestroy's
     * removeCallbacksAndMessages stops. The extra polls posted from onStartCommand use a method
     * reference, so they never start a second chain.
     */
    private final Runnable pollRunnable = new Runnable() {
        @Override public void run() {
            pollOnce();
            if (handler != null) handler.postDelayed(this, POLL_MS);
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        // Recorded before the first poll so the staleness cutoff in handleEvent is valid from the
        // start.
        startedAtSeconds = System.currentTimeMillis() / 1000L;
        createChannels();
        // The channels must exist before this on API 26+, since the notification is built on the
        // service channel. The service must also go foreground before doing any other work.
        startForeground(SERVICE_ID, serviceNotification());
        thread = new HandlerThread("FriendStarNativeEvents");
        thread.start();
        handler = new Handler(thread.getLooper());
        SharedPreferences prefs = getSharedPreferences(PREFS, MODE_PRIVATE);
        // Restoring the saved cookie lets polling continue when the system restarts this sticky
        // service with a null intent.
        cookie = prefs.getString("event_cookie", "");
        handler.post(pollRunnable);
    }

    @Override
    public IBinder onBind(Intent intent) { return null; }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // stopSelf leads to onDestroy, which clears the handler queue and ends the poll chain.
        if (intent != null && ACTION_STOP.equals(intent.getAction())) {
            stopSelf();
            return START_NOT_STICKY;
        }
        // The extras are read on the main thread, but the POST runs on the handler thread. This
        // path returns without triggering a poll.
        if (intent != null && ACTION_DECLINE_CALL.equals(intent.getAction())) {
            String callId = intent.getStringExtra(EXTRA_CALL_ID);
            String eventId = intent.getStringExtra(EXTRA_EVENT_ID);
            if (handler != null) handler.post(() -> declineCall(callId, eventId));
            return START_STICKY;
        }
        // A non-blank cookie extra replaces the current cookie and is persisted. A blank or
        // missing one keeps the old value, and a null intent (a sticky restart) goes straight to
        // the poll.
        if (intent != null) {
            String c = intent.getStringExtra(EXTRA_COOKIE);
            if (c != null && !c.trim().isEmpty()) {
                cookie = c;
                SharedPreferences prefs = getSharedPreferences(PREFS, MODE_PRIVATE);
                prefs.edit().putString("event_cookie", c).apply();
            }
        }
        // One immediate poll. The timed chain keeps running independently.
        if (handler != null) handler.post(this::pollOnce);
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        // The null token removes every pending message, including queued polls and declines.
        if (handler != null) handler.removeCallbacksAndMessages(null);
        // quitSafely lets messages that are already due finish, so a request in progress completes
        // before the looper stops.
        if (thread != null) thread.quitSafely();
        super.onDestroy();
    }

    private void pollOnce() {
        // With no cookie this returns without a request. The chain keeps rescheduling anyway, so
        // polling begins as soon as a cookie arrives.
        if (polling || cookie == null || cookie.trim().isEmpty()) return;
        polling = true;
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL(ENDPOINT).openConnection();
            conn.setRequestMethod("GET");
            conn.setConnectTimeout(5500);
            conn.setReadTimeout(5500);
            conn.setUseCaches(false);
            conn.setRequestProperty("Accept", "application/json");
            conn.setRequestProperty("Cookie", cookie);
            conn.setRequestProperty("User-Agent", "FriendStarAndroid/5.17.08 NativeAlerts/2");
            int code = conn.getResponseCode();
            // Auth failures and other non-2xx codes are dropped without changing the cookie. The
            // next scheduled poll simply tries again.
            if (code == 401 || code == 403) return;
            if (code < 200 || code >= 300) return;
            StringBuilder sb = new StringBuilder();
            try (BufferedReader br = new BufferedReader(new InputStreamReader(conn.getInputStream(), StandardCharsets.UTF_8))) {
                String line;
                while ((line = br.readLine()) != null) sb.append(line);
            }
            JSONObject root = new JSONObject(sb.toString());
            // Without ok=true and an events array, the method returns before reconcile. Existing
            // call notifications then stay up until a good response arrives.
            if (!root.optBoolean("ok", false)) return;
            JSONArray events = root.optJSONArray("events");
            if (events == null) return;
            // Falls back to the device clock in seconds when the server omits its time.
            long serverTime = root.optLong("server_time", System.currentTimeMillis() / 1000L);
            // Collects every call event in the response, including ones already delivered. A call
            // that is still ringing therefore isn't cancelled just because it isn't shown again.
            Set<String> activeCallEvents = new HashSet<>();
            for (int i = 0; i < events.length(); i++) {
                JSONObject ev = events.optJSONObject(i);
                if (ev == null) continue;
                if ("call".equals(ev.optString("type", ""))) {
                    String eventId = ev.optString("event_id", "").trim();
                    if (!eventId.isEmpty()) activeCallEvents.add(eventId);
                }
                handleEvent(ev, serverTime);
            }
            reconcileCallNotifications(activeCallEvents);
        } catch (Throwable ignored) {
        } finally {
            if (conn != null) conn.disconnect();
            polling = false;
        }
    }

    private void handleEvent(JSONObject ev, long serverTime) {
        String id = ev.optString("event_id", "").trim();
        String type = ev.optString("type", "").trim();
        // Events missing an id or type are skipped without being recorded, so they are checked
        // again on every poll.
        if (id.isEmpty() || type.isEmpty()) return;
        SharedPreferences prefs = getSharedPreferences(PREFS, MODE_PRIVATE);
        // The returned set is copied because the set SharedPreferences hands back must not be
        // modified in place.
        Set<String> delivered = new HashSet<>(prefs.getStringSet("delivered_event_ids", new HashSet<>()));
        if (delivered.contains(id)) return;
        // An event without a timestamp gets the server time, so it always counts as fresh.
        long ts = ev.optLong("timestamp", serverTime);
        // Example: started=1000 and server=1300 give a cutoff of max(980, 1120) = 1120, so a
        // message stamped 1100 is silently marked delivered. Right after a start (server=1005) the
        // cutoff is 980. Call events skip this check entirely.
        if (!"call".equals(type) && ts < Math.max(startedAtSeconds - 20L, serverTime - 180L)) {
            markDelivered(delivered, id);
            return;
        }
        // Unknown types return before markDelivered, so they are re-examined on every poll.
        if ("call".equals(type)) showCall(ev);
        else if ("message".equals(type)) showMessage(ev);
        else if ("notification".equals(type)) showFriendStarNotification(ev);
        else return;
        markDelivered(delivered, id);
    }

    /** Cancels call notifications whose events are no longer reported as active. */
    private void reconcileCallNotifications(Set<String> activeNow) {
        SharedPreferences prefs = getSharedPreferences(PREFS, MODE_PRIVATE);
        Set<String> previous = new HashSet<>(prefs.getStringSet("active_call_notification_ids", new HashSet<>()));
        NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        boolean removed = false;
        for (String id : previous) {
            if (activeNow.contains(id)) continue;
            // The id is derived the same way showCall and declineCall derive it, so each cancel
            // hits the matching notification.
            if (nm != null) nm.cancel(Math.abs(id.hashCode()));
            removed = true;
        }
        // The stored set is replaced by this poll's ids, so only calls reported now will be
        // checked next time.
        prefs.edit().putStringSet("active_call_notification_ids", new HashSet<>(activeNow)).apply();
        // The call overlay is hidden only when at least one notification was cancelled and no call
        // is still active.
        if (removed && activeNow.isEmpty()) {
            try {
                Intent hide = new Intent(this, ChatHeadService.class);
                hide.setAction(ChatHeadService.ACTION_HIDE_CALL_OVERLAY);
                startService(hide);
            } catch (Throwable ignored) {}
        }
    }

    /**
     * Appends the id and, past 220 entries, trims the set down to 160. For example, 221 ids lose
     * 61. HashSet iteration order is used for trimming, so the ids removed are whichever come
     * first in iteration, not the oldest.
     */
    private void markDelivered(Set<String> delivered, String id) {
        delivered.add(id);
        if (delivered.size() > 220) {
            Iterator<String> it = delivered.iterator();
            while (delivered.size() > 160 && it.hasNext()) {
                it.next();
                it.remove();
            }
        }
        getSharedPreferences(PREFS, MODE_PRIVATE).edit()
            .putStringSet("delivered_event_ids", delivered)
            .apply();
    }


    /**
     * The flags reuse an existing MainActivity at the top of the task and clear activities above
     * it. A null URL is passed as an empty string.
     */
    private Intent appIntent(String relativeOrAbsolute) {
        Intent i = new Intent(this, MainActivity.class);
        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
            | Intent.FLAG_ACTIVITY_SINGLE_TOP
            | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        i.putExtra(MainActivity.EXTRA_URL, relativeOrAbsolute == null ? "" : relativeOrAbsolute);
        return i;
    }

    private PendingIntent appPending(String id, String url, boolean fullScreen) {
        // The suffix makes the open and full-screen intents for one event distinct PendingIntents.
        // Requests with equal codes share one PendingIntent, and FLAG_UPDATE_CURRENT refreshes its
        // extras.
        int req = Math.abs((id + (fullScreen ? "fs" : "open")).hashCode());
        return PendingIntent.getActivity(this, req, appIntent(url),
            PendingIntent.FLAG_UPDATE_CURRENT | (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? PendingIntent.FLAG_IMMUTABLE : 0));
    }

    /**
     * Appends a call_action query parameter to the URL, defaulting to messages.php.
     */
    private String withCallAction(String url, String action) {
        // Example: "chat.php?id=5" with "answer" becomes "chat.php?id=5&call_action=answer", and a
        // null URL becomes "messages.php?call_action=answer".
        String base = (url == null || url.trim().isEmpty()) ? "messages.php" : url;
        String join = base.contains("?") ? "&" : "?";
        return base + join + "call_action=" + Uri.encode(action == null ? "" : action);
    }

    /**
     * Targets this service with the decline action. Null ids become empty strings, and declineCall
     * ignores a blank call id.
     */
    private PendingIntent declinePending(String eventId, String callId) {
        Intent i = new Intent(this, NativeEventService.class);
        i.setAction(ACTION_DECLINE_CALL);
        i.putExtra(EXTRA_CALL_ID, callId == null ? "" : callId);
        i.putExtra(EXTRA_EVENT_ID, eventId == null ? "" : eventId);
        int req = Math.abs((eventId + ":decline").hashCode());
        return PendingIntent.getService(this, req, i,
            PendingIntent.FLAG_UPDATE_CURRENT | (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? PendingIntent.FLAG_IMMUTABLE : 0));
    }

    private void declineCall(String callId, String eventId) {
        // No request is made without both a call id and a cookie.
        if (callId == null || callId.trim().isEmpty() || cookie == null || cookie.trim().isEmpty()) return;
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL(CALL_ACTION_ENDPOINT).openConnection();
            conn.setRequestMethod("POST");
            conn.setDoOutput(true);
            conn.setUseCaches(false);
            conn.setConnectTimeout(5500);
            conn.setReadTimeout(5500);
            conn.setRequestProperty("Accept", "application/json");
            conn.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            conn.setRequestProperty("Cookie", cookie);
            conn.setRequestProperty("User-Agent", "FriendStarAndroid/5.17.08 NativeCallAction/1");
            // Backslashes are escaped before quotes so the backslashes added for quotes aren't
            // doubled. For example, a"b becomes a\"b inside the JSON string.
            byte[] body = ("{\"action\":\"decline\",\"call_id\":\"" + callId.replace("\\", "\\\\").replace("\"", "\\\"") + "\"}").getBytes(StandardCharsets.UTF_8);
            // Fixed-length streaming sends exactly the body's byte count with no chunking.
            conn.setFixedLengthStreamingMode(body.length);
            try (OutputStream out = conn.getOutputStream()) {
                out.write(body);
            }
            int code = conn.getResponseCode();
            // On a non-2xx reply the notification and overlay are left in place.
            if (code < 200 || code >= 300) return;
            NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            if (nm != null && eventId != null) nm.cancel(Math.abs(eventId.hashCode()));
            try {
                Intent hide = new Intent(this, ChatHeadService.class);
                // Asks the chat-head service to hide its overlay. A failure to start it is ignored
                // because the decline already succeeded.
                hide.setAction(ChatHeadService.ACTION_HIDE_OVERLAY);
                startService(hide);
            } catch (Throwable ignored) {}
        } catch (Throwable ignored) {
        } finally {
            if (conn != null) conn.disconnect();
        }
    }

    /**
     * Missing fields fall back to the defaults shown. The notification id comes from the event id,
     * so a repeated id replaces the earlier notification.
     */
    private void showMessage(JSONObject ev) {
        String id = ev.optString("event_id", "message");
        String title = ev.optString("title", "FriendStar");
        String text = ev.optString("text", "New message");
        String url = ev.optString("url", "messages.php");
        Notification.Builder b = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? new Notification.Builder(this, CHANNEL_MESSAGES) : new Notification.Builder(this);
        b.setSmallIcon(R.mipmap.ic_launcher)
            .setContentTitle(title)
            .setContentText(text)
            .setAutoCancel(true)
            .setCategory(Notification.CATEGORY_MESSAGE)
            .setContentIntent(appPending(id, url, false));
        // Before API 26, priority and sound/vibration defaults are set per notification. On newer
        // versions the high-importance channel supplies them.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) b.setPriority(Notification.PRIORITY_HIGH).setDefaults(Notification.DEFAULT_ALL);
        NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        if (nm != null) nm.notify(Math.abs(id.hashCode()), b.build());
    }

    /**
     * Same flow as showMessage, but with the social category and the notifications page as the
     * default target, on the same channel.
     */
    private void showFriendStarNotification(JSONObject ev) {
        String id = ev.optString("event_id", "notification");
        String title = ev.optString("title", "FriendStar");
        String text = ev.optString("text", "New FriendStar notification");
        String url = ev.optString("url", "notification.php");
        Notification.Builder b = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? new Notification.Builder(this, CHANNEL_MESSAGES) : new Notification.Builder(this);
        b.setSmallIcon(R.mipmap.ic_launcher)
            .setContentTitle(title)
            .setContentText(text)
            .setAutoCancel(true)
            .setCategory(Notification.CATEGORY_SOCIAL)
            .setContentIntent(appPending(id, url, false));
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) b.setPriority(Notification.PRIORITY_HIGH).setDefaults(Notification.DEFAULT_ALL);
        NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        if (nm != null) nm.notify(Math.abs(id.hashCode()), b.build());
    }

    /**
     * The call notification is ongoing and not auto-cancelled. It stays up until
     * reconcileCallNotifications or a successful decline cancels it.
     */
    private void showCall(JSONObject ev) {
        String id = ev.optString("event_id", "call");
        String title = ev.optString("title", "FriendStar call");
        String text = ev.optString("text", "Incoming FriendStar call");
        String url = ev.optString("url", "messages.php");
        String callId = ev.optString("call_id", "");
        String answerUrl = withCallAction(url, "answer");

        PendingIntent open = appPending(id, url, false);
        PendingIntent full = appPending(id, url, true);
        // The answer intent has its own request code and carries the URL with call_action=answer,
        // the same URL handed to the overlay.
        PendingIntent answer = appPending(id + ":answer", answerUrl, true);
        PendingIntent decline = declinePending(id, callId);

        Notification.Builder b = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? new Notification.Builder(this, CHANNEL_CALLS) : new Notification.Builder(this);
        b.setSmallIcon(R.mipmap.ic_launcher)
            .setContentTitle(title)
            .setContentText(text)
            .setAutoCancel(false)
            .setOngoing(true)
            .setCategory(Notification.CATEGORY_CALL)
            .setContentIntent(open)
            .setFullScreenIntent(full, true)
            .addAction(new Notification.Action.Builder(R.mipmap.ic_launcher, "Decline", decline).build())
            .addAction(new Notification.Action.Builder(R.mipmap.ic_launcher, "Answer", answer).build());
        b.setVisibility(Notification.VISIBILITY_PUBLIC);
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) b.setPriority(Notification.PRIORITY_MAX).setDefaults(Notification.DEFAULT_ALL);
        NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        if (nm != null) nm.notify(Math.abs(id.hashCode()), b.build());
        maybeShowOverlay(true, title, text, answerUrl, callId, id);
    }

    /**
     * The overlay is shown only for calls, only when the chat_heads_enabled preference is true,
     * and on API 23+ only with overlay permission. Start failures are ignored.
     */
    private void maybeShowOverlay(boolean call, String title, String text, String url, String callId, String eventId) {
        if (!call) return;
        SharedPreferences prefs = getSharedPreferences(PREFS, MODE_PRIVATE);
        if (!prefs.getBoolean("chat_heads_enabled", false)) return;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !Settings.canDrawOverlays(this)) return;
        try {
            Intent i = new Intent(this, ChatHeadService.class);
            i.setAction(call ? ChatHeadService.ACTION_SHOW_CALL_OVERLAY : ChatHeadService.ACTION_SHOW_MESSAGE_HEAD);
            i.putExtra("title", title);
            i.putExtra("text", text);
            i.putExtra("url", url);
            i.putExtra("call_id", callId);
            i.putExtra("event_id", eventId);
            startService(i);
        } catch (Throwable ignored) {}
    }

    private Notification serviceNotification() {
        Intent stop = new Intent(this, NativeEventService.class);
        stop.setAction(ACTION_STOP);
        // The fixed request code means every build of this notification reuses one Stop
        // PendingIntent.
        PendingIntent stopPi = PendingIntent.getService(this, 51708, stop,
            PendingIntent.FLAG_UPDATE_CURRENT | (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? PendingIntent.FLAG_IMMUTABLE : 0));
        Notification.Builder b = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? new Notification.Builder(this, CHANNEL_SERVICE) : new Notification.Builder(this);
        b.setSmallIcon(R.mipmap.ic_launcher)
            .setContentTitle("FriendStar alerts active")
            .setContentText("Messages and calls can notify you while FriendStar is in the background.")
            .setOngoing(true)
            .setCategory(Notification.CATEGORY_SERVICE)
            .addAction(new Notification.Action.Builder(R.mipmap.ic_launcher, "Stop", stopPi).build());
        // Before API 26, minimum priority keeps this persistent notification unobtrusive. On newer
        // versions the low-importance channel does that.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) b.setPriority(Notification.PRIORITY_MIN);
        return b.build();
    }

    /**
     * Re-creating an existing channel leaves settings the user has changed in place, so this can
     * run on every onCreate.
     */
    private void createChannels() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return;
        NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        if (nm == null) return;
        NotificationChannel service = new NotificationChannel(CHANNEL_SERVICE, "FriendStar background alerts", NotificationManager.IMPORTANCE_LOW);
        service.setDescription("Keeps FriendStar message and call alerts connected.");
        service.setShowBadge(false);
        nm.createNotificationChannel(service);

        NotificationChannel messages = new NotificationChannel(CHANNEL_MESSAGES, "FriendStar messages", NotificationManager.IMPORTANCE_HIGH);
        messages.setDescription("Messages and group chat alerts.");
        messages.enableVibration(true);
        nm.createNotificationChannel(messages);

        NotificationChannel calls = new NotificationChannel(CHANNEL_CALLS, "FriendStar calls", NotificationManager.IMPORTANCE_HIGH);
        calls.setDescription("Incoming FriendStar voice and video calls.");
        calls.enableVibration(true);
        calls.setBypassDnd(false);
        // Call alerts use the default ringtone with ringtone usage attributes, rather than the
        // regular notification sound.
        Uri sound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE);
        AudioAttributes attrs = new AudioAttributes.Builder()
            .setUsage(AudioAttributes.USAGE_NOTIFICATION_RINGTONE)
            .build();
        calls.setSound(sound, attrs);
        nm.createNotificationChannel(calls);
    }
}

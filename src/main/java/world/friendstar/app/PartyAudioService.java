/*
 * Runs a foreground service that keeps a party room's audio session and an occupied microphone
 * seat alive while the app is in the background. Start intents carry the page URL, the microphone
 * state and, optionally, a seat room id, token and API endpoint; the seat values are checked,
 * saved to private preferences and restored on create. A background handler thread runs two
 * self-rescheduling tasks: a seat heartbeat POST every 20 seconds and a communication-mode audio
 * reassertion every 30 seconds, both gated on the shared volatile running flag. Screen events and
 * task removal re-acquire the wake and Wi-Fi locks and audio focus, while a stop intent or a
 * rejecting heartbeat response clears the seat session.
 */
package world.friendstar.app;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.PowerManager;
import android.webkit.CookieManager;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

public class PartyAudioService extends Service {
  public static final String ACTION_START = "world.friendstar.app.party.START";
  public static final String ACTION_STOP = "world.friendstar.app.party.STOP";
  public static final String EXTRA_URL = "friendstar_party_url";
  public static final String EXTRA_MIC_ACTIVE = "friendstar_party_mic_active";
  public static final String EXTRA_SEAT_TOKEN = "friendstar_party_seat_token";
  public static final String EXTRA_ROOM_ID = "friendstar_party_room_id";
  public static final String EXTRA_API_URL = "friendstar_party_api_url";

  private static final String CHANNEL_ID = "friendstar_party_room";
  private static final String PREFS = "friendstar_party_native";
  private static final String PREF_ROOM = "seat_room_id";
  private static final String PREF_TOKEN = "seat_session_token";
  private static final String PREF_API = "seat_api_url";
  private static final int NOTIFICATION_ID = 51708;
  private static final long SEAT_HEARTBEAT_MS = 20 * 1000L;
  private static final long AUDIO_ROUTE_REASSERT_MS = 30 * 1000L;

  /**
   * Static so isRunning can answer without an instance, and volatile because it is written on the
   * main thread and read by the handler thread's runnables.
   */
  private static volatile boolean running = false;
  private PowerManager.WakeLock wakeLock;
  private WifiManager.WifiLock wifiLock;
  /**
   * Written on the main thread and read by the heartbeat thread; an empty room id or token stops
   * heartbeats from being scheduled.
   */
  private volatile String seatRoomId = "";
  private volatile String seatToken = "";
  private volatile String seatApiUrl = "https://social-app.example/party_api.php";
  private volatile boolean microphoneActive = false;
  /**
   * Becomes true once the microphone is reported active and is only reset by a stop intent, so the
   * microphone foreground type is requested at most once per start.
   */
  private volatile boolean microphoneForegroundArmed = false;
  private HandlerThread heartbeatThread;
  private Handler heartbeatHandler;
  private AudioManager audioManager;
  private AudioFocusRequest audioFocusRequest;

  /**
   * Focus can also arrive late, because the request accepts delayed gain, so communication mode is
   * reapplied whenever the gain arrives.
   */
  private final AudioManager.OnAudioFocusChangeListener audioFocusListener = focusChange -> {
    if (focusChange == AudioManager.AUDIOFOCUS_GAIN) {
      reassertAudioRoute();
    }
  };

  private final BroadcastReceiver screenStateReceiver = new BroadcastReceiver() {
    @Override
    public void onReceive(Context context, Intent intent) {
      // A null intent maps to an empty action, which matches none of the three actions below.
      String action = intent == null ? "" : intent.getAction();
      if (Intent.ACTION_SCREEN_OFF.equals(action) || Intent.ACTION_SCREEN_ON.equals(action) || Intent.ACTION_USER_PRESENT.equals(action)) {
        acquireWakeLock();
        acquireVoiceAudioFocus();
        reassertAudioRoute();
        // The heartbeat fires at once, while the route reassertion waits 250 ms and then resumes
        // its 30-second cycle.
        scheduleSeatHeartbeat(0L);
        scheduleAudioRouteReassert(250L);
      }
    }
  };

  private final Runnable seatHeartbeatRunnable = new Runnable() {
    @Override public void run() {
      if (!running || seatRoomId.isEmpty() || seatToken.isEmpty()) return;
      int code = sendSeatHeartbeat();
      // These codes count as a seat rejection: the session is wiped and the loop ends. Any other
      // code, including 0 from a network failure or a 5xx, keeps retrying every 20 seconds. A 401
      // also comes back locally when no site cookies exist.
      if (code == 400 || code == 401 || code == 403 || code == 404 || code == 409) {
        clearSeatSession();
        return;
      }
      // Running is checked again because a stop can arrive while the blocking request is in
      // flight.
      if (running && heartbeatHandler != null) heartbeatHandler.postDelayed(this, SEAT_HEARTBEAT_MS);
    }
  };

  /**
   * Unlike the heartbeat, this loop needs no seat session, only the running flag.
   */
  private final Runnable audioRouteRunnable = new Runnable() {
    @Override public void run() {
      if (!running) return;
      reassertAudioRoute();
      if (heartbeatHandler != null) heartbeatHandler.postDelayed(this, AUDIO_ROUTE_REASSERT_MS);
    }
  };

  public static boolean isRunning() {
    return running;
  }

  /**
   * The channel must exist before any notification is built. The seat is restored here so that a
   * sticky restart with a null intent resumes heartbeats from the saved session.
   */
  @Override public void onCreate() {
    super.onCreate();
    createChannel();
    heartbeatThread = new HandlerThread("FriendStarPartySeatHeartbeat");
    heartbeatThread.start();
    heartbeatHandler = new Handler(heartbeatThread.getLooper());
    restoreSeatSession();
    audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
    try {
      IntentFilter filter = new IntentFilter();
      filter.addAction(Intent.ACTION_SCREEN_OFF);
      filter.addAction(Intent.ACTION_SCREEN_ON);
      filter.addAction(Intent.ACTION_USER_PRESENT);
      // On Android 13 and later the receiver is registered as not exported. If registration fails,
      // screen events simply stop triggering re-acquisition.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) registerReceiver(screenStateReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
      else registerReceiver(screenStateReceiver, filter);
    } catch (Throwable ignored) {}
  }

  @Override public int onStartCommand(Intent intent, int flags, int startId) {
    // Running is cleared first so that any runnable already posted exits early, and the saved seat
    // is wiped so a later restart does not resume it.
    if (intent != null && ACTION_STOP.equals(intent.getAction())) {
      running = false;
      microphoneActive = false;
      microphoneForegroundArmed = false;
      clearSeatSession();
      if (heartbeatHandler != null) heartbeatHandler.removeCallbacksAndMessages(null);
      stopForeground(true);
      stopSelf();
      return START_NOT_STICKY;
    }
    // A null intent comes from a sticky restart, which falls back to the default party page.
    String url = intent == null ? "https://social-app.example/party.php" : intent.getStringExtra(EXTRA_URL);
    // Only URLs under the social-app.example prefix reach the notification's open intent.
    if (url == null || !url.startsWith("https://social-app.example/")) url = "https://social-app.example/party.php";
    // Captured before the update below so that a false-to-true arming transition can be detected.
    boolean wasMicrophoneForegroundArmed = microphoneForegroundArmed;
    // A null intent forces the microphone off, while an intent without the extra keeps the
    // previous value.
    microphoneActive = intent != null && intent.getBooleanExtra(EXTRA_MIC_ACTIVE, microphoneActive);
    if (microphoneActive) microphoneForegroundArmed = true;
    // All three seat values are replaced together, and only when the token extra is present; a
    // missing room id therefore becomes empty, which disables heartbeats.
    if (intent != null && intent.hasExtra(EXTRA_SEAT_TOKEN)) {
      seatRoomId = safe(intent.getStringExtra(EXTRA_ROOM_ID), 160);
      seatToken = safe(intent.getStringExtra(EXTRA_SEAT_TOKEN), 200);
      seatApiUrl = safeApi(intent.getStringExtra(EXTRA_API_URL));
      persistSeatSession();
    }
    acquireWakeLock();
    acquireVoiceAudioFocus();
    reassertAudioRoute();
    // Example: the first start with the mic off enters foreground as playback only; a later start
    // with the mic on and armed still false enters foreground again with the microphone type;
    // after that, start calls skip this block.
    boolean requiresForegroundTypeUpdate = !running || (microphoneActive && !wasMicrophoneForegroundArmed);
    if (requiresForegroundTypeUpdate) {
      Notification notification = buildNotification(url);
      boolean foregroundStarted = startTypedForeground(notification, microphoneActive || microphoneForegroundArmed);
      // Returning not-sticky after a failed foreground start keeps the system from restarting the
      // service.
      if (!foregroundStarted) {
        releaseWakeLock();
        running = false;
        stopSelf();
        return START_NOT_STICKY;
      }
    }
    running = true;
    scheduleSeatHeartbeat(250L);
    scheduleAudioRouteReassert(250L);
    return START_STICKY;
  }

  /**
   * Over-long values become empty instead of being truncated. A 201-character token, for example,
   * yields an empty string, so no heartbeat is ever sent.
   */
  private String safe(String value, int max) {
    if (value == null) return "";
    value = value.trim();
    return value.length() <= max ? value : "";
  }

  private String safeApi(String raw) {
    if (raw == null) return "https://social-app.example/party_api.php";
    raw = raw.trim();
    // Any URL outside the social-app.example prefix, after trimming, falls back to the default
    // endpoint.
    if (!raw.startsWith("https://social-app.example/")) return "https://social-app.example/party_api.php";
    return raw;
  }

  /**
   * If reading preferences throws, the fields keep their initial values, meaning no seat and the
   * default endpoint.
   */
  private void restoreSeatSession() {
    try {
      SharedPreferences prefs = getSharedPreferences(PREFS, MODE_PRIVATE);
      seatRoomId = safe(prefs.getString(PREF_ROOM, ""), 160);
      seatToken = safe(prefs.getString(PREF_TOKEN, ""), 200);
      seatApiUrl = safeApi(prefs.getString(PREF_API, "https://social-app.example/party_api.php"));
    } catch (Throwable ignored) {}
  }

  /**
   * apply writes asynchronously, so a crash right after this call may lose the write.
   */
  private void persistSeatSession() {
    try {
      getSharedPreferences(PREFS, MODE_PRIVATE).edit()
          .putString(PREF_ROOM, seatRoomId)
          .putString(PREF_TOKEN, seatToken)
          .putString(PREF_API, seatApiUrl)
          .apply();
    } catch (Throwable ignored) {}
  }

  /**
   * The in-memory fields are cleared before preferences so that concurrent scheduling checks see
   * no seat at once. The endpoint field itself keeps its value.
   */
  private void clearSeatSession() {
    seatRoomId = "";
    seatToken = "";
    try {
      getSharedPreferences(PREFS, MODE_PRIVATE).edit()
          .remove(PREF_ROOM)
          .remove(PREF_TOKEN)
          .remove(PREF_API)
          .apply();
    } catch (Throwable ignored) {}
  }

  /**
   * Removing pending callbacks first means repeated calls from screen events and start commands
   * never stack parallel heartbeat loops; negative delays clamp to zero.
   */
  private void scheduleSeatHeartbeat(long delayMs) {
    if (heartbeatHandler == null) return;
    heartbeatHandler.removeCallbacks(seatHeartbeatRunnable);
    if (!running || seatRoomId.isEmpty() || seatToken.isEmpty()) return;
    heartbeatHandler.postDelayed(seatHeartbeatRunnable, Math.max(0L, delayMs));
  }

  /**
   * Runs on the handler thread and blocks for up to two 10-second timeouts. It returns the HTTP
   * status so the caller can decide whether the seat is still held.
   */
  private int sendSeatHeartbeat() {
    HttpURLConnection connection = null;
    try {
      String cookies = CookieManager.getInstance().getCookie("https://social-app.example/");
      if (cookies == null || cookies.trim().isEmpty()) return 401;
      connection = (HttpURLConnection) new URL(seatApiUrl).openConnection();
      connection.setConnectTimeout(10000);
      connection.setReadTimeout(10000);
      connection.setRequestMethod("POST");
      connection.setDoOutput(true);
      connection.setUseCaches(false);
      connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
      connection.setRequestProperty("Cookie", cookies);
      connection.setRequestProperty("User-Agent", "FriendStarAndroid/5.17.99 PartySeatKeepAlive");
      // Room and token are URL-encoded as form fields, and mic_live carries the microphone state
      // current at send time.
      String body = "action=native_seat_heartbeat"
        + "&room=" + URLEncoder.encode(seatRoomId, "UTF-8")
        + "&seat_session_token=" + URLEncoder.encode(seatToken, "UTF-8")
        + "&mic_live=" + (microphoneActive ? "1" : "0");
      byte[] bytes = body.getBytes("UTF-8");
      // Sending with a fixed length lets the body stream without buffering and sets
      // Content-Length.
      connection.setFixedLengthStreamingMode(bytes.length);
      try (OutputStream out = connection.getOutputStream()) {
        out.write(bytes);
        out.flush();
      }
      int code = connection.getResponseCode();
      try {
        // For 2xx and 3xx codes the response body is read to the end. Read errors are ignored
        // because only the status code matters.
        if (code >= 200 && code < 400 && connection.getInputStream() != null) {
          byte[] drain = new byte[256];
          while (connection.getInputStream().read(drain) > 0) {}
        }
      } catch (Throwable ignored) {}
      return code;
    } catch (Throwable ignored) {
      return 0; // network failure; not treated as a seat rejection
    } finally {
      if (connection != null) {
        try { connection.disconnect(); } catch (Throwable ignored) {}
      }
    }
  }

  /**
   * On API 26 and later a single focus request is built once and reused; older versions request
   * focus on the voice-call stream with the same listener.
   */
  private void acquireVoiceAudioFocus() {
    if (audioManager == null) return;
    try {
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
        if (audioFocusRequest == null) {
          AudioAttributes attrs = new AudioAttributes.Builder()
            .setUsage(AudioAttributes.USAGE_VOICE_COMMUNICATION)
            .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
            .build();
          audioFocusRequest = new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN)
            .setAudioAttributes(attrs)
            .setAcceptsDelayedFocusGain(true)
            .setOnAudioFocusChangeListener(audioFocusListener)
            .build();
        }
        audioManager.requestAudioFocus(audioFocusRequest);
      } else {
        audioManager.requestAudioFocus(audioFocusListener, AudioManager.STREAM_VOICE_CALL, AudioManager.AUDIOFOCUS_GAIN);
      }
    } catch (Throwable ignored) {}
  }

  private void releaseVoiceAudioFocus() {
    if (audioManager == null) return;
    try {
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && audioFocusRequest != null) audioManager.abandonAudioFocusRequest(audioFocusRequest);
      else audioManager.abandonAudioFocus(audioFocusListener);
    } catch (Throwable ignored) {}
    // Nulling the request makes the next acquire build a fresh one.
    audioFocusRequest = null;
  }

  private void reassertAudioRoute() {
    if (audioManager == null) return;
    try {
      audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
    } catch (Throwable ignored) {}
  }

  /**
   * Removing the callback first keeps one route loop alive even when screen events, start commands
   * and task removal all schedule it.
   */
  private void scheduleAudioRouteReassert(long delayMs) {
    if (heartbeatHandler == null) return;
    heartbeatHandler.removeCallbacks(audioRouteRunnable);
    if (running) heartbeatHandler.postDelayed(audioRouteRunnable, Math.max(0L, delayMs));
  }

  /**
   * On API 29 and later the microphone type is added only when recording permission is granted. If
   * that start throws, playback only is tried next. The method returns false only when every
   * attempt throws.
   */
  private boolean startTypedForeground(Notification notification, boolean requestMicrophone) {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
      int serviceType = ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK;
      if (requestMicrophone) {
        try {
          if (checkSelfPermission(Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED) {
            serviceType |= ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE;
          }
        } catch (Throwable ignored) {}
      }
      try {
        startForeground(NOTIFICATION_ID, notification, serviceType);
        return true;
      } catch (Throwable primaryFailure) {
        // Fall back to a playback-only foreground service.
        try {
          startForeground(NOTIFICATION_ID, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK);
          return true;
        } catch (Throwable ignored) {
          return false;
        }
      }
    }
    try {
      startForeground(NOTIFICATION_ID, notification);
      return true;
    } catch (Throwable ignored) {
      return false;
    }
  }

  /**
   * Below API 26 no channel is created, because the builder there takes no channel id.
   */
  private void createChannel() {
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return;
    NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
    NotificationChannel channel = new NotificationChannel(
      CHANNEL_ID,
      "Party Room audio",
      NotificationManager.IMPORTANCE_LOW
    );
    channel.setDescription("Keeps FriendStar Party Room audio and your occupied MIC seat active while minimized.");
    channel.setSound(null, null);
    channel.enableVibration(false);
    manager.createNotificationChannel(channel);
  }

  private Notification buildNotification(String url) {
    Intent open = new Intent(this, MainActivity.class);
    // The URL goes both into the intent data and into an extra. CLEAR_TOP with SINGLE_TOP reuses
    // an existing activity instance instead of stacking a new one.
    open.setData(Uri.parse(url));
    open.putExtra(MainActivity.EXTRA_URL, url);
    open.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
    // Using the notification id as request code with UPDATE_CURRENT replaces the extras of any
    // earlier pending intent.
    PendingIntent pending = PendingIntent.getActivity(
      this,
      NOTIFICATION_ID,
      open,
      PendingIntent.FLAG_UPDATE_CURRENT | (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? PendingIntent.FLAG_IMMUTABLE : 0)
    );
    @SuppressWarnings("deprecation")
    Notification.Builder builder = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? new Notification.Builder(this, CHANNEL_ID) : new Notification.Builder(this);
    // The text reflects the seat state at build time and is only refreshed when a later start call
    // rebuilds the notification.
    String detail = !seatRoomId.isEmpty() && !seatToken.isEmpty() ? "Room audio stays active and your MIC seat is reserved." : "Room audio and microphone stay connected in the background.";
    builder.setSmallIcon(R.mipmap.ic_launcher)
      .setContentTitle("FriendStar Party Room")
      .setContentText(detail)
      .setContentIntent(pending)
      .setOngoing(true)
      .setOnlyAlertOnce(true)
      .setCategory(Notification.CATEGORY_SERVICE);
    return builder.build();
  }

  /**
   * Both locks are non-reference-counted, so one release frees each one however many times acquire
   * ran. A lock is recreated only when missing or no longer held, and is held without a timeout.
   */
  private void acquireWakeLock() {
    try {
      if (wakeLock == null || !wakeLock.isHeld()) {
        PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
        wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "FriendStar:PartyRoomAudio");
        wakeLock.setReferenceCounted(false);
        wakeLock.acquire();
      }
    } catch (Throwable ignored) {}
    try {
      if (wifiLock == null || !wifiLock.isHeld()) {
        WifiManager wm = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        if (wm != null) {
          wifiLock = wm.createWifiLock(WifiManager.WIFI_MODE_FULL_HIGH_PERF, "FriendStar:PartyRoomNetwork");
          wifiLock.setReferenceCounted(false);
          wifiLock.acquire();
        }
      }
    } catch (Throwable ignored) {}
  }

  private void releaseWakeLock() {
    try {
      if (wakeLock != null && wakeLock.isHeld()) wakeLock.release();
    } catch (Throwable ignored) {}
    wakeLock = null;
    try {
      if (wifiLock != null && wifiLock.isHeld()) wifiLock.release();
    } catch (Throwable ignored) {}
    wifiLock = null;
  }

  @Override public void onTaskRemoved(Intent rootIntent) {
    super.onTaskRemoved(rootIntent);
    // Swipe-away from Recents must not be treated like the MIC seat release button;
    // the running service keeps its locks, audio focus and heartbeats going.
    if (running) {
      acquireWakeLock();
      acquireVoiceAudioFocus();
      reassertAudioRoute();
      scheduleSeatHeartbeat(250L);
      scheduleAudioRouteReassert(250L);
    }
  }

  /**
   * Running is cleared and pending tasks are removed before the thread quits, so neither loop
   * re-posts itself. The saved seat session is kept, so the next onCreate restores it.
   */
  @Override public void onDestroy() {
    running = false;
    if (heartbeatHandler != null) heartbeatHandler.removeCallbacksAndMessages(null);
    if (heartbeatThread != null) {
      try {
        heartbeatThread.quitSafely();
      } catch (Throwable ignored) {}
      heartbeatThread = null;
      heartbeatHandler = null;
    }
    try { unregisterReceiver(screenStateReceiver); } catch (Throwable ignored) {}
    releaseVoiceAudioFocus();
    // Restores the normal audio mode that reassertAudioRoute kept overriding.
    try { if (audioManager != null) audioManager.setMode(AudioManager.MODE_NORMAL); } catch (Throwable ignored) {}
    releaseWakeLock();
    super.onDestroy();
  }

  /**
   * Returning null makes the service start-only, so it cannot be bound.
   */
  @Override public IBinder onBind(Intent intent) {
    return null;
  }
}

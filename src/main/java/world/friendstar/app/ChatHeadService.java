/*
 * Puts one tappable text window over other apps and takes it down, driven only by the action of
 * each start intent. Both show actions pass the title, text and url extras to show, which first
 * removes any window already up, so the overlay field always names the single attached view. A
 * hide action, or destruction of the service, removes that window; a tap opens MainActivity at the
 * url extra.
 */
package world.friendstar.app;

import android.app.Service;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.os.IBinder;
import android.view.Gravity;
import android.view.WindowManager;
import android.widget.TextView;

/**
 * Shows one small overlay over other apps for an incoming call or message, as NativeEventService
 * asks. Tapping it opens the app at the event's URL; a HIDE action removes it.
 */
public class ChatHeadService extends Service {
    public static final String ACTION_SHOW_CALL_OVERLAY = "world.friendstar.app.SHOW_CALL_OVERLAY";
    public static final String ACTION_SHOW_MESSAGE_HEAD = "world.friendstar.app.SHOW_MESSAGE_HEAD";
    public static final String ACTION_HIDE_CALL_OVERLAY = "world.friendstar.app.HIDE_CALL_OVERLAY";
    public static final String ACTION_HIDE_OVERLAY = "world.friendstar.app.HIDE_OVERLAY";

    /**
     * Null whenever no window is attached; hide clears it even when removal fails.
     */
    private TextView overlay;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent, or a null action that String.valueOf turns into "null", matches no
        // action, so nothing is shown or stopped.
        String action = intent == null ? "" : String.valueOf(intent.getAction());
        if (ACTION_SHOW_CALL_OVERLAY.equals(action) || ACTION_SHOW_MESSAGE_HEAD.equals(action)) {
            show(intent.getStringExtra("title"), intent.getStringExtra("text"), intent.getStringExtra("url"));
        } else if (ACTION_HIDE_CALL_OVERLAY.equals(action) || ACTION_HIDE_OVERLAY.equals(action)) {
            hide();
            stopSelf();
        }
        // START_NOT_STICKY: the system does not recreate the service after killing it unless new
        // start intents are pending.
        return START_NOT_STICKY;
    }

    private void show(String title, String text, String url) {
        hide();
        TextView view = new TextView(this);
        view.setText((title == null ? "FriendStar" : title) + "\n" + (text == null ? "" : text));
        view.setTextColor(Color.WHITE);
        view.setBackgroundColor(Color.rgb(0x2a, 0x7c, 0xff));
        view.setPadding(24, 16, 24, 16);
        view.setOnClickListener(v -> {
            Intent open = new Intent(this, MainActivity.class);
            // A Service context must start activities with NEW_TASK; SINGLE_TOP sends the URL to
            // onNewIntent when MainActivity is already on top.
            open.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            // A missing url becomes "", which MainActivity treats as no request: a new activity
            // loads its start URL and one already running keeps its page.
            open.putExtra(MainActivity.EXTRA_URL, url == null ? "" : url);
            startActivity(open);
        });
        // TYPE_APPLICATION_OVERLAY needs the draw-over-other-apps permission; FLAG_NOT_FOCUSABLE
        // leaves key input with the app underneath.
        WindowManager.LayoutParams params = new WindowManager.LayoutParams(
                WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, PixelFormat.TRANSLUCENT);
        params.gravity = Gravity.TOP | Gravity.END;
        ((WindowManager) getSystemService(WINDOW_SERVICE)).addView(view, params);
        overlay = view;
    }

    private void hide() {
        if (overlay == null) return;
        // A failed removal is ignored, so the field is still cleared and the next show starts
        // clean.
        try {
            ((WindowManager) getSystemService(WINDOW_SERVICE)).removeView(overlay);
        } catch (Throwable ignored) {
        }
        overlay = null;
    }

    @Override
    public void onDestroy() {
        hide();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}

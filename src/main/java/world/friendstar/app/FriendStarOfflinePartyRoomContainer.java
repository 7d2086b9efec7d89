/*
 * Builds the HTML for an offline Party Voice room page from a cached JSON snapshot and per-room
 * local preferences kept in the store, and emits inline script that writes later user changes back
 * through a JavaScript bridge object. renderRoomHtml is the entry point: it prefers a bundled
 * asset page, otherwise loads the room snapshot, derives seats, mute, speaker, theme and close
 * state, and joins head, styles, seat grid, cached gift panel and script into one document. When
 * no room snapshot is found it renders a "not cached" card instead. String values from the
 * snapshot, store or URL pass through h() before going into markup, or through js() before going
 * into script.
 */
package world.friendstar.app;

import android.content.Context;
import android.net.Uri;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Offline shell for Party Voice rooms.
 *
 * Renders a cached room snapshot plus device-only UI state such as local seat
 * position, local mute/speaker preference and per-room offline theme.  No online
 * users or activity are invented.
 */
public final class FriendStarOfflinePartyRoomContainer {
    private final Context context;
    private final FriendStarOfflineStore store;

    public FriendStarOfflinePartyRoomContainer(Context context, FriendStarOfflineStore store) {
        // The application context is stored instead of the caller's context, so the container does
        // not keep an Activity-scoped context alive. It is used only to open assets.
        this.context = context.getApplicationContext();
        // The store may be null. Each use checks for that and falls back: dark theme, no seat,
        // muted and speaker both true, no close pending and empty snapshots.
        this.store = store;
    }

    /**
     * The URL has three uses: its room/room_id query parameter keys the local preferences, the
     * full string is the snapshot lookup key, and the same string is the reconnect target handed
     * to the script.
     */
    public String renderRoomHtml(String url) {
        String file = readAssetText("offline_pages/party_room.html");
        // A non-blank bundled asset page is returned unchanged, and none of the snapshot rendering
        // below runs. That rendering happens only when readAssetText yields blank text, which it
        // also does on any read failure.
        if (!file.trim().isEmpty()) return file;
        String roomId = roomId(url);
        JSONObject room = cachedRoom(url);
        // An empty room object covers several cases: null store, blank URL, missing or unparsable
        // snapshot, and a payload without a "room" object. All of them lead to the missing-room
        // page.
        if (room.length() == 0) return renderMissing(roomId);
        // The app theme and the room theme are independent. The app theme goes on the html element
        // and the app strip. The room theme goes on the room section's data-room-theme, which the
        // room-scoped CSS rules read.
        String theme = store == null ? "dark" : store.appTheme();
        // The snapshot's theme is sanitized before offlineRoomTheme receives it along with the
        // room id.
        String serverTheme = safeTheme(room.optString("theme", "dark"));
        String roomTheme = store == null ? serverTheme : store.offlineRoomTheme(roomId, serverTheme);
        String roomName = room.optString("name", "Party Voice Room");
        String description = room.optString("description", "");
        // A missing seat_count defaults to 10. normalizeSeatCount then snaps the value to one of
        // the four grid sizes.
        int seatCount = normalizeSeatCount(room.optInt("seat_count", 10));
        // A value of -1 means "not seated". That value keeps every seat unmarked and renders the
        // mic toggle disabled.
        int mySeat = store == null ? -1 : store.offlinePartySeat(roomId, seatCount);
        // With no store, both flags are true, so the page starts showing "Unmute MIC" and "Audio
        // on".
        boolean muted = store == null || store.offlinePartyMuted(roomId);
        boolean speaker = store == null || store.offlinePartySpeaker(roomId);
        StringBuilder seats = new StringBuilder();
        // The server-rendered seat markup matches what paint() in the script produces (class,
        // avatar text and label). This keeps the first load and later client repaints identical;
        // change both together.
        for (int i = 0; i < seatCount; i++) {
            boolean mine = i == mySeat;
            seats.append("<button type=\"button\" class=\"offline-seat").append(mine ? " is-mine" : "")
                .append("\" data-seat=\"").append(i).append("\"><span class=\"seat-avatar\">")
                .append(mine ? "ME" : "🎙").append("</span><strong>MIC ").append(i + 1)
                .append("</strong><small>").append(mine ? (muted ? "Your seat · muted" : "Your seat · unmuted preference") : "Tap to sit locally").append("</small></button>");
        }
        // The pending flag only changes the close button's label. The button itself exists only
        // when canClose is true.
        boolean closePending = store != null && store.offlinePartyClosePending(roomId);
        // Because optString is used and then parsed, a JSON boolean true and a string "true" in
        // any letter case both enable closing. A missing field or any other value gives false.
        boolean canClose = Boolean.parseBoolean(room.optString("can_close", "false"));
        // The mic toggle starts disabled when no seat is held. The live-room button starts
        // disabled until the script's online() handler enables it.
        return "<!doctype html><html lang=\"en\" data-theme=\"" + h(theme) + "\" data-theme-render-access=\"1\"><head>"
            + commonHead("Offline Party · " + roomName) + styles() + "</head><body>"
            + "<main class=\"offline-party-shell\"><nav class=\"app-strip\"><b>FriendStar</b><span>App theme: " + h(theme) + "</span><a href=\"https://social-app.example/__friendstar_offline/themes\">App themes</a></nav>"
            + "<section class=\"offline-room\" data-room-theme=\"" + h(roomTheme) + "\">"
            + "<header class=\"room-head\"><div><span class=\"offline-pill\">Offline local room</span><h1>" + h(roomName) + "</h1>"
            + "<p>" + h(description) + "</p></div><div class=\"room-state\">Online users hidden<br><b>No live voice/network activity</b></div></header>"
            + "<section class=\"room-theme-box\"><label>Offline room theme <select id=\"roomTheme\">" + themeOptions(roomTheme) + "</select></label>"
            + "<small>Room theme is separate from the FriendStar app theme. If you are the room owner, an offline room-theme change is synced when the live room reconnects.</small></section>"
            + "<section class=\"room-tools\"><button id=\"minimizeRoom\" type=\"button\">▣ Minimize</button><button id=\"speakerToggle\" type=\"button\">" + (speaker ? "🔊 Audio on" : "🔈 Audio off") + "</button><button id=\"micToggle\" type=\"button\"" + (mySeat < 0 ? " disabled" : "") + ">" + (muted ? "🎙 Unmute MIC" : "🔇 Mute MIC") + "</button><button id=\"giftsToggle\" type=\"button\">🎁 Gifts</button>"
            + (canClose ? "<button id=\"closeRoom\" class=\"danger\" type=\"button\">" + (closePending ? "✓ Room close queued" : "✕ Close room") + "</button>" : "")
            + "</section>"
            + "<section class=\"seat-grid\" data-seat-count=\"" + seatCount + "\">" + seats + "</section>"
            + "<div class=\"offline-room-note\"><b>Offline seat mode:</b> you can sit, move, mute/unmute your local MIC state, toggle local audio, minimize to the cached lobby, browse cached gifts, and queue an authorized room close. No online users are invented or displayed.</div>"
            + cachedGiftPanel()
            + "<div class=\"room-actions\"><button class=\"action\" id=\"leaveSeat\" type=\"button\">Leave offline seat</button><button class=\"action\" id=\"liveRoom\" type=\"button\" disabled>Waiting for internet…</button></div></section></main>"
            + script(roomId, seatCount, url, muted, speaker, canClose) + "</body></html>";
    }

    /**
     * Renders the hidden gift panel from the cached catalog. At most 80 cards are produced, and
     * only entries that are JSON objects count toward that cap, so skipped entries do not use up
     * slots.
     */
    private String cachedGiftPanel() {
        JSONArray items = cachedGiftItems();
        StringBuilder html = new StringBuilder("<section class=\"offline-gifts\" id=\"offlineGifts\" hidden><header><div><small>Cached Gifts</small><h2>Gift catalog</h2></div><span>Token balance hidden offline</span></header><div class=\"gift-grid\">");
        int shown = 0;
        for (int i = 0; i < items.length() && shown < 80; i++) {
            JSONObject g = items.optJSONObject(i); if (g == null) continue;
            String name = safeText(g.optString("name", "Gift"), 100);
            // Both URLs keep their value only when they start with the app host prefix checked in
            // safeUrl. Otherwise they become empty, which steers the card toward the emoji
            // fallback.
            String preview = safeUrl(g.optString("preview_url", ""));
            String asset = safeUrl(g.optString("asset_url", ""));
            // The extension is trimmed, cut to 16 characters and lowercased, so " SVGA" still
            // matches "svga" below.
            String ext = safeText(g.optString("extension", ""), 16).toLowerCase();
            // SVGA assets cannot be shown as <img>, so they only get a preview image if one is cached.
            String media = !preview.isEmpty() ? preview : ("svga".equals(ext) ? "" : asset);
            // data-gift-preview prefers the full asset URL and otherwise uses the card's media.
            // For example, a preview with an empty asset makes both the card image and the overlay
            // use the preview. An svga entry with an asset but no preview gets the emoji card, and
            // the script later shows the SVGA note instead of an image.
            html.append("<button type=\"button\" class=\"gift-card\" data-gift-preview=\"").append(h(asset.isEmpty()?media:asset)).append("\" data-gift-ext=\"").append(h(ext)).append("\" data-gift-name=\"").append(h(name)).append("\">")
                .append(media.isEmpty()?"<span class=\"gift-fallback\">🎁</span>":"<img src=\"" + h(media) + "\" alt=\"" + h(name) + "\">")
                .append("<strong>").append(h(name)).append("</strong><small>Preview only · offline</small></button>");
            shown++;
        }
        // The empty-state message appears whenever no card was rendered, including when the items
        // array held only non-object entries.
        if (shown == 0) html.append("<div class=\"gift-empty\">No gift catalog cached yet. Open Gifts once while online first.</div>");
        // A single overlay is shared by every card. The click handlers in script() fill its name
        // and media fields.
        html.append("</div><div class=\"gift-preview\" id=\"giftPreview\" hidden><button type=\"button\" id=\"giftPreviewClose\">×</button><div id=\"giftPreviewMedia\"></div><strong id=\"giftPreviewName\"></strong><small>Offline preview only. Sending gifts requires internet.</small></div></section>");
        return html.toString();
    }

    /**
     * Reads the gift catalog snapshot stored under kind "gifts" for the catalog request URL. Any
     * exception, including malformed JSON, yields an empty array, so the panel shows its empty
     * state.
     */
    private JSONArray cachedGiftItems() {
        if (store == null) return new JSONArray();
        try {
            String raw = store.snapshotJsonForUrl("gifts", "https://social-app.example/gift_api.php?action=catalog");
            if (raw == null || raw.trim().isEmpty()) return new JSONArray();
            JSONObject snap = new JSONObject(raw);
            // The snapshot's "payload" is a string holding JSON, so it is parsed a second time. A
            // missing payload parses "{}", leaves items null and returns an empty array.
            JSONArray items = new JSONObject(snap.optString("payload", "{}")).optJSONArray("items");
            return items == null ? new JSONArray() : items;
        } catch (Throwable ignored) { return new JSONArray(); }
    }

    /**
     * The missing-room page carries no script. It therefore makes no bridge calls and has no
     * reconnect logic; the only action is the lobby link.
     */
    private String renderMissing(String roomId) {
        String theme = store == null ? "dark" : store.appTheme();
        return "<!doctype html><html lang=\"en\" data-theme=\"" + h(theme) + "\" data-theme-render-access=\"1\"><head>"
            + commonHead("Offline Party") + styles() + "</head><body><main class=\"offline-party-shell\"><section class=\"missing-card\">"
            + "<span class=\"offline-pill\">Offline</span><h1>Party room not cached yet</h1>"
            + "<p>This room has not been opened successfully on this device while online, so FriendStar has no safe local room snapshot to show.</p>"
            + "<p>Reconnect once, visit the room, then it becomes available in the offline Party container.</p>"
            + "<a class=\"action\" href=\"https://social-app.example/party.php\">Cached Party lobby</a></section></main></body></html>";
    }

    /**
     * Uses the same two-level parse as the gift catalog, under snapshot kind "party_room" and
     * keyed by the full room URL. Any failure returns an empty object, which renderRoomHtml treats
     * as "not cached".
     */
    private JSONObject cachedRoom(String url) {
        if (store == null || url == null || url.trim().isEmpty()) return new JSONObject();
        try {
            String snap = store.snapshotJsonForUrl("party_room", url);
            if (snap == null || snap.trim().isEmpty()) return new JSONObject();
            JSONObject outer = new JSONObject(snap);
            JSONObject payload = new JSONObject(outer.optString("payload", "{}"));
            return payload.optJSONObject("room") == null ? new JSONObject() : payload.optJSONObject("room");
        } catch (Throwable ignored) { return new JSONObject(); }
    }

    /**
     * Reads "room" first, then "room_id". Uri decodes percent escapes before trimming, so
     * "?room=%20abc" gives "abc", and "?room=&room_id=7" gives "7". Missing, blank or unparsable
     * input gives "cached-room", so all such URLs share one set of local preferences.
     */
    private static String roomId(String url) {
        try {
            Uri uri = Uri.parse(url == null ? "" : url);
            String id = uri.getQueryParameter("room");
            if (id == null || id.trim().isEmpty()) id = uri.getQueryParameter("room_id");
            return id == null || id.trim().isEmpty() ? "cached-room" : id.trim();
        } catch (Throwable ignored) { return "cached-room"; }
    }

    /**
     * Rounds up to the next supported grid size. For example, 0 or a negative value gives 5, 7
     * gives 10, 12 gives 15, and anything above 15, such as 40, gives 20.
     */
    private static int normalizeSeatCount(int value) {
        if (value <= 5) return 5;
        if (value <= 10) return 10;
        if (value <= 15) return 15;
        return 20;
    }

    /**
     * Trims and lowercases, then accepts only lowercase letters, digits and hyphens. " Dark-Blue "
     * becomes "dark-blue", while "dark blue" or an empty value becomes "dark". The id is not
     * checked against themeOptions, so a well-formed unknown id passes and then leaves no option
     * selected.
     */
    private static String safeTheme(String v) { v = v == null ? "dark" : v.trim().toLowerCase(); return v.matches("[a-z0-9-]+") ? v : "dark"; }

    /**
     * ids and labels are parallel arrays and must keep the same length and order. An option is
     * marked selected only when its id equals the current room theme exactly.
     */
    private static String themeOptions(String selected) {
        String[] ids = {"dark","medium-dark","dark-red","dark-blue","dark-pink","dark-green","dark-yellow","dark-orange","light","medium-light","light-red","light-blue","light-pink","light-green","light-yellow","light-orange","crayon-shinchan","one-piece","spongebob","demon-slayer","dragon-ball","jujutsu-kaisen","naruto"};
        String[] labels = {"Dark","Medium Dark","Dark Red","Dark Blue","Dark Pink","Dark Green","Dark Yellow","Dark Orange","Light","Medium Light","Light Red","Light Blue","Light Pink","Light Green","Light Yellow","Light Orange","Crayon Shin-chan","One Piece","SpongeBob","Demon Slayer","Dragon Ball Super","Jujutsu Kaisen","Naruto"};
        StringBuilder out = new StringBuilder();
        for (int i=0; i<ids.length; i++) out.append("<option value=\"").append(ids[i]).append("\"").append(ids[i].equals(selected)?" selected":"").append(">").append(labels[i]).append("</option>");
        return out.toString();
    }

    /**
     * Shared by both pages. The title is HTML-escaped here, so callers pass raw text.
     */
    private static String commonHead(String title) {
        return "<meta charset=\"utf-8\"><meta name=\"viewport\" content=\"width=device-width,initial-scale=1,viewport-fit=cover\"><title>" + h(title) + "</title><link rel=\"stylesheet\" href=\"https://social-app.example/assets/css/core/friendstar.css\"><link rel=\"stylesheet\" href=\"https://social-app.example/assets/css/core/character_themes.css\"><link rel=\"stylesheet\" href=\"https://social-app.example/assets/css/core/crayon_shinchan_theme.css\"><link rel=\"stylesheet\" href=\"https://social-app.example/assets/css/core/light_theme_accessibility.css\"><link rel=\"stylesheet\" href=\"https://social-app.example/assets/css/core/offline_theme_contrast.css\">";
    }

    /**
     * The room section draws its colors from --room-* variables. Themes whose id contains "light",
     * plus two listed character themes, get the light palette, and every other id gets the dark
     * palette. A few ids then override only the accent. Selectors here must keep matching the
     * class and id names used in the markup and script.
     */
    private static String styles() {
        return "<style>body{margin:0;background:var(--fs-bg);color:var(--fs-text)}.offline-party-shell{min-height:100vh;padding:12px}.app-strip{display:flex;align-items:center;gap:10px;max-width:980px;margin:0 auto 10px;padding:10px 12px;background:var(--fs-panel);border:1px solid var(--fs-line);border-radius:14px;color:var(--fs-text)}.app-strip span{margin-left:auto;color:var(--fs-muted);font-size:12px}.app-strip a{color:var(--fs-accent);font-weight:800}.offline-room,.missing-card{position:relative;overflow:hidden;max-width:980px;min-height:78vh;margin:auto;border-radius:24px;border:1px solid var(--room-line,#38465a);padding:18px;background:var(--room-bg,#0a101b);color:var(--room-text,#fff)}.offline-room[data-room-theme*=\"light\"],.offline-room[data-room-theme=\"crayon-shinchan\"],.offline-room[data-room-theme=\"spongebob\"]{--room-bg:#f6f8fb;--room-panel:rgba(255,255,255,.92);--room-text:#0b0e14;--room-muted:#455064;--room-line:#c5cedb;--room-accent:#276fe8}.offline-room:not([data-room-theme*=\"light\"]):not([data-room-theme=\"crayon-shinchan\"]):not([data-room-theme=\"spongebob\"]){--room-bg:#090d16;--room-panel:rgba(12,18,30,.9);--room-text:#f7f9ff;--room-muted:#b1bdd3;--room-line:#36445d;--room-accent:#69a8ff}.offline-room[data-room-theme=\"dark-red\"]{--room-accent:#ff596d}.offline-room[data-room-theme=\"dark-green\"]{--room-accent:#52d994}.offline-room[data-room-theme=\"dark-yellow\"]{--room-accent:#f1cf54}.offline-room[data-room-theme=\"dark-orange\"],.offline-room[data-room-theme=\"naruto\"],.offline-room[data-room-theme=\"dragon-ball\"]{--room-accent:#ff8b39}.offline-room[data-room-theme=\"jujutsu-kaisen\"]{--room-accent:#9b78ff}.offline-room[data-room-theme=\"one-piece\"]{--room-accent:#4bbce9}.offline-room[data-room-theme=\"demon-slayer\"]{--room-accent:#e14c5d}.offline-room:before{content:'';position:absolute;inset:0;background:radial-gradient(circle at 80% 14%,color-mix(in srgb,var(--room-accent) 35%,transparent),transparent 28%),linear-gradient(150deg,var(--room-bg),color-mix(in srgb,var(--room-accent) 12%,var(--room-bg)));z-index:0}.offline-room>*{position:relative;z-index:1}.room-head{display:flex;justify-content:space-between;gap:16px;align-items:flex-start}.room-head h1{margin:10px 0 4px;font-size:clamp(24px,6vw,38px)}.room-head p{margin:0;color:var(--room-muted)}.room-state{padding:10px 12px;border-radius:14px;background:var(--room-panel);border:1px solid var(--room-line);text-align:right;font-size:12px;color:var(--room-muted)}.room-state b{color:var(--room-text)}.offline-pill{display:inline-flex;padding:6px 10px;border-radius:999px;background:var(--room-panel);border:1px solid var(--room-line);font-weight:900;font-size:11px}.room-theme-box{display:grid;grid-template-columns:minmax(0,260px) 1fr;gap:14px;align-items:end;margin:18px 0;padding:12px;border-radius:16px;background:var(--room-panel);border:1px solid var(--room-line)}.room-theme-box label{font-weight:800}.room-theme-box select{display:block;width:100%;margin-top:5px;padding:10px;border-radius:10px;background:var(--room-panel);color:var(--room-text);border:1px solid var(--room-line)}.room-theme-box small{color:var(--room-muted);line-height:1.4}.room-tools{display:flex;gap:8px;flex-wrap:wrap;margin:12px 0}.room-tools button,.action{padding:10px 12px;border-radius:12px;border:1px solid var(--room-line);background:var(--room-panel);color:var(--room-text);font-weight:800;text-decoration:none}.room-tools button.danger{border-color:#d35b68}.room-tools button:disabled{opacity:.45}.seat-grid{display:grid;grid-template-columns:repeat(auto-fit,minmax(105px,1fr));gap:10px;margin:18px 0}.offline-seat{min-height:112px;border-radius:18px;border:1px solid var(--room-line);background:var(--room-panel);color:var(--room-text);display:grid;place-items:center;gap:3px;padding:10px}.offline-seat.is-mine{border-color:var(--room-accent);box-shadow:0 0 0 2px color-mix(in srgb,var(--room-accent) 28%,transparent)}.seat-avatar{display:grid;place-items:center;width:52px;height:52px;border-radius:50%;background:color-mix(in srgb,var(--room-accent) 20%,var(--room-panel));font-weight:900}.offline-seat small{color:var(--room-muted);font-size:10px}.offline-room-note{padding:12px;border-radius:14px;background:var(--room-panel);border:1px solid var(--room-line);line-height:1.45}.room-actions{display:flex;gap:8px;flex-wrap:wrap;margin-top:12px}.offline-gifts{margin-top:14px;padding:12px;border:1px solid var(--room-line);border-radius:16px;background:var(--room-panel)}.offline-gifts header{display:flex;align-items:flex-start;gap:10px}.offline-gifts header h2{margin:2px 0}.offline-gifts header span{margin-left:auto;color:var(--room-muted);font-size:11px}.gift-grid{display:grid;grid-template-columns:repeat(auto-fill,minmax(100px,1fr));gap:8px;margin-top:10px}.gift-card{min-height:120px;padding:8px;border-radius:12px;border:1px solid var(--room-line);background:color-mix(in srgb,var(--room-panel) 88%,var(--room-accent) 12%);color:var(--room-text);display:grid;place-items:center;gap:4px}.gift-card img{width:64px;height:64px;object-fit:contain}.gift-card strong,.gift-card small{display:block}.gift-card small{font-size:9px;color:var(--room-muted)}.gift-fallback{font-size:38px}.gift-empty{grid-column:1/-1;color:var(--room-muted);padding:10px}.gift-preview{position:fixed;z-index:20;inset:0;background:rgba(0,0,0,.76);display:grid;place-content:center;place-items:center;color:#fff;text-align:center;padding:20px}.gift-preview[hidden]{display:none}.gift-preview button{position:absolute;right:20px;top:20px;font-size:26px;background:#111;color:#fff;border:1px solid #777;border-radius:50%;width:44px;height:44px}.gift-preview img{max-width:min(80vw,420px);max-height:55vh}.gift-preview .svga-note{padding:30px;border:1px solid #777;border-radius:16px}.gift-preview small{margin-top:6px}.room-actions{display:flex;gap:8px;flex-wrap:wrap;margin-top:12px}@media(max-width:620px){.room-head{display:block}.room-state{text-align:left;margin-top:10px}.room-theme-box{grid-template-columns:1fr}.seat-grid{grid-template-columns:repeat(3,minmax(0,1fr))}.offline-seat{min-height:96px;padding:7px}.app-strip span{display:none}.offline-gifts header{display:block}.offline-gifts header span{display:block;margin-top:4px}}</style>";
    }

    /**
     * Page logic runs immediately. It first tells the native party bridge, if present, to switch
     * the microphone off and end the party session for the live URL. Each control then updates the
     * DOM and reports to the offline bridge inside try/catch, so a missing bridge leaves the page
     * usable. A seat click repaints only when setOfflinePartySeat returns truthy, while Leave
     * repaints unconditionally. The close button changes only after confirm() and a truthy bridge
     * result. When connectivity returns, via event or isOnline(), online() enables the live button
     * and, once only because of the reconnecting flag, replaces the page with the live URL after
     * 900 ms. Finally, paintSpeaker and paintMic run so labels and seat captions match the current
     * flags.
     */
    private static String script(String roomId, int seatCount, String liveUrl, boolean muted, boolean speaker, boolean canClose) {
        // Both strings are escaped because they land inside single-quoted script literals. The
        // seat count and flags are inserted as bare numeric and boolean literals.
        String rid = js(roomId), live = js(liveUrl);
        return "<script>(function(){var room='" + rid + "',count=" + seatCount + ",live='" + live + "',muted=" + muted + ",speaker=" + speaker + ",canClose=" + canClose + ";try{if(window.FriendStarAndroidParty){if(window.FriendStarAndroidParty.setMicrophoneActive)window.FriendStarAndroidParty.setMicrophoneActive(false);if(window.FriendStarAndroidParty.setPartySession)window.FriendStarAndroidParty.setPartySession(false,live);}}catch(e){}"
            + "function bridge(){return window.FriendStarAndroidOffline||null}function mySeat(){var x=document.querySelector('.offline-seat.is-mine');return x?Number(x.dataset.seat):-1}function paint(seat){document.querySelectorAll('[data-seat]').forEach(function(b){var mine=Number(b.dataset.seat)===seat;b.classList.toggle('is-mine',mine);b.querySelector('.seat-avatar').textContent=mine?'ME':'🎙';b.querySelector('small').textContent=mine?(muted?'Your seat · muted':'Your seat · unmuted preference'):'Tap to sit locally';});var m=document.getElementById('micToggle');if(m)m.disabled=seat<0;}"
            + "document.querySelectorAll('[data-seat]').forEach(function(b){b.onclick=function(){var seat=Number(b.dataset.seat);try{var x=bridge();if(x&&x.setOfflinePartySeat(room,seat,count)){paint(seat);}}catch(e){}};});"
            + "var leave=document.getElementById('leaveSeat');if(leave)leave.onclick=function(){try{var x=bridge();if(x)x.setOfflinePartySeat(room,-1,count);}catch(e){}paint(-1);};"
            + "var t=document.getElementById('roomTheme');if(t)t.onchange=function(){var v=String(t.value||'dark');document.querySelector('.offline-room').dataset.roomTheme=v;try{var x=bridge();if(x)x.setOfflinePartyRoomTheme(room,v);}catch(e){}};"
            + "var sp=document.getElementById('speakerToggle');function paintSpeaker(){if(sp)sp.textContent=speaker?'🔊 Audio on':'🔈 Audio off'}if(sp)sp.onclick=function(){speaker=!speaker;paintSpeaker();try{var x=bridge();if(x)x.setOfflinePartySpeaker(room,speaker);}catch(e){}};"
            + "var mic=document.getElementById('micToggle');function paintMic(){if(mic){mic.textContent=muted?'🎙 Unmute MIC':'🔇 Mute MIC';mic.disabled=mySeat()<0;}paint(mySeat())}if(mic)mic.onclick=function(){if(mySeat()<0)return;muted=!muted;paintMic();try{var x=bridge();if(x)x.setOfflinePartyMuted(room,muted);}catch(e){}};"
            + "var gifts=document.getElementById('giftsToggle'),panel=document.getElementById('offlineGifts');if(gifts&&panel)gifts.onclick=function(){panel.hidden=!panel.hidden;if(!panel.hidden)panel.scrollIntoView({behavior:'smooth',block:'start'});};document.querySelectorAll('[data-gift-preview]').forEach(function(b){b.onclick=function(){var box=document.getElementById('giftPreview'),media=document.getElementById('giftPreviewMedia'),name=document.getElementById('giftPreviewName'),url=String(b.dataset.giftPreview||''),ext=String(b.dataset.giftExt||'');if(!box||!media)return;name.textContent=String(b.dataset.giftName||'Gift');media.innerHTML=url&&ext!=='svga'?'<img src=\"'+url.replace(/\"/g,'%22')+'\" alt=\"\">':'<div class=\"svga-note\">🎁 Cached SVGA gift<br><small>SVGA bytes remain in the APK cache; live sending stays disabled offline.</small></div>';box.hidden=false;};});var pc=document.getElementById('giftPreviewClose');if(pc)pc.onclick=function(){document.getElementById('giftPreview').hidden=true;};"
            + "var min=document.getElementById('minimizeRoom');if(min)min.onclick=function(){location.href='https://social-app.example/party.php';};var close=document.getElementById('closeRoom');if(close)close.onclick=function(){if(!canClose)return;if(!confirm('Queue this room to close when FriendStar reconnects? Your cached room stays available locally.'))return;try{var x=bridge();if(x&&x.setOfflinePartyClosePending(room,true)){close.textContent='✓ Room close queued';close.disabled=true;}}catch(e){}};"
            + "var liveBtn=document.getElementById('liveRoom');var reconnecting=false;function online(){if(liveBtn){liveBtn.disabled=false;liveBtn.textContent='Reconnecting & syncing…';liveBtn.onclick=function(){location.replace(live);};}if(!reconnecting){reconnecting=true;setTimeout(function(){location.replace(live);},900);}}"
            + "window.addEventListener('friendstar:connectivity-changed',function(e){if(e.detail&&e.detail.online)online();});try{var x=bridge();if(x&&x.isOnline())online();}catch(e){}paintSpeaker();paintMic();})();</script>";
    }

    /**
     * Keeps a trimmed URL only if it begins with the app's own https prefix; otherwise returns
     * empty, and a null input also gives empty.
     */
    private static String safeUrl(String value) { value = value == null ? "" : value.trim(); return value.startsWith("https://social-app.example/") ? value : ""; }
    /**
     * Trims, then truncates to max UTF-16 units, so a surrogate pair can be split at the boundary.
     * With max 100, a 150-character name keeps its first 100 characters.
     */
    private static String safeText(String value,int max){ value = value == null ? "" : value.trim(); return value.length() > max ? value.substring(0,max) : value; }
    // Escapes a value for a single-quoted JS string inside an inline <script>.
    private static String js(String s){return (s==null?"":s).replace("\\","\\\\").replace("'","\\'").replace("\n","").replace("\r","").replace("<","\\x3c");}
    /**
     * The ampersand is replaced first so the entities produced by the later replacements are not
     * escaped again. For example, "a<b" becomes "a&lt;b", not "a&amp;lt;b".
     */
    private static String h(String value) { value=value==null?"":value; return value.replace("&","&amp;").replace("<","&lt;").replace(">","&gt;").replace("\"","&quot;").replace("'","&#39;"); }

    /**
     * Reads a UTF-8 asset line by line, normalizing line endings to "\n" and adding one after the
     * last line. Any failure, including a missing asset, returns "". The reader and the stream are
     * closed in separate try blocks, so a failure closing one does not skip the other.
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

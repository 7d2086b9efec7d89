/*
 * Builds the HTML page for the party lobby when the device is offline. If a bundled asset page has
 * content, that page is returned unchanged. Otherwise the cached "party_lobby" snapshot in the
 * store supplies banners and room cards: URLs are limited to the app host, text is trimmed and
 * HTML-escaped, and the result is joined with stylesheet links, inline CSS and a script. In the
 * page, the script rotates the banners, and when it sees a connectivity signal it enables the rank
 * buttons and redirects to the live lobby. The store may be null, and then the page falls back to
 * the "dark" theme with no cached content.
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
 * Party lobby for disconnected state.
 *
 * It renders previously collected /party.php banners and room cards only. CP rank,
 * Glory rank and Ranking remain online-only because their live ordering must not be frozen.
 */
public final class FriendStarOfflinePartyLobbyContainer {
    private static final String LIVE_LOBBY_URL = "https://social-app.example/party.php";
    private final Context context;
    private final FriendStarOfflineStore store;

    public FriendStarOfflinePartyLobbyContainer(Context context, FriendStarOfflineStore store) {
        // Keeping the application context instead of the one passed in avoids holding a
        // shorter-lived Context such as an Activity, since the container only needs it for asset
        // access.
        this.context = context.getApplicationContext();
        this.store = store;
    }

    /**
     * Builds the page in a set order: the asset override, then the theme and cached payload, then
     * the banner markup, the room cards, and finally the full document. Each section falls back to
     * placeholder markup when nothing from the cache survives filtering, so the result is never
     * empty.
     */
    public String renderLobbyHtml() {
        String asset = readAssetText("offline_pages/party_lobby.html");
        // A bundled page with any non-whitespace content takes priority, so in that case neither
        // the cache nor the theme is read.
        if (!asset.trim().isEmpty()) return asset;
        final String theme = store == null ? "dark" : store.appTheme();
        JSONObject payload = cachedPayload();
        JSONArray banners = payload.optJSONArray("banners");
        JSONArray rooms = payload.optJSONArray("rooms");
        // A missing or non-array "banners" or "rooms" value is treated as empty, so the
        // placeholders below show instead of failing.
        if (banners == null) banners = new JSONArray();
        if (rooms == null) rooms = new JSONArray();
        StringBuilder banner = new StringBuilder();
        int shown = 0;
        for (int i = 0; i < banners.length(); i++) {
            JSONObject b = banners.optJSONObject(i); if (b == null) continue;
            // An entry without an accepted image URL is skipped and does not increase shown. For
            // example, if entry 0 has no url and entry 1 is valid, entry 1 gets is-active and
            // data-banner="1".
            String img = safeUrl(b.optString("url", "")); if (img.isEmpty()) continue;
            String alt = safeText(b.optString("title", "FriendStar Party advertisement"), 180);
            String link = safeUrl(b.optString("link", ""));
            // A banner with no accepted link becomes a plain div, so tapping it goes nowhere.
            String open = link.isEmpty() ? "<div" : "<a href=\"" + h(link) + "\"";
            String close = link.isEmpty() ? "</div>" : "</a>";
            // Only the first banner shown starts visible and active. The others are hidden until the
            // script rotates them. data-banner keeps the source index, so skipped entries leave
            // gaps in the numbering.
            banner.append(open).append(" class=\"offline-banner").append(shown == 0 ? " is-active" : "").append("\" data-banner=\"").append(i).append("\"").append(shown == 0 ? "" : " hidden").append(">")
                    .append("<img src=\"").append(h(img)).append("\" alt=\"").append(h(alt)).append("\"><span>AD · cached</span>").append(close);
            shown++;
        }
        // The placeholder only appears when no banner passed the checks, which also leaves the
        // script with no slides to rotate.
        if (banner.length() == 0) banner.append("<div class=\"offline-banner-placeholder\"><b>FriendStar Party</b><span>No banner has been cached on this device yet.</span></div>");
        StringBuilder cards = new StringBuilder();
        for (int i = 0; i < rooms.length(); i++) {
            JSONObject r = rooms.optJSONObject(i); if (r == null) continue;
            // The card's href must pass safeUrl, so rooms whose URL is missing or on another host
            // are left out.
            String url = safeUrl(r.optString("url", "")); if (url.isEmpty()) continue;
            String name = safeText(r.optString("name", "Party Voice Room"), 120);
            String meta = safeText(r.optString("meta", "Cached Party room"), 240);
            String desc = safeText(r.optString("description", "Previously visited/listed room"), 300);
            String cover = safeUrl(r.optString("cover", ""));
            // The card theme ends up in an attribute, so safeTheme limits it to a lowercase token,
            // with "dark" as the default.
            String cardTheme = safeTheme(r.optString("theme", "dark"));
            // The queued-close badge is looked up by the room id from the card URL. A URL with
            // neither "room" nor "room_id" asks the store about an empty id.
            boolean closePending = store != null && store.offlinePartyClosePending(roomIdFromUrl(url));
            cards.append("<a class=\"offline-room-card\" data-card-theme=\"").append(h(cardTheme)).append("\" href=\"").append(h(url)).append("\">")
                    .append("<div class=\"offline-room-cover\">")
                    .append(cover.isEmpty() ? "<span>🎙</span>" : "<img src=\"" + h(cover) + "\" alt=\"Room cover\">")
                    .append("</div><div class=\"offline-room-copy\"><strong>").append(h(name)).append("</strong><small>").append(h(meta)).append("</small><p>").append(h(desc)).append("</p>")
                    .append("<div><span>Cached room</span>").append(closePending ? "<span class=\"is-closed\">Close queued</span>" : "<span>Offline copy</span>").append("</div></div><b>›</b></a>");
        }
        // The empty-state card only appears when every room entry was missing, not an object, or
        // had an unaccepted URL.
        if (cards.length() == 0) cards.append("<div class=\"empty-card\"><b>No Party rooms cached yet.</b><span>Open the Party lobby and rooms once while online. They will then be available here when disconnected.</span></div>");
        // The rank buttons are rendered disabled, and only the script's online handler re-enables
        // them. The page theme comes from the store and is escaped before it goes into the
        // attribute.
        return "<!doctype html><html lang=\"en\" data-theme=\"" + h(theme) + "\" data-theme-render-access=\"1\"><head>" + head("Offline Party Lobby") + styles() + "</head><body>" +
                "<main class=\"offline-lobby\"><header class=\"offline-top\"><div><span class=\"pill\">Offline Party Lobby</span><h1>Party Rooms</h1><p>Previously loaded rooms and banners stay visible. Live occupancy is intentionally hidden.</p></div><a href=\"https://social-app.example/__friendstar_offline/themes\">App themes</a></header>" +
                "<section class=\"banner-wrap\" data-offline-banners>" + banner + "</section><section class=\"online-ranks\"><button data-online-rank=\"party_cp_rank.php\" disabled><b>CP Rank</b><span>Online only · always live</span></button><button data-online-rank=\"party_glory_rank.php\" disabled><b>Glory Rank</b><span>Online only · always live</span></button><button data-online-rank=\"party_rank.php\" disabled><b>Ranking</b><span>Online only · always live</span></button></section>" +
                "<section class=\"room-list\">" + cards + "</section><footer><b>Offline rule:</b> banners/room cards come only from content already seen on this device. CP, Glory and Ranking are never frozen into this cache.</footer></main>" +
                script() + "</body></html>";
    }

    /**
     * Returns the cached lobby payload, or an empty object when there is no store, no snapshot, or
     * the JSON fails to parse, so callers never get null.
     */
    private JSONObject cachedPayload() {
        if (store == null) return new JSONObject();
        try {
            String raw = store.snapshotJson("party_lobby");
            if (raw == null || raw.trim().isEmpty()) return new JSONObject();
            // The snapshot wraps the real data in a "payload" field. optString returns a string
            // value as it is and a nested object as its JSON text, so {"payload":"{\"rooms\":[]}"}
            // and {"payload":{"rooms":[]}} both parse. A missing field gives "{}".
            return new JSONObject(new JSONObject(raw).optString("payload", "{}"));
        } catch (Throwable ignored) { return new JSONObject(); }
    }

    /**
     * The inline script moves to the next banner every 5000 ms, and only when there are at least
     * two slides. online() can run from the connectivity event or from the Android bridge's
     * isOnline check at load. The reconnecting flag makes sure only one redirect is scheduled, 900
     * ms later, even if both paths fire.
     */
    private static String script() {
        return "<script>(function(){var slides=Array.from(document.querySelectorAll('[data-banner]')),i=0,t=0;function show(n){if(!slides.length)return;slides.forEach(function(x,k){x.hidden=k!==n;x.classList.toggle('is-active',k===n)});i=n;}function start(){if(slides.length<2||t)return;t=setInterval(function(){show((i+1)%slides.length)},5000)}start();var reconnecting=false;function online(){document.querySelectorAll('[data-online-rank]').forEach(function(b){b.disabled=false;b.onclick=function(){location.href=String(b.dataset.onlineRank||'party.php')}});var p=document.querySelector('.pill');if(p)p.textContent='Back online · refreshing lobby';if(!reconnecting){reconnecting=true;setTimeout(function(){location.replace('https://social-app.example/party.php');},900);}}window.addEventListener('friendstar:connectivity-changed',function(e){if(e.detail&&e.detail.online)online()});try{if(window.FriendStarAndroidOffline&&window.FriendStarAndroidOffline.isOnline())online()}catch(e){}})();</script>";
    }
    /**
     * The title is escaped before insertion. The linked stylesheets are expected to define the
     * --fs-* variables that styles() reads.
     */
    private static String head(String title){return "<meta charset=\"utf-8\"><meta name=\"viewport\" content=\"width=device-width,initial-scale=1,viewport-fit=cover\"><title>"+h(title)+"</title><link rel=\"stylesheet\" href=\"https://social-app.example/assets/css/core/friendstar.css\"><link rel=\"stylesheet\" href=\"https://social-app.example/assets/css/core/character_themes.css\"><link rel=\"stylesheet\" href=\"https://social-app.example/assets/css/core/crayon_shinchan_theme.css\"><link rel=\"stylesheet\" href=\"https://social-app.example/assets/css/core/light_theme_accessibility.css\"><link rel=\"stylesheet\" href=\"https://social-app.example/assets/css/core/offline_theme_contrast.css\">";}
    /**
     * Colours come from the --fs-* variables, so the theme stylesheets and data-theme control the
     * look. Below 600px wide, the rank buttons stack into one column and banners shrink to 140px.
     */
    private static String styles(){return "<style>body{margin:0;background:var(--fs-bg);color:var(--fs-text)}.offline-lobby{max-width:1000px;margin:auto;min-height:100vh;padding:14px}.offline-top{display:flex;gap:14px;align-items:flex-start;padding:14px;border:1px solid var(--fs-line);border-radius:18px;background:var(--fs-panel)}.offline-top h1{margin:6px 0}.offline-top p{margin:0;color:var(--fs-muted)}.offline-top a{margin-left:auto;color:var(--fs-accent);font-weight:800}.pill{display:inline-flex;padding:5px 9px;border-radius:999px;border:1px solid var(--fs-line);font-size:11px;font-weight:900}.banner-wrap{position:relative;min-height:130px;margin:12px 0;border-radius:18px;overflow:hidden;border:1px solid var(--fs-line);background:var(--fs-panel)}.offline-banner{position:relative;display:block;height:180px;color:#fff}.offline-banner img{width:100%;height:100%;object-fit:cover;display:block}.offline-banner span{position:absolute;right:10px;top:10px;padding:5px 8px;border-radius:999px;background:rgba(0,0,0,.7);color:#fff;font-size:10px}.offline-banner-placeholder{min-height:130px;display:grid;place-content:center;text-align:center;gap:4px}.offline-banner-placeholder span{color:var(--fs-muted)}.online-ranks{display:grid;grid-template-columns:repeat(3,1fr);gap:8px;margin-bottom:12px}.online-ranks button{padding:12px;border-radius:14px;border:1px solid var(--fs-line);background:var(--fs-panel);color:var(--fs-text);text-align:left}.online-ranks b,.online-ranks span{display:block}.online-ranks span{color:var(--fs-muted);font-size:11px;margin-top:3px}.room-list{display:grid;gap:9px}.offline-room-card{display:grid;grid-template-columns:76px minmax(0,1fr) 20px;gap:12px;align-items:center;padding:10px;border-radius:16px;border:1px solid var(--fs-line);background:var(--fs-panel);color:var(--fs-text);text-decoration:none}.offline-room-cover{width:76px;height:76px;border-radius:14px;overflow:hidden;background:color-mix(in srgb,var(--fs-accent) 12%,var(--fs-panel));display:grid;place-items:center}.offline-room-cover img{width:100%;height:100%;object-fit:cover}.offline-room-copy strong,.offline-room-copy small{display:block}.offline-room-copy small,.offline-room-copy p{color:var(--fs-muted)}.offline-room-copy p{margin:4px 0;font-size:12px}.offline-room-copy div{display:flex;gap:6px}.offline-room-copy div span{font-size:9px;padding:3px 6px;border-radius:999px;border:1px solid var(--fs-line)}.offline-room-copy .is-closed{border-color:#d35b68}.empty-card,footer{padding:14px;border:1px solid var(--fs-line);border-radius:16px;background:var(--fs-panel)}.empty-card span{display:block;color:var(--fs-muted);margin-top:4px}footer{margin-top:12px;color:var(--fs-muted);font-size:12px}@media(max-width:600px){.online-ranks{grid-template-columns:1fr}.offline-top{display:block}.offline-top a{display:inline-block;margin-top:10px}.offline-banner{height:140px}}</style>";}
    /**
     * Prefers the "room" query parameter and falls back to "room_id" when "room" is missing or
     * blank. For example, "...?room=&room_id= 42" gives "42" after trimming. A parse failure or no
     * parameter gives "".
     */
    private static String roomIdFromUrl(String url){try{Uri u=Uri.parse(url==null?"":url);String id=u.getQueryParameter("room"); if((id==null||id.trim().isEmpty()))id=u.getQueryParameter("room_id"); return id==null?"":id.trim();}catch(Throwable ignored){return "";}}
    // Only URLs on the app's own host are accepted; anything else renders as empty.
    private static String safeUrl(String s){s=s==null?"":s.trim(); if(!s.startsWith("https://social-app.example/"))return ""; return s.length()>2048?s.substring(0,2048):s;}
    /**
     * Truncation counts chars after trimming and runs before escaping, so the escaped output can
     * be longer than m. For example, 120 '&' chars become 600 chars of "&amp;".
     */
    private static String safeText(String s,int m){s=s==null?"":s.trim();return s.length()>m?s.substring(0,m):s;}
    /**
     * Lowercases the value and accepts only letters, digits and hyphens. For example, "Neon"
     * becomes "neon", while "light blue" fails on the space and becomes "dark". Null also becomes
     * "dark".
     */
    private static String safeTheme(String s){s=s==null?"dark":s.trim().toLowerCase(); return s.matches("[a-z0-9-]+")?s:"dark";}
    /**
     * '&' must be replaced first. Otherwise the entities added by the later replacements would be
     * escaped again, and "<" would become "&amp;lt;".
     */
    private static String h(String s){s=s==null?"":s;return s.replace("&","&amp;").replace("<","&lt;").replace(">","&gt;").replace("\"","&quot;").replace("'","&#39;");}
    /**
     * Reads the asset line by line and adds '\n' after each line, so the text always ends with a
     * newline. A missing asset or any read error returns "", which makes renderLobbyHtml build the
     * page itself. The reader and the stream are closed separately so that a failure closing one
     * does not skip the other.
     */
    private String readAssetText(String path){if(path==null||path.trim().isEmpty())return "";InputStream in=null;BufferedReader r=null;try{in=context.getAssets().open(path);r=new BufferedReader(new InputStreamReader(in,"UTF-8"));StringBuilder b=new StringBuilder();String l;while((l=r.readLine())!=null)b.append(l).append('\n');return b.toString();}catch(Throwable ignored){return "";}finally{try{if(r!=null)r.close();}catch(Throwable ignored){}try{if(in!=null)in.close();}catch(Throwable ignored){}}}
}

/*
 * Produces the HTML for an offline Games page inside an Android app, either by returning a bundled
 * asset page as it is or by building one from the offline store's account and theme data.
 * renderGamesHtml tries the asset first. Otherwise it gathers the player name and id, the theme
 * and the requested game, escapes each value with h, and joins the head markup, the game cards, an
 * empty game stage and two inline scripts. The fetch guard is written before the games.js tag, so
 * its wrapper is in place before that script runs. The store may be null, in which case defaults
 * are used.
 */
package world.friendstar.app;

import android.content.Context;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;

import org.json.JSONObject;

/**
 * Local Games page for FriendStar offline mode.
 *
 * The page loads games.js, but offline 8 Ball Pool and Javelin Throw results
 * stay local: requests to game_api.php are rejected by the page.
 */
public final class FriendStarOfflineGamesContainer {
    /**
     * OFFLINE_GAMES_URL is the site origin followed by OFFLINE_GAMES_PATH, so a change to one must
     * be matched in the other.
     */
    public static final String OFFLINE_GAMES_PATH = "/__friendstar_offline/games";
    public static final String OFFLINE_GAMES_URL = "https://social-app.example/__friendstar_offline/games";

    private final Context context;
    private final FriendStarOfflineStore store;

    public FriendStarOfflineGamesContainer(Context context,
            FriendStarOfflineStore store) {
        // Keeping the application context rather than the caller's means this object does not hold
        // an Activity alive; it is used only to open assets.
        this.context = context.getApplicationContext();
        this.store = store;
    }

    /**
     * rawUrl is only scanned for a game selector and may be null. The result is a complete
     * document, either the bundled asset or the generated page.
     */
    public String renderGamesHtml(String rawUrl) {
        String bundled = readAssetText("offline_pages/games.html");
        // A bundled asset with any non-whitespace content wins and is returned unchanged, with no
        // theme or account data injected. readAssetText returns "" for a missing or unreadable
        // asset, which falls through to the generated page.
        if (!bundled.trim().isEmpty()) return bundled;

        JSONObject account = account();
        // With no user_id in the account JSON this is "", which ends up as an empty data-player-id
        // attribute.
        String playerId = safeText(
                account.optString("user_id", ""), 180);
        String playerName = safeText(
                account.optString("display_name",
                        "FriendStar Player"), 180);
        // optString's default only covers a missing key. A present but blank value such as "  \n "
        // collapses to "" in safeText, and this line restores the default name.
        if (playerName.isEmpty()) playerName = "FriendStar Player";
        String appTheme = store == null ? "dark" : store.appTheme();
        // The theme is limited to lowercase letters, digits, "_" and "-". For example "Light"
        // becomes "light", while "dark mode" fails the pattern because of its space and becomes
        // "dark"; a null from the store also yields "dark".
        appTheme = safeTheme(appTheme);
        String requested = requestedGame(rawUrl);
        // requested is only "pool", "javelin" or "", so the query is either absent or "?game=pool"
        // / "?game=javelin".
        String script = "https://social-app.example/games.js"
                + (requested.isEmpty()
                ? "" : "?game=" + h(requested));

        StringBuilder html = new StringBuilder();
        // The same sanitised theme fills both data-theme and data-account-theme. The base tag
        // makes relative links resolve against the site root. The stage section starts hidden and
        // carries the escaped player name and id as data attributes. The guard script must stay
        // ahead of the games.js tag, and the reconnect script must come after the liveGames button
        // it looks up.
        html.append("<!doctype html><html lang=\"en\" data-theme=\"")
                .append(h(appTheme))
                .append("\" data-account-theme=\"")
                .append(h(appTheme))
                .append("\" data-theme-render-access=\"1\"><head><base href=\"")
                .append("https://social-app.example").append("/\">")
                .append(head())
                .append("</head><body><main class=\"fs-game-offline-shell\">")
                .append("<nav class=\"fs-game-offline-nav\"><b>FriendStar</b>")
                .append("<span>Offline Games</span>")
                .append("<a href=\"")
                .append("https://social-app.example/__friendstar_offline/home")
                .append("\">Offline Home</a>")
                .append("<button id=\"liveGames\" type=\"button\" disabled>")
                .append("Waiting for internet…</button></nav>")
                .append("<section class=\"fs-game-offline-note\">")
                .append("<strong>Local game mode.</strong> ")
                .append("8 Ball Pool and Javelin Throw run from ")
                .append("APK-bundled HTML5/Canvas code. Offline matches ")
                .append("never update live plays/wins/best scores, ")
                .append("rankings, rewards, tokens or wallet state.")
                .append("</section>")
                .append("<section class=\"fs-game-hero fs-card\"><div>")
                .append("<span class=\"fs-badge\">FriendStar HTML5 ")
                .append("Games · Offline</span><h1>Games</h1>")
                .append("<p class=\"fs-muted\">These FriendStar games ")
                .append("are stored inside the APK and can be played ")
                .append("with no connection. Return to live Games ")
                .append("when online if you want server-authoritative ")
                .append("game statistics.</p></div>")
                .append("<div class=\"fs-game-player-chip\"><span>")
                .append(h(initial(playerName))).append("</span><div>")
                .append("<small>Playing locally as</small><strong>")
                .append(h(playerName)).append("</strong></div></div>")
                .append("</section>")
                .append("<section class=\"fs-game-library\" ")
                .append("id=\"fsGameLibrary\">")
                .append(gameCard("pool", "8", "8 Ball Pool",
                        "Touch or drag to aim, set power, pocket your "
                                + "group, and finish with the 8-ball.",
                        "Play 8 Ball"))
                .append(gameCard("javelin", "➶", "Javelin Throw",
                        "Build your run-up, release before the foul "
                                + "line, and time the throw angle for "
                                + "maximum distance.", "Play Javelin"))
                .append("</section><section class=\"fs-game-stage\" ")
                .append("id=\"fsGameStage\" hidden data-player-name=\"")
                .append(h(playerName)).append("\" data-player-id=\"")
                .append(h(playerId)).append("\">")
                .append("<header class=\"fs-game-stage-head\">")
                .append("<button type=\"button\" class=\"fs-button ")
                .append("secondary\" id=\"fsGameBack\">← Games</button>")
                .append("<div><span class=\"fs-game-tag\" ")
                .append("id=\"fsGameModeLabel\">Offline local play")
                .append("</span><h2 id=\"fsGameTitle\">Game</h2></div>")
                .append("<button type=\"button\" class=\"fs-button ")
                .append("secondary\" id=\"fsGameReset\">Restart</button>")
                .append("</header><div class=\"fs-game-opponent-row\">")
                .append("<label>Player 2 <input type=\"text\" ")
                .append("id=\"fsGamePlayer2\" maxlength=\"24\" ")
                .append("value=\"Player 2\" autocomplete=\"off\"></label>")
                .append("<span id=\"fsGameStatus\" role=\"status\" ")
                .append("aria-live=\"polite\">Ready</span></div>")
                .append("<div class=\"fs-game-scoreboard\" ")
                .append("id=\"fsGameScoreboard\"></div>")
                .append("<div class=\"fs-game-canvas-shell\">")
                .append("<canvas id=\"fsGameCanvas\" width=\"1000\" ")
                .append("height=\"600\" aria-label=\"FriendStar ")
                .append("offline game canvas\"></canvas>")
                .append("<div class=\"fs-game-result\" ")
                .append("id=\"fsGameResult\" hidden></div></div>")
                .append("<div class=\"fs-game-controls\" ")
                .append("id=\"fsGameControls\"></div><p ")
                .append("class=\"fs-game-help\" id=\"fsGameHelp\">")
                .append("</p></section>")
                .append("<section class=\"fs-card fs-game-offline-safety\">")
                .append("<h2>Offline integrity</h2><p>Results from ")
                .append("this offline page stay local to the current ")
                .append("play session. They are never queued or ")
                .append("submitted to <code>game_api.php</code>, even ")
                .append("if the internet returns while the match is ")
                .append("still open. Live stats/rewards only change ")
                .append("from the live FriendStar Games page.</p></section>")
                .append(guardScript())
                .append("<script src=\"").append(script)
                .append("\"></script>")
                .append(reconnectScript())
                .append("</main></body></html>");
        return html.toString();
    }

    private JSONObject account() {
        // Any failure gives an empty object: a null store, a null or blank JSON string, a parse
        // error, or an exception thrown by the store. Callers then get their optString defaults.
        if (store == null) return new JSONObject();
        try {
            String raw = store.authenticatedAccountJson();
            return raw == null || raw.trim().isEmpty()
                    ? new JSONObject() : new JSONObject(raw);
        } catch (Throwable ignored) {
            return new JSONObject();
        }
    }

    /**
     * The same key fills data-game-card, the art modifier class and data-launch-game, so one value
     * ties together a card, its styling and its launch button. Every argument is escaped before
     * insertion.
     */
    private static String gameCard(String key, String art, String title,
            String text, String button) {
        return "<article class=\"fs-game-card\" data-game-card=\""
                + h(key) + "\"><div class=\"fs-game-card-art "
                + "fs-game-card-art--" + h(key)
                + "\" aria-hidden=\"true\"><span>" + h(art)
                + "</span><i></i></div><div class=\"fs-game-card-copy\">"
                + "<span class=\"fs-game-tag\">2 Players · Offline "
                + "Local</span><h2>" + h(title) + "</h2><p>"
                + h(text) + "</p><div class=\"fs-game-mini-stats\">"
                + "<span>Server stats <strong>hidden offline</strong>"
                + "</span></div><button type=\"button\" class=\"fs-button\""
                + " data-launch-game=\"" + h(key) + "\">"
                + h(button) + "</button></div></article>";
    }

    /**
     * The match is a plain substring test on the lowercased URL, so "?GAME=Pool" selects "pool".
     * Pool is tested first, so a URL containing both selectors yields "pool". Anything else,
     * including a null URL, yields "".
     */
    private static String requestedGame(String rawUrl) {
        String q = rawUrl == null ? "" : rawUrl.toLowerCase();
        if (q.contains("game=pool")) return "pool";
        if (q.contains("game=javelin")) return "javelin";
        return "";
    }

    /**
     * The inline styles use CSS variables with literal fallback colours, so the shell still has a
     * dark background and readable text when the theme sheets define none.
     */
    private static String head() {
        return "<meta charset=\"utf-8\"><meta name=\"viewport\" "
                + "content=\"width=device-width,initial-scale=1,"
                + "viewport-fit=cover\"><title>Offline Games · "
                + "FriendStar</title><link rel=\"stylesheet\" "
                + "href=\"https://social-app.example/friendstar.css\">"
                + "<link rel=\"stylesheet\" "
                + "href=\"https://social-app.example/character_themes.css\">"
                + "<link rel=\"stylesheet\" "
                + "href=\"https://social-app.example/crayon_shinchan_theme.css\">"
                + "<link rel=\"stylesheet\" "
                + "href=\"https://social-app.example/assets/css/core/"
                + "light_theme_accessibility.css\">"
                + "<link rel=\"stylesheet\" "
                + "href=\"https://social-app.example/assets/css/core/"
                + "offline_theme_contrast.css\">"
                + "<link rel=\"stylesheet\" "
                + "href=\"https://social-app.example/games.css\">"
                + "<link rel=\"stylesheet\" "
                + "href=\"https://social-app.example/assets/css/pages/"
                + "games.css\"><style>"
                + "html,body{margin:0;min-height:100%;"
                + "background:var(--fs-bg,#060912);color:var(--fs-text,"
                + "#f6f8ff)}*{box-sizing:border-box}.fs-game-offline-shell{"
                + "width:min(1160px,100%);margin:auto;padding:12px 12px 48px}"
                + ".fs-game-offline-nav{display:flex;align-items:center;gap:10px;"
                + "flex-wrap:wrap;position:sticky;top:8px;z-index:30;"
                + "padding:10px 12px;border:1px solid var(--fs-line,#2a3858);"
                + "background:var(--fs-panel,#10182a);border-radius:14px}"
                + ".fs-game-offline-nav span{margin-right:auto;color:"
                + "var(--fs-muted,#a5b2c8)}.fs-game-offline-nav a,"
                + ".fs-game-offline-nav button{border:1px solid var(--fs-line,"
                + "#2a3858);background:var(--fs-panel-2,#16213a);color:"
                + "var(--fs-text,#fff);padding:9px 11px;border-radius:10px;"
                + "text-decoration:none;font-weight:700}.fs-game-offline-nav "
                + "button:disabled{opacity:.55}.fs-game-offline-note,"
                + ".fs-game-offline-safety{margin:14px 0;padding:14px 16px;"
                + "border:1px solid var(--fs-line,#2a3858);background:"
                + "var(--fs-panel,#10182a);border-radius:16px;color:var("
                + "--fs-muted,#b2bdd0);line-height:1.55}.fs-game-offline-note "
                + "strong,.fs-game-offline-safety h2,.fs-game-offline-safety "
                + "code{color:var(--fs-text,#fff)}.fs-game-mini-stats strong"
                + "{font-size:12px}.fs-game-stage{scroll-margin-top:84px}"
                + "@media(max-width:640px){.fs-game-offline-nav span{width:100%;"
                + "margin:0}.fs-game-offline-nav a,.fs-game-offline-nav button{"
                + "flex:1}.fs-game-player-chip{min-width:0}}"
                + "</style>";
    }

    /**
     * The wrapper takes a string input as is, or a Request's url. It resolves that against the
     * page location and compares the lowercased pathname, so "game_api.php?action=save" is caught
     * because the query is dropped. If URL parsing throws, u keeps the raw string, which is still
     * tested. Matching calls get a rejected promise; all others go to the original fetch with the
     * same this and arguments. Nothing is installed when fetch does not exist.
     */
    private static String guardScript() {
        return "<script>(function(){var nativeFetch=window.fetch;"
                + "if(!nativeFetch)return;window.fetch=function(input,init){"
                + "var u='';try{u=typeof input==='string'?input:(input&&input.url)||'';"
                + "u=new URL(u,location.href).pathname.toLowerCase();}catch(e){}"
                + "if(u&&u.endsWith('/game_api.php'))return Promise.reject(new Error("
                + "'FriendStar offline game result is local-only'));"
                + "return nativeFetch.apply(this,arguments);};})();</script>";
    }

    /**
     * The live-games button is enabled in two ways: by a friendstar:connectivity-changed event
     * whose detail.online is true, or at load if the Android bridge object reports isOnline.
     * Errors from the bridge are swallowed. location.replace swaps the offline page out of history
     * instead of adding an entry.
     */
    private static String reconnectScript() {
        return "<script>(function(){var b=document.getElementById('liveGames');"
                + "function online(){if(!b)return;b.disabled=false;"
                + "b.textContent='Return to live Games';"
                + "b.onclick=function(){location.replace('"
                + "https://social-app.example"
                + "/games.php');};}"
                + "window.addEventListener('friendstar:connectivity-changed',function(e){"
                + "if(e.detail&&e.detail.online)online();});"
                + "try{if(window.FriendStarAndroidOffline&&"
                + "window.FriendStarAndroidOffline.isOnline())online();}"
                + "catch(e){}})();</script>";
    }

    /**
     * NUL characters become spaces, whitespace runs collapse to one space, the ends are trimmed,
     * and only then is the cut to max characters made. For example " Ann\0  Lee " becomes "Ann
     * Lee". A null input gives "".
     */
    private static String safeText(String raw, int max) {
        if (raw == null) return "";
        String value = raw.replace('\0', ' ')
                .replaceAll("\\s+", " ").trim();
        return value.length() > max
                ? value.substring(0, max) : value;
    }

    private static String safeTheme(String raw) {
        // The lowercasing happens after trimming, so the 1–80 length check in the pattern applies
        // to the cleaned value.
        String value = safeText(raw, 80).toLowerCase();
        return value.matches("[a-z0-9_-]{1,80}")
                ? value : "dark";
    }

    private static String initial(String name) {
        String value = safeText(name, 180);
        // "F" is a fallback for a blank name. renderGamesHtml already replaces a blank name, so
        // there it always gets the player's first character, uppercased.
        if (value.isEmpty()) return "F";
        return value.substring(0, 1).toUpperCase();
    }

    /**
     * "&" must be replaced first, or the later entities would be double-escaped, e.g. "<" would
     * end up as "&amp;lt;". Quotes are encoded too, so the result fits in double- or single-quoted
     * attributes as well as in text.
     */
    private static String h(String raw) {
        return raw == null ? "" : raw
                .replace("&", "&amp;").replace("<", "&lt;")
                .replace(">", "&gt;").replace("\"", "&quot;")
                .replace("'", "&#39;");
    }

    /**
     * The asset is read line by line and each line gets '\n', so CRLF endings become LF and the
     * result always ends with a newline. Any error, including a missing asset, returns "", which
     * the caller treats as no bundled page.
     */
    private String readAssetText(String assetPath) {
        if (assetPath == null || assetPath.trim().isEmpty()) return "";
        InputStream input = null;
        BufferedReader reader = null;
        try {
            input = context.getAssets().open(assetPath);
            reader = new BufferedReader(new InputStreamReader(
                    input, "UTF-8"));
            StringBuilder out = new StringBuilder();
            String line;
            while ((line = reader.readLine()) != null) {
                out.append(line).append('\n');
            }
            return out.toString();
        } catch (Throwable ignored) {
            return "";
        } finally {
            // The reader and the stream are closed separately so that a failure closing one still
            // lets the other close; exceptions from closing are ignored.
            try { if (reader != null) reader.close(); }
            catch (Throwable ignored) {}
            try { if (input != null) input.close(); }
            catch (Throwable ignored) {}
        }
    }
}

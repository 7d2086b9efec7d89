/*
 * Builds complete HTML documents as strings for an offline login page and an offline home page,
 * filling them from the account JSON and app theme held by the FriendStarOfflineStore passed to
 * the constructor. The login page prefers a bundled asset, read through the application's
 * AssetManager, and falls back to generated markup when that asset is missing, unreadable or
 * blank. Both generated pages share the same head pieces (meta tags, theme stylesheet links,
 * inline styles). Each ends with an inline script that calls a JavaScript object named
 * FriendStarAndroidOffline, when it exists, to start an offline session, read the account or ask
 * whether the device is online, and that listens for a friendstar:connectivity-changed event to
 * enable its online button. Account text and the theme name pass through h() before they go into
 * markup.
 */
package world.friendstar.app;

import android.content.Context;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;

import org.json.JSONObject;

/** Renders the offline login and offline home pages shown while there is no connection. */
public final class FriendStarOfflineLoginContainer {
    /**
     * Public so other classes can recognise or load the offline login page; nothing in this class
     * navigates to it.
     */
    public static final String OFFLINE_LOGIN_URL =
            "https://social-app.example/__friendstar_offline/login";

    /**
     * The login page's Continue offline handler navigates here, but only after the bridge's
     * beginOfflineSession() returns a truthy value.
     */
    public static final String OFFLINE_HOME_URL =
            "https://social-app.example/__friendstar_offline/home";

    /**
     * Application context, kept instead of the caller's so the container does not hold onto an
     * Activity; it is used only to open assets.
     */
    private final Context context;
    /**
     * May be null; every read below is guarded, so a null store gives no account, empty account
     * JSON and the dark theme.
     */
    private final FriendStarOfflineStore store;

    public FriendStarOfflineLoginContainer(Context context, FriendStarOfflineStore store) {
        // The context argument must be non-null or this line throws; the store argument may be
        // null.
        this.context = context.getApplicationContext();
        this.store = store;
    }

    public boolean hasVerifiedAccount() {
        // renderLoginHtml does not call this; it decides from whether the stored JSON has a
        // non-blank user_id.
        return store != null && store.hasAuthenticatedAccount();
    }

    public String accountJson() {
        // Callers parse this text through account(), which turns null, blank or malformed text
        // into an empty object.
        return store == null ? "" : store.authenticatedAccountJson();
    }

    public String renderLoginHtml() {
        // readAssetText returns "" on any failure, so a missing asset and an asset that fails to
        // decode lead to the same fallback.
        final String assetHtml = readAssetText("offline_pages/login.html");
        // Any text other than whitespace is returned unchanged, so the account card, the theme
        // attribute and the generated script are not used at all.
        if (!assetHtml.trim().isEmpty()) {
            return assetHtml;
        }

        // Never null, so the opt* lookups below need no null checks.
        final JSONObject account = account();
        final String userId = account.optString("user_id", "");
        final String displayName = account.optString("display_name", "");
        // Only an empty or whitespace-only name falls back to the default label; any other name
        // keeps its original spacing and is escaped when inserted.
        final String safeName = displayName.trim().isEmpty() ? "FriendStar User" : displayName;
        // A missing or unparseable verified_at gives 0, which hides the snapshot note further
        // down.
        final long verifiedAt = account.optLong("verified_at", 0L);
        // An account counts as present only when user_id has text other than whitespace; for
        // example {"display_name":"Ann"} alone renders the notice and a disabled button.
        final boolean hasAccount = !userId.trim().isEmpty();
        // With an account, the card shows the escaped name and an enabled button with id
        // continueOffline, which script(true) wires up; without one, the button has no id and
        // stays disabled, and script(false) attaches no handler to it.
        final String accountCard = hasAccount
                ? "<div class=\"fs-offline-account\"><div class=\"fs-offline-avatar\">FS</div>"
                + "<div><strong>" + h(safeName) + "</strong>"
                + "<small>Last verified FriendStar account</small></div></div>"
                + "<button class=\"fs-button\" id=\"continueOffline\" type=\"button\">Continue offline</button>"
                + "<small class=\"fs-offline-note\">Only content already synced or browsed on this device will be available.</small>"
                : "<div class=\"fs-notice\">No previously verified FriendStar account is stored on this device yet.</div>"
                + "<button class=\"fs-button\" type=\"button\" disabled>Continue offline</button>"
                + "<small class=\"fs-offline-note\">Connect to the internet and sign in successfully once to enable offline login.</small>";

        // Same theme lookup as the home page, so both offline pages carry the same data-theme
        // value.
        final String appTheme = store == null ? "dark" : store.appTheme();
        // 12000 is only the starting capacity; the builder grows if the page is longer.
        final StringBuilder html = new StringBuilder(12000);
        // The theme sits inside a double-quoted attribute, so escaping it keeps a quote in a
        // stored value from ending the attribute. The snapshot note appears only when verifiedAt
        // is above 0. The script is appended after all the markup because it looks buttons up by
        // id when it runs.
        html.append("<!doctype html><html lang=\"en\" data-theme=\"").append(h(appTheme))
                .append("\" data-theme-render-access=\"1\"><head>")
                .append(meta("FriendStar Offline Login"))
                .append(themeLinks())
                .append(styles())
                .append("</head><body><main class=\"fs-offline-shell\">")
                .append("<section class=\"fs-card fs-offline-card\">")
                .append("<div class=\"fs-offline-brand\"><span>FS</span><div><strong>FriendStar</strong><small>Offline container</small></div></div>")
                .append("<span class=\"fs-offline-status\">Offline</span>")
                .append("<h1>Login</h1><p class=\"fs-muted\">FriendStar cannot verify a new login without the server. You can continue with the last account that was successfully authenticated on this device.</p>")
                .append(accountCard)
                .append("<div class=\"fs-offline-divider\"><span>Online sign in</span></div>")
                .append("<label>Email address<input type=\"email\" disabled placeholder=\"Internet required\"></label>")
                .append("<label>Password<input type=\"password\" disabled placeholder=\"Internet required\"></label>")
                .append("<button class=\"fs-button secondary\" id=\"onlineLogin\" type=\"button\" disabled>Waiting for internet…</button>")
                .append("<button class=\"fs-button secondary\" id=\"offlineRegister\" type=\"button\">Create account / registration draft</button>")
                .append("<p class=\"fs-offline-security\">Passwords, authentication cookies, CSRF tokens and wallet balances are not copied into this offline login container.</p>")
                .append(verifiedAt > 0L
                        ? "<small class=\"fs-offline-verified\">Verified account snapshot available</small>"
                        : "")
                .append("</section></main>")
                .append(script(hasAccount))
                .append("</body></html>");
        return html.toString();
    }

    /**
     * Always generated, with no asset lookup and no check that an account exists; with no store it
     * greets the default name under the dark theme.
     */
    public String renderHomeHtml() {
        final JSONObject account = account();
        // The default applies only when display_name is absent; a blank value that is present is
        // caught on the next line.
        final String name = account.optString("display_name", "FriendStar User");
        final String safeName = name.trim().isEmpty() ? "FriendStar User" : name;
        final String appTheme = store == null ? "dark" : store.appTheme();
        // Each button is matched to its handler by id, and each handler checks that its element
        // exists, so an id changed on one side only leaves the button inert. Profile and About
        // read the account from the bridge's offlineAccount(), not from the Java-side JSON. They
        // add ?user= with the encoded id (and &tab=about for About) when user_id is non-empty, and
        // drop the parameter when the bridge is absent or the parse throws; user_id 42 gives
        // profile.php?user=42&tab=about. onlineHome is enabled the same way as the login page's
        // online button.
        return "<!doctype html><html lang=\"en\" data-theme=\"" + h(appTheme) + "\" data-theme-render-access=\"1\"><head>"
                + meta("FriendStar Offline") + themeLinks() + styles() + "</head><body><main class=\"fs-offline-shell\">"
                + "<section class=\"fs-card fs-offline-card\">"
                + "<div class=\"fs-offline-brand\"><span>FS</span><div><strong>FriendStar</strong><small>Offline session</small></div></div>"
                + "<span class=\"fs-offline-status\">Offline</span>"
                + "<h1>Welcome, " + h(safeName) + "</h1>"
                + "<p class=\"fs-muted\">Offline login is active. FriendStar will open only locally cached containers while there is no connection.</p>"
                + "<div class=\"fs-notice ok\"><strong>Offline containers active.</strong><br>Your saved FriendStar app theme is equipped across offline pages. Party room themes remain independent.</div>"
                + "<button class=\"fs-button secondary\" id=\"offlineProfile\" type=\"button\">Offline Profile</button>"
                + "<button class=\"fs-button secondary\" id=\"offlineAbout\" type=\"button\">Offline About</button>"
                + "<button class=\"fs-button secondary\" id=\"offlineStories\" type=\"button\">Offline Stories / MyDay</button>"
                + "<button class=\"fs-button secondary\" id=\"offlineReels\" type=\"button\">Offline Reels</button>"
                + "<button class=\"fs-button secondary\" id=\"offlinePhotos\" type=\"button\">Offline Photos</button>"
                + "<button class=\"fs-button secondary\" id=\"offlineGifts\" type=\"button\">Offline Gifts</button>"
                + "<button class=\"fs-button secondary\" id=\"offlineSavedVideos\" type=\"button\">Offline Saved Videos</button>"
                + "<button class=\"fs-button secondary\" id=\"offlineFriendList\" type=\"button\">Offline Friend List</button>"
                + "<button class=\"fs-button secondary\" id=\"offlineNewsfeed\" type=\"button\">Offline Newsfeed</button>"
                + "<button class=\"fs-button secondary\" id=\"offlineCouple\" type=\"button\">Offline Couple</button>"
                + "<button class=\"fs-button secondary\" id=\"offlineNotifications\" type=\"button\">Offline Notifications</button>"
                + "<button class=\"fs-button secondary\" id=\"offlineMessages\" type=\"button\">Offline Messages</button>"
                + "<button class=\"fs-button secondary\" id=\"offlineBackpack\" type=\"button\">Offline Backpack / Perks</button>"
                + "<button class=\"fs-button secondary\" id=\"offlineStore\" type=\"button\">Offline Store</button>"
                + "<button class=\"fs-button secondary\" id=\"offlineGlobalChat\" type=\"button\">Offline Global Chat</button>"
                + "<button class=\"fs-button secondary\" id=\"offlineGames\" type=\"button\">Offline Games</button>"
                + "<button class=\"fs-button secondary\" id=\"offlineSoulmate\" type=\"button\">Offline Soulmate</button>"
                + "<button class=\"fs-button secondary\" id=\"offlineGuild\" type=\"button\">Offline Guilds</button>"
                + "<button class=\"fs-button secondary\" id=\"offlineGroups\" type=\"button\">Offline Groups</button>"
                + "<button class=\"fs-button secondary\" id=\"offlineMovies\" type=\"button\">Offline Movies</button>"
                + "<button class=\"fs-button secondary\" id=\"offlineWatchTogether\" type=\"button\">Offline Watch Together</button>"
                + "<button class=\"fs-button secondary\" id=\"offlineWalletHistory\" type=\"button\">Offline Wallet History</button>"
                + "<button class=\"fs-button secondary\" id=\"offlineSellerWallet\" type=\"button\">Offline Seller Wallet</button>"
                + "<button class=\"fs-button secondary\" id=\"offlineSuperadmin\" type=\"button\">Offline Superadmin Snapshot</button>"
                + "<button class=\"fs-button secondary\" id=\"offlineThemes\" type=\"button\">Offline Themes</button>"
                + "<button class=\"fs-button secondary\" id=\"offlineAlternateUniverse\" type=\"button\">Offline Alternate Universe</button>"
                + "<button class=\"fs-button secondary\" id=\"offlineBrowsingHistory\" type=\"button\">Browsing History / Media Vault</button>"
                + "<button class=\"fs-button secondary\" id=\"offlineLanguageTranslation\" type=\"button\">Offline Language & Translation</button>"
                + "<button class=\"fs-button secondary\" id=\"onlineHome\" type=\"button\" disabled>Waiting for internet…</button>"
                + "</section></main><script>(function(){var p=document.getElementById('offlineProfile');"
                + "if(p)p.onclick=function(){try{var a=JSON.parse(String(window.FriendStarAndroidOffline&&window.FriendStarAndroidOffline.offlineAccount?window.FriendStarAndroidOffline.offlineAccount():'{}')||'{}');var id=String(a.user_id||'');location.href='https://social-app.example/profile.php'+(id?'?user='+encodeURIComponent(id):'');}catch(e){location.href='https://social-app.example/profile.php';}};"
                + "var a=document.getElementById('offlineAbout');if(a)a.onclick=function(){try{var x=JSON.parse(String(window.FriendStarAndroidOffline&&window.FriendStarAndroidOffline.offlineAccount?window.FriendStarAndroidOffline.offlineAccount():'{}')||'{}');var id=String(x.user_id||'');location.href='https://social-app.example/profile.php'+(id?'?user='+encodeURIComponent(id)+'&tab=about':'?tab=about');}catch(e){location.href='https://social-app.example/profile.php?tab=about';}};"
                + "var s=document.getElementById('offlineStories');if(s)s.onclick=function(){location.href='https://social-app.example/__friendstar_offline/stories';};"
                + "var r=document.getElementById('offlineReels');if(r)r.onclick=function(){location.href='https://social-app.example/__friendstar_offline/reels';};"
                + "var ph=document.getElementById('offlinePhotos');if(ph)ph.onclick=function(){location.href='https://social-app.example/__friendstar_offline/photos';};"
                + "var g=document.getElementById('offlineGifts');if(g)g.onclick=function(){location.href='https://social-app.example/__friendstar_offline/gifts';};"
                + "var sv=document.getElementById('offlineSavedVideos');if(sv)sv.onclick=function(){location.href='https://social-app.example/__friendstar_offline/saved-videos';};"
                + "var fl=document.getElementById('offlineFriendList');if(fl)fl.onclick=function(){location.href='https://social-app.example/__friendstar_offline/friends';};"
                + "var nf=document.getElementById('offlineNewsfeed');if(nf)nf.onclick=function(){location.href='https://social-app.example/__friendstar_offline/newsfeed';};"
                + "var cp=document.getElementById('offlineCouple');if(cp)cp.onclick=function(){location.href='https://social-app.example/__friendstar_offline/couple';};"
                + "var nt=document.getElementById('offlineNotifications');if(nt)nt.onclick=function(){location.href='https://social-app.example/__friendstar_offline/notifications';};"
                + "var ms=document.getElementById('offlineMessages');if(ms)ms.onclick=function(){location.href='https://social-app.example/__friendstar_offline/messages';};"
                + "var bp=document.getElementById('offlineBackpack');if(bp)bp.onclick=function(){location.href='https://social-app.example/__friendstar_offline/backpack';};"
                + "var st=document.getElementById('offlineStore');if(st)st.onclick=function(){location.href='https://social-app.example/__friendstar_offline/store';};"
                + "var gc=document.getElementById('offlineGlobalChat');if(gc)gc.onclick=function(){location.href='https://social-app.example/__friendstar_offline/global-chat';};"
                + "var gm=document.getElementById('offlineGames');if(gm)gm.onclick=function(){location.href='https://social-app.example/__friendstar_offline/games';};"
                + "var sm=document.getElementById('offlineSoulmate');if(sm)sm.onclick=function(){location.href='https://social-app.example/__friendstar_offline/soulmate';};"
                + "var gu=document.getElementById('offlineGuild');if(gu)gu.onclick=function(){location.href='https://social-app.example/__friendstar_offline/guild';};"
                + "var gr=document.getElementById('offlineGroups');if(gr)gr.onclick=function(){location.href='https://social-app.example/__friendstar_offline/groups';};"
                + "var mv=document.getElementById('offlineMovies');if(mv)mv.onclick=function(){location.href='https://social-app.example/__friendstar_offline/movies';};"
                + "var wt=document.getElementById('offlineWatchTogether');if(wt)wt.onclick=function(){location.href='https://social-app.example/__friendstar_offline/watch-together';};"
                + "var wh=document.getElementById('offlineWalletHistory');if(wh)wh.onclick=function(){location.href='https://social-app.example/__friendstar_offline/wallet-history';};"
                + "var sw=document.getElementById('offlineSellerWallet');if(sw)sw.onclick=function(){location.href='https://social-app.example/__friendstar_offline/seller-wallet';};"
                + "var sa=document.getElementById('offlineSuperadmin');if(sa)sa.onclick=function(){location.href='https://social-app.example/__friendstar_offline/superadmin';};"
                + "var t=document.getElementById('offlineThemes');if(t)t.onclick=function(){location.href='https://social-app.example/__friendstar_offline/themes';};"
                + "var au=document.getElementById('offlineAlternateUniverse');if(au)au.onclick=function(){location.href='https://social-app.example/__friendstar_offline/alternate-universe';};"
                + "var bh=document.getElementById('offlineBrowsingHistory');if(bh)bh.onclick=function(){location.href='https://social-app.example/__friendstar_offline/browsing-history';};"
                + "var lt=document.getElementById('offlineLanguageTranslation');if(lt)lt.onclick=function(){location.href='https://social-app.example/__friendstar_offline/language-translation';};"
                + "var b=document.getElementById('onlineHome');"
                + "function online(){if(b){b.disabled=false;b.textContent='Return to live FriendStar';b.onclick=function(){location.replace('https://social-app.example/');};}}"
                + "window.addEventListener('friendstar:connectivity-changed',function(e){if(e.detail&&e.detail.online)online();});"
                + "try{if(window.FriendStarAndroidOffline&&window.FriendStarAndroidOffline.isOnline())online();}catch(e){}})();</script></body></html>";
    }

    /**
     * No store, null or blank text, and malformed JSON each give an empty object, so both render
     * methods always get a usable object.
     */
    private JSONObject account() {
        try {
            final String raw = accountJson();
            return raw == null || raw.trim().isEmpty() ? new JSONObject() : new JSONObject(raw);
        } catch (Throwable ignored) {
            return new JSONObject();
        }
    }

    private static String meta(String title) {
        // The title is escaped like any other text placed inside an element.
        return "<meta charset=\"utf-8\"><meta name=\"viewport\" content=\"width=device-width,initial-scale=1,viewport-fit=cover\"><title>"
                + h(title) + "</title>";
    }

    private static String themeLinks() {
        // These sheets are fetched from the remote site; the inline styles give most colour
        // lookups a fallback, so the page still has colours when these links do not load.
        return "<link rel=\"stylesheet\" href=\"https://social-app.example/assets/css/core/friendstar.css\">"
                + "<link rel=\"stylesheet\" href=\"https://social-app.example/assets/css/core/character_themes.css\">"
                + "<link rel=\"stylesheet\" href=\"https://social-app.example/assets/css/core/crayon_shinchan_theme.css\">"
                + "<link rel=\"stylesheet\" href=\"https://social-app.example/assets/css/core/light_theme_accessibility.css\">"
                + "<link rel=\"stylesheet\" href=\"https://social-app.example/assets/css/core/offline_theme_contrast.css\">";
    }

    private static String styles() {
        // Colours come from --fs-* custom properties, so a theme sheet that sets them recolours
        // both pages. Most lookups carry a hard-coded fallback, but a few, such as the border of
        // the status badge and the .fs-notice box, rely on the property being defined. The
        // .fs-button:disabled rule is what dims the buttons that are waiting for internet.
        return "<style>"
                + "html,body{margin:0;min-height:100%;background:var(--fs-bg,#060912);color:var(--fs-text,#f6f8ff);font-family:system-ui,-apple-system,Segoe UI,Roboto,sans-serif}"
                + "*{box-sizing:border-box}.fs-offline-shell{min-height:100vh;display:grid;place-items:center;padding:24px}.fs-offline-card{width:min(440px,100%);background:var(--fs-panel,#11182b);border:1px solid var(--fs-line,#283759);border-radius:24px;padding:24px;box-shadow:0 22px 70px #0005}"
                + ".fs-offline-brand{display:flex;align-items:center;gap:12px;margin-bottom:18px}.fs-offline-brand>span,.fs-offline-avatar{display:grid;place-items:center;width:48px;height:48px;border-radius:15px;background:linear-gradient(135deg,var(--fs-accent,#2a7cff),color-mix(in srgb,var(--fs-accent,#2a7cff) 55%,#7a4cff));color:var(--fs-accent-contrast,#fff);font-weight:900}"
                + ".fs-offline-brand div,.fs-offline-account div{display:flex;flex-direction:column}.fs-offline-brand small,.fs-offline-account small,.fs-offline-note,.fs-offline-verified{color:var(--fs-muted,#93a2bf)}"
                + ".fs-offline-status{display:inline-flex;padding:6px 10px;border-radius:999px;background:var(--fs-panel-2,#592331);color:var(--fs-text,#ffb2bd);border:1px solid var(--fs-line);font-weight:800;font-size:12px;text-transform:uppercase;letter-spacing:.08em}"
                + ".fs-offline-card h1{font-size:30px;margin:14px 0 8px}.fs-muted{color:var(--fs-muted,#b8c2d8);line-height:1.55}.fs-offline-account{display:flex;align-items:center;gap:12px;background:var(--fs-panel-2,#0d1528);border:1px solid var(--fs-line,#253553);border-radius:16px;padding:12px;margin:18px 0}.fs-offline-avatar{width:42px;height:42px;border-radius:50%}"
                + ".fs-button{width:100%;border:0;border-radius:13px;padding:13px 16px;background:var(--fs-accent,#3478f6);color:var(--fs-accent-contrast,#fff);font-weight:800;font-size:15px;margin-top:10px}"
                + ".fs-button.secondary{background:var(--fs-panel-2,#19243b);color:var(--fs-text,#fff);border:1px solid var(--fs-line,#33496f)}"
                + ".fs-button:disabled{opacity:.5}.fs-offline-note{display:block;margin-top:9px;line-height:1.4}.fs-offline-divider{display:flex;align-items:center;gap:10px;color:var(--fs-muted,#71819f);margin:22px 0 12px}.fs-offline-divider:before,.fs-offline-divider:after{content:'';height:1px;background:var(--fs-line,#27344f);flex:1}"
                + "label{display:block;color:var(--fs-text,#cbd4e7);font-size:13px;margin:12px 0}input{width:100%;margin-top:6px;padding:12px;border-radius:12px;border:1px solid var(--fs-line,#27344f);background:var(--fs-panel-2,#0a1020);color:var(--fs-text,#cbd4e7);-webkit-text-fill-color:var(--fs-text,#cbd4e7)}"
                + ".fs-offline-security,.fs-offline-verified{font-size:12px;line-height:1.45;margin-top:16px;color:var(--fs-muted)}.fs-notice{background:var(--fs-panel-2);border:1px solid var(--fs-line);border-radius:14px;padding:12px;color:var(--fs-text);margin:16px 0}.fs-notice.ok{border-color:var(--fs-accent)}"
                + "</style>";
    }

    private static String script(boolean hasAccount) {
        // Only the login page uses this script. With hasAccount, the continue handler navigates to
        // OFFLINE_HOME_URL only when the bridge exists and beginOfflineSession() returns a truthy
        // value; a false return or a thrown error leaves the user on the login page. The
        // registration button is always wired. The online login button is enabled when a
        // friendstar:connectivity-changed event carries a truthy detail.online, or at once if
        // isOnline() is true at load. It then uses location.replace, which takes the offline
        // page's place in history.
        return "<script>(function(){"
                + (hasAccount ? "var c=document.getElementById('continueOffline');if(c)c.onclick=function(){try{if(window.FriendStarAndroidOffline&&window.FriendStarAndroidOffline.beginOfflineSession()){location.href='" + OFFLINE_HOME_URL + "';}}catch(e){}};" : "")
                + "var r=document.getElementById('offlineRegister');if(r)r.onclick=function(){location.href='https://social-app.example/__friendstar_offline/registration';};"
                + "var b=document.getElementById('onlineLogin');function online(){if(!b)return;b.disabled=false;b.textContent='Sign in online';b.onclick=function(){location.replace('https://social-app.example/login.php');};}"
                + "window.addEventListener('friendstar:connectivity-changed',function(e){if(e.detail&&e.detail.online)online();});"
                + "try{if(window.FriendStarAndroidOffline&&window.FriendStarAndroidOffline.isOnline())online();}catch(e){}})();</script>";
    }

    private String readAssetText(String assetPath) {
        // A null or blank path returns "" without touching the asset manager.
        if (assetPath == null || assetPath.trim().isEmpty()) return "";
        InputStream input = null;
        BufferedReader reader = null;
        try {
            // Throws for a missing asset; the catch below turns that into "", which
            // renderLoginHtml treats as no asset.
            input = context.getAssets().open(assetPath);
            // An explicit UTF-8 charset keeps decoding independent of the platform default.
            reader = new BufferedReader(new InputStreamReader(input, "UTF-8"));
            final StringBuilder text = new StringBuilder();
            String line;
            while ((line = reader.readLine()) != null) {
                // readLine strips each line ending, so CRLF files come back with LF, and a newline
                // is added after the last line even if the file had none; an empty file gives "".
                text.append(line).append('\n');
            }
            return text.toString();
        } catch (Throwable ignored) {
            return "";
        } finally {
            // Closing the reader also closes the stream it wraps. Any error while closing is
            // ignored, so it cannot replace the text already chosen for return.
            if (reader != null) {
                try {
                    reader.close();
                } catch (Throwable ignored) {
                }
            }
            // Still closed separately for the case where the asset opened but building the reader
            // failed, which leaves reader null.
            if (input != null) {
                try {
                    input.close();
                } catch (Throwable ignored) {
                }
            }
        }
    }

    /**
     * Escapes the five HTML-significant characters, ampersand first so the entities added later
     * are not escaped again: "a&<b>" becomes "a&amp;&lt;b&gt;". The result fits element text and
     * single- or double-quoted attributes. Null becomes "".
     */
    private static String h(String value) {
        if (value == null) value = "";
        return value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
                .replace("\"", "&quot;").replace("'", "&#39;");
    }
}

/*
 * Builds the HTML page shown for registration while offline. renderRegistrationHtml first tries a
 * bundled asset through readAssetText and returns it unchanged when it holds any non-blank text.
 * Otherwise it assembles the page from meta, themeLinks, styles and script, and fills the email
 * field and a saved-draft notice from the JSON draft read through the store. The page's script
 * talks back to the app through the FriendStarAndroidOffline JavaScript object to save or clear
 * the email draft and to learn when the device is online. The store may be null, in which case the
 * theme falls back to dark and the draft is empty.
 */
package world.friendstar.app;

import android.content.Context;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;

import org.json.JSONObject;

/** Offline registration draft only; account creation still requires the server and no password is stored locally. */
public final class FriendStarOfflineRegistrationContainer {
    /**
     * This path is the exact offline registration route that
     * FriendStarOfflineRouteRegistry.routeKeyForUrl maps to the registration key.
     */
    public static final String OFFLINE_REGISTRATION_URL = "https://social-app.example/__friendstar_offline/registration";
    /**
     * Set to the application context in the constructor, so the container keeps no reference to
     * the caller's own context; it is used only to open bundled assets.
     */
    private final Context context;
    /**
     * May be null; both renderRegistrationHtml and draft check for that before use.
     */
    private final FriendStarOfflineStore store;

    public FriendStarOfflineRegistrationContainer(Context context, FriendStarOfflineStore store) {
        this.context = context.getApplicationContext();
        this.store = store;
    }

    /**
     * The bundled page wins whenever it exists and is not blank. The draft, theme and generated
     * markup below are used only when that asset is missing, unreadable or empty. Every value
     * taken from the store passes through h before it lands in an attribute.
     */
    public String renderRegistrationHtml() {
        String bundled = readAssetText("offline_pages/registration.html");
        if (!bundled.trim().isEmpty()) { return bundled; }
        // Falls back to an empty object on any read or parse problem, so the optString and optLong
        // defaults below then apply.
        JSONObject draft = draft();
        String email = draft.optString("email", "");
        // A missing or zero timestamp hides the saved-draft notice; any positive value, for
        // example 1, shows it.
        long updatedAt = draft.optLong("updated_at", 0L);
        // The continue button starts disabled, and the script enables it once the JavaScript
        // object reports the device online.
        return "<!doctype html><html lang=\"en\" data-theme=\"" + h(store == null ? "dark" : store.appTheme()) + "\" data-theme-render-access=\"1\"><head>" + meta("FriendStar Offline Registration") + themeLinks() + styles() + "</head><body><main class=\"fs-offline-shell\"><section class=\"fs-card fs-offline-card\"><div class=\"fs-offline-brand\"><span>FS</span><div><strong>FriendStar</strong><small>Offline registration draft</small></div></div><span class=\"fs-offline-status\">Offline</span><h1>Create your account</h1><p class=\"fs-muted\">You can prepare your registration email while offline. FriendStar must be online to validate the email, create the account and accept your password.</p><label>Email address<input id=\"registrationEmail\" type=\"email\" maxlength=\"190\" autocomplete=\"email\" value=\"" + h(email) + "\" placeholder=\"you@example.com\"></label><div class=\"fs-offline-secret\"><strong>Password</strong><span>Enter this only after FriendStar is online.</span></div><div class=\"fs-offline-secret\"><strong>Confirm password</strong><span>Never stored in the offline container.</span></div><button class=\"fs-button secondary\" id=\"saveDraft\" type=\"button\">Save email draft</button><button class=\"fs-button\" id=\"continueOnline\" type=\"button\" disabled>Waiting for internet…</button><button class=\"fs-button ghost\" id=\"clearDraft\" type=\"button\">Clear draft</button><p class=\"fs-offline-security\">Passwords, confirmation passwords, CSRF tokens, session cookies and wallet/token data are never written to this registration draft.</p>" + (updatedAt > 0L ? "<small class=\"fs-offline-verified\">Saved registration draft available on this device</small>" : "") + "<p class=\"fs-auth-switch\"><a href=\"https://social-app.example/login.php\">Back to Login</a></p></section></main>" + script() + "</body></html>";
    }

    private JSONObject draft() {
        try {
            // Null or blank text, including the text used for a null store, gives an empty object
            // without parsing; malformed JSON throws and is caught below.
            String raw = store == null ? "" : store.registrationDraftJson();
            return raw == null || raw.trim().isEmpty() ? new JSONObject() : new JSONObject(raw);
        } catch (Throwable ignored) {
            return new JSONObject();
        }
    }

    private static String meta(String title) { return "<meta charset=\"utf-8\"><meta name=\"viewport\" content=\"width=device-width,initial-scale=1,viewport-fit=cover\"><title>" + h(title) + "</title>"; }
    /**
     * The linked sheets supply the theme's custom properties; wherever they don't define one, the
     * var() fallbacks written in styles apply.
     */
    private static String themeLinks() { return "<link rel=\"stylesheet\" href=\"https://social-app.example/assets/css/core/friendstar.css\"><link rel=\"stylesheet\" href=\"https://social-app.example/assets/css/core/character_themes.css\"><link rel=\"stylesheet\" href=\"https://social-app.example/assets/css/core/crayon_shinchan_theme.css\"><link rel=\"stylesheet\" href=\"https://social-app.example/assets/css/core/light_theme_accessibility.css\"><link rel=\"stylesheet\" href=\"https://social-app.example/assets/css/core/offline_theme_contrast.css\">"; }
    private static String styles() { return "<style>html,body{margin:0;min-height:100%;background:var(--fs-bg,#060912);color:var(--fs-text,#f6f8ff);font-family:system-ui,-apple-system,Segoe UI,Roboto,sans-serif}*{box-sizing:border-box}.fs-offline-shell{min-height:100vh;display:grid;place-items:center;padding:24px}.fs-offline-card{width:min(460px,100%);background:var(--fs-panel,#11182b);border:1px solid var(--fs-line,#283759);border-radius:24px;padding:24px;box-shadow:0 22px 70px #0005}.fs-offline-brand{display:flex;align-items:center;gap:12px;margin-bottom:18px}.fs-offline-brand>span{display:grid;place-items:center;width:48px;height:48px;border-radius:15px;background:linear-gradient(135deg,var(--fs-accent,#2a7cff),color-mix(in srgb,var(--fs-accent,#2a7cff) 55%,#7a4cff));color:var(--fs-accent-contrast,#fff);font-weight:900}.fs-offline-brand div{display:flex;flex-direction:column}.fs-offline-brand small,.fs-offline-verified{color:var(--fs-muted,#93a2bf)}.fs-offline-status{display:inline-flex;padding:6px 10px;border-radius:999px;background:var(--fs-panel-2,#592331);color:var(--fs-text,#ffb2bd);border:1px solid var(--fs-line);font-weight:800;font-size:12px;text-transform:uppercase;letter-spacing:.08em}.fs-offline-card h1{font-size:30px;margin:14px 0 8px}.fs-muted{color:var(--fs-muted,#b8c2d8);line-height:1.55}label{display:block;color:var(--fs-text,#cbd4e7);font-size:13px;margin:18px 0 12px}input{width:100%;margin-top:6px;padding:13px;border-radius:12px;border:1px solid var(--fs-line,#27344f);background:var(--fs-panel-2,#0a1020);color:var(--fs-text,#cbd4e7);-webkit-text-fill-color:var(--fs-text,#cbd4e7)}.fs-offline-secret{display:flex;flex-direction:column;gap:3px;margin:10px 0;padding:12px;border:1px dashed var(--fs-line,#33496f);border-radius:12px;background:var(--fs-panel-2,#0d1528)}.fs-offline-secret span{font-size:12px;color:var(--fs-muted,#93a2bf)}.fs-button{width:100%;border:0;border-radius:13px;padding:13px 16px;background:var(--fs-accent,#3478f6);color:var(--fs-accent-contrast,#fff);font-weight:800;font-size:15px;margin-top:10px}.fs-button.secondary,.fs-button.ghost{background:var(--fs-panel-2,#19243b);color:var(--fs-text,#fff);border:1px solid var(--fs-line,#33496f)}.fs-button.ghost{background:transparent}.fs-button:disabled{opacity:.5}.fs-offline-security,.fs-offline-verified{font-size:12px;line-height:1.45;margin-top:16px;color:var(--fs-muted)}.fs-auth-switch{text-align:center;margin:18px 0 0}.fs-auth-switch a{color:var(--fs-accent,#7db5ff)}</style>"; }
    /**
     * Every call to FriendStarAndroidOffline first checks that the object exists and runs inside a
     * try block, so the page still loads without it: saving then does nothing and the continue
     * button stays disabled. The email is saved on each change event and when the save button is
     * pressed, and the button shows a confirmation label for 1200 ms. Going online, either through
     * the connectivity event with detail.online or through isOnline() at load, enables continue.
     * That button saves once more and uses location.replace, so the offline page is not kept in
     * history.
     */
    private static String script() { return "<script>(function(){var e=document.getElementById('registrationEmail'),s=document.getElementById('saveDraft'),c=document.getElementById('continueOnline'),x=document.getElementById('clearDraft');function save(){try{if(window.FriendStarAndroidOffline)window.FriendStarAndroidOffline.saveOfflineRegistrationDraft(e?String(e.value||''):'');}catch(_e){}}if(s)s.onclick=function(){save();s.textContent='Email draft saved';setTimeout(function(){s.textContent='Save email draft';},1200);};if(e)e.addEventListener('change',save);if(x)x.onclick=function(){try{if(window.FriendStarAndroidOffline)window.FriendStarAndroidOffline.clearOfflineRegistrationDraft();}catch(_e){}if(e)e.value='';};function online(){if(!c)return;c.disabled=false;c.textContent='Continue registration online';c.onclick=function(){save();location.replace('https://social-app.example/register.php');};}window.addEventListener('friendstar:connectivity-changed',function(ev){if(ev.detail&&ev.detail.online)online();});try{if(window.FriendStarAndroidOffline&&window.FriendStarAndroidOffline.isOnline())online();}catch(_e){}})();</script>"; }

    private String readAssetText(String assetPath) {
        // A blank path returns empty text, which makes the caller build the page itself.
        if (assetPath == null || assetPath.trim().isEmpty()) { return ""; }
        InputStream input = null; BufferedReader reader = null;
        try {
            input = context.getAssets().open(assetPath);
            reader = new BufferedReader(new InputStreamReader(input, "UTF-8"));
            StringBuilder out = new StringBuilder(); String line;
            // readLine drops every line ending, so each line gets exactly one newline; for example
            // a\r\nb comes back as a\nb\n.
            while ((line = reader.readLine()) != null) { out.append(line).append('\n'); }
            return out.toString();
        } catch (Throwable ignored) { return ""; } finally {
            // Each close is guarded on its own, so a failing reader close still lets the stream
            // close.
            try { if (reader != null) { reader.close(); } } catch (Throwable ignored) {}
            try { if (input != null) { input.close(); } } catch (Throwable ignored) {}
        }
    }

    /**
     * '&' must be replaced first, or the entities added by later replacements would be escaped
     * again. For example, a"<b becomes a&quot;&lt;b.
     */
    private static String h(String value) { return (value == null ? "" : value).replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;").replace("'", "&#39;"); }
}

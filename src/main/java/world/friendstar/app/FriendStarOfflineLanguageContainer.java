/*
 * Builds a standalone HTML page for picking a cached language pack and looking up cached phrase
 * translations. renderLanguageHtml returns a bundled asset page when one exists. Otherwise it
 * reads the theme, preferred language, catalog and pack JSON from the store, falls back to the
 * first catalog entry when the preferred pack is empty, and joins markup, inline CSS and an inline
 * script into one string. Helper methods parse JSON leniently into empty values, normalize
 * language tags and themes, and escape text for HTML or for embedding in a script element. A null
 * store or context gives default values instead of throwing.
 */
package world.friendstar.app;

import android.content.Context;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Iterator;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Holds only the application context and the store; each render reads fresh data from the store,
 * so no page state is kept between calls.
 */
public final class FriendStarOfflineLanguageContainer {
    public static final String OFFLINE_LANGUAGE_PATH = "/__friendstar_offline/language-translation";
    public static final String OFFLINE_LANGUAGE_URL = "https://social-app.example/__friendstar_offline/language-translation";

    private final Context context;
    private final FriendStarOfflineStore store;

    public FriendStarOfflineLanguageContainer(
        Context context,
        FriendStarOfflineStore store
    ) {
        // Keeps the application context rather than the caller's, so holding it for this object's
        // lifetime does not also hold a shorter-lived context; a null context only disables the
        // asset lookup.
        this.context = context == null ? null : context.getApplicationContext();
        this.store = store;
    }

    public String renderLanguageHtml() {
        // A bundled asset page takes precedence over the generated one.
        String assetHtml = readAssetText("offline_pages/language_translation.html");
        // A read failure also comes back as "", so a missing or blank asset falls through to the
        // generated page.
        if (!assetHtml.trim().isEmpty()) return assetHtml;

        JSONObject account = account();
        safeId(account.optString("user_id", ""));
        // With no store the theme is "dark"; a stored value that fails safeTheme's pattern also
        // becomes "dark".
        String theme = safeTheme(
            store == null ? "dark" : store.appTheme()
        );
        // safeLanguage maps a malformed or missing preference to "en", so selected is never empty.
        String selected = store == null
            ? "en"
            : safeLanguage(store.offlineLanguagePreference());
        JSONArray catalog = jsonArray(
            store == null
                ? "[]"
                : store.offlineLanguageCatalogJson()
        );
        JSONObject pack = jsonObject(
            store == null
                ? "{}"
                : store.offlineLanguagePackJson(selected)
        );
        // Only the first catalog entry is tried, and its pack is kept even if it is also empty.
        // Example: preference "de" with no stored pack and catalog [{"language":"fr"}] makes
        // selected "fr" and loads the "fr" pack.
        if (pack.length() == 0 && catalog.length() > 0) {
            // optJSONObject yields null for an entry that is not an object, which leaves selected
            // and the empty pack unchanged.
            JSONObject first = catalog.optJSONObject(0);
            if (first != null) {
                selected = safeLanguage(
                    first.optString("language", "en")
                );
                pack = jsonObject(
                    store == null
                        ? "{}"
                        : store.offlineLanguagePackJson(selected)
                );
            }
        }

        // The label falls back to the language code and is cut to 120 characters before escaping.
        String label = safeText(
            pack.optString("label", selected),
            120
        );
        // A missing or non-object value becomes an empty object, so the toString call later embeds
        // "{}" in the script.
        JSONObject translations = pack.optJSONObject("translations");
        if (translations == null) {
            translations = new JSONObject();
        }
        JSONObject uiCore = pack.optJSONObject("ui_core");
        if (uiCore == null) {
            uiCore = new JSONObject();
        }
        // A negative or absent timestamp becomes 0; the value only chooses between the two notice
        // sentences.
        long capturedAt = Math.max(
            0L,
            pack.optLong("captured_at", 0L)
        );

        StringBuilder languages = new StringBuilder();
        for (int i = 0; i < catalog.length(); i++) {
            JSONObject item = catalog.optJSONObject(i);
            if (item == null) continue;
            // safeLanguage turns a missing or malformed language into "en", so such an entry is
            // shown as an "en" card rather than skipped by the empty check below.
            String code = safeLanguage(
                item.optString("language", "")
            );
            if (code.isEmpty()) continue;
            String itemLabel = safeText(
                item.optString("label", code),
                120
            );
            // The case-insensitive match marks the current pack; data-lang carries the code to the
            // click handler in the script.
            boolean active = code.equalsIgnoreCase(selected);
            languages.append(
                "<button type=\"button\" class=\"lang-card"
            )
            .append(active ? " is-active" : "")
            .append("\" data-lang=\"")
            .append(h(code))
            .append("\"><strong>")
            .append(h(itemLabel.isEmpty() ? code : itemLabel))
            .append("</strong><small>")
            .append(h(code))
            .append(" · cached on this device</small></button>");
        }
        // An empty builder means no card was added, so the placeholder takes the grid's place.
        if (languages.length() == 0) {
            languages.append(
                "<div class=\"empty\"><strong>No offline language pack yet</strong>"
                    + "<p>Open FriendStar while online once. FriendStar will cache only "
                    + "the language resources the live page already rendered for "
                    + "this verified account.</p></div>"
            );
        }

        StringBuilder recent = new StringBuilder();
        int shown = 0;
        Iterator<String> sources = translations.keys();
        // Lists at most 30 phrases, in the key order the JSONObject iterator gives; entries with a
        // blank source or translation are skipped and do not count toward the 30.
        while (sources.hasNext() && shown < 30) {
            String source = sources.next();
            // optString turns a non-string value into its string form, so numbers or booleans
            // still show as translations.
            String translated = translations.optString(
                source,
                ""
            );
            if (source.trim().isEmpty()
                || translated.trim().isEmpty()) {
                continue;
            }
            recent.append("<article class=\"phrase\"><small>Original</small><div>")
                .append(h(source))
                .append("</div><small>Cached translation</small><strong>")
                .append(h(translated))
                .append("</strong></article>");
            shown += 1;
        }
        if (shown == 0) {
            recent.append(
                "<div class=\"empty\"><strong>No cached phrase translations yet</strong>"
                    + "<p>Translate content while online first. Exact successful "
                    + "translations can then be looked up offline.</p></div>"
            );
        }

        // Direction is chosen from the base subtag of the final selected language, after any
        // catalog fallback.
        String dir = isRtl(selected) ? "rtl" : "ltr";
        String uiCoreJson = safeScriptJson(uiCore.toString());
        StringBuilder html = new StringBuilder(34000);
        // Each dynamic value passes through h(); dir is one of two literals, and the language and
        // phrase fragments were escaped piece by piece as they were built.
        html.append("<!doctype html><html lang=\"")
            .append(h(selected))
            .append("\" dir=\"")
            .append(dir)
            .append("\" data-theme=\"")
            .append(h(theme))
            .append("\" data-account-theme=\"")
            .append(h(theme))
            .append("\" data-theme-render-access=\"1\"><head>")
            .append(meta())
            .append(styles())
            .append("</head><body><main class=\"shell\"><nav>")
            .append("<b>FriendStar</b><span>Offline Language & Translation")
            .append("</span><a href=\"")
            .append("https://social-app.example/__friendstar_offline/home")
            .append("\">Offline Home</a></nav><header><div><span class=\"pill\">")
            .append("Account scoped</span><h1>Language & Translation</h1>")
            .append("<p>Use language packs and exact translations this FriendStar ")
            .append("account already received online. No server translation is ")
            .append("invented while offline.</p></div><button id=\"live\" type=\"button\" disabled>")
            .append("Waiting for internet…</button></header><section class=\"notice\">")
            .append("<strong>Current offline language: ")
            .append(h(label.isEmpty() ? selected : label))
            .append("</strong><span>")
            .append(capturedAt > 0
                ? "This pack was previously captured from a trusted live FriendStar page."
                : "No captured pack is available yet.")
            .append("</span></section><section class=\"panel\"><div class=\"panel-head\"><div>")
            .append("<span class=\"pill\">Offline language packs</span>")
            .append("<h2>Switch language without internet</h2></div><small>Only packs already captured for this account are selectable.</small></div>")
            .append("<div class=\"lang-grid\">")
            .append(languages)
            .append("</div></section><section class=\"panel\"><div class=\"panel-head\"><div>")
            .append("<span class=\"pill\">Cached translation lookup</span>")
            .append("<h2>Translate an exact phrase offline</h2></div>")
            .append("<small>Lookup-only. New translations still require internet.</small></div>")
            .append("<textarea id=\"source\" maxlength=\"700\" placeholder=\"Paste a phrase you translated before…\"></textarea>")
            .append("<button class=\"lookup\" id=\"lookup\" type=\"button\">Find cached translation</button>")
            .append("<div id=\"result\" class=\"result\" hidden></div></section><section class=\"panel\">")
            .append("<div class=\"panel-head\"><div><span class=\"pill\">Recent local translation memory</span>")
            .append("<h2>Previously translated text</h2></div><small>Up to 800 exact-source entries are retained per cached language pack.</small></div>")
            .append("<div class=\"phrases\">")
            .append(recent)
            .append("</div></section><section class=\"guard\"><strong>Offline rules</strong>")
            .append("<p>Language changes are local while disconnected and may be marked ")
            .append("for reconnect synchronization. A pending language is sent only after ")
            .append("the live page verifies the same FriendStar account and still exposes ")
            .append("that language as an allowed server option. CSRF/session data is never ")
            .append("stored in the offline language pack.</p></section></main>")
            .append(script(selected, safeScriptJson(translations.toString()), uiCoreJson))
            .append("</body></html>");
        return html.toString();
    }

    /**
     * Builds the inline script that embeds the translations as phrases and ui_core as core, then
     * wires up the page. Both JSON arguments are inserted raw, so callers must pass them through
     * safeScriptJson first. A language card calls the bridge's setOfflineLanguagePreference and
     * reloads only when that call returns a truthy value. The lookup tries an exact key, then
     * scans for a key equal after whitespace normalization. The live button is enabled by a
     * connectivity event or by bridge.isOnline. applyCore runs last, after the handlers are set.
     */
    private static String script(
        String selectedLanguage,
        String translationsJson,
        String coreJson
    ) {
        StringBuilder script = new StringBuilder(8000);
        script.append("<script>(function(){'use strict';var bridge=window.FriendStarAndroidOffline;var phrases=");
        script.append(translationsJson);
        script.append(";var core=");
        script.append(coreJson);
        // Collapses every run of whitespace to one space and trims, so "a \n b" and "a b" match
        // the same key.
        script.append(";function norm(s){return String(s||'').replace(/\\s+/g,' ').trim();}");
        // Only leaf elements are rewritten, so replacing textContent never removes child markup; a
        // key with a blank value leaves the text as it is.
        script.append("function applyCore(){try{document.querySelectorAll('button,a,h1,h2,h3,p,span,small,strong,label').forEach(function(el){if(el.children.length)return;var raw=norm(el.textContent);if(raw&&Object.prototype.hasOwnProperty.call(core,raw)&&String(core[raw]||'').trim())el.textContent=String(core[raw]);});}catch(e){}}");
        // A missing bridge or an empty data-lang makes the click do nothing; exceptions from the
        // bridge are swallowed, so the page stays as it was.
        script.append("document.querySelectorAll('[data-lang]').forEach(function(btn){btn.onclick=function(){var lang=String(btn.dataset.lang||'').trim();if(!lang||!bridge)return;try{if(bridge.setOfflineLanguagePreference&&bridge.setOfflineLanguagePreference(lang)){location.reload();}}catch(e){}};});");
        script.append("var input=document.getElementById('source'),result=document.getElementById('result'),lookup=document.getElementById('lookup');");
        // The hit is passed through esc before it goes into innerHTML, because cached translations
        // may contain markup characters.
        script.append("if(lookup)lookup.onclick=function(){var source=norm(input&&input.value);var hit='';if(source&&Object.prototype.hasOwnProperty.call(phrases,source))hit=String(phrases[source]||'');if(!hit&&source){Object.keys(phrases).some(function(k){if(norm(k)===source){hit=String(phrases[k]||'');return true;}return false;});}result.hidden=false;result.innerHTML=hit?'<small>Cached translation</small><strong>'+esc(hit)+'</strong>':'<small>Not cached</small><strong>This exact phrase needs internet for a new translation.</strong>';};");
        script.append("function esc(s){return String(s||'').replace(/[&<>\"']/g,function(c){return {'&':'&amp;','<':'&lt;','>':'&gt;','\"':'&quot;',\"'\":'&#39;'}[c];});}");
        // online() may run more than once, from both the event and the startup check; each run
        // just sets the same state again.
        script.append("var live=document.getElementById('live');function online(){if(!live)return;live.disabled=false;live.textContent='Return to live FriendStar';live.onclick=function(){location.replace('");
        script.append("https://social-app.example/");
        script.append("');};}window.addEventListener('friendstar:connectivity-changed',function(e){if(e.detail&&e.detail.online)online();});try{if(bridge&&bridge.isOnline&&bridge.isOnline())online();}catch(e){}applyCore();})();</script>");
        return script.toString();
    }

    /**
     * With no store the account is an empty object, so optString returns its default.
     */
    private JSONObject account() {
        if (store == null) return new JSONObject();
        return jsonObject(store.authenticatedAccountJson());
    }

    /**
     * Null, blank, non-object or unparsable input gives a new empty object; catching Throwable
     * means no parse failure reaches the caller.
     */
    private static JSONObject jsonObject(String raw) {
        try {
            return new JSONObject(
                raw == null || raw.trim().isEmpty()
                    ? "{}"
                    : raw
            );
        } catch (Throwable ignored) {
            return new JSONObject();
        }
    }

    /**
     * Same fallbacks as jsonObject, returning an empty array for anything that does not parse as
     * an array.
     */
    private static JSONArray jsonArray(String raw) {
        try {
            return new JSONArray(
                raw == null || raw.trim().isEmpty()
                    ? "[]"
                    : raw
            );
        } catch (Throwable ignored) {
            return new JSONArray();
        }
    }

    /**
     * Compares only the lowercased base subtag: "ar-EG" gives "ar" and "rtl", while a malformed
     * tag becomes "en" and gives "ltr".
     */
    private static boolean isRtl(String language) {
        String base = safeLanguage(language).toLowerCase(
            java.util.Locale.US
        ).split("-")[0];
        return base.equals("ar")
            || base.equals("fa")
            || base.equals("he")
            || base.equals("ur")
            || base.equals("ps")
            || base.equals("sd")
            || base.equals("ckb")
            || base.equals("dv")
            || base.equals("ug")
            || base.equals("yi");
    }

    /**
     * Reads the whole asset as UTF-8 line by line, so each line ends with '\n', including the last
     * one; any failure returns "".
     */
    private String readAssetText(String path) {
        if (context == null || path == null || path.trim().isEmpty()) return "";
        InputStream input = null;
        BufferedReader reader = null;
        try {
            input = context.getAssets().open(path);
            reader = new BufferedReader(new InputStreamReader(input, "UTF-8"));
            StringBuilder output = new StringBuilder();
            String line;
            while ((line = reader.readLine()) != null) output.append(line).append('\n');
            return output.toString();
        } catch (Throwable ignored) {
            return "";
        } finally {
            // Each close sits in its own try so a failure closing the reader still lets the stream
            // be closed.
            try { if (reader != null) reader.close(); } catch (Throwable ignored) {}
            try { if (input != null) input.close(); } catch (Throwable ignored) {}
        }
    }

    private static String safeScriptJson(String value) {
        return (value == null || value.trim().isEmpty() ? "{}" : value)
            .replace("&", "\\u0026")
            .replace("<", "\\u003c")
            .replace(">", "\\u003e")
            .replace("\u2028", "\\u2028")
            .replace("\u2029", "\\u2029");
    }

    /**
     * Turns underscores into hyphens and accepts 2–3 letters plus up to three subtags of 2–8
     * letters or digits, keeping the original case. Example: "pt_BR" becomes "pt-BR", and
     * "english" fails the pattern and becomes "en".
     */
    private static String safeLanguage(String value) {
        String trimmed = value == null
            ? ""
            : value.trim().replace('_', '-');
        if (trimmed.length() <= 35
            && trimmed.matches(
                "[A-Za-z]{2,3}(?:-[A-Za-z0-9]{2,8}){0,3}"
            )) {
            return trimmed;
        }
        return "en";
    }

    /**
     * Accepts 1–160 letters, digits, underscores or hyphens after trimming; anything else gives
     * "".
     */
    private static String safeId(String value) {
        String trimmed = value == null ? "" : value.trim();
        return trimmed.matches("[A-Za-z0-9_-]{1,160}")
            ? trimmed
            : "";
    }

    /**
     * The value is trimmed, cut to 80 characters and lowercased before matching; "Light Mode"
     * fails because of its space and becomes "dark", as does an empty value.
     */
    private static String safeTheme(String value) {
        String theme = safeText(value, 80).toLowerCase(
            java.util.Locale.US
        );
        return theme.matches("[a-z0-9_-]{1,80}")
            ? theme
            : "dark";
    }

    /**
     * Replaces NUL characters with spaces and trims, then truncates to the limit counted in Java
     * chars.
     */
    private static String safeText(String value, int limit) {
        String output = value == null ? "" : value.replace('\0', ' ').trim();
        return output.length() <= limit ? output : output.substring(0, limit);
    }

    /**
     * "&" must be replaced first; otherwise the "&" in "&lt;" and the other entities added later
     * would be escaped a second time. Example: "<a&b>" becomes "&lt;a&amp;b&gt;". Both quote
     * characters are encoded, so the result also fits inside quoted attribute values.
     */
    private static String h(String value) {
        String input = value == null ? "" : value;
        return input
            .replace("&", "&amp;")
            .replace("<", "&lt;")
            .replace(">", "&gt;")
            .replace("\"", "&quot;")
            .replace("'", "&#39;");
    }

    /**
     * Loads the charset and viewport settings and the external stylesheets; styles() is appended
     * after this, so its inline rules override these sheets at equal specificity.
     */
    private static String meta() {
        return "<meta charset=\"utf-8\"><meta name=\"viewport\" "
            + "content=\"width=device-width,initial-scale=1,viewport-fit=cover\">"
            + "<title>Offline Language & Translation</title>"
            + "<link rel=\"stylesheet\" href=\"https://social-app.example/assets/css/core/friendstar.css\">"
            + "<link rel=\"stylesheet\" href=\"https://social-app.example/assets/css/core/character_themes.css\">"
            + "<link rel=\"stylesheet\" href=\"https://social-app.example/assets/css/core/crayon_shinchan_theme.css\">"
            + "<link rel=\"stylesheet\" href=\"https://social-app.example/assets/css/core/light_theme_accessibility.css\">"
            + "<link rel=\"stylesheet\" href=\"https://social-app.example/assets/css/core/offline_theme_contrast.css\">";
    }

    /**
     * Colors come from --fs-* custom properties, with fallbacks only for background, text and
     * accent contrast; below 720px wide, header and panel heads stack vertically and the header
     * button spans the full width.
     */
    private static String styles() {
        return "<style>html,body{margin:0;min-height:100%;background:"
            + "var(--fs-bg,#07101f);color:var(--fs-text,#f7f9ff);"
            + "font-family:system-ui,-apple-system,Segoe UI,Roboto,sans-serif}*{box-sizing:border-box}"
            + ".shell{max-width:1050px;margin:auto;padding:14px 12px 56px}nav{display:flex;gap:10px;"
            + "align-items:center;flex-wrap:wrap;position:sticky;top:8px;z-index:5;padding:10px 12px;border:1px solid var(--fs-line);"
            + "background:var(--fs-panel);border-radius:14px}nav span{margin-inline-end:auto;color:var(--fs-muted)}"
            + "nav a{color:var(--fs-text);text-decoration:none;padding:8px 10px;border:1px solid var(--fs-line);border-radius:10px;background:var(--fs-panel-2)}"
            + "header{display:flex;gap:18px;justify-content:space-between;align-items:end;padding:25px 2px 15px}"
            + "header h1{font-size:clamp(32px,6vw,48px);margin:7px 0}header p,.panel-head small,.empty p,.notice span,.guard p{color:var(--fs-muted);line-height:1.55}"
            + "header button,.lookup{border:0;border-radius:11px;padding:11px 14px;background:var(--fs-accent);color:var(--fs-accent-contrast,#fff);font-weight:800}"
            + "header button:disabled{opacity:.55}.pill{display:inline-flex;padding:5px 9px;border:1px solid var(--fs-line);border-radius:999px;background:var(--fs-panel-2);font-size:11px;font-weight:900}"
            + ".notice,.panel,.guard{border:1px solid var(--fs-line);background:var(--fs-panel);border-radius:18px;padding:16px;margin:12px 0}"
            + ".notice{display:grid;gap:4px}.panel-head{display:flex;justify-content:space-between;gap:14px;align-items:end;margin-bottom:12px}"
            + ".panel-head h2{margin:7px 0 0}.lang-grid{display:grid;grid-template-columns:repeat(auto-fit,minmax(185px,1fr));gap:10px}"
            + ".lang-card{border:1px solid var(--fs-line);background:var(--fs-panel-2);color:var(--fs-text);border-radius:14px;padding:13px;text-align:start;display:grid;gap:4px}"
            + ".lang-card small{color:var(--fs-muted)}.lang-card.is-active{outline:2px solid var(--fs-accent)}"
            + "textarea{width:100%;min-height:120px;resize:vertical;border:1px solid var(--fs-line);border-radius:14px;padding:13px;background:var(--fs-panel-2);color:var(--fs-text);font:inherit}"
            + ".lookup{margin-top:10px}.result{display:grid;gap:6px;margin-top:12px;padding:13px;border-radius:13px;background:var(--fs-panel-2);border:1px solid var(--fs-line)}"
            + ".result small,.phrase small{color:var(--fs-muted)}.phrases{display:grid;gap:9px}.phrase{display:grid;gap:4px;border:1px solid var(--fs-line);background:var(--fs-panel-2);padding:12px;border-radius:13px}"
            + ".phrase div{white-space:pre-wrap}.phrase strong{white-space:pre-wrap}.empty{padding:18px;border:1px dashed var(--fs-line);border-radius:13px}"
            + "@media(max-width:720px){header,.panel-head{display:block}header button{width:100%;margin-top:10px}}</style>";
    }

}

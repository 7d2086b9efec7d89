/*
 * Builds the offline, read-only HTML page for the Soulmate feature. renderSoulmateHtml returns a
 * bundled asset page if one exists. Otherwise it takes the store's cached "soulmate" snapshot
 * through cachedPayload, which keeps it only when it belongs to the signed-in account and rebuilds
 * a whitelisted copy. The render then picks one of four bodies: empty, revealed peer, anonymous
 * match, or no active match. It wraps that body in a fixed page shell with inline styles and a
 * script that enables a live-reload button once the device is online.
 */
package world.friendstar.app;

import android.content.Context;
import android.net.Uri;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;

import org.json.JSONArray;
import org.json.JSONObject;

/** Signed-in-account-scoped read-only Soulmate cache renderer. */
public final class FriendStarOfflineSoulmateContainer {
    public static final String OFFLINE_SOULMATE_PATH = "/__friendstar_offline/soulmate";
    public static final String OFFLINE_SOULMATE_URL = "https://social-app.example/__friendstar_offline/soulmate";

    private final Context context;
    /**
     * May be null; every use checks for that, falling back to the "dark" theme and an empty
     * payload.
     */
    private final FriendStarOfflineStore store;

    public FriendStarOfflineSoulmateContainer(Context context, FriendStarOfflineStore store) {
        // Keeps the application context rather than the caller's, so holding this object does not
        // pin an Activity; it is only used to open assets.
        this.context = context.getApplicationContext();
        this.store = store;
    }

    /**
     * Always returns a non-null HTML document string, whether or not any cache, account or asset
     * exists.
     */
    public String renderSoulmateHtml() {
        String asset = readAssetText("offline_pages/soulmate.html");
        // A non-blank bundled asset is returned unchanged, so the cache, the account and the theme
        // are never consulted in that case.
        if (!asset.trim().isEmpty()) return asset;

        JSONObject payload = cachedPayload();
        String theme = store == null ? "dark" : safeTheme(store.appTheme());
        // Re-clamped because the payload may be the empty object from a failed lookup; zero or a
        // negative value means no snapshot.
        long capturedAt = Math.max(0L, payload.optLong("captured_at", 0L));
        String mode = safeMode(payload.optString("mode", "chat"));
        String state = safeState(payload.optString("state", "ready"));
        boolean revealed = payload.optBoolean("revealed", false);
        // Null when the payload is empty; renderMessages treats null as no history.
        JSONArray messages = payload.optJSONArray("messages");

        String body;
        // Branch order matters: a zero timestamp wins even if revealed is set, and revealed is
        // checked before state. For example, state "matched" with revealed false shows the
        // anonymous card, while state "revealed" with revealed false falls through to the last
        // branch.
        if (capturedAt <= 0L) {
            body = "<section class=\"card empty\"><span class=\"pill\">Offline</span><h2>No Soulmate snapshot cached yet</h2>"
                    + "<p>Open Soulmate once while online. FriendStar can then keep only the safe state that was already rendered to this signed-in account.</p></section>";
        } else if (revealed) {
            body = renderRevealed(payload, mode, state, messages);
        } else if ("matched".equals(state)) {
            body = "<section class=\"card\"><span class=\"pill\">Last synced " + h(modeLabel(mode)) + "</span><div class=\"anon\">♡</div><h2>Anonymous Soulmate match</h2>"
                    + "<p>The server had not unlocked this person’s identity when this snapshot was saved, so FriendStar keeps that identity hidden offline.</p>"
                    + renderMessages(messages) + readOnlyNote() + "</section>";
        } else {
            body = "<section class=\"card empty\"><span class=\"pill\">Last synced</span><h2>No active Soulmate match cached</h2>"
                    + "<p>The last safe server-rendered Soulmate state on this device does not contain an active revealed match. Searching, matching, location sharing and calls require the live server.</p>"
                    + renderMessages(messages) + "</section>";
        }

        // The theme slug is HTML-escaped and written to both theme attributes. The capture time is
        // printed as its plain long value, with no date formatting.
        return "<!doctype html><html lang=\"en\" data-theme=\"" + h(theme) + "\" data-account-theme=\"" + h(theme) + "\" data-theme-render-access=\"1\"><head>"
                + "<meta charset=\"utf-8\"><meta name=\"viewport\" content=\"width=device-width,initial-scale=1,viewport-fit=cover\"><title>Offline Soulmate</title>"
                + "<link rel=\"stylesheet\" href=\"https://social-app.example/assets/css/core/friendstar.css\">"
                + "<link rel=\"stylesheet\" href=\"https://social-app.example/assets/css/core/offline_theme_contrast.css\">"
                + styles()
                + "</head><body><main class=\"shell\"><nav class=\"nav\"><b>FriendStar</b><span>Offline Soulmate</span><a href=\"https://social-app.example/__friendstar_offline/home\">Offline Home</a>"
                + "<a href=\"https://social-app.example/__friendstar_offline/themes\">App Themes</a></nav>"
                + "<header class=\"head\"><div><span class=\"pill\">Account-scoped cache</span><h1>♡ Soulmate</h1><p>Read-only last-synced Soulmate state. Anonymous identities remain anonymous unless the live server had already revealed them.</p></div>"
                + "<button id=\"liveSoulmate\" type=\"button\" disabled>Waiting for internet…</button></header>"
                + body
                + (capturedAt > 0L ? "<small class=\"captured\">Last local Soulmate sync: " + h(String.valueOf(capturedAt)) + "</small>" : "")
                + "</main>" + reconnectScript() + "</body></html>";
    }

    /**
     * Re-sanitizes every peer field even though cachedPayload already did, so this method does not
     * depend on its input having been cleaned.
     */
    private String renderRevealed(JSONObject payload, String mode, String state, JSONArray messages) {
        String name = safeText(payload.optString("peer_name", "FriendStar member"), 180);
        // The optString default only covers a missing key, so a present but blank name such as "
        // " becomes "" here and needs this fallback.
        if (name.isEmpty()) name = "FriendStar member";
        String handle = safeHandle(payload.optString("peer_handle", ""));
        // A URL that fails the host or path rules comes back as "", and the avatar falls back to
        // the heart placeholder.
        String avatar = safeImageUrl(payload.optString("peer_avatar_url", ""));
        String country = safeText(payload.optString("peer_country", ""), 120);
        String bio = safeText(payload.optString("peer_bio", ""), 600);
        // Only a canonical profile link survives; otherwise no profile button is rendered.
        String profile = safeProfileUrl(payload.optString("peer_profile_url", ""));
        return "<section class=\"card\"><span class=\"pill\">Identity already unlocked online</span>"
                + "<div class=\"person\">" + (avatar.isEmpty() ? "<div class=\"avatar fallback\">♡</div>" : "<img class=\"avatar\" src=\"" + h(avatar) + "\" alt=\"\">")
                + "<div><small>Last synced " + h(modeLabel(mode)) + "</small><h2>" + h(name) + "</h2>"
                + (handle.isEmpty() ? "" : "<strong>@" + h(handle) + "</strong>") + (country.isEmpty() ? "" : "<p>" + h(country) + "</p>") + "</div></div>"
                + (bio.isEmpty() ? "" : "<p class=\"bio\">" + h(bio) + "</p>")
                + (profile.isEmpty() ? "" : "<a class=\"button secondary\" href=\"" + h(profile) + "\">Open cached profile</a>")
                + ("matched".equals(state) ? "<p class=\"muted\">This was still an active server match when last synced.</p>" : "")
                + renderMessages(messages) + readOnlyNote() + "</section>";
    }

    /**
     * Returns "" when there is no history, so callers can concatenate the result without checks.
     */
    private static String renderMessages(JSONArray messages) {
        if (messages == null || messages.length() == 0) return "";
        StringBuilder out = new StringBuilder("<section class=\"history\"><h3>Cached chat already viewed</h3><div class=\"messages\">");
        // Renders at most the last 200 entries: with 250 messages, i starts at 50.
        for (int i = Math.max(0, messages.length() - 200); i < messages.length(); i++) {
            JSONObject row = messages.optJSONObject(i);
            // Non-object rows and rows whose text is blank after cleaning are skipped, not
            // rendered as empty bubbles.
            if (row == null) continue;
            String text = safeMessage(row.optString("text", ""), 1200);
            if (text.isEmpty()) continue;
            String time = safeText(row.optString("time_label", ""), 80);
            out.append("<article class=\"msg ").append(row.optBoolean("mine", false) ? "mine" : "peer").append("\"><div>")
                    .append(h(text).replace("\n", "<br>")).append("</div>");
            if (!time.isEmpty()) out.append("<time>").append(h(time)).append("</time>");
            out.append("</article>");
        }
        return out.append("</div></section>").toString();
    }

    /**
     * Returns an empty object on any missing, mismatched or malformed input, which the renderer
     * shows as the "no snapshot" card.
     */
    private JSONObject cachedPayload() {
        if (store == null) return new JSONObject();
        try {
            String account = store.authenticatedAccountJson();
            if (account == null || account.trim().isEmpty()) return new JSONObject();
            // The signed-in user id is passed through safeId, so an id with disallowed characters
            // counts as no account.
            String viewer = safeId(new JSONObject(account).optString("user_id", ""));
            if (viewer.isEmpty()) return new JSONObject();
            String stored = store.snapshotJson("soulmate");
            if (stored == null || stored.trim().isEmpty()) return new JSONObject();
            JSONObject outer = new JSONObject(stored);
            // The snapshot's "payload" field is parsed a second time as a JSON document,
            // defaulting to an empty object.
            JSONObject inner = new JSONObject(outer.optString("payload", "{}"));
            // Both ids go through safeId before comparing. A snapshot saved for another account,
            // or one with no viewer id, is discarded.
            if (!viewer.equals(safeId(inner.optString("viewer_user_id", "")))) return new JSONObject();
            JSONObject clean = new JSONObject();
            clean.put("schema", 1);
            clean.put("viewer_user_id", viewer);
            clean.put("captured_at", Math.max(0L, inner.optLong("captured_at", 0L)));
            clean.put("mode", safeMode(inner.optString("mode", "chat")));
            clean.put("state", safeState(inner.optString("state", "ready")));
            boolean revealed = inner.optBoolean("revealed", false);
            clean.put("revealed", revealed);
            // Peer identity fields are copied only when revealed is true, so an anonymous match's
            // identity never reaches the renderer.
            if (revealed) {
                clean.put("peer_name", safeText(inner.optString("peer_name", "FriendStar member"), 180));
                clean.put("peer_handle", safeHandle(inner.optString("peer_handle", "")));
                clean.put("peer_avatar_url", safeImageUrl(inner.optString("peer_avatar_url", "")));
                clean.put("peer_country", safeText(inner.optString("peer_country", ""), 120));
                clean.put("peer_bio", safeText(inner.optString("peer_bio", ""), 600));
                clean.put("peer_profile_url", safeProfileUrl(inner.optString("peer_profile_url", "")));
            }
            JSONArray safeMessages = new JSONArray();
            JSONArray messages = inner.optJSONArray("messages");
            if (messages != null) {
                // Uses the same last-200 window and skip rules as renderMessages. message_id is
                // kept in the copy but never rendered.
                for (int i = Math.max(0, messages.length() - 200); i < messages.length(); i++) {
                    JSONObject row = messages.optJSONObject(i);
                    if (row == null) continue;
                    String text = safeMessage(row.optString("text", ""), 1200);
                    if (text.isEmpty()) continue;
                    JSONObject one = new JSONObject();
                    one.put("message_id", safeText(row.optString("message_id", ""), 220));
                    one.put("text", text);
                    one.put("time_label", safeText(row.optString("time_label", ""), 80));
                    one.put("mine", row.optBoolean("mine", false));
                    safeMessages.put(one);
                }
            }
            clean.put("messages", safeMessages);
            return clean;
        } catch (Throwable ignored) {
            return new JSONObject();
        }
    }

    /**
     * Lowercases the slug and requires only letters, digits, underscore or hyphen. "Ocean Blue"
     * becomes "ocean blue", fails on the space, and yields "dark".
     */
    private static String safeTheme(String raw) { String slug = safeText(raw, 80).toLowerCase(); return slug.matches("[a-z0-9_-]{1,80}") ? slug : "dark"; }
    private static String safeMode(String raw) { String m = safeText(raw, 20).toLowerCase(); return "voice".equals(m) || "video".equals(m) ? m : "chat"; }
    /**
     * Any unrecognised state, including an empty one, maps to "ready", which renders as the
     * no-active-match card.
     */
    private static String safeState(String raw) { String v = safeText(raw, 20).toLowerCase(); return "matched".equals(v) || "revealed".equals(v) || "searching".equals(v) ? v : "ready"; }
    private static String modeLabel(String mode) { return "video".equals(mode) ? "Soulmate Video" : "voice".equals(mode) ? "Soulmate Voice" : "Soulmate Chat"; }
    private static String safeId(String raw) { String v = safeText(raw, 180); return v.matches("[A-Za-z0-9._:-]{1,180}") ? v : ""; }
    private static String safeHandle(String raw) { String v = safeText(raw, 180); if (v.startsWith("@")) v = v.substring(1); return v.matches("[A-Za-z0-9._-]{1,180}") ? v : ""; }
    /**
     * Accepts only https links on the base host or its subdomains whose path ends in /profile.php.
     * The result is rebuilt on the base host with only the encoded user parameter, dropping every
     * other parameter and any fragment.
     */
    private static String safeProfileUrl(String raw) { String value = raw == null ? "" : raw.trim(); if (value.isEmpty()) return ""; try { Uri uri = Uri.parse(value); String host = uri.getHost(); if (!"https".equalsIgnoreCase(uri.getScheme()) || host == null || (!host.equalsIgnoreCase("social-app.example") && !host.toLowerCase().endsWith(".social-app.example"))) return ""; if (uri.getPath() != null && uri.getPath().toLowerCase().endsWith("/profile.php")) { String user = safeId(uri.getQueryParameter("user")); return user.isEmpty() ? "" : "https://social-app.example/profile.php?user=" + Uri.encode(user); } } catch (Throwable ignored) {} return ""; }
    /**
     * Requires https, the same host set, a path under /uploads/ and an image extension. Unlike
     * safeProfileUrl, it returns the trimmed input unchanged, query included.
     */
    private static String safeImageUrl(String raw) { String value = raw == null ? "" : raw.trim(); if (value.isEmpty()) return ""; try { Uri uri = Uri.parse(value); String host = uri.getHost(); String path = uri.getPath() == null ? "" : uri.getPath().toLowerCase(); if (!"https".equalsIgnoreCase(uri.getScheme()) || host == null || (!host.equalsIgnoreCase("social-app.example") && !host.toLowerCase().endsWith(".social-app.example")) || !path.startsWith("/uploads/")) return ""; if (!(path.endsWith(".png") || path.endsWith(".apng") || path.endsWith(".webp") || path.endsWith(".gif") || path.endsWith(".jpg") || path.endsWith(".jpeg") || path.endsWith(".avif"))) return ""; return value; } catch (Throwable ignored) { return ""; } }
    /**
     * Keeps line breaks, unlike safeText. NULs become spaces, CR and CRLF become LF, runs of tabs,
     * form feeds or spaces collapse to one space, and four or more newlines shrink to three.
     * "a\r\n\r\n\r\n\r\nb" becomes "a\n\n\nb" before the length cut.
     */
    private static String safeMessage(String raw, int max) { if (raw == null) return ""; String value = raw.replace((char)0, ' ').replace("\r\n", "\n").replace('\r', '\n').replaceAll("[\\t\\f ]+", " ").replaceAll("\\n{4,}", "\n\n\n").trim(); return value.length() > max ? value.substring(0, max) : value; }
    /**
     * Collapses every whitespace run, newlines included, into one space, then cuts the result to
     * max chars.
     */
    private static String safeText(String raw, int max) { if (raw == null) return ""; String value = raw.replace((char)0, ' ').replaceAll("\\s+", " ").trim(); return value.length() > max ? value.substring(0, max) : value; }
    /**
     * Ampersands are replaced first so the entities added afterwards are not double-escaped.
     */
    private static String h(String raw) { return raw == null ? "" : raw.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;").replace("'", "&#39;"); }
    private static String readOnlyNote() { return "<div class=\"readonly\"><strong>Offline read-only.</strong> Soulmate search, matching, location updates, skip, chat sends, voice/video calls, WebRTC signaling, profile-reveal progress, gifts, purchases and server relationship state remain online-only.</div>"; }

    /**
     * Colours come from CSS variables set by the linked theme sheets, with inline fallbacks when a
     * variable is absent.
     */
    private static String styles() {
        return "<style>html,body{margin:0;min-height:100%;background:var(--fs-bg,#070b14);color:var(--fs-text,#f6f8ff);font-family:system-ui,-apple-system,Segoe UI,Roboto,sans-serif}*{box-sizing:border-box}.shell{width:min(920px,100%);margin:auto;padding:18px}.nav{display:flex;gap:12px;align-items:center;flex-wrap:wrap;padding:12px 0}.nav span,.muted,.bio,.card p,.readonly{color:var(--fs-muted,#aab6ca);line-height:1.55}.nav a{margin-left:auto;color:var(--fs-accent,#69a5ff)}.nav a+a{margin-left:0}.head,.card{background:var(--fs-panel,#11182b);border:1px solid var(--fs-line,#2c3854);border-radius:22px;padding:20px;margin-top:14px}.head{display:flex;gap:18px;justify-content:space-between;align-items:flex-start}.head h1,.card h2{margin:.35rem 0}.head button,.button{border:0;border-radius:12px;padding:12px 15px;background:var(--fs-accent,#3478f6);color:var(--fs-accent-contrast,#fff);font-weight:800;text-decoration:none;display:inline-block}.head button:disabled{opacity:.55}.secondary{background:var(--fs-panel-2,#18233b);color:var(--fs-text,#fff);border:1px solid var(--fs-line,#33496f);margin-top:10px}.pill{display:inline-flex;padding:6px 10px;border-radius:999px;background:var(--fs-panel-2,#1b2740);border:1px solid var(--fs-line,#33496f);font-size:12px;font-weight:800}.person{display:flex;gap:16px;align-items:center;margin-top:14px}.avatar{width:78px;height:78px;border-radius:50%;object-fit:cover;border:2px solid var(--fs-line,#33496f)}.avatar.fallback,.anon{display:grid;place-items:center;background:var(--fs-panel-2,#18233b);border:1px solid var(--fs-line,#33496f)}.avatar.fallback{font-size:34px}.anon{width:82px;height:82px;border-radius:50%;font-size:36px;margin:16px 0}.readonly{margin-top:16px;padding:12px;background:var(--fs-panel-2,#18233b);border:1px solid var(--fs-line,#33496f);border-radius:14px}.history{margin-top:20px}.history h3{font-size:15px}.messages{display:flex;flex-direction:column;gap:8px}.msg{max-width:80%;padding:10px 12px;border-radius:15px;background:var(--fs-panel-2,#18233b);border:1px solid var(--fs-line,#33496f);white-space:normal;overflow-wrap:anywhere}.msg.mine{margin-left:auto;background:color-mix(in srgb,var(--fs-accent,#3478f6) 24%,var(--fs-panel-2,#18233b))}.msg time{display:block;margin-top:5px;font-size:11px;color:var(--fs-muted,#8fa0bf)}.captured{display:block;color:var(--fs-muted,#8fa0bf);padding:12px 4px}.empty{text-align:left}@media(max-width:620px){.head{display:block}.head button{width:100%;margin-top:12px}.nav a{margin-left:0}.person{align-items:flex-start}.msg{max-width:92%}}</style>";
    }

    /**
     * Enables the button when a connectivity event reports online, or at load when the Android
     * bridge's isOnline returns true. Clicking it replaces the page with the live Soulmate URL.
     * Bridge errors are swallowed, so the button stays disabled.
     */
    private static String reconnectScript() { return "<script>(function(){var b=document.getElementById('liveSoulmate');function on(){if(!b)return;b.disabled=false;b.textContent='Refresh live Soulmate';b.onclick=function(){location.replace('https://social-app.example/soulmate.php');};}window.addEventListener('friendstar:connectivity-changed',function(e){if(e.detail&&e.detail.online)on();});try{if(window.FriendStarAndroidOffline&&window.FriendStarAndroidOffline.isOnline())on();}catch(e){}})();</script>"; }

    /**
     * Any failure, including a missing asset, returns "", which makes renderSoulmateHtml fall
     * through to the cache.
     */
    private String readAssetText(String path) {
        if (path == null || path.trim().isEmpty()) return "";
        InputStream input = null; BufferedReader reader = null;
        // readLine drops each line ending and a '\n' is appended in its place, so CRLF files come
        // back with LF endings and a trailing newline.
        try { input = context.getAssets().open(path); reader = new BufferedReader(new InputStreamReader(input, "UTF-8")); StringBuilder out = new StringBuilder(); String line; while ((line = reader.readLine()) != null) out.append(line).append('\n'); return out.toString(); }
        catch (Throwable ignored) { return ""; } finally { try { if (reader != null) reader.close(); } catch (Throwable ignored) {} try { if (input != null) input.close(); } catch (Throwable ignored) {} }
    }
}

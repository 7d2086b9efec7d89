/*
 * Builds the offline Messages page as one HTML string from the private snapshot kept in the local
 * store, unless a bundled HTML asset exists, in which case that asset is returned unchanged.
 * renderMessagesHtml reads the signed-in account, loads the snapshot through cachedPayload, and
 * picks one of three bodies: a sign-in notice, one thread, or the conversation list. The snapshot
 * first passes through the sanitize chain for conversations, messages and attachments. The list,
 * thread and lookup code runs each item through that chain again before use. Every value taken
 * from data is HTML-escaped by h. The instance keeps only the context and the store, so each call
 * reads fresh data and no call order is required.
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
 * Holds only two final references and no mutable fields. The generated markup links back into the
 * offline routes and, through the page script, to a native bridge object for connectivity and
 * drafts.
 */
public final class FriendStarOfflineMessagesContainer {
    /**
     * The list links, the Conversations nav link and the fallback for a null requested URL all use
     * the full URL built from this path, so changing it moves every offline Messages link at once.
     */
    public static final String OFFLINE_MESSAGES_PATH = "/__friendstar_offline/messages";
    public static final String OFFLINE_MESSAGES_URL =
            "https://social-app.example" + OFFLINE_MESSAGES_PATH;

    /**
     * Used only to open bundled assets.
     */
    private final Context context;
    /**
     * May be null; every method that reads it checks for null first and falls back to an empty
     * object or the dark theme.
     */
    private final FriendStarOfflineStore store;

    /**
     * The context must be non-null because its application context is taken right away, while a
     * null store is accepted.
     */
    public FriendStarOfflineMessagesContainer(Context context, FriendStarOfflineStore store) {
        this.context = context.getApplicationContext();
        this.store = store;
    }

    /**
     * Body choice: an empty viewer id gives the sign-in notice. A requested peer that matches a
     * cached conversation gives its thread. Anything else gives the list, including a peer that is
     * requested but not found. For example, "…/messages?user=abc" with conversation "abc" cached
     * renders abc's thread and a Conversations link, while "?user=zzz" with no match renders the
     * list under the title "Conversation".
     */
    public String renderMessagesHtml(String requestedUrl) {
        // A bundled page in the assets takes precedence over the generated markup.
        String bundled = readAssetText("offline_pages/messages.html");
        // A blank or whitespace-only asset, or a missing one (readAssetText returns ""), counts as
        // absent, so the generated page is used instead.
        if (!bundled.trim().isEmpty()) return bundled;
        JSONObject account = account();
        String viewerId = safeId(account.optString("user_id", ""));
        String viewerName = safeText(account.optString("display_name", "FriendStar User"), 180);
        // safeTheme falls back to "dark" for any value outside its pattern, so the theme attribute
        // always holds a plain token.
        String theme = store == null ? "dark" : safeTheme(store.appTheme());
        JSONObject payload = cachedPayload(viewerId);
        JSONArray conversations = payload.optJSONArray("conversations");
        String requestedPeer = requestedPeer(requestedUrl);
        JSONObject selected = findConversation(conversations, requestedPeer);
        // Negative capture times are clamped to 0, and 0 suppresses the "Last local Messages
        // capture" line further down.
        long captured = Math.max(0L, payload.optLong("captured_at", 0L));
        String body;
        if (viewerId.isEmpty()) body = empty("Offline account required", "Sign in online once before using the private Messages cache on this device.");
        else if (!requestedPeer.isEmpty() && selected.length() > 0) body = thread(selected, viewerId);
        else body = conversationList(conversations);
        // The peer id has already passed safeId, and it is still URI-encoded here and then
        // HTML-escaped when written into the button's data attribute.
        String liveUrl = "https://social-app.example/messages.php" + (requestedPeer.isEmpty() ? "" : "?user=" + Uri.encode(requestedPeer));
        // When the peer is not found, selected is an empty object, so the optString default
        // "Conversation" becomes the title.
        String title = requestedPeer.isEmpty() ? "Messages" : safeText(selected.optString("peer_name", "Conversation"), 180);
        // Only the constant URLs and the fixed markup are concatenated raw; every data-derived
        // value (theme, name, title, live URL, body pieces) is escaped through h or built by
        // helpers that escape.
        return "<!doctype html><html lang=\"en\" data-theme=\"" + h(theme) + "\" data-account-theme=\"" + h(theme) + "\" data-theme-render-access=\"1\"><head>" + head() + styles() + "</head><body>" +
                "<main class=\"messages-shell\"><nav class=\"nav\"><b>FriendStar</b><span>Offline Messages</span>" +
                "<a href=\"https://social-app.example/__friendstar_offline/home\">Offline Home</a>" +
                (requestedPeer.isEmpty() ? "" : "<a href=\"" + OFFLINE_MESSAGES_URL + "\">Conversations</a>") +
                "<a href=\"https://social-app.example/__friendstar_offline/themes\">App Themes</a></nav>" +
                "<header class=\"head\"><div><span class=\"pill\">Private · " + h(viewerName) + "</span><h1>💬 " + h(title) + "</h1><p>Messages already delivered and loaded on this device. Delivery/read receipts, presence, calls, reactions and sends remain live-server features.</p></div><button id=\"liveMessages\" data-live-url=\"" + h(liveUrl) + "\" disabled>Waiting for internet…</button></header>" + body +
                (captured > 0 ? "<small class=\"captured\">Last local Messages capture: " + captured + "</small>" : "") +
                "<section class=\"privacy\"><strong>Private account cache.</strong> Offline Messages never marks a message read, never shows live presence, and never claims a draft was sent. Financial/gift-transfer details are hidden from the cached transcript. Message attachments are served only from the current verified account’s private native cache.</section></main>" + script(requestedPeer) + "</body></html>";
    }

    /**
     * Yields an empty object for a null store, a null or blank account string, or unparsable JSON,
     * which makes the viewer id empty and selects the sign-in notice.
     */
    private JSONObject account() {
        if (store == null) return new JSONObject();
        try { String raw = store.authenticatedAccountJson(); return raw == null || raw.trim().isEmpty() ? new JSONObject() : new JSONObject(raw); }
        catch (Throwable ignored) { return new JSONObject(); }
    }

    /**
     * The stored snapshot is an outer object whose "payload" field holds the real data as a JSON
     * string, so it is parsed twice. The result is rebuilt from scratch with schema 1, the viewer
     * id, the capture time and up to 80 sanitized conversations. Any failure returns an empty
     * object, which the list renders as "No cached conversations yet".
     */
    private JSONObject cachedPayload(String viewerId) {
        if (store == null || viewerId.isEmpty()) return new JSONObject();
        try {
            String raw = store.snapshotJson("messages");
            if (raw == null || raw.trim().isEmpty()) return new JSONObject();
            JSONObject outer = new JSONObject(raw);
            JSONObject inner = new JSONObject(outer.optString("payload", "{}"));
            // Only the snapshot captured for the current viewer may be shown.
            if (!viewerId.equals(safeId(inner.optString("viewer_user_id", "")))) return new JSONObject();
            JSONObject clean = new JSONObject();
            clean.put("schema", 1);
            clean.put("viewer_user_id", viewerId);
            clean.put("captured_at", Math.max(0L, inner.optLong("captured_at", 0L)));
            JSONArray out = new JSONArray();
            JSONArray in = inner.optJSONArray("conversations");
            // The 80 cap counts only conversations that survive sanitizing, so rejected entries
            // are skipped without using up a slot.
            if (in != null) for (int i = 0; i < in.length() && out.length() < 80; i++) {
                JSONObject c = sanitizeConversation(in.optJSONObject(i));
                if (c.length() > 0) out.put(c);
            }
            clean.put("conversations", out);
            return clean;
        } catch (Throwable ignored) { return new JSONObject(); }
    }

    /**
     * Returns an empty object to mean "rejected"; callers test length() rather than null. A
     * conversation needs a peer id that passes safeId, and an exception anywhere discards the
     * whole conversation.
     */
    private static JSONObject sanitizeConversation(JSONObject source) {
        JSONObject out = new JSONObject();
        if (source == null) return out;
        try {
            String peerId = safeId(source.optString("peer_user_id", ""));
            if (peerId.isEmpty()) return out;
            out.put("peer_user_id", peerId);
            out.put("peer_name", safeText(source.optString("peer_name", "FriendStar User"), 180));
            out.put("peer_avatar_url", safeAvatar(source.optString("peer_avatar_url", "")));
            out.put("preview", safeText(source.optString("preview", ""), 360));
            out.put("time_label", safeText(source.optString("time_label", ""), 120));
            out.put("captured_at", Math.max(0L, source.optLong("captured_at", 0L)));
            JSONArray messages = new JSONArray();
            JSONArray in = source.optJSONArray("messages");
            // Keep only the most recent 350 messages.
            if (in != null) for (int i = Math.max(0, in.length() - 350); i < in.length() && messages.length() < 350; i++) {
                JSONObject m = sanitizeMessage(in.optJSONObject(i));
                if (m.length() > 0) messages.put(m);
            }
            out.put("messages", messages);
            return out;
        } catch (Throwable ignored) { return new JSONObject(); }
    }

    /**
     * A message needs a non-empty message_id, otherwise the empty object rejects it. The kind is
     * matched against a fixed set, and anything else becomes "text".
     */
    private static JSONObject sanitizeMessage(JSONObject source) {
        JSONObject out = new JSONObject();
        if (source == null) return out;
        try {
            String id = safeText(source.optString("message_id", ""), 220);
            if (id.isEmpty()) return out;
            // Lowercasing before the match means "Financial" or "GIFT" still reach the hiding
            // rules below.
            String kind = safeText(source.optString("kind", "text"), 32).toLowerCase();
            if (!kind.matches("(text|unsent|call|gift|financial|story|shared|attachment)")) kind = "text";
            out.put("message_id", id);
            out.put("mine", source.optBoolean("mine", false));
            out.put("kind", kind);
            String text = safeText(source.optString("text", ""), 8000);
            // The replacement ignores the source text completely, so a financial or gift message
            // always shows only the fixed notice.
            if ("financial".equals(kind)) text = "Financial transfer details hidden offline.";
            else if ("gift".equals(kind)) text = "Gift message (live gift/value details hidden offline).";
            out.put("text", text);
            out.put("time_label", safeText(source.optString("time_label", ""), 160));
            out.put("created_at", safeText(source.optString("created_at", ""), 160));
            JSONArray attachments = new JSONArray();
            JSONArray in = source.optJSONArray("attachments");
            // At most 10 attachments that pass sanitizing are kept per message.
            if (in != null) for (int i = 0; i < in.length() && attachments.length() < 10; i++) {
                JSONObject a = sanitizeAttachment(in.optJSONObject(i));
                if (a.length() > 0) attachments.put(a);
            }
            out.put("attachments", attachments);
            return out;
        } catch (Throwable ignored) { return new JSONObject(); }
    }

    /**
     * An attachment is kept only if its URL passes safeAttachmentUrl. An unknown type becomes
     * "file", which attachmentMarkup renders as a plain link.
     */
    private static JSONObject sanitizeAttachment(JSONObject source) {
        JSONObject out = new JSONObject();
        if (source == null) return out;
        try {
            String type = safeText(source.optString("type", "file"), 24).toLowerCase();
            if (!type.matches("(image|video|audio|file)")) type = "file";
            String url = safeAttachmentUrl(source.optString("url", ""));
            if (url.isEmpty()) return out;
            out.put("type", type);
            out.put("url", url);
            out.put("name", safeText(source.optString("name", "Attachment"), 220));
            out.put("size_label", safeText(source.optString("size_label", ""), 80));
            out.put("duration_label", safeText(source.optString("duration_label", ""), 80));
            return out;
        } catch (Throwable ignored) { return new JSONObject(); }
    }

    /**
     * Sanitizes each entry again, so it stays consistent even when handed unsanitized data, and
     * applies the same 80-item cap. Each row links to the offline URL with "?user=" plus the
     * URI-encoded, then HTML-escaped, peer id. An empty avatar URL shows the name's initial
     * instead.
     */
    private static String conversationList(JSONArray conversations) {
        if (conversations == null || conversations.length() == 0) return empty("No cached conversations yet", "Open Messages while online. FriendStar will remember only conversations and messages actually loaded on this device.");
        StringBuilder b = new StringBuilder("<section class=\"conversation-list\">");
        int count = 0;
        for (int i = 0; i < conversations.length() && count < 80; i++) {
            JSONObject c = sanitizeConversation(conversations.optJSONObject(i));
            if (c.length() == 0) continue;
            String peer = c.optString("peer_user_id", "");
            String name = c.optString("peer_name", "FriendStar User");
            String avatar = c.optString("peer_avatar_url", "");
            String preview = c.optString("preview", "");
            String time = c.optString("time_label", "");
            b.append("<a class=\"conversation\" href=\"" + OFFLINE_MESSAGES_URL + "?user=" + h(Uri.encode(peer)) + "\">")
                    .append(avatar.isEmpty() ? "<span class=\"avatar fallback\">" + h(initial(name)) + "</span>" : "<img class=\"avatar\" src=\"" + h(avatar) + "\" alt=\"\">")
                    .append("<span class=\"copy\"><strong>").append(h(name)).append("</strong>")
                    .append(preview.isEmpty() ? "" : "<small>" + h(preview) + "</small>").append("</span>")
                    .append(time.isEmpty() ? "" : "<time>" + h(time) + "</time>").append("</a>");
            count++;
        }
        b.append("</section>");
        return b.toString();
    }

    /**
     * Renders the peer header, each message that survives sanitizing, and a draft editor. The
     * draft is looked up in the store by viewer id and peer id, so drafts never cross accounts or
     * peers.
     */
    private String thread(JSONObject c, String viewerId) {
        String peerId = c.optString("peer_user_id", "");
        String name = c.optString("peer_name", "FriendStar User");
        String avatar = c.optString("peer_avatar_url", "");
        JSONArray messages = c.optJSONArray("messages");
        StringBuilder b = new StringBuilder("<section class=\"thread-person\">")
                .append(avatar.isEmpty() ? "<span class=\"avatar fallback\">" + h(initial(name)) + "</span>" : "<img class=\"avatar\" src=\"" + h(avatar) + "\" alt=\"\">")
                .append("<span><strong>").append(h(name)).append("</strong><small>Offline transcript · no live presence</small></span></section><section class=\"thread\">");
        // An empty message array gets an inline notice instead of an empty scroll box.
        if (messages == null || messages.length() == 0) b.append("<div class=\"empty-inline\">No loaded messages cached for this conversation yet.</div>");
        else for (int i = 0; i < messages.length(); i++) {
            JSONObject m = sanitizeMessage(messages.optJSONObject(i));
            if (m.length() != 0) b.append(messageMarkup(m));
        }
        b.append("</section>");
        String draftRaw = "{}";
        // If the store is null or the call throws, draftRaw stays "{}", and the parse below yields
        // an empty draft.
        try { if (store != null) draftRaw = store.messageDraftJson(viewerId, peerId); } catch (Throwable ignored) {}
        String draft = "";
        // A null return from the store also ends up here as a caught exception, leaving the draft
        // empty.
        try { draft = new JSONObject(draftRaw).optString("text", ""); } catch (Throwable ignored) {}
        // The draft text is escaped before going inside the textarea, so a saved "</textarea>"
        // stays literal text. The 6000 maxlength is enforced only by the page.
        b.append("<section class=\"draft-box\"><label for=\"offlineDraft\">Offline draft</label><textarea id=\"offlineDraft\" maxlength=\"6000\" placeholder=\"Write a message to continue when you are back online…\">")
                .append(h(draft)).append("</textarea><div class=\"draft-actions\"><button id=\"saveDraft\" type=\"button\">Save draft</button><button id=\"clearDraft\" class=\"secondary\" type=\"button\">Clear</button></div><small id=\"draftStatus\">Text only. Attachments and sending require the live server.</small></section>");
        return b.toString();
    }

    /**
     * Messages marked "mine" get the "mine" class, which the styles align to the right. The kind
     * becomes a "kind-…" class on the text block.
     */
    private static String messageMarkup(JSONObject message) {
        boolean mine = message.optBoolean("mine", false);
        String kind = message.optString("kind", "text");
        String text = message.optString("text", "");
        String time = message.optString("time_label", "");
        JSONArray attachments = message.optJSONArray("attachments");
        StringBuilder b = new StringBuilder("<article class=\"message ").append(mine ? "mine" : "theirs").append("\"><div class=\"bubble\">");
        // Escaping comes before the newline replacement, so the inserted "<br>" tags survive while
        // any "<" in the message is still escaped.
        if (!text.isEmpty()) b.append("<div class=\"message-text kind-").append(h(kind)).append("\">").append(h(text).replace("\n", "<br>")).append("</div>");
        if (attachments != null) for (int i = 0; i < attachments.length(); i++) {
            JSONObject a = sanitizeAttachment(attachments.optJSONObject(i));
            if (a.length() != 0) b.append(attachmentMarkup(a));
        }
        if (!time.isEmpty()) b.append("<small>").append(h(time)).append("</small>");
        return b.append("</div></article>").toString();
    }

    /**
     * The meta line joins size and duration. "2 MB" and "0:31" give "2 MB · 0:31", while only
     * "0:31" gives "0:31". Images show no meta or name caption. Each media element carries a
     * hidden error span that the page script reveals when loading fails.
     */
    private static String attachmentMarkup(JSONObject a) {
        String type = a.optString("type", "file");
        String url = a.optString("url", "");
        String name = a.optString("name", "Attachment");
        String size = a.optString("size_label", "");
        String duration = a.optString("duration_label", "");
        // The inner size.isEmpty() check keeps the separator out when the size is missing.
        String meta = (size.isEmpty() ? "" : size) + (duration.isEmpty() ? "" : (size.isEmpty() ? "" : " · ") + duration);
        if ("image".equals(type)) return "<div class=\"attachment image\"><img loading=\"lazy\" src=\"" + h(url) + "\" alt=\"" + h(name) + "\"><span class=\"media-error\" hidden>Image is listed but its private cached bytes are unavailable.</span></div>";
        if ("video".equals(type)) return "<div class=\"attachment video\"><video controls playsinline preload=\"metadata\" src=\"" + h(url) + "\"></video><span class=\"media-error\" hidden>Video bytes are not available in the private Messages cache.</span><small>" + h(name) + (meta.isEmpty() ? "" : " · " + h(meta)) + "</small></div>";
        if ("audio".equals(type)) return "<div class=\"attachment audio\"><strong>🎤 " + h(name) + "</strong><audio controls preload=\"metadata\" src=\"" + h(url) + "\"></audio><span class=\"media-error\" hidden>Audio bytes are not available in the private Messages cache.</span>" + (meta.isEmpty() ? "" : "<small>" + h(meta) + "</small>") + "</div>";
        // Any type other than image, video or audio falls through to this download link.
        return "<a class=\"attachment file\" href=\"" + h(url) + "\"><strong>📎 " + h(name) + "</strong>" + (meta.isEmpty() ? "" : "<small>" + h(meta) + "</small>") + "<span>Open cached file</span></a>";
    }

    /**
     * Returns the sanitized copy of the first conversation whose peer id matches, or an empty
     * object. renderMessagesHtml tests length() to tell the two apart.
     */
    private static JSONObject findConversation(JSONArray conversations, String peerId) {
        if (conversations == null || peerId.isEmpty()) return new JSONObject();
        for (int i = 0; i < conversations.length(); i++) {
            JSONObject c = sanitizeConversation(conversations.optJSONObject(i));
            if (peerId.equals(c.optString("peer_user_id", ""))) return c;
        }
        return new JSONObject();
    }

    private static String requestedPeer(String raw) {
        // A null URL parses the offline URL, which has no "user" parameter, so the result is "".
        // Any id failing safeId also gives "".
        try { String v = Uri.parse(raw == null ? OFFLINE_MESSAGES_URL : raw).getQueryParameter("user"); return safeId(v); }
        catch (Throwable ignored) { return ""; }
    }

    /**
     * Accepts only https URLs on the base domain or its subdomains, with one of two lowercased
     * paths. "/message_file.php" needs non-empty "message" and "attachment" parameters and is
     * rebuilt with only those two. For example, "?message=5&attachment=9&x=1" becomes
     * "?message=5&attachment=9". "/uploads/messages/…" URLs are returned whole. Everything else
     * gives "".
     */
    private static String safeAttachmentUrl(String raw) {
        if (raw == null) return "";
        try {
            Uri uri = Uri.parse(raw.trim());
            String host = uri.getHost() == null ? "" : uri.getHost().toLowerCase();
            String path = uri.getPath() == null ? "" : uri.getPath().toLowerCase();
            // The host must equal the base domain or end with a dot plus the base domain. So
            // "cdn.social-app.example" passes, but "evilsocial-app.example" fails. Any scheme
            // other than https is rejected outright.
            if (!"https".equalsIgnoreCase(uri.getScheme()) || !(host.equals("social-app.example") || host.endsWith(".social-app.example"))) return "";
            if (path.equals("/message_file.php")) {
                String messageId = safeText(uri.getQueryParameter("message"), 220);
                String attachmentId = safeText(uri.getQueryParameter("attachment"), 220);
                if (messageId.isEmpty() || attachmentId.isEmpty()) return "";
                // The rebuilt query appends the original parameter values, not the truncated ones
                // used for the emptiness check above.
                return uri.buildUpon().clearQuery().appendQueryParameter("message", uri.getQueryParameter("message"))
                        .appendQueryParameter("attachment", uri.getQueryParameter("attachment")).build().toString();
            }
            if (path.startsWith("/uploads/messages/")) return uri.toString();
            return "";
        } catch (Throwable ignored) { return ""; }
    }

    /**
     * An avatar must be https on the base domain or a subdomain, under "/uploads/profile/", and
     * its lowercased path must end in a listed image extension. The query is not part of the path,
     * so "…/a.png?v=2" passes. Failure yields "", which makes the markup use the initial instead.
     */
    private static String safeAvatar(String raw) {
        if (raw == null) return "";
        try {
            Uri uri = Uri.parse(raw.trim());
            String host = uri.getHost() == null ? "" : uri.getHost().toLowerCase();
            String path = uri.getPath() == null ? "" : uri.getPath().toLowerCase();
            return "https".equalsIgnoreCase(uri.getScheme()) && (host.equals("social-app.example") || host.endsWith(".social-app.example")) && path.startsWith("/uploads/profile/") && path.matches(".*\\.(png|apng|webp|gif|jpg|jpeg|avif)$") ? uri.toString() : "";
        } catch (Throwable ignored) { return ""; }
    }
    /**
     * Trims and truncates to 160 characters, then requires only letters, digits, "_" or "-". So
     * "ab c" gives "" because of the space.
     */
    private static String safeId(String value) { String v = safeText(value, 160); return v.matches("[A-Za-z0-9_-]{1,160}") ? v : ""; }
    /**
     * Null becomes "". NUL characters become spaces, the value is trimmed, and it is then cut to
     * at most max UTF-16 characters.
     */
    private static String safeText(String value, int max) { String v = value == null ? "" : value.replace('\0', ' ').trim(); return v.length() <= max ? v : v.substring(0, max); }
    /**
     * Anything outside lowercase letters, digits, "_" and "-" after lowercasing falls back to
     * "dark".
     */
    private static String safeTheme(String value) { String v = safeText(value, 80).toLowerCase(); return v.matches("[a-z0-9_-]{1,80}") ? v : "dark"; }
    /**
     * Uppercases the first character of the trimmed name. A blank name gives "FS".
     */
    private static String initial(String value) { String v = safeText(value, 180); return v.isEmpty() ? "FS" : v.substring(0, 1).toUpperCase(); }
    /**
     * "&" is replaced first so the entities added later are not escaped twice. "<a&>" becomes
     * "&lt;a&amp;&gt;".
     */
    private static String h(String value) { if (value == null) return ""; return value.replace("&","&amp;").replace("<","&lt;").replace(">","&gt;").replace("\"","&quot;").replace("'","&#39;"); }
    /**
     * Both the heading and the text are escaped, even though callers pass fixed strings.
     */
    private static String empty(String title, String text) { return "<section class=\"empty\"><span class=\"pill\">Offline</span><h2>" + h(title) + "</h2><p>" + h(text) + "</p></section>"; }
    /**
     * The stylesheets are referenced by absolute live-site URLs, so whether they load offline
     * depends on how the surrounding app serves those requests.
     */
    private static String head() { return "<meta charset=\"utf-8\"><meta name=\"viewport\" content=\"width=device-width,initial-scale=1,viewport-fit=cover\"><title>Offline Messages</title><link rel=\"stylesheet\" href=\"https://social-app.example/assets/css/core/friendstar.css\"><link rel=\"stylesheet\" href=\"https://social-app.example/assets/css/core/character_themes.css\"><link rel=\"stylesheet\" href=\"https://social-app.example/assets/css/core/crayon_shinchan_theme.css\"><link rel=\"stylesheet\" href=\"https://social-app.example/assets/css/core/light_theme_accessibility.css\"><link rel=\"stylesheet\" href=\"https://social-app.example/assets/css/core/offline_theme_contrast.css\">"; }
    /**
     * Colours come from CSS custom properties set by the theme stylesheets, with fallbacks given
     * only for the page background, text and accent contrast.
     */
    private static String styles() { return "<style>html,body{margin:0;min-height:100%;background:var(--fs-bg,#07101f);color:var(--fs-text,#f7f9ff);font-family:system-ui,-apple-system,Segoe UI,Roboto,sans-serif}*{box-sizing:border-box}.messages-shell{max-width:900px;margin:auto;padding:14px 12px 54px}.nav{display:flex;align-items:center;gap:10px;flex-wrap:wrap;padding:10px 12px;border:1px solid var(--fs-line);background:var(--fs-panel);border-radius:14px;position:sticky;top:8px;z-index:5}.nav span{margin-right:auto;color:var(--fs-muted)}.nav a{color:var(--fs-text);text-decoration:none;border:1px solid var(--fs-line);background:var(--fs-panel-2);padding:8px 10px;border-radius:10px}.head{display:flex;justify-content:space-between;gap:18px;align-items:end;padding:22px 2px 14px}.head h1{font-size:clamp(30px,6vw,44px);margin:7px 0}.head p{max-width:680px;color:var(--fs-muted);line-height:1.55}.head button,.draft-actions button{border:0;border-radius:11px;padding:10px 14px;background:var(--fs-accent);color:var(--fs-accent-contrast,#fff);font-weight:800}.head button:disabled{opacity:.55}.pill{display:inline-flex;padding:5px 9px;border:1px solid var(--fs-line);border-radius:999px;background:var(--fs-panel-2);font-size:11px;font-weight:900}.conversation-list{display:grid;gap:8px}.conversation{display:grid;grid-template-columns:52px minmax(0,1fr) auto;gap:11px;align-items:center;padding:11px;border:1px solid var(--fs-line);background:var(--fs-panel);border-radius:15px;color:var(--fs-text);text-decoration:none}.avatar{width:48px;height:48px;border-radius:50%;object-fit:cover;border:1px solid var(--fs-line);background:var(--fs-panel-2)}.avatar.fallback{display:grid;place-items:center;font-weight:900}.copy{display:grid;min-width:0}.copy small,.conversation time,.thread-person small,.captured{color:var(--fs-muted)}.copy small{overflow:hidden;text-overflow:ellipsis;white-space:nowrap}.thread-person{display:flex;gap:10px;align-items:center;padding:12px;border:1px solid var(--fs-line);background:var(--fs-panel);border-radius:15px;margin-bottom:10px}.thread-person span:last-child{display:grid}.thread{display:grid;gap:8px;padding:12px;border:1px solid var(--fs-line);border-radius:16px;background:var(--fs-panel-2);max-height:65vh;overflow:auto}.message{display:flex}.message.mine{justify-content:flex-end}.bubble{max-width:min(76%,650px);padding:10px 12px;border-radius:16px;background:var(--fs-panel);border:1px solid var(--fs-line);overflow:hidden}.mine .bubble{background:color-mix(in srgb,var(--fs-accent) 18%,var(--fs-panel));border-color:color-mix(in srgb,var(--fs-accent) 42%,var(--fs-line))}.message-text{white-space:pre-wrap;overflow-wrap:anywhere;line-height:1.48}.bubble>small{display:block;color:var(--fs-muted);margin-top:6px}.attachment{display:grid;gap:6px;margin-top:8px;padding:7px;border-radius:11px;background:var(--fs-panel-2);color:var(--fs-text);text-decoration:none}.attachment img,.attachment video{max-width:100%;max-height:420px;border-radius:9px;background:#000}.attachment audio{width:100%}.media-error{font-size:11px;color:var(--fs-muted)}.draft-box,.empty,.privacy{margin-top:14px;padding:14px;border:1px solid var(--fs-line);background:var(--fs-panel);border-radius:15px}.draft-box label{font-weight:800}.draft-box textarea{display:block;width:100%;min-height:96px;margin:8px 0;padding:11px;border:1px solid var(--fs-line);border-radius:11px;background:var(--fs-panel-2);color:var(--fs-text);-webkit-text-fill-color:var(--fs-text);resize:vertical}.draft-actions{display:flex;gap:8px}.draft-actions .secondary{background:var(--fs-panel-2);color:var(--fs-text);border:1px solid var(--fs-line)}.draft-box small,.privacy,.empty p{color:var(--fs-muted);line-height:1.5}.privacy strong{color:var(--fs-text)}.captured{display:block;margin:12px 2px}.empty-inline{padding:18px;color:var(--fs-muted);text-align:center}@media(max-width:650px){.head{display:block}.head button{width:100%;margin-top:10px}.bubble{max-width:88%}.conversation{grid-template-columns:48px minmax(0,1fr)}.conversation time{grid-column:2}}</style>"; }
    /**
     * The script enables the live button when a connectivity event reports online, or right away
     * if the native bridge says it is online. It reveals media error spans on load failure and
     * saves drafts through the bridge 300 ms after the last keystroke. Draft handling runs only
     * when a peer id, the textarea and the bridge all exist, so the list view skips it. The peer
     * id already matches safeId's pattern before being placed in the single-quoted string.
     */
    private static String script(String peer) { String p=h(peer); return "<script>(function(){var b=document.getElementById('liveMessages');function online(){if(!b)return;b.disabled=false;b.textContent='Continue in live Messages';b.onclick=function(){location.replace(b.getAttribute('data-live-url'));};}window.addEventListener('friendstar:connectivity-changed',function(e){if(e.detail&&e.detail.online)online();});try{if(window.FriendStarAndroidOffline&&window.FriendStarAndroidOffline.isOnline())online();}catch(e){}document.querySelectorAll('.attachment img,.attachment video,.attachment audio').forEach(function(m){m.addEventListener('error',function(){var e=m.parentElement&&m.parentElement.querySelector('.media-error');if(e)e.hidden=false;});});var peer='" + p + "',ta=document.getElementById('offlineDraft'),save=document.getElementById('saveDraft'),clear=document.getElementById('clearDraft'),status=document.getElementById('draftStatus');function saved(msg){if(status)status.textContent=msg;}if(peer&&ta&&window.FriendStarAndroidOffline){var timer=0;function persist(){try{window.FriendStarAndroidOffline.saveOfflineMessageDraft(peer,String(ta.value||''));saved(ta.value.trim()?'Draft saved locally. It will never auto-send.':'Draft cleared.');}catch(e){saved('Unable to save draft.');}}ta.addEventListener('input',function(){clearTimeout(timer);timer=setTimeout(persist,300);});if(save)save.onclick=persist;if(clear)clear.onclick=function(){ta.value='';try{window.FriendStarAndroidOffline.clearOfflineMessageDraft(peer);}catch(e){}saved('Draft cleared.');};}})();</script>"; }

    /**
     * Reads the asset line by line and appends "\n" after each line, so the result always ends
     * with a newline. A missing or unreadable asset returns "" through the catch.
     */
    private String readAssetText(String assetPath) {
        if (assetPath == null || assetPath.trim().isEmpty()) return "";
        InputStream input = null;
        BufferedReader reader = null;
        try {
            input = context.getAssets().open(assetPath);
            reader = new BufferedReader(new InputStreamReader(input, "UTF-8"));
            StringBuilder output = new StringBuilder();
            String line;
            while ((line = reader.readLine()) != null) output.append(line).append('\n');
            return output.toString();
        } catch (Throwable ignored) { return ""; }
        finally {
            // The reader is closed before the stream it wraps, and each close has its own catch so
            // a failure in one still lets the other run.
            try { if (reader != null) reader.close(); } catch (Throwable ignored) {}
            try { if (input != null) input.close(); } catch (Throwable ignored) {}
        }
    }
}

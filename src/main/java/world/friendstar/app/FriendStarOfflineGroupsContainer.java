/*
 * Builds a self-contained HTML page that shows a read-only copy of cached Groups content while the
 * device is offline. renderGroupsHtml first returns a bundled asset page if one exists. Otherwise
 * it loads the "groups" snapshot from FriendStarOfflineStore through cachedPayload, which returns
 * an empty object unless the snapshot's viewer id matches the current offline account.
 * cachedPayload also rebuilds each record through the sanitize* helpers with length and count
 * caps. The page body is then assembled from the directory cards, the selected group and that
 * group's about, member, post, media and chat sections. Every text value goes through h and every
 * URL through a host and path check before it is written, and the same static limits apply in both
 * the sanitizing and the rendering pass.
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
 * Stateless apart from the context and store it holds, so one instance can render the page any
 * number of times. Each call rereads the asset and the snapshot.
 */
public final class FriendStarOfflineGroupsContainer {
    /**
     * Path part of the offline Groups address. OFFLINE_GROUPS_URL below repeats the same path on
     * the app's host.
     */
    public static final String OFFLINE_GROUPS_PATH = "/__friendstar_offline/groups";
    /**
     * Base of every directory card link. appendGroupCard adds "?key=" so that requestedGroupKey
     * can pick the group back up on the next render.
     */
    public static final String OFFLINE_GROUPS_URL = "https://social-app.example/__friendstar_offline/groups";

    private final Context context;
    private final FriendStarOfflineStore store;

    public FriendStarOfflineGroupsContainer(Context context, FriendStarOfflineStore store) {
        // Keeps the application context rather than the caller's, so the object can outlive an
        // Activity while still reading assets in readAssetText.
        this.context = context.getApplicationContext();
        // The store may be null. Both renderGroupsHtml and cachedPayload check for that and fall
        // back to the dark theme and an empty payload.
        this.store = store;
    }

    public String renderGroupsHtml(String requestUrl) {
        // A non-blank bundled page wins outright, and the cached snapshot is then never read. A
        // missing asset makes readAssetText return "", which falls through to the cached
        // rendering.
        String bundled = readAssetText("offline_pages/groups.html");
        if (!bundled.trim().isEmpty()) return bundled;

        // cachedPayload returns an empty JSONObject on any failure or account mismatch. The opt*
        // calls below then yield their defaults: 0, null arrays and "".
        JSONObject payload = cachedPayload();
        String theme = store == null ? "dark" : safeTheme(store.appTheme());
        // A negative stored value is raised to 0, so it counts the same as an absent one and leads
        // to the "No Groups cache yet" card.
        long capturedAt = Math.max(0L, payload.optLong("captured_at", 0L));
        JSONArray directory = payload.optJSONArray("directory");
        JSONArray groups = payload.optJSONArray("groups");
        // The key comes from the request URL first, then from last_group_key in the payload. If
        // neither matches a cached group, findGroup still returns the first group. For example,
        // "?key=zzz" with groups [a, b] shows group a.
        String selectedKey = requestedGroupKey(requestUrl);
        if (selectedKey.isEmpty()) selectedKey = safeKey(payload.optString("last_group_key", ""));
        JSONObject selected = findGroup(groups, selectedKey);

        StringBuilder body = new StringBuilder();
        // The check goes on captured_at alone. A payload that has groups but no positive capture
        // time still shows only the empty card.
        if (capturedAt <= 0L) {
            body.append("<section class=\"card empty\"><span class=\"pill\">Offline</span><h2>No Groups cache yet</h2>")
                .append("<p>Open Groups or a Group Chat while online. FriendStar will keep a read-only, account-scoped copy of content already rendered on this device.</p></section>");
        } else {
            // Passes the key of the group actually chosen, not the requested one, so the
            // highlighted card matches the detail below even after findGroup fell back to the
            // first group.
            body.append(renderDirectory(directory, groups, selected == null ? "" : safeKey(selected.optString("key", ""))));
            // selected is null only when the groups array is empty or its first element is not an
            // object. That happens when only directory cards were cached.
            if (selected != null) body.append(renderGroup(selected)); else {
                body.append("<section class=\"card empty\"><h2>Select a cached Group</h2><p>Only Groups already shown or opened online can be displayed here.</p></section>");
            }
        }

        // The theme is escaped even though safeTheme only lets through [a-z0-9_-]. The capture
        // line and its number appear only when capturedAt is positive.
        return "<!doctype html><html lang=\"en\" data-theme=\"" + h(theme) + "\" data-account-theme=\"" + h(theme) + "\" data-theme-render-access=\"1\"><head>" +
            "<meta charset=\"utf-8\"><meta name=\"viewport\" content=\"width=device-width,initial-scale=1,viewport-fit=cover\"><title>Offline Groups</title>" +
            "<link rel=\"stylesheet\" href=\"https://social-app.example/assets/css/core/friendstar.css\">" +
            "<link rel=\"stylesheet\" href=\"https://social-app.example/assets/css/core/offline_theme_contrast.css\">" + styles() +
            "</head><body><main class=\"shell\">" +
            "<nav class=\"nav\"><b>FriendStar</b><span>Offline Groups</span><a href=\"https://social-app.example/__friendstar_offline/home\">Offline Home</a><a href=\"https://social-app.example/__friendstar_offline/themes\">App Themes</a></nav>" +
            "<header class=\"head\"><div><span class=\"pill\">Account-scoped cache</span><h1>👥 Groups</h1><p>Read-only Group directory, members, posts, media and Group Chat messages already loaded online.</p></div><button id=\"liveGroups\" type=\"button\" disabled>Waiting for internet…</button></header>" +
            body +
            (capturedAt > 0L ? "<small class=\"captured\">Last local Groups sync: " + h(String.valueOf(capturedAt)) + "</small>" : "") +
            readOnlyNote() +
            "</main>" + reconnectScript() + "</body></html>";
    }

    /**
     * Emits a grid of cards from the directory list. If that list yields no usable card, it uses
     * the detailed group list instead, then a placeholder text. selectedKey marks at most the card
     * whose key equals it.
     */
    private String renderDirectory(JSONArray directory, JSONArray groups, String selectedKey) {
        StringBuilder out = new StringBuilder("<section class=\"card\"><div class=\"section-head\"><div><span class=\"pill\">Cached directory</span><h2>Groups already loaded</h2></div></div><div class=\"group-grid\">");
        int count = 0;
        if (directory != null) {
            for (int i = 0; i < directory.length(); i++) {
                JSONObject item = directory.optJSONObject(i);
                if (item == null) continue;
                String key = safeKey(item.optString("key", ""));
                String name = clamp(item.optString("name", ""), 180);
                // Entries with an invalid key or an empty name are skipped and not counted. A
                // directory made only of such entries therefore also triggers the fallback below.
                if (key.isEmpty() || name.isEmpty()) continue;
                appendGroupCard(out, key, name, clamp(item.optString("meta", ""), 180), clamp(item.optString("summary", ""), 500), safeImageUrl(item.optString("icon_url", "")), key.equals(selectedKey));
                count++;
            }
        }
        // Fall back to the cached group details when no directory cards were stored.
        if (count == 0 && groups != null) {
            // Same card building as the directory loop, reading the same field names from the full
            // group objects. Their summaries can be up to 800 characters, so they are clamped here
            // to 500 like directory summaries.
            for (int i = 0; i < groups.length(); i++) {
                JSONObject item = groups.optJSONObject(i);
                if (item == null) continue;
                String key = safeKey(item.optString("key", ""));
                String name = clamp(item.optString("name", ""), 180);
                if (key.isEmpty() || name.isEmpty()) continue;
                appendGroupCard(out, key, name, clamp(item.optString("meta", ""), 180), clamp(item.optString("summary", ""), 500), safeImageUrl(item.optString("icon_url", "")), key.equals(selectedKey));
                count++;
            }
        }
        // Reached when both lists are missing or every entry was skipped. The grid then holds only
        // this message.
        if (count == 0) out.append("<p class=\"muted empty-grid\">No Group cards were cached from the last online view.</p>");
        out.append("</div></section>");
        return out.toString();
    }

    private static void appendGroupCard(StringBuilder out, String key, String name, String meta, String summary, String icon, boolean selected) {
        // The key goes into the query through Uri.encode, and all visible text through h. An empty
        // icon URL, which is what safeImageUrl returns for any rejected URL, shows an emoji
        // placeholder instead of an img tag.
        out.append("<a class=\"group-card").append(selected ? " selected" : "").append("\" href=\"").append(OFFLINE_GROUPS_URL).append("?key=").append(Uri.encode(key)).append("\">")
            .append(icon.isEmpty() ? "<span class=\"group-icon fallback\">👥</span>" : "<img class=\"group-icon\" src=\"" + h(icon) + "\" alt=\"\">")
            .append("<div><strong>").append(h(name)).append("</strong>");
        // Optional lines are left out entirely when empty rather than emitted as empty tags.
        if (!meta.isEmpty()) out.append("<small>").append(h(meta)).append("</small>");
        if (!summary.isEmpty()) out.append("<p>").append(h(summary)).append("</p>");
        out.append("</div></a>");
    }

    /**
     * Renders one cached group: a hero block with icon, name, meta, summary and membership label,
     * followed by its sub-sections in a fixed order. Each sub-renderer returns "" when it has
     * nothing to show, so absent sections leave no heading behind.
     */
    private String renderGroup(JSONObject group) {
        // Unlike the directory, a missing name falls back to "Group". In practice cachedPayload
        // already drops groups without a name.
        String name = clamp(group.optString("name", "Group"), 180);
        String meta = clamp(group.optString("meta", ""), 180);
        String summary = clamp(group.optString("summary", ""), 800);
        String icon = safeImageUrl(group.optString("icon_url", ""));
        String membership = clamp(group.optString("membership_label", ""), 220);
        long capturedAt = Math.max(0L, group.optLong("captured_at", 0L));
        StringBuilder out = new StringBuilder();
        out.append("<section class=\"card group-detail\"><div class=\"hero\">")
            .append(icon.isEmpty() ? "<span class=\"hero-icon fallback\">👥</span>" : "<img class=\"hero-icon\" src=\"" + h(icon) + "\" alt=\"\">")
            .append("<div><span class=\"pill\">Last synced Group</span><h2>").append(h(name)).append("</h2>");
        if (!meta.isEmpty()) out.append("<small>").append(h(meta)).append("</small>");
        if (!summary.isEmpty()) out.append("<p>").append(h(summary)).append("</p>");
        if (!membership.isEmpty()) out.append("<div class=\"membership\">Last rendered membership controls: ").append(h(membership)).append("</div>");
        out.append("</div></div>");

        // The section order here fixes the page order: about, members, group media, posts, then
        // chat.
        out.append(renderAbout(group.optJSONArray("about")));
        out.append(renderMembers(group.optJSONArray("members")));
        out.append(renderPosts(group.optJSONArray("posts")));
        out.append(renderMedia(group.optJSONArray("media")));
        out.append(renderChat(group.optJSONArray("chat_messages")));
        if (capturedAt > 0L) out.append("<small class=\"muted\">Group content captured: ").append(h(String.valueOf(capturedAt))).append("</small>");
        out.append("</section>");
        return out.toString();
    }

    /**
     * Renders the About list from label/value rows. count only rises for rows actually written, so
     * skipped entries do not use up the 80-row limit. An array whose rows are all skipped still
     * produces the heading with an empty list.
     */
    private static String renderAbout(JSONArray about) {
        if (about == null || about.length() == 0) return "";
        StringBuilder out = new StringBuilder("<section class=\"sub\"><h3>About</h3><dl>");
        int count = 0;
        for (int i = 0; i < about.length() && count < 80; i++) {
            JSONObject item = about.optJSONObject(i);
            if (item == null) continue;
            String label = clamp(item.optString("label", ""), 120);
            String value = clamp(item.optString("value", ""), 800);
            // A row is kept when either side has text, so a label with no value or a value with no
            // label still shows.
            if (label.isEmpty() && value.isEmpty()) continue;
            out.append("<div><dt>").append(h(label)).append("</dt><dd>").append(h(value)).append("</dd></div>");
            count++;
        }
        out.append("</dl></section>");
        return out.toString();
    }

    /**
     * Lists up to 250 members that have a non-empty name, in array order. A member without a
     * usable avatar gets a text placeholder, and one without a usable profile URL gets no link.
     */
    private static String renderMembers(JSONArray members) {
        if (members == null || members.length() == 0) return "";
        StringBuilder out = new StringBuilder("<section class=\"sub\"><h3>Members already loaded</h3><div class=\"members\">");
        int count = 0;
        for (int i = 0; i < members.length() && count < 250; i++) {
            JSONObject item = members.optJSONObject(i);
            if (item == null) continue;
            String name = clamp(item.optString("name", ""), 180);
            if (name.isEmpty()) continue;
            String role = clamp(item.optString("role", ""), 160);
            String avatar = safeImageUrl(item.optString("avatar_url", ""));
            // safeProfileUrl rebuilds the link from the user parameter alone, so the href written
            // below never carries other parts of the stored URL.
            String profile = safeProfileUrl(item.optString("profile_url", ""));
            out.append("<article class=\"member\">")
                .append(avatar.isEmpty() ? "<span class=\"member-avatar fallback\">FS</span>" : "<img class=\"member-avatar\" src=\"" + h(avatar) + "\" alt=\"\">")
                .append("<div><strong>").append(h(name)).append("</strong>");
            if (!role.isEmpty()) out.append("<small>").append(h(role)).append("</small>");
            if (!profile.isEmpty()) out.append("<a href=\"").append(h(profile)).append("\">Cached profile</a>");
            out.append("</div></article>");
            count++;
        }
        out.append("</div></section>");
        return out.toString();
    }

    /**
     * Shows only the last 100 array entries. For 130 posts, start is 30 and indices 30 to 129
     * render. Null entries within that window are skipped, so fewer than 100 may appear.
     */
    private static String renderPosts(JSONArray posts) {
        if (posts == null || posts.length() == 0) return "";
        StringBuilder out = new StringBuilder("<section class=\"sub\"><h3>Posts already loaded</h3><div class=\"posts\">");
        int start = Math.max(0, posts.length() - 100);
        for (int i = start; i < posts.length(); i++) {
            JSONObject post = posts.optJSONObject(i);
            if (post == null) continue;
            String author = clamp(post.optString("author_name", "FriendStar member"), 180);
            String avatar = safeImageUrl(post.optString("avatar_url", ""));
            String timeLabel = clamp(post.optString("time_label", ""), 120);
            // safeMultiline keeps up to three consecutive newlines, unlike clamp, which would
            // collapse them into spaces.
            String text = safeMultiline(post.optString("text", ""), 2600);
            out.append("<article class=\"post\"><header>")
                .append(avatar.isEmpty() ? "<span class=\"post-avatar fallback\">FS</span>" : "<img class=\"post-avatar\" src=\"" + h(avatar) + "\" alt=\"\">")
                .append("<div><strong>").append(h(author)).append("</strong>");
            if (!timeLabel.isEmpty()) out.append("<small>").append(h(timeLabel)).append("</small>");
            out.append("</div></header>");
            // Escaping comes before the newline replacement, so the only markup in the text is the
            // inserted <br> tags.
            if (!text.isEmpty()) out.append("<p class=\"post-text\">").append(h(text).replace("\n", "<br>")).append("</p>");
            // Each post's media goes through the same renderMedia as group media, with its
            // 160-item cap per call.
            out.append(renderMedia(post.optJSONArray("media")));
            JSONArray comments = post.optJSONArray("comments");
            if (comments != null && comments.length() > 0) {
                out.append("<div class=\"comments\"><h4>Visible comments</h4>");
                // Keeps the last 60 comments by index. Comments whose text is empty after
                // safeMultiline are skipped, and the author falls back to "FriendStar member".
                int commentStart = Math.max(0, comments.length() - 60);
                for (int c = commentStart; c < comments.length(); c++) {
                    JSONObject comment = comments.optJSONObject(c);
                    if (comment == null) continue;
                    String commentText = safeMultiline(comment.optString("text", ""), 1200);
                    if (commentText.isEmpty()) continue;
                    out.append("<div class=\"comment\"><strong>").append(h(clamp(comment.optString("author_name", "FriendStar member"), 180))).append("</strong><p>")
                        .append(h(commentText).replace("\n", "<br>")).append("</p></div>");
                }
                out.append("</div>");
            }
            out.append("</article>");
        }
        out.append("</div></section>");
        return out.toString();
    }

    /**
     * Renders a grid of images and videos. Any type other than exactly "video" is treated as an
     * image, so the URL must carry an image extension to pass safeMediaUrl.
     */
    private static String renderMedia(JSONArray media) {
        if (media == null || media.length() == 0) return "";
        StringBuilder out = new StringBuilder("<div class=\"media-grid\">");
        int count = 0;
        // count only counts written items, so the first 160 entries with acceptable URLs are shown
        // however many entries were skipped before them.
        for (int i = 0; i < media.length() && count < 160; i++) {
            JSONObject item = media.optJSONObject(i);
            if (item == null) continue;
            String type = "video".equals(item.optString("type", "")) ? "video" : "image";
            String url = safeMediaUrl(item.optString("url", ""), type);
            if (url.isEmpty()) continue;
            if ("video".equals(type)) {
                // A poster that fails the image check is simply left off, and the video still
                // renders.
                String poster = safeMediaUrl(item.optString("poster_url", ""), "image");
                out.append("<video controls preload=\"metadata\"");
                if (!poster.isEmpty()) out.append(" poster=\"").append(h(poster)).append("\"");
                out.append(" src=\"").append(h(url)).append("\"></video>");
            } else {
                out.append("<img loading=\"lazy\" src=\"").append(h(url)).append("\" alt=\"\">");
            }
            count++;
        }
        // Returns "" rather than an empty grid when every entry was skipped, matching the null and
        // empty-array case above.
        if (count == 0) return "";
        out.append("</div>");
        return out.toString();
    }

    /**
     * Renders the last 350 chat messages by index as bubbles, aligned by the mine flag. Entries
     * without a message_id are skipped, so fewer than 350 may appear.
     */
    private static String renderChat(JSONArray messages) {
        if (messages == null || messages.length() == 0) return "";
        StringBuilder out = new StringBuilder("<section class=\"sub chat\"><div class=\"section-head\"><div><span class=\"pill\">Cached Group Chat</span><h3>Messages already downloaded</h3></div></div><div class=\"chat-list\">");
        int start = Math.max(0, messages.length() - 350);
        for (int i = start; i < messages.length(); i++) {
            JSONObject item = messages.optJSONObject(i);
            if (item == null) continue;
            String id = clamp(item.optString("message_id", ""), 220);
            if (id.isEmpty()) continue;
            boolean mine = item.optBoolean("mine", false);
            String kind = clamp(item.optString("kind", "text"), 32);
            // The default author depends on mine. The name is only printed for other people's
            // messages, as the check below shows.
            String author = clamp(item.optString("author_name", mine ? "You" : "Group member"), 180);
            String text = safeMultiline(item.optString("text", ""), 8000);
            String time = clamp(item.optString("time_label", ""), 160);
            out.append("<article class=\"chat-row ").append(mine ? "mine" : "theirs").append("\"><div class=\"bubble\">");
            if (!mine && !author.isEmpty()) out.append("<strong>").append(h(author)).append("</strong>");
            if (!text.isEmpty()) out.append("<p>").append(h(text).replace("\n", "<br>")).append("</p>");
            JSONArray attachments = item.optJSONArray("attachments");
            if (attachments != null) {
                // The limit is on the index, so only the first 10 array slots are looked at. Slots
                // that are null or have a rejected URL still use up part of those 10.
                for (int a = 0; a < attachments.length() && a < 10; a++) {
                    JSONObject attachment = attachments.optJSONObject(a);
                    if (attachment == null) continue;
                    String type = clamp(attachment.optString("type", "file"), 24);
                    String url = safeAttachmentUrl(attachment.optString("url", ""));
                    if (url.isEmpty()) continue;
                    String name = clamp(attachment.optString("name", "Attachment"), 220);
                    // Image, video and audio get inline players. Every other type, including
                    // "file", becomes a link labelled with the escaped name.
                    if ("image".equals(type)) out.append("<img class=\"chat-media\" loading=\"lazy\" src=\"").append(h(url)).append("\" alt=\"").append(h(name)).append("\">");
                    else if ("video".equals(type)) out.append("<video class=\"chat-media\" controls preload=\"metadata\" src=\"").append(h(url)).append("\"></video>");
                    else if ("audio".equals(type)) out.append("<audio controls preload=\"metadata\" src=\"").append(h(url)).append("\"></audio>");
                    else out.append("<a class=\"attachment\" href=\"").append(h(url)).append("\">").append(h(name)).append("</a>");
                }
            }
            if (!time.isEmpty()) out.append("<small>").append(h(time)).append("</small>");
            // Shows the kind as a label only for non-text messages with no text. For example, an
            // "unsent" message with empty text shows "unsent", while "financial" and "gift"
            // messages have text set by sanitizeChatMessage and so show no label.
            if (!"text".equals(kind) && text.isEmpty()) out.append("<small>").append(h(kind)).append("</small>");
            out.append("</div></article>");
        }
        out.append("</div></section>");
        return out.toString();
    }

    /**
     * Loads the stored "groups" snapshot and rebuilds it into a fresh object holding only known
     * fields. Lists are capped and values clamped or checked, so later rendering reads only these
     * rebuilt values. Any problem returns an empty object.
     */
    private JSONObject cachedPayload() {
        JSONObject empty = new JSONObject();
        if (store == null) return empty;
        try {
            String json = store.snapshotJson("groups");
            if (json == null || json.trim().isEmpty()) return empty;
            JSONObject snapshot = new JSONObject(json);
            // The snapshot stores its payload as a JSON string under "payload". A missing field
            // parses as "{}", whose empty viewer id makes the check below return the empty object.
            JSONObject payload = new JSONObject(snapshot.optString("payload", "{}"));
            // Only use the snapshot when it was captured for the current offline account.
            String viewer = safeId(payload.optString("viewer_user_id", ""));
            String current = safeId(store.offlineAccountId());
            // Both ids must be non-empty after safeId and equal. A blank or malformed id on either
            // side gives the empty object, and the page then shows its no-cache card.
            if (viewer.isEmpty() || current.isEmpty() || !viewer.equals(current)) return empty;

            JSONObject out = new JSONObject();
            // Schema marker placed on the rebuilt object. Nothing shown here reads it back.
            out.put("schema", 1);
            out.put("viewer_user_id", viewer);
            out.put("captured_at", Math.max(0L, payload.optLong("captured_at", 0L)));
            out.put("universe_label", clamp(payload.optString("universe_label", ""), 240));
            out.put("last_group_key", safeKey(payload.optString("last_group_key", "")));

            JSONArray directory = new JSONArray();
            JSONArray sourceDirectory = payload.optJSONArray("directory");
            if (sourceDirectory != null) {
                // The cap counts kept entries, so up to 120 valid directory cards survive no
                // matter how many invalid ones come first.
                for (int i = 0; i < sourceDirectory.length() && directory.length() < 120; i++) {
                    JSONObject item = sanitizeDirectory(sourceDirectory.optJSONObject(i));
                    if (item != null) directory.put(item);
                }
            }
            out.put("directory", directory);

            JSONArray groups = new JSONArray();
            JSONArray sourceGroups = payload.optJSONArray("groups");
            if (sourceGroups != null) {
                // At most 30 valid groups are kept, in snapshot order, each fully rebuilt by
                // sanitizeGroup.
                for (int i = 0; i < sourceGroups.length() && groups.length() < 30; i++) {
                    JSONObject item = sanitizeGroup(sourceGroups.optJSONObject(i));
                    if (item != null) groups.put(item);
                }
            }
            out.put("groups", groups);
            return out;
        } catch (Throwable ignored) {
            // Any parse, put or store failure yields the same empty object as a missing snapshot.
            return empty;
        }
    }

    /**
     * Returns null for entries without a valid key or a non-empty name, and the caller drops
     * those. The throws clause is there because JSONObject.put declares JSONException.
     */
    private static JSONObject sanitizeDirectory(JSONObject source) throws Exception {
        if (source == null) return null;
        String key = safeKey(source.optString("key", ""));
        String name = clamp(source.optString("name", ""), 180);
        if (key.isEmpty() || name.isEmpty()) return null;
        JSONObject out = new JSONObject();
        out.put("key", key);
        out.put("name", name);
        out.put("meta", clamp(source.optString("meta", ""), 180));
        out.put("summary", clamp(source.optString("summary", ""), 500));
        // An invalid or off-host URL is stored as "" rather than dropping the whole entry.
        out.put("url", safeGroupUrl(source.optString("url", "")));
        out.put("icon_url", safeImageUrl(source.optString("icon_url", "")));
        return out;
    }

    /**
     * Rebuilds one group with the same key and name rule as directory entries. It caps members at
     * 250, posts at the last 100, about rows at 80, media at 160 and chat at the last 350,
     * matching the limits the renderers apply again later.
     */
    private static JSONObject sanitizeGroup(JSONObject source) throws Exception {
        if (source == null) return null;
        String key = safeKey(source.optString("key", ""));
        String name = clamp(source.optString("name", ""), 180);
        if (key.isEmpty() || name.isEmpty()) return null;
        JSONObject out = new JSONObject();
        out.put("key", key);
        out.put("name", name);
        out.put("url", safeGroupUrl(source.optString("url", "")));
        out.put("meta", clamp(source.optString("meta", ""), 180));
        out.put("summary", clamp(source.optString("summary", ""), 800));
        out.put("icon_url", safeImageUrl(source.optString("icon_url", "")));
        out.put("membership_label", clamp(source.optString("membership_label", ""), 220));
        out.put("captured_at", Math.max(0L, source.optLong("captured_at", 0L)));

        JSONArray members = new JSONArray();
        JSONArray sourceMembers = source.optJSONArray("members");
        if (sourceMembers != null) {
            // Members without a name are skipped without counting toward the 250.
            for (int i = 0; i < sourceMembers.length() && members.length() < 250; i++) {
                JSONObject item = sourceMembers.optJSONObject(i);
                if (item == null) continue;
                String memberName = clamp(item.optString("name", ""), 180);
                if (memberName.isEmpty()) continue;
                JSONObject member = new JSONObject();
                member.put("user_id", safeId(item.optString("user_id", "")));
                member.put("name", memberName);
                member.put("role", clamp(item.optString("role", ""), 160));
                member.put("avatar_url", safeImageUrl(item.optString("avatar_url", "")));
                member.put("profile_url", safeProfileUrl(item.optString("profile_url", "")));
                members.put(member);
            }
        }
        out.put("members", members);

        JSONArray posts = new JSONArray();
        JSONArray sourcePosts = source.optJSONArray("posts");
        if (sourcePosts != null) {
            // The window is taken before filtering. Posts that sanitizePost drops are not replaced
            // by older ones, so for 120 posts with 5 dropped in the last 100, only 95 are kept.
            int start = Math.max(0, sourcePosts.length() - 100);
            for (int i = start; i < sourcePosts.length(); i++) {
                JSONObject post = sanitizePost(sourcePosts.optJSONObject(i));
                if (post != null) posts.put(post);
            }
        }
        out.put("posts", posts);

        JSONArray about = new JSONArray();
        JSONArray sourceAbout = source.optJSONArray("about");
        if (sourceAbout != null) {
            // Same rule as renderAbout: a row needs a label or a value, and only kept rows count
            // toward 80.
            for (int i = 0; i < sourceAbout.length() && about.length() < 80; i++) {
                JSONObject item = sourceAbout.optJSONObject(i);
                if (item == null) continue;
                String label = clamp(item.optString("label", ""), 120);
                String value = clamp(item.optString("value", ""), 800);
                if (label.isEmpty() && value.isEmpty()) continue;
                JSONObject row = new JSONObject();
                row.put("label", label);
                row.put("value", value);
                about.put(row);
            }
        }
        out.put("about", about);
        out.put("media", sanitizeMediaArray(source.optJSONArray("media"), 160));

        JSONArray chat = new JSONArray();
        JSONArray sourceChat = source.optJSONArray("chat_messages");
        if (sourceChat != null) {
            // Like posts, the last 350 entries are taken first and then filtered, so dropped
            // messages shrink the result instead of pulling in older ones.
            int start = Math.max(0, sourceChat.length() - 350);
            for (int i = start; i < sourceChat.length(); i++) {
                JSONObject message = sanitizeChatMessage(sourceChat.optJSONObject(i));
                if (message != null) chat.put(message);
            }
        }
        out.put("chat_messages", chat);
        return out;
    }

    /**
     * Keeps a post only if it still has text, media or at least one comment after cleaning. A post
     * whose content was all rejected returns null and is dropped.
     */
    private static JSONObject sanitizePost(JSONObject source) throws Exception {
        if (source == null) return null;
        String text = safeMultiline(source.optString("text", ""), 2600);
        // Post media is capped at 12 here, well below the 160 that renderMedia would allow.
        JSONArray media = sanitizeMediaArray(source.optJSONArray("media"), 12);
        JSONArray comments = new JSONArray();
        JSONArray sourceComments = source.optJSONArray("comments");
        if (sourceComments != null) {
            // The last 60 comments by index, with empty-text comments skipped, the same window
            // renderPosts uses.
            int start = Math.max(0, sourceComments.length() - 60);
            for (int i = start; i < sourceComments.length(); i++) {
                JSONObject item = sourceComments.optJSONObject(i);
                if (item == null) continue;
                String commentText = safeMultiline(item.optString("text", ""), 1200);
                if (commentText.isEmpty()) continue;
                JSONObject comment = new JSONObject();
                comment.put("comment_id", clamp(item.optString("comment_id", ""), 220));
                comment.put("author_name", clamp(item.optString("author_name", "FriendStar member"), 180));
                comment.put("avatar_url", safeImageUrl(item.optString("avatar_url", "")));
                comment.put("text", commentText);
                comments.put(comment);
            }
        }
        if (text.isEmpty() && media.length() == 0 && comments.length() == 0) return null;
        JSONObject out = new JSONObject();
        out.put("post_id", clamp(source.optString("post_id", ""), 220));
        out.put("author_id", safeId(source.optString("author_id", "")));
        out.put("author_name", clamp(source.optString("author_name", "FriendStar member"), 180));
        out.put("avatar_url", safeImageUrl(source.optString("avatar_url", "")));
        out.put("time_label", clamp(source.optString("time_label", ""), 120));
        out.put("text", text);
        out.put("media", media);
        out.put("comments", comments);
        return out;
    }

    /**
     * Requires a message_id. It forces kind into a fixed set and attachment types into image,
     * video, audio or file, and keeps up to 10 attachments with accepted URLs.
     */
    private static JSONObject sanitizeChatMessage(JSONObject source) throws Exception {
        if (source == null) return null;
        String id = clamp(source.optString("message_id", ""), 220);
        if (id.isEmpty()) return null;
        String kind = clamp(source.optString("kind", "text"), 32);
        // Any kind outside the list, after clamping to 32 characters, becomes "text". For example,
        // "poll" becomes "text".
        if (!kind.matches("(text|unsent|call|gift|financial|story|shared|attachment|system)")) kind = "text";
        String text = safeMultiline(source.optString("text", ""), 8000);
        // For these two kinds the stored text is always replaced with a fixed notice, whatever the
        // original text held.
        if ("financial".equals(kind)) text = "Financial transfer details hidden offline.";
        if ("gift".equals(kind)) text = "Gift message (live gift/value details hidden offline).";
        JSONObject out = new JSONObject();
        out.put("message_id", id);
        out.put("mine", source.optBoolean("mine", false));
        out.put("kind", kind);
        out.put("author_name", clamp(source.optString("author_name", "Group member"), 180));
        out.put("text", text);
        out.put("time_label", clamp(source.optString("time_label", ""), 160));
        JSONArray attachments = new JSONArray();
        JSONArray sourceAttachments = source.optJSONArray("attachments");
        if (sourceAttachments != null) {
            // Unlike renderChat, this cap counts kept attachments, so up to 10 accepted ones
            // survive even after rejected entries.
            for (int i = 0; i < sourceAttachments.length() && attachments.length() < 10; i++) {
                JSONObject item = sourceAttachments.optJSONObject(i);
                if (item == null) continue;
                String url = safeAttachmentUrl(item.optString("url", ""));
                if (url.isEmpty()) continue;
                String type = clamp(item.optString("type", "file"), 24);
                // An unknown type becomes "file", which renderChat shows as a plain link.
                if (!type.matches("(image|video|audio|file)")) type = "file";
                JSONObject attachment = new JSONObject();
                attachment.put("type", type);
                attachment.put("url", url);
                attachment.put("name", clamp(item.optString("name", "Attachment"), 220));
                attachments.put(attachment);
            }
        }
        out.put("attachments", attachments);
        return out;
    }

    /**
     * Keeps the first max entries whose URL passes safeMediaUrl for its type. Anything not "video"
     * counts as an image. poster_url is always present, checked as an image for videos and "" for
     * images.
     */
    private static JSONArray sanitizeMediaArray(JSONArray source, int max) throws Exception {
        JSONArray out = new JSONArray();
        if (source == null) return out;
        for (int i = 0; i < source.length() && out.length() < max; i++) {
            JSONObject item = source.optJSONObject(i);
            if (item == null) continue;
            String type = "video".equals(item.optString("type", "")) ? "video" : "image";
            String url = safeMediaUrl(item.optString("url", ""), type);
            if (url.isEmpty()) continue;
            JSONObject media = new JSONObject();
            media.put("type", type);
            media.put("url", url);
            media.put("poster_url", "video".equals(type) ? safeMediaUrl(item.optString("poster_url", ""), "image") : "");
            out.put(media);
        }
        return out;
    }

    /**
     * Returns the group whose key matches, or else the first array element, which may itself be
     * null. An empty key skips the search and goes straight to the first group.
     */
    private static JSONObject findGroup(JSONArray groups, String requestedKey) {
        if (groups == null || groups.length() == 0) return null;
        if (!requestedKey.isEmpty()) {
            for (int i = 0; i < groups.length(); i++) {
                JSONObject group = groups.optJSONObject(i);
                if (group != null && requestedKey.equals(safeKey(group.optString("key", "")))) return group;
            }
        }
        return groups.optJSONObject(0);
    }

    /**
     * Reads the key from the query parameters key, group and group_id, in that order, using the
     * first non-blank one. For example, "?group=g1" gives "g1". A missing or invalid value gives
     * "" through safeKey, and a parse failure also gives "".
     */
    private static String requestedGroupKey(String requestUrl) {
        if (requestUrl == null || requestUrl.trim().isEmpty()) return "";
        try {
            Uri uri = Uri.parse(requestUrl);
            String key = uri.getQueryParameter("key");
            if (key == null || key.trim().isEmpty()) key = uri.getQueryParameter("group");
            if (key == null || key.trim().isEmpty()) key = uri.getQueryParameter("group_id");
            return safeKey(key);
        } catch (Throwable ignored) {
            return "";
        }
    }

    /**
     * clamp collapses whitespace before the pattern check, so "Midnight Blue" becomes "midnight
     * blue", fails on the space and yields "dark". An empty or null theme also yields "dark".
     */
    private static String safeTheme(String value) { String clean = clamp(value, 80).toLowerCase(); return clean.matches("[a-z0-9_-]{1,80}") ? clean : "dark"; }
    /**
     * The value is cut to 220 characters before the pattern check, so an over-long key is
     * truncated, not rejected. Any character outside letters, digits, dot, underscore, colon and
     * hyphen gives "".
     */
    private static String safeKey(String value) { String clean = clamp(value, 220); return clean.matches("[A-Za-z0-9._:-]{1,220}") ? clean : ""; }
    /**
     * Same rule as safeKey with a 180-character limit. safeId(null) gives "".
     */
    private static String safeId(String value) { String clean = clamp(value, 180); return clean.matches("[A-Za-z0-9._:-]{1,180}") ? clean : ""; }

    /**
     * Accepts only https URLs on the app's host or its subdomains whose path ends in groups.php or
     * group_message.php, in any letter case. It returns the trimmed input unchanged, query
     * included.
     */
    private static String safeGroupUrl(String value) {
        String raw = value == null ? "" : value.trim();
        if (raw.isEmpty()) return "";
        try { Uri uri = Uri.parse(raw); if (!trustedHttps(uri)) return ""; String path = uri.getPath() == null ? "" : uri.getPath().toLowerCase(); return (path.endsWith("/groups.php") || path.endsWith("/group_message.php")) ? raw : ""; } catch (Throwable ignored) { return ""; }
    }

    /**
     * Accepts an https profile.php URL on the app's host or its subdomains. Rather than returning
     * the input, it builds a new URL on the main host from the checked user parameter alone. A
     * missing or invalid user parameter gives "".
     */
    private static String safeProfileUrl(String value) {
        String raw = value == null ? "" : value.trim();
        if (raw.isEmpty()) return "";
        try { Uri uri = Uri.parse(raw); if (!trustedHttps(uri) || uri.getPath() == null || !uri.getPath().toLowerCase().endsWith("/profile.php")) return ""; String user = safeId(uri.getQueryParameter("user")); return user.isEmpty() ? "" : "https://social-app.example/profile.php?user=" + Uri.encode(user); } catch (Throwable ignored) { return ""; }
    }

    /**
     * The avatar flag also admits .svg and .svga, which plain media URLs reject.
     */
    private static String safeImageUrl(String value) { return safeMediaUrl(value, "image", true); }
    private static String safeMediaUrl(String value, String type) { return safeMediaUrl(value, type, false); }

    /**
     * A URL passes only if it is https on the app's host, its lowercased path starts with
     * "/uploads/" and it ends with an extension allowed for the type. Lowercasing means
     * "/uploads/A.JPG" passes. The original string is returned, not the lowercased path.
     */
    private static String safeMediaUrl(String value, String type, boolean avatar) {
        String raw = value == null ? "" : value.trim();
        if (raw.isEmpty()) return "";
        try { Uri uri = Uri.parse(raw); if (!trustedHttps(uri)) return ""; String path = uri.getPath() == null ? "" : uri.getPath().toLowerCase(); if (!path.startsWith("/uploads/")) return ""; boolean ok;
            if ("video".equals(type)) ok = path.endsWith(".mp4") || path.endsWith(".webm") || path.endsWith(".m4v") || path.endsWith(".mov");
            else { ok = path.endsWith(".png") || path.endsWith(".apng") || path.endsWith(".webp") || path.endsWith(".gif") || path.endsWith(".jpg") || path.endsWith(".jpeg") || path.endsWith(".avif"); if (avatar) ok = ok || path.endsWith(".svg") || path.endsWith(".svga"); }
            return ok ? raw : "";
        } catch (Throwable ignored) { return ""; }
    }

    /**
     * Chat attachments may point either exactly at /message_file.php or under /uploads/messages/,
     * with no extension check. The returned value is the trimmed input.
     */
    private static String safeAttachmentUrl(String value) { String raw = value == null ? "" : value.trim(); if (raw.isEmpty()) return ""; try { Uri uri = Uri.parse(raw); if (!trustedHttps(uri)) return ""; String path = uri.getPath() == null ? "" : uri.getPath().toLowerCase(); return (path.equals("/message_file.php") || path.startsWith("/uploads/messages/")) ? raw : ""; } catch (Throwable ignored) { return ""; } }
    /**
     * A subdomain must end in ".social-app.example" with the leading dot, so a host like
     * "xsocial-app.example" fails. Only https passes, and the scheme is compared case-insensitively.
     */
    private static boolean trustedHttps(Uri uri) { if (uri == null || !"https".equalsIgnoreCase(uri.getScheme())) return false; String host = uri.getHost(); return host != null && (host.equalsIgnoreCase("social-app.example") || host.toLowerCase().endsWith(".social-app.example")); }
    /**
     * Turns NUL into a space, normalizes CRLF and CR to LF and squeezes runs of spaces, tabs and
     * form feeds into one space. It caps blank runs at three newlines, then trims and cuts to max.
     * For example, "a\r\n\r\n\r\n\r\nb" becomes "a\n\n\nb".
     */
    private static String safeMultiline(String value, int max) { if (value == null) return ""; String clean = value.replace('\0', ' ').replace("\r\n", "\n").replace('\r', '\n').replaceAll("[\\t\\f ]+", " ").replaceAll("\\n{4,}", "\n\n\n").trim(); return clean.length() > max ? clean.substring(0, max) : clean; }
    /**
     * Unlike safeMultiline, every whitespace run including newlines becomes one space. The cut to
     * max happens after trimming, so "  ab  " with max 1 gives "a".
     */
    private static String clamp(String value, int max) { if (value == null) return ""; String clean = value.replace('\0', ' ').replaceAll("\\s+", " ").trim(); return clean.length() > max ? clean.substring(0, max) : clean; }
    /**
     * "&" must be replaced first. Otherwise the ampersands in the later entities would be escaped
     * again, for example "&lt;" becoming "&amp;lt;".
     */
    private static String h(String value) { return value == null ? "" : value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;").replace("'", "&#39;"); }
    /**
     * Fixed notice listing the actions that stay live-server only. The page contains no forms or
     * queued actions.
     */
    private static String readOnlyNote() { return "<div class=\"readonly\"><strong>Offline read-only.</strong> Create/join/leave, invites, member or role changes, moderation, posting, comments/reactions, uploads, Group Chat sends/edits/deletes, calls, gifts, payments, rewards, balances and all other Group mutations remain live-server only and are never queued by this offline page.</div>"; }
    /**
     * The button stays disabled until a 'friendstar:connectivity-changed' event reports
     * detail.online, or the Android bridge's isOnline returns true at load. A click then replaces
     * the current history entry with the live Groups page.
     */
    private static String reconnectScript() { return "<script>(function(){var b=document.getElementById('liveGroups');function on(){if(!b)return;b.disabled=false;b.textContent='Refresh live Groups';b.onclick=function(){location.replace('https://social-app.example/groups.php');};}window.addEventListener('friendstar:connectivity-changed',function(e){if(e.detail&&e.detail.online)on();});try{if(window.FriendStarAndroidOffline&&window.FriendStarAndroidOffline.isOnline())on();}catch(e){}})();</script>"; }
    /**
     * Colors come from --fs-bg and --fs-text with dark fallbacks, and most tints are mixed from
     * currentColor, so the page follows whatever theme the linked stylesheets set.
     */
    private static String styles() { return "<style>:root{color-scheme:dark light}*{box-sizing:border-box}body{margin:0;background:var(--fs-bg,#0b0f1a);color:var(--fs-text,#eef2ff);font-family:system-ui,-apple-system,sans-serif}.shell{max-width:1040px;margin:auto;padding:calc(14px + env(safe-area-inset-top)) 14px calc(24px + env(safe-area-inset-bottom))}.nav{display:flex;gap:12px;align-items:center;flex-wrap:wrap;margin-bottom:14px}.nav span{opacity:.75}.nav a{margin-left:auto;color:inherit}.nav a+a{margin-left:0}.head,.section-head{display:flex;gap:14px;justify-content:space-between;align-items:center}.head{margin-bottom:14px}.head h1,.card h2,.sub h3{margin:.2rem 0}.head p,.card p{opacity:.84}.head button{padding:10px 14px;border-radius:12px;border:0}.card{background:color-mix(in srgb,currentColor 7%,transparent);border:1px solid color-mix(in srgb,currentColor 18%,transparent);border-radius:18px;padding:16px;margin:12px 0}.pill{display:inline-block;padding:4px 8px;border-radius:999px;background:color-mix(in srgb,currentColor 12%,transparent);font-size:.78rem}.group-grid{display:grid;grid-template-columns:repeat(auto-fit,minmax(220px,1fr));gap:10px}.group-card{display:flex;gap:10px;padding:11px;border:1px solid color-mix(in srgb,currentColor 18%,transparent);border-radius:14px;color:inherit;text-decoration:none}.group-card.selected{outline:2px solid currentColor}.group-card p,.group-card small{display:block;margin:.25rem 0;opacity:.72}.group-icon,.hero-icon,.member-avatar,.post-avatar{object-fit:cover;border-radius:50%;background:color-mix(in srgb,currentColor 12%,transparent)}.group-icon{width:48px;height:48px}.hero{display:flex;gap:14px}.hero-icon{width:78px;height:78px}.fallback{display:grid;place-items:center}.membership{margin-top:8px;opacity:.72;font-size:.85rem}.sub{margin-top:18px;padding-top:14px;border-top:1px solid color-mix(in srgb,currentColor 14%,transparent)}dl>div{display:grid;grid-template-columns:minmax(110px,.35fr) 1fr;gap:10px;padding:7px 0}dt{font-weight:700}dd{margin:0;opacity:.82}.members{display:grid;grid-template-columns:repeat(auto-fit,minmax(190px,1fr));gap:9px}.member{display:flex;gap:9px;align-items:center}.member-avatar,.post-avatar{width:42px;height:42px}.member small,.member a{display:block;color:inherit;opacity:.72}.post{padding:12px 0;border-bottom:1px solid color-mix(in srgb,currentColor 12%,transparent)}.post header{display:flex;gap:9px;align-items:center}.post header small{display:block;opacity:.66}.post-text{white-space:normal}.media-grid{display:grid;grid-template-columns:repeat(auto-fit,minmax(160px,1fr));gap:8px;margin-top:9px}.media-grid img,.media-grid video,.chat-media{width:100%;max-height:360px;object-fit:cover;border-radius:12px;background:#000}.comments{margin:10px 0 0 42px}.comment{padding:7px 0}.comment p{margin:.2rem 0}.chat-list{display:flex;flex-direction:column;gap:8px}.chat-row{display:flex}.chat-row.mine{justify-content:flex-end}.bubble{max-width:min(82%,700px);padding:10px 12px;border-radius:16px;background:color-mix(in srgb,currentColor 10%,transparent)}.mine .bubble{background:color-mix(in srgb,currentColor 18%,transparent)}.bubble p{margin:.35rem 0}.bubble small{display:block;margin-top:5px;opacity:.65}.bubble audio{width:100%}.attachment{display:block;color:inherit;margin-top:6px}.readonly{margin-top:16px;padding:12px;border-radius:12px;background:color-mix(in srgb,currentColor 9%,transparent);font-size:.88rem}.captured,.muted{opacity:.62}.empty{text-align:center}@media(max-width:620px){.head{display:block}.head button{margin-top:8px;width:100%}.hero{align-items:flex-start}.comments{margin-left:12px}.bubble{max-width:92%}}</style>"; }

    /**
     * Reads a UTF-8 asset line by line and rejoins it with '\n', so the result always ends in a
     * newline. A null or blank path or any read error gives "", and renderGroupsHtml then renders
     * from the cache.
     */
    private String readAssetText(String path) {
        if (path == null || path.trim().isEmpty()) return "";
        InputStream input = null; BufferedReader reader = null;
        // The finally block closes the reader and the stream separately, each in its own try, so a
        // failure closing one does not skip the other.
        try { input = context.getAssets().open(path); reader = new BufferedReader(new InputStreamReader(input, "UTF-8")); StringBuilder out = new StringBuilder(); String line; while ((line = reader.readLine()) != null) out.append(line).append('\n'); return out.toString(); }
        catch (Throwable ignored) { return ""; }
        finally { if (reader != null) try { reader.close(); } catch (Throwable ignored) {} if (input != null) try { input.close(); } catch (Throwable ignored) {} }
    }
}

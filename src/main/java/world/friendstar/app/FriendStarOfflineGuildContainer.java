package world.friendstar.app;

import android.content.Context;
import android.net.Uri;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;

import org.json.JSONArray;
import org.json.JSONObject;

public final class FriendStarOfflineGuildContainer {
    public static final String OFFLINE_GUILD_URL = "https://social-app.example/__friendstar_offline/guild";
    public static final String OFFLINE_GUILD_PATH = "/__friendstar_offline/guild";

    private final Context context;
    private final FriendStarOfflineStore store;

    public FriendStarOfflineGuildContainer(Context context, FriendStarOfflineStore store) {
        this.context = context.getApplicationContext();
        this.store = store;
    }

    public String renderGuildHtml(String guildUrl) {
        String asset = readAssetText("offline_pages/guild.html");
        if (!asset.trim().isEmpty()) return asset;

        JSONObject payload = cachedPayload();
        String theme = store == null ? "dark" : safeTheme(store.appTheme());
        long capturedAt = Math.max(0L, payload.optLong("captured_at", 0L));
        JSONArray directory = payload.optJSONArray("directory");
        JSONArray guilds = payload.optJSONArray("guilds");
        String requestedKey = requestedGuildKey(guildUrl);
        if (requestedKey.isEmpty()) requestedKey = safeKey(payload.optString("last_guild_key", ""));
        JSONObject selected = findGuild(guilds, requestedKey);

        StringBuilder html = new StringBuilder();
        if (capturedAt <= 0L) {
            html.append("<section class=\"card empty\"><span class=\"pill\">Offline</span><h2>No Guild cache yet</h2>")
                    .append("<p>Open Guilds while online. FriendStar will keep a read-only account-scoped copy of guild content that was actually rendered on this device.</p></section>");
        } else {
            html.append(renderDirectory(directory, guilds, selected == null ? "" : safeKey(selected.optString("key", ""))));
            if (selected != null) html.append(renderGuild(selected));
            else html.append("<section class=\"card empty\"><h2>Select a cached Guild</h2><p>Only Guilds already opened or shown online can be displayed here.</p></section>");
        }

        return "<!doctype html><html lang=\"en\" data-theme=\"" + h(theme)
                + "\" data-account-theme=\"" + h(theme)
                + "\" data-theme-render-access=\"1\"><head><meta charset=\"utf-8\"><meta name=\"viewport\" content=\"width=device-width,initial-scale=1,viewport-fit=cover\"><title>Offline Guilds</title><link rel=\"stylesheet\" href=\"https://social-app.example/assets/css/core/friendstar.css\"><link rel=\"stylesheet\" href=\"https://social-app.example/assets/css/core/offline_theme_contrast.css\">" + styles() + "</head><body><main class=\"shell\">"
                + "<nav class=\"nav\"><b>FriendStar</b><span>Offline Guilds</span><a href=\"https://social-app.example/__friendstar_offline/home\">Offline Home</a><a href=\"https://social-app.example/__friendstar_offline/themes\">App Themes</a></nav>"
                + "<header class=\"head\"><div><span class=\"pill\">Account-scoped cache</span><h1>🛡 Guilds</h1><p>Read-only Guild directory, membership display, members, posts, comments and media already loaded online.</p></div><button id=\"liveGuild\" type=\"button\" disabled>Waiting for internet…</button></header>"
                + html
                + (capturedAt > 0L ? "<small class=\"captured\">Last local Guild sync: " + h(String.valueOf(capturedAt)) + "</small>" : "")
                + readOnlyNote()
                + "</main>" + reconnectScript() + "</body></html>";
    }

    private String renderDirectory(JSONArray directory, JSONArray fullGuilds, String selectedKey) {
        StringBuilder out = new StringBuilder();
        out.append("<section class=\"card\"><div class=\"section-head\"><div><span class=\"pill\">Cached directory</span><h2>Guilds already loaded</h2></div></div><div class=\"guild-grid\">");
        int count = 0;
        if (directory != null) {
            for (int i = 0; i < directory.length(); i++) {
                JSONObject row = directory.optJSONObject(i);
                if (row == null) continue;
                String key = safeKey(row.optString("key", ""));
                String name = safeText(row.optString("name", ""), 180);
                if (key.isEmpty() || name.isEmpty()) continue;
                appendGuildCard(out, key, name, safeText(row.optString("meta", ""), 180),
                        safeText(row.optString("summary", ""), 500), safeImageUrl(row.optString("icon_url", "")), key.equals(selectedKey));
                count++;
            }
        }
        if (count == 0 && fullGuilds != null) {
            for (int i = 0; i < fullGuilds.length(); i++) {
                JSONObject row = fullGuilds.optJSONObject(i);
                if (row == null) continue;
                String key = safeKey(row.optString("key", ""));
                String name = safeText(row.optString("name", ""), 180);
                if (key.isEmpty() || name.isEmpty()) continue;
                appendGuildCard(out, key, name, safeText(row.optString("meta", ""), 180),
                        safeText(row.optString("summary", ""), 500), safeImageUrl(row.optString("icon_url", "")), key.equals(selectedKey));
                count++;
            }
        }
        if (count == 0) out.append("<p class=\"muted empty-grid\">No Guild cards were cached from the last online view.</p>");
        out.append("</div></section>");
        return out.toString();
    }

    private static void appendGuildCard(StringBuilder out, String key, String name, String meta, String summary, String icon, boolean selected) {
        out.append("<a class=\"guild-card").append(selected ? " selected" : "")
                .append("\" href=\"").append(OFFLINE_GUILD_URL).append("?key=").append(Uri.encode(key)).append("\">")
                .append(icon.isEmpty() ? "<span class=\"guild-icon fallback\">🛡</span>" : "<img class=\"guild-icon\" src=\"" + h(icon) + "\" alt=\"\">")
                .append("<div><strong>").append(h(name)).append("</strong>");
        if (!meta.isEmpty()) out.append("<small>").append(h(meta)).append("</small>");
        if (!summary.isEmpty()) out.append("<p>").append(h(summary)).append("</p>");
        out.append("</div></a>");
    }

    private String renderGuild(JSONObject guild) {
        String name = safeText(guild.optString("name", "Guild"), 180);
        String meta = safeText(guild.optString("meta", ""), 180);
        String summary = safeText(guild.optString("summary", ""), 800);
        String icon = safeImageUrl(guild.optString("icon_url", ""));
        String membership = safeText(guild.optString("membership_label", ""), 220);
        long captured = Math.max(0L, guild.optLong("captured_at", 0L));
        StringBuilder out = new StringBuilder();
        out.append("<section class=\"card guild-detail\"><div class=\"hero\">")
                .append(icon.isEmpty() ? "<span class=\"hero-icon fallback\">🛡</span>" : "<img class=\"hero-icon\" src=\"" + h(icon) + "\" alt=\"\">")
                .append("<div><span class=\"pill\">Last synced Guild</span><h2>").append(h(name)).append("</h2>");
        if (!meta.isEmpty()) out.append("<small>").append(h(meta)).append("</small>");
        if (!summary.isEmpty()) out.append("<p>").append(h(summary)).append("</p>");
        if (!membership.isEmpty()) out.append("<div class=\"membership\">Last rendered membership controls: ").append(h(membership)).append("</div>");
        out.append("</div></div>");
        out.append(renderAbout(guild.optJSONArray("about")));
        out.append(renderMembers(guild.optJSONArray("members")));
        out.append(renderPosts(guild.optJSONArray("posts")));
        out.append(renderMedia(guild.optJSONArray("media")));
        if (captured > 0L) out.append("<small class=\"muted\">Guild content captured: ").append(h(String.valueOf(captured))).append("</small>");
        out.append("</section>");
        return out.toString();
    }

    private static String renderAbout(JSONArray about) {
        if (about == null || about.length() == 0) return "";
        StringBuilder out = new StringBuilder("<section class=\"sub\"><h3>About</h3><dl>");
        int count = 0;
        for (int i = 0; i < about.length() && count < 80; i++) {
            JSONObject row = about.optJSONObject(i);
            if (row == null) continue;
            String label = safeText(row.optString("label", ""), 120);
            String value = safeText(row.optString("value", ""), 800);
            if (label.isEmpty() && value.isEmpty()) continue;
            out.append("<div><dt>").append(h(label)).append("</dt><dd>").append(h(value)).append("</dd></div>");
            count++;
        }
        out.append("</dl></section>");
        return out.toString();
    }

    private static String renderMembers(JSONArray members) {
        if (members == null || members.length() == 0) return "";
        StringBuilder out = new StringBuilder("<section class=\"sub\"><h3>Members already loaded</h3><div class=\"members\">");
        int count = 0;
        for (int i = 0; i < members.length() && count < 250; i++) {
            JSONObject row = members.optJSONObject(i);
            if (row == null) continue;
            String name = safeText(row.optString("name", ""), 180);
            if (name.isEmpty()) continue;
            String role = safeText(row.optString("role", ""), 160);
            String avatar = safeImageUrl(row.optString("avatar_url", ""));
            String profile = safeProfileUrl(row.optString("profile_url", ""));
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

    private static String renderPosts(JSONArray posts) {
        if (posts == null || posts.length() == 0) return "";
        StringBuilder out = new StringBuilder("<section class=\"sub\"><h3>Posts already viewed</h3><div class=\"posts\">");
        int start = Math.max(0, posts.length() - 100);
        for (int i = start; i < posts.length(); i++) {
            JSONObject post = posts.optJSONObject(i);
            if (post == null) continue;
            String author = safeText(post.optString("author_name", "FriendStar member"), 180);
            String avatar = safeImageUrl(post.optString("avatar_url", ""));
            String time = safeText(post.optString("time_label", ""), 120);
            String text = safeMultiline(post.optString("text", ""), 2600);
            out.append("<article class=\"post\"><header>")
                    .append(avatar.isEmpty() ? "<span class=\"post-avatar fallback\">FS</span>" : "<img class=\"post-avatar\" src=\"" + h(avatar) + "\" alt=\"\">")
                    .append("<div><strong>").append(h(author)).append("</strong>");
            if (!time.isEmpty()) out.append("<small>").append(h(time)).append("</small>");
            out.append("</div></header>");
            if (!text.isEmpty()) out.append("<p class=\"post-text\">").append(h(text).replace("\n", "<br>")).append("</p>");
            out.append(renderMediaGrid(post.optJSONArray("media"), 12));
            JSONArray comments = post.optJSONArray("comments");
            if (comments != null && comments.length() > 0) {
                out.append("<div class=\"comments\">");
                for (int c = Math.max(0, comments.length() - 60); c < comments.length(); c++) {
                    JSONObject comment = comments.optJSONObject(c);
                    if (comment == null) continue;
                    String body = safeMultiline(comment.optString("text", ""), 1200);
                    if (body.isEmpty()) continue;
                    out.append("<div class=\"comment\"><strong>").append(h(safeText(comment.optString("author_name", "FriendStar member"), 180))).append("</strong><p>")
                            .append(h(body).replace("\n", "<br>")).append("</p></div>");
                }
                out.append("</div>");
            }
            out.append("</article>");
        }
        out.append("</div></section>");
        return out.toString();
    }

    private static String renderMedia(JSONArray media) {
        if (media == null || media.length() == 0) return "";
        return "<section class=\"sub\"><h3>Media already loaded</h3>" + renderMediaGrid(media, 160) + "</section>";
    }

    private static String renderMediaGrid(JSONArray media, int max) {
        if (media == null || media.length() == 0) return "";
        StringBuilder out = new StringBuilder("<div class=\"media-grid\">");
        int count = 0;
        for (int i = 0; i < media.length() && count < max; i++) {
            JSONObject item = media.optJSONObject(i);
            if (item == null) continue;
            String type = "video".equals(item.optString("type", "")) ? "video" : "image";
            String url = safeMediaUrl(item.optString("url", ""), type);
            if (url.isEmpty()) continue;
            if ("video".equals(type)) {
                String poster = safeMediaUrl(item.optString("poster_url", ""), "image");
                out.append("<video controls preload=\"metadata\"");
                if (!poster.isEmpty()) out.append(" poster=\"").append(h(poster)).append("\"");
                out.append("><source src=\"").append(h(url)).append("\"></video>");
            } else {
                out.append("<img src=\"").append(h(url)).append("\" alt=\"\" loading=\"lazy\">");
            }
            count++;
        }
        out.append("</div>");
        return out.toString();
    }

    // Only a snapshot captured for the currently signed-in account is used.
    private JSONObject cachedPayload() {
        if (store == null) return new JSONObject();
        try {
            String accountJson = store.authenticatedAccountJson();
            if (accountJson == null || accountJson.trim().isEmpty()) return new JSONObject();
            String userId = safeId(new JSONObject(accountJson).optString("user_id", ""));
            if (userId.isEmpty()) return new JSONObject();
            String snapshotJson = store.snapshotJson("guild");
            if (snapshotJson == null || snapshotJson.trim().isEmpty()) return new JSONObject();
            JSONObject envelope = new JSONObject(snapshotJson);
            JSONObject payload = new JSONObject(envelope.optString("payload", "{}"));
            if (!userId.equals(safeId(payload.optString("viewer_user_id", "")))) return new JSONObject();
            return sanitizePayload(payload, userId);
        } catch (Throwable ignored) {
            return new JSONObject();
        }
    }

    private static JSONObject sanitizePayload(JSONObject src, String viewerUserId) throws Exception {
        JSONObject out = new JSONObject();
        out.put("schema", 1);
        out.put("viewer_user_id", viewerUserId);
        out.put("captured_at", Math.max(0L, src.optLong("captured_at", 0L)));
        out.put("universe_label", safeText(src.optString("universe_label", ""), 240));
        out.put("last_guild_key", safeKey(src.optString("last_guild_key", "")));
        JSONArray directory = new JSONArray();
        JSONArray srcDirectory = src.optJSONArray("directory");
        if (srcDirectory != null) {
            for (int i = 0; i < srcDirectory.length() && directory.length() < 120; i++) {
                JSONObject item = sanitizeDirectory(srcDirectory.optJSONObject(i));
                if (item != null) directory.put(item);
            }
        }
        out.put("directory", directory);
        JSONArray guilds = new JSONArray();
        JSONArray srcGuilds = src.optJSONArray("guilds");
        if (srcGuilds != null) {
            for (int i = 0; i < srcGuilds.length() && guilds.length() < 24; i++) {
                JSONObject item = sanitizeGuild(srcGuilds.optJSONObject(i));
                if (item != null) guilds.put(item);
            }
        }
        out.put("guilds", guilds);
        return out;
    }

    private static JSONObject sanitizeDirectory(JSONObject src) throws Exception {
        if (src == null) return null;
        String key = safeKey(src.optString("key", ""));
        String name = safeText(src.optString("name", ""), 180);
        if (key.isEmpty() || name.isEmpty()) return null;
        JSONObject out = new JSONObject();
        out.put("key", key);
        out.put("name", name);
        out.put("meta", safeText(src.optString("meta", ""), 180));
        out.put("summary", safeText(src.optString("summary", ""), 500));
        out.put("url", safeGuildUrl(src.optString("url", "")));
        out.put("icon_url", safeImageUrl(src.optString("icon_url", "")));
        return out;
    }

    private static JSONObject sanitizeGuild(JSONObject src) throws Exception {
        if (src == null) return null;
        String key = safeKey(src.optString("key", ""));
        String name = safeText(src.optString("name", ""), 180);
        if (key.isEmpty() || name.isEmpty()) return null;
        JSONObject out = new JSONObject();
        out.put("key", key); out.put("name", name); out.put("url", safeGuildUrl(src.optString("url", "")));
        out.put("meta", safeText(src.optString("meta", ""), 180));
        out.put("summary", safeText(src.optString("summary", ""), 800));
        out.put("icon_url", safeImageUrl(src.optString("icon_url", "")));
        out.put("membership_label", safeText(src.optString("membership_label", ""), 220));
        out.put("captured_at", Math.max(0L, src.optLong("captured_at", 0L)));
        JSONArray members = new JSONArray();
        JSONArray srcMembers = src.optJSONArray("members");
        if (srcMembers != null) {
            for (int i = 0; i < srcMembers.length() && members.length() < 250; i++) {
                JSONObject member = srcMembers.optJSONObject(i);
                if (member == null) continue;
                String memberName = safeText(member.optString("name", ""), 180);
                if (memberName.isEmpty()) continue;
                JSONObject m = new JSONObject();
                m.put("user_id", safeId(member.optString("user_id", "")));
                m.put("name", memberName);
                m.put("role", safeText(member.optString("role", ""), 160));
                m.put("avatar_url", safeImageUrl(member.optString("avatar_url", "")));
                m.put("profile_url", safeProfileUrl(member.optString("profile_url", "")));
                members.put(m);
            }
        }
        out.put("members", members);
        JSONArray posts = new JSONArray();
        JSONArray srcPosts = src.optJSONArray("posts");
        if (srcPosts != null) {
            int start = Math.max(0, srcPosts.length() - 100);
            for (int i = start; i < srcPosts.length(); i++) {
                JSONObject post = sanitizePost(srcPosts.optJSONObject(i));
                if (post != null) posts.put(post);
            }
        }
        out.put("posts", posts);
        JSONArray about = new JSONArray();
        JSONArray srcAbout = src.optJSONArray("about");
        if (srcAbout != null) {
            for (int i = 0; i < srcAbout.length() && about.length() < 80; i++) {
                JSONObject row = srcAbout.optJSONObject(i);
                if (row == null) continue;
                String label = safeText(row.optString("label", ""), 120);
                String value = safeText(row.optString("value", ""), 800);
                if (label.isEmpty() && value.isEmpty()) continue;
                JSONObject a = new JSONObject(); a.put("label", label); a.put("value", value); about.put(a);
            }
        }
        out.put("about", about);
        out.put("media", sanitizeMediaArray(src.optJSONArray("media"), 160));
        return out;
    }

    private static JSONObject sanitizePost(JSONObject src) throws Exception {
        if (src == null) return null;
        String text = safeMultiline(src.optString("text", ""), 2600);
        JSONArray media = sanitizeMediaArray(src.optJSONArray("media"), 12);
        JSONArray comments = new JSONArray();
        JSONArray srcComments = src.optJSONArray("comments");
        if (srcComments != null) {
            int start = Math.max(0, srcComments.length() - 60);
            for (int i = start; i < srcComments.length(); i++) {
                JSONObject c = srcComments.optJSONObject(i);
                if (c == null) continue;
                String body = safeMultiline(c.optString("text", ""), 1200);
                if (body.isEmpty()) continue;
                JSONObject item = new JSONObject(); item.put("comment_id", safeText(c.optString("comment_id", ""), 220));
                item.put("author_name", safeText(c.optString("author_name", "FriendStar member"), 180));
                item.put("avatar_url", safeImageUrl(c.optString("avatar_url", ""))); item.put("text", body);
                comments.put(item);
            }
        }
        if (text.isEmpty() && media.length() == 0 && comments.length() == 0) return null;
        JSONObject out = new JSONObject();
        out.put("post_id", safeText(src.optString("post_id", ""), 220));
        out.put("author_id", safeId(src.optString("author_id", "")));
        out.put("author_name", safeText(src.optString("author_name", "FriendStar member"), 180));
        out.put("avatar_url", safeImageUrl(src.optString("avatar_url", "")));
        out.put("time_label", safeText(src.optString("time_label", ""), 120));
        out.put("text", text); out.put("media", media); out.put("comments", comments);
        return out;
    }

    private static JSONArray sanitizeMediaArray(JSONArray source, int max) throws Exception {
        JSONArray out = new JSONArray();
        if (source == null) return out;
        for (int i = 0; i < source.length() && out.length() < max; i++) {
            JSONObject row = source.optJSONObject(i);
            if (row == null) continue;
            String type = "video".equals(row.optString("type", "")) ? "video" : "image";
            String url = safeMediaUrl(row.optString("url", ""), type);
            if (url.isEmpty()) continue;
            JSONObject item = new JSONObject();
            item.put("type", type); item.put("url", url);
            item.put("poster_url", "video".equals(type) ? safeMediaUrl(row.optString("poster_url", ""), "image") : "");
            out.put(item);
        }
        return out;
    }

    private static JSONObject findGuild(JSONArray guilds, String selectedKey) {
        if (guilds == null || guilds.length() == 0) return null;
        if (!selectedKey.isEmpty()) {
            for (int i = 0; i < guilds.length(); i++) {
                JSONObject row = guilds.optJSONObject(i);
                if (row != null && selectedKey.equals(safeKey(row.optString("key", "")))) return row;
            }
            return null;
        }
        return guilds.optJSONObject(0);
    }

    private static String requestedGuildKey(String url) {
        if (url == null || url.trim().isEmpty()) return "";
        try { return safeKey(Uri.parse(url).getQueryParameter("key")); }
        catch (Throwable ignored) { return ""; }
    }

    private static String safeTheme(String raw) { String value = safeText(raw, 80).toLowerCase(); return value.matches("[a-z0-9_-]{1,80}") ? value : "dark"; }
    private static String safeKey(String raw) { String value = safeText(raw, 220); return value.matches("[A-Za-z0-9._:-]{1,220}") ? value : ""; }
    private static String safeId(String raw) { String value = safeText(raw, 180); return value.matches("[A-Za-z0-9._:-]{1,180}") ? value : ""; }

    private static String safeGuildUrl(String raw) {
        String value = raw == null ? "" : raw.trim(); if (value.isEmpty()) return "";
        try { Uri uri = Uri.parse(value); if (!trustedHttps(uri)) return ""; String path = uri.getPath() == null ? "" : uri.getPath().toLowerCase(); return path.endsWith("/guild.php") ? value : ""; }
        catch (Throwable ignored) { return ""; }
    }

    private static String safeProfileUrl(String raw) {
        String value = raw == null ? "" : raw.trim(); if (value.isEmpty()) return "";
        try { Uri uri = Uri.parse(value); if (!trustedHttps(uri)) return ""; String path = uri.getPath() == null ? "" : uri.getPath().toLowerCase();
            if (!path.endsWith("/profile.php")) return ""; String user = safeId(uri.getQueryParameter("user")); return user.isEmpty() ? "" : "https://social-app.example/profile.php?user=" + Uri.encode(user); }
        catch (Throwable ignored) { return ""; }
    }

    private static String safeImageUrl(String raw) { return safeMediaUrl(raw, "image", true); }
    private static String safeMediaUrl(String raw, String type) { return safeMediaUrl(raw, type, false); }
    private static String safeMediaUrl(String raw, String type, boolean allowVectors) {
        String value = raw == null ? "" : raw.trim(); if (value.isEmpty()) return "";
        try { Uri uri = Uri.parse(value); if (!trustedHttps(uri)) return ""; String path = uri.getPath() == null ? "" : uri.getPath().toLowerCase(); if (!path.startsWith("/uploads/")) return "";
            if ("video".equals(type)) { if (!(path.endsWith(".mp4") || path.endsWith(".webm") || path.endsWith(".m4v") || path.endsWith(".mov"))) return ""; }
            else { boolean ok = path.endsWith(".png") || path.endsWith(".apng") || path.endsWith(".webp") || path.endsWith(".gif") || path.endsWith(".jpg") || path.endsWith(".jpeg") || path.endsWith(".avif"); if (allowVectors) ok = ok || path.endsWith(".svg") || path.endsWith(".svga"); if (!ok) return ""; }
            return value; }
        catch (Throwable ignored) { return ""; }
    }
    private static boolean trustedHttps(Uri uri) { if (uri == null || !"https".equalsIgnoreCase(uri.getScheme())) return false; String host = uri.getHost(); return host != null && (host.equalsIgnoreCase("social-app.example") || host.toLowerCase().endsWith(".social-app.example")); }
    private static String safeMultiline(String raw, int max) { if (raw == null) return ""; String v=raw.replace('\u0000',' ').replace("\r\n","\n").replace('\r','\n').replaceAll("[\\t\\f ]+"," ").replaceAll("\\n{4,}","\n\n\n").trim(); return v.length()>max?v.substring(0,max):v; }
    private static String safeText(String raw, int max) { if (raw == null) return ""; String v=raw.replace('\u0000',' ').replaceAll("\\s+"," ").trim(); return v.length()>max?v.substring(0,max):v; }

    private static String h(String value) { return value == null ? "" : value.replace("&","&amp;").replace("<","&lt;").replace(">","&gt;").replace("\"","&quot;").replace("'","&#39;"); }
    private static String readOnlyNote() { return "<div class=\"readonly\"><strong>Offline read-only.</strong> Create/join/leave requests, applications, invitations, member/role changes, moderation, posts/comments/reactions, uploads, donations, gifts, purchases, rewards, balances and every other Guild mutation remain live-server actions and are never queued from this offline container.</div>"; }

    private static String styles() { return "<style>html,body{margin:0;min-height:100%;background:var(--fs-bg,#070b14);color:var(--fs-text,#f6f8ff);font-family:system-ui,-apple-system,Segoe UI,Roboto,sans-serif}*{box-sizing:border-box}.shell{width:min(1100px,100%);margin:auto;padding:18px}.nav{display:flex;gap:12px;align-items:center;flex-wrap:wrap;padding:12px 0}.nav span,.muted,.card p,.readonly{color:var(--fs-muted,#aab6ca);line-height:1.55}.nav a{margin-left:auto;color:var(--fs-accent,#69a5ff)}.nav a+a{margin-left:0}.head,.card{background:var(--fs-panel,#11182b);border:1px solid var(--fs-line,#2c3854);border-radius:22px;padding:20px;margin-top:14px}.head{display:flex;gap:18px;justify-content:space-between;align-items:flex-start}.head h1,.card h2{margin:.35rem 0}.head button{border:0;border-radius:12px;padding:12px 15px;background:var(--fs-accent,#3478f6);color:var(--fs-accent-contrast,#fff);font-weight:800}.head button:disabled{opacity:.55}.pill{display:inline-flex;padding:6px 10px;border-radius:999px;background:var(--fs-panel-2,#1b2740);border:1px solid var(--fs-line,#33496f);font-size:12px;font-weight:800}.guild-grid{display:grid;grid-template-columns:repeat(2,minmax(0,1fr));gap:12px;margin-top:14px}.guild-card{display:grid;grid-template-columns:64px minmax(0,1fr);gap:12px;padding:12px;border-radius:15px;text-decoration:none;color:inherit;background:var(--fs-panel-2,#18233b);border:1px solid var(--fs-line,#33496f)}.guild-card.selected{outline:2px solid var(--fs-accent,#3478f6)}.guild-card strong,.guild-card small{display:block}.guild-card small,.member small,.post small{color:var(--fs-muted,#8fa0bf);margin-top:3px}.guild-icon,.hero-icon{width:64px;height:64px;object-fit:contain;border-radius:16px;background:var(--fs-panel,#11182b);border:1px solid var(--fs-line,#33496f)}.fallback{display:grid;place-items:center}.hero{display:flex;gap:16px;align-items:flex-start}.hero-icon{width:88px;height:88px;font-size:36px}.membership,.readonly{margin-top:14px;padding:11px 12px;background:var(--fs-panel-2,#18233b);border:1px solid var(--fs-line,#33496f);border-radius:13px;color:var(--fs-muted,#aab6ca)}.sub{margin-top:22px}.sub h3{margin-bottom:10px}.sub dl{margin:0}.sub dl>div{display:flex;justify-content:space-between;gap:16px;padding:9px 0;border-top:1px solid var(--fs-line,#33496f)}.sub dd{margin:0;text-align:right}.members{display:grid;grid-template-columns:repeat(2,minmax(0,1fr));gap:9px}.member{display:flex;align-items:center;gap:10px;padding:10px;background:var(--fs-panel-2,#18233b);border-radius:13px}.member-avatar,.post-avatar{width:44px;height:44px;border-radius:50%;object-fit:cover;background:var(--fs-panel,#11182b)}.member div{min-width:0}.member a{display:block;font-size:12px;margin-top:3px;color:var(--fs-accent,#69a5ff)}.posts{display:grid;gap:13px}.post{overflow:hidden;border:1px solid var(--fs-line,#33496f);border-radius:15px;background:var(--fs-panel-2,#18233b)}.post header{display:flex;gap:10px;align-items:center;padding:12px}.post-text{padding:0 12px 12px;margin:0}.media-grid{display:grid;grid-template-columns:repeat(3,minmax(0,1fr));gap:4px}.media-grid img,.media-grid video{width:100%;aspect-ratio:1/1;object-fit:cover;background:#000;border-radius:8px}.comments{padding:10px 12px;border-top:1px solid var(--fs-line,#33496f)}.comment{padding:8px 10px;margin-top:7px;background:var(--fs-panel,#11182b);border-radius:12px}.comment p{margin:3px 0 0}.captured{display:block;color:var(--fs-muted,#8fa0bf);padding:12px 4px}.empty-grid{grid-column:1/-1}@media(max-width:700px){.head{display:block}.head button{width:100%;margin-top:12px}.nav a{margin-left:0}.guild-grid,.members{grid-template-columns:1fr}.hero-icon{width:72px;height:72px}.media-grid{grid-template-columns:repeat(2,minmax(0,1fr))}}</style>"; }
    private static String reconnectScript() { return "<script>(function(){var b=document.getElementById('liveGuild');function on(){if(!b)return;b.disabled=false;b.textContent='Refresh live Guilds';b.onclick=function(){location.replace('https://social-app.example/guild.php');};}window.addEventListener('friendstar:connectivity-changed',function(e){if(e.detail&&e.detail.online)on();});try{if(window.FriendStarAndroidOffline&&window.FriendStarAndroidOffline.isOnline())on();}catch(e){}})();</script>"; }

    private String readAssetText(String path) {
        if (path == null || path.trim().isEmpty()) return "";
        InputStream input = null; BufferedReader reader = null;
        try { input = context.getAssets().open(path); reader = new BufferedReader(new InputStreamReader(input, "UTF-8")); StringBuilder out = new StringBuilder(); String line; while ((line = reader.readLine()) != null) out.append(line).append('\n'); return out.toString(); }
        catch (Throwable ignored) { return ""; }
        finally { try { if (reader != null) reader.close(); } catch (Throwable ignored) {} try { if (input != null) input.close(); } catch (Throwable ignored) {} }
    }
}

package world.friendstar.app;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;

import java.util.Iterator;
import java.util.LinkedHashSet;

import org.json.JSONArray;
import org.json.JSONObject;

public final class FriendStarOfflineStore extends SQLiteOpenHelper {
    private static final String DB_NAME = "friendstar_offline.db";
    private static final int DB_VERSION = 3;
    private static final int MAX_SNAPSHOT_CHARS = 8 * 1024 * 1024;
    private static final int MAX_PAGE_SNAPSHOT_CHARS = 12 * 1024 * 1024;
    private static final int MAX_TITLE_CHARS = 300;

    public FriendStarOfflineStore(Context context) {
        super(context.getApplicationContext(), DB_NAME, null, DB_VERSION);
        try {
            setWriteAheadLoggingEnabled(true);
        } catch (Throwable ignored) {
        }
    }

    @Override
    public void onConfigure(SQLiteDatabase db) {
        super.onConfigure(db);
        try {
            db.setForeignKeyConstraintsEnabled(true);
        } catch (Throwable ignored) {
        }
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE offline_snapshots (" +
                "snapshot_key TEXT PRIMARY KEY NOT NULL," +
                "route_key TEXT NOT NULL," +
                "url TEXT NOT NULL," +
                "content_type TEXT NOT NULL DEFAULT 'application/json'," +
                "payload TEXT NOT NULL DEFAULT ''," +
                "etag TEXT NOT NULL DEFAULT ''," +
                "last_modified TEXT NOT NULL DEFAULT ''," +
                "server_version TEXT NOT NULL DEFAULT ''," +
                "updated_at INTEGER NOT NULL," +
                "last_accessed INTEGER NOT NULL," +
                "expires_at INTEGER NOT NULL DEFAULT 0)");
        db.execSQL("CREATE INDEX idx_offline_snapshots_route_updated ON offline_snapshots(route_key,updated_at DESC)");

        db.execSQL("CREATE TABLE offline_history (" +
                "url TEXT PRIMARY KEY NOT NULL," +
                "route_key TEXT NOT NULL DEFAULT 'unknown'," +
                "title TEXT NOT NULL DEFAULT ''," +
                "first_seen INTEGER NOT NULL," +
                "last_seen INTEGER NOT NULL," +
                "visit_count INTEGER NOT NULL DEFAULT 1)");
        db.execSQL("CREATE INDEX idx_offline_history_route_seen ON offline_history(route_key,last_seen DESC)");

        createBrowsingHistoryTables(db);
        createPageSnapshotTables(db);

        db.execSQL("CREATE TABLE offline_sync_state (" +
                "route_key TEXT PRIMARY KEY NOT NULL," +
                "last_server_sync INTEGER NOT NULL DEFAULT 0," +
                "last_local_write INTEGER NOT NULL DEFAULT 0," +
                "sync_token TEXT NOT NULL DEFAULT ''," +
                "dirty INTEGER NOT NULL DEFAULT 0," +
                "last_error TEXT NOT NULL DEFAULT '')");

        db.execSQL("CREATE TABLE offline_outbox (" +
                "id INTEGER PRIMARY KEY AUTOINCREMENT," +
                "route_key TEXT NOT NULL," +
                "action TEXT NOT NULL," +
                "payload TEXT NOT NULL DEFAULT ''," +
                "dedupe_key TEXT NOT NULL DEFAULT ''," +
                "state TEXT NOT NULL DEFAULT 'pending'," +
                "created_at INTEGER NOT NULL," +
                "updated_at INTEGER NOT NULL," +
                "attempts INTEGER NOT NULL DEFAULT 0," +
                "next_retry_at INTEGER NOT NULL DEFAULT 0)");
        db.execSQL("CREATE INDEX idx_offline_outbox_state_created ON offline_outbox(state,created_at)");

        db.execSQL("CREATE TABLE offline_asset_index (" +
                "asset_key TEXT PRIMARY KEY NOT NULL," +
                "url TEXT NOT NULL DEFAULT ''," +
                "local_path TEXT NOT NULL DEFAULT ''," +
                "mime TEXT NOT NULL DEFAULT ''," +
                "size_bytes INTEGER NOT NULL DEFAULT 0," +
                "sha256 TEXT NOT NULL DEFAULT ''," +
                "complete INTEGER NOT NULL DEFAULT 0," +
                "pinned INTEGER NOT NULL DEFAULT 0," +
                "downloaded_at INTEGER NOT NULL DEFAULT 0," +
                "last_accessed INTEGER NOT NULL DEFAULT 0)");
        db.execSQL("CREATE INDEX idx_offline_asset_accessed ON offline_asset_index(last_accessed)");

        db.execSQL("CREATE TABLE offline_meta (" +
                "key TEXT PRIMARY KEY NOT NULL," +
                "value TEXT NOT NULL DEFAULT ''," +
                "updated_at INTEGER NOT NULL)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        if (oldVersion < 2) {
            createBrowsingHistoryTables(db);
        }
        if (oldVersion < 3) {
            createPageSnapshotTables(db);
        }
    }

    private static void createPageSnapshotTables(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE IF NOT EXISTS offline_page_snapshots (" +
                "account_id TEXT NOT NULL," +
                "route_key TEXT NOT NULL," +
                "url TEXT NOT NULL," +
                "title TEXT NOT NULL DEFAULT ''," +
                "html TEXT NOT NULL DEFAULT ''," +
                "scroll_y INTEGER NOT NULL DEFAULT 0," +
                "captured_at INTEGER NOT NULL," +
                "last_accessed INTEGER NOT NULL," +
                "PRIMARY KEY(account_id,url))");
        db.execSQL("CREATE INDEX IF NOT EXISTS idx_offline_page_account_route ON offline_page_snapshots(account_id,route_key,captured_at DESC)");
    }

    private static void createBrowsingHistoryTables(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE IF NOT EXISTS offline_browsing_history (" +
                "account_id TEXT NOT NULL," +
                "url TEXT NOT NULL," +
                "route_key TEXT NOT NULL DEFAULT 'unknown'," +
                "title TEXT NOT NULL DEFAULT ''," +
                "first_seen INTEGER NOT NULL," +
                "last_seen INTEGER NOT NULL," +
                "visit_count INTEGER NOT NULL DEFAULT 1," +
                "PRIMARY KEY(account_id,url))");
        db.execSQL("CREATE INDEX IF NOT EXISTS idx_offline_browsing_account_seen ON offline_browsing_history(account_id,last_seen DESC)");

        db.execSQL("CREATE TABLE IF NOT EXISTS offline_media_vault (" +
                "account_id TEXT NOT NULL," +
                "url TEXT NOT NULL," +
                "media_type TEXT NOT NULL DEFAULT 'media'," +
                "route_key TEXT NOT NULL DEFAULT 'unknown'," +
                "page_url TEXT NOT NULL DEFAULT ''," +
                "title TEXT NOT NULL DEFAULT ''," +
                "first_seen INTEGER NOT NULL," +
                "last_seen INTEGER NOT NULL," +
                "access_count INTEGER NOT NULL DEFAULT 1," +
                "PRIMARY KEY(account_id,url))");
        db.execSQL("CREATE INDEX IF NOT EXISTS idx_offline_media_account_seen ON offline_media_vault(account_id,last_seen DESC)");
        db.execSQL("CREATE INDEX IF NOT EXISTS idx_offline_media_url ON offline_media_vault(url)");
    }

    public void recordVisit(String routeKey, String url, String title) {
        if (url == null || url.trim().isEmpty()) return;
        String route = FriendStarOfflineRouteRegistry.normalizeRouteKey(routeKey);
        String cleanTitle = safeText(title, MAX_TITLE_CHARS);
        long now = System.currentTimeMillis();
        SQLiteDatabase db = getWritableDatabase();
        db.beginTransaction();
        try {
            long first = now;
            int count = 0;
            Cursor c = db.rawQuery("SELECT first_seen,visit_count FROM offline_history WHERE url=?", new String[]{url});
            try {
                if (c.moveToFirst()) {
                    first = c.getLong(0);
                    count = c.getInt(1);
                }
            } finally {
                c.close();
            }
            ContentValues values = new ContentValues();
            values.put("url", url);
            values.put("route_key", route);
            values.put("title", cleanTitle);
            values.put("first_seen", first);
            values.put("last_seen", now);
            values.put("visit_count", count + 1);
            db.insertWithOnConflict("offline_history", null, values, SQLiteDatabase.CONFLICT_REPLACE);
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    public boolean putSnapshot(String routeKey, String url, String contentType, String payload, long expiresAt,
                               String serverVersion, String etag, String lastModified) {
        String route = FriendStarOfflineRouteRegistry.normalizeRouteKey(routeKey);
        if (FriendStarOfflineRouteRegistry.UNKNOWN.equals(route) || url == null || url.trim().isEmpty()) return false;
        String body = payload == null ? "" : payload;
        if (body.length() > MAX_SNAPSHOT_CHARS) return false;
        long now = System.currentTimeMillis();
        ContentValues values = new ContentValues();
        values.put("snapshot_key", snapshotKey(route, url));
        values.put("route_key", route);
        values.put("url", url);
        values.put("content_type", safeText(contentType, 160));
        values.put("payload", body);
        values.put("etag", safeText(etag, 512));
        values.put("last_modified", safeText(lastModified, 512));
        values.put("server_version", safeText(serverVersion, 160));
        values.put("updated_at", now);
        values.put("last_accessed", now);
        values.put("expires_at", Math.max(0L, expiresAt));
        getWritableDatabase().insertWithOnConflict("offline_snapshots", null, values, SQLiteDatabase.CONFLICT_REPLACE);
        markLocalWrite(route, now);
        return true;
    }

    public String snapshotJson(String routeKey) {
        String route = FriendStarOfflineRouteRegistry.normalizeRouteKey(routeKey);
        if (FriendStarOfflineRouteRegistry.UNKNOWN.equals(route)) return "";
        SQLiteDatabase db = getWritableDatabase();
        Cursor c = db.query("offline_snapshots", null, "route_key=?",
                new String[]{route}, null, null, "updated_at DESC", "1");
        return snapshotCursorJson(db, c);
    }

    public String snapshotJsonForUrl(String routeKey, String url) {
        String route = FriendStarOfflineRouteRegistry.normalizeRouteKey(routeKey);
        if (FriendStarOfflineRouteRegistry.UNKNOWN.equals(route) || url == null || url.trim().isEmpty()) return "";
        SQLiteDatabase db = getWritableDatabase();
        Cursor c = db.query("offline_snapshots", null, "snapshot_key=?",
                new String[]{snapshotKey(route, url)}, null, null, null, "1");
        return snapshotCursorJson(db, c);
    }

    private String snapshotCursorJson(SQLiteDatabase db, Cursor c) {
        try {
            if (!c.moveToFirst()) return "";
            long now = System.currentTimeMillis();
            String key = stringColumn(c, "snapshot_key");
            ContentValues touch = new ContentValues();
            touch.put("last_accessed", now);
            db.update("offline_snapshots", touch, "snapshot_key=?", new String[]{key});

            JSONObject out = new JSONObject();
            out.put("snapshot_key", key);
            out.put("route_key", stringColumn(c, "route_key"));
            out.put("url", stringColumn(c, "url"));
            out.put("content_type", stringColumn(c, "content_type"));
            out.put("payload", stringColumn(c, "payload"));
            out.put("etag", stringColumn(c, "etag"));
            out.put("last_modified", stringColumn(c, "last_modified"));
            out.put("server_version", stringColumn(c, "server_version"));
            out.put("updated_at", longColumn(c, "updated_at"));
            out.put("expires_at", longColumn(c, "expires_at"));
            out.put("expired", longColumn(c, "expires_at") > 0 && longColumn(c, "expires_at") < now);
            return out.toString();
        } catch (Throwable ignored) {
            return "";
        } finally {
            c.close();
        }
    }

    public String recentHistoryJson(int requestedLimit) {
        int limit = Math.max(1, Math.min(100, requestedLimit));
        JSONArray rows = new JSONArray();
        Cursor c = getReadableDatabase().query("offline_history", null, null, null, null, null,
                "last_seen DESC", String.valueOf(limit));
        try {
            while (c.moveToNext()) {
                JSONObject row = new JSONObject();
                row.put("url", stringColumn(c, "url"));
                row.put("route_key", stringColumn(c, "route_key"));
                row.put("title", stringColumn(c, "title"));
                row.put("first_seen", longColumn(c, "first_seen"));
                row.put("last_seen", longColumn(c, "last_seen"));
                row.put("visit_count", longColumn(c, "visit_count"));
                rows.put(row);
            }
        } catch (Throwable ignored) {
        } finally {
            c.close();
        }
        return rows.toString();
    }

    public boolean saveFullPageSnapshot(String accountId, String routeKey, String url,
                                        String title, String html, long scrollY) {
        String account = safeMetaId(accountId);
        String route = FriendStarOfflineRouteRegistry.normalizeRouteKey(routeKey);
        String page = safeTrustedPageUrl(url);
        String body = html == null ? "" : html;
        if (account.isEmpty() || FriendStarOfflineRouteRegistry.UNKNOWN.equals(route) || page.isEmpty()
                || body.length() < 32 || body.length() > MAX_PAGE_SNAPSHOT_CHARS) {
            return false;
        }
        String prefix = body.length() > 1024 ? body.substring(0, 1024).toLowerCase() : body.toLowerCase();
        if (!prefix.contains("<html") && !body.toLowerCase().contains("<html")) return false;
        long now = System.currentTimeMillis();
        ContentValues values = new ContentValues();
        values.put("account_id", account);
        values.put("route_key", route);
        values.put("url", page);
        values.put("title", safeText(title, MAX_TITLE_CHARS));
        values.put("html", body);
        values.put("scroll_y", Math.max(0L, scrollY));
        values.put("captured_at", now);
        values.put("last_accessed", now);
        getWritableDatabase().insertWithOnConflict("offline_page_snapshots", null,
                values, SQLiteDatabase.CONFLICT_REPLACE);
        markLocalWrite(route, now);
        return true;
    }

    public String fullPageSnapshotHtml(String accountId, String routeKey, String url) {
        String account = safeMetaId(accountId);
        String route = FriendStarOfflineRouteRegistry.normalizeRouteKey(routeKey);
        String page = safeTrustedPageUrl(url);
        if (account.isEmpty() || FriendStarOfflineRouteRegistry.UNKNOWN.equals(route) || page.isEmpty()) return "";
        SQLiteDatabase db = getWritableDatabase();
        Cursor c = db.query("offline_page_snapshots", new String[]{"html"},
                "account_id=? AND route_key=? AND url=?",
                new String[]{account, route, page}, null, null, null, "1");
        try {
            if (!c.moveToFirst()) return "";
            String html = c.isNull(0) ? "" : c.getString(0);
            ContentValues touch = new ContentValues();
            touch.put("last_accessed", System.currentTimeMillis());
            db.update("offline_page_snapshots", touch, "account_id=? AND url=?",
                    new String[]{account, page});
            return html == null ? "" : html;
        } catch (Throwable ignored) {
            return "";
        } finally {
            c.close();
        }
    }

    public boolean hasFullPageSnapshot(String accountId, String routeKey, String url) {
        String account = safeMetaId(accountId);
        String route = FriendStarOfflineRouteRegistry.normalizeRouteKey(routeKey);
        String page = safeTrustedPageUrl(url);
        if (account.isEmpty() || FriendStarOfflineRouteRegistry.UNKNOWN.equals(route) || page.isEmpty()) return false;
        Cursor c = getReadableDatabase().rawQuery(
                "SELECT 1 FROM offline_page_snapshots WHERE account_id=? AND route_key=? AND url=? LIMIT 1",
                new String[]{account, route, page});
        try {
            return c.moveToFirst();
        } finally {
            c.close();
        }
    }

    public String latestFullPageUrl(String accountId, String routeKey) {
        String account = safeMetaId(accountId);
        String route = FriendStarOfflineRouteRegistry.normalizeRouteKey(routeKey);
        if (account.isEmpty() || FriendStarOfflineRouteRegistry.UNKNOWN.equals(route)) return "";
        Cursor c = getReadableDatabase().query("offline_page_snapshots", new String[]{"url"},
                "account_id=? AND route_key=?", new String[]{account, route}, null, null,
                "captured_at DESC", "1");
        try {
            return c.moveToFirst() && !c.isNull(0) ? c.getString(0) : "";
        } catch (Throwable ignored) {
            return "";
        } finally {
            c.close();
        }
    }

    public String fullPageSnapshotStatusJson(String accountId) {
        String account = safeMetaId(accountId);
        JSONObject out = new JSONObject();
        if (account.isEmpty()) return out.toString();
        try {
            Cursor c = getReadableDatabase().rawQuery(
                    "SELECT route_key,COUNT(*),MAX(captured_at) FROM offline_page_snapshots"
                            + " WHERE account_id=? GROUP BY route_key ORDER BY route_key",
                    new String[]{account});
            JSONArray routes = new JSONArray();
            try {
                while (c.moveToNext()) {
                    JSONObject row = new JSONObject();
                    row.put("route", c.getString(0));
                    row.put("count", c.getLong(1));
                    row.put("captured_at", c.getLong(2));
                    routes.put(row);
                }
            } finally {
                c.close();
            }
            out.put("account_id", account);
            out.put("routes", routes);
        } catch (Throwable ignored) { }
        return out.toString();
    }

    public void recordBrowsingVisit(String accountId, String routeKey, String url,
                                    String title) {
        String account = safeMetaId(accountId);
        if (account.isEmpty() || url == null || url.trim().isEmpty()) return;
        String route = FriendStarOfflineRouteRegistry.normalizeRouteKey(routeKey);
        String safeUrl = safeTrustedUrl(url);
        if (safeUrl.isEmpty()) return;
        // Internal offline pages are never recorded as browsing history.
        if (safeUrl.contains("/__friendstar_offline/")) return;
        long now = System.currentTimeMillis();
        SQLiteDatabase db = getWritableDatabase();
        db.beginTransaction();
        try {
            long first = now;
            int count = 0;
            Cursor c = db.rawQuery(
                    "SELECT first_seen,visit_count FROM offline_browsing_history"
                            + " WHERE account_id=? AND url=?",
                    new String[]{account, safeUrl});
            try {
                if (c.moveToFirst()) {
                    first = c.getLong(0);
                    count = c.getInt(1);
                }
            } finally {
                c.close();
            }

            ContentValues values = new ContentValues();
            values.put("account_id", account);
            values.put("url", safeUrl);
            values.put("route_key", route);
            values.put("title", safeText(title, MAX_TITLE_CHARS));
            values.put("first_seen", first);
            values.put("last_seen", now);
            values.put("visit_count", count + 1);
            db.insertWithOnConflict("offline_browsing_history", null,
                    values, SQLiteDatabase.CONFLICT_REPLACE);
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    public boolean recordMediaVaultItem(String accountId, String mediaUrl, String mediaType,
                                        String routeKey, String pageUrl, String title) {
        String account = safeMetaId(accountId);
        String url = safeTrustedMediaUrl(mediaUrl);
        if (account.isEmpty() || url.isEmpty()) return false;
        String page = safeTrustedUrl(pageUrl);
        if (page.isEmpty()) return false;
        if (page.contains("/__friendstar_offline/")) return false;
        String type = safeText(mediaType, 40).toLowerCase();
        if (!type.matches("[a-z0-9_-]{1,40}")) type = "media";
        String route = FriendStarOfflineRouteRegistry.normalizeRouteKey(routeKey);
        long now = System.currentTimeMillis();
        SQLiteDatabase db = getWritableDatabase();
        db.beginTransaction();
        try {
            long first = now;
            int count = 0;
            Cursor c = db.rawQuery(
                    "SELECT first_seen,access_count FROM offline_media_vault WHERE account_id=? AND url=?",
                    new String[]{account, url});
            try {
                if (c.moveToFirst()) {
                    first = c.getLong(0);
                    count = c.getInt(1);
                }
            } finally {
                c.close();
            }
            ContentValues values = new ContentValues();
            values.put("account_id", account);
            values.put("url", url);
            values.put("media_type", type);
            values.put("route_key", route);
            values.put("page_url", page);
            values.put("title", safeText(title, MAX_TITLE_CHARS));
            values.put("first_seen", first);
            values.put("last_seen", now);
            values.put("access_count", count + 1);
            db.insertWithOnConflict("offline_media_vault", null,
                    values, SQLiteDatabase.CONFLICT_REPLACE);
            db.setTransactionSuccessful();
            return true;
        } catch (Throwable ignored) {
            return false;
        } finally {
            db.endTransaction();
        }
    }

    public boolean hasMediaVaultItem(String accountId, String mediaUrl) {
        String account = safeMetaId(accountId);
        String url = safeTrustedMediaUrl(mediaUrl);
        if (account.isEmpty() || url.isEmpty()) return false;
        Cursor c = getReadableDatabase().rawQuery(
                "SELECT 1 FROM offline_media_vault WHERE account_id=? AND url=? LIMIT 1",
                new String[]{account, url});
        try {
            return c.moveToFirst();
        } finally {
            c.close();
        }
    }

    public String browsingHistoryJson(String accountId, int requestedLimit) {
        String account = safeMetaId(accountId);
        if (account.isEmpty()) return "[]";
        int limit = Math.max(1, Math.min(500, requestedLimit));
        JSONArray rows = new JSONArray();
        Cursor c = getReadableDatabase().query("offline_browsing_history", null,
                "account_id=?", new String[]{account}, null, null, "last_seen DESC",
                String.valueOf(limit));
        try {
            while (c.moveToNext()) {
                JSONObject row = new JSONObject();
                row.put("url", stringColumn(c, "url"));
                row.put("route_key", stringColumn(c, "route_key"));
                row.put("title", stringColumn(c, "title"));
                row.put("first_seen", longColumn(c, "first_seen"));
                row.put("last_seen", longColumn(c, "last_seen"));
                row.put("visit_count", longColumn(c, "visit_count"));
                rows.put(row);
            }
        } catch (Throwable ignored) {
        } finally {
            c.close();
        }
        return rows.toString();
    }

    public String mediaVaultJson(String accountId, int requestedLimit) {
        String account = safeMetaId(accountId);
        if (account.isEmpty()) return "[]";
        int limit = Math.max(1, Math.min(1000, requestedLimit));
        JSONArray rows = new JSONArray();
        Cursor c = getReadableDatabase().query("offline_media_vault", null,
                "account_id=?", new String[]{account}, null, null, "last_seen DESC",
                String.valueOf(limit));
        try {
            while (c.moveToNext()) {
                JSONObject row = new JSONObject();
                row.put("url", stringColumn(c, "url"));
                row.put("media_type", stringColumn(c, "media_type"));
                row.put("route_key", stringColumn(c, "route_key"));
                row.put("page_url", stringColumn(c, "page_url"));
                row.put("title", stringColumn(c, "title"));
                row.put("first_seen", longColumn(c, "first_seen"));
                row.put("last_seen", longColumn(c, "last_seen"));
                row.put("access_count", longColumn(c, "access_count"));
                rows.put(row);
            }
        } catch (Throwable ignored) {
        } finally {
            c.close();
        }
        return rows.toString();
    }

    private static String safeTrustedPageUrl(String raw) {
        String url = safeTrustedUrl(raw);
        if (url.isEmpty()) return "";
        try {
            Uri uri = Uri.parse(url);
            return uri.buildUpon().fragment(null).build().toString();
        } catch (Throwable ignored) {
            return "";
        }
    }

    // Only HTTPS URLs on the app's own domain (or its subdomains) are accepted.
    private static String safeTrustedUrl(String raw) {
        if (raw == null) return "";
        try {
            Uri uri = Uri.parse(raw.trim());
            String host = uri.getHost() == null ? "" : uri.getHost().toLowerCase();
            if (!"https".equalsIgnoreCase(uri.getScheme())) return "";
            if (host.equals("social-app.example") || host.endsWith(".social-app.example")) {
                return uri.toString();
            }
            return "";
        } catch (Throwable ignored) {
            return "";
        }
    }

    private static String safeTrustedMediaUrl(String raw) {
        String url = safeTrustedUrl(raw);
        if (url.isEmpty()) return "";
        try {
            Uri uri = Uri.parse(url);
            String path = uri.getPath() == null ? "" : uri.getPath().toLowerCase();
            if (!path.startsWith("/uploads/")) return "";
            if (path.contains("/live/") || path.contains("/calls/")
                    || path.contains("/screenshare/")) return "";
            if (!path.matches(".*\\.(png|apng|webp|gif|jpg|jpeg|avif|mp4|m4v|webm|mov|ogv|ogg|mp3|m4a|wav)$")) {
                return "";
            }
            return uri.toString();
        } catch (Throwable ignored) {
            return "";
        }
    }

    public void markServerSync(String routeKey, String syncToken) {
        String route = FriendStarOfflineRouteRegistry.normalizeRouteKey(routeKey);
        if (FriendStarOfflineRouteRegistry.UNKNOWN.equals(route)) return;
        long now = System.currentTimeMillis();
        ContentValues values = new ContentValues();
        values.put("route_key", route);
        values.put("last_server_sync", now);
        values.put("last_local_write", now);
        values.put("sync_token", safeText(syncToken, 2048));
        values.put("dirty", 0);
        values.put("last_error", "");
        getWritableDatabase().insertWithOnConflict("offline_sync_state", null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }

    public void saveRegistrationDraft(String email) {
        String clean = safeRegistrationEmail(email);
        JSONObject draft = new JSONObject();
        try {
            draft.put("email", clean);
            draft.put("updated_at", System.currentTimeMillis());
            putMeta("offline_registration_draft", draft.toString());
        } catch (Throwable ignored) { }
    }

    public String registrationDraftJson() {
        String raw = getMeta("offline_registration_draft");
        if (raw == null || raw.trim().isEmpty()) return "{}";
        try {
            JSONObject draft = new JSONObject(raw);
            JSONObject safe = new JSONObject();
            safe.put("email", safeRegistrationEmail(draft.optString("email", "")));
            safe.put("updated_at", Math.max(0L, draft.optLong("updated_at", 0L)));
            return safe.toString();
        } catch (Throwable ignored) {
            return "{}";
        }
    }

    public void clearRegistrationDraft() {
        try {
            getWritableDatabase().delete("offline_meta", "key=?",
                    new String[]{"offline_registration_draft"});
        } catch (Throwable ignored) { }
    }

    public void saveMessageDraft(String viewerUserId, String peerUserId, String text) {
        String viewer = safeMetaId(viewerUserId);
        String peer = safeMetaId(peerUserId);
        if (viewer.isEmpty() || peer.isEmpty()) return;
        String key = "offline_message_draft_" + viewer + "_" + peer;
        String clean = safeMessageDraft(text);
        if (clean.isEmpty()) {
            try {
                getWritableDatabase().delete("offline_meta", "key=?", new String[]{key});
            } catch (Throwable ignored) { }
            return;
        }
        try {
            JSONObject draft = new JSONObject();
            draft.put("viewer_user_id", viewer);
            draft.put("peer_user_id", peer);
            draft.put("text", clean);
            draft.put("updated_at", System.currentTimeMillis());
            putMeta(key, draft.toString());
        } catch (Throwable ignored) { }
    }

    public String messageDraftJson(String viewerUserId, String peerUserId) {
        String viewer = safeMetaId(viewerUserId);
        String peer = safeMetaId(peerUserId);
        if (viewer.isEmpty() || peer.isEmpty()) return "{}";
        String raw = getMeta("offline_message_draft_" + viewer + "_" + peer);
        if (raw == null || raw.trim().isEmpty()) return "{}";
        try {
            JSONObject input = new JSONObject(raw);
            if (!viewer.equals(safeMetaId(input.optString("viewer_user_id", ""))) ||
                    !peer.equals(safeMetaId(input.optString("peer_user_id", "")))) {
                return "{}";
            }
            JSONObject out = new JSONObject();
            out.put("viewer_user_id", viewer);
            out.put("peer_user_id", peer);
            out.put("text", safeMessageDraft(input.optString("text", "")));
            out.put("updated_at", Math.max(0L, input.optLong("updated_at", 0L)));
            return out.toString();
        } catch (Throwable ignored) {
            return "{}";
        }
    }

    public void clearMessageDraft(String viewerUserId, String peerUserId) {
        String viewer = safeMetaId(viewerUserId);
        String peer = safeMetaId(peerUserId);
        if (viewer.isEmpty() || peer.isEmpty()) return;
        try {
            getWritableDatabase().delete("offline_meta", "key=?",
                    new String[]{"offline_message_draft_" + viewer + "_" + peer});
        } catch (Throwable ignored) { }
    }

    public void saveAuthenticatedAccount(String userId, String displayName, String theme,
                                         String language, String lastUrl) {
        String id = safeText(userId, 160);
        if (id.isEmpty()) return;
        JSONObject account = new JSONObject();
        try {
            account.put("user_id", id);
            account.put("display_name", safeText(displayName, 300));
            account.put("theme", safeText(theme, 80));
            account.put("language", safeText(language, 40));
            account.put("last_url", safeText(lastUrl, 2048));
            account.put("verified_at", System.currentTimeMillis());
            putMeta("last_authenticated_account", account.toString());
        } catch (Throwable ignored) { }
    }

    public String authenticatedAccountJson() {
        String raw = getMeta("last_authenticated_account");
        if (raw == null || raw.trim().isEmpty()) return "";
        try {
            JSONObject account = new JSONObject(raw);
            if (safeText(account.optString("user_id", ""), 160).isEmpty()) return "";
            return account.toString();
        } catch (Throwable ignored) {
            return "";
        }
    }

    public boolean hasAuthenticatedAccount() {
        return !authenticatedAccountJson().isEmpty();
    }

    public String offlineAccountId() {
        return currentAuthenticatedAccountId();
    }

    public void clearAuthenticatedAccount() {
        try {
            getWritableDatabase().delete("offline_meta", "key=?",
                    new String[]{"last_authenticated_account"});
        } catch (Throwable ignored) { }
    }

    public void saveAppTheme(String theme) {
        String value = safeTheme(theme, "dark");
        if (!isThemeAvailableOffline(value)) return;
        String scope = themeAccountScope();
        if (scope.isEmpty()) return;
        putMeta("offline_app_theme_" + scope, value);
        try {
            String raw = authenticatedAccountJson();
            if (!raw.isEmpty()) {
                JSONObject account = new JSONObject(raw);
                account.put("theme", value);
                putMeta("last_authenticated_account", account.toString());
            }
        } catch (Throwable ignored) { }
    }

    public String appTheme() {
        String scope = themeAccountScope();
        if (!scope.isEmpty()) {
            String saved = getMeta("offline_app_theme_" + scope);
            if (!saved.isEmpty() && isThemeAvailableOffline(saved)) {
                return safeTheme(saved, "dark");
            }
        }
        try {
            String raw = authenticatedAccountJson();
            if (!raw.isEmpty()) {
                String accountTheme = safeTheme(new JSONObject(raw).optString("theme", "dark"), "dark");
                if (isKnownAppTheme(accountTheme)) return accountTheme;
            }
        } catch (Throwable ignored) { }
        return "dark";
    }

    public void markAppThemePendingSync(String theme) {
        String value = safeTheme(theme, "");
        String scope = themeAccountScope();
        if (!scope.isEmpty() && !value.isEmpty() && isThemeAvailableOffline(value)) {
            putMeta("offline_app_theme_pending_" + scope, value);
        }
    }

    public String pendingAppTheme() {
        String scope = themeAccountScope();
        if (scope.isEmpty()) return "";
        String value = safeTheme(getMeta("offline_app_theme_pending_" + scope), "");
        return isThemeAvailableOffline(value) ? value : "";
    }

    public void clearPendingAppTheme(String expectedTheme) {
        String scope = themeAccountScope();
        if (scope.isEmpty()) return;
        String pending = pendingAppTheme();
        String expected = safeTheme(expectedTheme, "");
        if (pending.isEmpty() || !expected.isEmpty() && !pending.equals(expected)) return;
        try {
            getWritableDatabase().delete("offline_meta", "key=?",
                    new String[]{"offline_app_theme_pending_" + scope});
        } catch (Throwable ignored) { }
    }

    public void saveThemeCatalog(String rawJson) {
        String scope = themeAccountScope();
        if (scope.isEmpty()) return;
        JSONArray clean = new JSONArray();
        try {
            JSONArray incoming = new JSONArray(rawJson == null ? "[]" : rawJson);
            LinkedHashSet<String> seen = new LinkedHashSet<>();
            for (int i = 0; i < incoming.length() && seen.size() < 40; i++) {
                String theme = safeTheme(incoming.optString(i, ""), "");
                if (!theme.isEmpty() && isKnownAppTheme(theme)) {
                    seen.add(theme);
                }
            }
            for (String theme : basicThemeIds()) seen.add(theme);
            for (String theme : seen) clean.put(theme);
        } catch (Throwable ignored) { }
        if (clean.length() > 0) {
            putMeta("offline_theme_catalog_" + scope, clean.toString());
        }
    }

    public String themeCatalogJson() {
        String scope = themeAccountScope();
        if (!scope.isEmpty()) {
            String raw = getMeta("offline_theme_catalog_" + scope);
            if (raw != null && !raw.trim().isEmpty()) {
                try {
                    return new JSONArray(raw).toString();
                } catch (Throwable ignored) { }
            }
        }
        return basicThemeCatalogJson();
    }

    public boolean isThemeAvailableOffline(String theme) {
        String value = safeTheme(theme, "");
        if (value.isEmpty() || !isKnownAppTheme(value)) return false;
        for (String basic : basicThemeIds()) {
            if (basic.equals(value)) return true;
        }
        try {
            String raw = authenticatedAccountJson();
            if (!raw.isEmpty()) {
                String current = safeTheme(new JSONObject(raw).optString("theme", ""), "");
                if (value.equals(current)) return true;
            }
            JSONArray allowed = new JSONArray(themeCatalogJson());
            for (int i = 0; i < allowed.length(); i++) {
                if (value.equals(allowed.optString(i, ""))) return true;
            }
        } catch (Throwable ignored) { }
        return false;
    }

    private String themeAccountScope() {
        try {
            String raw = authenticatedAccountJson();
            if (raw.isEmpty()) return "";
            return safeMetaId(new JSONObject(raw).optString("user_id", ""));
        } catch (Throwable ignored) {
            return "";
        }
    }

    private static boolean isKnownAppTheme(String theme) {
        String value = safeTheme(theme, "");
        if (value.isEmpty()) return false;
        for (String candidate : allAppThemeIds()) {
            if (candidate.equals(value)) return true;
        }
        return false;
    }

    private static String[] basicThemeIds() {
        return new String[]{"dark","medium-dark","dark-red","dark-blue","dark-pink","dark-green","dark-yellow","dark-orange",
                "light","medium-light","light-red","light-blue","light-pink","light-green","light-yellow","light-orange"};
    }

    private static String[] allAppThemeIds() {
        return new String[]{"dark","medium-dark","dark-red","dark-blue","dark-pink","dark-green","dark-yellow","dark-orange",
                "light","medium-light","light-red","light-blue","light-pink","light-green","light-yellow","light-orange",
                "crayon-shinchan","one-piece","spongebob","demon-slayer","dragon-ball","jujutsu-kaisen","naruto"};
    }

    private static String basicThemeCatalogJson() {
        JSONArray out = new JSONArray();
        for (String theme : basicThemeIds()) out.put(theme);
        return out.toString();
    }

    public boolean saveOfflineLanguagePack(String viewerUserId, String language, String label,
                                           String autoTranslateJson, String uiCoreJson,
                                           String translationsJson) {
        String viewer = safeMetaId(viewerUserId);
        String current = currentAuthenticatedAccountId();
        String lang = safeLanguageCode(language);
        if (viewer.isEmpty() || current.isEmpty() || !viewer.equals(current) || lang.isEmpty()) {
            return false;
        }
        JSONObject out = new JSONObject();
        try {
            out.put("language", lang);
            out.put("label", safeText(label, 120));
            out.put("auto_translate", sanitizeBooleanObject(autoTranslateJson, 20));
            out.put("ui_core", sanitizeTranslationObject(uiCoreJson, 500, 700, 1800));
            JSONObject merged = new JSONObject();
            String old = getMeta("offline_translation_cache_" + viewer + "_" + languageMetaKey(lang));
            if (!old.isEmpty()) {
                // A corrupt cached translation set is skipped rather than failing the save.
                try {
                    JSONObject prior = new JSONObject(old);
                    Iterator<String> it = prior.keys();
                    while (it.hasNext() && merged.length() < 800) {
                        String key = it.next();
                        String k = safeTranslationText(key, 700);
                        String v = safeTranslationText(prior.optString(key, ""), 2500);
                        if (!k.isEmpty() && !v.isEmpty()) merged.put(k, v);
                    }
                } catch (Throwable ignored) { }
            }
            JSONObject incoming = sanitizeTranslationObject(translationsJson, 800, 700, 2500);
            Iterator<String> it = incoming.keys();
            while (it.hasNext()) {
                String key = it.next();
                if (merged.length() >= 800 && !merged.has(key)) break;
                merged.put(key, incoming.optString(key, ""));
            }
            putMeta("offline_translation_cache_" + viewer + "_" + languageMetaKey(lang),
                    merged.toString());
            out.put("translations", merged);
            out.put("captured_at", System.currentTimeMillis());
            putMeta("offline_language_pack_" + viewer + "_" + languageMetaKey(lang),
                    out.toString());
            updateOfflineLanguageCatalog(viewer, lang, safeText(label, 120));
        } catch (Throwable ignored) {
            return false;
        }
        try {
            String raw = authenticatedAccountJson();
            if (!raw.isEmpty()) {
                JSONObject account = new JSONObject(raw);
                account.put("language", lang);
                putMeta("last_authenticated_account", account.toString());
            }
        } catch (Throwable ignored) { }
        return true;
    }

    public String offlineLanguagePackJson(String language) {
        String account = currentAuthenticatedAccountId();
        if (account.isEmpty()) return "{}";
        String lang = safeLanguageCode(language);
        if (lang.isEmpty()) lang = offlineLanguagePreference();
        if (lang.isEmpty()) return "{}";
        String raw = getMeta("offline_language_pack_" + account + "_" + languageMetaKey(lang));
        if (raw.isEmpty()) return "{}";
        try {
            JSONObject pack = new JSONObject(raw);
            if (!lang.equals(safeLanguageCode(pack.optString("language", "")))) return "{}";
            return pack.toString();
        } catch (Throwable ignored) {
            return "{}";
        }
    }

    public String offlineLanguageCatalogJson() {
        String account = currentAuthenticatedAccountId();
        if (account.isEmpty()) return "[]";
        String raw = getMeta("offline_language_catalog_" + account);
        if (raw.isEmpty()) return "[]";
        try {
            return new JSONArray(raw).toString();
        } catch (Throwable ignored) {
            return "[]";
        }
    }

    public String offlineLanguagePreference() {
        String account = currentAuthenticatedAccountId();
        if (account.isEmpty()) return "en";
        String saved = safeLanguageCode(getMeta("offline_language_preference_" + account));
        if (!saved.isEmpty() && hasOfflineLanguagePack(account, saved)) return saved;
        try {
            String raw = authenticatedAccountJson();
            if (!raw.isEmpty()) {
                String lang = safeLanguageCode(new JSONObject(raw).optString("language", "en"));
                if (!lang.isEmpty()) return lang;
            }
        } catch (Throwable ignored) { }
        return "en";
    }

    public boolean saveOfflineLanguagePreference(String language, boolean markPending) {
        String account = currentAuthenticatedAccountId();
        String lang = safeLanguageCode(language);
        if (account.isEmpty() || lang.isEmpty() || !hasOfflineLanguagePack(account, lang)) {
            return false;
        }
        putMeta("offline_language_preference_" + account, lang);
        if (markPending) {
            putMeta("offline_language_pending_" + account, lang);
        }
        try {
            String raw = authenticatedAccountJson();
            if (!raw.isEmpty()) {
                JSONObject obj = new JSONObject(raw);
                obj.put("language", lang);
                putMeta("last_authenticated_account", obj.toString());
            }
        } catch (Throwable ignored) { }
        return true;
    }

    public String pendingOfflineLanguage() {
        String account = currentAuthenticatedAccountId();
        if (account.isEmpty()) return "";
        String lang = safeLanguageCode(getMeta("offline_language_pending_" + account));
        return !lang.isEmpty() && hasOfflineLanguagePack(account, lang) ? lang : "";
    }

    public void clearPendingOfflineLanguage(String expectedLanguage) {
        String account = currentAuthenticatedAccountId();
        if (account.isEmpty()) return;
        String pending = pendingOfflineLanguage();
        String expected = safeLanguageCode(expectedLanguage);
        if (pending.isEmpty() || !expected.isEmpty() && !pending.equals(expected)) return;
        try {
            getWritableDatabase().delete("offline_meta", "key=?",
                    new String[]{"offline_language_pending_" + account});
        } catch (Throwable ignored) { }
    }

    private void updateOfflineLanguageCatalog(String account, String language, String label) {
        JSONArray out = new JSONArray();
        LinkedHashSet<String> seen = new LinkedHashSet<>();
        String existing = getMeta("offline_language_catalog_" + account);
        try {
            JSONArray arr = new JSONArray(existing.isEmpty() ? "[]" : existing);
            for (int i = 0; i < arr.length() && out.length() < 40; i++) {
                JSONObject row = arr.optJSONObject(i);
                if (row == null) continue;
                String code = safeLanguageCode(row.optString("language", ""));
                if (!code.isEmpty() && !code.equals(language) && seen.add(code)) {
                    JSONObject clean = new JSONObject();
                    clean.put("language", code);
                    clean.put("label", safeText(row.optString("label", code), 120));
                    out.put(clean);
                }
            }
        } catch (Throwable ignored) { }
        try {
            JSONObject current = new JSONObject();
            current.put("language", language);
            current.put("label", label.isEmpty() ? language : label);
            JSONArray ordered = new JSONArray();
            ordered.put(current);
            for (int i = 0; i < out.length() && ordered.length() < 40; i++) {
                ordered.put(out.get(i));
            }
            putMeta("offline_language_catalog_" + account, ordered.toString());
        } catch (Throwable ignored) { }
    }

    private boolean hasOfflineLanguagePack(String account, String language) {
        if (account == null || account.isEmpty() || language == null || language.isEmpty()) {
            return false;
        }
        return !getMeta("offline_language_pack_" + account + "_" + languageMetaKey(language)).isEmpty();
    }

    private String currentAuthenticatedAccountId() {
        try {
            String raw = authenticatedAccountJson();
            if (raw.isEmpty()) return "";
            return safeMetaId(new JSONObject(raw).optString("user_id", ""));
        } catch (Throwable ignored) {
            return "";
        }
    }

    private static String safeLanguageCode(String value) {
        String lang = value == null ? "" : value.trim().replace('_', '-');
        if (lang.length() > 35 || !lang.matches("[A-Za-z]{2,3}(?:-[A-Za-z0-9]{2,8}){0,3}")) return "";
        String[] parts = lang.split("-");
        StringBuilder out = new StringBuilder(parts[0].toLowerCase());
        for (int i = 1; i < parts.length; i++) {
            out.append('-').append(parts[i].length() == 2 ? parts[i].toUpperCase() : parts[i]);
        }
        return out.toString();
    }

    private static String languageMetaKey(String language) {
        return safeLanguageCode(language).toLowerCase().replace('-', '_');
    }

    private static JSONObject sanitizeBooleanObject(String raw, int maxKeys) {
        JSONObject out = new JSONObject();
        try {
            JSONObject in = new JSONObject(raw == null ? "{}" : raw);
            Iterator<String> it = in.keys();
            while (it.hasNext() && out.length() < maxKeys) {
                String key = safeText(it.next(), 80).replaceAll("[^A-Za-z0-9_-]", "");
                if (!key.isEmpty()) out.put(key, in.optBoolean(key, false));
            }
        } catch (Throwable ignored) { }
        return out;
    }

    private static JSONObject sanitizeTranslationObject(String raw, int maxEntries,
                                                         int maxKey, int maxValue) {
        JSONObject out = new JSONObject();
        try {
            JSONObject in = new JSONObject(raw == null ? "{}" : raw);
            Iterator<String> it = in.keys();
            while (it.hasNext() && out.length() < maxEntries) {
                String originalKey = it.next();
                String key = safeTranslationText(originalKey, maxKey);
                String value = safeTranslationText(in.optString(originalKey, ""), maxValue);
                if (!key.isEmpty() && !value.isEmpty()) out.put(key, value);
            }
        } catch (Throwable ignored) { }
        return out;
    }

    private static String safeTranslationText(String value, int max) {
        String text = value == null ? "" : value
                .replace('\u0000', ' ')
                .replaceAll("[\\p{Cntrl}&&[^\\n\\t]]", "")
                .trim();
        return text.length() <= max ? text : text.substring(0, max);
    }

    public void saveOfflineRoomTheme(String roomId, String theme) {
        String room = safeRoomKey(roomId);
        if (room.isEmpty()) return;
        putMeta("offline_party_theme_" + room, safeTheme(theme, "dark"));
        putMeta("offline_party_theme_pending_" + room, "1");
    }

    public String offlineRoomTheme(String roomId, String serverTheme) {
        String room = safeRoomKey(roomId);
        String fallback = safeTheme(serverTheme, "dark");
        if (room.isEmpty()) return fallback;
        String saved = getMeta("offline_party_theme_" + room);
        return saved.isEmpty() ? fallback : safeTheme(saved, fallback);
    }

    public void saveOfflinePartySeat(String roomId, int seatIndex, int seatCount) {
        String room = safeRoomKey(roomId);
        if (room.isEmpty()) return;
        int count = normalizeSeatCount(seatCount);
        if (seatIndex >= 0 && seatIndex < count) {
            putMeta("offline_party_seat_" + room, String.valueOf(seatIndex));
        } else {
            putMeta("offline_party_seat_" + room, "-1");
        }
        putMeta("offline_party_seat_pending_" + room, "1");
    }

    public int offlinePartySeat(String roomId, int seatCount) {
        String room = safeRoomKey(roomId);
        if (room.isEmpty()) return -1;
        int count = normalizeSeatCount(seatCount);
        try {
            int seat = Integer.parseInt(getMeta("offline_party_seat_" + room));
            return seat >= 0 && seat < count ? seat : -1;
        } catch (Throwable ignored) {
            return -1;
        }
    }

    public void saveOfflinePartyMuted(String roomId, boolean muted) {
        String room = safeRoomKey(roomId);
        if (room.isEmpty()) return;
        putMeta("offline_party_muted_" + room, muted ? "1" : "0");
        putMeta("offline_party_mute_pending_" + room, "1");
    }

    public boolean offlinePartyMuted(String roomId) {
        String room = safeRoomKey(roomId);
        if (room.isEmpty()) return true;
        String raw = getMeta("offline_party_muted_" + room);
        return raw.isEmpty() || !"0".equals(raw);
    }

    public void saveOfflinePartySpeaker(String roomId, boolean enabled) {
        String room = safeRoomKey(roomId);
        if (room.isEmpty()) return;
        putMeta("offline_party_speaker_" + room, enabled ? "1" : "0");
    }

    public boolean offlinePartySpeaker(String roomId) {
        String room = safeRoomKey(roomId);
        if (room.isEmpty()) return true;
        String raw = getMeta("offline_party_speaker_" + room);
        return raw.isEmpty() || !"0".equals(raw);
    }

    public void saveOfflinePartyClosePending(String roomId, boolean pending) {
        String room = safeRoomKey(roomId);
        if (room.isEmpty()) return;
        putMeta("offline_party_close_pending_" + room, pending ? "1" : "0");
    }

    public boolean offlinePartyClosePending(String roomId) {
        String room = safeRoomKey(roomId);
        return !room.isEmpty() && "1".equals(getMeta("offline_party_close_pending_" + room));
    }

    public String offlinePartySyncStateJson(String roomId, int seatCount) {
        String room = safeRoomKey(roomId);
        if (room.isEmpty()) return "{}";
        JSONObject out = new JSONObject();
        try {
            out.put("seat_index", offlinePartySeat(roomId, seatCount));
            out.put("seat_pending",
                    "1".equals(getMeta("offline_party_seat_pending_" + room)));
            out.put("muted", offlinePartyMuted(roomId));
            out.put("mute_pending",
                    "1".equals(getMeta("offline_party_mute_pending_" + room)));
            out.put("speaker_enabled", offlinePartySpeaker(roomId));
            out.put("room_theme", offlineRoomTheme(roomId, "dark"));
            out.put("theme_pending",
                    "1".equals(getMeta("offline_party_theme_pending_" + room)));
            out.put("close_pending", offlinePartyClosePending(roomId));
            return out.toString();
        } catch (Throwable ignored) {
            return "{}";
        }
    }

    public void acknowledgeOfflinePartySync(String roomId, String key) {
        String room = safeRoomKey(roomId);
        if (room.isEmpty()) return;
        String prefix;
        if ("seat".equals(key)) prefix = "offline_party_seat_pending_";
        else if ("mute".equals(key)) prefix = "offline_party_mute_pending_";
        else if ("theme".equals(key)) prefix = "offline_party_theme_pending_";
        else if ("close".equals(key)) prefix = "offline_party_close_pending_";
        else return;
        try {
            getWritableDatabase().delete("offline_meta", "key=?", new String[]{prefix + room});
        } catch (Throwable ignored) { }
    }

    private static int normalizeSeatCount(int seatCount) {
        if (seatCount <= 5) return 5;
        if (seatCount <= 10) return 10;
        if (seatCount <= 15) return 15;
        return 20;
    }

    private static String safeTheme(String value, String fallback) {
        String theme = value == null ? "" : value.trim().toLowerCase();
        return theme.length() <= 80 && theme.matches("[a-z0-9-]+") ? theme : fallback == null ? "" : fallback;
    }

    private static String safeRoomKey(String value) {
        if (value == null) return "";
        String room = value.trim().replaceAll("[^A-Za-z0-9_-]", "_");
        return room.length() > 160 ? room.substring(0, 160) : room;
    }

    private void putMeta(String key, String value) {
        if (key == null || key.trim().isEmpty()) return;
        ContentValues values = new ContentValues();
        values.put("key", key.trim());
        values.put("value", value == null ? "" : value);
        values.put("updated_at", System.currentTimeMillis());
        getWritableDatabase().insertWithOnConflict("offline_meta", null,
                values, SQLiteDatabase.CONFLICT_REPLACE);
    }

    private String getMeta(String key) {
        if (key == null || key.trim().isEmpty()) return "";
        Cursor c = getReadableDatabase().query("offline_meta", new String[]{"value"},
                "key=?", new String[]{key.trim()}, null, null, null, "1");
        try {
            return c.moveToFirst() ? c.getString(0) : "";
        } catch (Throwable ignored) {
            return "";
        } finally {
            c.close();
        }
    }

    public JSONObject statusJson() {
        JSONObject out = new JSONObject();
        try {
            SQLiteDatabase db = getReadableDatabase();
            out.put("schema", DB_VERSION);
            out.put("snapshots", scalar(db, "SELECT COUNT(*) FROM offline_snapshots"));
            out.put("full_page_snapshots", scalar(db, "SELECT COUNT(*) FROM offline_page_snapshots"));
            out.put("history", scalar(db, "SELECT COUNT(*) FROM offline_history"));
            out.put("assets", scalar(db, "SELECT COUNT(*) FROM offline_asset_index WHERE complete=1"));
            out.put("outbox_pending", scalar(db, "SELECT COUNT(*) FROM offline_outbox WHERE state='pending'"));
            out.put("dirty_routes", scalar(db, "SELECT COUNT(*) FROM offline_sync_state WHERE dirty=1"));
        } catch (Throwable ignored) {
        }
        return out;
    }

    private void markLocalWrite(String route, long now) {
        SQLiteDatabase db = getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("route_key", route);
        values.put("last_local_write", now);
        values.put("dirty", 0);
        db.insertWithOnConflict("offline_sync_state", null, values, SQLiteDatabase.CONFLICT_IGNORE);
        db.update("offline_sync_state", values, "route_key=?", new String[]{route});
    }

    private static long scalar(SQLiteDatabase db, String sql) {
        Cursor c = db.rawQuery(sql, null);
        try {
            return c.moveToFirst() ? c.getLong(0) : 0L;
        } finally {
            c.close();
        }
    }

    private static String stringColumn(Cursor c, String column) {
        int index = c.getColumnIndex(column);
        return index >= 0 && !c.isNull(index) ? c.getString(index) : "";
    }

    private static long longColumn(Cursor c, String column) {
        int index = c.getColumnIndex(column);
        return index >= 0 && !c.isNull(index) ? c.getLong(index) : 0L;
    }

    private static String snapshotKey(String route, String url) {
        return route + "\n" + url.trim();
    }

    private static String safeMetaId(String value) {
        String id = safeText(value, 160);
        return id.matches("[A-Za-z0-9_-]{1,160}") ? id : "";
    }

    private static String safeMessageDraft(String value) {
        String text = value == null ? "" : value.replace('\u0000', ' ');
        text = text.replaceAll("[\\p{Cntrl}&&[^\\n\\t]]", "");
        if (text.length() > 6000) text = text.substring(0, 6000);
        return text.trim();
    }

    private static String safeRegistrationEmail(String value) {
        String email = value == null ? "" : value.trim();
        if (email.length() > 190) email = email.substring(0, 190);
        return email.replaceAll("[\\p{Cntrl}<>]", "");
    }

    private static String safeText(String value, int maxChars) {
        String text = value == null ? "" : value.trim();
        return text.length() <= maxChars ? text : text.substring(0, maxChars);
    }
}

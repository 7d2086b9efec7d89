package world.friendstar.app;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import org.json.JSONObject;

/**
 * Coordinator for cross-cutting reliability concerns of the offline container set:
 * route completeness checks, interrupted-outbox recovery, connectivity reconciliation
 * metadata, and a small diagnostic JSON payload.
 */
public final class FriendStarOfflineFinalIntegration {
    private final FriendStarOfflineStore store;
    private final FriendStarOfflineBundle bundle;
    /**
     * Zero timestamps and "not-run" mean that no recovery or reconnect has been recorded yet.
     */
    private volatile long lastRecoveryAt = 0L;
    private volatile long lastReconnectAt = 0L;
    private volatile String lastQuickCheck = "not-run";
    /**
     * Sum of the rows updated and the rows deleted in the latest recovery run; it is reset at the
     * start of each run, so a null store reports 0.
     */
    private volatile int recoveredTransientRows = 0;

    public FriendStarOfflineFinalIntegration(FriendStarOfflineStore store,
                                             FriendStarOfflineBundle bundle) {
        this.store = store;
        this.bundle = bundle;
    }

    public synchronized JSONObject runStartupRecovery() {
        recoveredTransientRows = 0;
        if (store == null) return statusJson();
        try {
            SQLiteDatabase db = store.getWritableDatabase();
            ensureRouteSyncRows(db);
            long now = System.currentTimeMillis();
            // An outbox row still in 'sending' with updated_at before this cutoff is treated as an
            // interrupted send. For example, now = 1,000,000 ms gives a cutoff of 400,000.
            long staleSending = now - 10L * 60L * 1000L;
            ContentValues recover = new ContentValues();
            recover.put("state", "pending");
            recover.put("updated_at", now);
            // Along with the move back to pending, next_retry_at is set to 0.
            recover.put("next_retry_at", 0L);
            recoveredTransientRows += db.update("offline_outbox", recover,
                    "state='sending' AND updated_at<?", new String[]{String.valueOf(staleSending)});
            // Thirty days is 2,592,000,000 ms; only rows in state 'sent' or 'discarded' that are
            // older than this are deleted.
            long archiveBefore = now - 30L * 24L * 60L * 60L * 1000L;
            recoveredTransientRows += db.delete("offline_outbox",
                    "state IN ('sent','discarded') AND updated_at<?",
                    new String[]{String.valueOf(archiveBefore)});
            lastQuickCheck = quickCheck(db);
            lastRecoveryAt = now;
        } catch (Throwable error) {
            // Any failure, including one from opening the database, records the exception's simple
            // class name as the check status and still stamps the recovery time. The recovered
            // count keeps whatever was added before the failure.
            lastQuickCheck = "error:" + error.getClass().getSimpleName();
            lastRecoveryAt = System.currentTimeMillis();
        }
        return statusJson();
    }

    public synchronized void onConnectivityRestored() {
        // The time is stamped before the database work, so it is recorded even when that work
        // fails and the error is swallowed.
        lastReconnectAt = System.currentTimeMillis();
        try {
            if (store != null) ensureRouteSyncRows(store.getWritableDatabase());
        } catch (Throwable ignored) {
        }
    }

    public JSONObject statusJson() {
        JSONObject out = new JSONObject();
        try {
            int routeCount = FriendStarOfflineRouteRegistry.allRouteKeys().size();
            // The program counts as complete once the registry reports at least 32 route keys.
            out.put("program_complete", routeCount >= 32);
            out.put("route_count", routeCount);
            out.put("route_target", 32);
            out.put("database_quick_check", lastQuickCheck);
            out.put("last_recovery_at", lastRecoveryAt);
            out.put("last_reconnect_at", lastReconnectAt);
            out.put("recovered_transient_rows", recoveredTransientRows);
            out.put("generic_server_replay", false);
            out.put("feature_revalidation_required", true);
            // A missing store or bundle is reported as an empty nested object.
            out.put("database", store == null ? new JSONObject() : store.statusJson());
            out.put("bundle", bundle == null ? new JSONObject() : bundle.statusJson());
        } catch (Throwable ignored) {
        }
        return out;
    }

    private static void ensureRouteSyncRows(SQLiteDatabase db) {
        if (db == null) return;
        long now = System.currentTimeMillis();
        for (String route : FriendStarOfflineRouteRegistry.allRouteKeys()) {
            ContentValues values = new ContentValues();
            values.put("route_key", route);
            values.put("last_server_sync", 0L);
            values.put("last_local_write", 0L);
            values.put("sync_token", "");
            values.put("dirty", 0);
            values.put("last_error", "");
            // CONFLICT_IGNORE skips any insert that conflicts with an existing row, so repeated
            // calls leave existing sync progress untouched.
            db.insertWithOnConflict("offline_sync_state", null, values,
                    SQLiteDatabase.CONFLICT_IGNORE);
        }
        ContentValues touch = new ContentValues();
        touch.put("last_error", "");
        // Clears last_error only on the language_translation row; if that row is absent, the
        // update changes nothing.
        db.update("offline_sync_state", touch, "route_key=?",
                new String[]{"language_translation"});
    }

    private static String quickCheck(SQLiteDatabase db) {
        // quick_check(1) returns at most one result row. A missing row or a blank first column is
        // reported as "unknown", and any other value is reported trimmed.
        Cursor c = db.rawQuery("PRAGMA quick_check(1)", null);
        try {
            if (!c.moveToFirst()) return "unknown";
            String result = c.getString(0);
            return result != null && !result.trim().isEmpty() ? result.trim() : "unknown";
        } finally {
            c.close();
        }
    }
}

/*
 * Recovers outbox rows left in "sending" at startup and reports local sync status as JSON.
 * runStartupRecovery moves old "sending" rows in offline_outbox back to "pending" and records how
 * many it moved and when. onConnectivityRestored only stamps a time. statusJson combines those
 * volatile fields with counts read from offline_outbox and offline_sync_state. The two mutators
 * are synchronized and statusJson is not, so the volatile fields let it see their latest values.
 */
package world.friendstar.app;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Native recovery coordinator: resets interrupted outbox rows at startup and
 * reports the local offline sync status.
 */
public final class FriendStarOfflineSyncCoordinator {
    private final FriendStarOfflineStore store;
    private volatile long lastStartupRecoveryAt;
    private volatile long lastReconnectAt;
    private volatile int recoveredSendingRows;

    public FriendStarOfflineSyncCoordinator(FriendStarOfflineStore store){ this.store=store; }

    /**
     * The counter is reset first, so a failed update reports 0. The recovery time is stamped even
     * on failure.
     */
    public synchronized JSONObject runStartupRecovery(){
        recoveredSendingRows=0;
        if(store==null) return statusJson();
        try{
            SQLiteDatabase db=store.getWritableDatabase();
            long now=System.currentTimeMillis();
            // Rows still "sending" for more than ten minutes were likely
            // interrupted; return them to "pending" so they can be retried.
            ContentValues v=new ContentValues();
            v.put("state","pending"); v.put("updated_at",now); v.put("next_retry_at",0L);
            // Example: at now = 1,000,000 ms, only "sending" rows with updated_at below 400,000
            // are reset.
            recoveredSendingRows=db.update("offline_outbox", v, "state='sending' AND updated_at<?", new String[]{String.valueOf(now-600000L)});
            lastStartupRecoveryAt=now;
        }catch(Throwable ignored){ lastStartupRecoveryAt=System.currentTimeMillis(); }
        return statusJson();
    }

    public synchronized void onConnectivityRestored(){ lastReconnectAt=System.currentTimeMillis(); }

    public JSONObject statusJson(){
        JSONObject out=new JSONObject();
        try{
            out.put("schema",1); out.put("last_startup_recovery_at",lastStartupRecoveryAt); out.put("last_reconnect_at",lastReconnectAt); out.put("recovered_sending_rows",recoveredSendingRows);
            // Fixed flags, not derived from any state.
            out.put("generic_server_replay", false); out.put("feature_revalidation_required", true);
            out.put("pending_theme", store==null?"":store.pendingAppTheme()); out.put("pending_language", store==null?"":store.pendingOfflineLanguage());
            // Any exception stops filling the object partway, so callers can receive a partial
            // status.
            if(store!=null){ SQLiteDatabase db=store.getReadableDatabase(); out.put("outbox_pending", scalar(db,"SELECT COUNT(*) FROM offline_outbox WHERE state='pending'")); out.put("outbox_sending", scalar(db,"SELECT COUNT(*) FROM offline_outbox WHERE state='sending'")); out.put("dirty_routes", scalar(db,"SELECT COUNT(*) FROM offline_sync_state WHERE dirty=1"));
                JSONArray routes=new JSONArray(); Cursor c=db.rawQuery("SELECT route_key,last_error FROM offline_sync_state WHERE dirty=1 ORDER BY route_key",null); try{ while(c.moveToNext()){ JSONObject r=new JSONObject(); r.put("route",c.getString(0)); r.put("last_error", c.isNull(1)?"":c.getString(1)); routes.put(r);} } finally { c.close(); } out.put("dirty_route_list",routes); }
        }catch(Throwable ignored){}
        return out;
    }
    /**
     * Returns the first column of the first row, or 0 when the query returns no row.
     */
    private static long scalar(SQLiteDatabase db,String sql){ Cursor c=db.rawQuery(sql,null); try{return c.moveToFirst()?c.getLong(0):0L;}finally{c.close();} }
}

/*
 * Trims three cache directories under the app's private files directory: two flat directories and
 * one tree with a sub-directory per account. runMaintenance is synchronized and goes through them
 * in a fixed order. It records the combined size, cleans media, then perks, then message
 * attachments, records the size again and the run time, and returns the status JSON. Each cleaner
 * first removes stale partial writes, empty files and files older than the age limit. It then
 * deletes the least recently modified remaining files until the directory's total is at or under
 * its cap. The counters are volatile because statusJson reads them without taking the lock.
 */
package world.friendstar.app;

import android.content.Context;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

import org.json.JSONObject;

public final class FriendStarOfflineCacheIntegrity {
    /**
     * Age limit of 180 days in milliseconds, 15,552,000,000 ms, shared by all three directories.
     */
    private static final long TTL = 180L * 24L * 60L * 60L * 1000L;
    /**
     * Per-directory size caps: 3 GiB for media, 1 GiB for perks and 512 MiB for message
     * attachments.
     */
    private static final long MEDIA_MAX = 3L * 1024L * 1024L * 1024L;
    private static final long PERK_MAX = 1024L * 1024L * 1024L;
    private static final long MSG_MAX = 512L * 1024L * 1024L;

    private final Context context;
    private final FriendStarOfflineStore store;
    /**
     * Written only inside the synchronized run, and read by statusJson from any thread, so
     * volatile makes the last completed values visible.
     */
    private volatile long lastRunAt;
    private volatile long bytesBefore;
    private volatile long bytesAfter;
    private volatile int deletedFiles;

    public FriendStarOfflineCacheIntegrity(Context context, FriendStarOfflineStore store) {
        this.context = context.getApplicationContext();
        this.store = store;
    }

    public synchronized JSONObject runMaintenance(boolean userRequested) {
        long now = System.currentTimeMillis();
        // Reset for each run, so the reported count covers only this run; both cleaners add to it.
        deletedFiles = 0;
        File media = new File(context.getFilesDir(), "friendstar_media_cache");
        File perks = new File(context.getFilesDir(), "friendstar_perk_cache");
        File messages = new File(context.getFilesDir(), "friendstar_message_attachment_cache");
        bytesBefore = size(media) + size(perks) + size(messages);
        // Media passes an empty pin set, so no media file is exempt. Its ".part" files expire
        // after 6 hours (21,600,000 ms), while perk ".tmp" files expire after 1 hour and perks
        // honour stored pins.
        cleanFlat(media, MEDIA_MAX, TTL, new HashSet<>(), now, ".part", 6L * 60L * 60L * 1000L);
        cleanFlat(perks, PERK_MAX, TTL, pinnedPerks(), now, ".tmp", 60L * 60L * 1000L);
        cleanMessageTree(messages, MSG_MAX, TTL, now);
        bytesAfter = size(media) + size(perks) + size(messages);
        lastRunAt = now;
        return statusJson();
    }

    public JSONObject statusJson() {
        JSONObject out = new JSONObject();
        try {
            out.put("schema", 1);
            out.put("last_run_at", lastRunAt);
            out.put("bytes_before", bytesBefore);
            out.put("bytes_after", bytesAfter);
            out.put("deleted_files", deletedFiles);
            out.put("media_bytes", size(new File(context.getFilesDir(), "friendstar_media_cache")));
            out.put("perk_bytes", size(new File(context.getFilesDir(), "friendstar_perk_cache")));
            out.put("message_attachment_bytes", size(new File(context.getFilesDir(), "friendstar_message_attachment_cache")));
            out.put("pinned_perk_count", pinnedPerks().size());
        } catch (Throwable ignored) {
        }
        return out;
    }

    /**
     * A single pass deletes expired or empty files and sums the rest, then an eviction pass works
     * through unpinned files, oldest first. Pinned files count toward the total but are never
     * evicted, so if pins alone exceed hardMax the directory stays over its cap.
     */
    private void cleanFlat(File directory, long hardMax, long ttl, Set<String> pinned, long now, String suffix, long partialTtl) {
        if (!directory.isDirectory()) {
            return;
        }
        File[] children = directory.listFiles();
        if (children == null) {
            return;
        }
        long total = 0L;
        ArrayList<File> lru = new ArrayList<>();
        for (File file : children) {
            if (file == null || !file.isFile()) {
                continue;
            }
            String name = file.getName();
            // Unfinished writes are only removed once they are older than partialTtl.
            if (name.endsWith(suffix)) {
                if (now - file.lastModified() > partialTtl && file.delete()) {
                    deletedFiles++;
                }
                continue;
            }
            // Zero-length files are deleted before the pin check, so even a pinned empty file is
            // removed.
            if (file.length() <= 0L) {
                if (file.delete()) {
                    deletedFiles++;
                }
                continue;
            }
            // Pins match the name before its first dot, e.g. "abc.v2.webp" gives "abc"; a name
            // starting with a dot is used whole.
            String key = keyOf(name);
            boolean pin = pinned.contains(key);
            if (!pin && now - file.lastModified() > ttl) {
                if (file.delete()) {
                    deletedFiles++;
                }
                continue;
            }
            total += Math.max(0L, file.length());
            if (!pin) {
                lru.add(file);
            }
        }
        lru.sort((a, b) -> Long.compare(a.lastModified(), b.lastModified()));
        for (File file : lru) {
            // With a 1 GiB cap and 1.2 GiB counted, the oldest files go until the total drops to 1
            // GiB or below; a failed delete leaves the total unchanged and moves on to the next
            // file.
            if (total <= hardMax) {
                break;
            }
            long size = Math.max(0L, file.length());
            if (file.delete()) {
                total -= size;
                deletedFiles++;
            }
        }
    }

    /**
     * Looks only at files directly inside each account sub-directory. Data files pair with a
     * sidecar named by swapping ".bin" for ".mime". Sidecars are skipped when scanning, so they
     * are neither counted nor evicted alone; they are removed together with their data file.
     */
    private void cleanMessageTree(File root, long hardMax, long ttl, long now) {
        if (!root.isDirectory()) {
            return;
        }
        long total = 0L;
        ArrayList<File> lru = new ArrayList<>();
        for (File account : firstNonNull(root.listFiles())) {
            for (File file : firstNonNull(account == null ? null : account.listFiles())) {
                if (file == null || !file.isFile()) {
                    continue;
                }
                if (file.getName().endsWith(".tmp")) {
                    if (now - file.lastModified() > 60L * 60L * 1000L && file.delete()) {
                        deletedFiles++;
                    }
                    continue;
                }
                if (file.getName().endsWith(".mime")) {
                    continue;
                }
                if (file.length() <= 0L || now - file.lastModified() > ttl) {
                    File paired = new File(file.getParentFile(), file.getName().replace(".bin", ".mime"));
                    if (file.delete()) {
                        deletedFiles++;
                    }
                    //noinspection ResultOfMethodCallIgnored
                    paired.delete();
                    continue;
                }
                total += file.length();
                lru.add(file);
            }
        }
        lru.sort((a, b) -> Long.compare(a.lastModified(), b.lastModified()));
        for (File data : lru) {
            if (total <= hardMax) {
                break;
            }
            long size = data.length();
            File paired = new File(data.getParentFile(), data.getName().replace(".bin", ".mime"));
            if (data.delete()) {
                total -= size;
                deletedFiles++;
                //noinspection ResultOfMethodCallIgnored
                paired.delete();
            }
        }
    }

    /**
     * listFiles returns null for a non-directory or an I/O error; an empty array makes the loops
     * skip such entries.
     */
    private File[] firstNonNull(File[] value) {
        return value == null ? new File[0] : value;
    }

    private Set<String> pinnedPerks() {
        try {
            // A copy is returned so callers never hold the set the preferences returned; any
            // failure yields no pins.
            Set<String> saved = context.getSharedPreferences("friendstar_native", Context.MODE_PRIVATE).getStringSet("perk_cache_pins", null);
            return saved == null ? new HashSet<>() : new HashSet<>(saved);
        } catch (Throwable ignored) {
            return new HashSet<>();
        }
    }

    private static String keyOf(String name) {
        int dot = name.indexOf('.');
        return dot > 0 ? name.substring(0, dot) : name;
    }

    /**
     * Recursive byte count that stops at Long.MAX_VALUE instead of overflowing; an unreadable
     * directory counts as zero.
     */
    private static long size(File file) {
        if (file == null || !file.exists()) {
            return 0L;
        }
        if (file.isFile()) {
            return Math.max(0L, file.length());
        }
        long total = 0L;
        File[] children = file.listFiles();
        if (children == null) {
            return 0L;
        }
        for (File child : children) {
            long add = size(child);
            if (Long.MAX_VALUE - total < add) {
                return Long.MAX_VALUE;
            }
            total += add;
        }
        return total;
    }
}

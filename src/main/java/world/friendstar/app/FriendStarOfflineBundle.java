/*
 * Reads the packaged JSON manifest of offline assets once, in the constructor. It keeps a set of
 * normalized relative paths along with the declared count, declared byte total and Android version
 * string. contains() normalizes its argument the same way before looking it up, so callers may
 * pass leading slashes, backslashes or mixed case. statusJson() reports whether loading worked and
 * whether the declared count matches the kept paths. Any read or parse failure leaves an empty set
 * and marks the manifest as not loaded.
 */
package world.friendstar.app;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Collections;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/** Loads the packaged offline asset manifest and reports its status. */
public final class FriendStarOfflineBundle {
  private static final String MANIFEST_ASSET = "offline_core_manifest.json";
  private final Set<String> packagedPaths;
  private final int declaredCount;
  private final long declaredBytes;
  private final String androidVersion;
  private final boolean manifestLoaded;

  public FriendStarOfflineBundle(Context context) {
    final HashSet<String> paths = new HashSet<String>();
    int count = 0;
    long bytes = 0L;
    String version = "";
    boolean loaded = false;
    try {
      final InputStream input = context.getApplicationContext().getAssets().open(MANIFEST_ASSET);
      final ByteArrayOutputStream output = new ByteArrayOutputStream();
      final byte[] buffer = new byte[8192];
      int read;
      while ((read = input.read(buffer)) >= 0) output.write(buffer, 0, read);
      input.close();
      final JSONObject root = new JSONObject(output.toString("UTF-8"));
      version = root.optString("android_version", "");
      // Negative or missing values become 0, so later checks only ever see zero or a positive
      // count.
      count = Math.max(0, root.optInt("count", 0));
      bytes = Math.max(0L, root.optLong("bytes", 0L));
      final JSONArray entries = root.optJSONArray("entries");
      if (entries != null) {
        for (int i = 0; i < entries.length(); i++) {
          final JSONObject row = entries.optJSONObject(i);
          if (row == null) continue;
          final String path = normalize(row.optString("path", ""));
          // Duplicate paths and paths that differ only in case collapse into one entry, so
          // packaged_count can be lower than declared_count.
          if (!path.isEmpty()) paths.add(path);
        }
      }
      // A manifest that parses but yields no usable path still counts as not loaded.
      loaded = !paths.isEmpty();
    } catch (Throwable ignored) {}
    packagedPaths = Collections.unmodifiableSet(paths);
    declaredCount = count;
    declaredBytes = bytes;
    androidVersion = version;
    manifestLoaded = loaded;
  }

  public boolean contains(String relativePath) {
    final String normalized = normalize(relativePath);
    // A null path or one containing a parent step normalizes to empty and always returns false.
    return !normalized.isEmpty() && packagedPaths.contains(normalized);
  }

  public int packagedCount() { return packagedPaths.size(); }

  public JSONObject statusJson() {
    final JSONObject out = new JSONObject();
    try {
      out.put("schema", 1);
      out.put("manifest_loaded", manifestLoaded);
      out.put("manifest", MANIFEST_ASSET);
      out.put("android_version", androidVersion);
      out.put("declared_count", declaredCount);
      out.put("packaged_count", packagedPaths.size());
      out.put("declared_bytes", declaredBytes);
      // A declared count of 0 skips the match. For example, 120 declared but 118 kept reports not
      // ready.
      out.put("ready", manifestLoaded && (declaredCount <= 0 || declaredCount == packagedPaths.size()));
    } catch (Throwable ignored) {}
    return out;
  }

  /**
   * For example, "/Pages\\Feed.HTML" becomes "pages/feed.html", while "../x" or ".." becomes empty
   * and is rejected.
   */
  private static String normalize(String path) {
    if (path == null) return "";
    String value = path.trim().replace('\\', '/');
    while (value.startsWith("/")) value = value.substring(1);
    if (value.isEmpty() || value.contains("../") || value.equals("..")) return "";
    return value.toLowerCase(Locale.US);
  }
}

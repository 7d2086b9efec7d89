/*
 * Lays out a fixed directory tree inside the app's private files directory and creates it on
 * construction. Each folder is exposed through an accessor, and the vault reports recursive byte
 * totals both overall and per folder.
 */
package world.friendstar.app;

import android.content.Context;

import java.io.File;

import org.json.JSONObject;

/**
 * Android offline content container inside the app's private files directory.
 */
public final class FriendStarOfflineVault {
  private final File root;
  private final File assets;
  private final File media;
  private final File documents;
  private final File drafts;
  private final File temp;

  /**
   * Paths are fixed at construction; a failed directory creation here is not reported, so callers
   * should check ensureReady.
   */
  public FriendStarOfflineVault(Context context) {
    File files = context.getApplicationContext().getFilesDir();
    this.root = new File(files, "friendstar_offline");
    this.assets = new File(root, "assets");
    this.media = new File(root, "media");
    this.documents = new File(root, "documents");
    this.drafts = new File(root, "drafts");
    this.temp = new File(root, "temp");
    ensureReady();
  }

  /**
   * Stops at the first directory that cannot be created, so later ones may still be missing when
   * this returns false.
   */
  public boolean ensureReady() {
    return ensure(root) && ensure(assets) && ensure(media)
        && ensure(documents) && ensure(drafts) && ensure(temp);
  }

  public File root() { return root; }
  public File assets() { return assets; }
  public File media() { return media; }
  public File documents() { return documents; }
  public File drafts() { return drafts; }
  public File temp() { return temp; }

  public long bytesUsed() { return sizeOf(root); }

  /**
   * temp has no separate key but is counted in bytes. A put failure returns whatever keys were
   * already added.
   */
  public JSONObject statusJson() {
    JSONObject out = new JSONObject();
    try {
      out.put("ready", ensureReady());
      out.put("bytes", bytesUsed());
      out.put("assets_bytes", sizeOf(assets));
      out.put("media_bytes", sizeOf(media));
      out.put("documents_bytes", sizeOf(documents));
      out.put("drafts_bytes", sizeOf(drafts));
    } catch (Throwable ignored) {}
    return out;
  }

  private static boolean ensure(File dir) {
    // Fails if a regular file occupies the path, since mkdirs cannot replace it.
    return dir.isDirectory() || dir.mkdirs();
  }

  private static long sizeOf(File file) {
    if (file == null || !file.exists()) return 0L;
    if (file.isFile()) return Math.max(0L, file.length());
    long total = 0L;
    File[] children = file.listFiles();
    // A null listing, such as on an I/O error, counts as empty rather than failing.
    if (children == null) return 0L;
    for (File child : children) {
      long next = sizeOf(child);
      // Saturate instead of overflowing on very large trees.
      if (Long.MAX_VALUE - total < next) return Long.MAX_VALUE;
      total += next;
    }
    return total;
  }
}

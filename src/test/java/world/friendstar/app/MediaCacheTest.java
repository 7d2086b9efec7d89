package world.friendstar.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static world.friendstar.app.FriendStarLauncher.answer;

import android.content.Context;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.File;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.HashSet;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MediaCacheTest {
    /**
     * Milliseconds in a day, for setting file ages.
     */
    private static final long DAY = 24L * 60L * 60L * 1000L;
    private static final long MIB = 1024L * 1024L;

    @Test
    public void mediaLoadedOnlineIsKeptListedAndServedOffline() throws Exception {
        StandInProcess.start();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        WebView web = MainActivityStartTest.webViewOf(activity);
        WebViewClient client = shadowOf(web).getWebViewClient();
        OfflinePagesTest.offlineBridge(web).saveAuthenticatedAccount("u1", "Ada", "dark", "en", "https://social-app.example/");
        String image = "https://social-app.example/uploads/sample.png";
        // The bytes to compare with are read from the uploads folder named by the
        // friendstar.standin.uploads property.
        byte[] original = Files.readAllBytes(Paths.get(System.getProperty("friendstar.standin.uploads"), "sample.png"));

        // The page start comes first so the image that follows is tied to the profile page, which
        // is why the vault lists route_key profile.
        client.onPageStarted(web, "https://social-app.example/profile.php?user=u1", null);
        // Sent as a subresource (mainFrame false); the bytes must equal the source file exactly.
        assertArrayEquals(original, read(client.shouldInterceptRequest(web, FriendStarLauncher.get(image, false))));
        File[] kept = new File(activity.getFilesDir(), "friendstar_media_cache").listFiles();
        assertEquals(1, kept.length);
        // The kept name is 64 lowercase hex characters plus the original extension.
        assertTrue(kept[0].getName().matches("[0-9a-f]{64}\\.png"));
        assertTrue(new FriendStarOfflineStore(activity).mediaVaultJson("u1", 10).contains("\"route_key\":\"profile\""));

        // With no network, the browsing history page marks the image as available offline, and the
        // same request is answered from the cache.
        MainActivityStartTest.setOnline(false);
        assertTrue(answer(web, "https://social-app.example/__friendstar_offline/browsing-history").contains("Available offline"));
        assertArrayEquals(original, read(client.shouldInterceptRequest(web, FriendStarLauncher.get(image, false))));
    }

    @Test
    public void cacheMaintenanceKeepsEachFolderInBounds() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        long now = System.currentTimeMillis();
        File media = new File(context.getFilesDir(), "friendstar_media_cache");
        // Media ages: 181 days old is removed, 1 day old is kept, and a zero-length file is
        // removed whatever its age.
        File oldMedia = file(media, "old.png", 100, now - 181 * DAY);
        File freshMedia = file(media, "fresh.png", 100, now - DAY);
        File emptyMedia = file(media, "empty.png", 0, now);
        // Partial downloads: one 7 hours old is removed, one 1 hour old is kept.
        File stalePart = file(media, "a.png.part", 100, now - 7 * 60 * 60 * 1000L);
        File freshPart = file(media, "b.png.part", 100, now - 60 * 60 * 1000L);

        File perks = new File(context.getFilesDir(), "friendstar_perk_cache");
        // Three 400 MiB perks make 1200 MiB, over the 1 GiB (1024 MiB) bound. The unpinned oldest,
        // p1, is removed, leaving 800 MiB, so p2 stays, and the pinned file stays although it is
        // oldest.
        File pinnedOldest = file(perks, "pinned.webp", 400 * MIB, now - 4 * DAY);
        File oldest = file(perks, "p1.webp", 400 * MIB, now - 3 * DAY);
        File newer = file(perks, "p2.webp", 400 * MIB, now - 2 * DAY);
        // A .tmp perk file 2 hours old is removed.
        File staleTmp = file(perks, "p3.webp.tmp", 10, now - 2 * 60 * 60 * 1000L);
        // Pins are names without extension in the "perk_cache_pins" set of the "friendstar_native"
        // preferences; commit writes them before maintenance reads them.
        context.getSharedPreferences("friendstar_native", Context.MODE_PRIVATE).edit()
                .putStringSet("perk_cache_pins", new HashSet<>(Arrays.asList("pinned"))).commit();

        // Attachments sit in a folder per user; the 200-day-old m1.bin goes, and its fresh m1.mime
        // goes with it.
        File messages = new File(new File(context.getFilesDir(), "friendstar_message_attachment_cache"), "u1");
        File oldBin = file(messages, "m1.bin", 10, now - 200 * DAY);
        File oldMime = file(messages, "m1.mime", 10, now);
        File freshBin = file(messages, "m2.bin", 10, now);
        File freshMime = file(messages, "m2.mime", 10, now);

        // One maintenance pass; the checks below run straight after it returns.
        new FriendStarOfflineCacheIntegrity(context, null).runMaintenance(false);

        assertFalse("past the age limit", oldMedia.exists());
        assertTrue(freshMedia.exists());
        assertFalse("empty", emptyMedia.exists());
        assertFalse("a stale download", stalePart.exists());
        assertTrue("a download in progress", freshPart.exists());
        assertTrue("pinned perks stay", pinnedOldest.exists());
        assertFalse("least recently written goes first", oldest.exists());
        assertTrue("1 GiB holds the rest", newer.exists());
        assertFalse(staleTmp.exists());
        assertFalse(oldBin.exists());
        assertFalse("removed with its data", oldMime.exists());
        assertTrue(freshBin.exists() && freshMime.exists());
    }

    /** A file of that length (sparse, so large ones take no disk) written at that time. */
    private static File file(File dir, String name, long length, long modified) throws Exception {
        // setLength leaves the file sparse; the setLastModified result is asserted, because a
        // silent failure would keep the current time and change what maintenance removes.
        dir.mkdirs();
        File file = new File(dir, name);
        try (RandomAccessFile out = new RandomAccessFile(file, "rw")) {
            out.setLength(length);
        }
        assertTrue(file.setLastModified(modified));
        return file;
    }

    private static byte[] read(WebResourceResponse response) throws Exception {
        // A null response fails here rather than as a NullPointerException on getData.
        assertNotNull(response);
        try (InputStream in = response.getData()) {
            return in.readAllBytes();
        }
    }
}

/*
 * Checks the JNI-backed FriendStarOfflineNative against the Java route registry, and checks its
 * fingerprint function for stable, distinct, fixed-format output.
 */
package world.friendstar.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Runs under Robolectric, whose class loader holds the JNI library for the whole run. */
@RunWith(RobolectricTestRunner.class)
public class FriendStarOfflineNativeTest {
    @Test
    public void nativeContractMatchesTheRouteRegistry() {
        // Parity holds for the full registry list; supportsRoute accepts a known key and rejects
        // an unknown key and null.
        FriendStarOfflineNative.assertContractParity(FriendStarOfflineRouteRegistry.allRouteKeys());
        assertTrue(FriendStarOfflineNative.supportsRoute("party_room"));
        assertFalse(FriendStarOfflineNative.supportsRoute("unknown"));
        assertFalse(FriendStarOfflineNative.supportsRoute(null));

        // Same length, with one key swapped, so only the name differs; the check must throw
        // IllegalStateException naming the bad key.
        List<String> fewer = new ArrayList<>(FriendStarOfflineRouteRegistry.allRouteKeys());
        fewer.set(0, "not_a_route");
        try {
            FriendStarOfflineNative.assertContractParity(fewer);
            throw new AssertionError("an unknown route passed the parity check");
        } catch (IllegalStateException expected) {
            assertTrue(expected.getMessage().contains("not_a_route"));
        }
    }

    @Test
    public void fingerprintIsStableAndTellsValuesApart() {
        // The same input gives the same value, the output is 16 lowercase hex characters, "a" and
        // "b" differ, and null fingerprints like "".
        assertEquals(FriendStarOfflineNative.fingerprint("Grüße"), FriendStarOfflineNative.fingerprint("Grüße"));
        assertTrue(FriendStarOfflineNative.fingerprint("Grüße").matches("[0-9a-f]{16}"));
        assertNotEquals(FriendStarOfflineNative.fingerprint("a"), FriendStarOfflineNative.fingerprint("b"));
        assertEquals(FriendStarOfflineNative.fingerprint(""), FriendStarOfflineNative.fingerprint(null));
    }
}

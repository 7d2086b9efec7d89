/*
 * Loads a native library once, when the class is initialised, and exposes its offline route
 * contract to Java. assertContractParity checks that a Java route list matches that contract.
 */
package world.friendstar.app;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/** JNI bridge for the native offline-container contract. */
public final class FriendStarOfflineNative {
    static {
        // If the library cannot be loaded, initialising the class fails with UnsatisfiedLinkError
        // the first time it is used.
        System.loadLibrary("friendstar_offline_native");
    }

    private FriendStarOfflineNative() {
    }

    public static boolean supportsRoute(String route) {
        // A null route is answered false without crossing into native code.
        return route != null && nativeSupportsRoute(route);
    }

    public static String fingerprint(String value) {
        // Null is passed to native code as "".
        return nativeFingerprint(value == null ? "" : value);
    }

    public static void assertContractParity(List<String> javaRoutes) {
        // The checks run in order and throw IllegalStateException at the first mismatch: a version
        // other than 8, then a null list or a different count, then a route that is null, repeated
        // or unknown to native code, which the message names.
        if (nativeContractVersion() != 8) {
            throw new IllegalStateException("FriendStar offline native contract version mismatch");
        }
        if (javaRoutes == null || nativeRouteCount() != javaRoutes.size()) {
            throw new IllegalStateException("FriendStar offline route count mismatch");
        }
        final Set<String> seen = new LinkedHashSet<String>();
        for (String route : javaRoutes) {
            if (route == null || !seen.add(route) || !nativeSupportsRoute(route)) {
                throw new IllegalStateException("FriendStar offline route mismatch: " + route);
            }
        }
    }

    private static native int nativeContractVersion();

    private static native int nativeRouteCount();

    private static native boolean nativeSupportsRoute(String route);

    private static native String nativeFingerprint(String value);
}

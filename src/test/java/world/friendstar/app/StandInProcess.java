package world.friendstar.app;

import java.io.IOException;
import java.net.Socket;

import world.friendstar.standin.StandInServer;

/**
 * Starts the stand-in server (stubs/) once for the test run, in a JVM of its own as the site's
 * server would run: TLS does not work inside Robolectric's sandbox, which installs its own provider.
 */
final class StandInProcess {
    private static Process process;

    private StandInProcess() {
    }

    static synchronized void start() throws Exception {
        if (process != null) return;
        process = new ProcessBuilder(System.getProperty("java.home") + "/bin/java",
                "-Dfriendstar.standin.keystore=" + System.getProperty("friendstar.standin.keystore"),
                "-Dfriendstar.standin.uploads=" + System.getProperty("friendstar.standin.uploads"),
                "-cp", System.getProperty("java.class.path"), StandInServer.class.getName()).inheritIO().start();
        Runtime.getRuntime().addShutdownHook(new Thread(process::destroy));
        for (long end = System.currentTimeMillis() + 30000L; ; Thread.sleep(200L)) {
            try (Socket ignored = new Socket("127.0.0.1", 443)) {
                return;
            } catch (IOException notYet) {
                if (System.currentTimeMillis() > end) throw notYet;
            }
        }
    }
}

/*
 * Runs the app outside a test suite and holds the request helpers that the tests share. main runs
 * the nested Start class through JUnit so Robolectric can build MainActivity; Start prints the
 * first URL the WebView loads and, when the activity answers that URL itself, the page title. The
 * exit status is 0 only for a successful run. get builds a fake GET request, answer hands it to
 * the activity's shouldInterceptRequest and reads the body as UTF-8, and title pulls the text of
 * the first title element.
 */
package world.friendstar.app;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Starts the app under Robolectric, its host here (not a test): builds MainActivity, prints the
 * URL that the WebView was asked to load and, where the app answers that URL itself, the title of
 * the page it answers with. -Dfriendstar.offline=true starts it with no network.
 */
public final class FriendStarLauncher {
    public static void main(String[] args) {
        // Robolectric needs its own runner, so the start is run as a JUnit test; each failure's
        // trace goes to stderr.
        Result result = JUnitCore.runClasses(Start.class);
        result.getFailures().forEach(failure -> System.err.println(failure.getTrace()));
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @RunWith(RobolectricTestRunner.class)
    public static class Start {
        @Test
        public void start() {
            // The property is read before the activity is built, so with it set the activity
            // starts seeing no active network.
            if (Boolean.getBoolean("friendstar.offline")) {
                ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
                        .getSystemService(Context.CONNECTIVITY_SERVICE);
                shadowOf(cm).setActiveNetworkInfo(null);
            }
            MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
            // The WebView is taken as the first child of the content view, as
            // MainActivityStartTest.webViewOf does.
            WebView webView = (WebView) ((android.view.ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
            String url = shadowOf(webView).getLastLoadedUrl();
            System.out.println("FriendStar loads: " + url);
            String html = answer(webView, url);
            if (html != null) System.out.println("The app answers with the page: " + title(html));
        }
    }

    /** Asks the app's own WebViewClient for a main-frame GET of url; null when the app leaves it to the network. */
    static String answer(WebView webView, String url) {
        // Sent as a main-frame request; null comes back when the client returns no response or a
        // response with no body.
        WebResourceResponse response = shadowOf(webView).getWebViewClient().shouldInterceptRequest(webView, get(url, true));
        if (response == null || response.getData() == null) return null;
        try (InputStream in = response.getData()) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            // Reads the whole body; any read failure is rethrown unchecked so the calling test
            // fails.
            in.transferTo(out);
            return out.toString(StandardCharsets.UTF_8);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    static String title(String html) {
        // DOTALL lets a title span lines, and the lazy group stops at the first closing tag; ""
        // when there is no title.
        Matcher m = Pattern.compile("<title>(.*?)</title>", Pattern.DOTALL).matcher(html);
        return m.find() ? m.group(1) : "";
    }

    /**
     * Never a redirect or gesture and carries no headers; mainFrame chooses a page load (true) or
     * a subresource such as an image or script (false).
     */
    static WebResourceRequest get(String url, boolean mainFrame) {
        return new WebResourceRequest() {
            @Override public Uri getUrl() { return Uri.parse(url); }
            @Override public boolean isForMainFrame() { return mainFrame; }
            @Override public boolean isRedirect() { return false; }
            @Override public boolean hasGesture() { return false; }
            @Override public String getMethod() { return "GET"; }
            @Override public Map<String, String> getRequestHeaders() { return Collections.emptyMap(); }
        };
    }
}

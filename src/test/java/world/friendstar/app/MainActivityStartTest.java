/*
 * Checks which URL MainActivity loads first: the site root when online, the offline login with no
 * network, or the page named by EXTRA_URL, both at start and on a later intent. It also provides
 * webViewOf and setOnline, which the other tests use.
 */
package world.friendstar.app;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MainActivityStartTest {
    /**
     * Assumes the activity's WebView is the first child of the content view; the cast fails
     * otherwise.
     */
    static WebView webViewOf(MainActivity activity) {
        return (WebView) ((android.view.ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
    }

    /**
     * Only the offline case changes anything, so setOnline(true) leaves the network as it was;
     * call it before building the activity for the start to see it.
     */
    static void setOnline(boolean online) {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        if (!online) shadowOf(cm).setActiveNetworkInfo(null);
    }

    @Test
    public void onlineStartLoadsTheSiteRoot() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals("https://social-app.example/", shadowOf(webViewOf(activity)).getLastLoadedUrl());
    }

    @Test
    public void offlineStartLoadsTheOfflineLogin() {
        setOnline(false);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals(FriendStarOfflineLoginContainer.OFFLINE_LOGIN_URL, shadowOf(webViewOf(activity)).getLastLoadedUrl());
    }

    @Test
    public void friendstarUrlExtraOpensThatPage() {
        // A relative extra such as "messages.php?c=5" is resolved against the site root, while an
        // absolute URL given through onNewIntent is loaded as is.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class)
                .putExtra(MainActivity.EXTRA_URL, "messages.php?c=5");
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        assertEquals("https://social-app.example/messages.php?c=5", shadowOf(webViewOf(activity)).getLastLoadedUrl());
        activity.onNewIntent(new Intent().putExtra(MainActivity.EXTRA_URL, "https://social-app.example/party.php"));
        assertEquals("https://social-app.example/party.php", shadowOf(webViewOf(activity)).getLastLoadedUrl());
    }
}

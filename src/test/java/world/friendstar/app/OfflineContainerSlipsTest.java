/*
 * Renders three offline containers straight from store snapshots, without an activity: the
 * soulmate chat, the party lobby banners and the browsing history list. Each test first saves u1
 * as the signed-in account.
 */
package world.friendstar.app;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class OfflineContainerSlipsTest {
    private Context context;
    private FriendStarOfflineStore store;

    @Before
    public void signIn() {
        context = RuntimeEnvironment.getApplication();
        store = new FriendStarOfflineStore(context);
        store.saveAuthenticatedAccount("u1", "Ada", "dark", "en", "https://social-app.example/");
    }

    @Test
    public void soulmateKeepsAtMostThreeNewlinesInACachedMessage() {
        // The message holds five newlines; the page turns at most three into br tags, and the
        // "nnn" check catches an escaped backslash-n showing as letters.
        store.putSnapshot("soulmate", "https://social-app.example/soulmate.php", "application/json",
                "{\"viewer_user_id\":\"u1\",\"captured_at\":1700000000,\"state\":\"matched\","
                        + "\"messages\":[{\"text\":\"hello\\n\\n\\n\\n\\nthere\"}]}", 0L, "", "", "");
        String html = new FriendStarOfflineSoulmateContainer(context, store).renderSoulmateHtml();
        assertTrue(html.contains("hello<br><br><br>there"));
        assertFalse(html.contains("nnn"));
    }

    @Test
    public void partyLobbyShowsTheFirstValidBannerWhenTheFirstIsSkipped() {
        // The first banner is on another host and is skipped; data-banner follows each banner's
        // position in the list, so the second entry is active as 1 and the third is hidden as 2.
        store.putSnapshot("party_lobby", "https://social-app.example/party.php", "application/json",
                "{\"banners\":[{\"url\":\"https://elsewhere.example/a.png\"},{\"url\":\"https://social-app.example/b.png\"},"
                        + "{\"url\":\"https://social-app.example/c.png\"}]}", 0L, "", "", "");
        String html = new FriendStarOfflinePartyLobbyContainer(context, store).renderLobbyHtml();
        assertTrue(html.contains("class=\"offline-banner is-active\" data-banner=\"1\">"));
        assertTrue(html.contains("class=\"offline-banner\" data-banner=\"2\" hidden>"));
    }

    @Test
    public void browsingHistoryListsThePagesTheStoreRecorded() {
        // One visit is recorded; the page links to it, shows its title raw or with the apostrophe
        // escaped, and counts 1 recent page.
        store.recordBrowsingVisit("u1", "profile", "https://social-app.example/profile.php?user=u1", "Ada's profile");
        String html = new FriendStarOfflineBrowsingHistoryContainer(context, store).renderBrowsingHistoryHtml();
        assertTrue(html.contains("href=\"https://social-app.example/profile.php?user=u1\""));
        assertTrue(html.contains("Ada&#39;s profile") || html.contains("Ada's profile"));
        assertTrue(html.contains("<strong>1</strong><span>recent pages</span>"));
    }
}

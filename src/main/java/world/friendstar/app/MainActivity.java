/*
 * Hosts one WebView on the site and decides, for every request it makes, whether the answer comes
 * from a locally rendered offline page, a bundled asset, the media cache or the network. onCreate
 * builds the offline helpers around one shared FriendStarOfflineStore, runs their startup checks,
 * fills the route-to-renderer map, installs both JavaScript bridges and the Client, and only then
 * loads the requested or start URL. Client.shouldInterceptRequest sends offline-prefix and offline
 * main-frame requests to offlinePage, which is gated by offlineSession; OfflineBridge alone sets
 * that flag. Network callbacks notify the page and either tell the sync helpers or switch to the
 * offline pages, while onPageFinished records visits and hands new cookies to NativeEventService
 * and PartyBridge drives PartyAudioService.
 */
package world.friendstar.app;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.webkit.CookieManager;
import android.webkit.JavascriptInterface;
import android.webkit.MimeTypeMap;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Locale;
import java.util.HashMap;
import java.util.Map;
import java.util.function.Function;

/** The app's start: one full-screen WebView on the live site, or the offline pages without a network. */
public class MainActivity extends Activity {
    /**
     * Base for resolve, the cookie lookup in onPageFinished, and the start page whenever a network
     * is up.
     */
    public static final String SITE_ROOT = "https://social-app.example/";
    public static final String EXTRA_URL = "friendstar_url";
    /**
     * Any request whose path starts with this is answered by offlinePage whatever the
     * connectivity.
     */
    private static final String OFFLINE_PREFIX = "/__friendstar_offline/";

    private FriendStarOfflineStore store;
    private FriendStarOfflineBundle bundle;
    private FriendStarOfflineVault vault;
    /**
     * Told about restored connectivity in onConnectivityChanged as well as running recovery at
     * startup.
     */
    FriendStarOfflineFinalIntegration integration;
    FriendStarOfflineSyncCoordinator coordinator;
    private FriendStarOfflineCacheIntegrity cacheIntegrity;
    FriendStarOfflineReadinessAudit audit;
    private FriendStarOfflineWebStructureRegistry structures;
    private FriendStarOfflineLoginContainer login;
    /** Each route key's container, given the requested URL. */
    private final Map<String, Function<String, String>> pages = new HashMap<>();
    private WebView webView;
    private ConnectivityManager.NetworkCallback networkCallback;
    /**
     * Written only by OfflineBridge, whose methods run on a WebView thread, and read while
     * intercepting requests off the UI thread, hence volatile; false sends offline requests to the
     * login page.
     */
    private volatile boolean offlineSession;
    /**
     * Last cookie handed to NativeEventService; starting empty, the first nonblank cookie after an
     * online page load is always sent.
     */
    private String alertCookie = "";
    /** The page being shown, for the media vault. */
    private volatile String pageUrl = "";
    /**
     * Cleared when a page starts and set when it finishes, so media recorded during a load gets an
     * empty title.
     */
    private volatile String pageTitle = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Every helper below takes this one store, so all read and write the same offline data.
        store = new FriendStarOfflineStore(this);
        bundle = new FriendStarOfflineBundle(this);
        vault = new FriendStarOfflineVault(this);
        integration = new FriendStarOfflineFinalIntegration(store, bundle);
        coordinator = new FriendStarOfflineSyncCoordinator(store);
        cacheIntegrity = new FriendStarOfflineCacheIntegrity(this, store);
        audit = new FriendStarOfflineReadinessAudit(this, store, bundle);
        structures = new FriendStarOfflineWebStructureRegistry(this, store);
        login = new FriendStarOfflineLoginContainer(this, store);
        // Must follow the construction of store and login: the renderers take store, and the login
        // routes read the login field.
        registerPages();

        // These checks and recovery steps run before the WebView exists, so the first intercepted
        // request sees the store as they leave it.
        FriendStarOfflineNative.assertContractParity(FriendStarOfflineRouteRegistry.allRouteKeys());
        integration.runStartupRecovery();
        coordinator.runStartupRecovery();
        cacheIntegrity.runMaintenance(false);
        audit.runAudit();

        webView = new WebView(this);
        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        // Interfaces take effect from the next page load, so they are added before the first
        // loadUrl below.
        webView.addJavascriptInterface(new OfflineBridge(), "FriendStarAndroidOffline");
        webView.addJavascriptInterface(new PartyBridge(), "FriendStarAndroidParty");
        webView.setWebViewClient(new Client());
        setContentView(webView);
        // registerDefaultNetworkCallback reports an already connected default network through
        // onAvailable, so the online branch of onConnectivityChanged also runs once after start.
        followNetwork();
        String requested = getIntent().getStringExtra(EXTRA_URL);
        // A missing or blank extra picks startUrl; otherwise, for example, "messages.php?c=5"
        // resolves to SITE_ROOT followed by messages.php?c=5.
        webView.loadUrl(requested == null || requested.trim().isEmpty() ? startUrl() : resolve(requested));
    }

    private void registerPages() {
        FriendStarOfflineRegistrationContainer registration = new FriendStarOfflineRegistrationContainer(this, store);
        FriendStarOfflineStoriesContainer stories = new FriendStarOfflineStoriesContainer(this, store);
        FriendStarOfflineReelsContainer reels = new FriendStarOfflineReelsContainer(this, store);
        FriendStarOfflineGiftsContainer gifts = new FriendStarOfflineGiftsContainer(this, store);
        FriendStarOfflineSavedVideosContainer savedVideos = new FriendStarOfflineSavedVideosContainer(this, store);
        FriendStarOfflineNewsfeedContainer newsfeed = new FriendStarOfflineNewsfeedContainer(this, store);
        FriendStarOfflineNotificationsContainer notifications = new FriendStarOfflineNotificationsContainer(this, store);
        FriendStarOfflineBackpackContainer backpack = new FriendStarOfflineBackpackContainer(this, store);
        FriendStarOfflineStoreContainer shop = new FriendStarOfflineStoreContainer(this, store);
        FriendStarOfflinePartyLobbyContainer partyLobby = new FriendStarOfflinePartyLobbyContainer(this, store);
        FriendStarOfflineCoupleContainer couple = new FriendStarOfflineCoupleContainer(this, store);
        FriendStarOfflineSoulmateContainer soulmate = new FriendStarOfflineSoulmateContainer(this, store);
        FriendStarOfflineWalletHistoryContainer walletHistory = new FriendStarOfflineWalletHistoryContainer(this, store);
        FriendStarOfflineSellerWalletContainer sellerWallet = new FriendStarOfflineSellerWalletContainer(this, store);
        FriendStarOfflineSuperadminContainer superadmin = new FriendStarOfflineSuperadminContainer(this, store);
        FriendStarOfflineThemeContainer themes = new FriendStarOfflineThemeContainer(this, store);
        FriendStarOfflineAlternateUniverseContainer alternateUniverse = new FriendStarOfflineAlternateUniverseContainer(this, store);
        FriendStarOfflineBrowsingHistoryContainer browsingHistory = new FriendStarOfflineBrowsingHistoryContainer(this, store);
        FriendStarOfflineLanguageContainer language = new FriendStarOfflineLanguageContainer(this, store);
        // Renderers written as lambdas ignore the requested URL; the method references pass it on,
        // so those pages are rendered for the URL asked for.
        pages.put("login", url -> login.renderLoginHtml());
        pages.put("registration", url -> registration.renderRegistrationHtml());
        // A container in a method reference like this is constructed once, when registerPages
        // runs, not on each request.
        pages.put("profile", new FriendStarOfflineProfileContainer(this, store)::renderProfileHtml);
        pages.put("about", new FriendStarOfflineAboutContainer(this, store)::renderAboutHtml);
        pages.put("stories", url -> stories.renderStoriesHtml());
        pages.put("reels", url -> reels.renderReelsHtml());
        pages.put("photos", new FriendStarOfflinePhotosContainer(this, store)::renderPhotosHtml);
        pages.put("gifts", url -> gifts.renderGiftsHtml());
        pages.put("saved_videos", url -> savedVideos.renderSavedVideosHtml());
        pages.put("friendlist", new FriendStarOfflineFriendListContainer(this, store)::renderFriendListHtml);
        pages.put("newsfeed", url -> newsfeed.renderNewsfeedHtml());
        pages.put("notifications", url -> notifications.renderNotificationsHtml());
        pages.put("messages", new FriendStarOfflineMessagesContainer(this, store)::renderMessagesHtml);
        pages.put("backpack", url -> backpack.renderBackpackHtml());
        pages.put("store", url -> shop.renderStoreHtml());
        pages.put("global_chat", new FriendStarOfflineGlobalChatContainer(this, store)::renderGlobalChatHtml);
        pages.put("party_room", new FriendStarOfflinePartyRoomContainer(this, store)::renderRoomHtml);
        pages.put("party_lobby", url -> partyLobby.renderLobbyHtml());
        pages.put("games", new FriendStarOfflineGamesContainer(this, store)::renderGamesHtml);
        pages.put("couple", url -> couple.renderCoupleHtml());
        pages.put("soulmate", url -> soulmate.renderSoulmateHtml());
        pages.put("guild", new FriendStarOfflineGuildContainer(this, store)::renderGuildHtml);
        pages.put("groups", new FriendStarOfflineGroupsContainer(this, store)::renderGroupsHtml);
        pages.put("movies", new FriendStarOfflineMoviesContainer(this, store)::renderMoviesHtml);
        pages.put("watch_together", new FriendStarOfflineWatchTogetherContainer(this, store)::renderWatchTogetherHtml);
        pages.put("wallet_history", url -> walletHistory.renderWalletHistoryHtml());
        pages.put("seller_wallet", url -> sellerWallet.renderSellerWalletHtml());
        pages.put("superadmin", url -> superadmin.renderSuperadminHtml());
        pages.put("themes", url -> themes.renderThemesHtml());
        pages.put("alternate_universe", url -> alternateUniverse.renderAlternateUniverseHtml());
        pages.put("browsing_history", url -> browsingHistory.renderBrowsingHistoryHtml());
        pages.put("language_translation", url -> language.renderLanguageHtml());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Keeps getIntent in step with the latest request.
        setIntent(intent);
        String requested = intent.getStringExtra(EXTRA_URL);
        // Unlike onCreate, a missing or blank URL keeps the current page instead of loading the
        // start page.
        if (requested != null && !requested.trim().isEmpty()) webView.loadUrl(resolve(requested));
    }

    @Override
    protected void onDestroy() {
        try {
            // Any failure, such as a callback never registered because onCreate stopped early, is
            // ignored so super.onDestroy still runs.
            connectivity().unregisterNetworkCallback(networkCallback);
        } catch (Throwable ignored) {
        }
        super.onDestroy();
    }

    private String startUrl() {
        // Offline the app starts at the login page, because no offline session exists yet.
        return isOnline() ? SITE_ROOT : FriendStarOfflineLoginContainer.OFFLINE_LOGIN_URL;
    }

    /** "messages.php" becomes the site's messages page; an absolute URL stays as it is. */
    private static String resolve(String url) {
        try {
            // Relative URLs resolve against the site root, root-relative ones such as "/x" replace
            // its path, absolute ones pass through; text that URI rejects, such as one with an
            // inner space, falls back to SITE_ROOT.
            return URI.create(SITE_ROOT).resolve(url.trim()).toString();
        } catch (Throwable ignored) {
            return SITE_ROOT;
        }
    }

    private ConnectivityManager connectivity() {
        return (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
    }

    @SuppressWarnings("deprecation")
    boolean isOnline() {
        // Called from shouldInterceptRequest for many requests; no active network counts as
        // offline.
        NetworkInfo info = connectivity().getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    private void followNetwork() {
        networkCallback = new ConnectivityManager.NetworkCallback() {
            // Callbacks arrive on a ConnectivityManager thread, and the WebView may be used only
            // on the UI thread.
            @Override public void onAvailable(Network network) { runOnUiThread(() -> onConnectivityChanged(true)); }
            @Override public void onLost(Network network) { runOnUiThread(() -> onConnectivityChanged(false)); }
        };
        connectivity().registerDefaultNetworkCallback(networkCallback);
    }

    private void onConnectivityChanged(boolean online) {
        // Lets the loaded page's scripts react, reading event.detail.online as true or false.
        webView.evaluateJavascript("window.dispatchEvent(new CustomEvent('friendstar:connectivity-changed',{detail:{online:"
                + online + "}}))", null);
        if (online) {
            // The page is not reloaded when the network returns; only the two helpers are told.
            integration.onConnectivityRestored();
            coordinator.onConnectivityRestored();
        } else {
            // Losing the network always leaves the current page: home if an offline session began,
            // login otherwise, loaded through Client like any other request.
            webView.loadUrl(offlineSession ? FriendStarOfflineLoginContainer.OFFLINE_HOME_URL
                    : FriendStarOfflineLoginContainer.OFFLINE_LOGIN_URL);
        }
    }

    /**
     * The page that the app answers for url with no network: the route's bundled structure or
     * container. Live pages and the home page wait for the offline session; before it, the login page.
     */
    private String offlinePage(String url, String path) {
        // Trace without a session: "/messages.php" is not an offline path and the offline home
        // path is excluded, so both get login; any other path under the prefix goes on to the
        // route lookup.
        boolean offlinePath = path.startsWith(OFFLINE_PREFIX);
        if (!offlineSession && (!offlinePath || path.equals(OFFLINE_PREFIX + "home"))) return login.renderLoginHtml();
        // Only a session reaches this line, so the offline home page appears only after
        // beginOfflineSession succeeds.
        if (path.equals(OFFLINE_PREFIX + "home")) return login.renderHomeHtml();
        String route = FriendStarOfflineRouteRegistry.routeKeyForUrl(url);
        // A registered web structure for the route wins over the container in pages.
        if (structures.hasStructure(route)) return structures.render(route, url);
        Function<String, String> page = pages.get(route);
        if (page != null) return page.apply(url);
        // With neither, a session gets home; without one, this line is reached only for offline
        // paths other than home.
        return offlineSession ? login.renderHomeHtml() : login.renderLoginHtml();
    }

    /**
     * Site media under /uploads/ (what the store's media vault accepts): online it is fetched, kept
     * in friendstar_media_cache under the name that the Browsing History page looks for and recorded
     * in the vault; offline a kept file is served to the account that has it in its vault.
     */
    private WebResourceResponse media(WebResourceRequest request) throws Exception {
        Uri uri = request.getUrl();
        String url = uri.toString();
        // Returning null lets the WebView fetch the resource itself; non-GET requests are never
        // kept.
        if (!"GET".equals(request.getMethod()) || uri.getPath() == null) return null;
        // The extension comes from the path, lowercased; getMimeTypeFromExtension returns null for
        // an unknown one.
        String extension = MimeTypeMap.getFileExtensionFromUrl(uri.getPath()).toLowerCase(Locale.US);
        String mime = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
        String account = store.offlineAccountId();
        boolean online = isOnline();
        // Online, recordMediaVaultItem decides whether this URL is kept, filed under the page now
        // loading with a type such as "image" for "image/jpeg", or "media" when the MIME type is
        // unknown; offline, only a URL in this account's vault is served.
        if (online ? !store.recordMediaVaultItem(account, url, mime == null ? "media" : mime.substring(0, mime.indexOf('/')),
                FriendStarOfflineRouteRegistry.routeKeyForUrl(pageUrl), pageUrl, pageTitle) : !store.hasMediaVaultItem(account, url)) return null;
        // The name is the SHA-256 of the URL as exactly 64 hex digits (%064x keeps the leading
        // zeros of the positive BigInteger), then "." and the extension, so one URL always maps to
        // one file.
        File kept = new File(new File(getFilesDir(), "friendstar_media_cache"), String.format("%064x", new BigInteger(1,
                MessageDigest.getInstance("SHA-256").digest(url.getBytes(StandardCharsets.UTF_8)))) + "." + extension);
        // Offline, a vault entry whose file was never written returns null.
        if (!online) return kept.isFile() ? new WebResourceResponse(mime, null, new FileInputStream(kept)) : null;
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        String cookie = CookieManager.getInstance().getCookie(url);
        // Sends the WebView's cookies so the server sees the same signed-in session.
        if (cookie != null) connection.setRequestProperty("Cookie", cookie);
        // Any other status returns null and nothing is written.
        if (connection.getResponseCode() != 200) return null;
        // Writing to a ".part" file and then renaming means the kept name, which offline requests
        // look up, never points at a half-written file.
        File part = new File(kept.getPath() + ".part");
        kept.getParentFile().mkdirs();
        try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(part)) {
            in.transferTo(out);
        }
        // A failed rename also returns null; on success the response streams from the kept file,
        // not from the connection.
        return part.renameTo(kept) ? new WebResourceResponse(mime, null, new FileInputStream(kept)) : null;
    }

    private static WebResourceResponse html(String html) {
        // Offline pages are encoded and labelled UTF-8, so non-ASCII text survives.
        return new WebResourceResponse("text/html", "UTF-8", new ByteArrayInputStream(html.getBytes(StandardCharsets.UTF_8)));
    }

    private class Client extends WebViewClient {
        @Override
        public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
            String url = request.getUrl().toString();
            String path = request.getUrl().getPath() == null ? "" : request.getUrl().getPath();
            // Precedence groups this as prefix OR (main frame AND offline): offline subresources
            // such as scripts and images fall through to the bundle and media checks below.
            if (path.startsWith(OFFLINE_PREFIX) || request.isForMainFrame() && !isOnline()) {
                return html(offlinePage(url, path));
            }
            try {
                // A GET for a bundled path is served from the app's assets with the leading slash
                // removed, so "/js/app.js" opens asset "js/app.js"; the MIME type may be null for
                // an unknown extension.
                if ("GET".equals(request.getMethod()) && bundle.contains(path)) {
                    return new WebResourceResponse(MimeTypeMap.getSingleton().getMimeTypeFromExtension(
                            MimeTypeMap.getFileExtensionFromUrl(path)), null, getAssets().open(path.substring(1)));
                }
                return media(request);
            } catch (Exception e) {
                return null;
            }
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            // Set before the page's media requests, so media() files them under this page.
            pageUrl = url;
            pageTitle = "";
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            pageTitle = view.getTitle();
            // Titles are kept offline too, but visits are recorded only while online.
            if (!isOnline()) return;
            String route = FriendStarOfflineRouteRegistry.routeKeyForUrl(url);
            store.recordVisit(route, url, pageTitle);
            store.recordBrowsingVisit(store.offlineAccountId(), route, url, pageTitle);
            String cookie = CookieManager.getInstance().getCookie(SITE_ROOT);
            // NativeEventService is started only when the cookie is nonblank and differs from the
            // last one sent, so reloads with the same session do not restart it.
            if (cookie != null && !cookie.trim().isEmpty() && !cookie.equals(alertCookie)) {
                alertCookie = cookie;
                startService(new Intent(MainActivity.this, NativeEventService.class)
                        .putExtra(NativeEventService.EXTRA_COOKIE, cookie));
            }
        }
    }

    /** window.FriendStarAndroidOffline: the offline pages' controls, and the store for pages served online. */
    public class OfflineBridge {
        @JavascriptInterface public boolean isOnline() { return MainActivity.this.isOnline(); }

        @JavascriptInterface public String offlineAccount() {
            String account = store.authenticatedAccountJson();
            // An empty store value becomes "{}", so page scripts always get a JSON object.
            return account.isEmpty() ? "{}" : account;
        }

        @JavascriptInterface public boolean beginOfflineSession() {
            // The session begins only if an account was saved earlier through
            // saveAuthenticatedAccount; the page learns the outcome from the return value.
            offlineSession = store.hasAuthenticatedAccount();
            return offlineSession;
        }

        @JavascriptInterface public void setOfflineAppTheme(String theme) {
            store.saveAppTheme(theme);
            // Saved locally and also marked pending, which pendingAppTheme and
            // clearPendingAppTheme expose to the online page later.
            store.markAppThemePendingSync(theme);
        }

        @JavascriptInterface public boolean setOfflineLanguagePreference(String language) { return store.saveOfflineLanguagePreference(language, true); }
        @JavascriptInterface public void saveOfflineRegistrationDraft(String email) { store.saveRegistrationDraft(email); }
        @JavascriptInterface public void clearOfflineRegistrationDraft() { store.clearRegistrationDraft(); }
        /**
         * Drafts are keyed by the current offline account and the peer.
         */
        @JavascriptInterface public void saveOfflineMessageDraft(String peerUserId, String text) { store.saveMessageDraft(store.offlineAccountId(), peerUserId, text); }
        @JavascriptInterface public void clearOfflineMessageDraft(String peerUserId) { store.clearMessageDraft(store.offlineAccountId(), peerUserId); }

        @JavascriptInterface public boolean setOfflinePartySeat(String room, int seat, int count) {
            store.saveOfflinePartySeat(room, seat, count);
            // Reads the seat back with the same count and returns whether it matches, so the page
            // learns whether the store kept the requested seat.
            return store.offlinePartySeat(room, count) == seat;
        }

        @JavascriptInterface public void setOfflinePartyRoomTheme(String room, String theme) { store.saveOfflineRoomTheme(room, theme); }
        @JavascriptInterface public void setOfflinePartySpeaker(String room, boolean enabled) { store.saveOfflinePartySpeaker(room, enabled); }
        @JavascriptInterface public void setOfflinePartyMuted(String room, boolean muted) { store.saveOfflinePartyMuted(room, muted); }

        @JavascriptInterface public boolean setOfflinePartyClosePending(String room, boolean pending) {
            store.saveOfflinePartyClosePending(room, pending);
            // Same read-back check as for the seat.
            return store.offlinePartyClosePending(room) == pending;
        }

        /**
         * Used by pages served online to leave snapshots and account data behind in the store.
         */
        @JavascriptInterface public boolean putSnapshot(String routeKey, String url, String contentType, String payload, long expiresAt,
                                                        String serverVersion, String etag, String lastModified) {
            return store.putSnapshot(routeKey, url, contentType, payload, expiresAt, serverVersion, etag, lastModified);
        }

        @JavascriptInterface public void markServerSync(String routeKey, String syncToken) { store.markServerSync(routeKey, syncToken); }

        @JavascriptInterface public void saveAuthenticatedAccount(String userId, String displayName, String theme, String language, String lastUrl) {
            store.saveAuthenticatedAccount(userId, displayName, theme, language, lastUrl);
        }

        /**
         * Clearing the account also ends the offline session, so the next offline page is the
         * login page.
         */
        @JavascriptInterface public void clearAuthenticatedAccount() { store.clearAuthenticatedAccount(); offlineSession = false; }
        @JavascriptInterface public void saveThemeCatalog(String rawJson) { store.saveThemeCatalog(rawJson); }

        @JavascriptInterface public boolean saveOfflineLanguagePack(String viewerUserId, String language, String label,
                                                                    String autoTranslateJson, String uiCoreJson, String translationsJson) {
            return store.saveOfflineLanguagePack(viewerUserId, language, label, autoTranslateJson, uiCoreJson, translationsJson);
        }

        @JavascriptInterface public boolean saveFullPageSnapshot(String accountId, String routeKey, String url, String title, String html, long scrollY) {
            return store.saveFullPageSnapshot(accountId, routeKey, url, title, html, scrollY);
        }

        @JavascriptInterface public boolean recordMediaVaultItem(String accountId, String mediaUrl, String mediaType, String routeKey, String pageUrl, String title) {
            return store.recordMediaVaultItem(accountId, mediaUrl, mediaType, routeKey, pageUrl, title);
        }

        @JavascriptInterface public String pendingAppTheme() { return store.pendingAppTheme(); }
        @JavascriptInterface public void clearPendingAppTheme(String expectedTheme) { store.clearPendingAppTheme(expectedTheme); }
        @JavascriptInterface public String pendingOfflineLanguage() { return store.pendingOfflineLanguage(); }
        @JavascriptInterface public void clearPendingOfflineLanguage(String expectedLanguage) { store.clearPendingOfflineLanguage(expectedLanguage); }
        @JavascriptInterface public String offlinePartySyncStateJson(String roomId, int seatCount) { return store.offlinePartySyncStateJson(roomId, seatCount); }
        @JavascriptInterface public void acknowledgeOfflinePartySync(String roomId, String key) { store.acknowledgeOfflinePartySync(roomId, key); }
    }

    /** window.FriendStarAndroidParty: keeps the party room's audio and MIC seat alive in PartyAudioService. */
    public class PartyBridge {
        @JavascriptInterface public void setPartySession(boolean active, String url) {
            // Starts or stops PartyAudioService with only the page URL; the five-argument form
            // also passes room, seat token and API URL.
            startService(partyIntent(active).putExtra(PartyAudioService.EXTRA_URL, url));
        }

        @JavascriptInterface public void setPartySession(boolean active, String url, String roomId, String seatToken, String apiUrl) {
            startService(partyIntent(active).putExtra(PartyAudioService.EXTRA_URL, url)
                    .putExtra(PartyAudioService.EXTRA_ROOM_ID, roomId)
                    .putExtra(PartyAudioService.EXTRA_SEAT_TOKEN, seatToken)
                    .putExtra(PartyAudioService.EXTRA_API_URL, apiUrl));
        }

        @JavascriptInterface public void setMicrophoneActive(boolean active) {
            // Sent as a start only while the service runs, so a microphone change never starts
            // party audio by itself.
            if (PartyAudioService.isRunning()) startService(partyIntent(true).putExtra(PartyAudioService.EXTRA_MIC_ACTIVE, active));
        }

        private Intent partyIntent(boolean active) {
            // active true gives ACTION_START, false gives ACTION_STOP.
            return new Intent(MainActivity.this, PartyAudioService.class)
                    .setAction(active ? PartyAudioService.ACTION_START : PartyAudioService.ACTION_STOP);
        }
    }
}

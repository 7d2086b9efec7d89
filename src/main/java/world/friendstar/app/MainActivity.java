package world.friendstar.app;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.net.URI;

/** The app's start: one full-screen WebView on the live site, or the offline pages without a network. */
public class MainActivity extends Activity {
    public static final String SITE_ROOT = "https://social-app.example/";
    public static final String EXTRA_URL = "friendstar_url";

    private FriendStarOfflineStore store;
    private FriendStarOfflineBundle bundle;
    private FriendStarOfflineVault vault;
    private FriendStarOfflineFinalIntegration integration;
    private FriendStarOfflineSyncCoordinator coordinator;
    private FriendStarOfflineCacheIntegrity cacheIntegrity;
    private FriendStarOfflineReadinessAudit audit;
    private FriendStarOfflineWebStructureRegistry structures;
    private FriendStarOfflineLoginContainer login;
    private WebView webView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        store = new FriendStarOfflineStore(this);
        bundle = new FriendStarOfflineBundle(this);
        vault = new FriendStarOfflineVault(this);
        integration = new FriendStarOfflineFinalIntegration(store, bundle);
        coordinator = new FriendStarOfflineSyncCoordinator(store);
        cacheIntegrity = new FriendStarOfflineCacheIntegrity(this, store);
        audit = new FriendStarOfflineReadinessAudit(this, store, bundle);
        structures = new FriendStarOfflineWebStructureRegistry(this, store);
        login = new FriendStarOfflineLoginContainer(this, store);

        FriendStarOfflineNative.assertContractParity(FriendStarOfflineRouteRegistry.allRouteKeys());
        integration.runStartupRecovery();
        coordinator.runStartupRecovery();
        cacheIntegrity.runMaintenance(false);
        audit.runAudit();

        webView = new WebView(this);
        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        webView.setWebViewClient(new WebViewClient());
        setContentView(webView);
        String requested = getIntent().getStringExtra(EXTRA_URL);
        webView.loadUrl(requested == null || requested.trim().isEmpty() ? startUrl() : resolve(requested));
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        String requested = intent.getStringExtra(EXTRA_URL);
        if (requested != null && !requested.trim().isEmpty()) webView.loadUrl(resolve(requested));
    }

    private String startUrl() {
        return isOnline() ? SITE_ROOT : FriendStarOfflineLoginContainer.OFFLINE_LOGIN_URL;
    }

    /** "messages.php" becomes the site's messages page; an absolute URL stays as it is. */
    private static String resolve(String url) {
        try {
            return URI.create(SITE_ROOT).resolve(url.trim()).toString();
        } catch (Throwable ignored) {
            return SITE_ROOT;
        }
    }

    @SuppressWarnings("deprecation")
    boolean isOnline() {
        ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }
}

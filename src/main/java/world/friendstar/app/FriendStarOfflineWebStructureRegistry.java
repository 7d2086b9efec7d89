/*
 * Serves offline HTML for a route. It loads a bundled asset named after the normalized route key
 * and fills in its theme and URL placeholders. hasStructure only checks that the asset opens.
 * render returns an empty string when the key normalizes to UNKNOWN or the asset is missing or
 * unreadable, so callers can treat empty as no page.
 */
package world.friendstar.app;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Locale;

/** Renders bundled page structures for FriendStar routes from the app's assets. */
public final class FriendStarOfflineWebStructureRegistry {
    private static final String ROOT = "offline_structures/";
    private final Context context;
    private final FriendStarOfflineStore store;

    public FriendStarOfflineWebStructureRegistry(Context context, FriendStarOfflineStore store) {
        this.context = context.getApplicationContext(); this.store = store;
    }

    public boolean hasStructure(String routeKey) {
        String safe = FriendStarOfflineRouteRegistry.normalizeRouteKey(routeKey);
        if (FriendStarOfflineRouteRegistry.UNKNOWN.equals(safe)) return false;
        // Opens and closes the asset only to test that it exists, so a missing file or any other
        // failure yields false.
        try (InputStream ignored = context.getAssets().open(ROOT + safe + ".html")) { return true; }
        catch (Throwable ignored) { return false; }
    }

    public String render(String routeKey, String originalUrl) {
        String safe = FriendStarOfflineRouteRegistry.normalizeRouteKey(routeKey);
        if (FriendStarOfflineRouteRegistry.UNKNOWN.equals(safe)) return "";
        String html = read(ROOT + safe + ".html"); if (html.isEmpty()) return "";
        // A store that throws falls back to dark, and safeTheme also maps any value other than
        // lowercase letters, digits, underscore or hyphen to dark.
        String theme = "dark"; try { theme = store == null ? "dark" : safeTheme(store.appTheme()); } catch (Throwable ignored) {}
        String url = safeUrl(originalUrl);
        html = html.replace("{{APP_THEME}}", htmlAttribute(theme));
        // The URL is escaped for a single-quoted JavaScript string, so the asset must place this
        // placeholder inside single quotes. Backslashes are escaped before quotes so added escapes
        // are not doubled, and angle brackets become \x3C and \x3E so the URL cannot end the
        // script block.
        html = html.replace("{{ORIGINAL_URL}}", jsSingleQuoted(url));
        return html;
    }

    /**
     * Copies the stream in 8 KB chunks and decodes it as UTF-8, and any read error yields an empty
     * string.
     */
    private String read(String asset) { try (InputStream input = context.getAssets().open(asset); ByteArrayOutputStream out = new ByteArrayOutputStream()) { byte[] b=new byte[8192]; for(int n; (n=input.read(b))>=0; ) out.write(b,0,n); return out.toString(StandardCharsets.UTF_8.name()); } catch(Throwable ignored){return "";} }
    /**
     * Only URLs on the app's own site origin pass, capped at 2048 characters, and null or any
     * other value becomes the site root.
     */
    private static String safeUrl(String raw){ if(raw==null)return "https://social-app.example/"; String u=raw.trim(); if(u.startsWith("https://social-app.example/") || u.equals("https://social-app.example")) return u.length()>2048?u.substring(0,2048):u; return "https://social-app.example/"; }
    private static String safeTheme(String raw){ String v=raw==null?"":raw.trim().toLowerCase(Locale.US); return v.matches("[a-z0-9_-]{1,80}")?v:"dark"; }
    /**
     * Double quotes are escaped but single quotes are not, so the theme placeholder belongs inside
     * a double-quoted attribute.
     */
    private static String htmlAttribute(String raw){ return (raw==null?"":raw).replace("&","&amp;").replace("\"","&quot;").replace("<","&lt;").replace(">","&gt;"); }
    /**
     * Carriage returns and newlines are dropped because a raw line break inside a single-quoted
     * JavaScript string is a syntax error.
     */
    private static String jsSingleQuoted(String raw){ if (raw == null) return ""; return raw.replace("\\", "\\\\").replace("'", "\\'").replace("<", "\\x3C").replace(">", "\\x3E").replace("\r", "").replace("\n", ""); }
}

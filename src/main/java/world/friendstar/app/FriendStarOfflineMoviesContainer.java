package world.friendstar.app;

import android.content.Context;
import android.net.Uri;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Read-only Android offline Movies container using only metadata and already
 * eligible movie files that the Movies page requested for the authenticated
 * account. Playback progress, views, comments, ratings, purchases and server
 * authorization are never minted or synchronized offline.
 */
public final class FriendStarOfflineMoviesContainer {

    public static final String OFFLINE_MOVIES_PATH = "/__friendstar_offline/movies";
    public static final String OFFLINE_MOVIES_URL = "https://social-app.example" + OFFLINE_MOVIES_PATH;

    private final Context context;
    private final FriendStarOfflineStore store;

    public FriendStarOfflineMoviesContainer(Context context, FriendStarOfflineStore store) {
        this.context = context.getApplicationContext();
        this.store = store;
    }

    public String renderMoviesHtml(String requestUrl) {
        String shell = readAssetText("offline_pages/movies.html");
        if (!shell.trim().isEmpty()) {
            return shell;
        }

        String theme = store == null ? "dark" : safeTheme(store.appTheme());
        JSONObject account = account();
        String accountId = safeId(account.optString("user_id", ""));
        String accountName = safeText(account.optString("display_name", "FriendStar User"), 180);
        JSONObject payload = cachedPayload(accountId);
        JSONArray library = payload.optJSONArray("library");
        JSONArray movies = payload.optJSONArray("movies");
        long capturedAt = Math.max(0L, payload.optLong("captured_at", 0L));
        String requestedKey = requestedMovieKey(requestUrl);
        if (requestedKey.isEmpty()) {
            requestedKey = safeKey(payload.optString("last_movie_key", ""));
        }
        JSONObject selected = findMovie(movies, requestedKey);

        StringBuilder body = new StringBuilder();
        if (accountId.isEmpty()) {
            body.append(empty("Offline account required", "Sign in online once so FriendStar can keep Movie browsing history scoped to the correct account on this device."));
        } else if (capturedAt <= 0L) {
            body.append(empty("No Movies cache yet", "Open Movies while online and browse or play a movie. FriendStar will retain only the movie information and eligible media that this account already loaded."));
        } else {
            body.append(renderLibrary(library, movies, selected == null ? "" : safeKey(selected.optString("key", ""))));
            if (selected != null) {
                body.append(renderMovie(selected));
            } else {
                body.append(empty("Select a cached movie", "Only movies already rendered online for this account can be opened here."));
            }
        }

        return "<!doctype html><html lang=\"en\" data-theme=\"" + h(theme)
                + "\" data-account-theme=\"" + h(theme) + "\" data-theme-render-access=\"1\"><head>"
                + "<meta charset=\"utf-8\"><meta name=\"viewport\" content=\"width=device-width,initial-scale=1,viewport-fit=cover\">"
                + "<title>Offline Movies</title>"
                + "<link rel=\"stylesheet\" href=\"https://social-app.example/assets/css/core/friendstar.css\">"
                + "<link rel=\"stylesheet\" href=\"https://social-app.example/assets/css/core/offline_theme_contrast.css\">"
                + styles()
                + "</head><body><main class=\"shell\">"
                + "<nav class=\"nav\"><b>FriendStar</b><span>Offline Movies</span><a href=\"https://social-app.example/__friendstar_offline/home\">Offline Home</a><a href=\"https://social-app.example/__friendstar_offline/themes\">App Themes</a></nav>"
                + "<header class=\"head\"><div><span class=\"pill\">Account-scoped browsing cache</span><h1>🎬 Movies</h1><p>Previously browsed movie metadata, posters and eligible FriendStar-hosted movie files already cached by the APK.</p></div><button id=\"liveMovies\" type=\"button\" disabled>Waiting for internet…</button></header>"
                + body
                + (capturedAt > 0L ? "<small class=\"captured\">Last local Movies sync: " + h(String.valueOf(capturedAt)) + "</small>" : "")
                + "<div class=\"readonly\"><strong>Offline read-only.</strong> Movie discovery refresh, server watch counters/history, ratings, comments, purchases, entitlements, streaming authorization, Watch Together creation and every other server mutation remain online-only. Local playback position is device-only and is never synchronized as authoritative server state.</div>"
                + "</main>"
                + reconnectScript()
                + mediaScript()
                + "</body></html>";
    }

    private String renderLibrary(JSONArray library, JSONArray movies, String selectedKey) {
        StringBuilder out = new StringBuilder();
        out.append("<section class=\"card\"><div class=\"section-head\"><div><span class=\"pill\">Cached library</span><h2>Movies already browsed</h2></div></div><div class=\"movie-grid\">");
        int rendered = 0;
        if (library != null) {
            for (int index = 0; index < library.length() && rendered < 160; index++) {
                JSONObject item = sanitizeMovieCard(library.optJSONObject(index));
                if (item.length() == 0) continue;
                appendMovieCard(out, item, safeKey(item.optString("key", "")).equals(selectedKey));
                rendered++;
            }
        }
        if (rendered == 0 && movies != null) {
            for (int index = 0; index < movies.length() && rendered < 160; index++) {
                JSONObject movie = sanitizeMovie(movies.optJSONObject(index));
                if (movie.length() == 0) continue;
                appendMovieCard(out, movie, safeKey(movie.optString("key", "")).equals(selectedKey));
                rendered++;
            }
        }
        if (rendered == 0) out.append("<p class=\"muted\">No cached Movie cards are available yet.</p>");
        out.append("</div></section>");
        return out.toString();
    }

    private static void appendMovieCard(StringBuilder out, JSONObject movie, boolean selected) {
        String key = safeKey(movie.optString("key", ""));
        String title = safeText(movie.optString("title", "Movie"), 220);
        String subtitle = safeText(movie.optString("subtitle", ""), 260);
        String meta = safeText(movie.optString("meta", ""), 260);
        String poster = safeImageUrl(movie.optString("poster_url", ""));
        out.append("<a class=\"movie-card").append(selected ? " selected" : "")
                .append("\" href=\"").append(OFFLINE_MOVIES_URL).append("?key=").append(Uri.encode(key)).append("\">")
                .append(poster.isEmpty() ? "<div class=\"poster fallback\">🎞️</div>" : "<img class=\"poster\" src=\"" + h(poster) + "\" alt=\"\">")
                .append("<div class=\"movie-copy\"><strong>").append(h(title)).append("</strong>");
        if (!subtitle.isEmpty()) {
            out.append("<span>").append(h(subtitle)).append("</span>");
        }
        if (!meta.isEmpty()) {
            out.append("<small>").append(h(meta)).append("</small>");
        }
        out.append("</div></a>");
    }

    private static String renderMovie(JSONObject movie) {
        movie = sanitizeMovie(movie);
        if (movie.length() == 0) return "";
        String title = safeText(movie.optString("title", "Movie"), 220);
        String subtitle = safeText(movie.optString("subtitle", ""), 260);
        String description = safeMultiline(movie.optString("description", ""), 4000);
        String meta = safeText(movie.optString("meta", ""), 300);
        String poster = safeImageUrl(movie.optString("poster_url", ""));
        String backdrop = safeImageUrl(movie.optString("backdrop_url", ""));
        String video = safeVideoUrl(movie.optString("video_url", ""));
        double positionSeconds = safeSeconds(movie.optDouble("position_seconds", 0.0));
        double durationSeconds = safeSeconds(movie.optDouble("duration_seconds", 0.0));
        long viewedAt = Math.max(0L, movie.optLong("viewed_at", 0L));
        StringBuilder out = new StringBuilder();
        out.append("<section class=\"card movie-detail\">")
                .append(backdrop.isEmpty() ? "" : "<img class=\"backdrop\" src=\"" + h(backdrop) + "\" alt=\"\">")
                .append("<div class=\"hero\">")
                .append(poster.isEmpty() ? "<div class=\"hero-poster fallback\">🎬</div>" : "<img class=\"hero-poster\" src=\"" + h(poster) + "\" alt=\"\">")
                .append("<div><span class=\"pill\">Previously browsed</span><h2>").append(h(title)).append("</h2>");
        if (!subtitle.isEmpty()) out.append("<p class=\"subtitle\">").append(h(subtitle)).append("</p>");
        if (!meta.isEmpty()) out.append("<small>").append(h(meta)).append("</small>");
        if (!description.isEmpty()) out.append("<p class=\"description\">").append(h(description)).append("</p>");
        if (positionSeconds > 0.0 || durationSeconds > 0.0) {
            out.append("<div class=\"progress-copy\">Local playback position: ").append(h(formatSeconds(positionSeconds)));
            if (durationSeconds > 0.0) out.append(" / ").append(h(formatSeconds(durationSeconds)));
            out.append("</div>");
        }
        out.append("</div></div>");
        if (!video.isEmpty()) {
            out.append("<section class=\"player-wrap\"><video id=\"offlineMoviePlayer\" controls playsinline preload=\"metadata\" src=\"")
                    .append(h(video)).append("\"");
            if (!poster.isEmpty()) out.append(" poster=\"").append(h(poster)).append("\"");
            out.append(" data-resume=\"").append(h(String.valueOf(positionSeconds))).append("\"></video>")
                    .append("<p id=\"movieMediaError\" class=\"media-error\" hidden>The movie entry is cached, but the full movie file is not currently available in the APK media cache. Reconnect and play/browse it online so FriendStar can cache eligible FriendStar-hosted media within the device cache limit.</p></section>");
        } else {
            out.append("<section class=\"media-missing\"><strong>Movie metadata cached.</strong><p>This movie did not expose an eligible FriendStar-hosted MP4/WebM/M4V/MOV file to the APK cache. External embeds, expiring streams and authorization-controlled streams stay online-only.</p></section>");
        }
        if (viewedAt > 0L) out.append("<small class=\"muted\">Last local view capture: ").append(h(String.valueOf(viewedAt))).append("</small>");
        out.append("</section>");
        return out.toString();
    }

    private JSONObject account() {
        if (store == null) return new JSONObject();
        try {
            String raw = store.authenticatedAccountJson();
            return raw == null || raw.trim().isEmpty() ? new JSONObject() : new JSONObject(raw);
        } catch (Throwable ignored) {
            return new JSONObject();
        }
    }

    private JSONObject cachedPayload(String accountId) {
        if (store == null || accountId == null || accountId.isEmpty()) return new JSONObject();
        try {
            String raw = store.snapshotJson("movies");
            if (raw == null || raw.trim().isEmpty()) return new JSONObject();
            JSONObject outer = new JSONObject(raw);
            JSONObject payload = new JSONObject(outer.optString("payload", "{}"));
            String payloadAccount = safeId(payload.optString("viewer_user_id", ""));
            if (!accountId.equals(payloadAccount)) return new JSONObject();
            JSONObject out = new JSONObject();
            out.put("schema", 1);
            out.put("viewer_user_id", accountId);
            out.put("captured_at", Math.max(0L, payload.optLong("captured_at", 0L)));
            out.put("last_movie_key", safeKey(payload.optString("last_movie_key", "")));
            JSONArray library = new JSONArray();
            JSONArray inputLibrary = payload.optJSONArray("library");
            if (inputLibrary != null) {
                for (int index = 0; index < inputLibrary.length() && library.length() < 160; index++) {
                    JSONObject item = sanitizeMovieCard(inputLibrary.optJSONObject(index));
                    if (item.length() > 0) library.put(item);
                }
            }
            JSONArray movies = new JSONArray();
            JSONArray inputMovies = payload.optJSONArray("movies");
            if (inputMovies != null) {
                for (int index = 0; index < inputMovies.length() && movies.length() < 120; index++) {
                    JSONObject item = sanitizeMovie(inputMovies.optJSONObject(index));
                    if (item.length() > 0) movies.put(item);
                }
            }
            out.put("library", library);
            out.put("movies", movies);
            return out;
        } catch (Throwable ignored) {
            return new JSONObject();
        }
    }

    private static JSONObject sanitizeMovieCard(JSONObject input) {
        JSONObject out = new JSONObject();
        if (input == null) return out;
        try {
            String key = safeKey(input.optString("key", ""));
            String title = safeText(input.optString("title", ""), 220);
            if (key.isEmpty() || title.isEmpty()) return new JSONObject();
            out.put("key", key);
            out.put("title", title);
            out.put("subtitle", safeText(input.optString("subtitle", ""), 260));
            out.put("meta", safeText(input.optString("meta", ""), 260));
            out.put("poster_url", safeImageUrl(input.optString("poster_url", "")));
            out.put("url", safeMoviesUrl(input.optString("url", "")));
            return out;
        } catch (Throwable ignored) {
            return new JSONObject();
        }
    }

    private static JSONObject sanitizeMovie(JSONObject input) {
        JSONObject out = new JSONObject();
        if (input == null) return out;
        try {
            String key = safeKey(input.optString("key", ""));
            String title = safeText(input.optString("title", ""), 220);
            if (key.isEmpty() || title.isEmpty()) return new JSONObject();
            out.put("key", key);
            out.put("title", title);
            out.put("subtitle", safeText(input.optString("subtitle", ""), 260));
            out.put("description", safeMultiline(input.optString("description", ""), 4000));
            out.put("meta", safeText(input.optString("meta", ""), 300));
            out.put("poster_url", safeImageUrl(input.optString("poster_url", "")));
            out.put("backdrop_url", safeImageUrl(input.optString("backdrop_url", "")));
            out.put("video_url", safeVideoUrl(input.optString("video_url", "")));
            out.put("played", input.optString("played", "").equalsIgnoreCase("true") || input.optLong("played", 0L) == 1L);
            out.put("url", safeMoviesUrl(input.optString("url", "")));
            out.put("position_seconds", safeSeconds(input.optDouble("position_seconds", 0.0)));
            out.put("duration_seconds", safeSeconds(input.optDouble("duration_seconds", 0.0)));
            out.put("viewed_at", Math.max(0L, input.optLong("viewed_at", 0L)));
            return out;
        } catch (Throwable ignored) {
            return new JSONObject();
        }
    }

    private static JSONObject findMovie(JSONArray movies, String key) {
        if (movies == null || movies.length() == 0) return null;
        if (!key.isEmpty()) {
            for (int index = 0; index < movies.length(); index++) {
                JSONObject item = movies.optJSONObject(index);
                if (item != null && key.equals(safeKey(item.optString("key", "")))) return item;
            }
        }
        return movies.optJSONObject(0);
    }

    private static String requestedMovieKey(String rawUrl) {
        if (rawUrl == null || rawUrl.trim().isEmpty()) return "";
        try {
            Uri uri = Uri.parse(rawUrl);
            String value = uri.getQueryParameter("key");
            if (value == null || value.trim().isEmpty()) value = uri.getQueryParameter("movie");
            if (value == null || value.trim().isEmpty()) value = uri.getQueryParameter("movie_id");
            if (value == null || value.trim().isEmpty()) value = uri.getQueryParameter("id");
            return safeKey(value);
        } catch (Throwable ignored) {
            return "";
        }
    }

    private static String safeMoviesUrl(String raw) {
        String value = raw == null ? "" : raw.trim();
        if (value.isEmpty()) return "";
        try {
            Uri uri = Uri.parse(value);
            if (!trustedHttps(uri)) return "";
            String path = uri.getPath() == null ? "" : uri.getPath().toLowerCase(Locale.US);
            if (!(path.endsWith("/movies.php") || path.contains("/movies/"))) return "";
            return value;
        } catch (Throwable ignored) {
            return "";
        }
    }

    private static String safeImageUrl(String raw) {
        String value = raw == null ? "" : raw.trim();
        if (value.isEmpty()) return "";
        try {
            Uri uri = Uri.parse(value);
            if (!trustedHttps(uri)) return "";
            String path = uri.getPath() == null ? "" : uri.getPath().toLowerCase(Locale.US);
            if (!path.startsWith("/uploads/")) return "";
            if (!(path.endsWith(".png") || path.endsWith(".apng") || path.endsWith(".webp")
                    || path.endsWith(".gif") || path.endsWith(".jpg") || path.endsWith(".jpeg")
                    || path.endsWith(".avif"))) return "";
            return value;
        } catch (Throwable ignored) {
            return "";
        }
    }

    private static String safeVideoUrl(String raw) {
        String value = raw == null ? "" : raw.trim();
        if (value.isEmpty()) return "";
        try {
            Uri uri = Uri.parse(value);
            if (!trustedHttps(uri)) return "";
            String path = uri.getPath() == null ? "" : uri.getPath().toLowerCase(Locale.US);
            if (!path.startsWith("/uploads/")) return "";
            if (path.contains("/live/") || path.contains("/calls/") || path.contains("/screenshare/")) return "";
            if (!(path.endsWith(".mp4") || path.endsWith(".webm") || path.endsWith(".m4v")
                    || path.endsWith(".mov") || path.endsWith(".ogv") || path.endsWith(".ogg"))) return "";
            return value;
        } catch (Throwable ignored) {
            return "";
        }
    }

    private static boolean trustedHttps(Uri uri) {
        if (uri == null || !"https".equalsIgnoreCase(uri.getScheme())) return false;
        String host = uri.getHost();
        return host != null && (host.equalsIgnoreCase("social-app.example")
                || host.toLowerCase(Locale.US).endsWith(".social-app.example"));
    }

    private static double safeSeconds(double value) {
        if (Double.isNaN(value) || Double.isInfinite(value) || value < 0.0) return 0.0;
        return Math.min(value, 24D * 3600D);
    }

    private static String formatSeconds(double value) {
        long total = Math.max(0L, Math.round(value));
        long hours = total / 3600L;
        long minutes = (total % 3600L) / 60L;
        long seconds = total % 60L;
        Locale locale = Locale.US;
        return hours > 0L ? String.format(locale, "%d:%02d:%02d", hours, minutes, seconds) : String.format(locale, "%d:%02d", minutes, seconds);
    }

    private static String safeTheme(String value) {
        String theme = safeText(value, 80).toLowerCase(Locale.US);
        return theme.matches("[a-z0-9_-]{1,80}") ? theme : "dark";
    }

    private static String safeKey(String value) {
        String key = safeText(value, 220);
        return key.matches("[A-Za-z0-9._:-]{1,220}") ? key : "";
    }

    private static String safeId(String value) {
        String id = safeText(value, 180);
        return id.matches("[A-Za-z0-9._:-]{1,180}") ? id : "";
    }

    private static String safeMultiline(String value, int max) {
        if (value == null) return "";
        String out = value.replace('\u0000', ' ').replace("\r\n", "\n").replace('\r', '\n')
                .replaceAll("[\\t\\f ]+", " ").replaceAll("\\n{4,}", "\n\n\n").trim();
        return out.length() > max ? out.substring(0, max) : out;
    }

    private static String safeText(String value, int max) {
        if (value == null) return "";
        String out = value.replace('\u0000', ' ').replaceAll("\\s+", " ").trim();
        return out.length() > max ? out.substring(0, max) : out;
    }

    private static String h(String value) {
        if (value == null) return "";
        return value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
                .replace("\"", "&quot;").replace("'", "&#39;");
    }

    private static String empty(String title, String body) {
        return "<section class=\"card empty\"><span class=\"pill\">Offline</span><h2>" + h(title) + "</h2><p>" + h(body) + "</p></section>";
    }

    private static String reconnectScript() {
        return "<script>(function(){var b=document.getElementById('liveMovies');function on(){if(!b)return;b.disabled=false;b.textContent='Refresh live Movies';b.onclick=function(){location.replace('https://social-app.example/movies.php');};}window.addEventListener('friendstar:connectivity-changed',function(e){if(e.detail&&e.detail.online)on();});try{if(window.FriendStarAndroidOffline&&window.FriendStarAndroidOffline.isOnline())on();}catch(e){}})();</script>";
    }

    private static String mediaScript() {
        return "<script>(function(){var v=document.getElementById('offlineMoviePlayer');if(!v)return;var e=document.getElementById('movieMediaError');var r=parseFloat(v.getAttribute('data-resume')||'0');v.addEventListener('loadedmetadata',function(){try{if(r>0&&isFinite(v.duration)&&r<v.duration-2)v.currentTime=r;}catch(_e){}});v.addEventListener('error',function(){if(e)e.hidden=false;});v.addEventListener('playing',function(){if(e)e.hidden=true;});})();</script>";
    }

    private static String styles() {
        return "<style>:root{color-scheme:dark light}*{box-sizing:border-box}body{margin:0;background:var(--fs-bg,#0b0f1a);color:var(--fs-text,#eef2ff);font-family:system-ui,-apple-system,sans-serif}.shell{max-width:1100px;margin:auto;padding:calc(14px + env(safe-area-inset-top)) 14px calc(28px + env(safe-area-inset-bottom))}.nav{display:flex;gap:12px;align-items:center;flex-wrap:wrap;margin-bottom:14px}.nav span{opacity:.72;margin-right:auto}.nav a{color:inherit;text-decoration:none}.head,.section-head{display:flex;gap:16px;justify-content:space-between;align-items:center}.head{margin-bottom:14px}.head h1,.card h2{margin:.25rem 0}.head p,.card p{opacity:.82}.head button{padding:10px 14px;border-radius:12px;border:0}.pill{display:inline-block;padding:4px 8px;border-radius:999px;background:color-mix(in srgb,currentColor 12%,transparent);font-size:.78rem}.card{position:relative;overflow:hidden;background:color-mix(in srgb,currentColor 7%,transparent);border:1px solid color-mix(in srgb,currentColor 18%,transparent);border-radius:18px;padding:16px;margin:12px 0}.movie-grid{display:grid;grid-template-columns:repeat(auto-fit,minmax(170px,1fr));gap:12px}.movie-card{display:block;color:inherit;text-decoration:none;border:1px solid color-mix(in srgb,currentColor 16%,transparent);border-radius:14px;overflow:hidden;background:color-mix(in srgb,currentColor 4%,transparent)}.movie-card.selected{outline:2px solid currentColor}.poster{display:block;width:100%;aspect-ratio:2/3;object-fit:cover;background:#05070b}.fallback{display:grid;place-items:center;font-size:3rem}.movie-copy{padding:10px}.movie-copy strong,.movie-copy span,.movie-copy small{display:block}.movie-copy span,.movie-copy small,.muted,.captured{opacity:.67}.hero{display:flex;gap:16px;position:relative;z-index:1}.hero-poster{width:min(210px,32vw);aspect-ratio:2/3;object-fit:cover;border-radius:14px;background:#05070b;flex:0 0 auto}.backdrop{position:absolute;inset:0 0 auto 0;width:100%;height:260px;object-fit:cover;opacity:.13;filter:saturate(.8)}.subtitle{font-weight:650}.description{white-space:pre-line;line-height:1.55}.progress-copy{margin-top:9px;font-size:.86rem;opacity:.72}.player-wrap{margin-top:16px}.player-wrap video{width:100%;max-height:70vh;background:#000;border-radius:14px}.media-error,.media-missing,.readonly{margin-top:12px;padding:12px;border-radius:12px;background:color-mix(in srgb,currentColor 9%,transparent);font-size:.9rem}.media-missing p{margin:.4rem 0 0}.empty{text-align:center;padding:38px 18px}.captured{display:block;margin:12px 2px}@media(max-width:700px){.head{display:block}.head button{width:100%;margin-top:8px}.hero{align-items:flex-start}.hero-poster{width:120px}.movie-grid{grid-template-columns:repeat(2,minmax(0,1fr))}}</style>";
    }

    private String readAssetText(String assetPath) {
        if (assetPath == null || assetPath.trim().isEmpty()) return "";
        InputStream input = null;
        BufferedReader reader = null;
        try {
            input = context.getAssets().open(assetPath);
            reader = new BufferedReader(new InputStreamReader(input, "UTF-8"));
            StringBuilder value = new StringBuilder();
            String line;
            while ((line = reader.readLine()) != null) {
                value.append(line).append('\n');
            }
            return value.toString();
        } catch (Throwable ignored) {
            return "";
        } finally {
            try { if (reader != null) reader.close(); } catch (Throwable ignored) {}
            try { if (input != null) input.close(); } catch (Throwable ignored) {}
        }
    }
}

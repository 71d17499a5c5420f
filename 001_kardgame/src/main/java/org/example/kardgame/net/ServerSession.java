package org.example.kardgame.net;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.CookiePolicy;
import java.net.HttpCookie;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.zip.GZIPInputStream;

import org.example.kardgame.auth.model.UserAccount;
import org.example.kardgame.auth.service.AccountService;

/**
 * The client's connection to the central game server. Owns the session token, which account it
 * belongs to, and the asset manifest the server reported, so every loader can ask for an asset by
 * path and get a stream of the bytes fetched from the server.
 */
public final class ServerSession {

    // Local defaults, replaced through configure.
    private static String httpBase = "http://localhost:7777";
    private static String gameHost = "localhost";
    private static int gamePort = 7778;

    /**
     * These fields are written by signIn and read from loader and RPC threads, so they are
     * volatile.
     */
    private static volatile String token;
    private static volatile String username;
    private static volatile Set<String> manifest = Set.of();

    /**
     * 384 << 20 = 402,653,184 bytes, which is 384 MiB of asset data.
     */
    private static final long CACHE_BYTES = 384L << 20;
    /**
     * Guarded by the cache lock, together with cache.
     */
    private static long cached;
    /**
     * Access order puts the least recently used entry first in iteration, which is the order
     * eviction relies on.
     */
    private static final Map<String, byte[]> cache = new LinkedHashMap<>(256, 0.75f, true);

    private static final HttpClient HTTP = HttpClient.newBuilder()
            .connectTimeout(Duration.ofSeconds(5)).build();

    private ServerSession() {
    }

    /** Sets the server address and game port; a blank address or a non-positive port keeps the current one. */
    public static void configure(String serverUrl, int port) {
        if (serverUrl != null && !serverUrl.isBlank()) {
            // A base ending in "/" loses it, so appending "/rpc" or "/assets" never produces "//".
            httpBase = serverUrl.endsWith("/") ? serverUrl.substring(0, serverUrl.length() - 1) : serverUrl;
            gameHost = URI.create(httpBase).getHost();
        }
        if (port > 0) gamePort = port;
    }

    public static boolean signedIn() { return token != null; }
    public static String token() { return token; }
    public static String username() { return username; }
    public static String gameHost() { return gameHost; }
    public static int gamePort() { return gamePort; }
    public static String serverUrl() { return httpBase; }

    public static String clientVersion() { return "1.0.5"; }

    /**
     * Signs in or creates the account against the live server: the reply carries the session token
     * (stored here) and the account itself (passed to {@link ClientState}). The token also becomes a
     * cookie on the default cookie handler. The asset manifest is loaded before this returns.
     */
    public static void signIn(String user, String password, boolean register) throws IOException {
        ObjectNode body = RpcClient.json().createObjectNode()
                .put("username", user == null ? "" : user)
                .put("password", password == null ? "" : password)
                .put("clientVersion", clientVersion());
        HttpResponse<String> r;
        try {
            r = HTTP.send(
                    HttpRequest.newBuilder(URI.create(httpBase + (register ? "/api/register" : "/api/login")))
                            .timeout(Duration.ofSeconds(10))
                            .header("Content-Type", "application/json")
                            .POST(HttpRequest.BodyPublishers.ofString(body.toString())).build(),
                    HttpResponse.BodyHandlers.ofString());
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new IOException("Interrupted");
        } catch (IOException e) {
            throw new IOException("The game server at " + httpBase + " is not answering. Check your connection and try again.");
        }
        // The server's error body becomes the exception message shown to the user.
        if (r.statusCode() != 200)
            throw new IOException(r.body());

        JsonNode reply = RpcClient.json().readTree(r.body());
        token = reply.path("token").asText();
        UserAccount account = RpcClient.json().treeToValue(reply.path("account"), UserAccount.class);
        username = account.getUsername();
        ClientState.signedIn(account, reply.path("dev").asBoolean(), reply.path("admin").asBoolean(), reply.path("playtest").asBoolean());
        // The same token is also presented as a cookie, for requests that carry no bearer header.
        CookieManager cookies = CookieHandler.getDefault() instanceof CookieManager cm
                ? cm : new CookieManager(null, CookiePolicy.ACCEPT_ALL);
        // A version 0 cookie holding the same token as the bearer header.
        HttpCookie c = new HttpCookie("kard_session", token);
        c.setPath("/");
        c.setVersion(0);
        cookies.getCookieStore().add(URI.create(httpBase), c);
        // Installing it as the default means HttpURLConnection requests, like those in get, send
        // it. The java.net.http clients here do not use it.
        CookieHandler.setDefault(cookies);

        // If this throws, the token and account set above stay in place.
        loadManifest();
        // Ask the server for the account again so its wallet and inventory get mirrored.
        RemoteApis.proxy(AccountService.class).me();
    }

    /** The account last returned by the server. */
    public static UserAccount account() { return ClientState.account(); }

    private static void loadManifest() throws IOException {
        byte[] raw = get("/api/manifest");
        if (raw == null) throw new IOException("The game server sent no asset list");
        Set<String> paths = new HashSet<>();
        for (String line : new String(raw, StandardCharsets.UTF_8).split("\n"))
            if (!line.isBlank()) paths.add("/" + line.trim());
        // The whole set is swapped in one volatile write. Readers see either the old list or the
        // new one.
        manifest = Collections.unmodifiableSet(paths);
        System.out.println("[ServerSession] " + paths.size() + " assets on the server");
    }

    /** Whether the server's manifest lists this path under {@code /assets}. */
    public static boolean hasAsset(String path) { return manifest.contains(path); }

    /**
     * The server URL for an asset, or null if the asset is not in the manifest.
     */
    public static URL assetUrl(String path) {
        if (!hasAsset(path)) return null;
        try {
            return URI.create(httpBase + "/assets" + encodePath(path)).toURL();
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * An asset's bytes, fetched on first use and held in a bounded cache. Null when the server does
     * not have it or it can't be fetched.
     */
    public static InputStream assetStream(String path) {
        if (!hasAsset(path)) return null;
        byte[] data;
        // In an access-ordered map, get reorders entries, so even reads need the lock.
        synchronized (cache) { data = cache.get(path); }
        if (data == null) {
            try {
                data = get("/assets" + encodePath(path));
            } catch (IOException e) {
                System.err.println("[ServerSession] " + path + ": " + e.getMessage());
                return null;
            }
            if (data == null) return null;
            synchronized (cache) {
                // Only a new key adds to the running total. Two threads fetching the same path
                // concurrently can both reach this point.
                if (cache.put(path, data) == null) cached += data.length;
                // Evict least recently used entries until the cache is back under its limit.
                var it = cache.entrySet().iterator();
                // The entry just added can be evicted if it alone is over the limit. The local
                // data array is still returned.
                while (cached > CACHE_BYTES && it.hasNext()) {
                    cached -= it.next().getValue().length;
                    it.remove();
                }
            }
        }
        // Each caller gets its own stream over the shared array.
        return new ByteArrayInputStream(data);
    }

    private static byte[] get(String path) throws IOException {
        HttpURLConnection conn = (HttpURLConnection)
                URI.create(httpBase + path).toURL().openConnection();
        conn.setRequestProperty("Authorization", "Bearer " + token);
        conn.setRequestProperty("Accept-Encoding", "gzip");
        conn.setConnectTimeout(5000);
        conn.setReadTimeout(20000);
        int status = conn.getResponseCode();
        // A 404 reads as an absent asset rather than an error.
        if (status == 404) return null;
        if (status != 200) throw new IOException("HTTP " + status);
        // The body is decompressed only when the server says it used gzip.
        try (InputStream in = "gzip".equals(conn.getContentEncoding())
                ? new GZIPInputStream(conn.getInputStream()) : conn.getInputStream()) {
            return in.readAllBytes();
        }
    }

    private static String encodePath(String path) {
        StringBuilder sb = new StringBuilder();
        for (String part : path.split("/")) {
            if (part.isEmpty()) continue;
            // Segments are encoded separately so slashes stay. URLEncoder writes spaces as "+", so
            // "/my cards/a b.png" becomes "/my%20cards/a%20b.png". Empty segments are dropped.
            sb.append('/').append(URLEncoder.encode(part, StandardCharsets.UTF_8).replace("+", "%20"));
        }
        return sb.toString();
    }
}

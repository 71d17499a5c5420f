package org.example.kardgame.net;

import java.io.InputStream;
import java.net.URL;

/**
 * Reads shared content from the right place.
 *
 * <p>Anything under /cards or /sprites comes from the server while signed in; everything else
 * is read from the classpath.
 */
public final class Assets {
    private Assets() {}

    /** Paths whose content is fetched from the server while signed in. */
    private static final String[] SERVER_ONLY = { "/cards/", "/sprites/" };

    /**
     * A resource URL that works for both local and server-delivered content. Use this in place of
     * {@code cls.getResource(path)} whenever the path points at content.
     */
    public static URL url(Class<?> owner, String path) {
        if (path == null) return null;
        String abs = absolute(owner, path);
        // When signed out, server-only paths fall back to the classpath copy.
        if (serverOnly(abs) && ServerSession.signedIn()) {
            return ServerSession.assetUrl(abs);
        }
        // The original path is passed on, so a relative path still resolves against owner's
        // package.
        return owner.getResource(path);
    }

    /** A stream for a resource, whether it ships in the jar or has to be fetched. */
    public static InputStream stream(Class<?> owner, String path) {
        if (path == null) return null;
        String abs = absolute(owner, path);
        if (serverOnly(abs) && ServerSession.signedIn()) {
            return ServerSession.assetStream(abs);
        }
        return owner.getResourceAsStream(path);
    }

    /** Whether a resource exists, in the jar or on the server. */
    public static boolean exists(Class<?> owner, String path) {
        if (path == null) return false;
        String abs = absolute(owner, path);
        if (serverOnly(abs) && ServerSession.signedIn()) {
            return ServerSession.hasAsset(abs);
        }
        return owner.getResource(path) != null;
    }

    public static boolean serverOnly(String absolutePath) {
        for (String root : SERVER_ONLY) {
            // Prefixes end in "/", so "/cardsX/a" and "/cards" itself do not count as server
            // content.
            if (absolutePath.startsWith(root)) return true;
        }
        return false;
    }

    /** Turns a (possibly relative) resource path into the absolute classpath path it points at. */
    private static String absolute(Class<?> owner, String path) {
        // Doubled slashes are collapsed so "//cards/a" still matches a server prefix.
        if (path.startsWith("/")) return path.replace("//", "/");
        String pkg = owner.getPackageName().replace('.', '/');
        // For example owner in org.example and "a.png" give "/org/example/a.png"; the default
        // package gives "/a.png".
        return "/" + (pkg.isEmpty() ? "" : pkg + "/") + path;
    }
}

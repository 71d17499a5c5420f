package org.example.kardgame.chat.model;

import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javafx.scene.image.Image;

import org.example.kardgame.net.Assets;

/**
 * Emote registry. An emote is INLINE (it reads mid-sentence, like a word). A
 * message carries the whole emote as one {@code :emote:set/key:} token, so a
 * line can hold several and still fall back to plain readable text.
 *
 * <p>A set is a themed family of emotes. Sets are registered in {@link #SETS}
 * with their keys; images are loaded from {@code /chat/emotes/<set>/<key>.png}.
 */
public final class ChatEmote {

    private static final String PREFIX = ":emote:";
    /** One {@code :emote:set/key:} token, set and key capture groups. */
    private static final Pattern TOKEN =
            Pattern.compile(":emote:([a-z0-9_]+)/([a-z0-9_]+):");

    /** Standard set keys, in picker order. */
    public static final List<String> STANDARD = List.of(
            "smile", "pouty", "thumbs_up", "bratty", "wave",
            "oh_no", "laugh", "cry", "angry", "love",
            "shocked", "thinking", "sleepy", "smug", "salute", "facepalm");

    /** Registered sets, set id to ordered keys. */
    public static final Map<String, List<String>> SETS = new LinkedHashMap<>();
    static {
        // Insertion order is the picker order, and the map stays mutable after this.
        SETS.put("raziel", STANDARD);
    }

    private ChatEmote() { }

    /**
     * The canonical token for an emote. This is the exact string put on the
     * wire, so it must match case-for-case on every client.
     */
    public static String token(String set, String key) {
        // No validation is done here. A set or key outside [a-z0-9_] gives a token that TOKEN
        // never matches, so it shows as raw text.
        return PREFIX + set + "/" + key + ":";
    }

    /** {@code {set, key}} parsed out of an already-extracted emote token, or {@code null}. */
    public static String[] parse(String body) {
        // Looser than TOKEN: the character set is not checked. ":emote:raziel/smile:" gives
        // {"raziel", "smile"}, while ":emote:x:" gives null.
        if (body == null || !body.startsWith(PREFIX) || !body.endsWith(":")) {
            return null;
        }
        String inner = body.substring(PREFIX.length(), body.length() - 1);
        // With the limit of 2, any further '/' stays in the key.
        String[] parts = inner.split("/", 2);
        return parts.length == 2 ? parts : null;
    }

    /**
     * Splits a wire line into its mix of plain-text runs and emote tokens, in order. @return list of
     * {@code String} text runs and {@code String[]{set, key}} emote refs.
     */
    public static List<Object> segments(String body) {
        List<Object> out = new ArrayList<>();
        if (body == null) {
            return out;
        }
        Matcher m = TOKEN.matcher(body);
        int at = 0;
        // "hi :emote:raziel/wave: all" gives ["hi ", {raziel, wave}, " all"]. An empty body gives
        // an empty list.
        while (m.find()) {
            // Skips the empty text run between adjacent tokens or at the start.
            if (m.start() > at) {
                out.add(body.substring(at, m.start()));
            }
            out.add(new String[]{m.group(1), m.group(2)});
            at = m.end();
        }
        if (at < body.length()) {
            out.add(body.substring(at));
        }
        return out;
    }

    /**
     * Renders a line as plain text for string-based paths such as the message
     * preview: each token becomes {@code [Label]}. Parsed straight off the wire
     * with no registry check, so an unknown emote still degrades to readable text.
     */
    public static String plain(String body) {
        if (body == null) {
            return "";
        }
        // Each token becomes [Label] derived from its key.
        return TOKEN.matcher(body).replaceAll(m -> "[" + label(m.group(2)) + "]");
    }

    private static final Map<String, Image> CACHE = new HashMap<>();

    /** The image for an emote, loaded from {@code /chat/emotes/<set>/<key>.png}, or {@code null}. */
    public static Image image(String set, String key) {
        // Null results are not stored, so a missing emote is looked up again each time. A found
        // image loads in the background and may be incomplete when returned.
        return CACHE.computeIfAbsent(set + "/" + key, k -> {
            URL url = Assets.url(ChatEmote.class, "/chat/emotes/" + k + ".png");
            return url == null ? null : new Image(url.toExternalForm(), true);
        });
    }

    /** A readable label for a key: underscores to spaces, first letter capitalised. */
    public static String label(String key) {
        // "oh_no" gives "Oh no". A null key throws.
        String s = key.replace('_', ' ');
        return s.isEmpty() ? s : Character.toUpperCase(s.charAt(0)) + s.substring(1);
    }
}

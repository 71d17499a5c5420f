/*
 * Hands out per-subsystem nodes under the user preferences root, and moves stored values over from
 * the matching OLD_ROOT node the first time the new node is empty.
 */
package org.example.kardgame.dev;

import java.util.prefs.Preferences;

/**
 * Where the game keeps its local preferences. They used to sit under the name "kardallah";
 * they now sit under the game's current name.
 */
public final class GamePrefs {

    public static final String GAME_NAME = "Cards of Magic";

    private static final String ROOT = "cardsofmagic";
    /** Where this machine's preferences used to sit, under the game's old name. */
    private static final String OLD_ROOT = "kardallah";

    private GamePrefs() {}

    /** A preferences node for a subsystem — {@code cardsofmagic/dev}, for example.
     *
     *  <p>If the node is still empty, anything sitting under the old
     *  {@code kardallah} name is copied over and the old node cleared, so saved
     *  preferences survive the rename. Any failure along the way is ignored. */
    public static Preferences node(String sub) {
        Preferences now = Preferences.userRoot().node(ROOT + "/" + sub);
        try {
            // Copying only when the new node has no keys means that once values exist here, the
            // old node is never read again.
            if (now.keys().length == 0) {
                Preferences old = Preferences.userRoot().node(OLD_ROOT + "/" + sub);
                String[] keys = old.keys();
                if (keys.length > 0) {
                    for (String k : keys) {
                        String v = old.get(k, null);
                        if (v != null) now.put(k, v);
                    }
                    // The old node is cleared only after every put, so a failure mid-copy leaves
                    // the old values in place for the next call.
                    old.clear();
                    now.flush();
                }
            }
        } catch (Exception ignored) {
        }
        return now;
    }
}

package org.example.kardgame.dev;

import java.nio.file.Files;
import java.nio.file.Path;

/**
 * The game's own folder in the user's home directory, {@code ~/.cardsofmagic}.
 *
 * <p>A folder left under the old name {@code ~/.kardallah} is moved over once, when the new
 * one does not exist yet.</p>
 */
public final class GameHome {

    /**
     * Cached after the first call; synchronized access makes the move run at most once per launch.
     */
    private static Path home;

    private GameHome() {}

    /** The game's home directory, moving the old folder over if needed. */
    public static synchronized Path dir() {
        if (home == null) {
            Path u = Path.of(System.getProperty("user.home"));
            Path now = u.resolve(".cardsofmagic");
            Path old = u.resolve(".kardallah");
            // The old folder moves only when the new one does not exist and the old one is a
            // directory.
            if (!Files.exists(now) && Files.isDirectory(old)) {
                try {
                    Files.move(old, now);
                } catch (Exception ignored) {
                    // Leave the old folder where it is rather than fail the launch.
                }
            }
            // Set even when the move failed, so the returned path may not exist yet.
            home = now;
        }
        return home;
    }

    /** {@code ~/.cardsofmagic/<sub>}. */
    public static Path resolve(String sub) {
        // Goes through dir so the old folder is moved before any file in it is used.
        return dir().resolve(sub);
    }
}

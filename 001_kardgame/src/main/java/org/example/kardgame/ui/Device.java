package org.example.kardgame.ui;

/**
 * Where the game is running.
 *
 * <p>Answers <em>whether a screen is permitted to be wide enough for a two-player
 * board</em>, not how wide it is right now. The default is that a wide board is
 * allowed.
 */
public final class Device {

    private Device() {}

    /**
     * Started on Android (or forced through {@code kardgame.mobile}); whether a
     * wide board is still permitted is decided by {@link #wideBoardAllowed()}.
     */
    public static boolean mobile() {
        // Boolean.getBoolean is true only when the property equals "true", ignoring case. Either
        // condition is enough.
        return Boolean.getBoolean("kardgame.mobile")
                || "android".equals(System.getProperty("javafx.platform"));
    }

    /**
     * Always true off mobile. On mobile, {@code kardgame.mobile.wide-board=false}
     * turns the wide board off without recompiling.
     */
    public static boolean wideBoardAllowed() {
        // With the property missing, the default "true" keeps the wide board on. Any value other
        // than "true" turns it off.
        return !mobile() || Boolean.parseBoolean(System.getProperty("kardgame.mobile.wide-board", "true"));
    }
}

package org.example.kardgame.ui;

import java.io.InputStream;
import java.util.List;

import javafx.scene.text.Font;
import javafx.scene.text.FontWeight;

import org.example.kardgame.net.Assets;

/**
 * The one typeface the whole game is drawn in.
 * <p>
 * The bundled font is tried first; if it does not load, the first available of a
 * short list of system families is used. {@link #FAMILY} is the result, and both
 * {@link #of} and the CSS constants are derived from it.
 */
public final class GameFont {

    private static final String BUNDLED = "/fonts/Euler-Math.otf";

    /**
     * Computed <em>before</em> {@link #CSS_FAMILY}: static fields initialise in
     * declaration order and CSS_FAMILY is derived from it.
     * <p>
     * The family name the loaded font reports, or the chosen fallback.
     */
    public static final String FAMILY = pick();

    /**
     * Ready to drop into a {@code -fx-font-family} rule: one quoted family, since the
     * name may contain characters that do not parse unquoted.
     */
    public static final String CSS_FAMILY = "'" + FAMILY + "'";

    /** A complete {@code -fx-font-family} declaration for inline styles. */
    public static final String CSS = "-fx-font-family: " + CSS_FAMILY + ";";

    private GameFont() {}

    public static Font of(FontWeight weight, double size) {
        return Font.font(FAMILY, weight, size);
    }

    private static String pick() {
        // Font.loadFont returns null on failure, so the result is checked rather than
        // assuming the bundled family is available.
        try (InputStream in = Assets.stream(GameFont.class, BUNDLED)) {
            // A missing resource gives a null stream and goes straight to the fallback. The size
            // 12 only matters for loading, since just the family is kept.
            Font f = in != null ? Font.loadFont(in, 12) : null;
            // The family name is what the font reports, not the file name.
            if (f != null) return f.getFamily();
            System.err.println("[GameFont] " + BUNDLED + " did not load — falling back to Arial Rounded.");
        } catch (Throwable fontFailure) {
            System.err.println("[GameFont] " + BUNDLED + " failed: " + fontFailure.getMessage());
        }
        try {
            List<String> available = javafx.scene.text.Font.getFamilies();
            // Candidates are listed in order of preference.
            for (String candidate : new String[]{"Arial Rounded MT Bold", "Arial Rounded", "Arial"}) {
                if (available.contains(candidate)) return candidate;
            }
            // When no candidate is installed, the first name is still returned.
            return "Arial Rounded MT Bold";
        } catch (Throwable fatal) {
            return "Arial Rounded MT Bold";
        }
    }
}

package org.example.kardgame.gameplay.view.indicator;

import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import javafx.scene.canvas.GraphicsContext;
import javafx.scene.image.Image;
import javafx.scene.paint.Color;
import javafx.scene.shape.StrokeLineJoin;
import javafx.scene.text.Font;
import javafx.scene.text.FontWeight;
import javafx.scene.text.TextAlignment;

import org.example.kardgame.net.Assets;
import org.example.kardgame.ui.GameFont;

/**
 * A single floating damage/heal number (or word) drawn at an anchor point, drifting up and fading
 * out over its life.
 *
 * <p><b>Sprite vs. text.</b> Numbers are drawn from the pixel digit sprites under
 * {@code /sprites/numbers/} when every glyph resolves; otherwise, and for DODGE and word labels,
 * they are drawn as bordered live text in {@link GameFont#FAMILY}.</p>
 *
 * <p>The bordered text is a <em>stroked copy of the value itself</em> -- a black outline with a
 * coloured inner fill so it stays readable over any background art. There is no badge behind the
 * number.</p>
 *
 * <p><b>Colors.</b> Damage and debuffs are red ({@code #ff4040}), heal and buffs are green
 * ({@code #5ae35a}); dodges are light blue ({@code #9fd8ff}), blocks grey-white
 * ({@code #c8d2dc}), pierces orange ({@code #ff9a2e}) and crits gold ({@code #ffd23a}).</p>
 */
public class FloatingIndicator {

    /** Default total life of one indicator, in ms. */
    public static final double DEFAULT_DURATION_MS = 1200;
    /** Upward drift distance in pixels over the indicator's life. */
    private static final double RISE_PIXELS = 80;
    /** Fraction of the life (at the tail) during which it fades out. */
    private static final double FADE_FRACTION = 0.4;
    /** Base glyph height in pixels, for both the sprite and the text path. */
    private static final double DIGIT_HEIGHT = 18;

    /**
     * Shared by every indicator and also stores null for paths that failed to load.
     */
    private static final Map<String, Image> IMAGE_CACHE = new HashMap<>();

    private final double startX;
    private final double startY;
    private final int amount;
    private final IndicatorKind kind;
    /** Optional non-numeric label drawn through the text path instead of an amount (e.g. a keyword
     *  word-float like "Charge!"); {@code null} for a normal number float. */
    private final String label;
    private final double durationMs;

    private double elapsedMs = 0;

    /** Convenience constructor: spawn now with the default lifetime. */
    public FloatingIndicator(double startX, double startY, int amount, IndicatorKind kind) {
        this(startX, startY, amount, kind, DEFAULT_DURATION_MS);
    }

    /**
     * @param startX     anchor X in the host pane's local coordinates
     * @param startY     anchor Y in the host pane's local coordinates
     * @param amount     the magnitude to display, clamped to 0 or more (sign is derived from {@code kind})
     * @param kind       picks the sign, text and colour
     * @param durationMs how long the float lives, in ms
     */
    public FloatingIndicator(double startX, double startY, int amount, IndicatorKind kind,
                             double durationMs) {
        this(startX, startY, amount, kind, null, durationMs);
    }

    /** Convenience: a keyword word-float ("Charge!") -- text-only, longer-lived, no number. */
    public FloatingIndicator(double startX, double startY, String label, IndicatorKind kind) {
        // Amount 0 and a fixed 1500 ms life; the label, not the number, is what gets drawn.
        this(startX, startY, 0, kind, label, 1500);
    }

    private FloatingIndicator(double startX, double startY, int amount, IndicatorKind kind,
                              String label, double durationMs) {
        this.startX = startX;
        this.startY = startY;
        // Negative amounts show as 0; the sign comes only from the kind.
        this.amount = Math.max(0, amount);
        this.kind = kind;
        this.label = label;
        // At least 1 ms, so the life fraction t in draw stays finite.
        this.durationMs = Math.max(1, durationMs);
    }

    /**
     * Advances one tick.
     *
     * @param deltaMs elapsed milliseconds since the last tick
     * @return {@code true} while the indicator is still alive
     */
    public boolean tick(double deltaMs) {
        elapsedMs += deltaMs;
        return !done();
    }

    /** Whether this indicator has completed its life and can be evicted. */
    public boolean done() {
        return elapsedMs >= durationMs;
    }

    /** The X position this indicator was anchored at. */
    public double x() { return startX; }

    /**
     * Draws the indicator at the current animation phase. Does nothing once {@link #done()}.
     * Numbers are drawn as sprites when possible and fall back to bordered text; DODGE and word
     * labels always use the text path.
     */
    public void draw(GraphicsContext gc) {
        if (done() || amount < 0) return;
        // Normalized 0..1 life; the rise is eased so it decelerates (settles) toward the end.
        double t = elapsedMs / durationMs;
        // At t = 0.5 the eased value is 0.75, so the float sits 60 px above its anchor.
        double yLift = -RISE_PIXELS * easeOutQuad(t);
        // At t = 0.8 the fade is halfway, so alpha is 0.5.
        double alpha = computeAlpha(t);
        // Brief pop on fade-in: start slightly small, grow to 1.0 by ~12% of the life.
        double scale = 0.6 + 0.4 * Math.min(1.0, t * 8.0);

        String text = (kind == IndicatorKind.DODGE) ? "DODGE"
                : signFor(kind) + amount;
        Color color = colorFor(kind);

        // Alpha is set on the shared context and put back to 1.0 on every return path, so later
        // drawing is not faded.
        gc.setGlobalAlpha(alpha);
        if (label != null) {
            // A keyword word-float ("Charge!"): text path only, no number.
            drawAsText(gc, label, color, scale * 0.78, yLift);
            gc.setGlobalAlpha(1.0);
            return;
        }
        if (kind == IndicatorKind.DODGE) {
            // No digits; the DODGE word is the whole float.
            drawAsText(gc, text, color, scale * 0.85, yLift);
        } else if (!drawAsSprites(gc, text, scale, yLift)) {
            drawAsText(gc, text, color, scale, yLift);
        }
        gc.setGlobalAlpha(1.0);
    }

    /**
     * Draws {@code text} as pixel-sprite glyphs. Every glyph must resolve to a sprite (a digit,
     * "-" or "+"); if any is missing the whole value falls back to text so a number is never drawn
     * half-broken. Widths are measured from each sprite's own aspect ratio.
     *
     * @return {@code true} if drawn as sprites; {@code false} if the caller should fall back to text
     */
    private boolean drawAsSprites(GraphicsContext gc, String text, double scale, double yLift) {
        // Resolve every glyph first; bail to text if any is missing.
        Image[] glyphs = new Image[text.length()];
        double totalWidth = 0;
        double height = DIGIT_HEIGHT * scale;
        // Every glyph is resolved before anything is drawn. One missing sprite aborts the whole
        // value.
        for (int i = 0; i < text.length(); i++) {
            Image g = loadGlyph(kind, text.charAt(i));
            if (g == null) return false;
            glyphs[i] = g;
            totalWidth += scaledWidthOf(g, height);
        }
        // Centred on startX. The glyph bottoms sit at startY + yLift, the same line the text path
        // uses as its baseline.
        double x = startX - totalWidth / 2.0;
        double y = startY + yLift - height;
        for (Image g : glyphs) {
            double w = scaledWidthOf(g, height);
            gc.drawImage(g, x, y, w, height);
            x += w;
        }
        return true;
    }

    /**
     * Draws {@code text} directly in the game font with a stroked outline so it reads over any
     * background. Three passes: a broad black outline, the coloured fill, and a thin coloured
     * stroke over the fill.
     */
    private void drawAsText(GraphicsContext gc, String text, Color color,
                            double scale, double yLift) {
        double size = DIGIT_HEIGHT * scale;
        gc.setFont(Font.font(GameFont.FAMILY, FontWeight.BLACK, size));
        gc.setTextAlign(TextAlignment.CENTER);
        gc.setLineJoin(StrokeLineJoin.ROUND);
        double baselineY = startY + yLift;
        // Stroke a black outline ring, then the coloured fill.
        gc.setStroke(Color.BLACK);
        // The outline is at least 4 px. At the base size of 18 px, 18 * 0.22 = 3.96, so the floor
        // of 4 applies.
        gc.setLineWidth(Math.max(4, size * 0.22));
        gc.strokeText(text, startX, baselineY);
        gc.setFill(color);
        // Filling after the outline covers the stroke's inner half, so only the outer ring stays
        // black.
        gc.fillText(text, startX, baselineY);
        // Thin coloured stroke over the fill to thicken the glyphs slightly.
        gc.setStroke(color);
        // At least 1 px. At the base size of 18 px, 18 * 0.05 = 0.9, so the floor applies.
        gc.setLineWidth(Math.max(1, size * 0.05));
        gc.strokeText(text, startX, baselineY);
    }

    /** The sign prefix for a value ("+" for healing, "-" for everything else). */
    private static String signFor(IndicatorKind k) {
        // Only HEAL gets "+". BUFF is green, but it still gets "-".
        return k == IndicatorKind.HEAL ? "+" : "-";
    }

    /** Indicator color: damage red, heal green, block grey-white, crit gold. */
    private static Color colorFor(IndicatorKind k) {
        if (k == IndicatorKind.DODGE) return Color.web("#9fd8ff");
        if (k == IndicatorKind.BLOCK) return Color.web("#c8d2dc");
        if (k == IndicatorKind.PIERCE) return Color.web("#ff9a2e");
        if (k == IndicatorKind.CRIT) return Color.web("#ffd23a");
        return (k == IndicatorKind.HEAL || k == IndicatorKind.BUFF)
                ? Color.web("#5ae35a") : Color.web("#ff4040");
    }

    /**
     * Loads the image for one glyph of an indicator. Layout under {@code /sprites/numbers/}:
     * <ul>
     *   <li>{@code damage/{0..9}.png}, {@code damage/minus.png} — used for every kind but HEAL</li>
     *   <li>{@code heal/{0..9}.png},   {@code heal/plus.png}    — used for HEAL</li>
     * </ul>
     *
     * @param kind the health event kind, selecting the damage or heal sprite set
     * @param c    the single glyph ('0'..'9', '-' or '+') to resolve
     * @return the matching sprite, or {@code null} if the glyph should render as text instead
     */
    private static Image loadGlyph(IndicatorKind kind, char c) {
        // Only HEAL uses the heal sprite set. Every other kind, BUFF included, uses the damage
        // digits.
        String folder = (kind == IndicatorKind.HEAL) ? "/sprites/numbers/heal/"
                                                     : "/sprites/numbers/damage/";
        String fileName;
        if (Character.isDigit(c)) fileName = c + ".png";
        else if (c == '-') fileName = "minus.png";
        else if (c == '+') fileName = "plus.png";
        else return null;
        return loadCachedImage(folder + fileName);
    }

    /** Loads and caches a classpath image, returning {@code null} if it is missing or unreadable. */
    private static Image loadCachedImage(String classpathPath) {
        // containsKey rather than get, because a cached null marks a known-missing image and must
        // not trigger a reload.
        if (IMAGE_CACHE.containsKey(classpathPath)) return IMAGE_CACHE.get(classpathPath);
        Image img = null;
        try (InputStream in = Assets.stream(FloatingIndicator.class, classpathPath)) {
            // A null stream is treated as a missing image.
            if (in != null) img = new Image(in);
        } catch (Exception ignored) {
            // missing or unreadable — leave img null and cache it so we don't retry
        }
        // Failures are cached too, so each path is looked up at most once.
        IMAGE_CACHE.put(classpathPath, img);
        return img;
    }

    /** The on-screen width a sprite {@code img} would occupy at {@code targetHeight}, by its aspect. */
    private static double scaledWidthOf(Image img, double targetHeight) {
        // If the height is unusable, the sprite is laid out as a square.
        if (img.getHeight() <= 0) return targetHeight; // defensive: avoid Infinity on a bad decode
        return img.getWidth() * (targetHeight / img.getHeight());
    }

    /** Opaque until ~60% of the life, then a linear fade to 0 over the final {@link #FADE_FRACTION}. */
    private static double computeAlpha(double t) {
        // Fully opaque for the first 60% of the life.
        if (t < 1.0 - FADE_FRACTION) return 1.0;
        double f = (t - (1.0 - FADE_FRACTION)) / FADE_FRACTION;
        return Math.max(0.0, 1.0 - f);
    }

    /** Quadratic ease-out so the upward rise decelerates toward the end (lands instead of flying off). */
    private static double easeOutQuad(double t) {
        // The slope is 2 - 2t, which is zero at t = 1, so the rise comes to rest as the life ends.
        return t * (2.0 - t);
    }
}

package org.example.kardgame.ui;

import java.io.InputStream;

import javafx.animation.AnimationTimer;
import javafx.scene.canvas.Canvas;
import javafx.scene.canvas.GraphicsContext;
import javafx.scene.image.Image;
import javafx.scene.image.PixelReader;
import javafx.scene.image.PixelWriter;
import javafx.scene.image.WritableImage;
import javafx.scene.layout.Pane;
import javafx.scene.paint.Color;
import javafx.scene.paint.CycleMethod;
import javafx.scene.paint.RadialGradient;
import javafx.scene.paint.Stop;

import org.example.kardgame.net.Assets;

/**
 * The "Quest Completed" announcement.
 *
 * <p>Draws on a canvas laid over the host pane: the plaque is stretched from
 * slices of a plaque sheet, the words are composed from glyphs of a font
 * atlas, and the burst and sparks are frames of sprite sheets.</p>
 *
 * <p>The title and plaque are baked into plain images before the animation
 * starts, and the frame loop blits them with nearest-neighbour scaling.</p>
 */
public final class QuestCompleteBanner {

    private QuestCompleteBanner() { }

    /**
     * Times in seconds: the entrance pop ends at POP, the exit fade and drift run from HOLD_END to
     * END, and the canvas is removed at END.
     */
    private static final double POP = 0.28;
    private static final double HOLD_END = 2.2;
    private static final double END = 2.9;

    private static final String DIR = "/ui/quest_complete/";
    private static final String CHARS =
            "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz.,!?" +
            ":;'\"-+()0123456789/%*=_$";
    private static final int CLOTH_TOP = 27;
    private static final int CLOTH_H = 25;
    private static final int[] SLICES = {0, 64, 100, 156, 196, 256};

    private static final int BURST_W = 144, BURST_H = 169, BURST_COLS = 4;
    private static final int BURST_N = 16, BURST_AX = 72, BURST_AY = 61;
    private static final int SPARK_W = 85, SPARK_H = 175, SPARK_COLS = 4;
    private static final int SPARK_N = 12, SPARK_AY = 111;

    private static final int[] GOLD = {
            0xFFF0B8, 0xFFD36B, 0xFFC24A, 0xEAA035, 0xC87E22, 0x9A5816};
    private static final int INK = 0x1A0C04;
    private static final int CREAM = 0xFFF6D8;

    private static Image atlas, plaque, burst, sparks;
    private static Image titleArt;

    /** Play the announcement over {@code host}. No-op if the art is missing. */
    public static void play(Pane host, String questName) {
        if (host == null || !load()) return;
        Canvas canvas = new Canvas();
        // Unmanaged and mouse-transparent, so the overlay neither shifts the host's layout nor
        // blocks clicks beneath it.
        canvas.setMouseTransparent(true);
        canvas.setManaged(false);
        canvas.widthProperty().bind(host.widthProperty());
        canvas.heightProperty().bind(host.heightProperty());
        host.getChildren().add(canvas);

        final Image banner = bannerArt();
        final Image sub = questName == null || questName.isBlank()
                ? null : words(questName, new int[]{CREAM});

        new AnimationTimer() {
            long start = -1;
            @Override public void handle(long now) {
                if (start < 0) start = now;
                double t = (now - start) / 1e9;
                if (t >= END) {
                    stop();
                    host.getChildren().remove(canvas);
                    return;
                }
                frame(canvas, banner, sub, t);
            }
        }.start();
    }

    private static void frame(Canvas canvas, Image banner, Image sub, double t) {
        double w = canvas.getWidth(), h = canvas.getHeight();
        // Until the host is laid out, the bound canvas can be near zero size; such frames draw
        // nothing.
        if (w < 10 || h < 10) return;
        GraphicsContext g = canvas.getGraphicsContext2D();
        g.setImageSmoothing(false);
        g.clearRect(0, 0, w, h);

        // One integer scale for every pixel of the ceremony; ~85% of the
        // scene's width sets the size.
        int s = (int) Math.max(1, Math.floor(w * 0.85 / banner.getWidth()));
        double cx = w / 2.0, cy = h * 0.42;

        // The entrance "pops": the plaque shrinks in from 1.7x with a cubic
        // settle, then dips briefly below full size.
        double in = ease(clamp(t / POP));
        double out = clamp((t - HOLD_END) / (END - HOLD_END));
        // Opacity fades in over the first 0.14 s and out along the eased exit curve.
        double alpha = clamp(t / (POP * 0.5)) * (1 - ease(out));
        // pop runs from 1.7 at t = 0 to 1.0 at POP, dips to 0.94 at POP + 0.07, and swells to 1.08
        // by END.
        double pop = (t < POP ? 1.7 - 0.7 * in : 1.0);
        if (t >= POP && t < POP + 0.14)
            pop -= 0.06 * Math.sin((t - POP) / 0.14 * Math.PI);
        pop += out * 0.08;
        double lift = -out * 24 * s; // floats up on the way out

        // Radial dimming centered on the plaque.
        g.setGlobalAlpha(alpha * 0.6);
        g.setFill(new RadialGradient(0, 0, cx, cy, Math.max(w, h) * 0.55,
                false, CycleMethod.NO_CYCLE,
                new Stop(0, Color.rgb(0, 0, 0, 0.75)),
                new Stop(1, Color.rgb(0, 0, 0, 0.0))));
        g.fillRect(0, 0, w, h);

        // Burst plays behind the plaque, starting shortly after it appears.
        double bt = t - POP * 0.6;
        // The burst starts at t = 0.168 s and runs 16 frames at 16 per second, one second in all.
        // Frame bf sits at column bf % 4, row bf / 4 of the sheet.
        int bf = (int) Math.floor(bt * 16);
        if (bt >= 0 && bf < BURST_N) {
            // The burst is drawn at three times the plaque scale, with its anchor pixel (BURST_AX,
            // BURST_AY) on the plaque centre.
            int bs = s * 3;
            g.setGlobalAlpha(1);
            g.drawImage(burst, (bf % BURST_COLS) * BURST_W,
                    (bf / BURST_COLS) * BURST_H, BURST_W, BURST_H,
                    cx - BURST_AX * bs, cy + lift - BURST_AY * bs,
                    BURST_W * bs, BURST_H * bs);
        }

        double bw = banner.getWidth() * s * pop;
        double bh = banner.getHeight() * s * pop;
        g.setGlobalAlpha(alpha);
        g.drawImage(banner, cx - bw / 2, cy + lift - bh / 2, bw, bh);

        if (sub != null) {
            // The subtitle fades in and rises 8 pixels into place over 0.4 s, starting 0.15 s
            // after the pop.
            double st = ease(clamp((t - POP - 0.15) / 0.4));
            // Subtitle at half the banner scale; smoothed only when drawn
            // below its natural size.
            double ss = s >= 2 ? Math.floor(s / 2.0) : 0.5;
            // s = 1 gives 0.5 with smoothing; s = 2 or 3 gives 1; s = 4 or 5 gives 2.
            g.setImageSmoothing(ss < 1);
            g.setGlobalAlpha(alpha * st);
            double sw = sub.getWidth() * ss, sh = sub.getHeight() * ss;
            g.drawImage(sub, cx - sw / 2,
                    cy + lift + bh / 2 + 4 * s + (1 - st) * 8, sw, sh);
            g.setImageSmoothing(false);
        }

        // Spark ring along the plaque bottom, tiles overlapping, each at its
        // own frame offset.
        if (t >= POP) {
            g.setGlobalAlpha(alpha * clamp((t - POP) / 0.3));
            // Tiles step by 80% of a sprite width, so neighbours overlap by a fifth. Example: bw =
            // 600 at s = 2 gives tileW = 136 and ceil(4.41) = 5 tiles.
            double tileW = SPARK_W * s * 0.8;
            int tiles = (int) Math.ceil(bw / tileW);
            double x0 = cx - tiles * tileW / 2;
            for (int i = 0; i < tiles; i++) {
                // Sparks run at 12 frames per second, and each tile starts 5 frames after its left
                // neighbour, so the tiles do not pulse in step.
                int f = (int) Math.floor((t - POP) * 12 + i * 5) % SPARK_N;
                double x = x0 + i * tileW + (tileW - SPARK_W * s) / 2;
                // Row SPARK_AY of the spark frame lands 35% of the plaque height below the plaque
                // centre.
                double y = cy + lift + bh * 0.35 - SPARK_AY * s;
                g.drawImage(sparks, (f % SPARK_COLS) * SPARK_W,
                        (f / SPARK_COLS) * SPARK_H, SPARK_W, SPARK_H,
                        x, y, SPARK_W * s, SPARK_H * s);
            }
        }
        g.setGlobalAlpha(1);
    }

    // ---- baking -------------------------------------------------------------

    private static boolean load() {
        // titleArt is assigned last, so it marks a complete load. The sheets are kept for every
        // later play, and a failed load is retried on the next call.
        if (titleArt != null) return true;
        atlas = image("font_atlas.png");
        plaque = image("plaque.png");
        burst = image("burst.png");
        sparks = image("sparks.png");
        if (atlas == null || plaque == null || burst == null || sparks == null)
            return false;
        titleArt = words("QUEST COMPLETED", GOLD);
        return true;
    }

    /** The plaque with the gold title baked in; the second and fourth slices
     *  repeat to fit the text. */
    private static Image bannerArt() {
        int tw = (int) titleArt.getWidth(), th = (int) titleArt.getHeight();
        // The span from the first to the last repeating slice is 132 pixels at natural size; extra
        // grows it until the title fits with 24 pixels to spare.
        int extra = Math.max(0, tw + 24 - (SLICES[4] - SLICES[1]));
        // Extra is split between the two repeating slices, and the odd pixel goes to the fourth.
        // Example: tw = 200 gives extra = 92 and widths 64, 82, 56, 86, 60, which is 348 in all.
        int[] widths = {SLICES[1], SLICES[2] - SLICES[1] + extra / 2,
                SLICES[3] - SLICES[2], SLICES[4] - SLICES[3] + extra - extra / 2,
                SLICES[5] - SLICES[4]};
        int total = 0;
        for (int v : widths) total += v;
        int ph = (int) plaque.getHeight();
        WritableImage out = new WritableImage(total, ph);
        PixelReader pr = plaque.getPixelReader();
        PixelWriter pw = out.getPixelWriter();
        int dx = 0;
        for (int k = 0; k < 5; k++) {
            int srcW = SLICES[k + 1] - SLICES[k];
            for (int x = 0; x < widths[k]; x++) {
                // Odd slices tile their source columns. The caps and middle copy straight, since
                // their width equals the source width.
                int sx = SLICES[k] + (k % 2 == 1 ? x % srcW : x);
                for (int y = 0; y < ph; y++) pw.setArgb(dx + x, y, pr.getArgb(sx, y));
            }
            dx += widths[k];
        }
        // The title is centred horizontally, 22 rows down. Fully transparent title pixels leave
        // the plaque showing, and rows past the plaque height are dropped.
        int ox = (total - tw) / 2, oy = 22;
        PixelReader tr = titleArt.getPixelReader();
        for (int y = 0; y < th; y++)
            for (int x = 0; x < tw; x++) {
                int argb = tr.getArgb(x, y);
                int yy = oy + y;
                if (argb >>> 24 != 0 && yy >= 0 && yy < ph)
                    pw.setArgb(ox + x, yy, argb);
            }
        return out;
    }

    /**
     * Composes {@code text} out of atlas glyphs: each glyph is cropped to its
     * own ink bounds and placed left to right, then the ink is vertically
     * ramped through {@code ramp} behind a dark outline.
     */
    private static Image words(String text, int[] ramp) {
        PixelReader ar = atlas.getPixelReader();
        int[][] spans = new int[text.length()][]; // srcX, srcY, w, dstX
        // Width starts at 2 and gets one more at the end, leaving columns for the outline on both
        // sides.
        int width = 2;
        for (int i = 0; i < text.length(); i++) {
            int c = CHARS.indexOf(text.charAt(i));
            // Characters outside CHARS advance 10 pixels, like a space; an empty cell does the
            // same.
            if (c < 0) { width += 10; continue; }
            // A CHARS index c picks a 32-pixel cell in an 8-column grid: index 1 sits at (32, 0)
            // and index 8 at (0, 32).
            int cx = (c % 8) * 32, cy = (c / 8) * 32;
            // Only horizontal ink bounds are measured; every glyph keeps its full cell height, so
            // glyphs share one baseline.
            int x0 = 32, x1 = -1;
            for (int x = 0; x < 32; x++)
                for (int y = 0; y < 32; y++)
                    if ((ar.getArgb(cx + x, cy + y) >>> 24) > 0) {
                        x0 = Math.min(x0, x);
                        x1 = Math.max(x1, x);
                    }
            if (x1 < 0) { width += 10; continue; }
            spans[i] = new int[]{cx + x0, cy, x1 - x0 + 1, width};
            width += (x1 - x0) + 2; // glyph width plus one pixel of tracking
        }
        width += 1;
        int height = 34; // the 32-pixel cell plus one outline row above and below
        boolean[][] mask = new boolean[height][width];
        for (int[] sp : spans) {
            if (sp == null) continue;
            for (int x = 0; x < sp[2]; x++)
                for (int y = 0; y < 32; y++)
                    if ((ar.getArgb(sp[0] + x, sp[1] + y) >>> 24) > 0)
                        mask[y + 1][sp[3] + x] = true;
        }
        WritableImage out = new WritableImage(width, height);
        PixelWriter pw = out.getPixelWriter();
        for (int y = 0; y < height; y++)
            for (int x = 0; x < width; x++) {
                if (mask[y][x]) {
                    int band = (int) (clamp((y - 6) / 23.0) * ramp.length);
                    pw.setArgb(x, y, 0xFF000000 | ramp[Math.min(ramp.length - 1, band)]);
                } else if (near(mask, x, y)) {
                    pw.setArgb(x, y, 0xFF000000 | INK);
                }
            }
        return out;
    }

    private static boolean near(boolean[][] m, int x, int y) {
        for (int dy = -1; dy <= 1; dy++)
            for (int dx = -1; dx <= 1; dx++) {
                int yy = y + dy, xx = x + dx;
                if (yy >= 0 && yy < m.length && xx >= 0 && xx < m[0].length
                        && m[yy][xx]) return true;
            }
        return false;
    }

    /**
     * Returns null when the file is missing or cannot be read, and logs it.
     */
    private static Image image(String name) {
        try (InputStream in = Assets.stream(QuestCompleteBanner.class, DIR + name)) {
            if (in != null) return new Image(in);
        } catch (Exception e) {
            System.err.println("[QuestCompleteBanner] " + name + ": " + e.getMessage());
        }
        System.err.println("[QuestCompleteBanner] missing " + DIR + name);
        return null;
    }

    private static double clamp(double v) {
        return v < 0 ? 0 : (v > 1 ? 1 : v);
    }

    /** Cubic ease-out. */
    private static double ease(double v) {
        return 1 - Math.pow(1 - v, 3);
    }
}

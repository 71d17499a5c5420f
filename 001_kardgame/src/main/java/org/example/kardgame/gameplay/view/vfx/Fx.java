package org.example.kardgame.gameplay.view.vfx;

import java.util.HashMap;
import java.util.Map;

import javafx.scene.canvas.GraphicsContext;
import javafx.scene.effect.BlendMode;
import javafx.scene.paint.Color;
import javafx.scene.paint.CycleMethod;
import javafx.scene.paint.RadialGradient;
import javafx.scene.paint.Stop;
import javafx.scene.shape.StrokeLineCap;
import javafx.scene.shape.StrokeLineJoin;

/**
 * Smooth, full-color procedural FX forms.
 *
 * <p>Gradient ribbons, blobs, sparks, flames and filaments traced directly with canvas vectors/paints.
 */
final class Fx {
    /**
     * Must equal 2^12. The slot hash in rgba keeps the top 12 bits, so changing the size means
     * changing that shift too.
     */
    private static final int RGBA_SLOTS = 4096;

    private Fx() {
    }

    static double clamp(double value) {
        return value < 0 ? 0 : (value > 1 ? 1 : value);
    }

    /**
     * Maps t from [a, b] onto [0, 1] and clamps it, e.g. seg(0.5, 0.25, 0.75) = 0.5. a must differ
     * from b, or the division yields infinity or NaN, and NaN passes straight through clamp.
     */
    static double seg(double t, double a, double b) {
        return clamp((t - a) / (b - a));
    }

    static double lerp(double a, double b, double t) {
        return a + (b - a) * t;
    }

    /**
     * Fast start, gentle stop: outCubic(0.5) = 1 - 0.125 = 0.875.
     */
    static double outCubic(double x) {
        x = clamp(x);
        double q = 1 - x;
        return 1 - q * q * q;
    }

    /**
     * Starts at 0 and ends at 1 but rises above 1 in between, so results are not confined to [0,
     * 1] even though x is clamped.
     */
    static double outBack(double x) {
        x = clamp(x);
        double c = 1.70158;
        double q = x - 1;
        return 1 + (c + 1) * q * q * q + c * q * q;
    }

    /** Trapezoid envelope: rises a-&gt;b, holds, falls c-&gt;d. */
    static double env(double t, double a, double b, double c, double d) {
        // Equal a and b would divide by zero in seg, so the rise becomes a hard step at a.
        double up = a == b ? (t >= a ? 1 : 0) : seg(t, a, b);
        // If c comes before b, the fall begins before the rise completes and the peak stays below
        // 1.
        return Math.min(up, 1 - seg(t, c, d));
    }

    /** Deterministic per-index noise in [0, 1] (SplitMix64), so particle fields animate with no stored state. */
    static double rnd(int seed, int i) {
        // The same seed and index always give the same value, so a frame can recompute every
        // particle from t alone. The int arguments widen to long before the multiply.
        long z = seed * -7046029254386353131L + i * -4658895280553007687L + -7723592293110705685L;
        z = (z ^ (z >>> 30)) * -4658895280553007687L;
        z = (z ^ (z >>> 27)) * -7723592293110705685L;
        z ^= (z >>> 31);
        return (z >>> 11) * 1.1102230246251565E-16; // x 2^-53 -> [0,1)
    }

    /**
     * Uniform in [lo, hi).
     */
    static double rnd(int seed, int i, double lo, double hi) {
        return lo + (hi - lo) * rnd(seed, i);
    }

    // ------------------------------------------------------------------ color

    private static final int[] RGBA_KEY = new int[RGBA_SLOTS];
    private static final Color[] RGBA = new Color[RGBA_KEY.length];

    /** Cheap cache: rgb is color &amp; 0xFFFFFF, alpha quantized to 256 steps. */
    static Color rgba(int rgb, double alpha) {
        int a = (int) Math.round(clamp(alpha) * 255);
        // Only the low 24 bits of rgb survive the shift, matching the three channels read back
        // below.
        int key = (rgb << 8) | a;
        // The multiply scatters nearby keys and the top 12 bits pick a slot. The cache is
        // direct-mapped, so two keys sharing a slot keep replacing each other.
        int slot = (key * -1640531535) >>> (32 - 12);
        Color color = RGBA[slot];
        // The null test stops an empty slot from matching on its default key.
        if (color != null && RGBA_KEY[slot] == key) {
            return color;
        }
        color = Color.rgb((rgb >> 16) & 0xFF, (rgb >> 8) & 0xFF, rgb & 0xFF, a / 255.0);
        RGBA[slot] = color;
        RGBA_KEY[slot] = key;
        return color;
    }

    /**
     * Switch gc to radiative-add compositing for light-palette effects (so no dark bounding box shows) and return
     * the gc to draw onto it: the arena light target when fx is rendering into one, otherwise gc itself with a
     * near-invisible premultiplied anchor fill — under ADD, a fully-transparent anchor would zero the destination
     * and black out art drawn earlier this frame.
     */
    static GraphicsContext light(GraphicsContext gc) {
        GraphicsContext target = LightLayer.additive(gc);
        if (target != gc) {
            return target;
        }
        // The anchor is drawn at full global alpha in SRC_OVER so it lands exactly as set, then
        // the caller's alpha is restored. ADD is switched on last and left on for the caller.
        double a = gc.getGlobalAlpha();
        gc.setGlobalBlendMode(BlendMode.SRC_OVER);
        gc.setGlobalAlpha(1.0);
        gc.setFill(Color.rgb(0, 0, 0, 0.002));
        gc.fillRect(0, 0, 1, 1);
        gc.setGlobalAlpha(a);
        gc.setGlobalBlendMode(BlendMode.ADD);
        return gc;
    }

    /** Draw surface for dark-palette effects (smoke/blood/debuffs): the arena art target, else the real gc. */
    static GraphicsContext normal(GraphicsContext gc) {
        return LightLayer.painted(gc);
    }

    static void round(GraphicsContext gc) {
        gc.setLineCap(StrokeLineCap.ROUND);
        gc.setLineJoin(StrokeLineJoin.ROUND);
    }

    // ------------------------------------------------------------------ blobs

    /** Soft additive blob (caller sets ADD blend on shared context). */
    static void glow(GraphicsContext gc, double cx, double cy, double radius, int rgb, double a) {
        if (a <= 0.003 || radius <= 0) {
            return;
        }
        // Built per call because this gradient uses absolute coordinates tied to cx, cy and
        // radius. The last stop is fully transparent, so the oval edge vanishes.
        gc.setFill(new RadialGradient(0, 0, cx, cy, radius, false, CycleMethod.NO_CYCLE,
                new Stop(0.0, rgba(rgb, a)),
                new Stop(0.3, rgba(rgb, a * 0.5)),
                new Stop(0.65, rgba(rgb, a * 0.14)),
                new Stop(1.0, rgba(rgb, 0.0))));
        gc.fillOval(cx - radius, cy - radius, radius * 2, radius * 2);
    }

    /** Tiny bright point with a soft halo — individual projectiles must read as sparks, not bursts. */
    static void spark(GraphicsContext gc, double cx, double cy, double radius, int rgb, double a) {
        if (a <= 0.003) {
            return;
        }
        glow(gc, cx, cy, radius * 3.2, rgb, a * 0.7);
        gc.setFill(rgba(0xFFFFFF, a));
        gc.fillOval(cx - radius * 0.55, cy - radius * 0.55, radius * 1.1, radius * 1.1);
    }

    // ------------------------------------------------------------------ strokes

    /** Traces the path that glowStroke strokes as a wide-soft -> hot-core -> white-center ribbon. */
    @FunctionalInterface
    interface Path {
        void trace(GraphicsContext gc);
    }

    /**
     * path.trace runs four times and must trace the same geometry each time. A width of 4 gives
     * strokes of 20, 10.4, 4 and 1.52 px.
     */
    static void glowStroke(GraphicsContext gc, Path path, double width, int rgb, double a) {
        if (a <= 0.003 || width <= 0) {
            return;
        }
        round(gc);
        // passes: {width factor, alpha factor}
        double[][] passes = {{5.0, 0.07}, {2.6, 0.18}, {1.0, 0.75}};
        for (double[] pass : passes) {
            gc.setStroke(rgba(rgb, a * pass[1]));
            gc.setLineWidth(width * pass[0]);
            gc.beginPath();
            path.trace(gc);
            gc.stroke();
        }
        gc.setStroke(rgba(0xFFFFFF, a * 0.85));
        gc.setLineWidth(width * 0.38);
        gc.beginPath();
        path.trace(gc);
        gc.stroke();
    }

    // ------------------------------------------------------------------ soft billboards

    /** Proportional radial gradients, cached per color. */
    private static final Map<Integer, RadialGradient> BLOBS = new HashMap<>();

    /**
     * Proportional (the true flag), so one paint per color fits an oval of any size. The map keeps
     * one entry per distinct rgb and is never trimmed.
     */
    private static RadialGradient blobPaint(int rgb) {
        return BLOBS.computeIfAbsent(rgb, color -> new RadialGradient(
                0, 0, 0.5, 0.5, 0.5, true, CycleMethod.NO_CYCLE,
                new Stop(0.0, rgba(color, 1.0)),
                new Stop(0.15, rgba(color, 0.8)),
                new Stop(0.32, rgba(color, 0.46)),
                new Stop(0.5, rgba(color, 0.2)),
                new Stop(0.72, rgba(color, 0.05)),
                new Stop(1.0, rgba(color, 0.0))));
    }

    /** Soft round billboard: globalAlpha scales the baked gradient (draw with SRC_OVER). */
    static void blob(GraphicsContext gc, double cx, double cy, double radius, int rgb, double a) {
        if (a <= 0.003 || radius <= 0.2) {
            return;
        }
        double old = gc.getGlobalAlpha();
        // Multiplies rather than replaces the current alpha, so outer fades still apply, and
        // restores it afterwards.
        gc.setGlobalAlpha(old * clamp(a));
        gc.setFill(blobPaint(rgb));
        gc.fillOval(cx - radius, cy - radius, radius * 2, radius * 2);
        gc.setGlobalAlpha(old);
    }

    static void blobOval(GraphicsContext gc, double cx, double cy, double rx, double ry, int rgb, double a) {
        if (a <= 0.003 || rx <= 0.2 || ry <= 0.2) {
            return;
        }
        double old = gc.getGlobalAlpha();
        gc.setGlobalAlpha(old * clamp(a));
        gc.setFill(blobPaint(rgb));
        gc.fillOval(cx - rx, cy - ry, rx * 2, ry * 2);
        gc.setGlobalAlpha(old);
    }

    // ------------------------------------------------------------------ fire

    /** White-hot core to deep ember, seven steps. */
    static final int[] SUNFIRE = {0xFFFFF2, 0xFFF2B8, 0xFFDA6A, 0xFFB632, 0xFF8A1A, 0xD05A0C, 0x7A2C06};

    /** Ramp color at position {@code u} in [0, 1] (early = bright core, late = dark). */
    static int ramp(int[] ramp, double u) {
        // Rounds to the nearest entry and clamps u. With seven colors, u = 0.5 gives 3.5, which
        // becomes index 3, and any u above 1 gives the last entry. The array must not be empty.
        int last = ramp.length - 1;
        return ramp[(int) Math.max(0, Math.min(last, u * last + 0.5))];
    }

    /** Flame tongues rising from {@code (x, y)} (bottom): wide &amp; high, at unit tongue size. */
    static void fire(GraphicsContext gc, int seed, double x, double y, double width, double heightPx, double t,
                     double power, int tongues, int[] ramp) {
        fire(gc, seed, x, y, width, heightPx, t, power, tongues, ramp, 1.0);
    }

    /** Flame tongues rising from {@code (x, y)} (bottom); {@code power2} scales the tongue size. */
    static void fire(GraphicsContext gc, int seed, double x, double y, double width, double heightPx, double t,
                     double power, int tongues, int[] ramp, double power2) {

        if (power <= 0.01 || heightPx <= 0) {
            return;
        }
        for (int i = 0; i < tongues; i++) {
            // Each tongue reads its own block of seven indices, so no two tongues share a random
            // value.
            double period = rnd(seed, i * 7, 0.38, 0.8);
            // t should be non-negative. Java's % keeps the sign, so a negative t can give a
            // negative u.
            double u = (t / period + rnd(seed, i * 7 + 1)) % 1.0;
            double lane = (rnd(seed, i * 7 + 2) - 0.5) * 2; // -1..1 across the run
            // Edge lanes reach less high: at lane ±1 the height factor is 0.65.
            double reach = heightPx * rnd(seed, i * 7 + 3, 0.5, 1.0) * (1.0 - 0.35 * lane * lane);
            double spread = width * 0.5 * (1 - u * 0.7);
            double sway = Math.sin(t * 5.3 + i * 1.7 + u * 4.5) * width * 0.07 * u
                    + Math.sin(t * 2.3 + i * 0.6) * width * 0.035; // low-freq line-flip
            double tx = x + lane * spread + sway;
            double ty = y - u * reach; // rise from the bottom
            double size = width * 0.13 * power2 * rnd(seed, i * 7 + 4, 0.55, 1.0) * (1 - 0.6 * u) * (0.65 + 0.35 * (1 - Math.abs(lane)));
            // Fades in over the first 7% of the cycle and out toward the top. At u = 0.5 and power
            // 1, alpha is about 0.42 × 0.57 ≈ 0.24.
            double alpha = power * Math.min(1.0, u / 0.07) * Math.pow(1 - u, 0.8) * 0.42;
            blobOval(gc, tx, ty, size * (1 - 0.3 * u), size * (1.5 + 1.6 * u), ramp(ramp, u * 1.1 + Math.abs(lane) * 0.25), alpha);
        }
    }

    /** Thin curling spark filament grown segment-by-segment from the core. */
    static void filament(GraphicsContext gc, int seed, double cx, double cy, double angle, double length,
                         double curl, double width, int rgb, double a, double grow) {
        if (a <= 0.003 || grow <= 0) {
            return;
        }
        int segments = 16;
        double x = cx, y = cy, seg = length / segments;
        round(gc);
        // Because of ceil, any grow above 0 lights at least one segment. A grow of 0.5 lights 8 of
        // 16.
        int lit = (int) Math.ceil(segments * clamp(grow));
        Color glow = rgba(rgb, a * 0.3);
        Color core = rgba(rgb, a);
        double wave = rnd(seed, 0) * 6.28;
        for (int i = 0; i < lit; i++) {
            double u = (double) i / segments;
            double theta = angle + curl * u * u + 0.22 * Math.sin(i * 0.8 + wave);
            double nx = x + Math.cos(theta) * seg;
            double ny = y + Math.sin(theta) * seg;
            double w = width * (1 - u);
            // The glow goes first so the core stroke sits on top of it.
            gc.setStroke(glow);
            gc.setLineWidth(w * 3.0);
            gc.strokeLine(x, y, nx, ny);
            gc.setStroke(core);
            gc.setLineWidth(w);
            gc.strokeLine(x, y, nx, ny);
            x = nx;
            y = ny;
        }
    }
}

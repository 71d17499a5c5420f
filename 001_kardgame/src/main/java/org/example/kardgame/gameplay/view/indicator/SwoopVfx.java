package org.example.kardgame.gameplay.view.indicator;

import java.util.Random;

import javafx.scene.canvas.GraphicsContext;
import javafx.scene.paint.Color;
import javafx.scene.paint.CycleMethod;
import javafx.scene.paint.RadialGradient;
import javafx.scene.paint.Stop;
import javafx.scene.shape.StrokeLineCap;

/**
 * "The Swoop" / comet streak — a blazing arc from the start point to the destination tile.
 *
 * <p>The body is a tapered flame ribbon (a cubic curve swept by an eased head) with a near-white core.
 * A lighter counter-streak curls on the other side. Embers are shed along the path and drift upward;
 * a spinning sigil rides the head, and a landing bloom plays at the endpoint.
 *
 * <p>The arc is steep (control points lifted well above the endpoints), and both its lift and its
 * flight duration grow with the number of tiles crossed.
 *
 * <p>{@link #tick} keeps returning true through the flight and the {@code FADE_MS} / ember tail
 * after it.
 */
public class SwoopVfx {

    private static final double MS_PER_TILE = 70;
    private static final double BASE_MS = 420;
    /**
     * Flight time is BASE_MS plus MS_PER_TILE per tile, clamped to [MIN_MS, MAX_MS]. One tile
     * gives 490, raised to 520; 3 tiles give 630; 7 tiles give 910, capped at 900.
     */
    private static final double MIN_MS = 520;
    private static final double MAX_MS = 900;
    public static final double FADE_MS = 280;

    // Palette: white-hot core -> gold -> orange -> crimson, over a dark smoke russet trail.
    private static final Color WHITE_HOT = Color.web("#fff3d0");
    private static final Color GOLD      = Color.web("#ffc14a");
    private static final Color ORANGE    = Color.web("#e8662a");
    private static final Color CRIMSON   = Color.web("#a22a21");
    private static final Color MAROON    = Color.web("#6e0f14");
    private static final Color SMOKE     = Color.web("#2f2123");

    private static final int SAMPLES = 34;
    private static final double TRAIL_LEN = 0.38;
    private static final int EMBERS = 28;
    private static final double EMBER_MS = 520;

    private final double ax, ay, bx, by;
    private final double c1x, c1y, c2x, c2y;
    private final double tile;
    private final double flightMs;

    private final double[] emberBirth = new double[EMBERS];
    private final double[] emberSide  = new double[EMBERS];
    private final double[] emberRise  = new double[EMBERS];
    private final double[] emberSize  = new double[EMBERS];

    private double elapsedMs;

    public SwoopVfx(double ax, double ay, double bx, double by, double tilesCrossed, double tile) {
        this.ax = ax; this.ay = ay; this.bx = bx; this.by = by; this.tile = tile;
        this.flightMs = flightMs(tilesCrossed);

        double dx = bx - ax;
        // Near-vertical hops (under 0.2 tile across) get a fixed 0.6-tile width, so the control
        // points still pull sideways instead of collapsing onto the vertical line. Otherwise width
        // keeps the sign of dx, so the curl mirrors with direction.
        double width = Math.abs(dx) < tile * 0.2 ? tile * 0.6 : dx;
        // Lift counts at least one tile. For example, 3 tiles give 0.9 + 0.54 = 1.44 tiles of
        // rise.
        double lift = tile * (0.9 + 0.18 * Math.max(1, tilesCrossed));
        // Subtracting from y raises the point on screen. The first control point clears the higher
        // endpoint, so the arc peaks above both.
        c1x = ax - width * 0.10; c1y = Math.min(ay, by) - lift * 1.45;
        c2x = bx - width * 0.40; c2y = by - lift * 0.95;

        // Seeded from the endpoints, so the same swoop always sheds the same embers.
        Random rnd = new Random(Double.doubleToLongBits(ax * 17 + by * 31));
        for (int i = 0; i < EMBERS; i++) {
            // Births fall between 8% and 98% of the flight, so every ember has appeared before
            // landing.
            emberBirth[i] = flightMs * (0.08 + rnd.nextDouble() * 0.9);
            emberSide[i]  = (rnd.nextDouble() - 0.5) * 0.22;
            emberRise[i]  = 0.25 + rnd.nextDouble() * 0.45;
            emberSize[i]  = 0.012 + rnd.nextDouble() * 0.016;
        }
    }

    /** The swoop's flight duration (ms) — scales with distance, clamped. */
    public static double flightMs(double tilesCrossed) {
        return Math.max(MIN_MS, Math.min(MAX_MS, BASE_MS + MS_PER_TILE * tilesCrossed));
    }

    /** Advance; returns false once spent. */
    public boolean tick(double deltaMs) {
        elapsedMs += deltaMs;
        // Runs for flightMs plus the longer of the fade and an ember's life. The last ember, born
        // by 98% of flight, dies inside that window.
        return elapsedMs < flightMs + Math.max(FADE_MS, EMBER_MS);
    }

    public void draw(GraphicsContext gc) {
        double t = elapsedMs;
        double flight = Math.min(1, t / flightMs);
        double head = ease(flight);
        double fade = t <= flightMs ? 1 : Math.max(0, 1 - (t - flightMs) / FADE_MS);

        gc.save();
        gc.setLineCap(StrokeLineCap.ROUND);

        // Embers go first so the ribbon paints over them. They are drawn even after fade reaches
        // zero.
        drawEmbers(gc, t);

        if (fade > 0) {
            // The trail grows to full length over the first third of the flight. After landing it
            // shrinks with fade, so the tail catches the head.
            double tail = Math.max(0, head - TRAIL_LEN * (t <= flightMs ? Math.min(1, flight * 3) : fade));
            // main blade ribbon + a lighter counter-streak for the "slashed across the sky" read
            ribbon(gc, tail, head, t, 0, fade);
            // Phase π flips the wobble sign, so this thinner, dimmer pass curls on the opposite
            // side.
            ribbon(gc, tail, head, t, Math.PI, fade * 0.7);
            if (t <= flightMs) {
                sigil(gc, head, t, flight);
            } else {
                landing(gc, (t - flightMs) / FADE_MS);
            }
        }
        gc.restore();
    }

    // --- blade ribbon ---

    private void ribbon(GraphicsContext gc, double u0, double u1, double t, double phase, double alpha) {
        // Skips an empty span, as at t = 0 when tail and head are both zero.
        if (u1 - u0 < 0.001) return;
        double[] sx = new double[SAMPLES], sy = new double[SAMPLES];
        for (int i = 0; i < SAMPLES; i++) {
            double s = i / (double) (SAMPLES - 1);
            double u = u0 + (u1 - u0) * s;
            double[] p = at(u);
            double[] n = normal(u);
            // The (1 - s) factor damps the wobble to zero at the head, so the ribbon stays pinned
            // to the curve there.
            double wob = Math.sin(s * 11 - t / 38.0 + phase) * tile * 0.07 * (1 - s) * (phase == 0 ? 0.6 : 1);
            sx[i] = p[0] + n[0] * wob;
            sy[i] = p[1] + n[1] * wob;
        }
        double wPx = tile * (phase == 0 ? 0.110 : 0.060);
        layer(gc, sx, sy, wPx * 2.6, alpha * 0.16, 0.0);
        layer(gc, sx, sy, wPx * 1.5, alpha * 0.45, 0.25);
        layer(gc, sx, sy, wPx * 0.8, alpha * 0.85, 0.55);
        layer(gc, sx, sy, wPx * 0.32, alpha * 0.95, 0.85);
    }

    private static void layer(GraphicsContext gc, double[] sx, double[] sy, double maxWidth, double alpha, double heat) {
        for (int i = 1; i < sx.length; i++) {
            double s = i / (double) (sx.length - 1);
            // Smoothstep taper makes the stroke thin at the tail and full width at the head. Alpha
            // likewise ramps from 20% to 100%.
            double taper = s * s * (3 - 2 * s);
            gc.setGlobalAlpha(clamp(alpha * (0.2 + 0.8 * s)));
            gc.setStroke(flame(Math.min(1, s * (0.65 + heat * 0.5) + heat * 0.25)));
            gc.setLineWidth(Math.max(0.5, maxWidth * (0.15 + 0.85 * taper)));
            gc.strokeLine(sx[i - 1], sy[i - 1], sx[i], sy[i]);
        }
    }

    private static Color flame(double h) {
        Color[] ramp = {SMOKE, MAROON, CRIMSON, ORANGE, GOLD, WHITE_HOT};
        double x = clamp(h) * (ramp.length - 1);
        // Capping the index at length - 2 keeps h = 1 in bounds: x = 5, i = 4, fraction 1, which
        // gives WHITE_HOT. For example, h = 0.5 lands halfway from CRIMSON to ORANGE.
        int i = Math.min(ramp.length - 2, (int) x);
        return ramp[i].interpolate(ramp[i + 1], x - i);
    }

    // --- embers ---

    private void drawEmbers(GraphicsContext gc, double t) {
        for (int i = 0; i < EMBERS; i++) {
            double age = t - emberBirth[i];
            if (age < 0 || age > EMBER_MS) continue;
            double k = age / EMBER_MS;
            // Each ember stays where the head was at its birth, then drifts up emberRise tiles per
            // second.
            double u = ease(emberBirth[i] / flightMs);
            double[] p = at(u);
            double[] n = normal(u);
            double x = p[0] + n[0] * emberSide[i] * tile + Math.sin(age / 70.0 + i) * tile * 0.03;
            double y = p[1] + n[1] * emberSide[i] * tile - emberRise[i] * tile * (age) / 1000.0;
            double r = emberSize[i] * tile * (1 - 0.6 * k);
            gc.setGlobalAlpha(clamp((1 - k) * (0.6 + 0.4 * Math.sin(age / 25.0 + i * 2.3))));
            gc.setFill(flame(0.95 - 0.7 * k));
            gc.fillPolygon(new double[]{x, x + r, x, x - r},
                    new double[]{y - r * 1.7, y, y + r * 1.7, y}, 4);
        }
    }

    // --- head sigil (crimson and gold rings, slow spin, breathing) ---

    private void sigil(GraphicsContext gc, double u, double t, double flight) {
        double[] p = at(u);
        double sin = t / 40.0;
        double grow = Math.min(1, flight / 0.12);   // blooms in over the first ~12% of flight
        double breathe = 0.90 + 0.10 * Math.sin(sin);
        double r = tile * 0.16 * grow * breathe;
        // Skips sub-pixel rings early in the bloom-in.
        if (r <= 0.5) return;
        halo(gc, p[0], p[1], r * 3.0, 0.8);
        gc.save();
        gc.translate(p[0], p[1]);
        // rotate takes degrees, so this spins 450 degrees per second.
        gc.rotate(t * 0.45);
        // outer crimson ring + gold ring (concentric rings read cleanly at small size)
        gc.setGlobalAlpha(1);
        gc.setStroke(CRIMSON);
        gc.setLineWidth(r * 0.42);
        gc.strokeOval(-r, -r, r * 2, r * 2);
        gc.setStroke(GOLD);
        gc.setLineWidth(r * 0.18);
        gc.strokeOval(-r, -r, r * 2, r * 2);
        gc.setFill(WHITE_HOT);
        // four-point star: one thin filled spike per quarter turn
        for (int k = 0; k < 4; k++) {
            gc.fillPolygon(new double[]{0, r * 0.16, r * 1.35, r * 0.16, 0},
                    new double[]{-r * 0.16, 0, 0, 0, r * 0.16}, 5);
            gc.rotate(90);
        }
        gc.setFill(GOLD);
        // Offset 45 degrees so the gold diamonds sit between the star's spikes.
        gc.rotate(45);
        for (int k = 0; k < 4; k++) {
            double d = r * 0.62, s = r * 0.14;
            gc.fillPolygon(new double[]{d - s, d, d + s, d}, new double[]{0, -s * 1.4, 0, s * 1.4}, 4);
            gc.rotate(90);
        }
        gc.restore();
    }

    // --- arrival bloom (ring fading from gold to crimson) ---

    private void landing(GraphicsContext gc, double k) {
        if (k >= 1) return;
        double r = tile * 0.16;
        halo(gc, bx, by, r * (3.0 + 2.0 * k), 0.9 * (1 - k));
        gc.setGlobalAlpha(clamp(0.85 * (1 - k)));
        gc.setStroke(GOLD.interpolate(CRIMSON, k));
        gc.setLineWidth(r * 0.35 * (1 - k) + 0.5);
        // The square root makes the ring expand fastest just after landing. The ellipse's height
        // is 55% of its width.
        double ring = r * (1.2 + 3.2 * Math.sqrt(k));
        gc.strokeOval(bx - ring, by - ring * 0.55, ring * 2, ring * 1.1);
    }

    private static void halo(GraphicsContext gc, double x, double y, double r, double alpha) {
        gc.setGlobalAlpha(clamp(alpha));
        gc.setFill(new RadialGradient(0, 0, x, y, r, false, CycleMethod.NO_CYCLE,
                new Stop(0.0, WHITE_HOT),
                new Stop(0.18, GOLD),
                new Stop(0.45, ORANGE.deriveColor(0, 1, 1, 0.55)),
                new Stop(0.75, MAROON.deriveColor(0, 1, 1, 0.25)),
                new Stop(1.0, Color.TRANSPARENT)));
        gc.fillOval(x - r, y - r, r * 2, r * 2);
    }

    // --- curve helpers ---

    private double[] at(double u) {
        double o = 1 - u;
        double a = o * o * o, b = 3 * o * o * u, c = 3 * o * u * u, d = u * u * u;
        return new double[]{a * ax + b * c1x + c * c2x + d * bx, a * ay + b * c1y + c * c2y + d * by};
    }

    private double[] normal(double u) {
        double o = 1 - u;
        double dx = 3 * o * o * (c1x - ax) + 6 * o * u * (c2x - c1x) + 3 * u * u * (bx - c2x);
        double dy = 3 * o * o * (c1y - ay) + 6 * o * u * (c2y - c1y) + 3 * u * u * (by - c2y);
        double len = Math.hypot(dx, dy);
        // A zero tangent yields a zero normal rather than dividing by zero.
        return len == 0 ? new double[]{0, 0} : new double[]{-dy / len, dx / len};
    }

    /**
     * Exponent 1.7 starts slow and accelerates into the landing. The input is clamped, so any time
     * past the flight stays at 1.
     */
    private static double ease(double x) { return Math.pow(clamp(x), 1.7); }
    private static double clamp(double x) { return Math.max(0, Math.min(1, x)); }
}

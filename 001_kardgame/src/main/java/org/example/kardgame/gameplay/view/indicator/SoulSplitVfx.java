package org.example.kardgame.gameplay.view.indicator;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;

import javafx.scene.canvas.GraphicsContext;
import javafx.scene.image.Image;
import javafx.scene.paint.Color;
import javafx.scene.paint.CycleMethod;
import javafx.scene.paint.RadialGradient;
import javafx.scene.paint.Stop;
import javafx.scene.shape.StrokeLineCap;
import javafx.scene.shape.StrokeLineJoin;
import javafx.scene.text.Font;
import javafx.scene.text.FontWeight;
import javafx.scene.text.Text;
import javafx.scene.text.TextAlignment;

import org.example.kardgame.ui.GameFont;

/**
 * SOUL SPLIT: a soul wisp rises from the anchor over a grave sigil, splits
 * into one wisp per target when there are several, and each wisp flies a
 * bezier arc to its target, landing with a burst and an atk/hp pop.
 *   new SoulSplitVfx(ax, ay, tx, ty, tilesCrossed, atk, hp, tile, soul) + tick(ms)/draw(gc)
 * — target positions are READ-AT-CONSTRUCTION: captured once, never tracked.
 *
 * Visual language:
 *  - SOUL       : the sprite frames when given; otherwise a layered vector
 *                 flame tongue (dark edge → bright core) with two hollow eyes,
 *                 its tail pointing back along its course.
 *  - MOTES      : small diamond sparks that drift up and cool as they age.
 *  - FIRE TRAIL : a tapering, curling ribbon of ember gradient behind each
 *                 flying soul.
 *  - SOUL TETHER: during the split, glowing filaments from the parent bulb to
 *                 each split soul.
 *  - LANDING    : a fading halo, an expanding ground ring and a rising column
 *                 of light where each soul arrives.
 *
 * Timeline (ms):
 *   [0 .. 460)                    soul rises from the anchor to the bulb centre
 *   [460 .. 460+hold)             bulb hovers, showing the total atk/hp
 *   [.. +split)                   (multi) bulb splits into one soul per target
 *   [depart ..)                   each soul flies its bezier arc to its target
 *   per landing                   impact burst, then fade
 */
public class SoulSplitVfx {

    // PALETTE (green by default, teal variant on request) -----------------------
    private final Color CORE;   // soul core / brightest sparks
    private final Color LIME;
    private final Color GREEN;
    private final Color DEEP;   // outer edge / rim
    private final Color HP_TEXT;
    private static final Color SMOKE = Color.web("#141a12");   // coolest end of the ember ramp
    private static final Color HOLLOW = Color.web("#07100a");   // eye-hole interior of the bulb
    private static final Color ATK_TEXT = Color.web("#ff8a3d");

    private static final int SAMPLES = 30;
    private static final double TRAIL_LEN = 0.36;   // trail length, as a fraction of the arc

    // transition timing (ms)
    private static final double RISE_MS = 460;
    private static final double HOLD_ONE_MS = 380;
    private static final double HOLD_SPLIT_MS = 620;
    private static final double SPLIT_MS = 420;

    private static final double MS_PER_TILE = 65;
    private static final double BASE_MS = 380;
    private static final double MIN_MS = 480;
    private static final double MAX_MS = 860;

    private static final double FADE_MS = 380;

    private final double ax, ay;
    private final double hx, hy;
    private final double tile;
    private final int n;
    private final double holdMs, splitMs, departMs;

    private final double[] fx, fy;
    private final double[] tx, ty;
    private final double[] c1x, c1y, c2x, c2y;
    private final double[] flight;
    private final int[] atk, hp;
    private final int totalAtk, totalHp;
    private final double endMs;

    private final List<Mote> motes = new ArrayList<>();
    private final List<Image> soul;    // soul animation frames; may be empty
    private double t = 0;

    public SoulSplitVfx(double ax, double ay,
                        double[] tx, double[] ty, double[] tilesCrossed,
                        int[] atk, int[] hp, double tile, List<Image> soul) {
        this(ax, ay, tx, ty, tilesCrossed, atk, hp, tile, soul, false);
    }

    public SoulSplitVfx(double ax, double ay,
                        double[] tx, double[] ty, double[] tilesCrossed,
                        int[] atk, int[] hp, double tile, List<Image> soul,
                        boolean teal) {
        if (teal) {
            CORE = Color.web("#effffb");
            LIME = Color.web("#a8f0e0");
            GREEN = Color.web("#4fb8a6");
            DEEP = Color.web("#18504b");
            HP_TEXT = Color.web("#8ffff0");
        } else {
            CORE = Color.web("#f4ffe2");
            LIME = Color.web("#b8ff3c");
            GREEN = Color.web("#5fd11e");
            DEEP = Color.web("#1f6b12");
            HP_TEXT = Color.web("#8dff4a");
        }
        this.soul = soul == null ? List.of() : soul;
        this.ax = ax;
        this.ay = ay;
        // The target arrays are kept by reference. at() and landing() read tx/ty on every frame,
        // while the control points below are fixed here.
        this.tx = tx;
        this.ty = ty;
        this.atk = atk;
        this.hp = hp;
        this.tile = tile;
        // n comes from tx alone, so ty, tilesCrossed, atk and hp must each be at least tx.length
        // long.
        this.n = tx.length;

        // bulb center: just above the anchor; the flights launch from around it.
        this.hx = ax;
        this.hy = ay - tile * 0.78;

        this.holdMs = (n > 1) ? HOLD_SPLIT_MS : HOLD_ONE_MS;
        this.splitMs = (n > 1) ? SPLIT_MS : 0;
        this.departMs = RISE_MS + holdMs + splitMs;

        int a = 0, h = 0;
        for (int i = 0; i < n; i++) {
            a += atk[i];
            h += hp[i];
        }
        totalAtk = a;
        totalHp = h;

        this.fx = new double[n];
        this.fy = new double[n];
        this.flight = new double[n];
        this.c1x = new double[n];
        this.c1y = new double[n];
        this.c2x = new double[n];
        this.c2y = new double[n];

        // split positions: souls are laid out left to right in target order,
        // at most 1.1 tiles apart and spanning at most 5 tiles in total.
        Integer[] order = new Integer[n];
        for (int i = 0; i < n; i++) order[i] = i;
        // Slots follow target x so neighbouring souls don't cross on the way out. The object sort
        // is stable, so equal x values keep index order.
        Arrays.sort(order, (p, q) -> Double.compare(tx[p], tx[q]));
        // Keeps the whole row within 5 tiles. With tile 100, three souls sit 110 apart and six
        // souls sit 100 apart (5 gaps × 100 = 500).
        double gap = n > 1 ? Math.min(tile * 1.10, tile * 5.0 / (n - 1)) : 0;

        double last = 0;
        for (int slot = 0; slot < n; slot++) {
            int i = order[slot];
            // Centred offsets: four souls get -1.5, -0.5, 0.5 and 1.5.
            double off = slot - (n - 1) / 2.0;
            fx[i] = hx + off * gap;
            // Canvas y grows downward, so the middle slots sit highest: 0.12 tile up, minus 0.05
            // per slot of offset. With more than four souls every second slot drops 0.38 tile.
            fy[i] = hy - (n > 1 ? tile * (0.12 - 0.05 * Math.abs(off)) : 0)
                    + (n > 4 && slot % 2 == 1 ? tile * 0.38 : 0);  // stagger the big packs
        }
        for (int i = 0; i < n; i++) {
            flight[i] = flightMs(tilesCrossed[i]);
            last = Math.max(last, flight[i]);

            double dx = tx[i] - fx[i];
            // a target almost straight below its start gets a sideways lean so the arc still bows.
            double lean = Math.abs(dx) < tile * 0.2 ? tile * 0.5 * (i % 2 == 0 ? 1 : -1) : dx;
            // Lift is at least 0.67 tile because tilesCrossed below 1 counts as 1. For example, 4
            // tiles give 0.55 + 0.48 = 1.03 tiles.
            double lift = tile * (0.55 + 0.12 * Math.max(1.0, tilesCrossed[i]));
            c1x[i] = fx[i] + lean * 0.20;
            // min picks whichever of start and target is higher on screen, so the first control
            // point sits above both.
            c1y[i] = Math.min(fy[i], ty[i]) - lift;
            c2x[i] = tx[i] - lean * 0.30;
            c2y[i] = ty[i] - lift * 0.85;
        }

        // Example: three targets give departMs = 460 + 620 + 420 = 1500. With a longest flight of
        // 860 the effect ends at 2880. The extra 520 ms outlasts the 380 ms landing fade so the
        // splash motes can play out.
        endMs = departMs + last + Math.max(FADE_MS, 520);
        seedMotes();
    }

    /**
     * Flight duration for a soul crossing tilesCrossed tiles. Clamped so a
     * near hit still reads a beat and a cross-board hit doesn't crawl.
     */
    public static double flightMs(double tilesCrossed) {
        // Example: 2 tiles give 380 + 130 = 510 ms. 0 tiles give 380, raised to 480. 8 tiles give
        // 900, capped at 860. The clamps apply below about 1.5 tiles and above about 7.4 tiles.
        return Math.max(MIN_MS, Math.min(MAX_MS, BASE_MS + MS_PER_TILE * tilesCrossed));
    }

    /** @return landing time (ms, on this effect's clock) of soul i. */
    public double landMs(int i) {
        return departMs + flight[i];
    }

    /** Advance the clock. @return false once finished. */
    public boolean tick(double deltaMs) {
        t += deltaMs;
        // Ends once t reaches endMs. landMs uses the same clock.
        return t < endMs;
    }

    // EMBER MOTES ----------------------------------------------------------------

    /** Velocities and lift are per millisecond, scaled by tile / 1000 so motes
     *  keep their look at any zoom. */
    private record Mote(double birth, double life, double x, double y,
                        double vx, double vy, double lift, double size) {
    }

    // All motes are seeded up front from a position-derived seed, so the effect is deterministic.
    private void seedMotes() {
        // The same anchor and target count give the same motes every time. The list is fixed after
        // this and never pruned.
        Random rnd = new Random(Double.doubleToLongBits(ax * 13 + ay * 7 + n));
        // Per-ms scale: with tile 100, px is 0.1, so a lift of 0.45 × px rises about 45 pixels per
        // second.
        double px = tile / 1000.0;
        // A) dust rising around the anchor while the soul rises and hovers
        for (int k = 0; k < 22; k++) {
            // Births span the rise and 80% of the hold, so no new dust appears once the split
            // starts.
            motes.add(new Mote(rnd.nextDouble() * (RISE_MS + holdMs * 0.8), 520 + rnd.nextDouble() * 300,
                    ax + (rnd.nextDouble() - 0.5) * tile * 0.55, ay + (rnd.nextDouble() - 0.3) * tile * 0.15,
                    (rnd.nextDouble() - 0.5) * 0.15 * px, 0, (0.45 + rnd.nextDouble() * 0.5) * px,
                    0.010 + rnd.nextDouble() * 0.014));
        }
        // B) sparks bursting outward from the bulb as it splits
        if (n > 1) {
            double at = RISE_MS + holdMs;
            // Ten sparks per target.
            for (int k = 0; k < 10 * n; k++) {
                double ang = rnd.nextDouble() * Math.PI * 2;
                double sp = (0.7 + rnd.nextDouble() * 1.1) * px;
                motes.add(new Mote(at + rnd.nextDouble() * 90, 380 + rnd.nextDouble() * 220,
                        hx, hy, Math.cos(ang) * sp, Math.sin(ang) * sp * 0.8, 0.25 * px,
                        0.012 + rnd.nextDouble() * 0.014));
            }
        }
        // C) along each flight path: sparks shed as the soul passes each point
        for (int i = 0; i < n; i++) {
            for (int k = 0; k < 16; k++) {
                // The head is drawn at ease(u), so a spark placed at ease(u) and born at flight *
                // u appears exactly where and when the soul passes. u stays in [0.06, 0.96) to
                // keep sparks off the launch and landing points.
                double u = 0.06 + 0.9 * rnd.nextDouble();
                double[] p = at(i, ease(u));
                motes.add(new Mote(departMs + flight[i] * u, 420 + rnd.nextDouble() * 220,
                        p[0] + (rnd.nextDouble() - 0.5) * tile * 0.14,
                        p[1] + (rnd.nextDouble() - 0.5) * tile * 0.14,
                        (rnd.nextDouble() - 0.5) * 0.12 * px, 0, (0.30 + rnd.nextDouble() * 0.4) * px,
                        0.009 + rnd.nextDouble() * 0.012));
            }
            // D) splash at the target when the soul lands
            for (int k = 0; k < 12; k++) {
                // Negative angles point up on the canvas, giving an upward fan.
                double ang = -Math.PI * rnd.nextDouble();   // upper half-circle
                double sp = (0.6 + rnd.nextDouble() * 1.0) * px;
                motes.add(new Mote(departMs + flight[i] + rnd.nextDouble() * 60, 360 + rnd.nextDouble() * 200,
                        tx[i], ty[i], Math.cos(ang) * sp, Math.sin(ang) * sp * 0.6, 0.35 * px,
                        0.011 + rnd.nextDouble() * 0.013));
            }
        }
    }

    private void drawMotes(GraphicsContext gc) {
        for (Mote m : motes) {
            double age = t - m.birth;
            // Every mote is checked each frame, and only those inside their life are drawn.
            if (age < 0 || age > m.life) continue;
            double k = age / m.life;
            double drag = 1.0 - 0.5 * k;
            double x = m.x + m.vx * age * drag + Math.sin(age / 80.0 + m.x) * tile * 0.015;
            double y = m.y + m.vy * age * drag - m.lift * age;   // drifts upward
            double r = m.size * tile * (1.0 - 0.55 * k);
            gc.setGlobalAlpha(clamp((1 - k) * (0.65 + 0.35 * Math.sin(age / 28.0 + m.y))));
            gc.setFill(ramp(0.95 - 0.75 * k));   // cools as it ages
            gc.fillPolygon(new double[]{x, x + r, x, x - r}, new double[]{y - r * 1.8, y, y + r * 1.8, y}, 4);
        }
    }

    /** Render one frame. Forward time with {@link #tick} first. */
    public void draw(GraphicsContext gc) {
        // save/restore keeps stroke, alpha, font and line settings from leaking to the caller.
        // Inside, each helper sets its own alpha before drawing.
        gc.save();
        gc.setLineCap(StrokeLineCap.ROUND);
        graveSigil(gc);
        drawMotes(gc);
        double r0 = tile * 0.16;

        // PARENT SOUL BULB + tethers + split (pre-departure).
        if (t < departMs) {
            double bob = Math.sin(t / 170.0) * tile * 0.025;

            // For a single target splitMs is 0, so this branch covers all of [0, departMs). The
            // split branch below, which divides by splitMs, never runs then.
            if (t < RISE_MS + holdMs) {
                // The soul rises from the anchor to the bulb centre, growing as it goes,
                // then hovers; its label fades in near the end of the rise.
                double k = t / RISE_MS;
                double grow = Math.min(1.0, k * 1.6);
                double px = hx;
                // The bob joins only after the rise ends.
                double py = k < 1 ? ay + (hy - ay) * easeOut(k) : hy + bob;
                wisp(gc, px, py, r0 * (0.35 + 0.65 * grow), 0, -1, 0, 1.0);

                // The label fades in from 276 ms to 496 ms.
                double la = clamp((t - RISE_MS * 0.6) / 220.0);
                if (n > 1) {
                    label(gc, px, py - r0 * 2.6, totalAtk, totalHp, 1.15, la);
                } else {
                    // With n of 1 or less this reads atk[0] and hp[0], so at least one target is
                    // expected.
                    label(gc, px, py - r0 * 2.6, atk[0], hp[0], 1.0, la);
                }
            } else {
                // SPLIT: the total label fades out while the souls ease out to their slots.
                double k = (t - RISE_MS - holdMs) / splitMs;
                double e = easeOut(k);

                // The alpha 1 - 1.6k reaches 0 at k = 0.625. label clamps the negative values
                // after that.
                label(gc, hx, hy + bob - r0 * 2.6 - k * tile * 0.12, totalAtk, totalHp, 1.15, 1.0 - k * 1.6);

                for (int i = 0; i < n; i++) {
                    double px = hx + (fx[i] - hx) * e, py = hy + bob + (fy[i] - hy) * e;
                    tether(gc, hx, hy + bob, px, py, 1.0 - k);
                }
                if (k < 0.35) halo(gc, hx, hy + bob, r0 * (3 + 4 * k), 0.9 * (1 - k / 0.35));

                for (int i = 0; i < n; i++) {
                    double px = hx + (fx[i] - hx) * e, py = hy + bob + (fy[i] - hy) * e;
                    // tail points back toward the bulb centre
                    double dx = px - hx, dy = py - hy, d = Math.hypot(dx, dy);
                    // The extra -0.5 in y tilts every tail upward. A soul still at the centre (d <
                    // 1) gets a straight-up tail instead of a division by zero.
                    double tlx = d < 1 ? 0 : -dx / d, tly = d < 1 ? -1 : -dy / d;
                    wisp(gc, px, py, r0 * (1 - 0.30 * e), tlx * 0.5, tly * 0.5 - 0.5, i * 1.7, 1.0);
                    // Per-soul labels fade in over k 0.25 to 0.75, overlapping the total label's
                    // fade-out.
                    label(gc, px, py - r0 * 2.2, atk[i], hp[i], 0.9, clamp((k - 0.25) / 0.5));
                }
            }
        }

        // FLYING SOULS + LANDINGS.
        for (int i = 0; i < n; i++) {
            // All souls depart together at departMs; only their flight lengths differ.
            double ft = t - departMs;
            if (ft < 0) continue;
            double r = r0 * (n > 1 ? 0.7 : 1.0);
            double u = ft / flight[i];
            if (u < 1) {
                // ease is u^1.5: a slow launch and a fast arrival. Halfway through the flight time
                // the head is about 35% along the arc.
                double head = ease(u);
                // The trail grows to full length over the first third of the flight.
                double tail = Math.max(0, head - TRAIL_LEN * Math.min(1.0, u * 3.0));
                ribbon(gc, i, tail, head, 0, 1.0);          // glowing bed
                ribbon(gc, i, tail, head, Math.PI, 0.65);   // thinner wake
                double[] p = at(i, head), v = velocity(i, head);
                wisp(gc, p[0], p[1], r, -v[0], -v[1], i * 1.7, 1.0);   // tail trails the arc

                // The label fades over the last quarter of the flight.
                double la = u < 0.75 ? 1.0 : 1.0 - (u - 0.75) / 0.25;
                label(gc, p[0], p[1] - r * 2.4, atk[i], hp[i], (n > 1 ? 0.9 : 1.0), la);
            } else {
                // landing
                double k = (ft - flight[i]) / FADE_MS;
                if (k < 1) {
                    // Over the first 40% of the fade the trail start slides from 0.64 to 1. At k =
                    // 0.2 it is 0.82.
                    if (k < 0.4) ribbon(gc, i, Math.min(1.0, 1 - TRAIL_LEN * (1 - k / 0.4)), 1.0, 0, 1 - k / 0.4); // trail shrinks into the target
                    landing(gc, tx[i], ty[i], r, k);
                }
            }
        }
        gc.restore();
    }

    // DRAWING HELPERS -------------------------------------------------------------

    /**
     * A flattened sigil under the anchor: a soft glow, an outer and an inner
     * ring and nine spinning glyph strokes between them. Fades in at the start
     * and fades out over 300 ms from halfway through the split.
     */
    private void graveSigil(GraphicsContext gc) {
        double out = RISE_MS + holdMs + splitMs * 0.5;
        if (t > out + 300) return;
        // Fades in over 160 ms and fades out over the 300 ms after out.
        double a = Math.min(1.0, t / 160.0) * (t < out ? 1.0 : 1.0 - (t - out) / 300.0);
        double rr = tile * 0.36 * (0.7 + 0.3 * Math.min(1.0, t / 260.0));
        double sy = 0.42;   // iso flatten

        gc.setGlobalAlpha(clamp(a * 0.55));
        gc.setFill(new RadialGradient(0, 0, ax, ay, rr * 1.3, false, CycleMethod.NO_CYCLE,
                new Stop(0, LIME.deriveColor(0, 1, 1, 0.6)),
                new Stop(0.5, DEEP.deriveColor(0, 1, 1, 0.35)),
                new Stop(1, Color.TRANSPARENT)));
        gc.fillOval(ax - rr * 1.3, ay - rr * 1.3 * sy, rr * 2.6, rr * 2.6 * sy);

        // Outer and inner rings.
        gc.setGlobalAlpha(clamp(a * 0.9));
        gc.setStroke(GREEN);
        gc.setLineWidth(Math.max(1, tile * 0.018));
        gc.strokeOval(ax - rr, ay - rr * sy, rr * 2, rr * 2 * sy);
        gc.setStroke(LIME);
        gc.setLineWidth(Math.max(0.8, tile * 0.009));
        double ri = rr * 0.72;
        gc.strokeOval(ax - ri, ay - ri * sy, ri * 2, ri * 2 * sy);

        double spin = t / 900.0;
        gc.setLineWidth(Math.max(1, tile * 0.014));
        for (int k = 0; k < 9; k++) {   // spinning glyph strokes between the rings
            double ang = spin + k * Math.PI * 2 / 9, c = Math.cos(ang), s = Math.sin(ang);
            double tilt = k % 2 == 0 ? 0.18 : -0.18;
            gc.setStroke(k % 3 == 0 ? CORE : LIME);
            gc.strokeLine(ax + c * ri * 1.05, ay + s * ri * 1.05 * sy,
                    ax + Math.cos(ang + tilt) * rr * 0.95, ay + Math.sin(ang + tilt) * rr * 0.95 * sy);
        }
    }

    /**
     * A soul wisp at (x,y) whose tail points along (tailX,tailY). Uses the
     * sprite frames when there are any; otherwise draws a layered flame tongue
     * (dark edge → bright core) with two hollow eyes on the side away from the tail.
     */
    private void wisp(GraphicsContext gc, double x, double y, double r,
                      double tailX, double tailY, double seed, double alpha) {
        // Wisps this small are not drawn, which can skip the first rise frames on small tiles.
        if (r <= 0.6) return;
        if (!soul.isEmpty()) { soulSprite(gc, x, y, r, tailX, tailY, seed, alpha); return; }
        double tl = Math.hypot(tailX, tailY);
        // A zero tail falls back to straight up (canvas -y).
        if (tl < 1e-6) {
            tailX = 0;
            tailY = -1;
        } else {
            tailX /= tl;
            tailY /= tl;
        }
        double perpX = -tailY, perpY = tailX;   // across the course: the body's width
        halo(gc, x, y, r * 3.2, 0.75 * alpha);  // glow around the wisp

        // Layered flames, outer → inner (tail = back down the course). Each layer
        // is a leaf shape ending in a tip that flickers sideways.
        Color[] layers = {DEEP, GREEN, LIME, CORE};
        double[] width = {1.25, 1.0, 0.74, 0.44};   // half-width (× r)
        double[] len = {2.7, 2.2, 1.65, 1.05};   // tail reach  (× r)
        for (int L = 0; L < layers.length; L++) {
            double rad = r * width[L];
            double flick = Math.sin(t / 47.0 + seed * 3 + L * 1.3);   // lateral tongue lash
            double reach = r * len[L] * (1 + 0.18 * Math.sin(t / 63.0 + seed + L));
            double tipX = x + tailX * reach + perpX * r * 0.35 * flick;
            double tipY = y + tailY * reach + perpY * r * 0.35 * flick;
            double lx = x + perpX * rad, ly = y + perpY * rad, rx = x - perpX * rad, ry = y - perpY * rad;
            gc.setGlobalAlpha(clamp(alpha * (L == 0 ? 0.75 : 0.95)));
            gc.setFill(layers[L]);
            gc.beginPath();
            gc.moveTo(lx, ly);
            gc.quadraticCurveTo(x + perpX * rad * 0.9 + tailX * reach * 0.55 + perpX * r * 0.20 * flick,
                    y + perpY * rad * 0.9 + tailY * reach * 0.55 + perpY * r * 0.20 * flick, tipX, tipY);
            gc.quadraticCurveTo(x - perpX * rad * 0.7 + tailX * reach * 0.5 - perpX * r * 0.15 * flick,
                    y - perpY * rad * 0.7 + tailY * reach * 0.5 - perpY * r * 0.15 * flick, rx, ry);
            // This closes the shape around the front, bulging opposite the tail by 1.35
            // half-widths.
            gc.bezierCurveTo(rx - tailX * rad * 1.35, ry - tailY * rad * 1.35,
                    lx - tailX * rad * 1.35, ly - tailY * rad * 1.35, lx, ly);
            gc.closePath();
            gc.fill();
        }

        // EYE-HOLES on the forward side, away from the tail. Skipped on small wisps.
        if (r > 4) {
            double ex = x - tailX * r * 0.12, ey = y - tailY * r * 0.12;   // just past the core's front
            double ew = r * 0.17, eh = r * 0.24;
            gc.setGlobalAlpha(clamp(alpha * 0.85));
            gc.setFill(HOLLOW);
            gc.fillOval(ex + perpX * r * 0.26 - ew, ey + perpY * r * 0.26 - eh, ew * 2, eh * 2);
            gc.fillOval(ex - perpX * r * 0.26 - ew, ey - perpY * r * 0.26 - eh, ew * 2, eh * 2);
        }
    }

    private void soulSprite(GraphicsContext gc, double x, double y, double r, double tailX, double tailY,
                            double seed, double alpha) {
        halo(gc, x, y, r * 2.6, 0.55 * alpha);
        // one frame every 85 ms, offset per soul by its seed
        int f = (int) Math.floor(t / 85.0 + seed * 5) % soul.size();
        Image i = soul.get(Math.max(0, f));
        double h = r * 5.4;
        double w = h * i.getWidth() / i.getHeight();
        // A tail pointing straight up gives 0°. A sideways tail gives ±90°, scaled by 0.75 to
        // ±67.5°.
        double lean = Math.toDegrees(Math.atan2(tailX, -tailY)) * 0.75;
        gc.save();
        gc.setGlobalAlpha(clamp(alpha));
        gc.translate(x, y);
        gc.rotate(lean);
        // 66% of the sprite height lies above (x, y).
        gc.drawImage(i, -w / 2.0, -h * 0.66, w, h);
        gc.restore();
    }

    /** Glowing filament from the parent bulb to a spawn site (quadratically bowed). */
    private void tether(GraphicsContext gc, double x0, double y0, double x1, double y1, double a) {
        if (a <= 0) return;
        double mx = (x0 + x1) / 2 + Math.sin(t / 40.0 + x1) * tile * 0.04, my = (y0 + y1) / 2 - tile * 0.05;
        gc.setGlobalAlpha(clamp(a * 0.5));
        gc.setStroke(GREEN);
        gc.setLineWidth(Math.max(1, tile * 0.035 * a));
        gc.beginPath();
        gc.moveTo(x0, y0);
        gc.quadraticCurveTo(mx, my, x1, y1);
        gc.stroke();
        gc.setGlobalAlpha(clamp(a * 0.9));
        gc.setStroke(CORE);
        gc.setLineWidth(Math.max(0.6, tile * 0.010 * a));
        gc.beginPath();
        gc.moveTo(x0, y0);
        gc.quadraticCurveTo(mx, my, x1, y1);
        gc.stroke();
    }

    /**
     * Glowing ember ribbon along soul i's arc over u∈[u0,u1], with a sideways
     * curl that shrinks toward the head. phase 0 draws the wide bed; any other
     * phase the thinner wake.
     */
    private void ribbon(GraphicsContext gc, int i, double u0, double u1,
                        double phase, double alpha) {
        if (u1 - u0 < 0.001 || alpha <= 0) return;
        double[] xs = new double[SAMPLES];
        double[] ys = new double[SAMPLES];
        for (int s = 0; s < SAMPLES; s++) {
            double f = s / (double) (SAMPLES - 1);
            double u = u0 + (u1 - u0) * f;
            double[] p = at(i, u);
            double[] v = velocity(i, u);
            // The curl is largest at the tail (f = 0) and zero at the head. (-v[1], v[0]) is the
            // unit normal to the arc.
            double curl = Math.sin(f * 10.0 - t / 40.0 + phase) * tile * 0.06 * (1 - f);
            xs[s] = p[0] - v[1] * curl;
            ys[s] = p[1] + v[0] * curl;
        }
        double w = tile * (phase == 0 ? 0.085 : 0.045) * (n > 1 ? 0.85 : 1.0);
        // The widest and faintest layer goes first, so the hot thin core draws on top.
        layer(gc, xs, ys, w * 2.6, alpha * 0.16, 0.0);   // outer glow
        layer(gc, xs, ys, w * 1.5, alpha * 0.45, 0.25);  // sheet
        layer(gc, xs, ys, w * 0.8, alpha * 0.85, 0.55);  // flame
        layer(gc, xs, ys, w * 0.3, alpha * 0.95, 0.85);  // core
    }

    private void layer(GraphicsContext gc, double[] xs, double[] ys,
                       double width, double alpha, double heat) {
        // One stroke per segment, because a single stroked path keeps one width and colour along
        // its length.
        for (int i = 1; i < xs.length; i++) {
            double s = (double) i / (xs.length - 1);
            double taper = s * s * (3 - 2 * s);   // smoothstep: narrowest at the tail
            gc.setGlobalAlpha(clamp(alpha * (0.2 + 0.8 * s)));
            // Example: heat 0.85 at s = 1 gives 1.0725 + 0.2125, capped at 1, which is CORE.
            gc.setStroke(ramp(Math.min(1.0, s * (0.65 + heat * 0.5) + heat * 0.25)));
            gc.setLineWidth(Math.max(0.5, width * (0.15 + 0.85 * taper)));
            gc.strokeLine(xs[i - 1], ys[i - 1], xs[i], ys[i]);
        }
    }

    /**
     * Per-soul landing at progress k∈[0,1): a fading halo, an expanding low
     * ground ring and a rising column of light.
     */
    private void landing(GraphicsContext gc, double x, double y, double r, double k) {
        halo(gc, x, y, r * (3 + 2.5 * k), 0.95 * (1 - k));

        // Flattened ground ring, cooling from lime to deep green as it spreads.
        gc.setGlobalAlpha(clamp(0.85 * (1 - k)));
        gc.setStroke(LIME.interpolate(DEEP, k));
        gc.setLineWidth(r * 0.35 * (1 - k) + 0.5);
        // sqrt makes the ring expand fast at first, then slow down.
        double ring = r * (1.2 + 3.6 * Math.sqrt(k));   // expands as it spreads
        // The ring is centred 0.25 tile below the landing point and flattened to 0.42 of its
        // width.
        gc.strokeOval(x - ring, y + tile * 0.25 - ring * 0.42, ring * 2, ring * 0.84);

        // A soft column of light rising from the landing point, narrowing as it fades.
        double colH = tile * 0.9 * Math.sqrt(k), colW = r * 0.9 * (1 - k);
        if (colW > 0.5) {
            gc.setGlobalAlpha(clamp(0.5 * (1 - k)));
            gc.setFill(GREEN);
            gc.fillOval(x - colW, y - colH, colW * 2, colH + tile * 0.2);
            gc.setGlobalAlpha(clamp(0.8 * (1 - k)));
            gc.setFill(CORE);
            gc.fillOval(x - colW * 0.35, y - colH * 0.9, colW * 0.7, colH * 0.9 + tile * 0.15);
        }
    }

    private void halo(GraphicsContext gc, double x, double y, double r, double alpha) {
        if (alpha <= 0 || r <= 0) return;
        gc.setGlobalAlpha(clamp(alpha));
        gc.setFill(new RadialGradient(0, 0, x, y, r, false, CycleMethod.NO_CYCLE,
                new Stop(0, CORE.deriveColor(0, 1, 1, 0.9)),
                new Stop(0.18, LIME.deriveColor(0, 1, 1, 0.7)),
                new Stop(0.45, GREEN.deriveColor(0, 1, 1, 0.35)),
                new Stop(0.75, DEEP.deriveColor(0, 1, 1, 0.15)),
                new Stop(1, Color.TRANSPARENT)));
        gc.fillOval(x - r, y - r, r * 2, r * 2);
    }

    /**
     * atk/hp pop: "+N ATK" and "+N HP" in their own colours, centred on x.
     * A part whose value isn't positive is left out.
     */
    private void label(GraphicsContext gc, double x, double y, int a, int h,
                       double scale, double alpha) {
        alpha = clamp(alpha);
        if (alpha <= 0) return;
        // Never below 9 px, so small tiles still get legible text.
        double size = Math.max(9, tile * 0.15 * scale);
        Font font = Font.font(GameFont.FAMILY, FontWeight.BLACK, size);
        String sa = a > 0 ? "+" + a + " ATK" : "";
        String sh = h > 0 ? "+" + h + " HP" : "";
        // The spacer appears only between two shown parts. The summed width then centres the pair
        // on x.
        String gap = a > 0 && h > 0 ? "  " : "";
        double wa = a > 0 ? width(sa, font) : 0;
        double wg = gap.isEmpty() ? 0 : width(gap, font);
        double wh = h > 0 ? width(sh, font) : 0;
        double left = x - (wa + wg + wh) / 2.0;
        gc.setFont(font);
        gc.setTextAlign(TextAlignment.LEFT);
        gc.setLineJoin(StrokeLineJoin.ROUND);
        gc.setGlobalAlpha(alpha);
        if (a > 0) piece(gc, sa, left, y, size, ATK_TEXT);
        if (h > 0) piece(gc, sh, left + wa + wg, y, size, HP_TEXT);
    }

    private static void piece(GraphicsContext gc, String s, double x, double y,
                              double size, Color c) {
        gc.setStroke(Color.BLACK);
        // The stroke goes before the fill, so the fill covers the inner half of the black outline.
        gc.setLineWidth(Math.max(3, size * 0.22));
        gc.strokeText(s, x, y);
        gc.setFill(c);
        gc.fillText(s, x, y);
    }

    /**
     * One node is reused for all measuring; width() overwrites its font and text on each call.
     */
    private static final Text MEASURE = new Text();

    private static double width(String s, Font f) {
        MEASURE.setFont(f);
        MEASURE.setText(s);
        return MEASURE.getLayoutBounds().getWidth();
    }

    // Ember ramp: smoke → deep → green → lime → core, h in [0,1].
    private Color ramp(double h) {
        Color[] r = {SMOKE, DEEP, GREEN, LIME, CORE};
        // Example: h = 0.6 gives x = 2.4, which is 40% of the way from GREEN to LIME. h = 1 gives
        // x = 4, with i capped at 3, so full CORE.
        double x = clamp(h) * (r.length - 1);
        int i = Math.min(r.length - 2, (int) x);
        return r[i].interpolate(r[i + 1], x - i);
    }

    // BEZIER ARC per soul. ------------------------------------------------

    private double[] at(int i, double u) {
        double v = 1 - u;
        // Cubic Bernstein weights: u = 0 gives the split slot (fx, fy) and u = 1 gives the target.
        double a = v * v * v, b = 3 * v * v * u, c = 3 * v * u * u, d = u * u * u;
        return new double[]{a * fx[i] + b * c1x[i] + c * c2x[i] + d * tx[i],
                a * fy[i] + b * c1y[i] + c * c2y[i] + d * ty[i]};
    }

    private double[] velocity(int i, double u) {
        double v = 1 - u;
        double dx = 3 * v * v * (c1x[i] - fx[i]) + 6 * v * u * (c2x[i] - c1x[i]) + 3 * u * u * (tx[i] - c2x[i]);
        double dy = 3 * v * v * (c1y[i] - fy[i]) + 6 * v * u * (c2y[i] - c1y[i]) + 3 * u * u * (ty[i] - c2y[i]);
        double len = Math.hypot(dx, dy);
        // Returns a unit direction. A zero derivative falls back to straight down.
        return len == 0 ? new double[]{0, 1} : new double[]{dx / len, dy / len};
    }

    private static double ease(double x) {
        return Math.pow(clamp(x), 1.5);
    }

    private static double easeOut(double x) {
        double c = clamp(x);
        // At x = 0.5 this gives 0.75.
        return 1 - (1 - c) * (1 - c);
    }

    private static double clamp(double x) {
        return Math.max(0, Math.min(1, x));
    }
}

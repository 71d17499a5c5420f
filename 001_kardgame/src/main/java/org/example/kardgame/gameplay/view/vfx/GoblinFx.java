package org.example.kardgame.gameplay.view.vfx;

import javafx.scene.canvas.GraphicsContext;
import javafx.scene.paint.Color;
import javafx.scene.paint.CycleMethod;
import javafx.scene.paint.LinearGradient;
import javafx.scene.paint.Stop;

/** Goblin arrow visuals: a wooden arrow in flight, its impact, and a smoke puff. */
final class GoblinFx {
    private GoblinFx() {
    }

    /** Duration of the impact effect in ms. */
    static final double HIT_MS = 560;

    /** Duration of the smoke effect in ms. */
    static final double SMOKE_MS = 900;

    /** Arrow height as a fraction of its length. */
    static final double ARROW_ASPECT = 0.2;

    /** Tilt of an arrow stuck in its target, in degrees. */
    static final double LANDING_DEG = 35;

    private static final int WOOD = 0x6B5236;
    private static final int WOOD_LIT = 0xA58A5C;
    private static final int INK = 0x17140F;
    private static final int STEEL = 0xB9C0C9;
    private static final int STEEL_LIT = 0xF0F3F7;
    private static final int STEEL_INK = 0x1D2026;
    private static final int FLETCH = 0xD8D25A;
    private static final int FLETCH_LIT = 0xF7F2A6;
    private static final int FLETCH_INK = 0x3A3410;
    private static final int SMOKE_DARK = 0x2A2433;
    private static final int SMOKE_MID = 0x5C5468;
    private static final int SMOKE_LIT = 0xA8A1B8;
    private static final int LAMP = 0xE8C860;

    /** Flying arrow with a fading motion trail behind it; t drives the fletching flutter. */
    static void arrow(GraphicsContext gc, double width, double height, double t) {
        // The trail is drawn before the arrow so the arrow covers it. It reaches back to -0.8
        // width, behind the origin.
        double mid = height / 2;
        gc.setStroke(new LinearGradient(-0.8 * width, 0, 0.15 * width, 0, false, CycleMethod.NO_CYCLE,
                new Stop(0, Fx.rgba(0xF4EBC0, 0)), new Stop(1, Fx.rgba(0xF4EBC0, 0.38))));
        gc.setLineWidth(Math.max(1, height * 0.07));
        Fx.round(gc);
        gc.strokeLine(-0.8 * width, mid, 0.15 * width, mid);
        gc.setLineWidth(Math.max(0.6, height * 0.035));
        gc.strokeLine(-0.45 * width, mid - height * 0.16, 0.05 * width, mid - height * 0.12);
        gc.strokeLine(-0.45 * width, mid + height * 0.16, 0.05 * width, mid + height * 0.12);
        // Three flutter cycles per unit of t, scaling the fletching by ±10%.
        double flutter = 1 + 0.1 * Math.sin(t * Math.PI * 2 * 3);
        drawArrow(gc, 0, mid, width, height, flutter, true);
    }

    /** Arrow impact: brief flash, expanding ring, spark streaks, flying splinters, and the arrow stuck at a tilt
     * that fades out over the last 38% of the effect. */
    static void hit(GraphicsContext gc, double side, double height, double t) {
        // The phases below are laid out over t from 0 to 1.
        double cx = side * 0.5, cy = height * 0.5;
        double ang = Math.toRadians(LANDING_DEG); // the landing tilt, same for every arrow
        double dx = Math.cos(ang), dy = Math.sin(ang);
        Fx.round(gc);

        // 1. Impact flash: short and crisp.
        double flash = 1 - Fx.seg(t, 0, 0.20);
        if (flash > 0) {
            // The flash blob shrinks from 0.30 to 0.21 of side as it fades.
            Fx.blob(gc, cx, cy, side * 0.30 * (0.7 + 0.3 * flash), LAMP, 0.60 * flash);
            Fx.blob(gc, cx, cy, side * 0.09, 0xFFFFFF, 0.95 * flash);
        }

        // 2. Expanding shockwave ring.
        double ring = Fx.seg(t, 0.0, 0.32);
        if (ring < 1) {
            double r = side * (0.05 + 0.30 * Fx.outCubic(ring));
            gc.setStroke(Fx.rgba(0xFFF3C4, 0.9 * (1 - ring)));
            gc.setLineWidth(Math.max(1, side * 0.022 * (1 - ring)));
            gc.strokeOval(cx - r, cy - r * 0.8, r * 2, r * 1.6);
        }

        // 3. Fast spark streaks whipping along the flight direction, fanning a little.
        double sp = Fx.seg(t, 0.0, 0.34);
        if (sp < 1) {
            for (int i = 0; i < 9; i++) {
                // Fixed seeds keep every impact identical, and the index offsets give each
                // quantity its own random stream.
                double a = ang + Math.toRadians(Fx.rnd(41, i, -75, 75));
                double len = side * Fx.rnd(41, i + 20, 0.16, 0.34);
                double reach = Fx.outCubic(sp) * len;
                // The tail stays at the centre until reach passes 45% of len, then follows it, so
                // the streak detaches. Near the end, reach is close to len and tail is close to
                // 0.55 len.
                double tail = Math.max(0, Fx.outCubic(sp) * len - len * 0.45);
                double ux = Math.cos(a), uy = Math.sin(a);
                gc.setStroke(Fx.rgba(i % 3 == 0 ? 0xFFFFFF : 0xFFE9A0, 0.95 * (1 - sp)));
                gc.setLineWidth(Math.max(0.8, side * 0.013 * (1 - sp)));
                gc.strokeLine(cx + ux * tail, cy + uy * tail, cx + ux * reach, cy + uy * reach);
            }
        }

        // 4. Splinters thrown back against the flight, falling in gravity arcs and fading out.
        double sl = Fx.seg(t, 0.02, 0.60);
        if (sl > 0 && sl < 1) {
            for (int i = 0; i < 6; i++) {
                // Adding PI points the splinters back against the flight direction.
                double a = Math.PI + ang + Math.toRadians(Fx.rnd(77, i, -50, 35));
                double v = side * Fx.rnd(77, i + 10, 0.18, 0.36);
                double sx = cx + Math.cos(a) * v * sl;
                // The squared term acts as gravity. Canvas y grows downward, so the splinters drop
                // faster as sl rises.
                double sy = cy + Math.sin(a) * v * sl + side * 0.35 * sl * sl;
                double sz = side * Fx.rnd(77, i + 30, 0.012, 0.022);
                gc.setFill(Fx.rgba(i % 2 == 0 ? WOOD_LIT : INK, 1 - sl));
                gc.fillRect(sx - sz, sy - sz * 0.5, sz * 2, sz);
            }
        }

        // 5. Arrow stays stuck with a decaying wobble, fading over the final 38% (size x1.25).
        double stay = 1 - Fx.seg(t, 0.62, 1.0);
        if (stay > 0) {
            // An 8° amplitude decaying as exp(-5t), with six swings per unit of t. By t = 0.62
            // only about 0.36° is left.
            double wobble = Math.toRadians(8) * Math.exp(-5 * t) * Math.sin(t * Math.PI * 2 * 6);
            // The arrow's height is 0.25 of its length: ARROW_ASPECT scaled by 1.25.
            double s = side * 0.46, bs = s * ARROW_ASPECT * 1.25;
            double old = gc.getGlobalAlpha();
            gc.setGlobalAlpha(old * stay);
            gc.save();
            gc.translate(cx + dx * side * 0.02, cy + dy * side * 0.02);
            gc.rotate(Math.toDegrees(ang + wobble));
            // With x0 = -s the shaft ends on the pivot, so the arrow turns about the impact point.
            // Passing false draws it without a head.
            drawArrow(gc, -s, 0, s, bs, 1, false);
            gc.restore();
            gc.setGlobalAlpha(old);
        }
    }

    /** Smoke puff: a pop of sparks, a layered plume of soft blobs rising from the base, and curling wisps. */
    static void smoke(GraphicsContext gc, double side, double height, double t) {
        double cx = side * 0.5;
        double floor = height * 0.80;

        // 1. Sparks popping upward and outward from the base.
        double loft = Fx.seg(t, 0, 0.22);
        if (loft < 1) {
            for (int i = 0; i < 7; i++) {
                // Angles between 200° and 340° have a negative sine, so the sparks fly up on the
                // canvas.
                double a = Math.toRadians(Fx.rnd(9, i, 200, 340));
                double reach = side * Fx.rnd(9, i + 10, 0.12, 0.26) * Fx.outCubic(loft);
                Fx.spark(gc, cx + Math.cos(a) * reach, floor + Math.sin(a) * reach, side * 0.008, LAMP, 1 - loft);
            }
        }

        // 2. The plume: soft billboards drawn in three passes (dark body, mid tone, highlight).
        int plumes = 34;
        // Every puff's dark body is drawn before any mid tone, and highlights come last. rnd
        // returns the same positions in each pass.
        for (int pass = 0; pass < 3; pass++) {
            for (int i = 0; i < plumes; i++) {
                // Births are staggered over the first 18% of t.
                double birth = Fx.rnd(5, i, 0.0, 0.18);
                double u = Fx.seg(t, birth, 1.0); // age of this puff, 0..1
                if (u <= 0 || u >= 1) {
                    continue;
                }
                double side0 = Fx.rnd(5, i + 40, -1, 1);
                double lane = side * 0.13;
                double bx = cx + side0 * lane;
                double by = floor - Fx.rnd(5, i + 80, 0.0, 0.62) * height;
                // Spreads sideways and grows early, with a slight wobble.
                double kick = Fx.outCubic(Fx.seg(u, 0, 0.45));
                double px = bx + side0 * side * 0.14 * kick + Math.sin(u * 4 + i) * side * 0.012;
                double py = by - height * 0.12 * u;
                double size = side * (0.08 + Fx.rnd(5, i + 120, 0.10, 0.20) * kick);
                // Each puff fades in over the first 10% of its age, holds until 45%, then fades
                // out.
                double a = Fx.env(u, 0, 0.10, 0.45, 1.0);
                switch (pass) {
                    case 0 -> Fx.blob(gc, px, py, size, SMOKE_DARK, 0.42 * a);
                    case 1 -> Fx.blob(gc, px, py - size * 0.12, size * 0.85, SMOKE_MID, 0.20 * a);
                    default -> Fx.blob(gc, px - size * 0.10, py - size * 0.25, size * 0.55, SMOKE_LIT, 0.09 * a);
                }
            }
        }

        // 3. Wispy whirl edges flicking off the plume.
        double whirl = Fx.env(t, 0.25, 0.45, 0.75, 1.0);
        if (whirl > 0) {
            gc.setStroke(Fx.rgba(SMOKE_LIT, 0.16 * whirl));
            gc.setLineWidth(Math.max(0.8, side * 0.008));
            Fx.round(gc);
            for (int i = 0; i < 4; i++) {
                double sx = i % 2 == 0 ? -1 : 1;
                // Wisps drift upward by up to 15% of height over the effect.
                double lift = t * height * 0.15;
                double x = cx + sx * side * Fx.rnd(13, i, 0.22, 0.32);
                double y = floor - height * Fx.rnd(13, i + 5, 0.15, 0.5) - lift;
                gc.beginPath();
                gc.moveTo(x, y);
                gc.bezierCurveTo(x + sx * side * 0.05, y - height * 0.05, x - sx * side * 0.02, y - height * 0.10,
                        x + sx * side * 0.06, y - height * 0.15);
                gc.stroke();
            }
        }

        // 4. Reset the fill.
        gc.setFill(Color.TRANSPARENT);
    }

    /** Wooden arrow along +x from x0: shaft, fletching scaled by s, and a steel head when standing is set. */
    private static void drawArrow(GraphicsContext gc, double x0, double y, double len, double h, double s, boolean standing) {
        // Minimum widths keep small arrows from vanishing.
        double th = Math.max(1.4, h * 0.11);
        double ol = Math.max(1.0, th * 0.45);
        // With a head, the shaft stops at 80% so it ends under the head. Without one, it runs the
        // full length.
        double sh = x0 + len * (standing ? 0.8 : 1);
        Fx.round(gc);
        // Dark outline under the shaft fill.
        gc.setStroke(Fx.rgba(INK, 0.95));
        // The outline is wider than the shaft by ol on each side, so it shows as a rim once the
        // wood is stroked over it.
        gc.setLineWidth(th + ol * 2);
        gc.strokeLine(x0 + len * 0.060, y, sh, y);
        gc.setStroke(Fx.rgba(WOOD, 1.0));
        gc.setLineWidth(th);
        gc.strokeLine(x0 + len * 0.060, y, sh, y);
        gc.setStroke(Fx.rgba(WOOD_LIT, 0.9));
        gc.setLineWidth(Math.max(0.6, th * 0.35));
        gc.strokeLine(x0 + len * 0.100, y - th * 0.22, sh - len * 0.02, y - th * 0.22);
        // Runs for sign -1 and +1, mirroring the fletching above and below the shaft.
        for (int sign = -1; sign <= 1; sign += 2) {
            double tip = h * 0.30 * s * sign;
            double[] fx = { x0 + len * 0.24, x0 + len * 0.12, x0 + len * 0.015, x0 + len * 0.060 };
            double[] fy = { y, y + tip * 0.85, y + tip, y };
            gc.setFill(Fx.rgba(FLETCH, 1.0));
            gc.fillPolygon(fx, fy, 4);
            gc.setStroke(Fx.rgba(FLETCH_INK, 0.95));
            gc.setLineWidth(Math.max(0.8, ol * 0.9));
            gc.strokePolygon(fx, fy, 4);
            gc.setStroke(Fx.rgba(FLETCH_LIT, 0.85));
            gc.setLineWidth(Math.max(0.5, th * 0.25));
            gc.strokeLine(x0 + len * 0.20, y + tip * 0.20, x0 + len * 0.060, y + tip * 0.75);
        }
        gc.setFill(Fx.rgba(INK, 1.0));
        gc.fillOval(x0 + len * 0.030 - th * 0.6, y - th * 0.6, th * 1.2, th * 1.2);
        if (!standing) {
            return;
        }
        double bx = x0 + len * 0.78, bh = h * 0.26;
        // Tip at the end, barbs at bx, and a notch at 0.82 of the length where the head meets the
        // shaft.
        double[] hx = { x0 + len, bx, x0 + len * 0.82, bx };
        double[] hy = { y, y - bh, y, y + bh };
        gc.setFill(Fx.rgba(STEEL, 1.0));
        gc.fillPolygon(hx, hy, 4);
        gc.setStroke(Fx.rgba(STEEL_INK, 1.0));
        gc.setLineWidth(Math.max(0.8, ol));
        gc.strokePolygon(hx, hy, 4);
        gc.setFill(Fx.rgba(STEEL_LIT, 0.95));
        gc.fillPolygon(new double[] { x0 + len, bx + len * 0.02, x0 + len * 0.84 }, new double[] { y - 0.5, y - bh * 0.7, y - 0.5 }, 3);
    }
}

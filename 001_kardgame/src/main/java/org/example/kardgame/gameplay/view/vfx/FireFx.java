/*
 * Paints the radiance effect for progress t on a square of size s. It draws scorched ground, a
 * layered sun with halo rings and flame filaments, two fire pillars and rising embers. The context
 * is switched in order: the scorch goes through Fx.normal, then every later layer through
 * Fx.light.
 */
package org.example.kardgame.gameplay.view.vfx;

import javafx.scene.canvas.GraphicsContext;

final class FireFx {

    static final int RA_GOLD = 0xFCD661, RA_AMBER = 0xF2A939,
            RA_ORANGE = 0xD46B20, RA_RUST = 0x4F140E;

    static final double RADIANCE_MS = 1100;

    private FireFx() {}

    /** Radiance: a swelling sun with a flaming halo above, a pillar of fire rising from scorched ground below. */
    static void radiance(GraphicsContext gc, double s, double h, double t) {
        double cx = s / 2.0, gy = s * 0.8, sy = s * 0.36;
        // Turns t into seconds over RADIANCE_MS; t 0.5 gives 0.55 s, and the pillars add offsets 3
        // and 7 so they differ.
        double sec = t * RADIANCE_MS / 1000;
        gc = Fx.normal(gc);

        // the ground scorches first
        double scorch = Fx.env(t, 0.05, 0.25, 0.7, 1.0);
        Fx.blob(gc, cx, gy, s * 0.30, RA_RUST, 0.6 * scorch);
        gc = Fx.light(gc);
        double sun = Fx.env(t, 0.0, 0.08, 0.35, 0.75);
        // grow is 0.7 plus 0.3 times the eased term, so the sun keeps 70% of its size at the
        // start.
        double grow = 0.7 + 0.3 * Fx.outCubic(Fx.seg(t, 0.0, 0.30));
        Fx.blob(gc, cx, sy, s * 0.44 * grow, RA_ORANGE, 0.55 * sun);
        Fx.blob(gc, cx, sy, s * 0.24 * grow, RA_AMBER, 0.85 * sun);
        Fx.blob(gc, cx, sy, s * 0.12 * grow, RA_GOLD, sun);
        // The innermost core keeps a fixed 0.05s radius and does not grow.
        Fx.blob(gc, cx, sy, s * 0.05, 0xFFFFF2, sun);

        double hr = s * (0.12 + 0.05 * Fx.outCubic(Fx.seg(t, 0.0, 0.4)));
        for (int ring = 0; ring < 2; ring++) {
            // The second ring is 20% wider, thinner and dimmer.
            double r = hr * (1 + ring * 0.2);
            Fx.glowStroke(gc, g -> { g.moveTo(cx + r, sy); g.arc(cx, sy, r, r, 0, 360); },
                    s * (ring == 0 ? 0.0035 : 0.002), RA_AMBER, sun * (ring == 0 ? 0.85 : 0.5));
        }
        int flames = 7;
        for (int i = 0; i < flames; i++) {
            // Seven flames sit 2π/7 apart, jittered by up to 0.3 radians, and the whole set turns
            // 0.6 radians per unit t.
            double ang = 2 * Math.PI * i / flames + Fx.rnd(141, i, -0.3, 0.3) + t * 0.6;
            // The curl sign comes from rnd(143, i) against 0.5, with a magnitude between 2.6 and
            // 3.6.
            double curl = (Fx.rnd(143, i) < 0.5 ? 1 : -1) * Fx.rnd(147, i, 2.6, 3.6);
            Fx.filament(gc, 141 + i, cx + Math.cos(ang) * hr, sy + Math.sin(ang) * hr, ang,
                    s * Fx.rnd(142, i, 0.10, 0.19), curl, s * 0.0045, RA_GOLD, sun * 0.85,
                    Fx.outCubic(Fx.seg(t, 0.02, 0.30)));
        }

        // the pillar of fire rising from the ground
        double rise = Fx.outBack(Fx.seg(t, 0.06, 0.34));
        double power = Fx.env(t, 0.04, 0.12, 0.6, 1.0);
        Fx.blob(gc, cx, gy - s * 0.04, s * 0.26, RA_ORANGE, 0.7 * power);
        Fx.fire(gc, 151, cx, gy, s * 0.50, s * 0.78 * rise, sec + 3, power * 1.6, 150, Fx.SUNFIRE);
        // The inner pillar is about half as wide and shorter, with its own seed and time offset.
        Fx.fire(gc, 152, cx, gy, s * 0.24, s * 0.50 * rise, sec + 7, power * 1.6, 70, Fx.SUNFIRE);

        for (int i = 0; i < 18; i++) {     // embers rising through the flames
            // Each ember starts at 0.15 plus 0.4 times its rnd(144, i) value and runs to t 1.
            double life = Fx.seg(t, 0.15 + Fx.rnd(144, i) * 0.4, 1.0);
            // Embers outside their life are skipped; alpha 1 − life fades each one as it rises.
            if (life <= 0 || life >= 1) continue;
            double x = cx + Fx.rnd(145, i, -0.2, 0.2) * s + Math.sin(life * 7 + i) * s * 0.03;
            Fx.spark(gc, x, gy - s * Fx.rnd(146, i, 0.3, 0.72) * Fx.outCubic(life),
                    s * 0.005, RA_GOLD, 1.0 - life);
        }
    }
}

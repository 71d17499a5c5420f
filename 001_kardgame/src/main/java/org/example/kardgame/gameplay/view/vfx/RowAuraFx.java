package org.example.kardgame.gameplay.view.vfx;

import javafx.scene.canvas.GraphicsContext;

/**
 * Looping row auras drawn as an ellipse at the foot of the card: a glowing
 * ring with flames or filaments around it and rising sparks. The far half of
 * the ring is drawn first so the near half overlaps it.
 */
final class RowAuraFx {

  private RowAuraFx() {}

  static final double LOOP_MS = 3300;

  private static double cx(double w) {
    return w / 2;
  }

  private static double cy(double h) {
    return h * 0.86;
  }

  private static double rx(double w) {
    return w * 0.36;
  }

  private static double ry(double w) {
    return w * 0.085;
  }

  /**
   * Traces 41 points (40 segments) from a0 to a1 in radians. Canvas y grows downward, so 0..PI is
   * the near (lower) half of the ellipse and PI..2PI the far half.
   */
  private static Fx.Path arc(double cx, double cy, double rx, double ry, double a0, double a1) {
    return g -> {
      int n = 40;
      for (int i = 0; i <= n; i++) {
        double a = a0 + (a1 - a0) * i / n;
        double x = cx + Math.cos(a) * rx;
        double y = cy + Math.sin(a) * ry;
        if (i == 0) g.moveTo(x, y);
        else g.lineTo(x, y);
      }
    };
  }

  private static void band(
      GraphicsContext gc, Fx.Path path, double width, int glow, int body, int core, double a) {
    // Near-invisible bands are skipped, which saves four stroke passes.
    if (a <= 0.003) return;
    Fx.round(gc);
    // {width scale, alpha scale, colour}, from a wide faint glow to a thin bright core. For
    // example, a glow at 6x width and 8% alpha, a core at 0.5x and 90%.
    double[][] passes = {
      {6, .08, glow}, {3, .22, glow}, {1.4, .70, body}, {.5, .9, core}
    };
    for (double[] p : passes) {
      gc.setStroke(Fx.rgba((int) p[2], a * p[1]));
      gc.setLineWidth(width * p[0]);
      gc.beginPath();
      path.trace(gc);
      gc.stroke();
    }
  }

  /** Depth shading: points on the far (upper) half of the ellipse are dimmed. */
  private static double depth(double a) {
    // Ranges from 0.45 at the top of the ellipse (sin = -1) to 1.0 at the bottom (sin = 1).
    return 0.45 + 0.55 * (0.5 + 0.5 * Math.sin(a));
  }

  /* ---- MICHAEL: ring of flames ------------------------------------------ */

  static void michael(GraphicsContext gc, double w, double h, double t) {
    double cx = cx(w), cy = cy(h), rx = rx(w), ry = ry(w);
    // Ranges over 0.70..1.00.
    double surge = 0.85 + 0.15 * Math.sin(t * Math.PI * 2 * 2); // two surges per loop
    gc = Fx.normal(gc);
    Fx.blobOval(gc, cx, cy, rx * 1.05, ry * 1.7, 0x35110D, 0.45);
    gc = Fx.light(gc);
    Fx.blobOval(gc, cx, cy, rx * 1.15, ry * 2.2, 0x842013, 0.40 * surge);

    band(
        gc,
        arc(cx, cy, rx, ry, Math.PI, Math.PI * 2),
        w * 0.006,
        0x842013,
        0x842013,
        0xD57931,
        0.45 * surge);

    // Flames around the ellipse, far side on the first pass and near side on
    // the second. Each flame flares and fades on its own beat cycle.
    for (int pass = 0; pass < 2; pass++) {
      for (int i = 0; i < 46; i++) {
        double a = Math.PI * 2 * i / 46.0 + Fx.rnd(301, i, -.05, .05);
        boolean front = Math.sin(a) > 0;
        // Far flames are drawn on pass 0 and near ones on pass 1, so the near arc drawn after pass
        // 0 sits between them.
        if (front != (pass == 1)) continue;
        // 2..4 whole beats per loop. With t as the loop fraction, t*beats changes by a whole
        // number over one loop, so age wraps with no jump at the seam.
        int beats = 2 + (int) (Fx.rnd(302, i) * 3);
        double age = (t * beats + Fx.rnd(303, i)) % 1.0;
        double life = Math.sin(age * Math.PI); // flare up, flare out
        double x = cx + Math.cos(a) * rx, y = cy + Math.sin(a) * ry;
        // Far-side flames are 70% as tall, adding to the depth dimming.
        double tall = w * Fx.rnd(304, i, .050, .110) * (0.4 + 0.6 * life) * (front ? 1 : 0.7);
        double lean = Math.sin(t * Math.PI * 2 + i) * w * .006;
        double r = w * Fx.rnd(305, i, .011, .017);
        double d = depth(a) * life;
        Fx.blobOval(gc, x, y - tall * .3, r * 1.3, tall * .45 + r, 0x842013, 0.55 * d);
        Fx.blobOval(gc, x + lean * .5, y - tall * .45, r, tall * .50 + r, 0xD57931, 0.60 * d);
        Fx.blobOval(gc, x + lean, y - tall * .55, r * .55, tall * .35 + r * .4, 0xF3BF5A, 0.60 * d);
      }
      if (pass == 0) // near arc, between the far and the near flames
        band(gc, arc(cx, cy, rx, ry, 0, Math.PI), w * .008, 0x842013, 0xD57931, 0xF3BF5A, 0.75 * surge);
    }

    // rising sparks
    for (int i = 0; i < 16; i++) {
      int beats = 1 + (int) (Fx.rnd(320, i) * 2);
      double age = (t * beats + Fx.rnd(321, i)) % 1.0;
      double a = Fx.rnd(322, i) * Math.PI * 2;
      double x = cx + Math.cos(a) * rx * Fx.rnd(323, i, .75, 1) + Math.sin(age * Math.PI * 2 + i) * w * .015;
      double y = cy + Math.sin(a) * ry - age * h * Fx.rnd(324, i, .25, .45);
      // Sparks start yellow and turn orange after 45% of their rise.
      Fx.spark(gc, x, y, w * .0045, age < .45 ? 0xF3BF5A : 0xD57931, 0.9 * Math.sin(age * Math.PI));
    }
  }

  /* ---- HORUS: double ring with rising filaments ------------------------- */

  static void horus(GraphicsContext gc, double w, double h, double t) {
    double cx = cx(w), cy = cy(h), rx = rx(w), ry = ry(w);
    double surge = 0.85 + 0.15 * Math.sin(t * Math.PI * 2 * 2 + 1.0); // offset from Michael
    gc = Fx.normal(gc);
    Fx.blobOval(gc, cx, cy, rx * 1.05, ry * 1.7, 0x874C29, 0.30);
    gc = Fx.light(gc);
    Fx.blobOval(gc, cx, cy, rx * 1.15, ry * 2.2, 0xE9A84F, 0.28 * surge);
    Fx.blobOval(gc, cx, cy, rx * 0.7, ry * 1.2, 0xBFD8F0, 0.12 * surge);

    band(
        gc,
        arc(cx, cy, rx, ry, Math.PI, Math.PI * 2),
        w * .005,
        0x874C29,
        0xE9A84F,
        0xDDCEB6,
        0.5 * surge);
    // The inner ring is a full circle drawn once, under all the filaments.
    band(
        gc,
        arc(cx, cy, rx * .8, ry * .8, 0, Math.PI * 2),
        w * .003,
        0xBFD8F0,
        0xBFD8F0,
        0xFFFFFF,
        0.45 * surge);

    // rising filaments, far side first
    for (int pass = 0; pass < 2; pass++) {
      for (int i = 0; i < 14; i++) {
        double a = Math.PI * 2 * i / 14 + Fx.rnd(341, i, -.10, .10);
        if ((Math.sin(a) > 0) != (pass == 1)) continue;
        int beats = 1 + (int) (Fx.rnd(342, i) * 2);
        double age = (t * beats + Fx.rnd(343, i)) % 1.0;
        // Fades in over the first 15% of the age and out linearly. For example, age 0.075 gives
        // 0.5 * 0.925.
        double fadeIn = Math.min(1, age / .15), fadeOut = 1 - age;
        double x = cx + Math.cos(a) * rx, y = cy + Math.sin(a) * ry;
        // Curl direction follows the side, so filaments on the right and left bend opposite ways.
        double curl = (Math.cos(a) > 0 ? 1 : -1) * Fx.rnd(344, i, .8, 1.6);
        Fx.filament(
            gc,
            340 + i,
            x,
            y,
            -Math.PI / 2 + Math.cos(a) * .35,
            w * Fx.rnd(345, i, .10, .17),
            curl,
            w * .006,
            (i % 4 == 0) ? 0xBFD8F0 : 0xE9A84F,
            0.7 * depth(a) * fadeIn * fadeOut,
            .3 + .7 * age);
      }
      if (pass == 0)
        band(gc, arc(cx, cy, rx, ry, 0, Math.PI), w * .007, 0x874C29, 0xE9A84F, 0xDDCEB6, 0.85 * surge);
    }

    // two sparks orbit the inner ring in opposite directions
    for (int k = 0; k < 2; k++) {
      // Two revolutions per loop. The second spark starts half a turn away and runs the other way.
      double a = (k == 0 ? 1 : -1) * t * Math.PI * 2 * 2 + k * Math.PI;
      Fx.spark(
          gc, cx + Math.cos(a) * rx * .8, cy + Math.sin(a) * ry * .8, w * .007, 0xBFD8F0, depth(a));
    }

    // rising sparks
    for (int i = 0; i < 10; i++) {
      // A fixed 2 beats per loop, so every spark keeps the loop seamless.
      double age = (t * 2 + Fx.rnd(331, i)) % 1.0;
      double a = Fx.rnd(332, i) * Math.PI * 2;
      double x = cx + Math.cos(a) * rx * .9 + Math.sin(age * Math.PI * 2 + i) * w * .010;
      double y = cy + Math.sin(a) * ry - age * h * Fx.rnd(333, i, .20, .35);
      Fx.spark(gc, x, y, w * .004, i % 3 == 0 ? 0xBFD8F0 : 0xE9A84F, 0.8 * Math.sin(age * Math.PI));
    }
  }
}

package org.example.kardgame.gameplay.view.indicator;

import java.util.Random;

import javafx.scene.canvas.GraphicsContext;
import javafx.scene.paint.Color;
import javafx.scene.paint.CycleMethod;
import javafx.scene.paint.RadialGradient;
import javafx.scene.paint.Stop;
import javafx.scene.shape.StrokeLineCap;

/**
 * "The Thread" / lifeline — a glowing link drawn between two anchors. Lives {@link #TOTAL_MS} then
 * is spent.
 *
 * <p>The thread grows from (x1, y1) to (x2, y2), holds, then thins and fades. It is layered from a
 * wide faint aura down to a near-white core in the given glow colour, with flickering sparks along
 * the drawn span and a pulsing bloom at (x2, y2) once the thread arrives.
 */
public class ThreadVfx {

    public static final double GROW_MS = 180;   // draw-in
    public static final double HOLD_MS = 420;   // alive at full reach + shimmer
    public static final double FADE_MS = 300;   // dissolve
    /**
     * Total lifetime is 900 ms; tick returns false from this point on.
     */
    public static final double TOTAL_MS = GROW_MS + HOLD_MS + FADE_MS;

    private static final int SPARKS = 9;

    private final double x1, y1, x2, y2;
    private final double width;
    private final Color glow;
    private final Color spark;
    private final double[] sparkAt = new double[SPARKS];
    private final double[] sparkOff = new double[SPARKS];

    private double elapsedMs;

    public ThreadVfx(double x1, double y1, double x2, double y2, double width, Color glow, Color spark) {
        this.x1 = x1; this.y1 = y1; this.x2 = x2; this.y2 = y2;
        // Width is at least 1, so every layer, spark and bloom keeps a visible size.
        this.width = Math.max(1, width);
        this.glow = glow; this.spark = spark;
        // Seeded from the anchors, so the same thread repeats the same spark layout.
        Random rnd = new Random(Double.doubleToLongBits(x1 * 31 + y2));
        for (int i = 0; i < SPARKS; i++) {
            // Sparks sit between 10% and 95% of the span, offset up to 3 widths to either side.
            sparkAt[i] = 0.10 + rnd.nextDouble() * 0.85;
            sparkOff[i] = (rnd.nextDouble() - 0.5) * 6;
        }
    }

    public boolean tick(double deltaMs) {
        elapsedMs += deltaMs;
        return elapsedMs < TOTAL_MS;
    }

    public void draw(GraphicsContext gc) {
        double t = elapsedMs;
        // Cubic ease-out gives a fast start and a gentle arrival. Halfway through growth (90 ms),
        // reach is already 0.875.
        double reach = t < GROW_MS ? easeOut(t / GROW_MS) : 1.0;
        // Fade drops linearly from 1 at 600 ms to 0 at 900 ms.
        double fade = t <= GROW_MS + HOLD_MS ? 1.0 : 1.0 - (t - GROW_MS - HOLD_MS) / FADE_MS;
        if (fade <= 0) return;

        double pulse = 0.85 + 0.15 * Math.sin(t / 45.0);   // living heartbeat
        double hx = x1 + (x2 - x1) * reach, hy = y1 + (y2 - y1) * reach;   // moving head while growing
        // The filament narrows to 60% of its width by the end of the fade.
        double thin = 0.6 + 0.4 * fade;                                    // filament thins as it dies

        gc.save();
        gc.setLineCap(StrokeLineCap.ROUND);

        // soft aura (wide, faint)
        stroke(gc, hx, hy, width * 7 * thin, glow, 0.14 * fade * pulse);
        stroke(gc, hx, hy, width * 3.2 * thin, glow, 0.38 * fade * pulse);
        // bright element-tinted core, then a near-white hot thread at the centre
        stroke(gc, hx, hy, width * 1.6 * thin, glow.interpolate(Color.WHITE, 0.35), 0.8 * fade);
        stroke(gc, hx, hy, width * 0.7 * thin, Color.WHITE, 0.95 * fade);

        // flickering sparks scattered beside the filament
        double len = Math.hypot(x2 - x1, y2 - y1);
        // Unit normal of the line. Coincident anchors give no sideways offset instead of dividing
        // by zero.
        double nx = len == 0 ? 0 : -(y2 - y1) / len, ny = len == 0 ? 0 : (x2 - x1) / len;
        for (int i = 0; i < SPARKS; i++) {
            if (sparkAt[i] > reach) continue;   // only along the drawn span
            double flick = 0.5 + 0.5 * Math.sin(t / 30.0 + i * 1.7);
            double sx = x1 + (x2 - x1) * sparkAt[i] + nx * sparkOff[i] * width;
            double sy = y1 + (y2 - y1) * sparkAt[i] + ny * sparkOff[i] * width;
            double r = width * (1.2 + flick);
            gc.setGlobalAlpha(0.9 * fade * flick);
            gc.setFill(spark);
            gc.fillPolygon(new double[]{sx, sx + r, sx, sx - r}, new double[]{sy - r * 1.6, sy, sy + r * 1.6, sy}, 4);
        }

        // end bloom: pulses to life at (x2, y2) once the thread has arrived
        if (reach >= 1) {
            double g = Math.min(1, (t - GROW_MS) / 120.0);   // bloom-in over the first 120ms of HOLD
            // The bloom radius grows from 6 to 12 widths as g rises, then breathes with the pulse.
            double r = width * (6.0 + 6.0 * g) * pulse;
            gc.setGlobalAlpha(0.75 * fade);
            gc.setFill(new RadialGradient(0, 0, x2, y2, r, false, CycleMethod.NO_CYCLE,
                    new Stop(0.0, Color.WHITE),
                    new Stop(0.25, glow.interpolate(Color.WHITE, 0.3)),
                    new Stop(0.6, glow.deriveColor(0, 1, 1, 0.35)),
                    new Stop(1.0, Color.TRANSPARENT)));
            gc.fillOval(x2 - r, y2 - r, r * 2, r * 2);
        }

        gc.restore();
    }

    private void stroke(GraphicsContext gc, double hx, double hy, double w, Color c, double alpha) {
        gc.setGlobalAlpha(Math.max(0, Math.min(1, alpha)));
        gc.setStroke(c);
        gc.setLineWidth(w);
        // Every layer runs from the fixed first anchor to the current head.
        gc.strokeLine(x1, y1, hx, hy);
    }

    private static double easeOut(double x) {
        double k = Math.max(0, Math.min(1, x));
        return 1 - (1 - k) * (1 - k) * (1 - k);
    }
}

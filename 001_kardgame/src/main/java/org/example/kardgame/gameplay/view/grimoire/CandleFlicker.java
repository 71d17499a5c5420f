package org.example.kardgame.gameplay.view.grimoire;

import javafx.animation.AnimationTimer;
import javafx.scene.canvas.Canvas;
import javafx.scene.canvas.GraphicsContext;
import javafx.scene.effect.BlendMode;
import javafx.scene.layout.Pane;
import javafx.scene.paint.Color;
import javafx.scene.paint.CycleMethod;
import javafx.scene.paint.RadialGradient;
import javafx.scene.paint.Stop;

/** Fire over the ritual candles. Each flame is one vector path (teardrop:
 *  wide base, pinched waist, head bulge) under a warm glow. Every flicker
 *  parameter is a sum of sines at unrelated frequencies. Each pair's drawing
 *  is clipped to a tight box around its candles and composited on its own
 *  Canvas child — no full-screen layer. */
final class CandleFlicker extends Pane {

    /** {cx, cy, flame height} as fractions of the pane. */
    private static final double[][] FLAMES = {
            {0.433, 0.0108499095840868, 0.0216998191681736},
            {0.403, 0.03074141048824593, 0.014466546112115732},
            {0.889, 0.8905967450271248, 0.0379746835443038},
            {0.8635, 0.9240506329113924, 0.027124773960216998}
    };
    private static final int[][] PAIRS = {{0, 1}, {2, 3}}; // candle pairs (boxes clip here)
    private static final double GLOW_REACH = 4.3;          // glow extent, in flame heights

    /**
     * One canvas per entry in PAIRS; both arrays are indexed by the same pair number.
     */
    private final Canvas[] canvases = {new Canvas(), new Canvas()};
    private final double[][] boxes = new double[PAIRS.length][4]; // x, y, w, h (screen px)
    /**
     * Reference time, so draw() receives seconds since construction.
     */
    private final long born = System.nanoTime();
    private final AnimationTimer timer = new AnimationTimer() {
        @Override public void handle(long now) { draw((now - born) / 1.0e9); }
    };

    CandleFlicker() {
        setMouseTransparent(true);
        getChildren().addAll(canvases);
        // The timer runs only while the pane is in a scene, so a detached pane draws no frames.
        sceneProperty().addListener((obs, was, scene) -> {
            if (scene == null) timer.stop(); else timer.start();
        });
    }

    @Override protected void layoutChildren() {
        double w = getWidth(), h = getHeight();
        for (int c = 0; c < PAIRS.length; c++) {
            // Start inverted, with the minimum at the far edge and the maximum at 0, so the first
            // flame sets the box.
            double x0 = w, y0 = h, x1 = 0, y1 = 0;
            for (int i : PAIRS[c]) {
                double cx = FLAMES[i][0] * w, cy = FLAMES[i][1] * h;
                // Reach per flame is 4.3 flame heights. The glow radius peaks at 4.2 (see
                // drawFlame), so the glow is never clipped by its own box.
                double r = FLAMES[i][2] * h * GLOW_REACH;
                x0 = Math.min(x0, cx - r);  y0 = Math.min(y0, cy - r);
                x1 = Math.max(x1, cx + r);  y1 = Math.max(y1, cy + r);
            }
            // Snap outward to whole pixels, then clamp to the pane. The first pair sits at cy ≈
            // 0.011, so its box is cut at the top edge.
            x0 = Math.max(0, Math.floor(x0));  y0 = Math.max(0, Math.floor(y0));
            x1 = Math.min(w, Math.ceil(x1));   y1 = Math.min(h, Math.ceil(y1));
            double[] b = boxes[c];
            // Max(0) keeps the canvas size non-negative when clamping makes the edges cross, for
            // example on a zero-sized pane.
            b[0] = x0; b[1] = y0; b[2] = Math.max(0, x1 - x0); b[3] = Math.max(0, y1 - y0);
            canvases[c].relocate(b[0], b[1]);
            canvases[c].setWidth(b[2]);
            canvases[c].setHeight(b[3]);
        }
    }

    private void draw(double t) {
        double w = getWidth(), h = getHeight();
        // Skips frames before layout gives the pane a usable size.
        if (w < 2 || h < 2) return;
        for (int c = 0; c < PAIRS.length; c++) {
            double[] b = boxes[c];
            GraphicsContext g = canvases[c].getGraphicsContext2D();
            g.clearRect(0, 0, b[2], b[3]);     // transparent: canvas -> card art below
            g.save();
            // The box offset is undone here, so drawFlame works in pane coordinates and the canvas
            // bounds do the clipping.
            g.translate(-b[0], -b[1]);         // draw in full-screen coords, clipped to box
            for (int i : PAIRS[c]) drawFlame(g, i, t, w, h);
            g.restore();
        }
    }

    private static void drawFlame(GraphicsContext g, int i, double t, double w, double h) {
        // Per-flame phase offset keeps the flames from flickering in step.
        double ph = i * 1.93;
        // The three sines give 0.56..1.0 around 0.78. The gust term only acts while the slow sine
        // exceeds 0.85: (sin - 0.85) / 0.15 runs 0..1, so it subtracts up to 0.12, giving a floor
        // of 0.44.
        double flick = 0.78
                + 0.10 * Math.sin(t * 7.3 + ph)
                + 0.07 * Math.sin(t * 13.7 + ph * 2.1)
                + 0.05 * Math.sin(t * 23.1 + ph * 3.7)          // rapid micro-flicker
                - 0.12 * Math.max(0, Math.sin(t * 0.9 + ph * 0.7) - 0.85) / 0.15; // gust dip
        double sway = 0.10 * Math.sin(t * 3.1 + ph) + 0.05 * Math.sin(t * 8.3 + ph * 1.6);
        double stretch = 1.0 + 0.10 * Math.sin(t * 5.7 + ph * 1.3) + 0.06 * Math.sin(t * 11.9 + ph);

        double cx = FLAMES[i][0] * w, cy = FLAMES[i][1] * h;  // candle center
        double fh = FLAMES[i][2] * h;                         // nominal flame height

        // Glow: warm radial falloff screened over what lies below.
        g.setGlobalBlendMode(BlendMode.SCREEN);
        // Glow radius runs 3.6..4.2 flame heights (at flick = 1.0). It must stay under GLOW_REACH.
        double gr = fh * (3.6 + 0.6 * flick);
        g.setFill(new RadialGradient(0, 0, cx, cy, gr, false, CycleMethod.NO_CYCLE,
                new Stop(0.00, Color.rgb(255, 196, 110, 0.34 * flick)),
                new Stop(0.35, Color.rgb(255, 150, 60, 0.14 * flick)),
                new Stop(1.00, Color.rgb(255, 120, 40, 0.0))));
        g.fillOval(cx - gr, cy - gr, gr * 2, gr * 2);

        // Flame body: teardrop — wide at the base, pinched just above, bulging
        // head, straight wick stub below. Hot core bottom -> orange -> red edge.
        g.setGlobalBlendMode(BlendMode.SRC_OVER);
        double base = cy + fh * 0.48;
        // Stretch runs 0.84..1.16, so the tip ranges from 0.46 to 0.64 flame heights above the
        // center.
        double tipY = cy - fh * 0.55 * stretch;
        double tipX = cx + sway * fh;
        double half = fh * 0.19 * (0.9 + 0.1 * flick);
        g.setFill(new RadialGradient(0, 0, cx, cy + fh * 0.18, fh * 0.75, false, CycleMethod.NO_CYCLE,
                new Stop(0.00, Color.rgb(255, 252, 230, 0.95)),
                new Stop(0.35, Color.rgb(255, 222, 130, 0.85 * flick)),
                new Stop(0.75, Color.rgb(255, 140, 40, 0.55 * flick)),
                new Stop(1.00, Color.rgb(220, 80, 20, 0.0))));
        g.beginPath();
        g.moveTo(cx - half, base - fh * 0.18);                                    // base corner
        g.bezierCurveTo(cx - half * 1.1, cy - fh * 0.10,                          // out to waist
                tipX - half * 0.3, tipY + fh * 0.25, tipX, tipY);                 //  ... up to head
        g.bezierCurveTo(tipX + half * 0.3, tipY + fh * 0.25,                      // down from head
                cx + half * 1.1, cy - fh * 0.10, cx + half, base - fh * 0.18);    // to other corner
        g.bezierCurveTo(cx + half * 0.9, base, cx - half * 0.9, base,             // straight wick stub
                cx - half, base - fh * 0.18);                                     //  ... close
        g.closePath();
        g.fill();
    }
}

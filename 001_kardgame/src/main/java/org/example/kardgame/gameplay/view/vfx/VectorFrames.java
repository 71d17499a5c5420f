package org.example.kardgame.gameplay.view.vfx;

import java.util.AbstractList;
import java.util.List;

import javafx.application.Platform;
import javafx.scene.SnapshotParameters;
import javafx.scene.canvas.Canvas;
import javafx.scene.canvas.GraphicsContext;
import javafx.scene.effect.BlendMode;
import javafx.scene.image.Image;
import javafx.scene.image.WritableImage;
import javafx.scene.paint.Color;
import javafx.scene.transform.Transform;

/**
 * A drawn frame sequence -- the vector VFX (impacts, projectiles) as an effect asset.
 *
 * <p>It is a {@code List<Image>} of frames, so it plays anywhere image frames render; {@code get(i)}
 * materialises a frame on demand. {@code drawFrame(gc, frames, phase, loop, dx, dy, dw, dh)} renders a
 * fractional phase at any destination size, painting a {@code VectorFrames} directly.
 */
public final class VectorFrames extends AbstractList<Image> {

    /** Fixed raster width for frames materialised by {@code get} -- never the destination extent. */
    private static final double RASTER_WIDTH = 256;

    /** Renders animation phase {@code t} in [0,1] into a gc of the given size. */
    @FunctionalInterface
    public interface Painter {
        void paint(GraphicsContext gc, double width, double height, double t);
    }

    private final int count;
    private final double aspect; // height / width
    private final boolean loop;
    private final Painter painter;
    private final Image[] raster; // null until first needed, then cached forever
    /** True paints through pre-baked animation steps (body + light) instead of calling the painter each draw. */
    private final boolean cached;

    // The animation step count of the baked cache.
    private static final int STEPS = 100;
    /** Scale applied when snapshotting each baked step. */
    private static final double CACHE_SCALE = 1.25;
    /** The transparent margin on EACH side of the cached body/light pair (fraction of the body width). */
    private static final double CACHE_PAD = 0.12;
    private Image[] stepBody; // baked body per phase step; null = unbaked
    private Image[] stepLight; // light-pass step (additive application)
    private double stepW, stepH;

    public VectorFrames(int count, double aspect, boolean loop, Painter painter) {
        this(count, aspect, loop, painter, false);
    }

    /** {@code cached} draws from pre-baked body and light steps. */
    public VectorFrames(int count, double aspect, boolean loop, Painter painter, boolean cached) {
        this.count = count;
        this.aspect = aspect;
        this.loop = loop;
        this.painter = painter;
        this.raster = new Image[count];
        // Even with cached requested, a non-looping clip always repaints per draw.
        this.cached = cached && loop; // the cache indexes by wrapped step phase — loop only
    }

    @Override
    public int size() {
        return count;
    }

    /** Frame height ÷ width — size-independent, so the seam needs no decode. */
    public double aspect() {
        return aspect;
    }

    /** Maps a phase in frame units to the normalized animation time. */
    double t(double phase) {
        // Loop example: count 10 and phase 23 gives 2.3, which wraps to 0.3; phase -3 gives -0.3,
        // which wraps to 0.7. Without loop, 23 clamps to 1.0 and -3 clamps to 0.
        double t = phase / count; // phase is in frame-units here; convert to [0,1]
        if (loop) {
            return t - Math.floor(t);
        }
        return t < 0 ? 0 : Math.min(t, 1.0);
    }

    /**
     * The draw fast path — the vector analogue of {@code gc.drawImage}. On the cached path (FX thread
     * only) it blits baked steps (body + additive light); otherwise it paints the destination rect
     * DIRECTLY — no raster allocation, no snapshot.
     */
    public void paint(GraphicsContext gc, double phase, double x, double y, double w, double h) {
        // The bake snapshots canvases, so off the FX thread or at zero or negative size the
        // painter runs directly every draw.
        if (cached && Platform.isFxApplicationThread() && w > 0 && h > 0) {
            paintCached(gc, phase, x, y, w, h);
        } else {
            gc.save();
            // The save/restore pair keeps the translation from leaking into the caller's context.
            gc.translate(x, y); // so the painter always draws into a local 0..w x 0..h space
            painter.paint(gc, w, h, t(phase));
            gc.restore();
        }
    }

    /**
     * The cached path: one scaled blit of a body baked ONCE per animation step (plus the additive
     * light pass). Alloc-free once baked.
     */
    private void paintCached(GraphicsContext gc, double phase, double x, double y, double w, double h) {
        // A change in the rounded size drops every baked step.
        double rw = Math.round(w), rh = Math.round(h);
        // Rounding means sub-pixel jitter, such as 99.6 against 100.4 (both 100), reuses the bake.
        // A real size change re-bakes every step lazily.
        if (stepBody == null || rw != stepW || rh != stepH) {
            stepBody = new Image[STEPS];
            stepLight = new Image[STEPS];
            stepW = rw;
            stepH = rh;
        }
        // For example, t = 0.996 rounds to 100 and wraps to step 0, so step 0 serves both ends of
        // the cycle.
        int step = (int) Math.round(t(phase) * STEPS) % STEPS; // t in [0,1] → step; STEPS ≡ 0 wraps
        if (stepBody[step] == null) {
            renderStep(step, rw, rh);
        }
        // Draw the padded bake centred on the requested rect: (w,h) is the DESTINATION, (rw,rh)
        // the raster the painter maps its coords onto — drawImage scales between them, deliberately.
        double pad = rw * CACHE_PAD;
        double dw = rw + 2 * pad, dh = rh + 2 * pad;
        // For example, w = 100.4 gives rw = 100, pad 12, dw 124 and dx = x - 12 + 0.2: the bake is
        // centred on the unrounded rect.
        double dx = x - pad + (w - rw) / 2, dy = y - pad + (h - rh) / 2;
        gc.drawImage(stepBody[step], dx, dy, dw, dh);
        GraphicsContext light = LightLayer.additive(gc);
        // The ADD blend sits inside save/restore so it never stays on the caller's context.
        if (light == gc) { // standalone context: the baked light ADDS over the body just blitted
            gc.save();
            gc.setGlobalBlendMode(BlendMode.ADD);
            gc.drawImage(stepLight[step], dx, dy, dw, dh);
            gc.restore();
        } else { // a shared light layer is open: light goes there instead
            light.drawImage(stepLight[step], dx, dy, dw, dh);
        }
    }

    /** Bakes one animation step's body + light canvases ONCE, padded by {@link #CACHE_PAD} on each side
     *  and snapshotted at {@link #CACHE_SCALE}. Body and light stay TWO canvases so the blend rules still
     *  apply at blit time. */
    private void renderStep(int step, double w, double h) {
        // The pad is derived from the width on both axes.
        double pad = w * CACHE_PAD; // symmetric: one offset puts the body square in the centre
        Canvas body = new Canvas(w + 2 * pad, h + 2 * pad);
        // The light canvas has the same size and translation as the body, so the two blit back in
        // register.
        Canvas light = new Canvas(w + 2 * pad, h + 2 * pad); // identical transform — pairs the blend
        GraphicsContext bg = body.getGraphicsContext2D();
        GraphicsContext lg = light.getGraphicsContext2D();
        // The painter only receives bg. Its light pass reaches lg through this pairing, which is
        // undone right after painting.
        LightLayer.pair(bg, lg);
        bg.translate(pad, pad);
        lg.translate(pad, pad);
        // The baked phase runs from 0 to 0.99; t = 1.0 is never baked because it wraps to step 0.
        painter.paint(bg, w, h, step / (double) STEPS);
        LightLayer.unpair(bg, lg);
        SnapshotParameters sp = new SnapshotParameters();
        sp.setFill(Color.TRANSPARENT);
        // The snapshot is 1.25 times the canvas in pixels. paintCached scales it back down to dw x
        // dh.
        sp.setTransform(Transform.scale(CACHE_SCALE, CACHE_SCALE));
        stepBody[step] = body.snapshot(sp, null);
        stepLight[step] = light.snapshot(sp, null);
    }

    /**
     * Frame {@code i}, materialised on demand. On the FX thread this snapshots a fresh transparent
     * Canvas and caches it; off the FX thread a blank transparent raster stands in (uncached) so callers
     * never need a null branch. The raster is FIXED-size ({@link #RASTER_WIDTH}), so this caches at most
     * ONE snapshot per frame no matter how many destination sizes the clip is played at.
     */
    @Override
    public Image get(int i) {
        if (i < 0 || i >= count) {
            throw new IndexOutOfBoundsException(i);
        }
        if (raster[i] != null) {
            return raster[i];
        }
        double w = RASTER_WIDTH;
        // Height is at least one pixel. For example, an aspect of 0.5 gives 256 x 128.
        double h = Math.max(1, Math.round(RASTER_WIDTH * aspect));
        // Canvas snapshots need the FX thread.
        if (!Platform.isFxApplicationThread()) {
            // This raster is new on every call and never cached, so a later FX-thread call still
            // renders the real frame.
            return new WritableImage((int) w, (int) h);
        }
        Canvas c = new Canvas(w, h);
        GraphicsContext gc = c.getGraphicsContext2D();
        // Looping frames sample the frame start, so frame 0 is t = 0 and t = 1 is not repeated.
        // One-shots sample the frame middle: count 4 gives 0.125, 0.375, 0.625 and 0.875.
        painter.paint(gc, w, h, loop ? (double) i / count : (i + 0.5) / count);
        SnapshotParameters p = new SnapshotParameters();
        p.setFill(javafx.scene.paint.Color.TRANSPARENT);
        return raster[i] = c.snapshot(p, null);
    }

    // --- shared player helpers: ONE implementation for every controller that plays a frame list. ---

    /** A frames contract's aspect: exact for a {@link VectorFrames} (no pixel decode), else derived from frame 0. */
    public static double aspect(List<Image> frames) {
        if (frames instanceof VectorFrames v) {
            return v.aspect();
        }
        // An empty list, or a first frame of zero width, reports a square aspect rather than
        // dividing by zero.
        return frames.isEmpty() || frames.get(0).getWidth() <= 0
                ? 1.0 : frames.get(0).getHeight() / frames.get(0).getWidth();
    }

    /**
     * Play a (possibly {@link VectorFrames}) sequence at {@code phase} into {@code (x, y, w, h)}.
     * A {@link VectorFrames} draws straight through {@code paint} — painting at the DESTINATION size;
     * a plain {@code List<Image>} draws the frame at floor(phase), wrapped or clamped.
     */
    public static void drawFrame(GraphicsContext gc, List<Image> frames, double phase, boolean loop,
                                  double x, double y, double w, double h) {
        if (frames.isEmpty()) {
            return;
        }
        if (frames instanceof VectorFrames v) {
            // The loop argument is ignored here; the VectorFrames' own loop flag decides wrapping.
            v.paint(gc, phase, x, y, w, h);
            return;
        }
        int n = frames.size();
        int i = (int) Math.floor(phase);
        // For example, with n = 5, phase 7.3 picks 2 when looping and 4 when clamped. Phase -0.5
        // picks 4 when looping and 0 when clamped.
        i = loop ? Math.floorMod(i, n) : Math.max(0, Math.min(n - 1, i));
        Image f = frames.get(i);
        // A frame of zero width is skipped rather than drawn.
        if (f.getWidth() > 0) {
            gc.drawImage(f, x, y, w, h);
        }
    }

}

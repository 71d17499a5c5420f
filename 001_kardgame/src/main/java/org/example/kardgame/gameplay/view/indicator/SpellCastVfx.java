package org.example.kardgame.gameplay.view.indicator;

import java.util.List;

import javafx.scene.canvas.GraphicsContext;
import javafx.scene.image.Image;

import org.example.kardgame.gameplay.view.vfx.VectorFrames;

/** A one-shot "power" animation played once over an actor while they cast a spell. */
public class SpellCastVfx {

    private final double cx, cy, size, frameDurationMs;
    private final List<Image> frames;
    private final boolean mirrored;
    private double elapsedMs = 0;
    /** Ground-anchored: the art's bottom (feet) sits on the ground line {@code cy} instead of
     *  being centred mid-body — for effects that erupt FROM the ground (spike volley, etc.). */
    private boolean grounded;

    public SpellCastVfx(double cx, double cy, double size, List<Image> frames, double frameDurationMs) {
        this(cx, cy, size, frames, frameDurationMs, false);
    }

    public SpellCastVfx(double cx, double cy, double size, List<Image> frames,
                        double frameDurationMs, boolean mirrored) {
        this.cx = cx;
        this.cy = cy;
        this.size = size;
        this.frames = frames;
        // Clamped to at least 1 ms so the frame phase and the lifetime stay finite.
        this.frameDurationMs = Math.max(1, frameDurationMs);
        this.mirrored = mirrored;
    }

    /** Ground-anchored placement — see {@link #grounded}. */
    public SpellCastVfx grounded(boolean grounded) {
        this.grounded = grounded;
        return this;
    }

    /** @return true while the animation should keep playing. */
    public boolean tick(double deltaMs) {
        elapsedMs += deltaMs;
        // With no frames this is false on the first tick.
        return elapsedMs < frames.size() * frameDurationMs;
    }

    public void draw(GraphicsContext gc) {
        if (frames.isEmpty()) return;
        // Bitmap frames with no width are skipped; vector frames always paint.
        double phase = Math.min(elapsedMs / frameDurationMs, frames.size() - 1e-6);
        if (!(frames instanceof VectorFrames) && frames.get((int) phase).getWidth() <= 0) return;
        // Scale by the effect's native aspect — effects are not necessarily square.
        double w = size;
        double h = size * VectorFrames.aspect(frames);
        double x = cx - w / 2;
        // Grounded art has its bottom on cy; otherwise its centre is on cy.
        double y = grounded ? cy - h : cy - h / 2;
        if (!mirrored) {
            VectorFrames.drawFrame(gc, frames, phase, false, x, y, w, h);
            return;
        }
        // Mirror when facing LEFT so the effect points the right way.
        gc.save();
        // Translating by the right edge before the flip keeps the mirrored art in the same box.
        gc.translate(x + w, y);
        gc.scale(-1, 1);
        VectorFrames.drawFrame(gc, frames, phase, false, 0, 0, w, h);
        gc.restore();
    }
}

package org.example.kardgame.gameplay.view.indicator;

import java.util.List;

import javafx.scene.canvas.GraphicsContext;
import javafx.scene.image.Image;

/** A directional beam drawn from a fixed origin (no travel): it grows out from the
 *  origin over {@link #GROW_MS}, then plays out its remaining frames in place. */
public class BeamVfx {
    private final double originX, centerY, length, height;
    private final boolean facingRight;
    private final List<Image> frames;
    private final double frameMs;
    private double elapsedMs;
    /** Time in ms over which the beam extends to its full length ("the growth"). */
    private static final double GROW_MS = 160;

    public BeamVfx(double originX, double centerY, double length, double height,
                   boolean facingRight, List<Image> frames, double frameMs) {
        this.originX = originX;
        this.centerY = centerY;
        this.length = length;
        this.height = height;
        this.facingRight = facingRight;
        this.frames = frames;
        // Clamped to at least 1 ms so the frame-index division in draw and the lifetime product in
        // tick never divide by or multiply with zero.
        this.frameMs = Math.max(1, frameMs);
    }

    /** Advances the animation. @return {@code true} while it's still playing. */
    public boolean tick(double deltaMs) {
        elapsedMs += deltaMs;
        // Lifetime is frame count times frame time; with an empty list this returns false on the
        // first tick.
        return elapsedMs < frames.size() * frameMs;
    }

    public void draw(GraphicsContext gc) {
        if (frames.isEmpty()) return;
        // The index is clamped to the last frame. With 4 frames at 50 ms, elapsed 230 gives index
        // 4, so frame 3 is drawn.
        Image frame = frames.get(Math.min(frames.size() - 1, (int) (elapsedMs / frameMs)));
        double y = centerY - height / 2.0;
        // The head of the beam reaches its full length over GROW_MS, then the burst plays out in place.
        double reach = Math.min(1.0, elapsedMs / GROW_MS);
        // Crops the source rather than stretching it. At 80 ms the reach is 0.5, so half the frame
        // width maps onto half the length.
        double sw = frame.getWidth() * reach;
        // At elapsed 0 the reach is 0, so nothing is drawn.
        if (sw <= 0) return;
        if (facingRight) {
            gc.drawImage(frame, 0, 0, sw, frame.getHeight(), originX, y, length * reach, height);
        } else {
            gc.save();
            // Mirroring about the origin makes the beam grow leftward from originX with the same
            // crop.
            gc.translate(originX, y);
            gc.scale(-1, 1);
            gc.drawImage(frame, 0, 0, sw, frame.getHeight(), 0, 0, length * reach, height);
            gc.restore();
        }
    }
}

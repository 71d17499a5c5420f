package org.example.kardgame.gameplay.view.indicator;

import java.util.List;

import javafx.scene.canvas.GraphicsContext;
import javafx.scene.image.Image;

import org.example.kardgame.gameplay.view.vfx.VectorFrames;

/** A projectile that travels from one point to another over {@code durationMs} (out and back,
 *  or one way), animating its frames, plus a brief fading trail for bitmap frames. */
public class ProjectileVfx {
    private final double fromX, fromY, toX, toY, size, durationMs;
    private final List<Image> frames;
    private final double frameMs;
    private double elapsedMs;
    private boolean oneWay;
    private boolean aimed;
    private double arcPx;

    /** Number of fading trail ghosts drawn behind the leading projectile. */
    private static final int TRAIL = 2;
    /** Normalized-travel offset between successive trail ghosts (tight, behind the head). */
    private static final double TRAIL_STEP = 0.045;
    /** Opacity of the nearest trail ghost; subsequent ghosts fade further. */
    private static final double TRAIL_ALPHA = 0.32;

    public ProjectileVfx(double fromX, double fromY, double toX, double toY,
                         double size, double durationMs, List<Image> frames, double frameMs) {
        this.fromX = fromX;
        this.fromY = fromY;
        this.toX = toX;
        this.toY = toY;
        this.size = size;
        // Both durations are clamped to at least 1 ms so the divisions in draw stay finite.
        this.durationMs = Math.max(1, durationMs);
        this.frames = frames;
        this.frameMs = Math.max(1, frameMs);
    }

    /** One-way flight ({@code t: 0→1}) for hits — the projectile never returns. */
    public ProjectileVfx oneWay() {
        this.oneWay = true;
        return this;
    }

    /** Tilt the projectile to face its travel direction (tangent to the arc) — for spears/arrows. */
    public ProjectileVfx aimed() {
        this.aimed = true;
        return this;
    }

    /** Add a sine-shaped arch with this apex height (in pixels) — for arrows that fly high and fall. */
    public ProjectileVfx arc(double px) {
        this.arcPx = px;
        return this;
    }

    public boolean tick(double deltaMs) {
        elapsedMs += deltaMs;
        // The life is fixed by durationMs alone. The frames loop (see the modulo below) rather
        // than ending the flight.
        return elapsedMs < durationMs;
    }

    public void draw(GraphicsContext gc) {
        if (frames.isEmpty()) return;
        double t = Math.min(1.0, elapsedMs / durationMs);
        // Linear travel: out over the first half and back over the second, unless one-way.
        boolean out = oneWay || t < 0.5;
        // Out-and-back example: t = 0.25 gives u = 0.5 on the way out, and t = 0.75 gives u = 0.5
        // on the way back.
        double u = oneWay ? t : (out ? t * 2.0 : (1.0 - t) * 2.0);

        double w = size;
        if (frames instanceof VectorFrames v) {
            // Vector art: rotated along the path, drawn without trail or mirroring.
            double h = size * v.aspect();
            double x = fromX + (toX - fromX) * u;
            // Canvas y grows downward, so subtracting lifts the path. sin(πu) peaks at u = 0.5,
            // putting the apex arcPx above the straight line.
            double y = fromY + (toY - fromY) * u - arcPx * Math.sin(Math.PI * u);
            // Point along the arc's *forward* direction: opposite sign on the return leg, so it
            // flies out nose-forward and flies back nose-first (not broadside).
            double dir = out ? 1 : -1;
            double vx = (toX - fromX) * dir;
            // This is the derivative of y with respect to u: the straight-line slope minus
            // arcPx·π·cos(πu).
            double vy = (toY - fromY - arcPx * Math.PI * Math.cos(Math.PI * u)) * dir;
            gc.save();
            gc.translate(x, y);
            gc.rotate(Math.toDegrees(Math.atan2(vy, vx)));
            v.paint(gc, elapsedMs / frameMs, -w / 2.0, -h / 2.0, w, h);
            gc.restore();
            return;
        }
        // Bitmap path: pick the flight frame (correct aspect) and draw the trail.
        Image frame = frames.get((int) (elapsedMs / frameMs) % frames.size());
        // Guards the division below that derives the height from the frame's aspect.
        if (frame.getWidth() <= 0) return;
        double h = size * frame.getHeight() / frame.getWidth();

        // Fading trail behind the head.
        double before = gc.getGlobalAlpha();
        for (int k = TRAIL; k >= 1; k--) {
            // Ghosts trail behind the head in the current travel direction, and those outside the
            // 0..1 path are skipped. The far ghost is drawn first at 0.16 of the incoming alpha,
            // then the near one at 0.32.
            double uu = u - (out ? 1 : -1) * k * TRAIL_STEP;
            if (uu < 0 || uu > 1) continue;
            gc.setGlobalAlpha(before * TRAIL_ALPHA / k);
            drawAt(gc, frame, uu, out, w, h);
        }
        // The caller's alpha is restored before the head, so the head draws at full strength.
        gc.setGlobalAlpha(before);
        drawAt(gc, frame, u, out, w, h);
    }

    /** Draws the projectile at normalized arc position {@code u}, mirrored if it flies west. */
    private void drawAt(GraphicsContext gc, Image frame, double u, boolean out, double w, double h) {
        double x = fromX + (toX - fromX) * u;
        double y = fromY + (toY - fromY) * u - arcPx * Math.sin(Math.PI * u);
        // The sprite faces east; it is mirrored when the current leg runs west. The return leg
        // flips the direction again.
        boolean west = (toX - fromX) * (out ? 1 : -1) < 0;
        if (aimed) {
            // Tangent of the (possibly arched) path, flipped on the return leg, so the nose
            // always leads.
            double dir = out ? 1 : -1;
            double vx = (toX - fromX) * dir;
            double vy = (toY - fromY - arcPx * Math.PI * Math.cos(Math.PI * u)) * dir;
            gc.save();
            gc.translate(x, y);
            if (west) {
                // Rotate for the mirror so the tilt follows the path direction, not the sprite.
                gc.scale(-1, 1);
                // scale(-1, 1) flips the x axis, so vx is negated to keep the visible tilt along
                // the real path.
                gc.rotate(Math.toDegrees(Math.atan2(vy, -vx)));
            } else {
                gc.rotate(Math.toDegrees(Math.atan2(vy, vx)));
            }
            gc.drawImage(frame, -w / 2, -h / 2, w, h);
            gc.restore();
            return;
        }
        if (!west) {
            gc.drawImage(frame, x - w / 2, y - h / 2, w, h);
            return;
        }
        gc.save();
        // Translating by the right edge and then flipping keeps the image in the same box as the
        // unmirrored draw.
        gc.translate(x + w / 2, y - h / 2);
        gc.scale(-1, 1);
        gc.drawImage(frame, 0, 0, w, h);
        gc.restore();
    }
}

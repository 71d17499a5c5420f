package org.example.kardgame.gameplay.view.vfx;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javafx.scene.canvas.GraphicsContext;
import javafx.scene.image.Image;

import org.example.kardgame.net.Assets;

/**
 * Belial's banner ceremony: a surge animation played over the ground, and a
 * standard that drops in beside it and unfurls its flag while waving.
 */
final class PuppetFx {
    /** The ceremony's length in milliseconds. */
    static final double BANNER_MS = 1500;

    /**
     * Static drawing helpers only; never instantiated.
     */
    private PuppetFx() {}

    // ── animation frames, loaded once per clip (sprites/demon/belial/<clip>/<i>.png) ──
    private static final Map<String, List<Image>> ART = new HashMap<>();

    /** A clip's frames, read from index 0 until the first missing or broken one. */
    private static List<Image> art(String clip) {
        // An empty list is cached too, so a missing clip is probed only once. Frames must be
        // numbered from 0 with no gap.
        return ART.computeIfAbsent(clip, c -> {
            List<Image> frames = new ArrayList<>();
            for (int i = 0; ; i++) {
                try (InputStream in = Assets.stream(PuppetFx.class, "/sprites/demon/belial/" + c + "/" + i + ".png")) {
                    if (in == null) break;
                    Image img = new Image(in);
                    // A frame that fails to decode ends the clip; frames after it are never read.
                    if (img.isError()) break;
                    frames.add(img);
                } catch (IOException e) {
                    // An IOException, including one from closing the stream, ends the clip the
                    // same way.
                    break;
                }
            }
            return frames;
        });
    }

    // the surge's size relative to the slot, and how far above the ground line its ring sits
    private static final double SURGE_SIZE = 0.85, SURGE_RING_Y = 0.90;

    // the standard: frame time, pole and foot positions and the flag's edge within the
    // frame (fractions of its width/height), and its size relative to the slot
    private static final double FLAG_FRAME_MS = 90, POLE_X = 0.703125, FOOT_Y = 0.96875, FLAG_EDGE = 0.671875,
        STANDARD_SIZE = 0.66;

    /** Draws the ceremony at progress {@code t} (0..1) in a slot of size {@code s}. */
    static void banner(GraphicsContext gc, double s, double h, double t) {
        // Converts progress to seconds for the flag's frame clock: for example, t 0.5 gives 0.75
        // s.
        double sec = t * BANNER_MS / 1000.0;
        double cx = s / 2.0;
        double gy = s * 0.84;
        double px = s * 0.19;
        // the standard drops in from above, then fades out at the end
        double drop = -s * 0.45 * (1.0 - Fx.outCubic(Fx.seg(t, 0.0, 0.16)));
        double a = Fx.seg(t, 0.0, 0.06) * (1.0 - Fx.seg(t, 0.82, 1.0));
        List<Image> surge = art("banner_surge");
        double st = Fx.seg(t, 0.14, 1.0);
        // Nothing is drawn when st is exactly 0 or 1.
        if (!surge.isEmpty() && st > 0.0 && st < 1.0) {
            double size = s * SURGE_SIZE;
            // With 10 frames, st 0.55 picks frame 5. The min guards the top edge. The image is
            // placed so the point 90% down it sits on the ground line gy.
            gc.drawImage(surge.get(Math.min(surge.size() - 1, (int) (st * surge.size()))), cx - size / 2.0,
                    gy - SURGE_RING_Y * size, size, size);
        }
        standard(gc, s, px, gy, drop, sec, Fx.outBack(Fx.seg(t, 0.12, 0.4)), a);
    }

    /** Draws the waving standard with its flag unfurled by {@code unfurl} and faded by {@code a}. */
    private static void standard(GraphicsContext gc, double s, double px, double gy, double drop, double sec,
            double unfurl, double a) {
        List<Image> frames = art("banner_flag");
        // Skips the draw entirely once the fade has made it nearly invisible.
        if (frames.isEmpty() || a <= 0.003) return;
        // Frames change every 90 ms and loop: at 0.75 s this gives frame 8, modulo the frame
        // count.
        Image f = frames.get((int) (sec * 1000.0 / FLAG_FRAME_MS) % frames.size());
        double size = s * STANDARD_SIZE;
        double w = f.getWidth();
        double h = f.getHeight();
        double cut = FLAG_EDGE * w;
        // Places the frame so its pole column lands on px: (0.671875 − 0.703125)·size is
        // −0.03125·size, and the pole sits 0.03125·size right of the cut.
        double left = px + (FLAG_EDGE - POLE_X) * size;
        // The foot row of the frame lands on the ground line, shifted by the drop.
        double top = gy + drop - FOOT_Y * size;
        gc.save();
        // Multiplies into the existing alpha so an outer fade still applies; restore undoes it.
        gc.setGlobalAlpha(gc.getGlobalAlpha() * a);
        // the flag part is stretched by the unfurl, the pole part drawn at full width
        double flagW = FLAG_EDGE * size * Math.max(0.02, unfurl);
        gc.drawImage(f, 0.0, 0.0, cut, h, left - flagW, top, flagW, size);
        gc.drawImage(f, cut, 0.0, w - cut, h, left, top, (1.0 - FLAG_EDGE) * size, size);
        gc.restore();
    }
}

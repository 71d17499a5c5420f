/*
 * Paints the Avasir portal onto a canvas for a progress value t, using width s and height h. An
 * eye sprite sequence, loaded once from numbered images, is drawn with frames chosen by phase.
 * After that, an open factor scales a floor glow, a light column, spiralling motes, a rim shimmer
 * and curling wisps. Glow layers go through Fx.light and the wisps through Fx.normal. The fill is
 * left transparent on both exits.
 */
package org.example.kardgame.gameplay.view.vfx;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import javafx.scene.canvas.GraphicsContext;
import javafx.scene.image.Image;
import javafx.scene.paint.Color;

import org.example.kardgame.net.Assets;

final class AvasirFx {

    static final double PORTAL_MS = 1300;

    private static final int PEARL = 0xF4EEFB;
    private static final int LILAC = 0xC9A8F0;
    private static final int VIOLET = 0x8A4BD6;
    private static final int DEEP = 0x3A1660;
    private static final int MAGENTA = 0xE04AD8;
    private static final int[] IRIDESCENT =
            {PEARL, 0xC9E4F7, 0xE8C8F4, 0xF7E6D2, LILAC};

    private AvasirFx() {}

    /**
     * Filled on the first eye() call and reused; an empty result is cached too, so loading is not
     * retried.
     */
    private static List<Image> eye;
    private static final double EYE_SIZE = 0.95;  // fraction of s
    private static final double EYE_Y = 0.66;

    private static List<Image> eye() {
        if (eye != null) return eye;
        List<Image> f = new ArrayList<>();
        // Reads 0.png, 1.png and so on until a null stream, an image error or an IOException, so a
        // gap in numbering ends the list.
        for (int i = 0; ; i++) {
            try (InputStream in = Assets.stream(
                    AvasirFx.class, "/sprites/goblin/avasir/portal_eye/" + i + ".png")) {
                if (in == null) break;
                Image img = new Image(in);
                if (img.isError()) break;
                f.add(img);
            } catch (IOException e) {
                break;
            }
        }
        return eye = f;
    }

    static void portal(GraphicsContext gc, double s, double h, double t) {
        double cx = s * 0.5;
        double gy = h * 0.8;
        // Combines an opening term over t 0–0.24 with a closing term over 0.72–1, and gates every
        // layer after the eye.
        double open = Fx.outCubic(Fx.seg(t, 0, 0.24)) * (1 - Fx.seg(t, 0.72, 1));

        // The eye frames: played backwards while opening, ping-pong up to frame 8
        // while held, then forwards while closing.
        List<Image> f = eye();
        if (!f.isEmpty()) {
            int last = f.size() - 1;
            int i;
            if (t < 0.24) i = (int) Math.round(last * (1 - Fx.seg(t, 0, 0.24)));
            else if (t < 0.72) {
                int top = Math.min(8, last);    // resting/waiting frames
                // With top 8, t 0.48 gives k 8 and frame 8, while t 0.6 gives k 12 and frame 4.
                int k = (int) ((t - 0.24) / 0.48 * 2 * top);
                i = k <= top ? k : 2 * top - k;
            } else i = (int) Math.round(last * Fx.seg(t, 0.72, 1));
            double size = s * EYE_SIZE;
            // Clamped because rounding or k can leave [0, last]; with fewer than nine frames, top
            // is last.
            gc.drawImage(f.get(Math.max(0, Math.min(last, i))),
                    cx - size / 2, gy - EYE_Y * size, size, size);
        }

        // A nearly closed portal skips the light layers but still resets the fill, as at the end.
        if (open <= 0.003) {
            gc.setFill(Color.TRANSPARENT);
            return;
        }
        GraphicsContext lgc = Fx.light(gc);

        // the well opens on the floor
        Fx.glow(lgc, cx, gy, s * 0.34, VIOLET, 0.3 * open);
        Fx.glow(lgc, cx, gy, s * 0.12, MAGENTA, 0.35 * open);

        // light column rising from the well
        double colTop = gy - h * 0.62 * open;
        // Six glows climb from the floor to colTop, shrinking in radius from 0.07s to 0.03s and
        // dimming, with a small sideways wobble.
        for (int k = 0; k < 6; k++) {
            double y = Fx.lerp(gy, colTop, k / 5.0);
            Fx.glow(lgc, cx + Math.sin(t * 9 + k) * s * 0.008, y, s * (0.07 - k * 0.008),
                    LILAC, 0.16 * open * (1 - k / 7.0));
        }

        // motes that spiral upward and fade
        for (int i = 0; i < 26; i++) {
            // Each mote takes its birth, lifetime, angle, radius and size from rnd with seed 31
            // and index offsets 0, 40, 80, 120 and 160.
            double born = Fx.rnd(31, i, 0, 0.6);
            double u = Fx.seg(t, born, born + Fx.rnd(31, i + 40, 0.3, 0.45));
            // Motes outside their own lifetime window are not drawn.
            if (u <= 0 || u >= 1) continue;
            double ang = Fx.rnd(31, i + 80, 0, 2 * Math.PI) + u * 5;
            // The orbit shrinks to 40% as u nears 1 while the mote climbs 0.55h, on an ellipse
            // flattened to 0.22 vertically.
            double rad = s * Fx.rnd(31, i + 120, 0.05, 0.22) * (1 - 0.6 * u);
            double x = cx + Math.cos(ang) * rad;
            double y = gy - h * 0.55 * u + Math.sin(ang) * rad * 0.22;
            Fx.spark(lgc, x, y, s * Fx.rnd(31, i + 160, 0.004, 0.009), IRIDESCENT[i % IRIDESCENT.length],
                    Fx.env(u, 0, 0.15, 0.6, 1) * open);
        }

        // shimmer orbiting the rim
        for (int i = 0; i < 9; i++) {
            double a = Fx.rnd(47, i, 0, 2 * Math.PI) + t * 3.2;
            // Nine sparks ride an ellipse of 0.34s by 0.075s scaled by open, turning 3.2 radians
            // per unit t and twinkling with tw in 0–1.
            double x = cx + Math.cos(a) * s * 0.34 * open;
            double y = gy + Math.sin(a) * s * 0.075 * open;
            double tw = 0.5 + 0.5 * Math.sin(t * 22 + i * 1.7);
            Fx.spark(lgc, x, y, s * 0.006, IRIDESCENT[(i + 2) % IRIDESCENT.length], 0.8 * tw * open);
        }

        // wisps curling up from the floor on both sides
        GraphicsContext pgc = Fx.normal(lgc);
        pgc.setLineWidth(Math.max(0.8, s * 0.006));
        Fx.round(pgc);
        double curl = Fx.env(t, 0.12, 0.3, 0.65, 0.85);
        // A zero curl skips every wisp; even i curl left, odd i right, and colours cycle PEARL,
        // LILAC, DEEP.
        for (int i = 0; i < 6 && curl > 0; i++) {
            double side = i % 2 == 0 ? -1 : 1;
            double x = cx + side * s * Fx.rnd(53, i, 0.12, 0.3);
            double y = gy - s * 0.02;
            double lift = h * Fx.rnd(53, i + 10, 0.1, 0.22) * curl;
            pgc.setStroke(Fx.rgba(i % 3 == 0 ? PEARL : (i % 3 == 1 ? LILAC : DEEP), 0.55 * curl));
            pgc.beginPath();
            pgc.moveTo(x, y);
            pgc.bezierCurveTo(x + side * s * 0.04, y - lift * 0.4,
                    x - side * s * 0.03, y - lift * 0.7,
                    x + side * s * 0.05 * Math.sin(t * 6.0 + i), y - lift);
            pgc.stroke();
        }
        pgc.setFill(Color.TRANSPARENT);
    }
}

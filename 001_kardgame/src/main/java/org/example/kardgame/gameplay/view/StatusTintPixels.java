/*
 * Recolours images pixel by pixel. The Image overload reads the pixels into one packed int ARGB
 * array, runs the array overload on it, and writes the result into a fresh WritableImage of the
 * same size. The array overload changes each visible pixel's saturation and brightness without
 * moving its hue, then multiplies it by the capped light colour. srcAtop separately blends one
 * row-major ARGB array onto the top-left corner of another.
 */
package org.example.kardgame.gameplay.view;

import javafx.scene.image.Image;
import javafx.scene.image.PixelFormat;
import javafx.scene.image.WritableImage;
import javafx.scene.paint.Color;

/**
 * The status tint of {@code GameBoardView.statusTint} done on ARGB pixels, for the web build
 * where effects cannot be snapshotted: a ColorAdjust of saturation and brightness, then the
 * overhead light, which multiplies each channel by {@code strength} times the light's channel
 * (capped at 1). Alpha is left as it is.
 */
final class StatusTintPixels {
    private StatusTintPixels() {}

    /** A tinted copy of {@code img} at its own pixel size. */
    public static Image tint(Image img, Color light, double sat, double bright, double strength) {
        // Reading and writing use the same row stride w, so px holds the image row after row.
        int w = (int) img.getWidth(), h = (int) img.getHeight();
        int[] px = new int[w * h];
        img.getPixelReader().getPixels(0, 0, w, h, PixelFormat.getIntArgbInstance(), px, 0, w);
        tint(px, light, sat, bright, strength);
        WritableImage out = new WritableImage(w, h);
        out.getPixelWriter().setPixels(0, 0, w, h, PixelFormat.getIntArgbInstance(), px, 0, w);
        return out;
    }

    /** Tints non-premultiplied ARGB pixels in place; fully clear pixels are skipped. */
    public static void tint(int[] argb, Color light, double sat, double bright, double strength) {
        // The light factors are worked out once per call. For example, strength 1.5 on a light red
        // of 0.8 gives min(1, 1.2) = 1, so the light never pushes a channel above its tinted
        // value.
        double lr = Math.min(1, strength * light.getRed());
        double lg = Math.min(1, strength * light.getGreen());
        double lb = Math.min(1, strength * light.getBlue());
        for (int i = 0; i < argb.length; i++) {
            int p = argb[i];
            // A pixel with alpha zero shows nothing, so its colour bits are left as they are.
            if ((p >>> 24) == 0) continue;
            double r = (p >> 16 & 0xff) / 255.0, g = (p >> 8 & 0xff) / 255.0, b = (p & 0xff) / 255.0;
            // In HSB terms a channel is V * (1 - S * k) with k fixed by the hue, so scaling S and V
            // keeps the hue: c' = V' - (V - c) * V'S' / (V - min).
            double max = Math.max(r, Math.max(g, b)), min = Math.min(r, Math.min(g, b));
            // This is saturation as HSB defines it; a black pixel (max 0) counts as unsaturated.
            double s = max > 0 ? (max - min) / max : 0;
            // ColorAdjust's rule: a negative amount scales toward 0, a positive one toward 1, and
            // a positive brightness also pales the saturation by the same amount.
            double v2 = bright < 0 ? max * (1 + bright) : max + (1 - max) * bright;
            double s2 = (sat < 0 ? s * (1 + sat) : s + (1 - s) * sat) * (1 - Math.max(0, bright));
            // k scales each channel's distance below max. A grey pixel (max equal to min) gets k =
            // 0, so all of its channels become v2.
            double k = max > min ? v2 * s2 / (max - min) : 0;
            r = (v2 - (max - r) * k) * lr;
            g = (v2 - (max - g) * k) * lg;
            b = (v2 - (max - b) * k) * lb;
            // Each channel stays within 0..V', so no clamping is needed.
            argb[i] = (p & 0xff000000) | (int) Math.round(r * 255) << 16
                    | (int) Math.round(g * 255) << 8 | (int) Math.round(b * 255);
        }
    }

    /**
     * Porter-Duff SRC_ATOP of {@code src} (srcW by srcH, from the top-left) over {@code dst}
     * (dstW wide), in place: the result keeps dst's alpha and shows src through it by src's alpha.
     */
    public static void srcAtop(int[] dst, int dstW, int[] src, int srcW, int srcH) {
        for (int y = 0; y < srcH; y++) {
            for (int x = 0; x < srcW; x++) {
                int d = dst[y * dstW + x], s = src[y * srcW + x];
                // Where dst is fully clear, SRC_ATOP shows nothing, so the pixel is kept as it is.
                if ((d >>> 24) == 0) continue;
                // For example, a src alpha of 128 gives a ≈ 0.502, so a src red of 200 over a dst
                // red of 100 becomes round(100.4 + 49.8) = 150.
                double a = (s >>> 24) / 255.0;
                int r = (int) Math.round((s >> 16 & 0xff) * a + (d >> 16 & 0xff) * (1 - a));
                int g = (int) Math.round((s >> 8 & 0xff) * a + (d >> 8 & 0xff) * (1 - a));
                int b = (int) Math.round((s & 0xff) * a + (d & 0xff) * (1 - a));
                dst[y * dstW + x] = (d & 0xff000000) | r << 16 | g << 8 | b;
            }
        }
    }
}

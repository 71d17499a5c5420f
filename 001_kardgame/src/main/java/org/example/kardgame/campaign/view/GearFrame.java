package org.example.kardgame.campaign.view;

import java.io.IOException;
import java.io.InputStream;
import java.util.EnumMap;
import java.util.Map;
import java.util.Random;

import javafx.geometry.VPos;
import javafx.scene.canvas.Canvas;
import javafx.scene.canvas.GraphicsContext;
import javafx.scene.effect.DropShadow;
import javafx.scene.image.Image;
import javafx.scene.paint.Color;
import javafx.scene.paint.CycleMethod;
import javafx.scene.paint.LinearGradient;
import javafx.scene.paint.RadialGradient;
import javafx.scene.paint.Stop;
import javafx.scene.text.Font;
import javafx.scene.text.FontWeight;
import javafx.scene.text.TextAlignment;

import org.example.kardgame.campaign.model.Equipment;
import org.example.kardgame.gameplay.model.enums.CardRank;
import org.example.kardgame.net.Assets;
import org.example.kardgame.ui.GameFont;

/**
 * Draws an equipment icon procedurally: a dark rounded ground, a metal rim with a
 * vertical sheen, a dark inset channel, a rank-coloured band and a rank-tinted
 * interior plate shaded along its top edge. Legendary and Godlike get an extra
 * spark layer inside the plate. The subject is the equipment's art PNG with a
 * drop shadow, or a bold slot glyph in the rank colour when no art exists.
 */
public final class GearFrame {
    /**
     * Static helpers only, so it is never instantiated.
     */
    private GearFrame() { }

    /** Rank palette. {@code line} is the band colour, {@code dark}/{@code mid}/{@code light} are
     *  the interior gradient stops, and {@code sparks} adds streaks and bright motes inside the plate. */
    private record Tint(String line, String dark, String mid, String light, boolean sparks) { }

    /**
     * Map.of rejects duplicate ranks, and the EnumMap copy iterates in rank order. Any rank left
     * out of this table is drawn with the EPIC palette.
     */
    private static final Map<CardRank, Tint> TINTS = new EnumMap<>(Map.of(
            CardRank.COMMON,    new Tint("#b9b4ac", "#2a2826", "#4a4642", "#5e5953", false),
            CardRank.UNCOMMON,  new Tint("#6fd99a", "#0f2a1a", "#1d4d30", "#2f6e48", false),
            CardRank.RARE,      new Tint("#6fb2ec", "#0e1c36", "#1d3a66", "#2f5a92", false),
            CardRank.EPIC,      new Tint("#6d5bbf", "#200c33", "#33205a", "#4d3d8a", false),
            CardRank.LEGENDARY, new Tint("#ffe08a", "#7a400c", "#f0a234", "#c06a16", true),
            CardRank.GODLIKE,   new Tint("#ff8a6a", "#4a0e0e", "#c8352a", "#8a1c16", true)));
    /** Empty slot: a dim, neutral plate so an unworn equipment socket reads as vacant. */
    private static final Tint EMPTY = new Tint("#4a4440", "#16131a", "#221e26", "#2a2530", false);

    /** Loaded art, keyed by equipment. */
    private static final Map<Equipment, Image> ART = new EnumMap<>(Equipment.class);

    /** Draws the given gear piece into a square canvas of {@code size} px; a null piece draws an
     *  empty slot frame with a dim neutral plate. */
    public static Canvas of(Equipment e, double size) {
        Canvas c = new Canvas(size, size);
        GraphicsContext g = c.getGraphicsContext2D();
        // A null piece takes the EMPTY palette. That palette has sparks off, so e is never
        // dereferenced further down for an empty slot.
        Tint t = (e == null) ? EMPTY : TINTS.getOrDefault(e.rank(), TINTS.get(CardRank.EPIC));
        // Corner radius is 16% of the size and the rim inset is at least 1 px. For size 64: r =
        // 10.24 and b = max(1, 0.768) = 1.
        double r = size * 0.16, b = Math.max(1, size * 0.012);

        // Near-black squircle ground so a frame reads as a forged inset, not flat ink.
        g.setFill(Color.web("#0b0805"));
        // fillRoundRect takes arc diameters, which is why every radius here is doubled.
        g.fillRoundRect(0, 0, size, size, r * 2, r * 2);
        // Worn metal plate: the rim is a vertical sheen, bright top rim to a shadowed base.
        g.setFill(new LinearGradient(0, 0, 0, 1, true, CycleMethod.NO_CYCLE,
                new Stop(0, Color.web("#6a6056")), new Stop(0.5, Color.web("#4a423a")), new Stop(1, Color.web("#2e2822"))));
        // The arc shrinks by the same inset so the rim's curve stays concentric with the ground.
        g.fillRoundRect(b, b, size - 2 * b, size - 2 * b, (r - b) * 2, (r - b) * 2);

        // Dark inset channel separating the rim from the tinted band.
        double gap = size * 0.062;
        g.setFill(Color.web("#1e1b1c"));
        // For size 64, gap = 3.968 and the channel's corner radius is 10.24 - 2.38 = 7.86.
        g.fillRoundRect(gap, gap, size - 2 * gap, size - 2 * gap, (r - gap * 0.6) * 2, (r - gap * 0.6) * 2);

        // Rank-coloured band, then the tinted interior plate inside it.
        double ln = size * 0.078, lw = Math.max(1, size * 0.014);
        // The floor of 2 keeps a rounded corner at small sizes. For size 64: ln = 4.992, lw = 1
        // and pr = max(2, 6.75) = 6.75.
        double pr = Math.max(2, r - ln * 0.7);

        g.setFill(Color.web(t.line()));
        g.fillRoundRect(ln, ln, size - 2 * ln, size - 2 * ln, pr * 2, pr * 2);
        // The plate sits lw inside the band, so the band shows as a ring lw wide. For size 64: p =
        // 5.992 and pw = 52.016.
        double p = ln + lw, pw = size - 2 * p;
        if (t.sparks()) {
            // The glow centre sits slightly above the middle (0.45) and fades out to the dark stop
            // at the corners.
            g.setFill(new RadialGradient(0, 0, 0.5, 0.45, 0.72, true, CycleMethod.NO_CYCLE,
                    new Stop(0, Color.web("#ffeaa8")), new Stop(0.38, Color.web(t.mid())),
                    new Stop(0.78, Color.web(t.light())), new Stop(1, Color.web(t.dark()))));
        } else {
            g.setFill(new LinearGradient(0, 0, 1, 1, true, CycleMethod.NO_CYCLE,
                    new Stop(0, Color.web(t.dark())), new Stop(0.55, Color.web(t.mid())), new Stop(1, Color.web(t.light()))));
        }
        // The arc shrinks by lw so the plate's corner follows the band's.
        g.fillRoundRect(p, p, pw, pw, (pr - lw) * 2, (pr - lw) * 2);

        // Clipped to the plate: a dark shade along its top edge gives the tinted interior depth.
        g.save(); g.beginPath(); g.rect(p, p, pw, pw); g.clip();
        // The proportional gradient puts the shade on the top 18% of the plate only.
        g.setFill(new LinearGradient(0, 0, 0, 1, true, CycleMethod.NO_CYCLE,
                new Stop(0, Color.web("#000000", 0.45)), new Stop(0.18, Color.TRANSPARENT)));
        g.fillRect(p, p, pw, pw);
        // Legendary/Godlike: sparks inside the plate.
        if (t.sparks()) sparks(g, p, pw, e.ordinal());
        // Pops the clip, so the art and glyph can use the whole canvas.
        g.restore();

        // Contents: the art PNG centred over the frame with a drop-shadow to lift it off the plate.
        // The slot glyph is the fallback only when no PNG exists. An empty slot carries no contents.
        if (e != null) {
            Image art = art(e);
            if (art != null) {
                // The drop shadow lives in this saved state, so restore removes it before anything
                // else draws.
                g.save(); g.beginPath(); g.rect(0, 0, size, size); g.clip();
                g.setEffect(new DropShadow(size * 0.05, 0, size * 0.015, Color.web("#000000", 0.7)));
                // For size 64: a = 57.6, inset 3.2 px on each side and raised 1.28 px.
                double a = size * 0.9; // fill most of the frame
                g.drawImage(art, (size - a) / 2, (size - a) / 2 - size * 0.02, a, a);
                g.restore();
            } else {
                // With centred alignment and baseline, the glyph is centred on the coordinates
                // passed to fillText.
                g.setTextAlign(TextAlignment.CENTER); g.setTextBaseline(VPos.CENTER);
                g.setFont(Font.font(GameFont.FAMILY, FontWeight.BOLD, size * 0.42));
                g.setFill(Color.web("#000000", 0.6));
                // A dark copy offset 1.5% down and right is drawn first, acting as the glyph's
                // shadow.
                g.fillText(e.slot().glyph(), size / 2 + size * 0.015, size / 2 + size * 0.015);
                g.setFill(Color.web(e.rank().getHexColor()));
                g.fillText(e.slot().glyph(), size / 2, size / 2);
            }
        }
        return c;
    }

    /** Faint diagonal streaks and small bright motes across the plate. Seeded so each piece
     *  redraws the same. */
    private static void sparks(GraphicsContext g, double p, double pw, int seed) {
        // The seed comes from the enum ordinal, so reordering Equipment changes every piece's
        // spark layout.
        Random rnd = new Random(seed * 31L + 7L);
        // A few long faint streaks across the plate, like light skating a forged edge.
        g.setStroke(Color.web("#fff3c4", 0.18));
        g.setLineWidth(pw * 0.05);
        for (int i = 0; i < 3; i++) {
            double x = p + pw * (0.1 + rnd.nextDouble() * 0.8);
            // Each streak rises from bottom-left to top-right, 0.6 pw wide. It can overshoot the
            // plate and relies on the caller's clip.
            g.strokeLine(x - pw * 0.3, p + pw, x + pw * 0.3, p);
        }
        // Small bright motes scattered across the plate.
        int n = 24;
        for (int i = 0; i < n; i++) {
            double x = p + rnd.nextDouble() * pw;
            double y = p + rnd.nextDouble() * pw;
            // d ranges from 1.2% to 3.8% of pw. Each mote is an oval 4d across, centred on (x, y).
            double d = pw * (0.012 + rnd.nextDouble() * 0.026);
            g.setFill(new RadialGradient(0, 0, 0.5, 0.5, 0.5, true, CycleMethod.NO_CYCLE,
                    new Stop(0, Color.WHITE), new Stop(0.3, Color.web("#fff4c0", 0.9)),
                    new Stop(1, Color.web("#ffd870", 0.0))));
            g.fillOval(x - d * 2, y - d * 2, d * 4, d * 4);
        }
    }
    /** The equipment's art, loaded from its art path, or null. Loaded images are cached. */
    private static Image art(Equipment e) {
        // computeIfAbsent stores nothing when the loader returns null. A piece without art is
        // therefore looked up again on every draw.
        return ART.computeIfAbsent(e, k -> {
            InputStream in = Assets.stream(GearFrame.class, k.artPath());
            if (in == null) return null;
            // Image(InputStream) declares no IOException, so this catch can only come from closing
            // the stream. It yields null, and the glyph is drawn instead.
            try (in) { return new Image(in); } catch (IOException x) { return null; }
        });
    }
}

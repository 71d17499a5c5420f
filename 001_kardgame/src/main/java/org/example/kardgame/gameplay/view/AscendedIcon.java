package org.example.kardgame.gameplay.view;

import java.net.URL;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import javafx.geometry.VPos;
import javafx.scene.SnapshotParameters;
import javafx.scene.canvas.Canvas;
import javafx.scene.canvas.GraphicsContext;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.image.WritableImage;
import javafx.scene.paint.Color;
import javafx.scene.paint.CycleMethod;
import javafx.scene.paint.LinearGradient;
import javafx.scene.paint.RadialGradient;
import javafx.scene.paint.Stop;
import javafx.scene.text.Font;
import javafx.scene.text.FontWeight;
import javafx.scene.text.TextAlignment;

import org.example.kardgame.gameplay.model.card.CreatureCard;
import org.example.kardgame.gameplay.model.enums.CardRank;
import org.example.kardgame.net.Assets;

/**
 * Shared renderer for the ascended-skill medallion: a skill's illustration from {@code /ui/ascended/}
 * drawn inside a tinted hexagonal frame. Returning {@code null} from {@link #framed} means the skill
 * has no artwork, in which case callers render nothing.
 */
public final class AscendedIcon {

    private AscendedIcon() {}

    /**
     * Both caches keep one entry per distinct key and never evict.
     */
    private static final Map<String, Image> ART = new HashMap<>();
    private static final Map<String, Image> FRAMED = new HashMap<>();
    /**
     * Sentinel for "no artwork". computeIfAbsent stores nothing for a null result, so a null would
     * repeat the lookup on every call.
     */
    private static final Image NONE = new WritableImage(1, 1);

    /** The icon is only shown on creature cards. */
    public static boolean shownFor(Object card) { return card instanceof CreatureCard; }

    /**
     * The medallion's colours: the rim's vertical gradient ({@code rimLight / rimMid / rimDark /
     * rimShadow}), the inner panel's radial gradient from centre to edge ({@code panelCentre →
     * panelMid → panelEdge}), and {@code line} (the inner rule and label text).
     */
    public record Tint(String rimLight, String rimMid, String rimDark, String rimShadow,
                       String panelCentre, String panelMid, String panelEdge, String line) {}

    public static final Tint GOLD = new Tint(
            "#fff1b0", "#e0b24a", "#a8741e", "#5a3a10", "#5b6fc4", "#25306e", "#0c1030", "#ffe9a0");
    private static final Map<CardRank, Tint> BY_RANK = Map.of(
            CardRank.EPIC,
            new Tint("#f0dcff", "#b07cff", "#6a3fc0", "#2e1460", "#7a52c8", "#3a1f72", "#140832", "#e2c8ff"),
            CardRank.LEGENDARY, GOLD,
            CardRank.GODLIKE,
            new Tint("#ffe0d0", "#ff7a5a", "#c02a1e", "#5a0c08", "#c8503a", "#6a1a18", "#24060a", "#ffc0a8"));

    /** The medallion colour for a rank; any other rank gets the gold fallback. */
    public static Tint tint(CardRank rank) {
        // Only EPIC and GODLIKE have their own tints. A null rank throws, because Map.of maps
        // reject null keys.
        return BY_RANK.getOrDefault(rank, GOLD);
    }

    /**
     * The artwork file slug for a skill: lowercased, apostrophes dropped, other runs of
     * non-alphanumerics become one underscore, leading/trailing underscores trimmed.
     */
    public static String slug(String skill) {
        // "Legendary Weapon" → legendary_weapon; both ' and U+2019 are removed first.
        return skill.toLowerCase(Locale.ROOT)
                .replace("'", "").replace("’", "")
                .replaceAll("[^a-z0-9]+", "_")
                .replaceAll("^_|_$", "");
    }

    /** The skill's illustration without the medallion frame, or {@code null} if it has none. */
    public static Image art(String skill) {
        // A null skill has no art, and no cache entry is made.
        if (skill == null) return null;
        // Keyed by slug, so skill names that slug the same share one image.
        Image img = ART.computeIfAbsent(slug(skill), s -> {
            URL u = Assets.url(AscendedIcon.class, "/ui/ascended/" + s + ".png");
            if (u == null) return NONE;
            Image i = new Image(u.toExternalForm());
            // Image(String) loads synchronously by default, so isError is already settled here.
            return i.isError() ? NONE : i;
        });
        return img == NONE ? null : img;
    }

    /**
     * The gold medallion (frame + art) for a skill, rasterised once and cached — {@code null} if
     * the skill has no artwork.
     */
    public static Image framed(String skill, double size) { return framed(skill, size, GOLD); }

    /** The medallion for a skill + tint → its 2×-size render, cached per (skill, size, tint). */
    public static Image framed(String skill, double size, Tint tint) {
        Image art = art(skill);
        if (art == null) return null;
        // Size is rounded, so 31.6 and 32.4 share one cache entry.
        int s = (int) Math.round(size);
        // Tints are told apart only by rimMid, so two tints with the same rimMid share cached
        // images.
        return FRAMED.computeIfAbsent(slug(skill) + "@" + s + "@" + tint.rimMid(), k -> {
            // Rasterise at 2× and let callers shrink.
            Canvas c = new Canvas(s * 2, s * 2);
            paint(c.getGraphicsContext2D(), art, s * 2, tint);
            SnapshotParameters p = new SnapshotParameters();
            p.setFill(Color.TRANSPARENT); // the corners beyond the hex stay see-through
            return c.snapshot(p, null);
        });
    }

    /**
     * The medallion frame with {@code label} painted big where the illustration would be.
     * Cached per (label, size, tint).
     */
    public static Image labelled(String label, double size, Tint tint) {
        int s = (int) Math.round(size);
        // The "label:" prefix keeps these keys apart from skill keys in the shared map; slugs only
        // hold [a-z0-9_], never ':'.
        return FRAMED.computeIfAbsent("label:" + label + "@" + s + "@" + tint.rimMid(), k -> {
            Canvas c = new Canvas(s * 2, s * 2);
            GraphicsContext g = c.getGraphicsContext2D();
            paint(g, null, s * 2, tint);
            g.setFill(Color.web(tint.line()));
            // The font is 26% of the rendered side: size 32 gives a 64 px canvas and a font of
            // about 16.6 px.
            g.setFont(Font.font("System", FontWeight.BOLD, s * 2 * 0.26));
            g.setTextAlign(TextAlignment.CENTER);
            g.setTextBaseline(VPos.CENTER);
            // s is half the 2s canvas, so the text centres on the medallion.
            g.fillText(label, s, s);
            SnapshotParameters p = new SnapshotParameters();
            p.setFill(Color.TRANSPARENT);
            return c.snapshot(p, null);
        });
    }

    /** A fresh {@link ImageView} showing {@link #framed} (a node may live in only one scene graph,
     *  so each caller gets its own view). Null if the skill has no medallion. */
    public static ImageView node(String skill, double size) { return node(skill, size, GOLD); }

    /** {@link #node} with an explicit tint. */
    public static ImageView node(String skill, double size, Tint tint) {
        Image img = framed(skill, size, tint);
        if (img == null) return null;
        ImageView v = new ImageView(img);
        // Fitting to size shows the 2× raster scaled down to the requested size.
        v.setFitWidth(size);
        v.setFitHeight(size);
        return v;
    }

    /** Builds the pointy-top hex path of an {@code s}-sized square, shrunk by {@code inset}. */
    public static void hex(GraphicsContext g, double s, double inset) {
        // Vertices sit at −90° + 60°·i, with vertex 0 at the top apex. The hex is narrower than
        // the square (width r·√3), so the side corners stay transparent.
        double c = s / 2.0, r = c - inset;
        double[] xs = new double[6], ys = new double[6];
        for (int i = 0; i < 6; i++) {
            double a = Math.toRadians(-90 + 60 * i);
            xs[i] = c + r * Math.cos(a);
            ys[i] = c + r * Math.sin(a);
        }
        g.beginPath();
        g.moveTo(xs[0], ys[0]);
        for (int i = 1; i < 6; i++) g.lineTo(xs[i], ys[i]);
        g.closePath();
    }

    private static void paint(GraphicsContext g, Image art, double s, Tint t) {
        // Example: s = 64 gives u = 1.6.
        double u = s / 40.0;              // all measures are authored against a 40-unit cell

        // dark backing
        g.setFill(Color.web("#0b0805"));
        // Each layer is a smaller hex drawn over the last, so this order is what leaves a dark
        // outline to 1.2u, the rim to 3.6u, the seam to 4.6u, and then the panel.
        hex(g, s, 0);
        g.fill();

        // rim
        g.setFill(new LinearGradient(0, 0, 0, 1, true, CycleMethod.NO_CYCLE,
                new Stop(0.00, Color.web(t.rimLight())), new Stop(0.35, Color.web(t.rimMid())),
                new Stop(0.70, Color.web(t.rimDark())),  new Stop(1.00, Color.web(t.rimShadow()))));
        hex(g, s, 1.2 * u);
        g.fill();

        // dark seam between rim and panel
        g.setFill(Color.web("#1a120a"));
        hex(g, s, 3.6 * u);
        g.fill();
        // inner panel
        g.setFill(new RadialGradient(0, 0, 0.5, 0.42, 0.6, true, CycleMethod.NO_CYCLE,
                new Stop(0.00, Color.web(t.panelCentre())), new Stop(0.55, Color.web(t.panelMid())),
                new Stop(1.00, Color.web(t.panelEdge()))));
        hex(g, s, 4.6 * u);
        g.fill();

        // the illustration, clipped to the panel
        if (art != null) {
            // save/restore scopes the clip to the illustration, so the strokes below are not
            // clipped.
            g.save();
            hex(g, s, 4.6 * u);
            g.clip();
            // A square a little larger than the panel, trimmed to the hex by the clip. At s = 64,
            // a = 52.8 and it sits 5.6 px in from each edge.
            double a = s - 7.0 * u;
            g.setImageSmoothing(a < art.getWidth()); // smooth only when shrinking
            g.drawImage(art, (s - a) / 2, (s - a) / 2, a, a);
            g.restore();
        }

        // inner rule just inside the rim
        g.setStroke(Color.web(t.line(), 0.55));
        // A floor of 0.6 px keeps the rule visible at small sizes.
        g.setLineWidth(Math.max(0.6, 0.6 * u));
        hex(g, s, 4.2 * u);
        g.stroke();
        // highlight along the top-left rim edge
        g.setStroke(Color.web("#ffffff", 0.6));
        g.setLineWidth(Math.max(0.8, 0.8 * u));
        // A radius at inset 1.8u puts the highlight inside the rim band, which spans 1.2u to 3.6u.
        double c = s / 2.0, r = c - 1.8 * u;          // top-left vertex at −150°, apex at the top
        double vx = c + r * Math.cos(Math.toRadians(-150)), vy = c + r * Math.sin(Math.toRadians(-150));
        g.strokeLine(vx, vy, c, c - r);
    }
}

/*
 * Paints race banners onto new JavaFX canvases. The draw method takes a race's three-colour
 * palette and builds one forked five-point outline. It then layers a drop shadow, a cloth or
 * gradient fill, a sheen, a gold rim, the top rod and a glow, and ends with the race's PNG icon
 * (or one hover-sheet frame) or a vector emblem. The gold finish, cloth textures and icons are
 * loaded lazily and cached in static fields, so each missing asset is looked up once and then
 * treated as absent. Inactive banners are indented, dimmed and darkened at every layer.
 */
package org.example.kardgame.gameplay.view.grimoire;

import javafx.scene.canvas.Canvas;
import javafx.scene.canvas.GraphicsContext;
import javafx.scene.image.Image;
import javafx.scene.paint.Color;

import org.example.kardgame.gameplay.model.enums.races.CreatureRace;

/**
 * Race banners. Each race gets its own colour palette and, where one ships, a
 * painted cloth image, filled into a single shared forked flag outline with a
 * gold rim and a gold top rod. The centre carries the race's PNG icon (with an
 * optional hover sprite sheet) or, failing that, a hand-drawn emblem.
 */
final class FactionBanner {

    /**
     * Everything is static, so the class is never instantiated.
     */
    private FactionBanner() {}

    // Shared gold-leaf finish, used for the banner rims and the top rod
    private static javafx.scene.image.Image goldSlab;
    /**
     * Set on the first call to gold whether or not the asset was found, so a missing or failed
     * image is never looked up again and the gradient fallback is used from then on.
     */
    private static boolean goldLoaded;

    /**
     * Returns the rim and rod paint, either a tile of the gold image anchored at x0 or a vertical
     * three-stop gradient. The tile is square with side max(w, 64), so a 40 px wide banner still
     * gets a 64 px tile instead of a tiny, heavily repeated one.
     */
    private static javafx.scene.paint.Paint gold(double x0, double w) {
        if (!goldLoaded) {
            goldLoaded = true;
            java.net.URL u = org.example.kardgame.net.Assets.url(FactionBanner.class, "/ui/grimoire/gold_slab.png");
            // Requests a 256x256 image with its ratio kept and smoothing on; an asset that fails
            // to decode is caught by the isError check below.
            if (u != null) goldSlab = new javafx.scene.image.Image(u.toExternalForm(), 256, 256, true, true);
        }
        if (goldSlab != null && !goldSlab.isError())
            return new javafx.scene.paint.ImagePattern(goldSlab, x0, 0, Math.max(w, 64), Math.max(w, 64), false);
        return new javafx.scene.paint.LinearGradient(0, 0, 0, 1, true, javafx.scene.paint.CycleMethod.NO_CYCLE,
                new javafx.scene.paint.Stop(0, Color.web("#fff1b0")), new javafx.scene.paint.Stop(0.5, Color.web("#d9a441")),
                new javafx.scene.paint.Stop(1, Color.web("#6e4410")));
    }

    // ---- cloth surface -------------------------------------------------

    // Cloth textures per race name, cached; an empty Optional marks a race without one
    private static final java.util.Map<String, java.util.Optional<Image>> CLOTH = new java.util.HashMap<>();

    /** Painted cloth surface for a race, or {@code null} when it should stay flat. */
    private static Image cloth(CreatureRace r) {
        // Returns early because a null race has no name to key the cache with.
        if (r == null) return null;
        String name = r.name().toLowerCase(java.util.Locale.ROOT);
        // computeIfAbsent stores an empty Optional when neither file exists, so later calls for
        // that race skip the asset lookups and the orElse turns it back into null.
        return CLOTH.computeIfAbsent(name, k -> {
            // A .jpg takes precedence; the .png is tried only when no .jpg is found.
            for (String ext : new String[]{".jpg", ".png"}) {
                java.net.URL u = org.example.kardgame.net.Assets.url(FactionBanner.class, "/ui/grimoire/banners/" + k + ext);
                if (u != null) return java.util.Optional.of(new Image(u.toExternalForm(), 600, 600, true, true));
            }
            return java.util.Optional.<Image>empty();
        }).orElse(null);
    }

    // ---- banner PNG icon (per race, optional hover sprite sheet) -----------

    // Per race: {idle, hoverSheet or null}. Files: faction_icons/<race-plural>.png,
// and <race-plural>_hover.png as a grid of 64x64 frames
    private static final java.util.Map<org.example.kardgame.gameplay.model.enums.races.CreatureRace, Image[]> ICONS =
            new java.util.EnumMap<>(org.example.kardgame.gameplay.model.enums.races.CreatureRace.class);
    /**
     * Side length in source pixels of one frame in a hover sprite sheet.
     */
    private static final int ICON_CELL = 64;

    /**
     * Maps a race to its icon file stem. Three races have fixed names; the rest take the
     * lower-case enum name plus "s", so ORC becomes "orcs".
     */
    private static String iconName(CreatureRace r) {
        return switch (r) {
            case ANGEL -> "archangels";
            case ENOCHIAN -> "angels";
            case ELF -> "elves";
            default -> r.name().toLowerCase(java.util.Locale.ROOT) + "s";
        };
    }

    /**
     * Returns {idle, hoverSheet-or-null} for a race, or null when it has no usable idle icon. The
     * null check comes first because an EnumMap rejects null keys.
     */
    private static Image[] icon(org.example.kardgame.gameplay.model.enums.races.CreatureRace r) {
        if (r == null) return null;
        Image[] found = ICONS.computeIfAbsent(r, k -> {
            String base = iconName(k);
            String plain = k.name().toLowerCase(java.util.Locale.ROOT);
            // The plural stem is tried first and the bare enum name second, so ORC looks for
            // orcs.png, then orc.png.
            String[] names = {base, plain};
            for (String n : names) {
                java.net.URL idle = org.example.kardgame.net.Assets.url(FactionBanner.class, "/ui/grimoire/faction_icons/" + n + ".png");
                if (idle != null) {
                    java.net.URL sheet = org.example.kardgame.net.Assets.url(FactionBanner.class, "/ui/grimoire/faction_icons/" + n + "_hover.png");
                    // The hover sheet is optional; a missing one is stored as null in slot 1.
                    return new Image[]{new Image(idle.toExternalForm()), sheet == null ? null : new Image(sheet.toExternalForm())};
                }
            }
            // An empty array caches the miss so the two lookups are not repeated.
            return new Image[0];
        });
        // An idle image that failed to load is rejected on every call, though the entry stays
        // cached.
        return found.length == 0 || found[0].isError() ? null : found;
    }

    /** Hover sprite-sheet frame count for a race, 0 if it has none. */
    static int hoverFrames(org.example.kardgame.gameplay.model.enums.races.CreatureRace r) {
        // Reuses the cached icon lookup, so repeated calls cost no asset access.
        Image[] ic = icon(r);
        if (ic == null || ic[1] == null || ic[1].isError()) return 0;
        // Counts whole 64 px cells, truncating partial ones: a 256x128 sheet gives 4 columns times
        // 2 rows, 8 frames, while a 200 px wide sheet counts only 3 columns.
        return (int) (ic[1].getWidth() / ICON_CELL) * (int) (ic[1].getHeight() / ICON_CELL);
    }

    // ---- palettes + heraldry ------------------------------------------

    /** {base, deep, mark} per race */
    private static String[] palette(CreatureRace r) {
        // With no race the banner gets a neutral gold palette, which emblem pairs with a
        // five-point star.
        if (r == null) return new String[]{"#d9a845", "#6b4114", "#fff1c0"};
        // As a switch expression over the enum with no default, this must list every race, so
        // adding a constant to CreatureRace forces a palette here before the code compiles.
        return switch (r) {
            case HUMAN    -> new String[]{"#3a64a8", "#0e1a36", "#f0e0b0"};
            case NORSE    -> new String[]{"#5f7f78", "#14201e", "#e8dcc0"};
            case DWARF    -> new String[]{"#9a6a3a", "#2e1a0a", "#ffd890"};
            case GOLEM    -> new String[]{"#8a7a64", "#2a2218", "#7ae0ff"};
            case ORC      -> new String[]{"#5a7a20", "#1a2406", "#ffdc80"};
            case GOBLIN   -> new String[]{"#4a4640", "#151310", "#e8c860"};
            case IMP      -> new String[]{"#d86a20", "#4a1606", "#ffe080"};
            case DRAGON   -> new String[]{"#c84a1a", "#3a0e04", "#ffd060"};
            case ENOCHIAN -> new String[]{"#d8d0b0", "#5a4a2a", "#3a2a10"};
            case EGYPTIAN -> new String[]{"#2a7fb8", "#0c2f52", "#f3cd52"};
            case ANGEL    -> new String[]{"#f2f6ff", "#8aa6d8", "#fff6c8"};
            case DAATH    -> new String[]{"#5a5a6e", "#16161f", "#c8c8ff"};
            case GEBURAH  -> new String[]{"#b82020", "#40060a", "#ffd0c0"};
            case TEPHIRATH-> new String[]{"#e8b830", "#6a4408", "#fffbe0"};
            case ELF      -> new String[]{"#4ab870", "#103a20", "#f0ffe0"};
            case ABYSS    -> new String[]{"#1a3a5a", "#02080f", "#60e0ff"};
            case DEMON    -> new String[]{"#8a1030", "#20020a", "#ff6a50"};
            case VOID     -> new String[]{"#3a1a5a", "#08020f", "#c890ff"};
            case UNDEAD   -> new String[]{"#6a7a5a", "#1a2014", "#e8f0d0"};
        };
    }

    // ---- drawing --------------------------------------------------------

    static Canvas draw(CreatureRace race, double w, double h, boolean active) {
        // A frame of -1 always selects the idle icon, never the hover sheet.
        return draw(race, w, h, active, -1);
    }

    static Canvas draw(CreatureRace race, double w, double h, boolean active, int frame) {
        Canvas c = new Canvas(w, h);
        GraphicsContext g = c.getGraphicsContext2D();
        String[] p = palette(race);
        Color base = Color.web(p[0]), deep = Color.web(p[1]), mark = Color.web(p[2]);
        if (!active) {                              // inactive banners are dimmed
            // deriveColor keeps hue, scales saturation by 0.8 and brightness by 0.75; mark is left
            // bright so the emblem stays legible.
            base = base.deriveColor(0, 0.8, 0.75, 1.0);
            deep = deep.deriveColor(0, 0.8, 0.75, 1.0);
        }

        double rod = 5;                 // the hanging rod
        // Inactive banners start 12% of the width in and are drawn narrower: w = 200 gives inset
        // 24 and flag width 176.
        double inset = active ? 0 : w * 0.12;   // dimmed rows are indented
        double bw = w - inset;
        double x0 = inset;
        // Forked sash outline: top edge hangs from the rod, a deep v-notch on the left
        double tail = h * 0.20;
        // The vertices run top-right, top-left, notch tip, bottom-left, bottom-right. With h =
        // 100, tail is 20 and the notch tip sits at x0 + 24, y = 50, cutting a V into the left
        // edge.
        double[] xs = { x0 + bw, x0 + 6, x0 + tail * 0.9 + 6, x0 + 6, x0 + bw };
        double[] ys = { rod, rod, h / 2, h - 3, h - 3 };

        g.setFill(Color.web("#000000", 0.35));
        // The shadow is the same outline offset 2 right and 3 down, painted first so the fills
        // cover all of it except that offset strip; shift copies the arrays, so xs and ys stay
        // intact.
        g.fillPolygon(shift(xs, 2), shift(ys, 3), 5);

        // Base fill: the race's painted cloth when it has one (darkened toward
        // the deep colour at the bottom), else a flat two-stop wash
        Image cloth = cloth(race);
        if (cloth != null) {
            // The cloth tile is a square 3.6 times the banner height, centred on the flag's middle
            // in canvas coordinates. For h = 80 the tile is 288 px, so a typical banner shows one
            // unrepeated patch of the texture.
            double t = h * 3.6;
            g.setFill(new javafx.scene.paint.ImagePattern(cloth,
                    x0 + bw / 2 - t / 2, h / 2 - t / 2, t, t, false));
            g.fillPolygon(xs, ys, 5);
            // The second pass fades from clear at the top to the deep colour at 55% opacity at the
            // bottom, tying the texture to the race palette.
            g.setFill(new javafx.scene.paint.LinearGradient(0, 0, 0, 1, true, javafx.scene.paint.CycleMethod.NO_CYCLE,
                    new javafx.scene.paint.Stop(0, Color.TRANSPARENT),
                    new javafx.scene.paint.Stop(1, deep.deriveColor(0, 1, 1, 0.55))));
            g.fillPolygon(xs, ys, 5);
            if (!active) {                          // dark wash over inactive cloth
                g.setFill(Color.web("#000000", 0.3));
                g.fillPolygon(xs, ys, 5);
            }
        } else {
            // Without cloth the flag is a vertical wash from base at the top to deep at the
            // bottom.
            g.setFill(new javafx.scene.paint.LinearGradient(0, 0, 0, 1, true,
                    javafx.scene.paint.CycleMethod.NO_CYCLE,
                    new javafx.scene.paint.Stop(0, base), new javafx.scene.paint.Stop(1, deep)));
            g.fillPolygon(xs, ys, 5);
        }
        // Soft side highlight -- one faint vertical sheen off the forked outline
        g.setFill(new javafx.scene.paint.LinearGradient(0, 0, 1, 0, true,
                javafx.scene.paint.CycleMethod.NO_CYCLE,
                new javafx.scene.paint.Stop(0,   Color.TRANSPARENT),
                new javafx.scene.paint.Stop(0.55, Color.web("#ffffff", 0.18)),
                new javafx.scene.paint.Stop(1,   Color.TRANSPARENT)));
        g.fillPolygon(xs, ys, 5);
        // Gold rim on the flag
        javafx.scene.paint.Paint gold = gold(x0, w);
        g.setStroke(gold);
        g.setLineWidth(2.4);
        // Miter joins keep the notch tip and corners sharp under the 2.4 px stroke.
        g.setLineJoin(javafx.scene.shape.StrokeLineJoin.MITER);
        g.strokePolygon(xs, ys, 5);
        // A thin pale line over the gold stroke adds a highlight, fainter on inactive banners.
        g.setStroke(Color.web("#fff3c8", active ? 0.35 : 0.2));
        g.setLineWidth(0.8);
        g.strokePolygon(xs, ys, 5);
        if (!active) {
            // Inactive banners get a darkened rim
            g.setStroke(Color.web("#000000", 0.30));
            g.setLineWidth(2.4);
            g.strokePolygon(xs, ys, 5);
        }

        // Top rod -- a gold bar along the top edge
        g.setFill(gold);
        // The rod is rod + 1 = 6 px tall from y = 0, so it covers the outline's top edge at y = 5
        // and hides the rim there.
        g.fillRoundRect(x0 + 2, 0, bw - 2, rod + 1, 4, 4);
        // The same rectangle is glossed again, light at the top and shadowed at the bottom, to
        // make the gold bar look rounded.
        g.setFill(new javafx.scene.paint.LinearGradient(0, 0, 0, 1, true, javafx.scene.paint.CycleMethod.NO_CYCLE,
                new javafx.scene.paint.Stop(0, Color.web("#fff6d0", 0.55)),
                new javafx.scene.paint.Stop(0.45, Color.TRANSPARENT),
                new javafx.scene.paint.Stop(1, Color.web("#000000", 0.35))));
        g.fillRoundRect(x0 + 2, 0, bw - 2, rod + 1, 4, 4);

        // Central heraldry emblem, centred in the part of the flag right of the notch
        double cx = x0 + tail + (bw - tail) / 2 + 2, cy = h / 2 + 1;
        double s = Math.min(bw - tail, h) * 0.34;
        // The dark vignette of radius 1.5s is drawn only over cloth, whose busy texture would
        // otherwise compete with the icon.
        if (cloth != null) {                   // vignette behind the emblem, for contrast
            g.setFill(new javafx.scene.paint.RadialGradient(0, 0, cx, cy, s * 1.5, false,
                    javafx.scene.paint.CycleMethod.NO_CYCLE,
                    new javafx.scene.paint.Stop(0, deep.deriveColor(0, 1, 0.8, 0.85)),
                    new javafx.scene.paint.Stop(1, Color.TRANSPARENT)));
            g.fillOval(cx - s * 1.5, cy - s * 1.5, s * 3.0, s * 3.0);
        }
        // Soft palette-tinted sheen behind the mark to lift it off the cloth
        g.setFill(new javafx.scene.paint.RadialGradient(0, 0, cx, cy, s * 1.6, false,
                javafx.scene.paint.CycleMethod.NO_CYCLE,
                new javafx.scene.paint.Stop(0, mark.deriveColor(0, 1, 1, active ? 0.35 : 0.15)),
                new javafx.scene.paint.Stop(1, Color.TRANSPARENT)));
        // The glow uses the mark colour at 35% opacity when active and 15% when inactive, fading
        // out at radius 1.6s.
        g.fillOval(cx - s * 1.6, cy - s * 1.6, s * 3.2, s * 3.2);
        Image[] ic = icon(race);
        if (ic != null) {
            // The icon is capped to the height below the rod: with h = 100 and s = 34, size =
            // min(93, 88.4) = 88.4.
            double size = Math.min(h - rod - 2, s * 2.6);
            double ix = cx - size / 2, iy = cy - size / 2;
            // Inactive icons are drawn at 80% opacity; the alpha is reset to full right after.
            g.setGlobalAlpha(active ? 1.0 : 0.8);
            int frames = hoverFrames(race);
            if (frame >= 0 && frames > 0) {
                int cols = (int) (ic[1].getWidth() / ICON_CELL);
                // Frames are read row by row and wrap with the modulo. With 8 frames in 4 columns,
                // frame 10 becomes 2, read from source x 128, y 0.
                int f = frame % frames;
                int sx = (f % cols) * ICON_CELL, sy = (f / cols) * ICON_CELL;
                g.drawImage(ic[1], sx, sy, ICON_CELL, ICON_CELL, ix, iy, size, size);
            } else {
                g.drawImage(ic[0], ix, iy, size, size);
            }
            g.setGlobalAlpha(1.0);
        } else {
            g.setStroke(mark);
            g.setFill(mark);
            // The stroke scales with the emblem but never drops below 1.4 px: s = 34 gives 5.44.
            g.setLineWidth(Math.max(1.4, s * 0.16));
            g.setLineCap(javafx.scene.shape.StrokeLineCap.ROUND);
            g.setLineJoin(javafx.scene.shape.StrokeLineJoin.ROUND);
            emblem(g, race, cx, cy, s);
        }
        return c;
    }

    /**
     * Returns a shifted copy, leaving the input untouched.
     */
    private static double[] shift(double[] a, double d) {
        double[] o = a.clone();
        for (int i = 0; i < o.length; i++) o[i] += d;
        return o;
    }

    /** Hand-drawn lore heraldry for each race, centred on (x,y). */
    private static void emblem(GraphicsContext g, CreatureRace r, double x, double y, double s) {
        // A null race falls back to a five-point star, matching its gold palette.
        if (r == null) { star(g, x, y, s, 5); return; }
        // As a statement, this switch need not list every race; a race with no case draws no
        // emblem and keeps only the glow.
        switch (r) {
            case HUMAN -> { // crosshilt sword
                g.strokeLine(x, y - s, x, y + s * 0.6);
                g.strokeLine(x - s * 0.5, y + s * 0.3, x + s * 0.5, y + s * 0.3);
                g.fillOval(x - s * 0.15, y + s * 0.6, s * 0.3, s * 0.3);
            }
            case NORSE -> { // three overlapping triangles
                for (int i = 0; i < 3; i++) {
                    // The three triangle centres lie 0.28s from the centre at 90, 210 and 330
                    // degrees. y is subtracted because canvas y grows downward, so the first
                    // centre sits above.
                    double ang = Math.PI / 2 + i * 2 * Math.PI / 3;
                    double ox = x + Math.cos(ang) * s * 0.28, oy = y - Math.sin(ang) * s * 0.28;
                    double[] tx = new double[3], ty = new double[3];
                    for (int k = 0; k < 3; k++) {
                        // Each triangle has its apex straight up and vertices 120 degrees apart on
                        // a radius of 0.62s.
                        double a = -Math.PI / 2 + k * 2 * Math.PI / 3;
                        tx[k] = ox + Math.cos(a) * s * 0.62;
                        ty[k] = oy + Math.sin(a) * s * 0.62;
                    }
                    g.strokePolygon(tx, ty, 3);
                }
            }
            case DWARF -> { // crosshilt sword
                g.strokeLine(x, y - s, x, y + s * 0.6);
                g.strokeLine(x - s * 0.5, y + s * 0.3, x + s * 0.5, y + s * 0.3);
                g.fillOval(x - s * 0.15, y + s * 0.6, s * 0.3, s * 0.3);
            }
            case GOLEM -> { // inscribed rune pentagon
                double[] px = {x, x + s * 0.8, x + s * 0.5, x - s * 0.5, x - s * 0.8};
                double[] py = {y - s, y - s * 0.2, y + s * 0.9, y + s * 0.9, y - s * 0.2};
                g.strokePolygon(px, py, 5);
                g.strokeLine(x, y - s, x, y + s * 0.9);
            }
            case ORC -> { // crosshilt sword
                g.strokeLine(x, y - s, x, y + s * 0.6);
                g.strokeLine(x - s * 0.5, y + s * 0.3, x + s * 0.5, y + s * 0.3);
                g.fillOval(x - s * 0.15, y + s * 0.6, s * 0.3, s * 0.3);
            }
            case IMP -> { // twin curled horns
                // side takes -1 and then 1, mirroring one horn shape to the left and right of the
                // centre.
                for (int side = -1; side <= 1; side += 2) {
                    g.beginPath();
                    g.moveTo(x + side * s * 0.3, y + s * 0.2);
                    g.bezierCurveTo(x + side * s * 1.0, y,
                            x + side * s * 1.0, y - s * 0.7,
                            x + side * s * 0.5, y - s);
                    // The second curve runs back inside the first, so fill closes a crescent
                    // rather than a solid lobe.
                    g.bezierCurveTo(x + side * s * 0.7, y - s * 0.4,
                            x + side * s * 0.5, y - s * 0.1,
                            x + side * s * 0.05, y + s * 0.05);
                    g.fill();
                }
                // The oval under the horns forms the head between them.
                g.fillOval(x - s * 0.4, y, s * 0.8, s * 0.7);
            }
            case DRAGON -> { // flame
                g.beginPath();
                g.moveTo(x, y + s);
                g.bezierCurveTo(x - s, y + s * 0.6, x - s * 0.4, y - s * 0.2, x, y - s);
                // The right curve bulges less than the left, giving a flame that leans and tips at
                // the top.
                g.bezierCurveTo(x + s * 0.2, y - s * 0.3, x + s, y + s * 0.2, x, y + s);
                g.fill();
            }
            case ANGEL, ENOCHIAN -> { // feathered wing + halo (Enochian: inner circle)
                for (int side = -1; side <= 1; side += 2) {
                    g.beginPath();
                    g.moveTo(x + side * s * 0.15, y + s * 0.2);
                    g.bezierCurveTo(x + side * s * 1.1, y - s * 0.1,
                            x + side * s * 1.1, y - s * 0.9,
                            x + side * s * 0.9, y - s);
                    g.bezierCurveTo(x + side * s * 0.7, y - s * 0.4,
                            x + side * s * 0.4, y + s * 0.6,
                            x + side * s * 0.15, y + s * 0.2);
                    g.fill();
                }
                // The flat halo sits above the wings, 0.7s wide and 0.25s tall at y - s.
                g.strokeOval(x - s * 0.35, y - s * 1.0, s * 0.7, s * 0.25);
                if (r == CreatureRace.ENOCHIAN) g.strokeOval(x - s * 0.18, y - s * 0.1, s * 0.36, s * 0.36);
            }
            case EGYPTIAN -> { // ankh
                g.strokeOval(x - s * 0.35, y - s, s * 0.7, s * 0.8);
                g.strokeLine(x, y - s * 0.2, x, y + s);
                g.strokeLine(x - s * 0.6, y, x + s * 0.6, y);
            }
            case ELF -> { // leaf
                g.beginPath();
                g.moveTo(x, y + s);
                // Two quadratic curves with control points s to either side meet at the top and
                // bottom points, forming a pointed leaf.
                g.quadraticCurveTo(x - s, y, x, y - s);
                g.quadraticCurveTo(x + s, y, x, y + s);
                g.fill();
            }
            case DAATH, VOID -> { // eye (+ outer ring for Daath)
                g.beginPath();
                g.moveTo(x - s, y);
                // The two curves share end points at x ± s and bow up and down, drawing an almond
                // eye outline around a filled pupil.
                g.quadraticCurveTo(x, y - s * 1.0, x + s, y);
                g.quadraticCurveTo(x, y + s * 1.0, x - s, y);
                g.stroke();
                g.fillOval(x - s * 0.3, y - s * 0.3, s * 0.6, s * 0.6);
                // The outer ring has radius 0.95s, just inside the emblem's reach.
                if (r == CreatureRace.DAATH) g.strokeOval(x - s * 0.95, y - s * 0.95, s * 1.9, s * 1.9);
            }
            case GEBURAH -> { // crosshilt sword
                g.strokeLine(x, y - s, x, y + s * 0.6);
                g.strokeLine(x - s * 0.5, y + s * 0.3, x + s * 0.5, y + s * 0.3);
                g.fillOval(x - s * 0.15, y + s * 0.6, s * 0.3, s * 0.3);
            }
            // Eight points give 16 alternating vertices 22.5 degrees apart.
            case TEPHIRATH -> star(g, x, y, s, 8);
            case UNDEAD -> { // skull
                g.fillOval(x - s * 0.6, y - s * 0.8, s * 1.2, s * 1.1);
                g.fillRect(x - s * 0.35, y + s * 0.1, s * 0.7, s * 0.5);
                // The eye sockets are painted in translucent black over the skull instead of the
                // mark colour.
                javafx.scene.paint.Color hole = Color.web("#000000", 0.75);
                g.setFill(hole);
                g.fillOval(x - s * 0.42, y - s * 0.40, s * 0.32, s * 0.32);
                g.fillOval(x + s * 0.10, y - s * 0.40, s * 0.32, s * 0.32);
            }
            case ABYSS -> { // swirling vortex
                g.beginPath();
                // Samples 41 points over two full turns (4π) while the radius shrinks from s to
                // 0.1s. The vertical axis is squashed to 80%, so the spiral reads as a flattened
                // vortex.
                for (int i = 0; i <= 40; i++) {
                    double t = i / 40.0;
                    double a = t * Math.PI * 4;
                    double rr = s * (1 - t * 0.9);
                    double px = x + Math.cos(a) * rr, py = y + Math.sin(a) * rr * 0.8;
                    if (i == 0) g.moveTo(px, py); else g.lineTo(px, py);
                }
                g.stroke();
            }
            case DEMON -> { // twin curled horns
                for (int side = -1; side <= 1; side += 2) {
                    g.beginPath();
                    g.moveTo(x + side * s * 0.3, y + s * 0.2);
                    g.bezierCurveTo(x + side * s * 1.0, y,
                            x + side * s * 1.0, y - s * 0.7,
                            x + side * s * 0.5, y - s);
                    g.bezierCurveTo(x + side * s * 0.7, y - s * 0.4,
                            x + side * s * 0.5, y - s * 0.1,
                            x + side * s * 0.05, y + s * 0.05);
                    g.fill();
                }
                g.fillOval(x - s * 0.4, y, s * 0.8, s * 0.7);
            }
        }
    }

    /**
     * Builds a star polygon with 2 * points vertices, alternating the outer radius s and an inner
     * radius of 0.45s. It starts straight up at -π/2 and steps π/points each time, so five points
     * give ten vertices 36 degrees apart.
     */
    private static void star(GraphicsContext g, double x, double y, double s, int points) {
        double[] px = new double[points * 2], py = new double[points * 2];
        for (int i = 0; i < points * 2; i++) {
            double ang = -Math.PI / 2 + i * Math.PI / points;
            double rr = i % 2 == 0 ? s : s * 0.45;
            px[i] = x + Math.cos(ang) * rr;
            py[i] = y + Math.sin(ang) * rr;
        }
        g.fillPolygon(px, py, points * 2);
    }
}

package org.example.kardgame.gameplay.view;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import javafx.scene.canvas.GraphicsContext;
import javafx.scene.effect.ColorAdjust;
import javafx.scene.effect.Effect;
import javafx.scene.effect.Light;
import javafx.scene.effect.Lighting;
import javafx.scene.image.Image;
import javafx.scene.paint.Color;
import javafx.scene.shape.StrokeLineCap;
import javafx.scene.shape.StrokeLineJoin;
import javafx.scene.text.Font;
import javafx.scene.text.FontWeight;
import javafx.scene.text.TextAlignment;
import org.example.kardgame.gameplay.model.board.Board;
import org.example.kardgame.gameplay.model.board.Tile;
import org.example.kardgame.gameplay.model.card.ArchangelCard;
import org.example.kardgame.gameplay.model.card.CreatureCard;
import org.example.kardgame.gameplay.model.card.DaathCard;
import org.example.kardgame.gameplay.model.card.EgyptianGodCard;
import org.example.kardgame.gameplay.model.card.FiendCard;
import org.example.kardgame.gameplay.model.combat.CombatEngine;
import org.example.kardgame.gameplay.model.enums.BoardSide;
import org.example.kardgame.gameplay.model.enums.races.CreatureRace;
import org.example.kardgame.gameplay.model.modifier.Status;
import org.example.kardgame.gameplay.view.indicator.SpellCastVfx;
import org.example.kardgame.gameplay.view.sprite.SpriteRegistry;
import org.example.kardgame.ui.GameFont;

/**
 * Renders the game board on a JavaFX Canvas.
 */
public class GameBoardView {

    private final Board board;
    private final SpriteRegistry sprites;
    private double tileSize;
    private boolean mirrored;
    private final Map<CreatureCard, Slide> activeSlides = new HashMap<>();
    private final List<SpellCastVfx> spellVfx = new ArrayList<>();
    /**
     * Keyed by reference, so two cards that compare equal still keep separate displayed values.
     */
    private final Map<CreatureCard, Integer> shownHealth = new IdentityHashMap<>();

    private static final Color STAT_SEPARATOR;
    private static final Color STAT_OUTLINE;

    /**
     * Repeating hand-sketched lightning between two random points on the creature's face. Each
     * bolt strikes, writhes and fades on its own jittered clock.
     */
    private void drawCurrentArcs(GraphicsContext g, CreatureCard c,
                                 double bx, double by, double bw, double bh) {
        // Animation is driven by the clock and the card's identity hash alone, so no per-creature
        // animation state is stored.
        double now = System.nanoTime() / 1e9;
        long base = System.identityHashCode(c);
        // Line weights scale with the tile, so 1.0 at tileSize 100.
        double thick = tileSize / 100.0;
        g.save();
        g.setLineCap(StrokeLineCap.ROUND);
        g.setLineJoin(StrokeLineJoin.ROUND);
        // Four independent strike-slots, each on its own jittered period.
        for (int slot = 0; slot < 4; slot++) {
            // The periods are 0.30, 0.39, 0.48 and 0.57 s, and the 0.37 phase offsets keep the
            // slots from striking together.
            double period = 0.30 + 0.09 * slot;
            double raw = now / period + slot * 0.37;
            double idx = Math.floor(raw);           // which bolt of this slot
            double life = frac(raw);                // 0..1 within the bolt's lifetime
            if (life > 0.55) continue;              // ~45% of the time a slot is dark
            // Ramps up linearly over life 0..0.08, then falls to 0 at 0.55 (0.08 + 0.47). For
            // example, life 0.04 gives 0.5 and life 0.315 gives 0.5.
            double fade = life < 0.08 ? life / 0.08 : 1.0 - (life - 0.08) / 0.47;
            // The seed changes only when idx rolls over. Each bolt keeps fixed endpoints for its
            // whole lifetime and jumps to new ones on the next strike.
            long s = base * 31L + slot * 977 + (long) idx * 7919;
            // A sin-and-frac hash: deterministic in s, so the same bolt gets the same endpoints
            // every frame with no stored state.
            double r1 = frac(Math.sin(s * 0.0137) * 43758.5453);
            double r2 = frac(Math.sin(s * 0.0071) * 24634.634);
            double r3 = frac(Math.sin(s * 0.0193) * 12345.678);
            double r4 = frac(Math.sin(s * 0.0029) * 98765.432);
            // Two random endpoints on the creature's face.
            double ax = bx + bw * (0.22 + 0.56 * r1);
            double ay = by + bh * (0.30 + 0.50 * r2);
            double ex = bx + bw * (0.22 + 0.56 * r3);
            double ey = by + bh * (0.30 + 0.50 * r4);
            // Jittered polyline between them — a fresh writhe every bolt.
            int segs = 7;
            double[] px = new double[segs + 1], py = new double[segs + 1];
            for (int k = 0; k <= segs; k++) {
                double t = (double) k / segs;
                double j = (k == 0 || k == segs) ? 0 :
                        (frac(Math.sin(s * 0.031 + k * 17.3) * 4375.85) - 0.5) * 16 * thick;
                // Perpendicular nudge so the endpoints stay pinned.
                double ddx = ex - ax, ddy = ey - ay;
                // The floor of 1 avoids dividing by zero when both endpoints land on the same
                // point.
                double len = Math.max(1, Math.hypot(ddx, ddy));
                px[k] = ax + ddx * t + (-ddy / len) * j;
                py[k] = ay + ddy * t + (ddx / len) * j;
            }
            // Coloured glow, then a white-hot core.
            g.setStroke(Color.rgb(120, 200, 255, 0.30 * fade));
            g.setLineWidth(7.0 * thick);
            g.strokePolyline(px, py, segs + 1);
            g.setStroke(Color.rgb(150, 130, 255, 0.60 * fade));
            g.setLineWidth(3.2 * thick);
            g.strokePolyline(px, py, segs + 1);
            g.setStroke(Color.rgb(235, 250, 255, 0.95 * fade));
            // The core never thins below 1.2 px, so it stays visible on small tiles.
            g.setLineWidth(Math.max(1.2, 1.5 * thick));
            g.strokePolyline(px, py, segs + 1);
            // One short sprig off the middle.
            int k = segs / 2;
            double bx2 = px[k] + (r2 - 0.5) * 24 * thick;
            double by2 = py[k] + (r1 - 0.2) * 20 * thick;
            // Drawn with the last stroke set above, the white core, so the sprig matches the core
            // line.
            g.strokeLine(px[k], py[k], bx2, by2);
            // Arc points crackle - a spark at both ends and at the sprig tip.
            g.setFill(Color.rgb(200, 240, 255, 0.85 * fade));
            for (int pt = 0; pt < 3; pt++) {
                double ppx = (pt == 0 ? ax : pt == 1 ? ex : bx2) +
                        (frac(r3 * 91 + pt) - 0.5) * 6 * thick * (1 + life * 4);
                double ppy = (pt == 0 ? ay : pt == 1 ? ey : by2) - life * 10 * thick;
                double sw = 1.5 * thick;
                g.fillOval(ppx - sw, ppy - sw, sw * 2, sw * 2);
            }
        }
        g.restore();
    }

    /**
     * Applies a status tint over a creature sprite: saturation and brightness are adjusted
     * first, then the status colour is applied as a coloured light from a lamp straight
     * overhead, so DIFFUSE tints the body while the specular term stays off.
     */
    private static Effect statusTint(Effect input, Color light, double saturation,
                                     double brightness, double strength) {
        ColorAdjust drain = new ColorAdjust();
        drain.setSaturation(saturation);
        drain.setBrightness(brightness);
        drain.setInput(input);
        // overhead light straight from above — DIFFUSE adds the status colour where the sprite
        // is lit; no specular highlights
        Lighting lighting = new Lighting(new Light.Distant(0, 90, light));
        // A zero surface scale gives a flat normal facing the overhead light, so the diffuse term
        // tints every pixel evenly by strength times the light colour.
        lighting.setSurfaceScale(0);
        lighting.setDiffuseConstant(strength);
        lighting.setSpecularConstant(0);
        lighting.setContentInput(drain);
        return lighting;
    }

    /**
     * Poison bubbles rising from the jaws. Nine bubbles of varying phase climb from the muzzle
     * region, bulging and fading.
     */
    private void drawPoisonBubbles(GraphicsContext g, CreatureCard c,
                                   double bx, double by, double bw, double bh) {
        double now = System.nanoTime() / 1e9;
        long seed = System.identityHashCode(c);
        double unit = tileSize / 100.0;
        g.save();
        // Nine bubbles on independent jittered clocks - never a visible reset in the haze.
        for (int b = 0; b < 9; b++) {
            double r1 = frac(Math.sin(seed * 0.013 + b * 12.9898) * 43758.5453);
            double r2 = frac(Math.sin(seed * 0.007 + b * 78.233) * 12345.678);
            double period = 1.6 + 1.4 * r2;                    // 1.6-3 s, different per bubble
            double life = frac(now / period + r1);             // 0 birth -> 1 burst
            // Emerge from the lower half of the face (the jaws), drift up as they age.
            double x = bx + bw * (0.30 + 0.40 * r1) + Math.sin((now + b) * 3.1) * 2.2 * unit;
            // Rises from 78% to 23% of the box height over one life.
            double y = by + bh * (0.78 - 0.55 * life);
            // Swells from 55% to full size over the first third of the life.
            double r = unit * (2.2 + 3.2 * r2) * (0.55 + 0.45 * Math.min(1, life * 3));
            // Fades in over the first fifth of the life, then out as 1 − life⁴. This gives 0.94 at
            // mid-life and 0 at burst.
            double a = Math.min(1, life * 5) * (1 - Math.pow(life, 4));
            g.setFill(rgba(90, 190, 40, a * 0.6));
            g.fillOval(x - r, y - r, r * 2, r * 2);
            g.setStroke(rgba(170, 255, 110, a));
            g.setLineWidth(Math.max(1.0, unit * 0.8));
            g.strokeOval(x - r, y - r, r * 2, r * 2);
            g.setFill(rgba(235, 255, 210, a * 0.9));            // wet glint
            g.fillOval(x - r * 0.45, y - r * 0.55, r * 0.45, r * 0.45);
        }
        g.restore();
    }

    /**
     * Always in [0, 1), also for negatives: frac(-0.25) is 0.75. The hashes rely on this because
     * sin can be negative.
     */
    private static double frac(double v) {
        return v - Math.floor(v);
    }

    /**
     * Plays the shared curse-claim FX over a fallen candidate tile. Returns its
     * duration in ms (0 if nothing played) so the caller can hold the game until
     * the animation finishes.
     */
    public double showCurseClaim(Tile anchor) {
        if (anchor == null || sprites == null) return 0;
        List<Image> frames = sprites.getSharedFxFrames("curse_claim");
        if (frames.isEmpty()) return 0;
        double size = tileSize * 1.6;
        double feetY = boardStartY() + anchor.getRow() * tileSize + tileSize * 0.96;
        // The frame centre sits 0.375·size above the feet, so its bottom edge ends 0.125·size
        // below them. At tileSize 100 that is 60 px above and 20 px below.
        spellVfx.add(new SpellCastVfx(tileCenterX(anchor), feetY - size * 0.375, size,
                frames, 50.0, false));
        render();
        // Uses the same 50 ms per frame passed to the VFX. For example, 12 frames hold the game
        // for 600 ms.
        return frames.size() * 50.0;
    }

    /** The first frame of the shared curse wisp, null if there is none. */
    private Image curseWisp() {
        if (sprites == null) return null;
        List<Image> frames = sprites.getSharedFxFrames("curse_wisp");
        return frames.isEmpty() ? null : frames.get(0);
    }

    /**
     * Wisps drifting up around the cursed creature. A few staggered copies rise and fade on
     * jittered offsets, so it never looks placed.
     */
    private void drawCurseWisps(GraphicsContext g, CreatureCard c,
                                double bx, double by, double bw, double bh) {
        Image wisp = curseWisp();
        if (wisp == null) return;
        double now = System.nanoTime() / 1e9;
        long seed = System.identityHashCode(c);
        double size = tileSize * 0.22;
        g.save();
        for (int k = 0; k < 3; k++) {
            double r = frac(Math.sin(seed * 0.017 + k * 31.7) * 43758.5453);
            double period = 2.6 + 0.8 * r;                     // ~2.6-3.4 s each
            // The k/3 term spreads the three wisps a third of a cycle apart.
            double life = frac(now / period + k / 3.0 + r * 0.2);
            double drift = Math.sin(now * 1.7 + k * 2.1 + r * 6) * size * 0.35;
            double x = bx + bw * (0.32 + 0.36 * r) + drift;
            double y = by + bh * (0.62 - 0.55 * life);         // rising
            // Peaks at life 0.25, at 0.75, then falls linearly to 0.
            double fade = Math.min(1, life * 4) * (1 - life);  // fade in early, out late
            double px = size * (0.75 + 0.35 * life);
            g.setGlobalAlpha(0.85 * fade);
            g.drawImage(wisp, x - px / 2, y - px / 2, px, px);
        }
        g.restore();
    }

    /** Anchors for the lodged frames, as fractions: the plant point within the frame and the
     *  chest seam within the sprite box. */
    private static final double[] LODGED_ENTRY;
    private static final double[] LODGED_CHEST;

    /**
     * A looping Verus companion drawn on its host.
     * <ul>
     *   <li>{@code lodged} - planted at the chest seam, mirrored when requested.</li>
     *   <li>anything else - drawn at the feet, with a mirrored, half-transparent copy a half
     *       cycle out of phase.</li>
     * </ul>
     * Everything is relative to the sprite's bounds, so it lands on the creature at any scale.
     */
    private void drawVerusLoop(GraphicsContext g, CreatureCard c, String folder,
                               double bx, double by, double bw, double bh, boolean left) {
        List<Image> frames = sprites == null ? List.of()
                : sprites.getCardFxFrames(CreatureRace.UNDEAD, "Verus", folder);
        if (frames.isEmpty()) return;
        // The modulo keeps the per-creature frame offset under 997, so different hosts loop out of
        // step.
        long seed = System.identityHashCode(c) % 997;
        // The loop runs at 85 ms per frame.
        int cur = (int) ((System.nanoTime() / 1e6 / 85.0 + seed) % frames.size());
        Image img = frames.get(cur);
        g.save();
        if ("lodged".equals(folder)) {
            double size = bh * 0.62;
            // Anchored on the sprite box, so it lands on the seam whatever the scale.
            double anchorX = bx + bw * LODGED_CHEST[0];
            double anchorY = by + bh * LODGED_CHEST[1];
            // The plant point of the frame is moved to the origin, so scale(-1, 1) mirrors around
            // the seam and the plant point stays on it.
            g.translate(anchorX, anchorY);
            if (left) g.scale(-1, 1);
            g.drawImage(img, -size * LODGED_ENTRY[0], -size * LODGED_ENTRY[1], size, size);
        } else {
            // Sized off the sprite box and standing on its bottom edge.
            double size = Math.max(bw, bh) * 1.10;
            g.drawImage(img, bx + bw / 2 - size / 2, by + bh - size, size, size);
            // a mirrored, faded copy half a cycle out of phase
            Image ghost = frames.get((cur + frames.size() / 2) % frames.size());
            g.setGlobalAlpha(0.75);
            // Starts at the right edge with a negative width, so the mirrored copy covers the same
            // span as the main frame.
            g.drawImage(ghost, bx + bw / 2 + size / 2, by + bh - size, -size, size);
        }
        g.restore();
    }

    /**
     * Hand-drawn frost sparkles twinkling across the creature — a four-point star with a
     * diagonal glint, a white core and a faint halo. The glow is STEPPED through precomputed
     * colour ramps, so no Color is created per frame.
     */
    private void drawFrostSparkles(GraphicsContext g, CreatureCard c,
                                   double bx, double by, double bw, double bh) {
        double now = System.nanoTime() / 1e9;
        long seed = System.identityHashCode(c);
        double unit = tileSize / 100.0;
        g.save();
        g.setLineCap(StrokeLineCap.ROUND);
        for (int i = 0; i < 7; i++) {
            double period = 1.1 + 0.9 * frac(Math.sin(seed * 0.011 + i * 4.123) * 9871.31);
            double raw = now / period + i * 0.29;
            double idx = Math.floor(raw);
            double life = frac(raw);                     // 0 -> 1 over the sparkle's lifetime
            // r1 and r2 include idx, so each new sparkle appears at a new spot.
            double r1 = frac(Math.sin(seed * 0.013 + i * 12.9898 + idx * 7.77) * 43758.5453);
            double r2 = frac(Math.sin(seed * 0.007 + i * 78.233 + idx * 3.31) * 12345.678);
            // Twinkle in and out rather than popping: a squared half-sine fade over the lifetime.
            double fade = Math.pow(Math.sin(Math.PI * life), 2);
            // Sparkles this faint are skipped rather than drawn invisibly.
            if (fade < 0.02) continue;
            double x = bx + bw * (0.28 + 0.44 * r1);
            double y = by + bh * (0.22 + 0.62 * r2);
            double size = unit * (3.2 + 3.0 * r2) * (0.6 + 0.4 * fade);
            // Step into the precomputed ramps.
            int lvl = (int) Math.round(Math.min(1.0, fade) * 31);
            double halo = size * 1.1;
            g.setFill(FROST_HALO[lvl]);
            g.fillOval(x - halo, y - halo, halo * 2, halo * 2);
            // The star: a horizontal arm, a longer vertical one, and a small diagonal "×".
            g.setStroke(FROST_STAR[lvl]);
            g.setLineWidth(Math.max(1.0, unit * 0.9));
            g.strokeLine(x - size, y, x + size, y);
            g.strokeLine(x, y - size * 1.25, x, y + size * 1.25);
            double diag = size * 0.42;
            g.setStroke(FROST_GLINT[lvl]);
            g.setLineWidth(Math.max(0.8, unit * 0.6));
            g.strokeLine(x - diag, y - diag, x + diag, y + diag);
            g.strokeLine(x - diag, y + diag, x + diag, y - diag);
            g.setFill(FROST_CORE[lvl]);
            double pin = Math.max(1.2, unit * 1.1);
            g.fillOval(x - pin, y - pin, pin * 2, pin * 2);
        }
        g.restore();
    }

    // Stepped frost-ramp tables: 32 alpha steps from transparent to each ramp's peak, so the
    // glow needs no per-frame Color garbage.
    private static final Color[] FROST_HALO;
    private static final Color[] FROST_STAR;
    private static final Color[] FROST_GLINT;
    private static final Color[] FROST_CORE;

    private static Color[] frostSteps(int r, int g, int b, double maxAlpha) {
        Color[] steps = new Color[32];
        for (int i = 0; i < 32; i++) {
            // Step 0 is fully transparent and step 31 reaches maxAlpha. There must be 32 steps to
            // match the highest index used by drawFrostSparkles.
            steps[i] = Color.rgb(r, g, b, maxAlpha * i / 31.0);
        }
        return steps;
    }

    /**
     * Returns the draw box for a creature's sprite — sized by the per-creature scale,
     * bottom-anchored, with the per-creature offsets applied (the vertical one grown for
     * large pieces). Shared by sprite drawing and FX layers.
     */
    private double[] spriteBox(CreatureCard creature, double bx, double by,
                               double bw, double bh) {
        double scale = spriteScaleFor(creature);
        double drawW = bw * scale;
        double drawH = bh * scale;
        double offX = spriteOffsetXFor(creature) * tileSize;
        // With largeSize() 2 the vertical offset is unchanged. Larger values push it further in
        // proportion.
        double footScale = creature.isLarge() ? (board.largeSize() / 2.0) : 1.0;
        double offY = spriteOffsetYFor(creature) * tileSize * footScale;
        // The box is centred horizontally and bottom-anchored. bw = bh = 100 at scale 1.2 gives a
        // 120 box starting 10 left and 20 above the tile, before offsets.
        double dx = bx + (bw - drawW) / 2.0 + offX;
        double dy = by + (bh - drawH) + offY;
        return new double[]{dx, dy, drawW, drawH};
    }

    /**
     * Tilt in degrees for a flyer sliding sideways: leans toward the travel direction, peaking
     * mid-flight and zero at liftoff and landing. Zero for non-flyers, moves without a column
     * change, or creatures without an authored flight tilt.
     */
    private double flightTiltFor(CreatureCard creature) {
        if (sprites == null || !creature.isFlying()) return 0;
        Slide slide = activeSlides.get(creature);
        // An unchanged column also guards the division by span below, which would otherwise be
        // zero.
        if (slide == null || slide.done() || slide.toCol == slide.fromCol) return 0;
        // Only creatures authored with a flight tilt lean at all.
        double bank = sprites.getNamedFlightTilt(creature.getRace(), artName(creature));
        if (bank == 0) return 0;
        double t = slide.progress();
        double dir = Math.signum(slide.toCol - slide.fromCol);   // +1 right, -1 left
        double swell = Math.sin(Math.PI * t);                    // 0 at liftoff/land, 1 airborne
        // The arc's grade: climbing early, level at the top, descending late.
        double span = Math.abs(slide.toCol - slide.fromCol);     // horizontal tiles moved
        // This is the slope of an arc of height liftTiles·sin(πt) over span tiles,
        // d(height)/d(distance). For liftTiles 1 and span 2 it starts at about 1.57 (atan ≈
        // 57.5°), is 0 at the top and is negative on the way down.
        double grade = slide.liftTiles * Math.PI * Math.cos(Math.PI * t) / span;
        double incline = Math.toDegrees(Math.atan(grade));       // + climbing
        // The authored lean, less half the arc's incline.
        double tilt = bank - incline * 0.5;
        return dir * swell * tilt;
    }

    // --- Per-creature sprite size -------------------------------------------
    // Scale for each creature's sprite, read from the sprite registry; 1.0 without one.
    private double spriteScaleFor(CreatureCard card) {
        if (sprites == null) return 1.0;
        // The specific card kinds are tried before the race-and-name lookup.
        if (card instanceof ArchangelCard a) return sprites.getArchangelSpriteScale(a.getArchangel());
        if (card instanceof EgyptianGodCard eg) return sprites.getEgyptianGodSpriteScale(eg.getGod());
        if (card instanceof FiendCard f) return sprites.getFiendSpriteScale(f.getFiendEntity());
        if (card instanceof DaathCard d) return sprites.getDaathSpriteScale(d.getDaathEntity());
        return sprites.getNamedSpriteScale(card.getRace(), artName(card));
    }

    // --- Per-creature sprite anchor --------------------------------------------
    // Offsets of each creature's sprite, as a fraction of a tile (+x right, +y down), read
    // from the sprite registry; 0 without one.
    private double spriteOffsetXFor(CreatureCard card) {
        if (sprites == null) return 0.0;
        if (card instanceof ArchangelCard a) return sprites.getArchangelSpriteOffsetX(a.getArchangel());
        if (card instanceof EgyptianGodCard eg) return sprites.getEgyptianGodSpriteOffsetX(eg.getGod());
        if (card instanceof FiendCard f) return sprites.getFiendSpriteOffsetX(f.getFiendEntity());
        if (card instanceof DaathCard d) return sprites.getDaathSpriteOffsetX(d.getDaathEntity());
        return sprites.getNamedSpriteOffsetX(card.getRace(), artName(card));
    }

    private double spriteOffsetYFor(CreatureCard card) {
        if (sprites == null) return 0.0;
        if (card instanceof ArchangelCard a) return sprites.getArchangelSpriteOffsetY(a.getArchangel());
        if (card instanceof EgyptianGodCard eg) return sprites.getEgyptianGodSpriteOffsetY(eg.getGod());
        if (card instanceof FiendCard f) return sprites.getFiendSpriteOffsetY(f.getFiendEntity());
        if (card instanceof DaathCard d) return sprites.getDaathSpriteOffsetY(d.getDaathEntity());
        return sprites.getNamedSpriteOffsetY(card.getRace(), artName(card));
    }

    private void drawCreaturePlaceholder(GraphicsContext gc, CreatureCard creature,
                                          double bx, double by, double bw, double bh) {
        // Background
        gc.setFill(Color.web("#0d0d0d"));
        gc.fillRoundRect(bx, by, bw, bh, 6, 6);

        // P1 (LEFT side) = gold border, P2 (RIGHT side) = silver border
        BoardSide side = board.getPlayerSide(creature.getOwnerId());
        boolean isP1Side = (side == BoardSide.LEFT);
        gc.setStroke(isP1Side ? Color.GOLD : Color.SILVER);
        gc.setLineWidth(2);
        gc.strokeRoundRect(bx, by, bw, bh, 6, 6);

        // Keep the text readable when the canvas is mirrored.
        readable(gc, mirrored, bx + bw / 2);

        // Creature name
        gc.setFill(Color.WHITE);
        gc.setFont(Font.font(GameFont.FAMILY, FontWeight.BOLD, clamp(tileSize / 6.5, 9, 14)));
        gc.setTextAlign(TextAlignment.CENTER);
        gc.fillText(creature.getName(), bx + bw / 2, by + bh * 0.22, bw - 4);

        // Race name in brackets
        gc.setFont(Font.font(GameFont.FAMILY, clamp(tileSize / 8, 7, 11)));
        gc.setFill(Color.LIGHTGRAY);
        gc.fillText("[" + creature.getRace().getDisplayName() + "]", bx + bw / 2, by + bh * 0.38, bw - 4);

        // Stats row
        double statY = by + bh * 0.58;
        gc.setFont(Font.font(GameFont.FAMILY, FontWeight.BOLD, clamp(tileSize / 8, 7, 10)));
        gc.setFill(Color.DEEPSKYBLUE);
        gc.fillText("RNG " + creature.effectiveRange() + "  MOV " + creature.effectiveMovement(),
            bx + bw / 2, statY, bw - 4);

        gc.restore();

        // Hit flash: positive values flash white, negative values darken.
        double flash = hitFlashFor(creature);
        // Flicker brightness also flashes white; the stronger of the two wins.
        double dim = flickerBrightnessFor(creature);
        // A positive flicker also wins over a negative flash. The frame darkens only when neither
        // value is positive.
        double overlay = Math.max(flash, dim);
        if (overlay > 0) {
            // Both tints are capped at 55% opacity so the card stays visible.
            gc.setFill(Color.web("#ffffff", Math.min(0.55, overlay)));
            gc.fillRoundRect(bx, by, bw, bh, 6, 6);
        } else if (flash < 0) {
            gc.setFill(Color.web("#000000", Math.min(0.55, -flash)));
            gc.fillRoundRect(bx, by, bw, bh, 6, 6);
        }
    }

    /** Draws the outlined "ATK | HP" stat line along the bottom of a creature's box. */
    private void drawAtkHpStats(GraphicsContext gc, CreatureCard creature,
                                double bx, double by, double bw, double bh) {
        double fontSize = clamp(tileSize / 7.5, 9, 13);
        double textY = by + bh - 4;
        double cx = bx + bw / 2;
        gc.setFont(statFont(fontSize));
        gc.setTextAlign(TextAlignment.CENTER);
        gc.setStroke(STAT_OUTLINE);
        gc.setLineWidth(2.5);
        gc.setLineJoin(StrokeLineJoin.ROUND);
        int effDmg = CombatEngine.totalAttackDamage(creature, board);
        String atk = numberText(effDmg);
        // HP includes shields; a value in shownHealth takes precedence.
        int shield = creature.modifiers().statusValue(Status.SHIELDED);
        // An entry in shownHealth overrides the live value. Otherwise health plus shield, floored
        // at 0: health 3 with shield 2 shows 5, and health -2 with shield 1 shows 0.
        String hp = numberText(shownHealth.getOrDefault(creature, Math.max(0, creature.getHealth() + shield)));
        String sep = " | ";
        // Widths are measured before the mirror transform, so the centring is computed in
        // unflipped space.
        double totalW = statWidth(atk, gc.getFont()) + statWidth(sep, gc.getFont()) + statWidth(hp, gc.getFont());
        double startX = cx - totalW / 2;
        // Left-aligned pieces laid out one after another, centred as a whole.
        gc.setTextAlign(TextAlignment.LEFT);
        readable(gc, mirrored, cx);
        // The outline is stroked before the fill, so the fill covers the inner half of the stroke
        // and the outline only shows around the glyphs.
        gc.strokeText(atk, startX, textY);
        gc.setFill(attackStatColor(creature, effDmg));
        gc.fillText(atk, startX, textY);
        double atkW = statWidth(atk, gc.getFont());
        gc.strokeText(sep, startX + atkW, textY);
        gc.setFill(STAT_SEPARATOR);
        gc.fillText(sep, startX + atkW, textY);
        double sepW = statWidth(sep, gc.getFont());
        gc.strokeText(hp, startX + atkW + sepW, textY);
        gc.setFill(healthStatColor(creature));
        gc.fillText(hp, startX + atkW + sepW, textY);
        // ROUND join and alignment are reset by hand so they do not leak into later drawing.
        gc.restore();
        gc.setLineJoin(StrokeLineJoin.MITER);
        gc.setTextAlign(TextAlignment.CENTER);
    }

}

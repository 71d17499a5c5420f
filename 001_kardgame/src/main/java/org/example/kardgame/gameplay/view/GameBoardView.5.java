package org.example.kardgame.gameplay.view;
import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;
import javafx.scene.canvas.GraphicsContext;
import javafx.scene.effect.BlurType;
import javafx.scene.effect.DropShadow;
import javafx.scene.effect.Effect;
import javafx.scene.image.Image;
import javafx.scene.image.PixelReader;
import javafx.scene.paint.Color;
import javafx.scene.paint.CycleMethod;
import javafx.scene.paint.LinearGradient;
import javafx.scene.paint.RadialGradient;
import javafx.scene.paint.Stop;
import javafx.scene.shape.ArcType;
import javafx.scene.shape.StrokeLineJoin;
import org.example.kardgame.gameplay.model.board.Board;
import org.example.kardgame.gameplay.model.board.Tile;
import org.example.kardgame.gameplay.model.board.TileAttachment;
import org.example.kardgame.gameplay.model.card.CreatureCard;
import org.example.kardgame.gameplay.model.enums.BoardSide;
import org.example.kardgame.gameplay.model.enums.CardRank;
import org.example.kardgame.gameplay.model.enums.PlayerId;
import org.example.kardgame.gameplay.model.game.GameState;
import org.example.kardgame.gameplay.model.modifier.Status;
import org.example.kardgame.gameplay.model.player.Player;
import org.example.kardgame.gameplay.view.indicator.FloatingIndicator;
import org.example.kardgame.gameplay.view.indicator.IndicatorKind;
import org.example.kardgame.gameplay.view.indicator.ProjectileVfx;
import org.example.kardgame.gameplay.view.sprite.CreatureSprites;
import org.example.kardgame.gameplay.view.sprite.SpriteRegistry;
import org.example.kardgame.gameplay.view.sprite.SpriteSheet;
import org.example.kardgame.gameplay.view.sprite.SpriteState;
import org.example.kardgame.gameplay.view.vfx.VectorFrames;

public class GameBoardView {

    private final GameState gameState;
    private final Board board;

    private final SpriteRegistry sprites;

    private double tileSize;
    private double camScale = 1.0;

    private final Map<CreatureCard, Slide> activeSlides = new HashMap<>();

    private final Map<CreatureCard, double[]> heldPositions = new HashMap<>();

    /** Creatures playing their death animation, with the tile they died on. */
    private final Map<CreatureCard, Dying> dyingCreatures = new HashMap<>();

    private final List<FloatingIndicator> indicators = new ArrayList<>();
    private final List<ProjectileVfx> projectiles = new ArrayList<>();
    private final Map<CreatureCard, HitReaction> hitReactions = new HashMap<>();
    private final Map<CreatureCard, LightFlicker> flickers = new HashMap<>();
    private final Set<CreatureCard> seenOnBoard = new HashSet<>();
    private final Set<Tile> hiddenTiles = Collections.newSetFromMap(new IdentityHashMap<>());
    private final Set<CreatureCard> heldArrivals = Collections.newSetFromMap(new IdentityHashMap<>());
    private CreatureCard markedAttacker;
    private double markAgeMs;
    private double[] markHead;

    private static final class Dying {
        final int tileCol, tileRow;
        final double durationMs;
        double elapsedMs = 0;

        Dying(int col, int row, double durationMs) {
            this.tileCol = col;
            this.tileRow = row;
            // A zero or negative request becomes 1 ms, so the span is always positive and done()
            // is not true before any time passes.
            this.durationMs = Math.max(1.0, durationMs);
        }

        boolean done() {
            return elapsedMs >= durationMs;
        }
    }

    private enum ShadeKind {
        DODGE,
        VANISH,
        APPEAR
    }

    /* ── Rendering ──────────────────────────────────────────────────────────────────── */

    private void drawAttackerRing(GraphicsContext gc, Color color,
                                   double cx, double footY, double span) {
        double a = markAlpha();
        if (a <= 0) return;
        double rx = span / 2.0;
        double ry = rx * 0.30;                     // flattened ellipse reads as a ground rune
        double cy = footY - ry * 0.35;             // sits under the creature's feet
        // The pulse stays between 0.82 and 1.0.
        double pulse = 0.82 + 0.18 * Math.sin(markAgeMs / 170.0);
        // A 80 px tile gives a 2.0 px line; the width is kept between 1.4 and 2.6.
        double line = clamp(tileSize / 40.0, 1.4, 2.6);

        gc.save();
        gc.setGlobalAlpha(a);
        // soft glow pool under the ring
        gc.setFill(new RadialGradient(0, 0, cx, cy, rx * 1.25, false,
                CycleMethod.NO_CYCLE,
                new Stop(0.0,  color.deriveColor(0, 1, 1, 0.42 * pulse)),
                new Stop(0.62, color.deriveColor(0, 1, 1, 0.18 * pulse)),
                new Stop(1.0,  color.deriveColor(0, 1, 1, 0.0))));
        gc.save(); // squash the glow into an ellipse
        // The scale is done about (cx, cy), so the squash keeps the glow centred. The 1.25·rx
        // circle becomes a 1.25·rx by 1.25·ry ellipse.
        gc.translate(cx, cy); gc.scale(1, ry / rx); gc.translate(-cx, -cy);
        gc.fillOval(cx - rx * 1.25, cy - rx * 1.25, rx * 2.5, rx * 2.5);
        // The scale is undone before stroking the rings, which are drawn as true ellipses and so
        // keep a uniform line width.
        gc.restore();

        // solid double ring: a strong outer and a faint inner one
        gc.setStroke(color.deriveColor(0, 1, 1, 0.90)); gc.setLineWidth(line);
        gc.strokeOval(cx - rx, cy - ry, rx * 2, ry * 2);
        gc.setStroke(color.deriveColor(0, 1, 1, 0.35)); gc.setLineWidth(line * 0.6);
        gc.strokeOval(cx - rx * 0.74, cy - ry * 0.74, rx * 1.48, ry * 1.48);

        // four slow orbiting sparks
        Color hot = color.interpolate(Color.WHITE, 0.55);
        gc.setStroke(hot); gc.setLineWidth(line * 1.5);
        // The sparks turn at 0.09° per ms, which is one full orbit every 4 s. The four 34° arcs
        // are spaced 90° apart.
        double turn = markAgeMs * 0.09;
        for (int i = 0; i < 4; i++)
            gc.strokeArc(cx - rx, cy - ry, rx * 2, ry * 2, turn + i * 90, 34, ArcType.OPEN);

        // one expanding shock ring right after the mark appears
        if (markAgeMs < 560) {
            // Over the first 560 ms the ring grows to 1.85× and its line narrows from 2.2× to
            // 0.6×. Alpha falls as (1 - t)², so it is 0.25 at the halfway point.
            double t = markAgeMs / 560.0, grow = 1.0 + 0.85 * t;
            gc.setStroke(hot.deriveColor(0, 1, 1, (1 - t) * (1 - t)));
            gc.setLineWidth(line * (2.2 - 1.6 * t));
            gc.strokeOval(cx - rx * grow, cy - ry * grow, rx * 2 * grow, ry * 2 * grow);
        }
        gc.restore();
    }

    private void drawAttackerArrow(GraphicsContext gc) {
        // Without a head anchor, no arrow is drawn.
        if (markHead == null) return;
        double a = markAlpha();
        if (a <= 0) return;
        Color color = markColor(markedAttacker);
        double cx = markHead[0];
        // An 80 px tile gives 8.8; the size is kept between 7 and 14.
        double s = clamp(tileSize * 0.11, 7.0, 14.0);
        // hover over the sprite's head top, bobbing gently so it reads as alive
        double tip = markHead[1] - s * 0.45 + Math.sin(markAgeMs / 230.0) * s * 0.30;
        double top = tip - s * 1.45;
        double[] xs = { cx - s, cx,     cx + s, cx };
        // The fourth point sits 0.55·s below the top on the centre line, cutting a V notch into
        // the back of the chevron. The full height is 1.45·s.
        double[] ys = { top,    tip,    top,    top + s * 0.55 }; // V-notched cursor chevron

        gc.save();
        gc.setGlobalAlpha(a);
        gc.setEffect(new DropShadow(
                BlurType.GAUSSIAN, color.deriveColor(0, 1, 1, 0.90),
                s * 1.6, 0.3, 0, 0));
        gc.setFill(new LinearGradient(0, top, 0, tip, false,
                CycleMethod.NO_CYCLE,
                new Stop(0, color.interpolate(Color.WHITE, 0.6)),
                new Stop(1, color)));
        gc.fillPolygon(xs, ys, 4);
        // The shadow is meant for the fill only; clearing it keeps the dark outline from getting
        // its own glow.
        gc.setEffect(null);
        gc.setStroke(Color.rgb(0, 0, 0, 0.85));
        gc.setLineWidth(1.5); gc.setLineJoin(StrokeLineJoin.ROUND);
        gc.strokePolygon(xs, ys, 4);
        gc.restore();
    }

    /** Pulsing coloured glow for the attacker, applied for the card's sprite draw only. */
    private Effect attackerGlow(CreatureCard creature, double w) {
        // The glow alpha swings between 0.70 and 1.0 of markAlpha, with a period of about 1.07 s
        // (2π·170 ms).
        double a = markAlpha() * (0.85 + 0.15 * Math.sin(markAgeMs / 170.0));
        return new DropShadow(BlurType.GAUSSIAN,
                markColor(creature).deriveColor(0, 1, 1, a),
                Math.min(127.0, Math.max(8.0, w * 0.16) * camScale), 0.6, 0, 0);
    }

    /** Vertical opaque-pixel extent of an image as {@code {top, bottom}} fractions, cached. */
    private final Map<Image, double[]> opaqueRows = new WeakHashMap<>();

    private double[] opaqueRowsOf(Image img) {
        return opaqueRows.computeIfAbsent(img, i -> {
            PixelReader r = i.getPixelReader();
            int w = (int) i.getWidth(), h = (int) i.getHeight();
            if (r == null || w == 0 || h == 0) return new double[]{0.0, 1.0};
            int top = -1, bottom = -1;
            // The outer condition stops at the first row with any pixel whose alpha is above 40 of
            // 255, and the break leaves that row. bottom is exclusive (y + 1). On a 64 px frame
            // whose opaque rows are 8 to 55 the result is {0.125, 0.875}.
            for (int y = 0; y < h && top < 0; y++)
                for (int x = 0; x < w; x++) if ((r.getArgb(x, y) >>> 24) > 40) { top = y; break; }
            for (int y = h - 1; y >= 0 && bottom < 0; y--)
                for (int x = 0; x < w; x++) if ((r.getArgb(x, y) >>> 24) > 40) { bottom = y + 1; break; }
            // A frame with no pixel over the threshold uses the whole box, the same as a missing
            // reader or a zero size.
            return top < 0 ? new double[]{0.0, 1.0}
                          : new double[]{(double) top / h, (double) bottom / h};
        });
    }

    /**
     * Where the attacker marker attaches for a creature drawn at ({@code x},{@code y}) size
     * ({@code w},{@code h}): {@code {feetX, feetY, headY}}  —  the foot point and the opaque
     * top-of-head y, measured on the sprite's first idle frame. Falls back to fixed fractions
     * of the drawn box when there is no such frame.
     */
    private double[] markAnchors(CreatureCard creature, double x, double y, double w, double h) {
        CreatureSprites cs = spritesFor(creature).orElse(null);
        SpriteSheet idle = cs == null ? null
                : cs.sheetOrFallback(SpriteState.IDLE).orElse(null);
        Image frame = idle == null ? null : idle.frame(0);
        if (frame == null)
            return new double[]{ x + w / 2.0, y + h * 0.96, y };
        double[] box = spriteBox(creature, x, y, w, h);
        // With box y 100 and height 80 and rows {0.125, 0.875}, the feet land at 170 and the head
        // at 110. feetX is always the box centre.
        double[] rows = opaqueRowsOf(frame);
        return new double[]{ box[0] + box[2] / 2.0,
                box[1] + rows[1] * box[3], box[1] + rows[0] * box[3] };
    }

    /* ── Dodge, vanish, appear ──────────────────────────────────── */

    public void showDodge(CreatureCard dodger, CreatureCard attacker) {
        if (dodger == null) return;
        BattleSfx.play(dodger, "dodge");
        // Step away from the attacker's side; without a known attacker side, step toward
        // the dodger's own board edge.
        double dir;
        if (attacker != null && board.getPlayerSide(attacker.getOwnerId()) != null)
            dir = board.getPlayerSide(attacker.getOwnerId()) == BoardSide.LEFT ? 1.0 : -1.0;
        else {
            BoardSide side = board.getPlayerSide(dodger.getOwnerId());
            // A dodger on the RIGHT steps right. Any other or unknown side steps left.
            dir = side == BoardSide.RIGHT ? 1.0 : -1.0;
        }
        hitReactions.remove(dodger);          // a dodge replaces any hit flinch
        shades.put(dodger, new Shade(ShadeKind.DODGE, dir, 520.0));
        Tile at = tileOf(dodger);
        if (at != null) {
            showCardFx(dodger, "evade", at);
            // anchor high over the card
            indicators.add(new FloatingIndicator(tileCenterX(at),
                    boardStartY() + (at.getRow() + 0.2) * tileSize, 0, IndicatorKind.DODGE));
        }
        render();
    }

    /**
     * Fades {@code c} out where it stands without removing it from the board; {@link #appear}
     * brings it back.
     */
    public void vanish(CreatureCard c) {
        if (c == null) return;
        shades.put(c, new Shade(ShadeKind.VANISH, 0, 240.0));
        render();
    }

    /**
     * Makes {@code c} (re)appear with an appear shade. When {@code holdThere} it is held at
     * {@code at}; otherwise it goes back to its resting tile.
     */
    public void appear(CreatureCard c, Tile at, boolean holdThere) {
        if (c == null || at == null) return;
        activeSlides.remove(c);               // interrupt an in-flight slide; appear from here
        // Without holdThere the hold is dropped, so the creature draws at its resting tile again.
        if (holdThere) holdCreatureAt(c, at); else heldPositions.remove(c);
        shades.put(c, new Shade(ShadeKind.APPEAR, 0, 300.0));
        render();
    }

    private final Map<CreatureCard, Shade> shades = new IdentityHashMap<>();

    /**
     * With no shade, a creature has no darkening, full presence and no offset.
     */
    private double shadeDark(CreatureCard c) {
        Shade s = shades.get(c);
        return s == null ? 0.0 : s.dark();
    }

    private double shadePresence(CreatureCard c) {
        Shade s = shades.get(c);
        return s == null ? 1.0 : s.presence();
    }

    private double shadeOffset(CreatureCard c) {
        Shade s = shades.get(c);
        return s == null ? 0.0 : s.offsetTiles() * tileSize;
    }

    private final Set<Tile> heldTileFx = Collections.newSetFromMap(new IdentityHashMap<>());

    /** Suppresses a tile's conduit layer so a rider animation can occupy the spot. */
    public void holdTileFx(Tile t) {
        if (t != null) heldTileFx.add(t);
    }

    /** Releases {@link #holdTileFx} so the conduit layer returns to its tile, then repaints. */
    public void releaseTileFx(Tile t) {
        heldTileFx.remove(t);
        render();
    }

    public boolean showLob(CreatureCard source, String fx, Tile from, Tile to, double durationMs) {
        // A false result means nothing was queued, including when no shot frames exist for this
        // fx.
        if (source == null || from == null || to == null || sprites == null) return false;
        List<Image> frames = sprites.getCardFxFrames(source.getRace(), artName(source), fx + "_shot");
        if (frames.isEmpty()) return false;
        // The shot leaves from 0.3 of the source row and lands at 0.6 of the target row. It arcs
        // up by 0.9 of a tile.
        double fy = boardStartY() + (from.getRow() + 0.3) * tileSize;
        double ty = boardStartY() + (to.getRow() + 0.6) * tileSize;
        projectiles.add(new ProjectileVfx(tileCenterX(from), fy, tileCenterX(to), ty,
                tileSize * 0.55, durationMs, frames, 70).oneWay().arc(tileSize * 0.9));
        render();
        return true;
    }

    /**
     * Draws every placed tile effect: a zone while it has a look, or else a leftover conduit
     * on its tile (unless held), faded by its remaining turns.
     */
    private boolean drawTileFx(GraphicsContext gc) {
        if (sprites == null) return false;
        boolean any = false;
        // One millisecond clock is shared by every tile in this pass, so all effects animate in
        // step.
        long ms = System.nanoTime() / 1_000_000L;
        for (int r = 0; r < board.getRows(); r++)
            for (int c = 0; c < board.getCols(); c++) {
                Tile t = board.getTile(r, c);
                TileAttachment a = t == null ? null : t.getAttachment();
                if (a == null) continue;
                // A zone look takes precedence; a conduit draws only on tiles without one.
                if (a.look() != null) {              // a zone status
                    any |= drawZoneFx(gc, t, a, ms);
                } else if (a.source() != null && a.kind() == TileAttachment.Kind.CONDUIT
                        && !heldTileFx.contains(t)) {  // leftover conduit
                    List<Image> frames = sprites.getCardFxFrames(
                            a.source().getRace(), a.source().getName(), "conduit");
                    if (frames.isEmpty()) continue;
                    any = true;
                    double size = tileSize * sprites.getCardFxScale(
                            a.source().getRace(), a.source().getName(), "conduit");
                    double cx = tileX(c) + tileSize / 2.0, bottom = tileY(r) + tileSize * 0.98;
                    double outer = gc.getGlobalAlpha();
                    // Alpha is 0.45 plus 0.3 per remaining turn, capped at 1: 0.45 at 0 turns,
                    // 0.75 at 1, and full from 2. It is multiplied by the outer alpha, which is
                    // restored afterwards.
                    gc.setGlobalAlpha(outer * Math.min(1.0, 0.45 + 0.3 * a.turnsRemaining()));
                    VectorFrames
                            .drawFrame(gc, frames, ms / 110.0, true, cx - size / 2, bottom - size, size, size);
                    gc.setGlobalAlpha(outer);
                }
            }
        // The result is true when at least one effect was drawn.
        return any;
    }

    /* ── Spawn/kill light flicker ──────────────────────────────────────────── */

    /** Plays the summon sound for {@code creature} and starts its spawn flicker. */
    public void showSpawnFlicker(CreatureCard creature) {
        if (creature == null) return;
        BattleSfx.play(creature, "summon");
        flickers.put(creature, new LightFlicker(true, flickerColorFor(creature)));
        render();
    }

    public void showDefeatFlicker(CreatureCard creature) {
        if (creature == null) return;
        flickers.put(creature, new LightFlicker(false, flickerColorFor(creature)));
    }

    private Color flickerColorFor(CreatureCard creature) {
        CardRank rank = creature == null ? null : creature.getRank();
        // A missing rank, or a colour that Color.web rejects, falls back to white.
        if (rank == null) return Color.web("#ffffff");
        try { return Color.web(rank.getHexColor()); }
        catch (IllegalArgumentException bad) { return Color.web("#ffffff"); }
    }

    /**
     * Starts a spawn flicker for each creature seen on the board for the first time,
     * skipping hidden tiles and held arrivals.
     */
    private void detectArrivals() {
        for (int r = 0; r < board.getRows(); r++)
            for (int c = 0; c < board.getCols(); c++) {
                Tile tile = board.getTile(r, c);
                if (tile == null || !tile.hasCard()
                        || !(tile.getCard() instanceof CreatureCard cc)) continue;
                // The hidden and held checks run before seenOnBoard.add, so a creature on a hidden
                // tile or held as an arrival is not recorded as seen yet. It gets its spawn
                // flicker on the first pass after it is revealed or released.
                if (!hiddenTiles.contains(tile) && !heldArrivals.contains(cc)
                        && seenOnBoard.add(cc))
                    flickers.put(cc, new LightFlicker(true, flickerColorFor(cc)));
            }
    }

    /**
     * With no flicker, a creature is fully present with no added brightness.
     */
    private double flickerPresenceFor(CreatureCard creature) {
        LightFlicker f = flickers.get(creature);
        return f == null ? 1 : f.presence();
    }

    private double flickerBrightnessFor(CreatureCard creature) {
        LightFlicker f = flickers.get(creature);
        return f == null ? 0 : f.brightness();
    }

    private void drawFlickerLight(GraphicsContext gc, CreatureCard creature, double cx, double cy) {
        LightFlicker f = flickers.get(creature);
        if (f == null) return;
        Color x = f.light;
        double bloom = f.bloom();
        // Near-zero bloom and ring alphas are skipped rather than drawn invisibly.
        if (bloom > 0.01) {
            double r = 0.85 * tileSize, a = 0.62 * bloom;
            RadialGradient g = new RadialGradient(0, 0,
                    cx, cy, r, false, CycleMethod.NO_CYCLE,
                    new Stop(0.0, Color.color(x.getRed(), x.getGreen(), x.getBlue(), a)),
                    new Stop(0.35, Color.color(x.getRed(), x.getGreen(), x.getBlue(), a * 0.55)),
                    new Stop(1.0, Color.color(x.getRed(), x.getGreen(), x.getBlue(), 0)));
            gc.setFill(g);
            gc.fillOval(cx - r, cy - r, r * 2, r * 2);
        }
        double ringA = f.ringAlpha();
        if (ringA > 0.02) {
            double rr = f.ringTiles() * tileSize;
            gc.setStroke(Color.color(x.getRed(), x.getGreen(), x.getBlue(), ringA));
            gc.setLineWidth(Math.max(1.2, tileSize * 0.035));
            gc.strokeOval(cx - rr, cy - rr, rr * 2, rr * 2);
        }
    }

    /**
     * Restarts a dying {@code creature}'s death as a short final fade on the same tile, drops
     * its other effects and plays its death sound, cry and defeat flicker. No-op when it is
     * not dying.
     */
    public void endDeath(CreatureCard creature) {
        if (creature == null) return;
        Dying held = dyingCreatures.get(creature);
        // Only creatures already in dyingCreatures are affected.
        if (held == null) return;
        // The replacement Dying keeps the original tile but starts from zero elapsed with a 460 ms
        // span. This cuts any longer death short.
        dyingCreatures.put(creature, new Dying(held.tileCol, held.tileRow, 460.0));
        heldPositions.remove(creature);
        hitReactions.remove(creature);
        shades.remove(creature);
        BattleSfx.play(creature, "death");
        BattleSfx.cry(creature, "death");
        showDefeatFlicker(creature);
    }

    /** Creature health shown instead of the live value while held (see {@link #holdHealth}). */
    private final Map<CreatureCard, Integer> shownHealth = new IdentityHashMap<>();

    private final Map<PlayerId, Integer> shownPlayerHealth = new EnumMap<>(PlayerId.class);

    private final Map<Tile, double[]> statStack = new HashMap<>();

    /** Snapshots every creature's health (plus shield) and every player's health so the shown
     *  values stay frozen until {@link #releaseHealth}. */
    public void holdHealth() {
        // Both maps are cleared first so creatures that have left the board keep no stale
        // snapshot.
        shownHealth.clear();
        shownPlayerHealth.clear();
        for (int r = 0; r < board.getRows(); r++)
            for (int c = 0; c < board.getCols(); c++) {
                Tile t = board.getTile(r, c);
                if (t != null && t.getCard() instanceof CreatureCard cc)
                    shownHealth.put(cc, cc.getHealth() + cc.modifiers().statusValue(Status.SHIELDED));
            }
        for (Player p : gameState.getAllPlayers())
            shownPlayerHealth.put(p.getPlayerId(), p.getHealth());
    }

    /** Releases the snapshot so bars track live health again. */
    public void releaseHealth() {
        shownHealth.clear();
        shownPlayerHealth.clear();
        render();
    }

    /** Drops a creature's frozen health so its number tracks the real value again. */
    public void forgetShownHealth(CreatureCard creature) {
        shownHealth.remove(creature);
    }

    private final Map<PlayerId, Double> lifeDropPulse = new HashMap<>();

    /** Lowers a player's frozen health by {@code amount} (not below zero) and starts its
     *  life-drop pulse when {@code amount} is positive. */
    public void hitShownPlayer(PlayerId pid, int amount) {
        // This only changes a player who was snapshotted by holdHealth and is floored at 0. A
        // negative amount raises the value and starts no pulse.
        if (pid != null) shownPlayerHealth.computeIfPresent(pid, (k, hp) -> Math.max(0, hp - amount));
        if (pid != null && amount > 0) lifeDropPulse.put(pid, 280.0);
    }

    /** Lowers the target's shown health and shows the damage number together. */
    public void showDamageIndicator(CreatureCard target, Tile tile, int amount) {
        // This only applies while the target is held, and it never goes below 0.
        if (target != null && amount > 0)
            shownHealth.computeIfPresent(target, (k, hp) -> Math.max(0, hp - amount));
        showDamageIndicator(tile, amount);
    }

    /* ── Indicators ─────────────────────────────────────────────────────────────────── */

    public void showDamageIndicator(Tile tile, int amount) {
        // Zero or negative amounts show nothing.
        if (tile == null || amount <= 0) return;
        showIndicatorAt(tileCenterX(tile), tileTopThird(tile), amount, IndicatorKind.DAMAGE);
    }

    /** Raises the target's shown health and shows the heal number together. */
    public void showHealIndicator(CreatureCard target, Tile tile, int amount) {
        // The heal is added with no upper cap here.
        if (target != null && amount > 0)
            shownHealth.computeIfPresent(target, (k, hp) -> hp + amount);
        showHealIndicator(tile, amount);
    }

    public void showHealIndicator(Tile tile, int amount) {
        if (tile == null || amount <= 0) return;
        BattleSfx.shared("heal");
        showIndicatorAt(tileCenterX(tile), tileTopThird(tile), amount, IndicatorKind.HEAL);
    }

    /**
     * Floats a {@code ±N% <stat>} indicator over a stat-shifted creature, stacking when
     * several changes land on the same tile so none cover each other. Signed {@code deltaPct}
     * picks BUFF ({@code +%}) vs DEBUFF ({@code -%}) styling. No-op when {@code tile} or
     * {@code stat} is null or the delta is zero.
     */
    public void showStatChange(CreatureCard creature, Tile tile, String stat, int deltaPct) {
        if (tile == null || stat == null || deltaPct == 0) return;
        BattleSfx.shared(deltaPct > 0 ? "buff" : "debuff");
        // Anchor to the creature's drawn position when known; otherwise fall back to its tile.
        double[] at = creature == null ? null : drawnAt(creature);
        // drawnAt is in tile units, so it is scaled by tileSize and offset from the board origin.
        double x = at != null ? boardStartX() + (at[0] + 0.5) * tileSize : tileCenterX(tile);
        double y = at != null ? boardStartY() + (at[1] + 0.40) * tileSize : tileTopThird(tile);
        double now = System.nanoTime() / 1e6;
        double[] last = statStack.get(tile);
        // Stacking is measured from the previous change, not the first one. Changes at 0, 200 and
        // 500 ms give n = 0, 1, 2, because each lands within 450 ms of the one before it. A change
        // 450 ms or more after the previous one starts again at 0.
        int n = (last != null && now - last[0] < 450) ? (int) last[1] + 1 : 0; // another change within 450 ms => stack
        statStack.put(tile, new double[]{ now, n });
        String text = (deltaPct > 0 ? "+" : "-") + Math.abs(deltaPct) + "% " + stat;
        // Each stacked indicator sits 22 px below the one before it. The sign comes from deltaPct
        // and the magnitude from abs, so -5 renders as "-5% " plus the stat.
        indicators.add(new FloatingIndicator(x, y + n * 22.0, text,
                deltaPct > 0 ? IndicatorKind.BUFF : IndicatorKind.DEBUFF));
        render();
    }
}

package org.example.kardgame.gameplay.view;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import javafx.scene.canvas.Canvas;
import javafx.scene.canvas.GraphicsContext;
import javafx.scene.effect.BlendMode;
import javafx.scene.image.Image;
import javafx.scene.layout.Pane;
import javafx.scene.paint.Color;
import org.example.kardgame.gameplay.model.board.Board;
import org.example.kardgame.gameplay.model.board.Tile;
import org.example.kardgame.gameplay.model.board.TileAttachment;
import org.example.kardgame.gameplay.model.card.CreatureCard;
import org.example.kardgame.gameplay.model.enums.BoardSide;
import org.example.kardgame.gameplay.model.enums.PlayerId;
import org.example.kardgame.gameplay.model.enums.races.CreatureRace;
import org.example.kardgame.gameplay.model.game.GameState;
import org.example.kardgame.gameplay.model.modifier.Status;
import org.example.kardgame.gameplay.view.indicator.SoulSplitVfx;
import org.example.kardgame.gameplay.view.indicator.SpellCastVfx;
import org.example.kardgame.gameplay.view.indicator.SwoopVfx;
import org.example.kardgame.gameplay.view.indicator.ThreadVfx;
import org.example.kardgame.gameplay.view.sprite.SpriteRegistry;
import org.example.kardgame.gameplay.view.vfx.ImpactProfile;
import org.example.kardgame.gameplay.view.vfx.LightLayer;
import org.example.kardgame.gameplay.view.vfx.VectorFrames;

/**
 * Draws the board onto a stack of JavaFX {@link Canvas} layers and owns the visual-only state
 * needed to render a frame: tile geometry, active slides, and in-flight spell-cast, thread,
 * swoop and soul-split effects.
 */
public class GameBoardView {

    /** Main board layer. */
    private final Canvas canvas;
    /** Container holding every canvas layer. */
    private final Pane root;
    /** Lower layer, drawn beneath {@link #canvas}. */
    private final Canvas groundCanvas;
    /** Additive light layer paired with {@link #groundCanvas}. */
    private final Canvas groundLight;
    /** Additive light layer paired with {@link #canvas}. */
    private final Canvas topLight;
    /** Topmost layer. */
    private final Canvas hudCanvas;
    private final GameState gameState;
    private final Board board;

    // Sprites for effects and creatures; may be null
    private final SpriteRegistry sprites;
    private Image backgroundImage;
    private double tileSize;

    // Tracks each creature's visual step onto a new tile
    private final Map<CreatureCard, Slide> activeSlides = new HashMap<>();
    // In-flight spell-cast sprite-sheet effects
    private final List<SpellCastVfx> spellVfx = new ArrayList<>();

    /**
     * Thread lines added by showThread and showRedirect.
     */
    private final List<ThreadVfx> threadVfx = new ArrayList<>();

    private final List<SwoopVfx> swoopVfx = new ArrayList<>();

    private final List<SoulSplitVfx> soulVfx = new ArrayList<>();
    /** Trauma stored by {@link #kick}. */
    private double shakeTrauma;
    /** Style of the stored shake. */
    private ImpactProfile.ShakeStyle shakeStyle = ImpactProfile.ShakeStyle.KICK;

    /** Reduced-motion switch read from preferences; when true, {@link #kick} does nothing. */
    private boolean reducedMotion = GameBoardView.PREFS.getBoolean("reducedMotion", false);

    /** Bael art and state (web skill and Cat Dash) - see BaelFx. */
    private final BaelFx baelFx = new BaelFx();
    /** Webbed creatures' web centres, for snap bursts once the web is gone. */
    private final Map<CreatureCard, double[]> webbedAt = new IdentityHashMap<>();
    /** Webbed creatures whose web is drawn with the venom look. */
    private final Set<CreatureCard> venomWebs =
            Collections.newSetFromMap(new IdentityHashMap<>());

    /** Creatures currently showing the banner aura. */
    private final Set<CreatureCard> bannered =
            Collections.newSetFromMap(new IdentityHashMap<>());

    /** Creatures whose facing is reversed, so trigger effects mirror accordingly. */
    private final Set<CreatureCard> facingReversed =
            Collections.newSetFromMap(new IdentityHashMap<>());

    /**
     * Empty until loadSkillArt runs, never null.
     */
    private List<Image> puppetTagArt = List.of();
    private List<Image> puppetArt = List.of();
    /** First frame of Belial's thread art, or null when none is loaded. */
    private Image threadArt;
    private boolean battlePhase;

    /**
     * Returns the effect's duration in ms, or 0 when nothing is shown.
     */
    public double showReanimate(CreatureCard risen, Tile tile) {
        if (tile != null && sprites != null) {
            List<Image> frames = sprites.getSharedFxFrames("reanimate");
            if (frames.isEmpty()) {
                return 0.0;
            }
            // A large creature covers board.largeSize() tiles; the 3.0 offsets and the -6.0 inset
            // the box 3 px on each side, so span 2 at tileSize 80 gives w = 154.
            int span = risen != null && risen.isLarge() ? board.largeSize() : 1;
            double x = boardStartX() + tile.getCol() * tileSize + 3.0;
            double y = boardStartY() + tile.getRow() * tileSize + 3.0;
            double w = span * tileSize - 6.0;
            double cx;
            double footY;
            double size;
            if (risen != null) {
                // Scale the effect to the creature's drawn height
                double[] at = markAnchors(risen, x, y, w, w);
                cx = at[0];
                footY = at[1];
                // Size grows with the drawn height at[1] - at[2] and never drops below 0.6 tile; a
                // drawn height of 80 gives 80 * 1.08 / 0.79296875, about 109.
                size = Math.max(tileSize * 0.6, (at[1] - at[2]) * 1.08 / 0.79296875);
            } else {
                cx = x + w / 2.0;
                footY = y + w * 0.96;
                size = tileSize * 1.5;
            }
            // The centre sits 0.34375 of the size above the foot line; a size of 100 puts it
            // 34.375 above footY.
            double cy = footY - 0.34375 * size;
            spellVfx.add(new SpellCastVfx(cx, cy, size, frames, 70.0, false));
            render();
            // Duration is frame count times the 70 ms per frame given above; 12 frames give 840
            // ms. Returns 0 when nothing was queued.
            return frames.size() * 70.0;
        }
        return 0.0;
    }

    public void kick(double trauma, ImpactProfile.ShakeStyle style) {
        // A weaker hit never overrides a stronger shake still in progress
        if (!reducedMotion && style != ImpactProfile.ShakeStyle.NONE && !(trauma <= shakeTrauma)) {
            shakeTrauma = Math.min(1.0, trauma);
            shakeStyle = style;
        }
    }

    /**
     * Returns whether any aura was drawn this frame.
     */
    private boolean drawBannerAuras(GraphicsContext gc) {
        if (sprites == null) {
            return false;
        }
        List<Image> frames = sprites.getCardFxFrames(CreatureRace.DEMON, "Belial", "banner_aura");
        if (frames.isEmpty()) {
            return false;
        }
        // Dead or no longer warbound creatures lose the aura here, so during battle they cannot
        // regain it.
        bannered.removeIf(card -> !card.isAlive() || !card.isWarbound());
        boolean any = false;
        long ms = System.nanoTime() / 1000000L;
        double size = tileSize * 1.2;
        for (PlayerId pid : PlayerId.values()) {
            for (CreatureCard c : board.getPlayerCreatures(pid)) {
                // During battle only creatures already bannered keep the aura
                if (c != null && c.isAlive() && c.isWarbound() && (!battlePhase || bannered.contains(c))) {
                    // Outside battle every warbound creature is recorded, which lets it keep the
                    // aura once battle starts.
                    bannered.add(c);
                    double[] at = drawnAt(c);
                    if (at == null) {
                        continue;
                    }
                    // drawnAt gives column and row in tile units; the aura is centred on the
                    // column and stands on 0.98 of the tile's height.
                    double cx = boardStartX() + (at[0] + 0.5) * tileSize;
                    double bottom = boardStartY() + (at[1] + 0.98) * tileSize;
                    // Each animation frame lasts 110 ms of wall clock.
                    VectorFrames.drawFrame(gc, frames, ms / 110.0, true, cx - size / 2.0, bottom - size, size, size);
                    any = true;
                }
            }
        }
        return any;
    }

    private boolean drawRowAuras(GraphicsContext gc) {
        if (sprites == null) {
            return false;
        }
        boolean any = false;
        long ms = System.nanoTime() / 1000000L;
        double size = tileSize * 1.2;
        for (PlayerId pid : PlayerId.values()) {
            for (CreatureCard src : board.getPlayerCreatures(pid)) {
                if (src != null && src.isAlive() && !src.isSilenced() && !src.isHeld()) {
                    List<Image> frames = sprites.getCardFxFrames(src.getRace(), artName(src), "row_aura");
                    Tile from = board.getCreatureTile(src);
                    if (!frames.isEmpty() && from != null) {
                        // Draw the aura on every living ally sharing the source's row
                        for (CreatureCard ally : board.getTeamCreatures(pid)) {
                            // The source never draws its row aura on itself.
                            if (ally != src && ally.isAlive()) {
                                Tile at = board.getCreatureTile(ally);
                                double[] p = drawnAt(ally);
                                if (at != null && at.getRow() == from.getRow() && p != null) {
                                    double cx = boardStartX() + (p[0] + 0.5) * tileSize;
                                    double bottom = boardStartY() + (p[1] + 0.98) * tileSize;
                                    VectorFrames.drawFrame(gc, frames, ms / 110.0, true, cx - size / 2.0, bottom - size,
                                            size, size);
                                    any = true;
                                }
                            }
                        }
                    }
                }
            }
        }
        return any;
    }

    // Wide, flat frames are drawn standing on the ground rather than centred
    private static boolean isGroundStrip(List<Image> frames) {
        // aspect is height over width, so a 200 x 100 strip gives 0.5 and counts as ground.
        return VectorFrames.aspect(frames) < 0.75;
    }

    public void showAreaFx(String skill, Tile a, Tile b) {
        if (skill != null && a != null && b != null && sprites != null) {
            List<Image> frames = sprites.getSpellFxFrames(skill);
            if (frames.isEmpty()) {
                return;
            }
            int c0 = Math.min(a.getCol(), b.getCol());
            int c1 = Math.max(a.getCol(), b.getCol());
            int r0 = Math.min(a.getRow(), b.getRow());
            int r1 = Math.max(a.getRow(), b.getRow());
            // a and b may come in any order. Columns 2 to 4 span 3 tiles, so cx is tileX(2) + 1.5
            // tiles and the size is 3 * 1.35 tiles.
            double cx = tileX(c0) + (c1 - c0 + 1) * tileSize / 2.0;
            // Rows 1 to 2 give (1 + 2 + 1) / 2 = 2 tiles down, the boundary between them.
            double cy = boardStartY() + (r0 + r1 + 1) / 2.0 * tileSize;
            spellVfx.add(new SpellCastVfx(cx, cy, (c1 - c0 + 1) * tileSize * 1.35, frames, 60.0));
            render();
        }
    }

    private static boolean isEmote(String skill) {
        return skill.endsWith("_alert") || skill.equals("command_heroic");
    }

    public void showSpellFx(String skill, Tile tile, boolean mirrored) {
        if (skill != null && tile != null && sprites != null) {
            List<Image> frames = sprites.getSpellFxFrames(skill);
            if (frames.isEmpty()) {
                return;
            }
            BattleSfx.shared("spell");
            boolean ground = isGroundStrip(frames);
            double size = tileSize * (ground ? 1.3224999999999998 : 1.45);
            // Ground strips sit on the tile's floor, emotes float above the tile
            double cy = ground ? tileY(tile.getRow()) + tileSize * 0.98
                    : isEmote(skill) ? boardStartY() + (tile.getRow() - 0.05) * tileSize
                    : boardStartY() + (tile.getRow() + 0.5) * tileSize;
            spellVfx.add(new SpellCastVfx(tileCenterX(tile), cy, size, frames, 60.0, mirrored).grounded(ground));
            render();
        }
    }

    public void showSpellFxOnHero(String skill, PlayerId pid, boolean mirrored) {
        if (skill != null && pid != null && sprites != null) {
            double[] at = heroChest(pid);
            List<Image> frames = sprites.getSpellFxFrames(skill);
            if (at != null && !frames.isEmpty()) {
                spellVfx.add(new SpellCastVfx(at[0], at[1], tileSize * 1.7, frames, 60.0, mirrored));
                render();
            }
        }
    }

    public double spellFxMs(String skill) {
        // Assumes 60 ms per frame, which matches showSpellFx and showAreaFx but not the flurry,
        // armour or cleave effects.
        return sprites == null ? 0.0 : sprites.getSpellFxFrames(skill).size() * 60.0;
    }

    private boolean drawZoneFx(GraphicsContext gc, Tile t, TileAttachment a, long ms) {
        // Dereferences sprites without a check; callers must only call this when sprites is
        // non-null.
        List<Image> frames = sprites.getSpellFxFrames(a.look());
        if (frames.isEmpty()) {
            return false;
        }
        double w = tileSize * 1.15;
        double h = w * VectorFrames.aspect(frames);
        double cx = tileX(t.getCol()) + tileSize / 2.0;
        double bottom = tileY(t.getRow()) + tileSize * 0.98;
        double outer = gc.getGlobalAlpha();
        // Zones fade as their remaining turns run out
        gc.setGlobalAlpha(outer * Math.min(1.0, 0.45 + 0.3 * a.turnsRemaining()));
        VectorFrames.drawFrame(gc, frames, ms / 110.0, true, cx - w / 2.0,
                isGroundStrip(frames) ? bottom - h : tileY(t.getRow()) + (tileSize - h) / 2.0, w, h);
        // Restores the caller's alpha so later drawing is unaffected.
        gc.setGlobalAlpha(outer);
        return true;
    }

    public double cardFxMs(CreatureCard source, String folder) {
        if (source != null && sprites != null) {
            String owner = fxOwner(source, folder);
            // Duration is frame count times the per-frame time, with 60.0 passed as the per-frame
            // value; no frames gives 0.
            return sprites.getCardFxFrames(source.getRace(), owner, folder).size()
                    * sprites.getCardFxFrameMs(source.getRace(), owner, folder, 60.0);
        }
        return 0.0;
    }

    // Uses the worn art's effects when it has them, otherwise the card's own
    private String fxOwner(CreatureCard source, String folder) {
        String worn = artName(source);
        // The card's own name is used only when worn art differs and has no frames in this folder.
        if (!worn.equals(source.getName()) && sprites.getCardFxFrames(source.getRace(), worn, folder).isEmpty()) {
            return source.getName();
        }
        return worn;
    }

    public void showFlurrySlash(Tile tile, int n) {
        if (sprites != null && tile != null) {
            // n % 3 cycles three slash variants, and n / 3 % 2 mirrors alternate groups: n 0-2
            // plain, 3-5 mirrored, 6-8 plain.
            List<Image> frames = sprites.getSpellFxFrames("ceaseless_slashes_slash_" + n % 3);
            if (frames.isEmpty()) {
                return;
            }
            double cy = boardStartY() + (tile.getRow() + 0.45) * tileSize;
            spellVfx.add(new SpellCastVfx(tileCenterX(tile), cy, tileSize * 1.3, frames, 34.0, n / 3 % 2 == 1));
            render();
        }
    }

    public void showArmourBlock(Tile tile) {
        if (sprites != null && tile != null) {
            List<Image> frames = sprites.getSpellFxFrames("blessing_armour");
            if (frames.isEmpty()) {
                return;
            }
            double cy = boardStartY() + (tile.getRow() + 0.35) * tileSize;
            spellVfx.add(new SpellCastVfx(tileCenterX(tile), cy, tileSize * 1.1, frames, 55.0));
            render();
        }
    }

    public void showCleaveSweep(Tile attackerTile, Tile struck) {
        if (sprites != null && attackerTile != null && struck != null) {
            List<Image> frames = sprites.getSpellFxFrames("command_cleave_sweep");
            if (frames.isEmpty()) {
                return;
            }
            // The sweep covers the attacker's row and its neighbours, clamped to the board
            int row = attackerTile.getRow();
            int r0 = Math.max(0, row - 1);
            // On an edge row only two rows are covered; on row 0 r0 = 0, r1 = 1, so h = 2 * 1.4
            // tiles.
            int r1 = Math.min(board.getRows() - 1, row + 1);
            double h = (r1 - r0 + 1) * tileSize * 1.4;
            // aspect is height over width, so dividing keeps the art's proportions.
            double w = h / VectorFrames.aspect(frames);
            int dir = struck.getCol() >= attackerTile.getCol() ? 1 : -1;
            // Shifted back toward the attacker by 18% of the sweep width, and mirrored when
            // striking leftward.
            double cx = tileCenterX(struck) - dir * w * 0.18;
            double cy = boardStartY() + (r0 + r1 + 1) / 2.0 * tileSize;
            spellVfx.add(new SpellCastVfx(cx, cy, w, frames, 42.0, dir < 0));
            render();
        }
    }

    public void showTriggerFx(String skill, CreatureCard creature, Tile tile) {
        // Alerts are never mirrored.
        if (skill != null && skill.endsWith("_alert")) {
            showSpellFx(skill, tile, false);
            return;
        }
        // Right-side owners mirror; a reversed facing flips that again.
        boolean mirror = creature != null && creature.getOwnerId() != null
                && board.getPlayerSide(creature.getOwnerId()) == BoardSide.RIGHT;
        if (creature != null && facingReversed.contains(creature)) {
            mirror = !mirror;
        }
        showSpellFx(skill, tile, mirror);
    }

    public void showRedirect(Tile aimedAt, Tile taker, PlayerId hero, Color glow, Color spark) {
        if (aimedAt == null) {
            return;
        }
        // Falls back to the hero's chest when no creature takes the redirect
        double[] to = taker != null
                ? new double[]{tileCenterX(taker), boardStartY() + (taker.getRow() + 0.5) * tileSize} : heroChest(hero);
        // With no taker and no hero chest position, nothing is drawn.
        if (to == null) {
            return;
        }
        threadVfx.add(new ThreadVfx(tileCenterX(aimedAt), boardStartY() + (aimedAt.getRow() + 0.5) * tileSize, to[0],
                to[1], tileSize * 0.035, glow, spark));
        render();
    }

    public void showThread(Tile from, Tile to, Color glow, Color spark) {
        if (from != null && to != null) {
            // The thread leaves 0.35 tile down the source row and ends at the target's centre.
            double fy = boardStartY() + (from.getRow() + 0.35) * tileSize;
            double ty = boardStartY() + (to.getRow() + 0.5) * tileSize;
            threadVfx.add(new ThreadVfx(tileCenterX(from), fy, tileCenterX(to), ty, tileSize * 0.035, glow, spark));
            render();
        }
    }

    public double showSwoop(Tile from, Tile to) {
        if (from != null && to != null) {
            // Distance counts diagonal steps as one tile, so (0,0) to (3,2) is 3.
            double tiles = Math.max(Math.abs(to.getCol() - from.getCol()), Math.abs(to.getRow() - from.getRow()));
            swoopVfx.add(new SwoopVfx(tileCenterX(from), boardStartY() + (from.getRow() + 0.5) * tileSize,
                    tileCenterX(to), boardStartY() + (to.getRow() + 0.5) * tileSize, tiles, tileSize));
            render();
            return SwoopVfx.flightMs(tiles);
        }
        return 0.0;
    }

    public double[] showSoulSplit(Tile dead, Tile[] to, int[] atk, int[] hp) {
        return showSoulSplit(dead, to, atk, hp, false);
    }

    /** Returns, per target, the time in ms until its soul lands. */
    public double[] showSoulSplit(Tile dead, Tile[] to, int[] atk, int[] hp, boolean verus) {
        // Needs non-null sprites, dead and every entry of to; unlike the other show methods there
        // is no null guard.
        int n = to.length;
        double[] tx = new double[n];
        double[] ty = new double[n];
        double[] tiles = new double[n];
        for (int i = 0; i < n; i++) {
            tx[i] = tileCenterX(to[i]);
            ty[i] = boardStartY() + (to[i].getRow() + 0.45) * tileSize;
            tiles[i] = Math.max(Math.abs(to[i].getCol() - dead.getCol()), Math.abs(to[i].getRow() - dead.getRow()));
        }
        SoulSplitVfx sv = new SoulSplitVfx(tileCenterX(dead), boardStartY() + (dead.getRow() + 0.62) * tileSize, tx, ty,
                tiles, atk, hp, tileSize,
                verus ? sprites.getCardFxFrames(CreatureRace.UNDEAD, "Verus", "siphon")
                : sprites.getCardFxFrames(CreatureRace.UNDEAD, "Necro Warlord", "soul"), verus);
        soulVfx.add(sv);
        render();
        double[] land = new double[n];
        for (int i = 0; i < n; i++) {
            // Landing times come from the effect itself, so they match what is drawn.
            land[i] = sv.landMs(i);
        }
        return land;
    }

    public void showLifeSpent(Tile at, int livesLeft) {
        if (at == null) {
            return;
        }
        baelFx.soul(tileCenterX(at), boardStartY() + (at.getRow() + 0.5) * tileSize, livesLeft);
        render();
    }

    private static boolean webbed(CreatureCard c) {
        return c.modifiers().hasStatus(Status.WEBBED);
    }

    private boolean anyBaelStatusOnBoard() {
        // Pending entries in webbedAt also count, so the status pass still runs after the last web
        // vanishes and its snap burst can fire.
        if (!baelFx.active() && webbedAt.isEmpty()) {
            for (PlayerId pid : PlayerId.values()) {
                for (CreatureCard c : board.getPlayerCreatures(pid)) {
                    if (c != null && c.isAlive() && (webbed(c) || c.isCatDashing())) {
                        return true;
                    }
                }
            }
            return false;
        }
        return true;
    }

    private void drawBaelStatuses(GraphicsContext gc) {
        long ms = System.nanoTime() / 1000000L;
        // Identity set: webs recorded in webbedAt but not drawn this frame snap below.
        Set<CreatureCard> seen = Collections.newSetFromMap(new IdentityHashMap<>());
        for (PlayerId pid : PlayerId.values()) {
            for (CreatureCard c : board.getPlayerCreatures(pid)) {
                // A creature held by baelFx is skipped and never marked seen, so a web recorded
                // for it snaps this frame.
                if (c != null && c.isAlive() && !baelFx.isHeld(c)) {
                    boolean rooted = webbed(c);
                    boolean dashing = c.isCatDashing();
                    if (!rooted && !dashing) {
                        continue;
                    }
                    double[] at = drawnAt(c);
                    if (at == null) {
                        continue;
                    }
                    double cx = boardStartX() + (at[0] + 0.5) * tileSize;
                    double cy = boardStartY() + (at[1] + 0.5) * tileSize;
                    if (dashing) {
                        BaelFx.pawRing(gc, cx, cy, tileSize, c.modifiers().statusTurns(Status.CAT_DASH), ms);
                        Slide s = activeSlides.get(c);
                        if (s != null) {
                            BaelFx.pawTrail(gc, boardStartX() + (s.fromCol + 0.5) * tileSize,
                                    boardStartY() + (s.fromRow + 0.5) * tileSize,
                                    boardStartX() + (s.toCol + 0.5) * tileSize,
                                    boardStartY() + (s.toRow + 0.5) * tileSize, s.progress(), tileSize);
                        }
                    }
                    if (rooted) {
                        baelFx.webLook(gc, cx, cy, tileSize, c.modifiers().statusTurns(Status.WEBBED), ms,
                                venomWebs.contains(c));
                        // Kept every frame so a later snap plays where the web was last drawn,
                        // even if the creature has moved or died.
                        webbedAt.put(c, new double[]{cx, cy});
                        seen.add(c);
                    }
                }
            }
        }
        // Webs no longer drawn this frame snap at their last position
        webbedAt.entrySet().removeIf(e -> {
            if (seen.contains(e.getKey())) {
                return false;
            }
            // The venom flag is dropped with the snap, so a later web on the same creature starts
            // with the plain look.
            venomWebs.remove(e.getKey());
            baelFx.snap(e.getValue()[0], e.getValue()[1]);
            return true;
        });
    }

    public GameBoardView(GameState gameState, double width, double height, SpriteRegistry sprites) {
        this.gameState = gameState;
        board = gameState.getBoard();
        this.sprites = sprites;
        canvas = new Canvas(width, height);
        groundCanvas = new Canvas(width, height);
        groundLight = new Canvas(width, height);
        topLight = new Canvas(width, height);
        hudCanvas = new Canvas(width, height);
        // Every layer but the main canvas ignores the mouse, so clicks pass through the upper
        // layers to it.
        for (Canvas layer : new Canvas[]{groundCanvas, groundLight, topLight, hudCanvas}) {
            layer.setMouseTransparent(true);
        }
        // ADD blending lets the light layers only brighten the layer beneath.
        groundLight.setBlendMode(BlendMode.ADD);
        topLight.setBlendMode(BlendMode.ADD);
        LightLayer.pair(groundCanvas.getGraphicsContext2D(), groundLight.getGraphicsContext2D());
        LightLayer.pair(canvas.getGraphicsContext2D(), topLight.getGraphicsContext2D());
        // Children are listed bottom to top, which fixes the draw order.
        root = new Pane(groundCanvas, groundLight, canvas, topLight, hudCanvas);
        backgroundImage = loadBackground();
        computeTileSize(width, height);
        applyMapSky();
        setupMouseTracking();
        if (sprites != null) {
            // In the web build the skill art loads on a background thread
            if (Boolean.getBoolean("kardgame.web")) {
                Thread t = new Thread(this::loadSkillArt, "skill-art");
                // Daemon, so an unfinished load never keeps the JVM alive.
                t.setDaemon(true);
                t.start();
            } else {
                loadSkillArt();
            }
        }
        // Started last, after the layers, tile size and art setup are in place.
        startSpriteTicker();
    }

    private void loadSkillArt() {
        baelFx.setWebArt(sprites.getCardFxFrames(CreatureRace.DEMON, "Bael", "web_shot"),
                sprites.getCardFxFrames(CreatureRace.DEMON, "Bael", "web_land"),
                sprites.getCardFxFrames(CreatureRace.DEMON, "Bael", "web"),
                sprites.getCardFxFrames(CreatureRace.DEMON, "Bael", "web_snap"),
                sprites.getCardFxFrames(CreatureRace.DEMON, "Bael", "web_spider"),
                sprites.getCardFxFrames(CreatureRace.DEMON, "Bael", "web_spider_venom"));
        puppetTagArt = sprites.getCardFxFrames(CreatureRace.DEMON, "Belial", "puppet_tag");
        puppetArt = sprites.getCardFxFrames(CreatureRace.DEMON, "Belial", "puppet");
        List<Image> thread = sprites.getCardFxFrames(CreatureRace.DEMON, "Belial", "thread");
        // Only the first frame is kept.
        threadArt = thread.isEmpty() ? null : thread.get(0);
    }
}

package org.example.kardgame.gameplay.view;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.prefs.Preferences;

import javafx.animation.AnimationTimer;
import javafx.scene.canvas.Canvas;
import javafx.scene.image.Image;
import javafx.scene.paint.Color;
import org.example.kardgame.gameplay.model.board.Board;
import org.example.kardgame.gameplay.model.board.Tile;
import org.example.kardgame.gameplay.model.card.CreatureCard;
import org.example.kardgame.gameplay.model.enums.BoardSide;
import org.example.kardgame.gameplay.model.enums.PlayerId;
import org.example.kardgame.gameplay.model.game.GameState;
import org.example.kardgame.gameplay.model.player.Player;
import org.example.kardgame.gameplay.view.indicator.BeamVfx;
import org.example.kardgame.gameplay.view.indicator.FloatingIndicator;
import org.example.kardgame.gameplay.view.indicator.ImpactBurstVfx;
import org.example.kardgame.gameplay.view.indicator.ProjectileVfx;
import org.example.kardgame.gameplay.view.indicator.SoulSplitVfx;
import org.example.kardgame.gameplay.view.indicator.SpellCastVfx;
import org.example.kardgame.gameplay.view.indicator.SwoopVfx;
import org.example.kardgame.gameplay.view.indicator.ThreadVfx;
import org.example.kardgame.gameplay.view.sprite.CreatureAnim;
import org.example.kardgame.gameplay.view.sprite.CreatureSprites;
import org.example.kardgame.gameplay.view.sprite.SpriteState;
import org.example.kardgame.gameplay.view.vfx.ImpactProfile;
import org.example.kardgame.gameplay.view.vfx.LightLayer;
import org.example.kardgame.gameplay.view.vfx.SolBeamVfx;
import org.example.kardgame.net.Assets;

public class GameBoardView {

    private static final Color REL_YOU = Color.web("#f0d890");
    private static final Color REL_ALLY = Color.web("#7fd67f");
    private static final Color REL_ENEMY = Color.web("#e06060");
    private static final Preferences PREFS = Preferences.userNodeForPackage(GameBoardView.class);
    /**
     * Static and read once at class load, so all views share one map index.
     */
    private static int mapIndex = savedMapIndex();
    private final Canvas canvas;
    private final Canvas groundCanvas;
    private final Canvas groundLight;
    private final Canvas topLight;
    private final GameState gameState;
    private final Board board;
    private Image backgroundImage;
    private double tileSize;
    private boolean camEnabled = false;
    private boolean idleAnimEnabled = true;
    private PlayerId viewerId;
    private final Map<CreatureCard, CreatureAnim> creatureAnims = new HashMap<>();
    private final Map<CreatureCard, Slide> activeSlides = new HashMap<>();
    private final Map<CreatureCard, double[]> heldPositions = new HashMap<>();
    private final Map<CreatureCard, Dying> dyingCreatures = new HashMap<>();
    private final List<FloatingIndicator> indicators = new ArrayList<>();
    private final List<SpellCastVfx> spellVfx = new ArrayList<>();
    private final List<ProjectileVfx> projectiles = new ArrayList<>();
    private final List<BeamVfx> beamVfx = new ArrayList<>();
    private final List<SolBeamVfx> solBeams = new ArrayList<>();
    private final List<ThreadVfx> threadVfx = new ArrayList<>();
    private final List<SwoopVfx> swoopVfx = new ArrayList<>();
    private final List<SoulSplitVfx> soulVfx = new ArrayList<>();
    private final Map<CreatureCard, HitReaction> hitReactions = new HashMap<>();
    private final Map<CreatureCard, Double> hitStops = new HashMap<>();
    private double shakeTrauma;
    private double shakeClockMs;
    private double zoomPunch;
    private ImpactProfile.ShakeStyle shakeStyle = ImpactProfile.ShakeStyle.KICK;
    private final List<ImpactBurstVfx> impactBursts = new ArrayList<>();
    private boolean reducedMotion = PREFS.getBoolean("reducedMotion", false);
    private final Map<CreatureCard, LightFlicker> flickers = new HashMap<>();
    private final BaelFx baelFx = new BaelFx();
    private boolean statusIconsBlinking;
    private boolean tileFxLooping;
    /**
     * Zero means no frame has been seen since the ticker started.
     */
    private long lastTickNanos = 0L;
    private AnimationTimer spriteTicker;
    private CreatureCard markedAttacker;
    private double markAgeMs;
    /**
     * A value of -1 means the mark has not been released.
     */
    private double markReleasedMs = -1.0;
    /**
     * Keyed by object identity rather than equals().
     */
    private final Map<CreatureCard, Shade> shades = new IdentityHashMap<>();
    /**
     * Iteration follows insertion order.
     */
    private final Map<CreatureCard, Puppet> puppets = new LinkedHashMap<>();
    /**
     * Starts true so the first ticker frame draws.
     */
    private boolean renderRequested = true;
    private double animationSpeed = 1.0;
    private CreatureCard pinnedCreature;
    private final Map<PlayerId, Double> lifeDropPulse = new HashMap<>();

    // Tracks a creature's death animation at its last tile until the duration has elapsed.
    private static final class Dying {
        final int tileCol, tileRow;
        final double durationMs;
        double elapsedMs = 0;

        Dying(int col, int row, double durationMs) {
            this.tileCol = col;
            this.tileRow = row;
            // A zero or negative duration becomes 1 ms, so durationMs stays positive and done() is
            // false until the first tick.
            this.durationMs = Math.max(1, durationMs);
        }

        boolean done() { return elapsedMs >= durationMs; }
    }

    private static Image loadBackground() {
        // Column 1 of a MAPS row is the background path and column 2 is the ground line. Null is
        // returned when the stream is missing or reading fails.
        String path = MAPS[mapIndex][1];
        try (InputStream in = Assets.stream(GameBoardView.class, path)) {
            if (in != null) return new Image(in);
        } catch (Exception e) {
            System.err.println("[GameBoardView] Failed to read " + path + ": " + e.getMessage());
        }
        return null;
    }

    /** Switches the background map live and remembers the choice. The index follows MAPS. */
    public void selectMap(int i) {
        // mapIndex is static, so the choice applies to every board view. i must be a valid MAPS
        // index.
        mapIndex = i;
        PREFS.put("boardMap", MAPS[i][1]);
        backgroundImage = loadBackground();
        // This runs after the background swap so the sky rows follow the new map. It uses the
        // current canvas height.
        applyMapSky();
        render();
    }

    /** Counts the rows whose tileY lies above the map's ground line (a fraction of the canvas height)
     *  and stores them as the board's sky rows. A map without a ground line has no sky rows. */
    private void applyMapSky() {
        String line = MAPS[mapIndex][2];
        int sky = 0;
        if (!line.isEmpty()) {
            // For example, a ground line of "0.4" on an 800 px canvas gives groundY 320, and rows
            // are counted from the top while their tileY is above 320.
            double groundY = Double.parseDouble(line) * canvas.getHeight();
            while (sky < board.getRows() && tileY(sky) < groundY) sky++;
        }
        board.setMapSkyRows(sky);
    }

    // ── Sprite animation ticker + slide ─────────────────────────────────────

    private void startSpriteTicker() {
        spriteTicker = new AnimationTimer() {
            @Override
            public void handle(long nowNanos) {
                // The first frame after start only records the timestamp, because a zero
                // lastTickNanos means there is no earlier frame to measure from. A pending render
                // is still flushed.
                if (lastTickNanos == 0) { lastTickNanos = nowNanos; flushRender(); return; }
                // deltaMs runs on the speeded game clock; readMs is the same interval on the readable clock.
                double deltaMs = ((nowNanos - lastTickNanos) / 1_000_000.0) * animationSpeed;
                lastTickNanos = nowNanos;
                boolean dirty = false;
                // Dividing by the speed undoes the animationSpeed factor before readableSpeed() is
                // applied. With a 16 ms frame at speed 2, deltaMs is 32 and readMs is 16 ×
                // readableSpeed(). The 0.01 floor avoids dividing by zero when the speed is 0.
                double readMs = (deltaMs / Math.max(0.01, animationSpeed)) * readableSpeed();
                if (stepCamera(readMs)) dirty = true;
                // Screen-shake trauma and the impact zoom punch decay over time.
                if (shakeTrauma > 0 || zoomPunch > 0) {
                    shakeClockMs += deltaMs;
                    // Rumble lingers; other shakes die faster.
                    double decay = (shakeStyle == ImpactProfile.ShakeStyle.RUMBLE ? 1.2 : 2.0) * 1.2;
                    shakeTrauma = Math.max(0, shakeTrauma - decay * deltaMs / 1000.0);
                    // Exponential fade of the zoom punch.
                    zoomPunch *= Math.exp(-10.0 * deltaMs / 1000.0);
                    // Exponential decay never reaches zero by itself. Snapping tiny values to 0
                    // lets this branch stop forcing a repaint every frame.
                    if (zoomPunch < 0.0005) zoomPunch = 0;
                    dirty = true;
                }
                // Each struck creature's hit-stop counts down.
                if (!hitStops.isEmpty()) {
                    hitStops.replaceAll((c, ms) -> ms - deltaMs);
                    hitStops.values().removeIf(ms -> ms <= 0);
                }
                if (tickHeroFigures(deltaMs)) dirty = true;
                // Life-drop pulses fade out on the readable clock.
                if (!lifeDropPulse.isEmpty()) {
                    lifeDropPulse.replaceAll((k, ms) -> ms - readMs);
                    lifeDropPulse.values().removeIf(ms -> ms <= 0);
                    dirty = true;
                }
                // Impact bursts advance on the readable clock.
                if (!impactBursts.isEmpty()) {
                    impactBursts.removeIf(b -> !b.tick(readMs));
                    dirty = true;
                }
                // Creatures without sprites are skipped.
                for (Map.Entry<CreatureCard, CreatureAnim> e : creatureAnims.entrySet()) {
                    var opt = spritesFor(e.getKey());
                    if (opt.isEmpty()) continue;
                    CreatureSprites cs = opt.get();
                    CreatureAnim anim = e.getValue();
                    // Frozen creatures (each one's own hit-stop) keep their current pose until their stop expires.
                    if (hitStops.containsKey(e.getKey())) continue;
                    if (!idleAnimEnabled && anim.state() == SpriteState.IDLE) {
                        // Idle animation is switched off: the idle loop stays parked on its first frame,
                        // but other states still play out.
                        if (anim.parkOnFirstFrame()) dirty = true;
                        continue;
                    }
                    if (anim.tick(deltaMs, cs)) dirty = true;
                }
                if (!activeSlides.isEmpty()) {
                    var it = activeSlides.entrySet().iterator();
                    while (it.hasNext()) {
                        Slide s = it.next().getValue();
                        s.elapsedMs += deltaMs;
                        // Removal goes through the iterator so the map is not modified
                        // mid-iteration.
                        if (s.done()) it.remove();
                    }
                    dirty = true;
                }
                if (!dyingCreatures.isEmpty()) {
                    for (Dying d : dyingCreatures.values()) d.elapsedMs += deltaMs;
                    dyingCreatures.entrySet().removeIf(e -> e.getValue().done());
                    dirty = true;
                }
                if (!indicators.isEmpty()) {
                    var it = indicators.iterator();
                    while (it.hasNext()) {
                        var ind = it.next();
                        if (!ind.tick(readMs)) it.remove();
                    }
                    dirty = true;
                }
                if (!spellVfx.isEmpty()) {
                    var it = spellVfx.iterator();
                    while (it.hasNext()) {
                        if (!it.next().tick(deltaMs)) it.remove();
                    }
                    dirty = true;
                }
                // Card puppets age with the game clock.
                if (!puppets.isEmpty()) {
                    // Puppets only age here and are never removed by the ticker.
                    puppets.values().forEach(p -> p.ageMs += deltaMs);
                    dirty = true;
                }
                // Projectiles that finish this frame are dropped.
                if (!projectiles.isEmpty()) {
                    projectiles.removeIf(p -> !p.tick(deltaMs));
                    dirty = true;
                }
                if (!beamVfx.isEmpty()) {
                    var it = beamVfx.iterator();
                    while (it.hasNext()) if (!it.next().tick(deltaMs)) it.remove();
                    dirty = true;
                }
                if (!solBeams.isEmpty()) {
                    solBeams.removeIf(b -> !b.tick(deltaMs));
                    dirty = true;
                }
                if (statusIconsBlinking) dirty = true; // blink cycle animates the glyph; repaint each frame
                if (tileFxLooping) dirty = true;       // looping tile effects repaint each frame
                if (!shades.isEmpty()) {
                    for (Shade s : shades.values()) s.elapsedMs += deltaMs;
                    shades.entrySet().removeIf(e -> e.getValue().done());
                    dirty = true;
                }
                if (!threadVfx.isEmpty()) {
                    threadVfx.removeIf(t -> !t.tick(deltaMs));
                    dirty = true;
                }
                if (!swoopVfx.isEmpty()) {
                    swoopVfx.removeIf(sw -> !sw.tick(deltaMs));
                    dirty = true;
                }
                if (!soulVfx.isEmpty()) {
                    soulVfx.removeIf(sv -> !sv.tick(deltaMs));
                    dirty = true;
                }
                // The attack mark ages each frame; once released it fades out over 240 ms and is cleared.
                if (markedAttacker != null) {
                    markAgeMs += deltaMs;
                    // markReleasedMs stays at -1 until release, so it only accumulates after
                    // releaseAttacker. Clearing markedAttacker at 240 ms ends this branch.
                    if (markReleasedMs >= 0 && (markReleasedMs += deltaMs) >= 240) markedAttacker = null;
                    dirty = true;
                }
                // Hit reactions and light flickers expire once their time has run out.
                if (!hitReactions.isEmpty()) {
                    for (var hr : hitReactions.values()) hr.elapsedMs += deltaMs;
                    hitReactions.entrySet().removeIf(e -> e.getValue().done());
                    dirty = true;
                }
                if (!flickers.isEmpty()) {
                    for (var lf : flickers.values()) lf.elapsedMs += deltaMs;
                    flickers.entrySet().removeIf(e -> e.getValue().done());
                    dirty = true;
                }
                if (anySigilOnBoard()) dirty = true;
                // Bael effects advance while active.
                if (baelFx.active()) {
                    // Ticking Bael effects does not mark the frame dirty by itself. Repaints come
                    // from the status check below.
                    baelFx.tick(deltaMs);
                }
                // Creatures with a Bael status keep repainting.
                if (anyBaelStatusOnBoard()) dirty = true;
                // The dirty flag only raises the render request, while flushRender runs on every
                // frame.
                if (dirty) renderRequested = true;
                flushRender();
            }
        };
        spriteTicker.start();
    }

    public void dispose() {
        // The ticker may never have been started.
        if (spriteTicker != null) spriteTicker.stop();
        // Release the LightLayer pairings of both canvases.
        LightLayer.unpair(groundCanvas.getGraphicsContext2D(), groundLight.getGraphicsContext2D());
        LightLayer.unpair(canvas.getGraphicsContext2D(), topLight.getGraphicsContext2D());
        pinnedCreature = null;
    }

    /**
     * Animates a creature sliding from {@code from} to {@code to} over {@code durationMs}.
     */
    public void startSlide(CreatureCard creature, Tile from, Tile to, double durationMs) {
        startSlide(creature, from, to, durationMs, 0);
    }

    /**
     * Slides a creature from {@code from} to {@code to} like {@link #startSlide(CreatureCard, Tile, Tile,
     * double)}, with a lift of {@code liftTiles} tiles.
     */
    public void startSlide(CreatureCard creature, Tile from, Tile to, double durationMs, double liftTiles) {
        if (creature == null || from == null || to == null) return;
        heldPositions.remove(creature); // the slide owns position now; a stale hold would yank it back
        activeSlides.put(creature, new Slide(from.getCol(), from.getRow(),
            to.getCol(), to.getRow(), durationMs, liftTiles));
    }

    /**
     * Hovers a creature over its tile instead of translating it: for {@code durationMs} the body lifts
     * by {@code liftTiles} tiles.
     */
    public void startLevitate(CreatureCard creature, Tile at, double durationMs, double liftTiles) {
        if (creature == null || at == null) return;
        heldPositions.remove(creature); // a hover is in-place; a stale hold would yank it away
        // A levitation is a slide whose start and end tile are the same, with the levitate flag
        // set.
        activeSlides.put(creature, new Slide(at.getCol(), at.getRow(),
            at.getCol(), at.getRow(), durationMs, liftTiles, true));
    }

    /**
     * Keeps a creature drawn at {@code at} until a slide takes over.
     */
    public void holdCreatureAt(CreatureCard creature, Tile at) {
        if (creature == null || at == null) return;
        // A second hold replaces the first. startSlide and startLevitate drop the hold.
        heldPositions.put(creature, new double[]{at.getCol(), at.getRow()});
    }

    /**
     * Plays a creature's death at {@code from} over {@code durationMs}.
     */
    public void startDeath(CreatureCard creature, Tile from, double durationMs) {
        if (creature == null || from == null) return;
        // Starting a death again for the same creature replaces its earlier death timer.
        dyingCreatures.put(creature, new Dying(from.getCol(), from.getRow(), durationMs));
    }

    /**
     * Records a hit reaction for a living struck creature, knocked away from the attacker. Knockback
     * motion is off in reduced-motion mode.
     */
    private void showHitReaction(CreatureCard struck, CreatureCard attacker,
                                 double stopMs, double recoil, double flash, boolean strobe) {
        // Dead creatures get no reaction, but landHit still applies shake and burst for them.
        if (struck == null || !struck.isAlive()) return;
        double dir = knockDir(struck, attacker);
        hitReactions.put(struck, new HitReaction(dir, stopMs, !reducedMotion, recoil, flash, strobe));
        render();
    }

    /**
     * Which way {@code struck} is thrown, +1 or -1: away from the {@code attacker}'s side of the board,
     * or toward the struck creature's own rear when the attacker has no side. Shared by knockback and
     * bursts.
     */
    private double knockDir(CreatureCard struck, CreatureCard attacker) {
        if (attacker != null && board.getPlayerSide(attacker.getOwnerId()) != null) {
            return board.getPlayerSide(attacker.getOwnerId()) == BoardSide.LEFT ? 1 : -1;
        }
        // When the struck owner's side is LEFT or unknown, the direction is -1.
        return board.getPlayerSide(struck.getOwnerId()) == BoardSide.RIGHT ? 1 : -1;
    }

    /**
     * Lands a strike on {@code struck}: hit-stop, hit reaction, screen shake, zoom punch and an optional
     * impact burst. {@code tick} marks damage-over-time hits, which get no stop and a muted reaction.
     * Returns the hit-stop in ms.
     */
    public double landHit(CreatureCard struck, CreatureCard attacker, Tile at,
                          int damage, boolean burst, ImpactProfile profile, boolean tick) {
        if (struck == null) return 0;
        if (profile == null) profile = ImpactProfile.SLASH;
        BattleSfx.hit(attacker, profile);
        // Lethality is read from the creature's current state, so the damage must already be
        // applied before this call.
        boolean lethal = !struck.isAlive();
        if (!lethal && !tick && damage > 0) BattleSfx.cry(struck, "hurt"); // the struck creature's hurt cry
        // Full impact is damage worth half the struck creature's health; light taps read quiet.
        double weight = lethal ? 1
            : Math.min(1, Math.max(0, (double) damage / (Math.max(1, struck.getMaxHealth()) * 0.5)));
        // The profile scales the hit-stop; ticks get none.
        double stopMs = tick || profile.stop <= 0 ? 0
            : readableMs(Math.min(140, (30 + 80 * weight) * profile.stop));
        if (stopMs > 0) {
            // Hit-stop freezes the struck creature and the attacker alike.
            hitStops.put(struck, stopMs);
            if (attacker != null) hitStops.put(attacker, stopMs);
        }
        // Ticks get a muffled recoil and flash.
        showHitReaction(struck, attacker, stopMs,
            profile.recoil * (tick ? 0.3 : 1), profile.flash * (tick ? 0.6 : 1), profile.strobe);
        if (!reducedMotion && !tick) {
            // Heavier hits and kills shake harder; the profile picks the shake style.
            double trauma = (0.3 + 0.45 * weight + (lethal ? 0.2 : 0)) * profile.shake;
            // Only a stronger shake replaces the current one, so a light hit neither cuts a heavy
            // shake short nor changes its style.
            if (profile.shakeStyle != ImpactProfile.ShakeStyle.NONE && trauma > shakeTrauma) {
                shakeTrauma = Math.min(1, trauma);
                shakeStyle = profile.shakeStyle;
            }
            // The contact zoom scales with the profile's punch.
            if (camEnabled && profile.punch > 0)
                zoomPunch = Math.max(zoomPunch, (0.015 + 0.035 * weight) * profile.punch);
        }
        if (burst && at != null) {
            double dir = knockDir(struck, attacker);
            // The burst sits slightly toward the attacker's side of the tile.
            double x = tileCenterX(at) - (attacker == null ? 0 : dir * tileSize * 0.2);
            double y = boardStartY() + (at.getRow() + 0.45) * tileSize;
            // Ticks get a small burst; heavier hits a bigger one.
            double size = tileSize * (tick ? 0.7 : 0.8 + 0.5 * weight);
            impactBursts.add(new ImpactBurstVfx(x, y, size, profile.burst,
                profile.tint(flickerColorFor(attacker)), attacker == null ? 0 : dir, tick ? 0 : weight,
                onReadableClock(stopMs)));
        }
        render();
        return stopMs;
    }

    /** How bright a creature's hit flash is right now — 0 when it isn't reacting. */
    private double hitFlashFor(CreatureCard creature) {
        HitReaction hit = hitReactions.get(creature);
        return hit == null ? 0 : hit.flash();
    }

    // ── Attack mark ──────────────────────────────────────────────────────────
    //
    // One creature at a time can be marked as the attacker; the mark fades in and, once released, fades out.

    /**
     * Marks {@code creature} as the attacker; marking a different creature restarts the fade-in.
     */
    public void markAttacker(CreatureCard creature) {
        if (creature == null) return;
        if (creature != markedAttacker) { markedAttacker = creature; markAgeMs = 0; }
        // Marking the same creature again cancels a pending release without restarting the
        // fade-in.
        markReleasedMs = -1;
        render();
    }

    /**
     * Starts the fade-out of the mark if {@code creature} is the marked attacker and not yet released.
     */
    public void releaseAttacker(CreatureCard creature) {
        // Repeated releases are ignored so the fade-out does not restart.
        if (creature == null || creature != markedAttacker || markReleasedMs >= 0) return;
        markReleasedMs = 0;
    }

    /** Opacity of the attack mark: fades in over 90 ms and out over 240 ms after release. */
    private double markAlpha() {
        // For example, 45 ms after marking gives 0.5 in, and 120 ms after release gives 0.5 out.
        // The lower value wins.
        double in = Math.min(1, markAgeMs / 90);
        double out = markReleasedMs < 0 ? 1 : 1 - markReleasedMs / 240;
        return clamp(Math.min(in, out), 0, 1);
    }

    /** The owner's relation colour, as used by {@link #relationColor}. */
    public Color relationColorOf(PlayerId owner) {
        return relationColor(owner);
    }

    /** True when {@code owner} is the viewer or an ally of the viewer. A null owner is not a friend. */
    public boolean isFriendly(PlayerId owner) {
        // Without a viewerId, the current player stands in as the viewer.
        PlayerId viewer = viewerId != null ? viewerId : gameState.getCurrentPlayerId();
        return owner != null && (owner == viewer || owner.isAlliedWith(viewer));
    }

    /** The owner line for the detail panel: which player a card belongs to and how they stand against
     *  the viewer. Null when the owner is unknown. */
    public CardDetailPanel.Owner ownerLineOf(PlayerId owner) {
        Player op = owner != null ? gameState.getPlayer(owner) : null;
        if (op == null) return null;
        PlayerId viewer = viewerId != null ? viewerId : gameState.getCurrentPlayerId();
        return new CardDetailPanel.Owner(op.getName(),
            owner == viewer ? "You" : owner.isAlliedWith(viewer) ? "Ally" : "Enemy",
            relationColor(owner), avatarColor(owner));
    }

    /** Owner relation as a colour: you gold, an ally green, an enemy red. */
    private Color relationColor(PlayerId owner) {
        PlayerId viewer = viewerId != null ? viewerId : gameState.getCurrentPlayerId();
        // The viewer match is checked before alliance. Any other owner that is not allied,
        // including null, gets the enemy colour.
        return owner == viewer ? REL_YOU
            : (owner != null && owner.isAlliedWith(viewer)) ? REL_ALLY : REL_ENEMY;
    }

    /** The mark's colour: the relation colour of the creature's owner, more saturated and slightly
     *  brighter. */
    private Color markColor(CreatureCard creature) {
        // deriveColor keeps the hue, multiplies saturation by 1.6 and brightness by 1.05, and
        // leaves opacity unchanged.
        return relationColor(creature.getOwnerId()).deriveColor(0, 1.6, 1.05, 1.0);
    }
}

package org.example.kardgame.gameplay.view;
import java.util.ArrayList;
import java.util.Collection;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.BiPredicate;
import javafx.application.Platform;
import javafx.scene.canvas.Canvas;
import javafx.scene.canvas.GraphicsContext;
import javafx.scene.effect.BlendMode;
import javafx.scene.image.Image;
import javafx.scene.paint.Color;
import javafx.scene.transform.Affine;
import org.example.kardgame.gameplay.model.board.Board;
import org.example.kardgame.gameplay.model.board.Tile;
import org.example.kardgame.gameplay.model.card.Card;
import org.example.kardgame.gameplay.model.card.CreatureCard;
import org.example.kardgame.gameplay.model.card.MythosSpellCard;
import org.example.kardgame.gameplay.model.card.SpellCard;
import org.example.kardgame.gameplay.model.enums.AttackPattern;
import org.example.kardgame.gameplay.model.enums.BoardSide;
import org.example.kardgame.gameplay.model.enums.PlayerId;
import org.example.kardgame.gameplay.model.enums.SpellType;
import org.example.kardgame.gameplay.model.modifier.Status;
import org.example.kardgame.gameplay.view.grimoire.CardArt;
import org.example.kardgame.gameplay.view.indicator.BeamVfx;
import org.example.kardgame.gameplay.view.indicator.FloatingIndicator;
import org.example.kardgame.gameplay.view.indicator.IndicatorKind;
import org.example.kardgame.gameplay.view.sprite.CreatureAnim;
import org.example.kardgame.gameplay.view.sprite.CreatureSprites;
import org.example.kardgame.gameplay.view.sprite.SlashDirection;
import org.example.kardgame.gameplay.view.sprite.SpriteRegistry;
import org.example.kardgame.gameplay.view.sprite.SpriteSheet;
import org.example.kardgame.gameplay.view.sprite.SpriteState;
import org.example.kardgame.gameplay.view.vfx.ImpactProfile;
import org.example.kardgame.gameplay.view.vfx.SolBeamVfx;
import org.example.kardgame.gameplay.view.vfx.SpellLaunches;
import org.example.kardgame.ui.Passage;

/**
 * Board view: draws tiles, creatures (sprite frames), hero avatars, and floating indicators.
 */
public class GameBoardView {

    private static final Color BG = Color.web("#111111");   ///< Base fill when there is no background image.

    private final Canvas canvas;        ///< Board layer (creatures, avatars, spell effects, indicators).
    // Board wallpaper and its lighting, each on its own canvas.
    private final Canvas groundCanvas;   ///< Wallpaper or base fill, plus tiles and tile FX.
    private final Canvas groundLight;    ///< Ground lighting layer.
    private final Canvas topLight;       ///< Top lighting layer.
    private final Canvas hudCanvas;     ///< HUD and tooltips — NOT under the camera.
    private final Board board;
    private final SpriteRegistry sprites;            ///< Manages all sprite sheet loading.
    private Image backgroundImage;                   ///< Board background image.

    private double tileSize;

    // ── Camera zoom ─────────────────────────────────────────────────────
    // Toggle with setCinematicEnabled(). When enabled, focusOnTile zooms in on a tile and
    // focusReset eases back out to the full board. When disabled, focusOnTile does nothing.
    private boolean camEnabled = false;
    private boolean idleAnimEnabled = true;
    private boolean camInited = false;               ///< True once the camera was centred on the first frame.
    // Current (drawn) camera: uniform scale + the world point held at the view centre.
    private double camScale = 1.0, camFocusX, camFocusY;
    // Target (eased toward): same shape.
    private double camTargetScale = 1.0, camTargetFocusX, camTargetFocusY;
    // Spring velocity for the three camera channels (focus X, focus Y, and log-scale),
    // carried from one easing step to the next.
    private final double[] camVel = new double[3];
    private Card selectedCard = null;                ///< Card currently in placement mode (null = none).

    private final Map<CreatureCard, CreatureAnim> creatureAnims = new HashMap<>();   ///< Per-creature sprite state.
    private final List<FloatingIndicator> indicators = new ArrayList<>();            ///< Active floating numbers.
    private final List<BeamVfx> beamVfx = new ArrayList<>();                          ///< Active beam effects.
    /** Active sun-beam lasers. */
    private final List<SolBeamVfx> solBeams = new ArrayList<>();
    private double shakeTrauma, shakeClockMs;
    private double zoomPunch;                                  ///< Current push-in amount (0=off, 1=full punch).
    private ImpactProfile.ShakeStyle shakeStyle = ImpactProfile.ShakeStyle.KICK;  ///< How the impact shakes.
    /**
     * Read once when the view is created.
     */
    private boolean reducedMotion = GameBoardView.PREFS
            .getBoolean("reducedMotion", false);                  ///< Suppresses screen shake; read from preferences.
    private boolean painting;                          ///< True while a frame is being painted.
    /**
     * The cache is keyed by creature identity and is only filled while a frame paints.
     */
    private final Map<CreatureCard, EnumSet<Status>> paintStatuses = new IdentityHashMap<>();   ///< Per-frame cache, cleared around each paint.
    private boolean tileFxLooping;               ///< Whether this frame's tile FX are still animating.

    // ── Web startup: held paints + background hero load ─────────────────
    // While the loading splash stands nothing is painted; setupLoaded makes the held load once-only.
    private boolean setupLoaded;
    private boolean holdPaint;
    private boolean deferHeroes;
    /**
     * Each entry is {PlayerId, hero key}; loadInBackground casts p[0] and p[1] in that order.
     */
    private final List<Object[]> pendingHeroes = new ArrayList<>();     // {PlayerId, key} deferred

    private List<Card> matchCards = List.of();    // the cards this match uses — warmed during preload
    // Disguise art name per creature (display only).
    private final Map<CreatureCard, String> displayForms = new IdentityHashMap<>();

    private boolean renderRequested = true;
    private boolean battlePhase = false; ///< When true, placement tiles are not drawn.
    private double animationSpeed = 1.0; ///< Animation speed multiplier: 1=normal.

    /**
     * Spawn preview: when non-null and no card is selected, spawn tiles are drawn
     * for the tiles this predicate accepts.
     */
    private BiPredicate<Integer, Integer> spawnPreview;

    // ── Hero figures ────────────────────────────────────────────────────
    private final Map<PlayerId, HeroFigure> heroFigures = new HashMap<>();
    /**
     * Seats found to have no figure are not looked up again when loading.
     */
    private final Set<PlayerId> heroWithoutFigure = new HashSet<>();   ///< Players known to have no figure.

    /** A hero's sprite set with its bounds, frame size and current hit reaction. */
    private static final class HeroFigure {
        final String key;
        final CreatureSprites sprites;
        final CreatureAnim anim = new CreatureAnim();
        final double bx, by, bw, bh;
        final double fw, fh;
        HitReaction hit;

        /**
         * bounds must hold four values in the order x, y, width, height.
         */
        HeroFigure(String key, CreatureSprites sprites, double[] bounds, double fw, double fh) {
            this.key = key;
            this.sprites = sprites;
            bx = bounds[0];
            by = bounds[1];
            bw = bounds[2];
            bh = bounds[3];
            this.fw = fw;
            this.fh = fh;
        }
    }

    /** Plays a BEAM attacker's beam from its tile toward the side it faces. */
    public void showBeam(CreatureCard attacker, Tile from) {
        if (attacker == null || from == null || sprites == null) return;
        if (attacker.getAttackPattern() != AttackPattern.BEAM) return;
        var frames = sprites.getBeamFrames(attacker.getRace(), artName(attacker));
        if (frames == null || frames.isEmpty()) return;
        // The LEFT side's creatures face right.
        boolean facingRight = board.getPlayerSide(attacker.getOwnerId()) == BoardSide.LEFT;
        // Length is at least one tile, so the beam is never zero-length.
        double tiles = Math.max(1, attacker.effectiveRange());
        // The beam starts near the tile's front edge: 92% across when facing right, 8% when facing
        // left.
        double beamStartX = facingRight
                ? tileX(from.getCol()) + tileSize * 0.92
                : tileX(from.getCol()) + tileSize * 0.08;
        double beamCy = boardStartY() + (from.getRow() + 0.38) * tileSize;
        beamVfx.add(new BeamVfx(beamStartX, beamCy,
                tileSize * tiles, tileSize * 1.25,
                facingRight, frames, /*ms/frame*/ 55));
        render();
    }

    /**
     * Starts a sun-beam laser along the tile's row, toward the last column on the side
     * the creature faces.
     *
     * @return the laser it fired, or null when no creature or tile is given
     */
    public SolBeamVfx showSolBeam(CreatureCard ra, Tile at) {
        if (ra == null || at == null) return null;
        boolean facingRight = board.getPlayerSide(ra.getOwnerId()) == BoardSide.LEFT;
        int maxCols = board.getCols();
        // The laser gets the board's left edge and the row's top, and spans from the attacker's
        // column to the last column on the faced side.
        SolBeamVfx fx = new SolBeamVfx(boardStartX(), boardStartY() + at.getRow() * tileSize,
                tileSize, at.getCol(), facingRight ? maxCols - 1 : 0);
        solBeams.add(fx);
        render();
        return fx;
    }

    /** Damage hit a player → floating number above their hero. */
    public void showPlayerDamageIndicator(PlayerId pid, int amount) {
        spawnIndicatorOverAvatar(pid, amount, IndicatorKind.DAMAGE);
    }

    /**
     * Floats a hit word over a hero, with the matching sound: "DODGED" shows a dodge
     * indicator, any other word is shown as a pierce ("PIERCED") or block indicator.
     * No-op when the word or player is missing, or the hero has no chest anchor.
     */
    public void showHeroHitWord(PlayerId pid, String word) {
        double[] at = (word == null || pid == null) ? null : heroChest(pid);
        if (at == null) return;
        // Every word other than "DODGED", "PIERCED" included, plays the shield sound.
        BattleSfx.shared("DODGED".equals(word) ? "dodge" : "shield");
        double y = at[1] - tileSize * 0.75;
        indicators.add("DODGED".equals(word)
                ? new FloatingIndicator(at[0], y, 0, IndicatorKind.DODGE)
                : new FloatingIndicator(at[0], y, word, "PIERCED".equals(word)
                ? IndicatorKind.PIERCE : IndicatorKind.BLOCK));
        render();
    }

    /** Spawn a floating indicator over a hero avatar. */
    private void spawnIndicatorOverAvatar(PlayerId pid, int amount, IndicatorKind kind) {
        // Non-positive amounts float no number.
        if (amount <= 0 || pid == null) return;
        // Anchor on the hero image's chest, not the field tile.
        double[] chest = heroChest(pid);
        if (chest == null) return;
        showIndicatorAt(chest[0], chest[1] - tileSize * 0.35, amount, kind);
    }

    /** The tile center / upper third in pixel-coords. */
    private double tileCenterX(Tile t) { return boardStartX() + (t.getCol() + 0.5) * tileSize; }

    private double tileTopThird(Tile t) { return boardStartY() + (t.getRow() + 0.40) * tileSize; }

    /**
     * Override the sprite state for a creature.
     *
     * @param state the new sprite state for the creature
     */
    public void setCreatureSpriteState(CreatureCard creature, SpriteState state) {
        if (creature == null) return;
        creatureAnims.computeIfAbsent(creature, c -> new CreatureAnim()).setState(state);
        render();
    }

    /** Restarts the given sprite state for a creature from its beginning. */
    public void restartCreatureSpriteState(CreatureCard creature, SpriteState state) {
        if (creature == null) return;
        animFor(creature).restart(state);
        render();
    }

    /**
     * Sets a sprite state and skips to the given fraction of its frames.
     *
     * @return the remaining duration of the sheet in ms, or 0 when there is no sheet
     */
    public double setCreatureSpriteStateFrom(CreatureCard creature, SpriteState state, double fraction) {
        // The state is set and a repaint requested even when no sheet exists. In that case 0 is
        // returned.
        setCreatureSpriteState(creature, state);
        SpriteSheet sheet = creature == null ? null
                : spritesFor(creature).flatMap(cs -> cs.sheet(state)).orElse(null);
        if (sheet == null) return 0;
        int n = sheet.frameCount();
        // Rounds the fraction to a frame and keeps at least the last frame playing. With 8 frames,
        // 0.5 skips 4 and 1.0 skips 7, not 8.
        int skip = Math.min(n - 1, (int) Math.round(n * fraction));
        animFor(creature).skipTo(skip);
        // Remaining time covers the frames not skipped. With 50 ms frames, 8 frames and a skip of
        // 4, this is 200 ms.
        return sheet.frameDurationMs() * (n - skip);
    }

    private CreatureAnim animFor(CreatureCard c) {
        return creatureAnims.computeIfAbsent(c, k -> new CreatureAnim());
    }

    /**
     * Warm the given cards' sprites. On web ("kardgame.web"), the first call holds paints and
     * the loading splash while heroes and art load on a background thread; later calls load
     * on a background thread without a hold. Otherwise the load runs in place.
     */
    public void preloadSprites(Collection<? extends CreatureCard> cards) {
        if (sprites == null) return;
        if (!Boolean.getBoolean("kardgame.web")) { preloadNow(cards); return; }
        // The loader thread works on a snapshot, not on the caller's collection.
        List<CreatureCard> copy = new ArrayList<>(cards);
        // Only the first web call holds paints; later calls just load on a daemon thread.
        if (setupLoaded) {
            Thread t = new Thread(() -> preloadNow(copy), "sprite-preload");
            // A daemon thread does not keep the JVM alive if loading is still running at exit.
            t.setDaemon(true);
            t.start();
            return;
        }
        // Set before anything else, so the hold and deferred hero load are only ever set up once.
        setupLoaded = true;
        // The returned runnable lifts the splash hold; it is run in loadInBackground's finally
        // block.
        Runnable release = Passage.hold();
        holdPaint = true;
        deferHeroes = true;
        Platform.runLater(() -> {
            Thread t = new Thread(() -> loadInBackground(copy, release), "sprite-preload");
            t.setDaemon(true);
            t.start();
        });
    }

    /**
     * Loads the hero figures first and then lifts the paint hold; after that warms the
     * match's card art, creature sprites and FX.
     */
    private void loadInBackground(List<CreatureCard> cards, Runnable release) {
        try {
            // Named heroes first, then every seat still without a figure.
            List<Object[]> named = new ArrayList<>(pendingHeroes);
            pendingHeroes.clear();
            deferHeroes = false;
            List<PlayerId> seats = new ArrayList<>(board.getAllAvatars().keySet());
            int total = seats.size(); int done = 0;
            for (Object[] p : named) {
                heroNote(done++, total);
                HeroFigure f = loadHeroFigure((String) p[1]);
                if (f != null) heroFigures.put((PlayerId) p[0], f);
            }
            for (PlayerId pid : seats) {
                if (!heroFigures.containsKey(pid) && !heroWithoutFigure.contains(pid)) {
                    // Named heroes also advance the count, so the value is capped at the seat
                    // total.
                    heroNote(Math.min(done++, total), total);
                    heroFigure(pid);
                }
            }
            // A final note at the total fills the progress bar even when every seat already had a
            // figure.
            heroNote(total, total);
        } catch (RuntimeException e) {
            System.err.println("[GameBoardView] Hero sprites: " + e);
        // Lifted even when the hero load fails, so the splash never stays stuck.
        } finally {
            // Runs on the FX thread: the hold is cleared and a repaint requested before the splash
            // is released.
            Platform.runLater(() -> { holdPaint = false; render(); release.run(); });
        }
        // Art and FX load after the hold is lifted, so the board shows while they warm. A failure
        // here is only logged.
        try {
            preloadMatchArt();
            preloadNow(cards);
            preloadMatchFx(cards);
        } catch (RuntimeException e) {
            System.err.println("[GameBoardView] Sprite preload: " + e);
        }
    }

    /** The cards this match uses; their art is warmed during the preload. */
    public void setMatchCards(List<Card> cards) { matchCards = cards; }

    private void preloadMatchArt() {
        // Unique names only, in dealt order; portraits for the first 150 of them,
        // plus spell FX and projectile frames for mythos spells.
        Set<String> seen = new HashSet<>();
        for (Card c : matchCards) {
            // Duplicate names are skipped, so each name is warmed once and counts once toward the
            // portrait limit.
            if (c == null || !seen.add(c.getName())) continue;
            // The limit counts unique names, the current one included, and spells count toward it
            // too.
            if (seen.size() <= 150) CardArt.portrait(c);
            if (c instanceof MythosSpellCard skill && sprites != null) {
                String id = skill.getDef().id();
                sprites.getSpellFxFrames(id);
                String prj = SpellLaunches.forSkill(id).projectile();
                // A null projectile means the skill launches none, so there are no frames to load.
                if (prj != null) sprites.getSpellProjectileFrames(prj);
            }
        }
    }

    /** Warms the shared FX and the card FX of each distinct creature. */
    private void preloadMatchFx(Collection<? extends CreatureCard> cards) {
        if (sprites == null) return;
        sprites.preloadSharedFx();
        Set<String> done = new HashSet<>();
        // Deduplicated by race and real name, while the FX loaded use the drawn art name.
        for (CreatureCard c : cards)
            if (c != null && done.add(c.getRace() + "/" + c.getName()))
                        sprites.preloadCardFx(c.getRace(), artName(c));
    }

    /** Reports the hero-loading progress on the loading splash. */
    private static void heroNote(int done, int total) {
        String text = "Heroes " + done + " of " + total;
        // With no seats the bar shows full instead of dividing by zero.
        double part = total == 0 ? 1 : (double) done / total;
        // Progress is posted to the FX thread because this runs on the loader thread.
        Platform.runLater(() -> Passage.note(text, part));
    }

    private void preloadNow(Collection<? extends CreatureCard> cards) {
        for (CreatureCard c : cards) {
            if (c == null) continue;
            spritesFor(c);
            // Attack frames: all cleave directions, or the slash.
            if (c.getAttackPattern() == AttackPattern.CLEAVE) {
                // Every cleave direction is loaded, since each direction has its own frames.
                for (SlashDirection d : SlashDirection.values())
                    sprites.getCleaveFrames(c.getRace(), artName(c), d);
            } else {
                sprites.getSlashFrames(c.getRace(), artName(c));
            }
            sprites.getAbilityFrames(c.getRace(), artName(c));
            if (c.getAttackPattern() == AttackPattern.BEAM)
                sprites.getBeamFrames(c.getRace(), artName(c));
        }
        // Shared effects.
        sprites.getShieldFrames();
        sprites.getSigilFrames();
        sprites.getRageFrames();
        // Cast frames for every spell type.
        for (var t : SpellType.values()) sprites.getSpellCastFrames(t);
    }

    /** The creature's sprite set, under its drawn art name. */
    private Optional<CreatureSprites> spritesFor(CreatureCard c) {
        return sprites == null ? Optional.empty() : sprites.spritesFor(c, artName(c));
    }

    /**
     * Draw a creature with another form's art. Passing null or the creature's own name
     * drops the mapping. Display only; one render.
     */
    public void setDisplayForm(CreatureCard c, String formName) {
        if (c == null) return;
        // Removing the mapping rather than storing the own name makes artName fall back to the
        // card name.
        if (formName == null || formName.equals(c.getName())) displayForms.remove(c);
        else displayForms.put(c, formName);
        render();
    }

    /** Clear a creature's disguise. */
    public void clearDisplayForm(CreatureCard c) { if (c != null) displayForms.remove(c); }

    /** The art name to draw a creature under — its disguise, else its own name. */
    private String artName(CreatureCard c) {
        // The map is keyed by identity, so two equal cards keep separate disguises.
        String worn = displayForms.get(c);
        return worn != null ? worn : c.getName();
    }

    /** Requests a full repaint; requests are coalesced into one paint. */
    public void render() {
        // This only sets the flag; flushRender paints at most once however many calls came in.
        renderRequested = true;
    }

    /** Paints once if any caller asked for a repaint. */
    private void flushRender() {
        if (!renderRequested) return;
        renderRequested = false;
        paint();
    }

    private void paint() {
        // Paints are held: keep the repaint owed.
        if (holdPaint) { renderRequested = true; return; }
        painting = true;
        // The status cache is cleared both before and after the frame, so no entry outlives the
        // paint that filled it.
        paintStatuses.clear();
        try {
            paintFrame();
        } finally {
            painting = false;
            paintStatuses.clear();
        }
    }

    /**
     * Draw the board.
     *
     * <p>Order of operations:
     * <ol>
     *   <li>Clear the layers, draw the background</li>
     *   <li>Ground layer (shaken and zoomed): placement tiles, spawn preview, tile FX and auras</li>
     *   <li>Board layer (shaken and zoomed): creatures, avatars, spell targeting, spell VFX, indicators</li>
     *   <li>HUD layer: HUD, then a tooltip or the focused hand card</li>
     * </ol>
     */
    private void paintFrame() {
        GraphicsContext ground = groundCanvas.getGraphicsContext2D(); // wallpaper
        GraphicsContext gc = canvas.getGraphicsContext2D();      // board sprites
        GraphicsContext hud = hudCanvas.getGraphicsContext2D();  // HUD — stays upright/clean
        double w = canvas.getWidth(), h = canvas.getHeight();

        clearLayer(gc, w, h);
        clearLayer(hud, w, h);
        clearLayer(groundLight.getGraphicsContext2D(), w, h);
        clearLayer(topLight.getGraphicsContext2D(), w, h);

        if (backgroundImage != null) ground.drawImage(backgroundImage, 0, 0, w, h);
        else { ground.setFill(BG); ground.fillRect(0, 0, w, h); }

        // First frame: centre the camera focus on the canvas.
        if (!camInited) {
            camFocusX = camTargetFocusX = w / 2.0;
            camFocusY = camTargetFocusY = h / 2.0;
            camInited = true;
        }
        // ── Ground layer: shaken AND zoomed ──
        ground.save();                          applyShake(ground); applyCameraTransform(ground);
        // Placement tiles only outside the battle phase while a card is selected.
        if (!battlePhase && selectedCard != null) {
            drawTiles(ground);
            if (selectedCard instanceof SpellCard) drawGrid(ground);
        }

        // Spawn preview when no card is selected.
        if (spawnPreview != null && selectedCard == null) {
            drawSpawnTiles(ground);
        }

        // Tile FX and auras are always drawn; non-short-circuit OR so every one runs.
        tileFxLooping = drawTileFx(ground) | drawBannerAuras(ground) | drawRowAuras(ground);
        ground.restore();
        // ── Board layer: shaken AND zoomed ──
        gc.save();                              applyShake(gc); applyCameraTransform(gc);
        detectArrivals();
        drawCreatures(gc);
        drawAvatars(gc);
        drawSpellTargeting(gc);
        drawSpellVfx(gc);
        drawIndicators(gc);                // floating damage numbers
        gc.restore();
        // ── HUD layer (never shaken, never zoomed) ──
        drawHud(hud);
        // A creature or avatar tooltip takes the slot; otherwise the focused hand card is shown.
        if (!drawCreatureTooltip(hud) && !drawAvatarTooltip(hud))
            drawFocusedHandCard(hud);
    }

    // ════════════════════════════════════════════════════════════
    // Screen shake
    // ════════════════════════════════════════════════════════════

    /** Clear a layer after resetting its transform, alpha and blend mode. */
    private static void clearLayer(GraphicsContext g, double w, double h) {
        // The transform is reset first so that clearRect covers the whole canvas, not a shaken or
        // zoomed region. Alpha and blend mode are also reset so that drawing starts at defaults.
        g.setTransform(new Affine());
        g.setGlobalAlpha(1.0);
        g.setGlobalBlendMode(BlendMode.SRC_OVER);
        g.clearRect(0, 0, w, h);
    }

    /**
     * Translate the graphics context by a jitter offset that scales with the square of
     * the shake trauma. Uses two overlapping sine waves per axis at irregular
     * frequencies for a "handheld camera" texture.
     */
    private void applyShake(GraphicsContext gc) {
        if (shakeTrauma <= 0 || reducedMotion) return;
        // Per-style rate and axis weights; same trauma² amplitude.
        double rate, wx, wy;
        switch (shakeStyle) {
            case JOLT   -> { rate = 1.2; wx = 0.35; wy = 1.0; }   // mostly vertical
            case RUMBLE -> { rate = 0.45; wx = 0.6; wy = 0.9; }
            case BUZZ   -> { rate = 2.6; wx = 0.8; wy = 0.8; }
            default     -> { rate = 1.0;  wx = 1.0; wy = 0.6; }
        }
        double t = shakeClockMs * rate;
        // Amplitude grows with trauma squared: trauma 0.5 gives 3 px, and 1.0 gives 12 px.
        double amp = 12.0 * shakeTrauma * shakeTrauma;
        // Each sum lies within ±1.5, so dividing by 1.5 below keeps the offset within amp times
        // the axis weight.
        double dx = Math.sin(t * 0.071) + 0.5 * Math.sin(t * 0.173 + 1.7);
        double dy = Math.sin(t * 0.089 + 0.6) + 0.5 * Math.sin(t * 0.151 + 2.9);
        gc.translate(amp * (dx / 1.5) * wx, amp * (dy / 1.5) * wy);
    }

    /**
     * Apply the camera transform to a gc: the focus point lands on the view centre at
     * camScale. {@code zoomPunch} rides on top as the impact push.
     */
    private void applyCameraTransform(GraphicsContext gc) {
        double cx = canvas.getWidth() / 2.0, cy = canvas.getHeight() / 2.0;
        // A punch of 1 doubles the current scale for that frame.
        double s = camScale * (1.0 + zoomPunch);
        // A world point p lands at cx + s * (p - focus). With the focus at the view centre and s
        // at 1, the translation is zero.
        gc.translate(cx - s * camFocusX, cy - s * camFocusY);
        gc.scale(s, s);
    }

    /** Steps the camera toward its target; returns whether it is still moving. */
    private boolean stepCamera(double deltaMs) {
        double lnS = Math.log(camScale), lnT = Math.log(camTargetScale);
        // The scale tolerance is in log units, so 0.002 is about a 0.2% difference in scale at any
        // zoom.
        boolean atRest = Math.abs(camFocusX - camTargetFocusX) < 0.5
                && Math.abs(camFocusY - camTargetFocusY) < 0.5
                && Math.abs(lnS - lnT) < 0.002
                && Math.abs(camVel[0]) < 1 && Math.abs(camVel[1]) < 1 && Math.abs(camVel[2]) < 0.005;
        // Snap exactly when settled so a finished move stops repainting.
        if (atRest) {
            camScale = camTargetScale; camFocusX = camTargetFocusX; camFocusY = camTargetFocusY;
            camVel[0] = camVel[1] = camVel[2] = 0; return false;
        }
        double dt = Math.min(deltaMs, 50) / 1000.0;   // clamped: a stalled frame can't fling the camera
        camFocusX = smoothDamp(camFocusX, camTargetFocusX, 0, dt);
        camFocusY = smoothDamp(camFocusY, camTargetFocusY, 1, dt);
        // Scale is eased in log space, so zooming from 1.0 to 2.2 and back eases by the same ratio
        // each way. It requires camScale and camTargetScale to stay above zero.
        camScale = Math.exp(smoothDamp(lnS, lnT, 2, dt));
        return true;
    }

    // A critically-damped spring in the manner of Unity's SmoothDamp. Velocity is carried
    // between calls, so a retarget keeps the current speed.
    private double smoothDamp(double cur, double target, int axis, double dt) {
        final double omega = 9.090909090909092;      // about 1 / 0.110 s settle time
        double x = omega * dt;
        // This polynomial approximates exp(-x), the spring's decay over one step. At 60 fps, dt is
        // about 0.0167 and x about 0.152, giving k of about 0.86.
        double k = 1.0 / (1.0 + x + 0.48 * x * x + 0.235 * x * x * x);
        double change = cur - target;
        double temp = (camVel[axis] + omega * change) * dt;
        camVel[axis] = (camVel[axis] - omega * temp) * k;
        // The carried velocity is updated before the new position is built from it, so a moved
        // target bends the current motion instead of restarting it.
        return target + (change + temp) * k;
    }

    /** Focus (zoom in on) a tile with a nice zoom preset. */
    public void focusOnTile(Tile tile) {
        if (tile == null) return;
        focusOnTile(tile.getRow(), tile.getCol());
    }

    public void focusOnTile(int row, int col) {
        // Only focusing is gated; focusReset always retargets to the full board.
        if (!camEnabled) return;                         // camera is opt-in; off = plain board
        camTargetScale = 2.2;                                    // "nice" zoom level
        camTargetFocusX = tileX(col) + tileSize / 2.0; // world center of this tile
        camTargetFocusY = tileY(row) + tileSize / 2.0;
    }

    public void focusReset() {
        // Full board shot, centred, at neutral scale.
        camTargetScale = 1.0;
        camTargetFocusX = canvas.getWidth() / 2.0;
        camTargetFocusY = canvas.getHeight() / 2.0;
    }

    /**
     * Toggling either way eases back to the full-board shot.
     */
    public void setCinematicEnabled(boolean on) { camEnabled = on; focusReset(); }
    public boolean isCinematicEnabled() { return camEnabled; }

    /** Mark the battle phase — placement tiles are not drawn while it is on. */
    public void setBattlePhase(boolean on) { battlePhase = on; render(); }

    /**
     * Pause/resume the looping idle animation. When turned off, creatures in the
     * idle state are parked on their first frame.
     */
    public void setIdleAnimationEnabled(boolean on) {
        idleAnimEnabled = on;
        // Idle creatures are parked only when idle animation is turned off. Turning it back on
        // changes no anim here.
        if (!on) for (CreatureAnim ai : creatureAnims.values())
            if (ai.state() == SpriteState.IDLE) ai.parkOnFirstFrame();
    }

    public boolean isIdleAnimationEnabled() { return idleAnimEnabled; }

    public double getAnimationSpeed() { return animationSpeed; }
    public void setAnimationSpeed(double s) { animationSpeed = s; }

    // ── Readable speed mapping ──────────────────────────────────────────
    /**
     * The speed at which visuals stay readable: the animation speed itself up to 1×,
     * its square root above that.
     */
    public double readableSpeed() {
        // Above 1×, the readable speed grows with the square root. At 4×, it is 2×.
        return animationSpeed <= 1.0 ? animationSpeed : Math.sqrt(animationSpeed);
    }

    /** Scales a duration by the animation speed over the readable speed. */
    public double readableMs(double ms) {
        // At 4×, 100 ms becomes 100 * 4 / 2 = 200 ms.
        return ms * animationSpeed / readableSpeed();
    }

    /** Converts a game-time duration to the readable clock. */
    public double onReadableClock(double gameMs) {
        // At 4×, 100 game ms becomes 100 * 2 / 4 = 50 ms. The floor keeps a zero speed from
        // dividing by zero.
        return gameMs * readableSpeed() / Math.max(0.01, animationSpeed);
    }

}

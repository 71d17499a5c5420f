package org.example.kardgame.gameplay.view;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.function.BiPredicate;
import java.util.prefs.Preferences;

import javafx.animation.AnimationTimer;
import javafx.geometry.Point2D;
import javafx.scene.canvas.Canvas;
import javafx.scene.image.Image;
import javafx.scene.layout.Pane;
import javafx.scene.paint.Color;
import javafx.scene.paint.Stop;
import javafx.scene.text.Font;
import org.example.kardgame.gameplay.model.board.Board;
import org.example.kardgame.gameplay.model.board.Tile;
import org.example.kardgame.gameplay.model.card.Card;
import org.example.kardgame.gameplay.model.card.CreatureCard;
import org.example.kardgame.gameplay.model.enums.PlayerId;
import org.example.kardgame.gameplay.model.game.GameState;
import org.example.kardgame.gameplay.model.modifier.Status;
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
import org.example.kardgame.gameplay.view.sprite.SpriteRegistry;
import org.example.kardgame.gameplay.view.vfx.ImpactProfile;
import org.example.kardgame.gameplay.view.vfx.SolBeamVfx;

/**
 * Holds JavaFX canvases and an AnimationTimer, so once the canvases are in a live scene, drawing
 * state must be touched on the JavaFX Application Thread, where AnimationTimer.handle already
 * runs. Creature and tile collections use two kinds of lookup. The identity-based ones match only
 * the same object, while the HashMap and HashSet ones go through equals and hashCode, so the two
 * kinds agree only while those methods are not overridden.
 */
public class GameBoardView {

    private static final double AVATAR_WIDTH = 130;
    private static final double TOP_MARGIN = 30;
    private static final double PADDING = 10;

    private static final Color BG = Color.web("#111111");
    private static final Color TILE_BASE = Color.web("#1f2228");
    /** Opacity of the tinted tile fill. */
    private static final double TILE_FILL_ALPHA = 0.22;
    /** Bright seafoam hint painted on tiles where a held card can be placed. */
    private static final Color PLACEMENT_HINT = Color.web("#1de9b6");
    /** Neutral, barely-visible board-square outline. */
    private static final Color GRID = Color.web("#2a2a2a");
    private static final Color HOVER_COLOR = Color.web("#ffffff");
    private static final Color TARGET_RED = Color.web("#ff3b30");
    private static final Color TARGET_GREEN = Color.web("#3ddc84");
    private static final Color TARGET_GREY = Color.web("#8a8f99");

    // HP tier colours
    private static final Color HP_HIGH = Color.web("#33cc33");
    private static final Color HP_MID = Color.web("#ffaa00");
    private static final Color HP_LOW = Color.web("#ff3333");

    // In-card stat colours (base white, buffed green, debuffed red)
    private static final Color STAT_NEUTRAL = Color.web("#f4f4f4");
    private static final Color STAT_BUFFED = Color.web("#4cd964");
    private static final Color STAT_DEBUFFED = Color.web("#ff4d4d");

    // Avatar relationship tint (you / ally / enemy)
    private static final Color REL_YOU = Color.web("#f0d890");
    private static final Color REL_ALLY = Color.web("#7fd67f");
    private static final Color REL_ENEMY = Color.web("#e06060");

    /** Selectable board maps: {display name, image resource, optional extra value or ""}. */
    public static final String[][] MAPS = {
            { "Default", "/board/background.png", "" },
            { "Asmodeus Kingdom", "/board/asmodeus_kingdom.jpg", "" },
            { "Malkuth Frontier", "/board/malkuth_light.png", "" },
            { "Malkuth Dream", "/board/malkuth_dream.png", "0.30" },
            { "Malkuth Cathedral", "/board/malkuth_cathedral.png", "0.50" },
            { "Nehemoth Gate", "/board/nehemoth_gate.png", "0.27" },
            { "Infernal Portal", "/board/infernal_portal.png", "0.30" },
            { "Court of Asmodeus", "/board/asmodeus_court.png", "0.51" },
            { "Nehemoth Sanctum", "/board/nehemoth_sanctum.png", "" },
    };
    /**
     * userNodeForPackage returns one node for the whole org.example.kardgame.gameplay.view
     * package. PREF_MAP and PREF_REDUCED_MOTION therefore share a key space with any other class
     * in that package that makes the same call.
     */
    private static final Preferences PREFS = Preferences.userNodeForPackage(GameBoardView.class);
    /**
     * Renaming this key orphans the value already stored, so the saved map falls back to whatever
     * savedMapIndex yields for a missing key.
     */
    private static final String PREF_MAP = "boardMap";
    /**
     * Static fields initialize in textual order, so this line must stay below PREFS and PREF_MAP.
     * If it were moved above them, savedMapIndex would run while both are still null. Because the
     * field is static, the chosen map is shared by every GameBoardView in the process.
     */
    private static int mapIndex = savedMapIndex();

    private final Canvas canvas;
    private final Pane root;
    private final Canvas groundCanvas;

    /** Lighting layer drawn beneath the sprites. */
    private final Canvas groundLight;
    /** Lighting layer drawn above the sprites. */
    private final Canvas topLight;

    private final Canvas hudCanvas;
    private final GameState gameState;
    private final Board board;

    private final SpriteRegistry sprites;
    /**
     * Not final, so the image can be swapped while the view lives.
     */
    private Image backgroundImage; // image of the selected map

    /**
     * Zero until assigned. Double division by zero yields Infinity or NaN rather than an
     * exception, so sizes derived from it before then come out non-finite.
     */
    private double tileSize;

    /**
     * -1 lies outside every board row and column.
     */
    private int hoverRow = -1, hoverCol = -1;
    private double hoverX = -1, hoverY = -1;

    // Camera (zoom + pan), off by default.
    private boolean camEnabled = false;
    /** Settings "Board idle animation" toggle. */
    private boolean idleAnimEnabled = true;
    private boolean camInited = false;
    /**
     * A scale of 1.0 leaves the board unzoomed; the focus fields start at 0.
     */
    private double camScale = 1.0, camFocusX, camFocusY;
    private double camTargetScale = 1.0, camTargetFocusX, camTargetFocusY;
    /** Spring velocities [0..2] for camera smoothing. */
    private final double[] camVel = new double[3];
    /** Settle time (s) of the camera spring. */
    private static final double CAM_SMOOTH_S = 0.22;
    /**
     * The camera scale when zoomed in, 2.2 times the unzoomed 1.0.
     */
    private static final double CAM_ZOOM = 2.2;
    /**
     * Null until assigned.
     */
    private PlayerId viewerId; // the viewing player
    /** Whether the board is drawn rotated for this viewer. */
    private boolean mirrored;
    private Card selectedCard = null;

    // Creature movement animation (purely visual - the model mutates instantly).
    private final Map<CreatureCard, CreatureAnim> creatureAnims = new HashMap<>();
    /** Creatures gliding between two tiles. */
    private final Map<CreatureCard, Slide> activeSlides = new HashMap<>();
    /** Creatures kept drawn at a held position. */
    private final Map<CreatureCard, double[]> heldPositions = new HashMap<>();
    /** Creatures mid death-animation; removed on finish. */
    private final Map<CreatureCard, Dying> dyingCreatures = new HashMap<>();
    /** Floating numbers rising over tiles. */
    private final List<FloatingIndicator> indicators = new ArrayList<>();
    /** In-flight spell effects. */
    private final List<SpellCastVfx> spellVfx = new ArrayList<>();
    /** In-flight projectiles. */
    private final List<ProjectileVfx> projectiles = new ArrayList<>();
    /** In-flight beams. */
    private final List<BeamVfx> beamVfx = new ArrayList<>();
    /** In-flight solar beams. */
    private final List<SolBeamVfx> solBeams = new ArrayList<>();
    /** In-flight thread effects. */
    private final List<ThreadVfx> threadVfx = new ArrayList<>();
    private final List<SwoopVfx> swoopVfx = new ArrayList<>();

    /** In-flight soul-split effects. */
    private final List<SoulSplitVfx> soulVfx = new ArrayList<>();
    /** Ms between successive status-overlay frames. */
    private static final long SIGIL_FRAME_MS  = 130L;
    /** Full hit-reaction playback length (ms). */
    private static final double HIT_DURATION_MS   = 260.0;

    /** A creature held at its tile while its death animation plays. */
    private static final class Dying {
        final int tileCol;
        final int tileRow;
        final double durationMs;
        double elapsedMs = 0.0;

        /**
         * Column comes before row here, while hoverRow and hoverCol list row first. Both are int,
         * so swapped arguments still compile.
         */
        Dying(int col, int row, double durationMs) {
            tileCol = col;
            tileRow = row;
            // never zero, so progress can be divided by it
            this.durationMs = Math.max(1.0, durationMs);
        }

        /**
         * durationMs is at least 1, so a Dying built with zero or negative duration is not done on
         * creation; it finishes once elapsedMs reaches 1.
         */
        boolean done() {
            return elapsedMs >= durationMs;
        }
    }

    /** A puppet tied to a creature, with its on-board age. */
    private static final class Puppet {
        final CreatureCard belial;
        /**
         * Starts at 0 ms when the puppet is created.
         */
        double ageMs;

        Puppet(CreatureCard belial) {
            this.belial = belial;
        }
    }

    /** Cache key for a tinted frame. */
    private record TintKey(Color light, double saturation, double brightness, double strength, String text) {}

    private record PendingStats(CreatureCard creature, double x, double y, double w, double h, double alpha) {}

    /** A hero's on-board figure: its sprites, animation, bounds {x, y, w, h} and frame size. */
    private static final class HeroFigure {
        final String key;
        final CreatureSprites sprites;
        /**
         * Each figure gets its own CreatureAnim, so one player's hero animation state is not
         * shared with another's.
         */
        final CreatureAnim anim = new CreatureAnim();
        final double bx;
        final double by;
        final double bw;
        final double bh;
        final double fw;
        final double fh;
        /**
         * Null until a hit reaction is assigned to this figure.
         */
        HitReaction hit;

        /**
         * bounds is read as {x, y, w, h} and needs at least four entries, or the constructor
         * throws ArrayIndexOutOfBoundsException. The values are copied into fields, so later
         * writes to the array do not move the figure.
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

    /** Recoil distance of a hit, in tiles. */
    private static final double HIT_RECOIL_TILES  = 0.16;
    /** Back-and-forth oscillations over the hit. */
    private static final double HIT_OSCILLATIONS  = 2.5;
    /** Peak white-flash amount at the instant of impact. */
    private static final double HIT_FLASH_PEAK    = 0.85;
    /** Portion of the timeline the flash is visible over. */
    private static final double HIT_FLASH_FRACTION = 0.42;
    private final Map<CreatureCard, HitReaction> hitReactions = new HashMap<>();
    /** Hit-stop window: minimum + maximum freeze length (ms). */
    public static final double HIT_STOP_MIN_MS = 30;
    /**
     * Public, so other classes can read the window. Keep HIT_STOP_MIN_MS at or below this value,
     * and this value below HIT_STOP_CAP_MS (140).
     */
    public static final double HIT_STOP_MAX_MS = 110;
    /** Absolute hit-stop cap (ms). */
    private static final double HIT_STOP_CAP_MS   = 140;
    /** Hits at or above this share of the creature's max-HP count as heavy. */
    private static final double HEAVY_HIT_FRACTION = 0.5;
    /** Peak tremble of the struck creature during hit-stop, in tiles. */
    private static final double HIT_STOP_TREMBLE_TILES = 0.025;

    /** Screen-shake clamp (px) at full trauma. */
    private static final double SHAKE_MAX_PX          = 12;
    /** Trauma (0..1) added per impact, by weight. */
    private static final double SHAKE_TRAUMA_LIGHT    = 0.30;
    private static final double SHAKE_TRAUMA_HEAVY    = 0.75;
    /**
     * A kill adds less trauma (0.20) than even a light hit (0.30).
     */
    private static final double SHAKE_TRAUMA_KILL     = 0.20;
    /** Trauma bleeds off at this rate (per second). */
    private static final double SHAKE_DECAY_PER_S     = 2.4;

    /** Transient zoom-punch on a hit: peak scale above 1.0 by weight. */
    private static final double ZOOM_PUNCH_LIGHT      = 0.015;
    /**
     * The peak scale is 1.0 plus this value: a heavy hit punches to 1.05, and a light one, via
     * ZOOM_PUNCH_LIGHT, to 1.015.
     */
    private static final double ZOOM_PUNCH_HEAVY      = 0.05;
    /** Zoom-punch energy decays at this rate (per second). */
    private static final double ZOOM_PUNCH_DECAY_PER_S = 10.0;
    /** Remaining hit-stop per struck creature (ms). */
    private final Map<CreatureCard, Double> hitStops = new HashMap<>();
    /** Decaying impact trauma. */
    private double shakeTrauma;
    /** Clock for the shake noise sampler. */
    private double shakeClockMs;
    /** Transient zoom-punch energy. */
    private double zoomPunch;
    /** Axis style of the last shake ({@link ImpactProfile.ShakeStyle}). */
    private ImpactProfile.ShakeStyle shakeStyle = ImpactProfile.ShakeStyle.KICK;

    /** Recoil of an attacker off the struck tile, in tiles. */
    private static final double TICK_RECOIL = 0.3;
    /** Short-lived impact shockwave bursts. */
    private final List<ImpactBurstVfx> impactBursts = new ArrayList<>();

    /** Reduce-motion preference (display only). */
    private static final String PREF_REDUCED_MOTION = "reducedMotion";
    /**
     * Read once, when the view is built; a later change to the stored preference does not reach an
     * existing view through this initializer. PREFS is static, so it is already set by the time
     * this runs.
     */
    private boolean reducedMotion = PREFS.getBoolean(PREF_REDUCED_MOTION, false);

    /** Light flicker on a light-giving creature: its bloom twinkles for a short window. */
    private static final double FLICKER_DURATION_MS = 460;
    /**
     * Four pulses over the 460 ms of FLICKER_DURATION_MS give one pulse every 115 ms.
     */
    private static final double FLICKER_PULSES      = 4.0;
    private static final double FLICKER_BLOOM_TILES = 0.85;   // flicker ring reach (tiles)
    private static final double FLICKER_BLOOM_ALPHA = 0.62;   // base ring opacity
    private static final double FLICKER_BRIGHTNESS  = 0.70;   // core boost at the pulse peaks

    /** Flicker ring size range, in tiles. */
    private static final double FLICKER_RING_TILES = 0.95;
    /**
     * Lower end of the ring range; it must stay below FLICKER_RING_TILES (0.95).
     */
    private static final double FLICKER_RING_MIN_TILES = 0.26;

    /** Active flickers per creature. */
    private final Map<CreatureCard, LightFlicker> flickers = new HashMap<>();

    /** Creatures already on the board last frame, so arrivals can be told apart. */
    private final Set<CreatureCard> seenOnBoard = new HashSet<>();
    /** Tiles hidden from view. */
    private final java.util.Set<Tile> hiddenTiles =
            java.util.Collections.newSetFromMap(new java.util.IdentityHashMap<>());

    /** Freshly-summoned creatures held before they land. Mirrors {@link #dyingCreatures}. */
    private final Set<CreatureCard> heldArrivals =
            Collections.newSetFromMap(new IdentityHashMap<>());

    /** Per-creature status icons held back from display. */
    private final Map<CreatureCard, EnumSet<Status>> heldStatuses = new IdentityHashMap<>();
    /** Per-creature status icons currently shown. */
    private final Map<CreatureCard, EnumSet<Status>> shownStatuses = new IdentityHashMap<>();
    /** Cached {@code Status.values()}. */
    private static final Status[] ALL_STATUSES = Status.values();
    /**
     * Static, so one lookup serves every view; it is empty as declared.
     */
    private static final Map<String, Status> STATUS_OF_KEY = new HashMap<>();
    private boolean painting;
    private final Map<CreatureCard, EnumSet<Status>> paintStatuses = new IdentityHashMap<>();
    private final BaelFx baelFx = new BaelFx();
    private final Map<CreatureCard, double[]> webbedAt = new IdentityHashMap<>();
    /**
     * Identity-based, so membership follows the creature object itself, as in webbedAt.
     */
    private final Set<CreatureCard> venomWebs = Collections.newSetFromMap(new IdentityHashMap<>());

    /** Ms the overhead status icons hold before blinking out. */
    private static final double ICON_HOLD_MS = 900;
    /** Ms the overhead icons take to blink in / out. */
    private static final double ICON_FADE_MS = 160;
    /** Whether the overhead status icons blink in and out. */
    private boolean statusIconsBlinking;
    /** Yellow used for ability counters. */
    private static final Color ABILITY_COUNTER_YELLOW;

    /** Frame clock of card FX (ms per frame). */
    public static final double CARD_FX_FRAME_MS = 60;

    private static final double REANIMATE_SIGIL_Y = 0.84375;   // feet sit on the tile bottom line
    private static final double REANIMATE_TOP_Y = 0.05078125;
    /** Reanimate over-head sigil size in tiles. */
    private static final double REANIMATE_OVER_HEAD = 1.08;
    /** Reanimate sigil frame clock (ms per frame). */
    private static final double REANIMATE_FRAME_MS = 70;
    private static final Map<String, Double> EASTBOUND_CARD_FX;
    private static final Map<String, Double> CARD_FX_JOLT_AT;
    /** Creatures whose banner was already posted. */
    private final Set<CreatureCard> bannered =
            java.util.Collections.newSetFromMap(new java.util.IdentityHashMap<>());
    /** Spell cast FX size in tiles. */
    private static final double SPELL_FX_TILES    = 1.45;
    /** Zone FX size in tiles. */
    private static final double ZONE_FX_TILES     = 1.15;
    /** Hero FX size in tiles. */
    private static final double HERO_FX_TILES     = 1.7;
    /** Cleave sweep frame clock (ms per frame). */
    private static final double CLEAVE_SWEEP_FRAME_MS = 42;
    /** Set while looping tile animations are live, so the ticker keeps running. */
    private boolean tileFxLooping;
    /** Nanosecond clock of the last sprite tick (0 = first frame, no dt). */
    private long lastTickNanos = 0;
    /** The single smooth sprite/anim clock. */
    private AnimationTimer spriteTicker;
    private static final double MARK_IN_MS  = 90;    // marker blink-in
    private static final double MARK_OUT_MS = 240;   // marker release
    private static final double MARK_PING_MS = 560;  // re-target ping
    private CreatureCard markedAttacker;             // whose marker is drawn (render-only)
    private double markAgeMs;                        // blink-in/out progress
    /** Release time; negative = not released. */
    private double markReleasedMs = -1;
    /** The marker's head, frozen on release. */
    private double[] markHead;

    // Cached opaque row bounds per image.
    private final java.util.Map<javafx.scene.image.Image, double[]> opaqueRows =
            new java.util.WeakHashMap<>();

    /**
     * Public durations in ms, readable by other classes.
     */
    public static final double DODGE_MS = 520.0;
    public static final double VANISH_MS = 240.0;
    public static final double APPEAR_MS = 300.0;
    private static final double DODGE_SLIP_TILES = 0.3; // the small slip mid-dodge

    private final Map<CreatureCard, Shade> shades = new IdentityHashMap<>();

    /** Tiles whose effects are kept drawn. */
    private final java.util.Set<Tile> heldTileFx =
            java.util.Collections.newSetFromMap(new java.util.IdentityHashMap<>());

    /** Tile-loop FX clock (ms per frame). */
    private static final double TILE_FX_FRAME_MS = 110.0;
    /** Displayed health per creature, which may lag the model's value. */
    private final Map<CreatureCard, Integer> shownHealth = new IdentityHashMap<>();
    /** Displayed health per player. */
    private final Map<PlayerId, Integer> shownPlayerHealth = new EnumMap<>(PlayerId.class);
    /** Stat value-pops stacked per tile. */
    private final Map<Tile, double[]> statStack = new HashMap<>();
    /** One value-pop's rise + linger (ms). */
    private static final double STAT_STACK_MS = 450;
    /** Vertical slot a value-pop occupies (px). */
    private static final double STAT_STACK_GAP = 22;
    private static final Map<String, Double> ARCED_SHOTS;
    private final Set<CreatureCard> facingReversed = Collections.newSetFromMap(new IdentityHashMap<>());
    /**
     * An int, unlike the double frame clocks around it, so dividing an int or long elapsed time by
     * it truncates to whole frames.
     */
    public static final int RAGE_FRAME_MS = 90;
    /**
     * LinkedHashMap, so iteration visits puppets in the order they were first put in, and putting
     * an existing key again keeps its place.
     */
    private final java.util.Map<CreatureCard, Puppet> puppets = new java.util.LinkedHashMap<>();
    /**
     * Starts as an immutable empty List.of(), never null. Adding to it throws
     * UnsupportedOperationException, so new art must replace the list rather than be added to it.
     */
    private java.util.List<javafx.scene.image.Image> puppetTagArt = java.util.List.of();
    /**
     * Same rule as puppetTagArt: replace the list, never add to it.
     */
    private java.util.List<javafx.scene.image.Image> puppetArt    = java.util.List.of();

    /** On-board puppet size (tiles) and the health bar's position as a fraction of its height. */
    private static final double PUPPET_TILES  = 1.3;
    /**
     * Worked example: on a 1.3-tile puppet, the bar sits 0.39 × 1.3 ≈ 0.51 tiles into its height.
     */
    private static final double PUPPET_BAR_Y = 0.39;
    /** Puppet tag loop frame clock (ms per frame). */
    public static final double PUPPET_TAG_FRAME_MS = 70;
    /** Puppet sway frame clock (ms per frame). */
    private static final double PUPPET_SWAY_FRAME_MS = 130;

    /** The puppet thread art. */
    private javafx.scene.image.Image threadArt;
    private static final int THREAD_GLINTS = 4;
    private static final double THREAD_GLINT_DRIFT = 0.0003846153846153846;
    /** Beam mouth anchor, as a fraction of the sprite height. */
    private static final double BEAM_MOUTH_Y = 0.38;
    private boolean setupLoaded;
    /** Holds painting back; {@link #pendingHeroes} keeps the heroes to paint once released. */
    private boolean holdPaint;
    private boolean deferHeroes;
    /**
     * Entries are untyped Object[] arrays, so whoever writes and whoever reads them must agree on
     * each slot's position and type; the compiler checks neither.
     */
    private final java.util.List<Object[]> pendingHeroes = new java.util.ArrayList<>();
    // Cards of the current match
    private java.util.List<Card> matchCards = java.util.List.of();
    /** Ceiling on preloaded art. */
    private static final int MAX_PRELOADED_ART = 150;
    /** Form currently displayed per creature. */
    private final java.util.Map<CreatureCard, String> displayForms = new java.util.IdentityHashMap<>();

    // Render budget: the canvas repaints only when dirty. The first tick is
    // always dirty (renderRequested starts true) -> the initial draw.
    private boolean renderRequested = true;

    /** true once the battle phase began. */
    private boolean battlePhase;

    /** Global speed multiplier for match animations. */
    private double animationSpeed = 1.0;

    /** Pinned creature card. */
    private CreatureCard pinnedCreature; // null = nothing pinned
    /** Where the pinned card is anchored + its open tab. */
    private double pinX, pinY;
    private CardDetailPanel.Tab creatureTab = CardDetailPanel.Tab.ABILITIES;
    /** The creature whose information card is shown. */
    private CreatureCard shownCreature;
    private double shownX, shownY;
    private double[] shownBounds;
    private double[] tooltipBounds;
    private boolean tooltipPinnable = true;
    /** Player whose avatar the pointer is over. */
    private PlayerId hoverAvatar;
    private Card focusedHandCard;
    private Point2D focusedHandAnchor;
    /**
     * Null until assigned; both arguments arrive as boxed Integers.
     */
    private BiPredicate<Integer, Integer> spawnPreview;
    private final List<PendingStats> pendingStats = new ArrayList<>();
    private final Set<CreatureCard> drawAlive = new HashSet<>();
    private final Set<CreatureCard> drawRetain = new HashSet<>();
    /**
     * List.contains and indexOf compare int[] elements by reference, so a new array holding the
     * same coordinates is not found.
     */
    private final List<int[]> drawAirborneAt = new ArrayList<>();
    private final List<CreatureCard> drawAirborne = new ArrayList<>();
    private static final double AURIC_GLOW_MS = 850.0;
    private static final Color AURIC_GOLD;
    private final Map<CreatureCard, Long> auricGlows = new IdentityHashMap<>();
    private final Map<CreatureCard, Image> frozenFrames = new IdentityHashMap<>();
    private final Map<CreatureCard, PlayerId> charmedBy = new IdentityHashMap<>();
    private static final Color FROZEN_TINT;
    private static final Color STONE_TINT;
    private static final Color CHARM_TINT;
    private static final Color BURN_TINT;
    private static final Color KUNDALINI_TINT;
    /** Per-image tinted clones, keyed by tint name. */
    private final Map<Image, Map<String, Image>> tintedFrames = new WeakHashMap<>();
    /** Tint attribute keys. */
    private final List<TintKey> tintKeys = new ArrayList<>();
    /** Stone size signature. */
    private double stoneW = -1, stoneH = -1, stoneScale = -1;
    private String stoneText = "";
    private static final boolean WEB;
    private static final Color POISON_TINT;
    private static final Color CURSE_TINT;
    private static final Color CURRENT_TINT;
    private static final double CURSE_CLAIM_TILES = 1.6;
    private static final double CURSE_CLAIM_FLOOR = 0.875;
    private static final double CURSE_CLAIM_FRAME_MS = 50.0;
    private static final double VERUS_LOOP_MS = 85.0;
    private static final double[] LODGED_ENTRY;
    private static final double[] LODGED_CHEST;
    private static final double LODGED_SIZE = 0.62;
    private static final int FROST_STEPS = 32;
    private static final Color[] FROST_HALO;
    private static final Color[] FROST_STAR;
    private static final Color[] FROST_GLINT;
    private static final Color[] FROST_CORE;
    private static final String[] NUMBER_TEXT;
    private static final Color STAT_SEPARATOR;
    private static final Color STAT_OUTLINE;
    /**
     * Static and mutable, so one cached stat font and size are shared by every GameBoardView.
     */
    private static double statFontSize;
    private static Font statFontCached;
    private static final int RGBA_SLOTS = 1024;
    private static final int[] RGBA_KEY;
    private static final Color[] RGBA_COLOR;
    private static final Map<Font, Map<String, Double>> STAT_WIDTHS;
    private static final double HERO_FADE_MS = 900.0;
    private final Map<PlayerId, Double> heroFadeMs = new EnumMap<>(PlayerId.class);
    private static final double LIFE_DROP_TILES = 0.3;
    /**
     * 0.3 tiles exceeds 22 px only when tiles are wider than about 73 px (22 / 0.3).
     */
    private static final double LIFE_DROP_MIN_PX = 22.0;
    private static final double LIFE_DROP_PULSE_MS = 280.0;
    private static final double LIFE_DROP_PULSE = 0.3;
    private final Map<PlayerId, Double> lifeDropPulse = new HashMap<>();
    private static final List<Stop> LIFE_DROP_STOPS;
    private static final Color LIFE_DROP_EDGE;
    private static final double HERO_LANE_GAP = 4.0;
    private static final double HERO_FEET_MARGIN = 10.0;
    private static final double HERO_FIGURE_TILES = 2.6;
    private static final double HERO_CHEST = 0.55;
    private final Map<PlayerId, HeroFigure> heroFigures = new HashMap<>();
    /**
     * Unseeded, so hero picks differ from run to run and cannot be replayed.
     */
    private final Random heroPick = new Random();
    private final Set<PlayerId> heroWithoutFigure = new HashSet<>();
    private static final double HERO_CAST_LEAD_MAX_MS = 450.0;
    private static final double HERO_LIFE = 20.0;
    /**
     * Public. At 55 ms per tile, SPELL_BOLT_MIN_MS (220 ms) equals a four-tile flight.
     */
    public static final double SPELL_BOLT_MS_PER_TILE = 55;
    public static final double SPELL_BOLT_MIN_MS = 220;
    private static final double SPELL_BOLT_TILES  = 1.3;
    private static final double SPELL_LOB_TILES   = 1.4;

    // Seat colours.
    private static final Color SEAT_1;
    private static final Color SEAT_2;
    private static final Color SEAT_3;
    private static final Color SEAT_4;
    private static final Color SEAT_5;
    private static final Color SEAT_6;
    private static final Color SEAT_7;
    private static final Color SEAT_8;
}

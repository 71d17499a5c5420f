package org.example.kardgame.gameplay.view;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Random;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.function.BiPredicate;
import java.util.prefs.Preferences;
import javafx.animation.AnimationTimer;
import javafx.animation.PauseTransition;
import javafx.application.Platform;
import javafx.geometry.Point2D;
import javafx.geometry.Rectangle2D;
import javafx.geometry.VPos;
import javafx.scene.SnapshotParameters;
import javafx.scene.canvas.Canvas;
import javafx.scene.canvas.GraphicsContext;
import javafx.scene.effect.Blend;
import javafx.scene.effect.BlendMode;
import javafx.scene.effect.BlurType;
import javafx.scene.effect.ColorAdjust;
import javafx.scene.effect.DropShadow;
import javafx.scene.effect.Effect;
import javafx.scene.effect.ImageInput;
import javafx.scene.effect.Light;
import javafx.scene.effect.Lighting;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.image.PixelFormat;
import javafx.scene.image.PixelReader;
import javafx.scene.image.WritableImage;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.Pane;
import javafx.scene.paint.Color;
import javafx.scene.paint.CycleMethod;
import javafx.scene.paint.LinearGradient;
import javafx.scene.paint.RadialGradient;
import javafx.scene.paint.Stop;
import javafx.scene.shape.ArcType;
import javafx.scene.shape.StrokeLineCap;
import javafx.scene.shape.StrokeLineJoin;
import javafx.scene.text.Font;
import javafx.scene.text.FontWeight;
import javafx.scene.text.Text;
import javafx.scene.text.TextAlignment;
import javafx.scene.transform.Affine;
import javafx.scene.transform.Transform;
import javafx.util.Duration;
import org.example.kardgame.gameplay.model.ability.SpecialAbility;
import org.example.kardgame.gameplay.model.board.Board;
import org.example.kardgame.gameplay.model.board.PlayerAvatar;
import org.example.kardgame.gameplay.model.board.Tile;
import org.example.kardgame.gameplay.model.board.TileAttachment;
import org.example.kardgame.gameplay.model.card.ArchangelCard;
import org.example.kardgame.gameplay.model.card.Card;
import org.example.kardgame.gameplay.model.card.CreatureCard;
import org.example.kardgame.gameplay.model.card.DaathCard;
import org.example.kardgame.gameplay.model.card.EgyptianGodCard;
import org.example.kardgame.gameplay.model.card.FiendCard;
import org.example.kardgame.gameplay.model.card.MythosSpellCard;
import org.example.kardgame.gameplay.model.card.SpellCard;
import org.example.kardgame.gameplay.model.combat.CombatEngine;
import org.example.kardgame.gameplay.model.enums.AttackPattern;
import org.example.kardgame.gameplay.model.enums.BoardSide;
import org.example.kardgame.gameplay.model.enums.CardRank;
import org.example.kardgame.gameplay.model.enums.PlayerId;
import org.example.kardgame.gameplay.model.enums.SpellType;
import org.example.kardgame.gameplay.model.enums.races.CreatureRace;
import org.example.kardgame.gameplay.model.game.GameState;
import org.example.kardgame.gameplay.model.modifier.Modifier;
import org.example.kardgame.gameplay.model.modifier.Status;
import org.example.kardgame.gameplay.model.player.HeroStats;
import org.example.kardgame.gameplay.model.player.Player;
import org.example.kardgame.gameplay.view.grimoire.CardArt;
import org.example.kardgame.gameplay.view.indicator.BeamVfx;
import org.example.kardgame.gameplay.view.indicator.FloatingIndicator;
import org.example.kardgame.gameplay.view.indicator.ImpactBurstVfx;
import org.example.kardgame.gameplay.view.indicator.IndicatorKind;
import org.example.kardgame.gameplay.view.indicator.ProjectileVfx;
import org.example.kardgame.gameplay.view.indicator.SoulSplitVfx;
import org.example.kardgame.gameplay.view.indicator.SpellCastVfx;
import org.example.kardgame.gameplay.view.indicator.SwoopVfx;
import org.example.kardgame.gameplay.view.indicator.ThreadVfx;
import org.example.kardgame.gameplay.view.sprite.CreatureAnim;
import org.example.kardgame.gameplay.view.sprite.CreatureSprites;
import org.example.kardgame.gameplay.view.sprite.SlashDirection;
import org.example.kardgame.gameplay.view.sprite.SpriteRegistry;
import org.example.kardgame.gameplay.view.sprite.SpriteSheet;
import org.example.kardgame.gameplay.view.sprite.SpriteState;
import org.example.kardgame.gameplay.view.vfx.ImpactProfile;
import org.example.kardgame.gameplay.view.vfx.LightLayer;
import org.example.kardgame.gameplay.view.vfx.SolBeamVfx;
import org.example.kardgame.gameplay.view.vfx.SpellLaunches;
import org.example.kardgame.gameplay.view.vfx.VectorFrames;
import org.example.kardgame.net.Assets;
import org.example.kardgame.ui.GameFont;
import org.example.kardgame.ui.Passage;

/**
 * Draws the board onto a stack of JavaFX {@link Canvas} layers and owns the visual-only state
 * needed to render a frame: tile geometry, active slides, and in-flight spell-cast, thread,
 * swoop and soul-split effects.
 *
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

    private static final Color BG = Color.web("#111111");   ///< Base fill when there is no background image.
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

    /** Main board layer. */
    private final Canvas canvas;
    /** Container holding every canvas layer. */
    private final Pane root;
    /** Lower layer, drawn beneath {@link #canvas}. */
    private final Canvas groundCanvas;

    /** Lighting layer drawn beneath the sprites. */
    private final Canvas groundLight;
    /** Lighting layer drawn above the sprites. */
    private final Canvas topLight;

    /** Topmost layer. */
    private final Canvas hudCanvas;
    private final GameState gameState;
    private final Board board;

    // Sprites for effects and creatures; may be null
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
    private boolean camInited = false;               ///< True once the camera was centred on the first frame.
    /**
     * A scale of 1.0 leaves the board unzoomed; the focus fields start at 0.
     */
    private double camScale = 1.0, camFocusX, camFocusY;
    // Target (eased toward): same shape.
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
    private Card selectedCard = null;                ///< Card currently in placement mode (null = none).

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

    /**
     * Records compare by all components, so equal values are equal keys.
     */
    private record PendingStats(CreatureCard creature,
                                double x, double y, double w, double h, double alpha) {
    }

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
    private boolean painting;                          ///< True while a frame is being painted.
    /**
     * The cache is keyed by creature identity and is only filled while a frame paints.
     */
    private final Map<CreatureCard, EnumSet<Status>> paintStatuses = new IdentityHashMap<>();   ///< Per-frame cache, cleared around each paint.
    /** Bael art and state (web skill and Cat Dash) - see BaelFx. */
    private final BaelFx baelFx = new BaelFx();
    /** Webbed creatures' web centres, for snap bursts once the web is gone. */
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
    private static final Color ABILITY_COUNTER_YELLOW = Color.web("#ffd23f");

    /** Frame clock of card FX (ms per frame). */
    public static final double CARD_FX_FRAME_MS = 60;

    private static final double REANIMATE_SIGIL_Y = 0.84375;   // feet sit on the tile bottom line
    private static final double REANIMATE_TOP_Y = 0.05078125;
    /** Reanimate over-head sigil size in tiles. */
    private static final double REANIMATE_OVER_HEAD = 1.08;
    /** Reanimate sigil frame clock (ms per frame). */
    private static final double REANIMATE_FRAME_MS = 70;
    private static final Map<String, Double> EASTBOUND_CARD_FX = Map.of(
            "aqua_bash", 0.4,
            "rift_open", 0.0,
            "rift_hold", 0.0,
            "rift_fizzle", 0.0,
            "rift_convert", 0.0);
    private static final Map<String, Double> CARD_FX_JOLT_AT = Map.of("aqua_bash", 0.6);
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

    /**
     * Keyed by object identity rather than equals().
     */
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
    private static final Map<String, Double> ARCED_SHOTS = Map.of("goblin_archer", 0.22);
    /** Creatures whose facing is reversed, so trigger effects mirror accordingly. */
    private final Set<CreatureCard> facingReversed =
            Collections.newSetFromMap(new IdentityHashMap<>());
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
    // ── Web startup: held paints + background hero load ─────────────────
    // While the loading splash stands nothing is painted; setupLoaded makes the held load once-only.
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
    private double[] shownBounds;                        // { x, y, w, h } of the drawn tooltip panel
    private double[] tooltipBounds;        // the drawn tooltip's bounds { x, y, w, h }, shared by the click logic
    /** Whether a click may pin the creature tooltip. */
    private boolean tooltipPinnable = true;
    /** Player whose avatar the pointer is over. */
    private PlayerId hoverAvatar;
    /** Hand card in focus — drawn as a large readable panel above the hand. */
    private Card focusedHandCard;
    private Point2D focusedHandAnchor;
    /**
     * Null until assigned; both arguments arrive as boxed Integers.
     */
    private BiPredicate<Integer, Integer> spawnPreview;
    /** 逐只补画的攻防 HP（收集在角色循环、所有角色画完后再画，保证盖在最上层）。*/
    private final List<PendingStats> pendingStats = new ArrayList<>();
    /** 逐帧绘制复用的临时集合，避免每帧重新分配。*/
    private final Set<CreatureCard> drawAlive = new HashSet<>();
    private final Set<CreatureCard> drawRetain = new HashSet<>();
    /**
     * List.contains and indexOf compare int[] elements by reference, so a new array holding the
     * same coordinates is not found.
     */
    private final List<int[]> drawAirborneAt = new ArrayList<>();
    private final List<CreatureCard> drawAirborne = new ArrayList<>();
    private static final double AURIC_GLOW_MS = 850.0;
    /** Gold used by the buff flash. */
    private static final Color AURIC_GOLD = Color.rgb(255, 208, 105);
    /** When each creature's buff flash started; the entry is dropped once the fade ends. */
    private final Map<CreatureCard, Long> auricGlows = new IdentityHashMap<>();
    /** The frame each frozen or petrified creature stopped on, held until the status ends. */
    private final Map<CreatureCard, Image> frozenFrames = new IdentityHashMap<>();
    /** The side each charmed creature is drawn for; keeps the charm look after the status ends. */
    private final Map<CreatureCard, PlayerId> charmedBy = new IdentityHashMap<>();
    // Fixed status tints.
    private static final Color FROZEN_TINT = Color.rgb(110, 195, 255);
    private static final Color STONE_TINT = Color.rgb(208, 205, 198);
    private static final Color CHARM_TINT = Color.rgb(255, 150, 210);
    private static final Color BURN_TINT = Color.rgb(255, 196, 105);
    private static final Color KUNDALINI_TINT = Color.rgb(128, 20, 32);
    /** Per-image tinted clones, keyed by tint name. */
    private final Map<Image, Map<String, Image>> tintedFrames = new WeakHashMap<>();
    /** Tint attribute keys. */
    private final List<TintKey> tintKeys = new ArrayList<>();
    /** Stone size signature. */
    private double stoneW = -1, stoneH = -1, stoneScale = -1;
    private String stoneText = "";
    private static final boolean WEB = Boolean.getBoolean("kardgame.web");
    private static final Color POISON_TINT = Color.rgb(165, 255, 90);
    private static final Color CURSE_TINT = Color.rgb(214, 226, 198);
    private static final Color CURRENT_TINT = Color.rgb(170, 225, 255);
    private static final double CURSE_CLAIM_TILES = 1.6;
    private static final double CURSE_CLAIM_FLOOR = 0.875;
    private static final double CURSE_CLAIM_FRAME_MS = 50.0;
    private static final double VERUS_LOOP_MS = 85.0;
    // Sprite-relative point of the carve fx that is placed on the host.
    private static final double[] LODGED_ENTRY = {0.4609375, 0.6953125};
    // Sprite-relative chest point of a board creature.
    private static final double[] LODGED_CHEST = {0.50, 0.33};
    private static final double LODGED_SIZE = 0.62;
    private static final int FROST_STEPS = 32;
    // Stepped frost-ramp tables: 32 alpha steps from transparent to each ramp's peak, so the
    // glow needs no per-frame Color garbage.
    private static final Color[] FROST_HALO = frostSteps(150, 215, 255, 0.35);
    private static final Color[] FROST_STAR = frostSteps(205, 238, 255, 1.0);
    private static final Color[] FROST_GLINT = frostSteps(205, 238, 255, 0.55);
    private static final Color[] FROST_CORE = frostSteps(255, 255, 255, 1.0);
    // Cached strings for small numbers.
    private static final String[] NUMBER_TEXT = new String[1000];
    private static final Color STAT_SEPARATOR = Color.web("#dddddd");
    private static final Color STAT_OUTLINE = Color.rgb(0, 0, 0, 0.85);
    /**
     * Static and mutable, so one cached stat font and size are shared by every GameBoardView.
     */
    private static double statFontSize = -1;
    private static Font statFontCached;
    private static final int RGBA_SLOTS = 1024;
    // Cache of stat text colours by key.
    private static final int[] RGBA_KEY = new int[RGBA_SLOTS];
    private static final Color[] RGBA_COLOR = new Color[RGBA_SLOTS];
    // Measured text widths per font and string.
    private static final Map<Font, Map<String, Double>> STAT_WIDTHS = new HashMap<>();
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
    private static final List<Stop> LIFE_DROP_STOPS = List.of(
            new Stop(0, Color.web("#ff4a4a")),
            new Stop(0.55, Color.web("#b3121b")),
            new Stop(1, Color.web("#4a0508")));
    private static final Color LIFE_DROP_EDGE = Color.web("#2a0204");
    private static final double HERO_LANE_GAP = 4.0;
    private static final double HERO_FEET_MARGIN = 10.0;
    private static final double HERO_FIGURE_TILES = 2.6;
    private static final double HERO_CHEST = 0.55;
    // ── Hero figures ────────────────────────────────────────────────────
    private final Map<PlayerId, HeroFigure> heroFigures = new java.util.concurrent.ConcurrentHashMap<>();
    /**
     * Unseeded, so hero picks differ from run to run and cannot be replayed.
     */
    private final Random heroPick = new Random();
    /**
     * Seats found to have no figure are not looked up again when loading.
     */
    private final Set<PlayerId> heroWithoutFigure = java.util.concurrent.ConcurrentHashMap.newKeySet();   ///< Players known to have no figure.
    private static final double HERO_CAST_LEAD_MAX_MS = 450.0;
    private static final double HERO_LIFE = 20.0;
    /**
     * Public. At 55 ms per tile, SPELL_BOLT_MIN_MS (220 ms) equals a four-tile flight.
     */
    public static final double SPELL_BOLT_MS_PER_TILE = 55;
    public static final double SPELL_BOLT_MIN_MS = 220;
    private static final double SPELL_BOLT_TILES  = 1.3;
    private static final double SPELL_LOB_TILES   = 1.4;

    // Player-seat palette.
    private static final Color SEAT_1 = Color.web("#4a6fa5");
    private static final Color SEAT_2 = Color.web("#8b4545");
    private static final Color SEAT_3 = Color.web("#6b8e23");
    private static final Color SEAT_4 = Color.web("#8b6513");
    private static final Color SEAT_5 = Color.web("#2e8b8b");
    private static final Color SEAT_6 = Color.web("#a0522d");
    private static final Color SEAT_7 = Color.web("#4b6cb7");
    private static final Color SEAT_8 = Color.web("#9b4d6b");

    private static int savedMapIndex() {
        // Defaults to the first map's name; an unknown saved name also falls back to index 0.
        String saved = PREFS.get(PREF_MAP, MAPS[0][1]);
        for (int i = 0; i < MAPS.length; i++) {
            if (MAPS[i][1].equals(saved)) { return i; }
        }
        return 0;
    }
    public static int mapIndex() { return mapIndex; }
    public void setViewerId(PlayerId id) { viewerId = id; }
    static {
        for (Status s : ALL_STATUSES) {
            STATUS_OF_KEY.put(s.key(), s);
        }
    }
    public void setMirrored(boolean m) {
        mirrored = m;
        root.setScaleX(m ? -1 : 1);
        baelFx.mirrored = m;
        render();
    }
    public boolean isMirrored() { return mirrored; }

    // Border colour of each status group's icon box.
    private enum StatusKind {
        CONTROL(Color.web("#e8c547")),
        CURSE(Color.web("#b06cff")),
        BLESSING(Color.web("#3fe0a0"));
        final Color border;
        StatusKind(Color border) { this.border = border; }
    }

    public boolean isReducedMotion() { return reducedMotion; }

    // Saves the gc state and, when mirrored, flips about x = cx so text reads
    // the right way; the caller restores.
    static void readable(GraphicsContext gc, boolean mirrored, double cx) {
        // Save happens before the early return so every caller can pair this with one restore,
        // mirrored or not.
        gc.save();
        if (!mirrored) return;
        gc.translate(cx, 0);
        gc.scale(-1, 1);
        gc.translate(-cx, 0);
    }

    public void setReducedMotion(boolean on) {
        reducedMotion = on;
        PREFS.putBoolean("reducedMotion", on);
        // Any shake or zoom already building is dropped at once so nothing keeps moving after the
        // switch.
        if (on) { shakeTrauma = 0; zoomPunch = 0; }
        render();
    }

    public void hideTile(Tile t) { if (t != null) hiddenTiles.add(t); }

    public void revealTile(Tile t) { hiddenTiles.remove(t); }

    public void holdArrival(CreatureCard c) { if (c != null) heldArrivals.add(c); }

    public void releaseArrival(CreatureCard c) {
        // Redraws only when a hold was actually removed.
        if (heldArrivals.remove(c)) render();
    }

    public boolean isArrivalHeld(CreatureCard c) { return heldArrivals.contains(c); }

    // Holds back the statuses the model has that are not drawn yet.
    public void holdNewStatuses(CreatureCard c) {
        if (c == null) return;
        // modelStatuses builds a new set, so removing the shown ones below does not touch the model.
        // Only statuses missing from the last drawn set are held; an empty result leaves any earlier
        // hold in place.
        EnumSet<Status> fresh = modelStatuses(c);
        EnumSet<Status> shown = shownStatuses.get(c);
        if (shown != null) fresh.removeAll(shown);
        if (!fresh.isEmpty()) heldStatuses.put(c, fresh);
    }

    public void releaseStatuses(CreatureCard c) {
        if (heldStatuses.remove(c) != null) render();
    }

    // Drops all arrival and status holds.
    public void clearReplayHolds() {
        heldArrivals.clear();
        heldStatuses.clear();
        render();
    }

    private static EnumSet<Status> modelStatuses(CreatureCard c) {
        EnumSet<Status> on = EnumSet.noneOf(Status.class);
        for (Modifier m : c.modifiers().all()) {
            Status s = STATUS_OF_KEY.get(m.key());
            if (s != null) on.add(s);
        }
        return on;
    }

    private EnumSet<Status> modelStatusesNow(CreatureCard c) {
        if (!painting) return modelStatuses(c);
        // While painting, each card's status set is built once and reused for the whole pass instead
        // of re-reading its modifiers per icon.
        EnumSet<Status> on = paintStatuses.get(c);
        if (on == null) { on = modelStatuses(c); paintStatuses.put(c, on); }
        return on;
    }

    private boolean showsStatus(CreatureCard c, Status s) {
        if (!(painting ? modelStatusesNow(c).contains(s) : c.modifiers().hasStatus(s))) {
            return false;
        }
        EnumSet<Status> held = heldStatuses.get(c);
        return held == null || !held.contains(s);
    }

    private void rememberShownStatuses(CreatureCard c) {
        // The displayed set is the model's set minus whatever is held back
        EnumSet<Status> on = modelStatusesNow(c);
        EnumSet<Status> held = heldStatuses.get(c);
        if (held != null) {
            // Copy before removing, since the set may be the per-paint cache; editing it in place
            // would hide the held statuses for the rest of the pass.
            on = EnumSet.copyOf(on);
            on.removeAll(held);
        }
        shownStatuses.put(c, on);
    }

    public Point2D heroChestInScene(PlayerId pid) {
        double[] p = heroChest(pid);
        if (p == null) return null;
        double cx = canvas.getWidth() / 2, cy = canvas.getHeight() / 2;
        // Maps board coordinates to canvas ones: canvas centre plus camScale times the offset from the
        // camera focus.
        return canvas.localToScene(cx + camScale * (p[0] - camFocusX),
                cy + camScale * (p[1] - camFocusY));
    }

    public Point2D tileCenterInScene(int row, int col) {
        return canvas.localToScene(tileX(col) + tileSize / 2,
                tileY(row) + tileSize / 2);
    }

    public void markVenomWeb(CreatureCard target, boolean venom) {
        if (target == null) return;
        if (venom) {
            venomWebs.add(target);
        } else {
            venomWebs.remove(target);
        }
    }

    public void holdStatusFx(CreatureCard c) {
        baelFx.hold(c);
    }

    public void clearStatusFxHolds() {
        baelFx.clearHolds();
        // Charm owners are dropped for cards that no longer carry CHARMED.
        charmedBy.keySet().removeIf(c -> !c.modifiers().hasStatus(Status.CHARMED));
        render();
    }

    public void showStatusFxShot(boolean web, Tile from, Tile to,
                                 CreatureCard target) {
        if (to == null) return;
        double tx = tileCenterX(to);
        double ty = boardStartY() + (to.getRow() + 0.5) * tileSize;
        double fx = from == null ? tx : tileCenterX(from);
        double fy = from == null ? ty
                : boardStartY() + (from.getRow() + 0.5) * tileSize;
        if (web) {
            baelFx.webShot(fx, fy - tileSize * 0.1, tx, ty, target);
        } else {
            baelFx.spiritShot(fx, fy, tx, ty, target);
        }
        render();
    }

    private static StatusKind kindOf(Status s) {
        return switch (s) {
            case STUN, DISARM, ROOT, FROZEN, SILENCE, WALL, CHARMED, WEBBED -> StatusKind.CONTROL;
            case KNOWING, EMPOWERED, SHIELDED, UNDYING, INVULNERABLE, WARBOUND, TAUNT,
                    CAT_DASH, RAGE_IMMUNE, CHARGED, CONDUIT, CLEAVING, COUNTERATTACK,
                    FIRST_STRIKE, HEROIC, MARTYR, VIGILANT, CAVALRY_BANE, CHARGING, WINGED,
                    PROTECTED, REGENERATION, RESISTANCE, SANCTUARY, ARCTIC_BARRIER,
                    GUARDIAN_ANGEL, HOLY_ATTACK, EXPLOSIVE, DECAY, DISTRACTION, SUNDER,
                    VETERAN -> StatusKind.BLESSING;
            // Any status not listed above counts as a curse.
            default -> StatusKind.CURSE;
        };
    }
    // Draws the lowest turns-until-ready among the creature's abilities in
    // the tile's top-right corner; nothing when no ability is cooling down.
    private void drawAbilityCounter(GraphicsContext gc, CreatureCard creature, double x, double y, double w) {
        if (creature == null) return;
        // MAX_VALUE stands for no cooldown; null abilities and ready ones (0 or less) never lower it.
        int turns = Integer.MAX_VALUE;
        for (SpecialAbility a : creature.getSpecialAbilities()) {
            int t = a == null ? -1 : a.turnsUntilReady(creature, board);
            if (t > 0) turns = Math.min(turns, t);
        }
        if (turns == Integer.MAX_VALUE) return;
        double size = Math.max(14, tileSize * 0.20);
        double cx = x + w - size / 2 - tileSize * 0.02;
        double cy = y + tileSize * 0.04 + size / 2;
        gc.setFill(Color.rgb(14, 16, 22, 0.88));
        gc.fillOval(cx - size / 2, cy - size / 2, size, size);
        gc.setStroke(ABILITY_COUNTER_YELLOW);
        gc.setLineWidth(Math.max(1, size * 0.10));
        gc.strokeOval(cx - size / 2, cy - size / 2, size, size);
        gc.setFont(Font.font(GameFont.FAMILY, FontWeight.BOLD, size * 0.62));
        gc.setTextAlign(TextAlignment.CENTER);
        gc.setTextBaseline(VPos.CENTER);
        gc.setFill(ABILITY_COUNTER_YELLOW);
        readable(gc, mirrored, cx);
        gc.fillText(String.valueOf(turns), cx, cy + size * 0.03);
        gc.restore();
        // Text settings are put back to the JavaFX defaults so later drawing is not centred by
        // accident.
        gc.setTextBaseline(VPos.BASELINE);
        gc.setTextAlign(TextAlignment.LEFT);
    }
    // Draws one box per status group down the tile's left edge, bordered in
    // the group's colour. A group with several icons rotates through them,
    // fading at each swap. Returns true when any group rotates, so the caller
    // can keep animating.
    private boolean drawStatusIcons(GraphicsContext gc, CreatureCard creature, double x, double y) {
        if (creature == null) return false;
        // Recorded before the sprite check so the shown set stays current even when no icons can be
        // drawn.
        rememberShownStatuses(creature);
        if (sprites == null) return false;
        EnumSet<Status> have = modelStatusesNow(creature);
        if (have.isEmpty()) return false;
        EnumMap<StatusKind, List<Image>> byKind = new EnumMap<>(StatusKind.class);
        for (Status s : have) {
            if (!showsStatus(creature, s)) continue;
            Image icon = SpriteRegistry.getStatusIcon(s);
            if (icon != null) {
                byKind.computeIfAbsent(kindOf(s), k -> new ArrayList<>()).add(icon);
            }
        }
        if (byKind.isEmpty()) return false;
        double size = Math.max(14, tileSize * 0.20);
        double gap = Math.max(2, size * 0.12);
        double sx = x + tileSize * 0.04;
        double sy = y + tileSize * 0.04;
        double now = System.nanoTime() / 1_000_000.0;
        boolean blinking = false;
        for (var e : byKind.entrySet()) {
            List<Image> icons = e.getValue();
            double alpha = 1;
            Image icon = icons.get(0);
            if (icons.size() > 1) {
                blinking = true;
                double slot = ICON_HOLD_MS;
                // Each icon gets a 900 ms slot. With 3 icons the cycle is 2700 ms; at t = 1000 icon 1
                // shows, 100 ms into its slot, so alpha = 100 / 160 = 0.625.
                double t = now % (slot * icons.size());
                icon = icons.get((int) (t / slot));
                double in = t % slot;
                // Fade in at the start and out at the end of each slot
                alpha = Math.min(1, Math.min(in, slot - in) / ICON_FADE_MS);
            }
            double r = size * 0.25;
            gc.setFill(Color.rgb(14, 16, 22, 0.88));
            gc.fillRoundRect(sx, sy, size, size, r, r);
            gc.setStroke(e.getKey().border);
            gc.setLineWidth(Math.max(1, size * 0.08));
            gc.strokeRoundRect(sx, sy, size, size, r, r);
            double pad = size * 0.12;
            // Icon alpha multiplies any alpha the caller already set, and the outer value is restored
            // for the next box.
            double outer = gc.getGlobalAlpha();
            gc.setGlobalAlpha(outer * alpha);
            gc.drawImage(icon, sx + pad, sy + pad, size - 2 * pad, size - 2 * pad);
            gc.setGlobalAlpha(outer);
            sy += size + gap;
        }
        return blinking;
    }

    public void showCardFx(CreatureCard source, String folder, Tile tile) {
        if (source == null || tile == null || sprites == null) return;
        String owner = fxOwner(source, folder);
        List<Image> frames = sprites.getCardFxFrames(source.getRace(), owner, folder);
        if (frames.isEmpty()) return;
        BattleSfx.play(source, folder);
        double size = tileSize * sprites.getCardFxScale(source.getRace(), owner, folder);
        double cy = boardStartY() + (tile.getRow() + 0.5) * tileSize;
        double ms = sprites.getCardFxFrameMs(source.getRace(), owner, folder, CARD_FX_FRAME_MS);
        Double ahead = EASTBOUND_CARD_FX.get(folder);
        boolean west = ahead != null && source.getMoveDirection(board) < 0;
        // Effects in EASTBOUND_CARD_FX are pushed ahead of the tile by that fraction of a tile, toward
        // the source's move direction; aqua_bash at 0.4 with 100 px tiles lands 40 px ahead.
        double cx = tileCenterX(tile)
                + (ahead == null ? 0 : (west ? -ahead : ahead) * tileSize);
        if ("carve".equals(folder) && tile.getCard() instanceof CreatureCard host) {
            // Anchored on the host's drawn sprite box, facing the way the
            // host is drawn
            int span = host.isLarge() ? board.largeSize() : 1;
            // The sprite box is inset 3 px on each side of the tile span, hence 6 px less in width and
            // height.
            double tx = boardStartX() + tile.getCol() * tileSize + 3;
            double ty = boardStartY() + tile.getRow() * tileSize + 3;
            double[] box = spriteBox(host, tx, ty, span * tileSize - 6, span * tileSize - 6);
            // A host on the right side is drawn facing west; a host with no owner faces east, and a
            // reversed host flips either way.
            west = host.getOwnerId() != null
                    && board.getPlayerSide(host.getOwnerId()) == BoardSide.RIGHT;
            if (facingReversed.contains(host)) west = !west;
            // Place the fx so its entry point sits on the host's chest
            size = box[3] * LODGED_SIZE;
            double px = box[0] + box[2] * LODGED_CHEST[0];
            double py = box[1] + box[3] * LODGED_CHEST[1];
            // Shifts the fx so its entry point, not its centre, lands on the chest. With a box 200
            // high, size is 124; facing east the centre moves 124 * 0.0390625 = about 4.8 px right and
            // 124 * 0.1953125 = about 24.2 px up.
            cx = px - (west ? -1 : 1) * size * (LODGED_ENTRY[0] - 0.5);
            cy = py - size * (LODGED_ENTRY[1] - 0.5);
        }
        spellVfx.add(new SpellCastVfx(cx, cy, size, frames, ms, west));
        Double joltAt = CARD_FX_JOLT_AT.get(folder);
        if (joltAt != null) {
            // The jolt fires at that fraction of the whole animation; aqua_bash at 0.6 with 10 frames
            // of 60 ms waits 360 ms.
            PauseTransition wait = new PauseTransition(
                    Duration.millis(frames.size() * ms * joltAt));
            wait.setOnFinished(e -> kick(SHAKE_TRAUMA_HEAVY, ImpactProfile.ShakeStyle.JOLT));
            wait.play();
        }
        if ("banner".equals(folder) && tile.getCard() instanceof CreatureCard held) {
            bannered.add(held);
        }
        render();
    }

    // Length of the shared reanimate effect in milliseconds; 0 without sprites.
    public double reanimateMs(CreatureCard risen) {
        if (sprites == null) return 0;
        // The shared reanimate effect runs at 70 ms per frame.
        return sprites.getSharedFxFrames("reanimate").size() * REANIMATE_FRAME_MS;
    }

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
            spellVfx.add(new SpellCastVfx(cx, cy, size, frames, REANIMATE_FRAME_MS, false));
            render();
            // Duration is frame count times the 70 ms per frame given above; 12 frames give 840
            // ms. Returns 0 when nothing was queued.
            return frames.size() * REANIMATE_FRAME_MS;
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
            double size = tileSize * (ground ? 1.3224999999999998 : SPELL_FX_TILES);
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
                spellVfx.add(new SpellCastVfx(at[0], at[1], tileSize * HERO_FX_TILES, frames, 60.0, mirrored));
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
        double w = tileSize * ZONE_FX_TILES;
        double h = w * VectorFrames.aspect(frames);
        double cx = tileX(t.getCol()) + tileSize / 2.0;
        double bottom = tileY(t.getRow()) + tileSize * 0.98;
        double outer = gc.getGlobalAlpha();
        // Zones fade as their remaining turns run out
        gc.setGlobalAlpha(outer * Math.min(1.0, 0.45 + 0.3 * a.turnsRemaining()));
        VectorFrames.drawFrame(gc, frames, ms / TILE_FX_FRAME_MS, true, cx - w / 2.0,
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
                    * sprites.getCardFxFrameMs(source.getRace(), owner, folder, CARD_FX_FRAME_MS);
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
            spellVfx.add(new SpellCastVfx(cx, cy, w, frames, CLEAVE_SWEEP_FRAME_MS, dir < 0));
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
        PREFS.put(PREF_MAP, MAPS[i][1]);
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
                    zoomPunch *= Math.exp(-ZOOM_PUNCH_DECAY_PER_S * deltaMs / 1000.0);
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
                    if (markReleasedMs >= 0 && (markReleasedMs += deltaMs) >= MARK_OUT_MS) markedAttacker = null;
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
            : Math.min(1, Math.max(0, (double) damage / (Math.max(1, struck.getMaxHealth()) * HEAVY_HIT_FRACTION)));
        // The profile scales the hit-stop; ticks get none.
        double stopMs = tick || profile.stop <= 0 ? 0
            : readableMs(Math.min(HIT_STOP_CAP_MS, (HIT_STOP_MIN_MS + 80 * weight) * profile.stop));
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
            double trauma = (SHAKE_TRAUMA_LIGHT + 0.45 * weight + (lethal ? SHAKE_TRAUMA_KILL : 0)) * profile.shake;
            // Only a stronger shake replaces the current one, so a light hit neither cuts a heavy
            // shake short nor changes its style.
            if (profile.shakeStyle != ImpactProfile.ShakeStyle.NONE && trauma > shakeTrauma) {
                shakeTrauma = Math.min(1, trauma);
                shakeStyle = profile.shakeStyle;
            }
            // The contact zoom scales with the profile's punch.
            if (camEnabled && profile.punch > 0)
                zoomPunch = Math.max(zoomPunch, (ZOOM_PUNCH_LIGHT + 0.035 * weight) * profile.punch);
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
        double in = Math.min(1, markAgeMs / MARK_IN_MS);
        double out = markReleasedMs < 0 ? 1 : 1 - markReleasedMs / MARK_OUT_MS;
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
        if (markAgeMs < MARK_PING_MS) {
            // Over the first 560 ms the ring grows to 1.85× and its line narrows from 2.2× to
            // 0.6×. Alpha falls as (1 - t)², so it is 0.25 at the halfway point.
            double t = markAgeMs / MARK_PING_MS, grow = 1.0 + 0.85 * t;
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
        shades.put(dodger, new Shade(ShadeKind.DODGE, dir, DODGE_MS));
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
        shades.put(c, new Shade(ShadeKind.VANISH, 0, VANISH_MS));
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
        shades.put(c, new Shade(ShadeKind.APPEAR, 0, APPEAR_MS));
        render();
    }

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
                            .drawFrame(gc, frames, ms / TILE_FX_FRAME_MS, true, cx - size / 2, bottom - size, size, size);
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
            double r = FLICKER_BLOOM_TILES * tileSize, a = FLICKER_BLOOM_ALPHA * bloom;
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

    /** Lowers a player's frozen health by {@code amount} (not below zero) and starts its
     *  life-drop pulse when {@code amount} is positive. */
    public void hitShownPlayer(PlayerId pid, int amount) {
        // This only changes a player who was snapshotted by holdHealth and is floored at 0. A
        // negative amount raises the value and starts no pulse.
        if (pid != null) shownPlayerHealth.computeIfPresent(pid, (k, hp) -> Math.max(0, hp - amount));
        if (pid != null && amount > 0) lifeDropPulse.put(pid, LIFE_DROP_PULSE_MS);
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
        int n = (last != null && now - last[0] < STAT_STACK_MS) ? (int) last[1] + 1 : 0; // another change within 450 ms => stack
        statStack.put(tile, new double[]{ now, n });
        String text = (deltaPct > 0 ? "+" : "-") + Math.abs(deltaPct) + "% " + stat;
        // Each stacked indicator sits 22 px below the one before it. The sign comes from deltaPct
        // and the magnitude from abs, so -5 renders as "-5% " plus the stat.
        indicators.add(new FloatingIndicator(x, y + n * STAT_STACK_GAP, text,
                deltaPct > 0 ? IndicatorKind.BUFF : IndicatorKind.DEBUFF));
        render();
    }

    public void showHitWord(Tile tile, String word) {
        if (tile == null || word == null) return;
        // Every word other than CRITICAL plays the shield sound.
        BattleSfx.shared("CRITICAL".equals(word) ? "crit" : "shield");
        indicators.add(new FloatingIndicator(tileCenterX(tile),
                boardStartY() + (tile.getRow() + 0.2) * tileSize, word,
                switch (word) {
                    case "PIERCED" -> IndicatorKind.PIERCE;
                    case "CRITICAL" -> IndicatorKind.CRIT;
                    // Unrecognised words show as BLOCK.
                    default -> IndicatorKind.BLOCK;
                }));
        render();
    }

    public void showIndicatorAt(double cx, double topY, int amount, IndicatorKind kind) {
        if (amount <= 0 || kind == null) return;
        indicators.add(new FloatingIndicator(cx, topY, amount, kind));
        render();
    }

    public void showPlayerHealIndicator(PlayerId pid, int amount) {
        // Only adjusts health that is already being tracked; an untracked player is left unset.
        if (pid != null && amount > 0) shownPlayerHealth.computeIfPresent(pid, (k, hp) -> hp + amount);
        if (pid != null && amount > 0) BattleSfx.shared("heal");
        spawnIndicatorOverAvatar(pid, amount, IndicatorKind.HEAL);
    }

    public void showSpellCast(Tile tile, org.example.kardgame.gameplay.model.enums.SpellType type) {
        if (tile == null || sprites == null) return;
        List<javafx.scene.image.Image> frames = sprites.getSpellCastFrames(type);
        if (frames == null || frames.isEmpty()) return;
        double size = tileSize * 1.6;
        double cy = boardStartY() + (tile.getRow() + 0.5) * tileSize;
        spellVfx.add(new SpellCastVfx(tileCenterX(tile), cy, size, frames, 70));
        render();
    }

    public void showSlash(CreatureCard attacker, Tile struck) {
        showSlash(attacker, attacker == null ? null : board.getCreatureTile(attacker), struck);
    }

    public boolean showSlash(CreatureCard attacker, Tile from, Tile struck) {
        if (attacker == null || struck == null || sprites == null) return false;
        boolean cleaving = attacker.getAttackPattern() == org.example.kardgame.gameplay.model.enums.AttackPattern.CLEAVE
                && from != null;
        List<javafx.scene.image.Image> frames;
        boolean mirrored = false;
        if (cleaving) {
            int dRow = struck.getRow() - from.getRow();
            int dCol = struck.getCol() - from.getCol();
            frames = sprites.getCleaveFrames(attacker.getRace(), artName(attacker),
                    SlashDirection.forRowOffset(dRow));
            // A vertical cleave (dCol == 0) has no horizontal sense, so it falls back to the
            // owner's side. Right-side owners get the mirrored frames.
            mirrored = dCol != 0
                    ? dCol < 0
                    : board.getPlayerSide(attacker.getOwnerId()) == org.example.kardgame.gameplay.model.enums.BoardSide.RIGHT;
        } else {
            frames = sprites.getSlashFrames(attacker.getRace(), artName(attacker));
            mirrored = strikesBehind(attacker, from, struck);
        }
        if (frames == null || frames.isEmpty()) return false;
        double size = tileSize * 1.45;
        double cy = boardStartY() + (struck.getRow() + 0.5) * tileSize;
        spellVfx.add(new SpellCastVfx(tileCenterX(struck), cy, size, frames, 46, mirrored));
        render();
        return true;
    }

    public void showProjectile(CreatureCard attacker, Tile from, Tile to, double durationMs) {
        if (attacker == null || from == null || to == null || sprites == null) return;
        List<javafx.scene.image.Image> frames =
                sprites.getProjectileFrames(attacker.getRace(), artName(attacker));
        if (frames.isEmpty()) return;
        double fy = boardStartY() + (from.getRow() + 0.5) * tileSize;
        double ty = boardStartY() + (to.getRow() + 0.5) * tileSize;
        projectiles.add(new ProjectileVfx(tileCenterX(from), fy, tileCenterX(to), ty,
                tileSize, durationMs, frames, 70));
        render();
    }

    public void showBullet(CreatureCard attacker, Tile from, Tile to, double durationMs,
                           double scale) {
        if (attacker == null || from == null || to == null || sprites == null) return;
        List<javafx.scene.image.Image> frames =
                sprites.getProjectileFrames(attacker.getRace(), artName(attacker));
        if (frames.isEmpty()) return;
        // The direction is 0 when both tiles share a column, so the muzzle offset below vanishes.
        double dir = Math.signum(tileCenterX(to) - tileCenterX(from));
        // The shot starts 0.45 tile ahead of the shooter, toward the target, rather than at its
        // center.
        double fx = tileCenterX(from) + dir * tileSize * 0.45;
        double fy = boardStartY() + (from.getRow() + 0.42) * tileSize;
        double ty = boardStartY() + (to.getRow() + 0.42) * tileSize;
        ProjectileVfx shot = new ProjectileVfx(fx, fy,
                tileCenterX(to), ty, tileSize * scale, durationMs, frames, 60).oneWay();
        Double lob = ARCED_SHOTS.get(org.example.kardgame.gameplay.view.sprite.SpriteRegistry
                .artSlug(attacker.getName()));
        if (lob != null) {
            // Arc height scales with the horizontal distance actually flown. With tileSize 80,
            // targets 3 columns apart and a lob of 0.5: (240 - 36) * 0.5 = 102 px.
            shot.aimed().arc(Math.abs(tileCenterX(to) - fx) * lob);
        } else if (to.getRow() != from.getRow()) {
            shot.aimed();
        }
        projectiles.add(shot);
        render();
    }

    public boolean shootsArced(CreatureCard c) {
        return c != null && ARCED_SHOTS.containsKey(
                org.example.kardgame.gameplay.view.sprite.SpriteRegistry.artSlug(c.getName()));
    }

    public double shotFlightScale(CreatureCard c) {
        // Arced shots fly 1.6 times longer than direct ones.
        return shootsArced(c) ? 1.6 : 1.0;
    }

    public boolean hasProjectileArt(CreatureCard c) {
        return c != null && sprites != null
                && !sprites.getProjectileFrames(c.getRace(), artName(c)).isEmpty();
    }

    public boolean showImpact(CreatureCard attacker, Tile tile, double scale) {
        if (attacker == null || tile == null || sprites == null) return false;
        List<javafx.scene.image.Image> frames =
                sprites.getImpactFrames(attacker.getRace(), artName(attacker));
        if (frames.isEmpty()) return false;
        double cy = boardStartY() + (tile.getRow() + 0.42) * tileSize;
        Tile from = board.getCreatureTile(attacker);
        // Arced shots mirror purely by screen direction, while direct shots use the owner's
        // facing.
        boolean mirrored = shootsArced(attacker)
                ? from != null && tileCenterX(tile) < tileCenterX(from)
                : strikesBehind(attacker, from, tile);
        spellVfx.add(new SpellCastVfx(tileCenterX(tile), cy,
                tileSize * scale, frames, 50, mirrored));
        render();
        return true;
    }

    public boolean hasSprite(CreatureCard creature, SpriteState state) {
        return creature != null && spritesFor(creature).map(cs -> cs.has(state)).orElse(false);
    }

    public double sheetMs(CreatureCard creature, SpriteState state) {
        if (creature == null) return 0;
        return spritesFor(creature).flatMap(cs -> cs.sheet(state))
                .map(s -> s.totalDurationMs()).orElse(0.0);
    }

    /**
     * Returns -1 when no attack sheet exists, so callers can tell 'no contact frame' apart from
     * contact at 0 ms.
     */
    public double attackContactMs(CreatureCard creature) {
        if (creature == null) return -1;
        return spritesFor(creature).flatMap(cs -> cs.sheet(SpriteState.ATTACK))
                .map(s -> s.contactMs()).orElse(-1.0);
    }

    public void setFacingReversed(CreatureCard creature, boolean reversed) {
        if (creature == null) return;
        if (reversed) facingReversed.add(creature);
        else facingReversed.remove(creature);
    }

    public boolean strikesBehind(CreatureCard attacker, Tile from, Tile to) {
        if (attacker == null || from == null || to == null) return false;
        // Only strikes within the same row can be behind; vertical or diagonal hits never mirror.
        if (from.getRow() != to.getRow()) return false;
        // Right-side creatures face left, so the column step is negated. A left-side creature at
        // column 2 hitting column 1 gives (1 - 2) * 1 = -1, which counts as behind.
        int dir = board.getPlayerSide(attacker.getOwnerId()) == BoardSide.RIGHT ? -1 : 1;
        return (to.getCol() - from.getCol()) * dir < 0;
    }

    public boolean hasAbilityArt(CreatureCard source) {
        return source != null && sprites != null
                && !sprites.getAbilityFrames(source.getRace(), artName(source)).isEmpty();
    }

    public void showAbilityEffect(CreatureCard source, Tile tile) {
        if (source == null || tile == null || sprites == null) return;
        List<javafx.scene.image.Image> frames =
                sprites.getAbilityFrames(source.getRace(), artName(source));
        if (frames.isEmpty()) return;
        double size = tileSize * sprites.getAbilityEffectScale(source.getRace(), artName(source));
        // Mirroring needs both westbound art and a left-side caster. The horizontal offset below
        // flips sign with it, so the effect stays on the same relative side.
        boolean mirrored = sprites.isAbilityEffectWestbound(source.getRace(), artName(source))
                && board.getPlayerSide(source.getOwnerId()) == BoardSide.LEFT;
        double cx = tileCenterX(tile) + (mirrored ? -1 : 1)
                * sprites.getAbilityEffectOffsetX(source.getRace(), artName(source)) * tileSize;
        boolean grounded = sprites.isAbilityEffectGrounded(source.getRace(), artName(source));
        // Grounded effects anchor at the tile's bottom edge (row + 1.0) instead of its center.
        double cy = boardStartY() + (tile.getRow() + (grounded ? 1.0 : 0.5)) * tileSize
                + sprites.getAbilityEffectOffsetY(source.getRace(), artName(source)) * tileSize;
        spellVfx.add(new SpellCastVfx(cx, cy, size, frames, 46, mirrored).grounded(grounded));
        List<javafx.scene.image.Image> frames2 =
                sprites.getAbility2Frames(source.getRace(), artName(source));
        // The optional second layer reuses the first layer's position, size and mirroring so both
        // layers line up.
        if (!frames2.isEmpty()) {
            spellVfx.add(new SpellCastVfx(cx, cy, size, frames2, 46, mirrored).grounded(grounded));
        }
        render();
    }

    public void showShield(CreatureCard defender, Tile tile) {
        if (defender == null || tile == null || sprites == null) return;
        if (defender.effectiveDefense() <= 0) return;
        List<javafx.scene.image.Image> frames = sprites.getShieldFrames();
        if (frames == null || frames.isEmpty()) return;
        double size = tileSize * 1.05;
        double cy = boardStartY() + (tile.getRow() + 0.5) * tileSize;
        spellVfx.add(new SpellCastVfx(tileCenterX(tile), cy, size, frames, 52));
        render();
    }

    public void showRageEffect(Tile tile, CreatureCard raging) {
        if (tile == null || sprites == null) return;
        List<javafx.scene.image.Image> frames = sprites.getRageFrames();
        if (frames == null || frames.isEmpty()) return;
        double cy = raging != null
                ? headY(raging, tile)
                : boardStartY() + (tile.getRow() + 0.5) * tileSize;
        spellVfx.add(new SpellCastVfx(tileCenterX(tile), cy, tileSize * 0.85, frames, RAGE_FRAME_MS));
        render();
    }

    private double headY(CreatureCard c, Tile tile) {
        double tileY = boardStartY() + tile.getRow() * tileSize;
        double inset = 3;
        double h = tileSize - 2 * inset;
        if (spritesFor(c).isEmpty()) return tileY + inset + h / 2;
        double drawH = h * spriteScaleFor(c);
        // The sprite is bottom-aligned inside the inset box (h - drawH), and the head sits 27%
        // down from the sprite's top.
        return tileY + inset + (h - drawH) + spriteOffsetYFor(c) * tileSize + drawH * 0.27;
    }

    public double rageFxMs() {
        // 90 ms per frame must match the frame time used in showRageEffect.
        return sprites == null ? 0 : sprites.getRageFrames().size() * 90.0;
    }

    public void showPuppetString(CreatureCard belial, CreatureCard target) {
        if (belial == null || target == null) return;
        // Keyed by target, so each target has at most one string. A new caster replaces the old
        // one and restarts the grow animation.
        puppets.put(target, new Puppet(belial));
        render();
    }

    public void cutPuppets(CreatureCard dead) {
        if (dead == null) return;
        puppets.remove(dead);
        // Removes the dead creature's own string and every string it was holding on others.
        puppets.values().removeIf(p -> p.belial == dead);
    }

    private double[] drawnAt(CreatureCard c) {
        Tile t = board.getCreatureTile(c);
        if (t != null) return visiblePosition(c, t.getRow(), t.getCol());
        Dying d = dyingCreatures.get(c);
        // Dying creatures are still drawn at their last tile, so strings stay attached until the
        // death ends. The array is {column, row}.
        return d == null ? null : new double[]{d.tileCol, d.tileRow};
    }

    private void drawStrings(GraphicsContext gc) {
        // Strings whose caster or target is no longer drawn are dropped before drawing, so the
        // loop below never sees a null position.
        puppets.entrySet().removeIf(e -> drawnAt(e.getKey()) == null
                || drawnAt(e.getValue().belial) == null);
        List<Image> tag = puppetTagArt;
        List<Image> sway = puppetArt;
        boolean art = !sway.isEmpty();
        for (Map.Entry<CreatureCard, Puppet> e : puppets.entrySet()) {
            double[] b = drawnAt(e.getValue().belial);
            double[] t = drawnAt(e.getKey());
            double age = e.getValue().ageMs;
            double x1 = boardStartX() + (b[0] + 0.5) * tileSize + tileSize * 0.25;
            double y1 = boardStartY() + (b[1] + 0.5) * tileSize - tileSize * 0.15;
            double x2 = boardStartX() + (t[0] + 0.5) * tileSize;
            double y2 = art ? boardStartY() + t[1] * tileSize - tileSize * 0.39
                    : boardStartY() + (t[1] + 0.5) * tileSize;
            drawThread(gc, x1, y1, x2, y2, age);
            if (!art) continue;
            // The tag frames play once at 70 ms each. After that the looping sway frames at 130 ms
            // each take over.
            boolean tying = !tag.isEmpty() && age < tag.size() * 70;
            double size = tileSize * PUPPET_TILES;
            double gr = tileSize * 0.21;
            gc.setFill(javafx.scene.paint.Color.rgb(251, 11, 11, 0.15));
            gc.fillOval(x2 - gr, y2 - gr * 0.7, gr * 2, gr * 1.4);
            org.example.kardgame.gameplay.view.vfx.VectorFrames.drawFrame(gc,
                    tying ? tag : sway, tying ? age / PUPPET_TAG_FRAME_MS : age / PUPPET_SWAY_FRAME_MS, !tying,
                    x2 - size / 2, boardStartY() + t[1] * tileSize - size / 2, size, size);
        }
    }

    private void drawThread(GraphicsContext gc, double x1, double y1, double x2, double y2, double age) {
        // The thread grows from caster to target over the first 250 ms.
        double grow = Math.min(1, age / 250);
        double mx = (x1 + x2) / 2;
        // The control point sags 0.35 tile below the midpoint and sways slightly with age, giving
        // the quadratic curve its droop.
        double my = (y1 + y2) / 2 + tileSize * 0.35 + Math.sin(age / 120) * tileSize * 0.04;
        if (threadArt != null) {
            drawTexturedThread(gc, x1, y1, mx, my, x2, y2, grow, age);
            return;
        }
        gc.setLineCap(javafx.scene.shape.StrokeLineCap.ROUND);
        // First a wide dark stroke, then a thin bright one on top of it.
        for (int pass = 0; pass < 2; pass++) {
            gc.setStroke(pass == 0
                    ? javafx.scene.paint.Color.rgb(90, 0, 10, 0.6)
                    : javafx.scene.paint.Color.rgb(255, 40, 50, 0.95));
            gc.setLineWidth(pass == 0 ? 4 : 1.8);
            gc.beginPath();
            gc.moveTo(x1, y1);
            for (int i = 1; i <= 16; i++) {
                // Scaling u by grow draws only the first part of the curve while the thread is
                // still growing.
                double u = (double) i / 16 * grow, v = 1 - u;
                gc.lineTo(v * v * x1 + 2 * v * u * mx + u * u * x2,
                        v * v * y1 + 2 * v * u * my + u * u * y2);
            }
            gc.stroke();
        }
    }

    private void drawTexturedThread(GraphicsContext gc, double x1, double y1, double mx, double my,
                                    double x2, double y2, double grow, double age) {
        javafx.scene.image.Image tex = threadArt;
        double tw = tex.getWidth(), th = tex.getHeight();
        double h = Math.max(2.4, tileSize * 0.03);
        // Texture pixels per screen pixel along the thread, chosen so the texture's full height
        // fits the thread thickness h.
        double texPerPx = th / h;
        int n = 24;
        double[] px = new double[n + 1], py = new double[n + 1];
        for (int i = 0; i <= n; i++) {
            double u = grow * i / n, v = 1 - u;
            px[i] = v * v * x1 + 2 * v * u * mx + u * u * x2;
            py[i] = v * v * y1 + 2 * v * u * my + u * u * y2;
        }
        javafx.scene.canvas.GraphicsContext g = gc;
        g.save();
        g.setImageSmoothing(true);
        // s carries the texture offset across segments so the pattern continues through the joints
        // instead of restarting at each one.
        double s = 0;
        for (int i = 0; i < n; i++) {
            double dx = px[i + 1] - px[i], dy = py[i + 1] - py[i];
            double len = Math.hypot(dx, dy);
            if (len < 0.01) continue;
            g.save();
            g.translate(px[i], py[i]);
            g.rotate(Math.toDegrees(Math.atan2(dy, dx)));
            double done = 0;
            while (done < len) {
                double u = s % tw;
                // Each piece is cut at the texture's right edge, and the next piece wraps back to
                // u = 0.
                double take = Math.min(len - done, (tw - u) / texPerPx);
                g.drawImage(tex, u, 0, take * texPerPx, th,
                        done, -h / 2, take + 0.5, h);
                done += take;
                s += take * texPerPx;
            }
            g.restore();
        }
        g.setLineCap(javafx.scene.shape.StrokeLineCap.ROUND);
        // Four glints blink on their own sine timings and are skipped while dim (at or below
        // 0.10).
        for (int gl = 0; gl < THREAD_GLINTS; gl++) {
            double onRaw = Math.sin(age / (60 + gl * 23) + gl * 2.1)
                    * (0.75 + 0.25 * Math.sin(age / 19.0 + gl));
            if (onRaw <= 0.10) continue;
            // Cubing sharpens the blink into a short flash.
            double on = Math.min(1.0, onRaw * onRaw * onRaw * 1.3);
            // The glints sit a quarter of the curve apart and drift along it over 2600 ms. Scaling
            // by grow keeps them on the part already drawn.
            double t = grow * (((gl / 4.0 + age / 2600.0) % 1.0));
            double v = 1 - t;
            double gx = v * v * x1 + 2 * v * t * mx + t * t * x2;
            double gy = v * v * y1 + 2 * v * t * my + t * t * y2;
            double tx = 2 * v * (mx - x1) + 2 * t * (x2 - mx);
            double ty = 2 * v * (my - y1) + 2 * t * (y2 - my);
            double tl = Math.hypot(tx, ty);
            if (tl < 1e-6) continue;
            // Dividing by the tangent length normalizes it, so each streak reaches 2.2 * h on
            // either side whatever the curve's speed.
            double half = h * 2.2 / tl;
            g.setStroke(javafx.scene.paint.Color.rgb(255, 255, 255, on * 0.85));
            g.setLineWidth(h * 0.35);
            g.strokeLine(gx - tx * half, gy - ty * half, gx + tx * half, gy + ty * half);
            double r = h * 0.4;
            g.setFill(javafx.scene.paint.Color.rgb(255, 255, 255, on));
            g.fillOval(gx - r, gy - r, r * 2, r * 2);
        }
        g.restore();
    }

    private boolean showsSilence(CreatureCard c) {
        // Arrivals still being held are not marked, even when silenced or walled.
        return !heldArrivals.contains(c) && (showsStatus(c, Status.SILENCE) || showsStatus(c, Status.WALL));
    }

    private boolean anySigilOnBoard() {
        for (org.example.kardgame.gameplay.model.enums.PlayerId pid
                : org.example.kardgame.gameplay.model.enums.PlayerId.values())
            for (CreatureCard c : board.getPlayerCreatures(pid))
                if (c != null && c.isAlive() && showsSilence(c)) return true;
        return false;
    }

    private void drawSigils(GraphicsContext gc) {
        if (sprites == null) return;
        List<Image> frames = sprites.getSigilFrames();
        if (frames == null || frames.isEmpty()) return;
        // The frame comes from the wall clock (130 ms per frame), so every sigil animates in step
        // no matter when it was drawn.
        int idx = (int) (System.nanoTime() / 1_000_000 / SIGIL_FRAME_MS) % frames.size();
        Image img = frames.get(idx);
        double size = tileSize * 0.95;
        for (PlayerId pid : PlayerId.values())
            for (CreatureCard c : board.getPlayerCreatures(pid)) {
                if (c == null || !c.isAlive() || !showsSilence(c)) continue;
                Tile t = board.getCreatureTile(c);
                if (t == null) continue;
                double cx = tileCenterX(t);
                double cy = boardStartY() + (t.getRow() + 0.5) * tileSize;
                gc.drawImage(img, cx - size / 2, cy - size / 2, size, size);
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
            if (seen.size() <= MAX_PRELOADED_ART) CardArt.portrait(c);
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
        double amp = SHAKE_MAX_PX * shakeTrauma * shakeTrauma;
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
        final double omega = 2.0 / CAM_SMOOTH_S;      // about 1 / 0.110 s settle time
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
        camTargetScale = CAM_ZOOM;                                    // "nice" zoom level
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
    /**
     * Draws the creature tooltip and returns true if anything was drawn. Precedence: a pinned
     * creature, then the hover tooltip while the cursor is inside it, then the creature under the
     * cursor, then the tile's zone tooltip.
     */
    private boolean drawCreatureTooltip(GraphicsContext gc) {
        // Cleared first so that, when nothing is drawn, panelX and handleTooltipClick see no
        // bounds from an earlier frame.
        tooltipBounds = null;
        if (selectedCard != null) { shownCreature = null; return false; }   // none while casting
        // Drop a pinned or shown creature that died or left the board.
        if (pinnedCreature != null && (!pinnedCreature.isAlive() || board.getCreatureTile(pinnedCreature) == null))
            pinnedCreature = null;
        double anchorX = hoverX, anchorY = hoverY;
        if (shownCreature != null && (!shownCreature.isAlive() || board.getCreatureTile(shownCreature) == null))
            shownCreature = null;
        CreatureCard cc;
        if (pinnedCreature != null) { cc = pinnedCreature; anchorX = pinX; anchorY = pinY; }
        // The tooltip stays open while the cursor moves into it.
        else if (shownCreature != null && insideShownPanel(hoverX, hoverY)) { cc = shownCreature; anchorX = shownX; anchorY = shownY; }
        else {
            if (hoverRow < 0 || hoverCol < 0) { shownCreature = null; return false; }
            Tile tile = board.getTile(hoverRow, hoverCol);
            if (tile == null) { shownCreature = null; return false; }
            cc = shownCreatureAt(hoverRow, hoverCol);
            if (cc == null) {
                // No creature here: show the tile's zone tooltip, if any.
                shownCreature = null;
                return drawZoneTooltip(gc, tile);
            }
            // The anchor is set only when the hovered creature changes, so the panel stays put
            // while the cursor moves over the same creature.
            if (cc != shownCreature) { shownCreature = cc; shownX = hoverX; shownY = hoverY; }   // anchor at the first hover spot
            anchorX = shownX; anchorY = shownY;
        }
        // "You" / "Ally" / "Enemy" — from the owner's relation to the viewer.
        PlayerId owner = cc.getOwnerId();
        PlayerId viewer = viewerId != null ? viewerId : gameState.getCurrentPlayerId();
        Player op = owner != null ? gameState.getPlayer(owner) : null;
        CardDetailPanel.Owner who = op == null ? null
                : new CardDetailPanel.Owner(op.getName(),
                        owner == viewer ? "You" : owner.isAlliedWith(viewer) ? "Ally" : "Enemy",
                        relationColor(owner), avatarColor(owner));
        // The creature panel, with its effects strip beside it when there are effects.
        double fxW = CardDetailPanel.EFFECTS_WIDTH, fxH = CardDetailPanel.measureEffects(cc);
        double gap = 6;
        // Fit the panel width to the canvas, leaving room for the effects strip.
        double panelW = CardDetailPanel.widthToFit(cc, CardDetailPanel.WIDTH_TOOLTIP, canvas.getHeight() - 12,
                Math.min(767.2, canvas.getWidth() - 12 - (fxH > 0 ? gap + fxW : 0)), who, creatureTab);
        double panelH = CardDetailPanel.measure(cc, panelW, who, creatureTab);
        double totalW = panelW + (fxH > 0 ? gap + fxW : 0);
        // Try 18px below-right of the anchor. If that overflows the right edge, flip to the left
        // of the anchor, then clamp to a 6px margin. For example, anchor 900, totalW 300, canvas
        // 1000: 918 + 300 > 994, so px = 900 - 300 - 18 = 582.
        double px = anchorX + 18, py = anchorY + 18;
        if (px + totalW > canvas.getWidth() - 6) px = anchorX - totalW - 18;
        if (px < 6) px = 6;
        if (py + Math.max(panelH, fxH) > canvas.getHeight() - 6) py = canvas.getHeight() - Math.max(panelH, fxH) - 6;
        if (py < 6) py = 6;
        // Must be set before panelX is called on the next line, since panelX mirrors around these
        // bounds. The height is the taller of the panel and the effects strip.
        tooltipBounds = new double[] { px, py, totalW, Math.max(panelH, fxH) };
        // Every readable(...) call in this class is followed by gc.restore(); keep the two paired.
        readable(gc, mirrored, px + totalW / 2.0);
        CardDetailPanel.draw(gc, cc, px, py, panelW, board, who, creatureTab, panelX(hoverX), hoverY);
        if (fxH > 0) CardDetailPanel.drawEffects(gc, cc, px + panelW + gap, py);
        gc.restore();
        // Only the hover tooltip's bounds are kept, so insideShownPanel never measures a pinned
        // panel.
        if (pinnedCreature == null) shownBounds = tooltipBounds;
        // A pinned tooltip gets a gold frame, and a link under the cursor opens a preview of the linked card.
        if (pinnedCreature != null) {
            gc.setStroke(Color.web("#e8c25a", 0.9));
            gc.setLineWidth(1.5);
            // Drawn 3px outside the panel. The click test in handleTooltipClick uses the same 3px
            // margin.
            gc.strokeRoundRect(px - 3, py - 3, totalW + 6, Math.max(panelH, fxH) + 6, 10, 10);
            Card from = CardDetailPanel.linkAt(panelX(hoverX), hoverY);
            if (from != null) drawSourcePreview(gc, from);
        }
        return true;
    }

    /** Is this hover position inside the creature tooltip currently on screen? */
    private boolean insideShownPanel(double x, double y) {
        double[] b = shownBounds;
        // A negative x is the "no hover" value that hoverX starts with.
        if (b == null || x < 0) return false;
        // The anchor point counts too, with a small margin around the panel.
        double g = 20;
        // The region is the panel with a 20px margin on the left and top and 3px on the right and
        // bottom, stretched to include the anchor point. This lets the cursor cross from the
        // creature to the panel without closing it. For example, b = {118, 118, 300, 200} with
        // anchor (100, 100) spans x 98..421 and y 98..321.
        return x >= Math.min(b[0] - g, shownX) && x <= Math.max(b[0] + b[2] + 3, shownX)
                && y >= Math.min(b[1] - g, shownY) && y <= Math.max(b[1] + b[3] + 3, shownY);
    }

    /** Enables or disables pinning; disabling drops any pinned tooltip. */
    public void setTooltipPinnable(boolean on) { tooltipPinnable = on; if (!on) pinnedCreature = null; }

    /** Preview of the card linked from a pinned creature's panel. */
    private void drawSourcePreview(GraphicsContext gc, Card card) {
        double w = CardDetailPanel.widthToFit(card, CardDetailPanel.WIDTH_TOOLTIP, canvas.getHeight() - 12,
                Math.min(767.2, canvas.getWidth() - 12), null);
        double h = CardDetailPanel.measure(card, w);
        double x = hoverX + 16, y = hoverY + 16;
        if (x + w > canvas.getWidth() - 6) x = hoverX - w - 16;
        if (x < 6) x = 6;
        if (y + h > canvas.getHeight() - 6) y = canvas.getHeight() - h - 6;
        if (y < 6) y = 6;
        readable(gc, mirrored, x + w / 2.0);
        CardDetailPanel.draw(gc, card, x, y, w, null);
        gc.restore();
    }

    /** Flip a raw local-x coordinate into the coordinate space the tooltip was drawn in. */
    private double panelX(double x) {
        double[] b = tooltipBounds;
        // Reflects x about the panel's centre, c = b[0] + b[2]/2. For example, b[0] = 100 and b[2]
        // = 200 give c = 200, so x = 150 maps to 250. Unmirrored, or with no tooltip drawn, x is
        // returned unchanged.
        return mirrored && b != null ? 2 * (b[0] + b[2] / 2.0) - x : x;
    }

    /** A click on a tooltip tab picks the pane and pins the tooltip; a click on a creature pins it; a click off a pinned one closes it. */
    private void handleTooltipClick(MouseEvent e) {
        // Tabs are checked first, so a tab click is never treated as a click outside a pinned
        // panel.
        CardDetailPanel.Tab tab =
                tooltipBounds == null ? null : CardDetailPanel.tabAt(panelX(e.getX()), e.getY());
        if (tab != null) {
            creatureTab = tab;
            // A tab click also pins a hover tooltip at its existing anchor, so the panel does not
            // jump.
            if (pinnedCreature == null && shownCreature != null) { pinnedCreature = shownCreature; pinX = shownX; pinY = shownY; }
            e.consume(); render(); return;
        }
        double[] open = tooltipBounds;
        if (pinnedCreature == null && shownCreature != null && open != null
                && e.getX() >= open[0] && e.getX() <= open[0] + open[2] && e.getY() >= open[1] && e.getY() <= open[1] + open[3]) {
            pinnedCreature = shownCreature; pinX = shownX; pinY = shownY;   // pin it where the hover took it
            e.consume(); render(); return;
        }
        if (pinnedCreature != null) {
            // A click inside the pinned panel keeps it; a click outside closes it.
            double[] b = tooltipBounds;
            boolean inside = b != null && e.getX() >= b[0] - 3 && e.getX() <= b[0] + b[2] + 3
                    && e.getY() >= b[1] - 3 && e.getY() <= b[1] + b[3] + 3;
            if (!inside) pinnedCreature = null;
            // The click is consumed even when it closes the panel, so closing a pinned tooltip
            // does not also act on the board.
            e.consume(); render(); return;
        }
        // In these cases the event is left unconsumed and the click falls through to other
        // handlers.
        if (!tooltipPinnable || selectedCard != null || hoverRow < 0 || hoverCol < 0) return;
        CreatureCard cc = shownCreatureAt(hoverRow, hoverCol);
        if (cc == null || !cc.isAlive() || board.getCreatureTile(cc) == null) return;
        // Unlike a pin taken from a hover panel, this one anchors at the click point.
        pinnedCreature = cc; pinX = e.getX(); pinY = e.getY();
        e.consume(); render();
    }

    /** Draws the tooltip of a tile's attachment. Returns false if nothing shown. */
    private boolean drawZoneTooltip(GraphicsContext gc, Tile tile) {
        TileAttachment zone = tile.getAttachment();
        double h = CardDetailPanel.measureZone(zone);
        if (h <= 0) return false;
        PlayerId viewer = viewerId != null ? viewerId : gameState.getCurrentPlayerId();
        // A zone with no owner counts as not the viewer's.
        boolean mine = zone.owner() != null && zone.owner().isAlliedWith(viewer);
        double w = CardDetailPanel.ZONE_WIDTH;
        double px = hoverX + 18, py = hoverY + 18;
        if (px + w > canvas.getWidth() - 6) px = hoverX - w - 18;
        if (px < 6) px = 6;
        if (py + h > canvas.getHeight() - 6) py = canvas.getHeight() - h - 6;
        if (py < 6) py = 6;
        CardDetailPanel.drawZone(gc, zone, mine, px, py);
        return true;
    }

    private boolean drawAvatarTooltip(GraphicsContext gc) {
        if (hoverAvatar == null || selectedCard != null) return false;
        Player p = gameState.getPlayer(hoverAvatar);
        if (p == null) return false;
        PlayerId viewer = viewerId != null ? viewerId : gameState.getCurrentPlayerId();
        String relation = hoverAvatar == viewer ? "You" : hoverAvatar.isAlliedWith(viewer) ? "Ally" : "Enemy";
        Color relationColor = relationColor(hoverAvatar);
        List<CreatureCard> units = board.getPlayerCreatures(hoverAvatar);
        int atk = 0, hp = 0;
        for (CreatureCard cc : units) {
            atk += CombatEngine.totalAttackDamage(cc, board);
            // Shield adds to effective health. Each unit is floored at 0, so a negative value
            // cannot reduce the board total.
            hp += Math.max(0, cc.getHealth() + cc.modifiers().statusValue(Status.SHIELDED));
        }
        List<String> lines = new ArrayList<>();
        // The value in shownPlayerHealth takes precedence when present; otherwise the model's
        // health is used.
        lines.add("Health:  " + shownPlayerHealth.getOrDefault(hoverAvatar, p.getHealth()) + " / " + p.getMaxHealth());
        HeroStats hero = p.getHeroStats();
        if (hero.armour() > 0) lines.add("Armour:  " + hero.armour());
        if (hero.dodgePct() > 0) lines.add("Dodge:  " + hero.dodgePct() + "%");
        if (hero.blockPct() > 0) lines.add("Block:  " + hero.blockPct() + "%");
        lines.add("Hand:  " + p.getHandSize());
        // The deck count is shown only for the viewer's own avatar, or for every avatar when no
        // viewer is set.
        if (hoverAvatar == viewer || viewerId == null) lines.add("Deck:  " + p.getDeckSize());
        lines.add("Graveyard:  " + p.getGraveyardSize());
        lines.add("Units on board:  " + units.size());
        if (!units.isEmpty()) lines.add("Board ATK " + atk + "  |  HP " + hp);

        // The height is a 52px header plus 16px per line. For example, 5 lines give 52 + 80 = 132.
        double w = 200, lineH = 16, h = 52 + lines.size() * lineH;
        double px = hoverX + 18, py = hoverY + 18;
        if (px + w > canvas.getWidth() - 6) px = hoverX - w - 18;
        if (px < 6) px = 6;
        if (py + h > canvas.getHeight() - 6) py = canvas.getHeight() - h - 6;
        if (py < 6) py = 6;
        readable(gc, mirrored, px + w / 2.0);
        gc.setFill(Color.web("#0d0d0d", 0.95));
        gc.fillRoundRect(px, py, w, h, 8, 8);
        gc.setStroke(avatarColor(hoverAvatar));
        gc.setLineWidth(1.5);
        gc.strokeRoundRect(px, py, w, h, 8, 8);
        gc.setTextAlign(TextAlignment.LEFT);
        gc.setFont(Font.font(GameFont.FAMILY, FontWeight.BOLD, 13));
        gc.setFill(Color.WHITE);
        // The name's max width is w - 70, leaving room for the right-aligned relation label.
        gc.fillText(p.getName(), px + 10, py + 18, w - 70);
        gc.setTextAlign(TextAlignment.RIGHT);
        gc.setFont(Font.font(GameFont.FAMILY, FontWeight.BOLD, 11));
        gc.setFill(relationColor);
        gc.fillText(relation, px + w - 10, py + 18);
        gc.setTextAlign(TextAlignment.LEFT);
        gc.setFont(Font.font(GameFont.FAMILY, 11));
        gc.setFill(Color.LIGHTGRAY);
        gc.fillText(p.getPlayerClass().getDisplayName(), px + 10, py + 34, w - 20);
        gc.setFill(Color.WHITE);
        double ty = py + 54;
        for (String line : lines) {
            gc.fillText(line, px + 10, ty, w - 20);
            ty += lineH;
        }
        gc.restore();
        // Leaves text alignment CENTER for later drawing.
        gc.setTextAlign(TextAlignment.CENTER);
        return true;
    }

    /** The zoomed hand card — a big readable panel above the hand. */
    public void setFocusedHandCard(Card card, Point2D sceneAnchor) {
        // Compared by identity. Re-focusing the same card with a new anchor is ignored and does
        // not re-render.
        if (focusedHandCard == card) return;
        focusedHandCard = card; focusedHandAnchor = sceneAnchor; render();
    }

    /** The big readable hand-card panel, centred over its anchor above the hand. */
    private void drawFocusedHandCard(GraphicsContext gc) {
        if (focusedHandCard == null) return;
        double panelW = CardDetailPanel.widthToFit(focusedHandCard, CardDetailPanel.WIDTH_TOOLTIP, canvas.getHeight() - 14,
                Math.min(767.2, canvas.getWidth() - 12), null);
        double panelH = CardDetailPanel.measure(focusedHandCard, panelW);
        double px = 12;
        if (focusedHandAnchor != null) {
            // The anchor is in scene coordinates and is converted to canvas-local before centring.
            px = canvas.sceneToLocal(focusedHandAnchor).getX() - panelW / 2.0;
            // When the panel is wider than the canvas less 12, the inner min drops below 6 and the
            // outer max pins px to 6.
            px = Math.max(6, Math.min(canvas.getWidth() - panelW - 6, px));
        }
        // Sits 8px above the bottom edge. A panel taller than the canvas is clamped to the top
        // margin and runs off the bottom.
        double py = Math.max(6, canvas.getHeight() - panelH - 8);
        readable(gc, mirrored, px + panelW / 2.0);
        CardDetailPanel.draw(gc, focusedHandCard, px, py, panelW, null);
        gc.restore();
    }

    private void drawRankBadge(GraphicsContext gc, CreatureCard creature, double rightX, double baselineY) {
        CardDetailPanel.drawRankBadge(gc, creature, rightX, baselineY);
    }

    private void drawSpellTargeting(GraphicsContext gc) {
        if (!(selectedCard instanceof SpellCard sp)) return;
        if (hoverRow < 0 || hoverCol < 0) return;
        if (sp instanceof MythosSpellCard skill) { drawSkillTargeting(gc, skill); return; }
        // A negative radius is treated as 0, and a non-AoE spell lights only the hovered tile. The
        // square covers (2r+1)² tiles, so radius 1 covers up to 9, fewer at the board edges.
        int radius = sp.isAoE() ? Math.max(0, sp.getAoERadius()) : 0;
        int count = 0;
        for (int dr = -radius; dr <= radius; dr++) {
            for (int dc = -radius; dc <= radius; dc++) {
                int r = hoverRow + dr, c = hoverCol + dc;
                if (r < 0 || r >= board.getRows() || c < 0 || c >= board.getCols()) continue;
                double x = tileX(c), y = tileY(r);
                gc.setFill(TARGET_RED.deriveColor(0, 1, 1, 0.28));
                gc.fillRect(x, y, tileSize, tileSize);
                gc.setStroke(TARGET_RED);
                gc.setLineWidth(2);
                gc.strokeRect(x + 1, y + 1, tileSize - 2, tileSize - 2);
                count++;
            }
        }
        // Only reachable when the hovered tile itself lies outside the board.
        if (count == 0) return;

        String label = count + (count == 1 ? " tile" : " tiles");
        double bx = tileX(hoverCol) + tileSize / 2.0;
        double by = tileY(hoverRow) - tileSize * 0.10;
        gc.setFont(Font.font(GameFont.FAMILY, FontWeight.BOLD, Math.max(12, tileSize * 0.30)));
        gc.setTextAlign(TextAlignment.CENTER);
        readable(gc, mirrored, bx);
        gc.setFill(Color.rgb(0, 0, 0, 0.75));
        // A shadow copy offset by 1px, drawn before the coloured text.
        gc.fillText(label, bx + 1, by + 1);
        gc.setFill(TARGET_RED.brighter());
        gc.fillText(label, bx, by);
        gc.restore();
        // Resets alignment to LEFT for later drawing.
        gc.setTextAlign(TextAlignment.LEFT);
    }

    /** A skill's aim: every covered tile tinted red (harmful), green (helpful) or grey (refused),
     *  and a label naming the refusal, the tile count or the target hint. */
    private void drawSkillTargeting(GraphicsContext gc, MythosSpellCard skill) {
        Tile anchor = board.getTile(hoverRow, hoverCol);
        if (anchor == null) return;                     // off-board — nothing lit, nothing to name
        String refusal = skill.refusal(anchor, gameState);       // non-null when the skill can't be aimed here
        // A refusal overrides the harmful/helpful colour.
        Color tint = refusal != null ? TARGET_GREY : skill.getDef().harmful() ? TARGET_RED : TARGET_GREEN;
        List<Tile> tiles = skill.footprint(hoverRow, hoverCol, gameState);
        for (Tile t : tiles) {
            double x = tileX(t.getCol()), y = tileY(t.getRow());
            gc.setFill(tint.deriveColor(0, 1, 1, 0.28));
            gc.fillRect(x, y, tileSize, tileSize);
            gc.setStroke(tint);
            gc.setLineWidth(2);
            gc.strokeRect(x + 1, y + 1, tileSize - 2, tileSize - 2);
        }
        // Label precedence: the refusal text, then the tile count for area skills with a non-empty
        // footprint, then the target's hint.
        String label = refusal != null ? refusal
                : !tiles.isEmpty() && !skill.getDef().target().singleCreature() ? tiles.size() + " tiles"
                : skill.getDef().target().hint();
        double bx = tileX(hoverCol) + tileSize / 2.0;
        double by = tileY(hoverRow) - tileSize * 0.10;
        gc.setFont(Font.font(GameFont.FAMILY, FontWeight.BOLD, Math.max(12, tileSize * 0.22)));
        gc.setTextAlign(TextAlignment.CENTER);
        readable(gc, mirrored, bx);
        gc.setFill(Color.rgb(0, 0, 0, 0.75));
        gc.fillText(label, bx + 1, by + 1);
        gc.setFill(tint.brighter());
        gc.fillText(label, bx, by);
        gc.restore();
        gc.setTextAlign(TextAlignment.LEFT);
    }

    /** Draws all active spell effects in layer order, the cast effects last. */
    private void drawSpellVfx(GraphicsContext gc) {
        drawSigils(gc);
        drawBaelStatuses(gc);
        for (BeamVfx b : beamVfx) b.draw(gc);
        for (var b : solBeams) b.draw(gc);
        for (ProjectileVfx p : projectiles) p.draw(gc);
        drawStrings(gc);
        baelFx.draw(gc, tileSize);
        for (ThreadVfx t : threadVfx) t.draw(gc);
        for (SwoopVfx sw : swoopVfx) sw.draw(gc);
        for (SoulSplitVfx sv : soulVfx) sv.draw(gc);
        for (var b : impactBursts) b.draw(gc);
        if (spellVfx.isEmpty()) return;
        for (SpellCastVfx v : spellVfx) v.draw(gc);
    }

    /** 浮动指示：逐条按自身中心去镜像（沿用 readable），文字才不会反。*/
    private void drawIndicators(GraphicsContext gc) {
        if (indicators.isEmpty()) return;
        for (FloatingIndicator ind : indicators) {
            // readable is paired with the restore below, so each indicator's mirroring is undone
            // before the next one is drawn.
            readable(gc, mirrored, ind.x());
            ind.draw(gc);
            gc.restore();
        }
    }

    private void drawTiles(GraphicsContext gc) {
        for (int r = 0; r < board.getRows(); r++) {
            for (int c = 0; c < board.getCols(); c++) {
                // While a spell is selected every tile gets a base; otherwise only placement tiles
                // do. Spells never get the placement hint or the hover outline.
                if (!(selectedCard instanceof SpellCard) && !isPlacementZone(r, c)) continue;
                double x = tileX(c);
                double y = tileY(r);
                // 格底
                gc.setFill(TILE_BASE.deriveColor(0, 1, 1, TILE_FILL_ALPHA));
                gc.fillRect(x, y, tileSize, tileSize);

                if (board.isSkyRow(r)) {
                    // 空域(飞行层)：淡蓝薄纱
                    gc.setFill(Color.web("#8fc8ff", 0.14));
                    gc.fillRect(x, y, tileSize, tileSize);
                }
                if (isPlacementZone(r, c)) {
                    // 可放置格：边框彩色 + 同色半透明填充（盖在底/薄纱之上）
                    gc.setFill(PLACEMENT_HINT);
                    gc.setGlobalAlpha(0.32);
                    gc.fillRect(x, y, tileSize, tileSize);
                    gc.setGlobalAlpha(1.0);
                    gc.setStroke(PLACEMENT_HINT);
                    gc.setLineWidth(1.5);
                    // An inset of half the 1.5 line width keeps the stroke inside the tile. With
                    // tileSize 60 the rectangle is 58.5 wide.
                    gc.strokeRect(x + 0.75, y + 0.75, tileSize - 1.5, tileSize - 1.5);
                }

                boolean spellSelected = selectedCard instanceof SpellCard;
                if (r == hoverRow && c == hoverCol && !spellSelected) {
                    gc.setStroke(HOVER_COLOR);
                    gc.setLineWidth(2);
                    gc.strokeRect(x + 1, y + 1, tileSize - 2, tileSize - 2);
                }
            }
        }
    }

    /** 召唤预览：设置可召唤格的判定并重绘。*/
    public void setSpawnPreview(BiPredicate<Integer, Integer> canSpawn) {
        this.spawnPreview = canSpawn;
        render();
    }

    private void drawSpawnTiles(GraphicsContext gc) {
        for (int r = 0; r < board.getRows(); r++) {
            for (int c = 0; c < board.getCols(); c++) {
                // spawnPreview must have been set through setSpawnPreview before this runs.
                if (!spawnPreview.test(r, c)) continue;
                double x = tileX(c);
                double y = tileY(r);
                gc.setFill(TILE_BASE.deriveColor(0, 1, 1, TILE_FILL_ALPHA));
                gc.fillRect(x, y, tileSize, tileSize);
                if (board.isSkyRow(r)) {
                    gc.setFill(Color.web("#8fc8ff", 0.14));
                    gc.fillRect(x, y, tileSize, tileSize);
                }
                gc.setFill(PLACEMENT_HINT);
                gc.setGlobalAlpha(0.32);
                gc.fillRect(x, y, tileSize, tileSize);
                gc.setGlobalAlpha(1.0);
                gc.setStroke(PLACEMENT_HINT);
                gc.setLineWidth(1.5);
                gc.strokeRect(x + 0.75, y + 0.75, tileSize - 1.5, tileSize - 1.5);
                if (r == hoverRow && c == hoverCol) {
                    gc.setStroke(HOVER_COLOR);
                    gc.setLineWidth(2);
                    gc.strokeRect(x + 1, y + 1, tileSize - 2, tileSize - 2);
                }
            }
        }
    }

    /** 是否在当前手牌可放置区内（含层级限制）。*/
    private boolean isPlacementZone(int row, int col) {
        if (selectedCard instanceof SpellCard) return false;
        // The layer check runs first. A null selection still reaches canPlaceAt.
        if (selectedCard != null && !board.canHold(row, selectedCard)) return false;
        return board.canPlaceAt(row, col, selectedCard, gameState.getCurrentPlayerId());
    }

    private void drawGrid(GraphicsContext gc) {
        gc.setStroke(GRID);
        gc.setLineWidth(1.5);
        double boardLeft = boardStartX();
        double boardTop = boardStartY();
        double boardW = board.getCols() * tileSize;
        double boardH = board.getRows() * tileSize;
        // Using <= draws cols + 1 lines, which closes the outer border.
        for (int c = 0; c <= board.getCols(); c++) {
            double x = boardLeft + c * tileSize;
            gc.strokeLine(x, boardTop, x, boardTop + boardH);
        }
        for (int r = 0; r <= board.getRows(); r++) {
            double y = boardTop + r * tileSize;
            gc.strokeLine(boardLeft, y, boardLeft + boardW, y);
        }
    }

    private void drawCreatures(GraphicsContext gc) {
        pendingStats.clear();
        // Reused buffers, so their contents are valid only during this call.
        Set<CreatureCard> alive = drawAlive;
        alive.clear();
        // 腾空移动中的单位最后画，盖在其他单位之上。
        List<int[]> airborneAt = drawAirborneAt;
        List<CreatureCard> airborne = drawAirborne;
        airborneAt.clear();
        airborne.clear();
        for (int r = 0; r < board.getRows(); r++) {
            for (int c = 0; c < board.getCols(); c++) {
                Tile tile = board.getTile(r, c);
                // A large unit is drawn once from its main cell. Extra cells only reserve space.
                if (tile == null || !tile.hasCard() || tile.isExtraCell()) continue; // 副格只占地不画
                if (!(tile.getCard() instanceof CreatureCard)) continue;
                // A creature on a hidden tile is never added to alive. Unless it is dying, the
                // pruning below drops its animation, slide, held position and seen flag every
                // frame.
                if (hiddenTiles.contains(tile)) continue; // 隐藏的格不画
                CreatureCard cc = (CreatureCard) tile.getCard();
                alive.add(cc);
                // Held arrivals are added to alive before this skip, so their state survives
                // pruning even though they are not drawn.
                if (heldArrivals.contains(cc)) continue;
                Slide flight = activeSlides.get(cc);
                if (flight != null && flight.airborne()) {
                    airborne.add(cc);
                    airborneAt.add(new int[]{r, c});
                    if (cc.getRider() != null) alive.add(cc.getRider());
                } else {
                    drawCreatureOnTile(gc, cc, r, c);
                    if (cc.getRider() != null) { alive.add(cc.getRider()); drawRider(gc, cc.getRider(), r, c); }
                }
            }
        }
        for (int i = 0; i < airborne.size(); i++) {
            drawCreatureOnTile(gc, airborne.get(i), airborneAt.get(i)[0], airborneAt.get(i)[1]);
            if (airborne.get(i).getRider() != null)
                drawRider(gc, airborne.get(i).getRider(), airborneAt.get(i)[0], airborneAt.get(i)[1]);
        }

        // 死亡渐隐：牌已无、动画仍播着，钉在死亡格继续画（盖在空棋盘上面）。
        if (!dyingCreatures.isEmpty()) {
            for (var e : dyingCreatures.entrySet()) {
                CreatureCard cc = e.getKey();
                // A creature that is both dying and still on the board is drawn only by the board
                // loop.
                if (alive.contains(cc)) continue; // 仍在棋盘上的不重复画
                Dying d = e.getValue();
                drawCreatureOnTile(gc, cc, d.tileRow, d.tileCol);
                if (cc.getRider() != null) drawRider(gc, cc.getRider(), d.tileRow, d.tileCol);
            }
        }

        // 攻防 HP 逐只补画（保证盖在最上层），位置取暂存的角色绘制位置。
        boolean anyBlinking = false;
        for (PendingStats p : pendingStats) {
            gc.save();
            if (p.alpha < 1.0) gc.setGlobalAlpha(p.alpha);
            drawAtkHpStats(gc, p.creature, p.x, p.y, p.w, p.h);
            anyBlinking |= drawStatusIcons(gc, p.creature, p.x, p.y); // 被动状态图标
            drawAbilityCounter(gc, p.creature, p.x, p.y, p.w); // 可触发能力的已用次数
            gc.restore();
        }
        // True if any creature's icons are blinking this frame.
        statusIconsBlinking = anyBlinking;
        {
            // Clearing after use means the list does not keep creature references until the next
            // frame.
            pendingStats.clear();
            drawAttackerArrow(gc);
            // markHead is set only when the marked attacker is drawn. Clearing it after the arrow
            // means a frame without that attacker leaves it null.
            markHead = null;
            Set<CreatureCard> retain = drawRetain;
            retain.clear();
            retain.addAll(alive);
            // A dying card is already off the board, so without this its running fade animation
            // would be pruned away mid-play.
            retain.addAll(dyingCreatures.keySet()); // 播放中的死亡卡不能被剪掉
            for (CreatureCard dying : dyingCreatures.keySet()) if (dying.getRider() != null) retain.add(dying.getRider());
            // Every per-creature map is cut down to creatures drawn this frame, their riders, and
            // dying creatures with their riders. Any other entry is discarded, so state set up
            // before a creature first appears must be keyed to one of these.
            creatureAnims.keySet().retainAll(retain);
            activeSlides.keySet().retainAll(retain);
            heldPositions.keySet().retainAll(retain);
            hitReactions.keySet().retainAll(retain);
            flickers.keySet().retainAll(retain);
            seenOnBoard.retainAll(retain);
            shownStatuses.keySet().retainAll(retain);
        }
    }

    private void drawRider(GraphicsContext gc, CreatureCard rider, int hostRow, int hostCol) {
        double[] p = visiblePosition(rider, hostRow, hostCol);
        // A rider always fills one tile inset by 3 px, even on a large host.
        double x = boardStartX() + p[0] * tileSize + 3;
        double y = boardStartY() + p[1] * tileSize + 3;
        drawCreatureSprite(gc, rider, x, y, tileSize - 6, tileSize - 6);
    }

    private double[] visiblePosition(CreatureCard creature, int row, int col) {
        Slide slide = activeSlides.get(creature);
        double[] held = heldPositions.get(creature);
        if (slide != null) {
            double t = slide.progress();
            // Linear interpolation from 2 to 4 at t = 0.5 gives col 3. Lift is subtracted from the
            // row, which raises the sprite. An active slide wins over a held position.
            return new double[]{slide.fromCol + (slide.toCol - slide.fromCol) * t,
                    slide.fromRow + (slide.toRow - slide.fromRow) * t - slide.lift()};
        }
        // Returns a copy, so callers cannot change the stored held position.
        if (held != null) return new double[]{held[0], held[1]};
        return new double[]{col, row};
    }

    /** 某格实际显示的是哪只角色（含正在移动/停留/死亡渐隐的）；null = 空格。*/
    private CreatureCard shownCreatureAt(int row, int col) {
        // 死亡渐隐中的钉在死亡格。
        for (var e : dyingCreatures.entrySet()) {
            // A dying creature takes priority over anything else at its death tile.
            if (e.getValue().tileRow == row && e.getValue().tileCol == col) return e.getKey();
        }
        // 播放移动动画的角色正显示在动画位置，不在真实 tile。
        for (CreatureCard cc : displacedCreatures()) {
            if (heldArrivals.contains(cc)) continue;
            double[] p = visiblePosition(cc, row, col);
            // Displaced creatures always have a slide or held position, so the row and col passed
            // here are ignored. A creature mid-slide counts for the tile nearest its drawn
            // position: col 2.5 rounds to 3.
            if (Math.round(p[0]) == col && Math.round(p[1]) == row) return cc;
        }
        // 既没在停留也没在动画的角色，显示在其真实 tile。
        Tile tile = board.getTile(row, col);
        if (tile != null && !hiddenTiles.contains(tile) && tile.getCard() instanceof CreatureCard cc) {
            // A creature shown elsewhere, or held back, is not reported at its real tile, so this
            // tile reads as empty.
            if (heldArrivals.contains(cc) || heldPositions.containsKey(cc) || activeSlides.containsKey(cc)) return null;
            return cc;
        }
        return null;
    }

    /** 当前显示位置≠真实 tile 的所有角色（停留 + 播放动画的）。*/
    private Set<CreatureCard> displacedCreatures() {
        // A new set is built on every call.
        Set<CreatureCard> out = new HashSet<>(heldPositions.keySet());
        out.addAll(activeSlides.keySet());
        return out;
    }

    /** 承载着该骑手的底座（无则 null）。*/
    public CreatureCard hostOf(CreatureCard rider) {
        if (rider == null) return null;
        for (int r = 0; r < board.getRows(); r++)
            for (int c = 0; c < board.getCols(); c++) {
                Tile t = board.getTile(r, c);
                // Hosts are matched to riders by reference, with a scan of every tile.
                if (t != null && t.getCard() instanceof CreatureCard cc && cc.getRider() == rider) return cc;
            }
        return null;
    }

    /** 角色牌当前所在格。*/
    public Tile tileOf(CreatureCard creature) {
        return board.getCreatureTile(creature);
    }

    /** 让角色持续循环播放指定精灵状态并重绘。*/
    public void loopCreatureSpriteState(CreatureCard creature, SpriteState state) {
        if (creature == null) return;
        animFor(creature).holdLoop(state);
        render();
    }

    /**
     * 在指定格画一只角色（按其当前显示位置，含移动中的偏移）。
     */
    private void drawCreatureOnTile(GraphicsContext gc, CreatureCard creature, int row, int col) {
        double[] pos = visiblePosition(creature, row, col);
        double effCol = pos[0];
        double effRow = pos[1];
        HitReaction hit = hitReactions.get(creature);
        double hitDx = hit == null ? 0.0 : hit.offsetX(tileSize);
        double hitDy = hit == null ? 0.0 : hit.offsetY(tileSize);

        // 大型单位占 span×span 格，按移动方向调整起始列。
        int span = creature.isLarge() ? board.largeSize() : 1;
        // A large unit covers span×span tiles. With span 2 and a move direction of 1, the start
        // column moves one tile left (effCol − 1). A direction of zero or less leaves it
        // unchanged.
        if (span > 1) effCol += Math.min(0, -creature.getMoveDirection(board)) * (span - 1);
        double x = boardStartX() + effCol * tileSize + 3 + hitDx + shadeOffset(creature);
        double y = boardStartY() + effRow * tileSize + 3 + hitDy;
        double w = span * tileSize - 6;
        double h = span * tileSize - 6;

        if (creature == markedAttacker) {
            double[] at = markAnchors(creature, x, y, w, h);
            drawAttackerRing(gc, markColor(creature), at[0], at[1],
                    w * 0.84 * clamp(spriteScaleFor(creature), 0.9, 1.35));
            markHead = new double[]{at[0], at[2]};
        }

        drawFlickerLight(gc, creature, x + w / 2, y + h / 2);

        // Flicker and shade multiply, and stats are later drawn with this same alpha so they fade
        // together with the sprite.
        double presence = flickerPresenceFor(creature) * shadePresence(creature);
        gc.save();
        if (presence < 1.0) gc.setGlobalAlpha(presence);

        boolean spriteDrawn = drawCreatureSprite(gc, creature, x, y, w, h);
        if (!spriteDrawn) {
            drawCreaturePlaceholder(gc, creature, x, y, w, h);
        }

        gc.restore();

        // 攻防 HP 推迟到所有角色画完后逐只补画（保证盖在最上层），连同本次绘制位置与透明度。
        pendingStats.add(new PendingStats(creature, x, y, w, h, presence));
    }

    private boolean drawCreatureSprite(GraphicsContext gc, CreatureCard creature,
                                                    double x, double y, double w, double h) {
        Optional<CreatureSprites> bundle = spritesFor(creature);
        // False means no sprite was drawn for this creature.
        if (bundle.isEmpty() || bundle.get().isEmpty()) return false;
        var cs = bundle.get();
        CreatureAnim anim = animFor(creature);
        Optional<SpriteSheet> sheetOpt = cs.sheetOrFallback(anim.state());
        if (sheetOpt.isEmpty()) return false;
        SpriteSheet sheet = sheetOpt.get();
        Image frame = sheet.frame(anim.frameIndex());
        // Returning here, before any status is read, leaves the charm and frozen-frame maps
        // untouched.
        if (frame == null) return false;

        // Read each status once; the tint below picks one by precedence.
        boolean poisoned   = showsStatus(creature, Status.POISONED);
        boolean cursed     = showsStatus(creature, Status.SKELETAL_CURSE);
        boolean burning    = showsStatus(creature, Status.BURNING);
        boolean kundalini  = showsStatus(creature, Status.KUNDALINI);
        boolean charmed    = showsStatus(creature, Status.CHARMED);
        boolean current    = showsStatus(creature, Status.LIGHTNING_CURRENT);
        // The charm look persists once seen, drawn for the remembered side.
        PlayerId side = creature.getOwnerId();
        // Stores the owner at the moment the charm is seen. Once the status is gone, the
        // remembered side replaces the owner, which also drives the mirroring below.
        if (charmed) charmedBy.put(creature, side);
        else if (charmedBy.containsKey(creature)) {
            charmed = true;
            side = charmedBy.get(creature);
        }
        boolean petrified  = showsStatus(creature, Status.WALL);
        boolean frozen     = showsStatus(creature, Status.FROZEN);
        // The first frame seen while frozen or petrified is kept and reused on every draw, so the
        // sprite stands still, and it is dropped as soon as neither status shows so the animation
        // resumes. The kept frame is untinted; the tint below is applied to it afresh each draw.
        if (!frozen && !petrified) frozenFrames.remove(creature);
        else frame = frozenFrames.computeIfAbsent(creature, c -> sheet.frame(anim.frameIndex()));

        // Sprites on the right-hand side are flipped. A reversed creature flips once more.
        boolean mirror = board.getPlayerSide(side) == BoardSide.RIGHT;
        if (facingReversed.contains(creature)) mirror = !mirror;

        // Where the sprite is drawn for this tile rect.
        double[] ds = spriteBox(creature, x, y, w, h);
        double drawX = ds[0];
        double drawY = ds[1];
        double drawW = ds[2];
        double drawH = ds[3];

        gc.save();
        // Attacker glow first, then at most one brightness layer on top.
        Effect fx = (creature == markedAttacker) ? attackerGlow(creature, w) : null;
        // A positive hit flash or flicker brightens; a negative hit flash or a shade darkens.
        double hitFlash = hitFlashFor(creature);
        // Only one brightness layer is applied. Any positive flash or flicker wins, a negative hit
        // flash applies only when neither is positive, and the shade applies only when there is no
        // flash at all.
        double flash = Math.max(hitFlash, flickerBrightnessFor(creature));
        if (flash > 0d) {
            ColorAdjust brighten = new ColorAdjust();
            brighten.setBrightness(flash);
            brighten.setInput(fx);
            fx = brighten;
        } else if (hitFlash < 0d) {
            ColorAdjust shade = new ColorAdjust();
            shade.setBrightness(hitFlash);
            shade.setInput(fx);
            fx = shade;
        } else if (shadeDark(creature) > 0d) {
            ColorAdjust shade = new ColorAdjust();
            // Example: a shade of 1 gives brightness -0.9, and 0.5 gives -0.45.
            shade.setBrightness(-0.9d * shadeDark(creature));
            shade.setInput(fx);
            fx = shade;
        }
        // One fixed tint per status. Precedence: frozen > petrified > charmed >
        // kundalini > burning > cursed > poisoned > current.
        if (frozen) {
            // Non-concrete tints pass a zero size, so their cache key carries no size or scale.
            frame = tintedFrame(frame, FROZEN_TINT, -1.0, 0.45, 1.55, 0, 0);
        } else if (petrified) {
            // Stone tint with the concrete texture pressed in at the drawn size.
            frame = tintedFrame(frame, STONE_TINT, -1.0, -0.05, 1.12, drawW, drawH);
        } else if (charmed) {
            frame = tintedFrame(frame, CHARM_TINT, -0.5, 0.20, 1.4, 0, 0);
        } else if (kundalini) {
            frame = tintedFrame(frame, KUNDALINI_TINT, -0.40, 0.18, 1.4, 0, 0);
        } else if (burning) {
            frame = tintedFrame(frame, BURN_TINT, -0.40, 0.18, 1.4, 0, 0);
        } else if (cursed) {
            frame = tintedFrame(frame, CURSE_TINT, -0.75, 0.12, 1.25, 0, 0);
        } else if (poisoned) {
            frame = tintedFrame(frame, POISON_TINT, -0.55, 0.28, 1.3, 0, 0);
        } else if (current) {
            frame = tintedFrame(frame, CURRENT_TINT, -0.45, 0.12, 1.25, 0, 0);
        }
        // The fading buff flash, applied as an effect over the (possibly tinted) frame.
        double auric = auricGlowFor(creature);
        // Applied as a per-draw effect rather than through tintedFrame, because its values change
        // every frame and each distinct set would become a new cache key. At auric 1 this is full
        // gold with saturation -0.40, brightness 0.28 and strength 1.4; at 0.5 it is halfway to
        // white with -0.20, 0.14 and 1.2.
        if (auric > 0d) {
            // Full gold at the peak, paler toward white as it fades.
            fx = statusTint(fx, AURIC_GOLD.interpolate(Color.WHITE, 1.0 - auric),
                    -0.40 * auric, 0.28 * auric, 1.0 + 0.4 * auric);
        }
        if (fx != null) {
            gc.setEffect(fx);
        }

        // Lean the sprite by its flight tilt.
        double tilt = flightTiltFor(creature);
        if (tilt != 0d) {
            double cx = drawX + drawW / 2d;
            double cy = drawY + drawH * 0.55d; // pivot at the body, not the tip
            // Translating to the pivot, rotating by the tilt in degrees and translating back turns
            // the sprite about (cx, cy) rather than the canvas origin.
            gc.translate(cx, cy);
            gc.rotate(tilt);
            gc.translate(-cx, -cy);
        }

        // Mirror: translate to the right edge, then flip horizontally.
        if (mirror) {
            // After the flip, x from 0 to drawW maps onto drawX + drawW down to drawX, so the
            // image is drawn at 0,0.
            gc.translate(drawX + drawW, drawY);
            gc.scale(-1d, 1d);
            gc.drawImage(frame, 0, 0, drawW, drawH);
        } else {
            gc.drawImage(frame, drawX, drawY, drawW, drawH);
        }
        // Overlays come after the restore so they are neither tilted, mirrored nor run through the
        // effect. The looping overlays take the mirror flag themselves.
        gc.restore();

        // Status overlays drawn over the sprite.
        if (frozen) drawFrostSparkles(gc, creature, drawX, drawY, drawW, drawH);
        // Unlike the tint, each shown status draws its own overlay, so several can stack.
        if (poisoned)  drawPoisonBubbles(gc, creature, drawX, drawY, drawW, drawH);
        if (cursed)    drawCurseWisps(gc, creature, drawX, drawY, drawW, drawH);
        // Burning and kundalini share one call; kundalini switches to the maroon frames.
        if (burning || kundalini) drawBurnFlames(gc, creature, drawX, drawY, drawW, drawH, kundalini);
        if (charmed)   drawCharmHearts(gc, creature, drawX, drawY, drawW, drawH);
        if (current)   drawCurrentArcs(gc, creature, drawX, drawY, drawW, drawH);
        // Looping overlays for possessed and carved creatures.
        if (showsStatus(creature, Status.POSSESSED))
            drawVerusLoop(gc, creature, "fumes", drawX, drawY, drawW, drawH, mirror);
        if (showsStatus(creature, Status.CARVED))
            drawVerusLoop(gc, creature, "lodged", drawX, drawY, drawW, drawH, mirror);
        // Golden motes while the buff flash lasts.
        if (auric > 0d) drawAuricMotes(gc, creature, auric, drawX, drawY, drawW, drawH);
        return true;
    }

    /**
     * Flare a creature with a short-lived gold glow. No-op for a null
     * creature; re-renders the board so the fade starts at once.
     */
    public void showAuricGlow(CreatureCard creature) {
        if (creature == null) return;
        // Calling again overwrites the start time and restarts the fade.
        auricGlows.put(creature, System.nanoTime());
        render();
    }

    /** Glow strength for {@code creature} right now, 0..1: a quick rise then a
     *  smooth fade (0.85s total). Removes the map entry once the fade ends. */
    private double auricGlowFor(CreatureCard creature) {
        Long at = auricGlows.get(creature);
        if (at == null) return 0d;
        double ms = (System.nanoTime() - at) / 1e6;
        if (ms >= AURIC_GLOW_MS) {
            auricGlows.remove(creature);
            return 0d;
        }
        double rise = Math.min(1d, ms / 90d);
        double fall = 1d - Math.max(0d, (ms - 90d) / 760d);
        // Example: at 0 ms the rise is 0, so the glow is 0. At 90 ms rise and fall are both 1,
        // giving 1. At 470 ms fall is 0.5, giving 0.25 * 2 = 0.5. The value only moves when a
        // render calls this method.
        return rise * fall * fall * (3d - 2d * fall) / 1d; // smoothstep out
    }

    /** A soft golden halo over the sprite plus rising motes, both fading with
     *  the flash. Drawn additively. */
    private void drawAuricMotes(GraphicsContext gc, CreatureCard creature, double glow,
                                       double x, double y, double w, double h) {
        // Sizes and offsets scale with the tile. At a tile size of 100 a unit is 1.
        double unit = tileSize / 100d;
        double t = 1d - glow; // 0 → 1 over the flash
        // The identity hash stays fixed for the object's lifetime, so r1 and r2 keep each mote in
        // place from frame to frame and only t moves it.
        long seed = System.identityHashCode(creature);
        gc.save();
        // Additive blending only lightens what is already drawn. The restore below resets the
        // blend mode.
        gc.setGlobalBlendMode(BlendMode.ADD);
        // Radial halo centred on the body.
        RadialGradient halo = new RadialGradient(0, 0,
                x + w / 2d, y + h * 0.55d, Math.max(w, h) * (0.45d + 0.10d * t),
                false, CycleMethod.NO_CYCLE,
                new Stop(0d, Color.rgb(255, 200, 90, 0.35 * glow)),
                new Stop(1d, Color.rgb(255, 170, 60, 0d)));
        gc.setFill(halo);
        gc.fillRect(x - w * 0.2d, y - h * 0.1d, w * 1.4d, h * 1.2d);
        // Motes rising and fading as the flash dies.
        for (int i = 0; i < 10; i++) {
            double r1 = frac(Math.sin(seed * 0.019 + i * 12.9898) * 43758.5453);
            double r2 = frac(Math.sin(seed * 0.007 + i * 78.233) * 12345.678);
            double mx = x + w * (0.25 + 0.5 * r1) + Math.sin(t * 6.0 + i) * 3.0 * unit;
            double my = y + h * (0.75 - 0.55 * r2) - t * h * (0.25 + 0.20 * r2);
            double rad = unit * (1.6 + 1.6 * r2);
            gc.setFill(Color.rgb(255, 225, 150, glow * 0.9));
            gc.fillOval(mx - rad, my - rad, rad * 2d, rad * 2d);
        }
        gc.restore();
    }

    /** Run {@code sheet} through the status tint into a cached image: on the
     *  desktop by snapshotting an effected view, on the web by a per-pixel pass.
     *  A cache hit is a map lookup with a string key.
     *
     *  {@code concreteW > 0} also presses the {@code _status/concrete} texture
     *  into the sprite's silhouette (SRC_ATOP), at the drawn size. */
    private Image tintedFrame(Image sheet, Color light, double saturation, double brightness,
                                     double strength, double concreteW, double concreteH) {
        // The concrete case bakes at the drawn size and the window's output scale,
        // so both join its key.
        boolean concrete = concreteW > 0;
        // Only the concrete case reads the window's scale. Without a scene or window it falls back
        // to 1.
        double scale = concrete && canvas.getScene() != null
                && canvas.getScene().getWindow() != null
                ? canvas.getScene().getWindow().getOutputScaleX() : 1d;
        String key = tintKey(light, saturation, brightness, strength, concrete, concreteW, concreteH, scale);
        // Weak keys let a source frame's tinted copies go once that frame is no longer held
        // elsewhere.
        Map<String, Image> bySheet = tintedFrames.computeIfAbsent(sheet, s -> new HashMap<>());
        Image cached = bySheet.get(key);
        if (cached != null) return cached;

        if (WEB) {
            // On the web the tint is applied to the pixels directly.
            cached = webTintedFrame(sheet, light, saturation, brightness, strength,
                    concrete, concreteW, concreteH, scale);
            bySheet.put(key, cached);
            return cached;
        }
        ImageView view = new ImageView(sheet);
        Effect fx = statusTint(null, light, saturation, brightness, strength);
        if (concrete) {
            // Fit sizes are rounded the same way as in tintKey, so one key always stands for one
            // pixel size.
            view.setFitWidth(Math.round(concreteW));
            view.setFitHeight(Math.round(concreteH));
            fx = concrete(fx, 0, 0);
        }
        view.setEffect(fx);
        SnapshotParameters sp = new SnapshotParameters();
        sp.setFill(Color.TRANSPARENT);
        // Baked at the display's output scale.
        if (scale != 1d) sp.setTransform(Transform.scale(scale, scale));
        // The viewport is in scaled pixels. Example: a drawn size of 80 x 60 at scale 1.5 gives a
        // 120 x 90 image.
        sp.setViewport(new Rectangle2D(0, 0,
                concrete ? Math.round(concreteW) * scale : sheet.getWidth(),
                concrete ? Math.round(concreteH) * scale : sheet.getHeight()));
        // JavaFX snapshots have to run on the FX application thread.
        cached = view.snapshot(sp, null);
        bySheet.put(key, cached);
        return cached;
    }

    /** Cap on remembered tint keys; on overflow the list starts over. */
    private static final int TINT_CACHE_CAP = 64;

    /** The per-sheet cache key for a tint: the four tint fields (the colour
     *  matched by identity), plus for the concrete case a suffix of the rounded
     *  size and the scale. Strings are only built for an unseen combination or
     *  a changed stone size. */
    private String tintKey(Color light, double saturation, double brightness, double strength,
                                  boolean concrete, double concreteW, double concreteH, double scale) {
        String base = null;
        int n = tintKeys.size();
        for (int i = 0; i < n; i++) {
            TintKey k = tintKeys.get(i);
            // The colour is compared by reference, so an equal colour in a different instance adds
            // another entry with the same text.
            if (k.light == light && k.saturation == saturation
                    && k.brightness == brightness && k.strength == strength) {
                base = k.text;
                break;
            }
        }
        if (base == null) {
            base = light + "|" + saturation + "|" + brightness + "|" + strength;
            // Only the key list is cleared. A rebuilt key has the same text as before, so images
            // already in tintedFrames are still found.
            if (tintKeys.size() >= TINT_CACHE_CAP) tintKeys.clear();
            tintKeys.add(new TintKey(light, saturation, brightness, strength, base));
        }
        if (!concrete) return base;
        double w = Math.round(concreteW);
        double h = Math.round(concreteH);
        if (w != stoneW || h != stoneH || scale != stoneScale) {
            stoneW = w;
            stoneH = h;
            stoneScale = scale;
            stoneText = "|" + w + "x" + h + "@" + scale;
        }
        return base + stoneText;
    }

    /** The web path of {@link #tintedFrame}: tint the frame's ARGB pixels with
     *  {@code StatusTintPixels}, then for the concrete case press the texture in
     *  with SRC_ATOP, all at {@code scale}. */
    private Image webTintedFrame(Image sheet, Color light, double saturation, double brightness,
            double strength, boolean concrete, double concreteW, double concreteH, double scale) {
        // The plain tint ignores scale and size and works at the sheet's own size.
        if (!concrete) return StatusTintPixels.tint(sheet, light, saturation, brightness, strength);
        // Pixel size of the baked image: round the drawn size, scale it, round again, and never go
        // below 1. Example: 80.4 at 1.5 gives 80, then 120.
        int w = (int) Math.max(1, Math.round(Math.round(concreteW) * scale));
        int h = (int) Math.max(1, Math.round(Math.round(concreteH) * scale));

        // First the body at the drawn size, tinted.
        ImageView view = new ImageView(sheet);
        view.setFitWidth(Math.round(concreteW));
        view.setFitHeight(Math.round(concreteH));
        Image body = view.snapshot(snapshotParams(scale, w, h), null);
        int[] px = new int[w * h];
        body.getPixelReader().getPixels(0, 0, w, h, PixelFormat.getIntArgbInstance(), px, 0, w);
        StatusTintPixels.tint(px, light, saturation, brightness, strength);

        // Then the concrete texture over the body's own alpha only (SRC_ATOP).
        List<Image> tex = sprites == null ? List.of() : sprites.getSpellFxFrames("_status/concrete");
        // With no concrete frames the body is returned with the tint alone.
        if (!tex.isEmpty()) {
            Image t = new ImageView(tex.get(0)).snapshot(snapshotParams(scale, w, h), null);
            // The texture is clipped to the body. A texture smaller than the body covers only its
            // top-left tw by th pixels, and the rest keeps the plain tint.
            int tw = (int) Math.min(w, Math.round(t.getWidth())), th = (int) Math.min(h, Math.round(t.getHeight()));
            int[] tp = new int[tw * th];
            t.getPixelReader().getPixels(0, 0, tw, th, PixelFormat.getIntArgbInstance(), tp, 0, tw);
            StatusTintPixels.srcAtop(px, w, tp, tw, th);
        }
        WritableImage out = new WritableImage(w, h);
        out.getPixelWriter().setPixels(0, 0, w, h, PixelFormat.getIntArgbInstance(), px, 0, w);
        return out;
    }

    /** A transparent snapshot at {@code scale}/{@code w}/{@code h} — shared by the concrete tint passes. */
    private static SnapshotParameters snapshotParams(double scale, int w, int h) {
        SnapshotParameters sp = new SnapshotParameters();
        sp.setFill(Color.TRANSPARENT);
        if (scale != 1d) sp.setTransform(Transform.scale(scale, scale));
        sp.setViewport(new Rectangle2D(0, 0, w, h));
        return sp;
    }

    /** Press {@code _status/concrete} through {@code body}'s own alpha (SRC_ATOP):
     *  pixels the creature doesn't cover stay clear, the silhouette takes the
     *  stones. {@code x,y} offsets the texture's origin in the frame. */
    private Effect concrete(Effect body, double x, double y) {
        List<Image> tex = sprites == null ? List.of() : sprites.getSpellFxFrames("_status/concrete");
        // With no concrete frames only the stone tint shows.
        if (tex.isEmpty()) return body;
        Blend blend = new Blend(BlendMode.SRC_ATOP);
        blend.setBottomInput(body);
        // The texture is placed at its natural size from x,y and is not stretched to the frame.
        blend.setTopInput(new ImageInput(tex.get(0), x, y));
        return blend;
    }

    /** Flames flickering over the lower part of the body; Kundalini uses the
     *  maroon flame frames. Frame index and alpha run off the clock, phased per
     *  creature. */
    private void drawBurnFlames(GraphicsContext gc, CreatureCard creature,
                                       double x, double y, double w, double h, boolean kundalini) {
        List<Image> flames = sprites == null ? List.of()
                : sprites.getSpellFxFrames(kundalini ? "_status/flame_maroon" : "_status/flame");
        if (flames.isEmpty()) return;
        double t = System.nanoTime() / 1e9;
        long seed = System.identityHashCode(creature);
        double unit = tileSize / 100d;
        gc.save();
        // Five flames, each flickering at its own phase.
        for (int i = 0; i < 5; i++) {
            double r1 = frac(Math.sin(seed * 0.011 + i * 31.7) * 43758.5453);
            double r2 = frac(Math.sin(seed * 0.005 + i * 9.13) * 24634.634);
            // About 12 frames a second, offset per flame by r1. Time is positive, so the modulo
            // never yields a negative index.
            int f = ((int) Math.floor(t * 12 + r1 * 8)) % flames.size();
            double fw = unit * (22 + 12 * r2);
            double fh = fw * 1.5;
            double fx = x + w * (0.28 + 0.44 * r1) - fw / 2d;
            // Flame bottoms sit in the lower half of the body.
            double fy = y + h * (0.50 + 0.38 * r2) - fh;
            // Alpha swings between 0.5 and 1.0.
            gc.setGlobalAlpha(0.75 + 0.25 * Math.sin(t * 7 + i));
            gc.drawImage(flames.get(f), fx, fy, fw, fh);
        }
        gc.restore();
    }

    /** The charm's tell: small hearts (alternating {@code _status/heart_0} and
     *  {@code _status/heart_1}) floating up off the body, each on its own cycle —
     *  rise, grow, fade, repeat. Phased per creature. */
    private void drawCharmHearts(GraphicsContext gc, CreatureCard creature,
                                        double x, double y, double w, double h) {
        if (sprites == null) return;
        List<Image> heart0 = sprites.getSpellFxFrames("_status/heart_0");
        List<Image> heart1 = sprites.getSpellFxFrames("_status/heart_1");
        if (heart0.isEmpty() || heart1.isEmpty()) return;
        double t = System.nanoTime() / 1e9;
        long seed = System.identityHashCode(creature);
        double unit = tileSize / 100d;
        gc.save();
        // Five hearts, each with its own period and phase.
        for (int i = 0; i < 5; i++) {
            double r1 = frac(Math.sin(seed * 0.017 + i * 12.9898) * 43758.5453);
            double r2 = frac(Math.sin(seed * 0.003 + i * 78.233) * 12345.678);
            double period = 1.9 + 1.2 * r2;
            // Each heart loops with a period of 1.9 to 3.1 seconds.
            double age = frac(t / period + r1); // 0 → 1
            // The heart grows from 60% to full size over the first quarter of its cycle.
            double size = unit * (15 + 8 * r2) * (0.6 + 0.4 * Math.min(1d, age * 4d));
            // Rises from the chest upward; quick fade-in, then drains toward the end.
            double hx = x + w * (0.32 + 0.36 * r1) + Math.sin((t + i) * 2.4) * 4.0 * unit;
            double hy = y + h * (0.55 - 0.65 * age);
            // Fades in over the first fifth, then drains as 1 - age cubed. Example: age 0.5 gives
            // 0.875, and age 0.9 gives about 0.27.
            gc.setGlobalAlpha(Math.min(1d, age * 5d) * (1d - Math.pow(age, 3d)));
            // Even hearts use heart_0 and odd ones heart_1, each only its first frame.
            gc.drawImage((i % 2 == 0 ? heart0 : heart1).get(0), hx - size / 2d, hy - size / 2d, size, size);
        }
        gc.restore();
    }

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
        double size = tileSize * CURSE_CLAIM_TILES;
        double feetY = boardStartY() + anchor.getRow() * tileSize + tileSize * 0.96;
        // The frame centre sits 0.375·size above the feet, so its bottom edge ends 0.125·size
        // below them. At tileSize 100 that is 60 px above and 20 px below.
        spellVfx.add(new SpellCastVfx(tileCenterX(anchor), feetY - size * 0.375, size,
                frames, CURSE_CLAIM_FRAME_MS, false));
        render();
        // Uses the same 50 ms per frame passed to the VFX. For example, 12 frames hold the game
        // for 600 ms.
        return frames.size() * CURSE_CLAIM_FRAME_MS;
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
        int cur = (int) ((System.nanoTime() / 1e6 / VERUS_LOOP_MS + seed) % frames.size());
        Image img = frames.get(cur);
        g.save();
        if ("lodged".equals(folder)) {
            double size = bh * LODGED_SIZE;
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
            int lvl = (int) Math.round(Math.min(1.0, fade) * (FROST_STEPS - 1));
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

    private static Color[] frostSteps(int r, int g, int b, double maxAlpha) {
        Color[] steps = new Color[FROST_STEPS];
        for (int i = 0; i < FROST_STEPS; i++) {
            // Step 0 is fully transparent and step 31 reaches maxAlpha. There must be 32 steps to
            // match the highest index used by drawFrostSparkles.
            steps[i] = Color.rgb(r, g, b, maxAlpha * i / (FROST_STEPS - 1));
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

    private static String numberText(int n) {
        // Strings from 0 up to the table length are built once and reused; other values allocate
        // on every call.
        if (n >= 0 && n < NUMBER_TEXT.length) {
            String t = NUMBER_TEXT[n];
            if (t == null) {
                t = String.valueOf(n);
                NUMBER_TEXT[n] = t;
            }
            return t;
        }
        return String.valueOf(n);
    }

    private static Font statFont(double size) {
        // Holds one font only, so alternating sizes rebuild it on every call.
        if (size != statFontSize || statFontCached == null) {
            statFontCached = Font.font(GameFont.FAMILY, FontWeight.BOLD, size);
            statFontSize = size;
        }
        return statFontCached;
    }

    // Small hashed cache of colours keyed by RGB and quantised alpha.
    private static Color rgba(int r, int g, int b, double a) {
        // Alpha is clamped to 0..1 and quantised to 1/255 steps; a = 0.5 gives step 128 and a
        // colour alpha of about 0.502.
        int step = (int) Math.round(Math.max(0, Math.min(1, a)) * 255);
        // Packs r, g, b and the alpha step into one int, so each channel must be 0 to 255 or its
        // bits spill into the next. The +1 keeps every key away from 0, the value of an unused
        // RGBA_KEY slot.
        int key = (((r << 8 | g) << 8 | b) << 8 | step) + 1;
        // Multiplies by the 32-bit golden-ratio constant and keeps the top 10 bits, so slots run 0
        // to 1023 and both RGBA_KEY and RGBA_COLOR need at least 1024 entries. A collision simply
        // overwrites the slot.
        int slot = (key * 0x9E3779B1) >>> 22;
        Color c = RGBA_COLOR[slot];
        if (c != null && RGBA_KEY[slot] == key)
            return c;
        c = Color.rgb(r, g, b, step / 255.0);
        RGBA_COLOR[slot] = c;
        RGBA_KEY[slot] = key;
        return c;
    }

    private static double statWidth(String text, Font font) {
        Map<String, Double> widths = STAT_WIDTHS.computeIfAbsent(font, f -> new HashMap<>());
        Double known = widths.get(text);
        if (known != null)
            return known;

        Text probe = new Text(text);
        probe.setFont(font);
        double w = probe.getLayoutBounds().getWidth();
        // The whole map is dropped once past 512 entries to bound its size.
        if (widths.size() > 512)
            widths.clear();
        widths.put(text, w);
        return w;
    }

    private void drawAvatars(GraphicsContext gc) {
        for (var entry : board.getAllAvatars().entrySet()) {
            var pid = entry.getKey();
            var avatar = entry.getValue();
            var player = gameState.getPlayer(pid);
            drawSingleAvatar(gc, player, avatar, gameState.getActingSeats().contains(pid));
        }
    }

    private void drawSingleAvatar(GraphicsContext gc, Player player, PlayerAvatar avatar, boolean isCurrentPlayer) {
        double ay = boardStartY() + avatar.getRowPosition() * tileSize;
        double ah = avatar.getAvatarHeight() * tileSize;
        Color panelColor = avatarColor(avatar.getPlayerId());

        double cx = heroColumnCenter(avatar);

        PlayerId pid = player.getPlayerId();
        double fade = 1.0;
        if (heroDown(player)) {
            // A downed hero fades out over 900 ms; 450 ms gives alpha 0.5. tickHeroFigures stops
            // the timer at 900, so fade reaches 0 and nothing more is drawn.
            fade = 1.0 - heroFadeMs.computeIfAbsent(pid, k -> 0.0) / HERO_FADE_MS;
            if (fade <= 0)
                return;
        } else {
            heroFadeMs.remove(pid);
        }
        gc.save();
        gc.setGlobalAlpha(gc.getGlobalAlpha() * fade);

        if (!drawHeroFigure(gc, player.getPlayerId())) {
            double circleR = Math.min(37.142857142857146, ah / 5);
            gc.setFill(panelColor);
            gc.fillOval(cx - circleR, ay + 8, circleR * 2, circleR * 2);
            gc.setStroke(Color.WHITE);
            gc.setLineWidth(1.5);
            gc.strokeOval(cx - circleR, ay + 8, circleR * 2, circleR * 2);
            gc.setFill(Color.WHITE);
            gc.setFont(Font.font(GameFont.FAMILY, FontWeight.BOLD, circleR));
            gc.setTextAlign(TextAlignment.CENTER);
            readable(gc, mirrored, cx);
            gc.fillText(String.valueOf(player.getPlayerClass().getDisplayName().charAt(0)),
                    cx, ay + 8 + circleR * 1.35);
            gc.restore();
        }

        // The life drop is drawn only at full opacity, never during the fade.
        if (fade == 1.0)
            drawLifeDrop(gc, pid, shownPlayerHealth.getOrDefault(pid, player.getHealth()));
        gc.restore();
    }

    private boolean heroDown(Player p) {
        // Also waits for the shown health to reach zero, so the fade starts only after the
        // displayed number has run down.
        return p != null && !p.isAlive() && shownPlayerHealth.getOrDefault(p.getPlayerId(), p.getHealth()) <= 0;
    }

    private void drawLifeDrop(GraphicsContext gc, PlayerId pid, int life) {
        var avatar = board.getPlayerAvatar(pid);
        if (avatar == null)
            return;
        // The drop never gets shorter than 22 px.
        double h = Math.max(LIFE_DROP_MIN_PX, tileSize * LIFE_DROP_TILES);
        double[] col = heroColumn(avatar);
        double feet = boardStartY() + (avatar.getRowPosition() + avatar.getAvatarHeight()) * tileSize - 4 - HERO_FEET_MARGIN;
        double[] g = heroFigureGeom(pid);
        HeroFigure f = heroFigure(pid);
        double bodyRight = g != null && f != null
                ? g[5] + f.bw * g[4] / 2
                : (col[0] + col[1]) / 2 + tileSize * 0.4;
        // Keeps the drop beside the figure's right edge but inside the hero column.
        double cx = Math.min(col[1] - h * 0.4, bodyRight - h * 0.15);
        double cy = g != null ? g[6] : feet - h * 0.55;
        Double p = lifeDropPulse.get(pid);
        // p counts down a 280 ms pulse: the drop swells to 1.3x at p = 140 and is back to 1.0 at 0
        // and at 280.
        double k = p == null ? 1.0 : 1.0 + LIFE_DROP_PULSE * Math.sin(Math.PI * (1.0 - p / LIFE_DROP_PULSE_MS));
        double dh = h * k;
        double dw = dh * 0.72;

        double top = cy - dh * 0.55;
        double r = dw / 2;
        double bodyCy = cy + dh * 0.45 - r;
        gc.save();
        gc.beginPath();
        gc.moveTo(cx, top);
        gc.bezierCurveTo(cx + r * 0.25, top + dh * 0.25, cx + r, bodyCy - r * 0.45, cx + r, bodyCy);
        gc.arc(cx, bodyCy, r, r, 0, -180);
        gc.bezierCurveTo(cx - r, bodyCy - r * 0.45, cx - r * 0.25, top + dh * 0.25, cx, top);
        gc.closePath();
        gc.setFill(new RadialGradient(0, 0, cx - r * 0.3, bodyCy - r * 0.35, r * 1.6, false,
                CycleMethod.NO_CYCLE, LIFE_DROP_STOPS));
        gc.fill();
        gc.setStroke(LIFE_DROP_EDGE);
        gc.setLineWidth(Math.max(1.0, dh * 0.04));
        gc.stroke();
        gc.setFill(Color.color(1, 1, 1, 0.55));
        gc.fillOval(cx - r * 0.55, bodyCy - r * 0.55, r * 0.32, r * 0.42);
        gc.setTextAlign(TextAlignment.CENTER);
        gc.setTextBaseline(VPos.CENTER);
        String n = String.valueOf(Math.max(0, life));
        // Values of three or more digits get a smaller font so they fit inside the drop.
        double fontPx = Math.max(9, r * (n.length() >= 3 ? 0.78 : 1.05));
        gc.setFont(Font.font(GameFont.FAMILY, FontWeight.BOLD, fontPx));
        readable(gc, mirrored, cx);
        gc.setFill(Color.color(0, 0, 0, 0.8));
        gc.fillText(n, cx + 1, bodyCy + 1);
        gc.setFill(Color.WHITE);
        gc.fillText(n, cx, bodyCy);
        gc.restore();
        gc.restore();
    }

    private double[] heroColumn(PlayerAvatar avatar) {
        double boardLeft = boardStartX();
        double boardRight = boardLeft + board.getCols() * tileSize;
        return avatar.getSide() == BoardSide.LEFT
                ? new double[] { 4, boardLeft - 4 }
                : new double[] { boardRight + 4, canvas.getWidth() - 4 };
    }

    private double heroCeiling(PlayerAvatar avatar) {
        // With another avatar on the same side the figure may not rise above its own row; a lone
        // avatar can use the column up to the canvas top.
        for (PlayerAvatar other : board.getAllAvatars().values()) {
            if (other != avatar && other.getSide() == avatar.getSide())
                return boardStartY() + avatar.getRowPosition() * tileSize + 4;
        }
        return 4;
    }

    private double heroColumnCenter(PlayerAvatar avatar) {
        double[] c = heroColumn(avatar);
        return (c[0] + c[1]) / 2.0;
    }

    public void setHeroFigure(PlayerId pid, String key) {
        // While deferred, requests are queued in call order instead of loaded.
        if (deferHeroes) {
            pendingHeroes.add(new Object[] { pid, key });
            return;
        }
        // A failed load leaves any earlier figure for this player in place.
        HeroFigure f = (pid == null || sprites == null) ? null : loadHeroFigure(key);
        if (f != null)
            heroFigures.put(pid, f);
    }

    private HeroFigure loadHeroFigure(String key) {
        CreatureSprites cs = sprites.getSpritesByKey(key).orElse(null);
        if (cs == null || !cs.has(SpriteState.IDLE))
            return null;
        // Bounds from the first idle frame are reused to place every state and frame.
        Image first = cs.sheet(SpriteState.IDLE).get().frame(0);
        double[] b = opaqueBounds(first);
        return b == null ? null : new HeroFigure(key, cs, b, first.getWidth(), first.getHeight());
    }

    private HeroFigure heroFigure(PlayerId pid) {
        if (pid == null || sprites == null || heroWithoutFigure.contains(pid))
            return null;
        HeroFigure f = heroFigures.get(pid);
        if (f != null)
            return f;
        // Keys already held by other heroes are left out of the random draw.
        List<String> pool = new ArrayList<>(SpriteRegistry.heroFigureKeys());
        for (HeroFigure taken : heroFigures.values())
            pool.remove(taken.key);
        Collections.shuffle(pool, heroPick);
        for (String key : pool) {
            f = loadHeroFigure(key);
            if (f == null)
                continue;
            heroFigures.put(pid, f);
            return f;
        }
        // Remembered so a hero with no loadable figure is not retried every frame. This check runs
        // before heroFigures, so it also hides figures stored later by setHeroFigure.
        heroWithoutFigure.add(pid);
        return null;
    }

    private static double[] opaqueBounds(Image img) {
        PixelReader pr = img == null ? null : img.getPixelReader();
        if (pr == null)
            return null;
        int w = (int) img.getWidth(), h = (int) img.getHeight(), minX = w, minY = h, maxX = -1, maxY = -1;
        for (int y = 0; y < h; y++)
            for (int x = 0; x < w; x++)
                if ((pr.getArgb(x, y) >>> 24) > 40) {
                    if (x < minX)
                        minX = x;
                    if (x > maxX)
                        maxX = x;
                    if (y < minY)
                        minY = y;
                    if (y > maxY)
                        maxY = y;
                }
        // Null when no pixel passes. Width and height are inclusive, so a single opaque pixel
        // gives 1 x 1.
        return maxX < 0 ? null : new double[] { minX, minY, maxX - minX + 1d, maxY - minY + 1d };
    }

    private double[] heroFigureGeom(PlayerId pid) {
        PlayerAvatar avatar = pid == null ? null : board.getPlayerAvatar(pid);
        HeroFigure f = heroFigure(pid);
        if (avatar == null || f == null)
            return null;
        boolean right = avatar.getSide() == BoardSide.RIGHT;
        double ay = boardStartY() + avatar.getRowPosition() * tileSize;
        double ah = avatar.getAvatarHeight() * tileSize;
        double feet = ay + ah - 4 - HERO_FEET_MARGIN;
        double[] col = heroColumn(avatar);
        // The scale is the smallest of three limits: 2.6 tiles of body height, the column width,
        // and the room between ceiling and feet. For tileSize 80 and a 40 px body the first limit
        // is 5.2. The max(1, ...) keeps the scale positive when the ceiling reaches the feet.
        double s = Math.min(HERO_FIGURE_TILES * tileSize / f.bh, Math.min((col[1] - col[0]) / f.bw,
                Math.max(1, feet - heroCeiling(avatar)) / f.bh));
        double cx = (col[0] + col[1]) / 2;
        // Right-side figures are drawn flipped, so their body centre is measured from the frame's
        // right edge.
        double bodyMid = right ? f.fw - (f.bx + f.bw / 2) : f.bx + f.bw / 2;
        double x = cx - bodyMid * s;
        double y = feet - (f.by + f.bh) * s;
        // Callers read this layout: x, y, width, height, scale, column centre, and chest y at 55%
        // of body height above the feet.
        return new double[] { x, y, f.fw * s, f.fh * s, s, cx, feet - f.bh * s * HERO_CHEST };
    }

    public double[] heroChest(PlayerId pid) {
        double[] g = heroFigureGeom(pid);
        if (g != null)
            return new double[] { g[5], g[6] };
        PlayerAvatar avatar = pid == null ? null : board.getPlayerAvatar(pid);
        if (avatar == null)
            return null;
        // Without a figure the chest is the centre of a 130 px panel 10 px from the canvas edge.
        double ax = avatar.getSide() == BoardSide.LEFT ? PADDING : canvas.getWidth() - PADDING - AVATAR_WIDTH;
        double ay = boardStartY() + avatar.getRowPosition() * tileSize;
        return new double[] { ax + AVATAR_WIDTH / 2, ay + avatar.getAvatarHeight() * tileSize / 2 };
    }

    private boolean drawHeroFigure(GraphicsContext gc, PlayerId pid) {
        HeroFigure f = heroFigure(pid);
        double[] g = heroFigureGeom(pid);
        if (f == null || g == null)
            return false;
        SpriteSheet sheet = f.sprites.sheetOrFallback(f.anim.state()).orElse(null);
        Image frame = sheet == null ? null : sheet.frame(f.anim.frameIndex());
        if (frame == null)
            return false;
        boolean mirror = board.getPlayerAvatar(pid).getSide() == BoardSide.RIGHT;
        double dx = f.hit == null ? 0 : f.hit.offsetX(tileSize);
        double dy = f.hit == null ? 0 : f.hit.offsetY(tileSize);
        double flash = f.hit == null ? 0 : f.hit.flash();
        gc.save();
        if (flash != 0) {
            ColorAdjust adj = new ColorAdjust();
            adj.setBrightness(flash);
            gc.setEffect(adj);
        }
        double x = g[0] + dx;
        double y = g[1] + dy, w = g[2], h = g[3];
        double feetY = g[1] + (f.by + f.bh) * g[4];
        gc.setFill(Color.color(0, 0, 0, 0.35));
        // The shadow uses the unshaken geometry, so it stays still while the hit offset moves the
        // body.
        gc.fillOval(g[5] - f.bw * g[4] * 0.35, feetY - 5, f.bw * g[4] * 0.7, 10);
        if (mirror) {
            // Flips around the figure's right edge so the mirrored image covers the same
            // rectangle.
            gc.translate(x + w, y);
            gc.scale(-1, 1);
            gc.drawImage(frame, 0, 0, w, h);
        } else {
            gc.drawImage(frame, x, y, w, h);
        }
        gc.restore();
        return true;
    }

    private boolean tickHeroFigures(double deltaMs) {
        boolean dirty = false;
        // Timers at 900 or more stop advancing and no longer mark the view dirty.
        for (Map.Entry<PlayerId, Double> e : heroFadeMs.entrySet()) {
            if (e.getValue() >= HERO_FADE_MS)
                continue;
            e.setValue(e.getValue() + deltaMs);
            dirty = true;
        }
        for (HeroFigure f : heroFigures.values()) {
            if (f.hit != null) {
                f.hit.elapsedMs += deltaMs;
                if (f.hit.done())
                    f.hit = null;
                dirty = true;
            }
            // During the hit's stop the animation frame is held.
            if (f.hit != null && f.hit.stopped())
                continue;
            if (f.anim.tick(deltaMs, f.sprites))
                dirty = true;
        }
        return dirty;
    }

    public void heroCast(PlayerId pid) {
        HeroFigure f = heroFigure(pid);
        if (f == null)
            return;
        f.anim.restart(f.sprites.has(SpriteState.CAST) ? SpriteState.CAST : SpriteState.ATTACK);
        render();
    }

    public double heroCastLeadMs(PlayerId pid) {
        HeroFigure f = heroFigure(pid);
        if (f == null)
            return 0;
        if (f.sprites.has(SpriteState.CAST)) {
            SpriteSheet cast = f.sprites.sheet(SpriteState.CAST).get();
            // Lead time before the visible strike: 45% of the cast animation, at most 450 ms, so
            // an 800 ms cast gives 360. Without CAST the attack sheet's contact time is used, or 0
            // when it has none.
            return Math.min(HERO_CAST_LEAD_MAX_MS, cast.totalDurationMs() * 0.45);
        }
        double contact = f.sprites.sheet(SpriteState.ATTACK).map(SpriteSheet::contactMs).orElse(-1d);
        return contact < 0 ? 0 : Math.min(HERO_CAST_LEAD_MAX_MS, contact);
    }

    public double landHeroHit(PlayerId victim, CreatureCard attacker, int damage,
            boolean burst, ImpactProfile profile, boolean tick) {
        var avatar = victim == null ? null : board.getPlayerAvatar(victim);
        // Without an avatar nothing plays, not even sound, and 0 is returned.
        if (avatar == null) {
            return 0;
        }
        if (profile == null) {
            profile = ImpactProfile.SLASH;
        }
        BattleSfx.hit(attacker, profile);
        if (!tick) {
            BattleSfx.shared("hero_hit");
        }

        // Damage is scaled to 0..1 by tens: 4 damage gives weight 0.4, 10 or more gives 1.
        double weight = Math.min(1.0, Math.max(0, damage / 10.0));
        // Ticks and profiles without stop get no hit-stop; otherwise 30 to 110 ms times
        // profile.stop, capped at 140 before readableMs. Weight 0.4 with stop 1 gives 62.
        double stopMs = (tick || profile.stop <= 0) ? 0
                : readableMs(Math.min(HIT_STOP_CAP_MS, (HIT_STOP_MIN_MS + 80 * weight) * profile.stop));
        double dir = avatar.getSide() == BoardSide.LEFT ? -1 : 1;
        HeroFigure f = heroFigure(victim);
        if (f != null) {
            if (f.sprites.has(SpriteState.HURT))
                f.anim.restart(SpriteState.HURT);
            // Ticks keep 30% of the recoil and 60% of the flash.
            f.hit = new HitReaction(dir, stopMs, !reducedMotion, profile.recoil * (tick ? 0.3 : 1),
                    profile.flash * (tick ? 0.6 : 1), profile.strobe);
        }
        if (attacker != null && stopMs > 0)
            hitStops.put(attacker, stopMs);

        if (!reducedMotion && !tick) {
            double trauma = (SHAKE_TRAUMA_LIGHT + 0.45 * weight) * profile.shake;
            // Trauma only rises here, so a weak hit cannot cut short a stronger shake; the style
            // follows the hit that set the level.
            if (profile.shakeStyle != ImpactProfile.ShakeStyle.NONE && trauma > shakeTrauma) {
                shakeTrauma = Math.min(1.0, trauma);
                shakeStyle = profile.shakeStyle;
            }
            if (camEnabled && profile.punch > 0)
                zoomPunch = Math.max(zoomPunch, (ZOOM_PUNCH_LIGHT + 0.035 * weight) * profile.punch);
        }
        double[] at = heroChest(victim);
        if (burst && at != null) {
            double size = tileSize * (tick ? 0.7 : 0.9 + 0.5 * weight);
            impactBursts.add(new ImpactBurstVfx(at[0], at[1], size, profile.burst,
                    profile.tint(flickerColorFor(attacker)), attacker == null ? 0 : dir,
                    tick ? 0 : weight, onReadableClock(stopMs)));
        }
        render();
        // The stop time is returned so the caller can hold its sequence for it.
        return stopMs;
    }

    /**
     * Only sets the camera target. Nothing happens when the camera is disabled or the hero has no
     * chest position.
     */
    public void focusOnHero(org.example.kardgame.gameplay.model.enums.PlayerId pid) {
        double[] at = heroChest(pid);
        if (at == null || !camEnabled) return;
        camTargetScale = 1.7600000000000002;
        camTargetFocusX = at[0];
        camTargetFocusY = at[1];
    }

    public boolean showSlashOnHero(org.example.kardgame.gameplay.model.card.CreatureCard attacker,
                                   org.example.kardgame.gameplay.model.enums.PlayerId victim) {
        double[] at = heroChest(victim);
        if (attacker == null || at == null || sprites == null) return false;
        java.util.List<javafx.scene.image.Image> frames =
                sprites.getSlashFrames(attacker.getRace(), artName(attacker));
        // Returns false without queuing anything when the attacker's art has no frames.
        if (frames.isEmpty()) return false;
        Tile from = board.getCreatureTile(attacker);
        // The local flag shadows the field. The effect is flipped when the hero stands left of the
        // attacker's tile centre.
        boolean mirrored = from != null && at[0] < tileCenterX(from);
        spellVfx.add(new SpellCastVfx(at[0], at[1], tileSize * 1.6, frames, 46, mirrored));
        render();
        return true;
    }

    public boolean showImpactOnHero(org.example.kardgame.gameplay.model.card.CreatureCard attacker,
                                    org.example.kardgame.gameplay.model.enums.PlayerId victim, double scale) {
        double[] at = heroChest(victim);
        if (attacker == null || at == null || sprites == null) return false;
        java.util.List<javafx.scene.image.Image> frames =
                sprites.getImpactFrames(attacker.getRace(), artName(attacker));
        if (frames.isEmpty()) return false;
        Tile from = board.getCreatureTile(attacker);
        boolean mirrored = from != null && at[0] < tileCenterX(from);
        spellVfx.add(new SpellCastVfx(at[0], at[1], tileSize * scale, frames, 50, mirrored));
        render();
        return true;
    }

    public void showBulletAtHero(org.example.kardgame.gameplay.model.card.CreatureCard attacker,
                                 org.example.kardgame.gameplay.model.board.Tile from,
                                 org.example.kardgame.gameplay.model.enums.PlayerId victim,
                                 double durationMs, double scale) {
        double[] at = heroChest(victim);
        if (attacker == null || from == null || at == null || sprites == null) return;
        java.util.List<javafx.scene.image.Image> frames =
                sprites.getProjectileFrames(attacker.getRace(), artName(attacker));
        if (frames.isEmpty()) return;
        // signum gives -1, 0 or 1. When the hero is level with the tile centre the shot starts at
        // the centre itself.
        double dir = Math.signum(at[0] - tileCenterX(from));
        // Starts 0.45 tile from the tile centre toward the hero, at 42% of the row height.
        double fx = tileCenterX(from) + dir * tileSize * 0.45;
        double fy = boardStartY() + (from.getRow() + 0.42) * tileSize;
        ProjectileVfx shot = new ProjectileVfx(fx, fy, at[0], at[1], tileSize * scale,
                durationMs, frames, 60)
                .oneWay()
                .aimed();
        // Only art slugs listed in ARCED_SHOTS get a lob. The arc height is the horizontal
        // distance times that factor, and everything else flies straight.
        Double lob = ARCED_SHOTS.get(org.example.kardgame.gameplay.view.sprite.SpriteRegistry
                .artSlug(attacker.getName()));
        if (lob != null) shot.arc(Math.abs(at[0] - fx) * lob);
        projectiles.add(shot);
        render();
    }

    /**
     * Launch point is the hero chest shifted 39 px (130 * 0.30) toward the board: right for a
     * LEFT-side hero, left otherwise.
     */
    private double[] heroMuzzle(org.example.kardgame.gameplay.model.enums.PlayerId pid) {
        double[] at = heroChest(pid);
        PlayerAvatar av = pid == null ? null : board.getPlayerAvatar(pid);
        if (at == null || av == null) return null;
        double dir = av.getSide() == BoardSide.LEFT ? 1 : -1;
        return new double[]{at[0] + dir * AVATAR_WIDTH * 0.30, at[1]};
    }

    public double launchSpellProjectile(String kind,
                                        org.example.kardgame.gameplay.model.enums.PlayerId caster,
                                        org.example.kardgame.gameplay.model.board.Tile to,
                                        org.example.kardgame.gameplay.model.enums.PlayerId toHero,
                                        boolean lob) {
        double ms = spellFlightMs(kind, caster, to, toHero, lob);
        // The 0 result also covers missing frames, muzzle and destination, so from and dest below
        // are never null past this point.
        if (ms <= 0) return 0;
        java.util.List<javafx.scene.image.Image> frames = sprites.getSpellProjectileFrames(kind);
        double[] from = heroMuzzle(caster);
        double[] dest = spellDest(to, toHero);
        ProjectileVfx p = new ProjectileVfx(from[0], from[1], dest[0], dest[1],
                tileSize * SPELL_BOLT_TILES, ms, frames, 60).oneWay().aimed();
        if (lob) p.arc(tileSize * SPELL_LOB_TILES);
        projectiles.add(p);
        render();
        // Returns the flight time so the caller can schedule the landing.
        return ms;
    }

    private double[] spellDest(org.example.kardgame.gameplay.model.board.Tile to,
                               org.example.kardgame.gameplay.model.enums.PlayerId toHero) {
        // A hero target takes precedence over a tile. A tile target aims at the tile's centre.
        return toHero != null ? heroChest(toHero) : to == null ? null :
                new double[]{tileCenterX(to), boardStartY() + (to.getRow() + 0.5) * tileSize};
    }

    /**
     * Returns 0 when there is no projectile art or either endpoint cannot be resolved. Callers
     * treat 0 as "no flight". Distance is measured in tiles, and max(1, tileSize) avoids dividing
     * by zero before layout. Example: 6 tiles gives max(220, 330) = 330 ms, or 445.5 ms for a lob,
     * before readableMs.
     */
    public double spellFlightMs(String kind,
                                org.example.kardgame.gameplay.model.enums.PlayerId caster,
                                org.example.kardgame.gameplay.model.board.Tile to,
                                org.example.kardgame.gameplay.model.enums.PlayerId toHero, boolean lob) {
        if (kind == null || sprites == null
                || sprites.getSpellProjectileFrames(kind).isEmpty()) return 0;
        double[] from = heroMuzzle(caster);
        double[] dest = spellDest(to, toHero);
        if (from == null || dest == null) return 0;
        double dist = Math.hypot(dest[0] - from[0], dest[1] - from[1]) / Math.max(1, tileSize);
        return readableMs(Math.max(SPELL_BOLT_MIN_MS, dist * SPELL_BOLT_MS_PER_TILE) * (lob ? 1.35 : 1.0));
    }

    public void showCastFlare(org.example.kardgame.gameplay.model.enums.PlayerId caster, ImpactProfile profile) {
        double[] at = heroMuzzle(caster);
        if (at == null || profile == null) return;
        impactBursts.add(new ImpactBurstVfx(at[0], at[1], tileSize * 0.6, profile.burst,
                profile.tint(Color.WHITE), 0, 0.30, 0));
        render();
    }

    private void drawHud(GraphicsContext gc) {
        gc.setFill(Color.WHITE);
        gc.setFont(Font.font(GameFont.FAMILY, FontWeight.BOLD, 14));
        gc.setTextAlign(TextAlignment.CENTER);
        readable(gc, mirrored, canvas.getWidth() / 2);
        gc.fillText("Turn " + gameState.getTurnNumber()
                        + "  —  " + (gameState.getGameMode().isTeamMode()
                        ? gameState.getTurnHolderName() + " · " : "")
                        + gameState.getCurrentPlayer().getName()
                        + " ("
                        + gameState.getCurrentPlayer().getPlayerClass().getDisplayName() + ")",
                canvas.getWidth() / 2, 20);
        gc.restore();
    }

    private void setupMouseTracking() {

        canvas.setOnMouseMoved(e -> {
            hoverX = e.getX();
            hoverY = e.getY();
            int[] pos = tileFromMouse(e.getX(), e.getY());
            if (pos != null) {
                hoverRow = pos[0];
                hoverCol = pos[1];
            } else {
                hoverRow = -1;
                hoverCol = -1;
            }
            // Tiles take precedence: the avatar hover is tested only when the pointer is off the
            // grid.
            hoverAvatar = (pos == null) ? avatarAt(e.getX(), e.getY()) : null;
            render();
        });

        // A filter runs in the capture phase, before any handler on the canvas sees the click.
        canvas.addEventFilter(MouseEvent.MOUSE_CLICKED, this::handleTooltipClick);

        // Clears every hover state so nothing stays highlighted after the pointer leaves.
        canvas.setOnMouseExited(e -> {
            hoverRow = -1;
            hoverCol = -1;
            hoverAvatar = null;
            hoverX = -1;
            hoverY = -1;
            render();
        });
    }

    /**
     * Centres the board horizontally between a 140 px left margin and a 140 px right margin (10 +
     * 130). Example: width 1200, 8 columns of 100 px gives an interior of 920 and slack of 120, so
     * the board starts at 200. Slack never goes below 0, so an oversized board is pinned to the
     * left margin.
     */
    private double boardStartX() {
        double interiorLeft = PADDING + AVATAR_WIDTH;
        double interiorRight = canvas.getWidth() - PADDING - AVATAR_WIDTH;
        double interiorW = Math.max(0, interiorRight - interiorLeft);
        double boardW = board.getCols() * tileSize;
        double slack = Math.max(0, interiorW - boardW);
        return interiorLeft + slack / 2.0;
    }

    /**
     * Same centring vertically, between a 30 px top band and a 10 px bottom margin.
     */
    private double boardStartY() {
        double interiorH = Math.max(0, canvas.getHeight() - TOP_MARGIN - PADDING);
        double boardH = board.getRows() * tileSize;
        double slack = Math.max(0, interiorH - boardH);
        return TOP_MARGIN + slack / 2.0;
    }

    private double tileX(int col) {
        return boardStartX() + col * tileSize;
    }

    private double tileY(int row) {
        return boardStartY() + row * tileSize;
    }

    /**
     * Inverts the camera transform, so the mouse point becomes board space. Before the camera is
     * first set up, screen and board coordinates are the same. Example: width 1000, focus X 400,
     * scale 2, mouse X 700 gives 400 + (700 - 500) / 2 = 500.
     */
    private double[] screenToBoard(double mx, double my) {
        if (!camInited) return new double[]{mx, my};
        return new double[]{
                camFocusX + (mx - canvas.getWidth() / 2.0) / camScale,
                camFocusY + (my - canvas.getHeight() / 2.0) / camScale};
    }

    /**
     * Downed heroes cannot be hovered. The hit box runs from the higher of the avatar row top and
     * g[1] down to the avatar's bottom. The first matching entry in the map's iteration order
     * wins.
     */
    private PlayerId avatarAt(double mx, double my) {
        double[] b = screenToBoard(mx, my);
        for (java.util.Map.Entry<PlayerId, PlayerAvatar> entry : board.getAllAvatars().entrySet()) {
            PlayerAvatar avatar = entry.getValue();
            if (heroDown(gameState.getPlayer(entry.getKey()))) continue;
            double ay = boardStartY() + avatar.getRowPosition() * tileSize;
            double ah = avatar.getAvatarHeight() * tileSize;
            double[] col = heroColumn(avatar);
            double[] g = heroFigureGeom(entry.getKey());
            double top = g != null ? Math.min(ay, g[1]) : ay;
            if (b[0] >= col[0] && b[0] <= col[1]
                    && b[1] >= top && b[1] <= ay + ah) return entry.getKey();
        }
        return null;
    }

    public int[] tileFromMouse(double mx, double my) {
        double[] b = screenToBoard(mx, my);
        double relX = b[0] - boardStartX();
        double relY = b[1] - boardStartY();
        // This check is needed because the int casts below truncate toward zero. Without it, a
        // point half a tile left of the board would map to column 0.
        if (relX < 0 || relY < 0) return null;
        int col = (int) (relX / tileSize);
        int row = (int) (relY / tileSize);
        if (row < 0 || row >= board.getRows() || col < 0 || col >= board.getCols()) return null;
        return new int[]{row, col};
    }

    /**
     * Picks the smaller of the per-column and per-row sizes so the whole grid fits both ways.
     * Example: 1280x720 with 8x5 gives min(125, 138) = 125.
     */
    private void computeTileSize(double width, double height) {
        double availW = width - 2 * PADDING - 2 * AVATAR_WIDTH;
        double availH = height - TOP_MARGIN;
        tileSize = Math.min(availW / board.getCols(), availH / board.getRows());
    }

    /**
     * pid must not be null, because a switch on a null enum throws NullPointerException. Unlisted
     * ids get gray.
     */
    private Color avatarColor(PlayerId pid) {
        switch (pid) {
            case PLAYER_1:
                return SEAT_1;
            case PLAYER_2:
                return SEAT_2;
            case PLAYER_3:
                return SEAT_3;
            case PLAYER_4:
                return SEAT_4;
            case PLAYER_5:
                return SEAT_5;
            case PLAYER_6:
                return SEAT_6;
            case PLAYER_7:
                return SEAT_7;
            case PLAYER_8:
                return SEAT_8;
            default:
                return Color.GRAY;
        }
    }

    private javafx.scene.paint.Color attackStatColor(CreatureCard creature, int effectiveDamage) {
        return org.example.kardgame.gameplay.view.CardDetailPanel.attackColor(creature, effectiveDamage);
    }

    private javafx.scene.paint.Color healthStatColor(CreatureCard creature) {
        return org.example.kardgame.gameplay.view.CardDetailPanel.healthColor(creature);
    }

    private boolean hasDurabilityDebuff(CreatureCard creature) {
        return org.example.kardgame.gameplay.view.CardDetailPanel.hasDurabilityDebuff(creature);
    }

    private boolean hasDurabilityBuff(CreatureCard creature) {
        return org.example.kardgame.gameplay.view.CardDetailPanel.hasDurabilityBuff(creature);
    }

    /**
     * Boundaries are exclusive: exactly 0.6 is amber and exactly 0.3 is red.
     */
    private javafx.scene.paint.Color hpColor(double pct) {
        if (pct > 0.6) return HP_HIGH;
        if (pct > 0.3) return HP_MID;
        return HP_LOW;
    }

    private double clamp(double val, double min, double max) {
        return Math.max(min, Math.min(max, val));
    }

    public void setSelectedCard(Card card) {
        this.selectedCard = card;
        // Selecting a card unpins the inspected creature. Clearing the selection with null leaves
        // any pin in place.
        if (card != null) {
            this.pinnedCreature = null;
        }
        render();
    }

    public Pane getRoot() {
        return root;
    }

    public Canvas getCanvas() {
        return canvas;
    }

    public double getTileSize() {
        return tileSize;
    }

    public Board getBoard() {
        return board;
    }

    public double getBoardStartX() {
        return boardStartX();
    }

    public double getBoardStartY() {
        return boardStartY();
    }

    private static final class Slide {
        final double fromCol, fromRow;
        final double toCol, toRow;
        final double durationMs;
        final double liftTiles;
        final boolean hover;
        double elapsedMs = 0;

        Slide(int fromCol, int fromRow, int toCol, int toRow,
              double durationMs, double liftTiles) {
            this(fromCol, fromRow, toCol, toRow, durationMs, liftTiles, false);
        }

        Slide(int fromCol, int fromRow, int toCol, int toRow,
              double durationMs, double liftTiles, boolean hover) {
            this.fromCol = fromCol;
            this.fromRow = fromRow;
            this.toCol = toCol;
            this.toRow = toRow;
            // Clamped to at least 1 ms so progress() never divides by zero. Lift is never
            // negative.
            this.durationMs = Math.max(1, durationMs);
            this.liftTiles = Math.max(0, liftTiles);
            this.hover = hover;
        }

        /**
         * The sine arc is 0 at both ends and peaks at liftTiles mid-slide. Hover slides use the
         * levitation curve instead.
         */
        double lift() {
            return liftTiles * (hover
                    ? org.example.kardgame.gameplay.view.vfx.SolBeamVfx.levitation(progress())
                    : Math.sin(Math.PI * progress()));
        }

        /**
         * A slide with no lift is never airborne, and a finished one no longer is.
         */
        boolean airborne() {
            return liftTiles > 0 && !done();
        }

        double progress() {
            double p = elapsedMs / durationMs;
            return p > 1 ? 1 : p < 0 ? 0 : p;
        }

        boolean done() {
            return elapsedMs >= durationMs;
        }
    }

    private static final class HitReaction {
        final double dir;
        double elapsedMs;
        final boolean tremble;
        final double recoil;
        final double flashScale;
        final boolean strobe;

        /**
         * elapsedMs starts at -stopMs. The negative span is the hit-stop, which trembles and holds
         * full flash. The 260 ms recoil starts when elapsedMs reaches 0.
         */
        HitReaction(double dir, double stopMs, boolean tremble,
                    double recoil, double flashScale, boolean strobe) {
            this.dir = dir;
            this.elapsedMs = -stopMs;
            this.tremble = tremble;
            this.recoil = recoil;
            this.flashScale = flashScale;
            this.strobe = strobe;
        }

        boolean stopped() {
            return elapsedMs < 0;
        }

        private double trembleX(double tileSize) {
            return tremble ? dir * HIT_STOP_TREMBLE_TILES * tileSize * Math.sin(elapsedMs * 0.18) : 0;
        }

        double progress() {
            double p = elapsedMs / HIT_DURATION_MS;
            return p > 1 ? 1 : p < 0 ? 0 : p;
        }

        boolean done() {
            return elapsedMs >= HIT_DURATION_MS;
        }

        double offsetX(double tileSize) {
            if (stopped()) return trembleX(tileSize);
            double t = progress();
            double decay = (1 - t) * (1 - t);
            // Damped oscillation of 2.5 cycles that decays quadratically to 0 at t = 1. Its size
            // scales with recoil and tile size.
            return dir * HIT_RECOIL_TILES * recoil * tileSize * decay * Math.cos(t * Math.PI * HIT_OSCILLATIONS);
        }

        double offsetY(double tileSize) {
            if (stopped()) return 0;
            double t = progress();
            double decay = (1 - t) * (1 - t);
            // Vertical bob at twice the horizontal frequency and 35% of its amplitude, always
            // decaying to 0 by the end.
            return -HIT_RECOIL_TILES * recoil * 0.35 * tileSize * decay * Math.sin(t * Math.PI * HIT_OSCILLATIONS * 2);
        }

        double flash() {
            // floorMod keeps the 45 ms slot parity at 0 or 1 even while elapsedMs is still
            // negative during the hit-stop. Strobe blanking is checked first, so it also applies
            // during the stop.
            if (strobe && Math.floorMod((long) Math.floor(elapsedMs / 45), 2) == 1) return 0;
            if (stopped()) return HIT_FLASH_PEAK * flashScale;
            double t = progress();
            // The flash fades quadratically over the first 42% of the recoil, or 75.6% when
            // strobing. Example without strobe: t = 0.21 gives f = 0.5, so 0.85 * flashScale *
            // 0.25.
            double fraction = strobe ? 0.756 : HIT_FLASH_FRACTION;
            if (t >= fraction) return 0;
            double f = 1 - t / fraction;
            return HIT_FLASH_PEAK * flashScale * f * f;
        }
    }

    private static final class LightFlicker {
        final boolean arriving;
        final javafx.scene.paint.Color light;
        double elapsedMs = 0;

        LightFlicker(boolean arriving, javafx.scene.paint.Color light) {
            this.arriving = arriving;
            this.light = light;
        }

        double progress() {
            double p = elapsedMs / FLICKER_DURATION_MS;
            return p > 1 ? 1 : p < 0 ? 0 : p;
        }

        boolean done() {
            return elapsedMs >= FLICKER_DURATION_MS;
        }

        private double gate() {
            // Opens and closes four times over the 460 ms life.
            return 0.5 + 0.5 * Math.cos(progress() * Math.PI * 2 * FLICKER_PULSES);
        }

        private double depth() {
            double t = progress();
            // Depth falls from 1 to 0 when arriving and rises from 0 to 1 when leaving.
            return arriving ? 1 - t : t;
        }

        double presence() {
            // Clamped to [0, 1]. bloom is its complement, so the two always sum to 1.
            double p = 1.0 - depth() * gate();
            return p < 0 ? 0 : p > 1 ? 1 : p;
        }

        double bloom() {
            return 1.0 - presence();
        }

        double brightness() {
            return FLICKER_BRIGHTNESS * depth() * depth();
        }

        double ringTiles() {
            double t = arriving ? 1 - progress() : progress();
            // The ring radius ranges over 0.26 to 0.95 tiles, shrinking when arriving and growing
            // when leaving.
            return 0.26 + 0.69 * t;
        }

        double ringAlpha() {
            double t = progress();
            // Alpha is 0 at both ends and 0.75 mid-life.
            return 0.75 * Math.sin(t * Math.PI);
        }
    }

    private static final class Shade {
        final ShadeKind kind;
        final double dir;
        final double durationMs;
        double elapsedMs;

        Shade(ShadeKind kind, double dir, double durationMs) {
            this.kind = kind;
            this.dir = dir;
            this.durationMs = durationMs;
        }

        double t() {
            return Math.min(1, elapsedMs / durationMs);
        }

        double dark() {
            return switch (kind) {
                case DODGE -> Math.sin(Math.PI * t());
                case VANISH -> t();
                case APPEAR -> 1 - t();
            };
        }

        double presence() {
            // Never drops below 15% presence, even at full dark.
            return 1 - 0.85 * dark();
        }

        double offsetTiles() {
            // Only DODGE moves, stepping 0.30 tile in dir and back.
            return kind == ShadeKind.DODGE ? dir * DODGE_SLIP_TILES * Math.sin(Math.PI * t()) : 0;
        }

        /**
         * VANISH never reports done, so a vanished creature stays darkened until its Shade is
         * removed.
         */
        boolean done() {
            return kind != ShadeKind.VANISH && elapsedMs >= durationMs;
        }
    }
}

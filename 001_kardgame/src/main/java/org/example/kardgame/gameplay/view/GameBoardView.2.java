package org.example.kardgame.gameplay.view;
import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.prefs.Preferences;
import javafx.animation.PauseTransition;
import javafx.geometry.Point2D;
import javafx.geometry.VPos;
import javafx.scene.canvas.Canvas;
import javafx.scene.canvas.GraphicsContext;
import javafx.scene.image.Image;
import javafx.scene.layout.Pane;
import javafx.scene.paint.Color;
import javafx.scene.paint.Stop;
import javafx.scene.text.Font;
import javafx.scene.text.FontWeight;
import javafx.scene.text.TextAlignment;
import javafx.util.Duration;

import org.example.kardgame.gameplay.model.ability.SpecialAbility;
import org.example.kardgame.gameplay.model.board.Board;
import org.example.kardgame.gameplay.model.board.Tile;
import org.example.kardgame.gameplay.model.card.CreatureCard;
import org.example.kardgame.gameplay.model.enums.BoardSide;
import org.example.kardgame.gameplay.model.enums.PlayerId;
import org.example.kardgame.gameplay.model.modifier.Modifier;
import org.example.kardgame.gameplay.model.modifier.Status;
import org.example.kardgame.gameplay.view.indicator.SpellCastVfx;
import org.example.kardgame.gameplay.view.sprite.SpriteRegistry;
import org.example.kardgame.ui.GameFont;

public class GameBoardView {
private static final Preferences PREFS = Preferences.userNodeForPackage(GameBoardView.class);
private static int mapIndex = savedMapIndex();
private static int savedMapIndex() {
    // Defaults to the first map's name; an unknown saved name also falls back to index 0.
    String saved = PREFS.get("boardMap", MAPS[0][1]);
    for (int i = 0; i < MAPS.length; i++) {
        if (MAPS[i][1].equals(saved)) { return i; }
    }
    return 0;
}
public static int mapIndex() { return mapIndex; }
private final Canvas canvas;
private final Pane root;
private final Board board;
private final SpriteRegistry sprites;
private double tileSize;
private double camScale = 1.0;
private double camFocusX;
private double camFocusY;
private PlayerId viewerId;
private boolean mirrored;
private final List<SpellCastVfx> spellVfx = new ArrayList<>();
private double shakeTrauma;
private double zoomPunch;
private boolean reducedMotion = GameBoardView.PREFS.getBoolean("reducedMotion", false);
/**
 * Tiles and cards in these collections are keyed by identity, so two equal objects are tracked
 * apart.
 */
private final Set<Tile> hiddenTiles = Collections.newSetFromMap(new IdentityHashMap<>());
private final Set<CreatureCard> heldArrivals = Collections.newSetFromMap(new IdentityHashMap<>());
private final Map<CreatureCard, EnumSet<Status>> heldStatuses = new IdentityHashMap<>();
private final Map<CreatureCard, EnumSet<Status>> shownStatuses = new IdentityHashMap<>();
public void setViewerId(PlayerId id) { viewerId = id; }
private static final Status[] ALL_STATUSES = Status.values();
// Reverse index: status key -> status constant.
private static final Map<String, Status> STATUS_OF_KEY = new HashMap<>();
static {
    for (Status s : ALL_STATUSES) {
        STATUS_OF_KEY.put(s.key(), s);
    }
}
private boolean painting;
private final Map<CreatureCard, EnumSet<Status>> paintStatuses = new IdentityHashMap<>();
public void setMirrored(boolean m) {
    mirrored = m;
    root.setScaleX(m ? -1 : 1);
    baelFx.mirrored = m;
    render();
}
private final BaelFx baelFx = new BaelFx();
private final Set<CreatureCard> venomWebs =
        Collections.newSetFromMap(new IdentityHashMap<>());
public boolean isMirrored() { return mirrored; }
private static final Color ABILITY_COUNTER_YELLOW = Color.web("#ffd23f");

private static final Map<String, Double> EASTBOUND_CARD_FX = Map.of(
        "aqua_bash", 0.4,
        "rift_open", 0.0,
        "rift_hold", 0.0,
        "rift_fizzle", 0.0,
        "rift_convert", 0.0);
private static final Map<String, Double> CARD_FX_JOLT_AT = Map.of("aqua_bash", 0.6);
private static final Map<String, Double> ARCED_SHOTS = Map.of("goblin_archer", 0.22);
private final Set<CreatureCard> bannered =
        Collections.newSetFromMap(new IdentityHashMap<>());
private static final Color AURIC_GOLD = Color.rgb(255, 208, 105);
private final Set<CreatureCard> facingReversed =
        Collections.newSetFromMap(new IdentityHashMap<>());

private final Map<CreatureCard, PlayerId> charmedBy = new IdentityHashMap<>();

// Border colour of each status group's icon box.
private enum StatusKind {
    CONTROL(Color.web("#e8c547")),
    CURSE(Color.web("#b06cff")),
    BLESSING(Color.web("#3fe0a0"));
    final Color border;
    StatusKind(Color border) { this.border = border; }
}
private static final Color FROZEN_TINT = Color.rgb(110, 195, 255);
private static final Color STONE_TINT = Color.rgb(208, 205, 198);
private static final Color CHARM_TINT = Color.rgb(255, 150, 210);
private static final Color BURN_TINT = Color.rgb(255, 196, 105);
private static final Color KUNDALINI_TINT = Color.rgb(128, 20, 32);
private static final boolean WEB = Boolean.getBoolean("kardgame.web");
private static final Color POISON_TINT = Color.rgb(165, 255, 90);
private static final Color CURSE_TINT = Color.rgb(214, 226, 198);
private static final Color CURRENT_TINT = Color.rgb(170, 225, 255);
// Sprite-relative point of the carve fx that is placed on the host.
private static final double[] LODGED_ENTRY = {0.4609375, 0.6953125};
// Sprite-relative chest point of a board creature.
private static final double[] LODGED_CHEST = {0.50, 0.33};
private static final Color[] FROST_HALO = frostSteps(150, 215, 255, 0.35);
private static final Color[] FROST_STAR = frostSteps(205, 238, 255, 1.0);
private static final Color[] FROST_GLINT = frostSteps(205, 238, 255, 0.55);
private static final Color[] FROST_CORE = frostSteps(255, 255, 255, 1.0);

// Cached strings for small numbers.
private static final String[] NUMBER_TEXT = new String[1000];
private static final Color STAT_SEPARATOR = Color.web("#dddddd");
private static final Color STAT_OUTLINE = Color.rgb(0, 0, 0, 0.85);
private static double statFontSize = -1;
// Cache of stat text colours by key.
private static final int[] RGBA_KEY = new int[1024];
private static final Color[] RGBA_COLOR = new Color[1024];
// Measured text widths per font and string.
private static final Map<Font, Map<String, Double>> STAT_WIDTHS = new HashMap<>();

private static final List<Stop> LIFE_DROP_STOPS = List.of(
        new Stop(0, Color.web("#ff4a4a")),
        new Stop(0.55, Color.web("#b3121b")),
        new Stop(1, Color.web("#4a0508")));
private static final Color LIFE_DROP_EDGE = Color.web("#2a0204");
// Player-seat palette.
private static final Color SEAT_1 = Color.web("#4a6fa5");
private static final Color SEAT_2 = Color.web("#8b4545");
private static final Color SEAT_3 = Color.web("#6b8e23");
private static final Color SEAT_4 = Color.web("#8b6513");
private static final Color SEAT_5 = Color.web("#2e8b8b");
private static final Color SEAT_6 = Color.web("#a0522d");
private static final Color SEAT_7 = Color.web("#4b6cb7");
private static final Color SEAT_8 = Color.web("#9b4d6b");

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
            double slot = 900;
            // Each icon gets a 900 ms slot. With 3 icons the cycle is 2700 ms; at t = 1000 icon 1
            // shows, 100 ms into its slot, so alpha = 100 / 160 = 0.625.
            double t = now % (slot * icons.size());
            icon = icons.get((int) (t / slot));
            double in = t % slot;
            // Fade in at the start and out at the end of each slot
            alpha = Math.min(1, Math.min(in, slot - in) / 160.0);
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
    double ms = sprites.getCardFxFrameMs(source.getRace(), owner, folder, 60);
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
        size = box[3] * 0.62;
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
        wait.setOnFinished(e -> _lambda$showCardFx$2(e));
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
    return sprites.getSharedFxFrames("reanimate").size() * 70.0;
}
}

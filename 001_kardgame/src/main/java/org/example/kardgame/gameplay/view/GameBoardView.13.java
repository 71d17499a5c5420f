package org.example.kardgame.gameplay.view;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import javafx.scene.canvas.Canvas;
import javafx.scene.canvas.GraphicsContext;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.Pane;
import javafx.scene.paint.Color;
import javafx.scene.text.Font;
import javafx.scene.text.FontWeight;
import javafx.scene.text.TextAlignment;
import org.example.kardgame.gameplay.model.board.Board;
import org.example.kardgame.gameplay.model.board.PlayerAvatar;
import org.example.kardgame.gameplay.model.board.Tile;
import org.example.kardgame.gameplay.model.card.Card;
import org.example.kardgame.gameplay.model.card.CreatureCard;
import org.example.kardgame.gameplay.model.enums.BoardSide;
import org.example.kardgame.gameplay.model.enums.PlayerId;
import org.example.kardgame.gameplay.model.game.GameState;
import org.example.kardgame.gameplay.view.indicator.ImpactBurstVfx;
import org.example.kardgame.gameplay.view.indicator.ProjectileVfx;
import org.example.kardgame.gameplay.view.indicator.SpellCastVfx;
import org.example.kardgame.gameplay.view.sprite.CreatureAnim;
import org.example.kardgame.gameplay.view.sprite.CreatureSprites;
import org.example.kardgame.gameplay.view.sprite.SpriteRegistry;
import org.example.kardgame.gameplay.view.vfx.ImpactProfile;
import org.example.kardgame.ui.GameFont;

public class GameBoardView {

    private static final Color HP_HIGH = Color.web("#33cc33");
    private static final Color HP_MID = Color.web("#ffaa00");
    private static final Color HP_LOW = Color.web("#ff3333");

    private final Canvas canvas;
    private final Pane root;
    private final GameState gameState;
    private final Board board;
    private final SpriteRegistry sprites;
    private double tileSize;
    private int hoverRow = -1, hoverCol = -1;
    private double hoverX = -1, hoverY = -1;

    private boolean camEnabled = false;
    private boolean camInited = false;
    private double camScale = 1.0;
    private double camFocusX, camFocusY;
    private double camTargetScale = 1.0;
    private double camTargetFocusX, camTargetFocusY;

    private boolean mirrored = false;
    private Card selectedCard = null;

    private final List<SpellCastVfx> spellVfx = new ArrayList<>();

    private final List<ProjectileVfx> projectiles = new ArrayList<>();
    private final List<ImpactBurstVfx> impactBursts = new ArrayList<>();

    private static final Map<String, Double> ARCED_SHOTS;

    private CreatureCard pinnedCreature = null;
    private PlayerId hoverAvatar = null;

    private static final Color SEAT_1;
    private static final Color SEAT_2;
    private static final Color SEAT_3;
    private static final Color SEAT_4;
    private static final Color SEAT_5;
    private static final Color SEAT_6;
    private static final Color SEAT_7;
    private static final Color SEAT_8;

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
        return new double[]{at[0] + dir * 130.0 * 0.30, at[1]};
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
                tileSize * 1.3, ms, frames, 60).oneWay().aimed();
        if (lob) p.arc(tileSize * 1.4);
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
        return readableMs(Math.max(220, dist * 55.0) * (lob ? 1.35 : 1.0));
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
        double interiorLeft = 140;
        double interiorRight = canvas.getWidth() - 10 - 130;
        double interiorW = Math.max(0, interiorRight - interiorLeft);
        double boardW = board.getCols() * tileSize;
        double slack = Math.max(0, interiorW - boardW);
        return interiorLeft + slack / 2.0;
    }

    /**
     * Same centring vertically, between a 30 px top band and a 10 px bottom margin.
     */
    private double boardStartY() {
        double interiorH = Math.max(0, canvas.getHeight() - 30 - 10);
        double boardH = board.getRows() * tileSize;
        double slack = Math.max(0, interiorH - boardH);
        return 30 + slack / 2.0;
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
        double availW = width - 20 - 260;
        double availH = height - 30;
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

    private enum StatusKind {
        CONTROL(javafx.scene.paint.Color.web("#e8c547")),
        CURSE(javafx.scene.paint.Color.web("#b06cff")),
        BLESSING(javafx.scene.paint.Color.web("#3fe0a0"));

        final javafx.scene.paint.Color border;

        StatusKind(javafx.scene.paint.Color border) {
            this.border = border;
        }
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

    private static final class Dying {
        final int tileCol, tileRow;
        final double durationMs;
        double elapsedMs = 0;

        Dying(int col, int row, double durationMs) {
            this.tileCol = col;
            this.tileRow = row;
            // At least 1 ms, like Slide.
            this.durationMs = Math.max(1, durationMs);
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
            return tremble ? dir * 0.025 * tileSize * Math.sin(elapsedMs * 0.18) : 0;
        }

        double progress() {
            double p = elapsedMs / 260.0;
            return p > 1 ? 1 : p < 0 ? 0 : p;
        }

        boolean done() {
            return elapsedMs >= 260.0;
        }

        double offsetX(double tileSize) {
            if (stopped()) return trembleX(tileSize);
            double t = progress();
            double decay = (1 - t) * (1 - t);
            // Damped oscillation of 2.5 cycles that decays quadratically to 0 at t = 1. Its size
            // scales with recoil and tile size.
            return dir * 0.16 * recoil * tileSize * decay * Math.cos(t * Math.PI * 2.5);
        }

        double offsetY(double tileSize) {
            if (stopped()) return 0;
            double t = progress();
            double decay = (1 - t) * (1 - t);
            // Vertical bob at twice the horizontal frequency and 35% of its amplitude, always
            // decaying to 0 by the end.
            return -0.16 * recoil * 0.35 * tileSize * decay * Math.sin(t * Math.PI * 2.5 * 2);
        }

        double flash() {
            // floorMod keeps the 45 ms slot parity at 0 or 1 even while elapsedMs is still
            // negative during the hit-stop. Strobe blanking is checked first, so it also applies
            // during the stop.
            if (strobe && Math.floorMod((long) Math.floor(elapsedMs / 45), 2) == 1) return 0;
            if (stopped()) return 0.85 * flashScale;
            double t = progress();
            // The flash fades quadratically over the first 42% of the recoil, or 75.6% when
            // strobing. Example without strobe: t = 0.21 gives f = 0.5, so 0.85 * flashScale *
            // 0.25.
            double fraction = strobe ? 0.756 : 0.42;
            if (t >= fraction) return 0;
            double f = 1 - t / fraction;
            return 0.85 * flashScale * f * f;
        }
    }

    private static final class LightFlicker {
        static final double LIFE_MS = 460;
        final boolean arriving;
        final javafx.scene.paint.Color light;
        double elapsedMs = 0;

        LightFlicker(boolean arriving, javafx.scene.paint.Color light) {
            this.arriving = arriving;
            this.light = light;
        }

        double progress() {
            double p = elapsedMs / LIFE_MS;
            return p > 1 ? 1 : p < 0 ? 0 : p;
        }

        boolean done() {
            return elapsedMs >= LIFE_MS;
        }

        private double gate() {
            // Opens and closes four times over the 460 ms life.
            return 0.5 + 0.5 * Math.cos(progress() * Math.PI * 2 * 4);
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
            return 0.7 * depth() * depth();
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

    private enum ShadeKind {DODGE, VANISH, APPEAR}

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
            return kind == ShadeKind.DODGE ? dir * 0.30 * Math.sin(Math.PI * t()) : 0;
        }

        /**
         * VANISH never reports done, so a vanished creature stays darkened until its Shade is
         * removed.
         */
        boolean done() {
            return kind != ShadeKind.VANISH && elapsedMs >= durationMs;
        }
    }

    private static final class Puppet {
        final CreatureCard belial;
        double ageMs = 0;

        Puppet(CreatureCard belial) {
            this.belial = belial;
        }
    }

    /**
     * Records compare by all components, so equal values are equal keys.
     */
    private record PendingStats(CreatureCard creature,
                                double x, double y, double w, double h, double alpha) {
    }

    private record TintKey(Color light, double saturation,
                           double brightness, double strength, String text) {
    }

    private static final class HeroFigure {
        final String key;
        final CreatureSprites sprites;
        final CreatureAnim anim = new CreatureAnim();
        final double bx, by, bw, bh;
        final double fw, fh;
        HitReaction hit;

        /**
         * bounds is read as x, y, width, height and must hold at least four values.
         */
        HeroFigure(String key, CreatureSprites sprites,
                   double[] bounds, double fw, double fh) {
            this.key = key;
            this.sprites = sprites;
            this.bx = bounds[0];
            this.by = bounds[1];
            this.bw = bounds[2];
            this.bh = bounds[3];
            this.fw = fw;
            this.fh = fh;
        }
    }
}

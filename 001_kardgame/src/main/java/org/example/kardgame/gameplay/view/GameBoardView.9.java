package org.example.kardgame.gameplay.view;
import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.BiPredicate;
import javafx.scene.canvas.GraphicsContext;
import javafx.scene.paint.Color;
import org.example.kardgame.gameplay.model.board.Board;
import org.example.kardgame.gameplay.model.board.Tile;
import org.example.kardgame.gameplay.model.card.Card;
import org.example.kardgame.gameplay.model.card.CreatureCard;
import org.example.kardgame.gameplay.model.card.SpellCard;
import org.example.kardgame.gameplay.model.game.GameState;
import org.example.kardgame.gameplay.model.modifier.Status;
import org.example.kardgame.gameplay.view.indicator.FloatingIndicator;
import org.example.kardgame.gameplay.view.sprite.CreatureAnim;
import org.example.kardgame.gameplay.view.sprite.SpriteState;

public class GameBoardView {

    private static final Color TILE_BASE = Color.web("#1f2228");
    /** 可放置/可召唤格的提示色（边框 + 同色半透明填充）。 */
    private static final Color PLACEMENT_HINT = Color.web("#1de9b6");
    private static final Color GRID = Color.web("#2a2a2a");
    private static final Color HOVER_COLOR = Color.web("#ffffff");

    private final GameState gameState;
    private final Board board;

    private double tileSize;
    /**
     * -1 means no tile is hovered.
     */
    private int hoverRow = -1;
    private int hoverCol = -1;
    /** 是否镜像绘制。 */
    private boolean mirrored;
    /** 当前选中的手牌。*/
    private Card selectedCard = null;

    /** 角色精灵动画。 */
    private final Map<CreatureCard, CreatureAnim> creatureAnims = new HashMap<>();
    private final Map<CreatureCard, Slide> activeSlides = new HashMap<>();
    /**
     * Held positions are stored as {col, row} in tile units and may be fractional.
     */
    private final Map<CreatureCard, double[]> heldPositions = new HashMap<>();

    /** 死亡渐隐：牌已离开棋盘但仍要画完。 */
    private static final class Dying {
        final int tileCol;
        final int tileRow;
        final double durationMs;
        double elapsedMs = 0;

        Dying(int col, int row, double durationMs) {
            this.tileCol = col;
            this.tileRow = row;
            // A zero or negative duration becomes 1 ms, so done() still needs at least 1 ms of
            // elapsed time.
            this.durationMs = Math.max(1.0, durationMs);
        }

        boolean done() {
            return elapsedMs >= durationMs;
        }
    }

    private final Map<CreatureCard, Dying> dyingCreatures = new HashMap<>();

    private final List<FloatingIndicator> indicators = new ArrayList<>();

    private final Map<CreatureCard, HitReaction> hitReactions = new HashMap<>();
    private final Map<CreatureCard, LightFlicker> flickers = new HashMap<>();
    private final Set<CreatureCard> seenOnBoard = new HashSet<>();
    /** 暂不显示的格（按对象身份）。*/
    private final Set<Tile> hiddenTiles = Collections.newSetFromMap(new IdentityHashMap<>());
    /** 暂不显示的到场角色（按对象身份）。*/
    private final Set<CreatureCard> heldArrivals = Collections.newSetFromMap(new IdentityHashMap<>());
    private final Map<CreatureCard, EnumSet<Status>> shownStatuses = new IdentityHashMap<>();

    /** 被动状态图标本轮闪烁中。*/
    private boolean statusIconsBlinking;
    private CreatureCard markedAttacker;
    private double[] markHead;
    /** 放牌预览格判定：(row,col) → 是否高亮。*/
    private BiPredicate<Integer, Integer> spawnPreview;

    /** 逐只补画的攻防 HP（收集在角色循环、所有角色画完后再画，保证盖在最上层）。*/
    private final List<PendingStats> pendingStats = new ArrayList<>();
    /** 逐帧绘制复用的临时集合，避免每帧重新分配。*/
    private final Set<CreatureCard> drawAlive = new HashSet<>();
    private final Set<CreatureCard> drawRetain = new HashSet<>();
    private final List<int[]> drawAirborneAt = new ArrayList<>();
    private final List<CreatureCard> drawAirborne = new ArrayList<>();
    private record PendingStats(CreatureCard creature, double x, double y, double w, double h, double alpha) {}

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
                gc.setFill(TILE_BASE.deriveColor(0, 1, 1, 0.22));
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
                gc.setFill(TILE_BASE.deriveColor(0, 1, 1, 0.22));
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
                } else {
                    drawCreatureOnTile(gc, cc, r, c);
                    if (cc.getRider() != null) { alive.add(cc.getRider()); drawRider(gc, cc.getRider(), r, c); }
                }
            }
        }
        for (int i = 0; i < airborne.size(); i++) {
            drawCreatureOnTile(gc, airborne.get(i), airborneAt.get(i)[0], airborneAt.get(i)[1]);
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
        boolean often = false;
        for (PendingStats p : pendingStats) {
            gc.save();
            if (p.alpha < 1.0) gc.setGlobalAlpha(p.alpha);
            drawAtkHpStats(gc, p.creature, p.x, p.y, p.w, p.h);
            often |= drawStatusIcons(gc, p.creature, p.x, p.y); // 被动状态图标
            drawAbilityCounter(gc, p.creature, p.x, p.y, p.w); // 可触发能力的已用次数
            gc.restore();
        }
        // True if any creature's icons are blinking this frame.
        statusIconsBlinking = often;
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

}

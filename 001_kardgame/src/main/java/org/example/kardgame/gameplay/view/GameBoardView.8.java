package org.example.kardgame.gameplay.view;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import javafx.geometry.Point2D;
import javafx.scene.canvas.Canvas;
import javafx.scene.canvas.GraphicsContext;
import javafx.scene.input.MouseEvent;
import javafx.scene.paint.Color;
import javafx.scene.text.Font;
import javafx.scene.text.FontWeight;
import javafx.scene.text.TextAlignment;
import org.example.kardgame.gameplay.model.board.Board;
import org.example.kardgame.gameplay.model.board.Tile;
import org.example.kardgame.gameplay.model.board.TileAttachment;
import org.example.kardgame.gameplay.model.card.Card;
import org.example.kardgame.gameplay.model.card.CreatureCard;
import org.example.kardgame.gameplay.model.card.MythosSpellCard;
import org.example.kardgame.gameplay.model.card.SpellCard;
import org.example.kardgame.gameplay.model.combat.CombatEngine;
import org.example.kardgame.gameplay.model.enums.PlayerId;
import org.example.kardgame.gameplay.model.game.GameState;
import org.example.kardgame.gameplay.model.modifier.Status;
import org.example.kardgame.gameplay.model.player.HeroStats;
import org.example.kardgame.gameplay.model.player.Player;
import org.example.kardgame.gameplay.view.indicator.BeamVfx;
import org.example.kardgame.gameplay.view.indicator.ImpactBurstVfx;
import org.example.kardgame.gameplay.view.indicator.ProjectileVfx;
import org.example.kardgame.gameplay.view.indicator.SoulSplitVfx;
import org.example.kardgame.gameplay.view.indicator.SpellCastVfx;
import org.example.kardgame.gameplay.view.indicator.SwoopVfx;
import org.example.kardgame.gameplay.view.indicator.ThreadVfx;
import org.example.kardgame.gameplay.view.vfx.SolBeamVfx;
import org.example.kardgame.ui.GameFont;

public class GameBoardView {

    private final Canvas canvas;
    private final GameState gameState;
    private final Board board;

    private double tileSize;
    private int hoverRow = -1, hoverCol = -1;
    private double hoverX = -1, hoverY = -1;
    private PlayerId viewerId;
    private boolean mirrored;
    private Card selectedCard = null;
    // Active effects, drawn each frame by drawSpellVfx.
    private final List<SpellCastVfx> spellVfx = new ArrayList<>();
    private final List<ProjectileVfx> projectiles = new ArrayList<>();
    private final List<BeamVfx> beamVfx = new ArrayList<>();
    private final List<SolBeamVfx> solBeams = new ArrayList<>();
    private final List<ThreadVfx> threadVfx = new ArrayList<>();
    private final List<SwoopVfx> swoopVfx = new ArrayList<>();
    private final List<SoulSplitVfx> soulVfx = new ArrayList<>();
    private final List<ImpactBurstVfx> impactBursts = new ArrayList<>();
    private final BaelFx baelFx = new BaelFx();
    private final Map<PlayerId, Integer> shownPlayerHealth = new EnumMap<>(PlayerId.class);

    // creature tooltip state: pinned by a click, or shown while hovered
    private CreatureCard pinnedCreature;
    private double pinX, pinY;
    private CardDetailPanel.Tab creatureTab = CardDetailPanel.Tab.ABILITIES;
    private CreatureCard shownCreature; private double shownX, shownY;
    private double[] shownBounds;                        // { x, y, w, h } of the drawn tooltip panel

    private double[] tooltipBounds;        // the drawn tooltip's bounds { x, y, w, h }, shared by the click logic
    /** Whether a click may pin the creature tooltip. */
    private boolean tooltipPinnable = true;

    /** The player avatar under the cursor, or null. */
    private PlayerId hoverAvatar;
    /** Hand card in focus — drawn as a large readable panel above the hand. */
    private Card focusedHandCard;
    private Point2D focusedHandAnchor;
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
        double fxW = 240, fxH = CardDetailPanel.measureEffects(cc);
        double gap = 6;
        // Fit the panel width to the canvas, leaving room for the effects strip.
        double panelW = CardDetailPanel.widthToFit(cc, 479.5, canvas.getHeight() - 12,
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
        double w = CardDetailPanel.widthToFit(card, 479.5, canvas.getHeight() - 12,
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
        double w = 260;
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
        double panelW = CardDetailPanel.widthToFit(focusedHandCard, 479.5, canvas.getHeight() - 14,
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

    // ── targeting / spell VFX ─────────────────────────────────────────────────

    private static final Color TARGET_RED = Color.web("#ff3b30");
    private static final Color TARGET_GREEN = Color.web("#3ddc84");
    private static final Color TARGET_GREY = Color.web("#8a8f99");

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
}

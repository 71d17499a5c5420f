package org.example.kardgame.gameplay.view;
import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import javafx.scene.canvas.GraphicsContext;
import javafx.scene.image.Image;
import org.example.kardgame.gameplay.model.board.Board;
import org.example.kardgame.gameplay.model.board.Tile;
import org.example.kardgame.gameplay.model.card.CreatureCard;
import org.example.kardgame.gameplay.model.enums.BoardSide;
import org.example.kardgame.gameplay.model.enums.PlayerId;
import org.example.kardgame.gameplay.model.modifier.Status;
import org.example.kardgame.gameplay.view.indicator.FloatingIndicator;
import org.example.kardgame.gameplay.view.indicator.IndicatorKind;
import org.example.kardgame.gameplay.view.indicator.ProjectileVfx;
import org.example.kardgame.gameplay.view.indicator.SpellCastVfx;
import org.example.kardgame.gameplay.view.sprite.SlashDirection;
import org.example.kardgame.gameplay.view.sprite.SpriteRegistry;
import org.example.kardgame.gameplay.view.sprite.SpriteState;

public class GameBoardView {

    private final Board board;

    private final SpriteRegistry sprites;

    private final Map<CreatureCard, Dying> dyingCreatures = new HashMap<>();

    private double tileSize;
    private boolean mirrored;

    private static final class Dying {
        final int tileCol;
        final int tileRow;
        final double durationMs;
        double elapsedMs;

        Dying(int col, int row, double durationMs) {
            this.tileCol = col;
            this.tileRow = row;
            // The duration is clamped to at least 1 ms, so a zero or negative duration is not
            // already done() at creation.
            this.durationMs = Math.max(1, durationMs);
            this.elapsedMs = 0;
        }

        boolean done() {
            return elapsedMs >= durationMs;
        }
    }

    private final List<FloatingIndicator> indicators = new ArrayList<>();

    private final List<SpellCastVfx> spellVfx = new ArrayList<>();

    private final List<ProjectileVfx> projectiles = new ArrayList<>();

    /**
     * Identity-based, so membership follows the card object rather than its equals().
     */
    private final Set<CreatureCard> heldArrivals =
            Collections.newSetFromMap(new IdentityHashMap<>());

    private final Map<PlayerId, Integer> shownPlayerHealth = new EnumMap<>(PlayerId.class);

    private static final Map<String, Double> ARCED_SHOTS;

    private final Set<CreatureCard> facingReversed =
            Collections.newSetFromMap(new IdentityHashMap<>());

    /**
     * Insertion-ordered, so strings are drawn in the order they were attached.
     */
    private final Map<CreatureCard, Puppet> puppets = new LinkedHashMap<>();
    private static final class Puppet {
        final CreatureCard belial;
        double ageMs;
        Puppet(CreatureCard belial) { this.belial = belial; }
    }
    private List<Image> puppetTagArt = List.of();
    private List<Image> puppetArt = List.of();
    private Image threadArt;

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
        spellVfx.add(new SpellCastVfx(tileCenterX(tile), cy, tileSize * 0.85, frames, 90));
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
            double size = tileSize * 1.3;
            double gr = tileSize * 0.21;
            gc.setFill(javafx.scene.paint.Color.rgb(251, 11, 11, 0.15));
            gc.fillOval(x2 - gr, y2 - gr * 0.7, gr * 2, gr * 1.4);
            org.example.kardgame.gameplay.view.vfx.VectorFrames.drawFrame(gc,
                    tying ? tag : sway, tying ? age / 70.0 : age / 130.0, !tying,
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
        for (int gl = 0; gl < 4; gl++) {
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
        int idx = (int) (System.nanoTime() / 1_000_000 / 130) % frames.size();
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

}

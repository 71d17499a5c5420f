package org.example.kardgame.gameplay.view;
import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import javafx.geometry.VPos;
import javafx.scene.canvas.Canvas;
import javafx.scene.canvas.GraphicsContext;
import javafx.scene.effect.ColorAdjust;
import javafx.scene.image.Image;
import javafx.scene.image.PixelReader;
import javafx.scene.paint.Color;
import javafx.scene.paint.CycleMethod;
import javafx.scene.paint.RadialGradient;
import javafx.scene.paint.Stop;
import javafx.scene.text.Font;
import javafx.scene.text.FontWeight;
import javafx.scene.text.Text;
import javafx.scene.text.TextAlignment;
import org.example.kardgame.gameplay.model.board.Board;
import org.example.kardgame.gameplay.model.board.PlayerAvatar;
import org.example.kardgame.gameplay.model.card.CreatureCard;
import org.example.kardgame.gameplay.model.enums.BoardSide;
import org.example.kardgame.gameplay.model.enums.PlayerId;
import org.example.kardgame.gameplay.model.game.GameState;
import org.example.kardgame.gameplay.model.player.Player;
import org.example.kardgame.gameplay.view.indicator.ImpactBurstVfx;
import org.example.kardgame.gameplay.view.sprite.CreatureAnim;
import org.example.kardgame.gameplay.view.sprite.CreatureSprites;
import org.example.kardgame.gameplay.view.sprite.SpriteRegistry;
import org.example.kardgame.gameplay.view.sprite.SpriteSheet;
import org.example.kardgame.gameplay.view.sprite.SpriteState;
import org.example.kardgame.gameplay.view.vfx.ImpactProfile;
import org.example.kardgame.ui.GameFont;

public class GameBoardView {

    private final Canvas canvas;

    private final GameState gameState;
    private final Board board;

    private final SpriteRegistry sprites;

    private double tileSize;

    private boolean camEnabled = false;
    private boolean mirrored;

    private final Map<CreatureCard, Double> hitStops = new HashMap<>();

    private double shakeTrauma;
    private double zoomPunch;
    private ImpactProfile.ShakeStyle shakeStyle = ImpactProfile.ShakeStyle.KICK;

    private final List<ImpactBurstVfx> impactBursts = new ArrayList<>();

    private boolean reducedMotion = PREFS.getBoolean("reducedMotion", false);

    private final Map<PlayerId, Integer> shownPlayerHealth = new EnumMap<>(PlayerId.class);

    private boolean deferHeroes;

    private final List<Object[]> pendingHeroes = new ArrayList<>();

    private static final String[] NUMBER_TEXT;
    private static double statFontSize;
    private static Font statFontCached;
    private static final int[] RGBA_KEY;
    private static final Color[] RGBA_COLOR;
    private static final Map<Font, Map<String, Double>> STAT_WIDTHS;

    private final Map<PlayerId, Double> heroFadeMs = new EnumMap<>(PlayerId.class);
    private final Map<PlayerId, Double> lifeDropPulse = new HashMap<>();

    private static final List<Stop> LIFE_DROP_STOPS;
    private static final Color LIFE_DROP_EDGE;

    private final Map<PlayerId, HeroFigure> heroFigures = new HashMap<>();

    private final Random heroPick = new Random();

    private final Set<PlayerId> heroWithoutFigure = new HashSet<>();

    /**
     * Sprite-drawn hero, with the opaque bounds (bx, by, bw, bh) and full size (fw, fh)
     * of its first idle frame.
     */
    private static final class HeroFigure {
        final String key;
        final CreatureSprites sprites;
        final CreatureAnim anim = new CreatureAnim();
        final double bx, by, bw, bh;
        final double fw, fh;
        HitReaction hit;

        HeroFigure(String key, CreatureSprites sprites, double[] bounds, double fw, double fh) {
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
            fade = 1.0 - heroFadeMs.computeIfAbsent(pid, k -> 0.0) / 900.0;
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
        double h = Math.max(22, tileSize * 0.3);
        double[] col = heroColumn(avatar);
        double feet = boardStartY() + (avatar.getRowPosition() + avatar.getAvatarHeight()) * tileSize - 4 - 10;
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
        double k = p == null ? 1.0 : 1.0 + 0.30 * Math.sin(Math.PI * (1.0 - p / 280.0));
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
        double feet = ay + ah - 4 - 10;
        double[] col = heroColumn(avatar);
        // The scale is the smallest of three limits: 2.6 tiles of body height, the column width,
        // and the room between ceiling and feet. For tileSize 80 and a 40 px body the first limit
        // is 5.2. The max(1, ...) keeps the scale positive when the ceiling reaches the feet.
        double s = Math.min(2.6 * tileSize / f.bh, Math.min((col[1] - col[0]) / f.bw,
                Math.max(1, feet - heroCeiling(avatar)) / f.bh));
        double cx = (col[0] + col[1]) / 2;
        // Right-side figures are drawn flipped, so their body centre is measured from the frame's
        // right edge.
        double bodyMid = right ? f.fw - (f.bx + f.bw / 2) : f.bx + f.bw / 2;
        double x = cx - bodyMid * s;
        double y = feet - (f.by + f.bh) * s;
        // Callers read this layout: x, y, width, height, scale, column centre, and chest y at 55%
        // of body height above the feet.
        return new double[] { x, y, f.fw * s, f.fh * s, s, cx, feet - f.bh * s * 0.55 };
    }

    public double[] heroChest(PlayerId pid) {
        double[] g = heroFigureGeom(pid);
        if (g != null)
            return new double[] { g[5], g[6] };
        PlayerAvatar avatar = pid == null ? null : board.getPlayerAvatar(pid);
        if (avatar == null)
            return null;
        // Without a figure the chest is the centre of a 130 px panel 10 px from the canvas edge.
        double ax = avatar.getSide() == BoardSide.LEFT ? 10 : canvas.getWidth() - 10 - 130;
        double ay = boardStartY() + avatar.getRowPosition() * tileSize;
        return new double[] { ax + 65, ay + avatar.getAvatarHeight() * tileSize / 2 };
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
            if (e.getValue() >= 900)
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
            return Math.min(450, cast.totalDurationMs() * 0.45);
        }
        double contact = f.sprites.sheet(SpriteState.ATTACK).map(SpriteSheet::contactMs).orElse(-1d);
        return contact < 0 ? 0 : Math.min(450, contact);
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
                : readableMs(Math.min(140, (30 + 80 * weight) * profile.stop));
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
            double trauma = (0.30 + 0.45 * weight) * profile.shake;
            // Trauma only rises here, so a weak hit cannot cut short a stronger shake; the style
            // follows the hit that set the level.
            if (profile.shakeStyle != ImpactProfile.ShakeStyle.NONE && trauma > shakeTrauma) {
                shakeTrauma = Math.min(1.0, trauma);
                shakeStyle = profile.shakeStyle;
            }
            if (camEnabled && profile.punch > 0)
                zoomPunch = Math.max(zoomPunch, (0.015 + 0.035 * weight) * profile.punch);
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
}

package org.example.kardgame.gameplay.view;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.WeakHashMap;
import javafx.geometry.Rectangle2D;
import javafx.scene.SnapshotParameters;
import javafx.scene.canvas.Canvas;
import javafx.scene.canvas.GraphicsContext;
import javafx.scene.effect.Blend;
import javafx.scene.effect.BlendMode;
import javafx.scene.effect.ColorAdjust;
import javafx.scene.effect.Effect;
import javafx.scene.effect.ImageInput;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.image.PixelFormat;
import javafx.scene.image.WritableImage;
import javafx.scene.paint.Color;
import javafx.scene.paint.CycleMethod;
import javafx.scene.paint.RadialGradient;
import javafx.scene.paint.Stop;
import javafx.scene.transform.Transform;
import org.example.kardgame.gameplay.model.board.Board;
import org.example.kardgame.gameplay.model.card.CreatureCard;
import org.example.kardgame.gameplay.model.enums.BoardSide;
import org.example.kardgame.gameplay.model.enums.PlayerId;
import org.example.kardgame.gameplay.model.modifier.Status;
import org.example.kardgame.gameplay.view.sprite.CreatureAnim;
import org.example.kardgame.gameplay.view.sprite.CreatureSprites;
import org.example.kardgame.gameplay.view.sprite.SpriteRegistry;
import org.example.kardgame.gameplay.view.sprite.SpriteSheet;

/**
 * Renders the gameplay board on a {@link Canvas}.
 */
public class GameBoardView {

    private final Canvas canvas;
    private final Board board;

    private final SpriteRegistry sprites;
    private double tileSize;
    private CreatureCard markedAttacker;
    /** Creatures drawn facing the other way from their side's usual direction. */
    private final Set<CreatureCard> facingReversed =
            Collections.newSetFromMap(new IdentityHashMap<>());

    /** Gold used by the buff flash. */
    private static final Color AURIC_GOLD;
    /** When each creature's buff flash started; the entry is dropped once the fade ends. */
    private final Map<CreatureCard, Long> auricGlows = new IdentityHashMap<>();
    /** The frame each frozen or petrified creature stopped on, held until the status ends. */
    private final Map<CreatureCard, Image> frozenFrames = new IdentityHashMap<>();
    /** The side each charmed creature is drawn for; keeps the charm look after the status ends. */
    private final Map<CreatureCard, PlayerId> charmedBy = new IdentityHashMap<>();

    // Fixed status tints.
    private static final Color FROZEN_TINT;
    private static final Color STONE_TINT;
    private static final Color CHARM_TINT;
    private static final Color BURN_TINT;
    private static final Color KUNDALINI_TINT;

    /** Tinted copies of sprite frames, per source frame and tint key. */
    private final Map<Image, Map<String, Image>> tintedFrames = new WeakHashMap<>();

    private static final boolean WEB;
    private static final Color POISON_TINT;
    private static final Color CURSE_TINT;
    private static final Color CURRENT_TINT;

    /** A remembered tint and the key text built for it. */
    private record TintKey(Color light, double saturation, double brightness, double strength, String text) {}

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
        if (ms >= 850d) {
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
    /** Remembered tint keys, matched by field so a hit builds no new string. */
    private final List<TintKey> tintKeys = new ArrayList<>();
    /** The last stone size and scale, and the key suffix built from them. */
    private double stoneW = -1, stoneH = -1, stoneScale = -1;
    private String stoneText = "";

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

}

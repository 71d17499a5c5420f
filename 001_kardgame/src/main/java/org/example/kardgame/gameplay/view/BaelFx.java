package org.example.kardgame.gameplay.view;

import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import javafx.scene.canvas.GraphicsContext;
import javafx.scene.image.Image;
import javafx.scene.paint.Color;
import javafx.scene.shape.StrokeLineCap;
import javafx.scene.text.Font;
import javafx.scene.text.FontWeight;
import javafx.scene.text.TextAlignment;

import org.example.kardgame.gameplay.model.card.CreatureCard;
import org.example.kardgame.gameplay.view.vfx.VectorFrames;
import org.example.kardgame.ui.GameFont;

/**
 * Bael's effects on the battle canvas: the web shot, web landing, snap, spirit shot, dash ring and soul
 * tag, all drawn per frame. {@link #tick} advances the animations and chains each finished stage into
 * the one that follows it.
 */
final class BaelFx {

    /** Whether the board is drawn mirrored; text is counter-flipped so it stays readable. */
    boolean mirrored;

    /**
     * WEB_SHOT is followed by WEB_LAND, and SPIRIT by DASH_RING. The other kinds end on their own.
     */
    private enum Kind { WEB_SHOT, WEB_LAND, SNAP, SPIRIT, DASH_RING, SOUL }

    /**
     * One running effect. Single-point kinds pass the same point as both start and end. The target
     * is only set on the web and spirit chains; livesLeft is only read by SOUL.
     */
    private static final class Shot {
        final Kind kind; final double x1, y1, x2, y2; final CreatureCard target; final int livesLeft;
        double age;
        Shot(Kind kind, double x1, double y1, double x2, double y2, CreatureCard target, int livesLeft) {
            this.kind = kind; this.x1 = x1; this.y1 = y1; this.x2 = x2; this.y2 = y2;
            this.target = target; this.livesLeft = livesLeft;
        }
        /**
         * Any kind without its own case, currently only SOUL, falls to SOUL_MS.
         */
        double dur() {
            return switch (kind) {
                case WEB_SHOT -> WEB_SHOT_MS; case WEB_LAND -> WEB_LAND_MS; case SNAP -> SNAP_MS;
                case SPIRIT -> SPIRIT_MS; case DASH_RING -> DASH_RING_MS; default -> SOUL_MS;
            };
        }
        /**
         * Capped at 1 so an age past the duration never overshoots the end pose. Every duration is
         * positive, so the division never hits zero.
         */
        double p() { return Math.min(1, age / dur()); }
    }

    static final double WEB_SHOT_MS = 460;
    static final double WEB_LAND_MS = 900;
    static final double SPIRIT_MS = 300;
    static final double DASH_RING_MS = 520;  // the expanding rings + three-paw emblem at the target
    private static final double SNAP_MS = 750;
    private static final double SOUL_MS = 1100;

    /**
     * List order is draw order, so later effects paint over earlier ones.
     */
    private final List<Shot> shots = new ArrayList<>();
    // Creatures whose icon is hidden in their slot while an effect carries them. Identity, because two
    // creatures can carry the same name.
    private final Set<CreatureCard> held = Collections.newSetFromMap(new IdentityHashMap<>());

    // Painted frame sets; an empty set falls back to the vector drawing.
    private List<Image> shotArt = List.of();      // the thrown web ball
    private List<Image> landArt = List.of();      // the web landing on a tile
    private List<Image> webArt = List.of();       // the sealed web
    private List<Image> snapArt = List.of();      // the snapping trap
    private List<Image> spiderArt = List.of();    // the spider walking the web
    private List<Image> venomSpiderArt = List.of();  // the venom variant of the spider
    /** Width of the painted web, as a fraction of a tile. */
    private static final double WEB_TILES = 1.05;
    /** Size of the thrown ball, as a fraction of a tile. */
    private static final double BALL_TILES = 0.42;
    private static final double SHOT_FRAME_MS = 60;
    /** Milliseconds per frame of the sealed-web loop. */
    private static final double WEB_FRAME_MS = 120;

    /** Wire in the frames (null or empty → the vector paths are used instead). */
    void setWebArt(List<Image> shot, List<Image> land, List<Image> web, List<Image> snap,
                   List<Image> spider, List<Image> venomSpider) {
        // Null becomes an empty list so every later isEmpty() check is safe. The lists are stored
        // as given.
        shotArt = shot == null ? List.of() : shot;
        landArt = land == null ? List.of() : land;
        webArt = web == null ? List.of() : web;
        snapArt = snap == null ? List.of() : snap;
        spiderArt = spider == null ? List.of() : spider;
        venomSpiderArt = venomSpider == null ? List.of() : venomSpider;
    }

    /** Draw one frame of a looping/static sequence centred at (cx,cy), keeping aspect; alpha = opacity. */
    private static void frameAt(GraphicsContext gc, List<Image> frames, double phase, boolean loop,
                                double cx, double cy, double size, double alpha) {
        // Nothing is drawn, and the alpha is not touched, for an empty sequence or a non-positive
        // alpha.
        if (frames.isEmpty() || alpha <= 0) return;
        double h = size * VectorFrames.aspect(frames);
        // The given alpha multiplies the current global alpha instead of replacing it, so fades
        // compose. It is capped at 1 and the previous value is put back afterwards.
        double prev = gc.getGlobalAlpha();
        gc.setGlobalAlpha(prev * Math.min(1.0, alpha));
        VectorFrames.drawFrame(gc, frames, phase, loop, cx - size / 2, cy - h / 2, size, h);
        gc.setGlobalAlpha(prev);
    }

    /** The sealed web on a tile: the painted frames when available, otherwise the vector {@link #web}.
     *  From two turns on, a spider walks around the web's rim. */
    void webLook(GraphicsContext gc, double cx, double cy, double ts, int turns, double ageMs, boolean venom) {
        if (webArt.isEmpty()) {
            web(gc, cx, cy, ts, turns, ageMs, 1.0, 1.0, 0);
            return;
        }
        // Three or more turns is fully opaque, two is 0.85, and one or fewer pulses between 0.25
        // and 0.85 about every 534 ms (2π·85).
        double a = turns >= 3 ? 1.0 : turns == 2 ? 0.85 : 0.55 + 0.3 * Math.sin(ageMs / 85.0);
        double wy = cy - ts * 0.04;   // sit on the tile, a hair above its centre
        frameAt(gc, webArt, ageMs / WEB_FRAME_MS, true, cx, wy, ts * WEB_TILES, a);
        // The venom spider is used only when its frames exist; otherwise the plain spider stands
        // in.
        List<Image> spider = venom && !venomSpiderArt.isEmpty() ? venomSpiderArt : spiderArt;
        if (turns >= 2 && !spider.isEmpty()) {
            double lap = ageMs / SPIDER_LAP_MS * 2 * Math.PI;         // one loop of the rim every ~9s, uneven pace
            // Adds a wobble three times per lap, so the spider speeds up and slows down instead of
            // circling evenly.
            double th = lap + 0.35 * Math.sin(lap * 3);
            double rr = ts * WEB_TILES / 2 * SPIDER_RING;
            double sx = cx + Math.cos(th) * rr;
            double sy = wy + Math.sin(th) * rr;
            // This is the rate of change of th: 1 + 1.05·cos(3·lap) dips to -0.05, so three times
            // a lap the spider stalls and even slips back a little, and the pose freezes on frame
            // 0.
            double v = 1 + 1.05 * Math.cos(lap * 3);           // pace; near zero the spider pauses
            double pose = v < 0.3 ? 0 : ageMs / SPIDER_STEP_MS; // walking frames only while it moves
            gc.save();
            gc.translate(sx, sy);
            gc.rotate(Math.toDegrees(th) + 180);
            double hr = ts * SPIDER_TILES * 0.42;              // a soft glow under the spider
            gc.setFill(venom ? Color.rgb(165, 255, 90, 0.35 * a) : Color.rgb(241, 138, 235, 0.35 * a));
            gc.fillOval(-hr, -hr, hr * 2, hr * 2);
            frameAt(gc, spider, pose, true, 0, 0, ts * SPIDER_TILES, a);
            gc.restore();
        }
    }

    /** Milliseconds per frame of the walking spider. */
    private static final double SPIDER_STEP_MS = 90;
    /** Spider size as a fraction of a tile. */
    private static final double SPIDER_TILES = 0.24;
    /** Orbit radius as a fraction of the web's half-width. */
    private static final double SPIDER_RING = 0.62;
    private static final double SPIDER_LAP_MS = 9000;

    /** A web ball flies from (x1,y1) to (x2,y2) and lands there as a web. */
    void webShot(double x1, double y1, double x2, double y2, CreatureCard target) {
        // This does not hold the target itself. A hold taken through hold() is released when the
        // landing that follows this shot ends.
        shots.add(new Shot(Kind.WEB_SHOT, x1, y1, x2, y2, target, 0));
    }

    /** A ghost arcs from (x1,y1) to (x2,y2), then a dash ring plays at the target. */
    void spiritShot(double x1, double y1, double x2, double y2, CreatureCard target) {
        shots.add(new Shot(Kind.SPIRIT, x1, y1, x2, y2, target, 0));
    }

    /** A trap snaps shut at (x,y). */
    void snap(double x, double y) {
        shots.add(new Shot(Kind.SNAP, x, y, x, y, null, 0));
    }

    /** A closing ring and flash with a "lives left" tag. */
    void soul(double x, double y, int livesLeft) {
        shots.add(new Shot(Kind.SOUL, x, y, x, y, null, livesLeft));
    }

    /** Hide the target's icon in its slot while an effect carries it; released when the chain ends. */
    void hold(CreatureCard c) { if (c != null) held.add(c); }

    /** Should this creature's slot leave its icon empty right now? */
    boolean isHeld(CreatureCard c) { return held.contains(c); }

    /** Drop every remaining hold. */
    void clearHolds() { held.clear(); }

    /**
     * Stays true across a chain, because the next stage is added in the same tick that removes the
     * finished one.
     */
    boolean active() { return !shots.isEmpty(); }

    /**
     * Advance every animation by {@code dtMs}; a finished web shot spawns its landing and a finished
     * spirit shot its dash ring, so the chain never depends on the drawing order.
     */
    void tick(double dtMs) {
        // Spawned stages are collected apart and added after the loop, because adding to shots
        // while iterating would throw ConcurrentModificationException. They start at age 0 and are
        // not advanced until the next tick.
        List<Shot> spawn = new ArrayList<>();
        Iterator<Shot> it = shots.iterator();
        while (it.hasNext()) {
            Shot s = it.next();
            // Any overshoot past dur() is dropped rather than carried into the spawned stage.
            s.age += dtMs;
            if (s.age < s.dur()) continue;
            it.remove();
            // The target is handed along each chain. Only a stage that ends a chain releases it,
            // and SNAP and SOUL carry no target, so in practice only WEB_LAND and DASH_RING do.
            if (s.kind == Kind.WEB_SHOT) {
                spawn.add(new Shot(Kind.WEB_LAND, s.x2, s.y2, s.x2, s.y2, s.target, 0));
            } else if (s.kind == Kind.SPIRIT) {
                spawn.add(new Shot(Kind.DASH_RING, s.x2, s.y2, s.x2, s.y2, s.target, 0));
            } else if (s.target != null) {
                // Removing a creature that was never held does nothing.
                held.remove(s.target);   // the chain is over: hand the creature back to its slot
            }
        }
        shots.addAll(spawn);
    }

    /** Draw every active effect (call after the board, so they sit on top). */
    void draw(GraphicsContext gc, double ts) {
        for (Shot s : shots) {
            double p = s.p();
            switch (s.kind) {
                case WEB_SHOT -> {
                    // Ease-in (t²): the shot starts slow and speeds up toward the target.
                    double e = p * p;
                    double bx = s.x1 + (s.x2 - s.x1) * e;
                    double by = s.y1 + (s.y2 - s.y1) * e;
                    gc.setLineCap(StrokeLineCap.ROUND);
                    if (!shotArt.isEmpty()) {
                        // A glowing thread behind the painted ball.
                        gc.setStroke(Color.rgb(241, 138, 235, 0.45));
                        gc.setLineWidth(Math.max(3.0, ts * 0.035));
                        gc.strokeLine(s.x1, s.y1, bx, by);
                        gc.setStroke(Color.rgb(249, 198, 241, 0.9));
                        gc.setLineWidth(Math.max(1.4, ts * 0.014));
                        gc.strokeLine(s.x1, s.y1, bx, by);
                        gc.save();
                        // translate(2·bx) followed by scale(-1, 1) maps x to 2·bx − x. This
                        // mirrors the ball about its own centre, so it stays where it is.
                        if (s.x2 < s.x1) {                   // mirror the ball when it flies left
                            gc.translate(bx * 2, 0);
                            gc.scale(-1, 1);
                        }
                        frameAt(gc, shotArt, s.age / SHOT_FRAME_MS, true, bx, by, ts * BALL_TILES, 1.0);
                        gc.restore();
                        // Skips the vector fallback below and moves on to the next shot.
                        continue;
                    }
                    gc.setStroke(Color.rgb(238, 228, 255, 0.65));
                    gc.setLineWidth(Math.max(1.2, ts * 0.014));
                    gc.strokeLine(s.x1, s.y1, bx, by);
                    // The fallback ball is a small web at 0.42 scale, spinning 0.9° per ms.
                    web(gc, bx, by, ts, 1, s.age, 0.42, 1.0, s.age * 0.9);
                }
                case WEB_LAND -> {
                    if (!landArt.isEmpty()) {
                        // Played once through, ending on the covered tile.
                        frameAt(gc, landArt, p * landArt.size(), false, s.x2, s.y2 - ts * 0.04, ts * WEB_TILES, 1.0);
                    } else {
                        // The web springs open with an overshoot (ease-out-back) and a fading ring.
                        double q = p - 1, back = 1 + 2.70158 * q * q * q + 1.70158 * q * q;
                        web(gc, s.x2, s.y2, ts, 3, s.age, back, Math.min(1.0, p * 3.0), (1 - p) * 40);
                        gc.setStroke(Color.rgb(200, 170, 255, 0.8 * (1 - p)));
                        gc.setLineWidth(Math.max(1.5, ts * 0.02));
                        double r = ts * (0.2 + 0.4 * p);
                        gc.strokeOval(s.x2 - r, s.y2 - r, r * 2, r * 2);
                    }
                }
                case SNAP -> {
                    if (!snapArt.isEmpty()) {
                        // Open → shut, once; the last frame holds until the shot ends.
                        frameAt(gc, snapArt, p * snapArt.size(), false, s.x1, s.y1 - ts * 0.04, ts * WEB_TILES, 1.0);
                        continue;
                    }
                    gc.setLineCap(StrokeLineCap.ROUND);
                    gc.setStroke(Color.rgb(238, 228, 255, 0.9 * (1 - p)));
                    gc.setLineWidth(Math.max(1.2, ts * 0.016));
                    // The strands move out from 0.14·ts to 0.55·ts while their length shrinks from
                    // 0.12·ts to 0. They turn 25° over the snap.
                    double r0 = ts * 0.46 * (0.3 + 0.9 * p), r1 = r0 + ts * 0.12 * (1 - p);
                    for (int k = 0; k < 6; k++) {                // six strands bursting outward
                        double a = Math.toRadians(k * 60 + 15 + p * 25);
                        gc.strokeLine(s.x1 + Math.cos(a) * r0, s.y1 + Math.sin(a) * r0,
                                s.x1 + Math.cos(a) * r1, s.y1 + Math.sin(a) * r1);
                    }
                }
                case SPIRIT -> {
                    // The ghost arcs to the target along a smoothstep path, trailed by five afterimages.
                    for (int k = 5; k >= 0; k--) {
                        double q = Math.max(0, p - k * 0.06);
                        double e = q * q * (3 - 2 * q);
                        double ox = s.x1 + (s.x2 - s.x1) * e;
                        // The arc peaks 0.25·ts above the straight path at q = 0.5 and meets it at
                        // both ends.
                        double oy = s.y1 + (s.y2 - s.y1) * e - Math.sin(Math.PI * q) * ts * 0.25;
                        double rr = ts * (0.05 + 0.05 * (1 - k / 6.0));
                        gc.setFill(Color.rgb(170, 90, 255, 0.45 * (1 - k / 6.0)));
                        gc.fillOval(ox - rr, oy - rr, rr * 2, rr * 2);
                        if (k == 0) {
                            gc.setFill(Color.rgb(245, 225, 255, 0.95));  // the ghost's body
                            gc.fillOval(ox - rr * 0.6, oy - rr * 0.6, rr * 1.2, rr * 1.2);
                            gc.setFill(Color.rgb(255, 205, 60, 0.95));   // two golden eyes
                            double ew = ts * 0.018, eh = ts * 0.04;
                            gc.fillOval(ox - ts * 0.032 - ew / 2, oy - eh / 2, ew, eh);
                            gc.fillOval(ox + ts * 0.032 - ew / 2, oy - eh / 2, ew, eh);
                        }
                    }
                }
                case DASH_RING -> {
                    // Two expanding rings at the target's feet, then three paw prints rising from them.
                    double fy = s.y2 + ts * 0.30;
                    gc.setLineCap(StrokeLineCap.ROUND);
                    for (int ring = 0; ring < 2; ring++) {
                        // The second ring starts at p = 0.18. Dividing by 0.82 makes ring 0 finish
                        // at p = 0.82 and ring 1 at p = 1.
                        double q = Math.max(0, Math.min(1, (p - ring * 0.18) / 0.82));
                        if (q <= 0) continue;
                        // A height one third of the width flattens the ring onto the floor.
                        double rx = ts * (0.15 + 0.50 * q), ry = rx * 0.33;
                        gc.setStroke(Color.rgb(190, 120, 255, 0.9 * (1 - q)));
                        gc.setLineWidth(Math.max(1.6, ts * 0.028 * (1 - q) + 1));
                        gc.strokeOval(s.x2 - rx, fy - ry, rx * 2, ry * 2);
                    }
                    for (int i = 0; i < 3; i++) {
                        double px = s.x2 + (i - 1) * ts * 0.20;
                        double py = fy - p * ts * (0.30 + 0.06 * i) - ts * 0.05;
                        paw(gc, px, py, ts * 0.045, 0, Color.rgb(215, 170, 255, 0.9 * (1 - p)));
                    }
                }
                case SOUL -> {
                    // A ring closes in, flashes, and a "lives left" tag rises and fades.
                    double r = ts * (0.95 - 0.85 * Math.min(1, p / 0.6));
                    // Opacity rises to 1 at p = 0.6, then falls to 0 by p = 0.85.
                    double a = p < 0.6 ? p / 0.6 : Math.max(0, 1 - (p - 0.6) / 0.25);
                    gc.setStroke(Color.rgb(235, 215, 255, 0.9 * a));
                    gc.setLineWidth(Math.max(2.0, ts * 0.035));
                    gc.strokeOval(s.x1 - r, s.y1 - r, r * 2, r * 2);
                    if (p > 0.55 && p < 0.85) {
                        // A triangular flash, peaking at p = 0.7 and zero at 0.55 and 0.85.
                        double f = 1 - Math.abs(p - 0.7) / 0.15;
                        double fr = ts * 0.45 * f;
                        gc.setFill(Color.rgb(255, 245, 255, 0.55 * Math.max(0, f)));
                        gc.fillOval(s.x1 - fr, s.y1 - fr, fr * 2, fr * 2);
                    }
                    // The tag fades in over p 0.55–0.65, holds, then fades out over 0.85–1.0.
                    // Multiplication binds before the ternary, so the fade-out only applies past
                    // 0.55.
                    double ta = p < 0.55 ? 0 : Math.min(1, (p - 0.55) / 0.10)
                            * (p > 0.85 ? Math.max(0, 1 - (p - 0.85) / 0.15) : 1);
                    if (ta > 0) {
                        // Zero or negative lives reads "last life gone". Exactly one uses the
                        // singular.
                        String txt = s.livesLeft <= 0 ? "last life gone"
                                : s.livesLeft + (s.livesLeft == 1 ? " life left" : " lives left");
                        double tx = s.x1, ty = s.y1 - ts * 0.40 - (p - 0.55) * ts * 0.5;
                        gc.setFont(Font.font(GameFont.FAMILY, FontWeight.BOLD, Math.max(11, ts * 0.20)));
                        gc.setTextAlign(TextAlignment.CENTER);
                        // The board mirror flips every glyph backwards — flip it back here, on the
                        // text, so it reads correctly from either seat.
                        GameBoardView.readable(gc, mirrored, tx);
                        gc.setFill(Color.rgb(0, 0, 0, 0.75 * ta));
                        // A dark copy one pixel down and right acts as a shadow.
                        gc.fillText(txt, tx + 1, ty + 1);
                        gc.setFill(Color.rgb(235, 215, 255, ta));
                        gc.fillText(txt, tx, ty);
                        gc.restore();
                        // Alignment goes back to LEFT after this text.
                        gc.setTextAlign(TextAlignment.LEFT);
                    }
                }
            }
        }
    }

    /**
     * Ring radii as fractions of R. Index rings − 1 is the outermost ring.
     */
    private static final double[] RING_AT = {0.38, 0.70, 1.0};

    /**
     * A vector spider web centred on (cx,cy): six spokes and {@code turns} sagging rings (1–3), a glint
     * circling the outer ring, and from two turns on a small spider near the centre. At one turn the web
     * pulses faintly. {@code scale}, {@code alpha} and {@code rotDeg} let the landing animate it.
     */
    static void web(GraphicsContext gc, double cx, double cy, double ts, int turns, double ageMs,
            double scale, double alpha, double rotDeg) {
        // Turns are clamped to 1–3, so zero or negative still draws one ring.
        int rings = Math.max(1, Math.min(3, turns));
        // At a single turn the web pulses between faint and full.
        double a = alpha * (turns <= 1 ? 0.55 + 0.3 * Math.sin(ageMs / 85.0) : 1.0);
        double R = ts * 0.46 * scale;
        // Spokes reach 8% past the outermost ring.
        double spokeLen = R * RING_AT[rings - 1] * 1.08;
        gc.save();
        gc.translate(cx, cy - ts * 0.04);           // a hair above the tile's centre
        gc.rotate(rotDeg);
        gc.setLineCap(StrokeLineCap.ROUND);
        // A wide violet halo pass, then the thin cream wire on top.
        for (int pass = 0; pass < 2; pass++) {
            gc.setStroke(pass == 0 ? Color.rgb(140, 100, 220, 0.35 * a) : Color.rgb(238, 228, 255, 0.92 * a));
            gc.setLineWidth(pass == 0 ? Math.max(3.0, ts * 0.045) : Math.max(1.2, ts * 0.016));
            for (int k = 0; k < 6; k++) {               // the radial spokes
                double ang = Math.toRadians(k * 60 + 15);
                gc.strokeLine(0, 0, Math.cos(ang) * spokeLen, Math.sin(ang) * spokeLen);
            }
            for (int r = 0; r < rings; r++) {           // each ring sags between its spokes
                double rr = R * RING_AT[r];
                for (int k = 0; k < 6; k++) {
                    double a0 = Math.toRadians(k * 60 + 15), a1 = Math.toRadians((k + 1) * 60 + 15);
                    // The control point sits at 0.62 of the ring radius, so each segment's
                    // midpoint sags inward, toward the centre.
                    double am = (a0 + a1) / 2, bulge = rr * 0.62;
                    gc.beginPath();
                    gc.moveTo(Math.cos(a0) * rr, Math.sin(a0) * rr);
                    gc.quadraticCurveTo(Math.cos(am) * bulge, Math.sin(am) * bulge, Math.cos(a1) * rr, Math.sin(a1) * rr);
                    gc.stroke();
                }
            }
        }
        // The glint moves one radian per 600 ms, about 3.8 s per circle.
        double ga = ageMs / 600.0;                      // a tiny silver glint catching the light
        gc.setFill(Color.rgb(255, 250, 255, 0.9 * a));
        double gr = R * RING_AT[rings - 1] * 0.86, gs = Math.max(1.6, ts * 0.02);
        gc.fillOval(Math.cos(ga) * gr - gs, Math.sin(ga) * gr - gs, gs * 2, gs * 2);
        // The spider only appears at full scale, so it stays off the small thrown ball.
        if (turns >= 2 && scale > 0.99) {               // a small spider drifting along one spoke
            // The spider drifts between 0.25·R and 0.85·R along the 15° spoke.
            double t = 0.55 + 0.3 * Math.sin(ageMs / 900.0);
            double ang = Math.toRadians(15);
            double sx = Math.cos(ang) * R * t, sy = Math.sin(ang) * R * t;
            double bs = Math.max(2.0, ts * 0.028);
            gc.setStroke(Color.rgb(30, 10, 45, 0.95 * a));
            gc.setLineWidth(Math.max(1.0, ts * 0.011));
            for (int side = -1; side <= 1; side += 2) {
                for (int i = 0; i < 4; i++) {
                    double la = Math.toRadians(-60 + i * 40) * side + Math.PI * (side < 0 ? 1 : 0);
                    double wig = Math.sin(ageMs / 70.0 + i) * 0.35;
                    gc.strokeLine(sx, sy, sx + Math.cos(la + wig) * bs * 3.2, sy + Math.sin(la + wig) * bs * 2.2);
                }
            }
            gc.setFill(Color.rgb(24, 8, 36, 0.98 * a));
            gc.fillOval(sx - bs, sy - bs * 0.8, bs * 2, bs * 1.6);
            gc.setFill(Color.rgb(255, 80, 120, 0.9 * a));
            gc.fillOval(sx - bs * 0.45, sy - bs * 0.2, bs * 0.4, bs * 0.4);
            gc.fillOval(sx + bs * 0.1, sy - bs * 0.2, bs * 0.4, bs * 0.4);
        }
        gc.restore();
    }

    /**
     * A flat violet ring at a creature's feet with a dashed rim that spins, four paw prints walking
     * around it and three motes drifting up. It pulses at one turn and is steadier at two or more.
     */
    static void pawRing(GraphicsContext gc, double cx, double cy, double ts, int turns, double ageMs) {
        // The 0.12 floor applies, since the pulse alone would dip to 0.05.
        double a = turns >= 3 ? 1.0 : turns == 2 ? 0.8 : Math.max(0.12, 0.45 + 0.4 * Math.sin(ageMs / 90.0));
        double fy = cy + ts * 0.30, rx = ts * 0.40, ry = ts * 0.13;
        gc.save();
        gc.setFill(Color.rgb(150, 70, 255, 0.14 * a));
        gc.fillOval(cx - rx, fy - ry, rx * 2, ry * 2);               // the tinted floor
        gc.setStroke(Color.rgb(190, 120, 255, 0.75 * a));
        gc.setLineWidth(Math.max(1.4, ts * 0.018));
        // The dashes are set inside save/restore, so they do not leak into later strokes.
        gc.setLineDashes(ts * 0.07, ts * 0.05);
        gc.setLineDashOffset(-ageMs / 40.0);                         // the dashes run round the rim
        gc.strokeOval(cx - rx, fy - ry, rx * 2, ry * 2);
        gc.restore();
        // Four paw prints walking the rim, larger and brighter at the front.
        for (int k = 0; k < 4; k++) {
            // One lap every 1.5 s, with the four paws a quarter lap apart.
            double th = ageMs / 1500.0 * 2 * Math.PI + k * Math.PI / 2;
            // d reaches 1 at the lower edge of the ellipse, the front, where prints are largest.
            double d = (Math.sin(th) + 1) / 2;
            // The angle of the ellipse's tangent, so each print faces along the rim.
            paw(gc, cx + rx * Math.cos(th), fy + ry * Math.sin(th), ts * (0.035 + 0.025 * d),
                    Math.atan2(ry * Math.cos(th), -rx * Math.sin(th)),
                    Color.rgb(215, 170, 255, a * (0.35 + 0.6 * d)));
        }
        // Three motes drift up in staggered phases.
        for (int i = 0; i < 3; i++) {
            // Taking the value mod 1 restarts each mote at the bottom. The three are a third of a
            // cycle apart.
            double ph = (ageMs / 1100.0 + i / 3.0) % 1.0, mr = Math.max(1.2, ts * 0.016);
            gc.setFill(Color.rgb(225, 190, 255, 0.8 * (1 - ph) * a));
            gc.fillOval(cx + (i - 1) * ts * 0.18 - mr, fy - ph * ts * 0.5 - mr, mr * 2, mr * 2);
        }
    }

    /** Six paw prints stepping along the path from (x0,y0) to (x1,y1), up to {@code progress} (0–1),
     *  alternating sides and fading toward the back. */
    static void pawTrail(GraphicsContext gc, double x0, double y0, double x1, double y1, double progress, double ts) {
        double dx = x1 - x0, dy = y1 - y0;
        // L is at least 1, so a zero-length path cannot divide by zero. (px, py) is the unit
        // vector across the path.
        double L = Math.max(1, Math.hypot(dx, dy)), px = -dy / L, py = dx / L;   // unit across-the-path
        double ang = Math.atan2(dy, dx);
        for (int k = 0; k < 6; k++) {
            // Prints are 0.085 apart, so at progress 1 the last one sits at 0.575.
            double q = progress - k * 0.085;                 // each print trails the one before it
            if (q <= 0) continue;
            double side = (k % 2 == 0 ? 1 : -1) * ts * 0.06; // alternating left/right foot
            paw(gc, x0 + dx * q + px * side, y0 + dy * q + py * side + ts * 0.28, ts * 0.04, ang,
                    Color.rgb(205, 150, 255, 0.8 * (1 - k / 6.0)));
        }
    }

    /** One paw print: an oval pad and four toe dots at the given angle and scale. */
    private static void paw(GraphicsContext gc, double x, double y, double s, double angRad, Color c) {
        gc.save();
        gc.translate(x, y);
        // Toes are drawn toward −y. Adding 90° points them along angRad.
        gc.rotate(Math.toDegrees(angRad) + 90);                  // toes point along the direction
        gc.setFill(c);
        gc.fillOval(-0.55 * s, -0.35 * s, 1.1 * s, 0.9 * s);    // the pad
        for (double[] t : new double[][] {{-0.75, -0.75}, {-0.28, -1.05}, {0.28, -1.05}, {0.75, -0.75}}) {
            gc.fillOval(t[0] * s - 0.2 * s, t[1] * s - 0.22 * s, 0.4 * s, 0.44 * s);   // the four toes
        }
        gc.restore();
    }
}

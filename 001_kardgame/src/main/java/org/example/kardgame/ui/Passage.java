package org.example.kardgame.ui;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javafx.animation.AnimationTimer;
import javafx.animation.Interpolator;
import javafx.animation.KeyFrame;
import javafx.animation.KeyValue;
import javafx.animation.PauseTransition;
import javafx.animation.Timeline;
import javafx.beans.property.DoubleProperty;
import javafx.beans.property.SimpleDoubleProperty;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.canvas.Canvas;
import javafx.scene.canvas.GraphicsContext;
import javafx.scene.layout.Pane;
import javafx.scene.layout.StackPane;
import javafx.scene.paint.Color;
import javafx.scene.paint.CycleMethod;
import javafx.scene.paint.RadialGradient;
import javafx.scene.paint.Stop;
import javafx.scene.text.FontWeight;
import javafx.scene.text.TextAlignment;
import javafx.stage.Stage;
import javafx.util.Duration;

import org.example.kardgame.chat.view.ChatOverlay;

/**
 * Screen-to-screen passages.
 *
 * <p>A veil fades in over the current screen, showing the destination's wallpaper, a loading bar
 * drawn from the skin's loading-bar sprites, and a caption. The destination is built behind it,
 * and the veil lifts once the bar is full and no {@link #hold() hold} is open, or once a leash
 * runs out.
 *
 * <p>Work that takes longer can open a hold, report its progress and caption through
 * {@link #note(String, double)}, and release the hold when done; the bar follows the reported
 * progress while the hold is open.
 */
public final class Passage {

    /** Where a passage is heading — drives the title, the caption, the backdrop and the accent. */
    public enum Dest {
        REALM("The Realm", "Returning to the realm", "#d9a845", UiSkin.Wallpaper.THRONE_GATE),
        GRIMOIRE("Grimoire", "The pages stir", "#5b8fd9", UiSkin.Wallpaper.FORBIDDEN_ARCHIVE),
        GUIDE("Guide", "Every card, page by page", "#5b8fd9", UiSkin.Wallpaper.FORBIDDEN_ARCHIVE),
        SHOP("The Alchemist", "The alchemist unbars the door", "#c56fd9", UiSkin.Wallpaper.ALCHEMIST_LAB),
        GUILD_WAR("Guild War", "War horns sound across the keep", "#c8423a", UiSkin.Wallpaper.WAR_COUNCIL),
        GUILD_SHOP("Guild Shop", "The quartermaster counts the tokens", "#d9a845", UiSkin.Wallpaper.WAR_COUNCIL),
        ARENA("Arena", "The crowd gathers", "#e0782f", UiSkin.Wallpaper.ARENA_GATE),
        BATTLE("Battle Room", "Allies take their seats", "#5b8fd9", UiSkin.Wallpaper.ARENA_GATE),
        CHALLENGE("Challenge Hall", "The bosses awaken", "#c8423a", UiSkin.Wallpaper.ARENA_GATE),
        TRIALS("Team Trials", "Helpers take their seats", "#7fd6c6", UiSkin.Wallpaper.ARENA_GATE),
        TOWER("Ascension Tower", "The stair climbs into the dark", "#d9a845", UiSkin.Wallpaper.ASCENSION_SANCTUM),
        CAMPAIGN("Campaign", "The rift parts", "#9a6bd9", UiSkin.Wallpaper.WAR_COUNCIL),
        AUCTION("Auction House", "The auctioneer raps the gavel", "#e0445a", UiSkin.Wallpaper.AUCTION_HALL),
        BAG("Hero", "Buckling on the gear", "#b9a58a", UiSkin.Wallpaper.FORBIDDEN_ARCHIVE),
        DUEL("Duel", "The challengers step forward", "#c8423a", UiSkin.Wallpaper.ARENA_GATE),
        MULTIPLAYER("Multiplayer", "Rivals gather at the gate", "#e0782f", UiSkin.Wallpaper.ARENA_GATE),
        PLAYTEST("Playtest", "The cards are dealt", "#d9a845", UiSkin.Wallpaper.THRONE_GATE);

        final String title;
        /** The caption printed under the bar. */
        final String line;
        final Color accent;
        final UiSkin.Wallpaper wallpaper;

        Dest(String title, String line, String accent, UiSkin.Wallpaper wallpaper) {
            this.title = title;
            this.line = line;
            // Color.web throws on a malformed string, which would fail this enum's initialisation.
            this.accent = Color.web(accent);
            this.wallpaper = wallpaper;
        }
    }

    /** Tips shown small at the bottom of the veil. */
    private static final String[] TIPS = {
            "F3 shows the frame rate", "G opens the graveyard in a duel",
            "Escape lets go of a selected card", "Skill cards share the creatures' hand",
    };

    /** Veil palette. */
    private static final Color GOLD = Color.web("#d9a845");

    private static final Color GOLD_BRIGHT = Color.web("#f3cd82");

    private static final Color INK_DIM = Color.web("#b9a58a");

    // ---- One veil at a time. ----
    /** Time the cover takes to fade in. */
    private static final double INSCRIBE_MS = 260;
    private static final double MIN_UP_MS = 450;
    private static final double SETTLE_MS = 120;
    private static final double RELEASE_MS = 420;
    /**
     * True from go() until the lift's fade has finished.
     */
    private static boolean busy;

    /** While this is non-zero the bar follows the reported {@link #holdDone fraction}. */
    private static int holds;

    /** The caption the open bar shows for its work. */
    private static String holdNote;

    /** The progress the open bar reports, {@code 0..1}. */
    private static double holdDone;

    /** Longest a hold may keep the veil open — past this the leash lifts it anyway. */
    private static final double HOLD_MAX_MS = 90_000;

    /** The veil up right now, if a passage is in hand — so a build can re-hang it. */
    private static Veil current;

    /** Its stage, so the veil can be re-hung on whatever scene the stage shows. */
    private static Stage currentStage;

    /**
     * True while a passage is up on the web client, unless staging is switched off with the
     * {@code kardgame.nostage} property.
     */
    public static boolean staging() {
        // False whenever no passage is up. Both flags are read as system properties.
        return busy && current != null
                && Boolean.getBoolean("kardgame.web")
                // escape hatch for the few cases where even the staged veil is unwanted
                && !Boolean.getBoolean("kardgame.nostage");
    }

    /**
     * Run a screen's build in steps, one per pulse, under the open veil.
     *
     * <p>Holds the veil open for the whole run, nudges the bar after each step, and releases the
     * hold after the last step. A step that throws is logged and ends the run.
     */
    public static void stages(List<Runnable> steps) {
        // Taken before the first step. When no passage is up this is a no-op, and the steps still
        // all run, one per pulse.
        Runnable release = hold();
        // One-element arrays let the lambda advance the index and schedule itself again.
        int[] next = {0};
        Runnable[] run = new Runnable[1];
        run[0] = () -> {
            // Starts true so that a throwing step also ends the run.
            boolean last = true;
            try {
                // The index moves before the step runs, so a step that throws has already been
                // counted. An empty list throws IndexOutOfBoundsException here, which is caught
                // below and ends the run with the hold released.
                steps.get(next[0]++).run();
                // The last stage is not followed by another timed call — it lets go itself.
                last = next[0] >= steps.size();
            } catch (RuntimeException ex) {
                ActionLog.error("opening a screen", ex);
            }
            // A step may have swapped the scene root; put the veil back on top.
            rehang();
            if (last) {
                release.run();
                return;
            }
            // Step progress fills only the first 30% of the held range and clears the caption.
            // With 4 steps, after the second step holdDone is 0.15 and the bar target is 0.5 +
            // 0.45 × 0.15 ≈ 0.57.
            note(null, 0.3 * next[0] / steps.size());
            // A 1 ms pause hands control back to the pulse, so the veil repaints between steps
            // instead of every step running in one frame.
            PauseTransition gap = new PauseTransition(Duration.millis(1));
            gap.setOnFinished(e -> run[0].run());
            gap.play();
        };
        run[0].run();
    }

    /** Hang the live veil on whatever root the current scene shows now. */
    private static void rehang() {
        Veil veil = current;
        if (veil == null) {
            return;
        }
        Scene scene = currentStage == null ? null : currentStage.getScene();
        // A root that is not a Pane is left alone, and the veil stays where it was.
        if (scene != null && scene.getRoot() instanceof Pane root) {
            // Only move it when it is not already on this root.
            if (veil.getParent() != root) {
                if (veil.getParent() instanceof Pane old) {
                    old.getChildren().remove(veil);
                }
                // A Pane paints its children in list order, so adding the veil last puts it above
                // whatever the build placed.
                root.getChildren().add(veil);
            }
        }
    }

    /** Wallpapers, cached per skin and file. */
    private static final Map<String, javafx.scene.image.Image> ART = new HashMap<>();

    /** Loading-bar sprites from {@code /ui/loading/}, cached per skin folder and file. */
    private static final Map<String, javafx.scene.image.Image> BAR_ART = new HashMap<>();

    /**
     * Keep the open veil up while some work runs.
     *
     * <p>Returns a {@code Runnable} that releases the hold; running it more than once has no
     * further effect. When no passage is up, the returned runnable does nothing.
     */
    public static Runnable hold() {
        if (!busy) {
            return () -> {
            };
        }
        holds++;
        boolean[] released = {false};
        return () -> {
            if (released[0]) {
                return;
            }
            released[0] = true;
            // A release arriving after the leash or the lift has already zeroed the count would
            // push it below zero. Clamping back to 0 lets later holds count from a clean start.
            if (--holds <= 0) {
                holds = 0;
                holdNote = null;
                holdDone = 0;
            }
        };
    }

    /**
     * Set the caption shown under the bar and the progress of the held work, clamped to
     * {@code 0..1}.
     */
    public static void note(String whereTo, double done) {
        // A null caption hides the note line. This does not check that a hold is open.
        holdNote = whereTo;
        holdDone = Math.max(0, Math.min(1, done));
    }

    /** True while a hold is open. */
    public static boolean holding() {
        return holds > 0;
    }

    /** The wallpaper of the current skin, or null when the skin has none. */
    private static javafx.scene.image.Image art(UiSkin.Wallpaper w) {
        UiSkin skin = UiSkin.current();
        // computeIfAbsent stores nothing when the loader returns null, so a missing wallpaper is
        // looked up again for every veil. The skin id in the key keeps one skin's art from being
        // reused for another.
        return ART.computeIfAbsent(skin.id + "/" + w.file(), k -> {
            String url = skin.wallpaper(w);
            return url == null ? null : new javafx.scene.image.Image(url);
        });
    }

    /** A loading-bar sprite of the given bar, or null when the file is missing. */
    private static javafx.scene.image.Image barArt(Bar bar, String file) {
        // The cache key also serves as the path under /ui/loading/.
        return BAR_ART.computeIfAbsent(bar.folder + "/" + file, k -> {
            java.net.URL url = org.example.kardgame.net.Assets
                    .url(Passage.class, "/ui/loading/" + k);
            return url == null ? null : new javafx.scene.image.Image(url.toExternalForm());
        });
    }

    /** True once an image loaded usable pixels — a broken file reads as zero width. */
    private static boolean ready(javafx.scene.image.Image img) {
        return img != null && !img.isError() && img.getWidth() > 0;
    }

    private Passage() {
    }

    /** A handler that passes through the veil — the button-wiring convenience. */
    public static Runnable to(Stage stage, Dest dest, Runnable build) {
        return () -> go(stage, dest, build);
    }

    /**
     * Put the veil over the current screen and build the destination behind it.
     *
     * <p>The destination is built once the cover has faded in, with failures logged, and a
     * leash lifts the cover if a hold is never released.
     */
    public static void go(Stage stage, Dest dest, Runnable build) {
        ActionLog.log("screen " + dest.title);
        Scene scene = stage == null ? null : stage.getScene();
        // A go() while a passage is up, a missing scene, or a root that is not a Pane skips the
        // veil and builds straight away.
        if (busy || scene == null || !(scene.getRoot() instanceof Pane)) {
            build.run(); // never strand a door behind a transition that cannot play
            return;
        }
        busy = true;
        UiSfx.play(dest == Dest.DUEL ? "battle_start" : "passage");
        Veil veil = new Veil(dest);
        current = veil;
        currentStage = stage;
        ((Pane) scene.getRoot()).getChildren().add(veil);
        veil.start();
        // Remember the design layer, to tell after the build whether the screen switched.
        Pane beneath = org.example.kardgame.chat.view.ChatOverlay.designLayer();
        Timeline inscribe = new Timeline(
                new KeyFrame(Duration.millis(INSCRIBE_MS),
                        new KeyValue(veil.opacityProperty(), 1, Interpolator.EASE_OUT),
                        new KeyValue(veil.gather, 1, Interpolator.EASE_OUT)));
        // The timeline animates from the value at play time, so the opacity is set to 0 first for
        // the cover to fade in from nothing.
        veil.setOpacity(0);
        inscribe.setOnFinished(e -> {
            // Give the settled cover a couple of frames to paint before the build starts.
            PauseTransition shown = new PauseTransition(Duration.millis(34));
            shown.setOnFinished(done -> runBehind(stage, dest, veil, beneath, build));
            shown.play();
        });
        inscribe.play();
    }

    /** Build the destination under the settled cover, then schedule the lift. */
    private static void runBehind(Stage stage, Dest dest, Veil veil, Pane beneath, Runnable build) {
        long t0 = System.nanoTime();
        try {
            build.run();
        } catch (RuntimeException ex) {
            ActionLog.error("opening " + dest.title, ex);
        }
        double tookMs = (System.nanoTime() - t0) / 1_000_000.0;
        // Set even when the build threw, so the bar can still finish and the veil still lifts.
        veil.built = true;
        Pane after = org.example.kardgame.chat.view.ChatOverlay.designLayer();
        // A hold still open after the build, such as one opened by stages, counts as a switch, so
        // it also gets the settle beat and the slower fade.
        boolean switched = after != beneath || holds > 0;
        // The build may have replaced the scene root; put the cover back on top.
        rehang();

        // A switched screen gets a short settle beat, shorter the longer the build took, and a
        // slower fade out; otherwise the veil lifts right away with a quicker fade.
        double hold = switched ? Math.max(SETTLE_MS, 190 - tookMs) : 0;
        double release = switched ? RELEASE_MS : 200;
        // With a switch, a 40 ms build waits max(120, 150) = 150 ms, and a build of 70 ms or
        // longer waits 120 ms. Without one there is no wait, and the fade takes 200 ms instead of
        // 420.
        PauseTransition settle = new PauseTransition(Duration.millis(hold));
        // The leash clock starts here, after the settle beat.
        settle.setOnFinished(e -> liftWhenFree(veil, release, System.nanoTime()));
        settle.play();
    }

    /** Lift once no hold is open and the bar is full — or once the leash runs out. */
    private static void liftWhenFree(Veil veil, double release, long since) {
        // Polled every 30 ms. The leash is timed from the end of the settle beat, so the veil
        // stays up at most about 90 s plus the settle and the fade. A held bar is capped at
        // HOLD_TO, so full() can only turn true once built is set and no hold is open.
        if ((holds <= 0 && veil.full())
                || (System.nanoTime() - since) / 1_000_000.0 >= HOLD_MAX_MS) {
            // Clear the hold state here as well, so a leashed lift leaves no stale count or
            // caption for the next passage.
            holds = 0;
            holdNote = null;
            holdDone = 0;
            Timeline lift = new Timeline(
                    new KeyFrame(Duration.millis(release),
                            new KeyValue(veil.opacityProperty(), 0, Interpolator.EASE_IN)));
            lift.setOnFinished(e -> {
                veil.stop();
                Parent parent = veil.getParent();
                if (parent instanceof Pane p) {
                    p.getChildren().remove(veil);
                }
                // busy stays true through the whole fade, so a go() during the fade builds
                // directly without a second veil.
                busy = false;
                current = null;
                currentStage = null;
            });
            lift.play();
            return;
        }
        PauseTransition wait = new PauseTransition(Duration.millis(30));
        wait.setOnFinished(e -> liftWhenFree(veil, release, since));
        wait.play();
    }

    /** @return a copy of c with alpha a, clamped to 0..1 */
    private static Color withA(Color c, double a) {
        return new Color(c.getRed(), c.getGreen(), c.getBlue(), Math.max(0, Math.min(1, a)));
    }

    /** @return linear blend of two colors, f in 0..1 */
    private static Color mix(Color x, Color y, double f) {
        return x.interpolate(y, f);
    }

    // ======================================================================
    //  The loading bar
    // ======================================================================

    /**
     * One skin's loading bar: its sprite folder, the frame and trough geometry in source pixels,
     * the draw scale and the spark colours.
     */
    private enum Bar {
        ASMODEUS("asmodeus", 424, 58, 50, 15, 324, 28, 2.0,
                "#fff7cf", "#fcbc2e", "#e2571a"),
        CITADEL("citadel", 424, 102, 52, 28, 321, 46, 1.5,
                "#ffffff", "#bdecff", "#3fa6f5");

        /** {@code /ui/loading/<folder>/} — each holds {@code bar_frame/fill/hot.png}. */
        final String folder;
        /** Source pixels; the drawn size is frame × {@link #scale}. */
        final int frameW, frameH;
        /** The liquid's window inside the frame (source px). */
        final int troughX, troughY, troughW, troughH;
        final double scale;
        /** Spark colours by age: new, middle, old. */
        final Color sparkNew, sparkMid, sparkOld;

        Bar(String folder, int frameW, int frameH, int troughX, int troughY, int troughW, int troughH,
                double scale, String sparkNew, String sparkMid, String sparkOld) {
            this.folder = folder;
            this.frameW = frameW;
            this.frameH = frameH;
            this.troughX = troughX;
            this.troughY = troughY;
            this.troughW = troughW;
            this.troughH = troughH;
            this.scale = scale;
            this.sparkNew = Color.web(sparkNew);
            this.sparkMid = Color.web(sparkMid);
            this.sparkOld = Color.web(sparkOld);
        }

        static Bar of(UiSkin skin) {
            // Any skin other than CITADEL uses the ASMODEUS bar.
            return skin == UiSkin.CITADEL ? CITADEL : ASMODEUS;
        }
    }

    /** The veil: the destination's wallpaper, the loading bar, and its captions. */
    private static final class Veil extends StackPane {

        /** Frames in each fill strip. */
        private static final int FILL_FRAMES = 8;
        /** Width in source pixels of the hot sprite drawn at the moving edge. */
        private static final int HOT_EDGE = 5;
        /** The bar creeps only up to here before the destination is built. */
        private static final double BUILD_AT = 0.36;
        /** The bar range a held build's progress is mapped onto. */
        private static final double HOLD_FROM = 0.5;
        private static final double HOLD_TO = 0.95;

        /** 0 = uncovered, 1 = covered. */
        final DoubleProperty gather = new SimpleDoubleProperty(0);
        /** True once the destination build has run. */
        boolean built;

        private final Dest dest;
        private final javafx.scene.image.Image art;
        /**
         * Chosen from the skin when the veil is made, so a skin change during a passage does not
         * alter this veil's bar.
         */
        private final Bar look = Bar.of(UiSkin.current());
        private final javafx.scene.image.Image frame = barArt(look, "bar_frame.png");
        private final javafx.scene.image.Image fill = barArt(look, "bar_fill.png");
        private final javafx.scene.image.Image hot = barArt(look, "bar_hot.png");
        /**
         * One tip per veil, kept for the veil's whole life.
         */
        private final String tip = TIPS[new java.util.Random().nextInt(TIPS.length)];
        private final Canvas canvas = new Canvas();

        /**
         * Time base for the animation; draw receives seconds since this veil was made.
         */
        private final long born = System.nanoTime();
        /** The fraction of the bar drawn filled, 0..1. */
        private double shown;
        private double lastT;

        private final AnimationTimer timer = new AnimationTimer() {
            @Override
            public void handle(long now) {
                draw((now - born) / 1e9);
            }
        };

        Veil(Dest dest) {
            this.dest = dest;
            this.art = Passage.art(dest.wallpaper);
            // Picking on bounds lets the whole veil area catch presses and clicks, which are then
            // consumed.
            setPickOnBounds(true);
            setMouseTransparent(false);
            getChildren().add(canvas);
            canvas.widthProperty().bind(widthProperty());
            canvas.heightProperty().bind(heightProperty());
            // swallow clicks so nothing behind the veil reacts
            setOnMouseClicked(e -> e.consume());
            setOnMousePressed(e -> e.consume());
        }

        void start() {
            timer.start();
        }

        void stop() {
            timer.stop();
        }

        /** @return true once the bar visually reaches the right edge. */
        boolean full() {
            return shown >= 1;
        }

        /**
         * Move the drawn bar toward its target.
         *
         * <p>Before the build it creeps to {@link #BUILD_AT}; while a hold is open it follows the
         * reported progress between {@link #HOLD_FROM} and {@link #HOLD_TO}; once built and free
         * it sweeps quickly to full.
         */
        private void advance(double t) {
            // Clamp the step so a stalled frame does not jump the bar.
            double dt = Math.max(0, Math.min(1.0 / 30, t - lastT));
            lastT = t;
            // Both conditions are needed: a built screen with a hold still open keeps the bar
            // inside the held range.
            boolean finishing = built && holds == 0;
            // With holdDone 0.5 the held target is 0.5 + 0.45 × 0.5 = 0.725. While held the bar
            // tops out at 0.95, so full() stays false until every hold is released.
            double target = finishing ? 1
                    : holds > 0 ? HOLD_FROM + (HOLD_TO - HOLD_FROM) * holdDone : BUILD_AT;
            // The bar never moves back. A lower target, such as BUILD_AT after a hold ends before
            // the build or a smaller reported fraction, leaves it where it is.
            if (shown < target) {
                // At 1.4 per second the bar reaches BUILD_AT in about 0.26 s. The final sweep at
                // 3.2 per second takes about 16 ms from 0.95 and 0.2 s from 0.36.
                shown = Math.min(target, shown + dt * (finishing ? 3.2 : 1.4));
            }
        }

        private void draw(double t) {
            double w = canvas.getWidth();
            double h = canvas.getHeight();
            // Before layout the canvas is 0×0. The bar does not advance until the canvas has size,
            // and the dt clamp limits the first step once it does.
            if (w < 2 || h < 2) {
                return;
            }
            advance(t);
            GraphicsContext g = canvas.getGraphicsContext2D();
            // Everything scales from a 1280×800 layout; at 1920×1080, s = min(1.5, 1.35) = 1.35.
            double s = Math.min(w / ChatOverlay.DESIGN_W, h / ChatOverlay.DESIGN_H);
            double cx = w / 2;
            double cy = h / 2 + 20 * s;
            double gt = gather.get();
            Color a = dest.accent;

            // The destination's wallpaper, scaled to cover the canvas and darkened by a radial
            // wash. Without usable art the wash is drawn opaque on its own.
            if (art != null && !art.isError()) {
                // Zoom grows from 1.04 at t = 0 to 1.06 at t = 3 s, then holds.
                double zoom = 1.04 + 0.02 * Math.min(1, t / 3);    // a slow push-in, never a jump
                // Cover fit: the larger ratio fills both axes, and the overflow is cropped evenly
                // on each side.
                double fit = Math.max(w / art.getWidth(), h / art.getHeight()) * zoom;
                double aw = art.getWidth() * fit;
                double ah = art.getHeight() * fit;
                g.drawImage(art, (w - aw) / 2, (h - ah) / 2, aw, ah);
                g.setFill(new RadialGradient(0, 0, cx, cy, Math.max(w, h) * 0.75,
                        false, CycleMethod.NO_CYCLE,
                        new Stop(0, withA(mix(Color.web("#1a120c"), a, 0.10), 0.62)),
                        new Stop(0.45, Color.web("#0c0907", 0.55)),
                        new Stop(1, Color.web("#030203", 0.82))));
            } else {
                g.setFill(new RadialGradient(0, 0, cx, cy, Math.max(w, h) * 0.75,
                        false, CycleMethod.NO_CYCLE,
                        new Stop(0, mix(Color.web("#1a120c"), a, 0.10)),
                        new Stop(0.45, Color.web("#0c0907")),
                        new Stop(1, Color.web("#030203"))));
            }
            g.fillRect(0, 0, w, h);
            embers(g, t, w, h, s, a);

            // Bar and text reach full strength at gather ≈ 0.71, before the cover itself is fully
            // gathered.
            double fade = Math.min(1, gt * 1.4);
            bar(g, t, cx, cy, s, fade);

            // --- The title above the bar, with a drop shadow. ---
            double barHalf = look.frameH * look.scale * s / 2;
            double ty = cy - barHalf - 16 * s;       // the title sits above the bar
            g.setTextAlign(TextAlignment.CENTER);
            g.setFont(GameFont.of(FontWeight.BOLD, 32 * s));
            g.setFill(withA(Color.web("#0f0c08"), 0.9 * fade));
            g.fillText(spaced(dest.title), cx + 2 * s, ty + 2 * s);
            g.setFill(withA(GOLD_BRIGHT, fade));
            g.fillText(spaced(dest.title), cx, ty);

            double ly = cy + barHalf + 30 * s;       // caption band below the bar
            int dots = 1 + (int) (t * 2.5) % 3;      // one to three dots, cycling
            g.setFont(GameFont.of(FontWeight.NORMAL, 16 * s));
            g.setFill(withA(Color.web("#f5ead2"), 0.85 * fade));
            // Padding with spaces keeps the string the same length, so the centred caption does
            // not shift as the dots change.
            g.fillText(dest.line + ".".repeat(dots) + " ".repeat(3 - dots), cx, ly);
            String note = holdNote;
            if (note != null) {
                g.setFont(GameFont.of(FontWeight.NORMAL, 14 * s));
                g.setFill(withA(GOLD, 0.9 * fade));
                g.fillText(note, cx, ly + 26 * s);
            }

            g.setFont(GameFont.of(FontWeight.NORMAL, 12 * s));
            g.setFill(withA(INK_DIM, 0.6 * fade));
            g.fillText("◆  " + tip + "  ◆", cx, h - 40 * s);
        }

        /**
         * The bar frame with the fill revealed inside the trough.
         *
         * <p>The fill sprite is not stretched: only its leftmost {@code filled} columns of the
         * current animation row are drawn, at the bar's scale, with the hot sprite over the
         * leading edge and sparks rising from it.
         */
        private void bar(GraphicsContext g, double t, double cx, double cy, double s, double fade) {
            // u maps source pixels to the screen. ASMODEUS at s = 1 draws its 424×58 frame at
            // 848×116.
            double u = look.scale * s;
            // Round the origin so the fill lands on the same pixel grid as the frame.
            double x = Math.round(cx - look.frameW * u / 2);
            double y = Math.round(cy - look.frameH * u / 2);
            double tx = x + look.troughX * u;
            double ty = y + look.troughY * u;
            double th = look.troughH * u;
            // The number of source columns to reveal: shown 0.5 on a 324-wide trough gives 162.
            int filled = (int) Math.round(shown * look.troughW);
            // The fill strip animates at 12 frames per second.
            int row = (int) (t * 12) % FILL_FRAMES;

            g.save();
            g.setGlobalAlpha(fade);
            // Keep the pixel art's hard edges when scaled up.
            g.setImageSmoothing(false);

            if (ready(frame)) {
                g.drawImage(frame, x, y, look.frameW * u, look.frameH * u);
            }

            // Draw the leftmost `filled` source columns of the current strip row into the trough.
            if (filled > 0 && ready(fill)) {
                // The fill sprite stacks FILL_FRAMES rows, each troughH pixels tall, so the source
                // y is row × troughH.
                g.drawImage(fill, 0, row * look.troughH, filled, look.troughH,
                        tx, ty, filled * u, th);
                // Overlay the hot sprite on the leading edge while the bar is not yet full.
                if (filled < look.troughW && ready(hot)) {
                    int edge = Math.min(filled, HOT_EDGE);
                    // The hot sprite uses the same row layout. It covers at most the last HOT_EDGE
                    // revealed columns, and fewer while less than 5 are filled.
                    g.drawImage(hot, filled - edge, row * look.troughH, edge, look.troughH,
                            tx + (filled - edge) * u, ty, edge * u, th);
                }
            }
            // Sparks show only while the bar is partly filled, not when it is empty or full.
            if (filled > 0 && filled < look.troughW) {
                sparks(g, t, tx + filled * u, ty, th, u);
            }
            g.restore();
            g.setImageSmoothing(true); // never leak nearest-neighbour out to whatever follows
        }

        /**
         * Sparks rising off the leading edge. Positions are snapped to multiples of {@code u} so
         * the sparks sit on the same pixel grid as the bar art.
         */
        private void sparks(GraphicsContext g, double t, double ex, double ty, double th, double u) {
            for (int i = 0; i < 9; i++) {
                double seed = i * 7.13;
                // Each spark has its own rate and phase, and wraps back to the edge when life
                // passes 1.
                double life = frac(t * (0.9 + 0.5 * frac(seed)) + frac(seed * 3.7));   // 0..1, restarts
                double px = ex - (2 + 16 * frac(seed * 1.9)) * life * u;
                double py = ty + th * frac(seed * 2.3) - (6 + 20 * frac(seed * 5.1)) * life * u;
                // Sparks shrink from 2 to 1 art pixel at 60% of their life.
                double size = (life < 0.6 ? 2 : 1) * u;
                g.setFill(life < 0.35 ? look.sparkNew : life < 0.7 ? look.sparkMid : look.sparkOld);
                g.fillRect(Math.round(px / u) * u, Math.round(py / u) * u, size, size);
            }
        }

        /** Drifting embers in gold and the accent, seeded per particle so they are stable frame to frame. */
        private static void embers(GraphicsContext g, double t, double w, double h, double s, Color a) {
            for (int i = 0; i < 46; i++) {
                double seed = i * 12.9898;
                // A sine-based hash gives each ember a fixed pseudo-random column and speed, so no
                // state is kept between frames.
                double rx = frac(Math.sin(seed) * 43758.5453);
                double sp = 0.05 + 0.10 * frac(Math.sin(seed * 1.7) * 9631.13);
                double life = frac(rx * 7.31 + t * sp);
                double x = rx * w + Math.sin(t * 0.8 + i) * 18 * s;
                // y runs from 5% below the bottom at life 0 to 5% above the top at life 1.
                double y = h * (1.05 - life * 1.10);
                double r = (1.2 + 2.2 * frac(seed)) * s;
                double flick = 0.5 + 0.5 * Math.sin(t * 6 + i * 2.1);
                // sin(life × π) is zero at both ends, so an ember fades in and fades out before it
                // wraps, with no pop.
                double alpha = Math.sin(life * Math.PI) * (0.35 + 0.45 * flick);
                // Every third ember takes the destination's accent.
                g.setFill(withA(i % 3 == 0 ? a : GOLD, alpha));
                g.fillOval(x - r, y - r, r * 2, r * 2);
            }
        }

        private static String spaced(String s) {
            StringBuilder b = new StringBuilder();
            for (char c : s.toUpperCase().toCharArray()) {
                b.append(c).append(' ');
            }
            // "Arena" becomes "A R E N A"; trim drops the trailing space.
            return b.toString().trim();
        }

        private static double frac(double v) {
            // Always in 0..1, negatives included: frac(-0.25) = 0.75.
            return v - Math.floor(v);
        }
    }
}

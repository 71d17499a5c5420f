/*
 * Shows a pannable, clipped map of one guild's castles at a time and reports a tapped castle to
 * the caller. Each side is drawn as its own Group, called the world: a background canvas plus one
 * bobbing island per castle, laid out in a six-column snake and slid inside a fixed viewport.
 * Mouse drag, flick inertia and the scroll wheel all go through moveBy, which keeps the world
 * covering the viewport and zeroes velocity at an edge. The swap button runs slideTo, which builds
 * the other side's world and animates the two boards past each other. Loaded images are shared
 * through a static path-keyed cache.
 */
package org.example.kardgame.guildwar.view;

import java.io.InputStream;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.function.Consumer;

import javafx.animation.Animation;
import javafx.animation.AnimationTimer;
import javafx.animation.Interpolator;
import javafx.animation.ParallelTransition;
import javafx.animation.TranslateTransition;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Cursor;
import javafx.scene.Group;
import javafx.scene.Node;
import javafx.scene.canvas.Canvas;
import javafx.scene.canvas.GraphicsContext;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.effect.DropShadow;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.image.PixelReader;
import javafx.scene.image.PixelWriter;
import javafx.scene.image.WritableImage;
import javafx.scene.input.MouseButton;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.scene.shape.Rectangle;
import javafx.util.Duration;

import org.example.kardgame.guildwar.entity.WarCastleEntity;
import org.example.kardgame.guildwar.model.WarDifficulty;
import org.example.kardgame.net.Assets;
import org.example.kardgame.ui.ForgeTheme;
import org.example.kardgame.ui.UiSkin;

/**
 * Pannable sea map showing one guild's castles at a time, with a button that
 * slides between the enemy's side and your own.
 *
 * <ol>
 *   <li>Free exploration: drag, inertial flick glide, wheel pan;</li>
 *   <li>Tapping an island reports its castle through {@code onCastle}.</li>
 * </ol>
 */
public class WarSeaMap extends StackPane {
    /**
     * Folder of castle tier art; a skin-specific copy is looked for in a subfolder named by the
     * skin id.
     */
    private static final String DIR_BASE = "/static-map/objects/guildwar/";

    /**
     * Castles are taken in list order, and index + 1 is the rank that picks the tier art and the
     * number in the label; attackable changes label and glow colours and the layout seed.
     */
    public record Side(String guildName, List<WarCastleEntity> castles, boolean attackable) {}

    /** Tier-art lookup: the active skin's pack first, then the base art. */
    private static String skinId() { return UiSkin.current().id; }
    /**
     * Tries the skinned path DIR_BASE + skinId + "/" + tier + ".png", then the unskinned one; may
     * still return null, which island handles with drawn placeholder art.
     */
    private static Image castleArt(String tier) {
        Image themed =
                image(DIR_BASE + skinId() + "/" + tier + ".png");
        return themed != null ? themed : image(DIR_BASE + tier + ".png");
    }
    /**
     * Builds "/static-map/maps/war_land_<skin>.png" from SEA_BASE; there is no unskinned fallback,
     * so null here makes sea draw the sea tile instead.
     */
    private static Image landArt() {
        return image(SEA_BASE.replace("war_sea", "war_land") + "_" + skinId() + ".png");
    }
    private static Image seaArt() {
        Image themed = image(SEA_BASE + "_" + skinId() + ".png");
        return themed != null ? themed : image(SEA_BASE + ".png");
    }
    private static final String SEA_BASE = "/static-map/maps/war_sea";
    /**
     * Keyed by resource path; since computeIfAbsent stores nothing when the loader returns null, a
     * missing image is looked up again on every request.
     */
    private static final Map<String, Image> CACHE =
            new HashMap<>();

    // Grid spacing of the island layout; SCALE enlarges the castle art.
    private static final double CELL_W = 300, CELL_H = 250, MARGIN = 160;
    private static final double SCALE = 1.5;
    /**
     * Castles per row; with CELL_W and MARGIN this fixes the world width at 2 * 160 + 6.5 * 300 =
     * 2270 px for every side.
     */
    private static final int COLS = 6;
    /**
     * Pointer travel in pixels from the press point beyond which the gesture counts as a drag, so
     * the island under it does not report a click.
     */
    private static final double TAP_SLOP = 7;

    private final Side enemy;
    private final Side own;
    private final Consumer<WarCastleEntity> onCastle;
    private final Pane viewport = new Pane();
    private final Button swap;
    private boolean showingOwn;

    private Group world;
    /**
     * Shared pan state: press point for the slop test, last drag sample for speed, and velocity in
     * px/s, which the drag handler writes, the glide timer decays and moveBy zeroes at edges.
     */
    private double pressX, pressY, lastX, lastY, vx, vy;
    private long lastT;
    private boolean dragged;
    private final AnimationTimer glide;
    private Label bannerLabel;

    /**
     * startOnOwn picks which side is built first; the enemy side is shown when it is false.
     */
    public WarSeaMap(Side enemy, Side own, boolean startOnOwn,
                     Consumer<WarCastleEntity> onCastle) {
        this.enemy = enemy; this.own = own; this.onCastle = onCastle;
        this.showingOwn = startOnOwn;

        // The world is far larger than the viewport, so this clip bound to the viewport size hides
        // everything outside it.
        Rectangle clip = new Rectangle();
        clip.widthProperty().bind(viewport.widthProperty());
        clip.heightProperty().bind(viewport.heightProperty());
        viewport.setClip(clip);
        viewport.setMinSize(200, 200);
        viewport.setPrefSize(400, 300);
        setMinSize(200, 200);
        setPrefSize(400, 300);
        setMaxSize(Double.MAX_VALUE, Double.MAX_VALUE);
        viewport.setStyle("-fx-background-color: #0d2236; -fx-background-radius: 6;");

        world = buildWorld(current());
        viewport.getChildren().add(world);

        // Inertia: a flick keeps drifting at decaying speed (frame-rate independent).
        glide = new AnimationTimer() {
            // Reset to 0 on each start so the first frame only records its time; otherwise dt
            // would include the whole pause since the last glide.
            private long prev;
            @Override public void start() { prev = 0; super.start(); }
            @Override public void handle(long now) {
                if (prev == 0) { prev = now; return; }
                double dt = (now - prev) / 1e9;
                prev = now;
                // Per-frame factor at 60 fps: 0.01^(1/60) ≈ 0.926, so a 1000 px/s flick is about
                // 926 px/s one frame later.
                double decay = Math.pow(0.01, dt);   // keeps ~1 % of speed per second
                vx *= decay;
                vy *= decay;
                moveBy(vx * dt, vy * dt);
                // Below 12 px/s the drift is invisible; moveBy zeroing both axes at a corner also
                // ends the glide here.
                if (Math.hypot(vx, vy) < 12) stop();
            }
        };

        // Pressing catches a gliding board and clears the previous gesture's velocity and drag
        // flag.
        viewport.setOnMousePressed(e -> {
            if (e.getButton() != MouseButton.PRIMARY) return;
            glide.stop();
            pressX = lastX = e.getX();
            pressY = lastY = e.getY();
            lastT = System.nanoTime();
            vx = vy = 0;
            dragged = false;
        });
        viewport.setOnMouseDragged(e -> {
            if (e.getButton() != MouseButton.PRIMARY) return;
            // Once set, dragged stays true until the next press, which is what island clicks
            // check.
            if (Math.hypot(e.getX() - pressX, e.getY() - pressY) > TAP_SLOP) dragged = true;
            long now = System.nanoTime();
            // Floors dt at 1 ms so two events with nearly the same timestamp cannot divide by zero
            // or produce a huge speed.
            double dt = Math.max(1e-3, (now - lastT) / 1e9);
            double dx = e.getX() - lastX, dy = e.getY() - lastY;
            // Blend the instantaneous speed so the release velocity is stable.
            vx = vx * 0.6 + (dx / dt) * 0.4;
            vy = vy * 0.6 + (dy / dt) * 0.4;
            lastX = e.getX(); lastY = e.getY(); lastT = now;
            moveBy(dx, dy);
            viewport.setCursor(Cursor.CLOSED_HAND);
        });
        viewport.setOnMouseReleased(e -> {
            viewport.setCursor(Cursor.DEFAULT);
            // A flick must be happening right now: stale velocity never launches.
            if ((System.nanoTime() - lastT) / 1e9 > 0.08) vx = vy = 0;
            // A glide starts only after a real drag faster than 60 px/s; each axis is capped at
            // 4000 px/s.
            if (dragged && Math.hypot(vx, vy) > 60) {
                vx = clamp(vx, -4000, 4000);
                vy = clamp(vy, -4000, 4000);
                glide.start();
            }
        });
        // Wheel and trackpad deltas pan directly and cancel any glide in progress.
        viewport.setOnScroll(e -> { glide.stop(); moveBy(e.getDeltaX(), e.getDeltaY()); });
        // A resize re-runs the clamp so a grown viewport never shows space past the world's edge.
        viewport.widthProperty().addListener((o, a, b) -> moveBy(0, 0));
        viewport.heightProperty().addListener((o, a, b) -> moveBy(0, 0));

        // The button is labelled with the side it switches to, not the side on screen.
        swap = ForgeTheme.button(swapText());
        swap.setOnAction(e -> slideTo(!showingOwn));
        StackPane.setAlignment(swap, Pos.BOTTOM_RIGHT);
        StackPane.setMargin(swap, new Insets(0, 14, 12, 0));

        // Mouse-transparent so drags and clicks over it reach the viewport beneath.
        Label hint = WarTheme.caption("Drag or flick to explore \u00b7 tap a castle to plunder it");
        hint.setStyle(hint.getStyle()
                + " -fx-background-color: rgba(0,0,0,0.45); -fx-padding: 3 8; -fx-background-radius: 8;");
        StackPane.setAlignment(hint, Pos.TOP_RIGHT);
        StackPane.setMargin(hint, new Insets(14, 14, 0, 0));
        hint.setMouseTransparent(true);

        Label banner = sideBanner();
        StackPane.setAlignment(banner, Pos.TOP_CENTER);
        StackPane.setMargin(banner, new Insets(10, 0, 0, 0));

        // Viewport first so the hint, banner and button stack above the map.
        getChildren().addAll(viewport, hint, banner, swap);
    }

    public boolean showingOwn() { return showingOwn; }
    private Side current() { return showingOwn ? own : enemy; }
    private String swapText() { return showingOwn ? "Enemy guild" : "Your guild"; }

    private Label sideBanner() {
        bannerLabel = new Label();
        bannerLabel.setMouseTransparent(true);
        refreshBanner();
        return bannerLabel;
    }

    /**
     * Rebuilt on every side change: green text for your own guild, red for the enemy.
     */
    private void refreshBanner() {
        Side s = current();
        bannerLabel.setText((showingOwn ? "Your guild \u00b7 " : "Enemy \u00b7 ") + s.guildName());
        bannerLabel.setStyle("-fx-font-family: " + WarTheme.FONT_DISPLAY
                + "; -fx-font-size: 15px; -fx-font-weight: bold; -fx-text-fill: "
                + (showingOwn ? WarTheme.GREEN : WarTheme.RED)
                + "; -fx-background-color: rgba(0,0,0,0.55); -fx-padding: 4 14; -fx-background-radius: 12;");
    }

    // — Pan / fling ——————————————————————————————————————————————————————————

    private void moveBy(double dx, double dy) {
        // Does nothing until a world exists.
        if (world == null) return;
        double w = world.getBoundsInLocal().getWidth(), h = world.getBoundsInLocal().getHeight();
        // Lowest allowed layout offset; for a 400 px viewport and 2270 px world x stays in [-1870,
        // 0], and a world smaller than the viewport is pinned at 0.
        double minX = Math.min(0, viewport.getWidth() - w);
        double minY = Math.min(0, viewport.getHeight() - h);
        double nx = clamp(world.getLayoutX() + dx, minX, 0);
        double ny = clamp(world.getLayoutY() + dy, minY, 0);
        // A clamped result differs from the requested one only at an edge, which stops that axis
        // of the glide.
        if (nx != world.getLayoutX() + dx) vx = 0;   // hit the edge → stop gliding
        if (ny != world.getLayoutY() + dy) vy = 0;
        world.setLayoutX(nx);
        world.setLayoutY(ny);
    }

    // — Side switch: 420 ms eased sideways slide ———————————————————————————

    private void slideTo(boolean toOwn) {
        // Requests for the side already on screen are ignored.
        if (toOwn == showingOwn) return;
        glide.stop();
        Group old = world;
        showingOwn = toOwn;
        world = buildWorld(current());
        // The new board starts at the old board's scroll offset, then moveBy clamps it to its own
        // size.
        world.setLayoutX(old.getLayoutX());
        world.setLayoutY(old.getLayoutY());
        viewport.getChildren().add(world);
        moveBy(0, 0);   // clamp the incoming board into the viewport

        double span = viewport.getWidth();
        // Switching to your own side brings the new board in from the right while the old one
        // leaves left; switching to the enemy reverses both.
        double dir = toOwn ? 1 : -1;
        world.setTranslateX(dir * span);

        TranslateTransition out =
                new TranslateTransition(Duration.millis(420), old);
        out.setToX(-dir * span);
        TranslateTransition in =
                new TranslateTransition(Duration.millis(420), world);
        in.setToX(0);
        out.setInterpolator(Interpolator.EASE_BOTH);
        in.setInterpolator(Interpolator.EASE_BOTH);
        // Disabled for the slide so a second press cannot start another while two boards are in
        // the viewport; onFinished removes the old board and re-enables it.
        swap.setDisable(true);
        ParallelTransition both =
                new ParallelTransition(out, in);
        both.setOnFinished(e -> { viewport.getChildren().remove(old); swap.setDisable(false); });
        both.play();

        // Button text and banner change at once rather than when the slide ends.
        swap.setText(swapText());
        refreshBanner();
    }

    // — World building —————————————————————————————————————————————————————

    private Group buildWorld(Side side) {
        // At least one row even with no castles; 13 castles give rows = (13 + 5) / 6 = 3 and
        // height 2 * 160 + 3 * 250 = 1070.
        int n = Math.max(1, side.castles().size());
        int rows = (n + COLS - 1) / COLS;
        double w = 2 * MARGIN + (COLS + 0.5) * CELL_W;
        double h = 2 * MARGIN + rows * CELL_H;

        Group g = new Group();
        g.getChildren().add(sea(w, h));

        for (int i = 0; i < side.castles().size(); i++) {
            WarCastleEntity c = side.castles().get(i);
            // Seeded from the index and the attackable flag, so rebuilding a side gives the same
            // jitter and bob timing each time; the same generator feeds island.
            Random r = new Random(31L * (i + 1) + (side.attackable() ? 7 : 3));
            int row = i / COLS, col = i % COLS;
            // Example: i = 7 is row 1, col 1, reversed to col 4, so the numbering continues back
            // from the right end of row 0.
            if (row % 2 == 1) col = COLS - 1 - col;        // boustrophedon path
            // Odd rows also shift half a cell right; jitter adds up to ±30 px in x and ±25 px in
            // y.
            double x = MARGIN + col * CELL_W + (row % 2) * CELL_W * 0.5
                    + (r.nextDouble() - 0.5) * 60;
            double y = MARGIN + row * CELL_H + (r.nextDouble() - 0.5) * 50;
            Node island = island(c, i + 1, side.attackable(), r);
            island.setLayoutX(x);
            island.setLayoutY(y);
            g.getChildren().add(island);
        }
        return g;
    }

    /** Castle island: tier art bobbing in the waves, scaled 1.5×. Tapping
     *  reports the castle through {@code onCastle}. */
    private Node island(WarCastleEntity castle, int rank, boolean attackable, Random r) {
        // Ranks 1–10 get grand art, 11–25 fort, the rest keep; a razed castle shows ruin art
        // whatever its rank.
        boolean razed = castle.isRazed();
        String tier = razed ? "castle_ruin" : rank <= 10 ? "castle_grand"
                : rank <= 25 ? "castle_fort" : "castle_keep";
        Image img = castleArt(tier);
        Node art;
        if (img != null) {
            ImageView view = new ImageView(img);
            // No smoothing so the art stays pixel-crisp when scaled up by SCALE.
            view.setSmooth(false);
            view.setFitWidth(img.getWidth() * SCALE);
            view.setFitHeight(img.getHeight() * SCALE);
            art = view;
        } else {
            // Placeholder when no tier art loads: a 240 × 240 canvas with a stone base and block.
            Canvas c = new Canvas(160 * SCALE, 160 * SCALE);
            GraphicsContext gc = c.getGraphicsContext2D();
            gc.setFill(Color.web("#8d8573"));
            gc.fillOval(30, 120, 180, 70);
            gc.setFill(Color.web("#6d6658"));
            gc.fillRect(80, 60, 80, 90);
            art = c;
        }

        Label name = new Label(rank + ". " + castle.getDefenderDisplayName());
        name.setStyle("-fx-font-size: 13px; -fx-font-weight: bold; -fx-text-fill: "
                + (attackable ? "#ffd9a8" : "#b8f5a8") + ";");
        name.setEffect(new DropShadow(3, Color.BLACK));

        // Stars + the highest cleared difficulty.
        HBox stars = WarTheme.starRow(castle.getStarsEarned(), WarDifficulty.MAX_STARS, 15);
        stars.setEffect(new DropShadow(3, Color.BLACK));
        WarDifficulty best = castle.bestCleared();
        // Shows "Razed", "Untouched" when nothing is cleared, or the best cleared difficulty in
        // that difficulty's colour.
        Label rung = new Label(razed ? "Razed"
                : best == null ? "Untouched" : best.displayName());
        rung.setStyle("-fx-font-size: 11px; -fx-font-weight: bold; -fx-text-fill: "
                + (razed ? "#f3cd82" : best == null ? WarTheme.INK_DIM : best.hexColor()) + ";");
        rung.setEffect(new DropShadow(3, Color.BLACK));

        VBox tag = new VBox(0, stars, name, rung);
        tag.setAlignment(Pos.CENTER);
        tag.setMouseTransparent(true);

        // Negative spacing pulls the art 34 px up under the tag.
        VBox island = new VBox(-34, tag, art);
        island.setAlignment(Pos.TOP_CENTER);
        // Art is the later child and would paint over the overlapping tag without this.
        tag.setViewOrder(-1);   // tag floats in front of the art
        if (razed) art.setOpacity(0.85);

        // Gentle bobbing, staggered per island (2.4-4 s cycles).
        TranslateTransition bob = new TranslateTransition(
                Duration.seconds(2.4 + r.nextDouble() * 1.6), island);
        bob.setFromY(-4);
        bob.setToY(4);
        bob.setAutoReverse(true);
        bob.setCycleCount(Animation.INDEFINITE);
        bob.setInterpolator(Interpolator.EASE_BOTH);
        // Starts each island at a random phase within its first 2 s so the islands do not move
        // together.
        bob.jumpTo(Duration.seconds(r.nextDouble() * 2));
        bob.play();
        // Stops the endless bob when the island leaves the scene, as an old board does after a
        // slide, and resumes it if added back.
        island.sceneProperty().addListener((o, was, now) -> {
            if (now == null) bob.stop(); else bob.play();
        });

        DropShadow glow = new DropShadow(18,
                Color.web(attackable ? "#ffd27a" : "#9cf08a", 0.85));
        island.setOnMouseEntered(e -> { art.setEffect(glow); island.setCursor(Cursor.HAND); });
        island.setOnMouseExited(e -> art.setEffect(null));
        // Ignored when the press turned into a drag, so panning over an island never opens it.
        island.setOnMouseClicked(e -> {
            if (dragged || e.getButton() != MouseButton.PRIMARY) return;
            onCastle.accept(castle);
        });
        return island;
    }

    /** Map background: the skin's land art if present, else the mirrored sea
     *  tile, else a flat fill; drawn crisp. */
    private static Node sea(double w, double h) {
        // Canvas is exactly the world size, so its bounds set the pan range in moveBy.
        Canvas canvas = new Canvas(w, h);
        GraphicsContext gc = canvas.getGraphicsContext2D();
        // Off so the upscaled tiles stay hard-edged.
        gc.setImageSmoothing(false);
        Image land = landArt();
        if (land != null) {   // land art replaces the sea
            // Whole-number scale, at least 2, large enough to cover both sides; a 640 × 360 image
            // on a 2270 × 1070 world gives max(3.55, 2.97) → 4, drawn at 2560 × 1440.
            double k = Math.max(2, Math.ceil(Math.max(w / land.getWidth(),
                    h / land.getHeight())));
            gc.drawImage(land, 0, 0, land.getWidth() * k, land.getHeight() * k);
            // Faint dark wash over the background, applied to both the land and the tiled-sea
            // paths.
            gc.setFill(Color.web("#050b14", 0.12));
            gc.fillRect(0, 0, w, h);
            return canvas;
        }
        Image tile = seaArt();
        if (tile == null) {
            gc.setFill(Color.web("#123a5a"));
            gc.fillRect(0, 0, w, h);
            return canvas;
        }
        // Mirror the tile so every edge matches: the quad shows the source in
        // all four orientations, so borders between repeats are seamless.
        Image quad = mirrored(tile);
        // Each quad is drawn at 3× size; a 64 px tile becomes a 128 px quad drawn at 384 px.
        double tw = quad.getWidth() * 3, th = quad.getHeight() * 3;
        // The last row and column can run past the canvas and are cut off by its bounds.
        for (double y = 0; y < h; y += th) {
            for (double x = 0; x < w; x += tw) {
                gc.drawImage(quad, x, y, tw, th);
            }
        }
        gc.setFill(Color.web("#050b14", 0.12));
        gc.fillRect(0, 0, w, h);
        return canvas;
    }

    /** 2× mirror of the tile: original + horizontal + vertical + 180° flips. */
    private static Image mirrored(Image src) {
        // Fractional image sizes are truncated to whole pixels.
        int w = (int) src.getWidth(), h = (int) src.getHeight();
        WritableImage out =
                new WritableImage(w * 2, h * 2);
        PixelReader in = src.getPixelReader();
        PixelWriter px = out.getPixelWriter();
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                int argb = in.getArgb(x, y);
                px.setArgb(x, y, argb);                          // top-left
                px.setArgb(2 * w - 1 - x, y, argb);              // top-right
                px.setArgb(x, 2 * h - 1 - y, argb);              // bottom-left
                px.setArgb(2 * w - 1 - x, 2 * h - 1 - y, argb);  // bottom-right
            }
        }
        return out;
    }

    /**
     * Loads a classpath resource through Assets; a null stream or any exception yields null, which
     * the art lookups treat as missing.
     */
    private static Image image(String path) {
        return CACHE.computeIfAbsent(path, p -> {
            try (InputStream in = Assets.stream(WarSeaMap.class, p)) {
                return in == null ? null : new Image(in);
            } catch (Exception e) {
                return null;
            }
        });
    }

    private static double clamp(double v, double lo, double hi) {
        return Math.max(lo, Math.min(hi, v));
    }
}

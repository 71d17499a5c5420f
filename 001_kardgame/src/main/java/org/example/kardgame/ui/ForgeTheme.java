package org.example.kardgame.ui;

import java.net.URL;
import java.util.HashMap;
import java.util.Map;
import java.util.function.Consumer;
import java.util.function.DoubleConsumer;

import javafx.beans.InvalidationListener;
import javafx.beans.binding.Bindings;
import javafx.collections.ListChangeListener;
import javafx.geometry.Bounds;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.canvas.Canvas;
import javafx.scene.canvas.GraphicsContext;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonBase;
import javafx.scene.control.ContentDisplay;
import javafx.scene.control.Label;
import javafx.scene.control.Labeled;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.Slider;
import javafx.scene.control.Tab;
import javafx.scene.control.TabPane;
import javafx.scene.control.Tooltip;
import javafx.scene.effect.DropShadow;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.scene.paint.CycleMethod;
import javafx.scene.paint.LinearGradient;
import javafx.scene.paint.Paint;
import javafx.scene.paint.RadialGradient;
import javafx.scene.paint.Stop;
import javafx.scene.shape.Rectangle;

import org.example.kardgame.net.Assets;

/**
 * The "War-Forge" visual language for the whole client.
 *
 * Screens build from the {@code forge-*} style classes in {@code forge.css},
 * through the few composite builders here (window, titlebar, tab strip,
 * button, amount pill). Ornament and wallpaper art comes from the active
 * {@link UiSkin}.
 */
public final class ForgeTheme {

    // ===== Palette =====
    public static final String INK = "#f5ead2";       // body text (cream)
    public static final String INK_DIM = "#b9a58a";   // secondary text
    public static final String GOLD = "#d9a845";      // borders, accent
    public static final String GOLD_BRIGHT = "#f3cd82";   // emphasis, engraved labels
    public static final String GOLD_DEEP = "#6b4114";     // heavy engraving lines
    public static final String OUTLINE = "#0f0c08";   // dark 1px engraved outline

    /** CSS font family of {@link GameFont}. */
    public static final String FONT_DISPLAY = GameFont.CSS_FAMILY;

    private static final String STYLESHEET;
    static {
        URL css = Assets.url(ForgeTheme.class, "forge.css");
        STYLESHEET = css == null ? null : css.toExternalForm();
        if (css == null) {
            System.err.println("[ForgeTheme] forge.css is missing — screens will be unstyled.");
        }
    }

    private ForgeTheme() {}

    /** Attach the Forge stylesheet to a root container and tag it. */
    public static <T extends Parent> T apply(T root) {
        // The sheet is added only once, so calling apply again on a root does not stack copies.
        // When forge.css is missing the root is tagged but unstyled.
        if (STYLESHEET != null && !root.getStylesheets().contains(STYLESHEET)) {
            root.getStylesheets().add(STYLESHEET);
        }
        root.getStyleClass().add("forge-root");
        return root;
    }

    /**
     * {@link #apply} plus the active {@link UiSkin}: its variation stylesheet
     * and its style class. Screens call this on their roots.
     */
    public static <T extends Parent> T skin(T root) {
        apply(root);
        fullText(root);
        UiSkin skin = UiSkin.current();
        String sheet = skin.stylesheet();
        if (sheet != null && !root.getStylesheets().contains(sheet)) {
            root.getStylesheets().add(sheet);
        }
        // The same guard for the skin's class, so re-skinning an already skinned root adds
        // nothing.
        if (!root.getStyleClass().contains(skin.styleClass())) {
            root.getStyleClass().add(skin.styleClass());
        }
        return root;
    }

    /**
     * Sync the active skin's overlay sheet onto a scene: drops the overlay
     * sheets of every other skin and adds the active one, so switching skins
     * accumulates nothing.
     */
    public static void overlays(Scene scene) {
        String want = UiSkin.current().overlaySheet();
        // Every other skin's overlay is removed. want itself is left alone, so a skin that shares
        // another's sheet keeps it. Null sheets are skipped.
        for (UiSkin s : UiSkin.values()) {
            String sheet = s.overlaySheet();
            if (sheet != null && !sheet.equals(want)) {
                scene.getStylesheets().remove(sheet);
            }
        }
        if (want != null && !scene.getStylesheets().contains(want)) {
            scene.getStylesheets().add(want);
        }
    }

    /**
     * Fill a round-rect with the shared, slightly translucent hover-panel
     * gradient.
     */
    public static void fillGlass(GraphicsContext g, double x, double y,
                                 double w, double h, double arc) {
        g.setFill(HOVER_PANEL_FILL);
        g.fillRoundRect(x, y, w, h, arc, arc);
    }

    /**
     * Created once at class load and shared by every fillGlass call. Both stops are 97% opaque.
     */
    private static final Paint HOVER_PANEL_FILL = new LinearGradient(
            0, 0, 0, 1, true, CycleMethod.NO_CYCLE,
            new Stop(0, Color.web("#3c3d42", 0.97)),
            new Stop(1, Color.web("#2a2b2f", 0.97)));

    // ===== Background =====

    /**
     * Layer the skin's wallpaper and a darkening shade under the supplied
     * content and return the stack holding them, clipped with rounded
     * corners. Full-bleed screens pass {@code rounded=false} for a square clip.
     */
    public static StackPane backdrop(UiSkin.Wallpaper wallpaper, Node content) {
        return backdrop(wallpaper, content, true);
    }

    public static StackPane backdrop(UiSkin.Wallpaper wallpaper, Node content, boolean rounded) {
        return backdrop(wallpaper, content, rounded,
                "-fx-background-size: cover; -fx-background-position: center;");
    }

    /**
     * Same, but with an explicit {@code -fx-background-size/-position}
     * so a wallpaper can be shifted toward a side (e.g.
     * {@code "-fx-background-size: cover; -fx-background-position: 88% center;"}).
     *
     * <p>Uses the skin's soft wallpaper variant; without one the backdrop is
     * a plain dark colour.
     */
    public static StackPane backdrop(UiSkin.Wallpaper wallpaper, Node content,
                                     boolean rounded, String fit) {
        Region paint = new Region();
        String url = UiSkin.current().softWallpaper(wallpaper);
        // fit is appended after no-repeat, so the caller's size and position apply. A null url
        // falls back to a plain colour and ignores fit.
        paint.setStyle(url == null
                ? "-fx-background-color: #120c08;"
                : "-fx-background-image: url(\"" + url + "\");"
                        + " -fx-background-repeat: no-repeat;" + fit);
        paint.setMouseTransparent(true);

        // Radial vignette darkening toward the rim, plus a slight darkening
        // toward the right edge.
        Region shade = new Region();
        shade.setStyle(
              "-fx-background-color: "
            + "radial-gradient(center 40% 50%, radius 85%, rgba(0,0,0,0.10), rgba(0,0,0,0.62)), "
            + "linear-gradient(to right, rgba(0,0,0,0.0) 25%, rgba(0,0,0,0.30) 100%);");
        shade.setMouseTransparent(true);

        // Children paint in order: wallpaper, then the shade, then the content on top.
        StackPane scene = new StackPane(paint, shade, content);
        // Shows wherever the wallpaper does not cover. It is the whole look when the skin has no
        // soft wallpaper.
        scene.setStyle("-fx-background-color: #120c08;");
        // With pick-on-bounds off and the wallpaper and shade mouse-transparent, the stack takes
        // events only where content is hit.
        scene.setPickOnBounds(false);
        // Clip to our own size so a "cover" wallpaper can't spill past the frame.
        if (!rounded) {
            Rectangle clip = new Rectangle();
            clip.widthProperty().bind(scene.widthProperty());
            clip.heightProperty().bind(scene.heightProperty());
            scene.setClip(clip);
            return scene;
        }
        Rectangle clip = new Rectangle();
        // An 18 px arc rounds the corners; the square branch above uses the same size bindings
        // with no arc.
        clip.setArcWidth(18);
        clip.setArcHeight(18);
        clip.widthProperty().bind(scene.widthProperty());
        clip.heightProperty().bind(scene.heightProperty());
        scene.setClip(clip);
        return scene;
    }

    /**
     * Horizontal padding given to a window's bottom bar so its buttons clear
     * the corner filigree.
     */
    private static final int CORNER_CLEAR = 104;

    /**
     * Width of the tab clasp art.
     */
    private static final double CLASP_W = 46;

    /**
     * Floats the skin's {@code corner_filigree} at each corner and returns the
     * window wrapped in a stack. No-op (beyond the stack) on skins without the
     * ornament.
     */
    public static StackPane ornate(VBox window) {
        return ornate(window, true);
    }

    /**
     * {@link #ornate}; pass {@code flourish=false} to leave out the
     * {@code title_flourish} under the titlebar.
     */
    public static StackPane ornate(VBox window, boolean flourish) {
        fullText(window);
        StackPane framed = new StackPane(window);
        // Top-aligned, so when the frame is taller than the window the extra space falls below it.
        StackPane.setAlignment(window, Pos.TOP_CENTER);
        // Let the frame shrink below its content's minimum height.
        framed.setMinHeight(0);
        UiSkin skin = UiSkin.current();

        String corner = skin.ornament("corner_filigree");
        if (corner != null) {
            // Width 150 with height 0 and preserveRatio scales the art to 150 px wide at its own
            // aspect ratio. All four views share this one Image.
            Image img = new Image(corner, 150, 0, true, true);
            Pos[] at = {Pos.TOP_LEFT, Pos.TOP_RIGHT, Pos.BOTTOM_LEFT, Pos.BOTTOM_RIGHT};
            for (int i = 0; i < 4; i++) {
                ImageView v = new ImageView(img);
                // One piece of art, drawn for the top-left corner, is mirrored into the others:
                // index 1 flips horizontally, 2 vertically and 3 both, matching the order of at.
                v.setScaleX(i % 2 == 0 ? 1 : -1);
                v.setScaleY(i < 2 ? 1 : -1);
                // Nudge each corner piece one pixel outward.
                v.setTranslateX(i % 2 == 0 ? -1 : 1);
                v.setTranslateY(i < 2 ? -1 : 1);
                v.setMouseTransparent(true);
                StackPane.setAlignment(v, at[i]);
                framed.getChildren().add(v);
            }
            // Inset the action row so no button sits under a corner piece.
            Node last = window.getChildren().isEmpty() ? null
                    : window.getChildren().get(window.getChildren().size() - 1);
            // Only the last child is checked, so the bottom bar must come last, as window() builds
            // it. The padding is appended after any inline style so it overrides an earlier
            // -fx-padding: 8 px top and bottom, CORNER_CLEAR px at each side.
            if (last instanceof Region bar
                    && bar.getStyleClass().contains("forge-bottombar")) {
                String style = bar.getStyle() == null ? "" : bar.getStyle();
                bar.setStyle(style + " -fx-padding: 8 " + CORNER_CLEAR + " 8 " + CORNER_CLEAR + ";");
            }
        }

        String flourishArt = flourish ? skin.ornament("title_flourish") : null;
        // Child 0 is taken as the titlebar, as window() builds it. The flourish is skipped when
        // the first child is not a Region.
        if (flourishArt != null && !window.getChildren().isEmpty()
                && window.getChildren().get(0) instanceof Region bar) {
            ImageView v = new ImageView(new Image(flourishArt, 340, 0, true, true));
            v.setMouseTransparent(true);
            StackPane.setAlignment(v, Pos.TOP_CENTER);
            // Centre the motif on the titlebar's bottom edge so its lower half
            // hangs below it; follows the titlebar whenever its bounds change.
            double half = v.getImage().getHeight() / 2;
            // Bound to the bar's bounds so the motif follows the titlebar as it resizes or moves.
            // The bar's coordinates are relative to the window, which is pinned to the top of this
            // stack, so they line up with the stack's top edge. half is read once; the sized Image
            // constructor loads synchronously, so the height is already known.
            v.translateYProperty().bind(Bindings.createDoubleBinding(
                    () -> bar.getBoundsInParent().getMaxY() - half,
                    bar.boundsInParentProperty()));
            framed.getChildren().add(v);
        }
        return framed;
    }

    /**
     * Recursively keep non-wrapping {@link Labeled} nodes from shrinking
     * below their preferred width, so their text is not truncated with an
     * ellipsis. Walks scroll pane and tab contents too.
     */
    public static void fullText(Node root) {
        if (root instanceof Labeled l) {
            // -1 is Region.USE_COMPUTED_SIZE, so only labels with no explicit minimum width are
            // changed; a minimum set by the caller is kept. Wrapping labels are skipped because
            // they are meant to shrink and reflow.
            if (!l.isWrapText() && l.getMinWidth() == Region.USE_COMPUTED_SIZE) {
                l.setMinWidth(Region.USE_PREF_SIZE);
            }
        }
        // Scroll pane and tab content can't be reached through the children list until the
        // control's skin is built, so they are walked explicitly. Once skinned, a node may be
        // visited twice, and the minimum-width check makes that harmless.
        if (root instanceof ScrollPane sp && sp.getContent() != null) {
            fullText(sp.getContent());
        }
        if (root instanceof TabPane tp) {
            for (Tab t : tp.getTabs()) {
                if (t.getContent() != null) {
                    fullText(t.getContent());
                }
            }
        }
        // Labeled is itself a Parent, so its graphic is walked too. Nodes added after this call
        // are not covered.
        if (root instanceof Parent p) {
            for (Node c : p.getChildrenUnmodifiable()) {
                fullText(c);
            }
        }
    }

    // ===== Composite builders =====

    /**
     * Add style classes to a node, fluently.
     */
    public static <T extends Node> T styled(T node, String... classes) {
        node.getStyleClass().addAll(classes);
        return node;
    }

    /**
     * Assemble a {@code forge-window}: a titlebar, an optional strip, a
     * recessed well for the body, and an optional bottom action row.
     */
    public static VBox window(String title, String closeTip, Runnable onClose,
                              Node strip, Node body, Node bottom) {
        VBox well = styled(new VBox(body), "forge-well");
        well.setPadding(new Insets(10));
        VBox.setVgrow(body, Priority.ALWAYS);
        // Let the well shrink and clip its content, so tall content can't
        // paint over the window's border.
        VBox.setVgrow(well, Priority.ALWAYS);
        // Without a zero minimum the VBox could never shrink the well below its content. The clip
        // then hides the overflow.
        well.setMinHeight(0);
        Rectangle wellClip = new Rectangle();
        wellClip.widthProperty().bind(well.widthProperty());
        wellClip.heightProperty().bind(well.heightProperty());
        well.setClip(wellClip);
        // With no bottom bar the well is the window's last child, and this class marks it as such
        // for the stylesheet.
        if (bottom == null) {
            well.getStyleClass().add("forge-well-last");
        }

        // The titlebar stays child 0 and the optional bottom bar stays last; ornate() relies on
        // both positions.
        VBox window = styled(new VBox(titleBar(title, closeTip, onClose)), "forge-window");
        if (strip != null) {
            window.getChildren().add(strip);
        }
        window.getChildren().add(well);
        if (bottom != null) {
            window.getChildren().add(bottom);
        }
        window.setPadding(new Insets(3));
        return window;
    }

    /**
     * Wrap a window in the standard screen frame: background root, consistent
     * outer padding, and the window filling the remaining space.
     */
    public static VBox screen(Node window, Insets padding) {
        VBox root = styled(apply(new VBox(window)), "forge-screen");
        root.setPadding(padding);
        VBox.setVgrow(window, Priority.ALWAYS);
        return root;
    }

    /**
     * {@link #screen} with the skin's wallpaper layered under everything,
     * translucent-glass window styling, and the skin's ornament treatment.
     */
    public static StackPane screen(UiSkin.Wallpaper wallpaper, Node window, Insets padding) {
        window.getStyleClass().add("forge-window-glass");
        // Only a VBox window gets the corner and flourish ornaments; other nodes are framed as
        // they are.
        Node framed = window instanceof VBox wv ? ornate(wv) : window;
        StackPane holder = new StackPane(framed);
        holder.setPadding(padding);
        StackPane.setAlignment(framed, Pos.TOP_CENTER);
        // Full-bleed: square clip.
        return skin(backdrop(wallpaper, holder, false));
    }

    /**
     * A tab strip aligned to the bottom so active tabs ride the window's top
     * border line. With the skin's {@code tab_clasp} the active tab wears a
     * clasp over its top edge.
     *
     * @see #tab(String, boolean)
     */
    public static HBox tabStrip(Node... children) {
        HBox strip = styled(row(4, children), "forge-tabstrip");
        strip.setAlignment(Pos.BOTTOM_LEFT);
        clasp(strip);
        return strip;
    }

    /**
     * The skin's {@link UiSkin#ornament} art at the given width, or null on a
     * skin that doesn't have it.
     */
    public static ImageView ornament(String name, double width) {
        String art = UiSkin.current().ornament(name);
        // Callers must handle null on skins without this art.
        return art == null ? null : new ImageView(new Image(art, width, 0, true, true));
    }

    /**
     * Float a node over a container: unmanaged, mouse-transparent, drawn
     * above its siblings, and positioned at {@code at} with {@code inset}
     * from the side and {@code overhang} (fraction of its height) past the
     * top or bottom edge. Re-placed whenever the host or the piece resizes.
     */
    public static <T extends Node> T pin(Pane host, T piece, Pos at,
                                         double inset, double overhang) {
        // The host's layout ignores the piece, so it never shifts siblings. Only the listeners
        // below place it.
        piece.setManaged(false);
        piece.setMouseTransparent(true);
        // The default view order is 0, so -1 draws the piece over every sibling whatever its place
        // in the child list.
        piece.setViewOrder(-1);
        Runnable place = () -> {
            if (piece instanceof Parent p) {
                // Unmanaged nodes are never sized by the host's layout, so the piece sizes itself
                // here. A size change fires the layout-bounds listener and runs this again; that
                // stops once the bounds stop changing.
                p.autosize(); // size from content regardless of host size
            }
            Bounds b = piece.getLayoutBounds();
            double w = host.getWidth(), h = host.getHeight();
            // inset counts from the chosen side and is ignored when centred. For RIGHT, a 300 px
            // host with a 132 px piece and inset 8 gives x = 300 - 132 - 8 = 160.
            double x = switch (at.getHpos()) {
                case LEFT -> inset;
                case RIGHT -> w - b.getWidth() - inset;
                default -> (w - b.getWidth()) / 2;
            };
            double y = switch (at.getVpos()) {
                // overhang is the fraction of the piece's height outside the host. A 40 px piece
                // with overhang 0.4 sits at y = -16 on TOP (16 px above the edge, 24 inside) and
                // at h - 24 on BOTTOM (16 px below). CENTER ignores overhang.
                case TOP -> -b.getHeight() * overhang;
                case BOTTOM -> h - b.getHeight() * (1 - overhang);
                default -> (h - b.getHeight()) / 2;
            };
            piece.relocate(x, y);
        };
        host.widthProperty().addListener((o, a, c) -> place.run());
        host.heightProperty().addListener((o, a, c) -> place.run());
        // Re-place when the piece itself resizes.
        piece.layoutBoundsProperty().addListener((o, a, c) -> place.run());
        host.getChildren().add(piece);
        place.run();
        return piece;
    }

    /**
     * Mark a row as locked: drop its slot/panel styling, tag it
     * {@code forge-locked}, and pin the skin's {@code lock_chain} art at its
     * right edge when the skin has it.
     */
    public static <T extends Pane> T locked(T row) {
        // removeAll drops every occurrence of these classes.
        row.getStyleClass().removeAll("forge-slot", "forge-panel");
        styled(row, "forge-locked");
        ImageView chain = ornament("lock_chain", 132);
        if (chain != null) {
            // The vertical position is centred, so the overhang of 0.0 has no effect. The chain
            // sits 8 px in from the right edge.
            pin(row, styled(chain, "forge-lock-chain"), Pos.CENTER_RIGHT, 8, 0.0);
        }
        return row;
    }

    /**
     * Float {@code text} on the {@code ribbon_featured} art across the top
     * edge of {@code tile}, straddling the rim. Returns the tile unchanged on
     * skins without the art.
     */
    public static <T extends Pane> T ribbon(T tile, String text) {
        ImageView art = ornament("ribbon_featured", 176);
        if (art == null) {
            return tile;
        }
        Label word = label(text, "forge-ribbon-text");
        StackPane band = new StackPane(art, word);
        // 40% of the band's height sticks out above the tile's top edge.
        pin(tile, band, Pos.TOP_CENTER, 0.0, 0.4);
        return tile;
    }

    /**
     * Overlays a {@code tab_clasp} over whichever tab is active.
     * Tracks style-class swaps and tab moves, so it survives
     * {@link #tab(String, boolean)} state changes with no wiring in
     * the screens above.
     */
    private static void clasp(HBox strip) {
        String art = UiSkin.current().ornament("tab_clasp");
        if (art == null) {
            return;
        }
        ImageView clasp = new ImageView(new Image(art, CLASP_W, 0, true, true));
        clasp.setManaged(false);        // strip layout can't shift it
        clasp.setMouseTransparent(true);
        clasp.setViewOrder(-1);         // above the tabs
        Runnable place = () -> {
            Node open = null;
            // If several tabs are tagged active, the last one wins. The clasp itself is skipped.
            for (Node n : strip.getChildren()) {
                if (n != clasp && n.getStyleClass().contains("forge-tab-active")) {
                    open = n;
                }
            }
            // Hidden rather than removed when no tab is active, so it comes back once one is.
            clasp.setVisible(open != null);
            if (open == null) {
                return;
            }
            // Straddle the tab's top edge, centred horizontally.
            Bounds b = open.getLayoutBounds();
            // Centred over the tab. A tab at layoutX 100 and 80 px wide, with the 46 px clasp,
            // gives x = 100 + (80 - 46) / 2 = 117. getMinX and getMinY allow for layout bounds
            // that don't start at 0.
            clasp.setLayoutX(open.getLayoutX() + b.getMinX()
                    + (b.getWidth() - clasp.getImage().getWidth()) / 2);
            // Half the clasp's height rises above the tab's top edge.
            clasp.setLayoutY(open.getLayoutY() + b.getMinY()
                    - clasp.getImage().getHeight() / 2);
        };
        Consumer<Node> watch = n -> {
            if (n == clasp) {
                return;
            }
            // A style-class change catches a tab switching its active state, and a bounds change
            // catches moves and resizes. Both re-place the clasp.
            n.getStyleClass().addListener((InvalidationListener) c -> place.run());
            n.boundsInParentProperty().addListener((o, a, c) -> place.run());
        };
        strip.getChildren().forEach(watch);
        // Registered before the clasp is added, so adding it also triggers the first placement;
        // watch skips the clasp. Placement reruns on every list change, including removal of the
        // active tab.
        strip.getChildren().addListener((ListChangeListener<Node>) c -> {
            while (c.next()) {
                c.getAddedSubList().forEach(watch);
            }
            place.run();
        });
        // Unmanaged, so it takes no part in the strip's layout.
        strip.getChildren().add(clasp);
    }

    /**
     * A {@code forge-toolbar} action row above the body.
     */
    public static HBox toolbar(Node... children) {
        return styled(row(8, children), "forge-toolbar");
    }

    /**
     * The bottom action row.
     */
    public static HBox bottomBar(Node... children) {
        return styled(row(10, children), "forge-bottombar");
    }

    /**
     * The titlebar: title centered, close button at the right. Pass a null
     * {@code onClose} to keep the close button hidden.
     */
    public static StackPane titleBar(String title, String closeTip, Runnable onClose) {
        Label name = label(title, "forge-title");
        Button close = UiSfx.attach(styled(new Button("\u2715"), "forge-close"), "ui_close");
        close.setTooltip(new Tooltip(closeTip));
        // Hidden but still in the stack, so it still counts toward the bar's size. The tooltip is
        // set either way.
        if (onClose == null) {
            close.setVisible(false);
        } else {
            close.setOnAction(e -> onClose.run());
        }
        StackPane bar = styled(new StackPane(name, close), "forge-titlebar");
        // Never shrink the titlebar below its preferred height.
        bar.setMinHeight(Region.USE_PREF_SIZE);
        StackPane.setAlignment(name, Pos.CENTER);
        StackPane.setAlignment(close, Pos.CENTER_RIGHT);
        return bar;
    }

    /**
     * A tab in the strip above the window body.
     *
     * @see #tabStrip
     */
    public static Button tab(String text, boolean active) {
        Button b = UiSfx.attach(styled(new Button(text), "forge-tab"), "ui_tab");
        if (active) {
            b.getStyleClass().add("forge-tab-active");
        }
        return b;
    }

    /**
     * A carved primary command button.
     */
    public static Button button(String text) {
        return UiSfx.attach(styled(new Button(text), "forge-button"), "ui_click");
    }

    /**
     * A quiet command button — same carved language, subdued treatment.
     */
    public static Button quietButton(String text) {
        return UiSfx.attach(styled(
                        new Button(text), "forge-button", "forge-button-quiet"),
                "ui_click_quiet");
    }

    /**
     * A two-state toggle, styled {@code forge-toggle-on} or
     * {@code forge-toggle-off}; buttons not yet styled get the quiet button
     * look.
     */
    public static <T extends ButtonBase> T toggle(T b, boolean on) {
        // Only a button without forge-button gets the quiet look; one already styled keeps its
        // treatment.
        if (!b.getStyleClass().contains("forge-button")) {
            b.getStyleClass().addAll("forge-button", "forge-button-quiet");
        }
        // The old state classes go first, so exactly one of on and off remains.
        b.getStyleClass().removeAll("forge-toggle-on", "forge-toggle-off");
        b.getStyleClass().add(on ? "forge-toggle-on" : "forge-toggle-off");
        return b;
    }

    /**
     * A command button with a currency amount (e.g. "Summon  [c] 20"); when
     * not affordable it reads "Need" followed by the amount.
     */
    public static Button costButton(String text, Node icon, int cost, boolean affordable) {
        // An unaffordable button shows "Need" in place of its text and plays a denied sound
        // instead of the purchase one.
        Button b = UiSfx.attach(button(affordable ? text : "Need"),
                affordable ? "purchase_gems" : "ui_denied");
        b.setGraphic(row(4, icon, amount(String.valueOf(cost), affordable)));
        if (!affordable) {
            // The graphic goes after the text, so the button reads "Need", then the icon and
            // amount.
            b.setContentDisplay(ContentDisplay.RIGHT);
            b.getStyleClass().add("forge-button-short");
        }
        return b;
    }

    /**
     * A 0..1 slider that reports every value change.
     */
    public static Slider slider(double value, DoubleConsumer onChange) {
        Slider s = styled(new Slider(0, 1, value), "forge-slider");
        // Fires only on changes, so onChange is never called with the initial value.
        s.valueProperty().addListener((o, a, b) -> onChange.accept(b.doubleValue()));
        return s;
    }

    /**
     * A themed label with the given semantic classes (forge-title, forge-subtitle, ...).
     */
    public static Label label(String text, String... classes) {
        return styled(new Label(text), classes);
    }

    /**
     * Currency-colored number — {@code forge-amount}, {@code forge-short}, ...
     */
    public static Label amount(String text, boolean enough) {
        return label(text, enough ? "forge-amount" : "forge-short");
    }

    /**
     * Have/need readout, styled short when have is below need.
     */
    public static Label count(int have, int need) {
        // Equal counts as enough: 3/3 is forge-enough, 2/3 is forge-short.
        return label(have + "/" + need, have >= need ? "forge-enough" : "forge-short");
    }

    /**
     * Status line — styled bad for errors, good for confirmations.
     */
    public static Label status(String text, boolean bad) {
        // Null text shows as an empty line.
        return label(text == null ? "" : text,
                bad ? "forge-status-bad" : "forge-status-good");
    }

    /**
     * A capsule that frames a currency glyph plus its amount.
     */
    public static HBox pill(Node... children) {
        return styled(row(6, children), "forge-pill");
    }

    /**
     * An expanding gap that pushes later toolbar children to the right edge.
     */
    public static Region spacer() {
        Region r = new Region();
        HBox.setHgrow(r, Priority.ALWAYS);
        return r;
    }

    /**
     * Horizontal row with uniform spacing.
     */
    public static HBox row(double gap, Node... nodes) {
        HBox row = new HBox(gap, nodes);
        row.setAlignment(Pos.CENTER_LEFT);
        return row;
    }

    // Currency art, keyed by file name under /ui/currency/ (null when missing).
    // When a PNG is missing or fails to load, the vector version below
    // is drawn instead.
    private static final Map<String, Image> currencyArt = new HashMap<>();

    /** Draws /ui/currency/FILE into size×size, or reports failure. */
    private static boolean drawCurrencyArt(GraphicsContext g, String file, double size) {
        // containsKey rather than get, so a missing file is cached as null and not looked up
        // again.
        if (!currencyArt.containsKey(file)) {
            URL url = Assets.url(ForgeTheme.class, "/ui/currency/" + file);
            currencyArt.put(file, url == null ? null : new Image(url.toExternalForm()));
        }
        Image art = currencyArt.get(file);
        // An image that failed to load stays cached, so that glyph falls back to its vector
        // drawing every time.
        if (art != null && !art.isError()) {
            g.setImageSmoothing(true);
            g.drawImage(art, 0, 0, size, size);
            return true;
        }
        return false;
    }

    // ===== Currency glyphs =====
    // Each draws the unit art when present, otherwise a vector fallback.

    /**
     * Gold coin glyph.
     */
    public static Canvas coin(double size) {
        Canvas c = new Canvas(size, size);
        GraphicsContext g = c.getGraphicsContext2D();
        if (drawCurrencyArt(g, "gold_coin.png", size)) {
            return c;
        }
        g.setFill(Color.web("#4a2a08"));
        g.fillOval(0, 0, size, size);
        g.setFill(new RadialGradient(0, 0, 0.35, 0.3, 0.8, true, CycleMethod.NO_CYCLE,
                new Stop(0, Color.web("#fff3b0")),
                new Stop(0.45, Color.web("#f0c050")),
                new Stop(1, Color.web("#a8661c"))));
        // Inset 1 px on each side so the darker disc underneath shows as a rim.
        g.fillOval(1, 1, size - 2, size - 2);
        g.setStroke(Color.web("#8a5414"));
        // The line width scales with size but never drops below 1 px: 28 px gives 2, and 10 px
        // gives 1.
        g.setLineWidth(Math.max(1, size / 14));
        g.strokeOval(size * 0.24, size * 0.24, size * 0.52, size * 0.52);
        return c;
    }

    /**
     * Gem glyph — a teal diamond with facet lines.
     */
    public static Canvas gem(double size) {
        Canvas c = new Canvas(size, size);
        GraphicsContext g = c.getGraphicsContext2D();
        if (drawCurrencyArt(g, "gem.png", size)) {
            return c;
        }
        // Diamond points go top, right, bottom, left. The equator line joins the left and right
        // points at 42% of the height.
        double[] xs = {size * 0.5, size * 0.95, size * 0.5, size * 0.05};
        double[] ys = {size * 0.04, size * 0.42, size * 0.96, size * 0.42};

        g.setFill(new LinearGradient(0, 0, 0, 1, true, CycleMethod.NO_CYCLE,
                new Stop(0, Color.web("#d8fff6")),
                new Stop(0.45, Color.web("#46c2ae")),
                new Stop(1, Color.web("#0f4e45"))));
        g.fillPolygon(xs, ys, 4);

        // Dark outline, then the facet lines (equator + vertical axis).
        g.setStroke(Color.web("#0a302a"));
        g.setLineWidth(Math.max(1, size / 16));
        g.strokePolygon(xs, ys, 4);
        g.setStroke(Color.web("#e8fffa", 0.7));
        g.strokeLine(size * 0.05, size * 0.42, size * 0.95, size * 0.42);
        g.strokeLine(size * 0.5, size * 0.04, size * 0.5, size * 0.96);
        return c;
    }

    /**
     * Ruby glyph — a flat-topped red pentagon with facet lines.
     */
    public static Canvas ruby(double size) {
        Canvas c = new Canvas(size, size);
        GraphicsContext g = c.getGraphicsContext2D();
        if (drawCurrencyArt(g, "ruby.png", size)) {
            return c;
        }
        // Pentagonal outline: flat table on top, girdle corners, point at the bottom.
        double[] xs = {size * 0.28, size * 0.72, size * 0.96, size * 0.5, size * 0.04};
        double[] ys = {size * 0.1, size * 0.1, size * 0.38, size * 0.94, size * 0.38};

        g.setFill(new LinearGradient(0, 0, 0.6, 1, true, CycleMethod.NO_CYCLE,
                new Stop(0, Color.web("#ffd0d6")),
                new Stop(0.4, Color.web("#e0445a")),
                new Stop(1, Color.web("#5a0a18"))));
        g.fillPolygon(xs, ys, 5);

        g.setStroke(Color.web("#3a0610"));
        g.setLineWidth(Math.max(1, size / 16));
        g.strokePolygon(xs, ys, 5);
        g.setStroke(Color.web("#ffe8ec", 0.65));
        g.strokeLine(size * 0.04, size * 0.38, size * 0.96, size * 0.38);   // girdle
        g.strokeLine(size * 0.36, size * 0.38, size * 0.5, size * 0.94);    // left face
        g.strokeLine(size * 0.64, size * 0.38, size * 0.5, size * 0.94);    // right face
        return c;
    }

    /**
     * Crystal glyph — a blue six-sided prism.
     */
    public static Canvas crystal(double size) {
        Canvas c = new Canvas(size, size);
        GraphicsContext g = c.getGraphicsContext2D();
        if (drawCurrencyArt(g, "crystal.png", size)) {
            return c;
        }
        double[] xs = {size * 0.5, size * 0.82, size * 0.82, size * 0.5, size * 0.18, size * 0.18};
        double[] ys = {size * 0.02, size * 0.26, size * 0.74, size * 0.98, size * 0.74, size * 0.26};

        g.setFill(new LinearGradient(0, 0, 1, 0.4, true, CycleMethod.NO_CYCLE,
                new Stop(0, Color.web("#f0fbff")),
                new Stop(0.45, Color.web("#7cc4f0")),
                new Stop(1, Color.web("#1d4a7a"))));
        g.fillPolygon(xs, ys, 6);

        g.setStroke(Color.web("#0c2440"));
        g.setLineWidth(Math.max(1, size / 16));
        g.strokePolygon(xs, ys, 6);
        g.setStroke(Color.web("#f4fcff", 0.7));
        g.strokeLine(size * 0.5, size * 0.02, size * 0.5, size * 0.98);     // prism axis
        g.strokeLine(size * 0.18, size * 0.26, size * 0.5, size * 0.42);    // upper-left cap
        g.strokeLine(size * 0.82, size * 0.26, size * 0.5, size * 0.42);    // upper-right cap
        return c;
    }

    /**
     * Honor medal glyph — a gold medal on a red ribbon, stamped with a star.
     */
    public static Canvas medal(double size) {
        Canvas c = new Canvas(size, size);
        GraphicsContext g = c.getGraphicsContext2D();
        if (drawCurrencyArt(g, "honor_medal.png", size)) {
            return c;
        }
        // Ribbon hanging behind the medal.
        g.setFill(Color.web("#8e1f24"));
        g.fillPolygon(new double[]{size * 0.22, size * 0.42, size * 0.5, size * 0.3},
                new double[]{0, 0, size * 0.42, size * 0.42}, 4);
        g.fillPolygon(new double[]{size * 0.58, size * 0.78, size * 0.7, size * 0.5},
                new double[]{0, 0, size * 0.42, size * 0.42}, 4);

        // Medal body.
        double d = size * 0.68;
        double x = (size - d) / 2;
        // One pixel above the bottom, so the medal body sits inside the canvas.
        double y = size - d - 1;
        g.setFill(Color.web("#4a2a08"));
        g.fillOval(x, y, d, d);
        g.setFill(new RadialGradient(0, 0, 0.35, 0.3, 0.8, true, CycleMethod.NO_CYCLE,
                new Stop(0, Color.web("#fbe7b0")),
                new Stop(0.5, Color.web("#d9b36a")),
                new Stop(1, Color.web("#7a4a1c"))));
        g.fillOval(x + 1, y + 1, d - 2, d - 2);

        // A small five-pointed star stamped in the medal.
        double cx = size / 2, cy = y + d / 2, ro = d * 0.3, ri = ro * 0.45;
        double[] sx = new double[10];
        double[] sy = new double[10];
        // Ten vertices alternate between the outer and inner radius, 36 degrees apart. They start
        // at -90 degrees, so one point faces straight up. At size 32 the medal is 21.76 px across,
        // ro is about 6.5 px and ri about 2.9 px.
        for (int i = 0; i < 10; i++) {
            double r = (i % 2 == 0) ? ro : ri;
            double a = -Math.PI / 2 + i * Math.PI / 5;
            sx[i] = cx + r * Math.cos(a);
            sy[i] = cy + r * Math.sin(a);
        }
        g.setFill(Color.web("#6a3c12"));
        g.fillPolygon(sx, sy, 10);
        return c;
    }

    // ===== Image slicing =====

    /**
     * Draw {@code img} into the rect {@code (x, y, w, h)} with CSS-style
     * 9-slice: the four corners are painted at fixed size, the four edges
     * stretch along one axis, and the centre stretches both.
     * {@code slice} = {top, right, bottom, left} in image pixels;
     * {@code edge} = {top, right, bottom, left} in the destination rect.
     * Empty cells are skipped.
     */
    public static void drawSlices(GraphicsContext g, Image img,
                                   double x, double y, double w, double h,
                                   double[] slice, double[] edge) {
        double iw = img.getWidth(), ih = img.getHeight();
        // Source cut lines in image pixels. A 100 px wide image with left 20 and right 30 gives
        // columns at 0, 20, 70 and 100. dx does the same in the destination.
        double[] sx = {0, slice[3], iw - slice[1], iw};
        double[] sy = {0, slice[0], ih - slice[2], ih};
        double[] dx = {x, x + edge[3], x + w - edge[1], x + w};
        double[] dy = {y, y + edge[0], y + h - edge[2], y + h};
        for (int r = 0; r < 3; r++) {
            for (int c = 0; c < 3; c++) {
                double sw = sx[c + 1] - sx[c], sh = sy[r + 1] - sy[r];
                double dw = dx[c + 1] - dx[c], dh = dy[r + 1] - dy[r];
                // Cells of zero or negative size are skipped. This also happens when the edges add
                // up to more than the destination width or height.
                if (sw > 0 && sh > 0 && dw > 0 && dh > 0) {
                    g.drawImage(img, sx[c], sy[r], sw, sh, dx[c], dy[r], dw, dh);
                }
            }
        }
    }

    // ===== Pointer arrow =====

    /**
     * A solid right-pointing block arrow filled with a vertical yellow-green
     * gradient, a dark outline and a soft glow, sized {@code w} by {@code h}.
     */
    public static Canvas arrow(double w, double h) {
        Canvas c = new Canvas(w, h);
        GraphicsContext g = c.getGraphicsContext2D();
        // The 3 px padding keeps the 1.5 px outline inside the canvas.
        double pad = 3;
        double headLen = w * 0.42;       // length of the head
        double shaftH = h * 0.22;        // shaft half-height
        double cy = h / 2;
        // Block arrow: shaft to the left, head widens from shaft to a point.
        double[] xs = {pad, w - pad - headLen, w - pad - headLen, w - pad,
                       w - pad - headLen, w - pad - headLen, pad};
        // Seven points: shaft top-left, head base top, head top corner, tip, head bottom corner,
        // head base bottom, shaft bottom-left. For w 60 and h 30: headLen is 25.2, the shaft runs
        // from x 3 to 31.8 between y 8.4 and 21.6, and the tip is at x 57, y 15.
        double[] ys = {cy - shaftH, cy - shaftH, pad, cy, h - pad, cy + shaftH, cy + shaftH};
        g.setFill(new LinearGradient(0, 0, 0, 1, true, CycleMethod.NO_CYCLE,
                new Stop(0, Color.web("#f8ffa8")),   // bright top highlight
                new Stop(0.5, Color.web("#d6ee3a")), // body
                new Stop(1, Color.web("#8aa612"))));  // deep belly
        g.fillPolygon(xs, ys, xs.length);
        g.setStroke(Color.web("#2a3306"));
        g.setLineWidth(1.5);
        g.strokePolygon(xs, ys, xs.length);
        // The glow is a node effect, so it spreads beyond the canvas edges.
        c.setEffect(new DropShadow(10, Color.web("#e6f53e", 0.5)));
        return c;
    }
}

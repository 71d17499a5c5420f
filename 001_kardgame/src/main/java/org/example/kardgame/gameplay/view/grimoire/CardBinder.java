package org.example.kardgame.gameplay.view.grimoire;

import java.util.List;
import java.util.function.Function;

import javafx.animation.FadeTransition;
import javafx.animation.ParallelTransition;
import javafx.animation.TranslateTransition;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.input.ScrollEvent;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;
import javafx.scene.layout.Priority;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.scene.text.TextAlignment;
import javafx.util.Duration;

import org.example.kardgame.gameplay.model.card.Card;
import org.example.kardgame.ui.ForgeTheme;
import org.example.kardgame.ui.UiSfx;

/** The facing pages: nine card sleeves laid out in a 3x3 grid and fitted to
 *  the available space, a pager under them, and wheel scrolling that turns
 *  pages. The grid holds fixed cells and scales the tiles inside them. */
final class CardBinder {

    static final int COLS = 3, ROWS = 3, PER_PAGE = COLS * ROWS;

    private static final double HGAP = 10, VGAP = 2;
    private static final double MAX_SCALE = 2.2;  // upper bound on sleeve scaling
    private static final double SCROLL_PER_PAGE = 40;
    private static final long SCROLL_REST_MS = 250;

    private final Function<Card, CardTile> tileFor;
    private final SleeveGrid sleeves = new SleeveGrid();
    private final Label note = ForgeTheme.label("", "forge-caption");
    private final Label pageLabel = ForgeTheme.label("", "forge-text", "forge-strong");
    private final Button prev = ForgeTheme.styled(ForgeTheme.quietButton("◀"), "forge-compact");
    private final Button next = ForgeTheme.styled(ForgeTheme.quietButton("▶"), "forge-compact");
    private final HBox pager = ForgeTheme.row(10, prev, pageLabel, next);
    private final VBox root;

    private List<Card> cards = List.of();
    private int page;
    /**
     * Starting at -1 means the first show() always goes through render().
     */
    private int shownPage = -1;        // page currently drawn; -1 = never
    private ParallelTransition turning;
    private double scrolled;
    private long lastScroll, lastTurn;

    CardBinder(Function<Card, CardTile> tileFor) {
        this.tileFor = tileFor;

        for (Button b : new Button[]{prev, next}) {
            b.setText("");
            b.getStyleClass().setAll("button", "grimoire-icon");
            b.setGraphic(GrimoireView.icon("page_arrow.png", 22));
            b.setMinSize(36, 24);
        }
        prev.getGraphic().setScaleX(-1);
        prev.setOnAction(e -> turn(-1));
        next.setOnAction(e -> turn(1));
        pageLabel.setMinWidth(100);
        pageLabel.setAlignment(Pos.CENTER);
        pager.setAlignment(Pos.CENTER);

        note.setWrapText(true);
        note.setTextAlignment(TextAlignment.CENTER);
        note.setMaxWidth(320);

        StackPane leaf = new StackPane(sleeves, note);
        VBox.setVgrow(leaf, Priority.ALWAYS);   // the page area takes the spare height
        root = new VBox(VGAP, leaf, pager);
        root.setPadding(Insets.EMPTY);
        root.addEventHandler(ScrollEvent.SCROLL, this::onScroll);
    }

    Node getRoot() { return root; }

    void firstPage() { page = 0; }

    /** Bind a set of cards. Re-showing the same set on the same page just
     *  repaints each tile; anything else rebuilds the page. */
    void show(List<? extends Card> cards, String emptyNote) {
        // Compared before this.cards is replaced. This is element-wise list equality, not
        // identity.
        boolean same = cards.equals(this.cards);
        // The snapshot keeps later changes to the caller's list out of the binder. List.copyOf
        // throws on null elements.
        this.cards = List.copyOf(cards);
        note.setText(emptyNote);
        // Clamps a stale page into range, for example after the set shrinks. The result is at
        // least 0 even when empty.
        page = Math.max(0, Math.min(page, pageCount() - 1));
        if (same && page == shownPage) {
            // The cast relies on every sleeve child having come from tileFor.
            for (Node n : sleeves.getChildren()) ((CardTile) n).repaint();
        } else {
            render();
        }
    }

    private int pageCount() {
        // Ceiling division with at least one page: 0 cards gives 1 page, 9 gives 1, and 10 gives
        // 2.
        return Math.max(1, (cards.size() + PER_PAGE - 1) / PER_PAGE);
    }

    private void render() {
        sleeves.getChildren().clear();
        if (!cards.isEmpty()) {
            // Always fills all nine sleeves. Slots past the end ask tileFor for a tile with a null
            // card.
            for (int i = page * PER_PAGE; i < (page + 1) * PER_PAGE; i++) {
                sleeves.getChildren().add(tileFor.apply(i < cards.size() ? cards.get(i) : null));
            }
        }
        note.setVisible(cards.isEmpty());
        pager.setVisible(!cards.isEmpty());
        pageLabel.setText("Page " + (page + 1) + " / " + pageCount());
        prev.setDisable(page == 0);
        next.setDisable(page >= pageCount() - 1);
        shownPage = page;
    }

    private void turn(int by) {
        // Clamped to valid pages. At either end this returns with no sound, render or animation.
        int to = Math.max(0, Math.min(page + by, pageCount() - 1));
        if (to == page) return;
        page = to;
        UiSfx.play("grimoire_page_turn");
        render();

        // Stops a running turn so two transitions don't drive opacity and translation at once.
        if (turning != null) turning.stop();
        sleeves.setOpacity(0.15);
        // Next (+1) starts 28px right, previous (-1) starts 28px left; both slide back to 0.
        sleeves.setTranslateX(Math.signum(by) * 28f);  // pulled toward the spine we turned from
        FadeTransition fade = new FadeTransition(Duration.millis(170), sleeves);
        fade.setToValue(1);
        TranslateTransition slide = new TranslateTransition(Duration.millis(170), sleeves);
        slide.setToX(0);
        turning = new ParallelTransition(fade, slide);
        turning.play();
    }

    /** Wheel scroll turns pages. Inertia is dropped, the accumulator resets
     *  while the wheel is at rest, and a turn keeps a cooldown so one flick
     *  can't turn the entire book. */
    private void onScroll(ScrollEvent e) {
        // Returns before consume(), so with no cards, or during inertia, the event still reaches
        // parents.
        if (e.isInertia() || cards.isEmpty()) return;
        long now = System.currentTimeMillis();
        e.consume();
        // A pause longer than 250ms discards the partial accumulation from an earlier gesture.
        if (now - lastScroll > SCROLL_REST_MS) scrolled = 0;
        lastScroll = now;
        // During the cooldown after a turn, deltas are consumed but not accumulated.
        if (now - lastTurn < SCROLL_REST_MS) return;

        // deltaY is the wheel on most mice; Shift+wheel (and horizontal wheels) arrive as deltaX
        scrolled += Math.abs(e.getDeltaX()) > Math.abs(e.getDeltaY()) ? e.getDeltaX() : e.getDeltaY();
        if (Math.abs(scrolled) < SCROLL_PER_PAGE) return;
        // Scrolling down or left (negative delta) goes to the next page.
        turn(scrolled < 0 ? 1 : -1);   // negative delta reads as "next"
        scrolled = 0;
        lastTurn = now;
    }

    /**
     * A plain Pane laying its children into a fixed 3x3 grid at the first
     * tile's preferred size times a uniform scale, centered in the pane.
     */
    private static final class SleeveGrid extends Pane {

        @Override protected void layoutChildren() {
            if (getChildren().isEmpty()) return;
            Node first = getChildren().get(0);
            // Every cell takes the first tile's preferred size, so tiles are assumed to share one
            // size.
            double tw = first.prefWidth(-1), th = first.prefHeight(-1);
            double w = getWidth() - snappedLeftInset() - snappedRightInset();
            double h = getHeight() - snappedTopInset() - snappedBottomInset();
            // Uses the tighter of the width fit and height fit, capped at 2.2. For example, w =
            // 410 and tw = 130 gives (410 - 20) / 390 = 1.0.
            double scale = Math.min(MAX_SCALE, Math.min(
                    (w - HGAP * (COLS - 1)) / (COLS * tw),
                    (h - VGAP * (ROWS - 1)) / (ROWS * th)));
            // Max(0) guards panes smaller than the gaps. Floor keeps the cells on whole pixels.
            double cw = Math.floor(tw * Math.max(0, scale));
            double ch = Math.floor(th * Math.max(0, scale));
            // Splits the leftover space evenly on both sides. It can go negative when the gaps
            // alone overflow.
            double x0 = snappedLeftInset() + Math.round((w - COLS * cw - HGAP * (COLS - 1)) / 2);
            double y0 = snappedTopInset() + Math.round((h - ROWS * ch - VGAP * (ROWS - 1)) / 2);
            for (int i = 0; i < getChildren().size(); i++) {
                getChildren().get(i).resizeRelocate(
                        x0 + (i % COLS) * (cw + HGAP), y0 + (i / COLS) * (ch + VGAP), cw, ch);
            }
        }

        // Fixed preferred width; with no tiles yet the height assumes 190px tiles
        @Override protected double computePrefWidth(double h) { return 410; }
        @Override protected double computePrefHeight(double w) {
            // This is the same cell height that layoutChildren uses at scale 1.
            double th = getChildren().isEmpty() ? 190 : getChildren().get(0).prefHeight(-1);
            return ROWS * th + VGAP * (ROWS - 1);
        }
        // Zero minimums let the sheet shrink below its preferred size.
        @Override protected double computeMinWidth(double h) { return 0; }
        @Override protected double computeMinHeight(double w) { return 0; }
    }
}

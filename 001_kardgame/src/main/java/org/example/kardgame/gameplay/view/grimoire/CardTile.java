package org.example.kardgame.gameplay.view.grimoire;

import java.util.function.IntSupplier;

import javafx.geometry.Pos;
import javafx.scene.Cursor;
import javafx.scene.SnapshotParameters;
import javafx.scene.canvas.Canvas;
import javafx.scene.canvas.GraphicsContext;
import javafx.scene.control.Label;
import javafx.scene.image.Image;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.Region;
import javafx.scene.paint.Color;

import org.example.kardgame.gameplay.model.card.Card;
import org.example.kardgame.net.Assets;

/**
 * One cell of the Grimoire's card grid: a single card drawn at CARD_W x CARD_H proportions
 * with a count line ("{@code 1x}") beneath it. Hovering draws the card in its hovered form.
 * A tile without a card draws the empty sleeve art instead.
 */
final class CardTile extends Region {

    /** Card art footprint. */
    static final double CARD_W = 130.0;
    static final double CARD_H = 190.0;

    /** Vertical air in pixels between the art rect and its count line. */
    private static final double GAP = 1.0;

    private static final String COLOR_INK    = "#3b2414";
    private static final String COLOR_FAINT  = "#9a8468";

    private final Card card;                 // null = decorative empty sleeve
    private final IntSupplier count;

    private final Canvas canvas = new Canvas(CARD_W, CARD_H);
    private final Label  counter = new Label();
    private boolean hovered;

    private static Image slot;

    CardTile(Card card, IntSupplier count) {
        this.card = card;
        this.count = count;

        counter.setAlignment(Pos.CENTER);
        getChildren().addAll(canvas, counter);

        if (card != null) setCursor(Cursor.HAND);
        addEventHandler(MouseEvent.MOUSE_ENTERED, e -> { hovered = true; repaint(); });
        addEventHandler(MouseEvent.MOUSE_EXITED,  e -> { hovered = false; repaint(); });
        repaint();
    }

    /** Transparent snapshot of the card art (no count line) for a drag ghost image. */
    Image dragImage() {
        SnapshotParameters p = new SnapshotParameters();
        p.setFill(Color.TRANSPARENT);
        return canvas.snapshot(p, null);
    }

    /** A decorative empty slot - sleeve art only, nothing else. */
    static CardTile sleeve() {
        return new CardTile(null, () -> 0);
    }

    void repaint() {
        double w = canvas.getWidth();
        double h = canvas.getHeight();
        GraphicsContext gc = canvas.getGraphicsContext2D();
        gc.clearRect(0.0, 0.0, w, h);

        if (card == null) {
            drawSleeve(gc, w, h);
            counter.setText(" ");
            counter.setStyle(counterStyle(0));
            return;
        }
        if (hovered) {
            CardArt.drawHovered(gc, card, 0.0, 0.0, w, h, null);
        } else {
            CardArt.drawCard(gc, card, 0.0, 0.0, w, h, null);
        }
        // The count is read on each repaint, so a changed count shows only after the next repaint.
        int n = count.getAsInt();
        counter.setText(n + "x");
        counter.setStyle(counterStyle(n));
    }

    private static void drawSleeve(GraphicsContext gc, double w, double h) {
        // Loaded on first use and then shared by every sleeve tile.
        if (slot == null) {
            slot = new Image(Assets.url(CardTile.class,
                    "/ui/grimoire/card_slot.png").toExternalForm());
        }
        // Smoothing and alpha belong to the canvas context that CardArt also draws on, so both are
        // reset once the sleeve is drawn.
        gc.setImageSmoothing(false);
        gc.setGlobalAlpha(0.8);
        gc.drawImage(slot, 0.0, 0.0, w, h);
        gc.setGlobalAlpha(1.0);
        gc.setImageSmoothing(true);
    }

    private static String counterStyle(int count) {
        // A count of zero or less is drawn in the faint colour.
        String color = count > 0 ? COLOR_INK : COLOR_FAINT;
        return "-fx-text-fill: " + color + ";"
                + "-fx-font-weight: bold;"
                + "-fx-font-size: 11px;"
                + "-fx-padding: 0;";
    }

    @Override
    protected void layoutChildren() {
        double w = getWidth();
        double h = getHeight();
        double lineH = counter.prefHeight(-1);
        // Fit the card rect, at its aspect ratio, into the cell above the count line,
        // and centre it horizontally; the count line keeps its natural height below.
        double ch = Math.floor(Math.max(1, Math.min(h - GAP - lineH, w * CARD_H / CARD_W)));
        // Width follows from the floored height, keeping the 130:190 ratio. In a 100-wide cell
        // with spare height, ch = floor(146.15) = 146 and cw = floor(99.89) = 99.
        double cw = Math.floor(ch * CARD_W / CARD_H);
        // Resizing a canvas does not redraw its contents, so the art is repainted at the new size.
        // The check skips layout passes that change nothing.
        if (cw != canvas.getWidth() || ch != canvas.getHeight()) {
            canvas.setWidth(cw);
            canvas.setHeight(ch);
            repaint();
        }
        double top = 0.0;
        // The left edge is rounded to a whole pixel, and the card sits at the top of the cell.
        canvas.relocate(Math.round((w - cw) / 2.0), top);
        counter.resizeRelocate(0, top + ch + GAP, w, lineH);
    }

    @Override
    protected double computePrefWidth(double height) {
        return CARD_W;
    }

    @Override
    protected double computePrefHeight(double width) {
        return CARD_H + GAP + counter.prefHeight(-1);
    }

}

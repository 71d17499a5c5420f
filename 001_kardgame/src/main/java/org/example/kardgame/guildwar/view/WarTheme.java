/*
 * Holds the guild-war colour palette and static factories for styled labels, spacers, dividers,
 * star rows and buttons. Each factory builds a new node with its style set inline, so callers can
 * append to or replace that style, as WarSeaMap does with caption. Buttons come from ForgeTheme
 * unchanged.
 */
package org.example.kardgame.guildwar.view;

import javafx.geometry.Pos;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;

import org.example.kardgame.ui.ForgeTheme;

/** Shared visual constants/helpers for the guild-war screens. */
public final class WarTheme {
    /**
     * Private so the class is used only through its static members.
     */
    private WarTheme() {}

    // Palette.
    public static final String PANEL = "#2d2019";
    public static final String PANEL_HOVER = "#4b3628";
    public static final String LINE = "#6b4114";
    public static final String GOLD = "#d9a845";
    public static final String GOLD_BRIGHT = "#f3cd82";
    public static final String INK = "#f5ead2";
    public static final String INK_DIM = "#b9a58a";
    public static final String INK_FAINT = "#7a6a55";
    public static final String RED = "#ff5a36";
    public static final String GREEN = "#6fdc6a";
    public static final String FONT_DISPLAY = ForgeTheme.FONT_DISPLAY;

    /**
     * Fixed at 1 px high in the LINE colour, a horizontal rule for vertical layouts.
     */
    public static Region divider() {
        Region line = new Region();
        line.setMinHeight(1);
        line.setPrefHeight(1);
        line.setMaxHeight(1);
        line.setStyle("-fx-background-color: #6b4114;");
        return line;
    }

    /**
     * Grows to take all spare width in an HBox, pushing the siblings on either side apart.
     */
    public static Region spacer() {
        Region r = new Region();
        HBox.setHgrow(r, Priority.ALWAYS);
        return r;
    }

    public static Label title(String text) {
        return label(text, "-fx-font-family: " + FONT_DISPLAY
                + "; -fx-font-size: 20px; -fx-font-weight: bold; -fx-text-fill: #f3cd82;");
    }

    public static Label heading(String text) {
        return label(text, "-fx-font-family: " + FONT_DISPLAY
                + "; -fx-font-size: 15px; -fx-font-weight: bold; -fx-text-fill: #d9a845;");
    }

    public static Label body(String text) {
        Label l = label(text, "-fx-font-size: 13px; -fx-text-fill: #f5ead2;");
        l.setWrapText(true);
        return l;
    }

    public static Label caption(String text) {
        Label l = label(text, "-fx-font-size: 11px; -fx-text-fill: #b9a58a;");
        l.setWrapText(true);
        return l;
    }

    /**
     * setStyle replaces the whole inline style, so each helper passes its complete style string.
     */
    private static Label label(String text, String style) {
        Label l = new Label(text);
        l.setStyle(style);
        return l;
    }

    /** {@code max} stars, {@code filled} of them golden. */
    public static HBox starRow(int filled, int max, double size) {
        // Gap between stars is 12% of the size, at least 1 px; size 15 gives 1.8 px.
        HBox row = new HBox(Math.max(1, size * 0.12));
        row.setAlignment(Pos.CENTER);
        // Star i is gold when i < filled, so filled of max or more fills all of them and zero or
        // less leaves all dim.
        for (int i = 0; i < max; i++) {
            Label star = new Label("\u2605");
            star.setStyle("-fx-font-size: " + size + "px; -fx-text-fill: "
                    + (i < filled ? "#f3cd82" : "#6b4114") + ";");
            row.getChildren().add(star);
        }
        return row;
    }

    public static Button primaryButton(String text) {
        return ForgeTheme.button(text);
    }

    public static Button secondaryButton(String text) {
        return ForgeTheme.quietButton(text);
    }

    /** Sets text + color for a message label (bad → red, good → gold). */
    public static void status(Label label, String text, boolean bad) {
        // Null text shows as empty; the style is rewritten on every call, so colour follows the
        // latest bad flag.
        label.setText(text == null ? "" : text);
        label.setStyle("-fx-font-size: 13px; -fx-font-weight: bold; -fx-text-fill: "
                + (bad ? "#ff5a36" : "#f3cd82") + ";");
    }
}

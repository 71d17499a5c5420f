package org.example.kardgame.playtest;

import java.io.InputStream;
import java.util.Locale;
import java.util.function.Consumer;

import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.ContentDisplay;
import javafx.scene.control.Label;
import javafx.scene.control.Tooltip;
import javafx.scene.effect.DropShadow;
import javafx.scene.effect.InnerShadow;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Region;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.scene.shape.Rectangle;
import javafx.stage.Stage;

import org.example.kardgame.ScreenSwitcher;
import org.example.kardgame.net.Assets;
import org.example.kardgame.net.ClientState;
import org.example.kardgame.ui.ForgeTheme;
import org.example.kardgame.ui.UiSkin;

/**
 * The Playtest Preview's main menu: three large picture tiles, a row of buttons for Battle Setup,
 * the multiplayer lobby, the Battle Room, the Training Room, the Card Guide and the Battle Log, and
 * a row for feedback, reports and quitting. The actions the buttons run come in through
 * {@link Actions}.
 */
public final class PlaytestMenuView {

    /**
     * The tile size is fixed. The art is fitted to 12 pixels less in each direction, matching the
     * 6-pixel padding on every side.
     */
    private static final double TILE_W = 300;
    private static final double TILE_H = 400;
    private static final String TILE_DIR = "/ui/playtest/";

    private PlaytestMenuView() {
    }

    /** What the menu's buttons run. */
    public record Actions(
            Runnable vsBots,
            Runnable duelPlayer,
            Runnable teamVsBots,
            Consumer<Boolean> arena,
            Consumer<Boolean> challengeHall,
            Runnable grimoire,
            Runnable training,
            Runnable guide,
            Runnable battleLog,
            Runnable quit) {
    }

    public static void show(Stage stage, String username, Actions actions) {
        VBox col = new VBox(10);
        col.setAlignment(Pos.CENTER);
        col.setPadding(new Insets(24, 44, 26, 44));
        col.setMaxWidth(1100);
        col.getStyleClass().addAll("forge-window", "forge-window-glass");

        mainPanel(col, username, actions);

        VBox holder = new VBox(col);
        holder.setAlignment(Pos.CENTER);
        Scene scene = new Scene(ForgeTheme.skin(
                ForgeTheme.backdrop(UiSkin.Wallpaper.THRONE_GATE, holder, false)));
        ScreenSwitcher.show(stage, scene);
    }

    private static void mainPanel(VBox col, String username, Actions actions) {
        HBox tiles = new HBox(26,
                tile("arena", "Arena",
                        "Ranked formats: invite friends to your team, bots fill the rest",
                        () -> actions.arena().accept(false)),
                tile("challenge_hall", "Challenge Hall",
                        "A stage's four bosses: invite friends, bots fill the rest",
                        () -> actions.challengeHall().accept(false)),
                tile("grimoire", "Grimoire", "Read every card and build your deck",
                        actions.grimoire()));
        tiles.setAlignment(Pos.TOP_CENTER);

        col.getChildren().setAll(
                ForgeTheme.label("Playtest Preview", "forge-title"),
                ForgeTheme.label("Welcome, " + username + ". Thanks for testing!", "forge-caption"),
                gap(10),
                tiles,
                gap(6),
                playRow(actions),
                talkRow(actions));
        ForgeTheme.fullText(col);
    }

    /** One picture tile: the art, if there is any, with the tile's name engraved over its foot. */
    private static Node tile(String key, String name, String caption, Runnable action) {
        // No text on the button itself; the name comes from the plate stacked over it.
        Button b = ForgeTheme.button("");
        b.setOnAction(e -> action.run());
        // Equal min, pref and max sizes pin the tile, so the HBox neither stretches nor shrinks
        // it.
        b.setMinSize(TILE_W, TILE_H);
        b.setPrefSize(TILE_W, TILE_H);
        b.setMaxSize(TILE_W, TILE_H);
        b.setStyle("-fx-padding: 6;");
        b.setTooltip(new Tooltip(caption));
        // The button has no visible text, so screen readers get the name and caption from here.
        b.setAccessibleText(name + ". " + caption);

        Image art = tileArt(key);
        if (art != null) {
            ImageView view = new ImageView(art);
            // With 6 pixels of padding on each side this is 288 by 388. The ratio is not
            // preserved, so art of another shape is stretched.
            view.setFitWidth(TILE_W - 12);
            view.setFitHeight(TILE_H - 12);
            view.setSmooth(true);
            // Same size as the fitted image, so only the corners get rounded.
            Rectangle clip = new Rectangle(TILE_W - 12, TILE_H - 12);
            clip.setArcWidth(14);
            clip.setArcHeight(14);
            view.setClip(clip);
            b.setGraphic(view);
            // Only the picture shows; an empty text takes no room.
            b.setContentDisplay(ContentDisplay.GRAPHIC_ONLY);
        }

        // The nameplate is stacked over the foot of the button, so a tile without art
        // still shows its name.
        StackPane face = new StackPane(b, etchedPlate(name));
        face.setMaxSize(TILE_W, TILE_H);
        return face;
    }

    /**
     * The tile's nameplate: the name in bold caps with an engraved look, on a slot plate over a
     * dark backing so the words read over any picture.
     */
    private static Node etchedPlate(String name) {
        Label text = ForgeTheme.label(name.toUpperCase(Locale.ROOT),
                "forge-caption");
        text.setStyle("-fx-font-size: 13px; -fx-font-weight: bold; -fx-text-fill: #f5ead2;"
                + " -fx-padding: 0;");
        // An inner shadow under a drop shadow gives the lettering its engraved look.
        InnerShadow cut =
                new InnerShadow(1.5, 0, 1, Color.web("#6b4114"));
        DropShadow lip =
                new DropShadow(1, 0, 1, Color.web("#0f0c08"));
        // The inner shadow is fed into the drop shadow, so both apply to the label and one effect
        // is set.
        lip.setInput(cut);
        text.setEffect(lip);

        StackPane plate = new StackPane(text);
        plate.getStyleClass().add("forge-slot");
        plate.setPadding(new Insets(3, 18, 3, 18));
        plate.setMinHeight(0);
        plate.setPrefHeight(28);
        // Pinned to its preferred size so the StackPane does not stretch the plate to the tile's
        // width.
        plate.setMaxSize(Region.USE_PREF_SIZE, Region.USE_PREF_SIZE);
        // Clicks on the plate fall through to the tile button under it.
        plate.setMouseTransparent(true);

        // A dark, half-transparent backing behind the plate.
        Region bed = new Region();
        bed.setStyle("-fx-background-color: #0f0c08; -fx-background-radius: 7;"
                + " -fx-opacity: 0.8;");
        StackPane sunk = new StackPane(bed, plate);
        sunk.setMaxSize(Region.USE_PREF_SIZE, Region.USE_PREF_SIZE);
        // The whole plate with its backing also lets clicks through, so the tile stays clickable
        // over its foot.
        sunk.setMouseTransparent(true);
        StackPane.setAlignment(sunk, Pos.BOTTOM_CENTER);
        // Keeps the plate 16 pixels above the tile's bottom edge.
        StackPane.setMargin(sunk, new Insets(0, 0, 16, 0));
        return sunk;
    }

    /** The tile's art, or {@code null} when it is missing or can't be read. */
    private static Image tileArt(String key) {
        // try-with-resources closes the stream and accepts a null resource, so a missing file
        // reaches the null check below.
        try (InputStream in = Assets.stream(PlaytestMenuView.class, TILE_DIR + key + ".png")) {
            return in == null ? null : new Image(in);
        } catch (Exception e) {
            return null;  // a missing art file just leaves the tile without a picture
        }
    }

    /** The screens the tiles don't open. */
    private static Node playRow(Actions actions) {
        HBox row = new HBox(10,
                small(ForgeTheme.quietButton("Battle Setup"), actions.vsBots()),
                small(ForgeTheme.quietButton("Multiplayer"), actions.duelPlayer()),
                small(ForgeTheme.quietButton("Battle Room"), actions.teamVsBots()),
                small(ForgeTheme.quietButton("Training Room"), actions.training()),
                small(ForgeTheme.quietButton("Card Guide"), actions.guide()),
                small(ForgeTheme.quietButton("Battle Log"), actions.battleLog()));
        row.setAlignment(Pos.CENTER);
        return row;
    }

    /** Feedback, reports, the admin inbox and quitting. */
    private static Node talkRow(Actions actions) {
        HBox row = new HBox(10,
                small(ForgeTheme.button("Feedback"),
                        () -> FeedbackDialogs.feedback("Playtest menu")),
                small(ForgeTheme.quietButton("Report a player"),
                        () -> FeedbackDialogs.report(null, "Playtest menu")));
        // The inbox button is added only for admins.
        if (ClientState.admin()) {
            row.getChildren().add(small(ForgeTheme.quietButton("Feedback inbox"),
                    FeedbackDialogs::inbox));
        }
        // Added last so Quit stays at the end of the row, after the optional inbox button.
        row.getChildren().add(small(ForgeTheme.quietButton("Quit"), actions.quit()));
        row.setAlignment(Pos.CENTER);
        return row;
    }

    private static Node small(Button b, Runnable action) {
        b.setOnAction(e -> action.run());
        // A shared minimum width keeps the row's buttons evenly sized.
        b.setMinWidth(160);
        return b;
    }

    private static Region gap(double h) {
        Region r = new Region();
        // Only a minimum height is set, so the gap is at least this tall.
        r.setMinHeight(h);
        return r;
    }
}

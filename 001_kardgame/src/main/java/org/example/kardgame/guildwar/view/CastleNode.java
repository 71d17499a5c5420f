/*
 * Builds one clickable castle tile as a VBox: a canvas picture, the defender's name, a star row
 * and a label for the best rung cleared. Fonts and stars shrink when the tile is narrower than 70.
 * The picture is a bundled image, loaded once into static fields shared by all tiles. If it cannot
 * be loaded, drawCastle paints a procedural keep whose banner colour follows the stars earned.
 * Razed tiles are dimmed, glow permanently and get no hover handlers, but still pass clicks on.
 */
package org.example.kardgame.guildwar.view;

import java.io.InputStream;

import javafx.geometry.Pos;
import javafx.scene.canvas.Canvas;
import javafx.scene.canvas.GraphicsContext;
import javafx.scene.control.Label;
import javafx.scene.image.Image;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;

import org.example.kardgame.guildwar.entity.WarCastleEntity;
import org.example.kardgame.guildwar.model.WarDifficulty;
import org.example.kardgame.net.Assets;

/**
 * One castle on the strip: the keep drawn on a canvas, its defender, its star
 * rating and the highest rung cleared so far.
 *
 * <p>A razed castle is dimmed and keeps its glow instead of glowing on hover.
 */
public class CastleNode extends VBox {

    private static final String ART = "/static-map/objects/castle.png";
    /**
     * Shared by every tile. The first call to art sets artProbed, so a missing or failing asset is
     * never retried.
     */
    private static Image art;
    private static boolean artProbed;

    public CastleNode(WarCastleEntity castle, double width, Runnable onClick) {
        super(2);
        setAlignment(Pos.TOP_CENTER);
        setPrefWidth(width);
        setMaxWidth(width);

        boolean razed = castle.isRazed();

        // The canvas is 8 px narrower than the tile and 0.72 times that width tall; a 100 px tile
        // gives 92 × 66.24.
        Canvas keep = new Canvas(width - 8, (width - 8) * 0.72);
        drawCastle(keep.getGraphicsContext2D(), keep.getWidth(), keep.getHeight(), castle.getStarsEarned());

        Label name = new Label(castle.getDefenderDisplayName());
        name.setMaxWidth(width - 4);
        name.setStyle("-fx-font-size: " + (width < 70 ? 9 : 11) + "px; -fx-text-fill: #f5ead2;");

        WarDifficulty best = castle.bestCleared();
        // Razed takes precedence; otherwise a null best rung means nothing has been cleared yet.
        Label rung = new Label(razed ? "Razed"
                : best == null ? "Untouched" : best.displayName());
        rung.setStyle("-fx-font-size: " + (width < 70 ? 8 : 10)
                + "px; -fx-font-weight: bold; -fx-text-fill: "
                + (razed ? "#f3cd82" : best == null ? "#7a6a55" : best.hexColor()) + ";");

        getChildren().addAll(keep, name,
                WarTheme.starRow(castle.getStarsEarned(), WarDifficulty.MAX_STARS,
                        width < 70 ? 7.0 : 9.0),
                rung);

        getStyleClass().add("forge-slot");
        String pad  = "-fx-padding: 4;";
        String glow = " -fx-effect: dropshadow(gaussian, rgba(255, 210, 120, 0.8), 10, 0.3, 0, 0);";
        // A razed tile gets the glow here for good. An unrazed one starts without it and gains it
        // only while hovered.
        setStyle(pad + (razed ? glow : ""));
        if (razed) {
            setOpacity(0.55);
        } else {
            setOnMouseEntered(e -> setStyle(pad + glow + " -fx-cursor: hand;"));
            setOnMouseExited(e -> setStyle(pad));
        }
        // The click handler is installed for razed tiles too.
        setOnMouseClicked(e -> onClick.run());
    }

    // ---------------------------------------------------------------- drawing

    private static Image art() {
        if (!artProbed) {
            artProbed = true;
            try (InputStream in = Assets.stream(CastleNode.class, ART)) {
                // A null stream leaves art null, which sends drawCastle to the procedural path.
                if (in != null) art = new Image(in);
            } catch (Exception ignored) {
                // procedural keep below
            }
        }
        return art;
    }

    private static void drawCastle(GraphicsContext gc, double w, double h, int stars) {
        Image img = art();
        // The isError check also falls back when the stream opened but the image failed to decode.
        if (img != null && !img.isError()) {
            gc.drawImage(img, 0, 0, w, h);
            return;
        }
        Color stone = Color.web("#6d6658");
        Color dark  = Color.web("#3f3a31");
        Color light = Color.web("#8d8573");

        // The ground line sits at 92% of the height; the walls stand on it and the shadow strip
        // lies just below it.
        double base = h * 0.92;
        // Curtain wall.
        gc.setFill(stone);
        gc.fillRect(w * 0.12, h * 0.48, w * 0.76, base - h * 0.48);
        gc.setFill(light);
        gc.fillRect(w * 0.08, h * 0.30, w * 0.18, base - h * 0.30);
        gc.fillRect(w * 0.74, h * 0.30, w * 0.18, base - h * 0.30);
        // Keep.
        gc.setFill(stone);
        gc.fillRect(w * 0.36, h * 0.16, w * 0.28, base - h * 0.16);
        // Crenellations.
        gc.setFill(dark);
        for (double x : new double[]{0.08, 0.36, 0.74}) {
            // An x of 0.36 marks the keep, which is wider and rises higher than the two side
            // towers.
            double tw = x == 0.36 ? 0.28 : 0.18;
            double top = x == 0.36 ? 0.16 : 0.30;
            for (int i = 0; i < 3; i++) {
                // Each top gets three merlons, each 22% of that top's width and starting at 6%,
                // 42% and 78% across it. For the left tower that gives x = 0.0908, 0.1556 and
                // 0.2204 of w.
                gc.fillRect(w * (x + tw * (0.06 + i * 0.36)), h * (top - 0.06),
                        w * tw * 0.22, h * 0.06);
            }
        }
        // Gate.
        gc.fillRoundRect(w * 0.44, h * 0.60, w * 0.12, base - h * 0.60, w * 0.12, w * 0.12);

        // The banner shifts from gold towards red as more stars are taken.
        Color banner = Color.web("#d9a845").interpolate(Color.web("#ff5a36"), stars / 5.0);
        // The fraction is stars / 5. Zero stars gives pure gold, five gives full red and two sits
        // 40% of the way.
        gc.setFill(banner);
        gc.fillPolygon(new double[]{w * 0.50, w * 0.50, w * 0.62},
                new double[]{h * 0.02, h * 0.16, h * 0.09}, 3);
        gc.setStroke(dark);
        gc.setLineWidth(1);
        gc.strokeLine(w * 0.50, h * 0.02, w * 0.50, h * 0.17);

        // Ground shadow.
        gc.setFill(Color.web("#000000", 0.25));
        gc.fillRect(w * 0.04, base, w * 0.92, h * 0.04);
    }
}

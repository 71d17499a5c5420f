package org.example.kardgame.ui;

import javafx.animation.AnimationTimer;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Scene;
import javafx.scene.control.Label;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.layout.Pane;
import javafx.scene.layout.StackPane;
import javafx.scene.paint.Color;

/**
 * A small frame-rate readout, toggled with F3.
 *
 * <p>Besides the frame rate it prints the <em>worst</em> single-frame gap in each
 * interval (ms). A steady 60 FPS with one 200 ms hitch every few seconds reads "60";
 * the {@code ms} max is where that stutter actually shows.
 *
 * <p>Call {@link #attachTo(Scene, StackPane)} to place it (it anchors itself
 * top-right) and wire the F3 toggle. Starts visible.
 */
public final class FpsCounter {

    /**
     * Each window is 500 ms, so the label updates about twice a second.
     */
    private static final long WINDOW_NS = 500_000_000L;  // publish ~2x/sec
    private static final String TOGGLED_KEY = "fps-counter-key-installed";

    private final Label label = new Label("-- FPS");
    /**
     * Zero in windowStart and lastFrame means "no frame seen yet".
     */
    private long windowStart, lastFrame, worstFrame;
    private int frames;

    private final AnimationTimer timer = new AnimationTimer() {
        @Override public void handle(long now) {
            // The first frame after a reset has no previous frame, so it contributes no gap.
            if (lastFrame != 0) worstFrame = Math.max(worstFrame, now - lastFrame);
            lastFrame = now;
            if (windowStart == 0) windowStart = now;
            frames++;
            long elapsed = now - windowStart;
            if (elapsed >= WINDOW_NS) {
                // For example, 31 frames over 510 ms gives 31e9 / 510e6 ≈ 60.8, which prints as
                // "61 FPS".
                double fps = frames * 1e9 / elapsed;
                // worstFrame is in nanoseconds: 200_000_000 ns prints as "200.0 ms max".
                label.setText(String.format("%.0f FPS  ·  %.1f ms max", fps, worstFrame / 1e6));
                // Green when the refresh target is hit, amber when close, red when not.
                label.setTextFill(fps >= 55 ? Color.web("#7CFC7C")
                        : fps >= 30 ? Color.web("#FFD966") : Color.web("#FF6B6B"));
                // The frame that closes this window becomes the start of the next one.
                windowStart = now;
                worstFrame = 0;
                frames = 0;
            }
        }
    };

    public FpsCounter() {
        label.setMouseTransparent(true);          // never steals clicks from the game
        label.setPadding(new Insets(3, 8, 3, 8));
        label.setStyle("-fx-background-color: rgba(0,0,0,0.6); -fx-background-radius: 4;"
                + " -fx-font-family: 'Monospaced'; -fx-font-size: 12px; -fx-font-weight: bold;");
        StackPane.setAlignment(label, Pos.TOP_RIGHT);
        StackPane.setMargin(label, new Insets(6));
        // The timer starts here, so it runs from construction even before attachTo.
        setVisible(true);
    }

    /**
     * Put the readout in {@code letterbox} (the pane that wraps the scene's content)
     * and bind F3 to its visibility. Safe to call repeatedly — it re-homes the label
     * out of whatever pane last held it, never adds it twice, and only installs the
     * F3 handler once per scene.
     */
    public void attachTo(Scene scene, StackPane letterbox) {
        // A label has only one parent, so it is taken out of the previous pane before moving.
        if (label.getParent() instanceof Pane old && old != letterbox) old.getChildren().remove(label);
        // Adding it twice to the same pane would fail, hence the check.
        if (!letterbox.getChildren().contains(label)) letterbox.getChildren().add(label);
        // This keeps it above content added to the pane earlier.
        label.toFront();
        // The marker lives in the scene's properties, not the counter. A second FpsCounter on the
        // same scene therefore gets no F3 binding.
        if (!scene.getProperties().containsKey(TOGGLED_KEY)) {
            scene.getProperties().put(TOGGLED_KEY, Boolean.TRUE);
            // Event filter so it fires even when a text field has focus; consume so F3
            // doesn't also reach the focused node.
            scene.addEventFilter(KeyEvent.KEY_PRESSED, e -> {
                if (e.getCode() == KeyCode.F3) {
                    setVisible(!label.isVisible());
                    e.consume();
                }
            });
        }
    }

    public void setVisible(boolean visible) {
        label.setVisible(visible);
        if (visible) {
            // Clearing the counters keeps the hidden period from counting as one huge frame gap.
            worstFrame = 0; lastFrame = 0; windowStart = 0; frames = 0;  // clean first window
            timer.start();
        } else {
            // Stopping leaves the last reading on the label.
            timer.stop();
        }
    }
}

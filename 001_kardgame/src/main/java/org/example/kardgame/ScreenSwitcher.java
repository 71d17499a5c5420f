package org.example.kardgame;

import javafx.scene.Group;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.stage.Stage;

import org.example.kardgame.chat.view.ChatOverlay;
import org.example.kardgame.ui.ForgeTheme;
import org.example.kardgame.ui.MenuMusic;
import org.example.kardgame.ui.TextGuard;

/**
 * Navigates between top-level screens by swapping the scene's root node in
 * place instead of replacing the {@link Scene}.
 */
public final class ScreenSwitcher {
    private ScreenSwitcher() {}

    /**
     * This is null until init(). Before then, show() swaps screens without attaching chat.
     */
    private static ChatOverlay overlay;

    /** Wire the shared chat overlay. */
    public static void init(ChatOverlay chatOverlay) { overlay = chatOverlay; }

    /**
     * Make {@code next} the visible screen. Reuses the current scene (swapping
     * its root) when there is one; otherwise installs {@code next} as the
     * stage's scene.
     */
    public static void show(Stage stage, Scene next) {
        Scene current = stage.getScene();
        // Swapping the root keeps the existing scene and window. When the same scene is passed
        // again, it is simply re-set on the stage.
        if (current != null && current != next) {
            TextGuard.watch(current);
            // Move the next screen's root and key handler onto the reused scene.
            Parent root = next.getRoot();
            // A node may be the root of only one scene, so next gets an empty placeholder before
            // its root moves over.
            next.setRoot(new Group());
            // This replaces the previous screen's key handler, clearing it when next has none.
            current.setOnKeyPressed(next.getOnKeyPressed());
            current.setRoot(root);
            ForgeTheme.overlays(current);
            // The root changed, so the overlay has to be attached to the new content.
            if (overlay != null) overlay.attach(current);
            MenuMusic.screenShown(root);
            return;
        }
        stage.setScene(next);
        ForgeTheme.overlays(next);
        TextGuard.watch(next);
        MenuMusic.screenShown(next.getRoot());
    }

    /**
     * Splits a screen change into steps for the caller to run in order: the
     * first attaches the chat overlay to {@code next}, the second swaps
     * {@code next}'s root into the current scene. Without a current scene or
     * overlay there is a single step that calls {@link #show}.
     */
    public static Runnable[] showInPieces(Stage stage, Scene next) {
        // The steps are meant to run in array order. Step two assumes step one has already
        // attached the overlay to next.
        Scene current = stage.getScene();
        if (current != null && current != next && overlay != null) {
            // This is captured when the steps are built, so MenuMusic is told about this node even
            // if next's root changes before step two.
            javafx.scene.Parent screen = next.getRoot();
            return new Runnable[] {
                () -> overlay.attach(next),
                () -> { TextGuard.watch(current);
                        Parent root = next.getRoot();
                        next.setRoot(new Group());
                        current.setOnKeyPressed(next.getOnKeyPressed());
                        current.setRoot(root);
                        ForgeTheme.overlays(current);
                        overlay.attach(current);
                        MenuMusic.screenShown(screen); }
            };
        }
        // Without a current scene, a distinct scene or an overlay, this gives a single step that
        // does the whole change.
        return new Runnable[] { () -> show(stage, next) };
    }
}

package org.example.kardgame.chat.view;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.Optional;

import javafx.application.Platform;
import javafx.event.EventHandler;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Group;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.scene.image.ImageView;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;
import javafx.scene.layout.Region;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;

import org.example.kardgame.ui.ForgeTheme;
import org.example.kardgame.ui.UiSfx;

/**
 * A modal popup drawn <em>inside</em> the design layer of the current scene
 * instead of in a second window.
 *
 * <p>Common modifiers kept for callers: {@code initOwner}/{@code initModality} (see
 * {@link #initOwner}, {@link #initModality}), {@code setTitle}
 * (see {@link #setTitle}), {@code setScene} (see {@link #setScene}).
 *
 * <p>Modal and blocking: {@link #showAndWait} runs a nested JavaFX event loop,
 * so it returns only when {@link #close()} is called. While open, a key filter
 * on the {@link Scene} swallows keys aimed outside the popup, and Escape closes it.
 * A small LIFO keeps stacked popups from touching each other.
 */
public class ScenePopup {

    /** Open popups, newest first; only the top one handles keys. */
    private static final Deque<ScenePopup> OPEN = new ArrayDeque<>();

    /** Full-window scrim; a StackPane so the framed child centres automatically. */
    private final StackPane shade = new StackPane();
    private final VBox frame = new VBox(8);   //default style, overridden by useForgeLook()
    private final Label title = new Label();
    /**
     * Kept as one field because removeEventFilter only detaches the same handler instance; a fresh
     * method reference in close() would leave the filter attached.
     */
    private final EventHandler<KeyEvent> keyGuard = this::guardKeys;

    /**
     * Remembered at show() so close() removes the filter from the scene it was added to, even if
     * the host has moved since.
     */
    private Scene scene;
    private Pane host;
    private boolean open;
    /**
     * True only while showAndWait() is inside its nested loop, so close() after a plain show()
     * exits no loop.
     */
    private boolean waiting;

    public ScenePopup() {
        shade.setStyle("-fx-background-color: rgba(0,0,0,0.6);");
        frame.setStyle("-fx-background-color: #1a1a1a; -fx-border-color: #666666;"
                + " -fx-border-width: 1; -fx-padding: 8;");
        //The scrim fills the stage; the frame hugs its content instead of
        //stretching to fill the scrim.
        frame.setMaxSize(Region.USE_PREF_SIZE, Region.USE_PREF_SIZE);
        title.setStyle("-fx-text-fill: #e0c060; -fx-font-size: 14px; -fx-font-weight: bold;");
        frame.getChildren().add(title);
        shade.getChildren().add(frame);
        // Anchors take effect only when the design layer is an AnchorPane; they stretch the scrim
        // over the whole layer.
        AnchorPane.setTopAnchor(shade, 0.0);
        AnchorPane.setBottomAnchor(shade, 0.0);
        AnchorPane.setLeftAnchor(shade, 0.0);
        AnchorPane.setRightAnchor(shade, 0.0);
    }

    /** No-op: the popup is always drawn over the design layer, see {@link #show()}. */
    public void initOwner(Object owner) { /* scene-graph overlay: no window */ }

    /** No-op: the popup is always modal. */
    public void initModality(Object modality) { /* inherent: the scrim eats input */ }

    public void setTitle(String text) { title.setText(text); }

    /** APPLY: the UI skin to this popup. */
    public void useForgeLook() {
        ForgeTheme.skin(shade);
        // Inline styles beat stylesheet classes, so the default inline style must be cleared for
        // the skin's classes to apply.
        frame.setStyle("");
        frame.getStyleClass().add("forge-popup");
        title.setStyle("");
        title.getStyleClass().add("forge-heading");
    }

    /**
     * APPLY: a Scene's root moved into the frame at the scene's size. The scene
     * gets a fresh empty root, since a node can only have one parent.
     */
    public void setScene(Scene s) {
        Parent root = s.getRoot();
        // A Scene root cannot be null, so an empty Group takes its place and frees the old root to
        // be re-parented.
        s.setRoot(new Group());
        setContent(root, s.getWidth(), s.getHeight());
    }

    /** Adds content to the frame at the given preferred size. */
    public void setContent(Node content, double w, double h) {
        // Other node types keep their own size; w and h are ignored for them.
        if (content instanceof Region r) r.setPrefSize(w, h);
        ForgeTheme.fullText(content);
        frame.getChildren().add(content);
    }

    /** Open without blocking; the key guard is in effect while open. */
    public void show() {
        if (open) return;
        host = ChatOverlay.designLayer();
        // The popup stays closed, so showAndWait() returns at once and prompt() yields empty.
        if (host == null) return;             //no design host: nothing to draw over
        scene = host.getScene();
        open = true;
        UiSfx.play("popup_open");
        OPEN.push(this);
        host.getChildren().add(shade);
        // A host not yet in a scene gets no key guard; Escape then does not close the popup.
        if (scene != null) scene.addEventFilter(KeyEvent.ANY, keyGuard);
        frame.requestFocus();                 //keys then land inside the popup
    }

    /**
     * Open and block until {@link #close()}. A NESTED event loop: the call
     * returns only when closed.
     */
    public void showAndWait() {
        show();
        // Entering the loop after a failed show() would block with nothing able to exit it.
        if (!open) return;
        waiting = true;
        // The key must be this popup, matching the one passed to exitNestedEventLoop in close().
        Platform.enterNestedEventLoop(this);
    }

    public void close() {
        if (!open) return;
        open = false;
        // remove rather than pop, since a popup under the top one may be closed first.
        OPEN.remove(this);
        host.getChildren().remove(shade);
        if (scene != null) scene.removeEventFilter(KeyEvent.ANY, keyGuard);
        if (waiting) {
            waiting = false;
            Platform.exitNestedEventLoop(this, null);
        }
    }

    /** Top of the stack only; Escape closes; keys aimed outside the popup are swallowed. */
    private void guardKeys(KeyEvent e) {
        // Every open popup's filter sees each key; only the newest acts, and the others let the
        // event pass.
        if (OPEN.peek() != this) return;
        if (e.getCode() == KeyCode.ESCAPE) {
            // All Escape event types are consumed so none reaches the game, but only the press
            // closes the popup.
            if (e.getEventType() == KeyEvent.KEY_PRESSED) close();
            e.consume();
        } else if (!(e.getTarget() instanceof Node n) || !isInside(n)) {
            e.consume();
        }
    }

    private boolean isInside(Node n) {
        for (Node p = n; p != null; p = p.getParent()) if (p == shade) return true;
        return false;
    }

    // ===== ready-made popups =====

    /** Text prompt: the entered text on OK, empty on cancel. */
    public static Optional<String> prompt(String titleText, String header,
                                          String label, String initial) {
        ScenePopup p = new ScenePopup();
        p.setTitle(titleText);
        TextField field = new TextField(initial);
        // Array holder so the lambda can write it; it stays null on Cancel or Escape, giving an
        // empty result.
        String[] out = {null};
        Button ok = new Button("OK");
        Button cancel = new Button("Cancel");
        ok.setOnAction(e -> { out[0] = field.getText(); p.close(); });
        field.setOnAction(ok.getOnAction());      //Enter submits
        cancel.setOnAction(e -> p.close());
        HBox row = new HBox(8, text(label), field);
        row.setAlignment(Pos.CENTER_LEFT);
        HBox buttons = new HBox(8, cancel, ok);
        buttons.setAlignment(Pos.CENTER_RIGHT);
        VBox body = new VBox(12, text(header), row, buttons);
        body.setPadding(new Insets(8));
        p.setContent(body, 380, 140);
        // Queued because showAndWait() blocks; it runs inside the nested loop after show() has
        // focused the frame, so the field ends up with focus.
        Platform.runLater(field::requestFocus);
        p.showAndWait();
        return Optional.ofNullable(out[0]);
    }

    /** Spending confirm: runs {@code onConfirm} only after Confirm is pressed. */
    public static void confirmSpend(String what, Node price, Runnable onConfirm) {
        ScenePopup p = new ScenePopup();
        p.useForgeLook();
        p.setTitle("Confirm purchase");
        Label item = ForgeTheme.label(what, "forge-heading");
        item.setWrapText(true);
        HBox cost = ForgeTheme.row(8, ForgeTheme.label("Price:", "forge-name"), price);
        Label note = ForgeTheme.label("This spends premium currency.", "forge-caption");
        VBox paper = ForgeTheme.styled(new VBox(8, item, cost, note), "forge-parchment");
        paper.setPadding(new Insets(14, 70, 18, 16));   //right gutter: the seal's lane
        ImageView seal = ForgeTheme.ornament("wax_seal", 64);
        if (seal != null) ForgeTheme.pin(paper, seal, Pos.BOTTOM_RIGHT, 6, 0.25);
        Button cancel = ForgeTheme.quietButton("Cancel");
        Button confirm = ForgeTheme.button("Confirm");
        confirm.getStyleClass().add("forge-button-blue");
        cancel.setOnAction(e -> p.close());
        // Closed first, so onConfirm can open another popup or redraw without this one still on
        // the stack.
        confirm.setOnAction(e -> { p.close(); onConfirm.run(); });
        HBox buttons = new HBox(10, cancel, confirm);
        buttons.setAlignment(Pos.CENTER_RIGHT);
        VBox box = new VBox(14, paper, buttons);
        box.setPadding(new Insets(6));
        p.setContent(box, 380, 220);
        // Not blocking: confirmSpend returns at once and onConfirm runs later, if at all.
        p.show();
        Platform.runLater(confirm::requestFocus);
    }

    /** Plain message with an OK. */
    public static void message(String msg) {
        ScenePopup p = new ScenePopup();
        p.setTitle("Notice");
        Label body = text(msg);
        body.setWrapText(true);
        Button ok = new Button("OK");
        ok.setOnAction(e -> p.close());
        VBox box = new VBox(12, body, ok);
        box.setAlignment(Pos.CENTER_RIGHT);
        box.setPadding(new Insets(8));
        p.setContent(box, 360, 120);
        p.show();
    }

    private static Label text(String s) {
        Label l = new Label(s);
        l.setStyle("-fx-text-fill: #dddddd;");
        return l;
    }
}

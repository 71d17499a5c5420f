package org.example.kardgame.chat.view;

import javafx.application.Platform;
import javafx.scene.Group;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.input.KeyCombination;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.Pane;
import javafx.scene.layout.Region;
import javafx.scene.layout.StackPane;
import javafx.scene.transform.Scale;
import javafx.stage.Stage;

import org.example.kardgame.chat.model.ChatChannel;
import org.example.kardgame.chat.service.AmbientChatter;
import org.example.kardgame.chat.service.ChatService;
import org.example.kardgame.ui.FpsCounter;
import org.example.kardgame.ui.GameFont;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Wrapper that makes the chat feature survive scene changes.
 *
 * <p>The chat {@link ChatBoxView} lives in a design layer that every screen root is
 * hoisted into, so screens can freely call {@code scene.setRoot(...)} without
 * losing the chat box; on each scene swap the widget is re-homed.
 *
 * <p>All game content is laid out at one fixed design size ({@value
 * #DESIGN_W}×{@value #DESIGN_H}). Each screen root is a child of a design layer at
 * that size, and the whole stack is scaled uniformly to fit the real window.
 */
@Component
public class ChatOverlay {

  /** Marker on the full-stage holder so {@link #attach} doesn't re-wrap it. */
  private static final String WRAPPER_ID = "chat-overlay-wrapper";

  /** Marker on the fixed-size design layer every screen is parented under. */
  private static final String DESIGN_ID = "chat-overlay-design";

  /** Screen marker: never show the chat widget over this screen. */
  private static final String NO_CHAT = "chat-overlay-no-chat";

  /**
   * The one resolution the whole game is authored for. Every screen's scene root
   * is parented under a design {@link javafx.scene.layout.Pane} of exactly this
   * size, and the whole stack is scaled uniformly to fit the window.
   */
  public static final double DESIGN_W = 1280;
  public static final double DESIGN_H = 800;

  private final ChatService chat;
  private final AmbientChatter chatter;

  private ChatBoxView box;
  private Stage stage;
  private FpsCounter fps;

  /** The most recently installed Stage, reachable without an instance. */
  private static javafx.stage.Stage primary;

  /**
   * The design layer of the current scene on the installed stage, or {@code null}
   * before any screen is shown.
   */
  public static javafx.scene.layout.Pane designLayer() {
    // This reads the stage from the latest install. It returns null before install or before that
    // stage has a scene.
    return (primary == null || primary.getScene() == null)
        ? null : designLayerOf(primary.getScene().getRoot());
  }

  private boolean chatVisible = false; // hidden on startup

  @Autowired
  public ChatOverlay(ChatService chat, AmbientChatter chatter) {
    this.chat = chat;
    this.chatter = chatter;
  }

  /** The single shared chat widget (created on first use). */
  public ChatBoxView box() {
    // There is one widget for the whole app. adopt moves it between scenes instead of building new
    // ones.
    if (box == null) box = new ChatBoxView(chat, chatter);
    return box;
  }

  /**
   * Wires the chat widget into the primary stage, wraps its scene in the design
   * layer, and keeps the stage in fullscreen.
   */
  public void install(Stage stage) {
    if (stage == null) return;
    this.stage = stage;
    // The field is static so designLayer() can reach the stage without the bean.
    primary = stage;
    stage.setResizable(true);
    // Fullscreen with no exit hint and no exit key; leaving it snaps back.
    stage.setFullScreenExitHint("");
    // NO_MATCH disables the exit key. Together with the listeners below, the stage always returns
    // to fullscreen.
    stage.setFullScreenExitKeyCombination(javafx.scene.input.KeyCombination.NO_MATCH);
    stage.setFullScreen(true);
    stage.fullScreenProperty().addListener((obs, was, is) -> {
      // Fullscreen is set again later via runLater, not from inside its own change listener.
      if (!is) javafx.application.Platform.runLater(() -> stage.setFullScreen(true));
    });
    // Minimizing is undone and fullscreen restored.
    stage.iconifiedProperty().addListener((obs, was, is) -> {
      if (is) javafx.application.Platform.runLater(() -> {
        stage.setIconified(false);
        stage.setFullScreen(true);
      });
    });
    // Re-assert fullscreen every time the stage is shown or gains a new scene.
    stage.sceneProperty().addListener((obs, old, sc) -> {
      attach(sc);
      javafx.application.Platform.runLater(() -> stage.setFullScreen(true));
    });
    stage.showingProperty().addListener((obs, was, is) -> {
      if (is) javafx.application.Platform.runLater(() -> stage.setFullScreen(true));
    });
    if (stage.isShowing()) {
      javafx.application.Platform.runLater(() -> stage.setFullScreen(true));
    }
    // This covers a scene set before install, which the scene listener never saw.
    attach(stage.getScene());
  }

  /** Show or hide the chat box. */
  public void setChatVisible(boolean visible) {
    this.chatVisible = visible;
    javafx.scene.Node node = box().getRoot();
    // A screen can opt out so the chat widget is hidden there even while the
    // toggle stays on.
    boolean show = visible && allowsChat(node.getParent());
    node.setVisible(show);
    node.setManaged(show);
  }

  /** Marks a screen root so the chat widget is never shown over it (see {@link #setChatVisible}). */
  public static void hideOn(javafx.scene.Node screenRoot) {
    // The marker takes effect on the next adopt or setChatVisible call. A widget already shown
    // stays shown until then.
    screenRoot.getProperties().put(NO_CHAT, Boolean.TRUE);
  }

  /** @return {@code false} if any child of {@code designLayer} is marked as opting out of chat. */
  private static boolean allowsChat(javafx.scene.Parent designLayer) {
    if (designLayer == null) return true;
    for (javafx.scene.Node child : designLayer.getChildrenUnmodifiable()) {
      if (child.getProperties().containsKey(NO_CHAT)) return false;
    }
    return true;
  }

  /** Whether the chat box is currently toggled on. */
  public boolean isChatVisible() {
    return chatVisible;
  }

  /** Place the chat widget into {@code scene}'s root. Safe to call on every scene swap. */
  public void attach(Scene scene) {
    if (scene == null) return;
    javafx.scene.Parent root = scene.getRoot();
    if (root == null) return;
    // Already wrapped — re-home the widget into the existing design layer.
    if (WRAPPER_ID.equals(root.getId())) {
      javafx.scene.layout.Pane design = designLayerOf(root);
      if (design != null) adopt(design);
      // The wrapper id is only set on the StackPane built below, so this cast holds.
      fpsCounter().attachTo(scene, (javafx.scene.layout.StackPane) root);
      return;
    }
    // Build the design layer, hoisting the current scene root into it so every
    // screen is laid out at DESIGN_W × DESIGN_H.
    javafx.scene.layout.AnchorPane design =
        new javafx.scene.layout.AnchorPane();
    design.setId(DESIGN_ID);
    design.setPickOnBounds(false); // don't swallow clicks on empty areas
    design.setPrefSize(DESIGN_W, DESIGN_H);
    design.setMinSize(DESIGN_W, DESIGN_H);
    design.setMaxSize(DESIGN_W, DESIGN_H);
    // The screen root is pinned to the design size, so it lays out at 1280×800 before scaling.
    sizeToDesign(root);
    design.getChildren().add(root);
    // Letterbox the design layer: scaled uniformly to fit, black around.
    javafx.scene.layout.StackPane letterbox = buildScaledHolder(design);
    letterbox.setId(WRAPPER_ID);
    scene.setRoot(letterbox);
    adopt(design);
    fpsCounter().attachTo(scene, letterbox);
  }

  /** The app-wide FPS counter, created on first use. */
  private FpsCounter fpsCounter() {
    if (fps == null) fps = new FpsCounter();
    return fps;
  }

  /**
   * Pins a {@code Region} screen root to the fixed {@link #DESIGN_W}×{@link #DESIGN_H}
   * design size via its pref/min/max size.
   */
  private static void sizeToDesign(javafx.scene.Parent screen) {
    if (screen instanceof javafx.scene.layout.Region region) {
      region.setPrefSize(DESIGN_W, DESIGN_H);
      region.setMinSize(DESIGN_W, DESIGN_H);
      region.setMaxSize(DESIGN_W, DESIGN_H);
    }
  }

  /** Finds an existing design layer inside the given letterbox holder, or null. */
  private static javafx.scene.layout.Pane designLayerOf(javafx.scene.Parent wrapper) {
    // This expects the shape buildScaledHolder builds: holder, then Group, then the design layer.
    if (!(wrapper instanceof javafx.scene.layout.Pane p)) return null;
    for (javafx.scene.Node child : p.getChildren()) {
      if (!(child instanceof javafx.scene.Group g)) continue;
      for (javafx.scene.Node inner : g.getChildren()) {
        if (inner instanceof javafx.scene.layout.Pane d && DESIGN_ID.equals(inner.getId())) {
          return d;
        }
      }
    }
    return null;
  }

  /**
   * Builds the letterbox holder that scales the fixed-size design layer to the
   * real window. A {@link javafx.scene.transform.Scale} with a top-left pivot,
   * applied inside a {@code Group}, scales the design layer uniformly by
   * {@code min(w/DESIGN_W, h/DESIGN_H)}.
   */
  private javafx.scene.layout.StackPane buildScaledHolder(javafx.scene.Parent designLayer) {
    sizeToDesign(designLayer);
    // The pivot is at 0,0, so the layer scales from its top-left corner. The Group's bounds
    // include the transform, so the StackPane centres the scaled layer with equal bars on both
    // sides.
    javafx.scene.transform.Scale scale = new javafx.scene.transform.Scale(1, 1, 0, 0);
    designLayer.getTransforms().add(scale);
    javafx.scene.Group scaled = new javafx.scene.Group(designLayer);
    javafx.scene.layout.StackPane holder = new javafx.scene.layout.StackPane(scaled);
    // Black backdrop for the aspect-ratio straps; GameFont.CSS sets the game font
    // for every descendant.
    holder.setStyle("-fx-background-color: #000000;" + org.example.kardgame.ui.GameFont.CSS);
    Runnable fit = () -> {
      // For a 1920×1080 window, min(1.5, 1.35) = 1.35, so the design is drawn at 1728×1080 with 96
      // px of black on each side.
      double s = Math.min(holder.getWidth() / DESIGN_W, holder.getHeight() / DESIGN_H);
      // Before the first layout the holder is 0×0, which gives 0, and the layer stays at scale 1.
      if (s <= 0 || Double.isNaN(s)) s = 1.0;
      scale.setX(s);
      scale.setY(s);
    };
    holder.widthProperty().addListener((obs, ov, nv) -> fit.run());
    holder.heightProperty().addListener((obs, ov, nv) -> fit.run());
    // This applies the scale once now, since the listeners only fire on later size changes.
    fit.run();
    return holder;
  }

  /**
   * The uniform scale factor that fits the {@link #DESIGN_W}×{@link #DESIGN_H}
   * design into a {@code displayW × displayH} area (letterboxed); 1.0 if the
   * factor is not positive or not a number.
   */
  public static double scaleFor(double displayW, double displayH) {
    // This is the same formula as the fit in buildScaledHolder; keep the two in step.
    double s = Math.min(displayW / DESIGN_W, displayH / DESIGN_H);
    return (s <= 0 || Double.isNaN(s)) ? 1.0 : s;
  }

  /**
   * Adopts the chat widget into {@code wrapper}: removes it from any previous
   * parent pane, adds it to the new wrapper, raises it above the screen, and
   * applies the visible/managed state.
   */
  private void adopt(javafx.scene.layout.Pane wrapper) {
    ChatBoxView widget = box();
    javafx.scene.Node node = widget.getRoot();
    if (node.getParent() instanceof javafx.scene.layout.Pane old && old != wrapper) {
      old.getChildren().remove(node);
    }
    // This check guards re-adoption into the same layer, because adding a node that the child list
    // already holds throws.
    if (!wrapper.getChildren().contains(node)) {
      wrapper.getChildren().add(node);
    }
    // This keeps the widget above the screen root, which was added to the layer first.
    node.toFront();
    // Hidden chat is also unmanaged.
    boolean show = chatVisible && allowsChat(wrapper);
    node.setVisible(show);
    // A hidden widget is also unmanaged, so it takes no layout space.
    node.setManaged(show);
    widget.placeIn(wrapper);
  }

  /** Selects the battle tab. */
  public void showBattleTab() {
    box().selectChannel(org.example.kardgame.chat.model.ChatChannel.BATTLE);
  }

  /** Selects the world tab. */
  public void showWorldTab() {
    box().selectChannel(org.example.kardgame.chat.model.ChatChannel.WORLD);
  }

  public javafx.stage.Stage getStage() {
    return stage;
  }
}

package org.example.kardgame.chat.view;

import java.net.URL;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

import javafx.animation.AnimationTimer;
import javafx.application.Platform;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Cursor;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.OverrunStyle;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.TextField;
import javafx.scene.control.Tooltip;
import javafx.scene.image.ImageView;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.TilePane;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.scene.shape.Polygon;

import org.example.kardgame.arena.view.ArenaTheme;
import org.example.kardgame.chat.model.ChatChannel;
import org.example.kardgame.chat.model.ChatEmote;
import org.example.kardgame.chat.model.ChatMessage;
import org.example.kardgame.chat.service.AmbientChatter;
import org.example.kardgame.chat.service.ChatService;
import org.example.kardgame.net.Assets;
import org.example.kardgame.ui.GameFont;
import org.example.kardgame.ui.UiSfx;

/**
 * The chat box: a collapsed "speech bubble" that expands into the full panel.
 *
 * <ul>
 *   <li>Collapsed shows the most recent lines of every channel plus unread
 *       counts, and clicking it opens the panel.</li>
 *   <li>Expanded is a chat window the arena shows through (its width is
 *       shared with the scene via {@link #CHAT_W}).</li>
 *   <li>Dragging its top grip resizes it up to {@link #OPEN_H_MAX}; the
 *       maximize button fills more of the window.</li>
 *   <li>Channel tabs run along the header; Battle is read-only.</li>
 * </ul>
 */
public class ChatBoxView {

    /** Client width, shared with the scene so the table can leave it room. */
    public static final double CHAT_W = 380;
    /** Collapsed height (also the expanded panel's minimum). */
    public static final double COLLAPSED_H = 96;
    /** Initial open height. */
    public static final double OPEN_H_DEFAULT = 400;
    /** Smallest height it can be dragged down to. */
    public static final double OPEN_H_MIN = 180;
    /** Largest height free-drag reaches; the maximize button goes further. */
    public static final double OPEN_H_MAX = 400;
    /** Resize grip strip painted across the top of the panel. */
    private static final double GRIP_H = 12;
    public static final double MARGIN = 16;
    /**
     * The room the collapsed chat claims including margins: 380 + 32 = 412 wide.
     */
    public static final double RESERVE_W = CHAT_W + 2 * MARGIN;
    /**
     * 96 + 32 = 128 tall.
     */
    public static final double RESERVE_H = COLLAPSED_H + 2 * MARGIN;

    // Palette shared with the arena.
    private static final String INK       = "#f2e6c8";
    private static final String INK_SOFT  = "#a99f8a";
    private static final String GOLD      = "#f3cd82";
    /** The open chat draws no panel of its own behind everything. */
    private static final String BG_SOLID  = "transparent";
    private static final String PANEL     = "transparent";
    private static final String BUBBLE    = "linear-gradient(#2c2950, #1c1a36)";
    private static final String BUBBLE_MY = "linear-gradient(#1f4650, #142c36)";
    private static final String LINE      = "#4d4170";
    private static final String LINE_MY   = "#3f8f86";
    private static final String GOLD_FILL = "linear-gradient(#fff0b0 0%, #f0c25a 45%, #b37a1e 100%)";
    private static final String GOLD_EDGE = "#5a3408";
    private static final String TITLE_FONT = GameFont.CSS;

    private static final URL FRAME =
            Assets.url(ChatBoxView.class, "/ui/chat_frame.png");

    private final ChatService chat;
    private final AmbientChatter chatter;

    private final StackPane root = new StackPane();
    private final VBox collapsed = new VBox(3);
    private final VBox expanded = new VBox(0);
    /**
     * EnumMap iterates in enum order, so restyleTabs walks the tabs in header order.
     */
    private final Map<ChatChannel, Button> tabs = new EnumMap<>(ChatChannel.class);

    private final VBox messageList = new VBox(10);
    private final ScrollPane messageScroll = new ScrollPane();
    private final TextField input = new TextField();
    /** Still following the newest message (the player hasn't scrolled away). */
    private boolean pinned = true;
    /** True while the view itself is moving, so that doesn't read as "unpinned". */
    private boolean settling;
    private final VBox previewLines = new VBox(2);
    private final Label previewTabs = new Label();

    private ChatChannel active = ChatChannel.WORLD;
    private boolean open = false;
    private boolean greeted = false;
    /**
     * Window mode: the chat fills as much of the scene as the current size
     * allows, instead of springing to one fixed measure. While it is on, free
     * dragging is pointless - you are already filling what you are given.
     */
    private boolean maximized = false;
    private Button maximizeButton;
    private Region resizeGrip;

    /** Emote picker, hidden until summoned. */
    private final VBox emotePanel = new VBox(6);
    private Button emoteButton;
    /**
     * The first emote set is the default. SETS must hold at least one set, or construction throws
     * NoSuchElementException.
     */
    private String emoteSet = ChatEmote.SETS.keySet().iterator().next();

    private double openHeight = OPEN_H_DEFAULT;
    /** Designed-space drag anchor for the resize grip. */
    private double resizeStartY, resizeStartH;
    /**
     * The height the collapsed panel is drawn at, as handed in by the host;
     * never below {@link #COLLAPSED_H}.
     */
    private double restingH = COLLAPSED_H;

    public ChatBoxView(ChatService chat, AmbientChatter chatter) {
        this.chat = chat;
        this.chatter = chatter;

        buildCollapsed();
        buildExpanded();

        root.getChildren().addAll(collapsed, expanded);
        URL css = Assets.url(ChatBoxView.class, "/ui/chat.css");
        // If the stylesheet is not found, the chat runs on its inline styles alone.
        if (css != null) root.getStylesheets().add(css.toExternalForm());

        // The table shouldn't eat clicks that land on the transparent area of
        // the chat panel.
        root.setPickOnBounds(false);

        // The root has no parent yet, so returnHome does nothing here. Placement waits for
        // placeIn.
        applyOpenState();

        chat.addListener(this::onMessage);
        // A closed panel has no visible log. setOpen rebuilds it anyway, so identity changes only
        // need handling while open.
        chat.addIdentityListener(() -> { if (open) rebuildMessages(); });

        // Lets the ambient chatter post whatever is due.
        startTicker();
    }

    public Region getRoot() { return root; }
    public boolean isOpen() { return open; }
    public ChatChannel getActiveChannel() { return active; }

    // ---------------------------------------------------------------------
    //  Collapsed state - the "speech bubble"
    // ---------------------------------------------------------------------

    private void buildCollapsed() {
        collapsed.setPadding(new Insets(4, 6, 4, 6));
        collapsed.setStyle(panelStyle());
        collapsed.setCursor(Cursor.HAND);

        Label title = label("Chat", 12, GOLD, true);
        title.setStyle(title.getStyle() + TITLE_FONT
                + "-fx-effect: dropshadow(gaussian, #000000, 3, 0.6, 0, 1);");

        previewTabs.setStyle(textStyle(10, INK_SOFT, false));

        // Stretch the preview lines into whatever room the host gives us.
        VBox.setVgrow(previewLines, Priority.ALWAYS);

        collapsed.getChildren().addAll(title, previewLines, previewTabs);
        collapsed.setOnMouseClicked(e -> setOpen(true));

        sizeCollapsed();
    }

    /**
     * Set the collapsed height, for windows taller than the chat was drawn at.
     */
    public void setRestingHeight(double h) {
        // Never shorter than what is actually painted, or the tabs get clipped.
        restingH = Math.max(COLLAPSED_H, h);
        // applyOpenState runs as well because a closed panel's root height and anchored Y both
        // depend on restingH.
        sizeCollapsed();
        applyOpenState();
    }

    private void sizeCollapsed() {
        // Pref, min and max are all equal, so the host layout cannot stretch or squeeze the slab.
        collapsed.setPrefSize(CHAT_W, restingH);
        collapsed.setMinSize(CHAT_W, restingH);
        collapsed.setMaxSize(CHAT_W, restingH);
        refreshPreview();
    }

    private void refreshPreview() {
        // How many 18px lines fit beside the title and tab row.
        int rows = Math.max(1, (int) ((restingH - 66) / 18));
        List<ChatMessage> recent = new ArrayList<>();
        for (ChatChannel c : ChatChannel.values()) recent.addAll(chat.history(c));
        // List.sort is stable, so messages with equal timestamps keep ChatChannel declaration
        // order.
        recent.sort(java.util.Comparator.comparingLong(ChatMessage::getTimestamp));
        // Only the newest rows of the merged list are kept. If there are fewer messages than rows,
        // all of them show.
        recent = recent.subList(Math.max(0, recent.size() - rows), recent.size());

        previewLines.getChildren().clear();
        if (recent.isEmpty()) {
            previewLines.getChildren().add(previewRow("No messages yet — click to chat"));
        }
        for (ChatMessage m : recent) previewLines.getChildren().add(previewRow(m.preview()));

        StringBuilder badges = new StringBuilder();
        for (ChatChannel c : ChatChannel.values()) {
            int n = chat.unread(c);
            if (n > 0) {
                if (badges.length() > 0) badges.append("  ·  ");
                badges.append(c.getDisplayName()).append(' ').append(n);
            }
        }
        // This fallback shows only when no channel has unread messages.
        previewTabs.setText(badges.length() == 0 ? "World · Private · Guild · Battle" : badges.toString());
    }

    private Label previewRow(String text) {
        Label l = new Label(text);
        l.setWrapText(false);
        // Overlong lines are cut without an ellipsis. Each preview stays one line of 356px
        // (380-24).
        l.setEllipsisString("");
        l.setTextOverrun(OverrunStyle.CLIP);
        l.setMaxWidth(CHAT_W - 24);
        l.setStyle(textStyle(12, INK, false));
        return l;
    }

    // ---------------------------------------------------------------------
    //  Expanded state
    // ---------------------------------------------------------------------

    private void buildExpanded() {
        expanded.setStyle(panelStyle());

        resizeGrip = buildResizeGrip();
        expanded.getChildren().addAll(
                resizeGrip,
                buildHeader(),
                divider(),
                buildMessageArea(),
                divider(),
                buildEmotePanel(),
                buildInputRow());
    }

    // ---------------------------------------------------------------------
    //  Emotes
    // ---------------------------------------------------------------------

    private VBox buildEmotePanel() {
        emotePanel.setPadding(new Insets(8, 10, 2, 10));
        setEmotePanelOpen(false);
        paintEmotePanel();
        return emotePanel;
    }

    /** (Re)paint the emote panel: the set tabs, then the current set's grid. */
    private void paintEmotePanel() {
        HBox setTabs = new HBox(4);
        setTabs.setAlignment(Pos.CENTER_LEFT);
        for (String set : ChatEmote.SETS.keySet()) {
            Button tab = new Button(ChatEmote.label(set),
                    emoteIcon(set, "smile", 18));
            tab.setFocusTraversable(false);
            tab.setStyle(tabStyle(set.equals(emoteSet), GOLD));
            tab.setOnAction(e -> {
                emoteSet = set;
                paintEmotePanel();
            });
            setTabs.getChildren().add(tab);
        }

        TilePane grid = new TilePane(4, 4);
        grid.setPrefColumns(8);
        for (String key : ChatEmote.SETS.get(emoteSet)) {
            Button b = new Button(null, emoteIcon(emoteSet, key, 36));
            b.setFocusTraversable(false);
            b.setTooltip(new Tooltip(ChatEmote.label(key)
                    + "\nClick to send · Shift+click to add to your message"));
            String rest = "-fx-background-color: transparent; -fx-padding: 2;"
                    + " -fx-background-radius: 6; -fx-cursor: hand;";
            b.setStyle(rest);
            b.setOnMouseEntered(e -> b.setStyle(rest
                    + "-fx-background-color: rgba(243,205,130,0.22);"));
            b.setOnMouseExited(e -> b.setStyle(rest));
            b.setOnMouseClicked(e -> {
                // Read-only channels take no emotes by either click. The button is also disabled
                // there.
                if (active.isReadOnly()) return;
                String token = ChatEmote.token(emoteSet, key);
                if (e.isShiftDown()) { // inline, WhatsApp-style
                    String t = input.getText() == null ? "" : input.getText();
                    // The caret is clamped to the text length. A blank or null field counts as
                    // empty text.
                    int caret = Math.min(input.getCaretPosition(), t.length());
                    // A space is added before the token only when the preceding character is not
                    // already a space or the start of the text.
                    String pad = (caret > 0 && t.charAt(caret - 1) != ' ') ? " " : "";
                    input.insertText(caret, pad + token + " ");
                    input.requestFocus();
                    // Example: "hi" with the caret at 2 becomes "hi :tok: ", and the caret is
                    // placed after the trailing space at 2+1+5+1 = 9.
                    input.positionCaret(caret + pad.length() + token.length() + 1);
                } else {
                    chat.send(active, token);
                    // A directly sent emote closes the picker. A Shift+click keeps it open so more
                    // can be added.
                    setEmotePanelOpen(false);
                }
            });
            grid.getChildren().add(b);
        }
        // setAll replaces the previous tabs and grid, so repainting on a set switch never piles up
        // copies.
        emotePanel.getChildren().setAll(setTabs, grid);
    }

    private ImageView emoteIcon(String set, String key, double size) {
        ImageView v = new ImageView(ChatEmote.image(set, key));
        v.setFitWidth(size);
        v.setFitHeight(size);
        v.setPreserveRatio(true);
        v.setSmooth(true);
        return v;
    }

    private void setEmotePanelOpen(boolean show) {
        emotePanel.setVisible(show);
        emotePanel.setManaged(show);
        // buildEmotePanel runs before buildInputRow creates this button. The first call only hides
        // the panel, and the button is styled once it exists.
        if (emoteButton != null) {
            emoteButton.setStyle(tabStyle(show, GOLD)
                    + "-fx-font-size: 15px; -fx-padding: 2 8 2 8;");
        }
    }

    /**
     * The strip across the top of the panel that resizes it. A transparent hit
     * target with a short gold rule drawn on it, so it reads as a dragger
     * without claiming any room from the messages.
     */
    private StackPane buildResizeGrip() {
        Region pill = new Region();
        pill.setPrefSize(46, 3);
        pill.setMinSize(46, 3);
        pill.setMaxSize(46, 3);
        pill.setStyle("-fx-background-color: " + GOLD_FILL
                + "; -fx-background-radius: 2;");

        StackPane grip = new StackPane(pill);
        grip.setPrefHeight(GRIP_H);
        grip.setMinHeight(GRIP_H);
        grip.setMaxHeight(GRIP_H);
        grip.setCursor(Cursor.N_RESIZE);
        grip.setStyle("-fx-background-color: transparent;"
                + "-fx-background-radius: 8 8 0 0;");
        installVerticalResize(grip);
        return grip;
    }

    private HBox buildHeader() {
        HBox header = new HBox(4);
        // Trailing room keeps the maximize/collapse buttons off the rounded edge.
        header.setPadding(new Insets(4, 6, 8, 6));
        header.setAlignment(Pos.CENTER_LEFT);
        header.setStyle("-fx-background-color: transparent;");

        for (ChatChannel c : ChatChannel.values()) {
            Button tab = new Button(c.getDisplayName());
            tab.setFocusTraversable(false);
            tab.setOnAction(e -> selectChannel(c));
            // Tabs must never shrink or elide - a clipped tab reads as a
            // broken button the moment the chat box is resized.
            tab.setMinWidth(Region.USE_PREF_SIZE);
            tabs.put(c, tab);
            header.getChildren().add(tab);
        }

        // Pushes the controls to the trailing edge, even while the panel is
        // being widened.
        Region gap = new Region();
        HBox.setHgrow(gap, Priority.ALWAYS);
        // A zero minimum lets the spacer vanish on a narrow header before any tab is squeezed.
        gap.setMinWidth(0);

        // The one-click "make this bigger": fill the window, then fill it less,
        // rather than leaving the size to a fiddly drag.
        maximizeButton = new Button();
        maximizeButton.setFocusTraversable(false);
        maximizeButton.setStyle(tabStyle(false, GOLD) + "-fx-padding: 3 5 3 5;");
        maximizeButton.setOnAction(e -> setMaximized(!maximized));
        paintMaximize();

        // A down-chevron folds the chat back to its bubble.
        Button collapse = new Button("▾");
        collapse.setFocusTraversable(false);
        collapse.setStyle(tabStyle(false, GOLD));
        collapse.setOnAction(e -> setOpen(false));

        // Pauses or resumes incoming chat; the player's own messages still send.
        Button stop = new Button();
        stop.setFocusTraversable(false);
        stop.setMinWidth(Region.USE_PREF_SIZE);
        stop.setTooltip(new Tooltip("Stop or resume incoming chat. Your own messages still send."));
        Runnable paintStop = () -> {
            stop.setText(chat.isStopped() ? "Resume" : "Stop");
            stop.setStyle(tabStyle(chat.isStopped(), "#e06060"));
        };
        stop.setOnAction(e -> {
            // Only the toggle changes the stop state here. The button is repainted straight after,
            // so label and colour match the service.
            chat.setStopped(!chat.isStopped());
            paintStop.run();
        });
        paintStop.run();

        header.getChildren().addAll(gap, stop, maximizeButton, collapse);
        restyleTabs();
        return header;
    }

    private ScrollPane buildMessageArea() {
        messageList.setPadding(new Insets(10, 12, 10, 12));
        messageList.setFillWidth(true);

        messageScroll.setContent(messageList);
        messageScroll.getStyleClass().add("chat-scroll");
        messageScroll.setFitToWidth(true);
        messageScroll.setHbarPolicy(ScrollPane.ScrollBarPolicy.NEVER);
        messageScroll.setFocusTraversable(false);
        messageScroll.setStyle("-fx-background: transparent;"
                + "-fx-padding: 0;"
                + "-fx-background-color: transparent;"
                + "-fx-border-color: transparent;");
        VBox.setVgrow(messageScroll, Priority.ALWAYS);

        // Only follow the newest message if the player is already down there - so
        // they can scroll back through a conversation without being yanked down by
        // every arriving line.
        messageScroll.vvalueProperty().addListener((o, was, now) -> {
            // Scrolling counts as "at the bottom" from 98% down, which leaves some slack for
            // rounding. Moves made by jumpToBottom are ignored through the settling flag, so they
            // cannot unpin the view part way through.
            if (!settling) pinned = now.doubleValue() >= 0.98;
        });
        // Any change in content height (a bubble added, trimmed or re-wrapped) re-jumps only while
        // pinned, so a reader who has scrolled up stays where they are.
        messageList.heightProperty().addListener((o, was, now) -> {
            if (pinned) jumpToBottom();
        });
        return messageScroll;
    }

    private HBox buildInputRow() {
        input.setPromptText("Say something…");
        input.setStyle(
                "-fx-background-color: linear-gradient(#08070f, #14122a);" +
                "-fx-text-fill: " + INK + ";" +
                "-fx-prompt-text-fill: #7a7060;" +
                "-fx-font-size: 12px;" +
                "-fx-background-radius: 5;" +
                "-fx-border-color: #8a6a2e;" +
                "-fx-border-radius: 5;" +
                "-fx-padding: 6 10 6 10;");
        HBox.setHgrow(input, Priority.ALWAYS);
        input.setOnAction(e -> sendCurrent());
        // Escape hands focus back to the surrounding row.
        input.addEventFilter(KeyEvent.KEY_PRESSED, e -> {
            // Focus goes to the input row, which leaves the text field without clearing it.
            if (e.getCode() == KeyCode.ESCAPE) input.getParent().requestFocus();
        });

        Button send = new Button("Send");
        send.setFocusTraversable(false);
        send.setStyle(
                "-fx-background-color: " + GOLD_FILL + ";" +
                "-fx-text-fill: #3a1f05;" +
                "-fx-font-size: 12px;" +
                "-fx-font-weight: bold;" + TITLE_FONT +
                "-fx-background-radius: 5;" +
                "-fx-border-color: " + GOLD_EDGE + ";" +
                "-fx-border-radius: 5;" +
                "-fx-effect: dropshadow(gaussian, rgba(0,0,0,0.6), 3, 0.3, 0, 1);" +
                "-fx-padding: 6 14 6 14;" +
                "-fx-cursor: hand;");
        send.setOnAction(e -> sendCurrent());

        emoteButton = new Button("☺");
        emoteButton.setFocusTraversable(false);
        emoteButton.setTooltip(new Tooltip("Emotes"));
        emoteButton.setOnAction(e -> setEmotePanelOpen(!emotePanel.isVisible()));
        setEmotePanelOpen(false);

        HBox row = new HBox(8, emoteButton, input, send);
        row.setPadding(new Insets(8, 10, 10, 10));
        row.setAlignment(Pos.CENTER_LEFT);
        row.setStyle("-fx-background-color: transparent;" +
                     "-fx-background-radius: 0 0 8 8;");
        // Swallow key presses so typing here doesn't also reach the game.
        row.addEventHandler(KeyEvent.KEY_PRESSED, e -> e.consume());
        return row;
    }

    // ---------------------------------------------------------------------
    //  Open / close
    // ---------------------------------------------------------------------

    public void setOpen(boolean open) {
        this.open = open;
        // You can't maximize what isn't on screen.
        if (!open && maximized) {
            // Closing always leaves the maximized state. The grip comes back so the next open can
            // be dragged again.
            maximized = false;
            paintMaximize();
            resizeGrip.setVisible(true);
            resizeGrip.setDisable(false);
        }
        if (!open) setEmotePanelOpen(false);
        applyOpenState();
        if (open) {
            // The ambient greeting runs at most once for each view instance, on the first open.
            if (!greeted) {
                greeted = true;
                chatter.greet();
            }
            chat.markRead(active);
            rebuildMessages();
            restyleTabs();
            // This is deferred because the expanded panel only became visible in this call. Focus
            // requested now may not reach the field.
            Platform.runLater(input::requestFocus);
        } else {
            refreshPreview();
        }
    }

    private void applyOpenState() {
        // Size first, then pin: anchoring needs the dimensions it is moving.
        applyOpenSizes();
        // Both goHome and returnHome read currentHeight and the root size set by applyOpenSizes.
        returnHome();
    }

    private void applyOpenSizes() {
        collapsed.setVisible(!open);
        collapsed.setManaged(!open);
        expanded.setVisible(open);
        expanded.setManaged(open);

        double w = currentWidth();
        // Maximized, the panel takes whatever height the window has to give; the
        // resized height only reasserts itself once it is brought back down.
        double openH = maximized ? currentHeight()
                                 : Math.max(openHeight, restingH);
        expanded.setPrefSize(w, openH);
        expanded.setMinSize(w, openH);
        expanded.setMaxSize(w, openH);
        // Grow the root to the open size so alignment pins it to the corner.
        double h = currentHeight();
        // The root takes the same size as the visible state, so the bottom-left placement in
        // goHome matches what is drawn.
        root.setPrefSize(w, h);
        root.setMinSize(w, h);
        root.setMaxSize(w, h);
    }

    /**
     * The height the panel will occupy right now. While open the drag handle sets
     * this anywhere up to {@link #OPEN_H_MAX}; while collapsed it is the height
     * the resting slab was handed.
     */
    public double currentHeight() {
        if (!open) return restingH;
        // Maximized height is the parent height less both margins, e.g. 720 - 32 = 688. It is
        // never below the resting height.
        if (maximized) return Math.max(restingH, parentSize(false) - 2 * MARGIN);
        // An open panel never draws shorter than the resting slab.
        return Math.max(openHeight, restingH);
    }

    /** The width the panel will occupy right now. */
    public double currentWidth() {
        // Example: a 1280px parent gives 1248 when open and maximized. Every other state keeps the
        // fixed 380.
        return (open && maximized) ? Math.max(CHAT_W, parentSize(true) - 2 * MARGIN) : CHAT_W;
    }

    public boolean isMaximized() { return maximized; }

    /**
     * Fill the window with the panel (browser-style maximize) or hand the room
     * back. Freehand resizing is meaningless mid-fill, so the grip steps aside.
     */
    public void setMaximized(boolean maximized) {
        this.maximized = maximized;
        paintMaximize();
        resizeGrip.setVisible(!maximized);
        resizeGrip.setDisable(maximized);
        // setOpen(true) leaves maximized set, because it only clears it when closing. The messages
        // are rebuilt there at maximized sizes.
        if (maximized && !open) {
            setOpen(true); // setOpen already re-pins; no need to do it twice
        } else {
            applyOpenState();
            // Message bubbles size themselves from the panel, so a re-wrap the
            // log already painted at the old width is only fixed by repainting.
            rebuildMessages();
        }
    }

    private void paintMaximize() {
        if (maximizeButton == null) return;
        maximizeButton.setText(maximized ? "▣" : "□");
        maximizeButton.setTooltip(new Tooltip(maximized ? "Restore chat size" : "Maximize chat"));
    }

    /** The host's content size, or a default while the panel has no region parent. */
    private double parentSize(boolean width) {
        // If there is no Region parent (for example before placeIn), default measures stand in so
        // the sizes stay finite.
        if (!(root.getParent() instanceof Region)) return width ? CHAT_W : OPEN_H_DEFAULT;
        Region p = (Region) root.getParent();
        double v = width ? p.getWidth() : p.getHeight();
        // Pre-layout the size is still 0; fall back to the preferred size.
        return v > 0 ? v : (width ? p.getPrefWidth() : p.getPrefHeight());
    }

    public void selectChannel(ChatChannel channel) {
        // A null channel is ignored and leaves the active channel unchanged.
        if (channel == null) return;
        active = channel;
        chat.markRead(channel);
        // The input and emote button are disabled on read-only channels, and an open picker is
        // closed.
        input.setDisable(channel.isReadOnly());
        emoteButton.setDisable(channel.isReadOnly());
        if (channel.isReadOnly()) setEmotePanelOpen(false);
        input.setPromptText(channel.isReadOnly()
                ? "The battle log is read-only"
                : "Say something in " + channel.getDisplayName() + "…");
        restyleTabs();
        rebuildMessages();
    }

    private void sendCurrent() {
        // Read-only channels never send, even if Enter reaches the field.
        if (active.isReadOnly()) return;
        String body = input.getText();
        // Blank input is ignored and left in the field. Only a successful send clears it.
        if (body == null || body.isBlank()) return;
        chat.send(active, body);
        input.clear();
    }

    // ---------------------------------------------------------------------
    //  Messages
    // ---------------------------------------------------------------------

    /**
     * A message arrived, from anywhere. Paints it if it belongs on screen,
     * otherwise it simply becomes unread; either way the collapsed preview is
     * refreshed, which is what makes new chatter show while the window is shut.
     */
    private void onMessage(ChatMessage m) {
        if (!m.isOwn()) UiSfx.play("chat_message");
        Runnable apply = () -> {

            if (open && m.getChannel() == active) {
                // This is read before the new bubble is added. A list that is still shorter than
                // the viewport counts as near, because nothing can be scrolled yet.
                boolean near = pinned || messageList.getHeight() <= messageScroll.getViewportBounds().getHeight();
                messageList.getChildren().add(bubble(m));
                trimBubbles();
                chat.markRead(active);
                // Follow the newest line if already at the bottom; always show
                // the player's own line.
                if (near || m.isOwn()) scrollToBottom();
            }
            restyleTabs();
            refreshPreview();
        };
        // Messages may arrive off the FX thread, so scene graph changes go through runLater. The
        // sound above plays on the calling thread.
        if (Platform.isFxApplicationThread()) apply.run();
        else Platform.runLater(apply);
    }

    private void rebuildMessages() {
        messageList.getChildren().clear();
        List<ChatMessage> history = chat.history(active);
        for (ChatMessage m : history) messageList.getChildren().add(bubble(m));
        trimBubbles();
        scrollToBottom();
    }

    /** Keep at most 200 bubbles, dropping the oldest. */
    private void trimBubbles() {
        // The oldest bubble is at index 0. This runs after every add and rebuild, so a long
        // history renders only its newest 200.
        while (messageList.getChildren().size() > 200) {
            messageList.getChildren().remove(0);
        }
    }

    // ---------------------------------------------------------------------
    //  Resizing
    // ---------------------------------------------------------------------

    /**
     * The cursor position in the parent's own coordinate space, so the same
     * drag resizes by the same amount whatever scaling sits above it.
     */
    private double designY(MouseEvent e) {
        Node parent = root.getParent();
        // With no parent there is no design space, so scene Y is used.
        if (parent == null) return e.getSceneY();
        return parent.sceneToLocal(e.getSceneX(), e.getSceneY()).getY();
    }

    /**
     * Turn the top strip into a grip that resizes the chat box's height.
     */
    private void installVerticalResize(Region grip) {
        // Anchored by the BOTTOM edge: only the top moves when the box is dragged.
        grip.setOnMousePressed(e -> {
            // The start point is taken in the parent's space. Scaling above the parent then cannot
            // make the drag amount drift.
            resizeStartY = designY(e);   // designed-space, stable mid-drag
            resizeStartH = openHeight;
            // Consuming the press keeps it from also reaching the table behind.
            e.consume();
        });
        grip.setOnMouseDragged(e -> {
            // Dragging UP grows it (smaller Y = taller box).
            setOpenHeight(resizeStartH + (resizeStartY - designY(e)));
            e.consume();
        });
    }

    // ---------------------------------------------------------------------
    //  Position
    // ---------------------------------------------------------------------

    public double getX() { return root.getLayoutX(); }
    public double getY() { return root.getLayoutY(); }

    /** The current open-panel height (independent of which size it has on screen). */
    public double getOpenHeight() { return openHeight; }

    /** Resize the open panel to an explicit height (clamped), e.g. when dragging its grip. */
    public void setOpenHeight(double height) {
        // OPEN_H_MAX equals OPEN_H_DEFAULT, so from the initial size a drag can only shrink the
        // panel. Only maximize can go larger.
        openHeight = Math.max(OPEN_H_MIN, Math.min(OPEN_H_MAX, height));
        applyOpenSizes();
        returnHome();
    }

    /**
     * Attach the panel to the bottom-left of {@code parent} once it has been
     * given a size, so later reflows keep it there.
     */
    public void placeIn(Region parent) {
        if (parent == null) return;
        applyOpenSizes();
        goHome(parent);
    }

    /**
     * Set layoutX/layoutY so the panel hugs the bottom-left corner of
     * {@code parent}.
     */
    private void goHome(Region parent) {
        // Before layout the parent height is 0, so its preferred height is used.
        double parentH = parent.getHeight() > 0 ? parent.getHeight() : parent.getPrefHeight();
        root.setLayoutX(MARGIN);
        // Never above the top margin, even when the panel is taller than the window.
        root.setLayoutY(Math.max(MARGIN, parentH - currentHeight() - MARGIN));
    }

    /**
     * Bring the whole panel — collapsed slab or open window — back to the
     * bottom-left corner.
     */
    public void returnHome() {
        // This does nothing until the root sits in a Region, e.g. before placeIn.
        if (root.getParent() instanceof Region) goHome((Region) root.getParent());
    }

    // ---------------------------------------------------------------------
    //  Ambient ticker
    // ---------------------------------------------------------------------

    private void startTicker() {
        new AnimationTimer() {
            private long lastCheckNanos = 0;
            @Override public void handle(long nowNanos) {
                // Checks are throttled to about once a second. The first frame always checks
                // because lastCheckNanos starts at 0.
                if (nowNanos - lastCheckNanos < 1_000_000_000L) return;
                lastCheckNanos = nowNanos;
                // The chatter is given wall-clock milliseconds, not the frame's nanosecond
                // timestamp.
                chatter.dueAt(System.currentTimeMillis());
            }
        }.start();
    }

    private void scrollToBottom() {
        // Jump now, and again after the next pulse once layout has settled the
        // content height.
        pinned = true;
        jumpToBottom();
        // The second jump runs after the next pulse. Bubbles added this pulse may not have their
        // final height until then, so vmax could still be short.
        Platform.runLater(this::jumpToBottom);
    }

    private void jumpToBottom() {
        // The layout pass and vvalue change below fire the vvalue listener. Setting settling
        // around them keeps those events from changing pinned.
        settling = true;
        messageScroll.layout();
        messageScroll.setVvalue(messageScroll.getVmax());
        settling = false;
    }

    /**
     * Draw one bubble from the shared {@link ChatMessage} model. Avatars are
     * rendered through {@link ArenaTheme#portrait}; the player's own is read
     * from the live service.
     */
    private Region bubble(ChatMessage m) {
        if (m.isSystem()) {
            Label line = label(m.getBody(), 11,
                    m.getChannel() == ChatChannel.BATTLE ? INK_SOFT : "#c9b78f", false);
            line.setWrapText(true);
            // System lines wrap 44px inside the panel width, e.g. 336 at 380.
            line.setMaxWidth(currentWidth() - 44);
            HBox row = new HBox(line);
            // Battle log lines sit to the left like a log. Other system notices are centred.
            row.setAlignment(m.getChannel() == ChatChannel.BATTLE ? Pos.CENTER_LEFT : Pos.CENTER);
            return row;
        }

        // Everything that should grow when the window does is computed from the
        // current open size; the message list rebuilds on resize so a freshly
        // opened (possibly maximized) panel wraps long messages to its real width.
        double face      = maximized ? 64  : 40;   // avatar size
        double nameSz    = maximized ? 15  : 12;   // sender + time
        double bodySz    = maximized ? 15  : 12;   // message text
        // Example: a 1248px maximized panel wraps bubbles at 748.8. The normal width wraps at 240.
        double maxBubble = maximized ? currentWidth() * 0.60 : 240;  // wrap width

        boolean own = m.isOwn();
        String fill = own ? BUBBLE_MY : BUBBLE;
        String edge = own ? LINE_MY : LINE;

        // Header: name on the left, time on the right.
        Label name = label(own ? "you" : m.getSender(), nameSz,
                own ? GOLD : m.getChannel().getHexColor(), true);
        Label time = label(m.clock(), nameSz - 2, "#8a7f6a", false);
        Region push = new Region();
        HBox.setHgrow(push, Priority.ALWAYS);
        HBox meta = new HBox(12, name, push, time);
        meta.setAlignment(Pos.CENTER_LEFT);

        // A hairline rule separating the nametag from the message. Drawn in the
        // bubble's border colour so it reads as a divider, not a second border.
        Region rule = new Region();
        rule.setPrefHeight(1);
        rule.setMinHeight(1);
        rule.setStyle("-fx-background-color: " + edge + ";");

        // The bubble body: text, or the emote actually sent as a big sticker.
        String[] emote = ChatEmote.parse(m.getBody());
        Node node;
        // A body that parses as a token but has no image falls through to rich text, so the text
        // still shows.
        if (emote != null && ChatEmote.image(emote[0], emote[1]) != null) {
            StackPane holder = new StackPane(emoteIcon(emote[0], emote[1],
                    maximized ? 128 : 84));
            holder.setAlignment(Pos.CENTER_LEFT);
            node = holder;
        } else {
            node = richText(m.getBody(), bodySz);
        }

        VBox bubble = new VBox(4, meta, rule, node);
        bubble.setPadding(maximized ? new Insets(8, 14, 10, 14) : new Insets(6, 10, 8, 10));
        bubble.setMaxWidth(maxBubble);
        bubble.setStyle("-fx-background-color: " + fill + ";" +
                        "-fx-background-radius: 8;" +
                        "-fx-border-color: " + edge + ";" +
                        "-fx-border-radius: 8;" +
                        "-fx-effect: dropshadow(gaussian, rgba(0,0,0,0.45), 4, 0.2, 0, 1);");

        // A little arrow on the bubble's inner edge, pointing at its portrait.
        double tailH = maximized ? 14 : 10;
        double tailW = maximized ? 9  : 7;
        // The tip points toward the portrait: right for own bubbles and left for others.
        Polygon tail = own
                ? new Polygon(0, 0, tailW, tailH / 2, 0, tailH)
                : new Polygon(tailW, 0, 0, tailH / 2, tailW, tailH);
        // The tail fill matches the first gradient stop of the bubble, so the two blend at the
        // seam.
        tail.setFill(Color.web(own ? "#1f4650" : "#2c2950"));
        tail.setStroke(Color.web(edge));
        // Hang the tail from the upper part of the bubble, where the name sits.
        StackPane tailBox = new StackPane(tail);
        tailBox.setAlignment(Pos.TOP_CENTER);
        // The tail centre is placed at 30% of the avatar height: 40*0.3 - 5 = 7 normally, 64*0.3 -
        // 7 = 12.2 maximized.
        tailBox.setPadding(new Insets(face * 0.30 - tailH / 2, 0, 0, 0));
        tailBox.setMinWidth(tailW);
        // Straddle the seam so the tail looks attached, not floating.
        HBox.setMargin(tailBox, own ? new Insets(0, 0, 0, -1) : new Insets(0, -1, 0, 0));

        // The player's own name is shown as "you"; use the service's avatar for them.
        Region portrait = ArenaTheme.portrait(
                own ? chat.getAvatar() : m.getAvatar(),
                face, m.getChannel().getHexColor());

        HBox row = new HBox(0);
        row.setAlignment(Pos.TOP_LEFT);
        // For own messages the grow gap pushes bubble, tail and portrait to the right edge.
        if (own) {
            Region gap = new Region();
            HBox.setHgrow(gap, Priority.ALWAYS);
            row.setAlignment(Pos.TOP_RIGHT);
            row.getChildren().addAll(gap, bubble, tailBox, portrait);
            HBox.setMargin(portrait, new Insets(0, 0, 0, 4));
        } else {
            row.getChildren().addAll(portrait, tailBox, bubble);
            HBox.setMargin(portrait, new Insets(0, 4, 0, 0));
        }
        return row;
    }

    /** A message body as text flow that draws any {@code :token:} as an emote image. */
    private javafx.scene.text.TextFlow richText(String body, double size) {
        javafx.scene.text.TextFlow flow = new javafx.scene.text.TextFlow();
        for (Object seg : ChatEmote.segments(body)) {
            // segments yields plain Strings and String[] {set, key} pairs. A pair is drawn as an
            // image only when one exists.
            if (seg instanceof String[] e && ChatEmote.image(e[0], e[1]) != null) {
                ImageView icon = emoteIcon(e[0], e[1], size * 2.4);
                // Drop it to the text baseline rather than floating above the line.
                icon.setTranslateY(size * 0.6);
                flow.getChildren().add(icon);
            } else {
                // Unknown tokens stay as written.
                String s = seg instanceof String[] e1 ? ChatEmote.token(e1[0], e1[1]) : (String) seg;
                javafx.scene.text.Text t = new javafx.scene.text.Text(s);
                t.setStyle(GameFont.CSS + "-fx-font-size: " + size + "px; -fx-fill: " + INK + ";");
                flow.getChildren().add(t);
            }
        }
        return flow;
    }

    private void restyleTabs() {
        for (Map.Entry<ChatChannel, Button> e : tabs.entrySet()) {
            ChatChannel c = e.getKey();
            int n = chat.unread(c);
            // The active tab never shows a count, because opening or selecting a channel marks it
            // read. A tab with 3 unread reads "World  3".
            String text = c.getDisplayName() + (n > 0 && c != active ? "  " + n : "");
            e.getValue().setText(text);
            e.getValue().setStyle(tabStyle(c == active, c.getHexColor()));
        }
    }

    // ---------------------------------------------------------------------
    //  Styling helpers
    // ---------------------------------------------------------------------

    private String tabStyle(boolean selected, String accent) {
        return "-fx-background-color: " + (selected ? GOLD_FILL : "linear-gradient(#2e2b52, #191830)") + ";" +
               "-fx-text-fill: " + (selected ? "#3a1f05" : accent) + ";" +
               "-fx-font-size: 11px;" +
               "-fx-font-weight: bold;" + TITLE_FONT +
               "-fx-background-radius: 4;" +
               "-fx-border-color: " + (selected ? GOLD_EDGE : "#8a6a2e") + ";" +
               "-fx-border-radius: 4;" +
               "-fx-padding: 3 7 3 7;" +
               "-fx-cursor: hand;";
    }

    private String panelStyle() {
        // Without the frame image the panel falls back to a plain rounded fill and border.
        if (FRAME == null) {
            return "-fx-background-color: rgba(20,19,38,0.94);" +
                   "-fx-background-radius: 8;" +
                   "-fx-border-color: #c99a3c;" +
                   "-fx-border-width: 2;" +
                   "-fx-border-radius: 8;";
        }
        return "-fx-background-color: " + PANEL + ";" +
               "-fx-border-image-source: url('" + FRAME.toExternalForm() + "');" +
               "-fx-border-image-slice: 32 fill;" +
               "-fx-border-image-width: 14;" +
               "-fx-border-image-repeat: stretch;";
    }

    private String textStyle(double size, String fill, boolean bold) {
        return GameFont.CSS + "-fx-font-size: " + size + "px;" +
               (bold ? "-fx-font-weight: bold;" : "") +
               "-fx-text-fill: " + fill + ";";
    }

    private Label label(String text, double size, String fill, boolean bold) {
        Label l = new Label(text);
        l.setStyle(textStyle(size, fill, bold));
        return l;
    }

    private Region divider() {
        Region line = new Region();
        line.setPrefHeight(1);
        line.setMinHeight(1);
        line.setStyle("-fx-background-color: linear-gradient(to right, transparent, "
                + "#c99a3c 20%, #f3cd82 50%, #c99a3c 80%, transparent);");
        return line;
    }
}

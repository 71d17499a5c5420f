package org.example.kardgame.gameplay.view;

import java.util.List;
import java.util.function.Consumer;

import javafx.geometry.Insets;
import javafx.geometry.Point2D;
import javafx.geometry.Pos;
import javafx.scene.SnapshotParameters;
import javafx.scene.canvas.Canvas;
import javafx.scene.canvas.GraphicsContext;
import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.image.Image;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.scene.paint.CycleMethod;
import javafx.scene.paint.Paint;
import javafx.scene.paint.Stop;
import javafx.scene.shape.SVGPath;
import javafx.scene.text.Font;
import javafx.scene.text.FontWeight;
import javafx.scene.text.Text;
import javafx.scene.text.TextAlignment;
import javafx.util.Duration;

import org.example.kardgame.dev.DevAccess;
import org.example.kardgame.gameplay.model.card.Card;
import org.example.kardgame.gameplay.model.card.CreatureCard;
import org.example.kardgame.gameplay.model.player.Player;
import org.example.kardgame.gameplay.view.grimoire.CardArt;
import org.example.kardgame.ui.ForgeTheme;
import org.example.kardgame.ui.GameFont;
import org.example.kardgame.ui.UiSfx;

/**
 * Canvas-rendered single-row card hand with a control bar above it.
 */
public class CardHandView {

    private static final double CARD_WIDTH_MAX = 140.0;
    private static final int    ROW_SLOTS       = 10;

    private static final double BAR_HEIGHT    = 32.0;
    private static final double CARD_GAP       = 8.0;
    private static final double SIDE_PADDING   = 12.0;

    private static final double BUTTON_WIDTH = 104.0;
    private static final double ICON_BUTTON_WIDTH = 32.0;
    private static final double ICON_SIZE = 14.0;
    private static final double BUTTON_HEIGHT = 24.0;
    private static final double SPEED_WIDTH = 80.0;

    private static final String[] SPEEDS = {"0.25x","0.5x","0.75x","1x","1.25x","1.5x","2x"};

    /** Layered gradient; the well image is drawn instead when the skin ships it. */
    private static final Paint BG = new javafx.scene.paint.LinearGradient(0, 0, 0, 1, true,
            CycleMethod.NO_CYCLE,
            new Stop(0,    Color.web("#020b10")),
            new Stop(0.45, Color.web("#081e27")),
            new Stop(0.75, Color.web("#0c1a2e")),
            new Stop(1,    Color.web("#10122c")));

    private static final Color WELL_RIM      = Color.web("#6b4114");
    private static final Color CARD_READY    = Color.web("#d9a845");
    private static final Color CARD_SELECTED = Color.web("#00cfff");
    private static final Color PENALTY_WARN  = Color.web("#ff8800");

    /**
     * Cards keep a 130:190 aspect, the inverse of the ratio in cardWidth's height limit.
     */
    private double cardHeight() { return cardWidth() * (190.0 / 130.0); }

    private final Canvas canvas;
    private final Pane   root;
    private final Button endTurnButton;
    private final Button cameraToggleButton;
    private final Button idleToggleButton;
    private final Button graveyardButton;
    private final Button shovelButton;
    private final Button devHealthButton;
    private final Button autoButton;
    private final Button recordButton;
    private final Button markerButton;
    private final Button feedButton;
    private Runnable onToggleFeed;
    private Runnable onRecord, onMarker, onAuto, onShovel, onDevHealth;
    private final BorderPane layout;
    private final Label handInfo = new Label();
    private final javafx.scene.control.Tooltip fullTip = new javafx.scene.control.Tooltip(
            "Hand full: draws are skipped until you play a card.");

    private Player  player;
    private Card    selectedCard;
    private Consumer<Card> onCardClick;
    private Runnable onEndTurn, onToggleCamera, onToggleIdle;
    private java.util.function.DoubleConsumer onSpeedChange;
    private Runnable onOpenGraveyard;
    // Receives the hovered card for a larger preview, but never the selected card.
    private java.util.function.Consumer<Card> onFocusCard;
    private Card lastFocus;

    private int hoverIndex = -1;
    private boolean actionsLocked;
    // Which cards glow; defaults to plain readiness.
    private java.util.function.Predicate<Card> playable = Card::isReady;

    /** Shows only card backs and ignores pointer input on the cards. */
    private boolean hidden;

    /** Cards whose entrance animation is still playing, keyed by card with the start time. */
    private final java.util.Map<Card, Long> entering = new java.util.IdentityHashMap<>();
    /** The cards each player was last shown — diffed against the live hand to spot new cards. */
    private final java.util.Map<Player, java.util.Set<Card>> seen = new java.util.IdentityHashMap<>();
    private static final long ENTER_NS = 700_000_000L;

    // Keyed by card so a spin survives the hand reordering around it.

    private static final long SPIN_NS = 700_000_000L;
    private final java.util.Map<Card, Spin> spins = new java.util.IdentityHashMap<>();
    private final java.util.Map<Card, Integer> lastCooldown = new java.util.IdentityHashMap<>();

    /** Cards whose sigil animation is playing, keyed by card with the start time. */
    private final java.util.Map<Card, Long> sigils = new java.util.IdentityHashMap<>();
    private static final long SIGIL_NS = 1_100_000_000L;
    private static final String SIGIL_DIR = "/sprites/demon/astarte_guard_imp/sigil/";
    private static java.util.List<Image> sigilFrames;
    /** X position each card is currently drawn at — eased toward its slot so the hand shifts smoothly. */
    private final java.util.Map<Card, Double> shownX = new java.util.IdentityHashMap<>();
    private boolean shifting;
    private long lastFx;
    /**
     * Runs only while something animates and stops itself otherwise, so any code that adds an
     * entrance, spin, sigil or glow must call start(); render() alone does not restart it.
     */
    private final javafx.animation.AnimationTimer fxTimer = new javafx.animation.AnimationTimer() {
        public void handle(long now) {
            if (canvas.getScene() == null) { stop(); return; }
            // Throttle repaints to roughly 30 per second.
            if (now - lastFx < 32_000_000L) return;
            lastFx = now;
            // Expiry is measured with System.nanoTime rather than the frame time, because the born
            // stamps in entering, spins and sigils and in Spin all come from System.nanoTime.
            long t = System.nanoTime();
            entering.values().removeIf(born -> t - born >= ENTER_NS);
            spins.values().removeIf(sp -> t - sp.born >= SPIN_NS);
            sigils.values().removeIf(born -> t - born >= SIGIL_NS);
            stepShift();
            render();
            // Glowing cards animate continuously, so the timer keeps running
            // while any card glows.
            boolean anyReady = false;
            // This loop runs after render(), so glows() reads the memo filled during that repaint
            // instead of testing the predicate again.
            for (Card c : player.getHand()) {
                if (glows(c)) { anyReady = true; break; }
            }
            if (entering.isEmpty() && spins.isEmpty() && sigils.isEmpty()
                    && !shifting && !anyReady) stop();
        }
    };

    /** The skin the well image was last loaded for, and that image. */
    private static org.example.kardgame.ui.UiSkin wellSkin;
    private static Image wellImage;

    /** Card art is far too expensive to redraw per frame — cache one snapshot per card+state. */
    private record CachedArt(String key, Image image, double scale) {}

    /** Margin around the art inside a cached frame, so drawing past the card edge is kept. */
    private static final double ART_PAD = 12.0;
    private final java.util.Map<Card, CachedArt> artCache = new java.util.IdentityHashMap<>();

    // Ready-card ember palette: deep red → orange → bright hot core.
    private static final Color EMBER_DEEP = Color.web("#c2300a");
    private static final Color EMBER      = Color.web("#ff6a1a");
    private static final Color EMBER_HOT  = Color.web("#ffb347");
    private static final Color EMBER_CORE = Color.web("#fff1c4");

    /** Memoises glows(c) for the duration of one repaint. */
    private final java.util.Map<Card, Boolean> glowMemo = new java.util.IdentityHashMap<>();

    // SVG paths for the bar's icon buttons.
    private static final String CAMERA_ICON =
            "M2 7h12a1 1 0 0 1 1 1v8a1 1 0 0 1-1 1H2a1 1 0 0 1-1-1V8a1 1 0 0 1 1-1zM16 10.5l6-3.5v10l-6-3.5z";
    private static final String IDLE_ICON =
            "M3 4h8v2l-5 6h5v2H3v-2l5-6H3z M13 11h7v2l-4 5h4v2h-7v-2l4-5h-4z";
    private static final String AUTO_ICON =
            "M12 1l2.6 7.4L22 11l-7.4 2.6L12 21l-2.6-7.4L2 11l7.4-2.6zM19 16l.9 2.1L22 19l-2.1.9L19 22" +
            "l-.9-2.1L16 19l2.1-.9z";
    private static final String SHOVEL_ICON =
            "M15.5 2l6.5 6.5-2 2-1.6-1.6-6 6 1.4 1.4-4.6 4.6a2 2 0 0 1-2.8 0L3.1 17.6a2 2 0 0 1 0-2.8L7." +
            "7 10.2l1.4 1.4 6-6L13.5 4z";
    private static final String DEV_HEALTH_ICON =
            "M12 21.3l-1.4-1.3C5.4 15.4 2 12.3 2 8.5 2 5.4 4.4 3 7.5 3c1.7 0 3.4.8 4.5 2.1C13.1 3.8 14" +
            ".8 3 16.5 3 19.6 3 22 5.4 22 8.5c0 3.8-3.4 6.9-8.6 11.5z " +
            "M11 8v3H8v2h3v3h2v-3h3v-2h-3V8z";
    private static final String GRAVE_ICON =
            "M5 22V10a7 7 0 0 1 14 0v12z M11 7v3H8.5v2H11v5h2v-5h2.5v-2H13V7z";
    private static final String RECORD_ICON =
            "M12 4a8 8 0 1 1 0 16a8 8 0 1 1 0-16z";
    private static final String FEED_ICON =
            "M6 3h14a2.5 2.5 0 0 1 0 5H6a2.5 2.5 0 0 1 0-5z M9 9.5h11a2.5 2.5 0 0 1 0 5H9a2.5 2.5 0 0 1 0-5zM12 16h8a2.5 2.5 0 0 1 0 5h-8a2.5 2.5 0 0 1 0-5z";
    private static final String MARKER_ICON =
            "M12 1.5l3.1 6.6 7.2.9-5.3 5 1.4 7.1L12 17.6l-6.4 3.5 1.4-7.1-5.3-5 7.2-.9z";

    public CardHandView(Player player, double width, double height) {
        this.player = player;
        // Records the first player's opening hand, so it shows without an entrance animation.
        seen.put(player, handSet(player));

        // The canvas is narrower than the view by the 412 px left inset set on the column below
        // and the right side padding.
        canvas = new Canvas(width - SIDE_PADDING - 412.0, height - BAR_HEIGHT);

        endTurnButton       = buildEndTurnButton();
        cameraToggleButton  = buildCameraToggleButton();
        idleToggleButton    = buildIdleToggleButton();
        graveyardButton     = buildGraveyardButton();
        shovelButton        = buildShovelButton();
        devHealthButton     = buildDevHealthButton();
        autoButton          = buildAutoButton();
        recordButton        = buildRecordButton();
        markerButton        = buildMarkerButton();
        feedButton          = buildFeedButton();

        setupMouseHandlers();

        ComboBox<String> speed = new ComboBox<>();
        speed.getItems().addAll(SPEEDS);
        speed.setValue("1x");
        speed.setPrefWidth(SPEED_WIDTH);
        speed.setStyle("-fx-font-size: 11px;");
        // "0.25x" becomes 0.25; every entry in SPEEDS ends in "x" and parses this way.
        speed.setOnAction(e -> { if (onSpeedChange != null) onSpeedChange.accept(Double.parseDouble(speed.getValue().replace("x",""))); });

        Text speedLabel = new Text("Speed");
        speedLabel.setFill(Color.web("#b9a58a"));
        speedLabel.setFont(Font.font(GameFont.FAMILY, 11));

        // Status text for hand, deck and graveyard, shown in the action bar.
        handInfo.setFont(Font.font(GameFont.FAMILY, 11));
        handInfo.setMinWidth(0);
        // No run of spaces can force the text wider than its column.
        handInfo.setWrapText(true);
        HBox.setHgrow(handInfo, Priority.ALWAYS);
        handInfo.setMaxWidth(Double.MAX_VALUE);

        HBox bar = new HBox(6,
                handInfo, speedLabel, speed, endTurnButton, idleToggleButton,
                autoButton, shovelButton, graveyardButton, feedButton, recordButton, markerButton);
        if (DevAccess.isDev()) bar.getChildren().add(devHealthButton);
        bar.setAlignment(Pos.CENTER_LEFT);
        bar.setMinHeight(BAR_HEIGHT);
        bar.setPrefHeight(BAR_HEIGHT);
        // Right padding matches the canvas's side margin.
        bar.setPadding(new Insets(0, SIDE_PADDING, 0, 0));

        VBox column = new VBox(bar, canvas);
        column.setPadding(new Insets(0, 0, 0, 412.0));

        layout = ForgeTheme.styled(ForgeTheme.skin(new BorderPane()), "forge-panel");
        layout.setCenter(column);
        layout.setPrefHeight(height);
        root = layout;
    }

    /** Compute card width dynamically based on canvas size & slot count. */
    private double cardWidth() {
        // The smaller of the height-limited and width-limited sizes, capped at the maximum.
        double byHeight = (canvas.getHeight() - 16.0) * (130.0 / 190.0);
        double byWidth = (canvas.getWidth() - SIDE_PADDING * 2 - 72.0) / ROW_SLOTS;
        return Math.min(CARD_WIDTH_MAX, Math.min(byHeight, byWidth));
    }

    /** Distance between slot left edges: the deck-to-graveyard span in nine steps. */
    private double cardStep() {
        // Ten slot positions: the deck at position 0, eight hand slots at 1..8 and the graveyard
        // at 9, so the span is divided into nine steps.
        return (graveX() - deckX()) / (ROW_SLOTS - 1);
    }

    /** The skin's frame for the well, or null if it has none or it failed to load. */
    private static Image wellPiece() {
        org.example.kardgame.ui.UiSkin skin = org.example.kardgame.ui.UiSkin.current();
        // The image is cached per skin object and reloaded only when the current skin changes; a
        // load error is checked on every call, so a failed image falls back to the gradient.
        if (skin != wellSkin) {
            wellSkin = skin;
            String url = skin.piece("slot");
            wellImage = url == null ? null : new Image(url);
        }
        return (wellImage == null || wellImage.isError()) ? null : wellImage;
    }

    public void render() {
        glowMemo.clear();
        GraphicsContext gc = canvas.getGraphicsContext2D();
        gc.clearRect(0, 0, canvas.getWidth(), canvas.getHeight());

        Image well = wellPiece();
        if (well != null) {
            // Nine-slice frame from the skin.
            ForgeTheme.drawSlices(gc, well, 0, 0, canvas.getWidth(), canvas.getHeight(),
                    new double[] { 18, 18, 18, 18 }, new double[] { 7, 7, 7, 7 });
        } else {
            gc.setFill(BG);
            gc.fillRect(0, 0, canvas.getWidth(), canvas.getHeight());

            // Top border line
            gc.setStroke(WELL_RIM);
            gc.setLineWidth(1.0);
            gc.strokeLine(0, 0.5, canvas.getWidth(), 0.5);
        }

        List<Card> hand = player.getHand();
        // Arts are keyed by card identity, so a departed card can never be needed again.
        artCache.keySet().retainAll(handSet(player));

        boolean full = player.isHandFull();
        handInfo.setTextFill(full ? PENALTY_WARN : Color.web("#f5ead2"));
        handInfo.setText(player.getName() + " — Hand " + hand.size() + "/"
                + 8 + (full ? " FULL" : "")
                + "  |  Deck: " + player.getDeckSize()
                + (player.getBackupSize() > 0 ? " (+" + player.getBackupSize() + " backup)" : "")
                + "  |  Graveyard: " + player.getGraveyardSize());
        handInfo.setTooltip(full ? fullTip : null);

        drawPiles(gc);

        // Empty hand slots up to the hand cap.
        for (int i = hand.size(); i < 8; i++) {
            drawEmptyHandSlot(gc, slotX(i), slotY());
        }

        // indexOf returns -1 when nothing is selected or the selected card has left the hand, and
        // then no separate selected pass is drawn.
        int selected = hand.indexOf(selectedCard);
        // Draw order: only backs while hidden; otherwise the resting cards left
        // to right, then the selected card, then the hovered card on top.
        for (int i = 0; i < hand.size(); i++) {
            if (hidden) {
                // Hidden backs are drawn at the plain slot positions, without entrance or shift
                // animation.
                drawBack(gc, slotX(i), slotY(), cardWidth(), cardHeight());
            } else if (i != hoverIndex && i != selected) {
                drawCard(gc, hand.get(i), i, false);
            }
        }
        if (!hidden) {
            // Skipped on the hover: it renders last, lifted above the rest.
            if (selected >= 0 && selected != hoverIndex)
                drawCard(gc, hand.get(selected), selected, false);
            if (hoverIndex >= 0 && hoverIndex < hand.size())
                drawCard(gc, hand.get(hoverIndex), hoverIndex, true);
        }
        notifyFocus(hand);
    }

    /** The hovered card for the focus preview; none while hidden or when the
     *  hovered card is the selected one. */
    private Card focusedCard(List<Card> hand) {
        if (hidden) return null;
        if (hoverIndex >= 0 && hoverIndex < hand.size()) {
            Card hovered = hand.get(hoverIndex);
            return hovered == selectedCard ? null : hovered;
        }
        return null;
    }

    /** Tells the focus listener about the focused card whenever that card changes. */
    private void notifyFocus(List<Card> hand) {
        Card focus = focusedCard(hand);
        // The listener fires only on a change, including a change to null, so a repaint with the
        // same focus does not call it again.
        if (focus == lastFocus) return;
        lastFocus = focus;
        if (onFocusCard != null) onFocusCard.accept(focus);
    }

    /** Left edge X of the i-th hand slot; the slots sit between the deck and graveyard piles. */
    private double slotX(int index) {
        // index + 1 skips the deck position, so hand index 0..7 sits at positions 1..8 and never
        // overlaps either pile.
        return deckX() + (index + 1) * cardStep();
    }

    private double deckX() { return 12; }
    private double graveX() { return canvas.getWidth() - 12 - cardWidth(); }

    private void drawPiles(GraphicsContext gc) {
        double w = cardWidth(), h = cardHeight(), y = slotY();

        // Deck: a fan of backs with the count over it.
        int deck = player.getDeckSize();
        if (deck > 0) {
            // Up to three backs, drawn back to front, each shifted 2 px right and 2 px up from the
            // one below.
            for (int i = Math.min(3, deck) - 1; i >= 0; i--)
                drawBack(gc, deckX() + i * 2, y - i * 2, w, h);
            pileCount(gc, deckX() + w / 2, y + h / 2 + 6, deck);
        } else {
            emptySlot(gc, deckX(), y, "Deck");
        }

        // Graveyard: the top card, face up, so the pile reads as a pile of cards.
        var grave = player.getGraveyard();
        if (grave.isEmpty()) {
            emptySlot(gc, graveX(), y, "Graveyard");
        } else {
            // Top card printed with full art, darkened since it is spent.
            CardArt.drawPrinted(gc, grave.get(grave.size() - 1), graveX(), y, w, h, null);
            gc.setFill(Color.rgb(0, 0, 0, 0.30));
            gc.fillRoundRect(graveX(), y, w, h, 20, 20);
            pileCount(gc, graveX() + w / 2, y + h * 0.62, grave.size());
        }
    }

    /** Count near the card's middle, over the art. */
    private void pileCount(GraphicsContext gc, double cx, double cy, int n) {
        gc.setFont(Font.font(GameFont.FAMILY, FontWeight.BOLD, 18));
        gc.setTextAlign(TextAlignment.CENTER);
        gc.setStroke(Color.BLACK);
        gc.setLineWidth(3);
        gc.strokeText(String.valueOf(n), cx, cy);
        gc.setFill(Color.web("#f3cd82"));
        gc.fillText(String.valueOf(n), cx, cy);
    }

    /** Dashed slot marker for a pile that is empty. */
    private void emptySlot(GraphicsContext gc, double x, double y, String label) {
        gc.setStroke(Color.web("#9a7a45"));
        gc.setLineWidth(1.5);
        gc.setLineDashes(5, 4);
        gc.strokeRoundRect(x, y, cardWidth(), cardHeight(), 14, 14);
        gc.setLineDashes(null);
        gc.setFill(Color.web("#b9a58a"));
        gc.setFont(Font.font(GameFont.FAMILY, FontWeight.BOLD, 10));
        gc.setTextAlign(TextAlignment.CENTER);
        gc.fillText(label, x + cardWidth() / 2, y + cardHeight() / 2 + 3);
    }

    /** Card top Y: vertically centred in the canvas, 2px lower. */
    private double slotY() {
        return (canvas.getHeight() - cardHeight()) / 2 + 2;
    }

    /** An open hand space: a faint brass frame with a tiny four-pointed star
     *  centred in it. */
    private void drawEmptyHandSlot(GraphicsContext gc, double x, double y) {
        double w = cardWidth(), h = cardHeight();

        // Recessed dark fill.
        gc.setFill(Color.rgb(0, 0, 0, 0.35));
        gc.fillRoundRect(x, y, w, h, 14, 14);

        // Brass frame lines — a faint band echoing the card back.
        gc.setStroke(Color.web("#6b4114", 0.70));
        gc.setLineWidth(1.5);
        gc.strokeRoundRect(x + 0.75, y + 0.75, w - 1.5, h - 1.5, 14, 14);
        gc.setStroke(Color.web("#6b4114", 0.35));
        gc.setLineWidth(1);
        gc.strokeRoundRect(x + 5, y + 5, w - 10, h - 10, 8, 8);

        // Tiny faded four-pointed star at the centre — same shape as the card-back emblem.
        double cx = x + w / 2, cy = y + h / 2, r = w * 0.20;
        double[] sx = { cx, cx + r, cx, cx - r };
        double[] sy = { cy - r * 1.35, cy, cy + r * 1.35, cy };
        gc.setFill(Color.web("#0b2533", 0.60));
        gc.fillPolygon(sx, sy, 4);
        gc.setStroke(Color.web("#6b4114", 0.60));
        gc.strokePolygon(sx, sy, 4);
    }

    /** Card back — used by the deck pile, the hidden hand, and the first half
     *  of the draw flip. */
    private void drawBack(GraphicsContext gc, double x, double y, double w, double h) {
        gc.setFill(new javafx.scene.paint.LinearGradient(x, y, x, y + h, false, CycleMethod.NO_CYCLE,
                new Stop(0, Color.web("#4a0c0a")),
                new Stop(0.5, Color.web("#2c0606")),
                new Stop(1, Color.web("#160101"))));
        gc.fillRoundRect(x, y, w, h, 14, 14);

        // Gold-leaf double border.
        gc.setStroke(new javafx.scene.paint.LinearGradient(x, y, x, y + h, false, CycleMethod.NO_CYCLE,
                new Stop(0, Color.web("#fff3b0")), new Stop(0.4, Color.web("#d9a845")),
                new Stop(1, Color.web("#6b4114"))));
        gc.setLineWidth(2);
        gc.strokeRoundRect(x + 1, y + 1, w - 2, h - 2, 14, 14);
        gc.setStroke(Color.web("#6b4114"));
        gc.setLineWidth(1);
        gc.strokeRoundRect(x + 6, y + 6, w - 12, h - 12, 8, 8);

        // Central emblem: a sapphire four-pointed star.
        double cx = x + w / 2, cy = y + h / 2, r = w * 0.22;
        double[] sx = { cx, cx + r, cx, cx - r };
        double[] sy = { cy - r * 1.35, cy, cy + r * 1.35, cy };
        gc.setFill(new javafx.scene.paint.LinearGradient(cx, cy - r * 1.35, cx, cy + r * 1.35, false,
                CycleMethod.NO_CYCLE,
                new Stop(0, Color.web("#3a7091")), new Stop(0.55, Color.web("#0b2533")),
                new Stop(1, Color.web("#020b10"))));
        gc.fillPolygon(sx, sy, 4);
        gc.setStroke(Color.web("#d9a845"));
        gc.strokePolygon(sx, sy, 4);
    }

    /**
     * The entrance: fly from the deck pile out to the card's slot, turning
     * over as a vertical-axis flip from the back to the face.
     */
    private void drawEntering(GraphicsContext gc, Card card, int index, long born) {
        // p is clamped at 1, so a late frame draws the card at its slot, face up, until the timer
        // removes the entry.
        double p = Math.min(1, (System.nanoTime() - born) / (double) ENTER_NS);
        double w = cardWidth(), h = cardHeight(), y = slotY();
        // Ease-out cubic: at p = 0.5 the card has covered 1 - 0.5^3 = 0.875 of the way to its
        // slot.
        double ease = 1 - Math.pow(1 - p, 3);                 // ease-out cubic
        double x0 = deckX();
        double x = x0 + (slotX(index) - x0) * ease;
        // |cos(pi*p)| narrows from 1 to 0 at p = 0.5 and widens back to 1, so the back shows while
        // the card narrows and the face while it widens. The 0.02 floor keeps the scale from
        // reaching zero.
        double sx = Math.max(0.02, Math.abs(Math.cos(Math.PI * p)));

        gc.save();
        gc.translate(x + w / 2, 0);
        gc.scale(sx, 1);
        gc.translate(-(x + w / 2), 0);
        if (p < 0.5) drawBack(gc, x, y, w, h);
        else         CardArt.drawCard(gc, card, x, y, w, h, null);
        gc.restore();
    }

    /**
     * Blit the cached snapshot, regenerating only when the card's appearance
     * actually changed (cooldown text, selection, damage). The snapshot is
     * rendered at the window's output scale, or the cache turns blurry on
     * HiDPI displays.
     */
    private void drawCachedArt(GraphicsContext gc, Card card, double x, double y,
                               double w, double h, boolean selected, boolean hovered) {
        // Falls back to 1 before the canvas is in a shown window, and the scale is part of the
        // key, so the art is redrawn once the real scale is known.
        double scale = canvas.getScene() != null && canvas.getScene().getWindow() != null
                ? canvas.getScene().getWindow().getOutputScaleX() : 1;
        // Every field the art renders, in one key, so any change redraws the snapshot.
        String key = w + "|" + h + "|" + scale + "|" + selected + "|" + hovered
                + "|" + card.getCurrentCooldown()
                + (card instanceof CreatureCard cc
                    ? "|" + cc.getDamage() + "|" + cc.getMaxHealth() : "");

        CachedArt art = artCache.get(card);
        if (art == null || !art.key().equals(key)) {
            Canvas off = new Canvas(w + ART_PAD * 2, h + ART_PAD * 2);
            CardArt.drawCard(off.getGraphicsContext2D(), card, ART_PAD, ART_PAD,
                    w, h, selected ? CARD_SELECTED : null, 0, -1, hovered);
            SnapshotParameters sp = new SnapshotParameters();
            sp.setFill(Color.TRANSPARENT);
            sp.setTransform(javafx.scene.transform.Transform.scale(scale, scale));
            // The snapshot is scale times larger in pixels; dividing by the scale when drawing
            // restores the logical size. Example: w = 100 and ART_PAD = 12 give a 124-wide canvas;
            // at scale 2 the image is 248 px and is drawn 124 wide.
            art = new CachedArt(key, off.snapshot(sp, null), scale);
            artCache.put(card, art);
        }
        // Drawn ART_PAD up and left so the card itself lands at (x, y) and art that spills past
        // its edge stays visible.
        gc.drawImage(art.image(), x - ART_PAD, y - ART_PAD,
                art.image().getWidth() / art.scale(), art.image().getHeight() / art.scale());
    }

    /** 0.55..1. A sum of sines at incommensurate rates never visibly loops. */
    private static double emberHeat(double t, int seed) {
        // Both terms stay within 0..1, so heat is 0.55 + 0.3*breath + 0.15*flicker, between 0.55
        // and 1.0.
        double breath  = 0.5 + 0.5 * Math.sin(t * 1.6 + seed * 1.3);
        double flicker = 0.5 + 0.25 * Math.sin(t * 7.3 + seed)
                             + 0.25 * Math.sin(t * 11.9 + seed * 2.1);
        return 0.55 + 0.3 * breath + 0.15 * flicker;
    }

    /** Soft radial-ish bloom: several inflating rounded-rect fills at low alpha, inner brighter. */
    private void drawEmberHalo(GraphicsContext gc, double x, double y, double w, double h, int seed) {
        double heat = emberHeat(System.currentTimeMillis() / 1000.0, seed);
        for (int i = 6; i >= 1; i--) {                          // outer → inner
            double grow = i * 2.2 * (0.8 + 0.2 * heat);
            // Outer layers are faintest: at i = 6 the alpha is 0.03*heat, at i = 1 it is
            // 0.18*heat. The three outer layers use the deep red.
            gc.setGlobalAlpha(0.06 * heat * (7 - i) / 2.0);
            gc.setFill(i > 3 ? EMBER_DEEP : EMBER);
            gc.fillRoundRect(x - grow, y - grow, w + 2 * grow, h + 2 * grow, 14 + grow, 14 + grow);
        }
        // Global alpha is shared state on the context; it is reset so later drawing is not faded.
        gc.setGlobalAlpha(1);
    }

    /** Embers rising off the card, drawn procedurally in the ember palette. */
    private void drawEmbers(GraphicsContext gc, double x, double y, double w, double h, int seed) {
        double t = System.currentTimeMillis() / 1000.0;
        double heat = emberHeat(t, seed);

        // Pulsing rim light first, so the embers read as flying off a burning border.
        gc.setLineWidth(2);
        gc.setGlobalAlpha(0.35 + 0.35 * heat);
        gc.setStroke(EMBER);
        gc.strokeRoundRect(x - 1, y - 1, w + 2, h + 2, 12, 12);
        gc.setLineWidth(1.2);
        gc.setGlobalAlpha(0.25 + 0.5 * heat);
        gc.setStroke(EMBER_HOT);
        gc.strokeLine(x + 8, y + h + 0.5, x + w - 8, y + h + 0.5);

        // 16 sparks, each on its own clock so they stream continuously.
        int n = 16;
        for (int i = 0; i < n; i++) {
            // frac(sin(...) * large) gives a fixed pseudo-random value in 0..1 per spark and seed,
            // so each spark keeps the same path and timing from frame to frame. The seed is the
            // card's slot index, so the pattern changes when a card moves to another slot.
            double r1 = frac(Math.sin(i * 12.9898 + seed * 78.233) * 43758.5453);
            double r2 = frac(Math.sin(i * 39.3468 + seed * 11.135) * 24634.6345);
            double life = 1.6 + 1.2 * r2;
            // Offsetting by r1 puts the sparks at different points of their cycle, so they never
            // all appear at once; life runs from 1.6 to 2.8 s.
            double p = frac(t / life + r1);                     // 0 = born at lip, 1 = gone

            // Birth point: mostly along the bottom lip, sometimes up the side edges.
            double sx, sy;
            // About 60% of sparks (r1 below 0.6) start on the bottom lip; the rest start on the
            // left or right edge, in the lower 45% of the card.
            if (r1 < 0.6) { sx = x + 6 + (w - 12) * (r1 / 0.6); sy = y + h; }
            else          { boolean left = r2 < 0.5;
                            sx = left ? x : x + w; sy = y + h * (0.55 + 0.45 * frac(r1 * 7)); }

            double rise = p * h * (0.45 + 0.35 * r2);
            double sway = Math.sin(p * Math.PI * 2 * (1 + r2) + i) * (4 + 5 * r1) * p;
            double ex = sx + sway + (sx <= x ? -3 : sx >= x + w ? 3 : 0) * p; // drift outward
            double ey = sy - rise;

            // Opacity peaks at p = 0.12, then fades linearly to zero at p = 1.
            double fade = p < 0.12 ? p / 0.12 : 1 - (p - 0.12) / 0.88;        // in fast, out slow
            double r = (1.0 + 1.4 * (1 - p)) * (0.8 + 0.4 * r2);              // shrink toward tip
            // Colour cools from core to hot by p = 0.3, to ember by 0.7, and to deep red by 1.
            Color c = p < 0.3 ? EMBER_CORE.interpolate(EMBER_HOT, p / 0.3)
                    : p < 0.7 ? EMBER_HOT.interpolate(EMBER, (p - 0.3) / 0.4)
                              : EMBER.interpolate(EMBER_DEEP, (p - 0.7) / 0.3);

            double flick = 0.7 + 0.3 * Math.sin(t * 13 + i * 2.3);
            gc.setGlobalAlpha(0.25 * fade * flick);             // haze
            gc.setFill(EMBER);
            gc.fillOval(ex - r * 2.6, ey - r * 2.6, r * 5.2, r * 5.2);
            gc.setGlobalAlpha(fade * flick);                    // hot core
            gc.setFill(c);
            gc.fillOval(ex - r, ey - r, r * 2 , r * 2);
        }
        gc.setGlobalAlpha(1);
    }

    private static double frac(double v) { return v - Math.floor(v); }

    private void drawCard(GraphicsContext gc, Card card, int index, boolean hovered) {
        // An entering card bypasses cardX, so it is given no eased position until the entrance
        // ends; after that it is placed at its slot and eased from there.
        Long born = entering.get(card);
        if (born != null) {
            drawEntering(gc, card, index, born);
            return;
        }
        double x = cardX(card, index);
        double y = (canvas.getHeight() - cardHeight()) / 2 + 2;
        double w = cardWidth();
        boolean isSelected = card == selectedCard;
        boolean isReady = card.isReady();

        if (hovered) y -= 6;

        // A cooldown change: a flip from the old number to the new one.
        var spin = spins.get(card);
        double turn = 0; int shown = -1;
        if (spin != null) {
            // Smoothstep: turn rises from 0 to 1 with zero slope at both ends, and the shown
            // number switches from the old value to the new one at the halfway point.
            double p = Math.min(1, (System.nanoTime() - spin.born) / (double) SPIN_NS);
            turn = p * p * (3 - 2 * p);
            shown = p < 0.5 ? spin.from : spin.to;
        }

        // Playable, unselected cards glow: a halo behind the art, embers over it.
        boolean glowing = !isSelected && glows(card);
        if (glowing) drawEmberHalo(gc, x, y, w, cardHeight(), index);
        if (spin != null) {
            // While a spin plays the art is drawn directly, since turn changes every frame and a
            // cached snapshot would be rebuilt each time.
            CardArt.drawCard(gc, card, x, y, w, cardHeight(),
                    isSelected ? CARD_SELECTED : null, turn, shown, hovered);
        } else {
            drawCachedArt(gc, card, x, y, w, cardHeight(), isSelected, hovered);
        }
        if (glowing) drawEmbers(gc, x, y, w, cardHeight(), index);

        // Darken non-ready cards
        if (!isReady) {
            gc.setFill(Color.rgb(0, 0, 0, 0.45));
            gc.fillRoundRect(x, y, w, cardHeight(), 20, 20);
        }

        // A sigil plays across a card that took an unseen delay.
        var sigil = sigils.get(card);
        if (sigil != null) {
            drawSigil(gc, x, y, w, cardHeight(), (System.nanoTime() - sigil) / (double) SIGIL_NS);
        }

        // Initial cooldown warning.
        if (isReady && card.getInitialCooldown() > 1) {
            // The banner sits above a bottom band of min(w*0.22, 32) + 6 px and is 13 px tall.
            double by = y + cardHeight() - 6.0 - Math.min(w * 0.22, 32.0) - 16;
            gc.setFill(PENALTY_WARN);
            gc.fillRoundRect(x + 6, by, w - 12, 13, 4, 4);
            gc.setFill(Color.BLACK);
            gc.setFont(javafx.scene.text.Font.font(GameFont.FAMILY, javafx.scene.text.FontWeight.BOLD, 8));
            gc.setTextAlign(TextAlignment.CENTER);
            // Integer division: an initial cooldown of 3 shows 1 turn, and 5 shows 2.
            gc.fillText("⚠ Play or lose " + (card.getInitialCooldown() / 2) + " turns", x + w / 2, by + 10, w - 16);
        }
    }

    /** Draws the sigil frame for progress p (0..1), snapping on and fading out. */
    private static void drawSigil(GraphicsContext gc, double x, double y, double w, double h, double p) {
        // Frames are loaded once; an empty list skips the sigil, and p >= 1 draws nothing even if
        // the timer has not yet removed the entry.
        List<Image> frames = sigilFrames();
        if (frames.isEmpty() || p >= 1) return;
        // The index is clamped so p just below 1 never reads past the last frame.
        Image f = frames.get(Math.min(frames.size() - 1, (int) (p * frames.size())));
        double size = w * 1.15;
        // Fully opaque by p = 0.15, then fading over the last quarter; the max(0, ...) in the next
        // step covers rounding below zero.
        double alpha = Math.min(1, Math.min(p / 0.15, (1 - p) / 0.25)); // snap on, fade out
        gc.save();
        gc.setGlobalAlpha(Math.max(0, alpha));
        gc.drawImage(f, x + (w - size) / 2, y + (h - size) / 2, size, size);
        gc.restore();
    }

    /** Loads the sigil frames once, stopping at the first missing or unreadable one. */
    private static java.util.List<Image> sigilFrames() {
        if (sigilFrames != null) return sigilFrames;
        java.util.List<Image> frames = new java.util.ArrayList<>();
        // Frames are numbered from 0 and loading stops at the first gap, so at most 32 frames
        // load. The result is cached even when empty, so missing frames are not looked up again.
        for (int i = 0; i < 32; i++) {
            try (var in = org.example.kardgame.net.Assets.stream(
                    CardHandView.class, SIGIL_DIR + i + ".png")) {
                if (in == null) break;
                frames.add(new Image(in));
            } catch (Exception e) { break; }
        }
        sigilFrames = frames;
        return frames;
    }

    private void setupMouseHandlers() {
        canvas.setOnMouseMoved(e -> {
            int idx = cardIndexFromMouse(e.getX(), e.getY());
            // Repaints and plays the hover sound only when the hovered index changes, and the
            // sound only when the pointer is over a card.
            if (idx != hoverIndex) { hoverIndex = idx; if (idx >= 0) UiSfx.play("card_hover"); render(); }
        });
        canvas.setOnMouseExited(e -> { hoverIndex = -1; render(); });
        canvas.setOnMouseClicked(e -> {
            // The lock also blocks the graveyard pile click, not only card clicks.
            if (actionsLocked) return;
            int idx = cardIndexFromMouse(e.getX(), e.getY());
            if (idx >= 0 && idx < player.getHand().size()) {
                Card clicked = player.getHand().get(idx);
                if (onCardClick != null) onCardClick.accept(clicked);
            } else if (onOpenGraveyard != null && !hidden
                    && e.getX() >= graveX() && e.getX() <= graveX() + cardWidth()
                    && e.getY() >= slotY() && e.getY() <= slotY() + cardHeight()) {
                // Clicking the graveyard pile opens the graveyard.
                onOpenGraveyard.run();
            }
        });
    }

    /**
     * Index of the card under the pointer, or -1. The hovered card is drawn
     * on top, so it is checked first; the rest are checked from the last
     * drawn to the first.
     */
    private int cardIndexFromMouse(double mx, double my) {
        if (hidden) return -1;
        List<Card> hand = player.getHand();
        // Hit tests use the eased X where one exists, so a card still sliding is picked where it
        // is drawn.
        if (hoverIndex >= 0 && hoverIndex < hand.size() && overCard(hand, hoverIndex, mx, my))
            return hoverIndex;
        for (int i = hand.size() - 1; i >= 0; i--) {
            if (overCard(hand, i, mx, my)) return i;
        }
        return -1;
    }

    private boolean overCard(List<Card> hand, int i, double mx, double my) {
        double cx = shownX.getOrDefault(hand.get(i), slotX(i));
        double cy = (canvas.getHeight() - cardHeight()) / 2 + 2;
        return mx >= cx && mx <= cx + cardWidth() && my >= cy && my <= cy + cardHeight();
    }

    private Button buildEndTurnButton() {
        Button btn = UiSfx.attach(ForgeTheme.styled(ForgeTheme.button("End Turn"), "forge-compact"), "end_turn_click");
        btn.setPrefWidth(BUTTON_WIDTH);
        btn.setPrefHeight(BUTTON_HEIGHT);
        btn.setOnAction(e -> { if (onEndTurn != null) onEndTurn.run(); });
        return btn;
    }

    private Button buildCameraToggleButton() {
        Button btn = iconButton(CAMERA_ICON, "Cinematic camera: ON");
        styleCameraToggle(btn, /*on*/true);
        btn.setOnAction(e -> { if (onToggleCamera != null) onToggleCamera.run(); });
        return btn;
    }

    private Button buildIdleToggleButton() {
        Button btn = iconButton(IDLE_ICON, "Idle animations: ON");
        styleCameraToggle(btn, /*on*/true);
        btn.setOnAction(e -> { if (onToggleIdle != null) onToggleIdle.run(); });
        return btn;
    }

    private Button buildGraveyardButton() {
        Button btn = iconButton(GRAVE_ICON, "Graveyard (0)");
        btn.setText("0");
        // -1 is the computed size, so the button widens to fit the count.
        btn.setPrefWidth(-1);   // sized to fit the counter beside the icon
        btn.setOnAction(e -> { if (onOpenGraveyard != null) onOpenGraveyard.run(); });
        return btn;
    }

    /**
     * Auto-play toggle. Its state arrives from outside via {@link #setAutoActive},
     * so the styling has to be re-appliable.
     */
    private Button buildAutoButton() {
        Button btn = iconButton(AUTO_ICON, "Auto: OFF — plays your ready cards for you");
        styleAuto(btn, false);
        btn.setOnAction(e -> { if (onAuto != null) onAuto.run(); });
        return btn;
    }

    private void styleAuto(Button btn, boolean active) {
        ForgeTheme.toggle(btn, active);
    }

    /** Updates the auto button's tooltip and toggle style. */
    public void setAutoActive(boolean on) {
        autoButton.getTooltip().setText(on
                ? "Auto: ON — plays your ready cards for you"
                : "Auto: OFF — plays your ready cards for you");
        styleAuto(autoButton, on);
    }

    public void setOnAuto(Runnable listener) { this.onAuto = listener; }

    private Button buildShovelButton() {
        Button btn = iconButton(SHOVEL_ICON,
            "Shovel — toggle on to discard your creatures; click again to put it away");
        styleShovel(btn, false);
        btn.setOnAction(e -> { if (onShovel != null) onShovel.run(); });
        return btn;
    }

    /** Opens the dev health/cooldown panel; only added to the bar in dev mode. */
    private Button buildDevHealthButton() {
        Button btn = iconButton(DEV_HEALTH_ICON, "Dev — health, cooldowns and hands");
        // Not a toggle, so no toggle styling.
        btn.setOnAction(e -> { if (onDevHealth != null) onDevHealth.run(); });
        return btn;
    }

    public void setOnDevHealth(Runnable listener) { this.onDevHealth = listener; }

    /** Shows whether the shovel is active. */
    private void styleShovel(Button btn, boolean active) {
        ForgeTheme.toggle(btn, active);
    }

    public void setActionsEnabled(boolean on) {
        actionsLocked = !on;
        endTurnButton.setDisable(!on);
        shovelButton.setDisable(!on);
        graveyardButton.setDisable(!on);
        // The glow depends on actionsLocked, and glowing cards animate only while the timer runs.
        fxTimer.start();    // the repaint loop picks up the glow change
        render();
    }

    /**
     * Which hand cards glow as playable. Plain readiness by default, or when
     * null is given.
     */
    public void setPlayable(java.util.function.Predicate<Card> playable) {
        // null restores the default, so glows() never has to handle a missing predicate.
        this.playable = playable != null ? playable : Card::isReady;
        render();
    }

    /** A card glows when actions are unlocked and it is playable; memoised per repaint. */
    private boolean glows(Card c) {
        // While actions are locked the predicate is never evaluated and nothing is memoised.
        return !actionsLocked && glowMemo.computeIfAbsent(c, playable::test);
    }

    public void setShovelActive(boolean on) { styleShovel(shovelButton, on); }

    public void setOnShovel(Runnable listener) { this.onShovel = listener; }


    private void styleCameraToggle(Button btn, boolean on) {
        ForgeTheme.toggle(btn, on);
    }

    public void setCameraToggleState(boolean on) {
        cameraToggleButton.getTooltip().setText(on ? "Cinematic camera: ON" : "Cinematic camera: OFF");
        styleCameraToggle(cameraToggleButton, on);
    }

    public void setIdleToggleState(boolean on) {
        idleToggleButton.getTooltip().setText(on ? "Idle animations: ON" : "Idle animations: OFF");
        styleCameraToggle(idleToggleButton, on);
    }

    /** Battle feed toggle — styled like the cinematic camera toggle. */
    private Button buildFeedButton() {
        Button btn = iconButton(FEED_ICON, "Battle feed: ON");
        styleCameraToggle(btn, /*on*/true);
        btn.setOnAction(e -> { if (onToggleFeed != null) onToggleFeed.run(); });
        return btn;
    }

    /** Lit while the battle feed is on. */
    public void setFeedToggleState(boolean on) {
        feedButton.getTooltip().setText(on ? "Battle feed: ON" : "Battle feed: OFF");
        styleCameraToggle(feedButton, on);
    }

    /** Fires when the battle feed button is clicked. */
    public void setOnToggleFeed(Runnable listener) { this.onToggleFeed = listener; }

    private Button buildRecordButton() {
        // The dot turns red while recording.
        Button btn = iconButton(RECORD_ICON, "Record this battle (video)");
        btn.setPrefWidth(-1);
        ForgeTheme.toggle(btn, false);     // press tracks recording state, not holding
        btn.setOnAction(e -> { if (onRecord != null) onRecord.run(); });
        return btn;
    }

    private Button buildMarkerButton() {
        Button btn = iconButton(MARKER_ICON, "Mark this moment — find it later in the Battle Log");
        btn.setPrefWidth(-1);   // shows the marker count when non-zero
        btn.setOnAction(e -> { if (onMarker != null) onMarker.run(); });
        return btn;
    }

    /** Updates the record button's toggle style, icon colour, time and tooltip. */
    public void setRecordState(boolean on, String time) {
        ForgeTheme.toggle(recordButton, on);
        ((SVGPath) ((javafx.scene.Group) recordButton.getGraphic()).getChildren().get(0))
                .setFill(on ? Color.web("#ff3b30") : Color.web("#f5ead2"));

        // The recording time shows beside the icon while a take exists.
        recordButton.setText(time == null ? null : time);
        recordButton.getTooltip().setText(
                on ? "Recording — click to pause"
                        : (time == null ? "Record this battle (video)" : "Recording paused — click to resume"));
    }

    /** Counter next to the marker icon; hidden when there are no marks. */
    public void setMarkerCount(int count) {
        // Zero clears the text rather than showing "0".
        markerButton.setText(count == 0 ? null : String.valueOf(count));
    }

    public void setOnRecord(Runnable listener) { this.onRecord = listener; }
    public void setOnMarker(Runnable listener) { this.onMarker = listener; }

    /** A compact icon button with a tooltip, shared by every icon in the bar. */
    private Button iconButton(String svg, String tip) {
        SVGPath path = new SVGPath();
        path.setContent(svg);
        path.setFill(Color.web("#f5ead2"));
        // Even-odd fill so inner contours cut holes in the shape.
        path.setFillRule(javafx.scene.shape.FillRule.EVEN_ODD);
        // Icons are authored on a 24-unit grid; scale them down to ICON_SIZE.
        double k = ICON_SIZE / 24.0;
        path.setScaleX(k);
        path.setScaleY(k);

        // Quiet compact style shared by every bar icon.
        Button btn = org.example.kardgame.ui.ForgeTheme.styled(new Button(), "forge-button", "forge-button-quiet",
                "forge-compact");
        // A Group's bounds include its children's scale, so the button sizes to the scaled icon
        // rather than the 24-unit original.
        btn.setGraphic(new javafx.scene.Group(path));
        btn.setGraphicTextGap(4);
        btn.setPrefWidth(ICON_BUTTON_WIDTH);
        btn.setMinWidth(ICON_BUTTON_WIDTH);
        btn.setPrefHeight(BUTTON_HEIGHT);
        btn.setFocusTraversable(false);
        btn.setAccessibleText(tip);
        javafx.scene.control.Tooltip t = new javafx.scene.control.Tooltip(tip);
        t.setShowDelay(Duration.millis(250));
        btn.setTooltip(t);
        return btn;
    }

    private static java.util.Set<Card> handSet(Player p) {
        // Identity-based, so cards that are equal but distinct objects stay separate, matching the
        // identity maps used as caches.
        java.util.Set<Card> s = java.util.Collections.newSetFromMap(new java.util.IdentityHashMap<>());
        s.addAll(p.getHand());
        return s;
    }

    /**
     * Hides the hand: only card backs are drawn, and the cards ignore the
     * pointer.
     */
    public void setHidden(boolean hidden) {
        // Does not repaint; the change shows at the next render.
        this.hidden = hidden;
    }

    /**
     * Shows a player's current hand. Clears the selection because the cards
     * under it may have changed.
     */
    public void updatePlayer(Player player) {
        // Order matters here: entering is pruned and new cards are marked before seen is
        // overwritten, because the diff needs the previous set for this player.
        this.player = player;
        this.selectedCard = null;
        // A player's first hand appears without animation; cards new since
        // that player's last update fly in from the deck.
        java.util.Set<Card> now = handSet(player);
        java.util.Set<Card> known = seen.get(player);
        entering.keySet().removeIf(c -> !now.contains(c));
        // A player never seen before gets no entrance, and nothing is marked while hidden, so the
        // backs never fly in from the deck.
        if (known != null && !hidden) {
            long t = System.nanoTime();
            for (Card c : player.getHand()) if (!known.contains(c)) entering.put(c, t);
        }
        seen.put(player, now);
        // A cooldown that changed since the last update flips from the old
        // value to the new one, unless the card is still flying in.
        for (Card c : player.getHand()) {
            // put returns the previous value, so a card's first sighting records its cooldown
            // without flipping; the comparison unboxes the Integer, so values are compared and not
            // identity.
            Integer before = lastCooldown.put(c, c.getCurrentCooldown());
            if (before != null && before != c.getCurrentCooldown()
                    && !entering.containsKey(c)) {
                spins.put(c, new Spin(before, c.getCurrentCooldown()));
            }
        }
        // Cards that took an unseen delay get the sigil animation.
        if (!hidden) {
            long t = System.nanoTime();
            // The whole loop is skipped while hidden, so takeUnseenDelays is not called for a
            // hidden hand.
            for (Card c : player.getHand()) if (c.takeUnseenDelays() > 0) sigils.put(c, t);
        }
        // Started before render so the entrances, spins and sigils queued above keep animating
        // after this first frame.
        fxTimer.start();
        refreshGraveyardButton();
        render();
    }

    /** One card's cooldown change, shown as a flip. */
    private static final class Spin {
        final int from, to;
        /**
         * The flip's clock starts when the Spin is made, in updatePlayer.
         */
        final long born = System.nanoTime();
        Spin(int from, int to) { this.from = from; this.to = to; }
    }

    /** Updates the graveyard button's count and tooltip. */
    private void refreshGraveyardButton() {
        if (graveyardButton != null) {
            graveyardButton.setText(String.valueOf(player.getGraveyardSize()));
            graveyardButton.getTooltip().setText(
                    "Graveyard (" + player.getGraveyardSize() + ")");
        }
    }

    /**
     * Ease each card's drawn X toward its slot; {@code shifting} stays set
     * while any card is still moving.
     */
    private void stepShift() {
        shifting = false;
        List<Card> hand = player.getHand();
        // Positions of cards that left the hand are dropped, so a card that returns starts again
        // at its slot.
        shownX.keySet().retainAll(handSet(player));
        for (int i = 0; i < hand.size(); i++) {
            Double cur = shownX.get(hand.get(i));
            // Cards not drawn at a position yet have nothing to ease.
            if (cur == null) continue;
            double target = slotX(i);
            // Each tick closes 30% of the remaining gap and snaps under 0.5 px. Example: a 100 px
            // gap takes 15 ticks (100 * 0.7^15 ≈ 0.47), about half a second at ~31 ticks per
            // second.
            double d = target - cur;
            if (Math.abs(d) < 0.5) shownX.put(hand.get(i), target);
            else { shownX.put(hand.get(i), cur + d * 0.3); shifting = true; }
        }
    }

    /** Scene coordinates of a hand card's centre, or null if it is not in the hand. */
    public Point2D cardCenterInScene(org.example.kardgame.gameplay.model.card.Card c) {
        int i = player.getHand().indexOf(c);
        if (i < 0) return null;
        return canvas.localToScene(cardX(c, i) + cardWidth() / 2,
                slotY() + cardHeight() / 2);
    }

    /** The card's real art on a standalone canvas, for flight animations. */
    public javafx.scene.Node buildFlightCard(org.example.kardgame.gameplay.model.card.Card c) {
        double w = cardWidth(), h = cardHeight(), pad = 10.0;
        Canvas cv = new Canvas(w + pad * 2, h + pad * 2);
        CardArt.drawCard(cv.getGraphicsContext2D(), c, pad, pad, w, h, null);
        cv.setMouseTransparent(true);
        return cv;
    }

    /** Where a card is drawn right now — its eased spot, or its slot if new. */
    private double cardX(org.example.kardgame.gameplay.model.card.Card card, int index) {
        Double v = shownX.get(card);
        if (v != null) return v;
        // The first lookup seeds the position at the slot, which is what lets stepShift ease it
        // later; cardCenterInScene has this side effect too.
        shownX.put(card, slotX(index));
        return slotX(index);
    }

    public void selectCard(Card card) {
        // Selecting the selected card again clears the selection.
        selectedCard = (selectedCard == card) ? null : card;
        render();
    }

    public void clearSelection() { selectedCard = null; render(); }

    /** The previewed card changed ({@code null} when nothing is focused). */
    public void setOnFocusCard(Consumer<Card> listener) { this.onFocusCard = listener; }

    /** Fires when the graveyard pile or the graveyard button is clicked. */
    public void setOnOpenGraveyard(Runnable listener) { this.onOpenGraveyard = listener; }

    public void setOnCardClick(Consumer<Card> listener) { this.onCardClick = listener; }
    public void setOnEndTurn(Runnable listener)         { this.onEndTurn = listener; }
    public void setOnToggleCamera(Runnable listener)    { this.onToggleCamera = listener; }
    public void setOnToggleIdle(Runnable listener)      { this.onToggleIdle = listener; }
    public void setOnSpeedChange(java.util.function.DoubleConsumer l) { this.onSpeedChange = l; }

    public Card getSelectedCard() { return selectedCard; }
    public Pane getRoot()         { return layout; }
    public Canvas getCanvas()     { return canvas; }
}

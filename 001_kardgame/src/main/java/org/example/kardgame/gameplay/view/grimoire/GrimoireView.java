package org.example.kardgame.gameplay.view.grimoire;

import java.net.URL;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.Map;
import java.util.Random;
import java.util.Set;

import javafx.animation.KeyFrame;
import javafx.animation.PauseTransition;
import javafx.animation.Timeline;
import javafx.geometry.Bounds;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.canvas.Canvas;
import javafx.scene.canvas.GraphicsContext;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.Slider;
import javafx.scene.control.ToggleButton;
import javafx.scene.control.ToggleGroup;
import javafx.scene.control.Tooltip;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.input.ClipboardContent;
import javafx.scene.input.Dragboard;
import javafx.scene.input.KeyCode;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.scene.input.TransferMode;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.stage.Stage;
import javafx.util.Duration;

import org.example.kardgame.ScreenSwitcher;
import org.example.kardgame.auth.model.UserAccount;
import org.example.kardgame.chat.view.ChatOverlay;
import org.example.kardgame.gameplay.model.card.Card;
import org.example.kardgame.gameplay.model.card.CreatureCard;
import org.example.kardgame.gameplay.model.card.EgyptianGodCard;
import org.example.kardgame.gameplay.model.card.SkillTreeSpellCard;
import org.example.kardgame.gameplay.model.enums.CardRank;
import org.example.kardgame.gameplay.model.enums.PlayerClass;
import org.example.kardgame.gameplay.model.enums.races.CreatureRace;
import org.example.kardgame.gameplay.service.CardCatalog;
import org.example.kardgame.gameplay.service.DeckLibrary;
import org.example.kardgame.gameplay.service.DeckPersistence;
import org.example.kardgame.gameplay.service.DeckSlot;
import org.example.kardgame.gameplay.service.MythosSkillCards;
import org.example.kardgame.gameplay.service.SpellCardFactory;
import org.example.kardgame.gameplay.view.CardDetailPanel;
import org.example.kardgame.net.Assets;
import org.example.kardgame.net.ClientState;
import org.example.kardgame.skilltree.catalog.ClassCatalog;
import org.example.kardgame.skilltree.catalog.SpellCatalog;
import org.example.kardgame.skilltree.model.ClassDef;
import org.example.kardgame.skilltree.model.SpellDef;
import org.example.kardgame.skilltree.service.ProgressionService;
import org.example.kardgame.skilltree.service.SkillTreeService;
import org.example.kardgame.ui.ForgeTheme;
import org.example.kardgame.ui.UiSfx;
import org.example.kardgame.ui.UiSkin;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * The grimoire — deck builder drawn as an open book: the deck on the left page,
 * the collection on the right, faction banners on the outer edge and a leather
 * sidebar carrying the counters and the toolbar.
 */
@Component
public class GrimoireView {
    public static final int MAX_DECK = 30;
    /** Backup deck cap — the cards shuffled in as the new draw pile when the deck runs out. */
    public static final int MAX_BACKUP = 30;
    public static final int MAX_PER_CARD = 2;
    private static final int MIN_TO_PLAY = 5;
    private static final String COLOR_GOLD = "#f3cd82";
    private static final String COLOR_INK_RED = "#7a1f14";

    private static Image bookArt;

    private static javafx.scene.image.Image bookArt() {
        // Loaded once on first use and shared by every BookScreen.
        if (bookArt == null) bookArt = new javafx.scene.image.Image(
                Assets.url(GrimoireView.class, "/ui/grimoire_book.jpg").toExternalForm());
        return bookArt;
    }

    /** The book art stretched over the area right of the sidebar; children are placed by fractions of it. */
    private static final class BookScreen extends javafx.scene.layout.Pane {
        private final ImageView art = new ImageView(bookArt());
        private final java.util.Map<Node, double[]> spots = new java.util.LinkedHashMap<>();
        private Node sidebar;

        void sidebar(Node n) { sidebar = n; getChildren().add(n); }
        BookScreen() {
            art.setPreserveRatio(false);
            art.setSmooth(true);
            getChildren().add(art);
            setStyle("-fx-background-color: #0b0705;");
        }
        void place(Node n, double x0, double y0, double x1, double y1) {
            spots.put(n, new double[] {x0, y0, x1, y1});
            getChildren().add(n);
        }

        /** Drop a placed element and its slot. */
        void remove(Node n) {
            spots.remove(n);
            getChildren().remove(n);
        }

        @Override protected void layoutChildren() {
            // The sidebar takes 13% of the width, rounded. At 1400 px it is 182 px, and the book
            // art fills the remaining 1218 px.
            double sw = sidebar == null ? 0 : Math.round(getWidth() * SIDEBAR);
            double w = getWidth() - sw, h = getHeight();
            if (sidebar != null) sidebar.resizeRelocate(0, 0, sw, h);
            art.setFitWidth(w);
            art.setFitHeight(h);
            art.relocate(sw, 0);
            // Each placed node's fractions refer to the art area, not the whole pane, and are
            // offset by the sidebar. With 1218×800 art, the span 0.5–0.75 across starts at
            // sidebar+609 and is 305 px wide.
            spots.forEach((n, f) -> n.resizeRelocate(sw + Math.round(f[0] * w), Math.round(f[1] * h),
                    Math.round((f[2] - f[0]) * w), Math.round((f[3] - f[1]) * h)));
        }
    }

    private static final Duration DOUBLE_CLICK = Duration.millis(240);

    private final CardCatalog catalog;
    private final DeckPersistence persistence;
    private final DeckLibrary library;
    private final ClassCatalog classes;
    private final SpellCatalog spells;
    private final ProgressionService progression;
    private final org.example.kardgame.auth.controller.AuthController auth;
    private final SpellCardFactory spellFactory;
    private final org.example.kardgame.shop.service.AscensionService ascension;
    private final org.example.kardgame.campaign.service.EquipmentService gear;
    private Parent bookRoot;
    private Stage stage;
    private DeckPairConsumer onPlay;
    private Runnable onBack;

    /** Rarity filter — only one rank selected at a time. */
    private final Set<CardRank> rarityFilter = EnumSet.of(CardRank.COMMON);
    /** Section — cards vs spells (faction strip disables in spells). */
    private enum Section { CARDS, SPELLS }
    private Section section = Section.CARDS;
    /** Player's faction filter. */
    private CreatureRace faction = null; // null = All

    private java.util.List<CreatureCard> collection = java.util.List.of();

    private DeckSlot currentSlot = DeckSlot.PLAYER;
    /** Which of the two decks is being edited: the main deck, or its backup. */
    private boolean editingBackup = false;
    private ToggleButton mainTab, backupTab;
    /** Card-id → count selection *per slot* so flipping Your↔Bot doesn't lose
     *  either deck's in-progress edits. */
    private final java.util.Map<DeckSlot, java.util.Map<String, Integer>> selections =
            new EnumMap<>(DeckSlot.class);
    {
        // One editable map per slot, filled before any constructor code runs, so selections.get
        // never returns null.
        for (DeckSlot s : DeckSlot.values()) selections.put(s, new java.util.LinkedHashMap<>());
    }

    private CardBinder deckBinder;
    private CardBinder binder;
    private Label binderTitle;
    /** The strip of faction tabs — disabled in spells mode. */
    private Node factionStrip;
    private Card dragged;
    private boolean draggedFromDeck;
    /** Faction tab per race ("All" = null), in strip order. */
    private final java.util.Map<CreatureRace, ToggleButton> factionTabs = new java.util.LinkedHashMap<>();
    /** The rarity filter toggles, for programmatic selection. */
    private final java.util.Map<CardRank, ToggleButton> rarityStars = new EnumMap<>(CardRank.class);
    private Label deckHeaderLabel;
    private Label saveStatus;
    /** Last copies written or loaded, so "unsaved" can be flagged. */
    private final Map<DeckSlot, Map<String, Integer>> savedSelections = new EnumMap<>(DeckSlot.class);

    /** Training hook, set via setOnTraining. */
    private Runnable onTraining;

    /** Popup mode: what the ascension page returns to instead of the book scene. */
    private Runnable reopen;

    // Fractions of the book for the row of tabs above the pages.
    private static final double TOP_Y0 = 0.045;
    private static final double TOP_Y1 = 0.110;
    private static final double TOP_L = 0.075;
    private static final double TOP_R = 0.890;
    private static final double TOP_BUTTON_H = 34;

    private Label deckCount;
    private Label deckPower;
    private Label backupCount;

    /** Leather art behind the sidebar. */
    private static final String LEATHER_SLAB = "/ui/grimoire/leather_panel_slab.jpg";

    /** How many skill cards Strongest and Random put in; set by the slider. */
    private int fillSkills = 8;
    private static final double BANNER_W = 62;
    private static final double BANNER_H = 40;

    /** Rarity radio sprites, loaded once per rank. A null or broken image falls
     *  back to the painted orb. */
    private static final java.util.Map<CardRank, Image> RARITY_RADIOS =
            new EnumMap<>(CardRank.class);

    // Card focus lightbox.
    private static final double FOCUS_W = 280;
    private static final double FOCUS_H = 409.2307692307692;
    private Node cardFocus;
    /** The live card-detail panel and which tile owns it — one at a time,
     *  shown on hover over a card. */
    private Canvas hoverPanel;
    private Node hoverOwner;

    /** Leather sidebar width, fraction of the book screen. */
    private static final double SIDEBAR = 0.13;

    @Autowired
    public GrimoireView(CardCatalog catalog, DeckPersistence persistence, DeckLibrary library,
                        ClassCatalog classes, SpellCatalog spells, ProgressionService progression,
                        org.example.kardgame.auth.controller.AuthController auth,
                        SpellCardFactory spellFactory,
                        org.example.kardgame.shop.service.AscensionService ascension,
                        AscensionScreen ascensionScreen,
                        org.example.kardgame.campaign.service.EquipmentService gear) {
        this.catalog = catalog;
        this.persistence = persistence;
        this.library = library;
        this.classes = classes;
        this.spells = spells;
        this.progression = progression;
        this.auth = auth;
        this.spellFactory = spellFactory;
        this.ascension = ascension;
        this.ascensionScreen = ascensionScreen;
        this.gear = gear;
    }

    private final AscensionScreen ascensionScreen;

    /** Opens the deck builder as its own scene, without a close button. */
    public void show(Stage stage, DeckPairConsumer onPlay) {
        show(stage, onPlay, null);
    }

    public void show(Stage stage, DeckPairConsumer onPlay, Runnable onBack) {
        // Plain scene mode has no popup to return to, so reopen is cleared. popup() sets it only
        // after buildBook, which does not touch it.
        reopen = null;
        BookScreen root = buildBook(stage, onPlay, onBack);
        ChatOverlay.hideOn(root);
        Scene scene = new Scene(root);
        stage.setTitle("Grimoire");
        ScreenSwitcher.show(stage, scene);
        stage.show();
        refreshAll();
    }

    /**
     * The grimoire as a popup: builds the same book and returns it fitted into
     * a backdrop node instead of switching scenes. {@code onClose} runs from the
     * close button; {@code reopen} is what the ascension page returns to.
     */
    public Node popup(Stage stage, DeckPairConsumer onPlay, Runnable onClose, Runnable reopen) {
        BookScreen root = buildBook(stage, onPlay, onClose);
        this.reopen = reopen;
        refreshAll();
        // Fit the book into the container at its fixed aspect, centered.
        javafx.scene.layout.Pane fit = new javafx.scene.layout.Pane(root) {
            @Override protected void layoutChildren() {
                // Keeps the book at a fixed width-to-height ratio, letterboxed and centred. In a
                // 1600×900 pane, 900×aspect exceeds 1600, so the book is 1600 wide, about 770
                // high, and about 65 px from the top.
                double w = getWidth(), h = getHeight(), aspect = 2.0785267402465135;
                double bw = Math.min(w, h * aspect), bh = bw / aspect;
                root.resizeRelocate(Math.round((w - bw) / 2), Math.round((h - bh) / 2), bw, bh);
            }
        };
        fit.setPickOnBounds(false);
        return ForgeTheme.backdrop(UiSkin.Wallpaper.FORBIDDEN_ARCHIVE, fit);
    }

    public void setOnTraining(Runnable r) { this.onTraining = r; }

    private BookScreen buildBook(Stage stage, DeckPairConsumer onPlay, Runnable onBack) {
        this.stage = stage;
        this.onPlay = onPlay;
        this.onBack = onBack;

        // Every slot is reloaded from storage and snapshotted each time the book is built. Unsaved
        // edits from an earlier opening are therefore dropped, and the dirty check starts clean.
        for (DeckSlot s : DeckSlot.values()) {
            java.util.Map<String, Integer> m = selections.get(s);
            m.clear();
            m.putAll(persistence.loadSelection(s));
            // The snapshot is a copy. Later edits to the live map must not change it, or unsaved
            // changes could never be detected.
            savedSelections.put(s, new java.util.HashMap<>(m));
        }
        rarityFilter.clear();
        rarityFilter.add(CardRank.COMMON);
        section = Section.CARDS;
        faction = null;
        // Every opening starts on the main deck with the default filters.
        editingBackup = false; // always open on the main deck
        collection = binderOrder(ascension.applyTo(catalog.allCreatures()));

        BookScreen root = ForgeTheme.styled(ForgeTheme.apply(new BookScreen()), "grimoire-book");
        root.place(new CandleFlicker(), 0, 0, 1, 1);
        VBox left = buildLeftPage();
        VBox right = buildRightPage();
        factionStrip = buildFactionStrip();
        root.sidebar(buildSidebar());
        root.place(buildDeckTabs(), TOP_L, 0.040, 0.455, 0.095);

        root.place(buildCollectionTabs(), 0.520, 0.040, TOP_R, 0.095);
        root.place(buildClose(onBack), 0.930, 0.010, 0.995, 0.085);

        root.place(left, 0.066, 0.098, 0.455, 0.958);
        root.place(right, 0.515, 0.098, 0.895, 0.958);
        // The banners hug the collection page's right edge.
        root.place(factionStrip, 0.905, 0.090, 0.990, 0.950);
        acceptDrops(left, true);
        // The whole book is a removal target. Dropping a deck card anywhere off the left page
        // takes one copy out.
        acceptDrops(root, false);
        this.bookRoot = root;
        return root;
    }

    /**
     * The book as a read-only card guide: every creature, summons included, in
     * a gallery with a title plate and a close button.
     */
    public void showGuide(Stage stage, Runnable onBack) {
        this.stage = stage;
        BookScreen root = ForgeTheme.styled(ForgeTheme.apply(new BookScreen()), "grimoire-book");
        root.place(new CandleFlicker(), 0, 0, 1, 1);
        root.place(plateTitle("Guide"), 0.355, TOP_Y0, 0.645, TOP_Y1);
        root.place(buildClose(onBack), 0.655, TOP_Y0, TOP_R, TOP_Y1);
        // The guide lists every card, summon-only tokens included.
        java.util.List<CreatureCard> guide = new java.util.ArrayList<>(catalog.allCreatures());
        guide.addAll(catalog.summonedCreatures());
        CardGalleryView guideView = new CardGalleryView(guide, this::installCardHover);
        root.place(guideView.getRoot(), 0.07, 0.115, 0.892, 0.95);
        ChatOverlay.hideOn(root);
        stage.setTitle("Guide");
        ScreenSwitcher.show(stage, new Scene(root));
        stage.show();
    }

    /** A centered {@code .forge-title} label. */
    private static Label plateTitle(String text) {
        Label title = ForgeTheme.label(text, "forge-title");
        title.setAlignment(javafx.geometry.Pos.CENTER);
        title.setMaxWidth(Double.MAX_VALUE);
        return title;
    }

    /**
     * The leather sidebar: deck, backup and power readouts plus the toolbar.
     */
    private Node buildSidebar() {
        deckCount = new Label();
        deckCount.setStyle("-fx-font-size: 26px; -fx-font-weight: bold; -fx-text-fill: " + COLOR_GOLD + ";");
        deckPower = new Label();
        deckPower.setStyle("-fx-font-size: 15px; -fx-font-weight: bold; -fx-text-fill: #f5ead2;");
        Label min = new Label("⚑ " + MIN_TO_PLAY);
        min.setStyle("-fx-font-size: 13px; -fx-text-fill: #b9a58a;");
        Tooltip.install(min, makeTooltip("Minimum deck size to play"));
        Tooltip.install(deckPower, makeTooltip("Deck power: every creature's damage + health"));
        backupCount = new Label();
        backupCount.setStyle("-fx-font-size: 20px; -fx-font-weight: bold; -fx-text-fill: " + COLOR_GOLD + ";");
        Tooltip.install(backupCount, makeTooltip("Backup: up to 30 more cards, shuffled in as your new draw "
                + "pile when the deck runs out."));
        // Clicking the backup readout switches to editing the backup.
        VBox stats = inset(sideCaption("Deck"), deckCount, min),
             backup = inset(sideCaption("Backup"), backupCount);
        // The backup readout doubles as a shortcut to editing the backup.
        backup.setOnMouseClicked(e -> setEditingBackup(true));
        VBox side = new VBox(14, stats, backup, inset(sideCaption("Power"), deckPower), inset(buildToolbar()));
        side.setAlignment(Pos.TOP_CENTER);
        side.setPadding(new Insets(24, 10, 12, 10));
        URL leather = Assets.url(GrimoireView.class, LEATHER_SLAB);
        if (leather == null) {
            side.setStyle(
                    // Painted leather, for when the slab art is missing.
                    "-fx-background-color: linear-gradient(to right, #1a0c06 0%, #5a3420 6%, #4a2a18 40%, #2c170c 94%, #120804 100%), " +
                    "radial-gradient(center 50% 0%, radius 80%, rgba(255,200,120,0.18), transparent);" +
                    "-fx-border-color: " + COLOR_GOLD + " #6b4114 #2a1608 #8a5a24; -fx-border-width: 2 4 2 2;" +
                    "-fx-effect: dropshadow(gaussian, rgba(0,0,0,0.75), 18, 0.25, 6, 0);");
            // Paint over the neighbouring book art.
            side.setViewOrder(-1);
            return side;
        }
        // The slab art under a shading layer that darkens its edges.
        Region hide = new Region();
        hide.setStyle("-fx-background-image: url(\"" + leather.toExternalForm()
                + "\");-fx-background-repeat: no-repeat; -fx-background-position: center; -fx-background-size: cover;");
        Region shade = new Region();
        // The shade layer lies over the controls' background, and it must let clicks through to
        // them.
        shade.setMouseTransparent(true);
        shade.setStyle(
                "-fx-background-color: linear-gradient(to right, rgba(0,0,0,0.70) 0%, rgba(255,210,150,0.10) 6%, transparent 40%, rgba(0,0,0,0.30) 94%, rgba(0,0,0,0.75) 100%), " +
                "radial-gradient(center 50% 0%, radius 80%, rgba(255,200,120,0.14), transparent);" +
                "-fx-border-color: " + COLOR_GOLD + " #6b4114 #2a1608 #8a5a24; -fx-border-width: 2 4 2 2;");
        StackPane panel = new StackPane(hide, shade, side);
        panel.setStyle("-fx-effect: dropshadow(gaussian, rgba(0,0,0,0.75), 18, 0.25, 6, 0);");
        panel.setViewOrder(-1);
        return panel;
    }

    /** An inset well carved into the leather — a readout "set into" the panel. */
    private static VBox inset(Node... children) {
        VBox box = new VBox(2, children);
        box.setAlignment(Pos.CENTER);
        box.setPadding(new Insets(8, 6, 10, 6));
        box.setStyle("-fx-background-color: linear-gradient(to bottom, #120804, #24130a);" +
                "-fx-background-radius: 8; -fx-border-radius: 8;" +
                "-fx-border-color: #000000 #3a2010 rgba(243,205,130,0.45) #3a2010; -fx-border-width: 1;" +
                "-fx-effect: innershadow(gaussian, rgba(0,0,0,0.9), 12, 0.3, 0, 3);");
        return box;
    }

    private static Label sideCaption(String text) {
        Label l = new Label(text);
        l.setStyle("-fx-font-size: 12px; -fx-text-fill: #b9a58a;");
        return l;
    }

    /**
     * The tabs above the left page: the main deck and its backup.
     */
    private HBox buildDeckTabs() {
        mainTab = ForgeTheme.styled(new ToggleButton(), "forge-tab", "forge-tab-small");
        backupTab = ForgeTheme.styled(new ToggleButton(), "forge-tab", "forge-tab-small");
        mainTab.setOnAction(e -> setEditingBackup(false));
        backupTab.setOnAction(e -> setEditingBackup(true));
        backupTab.setTooltip(makeTooltip(
                "Backup section: up to 30 more cards. When your deck runs out in a match, these are shuffled in as the new draw pile."));
        for (ToggleButton t : new ToggleButton[] { mainTab, backupTab }) t.setFocusTraversable(false);
        HBox row = new HBox(6, mainTab, backupTab);
        row.setAlignment(Pos.BOTTOM_LEFT);
        refreshDeckTabs();
        return row;
    }

    private void setEditingBackup(boolean on) {
        // These tabs are in no ToggleGroup, so clicking the tab already open deselects it.
        // Redrawing restores the right selection even when nothing changed.
        if (editingBackup == on) {
            refreshDeckTabs();
            return;
        }
        editingBackup = on;
        // Re-renders both pages and updates the header + every tab count.
        refreshAll();
    }

    private void refreshDeckTabs() {
        if (mainTab == null) return;
        mainTab.setText("▦  Deck  " + totalCount() + "/" + maxDeck());
        backupTab.setText("⛨  BACKUP  " + backupTotal() + "/" + MAX_BACKUP);
        mainTab.setSelected(!editingBackup);
        backupTab.setSelected(editingBackup);
        sectionStyle(mainTab, !editingBackup);
        sectionStyle(backupTab, editingBackup);
        // Backup gets a gold border while it isn't the one being edited.
        backupTab.setStyle("-fx-font-weight: bold; -fx-text-fill: " + COLOR_GOLD + ";"
                + (editingBackup ? "" : " -fx-border-color: " + COLOR_GOLD + "; -fx-border-width: 1;"));
    }

    /** A single section-style tab in its own row. */
    private Node pageTab(String icon, String tip, boolean active) {
        ToggleButton t = ForgeTheme.styled(new ToggleButton(icon + "  " + tip), "forge-tab", "forge-tab-small");
        t.setSelected(active);
        sectionStyle(t, active);
        t.setFocusTraversable(false);
        HBox row = new HBox(t);
        row.setAlignment(Pos.BOTTOM_LEFT);
        return row;
    }

    // ----- section toggle (Cards · Spells) ---------------------------------------

    /**
     * The row above the collection page: the section toggle on the left, the
     * rarity filter on the right. The faction banners are disabled in spells mode.
     */
    private HBox buildCollectionTabs() {
        HBox sections = buildSectionToggleRow();
        HBox row = new HBox(10, sections, ForgeTheme.spacer(), buildRarityFilterRow());
        row.setAlignment(Pos.BOTTOM_LEFT);
        return row;
    }

    // ----- toolbar ---------------------------------------------------------------

    private VBox buildToolbar() {
        Button decksButton = ForgeTheme.quietButton("Decks");
        decksButton.setTooltip(new Tooltip("Your saved decks: save this one under a name, or load another"));
        decksButton.setOnAction(e -> openDeckLibrary());
        Button saveButton = ForgeTheme.button("Save");
        saveButton.setTooltip(new Tooltip(
                "Save your deck. The Battle Room, Arena, Challenge Hall and Campaign play the saved deck."));
        saveButton.setOnAction(e -> { if (saveDecks()) UiSfx.play("deck_save"); });
        // Strongest and Random fill the open section; the slider sets how many of it are skills.
        Label fillCaption = sideCaption("Fill deck");
        Button strongest = ForgeTheme.quietButton("Strongest");
        strongest.setTooltip(new Tooltip("Replace the open section with your strongest cards: the best "
                + "print of each top creature (two copies each) and your highest-rank skills. "
                + "Press Save to keep it."));
        strongest.setOnAction(e -> fillSection(false));
        Button random = ForgeTheme.quietButton("Random");
        random.setTooltip(new Tooltip("Replace the open section with a random mix of your creatures and "
                + "skills. Press again for a new roll; Save to keep it."));
        random.setOnAction(e -> fillSection(true));
        // Play starts a game with the saved decks, as the caller wired it; it needs canPlay().
        Button play = ForgeTheme.button("Play");
        play.setTooltip(new Tooltip("Save and play this deck; it needs at least " + MIN_TO_PLAY + " cards"));
        play.setOnAction(e -> startGame());
        Button training = ForgeTheme.quietButton("Training");
        training.setTooltip(new Tooltip("Try your cards in the Training Room"));
        training.setOnAction(e -> { if (onTraining != null) onTraining.run(); });
        Label mix = ForgeTheme.label("", "forge-caption");
        mix.setWrapText(true);
        Slider ratio = ForgeTheme.slider(0, v -> {});
        ratio.setMin(0);
        ratio.setMax(30);
        ratio.setMajorTickUnit(1);
        ratio.setMinorTickCount(0);
        ratio.setSnapToTicks(true);
        ratio.setBlockIncrement(1);
        ratio.setValue(fillSkills);
        // The creature share is shown as 30 minus the skill count, matching the slider's 0–30
        // range.
        Runnable showMix = () -> mix.setText("Skills " + fillSkills + "  ·  Creatures " + (30 - fillSkills));
        ratio.valueProperty().addListener((o, a, v) -> {
            // The slider snaps to whole ticks. Rounding guards against fractional values while
            // dragging.
            fillSkills = (int) Math.round(v.doubleValue());
            showMix.run();
        });
        showMix.run();
        ratio.setTooltip(new Tooltip("How many skill cards Strongest and Random put in; creatures fill the rest"));
        for (Button b : new Button[] { decksButton, saveButton, strongest, random, play, training }) {
            b.setStyle("-fx-font-size: 15px;");
            b.setMaxWidth(Double.MAX_VALUE);
            b.setPrefHeight(TOP_BUTTON_H);
            b.setMinHeight(TOP_BUTTON_H);
        }
        saveStatus = ForgeTheme.label("", "forge-caption");
        saveStatus.setWrapText(true);
        VBox col = new VBox(6, play, training, decksButton, saveButton, fillCaption, mix, ratio, strongest, random, saveStatus);
        col.setAlignment(Pos.CENTER);
        col.setFillWidth(true);
        // A little extra room above the fill block.
        VBox.setMargin(fillCaption, new Insets(6, 0, 0, 0));
        return col;
    }

    /**
     * Damage counts double. A 3 damage, 5 health creature scores 3×2+5 = 11.
     */
    private static int fillPower(CreatureCard c) {
        return c.getDamage() * 2 + c.getMaxHealth();
    }

    /**
     * Replace the open section (deck or backup) with a fill: up to
     * {@code fillSkills} skill cards first, then creatures, then more skills
     * if room is left. Strongest takes the best print of each creature and the
     * highest rank of each skill, in power order; Random shuffles both pools
     * and sometimes takes a single copy. Nothing is saved — Save commits.
     */
    private void fillSection(boolean random) {
        Random rnd = new Random();
        int cap = editingBackup ? MAX_BACKUP : maxDeck();

        // --- candidate pools, one print per creature (race + name) ----------------
        java.util.Map<String, CreatureCard> byCreature = new java.util.LinkedHashMap<>();
        java.util.List<CreatureCard> owned = new java.util.ArrayList<>(collection);
        if (random) java.util.Collections.shuffle(owned, rnd);
        for (CreatureCard c : owned) {
            // Apep and cards without a selection key can't be added, so they are kept out of the
            // pool.
            if (org.example.kardgame.gameplay.model.card.EgyptianGodCard.isApep(c)) continue;
            if (idOf(c) == null) continue;
            // First-seen wins in random order; strongest print wins otherwise.
            byCreature.merge(printKey(c), c,
                    (a, b) -> (!random && fillPower(a) < fillPower(b)) ? b : a);
        }
        java.util.List<CreatureCard> creatures = new java.util.ArrayList<>(byCreature.values());
        // Highest fill power first. On equal power the higher rank tier comes first, since the
        // tier is negated.
        if (!random) creatures.sort(java.util.Comparator
                .comparingInt(GrimoireView::fillPower).reversed()
                .thenComparing(c -> -c.getRank().getTier()));

        // One print per mythos skill name — the highest rank unless random.
        java.util.Map<String, Card> bySkill = new java.util.LinkedHashMap<>();
        java.util.List<Card> skillPrints = new java.util.ArrayList<>(MythosSkillCards.all());
        if (random) java.util.Collections.shuffle(skillPrints, rnd);
        for (Card s : skillPrints) {
            if (idOf(s) == null) continue;
            bySkill.merge(s.getName(), s,
                    (a, b) -> (!random && a.getRank().getTier() < b.getRank().getTier()) ? b : a);
        }
        java.util.List<Card> skills = new java.util.ArrayList<>(bySkill.values());
        if (!random) skills.sort(java.util.Comparator
                .comparingInt((Card s) -> -s.getRank().getTier())
                .thenComparing(Card::getName));

        // --- clear the open section, then fill by the slider's ratio -------------
        java.util.Map<String, Integer> sel = currentSelection();
        // Clears only the open section's keys. The other section (deck or backup) in the same slot
        // keeps its cards, because both live in one map told apart by the backup key form.
        sel.keySet().removeIf(k -> DeckPersistence.isBackupKey(k) == editingBackup);

        // Skills up to the slider's count, two passes for a second copy each.
        int skillTarget = Math.min(fillSkills, cap);
        for (Card s : skills) { if (sectionTotal() >= skillTarget) break; addCard(s); }
        for (Card s : skills) { if (sectionTotal() >= skillTarget) break; addCard(s); }
        // Creatures take what's left: two copies each, or at random sometimes one.
        for (CreatureCard c : creatures) {
            if (sectionTotal() >= cap) break;
            // In random mode about one creature in three gets a single copy, since nextInt(3) hits
            // 0 one time in three.
            int copies = random && rnd.nextInt(3) == 0 ? 1 : MAX_PER_CARD;
            for (int n = 0; n < copies && sectionTotal() < cap; n++) addCard(c);
        }
        // Second pass tops up creatures that got a single copy.
        for (CreatureCard c : creatures) {
            if (sectionTotal() >= cap) break;
            addCard(c);
        }
        // Any room left goes to more skills.
        for (Card s : skills) { if (sectionTotal() >= cap) break; addCard(s); }
        for (Card s : skills) { if (sectionTotal() >= cap) break; addCard(s); }

        refreshAll();
        if (saveStatus != null) {
            String what = editingBackup ? "Backup" : "Deck";
            saveStatus.setText(what + " filled "
                    + (random ? "at random" : "with your strongest cards")
                    + " (" + sectionTotal() + "/" + cap + "). Press Save to keep it.");
            saveStatus.setStyle("-fx-text-fill: #ffc857;");
        }
    }

    /** How many cards the open section (deck or backup) already holds. */
    private int sectionTotal() {
        return editingBackup ? backupTotal() : totalCount();
    }

    /** Close button; hidden when there is nothing to go back to. */
    private HBox buildClose(Runnable onBack) {
        Button close = ForgeTheme.button("✕");
        close.setStyle("-fx-font-size: 16px; -fx-background-radius: 20; -fx-min-width: 34; -fx-min-height: 34;");
        close.setTooltip(new Tooltip("Back"));
        if (onBack == null) close.setVisible(false);
        else close.setOnAction(e -> onBack.run());
        HBox row = new HBox(close);
        row.setAlignment(Pos.CENTER_RIGHT);
        return row;
    }

    // ----- deck library ---------------------------------------------------------

    /** Overlay: save the current selection as a named deck or load one. */
    private void openDeckLibrary() {
        DeckLibraryDialog dlg = new DeckLibraryDialog(
                library, persistence, this::currentSelection, () -> currentSlot, slot -> {
                    java.util.Map<String, Integer> m = selections.get(slot);
                    m.clear();
                    m.putAll(persistence.loadSelection(slot));
                    savedSelections.put(slot, new java.util.HashMap<>(m));
                    refreshAll();
                });
        dlg.show(stage);
    }

    // ----- left page: deck view -------------------------------------------------

    private VBox buildLeftPage() {
        VBox page = newPage();
        deckHeaderLabel = new Label();
        deckHeaderLabel.setStyle(pageHeaderStyle());
        // The deck grid: card tiles, with empty sleeves for unused cells.
        deckBinder = new CardBinder(c -> c == null ? CardTile.sleeve() : buildCardTile(c, true));
        VBox.setVgrow(deckBinder.getRoot(), Priority.ALWAYS);
        page.getChildren().add(deckBinder.getRoot());
        return page;
    }

    /** The collection page: catalogue cards in a page-sized grid. */
    private VBox buildRightPage() {
        VBox page = newPage();
        page.setSpacing(6);
        binderTitle = new Label();
        binderTitle.setStyle(pageHeaderStyle());
        binderTitle.setMinWidth(Region.USE_PREF_SIZE);
        binder = new CardBinder(c -> c == null ? CardTile.sleeve() : buildCardTile(c, false));
        VBox.setVgrow(binder.getRoot(), Priority.ALWAYS);
        page.getChildren().add(binder.getRoot());
        return page;
    }

    /** Binder header; the caption rides the tooltip. */
    private void titleBinder(String title, String caption) {
        binderTitle.setText(title);
        binderTitle.setTooltip(caption == null || caption.isBlank() ? null : makeTooltip(caption));
    }

    // ----- right page: faction banner strip ---------------------------------------

    /** Vertical strip of faction banner tabs: "All" first, then each race in
     *  collection order. Selecting one filters the collection page; hovering
     *  animates the banner when it has hover frames. */
    private Node buildFactionStrip() {
        factionTabs.clear();
        java.util.List<CreatureRace> races = new java.util.ArrayList<>();
        races.add(null); // All
        for (CreatureCard c : collection) {
            if (!races.contains(c.getRace())) races.add(c.getRace());
        }
        ToggleGroup group = new ToggleGroup();
        VBox tabs = new VBox(4);
        tabs.setFillWidth(true);
        tabs.setPadding(new Insets(0));
        for (CreatureRace race : races) {
            ToggleButton tab = new ToggleButton();
            tab.setToggleGroup(group);
            tab.setMaxWidth(Double.MAX_VALUE);
            // No button chrome: the banner is the whole tab.
            tab.setStyle("-fx-background-color: transparent; -fx-padding: 0; -fx-cursor: hand;");
            tab.setGraphic(FactionBanner.draw(race, BANNER_W, BANNER_H, race == faction));
            // Redraws the banner whenever selection changes, including from the group deselecting
            // it.
            tab.selectedProperty().addListener((o, was, on) ->
                    tab.setGraphic(FactionBanner.draw(race, BANNER_W, BANNER_H, on)));
            tab.setSelected(race == faction);
            int hoverFrames = FactionBanner.hoverFrames(race);
            if (hoverFrames > 0) {
                int[] frame = { 0 };
                // One hover frame every 83 ms, about 12 frames a second, cycling through the
                // race's frames.
                Timeline hover = new Timeline(new KeyFrame(Duration.millis(83), e ->
                        tab.setGraphic(FactionBanner.draw(race, BANNER_W, BANNER_H,
                                tab.isSelected(), frame[0]++ % hoverFrames))));
                hover.setCycleCount(Timeline.INDEFINITE);
                // Disabled tabs don't animate.
                tab.setOnMouseEntered(e -> {
                    // Restarts from frame 0 on each entry. A disabled strip never animates.
                    if (!tab.isDisabled()) { frame[0] = 0; hover.play(); }
                });
                tab.setOnMouseExited(e -> {
                    hover.stop();
                    // Return to the resting banner — selected or plain.
                    tab.setGraphic(FactionBanner.draw(race, BANNER_W, BANNER_H, tab.isSelected()));
                });
            }
            tab.setOnAction(e -> {
                // Inside a ToggleGroup a click can still deselect the current tab. Forcing it back
                // keeps one faction always chosen.
                tab.setSelected(true); // clicking the selected tab keeps it selected
                faction = race;
                showRarityFactionHas(race);
                binder.firstPage();
                rebuildInventoryGrid();
            });
            factionTabs.put(race, tab);
            tabs.getChildren().add(tab);
        }
        // The strip scrolls when it overflows; the wheel is wired by hand,
        // in fractions of the overflow.
        ScrollPane scroll = new ScrollPane(tabs);
        scroll.setFitToWidth(true);
        scroll.setPannable(true);
        scroll.setHbarPolicy(ScrollPane.ScrollBarPolicy.NEVER);
        scroll.setVbarPolicy(ScrollPane.ScrollBarPolicy.NEVER);
        tabs.setOnScroll(e -> {
            // Wheel delta is converted to a fraction of the overflow. With 200 px of overflow, a
            // 40 px wheel step moves the value by 0.2, clamped to 0..1. Without overflow the wheel
            // does nothing.
            double content = tabs.getHeight() - scroll.getViewportBounds().getHeight();
            if (content > 0)
                scroll.setVvalue(Math.max(0, Math.min(1,
                        scroll.getVvalue() - e.getDeltaY() / content)));
            e.consume();
        });
        scroll.setStyle("-fx-background: transparent; -fx-background-color: transparent;");
        scroll.setMinWidth(Region.USE_PREF_SIZE);
        return scroll;
    }

    /** Refresh the tab tooltips (name, card count at the current rarity, and
     *  description) and fade the races with no cards shown. */
    private void refreshFactionTabs() {
        java.util.Map<CreatureRace, Integer> counts = new java.util.HashMap<>();
        int all = 0;
        for (CreatureCard c : collection) {
            // Counts only cards passing the rarity filter, so each tooltip matches what selecting
            // that tab would show.
            if (!rarityFilter.contains(c.getRank())) continue; // count what is shown
            counts.merge(c.getRace(), 1, Integer::sum);
            all++;
        }
        for (var e : factionTabs.entrySet()) {
            CreatureRace race = e.getKey();
            int n = race == null ? all : counts.getOrDefault(race, 0);
            String name = race == null ? "All" : race.getDisplayName();
            e.getValue().setTooltip(makeTooltip(name + "  (" + n + ")"
                    + (race == null ? "" : "\n" + race.getDescription())));
            // Faded only when empty at this rarity and not the chosen faction. The chosen one
            // stays fully visible even with nothing to show.
            e.getValue().setOpacity(n == 0 && race != faction ? 0.55 : 1);
        }
        // Spells mode doesn't read the faction filter.
        factionStrip.setDisable(section == Section.SPELLS);
    }

    private VBox newPage() {
        VBox page = ForgeTheme.styled(new VBox(8), "grimoire-page");
        page.setPadding(new Insets(4, 2, 2, 2));
        return page;
    }

    /** Ink-red page header style. */
    private String pageHeaderStyle() {
        return "-fx-text-fill: " + COLOR_INK_RED + ";" +
               "-fx-font-size: 16px;" +
               "-fx-font-weight: bold;" +
               "-fx-font-family: " + ForgeTheme.FONT_DISPLAY + ";" +
               "-fx-padding: 0 0 4 4;";
    }

    // ----- right page header: section toggle ------------------------------------

    private HBox buildSectionToggleRow() {
        HBox row = new HBox(6);
        row.setAlignment(Pos.CENTER_RIGHT);
        ToggleButton cards = sectionToggle("⚔  Creatures", Section.CARDS, true);
        ToggleButton spells = sectionToggle("✦  Skills", Section.SPELLS, false);
        row.getChildren().addAll(cards, spells);
        return row;
    }

    private ToggleButton sectionToggle(String label, Section s, boolean selected) {
        ToggleButton tb = ForgeTheme.styled(new ToggleButton(label), "forge-tab", "forge-tab-small");
        tb.setUserData(s);
        tb.setSelected(selected);
        sectionStyle(tb, selected);
        tb.setOnAction(e -> {
            section = s;
            // Section toggles are synced through their row's children by the Section stored as
            // user data, not through a ToggleGroup.
            for (Node sib : tb.getParent().getChildrenUnmodifiable()) {
                if (sib instanceof ToggleButton t) {
                    boolean active = t.getUserData() == s;
                    t.setSelected(active);
                    sectionStyle(t, active);
                }
            }
            binder.firstPage();
            rebuildInventoryGrid();
        });
        return tb;
    }

    private void sectionStyle(ToggleButton tb, boolean active) {
        tb.getStyleClass().remove("forge-tab-active");
        if (active) tb.getStyleClass().add("forge-tab-active");
    }

    /** If the chosen race has no cards at the selected rarity, switch the
     *  filter to the lowest rarity it does have. */
    private void showRarityFactionHas(CreatureRace race) {
        // Null stands for "All", which has no rarity to adjust.
        if (race == null) return;
        boolean any = false;
        CardRank lowest = null;
        for (CreatureCard c : collection) {
            if (c.getRace() != race) continue;
            // Stops early once the race has a card at the current rarity, so nothing changes.
            // Otherwise the lowest rank by ordinal among the race's cards is picked.
            if (rarityFilter.contains(c.getRank())) { any = true; break; }
            if (lowest == null || c.getRank().ordinal() < lowest.ordinal()) lowest = c.getRank();
        }
        if (!any && lowest != null) {
            rarityFilter.clear();
            rarityFilter.add(lowest);
            ToggleButton star = rarityStars.get(lowest);
            // Selecting the star moves the group selection, whose listener restyles every rarity
            // toggle.
            if (star != null) star.setSelected(true); // the group listener re-styles the others
        }
    }

    // ----- rarity filter ---------------------------------------------------------

    /** One toggle per rarity, single selection. */
    private HBox buildRarityFilterRow() {
        rarityStars.clear();
        HBox row = new HBox(4);
        row.setAlignment(Pos.CENTER);
        row.setMinWidth(Region.USE_PREF_SIZE);
        ToggleGroup group = new ToggleGroup();

        for (CardRank r : CardRank.values()) {
            ToggleButton tb = rarityToggle(r);
            tb.setToggleGroup(group);
            rarityStars.put(r, tb);
            row.getChildren().add(tb);
        }

        // Re-style every toggle when the selection moves.
        group.selectedToggleProperty().addListener((o, was, now) -> {
            for (Node n : row.getChildren()) {
                ToggleButton t = (ToggleButton) n;
                t.setStyle(rarityToggleStyle((CardRank) t.getUserData(), t.isSelected()));
            }
        });
        return row;
    }

    /**
     * One rarity toggle: the rank's radio graphic, dimmed when not selected.
     */
    private ToggleButton rarityToggle(CardRank r) {
        ToggleButton tb = ForgeTheme.styled(new ToggleButton(), "grimoire-icon");
        tb.setGraphic(rarityRadio(r));
        tb.setUserData(r);
        boolean on = rarityFilter.contains(r);
        tb.setSelected(on);
        tb.setStyle(rarityToggleStyle(r, on));
        Tooltip.install(tb, makeTooltip(r.getDisplayName() + "\nClick to show only " + r.starCount() + "-star cards."));
        // Clicking the selected toggle keeps it selected: exactly one rarity is always shown.
        tb.setOnAction(e -> {
            // A click on the selected rarity would deselect it. It is reselected and nothing else
            // changes, keeping exactly one rarity in the filter.
            if (!tb.isSelected()) { tb.setSelected(true); return; }
            rarityFilter.clear();
            rarityFilter.add(r);
            binder.firstPage();
            rebuildInventoryGrid();
        });
        return tb;
    }

    /**
     * The rarity toggle's graphic: the rank's sprite from {@code rarity_radio/},
     * drawn unsmoothed. Falls back to the painted {@link #rarityOrb} if the art
     * is missing or fails to load.
     */
    private static Node rarityRadio(CardRank r) {
        // computeIfAbsent does not store a null result, so missing art is looked up again on each
        // call. An image that loaded but failed stays cached and falls back through isError.
        Image img = RARITY_RADIOS.computeIfAbsent(r, k -> {
            java.net.URL url = Assets.url(GrimoireView.class,
                    "/ui/grimoire/rarity_radio/" + k.name().toLowerCase(java.util.Locale.ROOT) + ".png");
            return url == null ? null : new Image(url.toExternalForm());
        });
        if (img != null && !img.isError()) {
            ImageView v = new ImageView(img);
            v.setSmooth(false); // keep the pixels crisp
            return v;
        }
        return rarityOrb(r, 22);
    }

    /**
     * Fallback radio orb: a gold metal bezel around a dome in the rarity colour,
     * with a small highlight.
     */
    private static Canvas rarityOrb(CardRank r, double size) {
        Canvas c = new Canvas(size, size);
        GraphicsContext g = c.getGraphicsContext2D();
        // The bezel is 16% of the size but at least 2.5 px. At size 22 the rim is 3.52 px, leaving
        // a dome about 14.96 px across.
        double rim = Math.max(2.5, size * 0.16);
        // The bezel — warm metal catching light from the top-left.
        g.setFill(new javafx.scene.paint.LinearGradient(0, 0, 1, 1, true,
                javafx.scene.paint.CycleMethod.NO_CYCLE,
                new javafx.scene.paint.Stop(0, javafx.scene.paint.Color.web("#fff3c4")),
                new javafx.scene.paint.Stop(0.25, javafx.scene.paint.Color.web("#d9a83e")),
                new javafx.scene.paint.Stop(0.5, javafx.scene.paint.Color.web("#7a5216")),
                new javafx.scene.paint.Stop(0.7, javafx.scene.paint.Color.web("#e8c060")),
                new javafx.scene.paint.Stop(1, javafx.scene.paint.Color.web("#5a3a0c"))));
        g.fillOval(0.5, 0.5, size - 1, size - 1);
        g.setStroke(javafx.scene.paint.Color.web("#2a1a06"));
        g.setLineWidth(1.0);
        g.strokeOval(0.5, 0.5, size - 1, size - 1);
        // The dome — a radial gradient lit up-and-left, its base the rarity colour.
        var base = javafx.scene.paint.Color.web(r.getHexColor());
        double d = size - rim * 2;
        g.setFill(new javafx.scene.paint.RadialGradient(0, 0, 0.35, 0.30, 0.75, true,
                javafx.scene.paint.CycleMethod.NO_CYCLE,
                new javafx.scene.paint.Stop(0, base.interpolate(javafx.scene.paint.Color.WHITE, 0.55)),
                new javafx.scene.paint.Stop(0.5, base),
                new javafx.scene.paint.Stop(1, base.interpolate(javafx.scene.paint.Color.BLACK, 0.55))));
        g.fillOval(rim, rim, d, d);
        g.setStroke(javafx.scene.paint.Color.web("#3a2408", 0.9));
        g.strokeOval(rim, rim, d, d);
        // A soft highlight up top so it reads as a convex gem.
        g.setFill(javafx.scene.paint.Color.web("#ffffff", 0.7));
        g.fillOval(rim + d * 0.22, rim + d * 0.16, d * 0.26, d * 0.18);
        return c;
    }

    /**
     * Selected rarities show at full colour; the others are dimmed and shaded.
     */
    private String rarityToggleStyle(CardRank r, boolean selected) {
        if (selected) return "";
        return "-fx-opacity: 0.45; -fx-effect: innershadow(gaussian, rgba(0,0,0,0.9), 10, 0.4, 0, 0);";
    }

    // ----- save / play ----------------------------------------------------------

    /** @return true if every slot's deck was written. */
    private boolean saveDecks() {
        try {
            for (DeckSlot s : DeckSlot.values()) {
                persistence.save(selections.get(s), s);
                // The snapshot is taken per slot right after that slot is written. If a later slot
                // throws, the slots already written still count as saved.
                savedSelections.put(s, new java.util.HashMap<>(selections.get(s)));
            }
            refreshSaveStatus();
            if (saveStatus != null) saveStatus.setText("Saved");
            return true;
        } catch (Exception ex) {
            if (saveStatus != null) {
                saveStatus.setText("Could not save: " + ex.getMessage());
                saveStatus.setStyle("-fx-text-fill: #ff6a50;");
            }
            return false;
        }
    }

    /** Flag unsaved changes against the last saved or loaded selections. */
    private void refreshSaveStatus() {
        if (saveStatus == null) return;
        boolean dirty = false;
        for (DeckSlot s : DeckSlot.values()) {
            // Dirty means any slot differs from its snapshot, not just the slot on screen. A slot
            // with no snapshot compares against an empty map.
            if (!selections.get(s).equals(savedSelections.getOrDefault(s, java.util.Map.of()))) dirty = true;
        }
        saveStatus.setText(dirty ? "Unsaved changes" : "");
        saveStatus.setStyle(dirty ? "-fx-text-fill: #ffc857;" : "");
    }

    // ----- card tiles -----------------------------------------------------------

    /**
     * A card tile for either page. The count shows copies in the section on
     * the deck page, and copies still addable on the collection page. A single
     * click opens the card focus once the double-click window has passed; a
     * double click moves the card to the other page; a right click removes a
     * copy; dragging moves it between pages.
     */
    private CardTile buildCardTile(Card card, boolean inDeckPage) {
        CardTile tile = new CardTile(card, () -> inDeckPage
                ? countOf(card) : Math.max(0, MAX_PER_CARD - countOf(card)));
        installCardHover(tile, card);
        // The single click waits out the double-click window before opening the focus.
        PauseTransition pendingClick = new PauseTransition(DOUBLE_CLICK);
        Runnable move = () -> moveCard(card, inDeckPage, tile);
        pendingClick.setOnFinished(e -> showCardFocus(card, move));
        tile.setOnMouseClicked(e -> {
            // Ignore the click that ends a drag.
            if (!e.isStillSincePress()) return;
            if (e.getButton() == MouseButton.SECONDARY) {
                // A failed removal changes no state, so only this tile is redrawn instead of both
                // grids.
                if (removeCard(card)) refreshAll(); else tile.repaint();
            } else if (e.getButton() == MouseButton.PRIMARY) {
                if (e.getClickCount() >= 2) {
                    // The pending single click is cancelled so a double click moves the card
                    // without also opening the lightbox.
                    pendingClick.stop();
                    // Triple clicks and beyond do nothing.
                    if (e.getClickCount() > 2) return;
                    move.run();
                    return;
                }
                // Restarts the 240 ms wait on each single click. The lightbox opens only if no
                // second click arrives in that window.
                pendingClick.playFromStart();
            }
        });
        // Drag-to-move with the primary button only.
        tile.setOnDragDetected(e -> {
            if (e.getButton() != MouseButton.PRIMARY) return;
            hideCardHover();
            dragged = card;
            draggedFromDeck = inDeckPage;
            Dragboard db = tile.startDragAndDrop(TransferMode.MOVE);
            ClipboardContent content = new ClipboardContent();
            content.putString(card.getName());
            db.setContent(content);
            // The drag ghost is the tile's image, held at its center.
            javafx.scene.image.Image view = tile.dragImage();
            // The ghost is anchored at the image centre, so the cursor holds the card by its
            // middle.
            db.setDragView(view, view.getWidth() / 2.0, view.getHeight() / 2.0);
            e.consume();
        });
        // The dragged card is cleared when the drag ends, whatever its outcome, so a stale card
        // can't be dropped later.
        tile.setOnDragDone(e -> dragged = null);
        return tile;
    }

    /** Drop target: a card dragged from the collection onto the deck page is
     *  added; one dragged from the deck page elsewhere is removed. Only the
     *  deck page shows the drop highlight. */
    private void acceptDrops(Node target, boolean deckPage) {
        target.setOnDragOver(e -> {
            // A drop is accepted only from the opposite page. Collection to deck page adds; deck
            // page to anywhere else on the book removes.
            if (dragged != null && draggedFromDeck != deckPage)
                e.acceptTransferModes(TransferMode.MOVE);
            e.consume();
        });
        target.setOnDragEntered(e -> {
            // The drop highlight goes only on the deck page. The book root also accepts drops but
            // is never lit.
            if (dragged != null && draggedFromDeck != deckPage && deckPage)
                target.getStyleClass().add("grimoire-drop");
        });
        target.setOnDragExited(e -> target.getStyleClass().remove("grimoire-drop"));
        target.setOnDragDropped(e -> {
            boolean ok = dragged != null && draggedFromDeck != deckPage
                    && (deckPage ? addCard(dragged) : removeCard(dragged));
            if (ok) refreshAll();
            e.setDropCompleted(ok);
            e.consume();
        });
    }

    /**
     * The card lightbox: the card face with Card Info, Ascend, Equipment and
     * Close. Escape or a click on the veil closes it; a double click arriving
     * shortly after it opened moves the card to the other page instead.
     */
    private void showCardFocus(Card card, Runnable move) {
        hideCardHover();
        // Any earlier lightbox is removed, so only one is open at a time.
        hideCardFocus(); // one card at a time
        Pane layer = ChatOverlay.designLayer();
        if (layer == null) return;

        Canvas art = new Canvas(FOCUS_W, FOCUS_H);
        CardArt.drawCard(art.getGraphicsContext2D(), card, 0, 0, FOCUS_W, FOCUS_H, null);
        // Info and Equipment fill this slot beside the card.
        StackPane side = new StackPane();
        side.setAlignment(Pos.TOP_LEFT);
        HBox cards = new HBox(18, art, side);
        cards.setAlignment(Pos.TOP_CENTER);

        boolean elite = card instanceof CreatureCard cc && cc.isElite();
        Button info = ForgeTheme.button("Card Info");
        Button up = ForgeTheme.button("Ascend");
        Button gear = ForgeTheme.button("Equipment");
        Button close = ForgeTheme.quietButton("Close");
        // Equipment is hidden in playtest builds unless dev mode is on.
        boolean preview = ClientState.playtest() && !ClientState.dev();
        gear.setVisible(!preview);
        gear.setManaged(!preview);
        info.setOnAction(e -> {
            if (elite) {
                // Elite cards open the full ascension page in info mode.
                hideCardFocus();
                openCardPage((CreatureCard) card, AscensionScreen.Mode.INFO);
            } else {
                Canvas panel = new Canvas(CardDetailPanel.WIDTH_HAND,
                        CardDetailPanel.measure(card, CardDetailPanel.WIDTH_HAND));
                CardDetailPanel.draw(panel.getGraphicsContext2D(), card, 0, 0,
                        CardDetailPanel.WIDTH_HAND, null);
                side.getChildren().setAll(panel);
            }
        });
        // Ascend works only for elite creatures, and the hint line says why.
        up.setDisable(!elite);
        up.setOnAction(e -> {
            hideCardFocus();
            openCardPage((CreatureCard) card, AscensionScreen.Mode.ASCEND);
        });
        gear.setDisable(!(card instanceof CreatureCard));
        gear.setOnAction(e -> side.getChildren().setAll(
                org.example.kardgame.campaign.view.InventoryBagView
                        .equipGrid(this.gear, card.getName(), 72)));
        close.setOnAction(e -> hideCardFocus());
        HBox buttons = new HBox(12, info, up, gear, close);
        buttons.setAlignment(Pos.CENTER);
        Label hint = new Label(!(card instanceof CreatureCard) ? "Skill cards don't ascend or wear gear."
                : elite ? "" : "Only elite cards ascend.");
        hint.setStyle("-fx-text-fill: #f5ead2; -fx-font-size: 12px;");
        VBox box = new VBox(12, cards, buttons, hint);
        box.setAlignment(Pos.CENTER);
        box.setMaxSize(Region.USE_PREF_SIZE, Region.USE_PREF_SIZE);
        box.setPadding(new Insets(18));
        box.getStyleClass().add("forge-popup");
        box.setStyle("-fx-padding: 18;");
        // Consumed so clicks inside the box never bubble up to the veil's close handler.
        box.setOnMouseClicked(e -> e.consume()); // clicks on the box never close it

        StackPane veil = new StackPane(box);
        veil.setStyle("-fx-background-color: rgba(0,0,0,0.6);");
        ForgeTheme.skin(veil);
        veil.setOnMouseClicked(e -> hideCardFocus());
        // The second click of a double click that opened-and-continued within
        // 0.8 s moves the card instead of leaving the lightbox up.
        long opened = System.nanoTime();
        // A filter runs before the veil's own click handler. Consuming the event here stops that
        // handler from merely closing the lightbox, so the card is moved instead.
        veil.addEventFilter(MouseEvent.MOUSE_CLICKED, e -> {
            // 800_000_000 ns is 0.8 s after the lightbox opened. Later double clicks on the veil
            // fall through to the normal close.
            if (e.getButton() == MouseButton.PRIMARY && e.getClickCount() == 2
                    && System.nanoTime() - opened < 800_000_000L) {
                e.consume();
                hideCardFocus();
                move.run();
            }
        });
        veil.setOnKeyPressed(e -> {
            if (e.getCode() == KeyCode.ESCAPE) {
                hideCardFocus();
            }
        });
        // Sized to the layer and pinned on all four edges so the veil covers it whole.
        veil.resizeRelocate(0, 0,
                layer.getWidth() > 0 ? layer.getWidth() : 1280,
                layer.getHeight() > 0 ? layer.getHeight() : 800);
        if (layer instanceof AnchorPane) {
            AnchorPane.setTopAnchor(veil, 0.0);
            AnchorPane.setBottomAnchor(veil, 0.0);
            AnchorPane.setLeftAnchor(veil, 0.0);
            AnchorPane.setRightAnchor(veil, 0.0);
        }
        layer.getChildren().add(veil);
        cardFocus = veil;
        // Key events reach only the focused node, so the veil must hold focus for Escape to close
        // it.
        veil.requestFocus(); // Escape-close needs the veil in the focus chain
    }

    /** Move a copy to the other page. A refused add from the collection
     *  says why on the status line. */
    private void moveCard(Card card, boolean fromDeck, CardTile tile) {
        if (fromDeck ? removeCard(card) : addCard(card)) {
            refreshAll();
        } else {
            tile.repaint();
            if (!fromDeck && saveStatus != null) {
                // The reasons are tried in the same order addCard refuses: Apep, then a full
                // section, then the per-card limit. Any other refusal, such as a card with no key,
                // gets the generic line.
                String why = EgyptianGodCard.isApep(card)
                        ? card.getName() + " joins the hand by himself; he can't be put in a deck."
                        : editingBackup && backupTotal() >= MAX_BACKUP
                        ? "Backup is full (" + backupTotal() + "/" + MAX_BACKUP + ")."
                        : !editingBackup && totalCount() >= maxDeck()
                        ? "Deck is full (" + totalCount() + "/" + maxDeck()
                          + "). Double-click a deck card to take it out."
                        : countOf(card) >= MAX_PER_CARD
                        ? "Already " + MAX_PER_CARD + " copies of " + card.getName() + "."
                        : "Can't add " + card.getName() + ".";
                saveStatus.setText(why);
                saveStatus.setStyle("-fx-text-fill: #ff6a50;");
            }
        }
    }

    /**
     * Remove the lightbox, if one is open.
     */
    private void hideCardFocus() {
        if (cardFocus != null && cardFocus.getParent() instanceof Pane parent)
            parent.getChildren().remove(cardFocus);
        cardFocus = null;
    }

    /**
     * Full-page ascension for a card. On the way back it returns to
     * {@link #reopen} when set, otherwise reloads the collection and shows
     * the book again.
     */
    private void openCardPage(CreatureCard card, AscensionScreen.Mode mode) {
        // The hover panel sits on the shared design layer and would outlive this screen.
        hideCardHover(); // the detail panel belongs to the room being left
        // In popup mode the ascension page hands back to the caller's reopen action. Otherwise the
        // collection is re-read so ascension changes show, and the book comes back as its own
        // scene.
        ascensionScreen.show(stage, card, mode, reopen != null ? reopen : () -> {
            collection = binderOrder(ascension.applyTo(catalog.allCreatures()));
            refreshAll();
            Parent parent = bookRoot.getParent();
            // The book root may still sit inside the popup's fit pane or an old scene. It is
            // detached first so it can become the root of a fresh scene.
            if (parent instanceof Pane holder) holder.getChildren().remove(bookRoot);
            ScreenSwitcher.show(stage, new Scene(bookRoot));
            stage.setTitle("Grimoire");
        });
    }

    // ----- card detail panel (tooltip replacement) --------------------------------

    /** A Tooltip with our show and hide delays. */
    private Tooltip makeTooltip(String text) {
        Tooltip t = new Tooltip(text);
        t.setShowDelay(Duration.millis(180));
        t.setHideDelay(Duration.millis(60));
        t.setMaxWidth(280);
        t.setWrapText(true);
        t.setStyle("-fx-font-size: 11px; -fx-padding: 8 10 8 10;");
        return t;
    }

    /**
     * Wires the hover detail panel onto a card tile: shown on enter, hidden
     * on exit or when the tile leaves the scene.
     */
    private void installCardHover(Node tile, Card card) {
        tile.addEventHandler(MouseEvent.MOUSE_ENTERED, e -> showCardHover(tile, card));
        tile.addEventHandler(MouseEvent.MOUSE_EXITED, e -> {
            // Only the owning tile hides the panel. An exit from an older tile must not remove the
            // panel just shown for a newer one.
            if (hoverOwner == tile) hideCardHover();
        });
        // A tile removed from the scene never gets its exit event.
        tile.sceneProperty().addListener((o, was, now) -> {
            // A tile removed from the scene by a grid rebuild never fires its exit event, so the
            // panel would otherwise stay up.
            if (now == null && hoverOwner == tile) hideCardHover();
        });
    }

    /** The card detail panel beside the tile, on the chat overlay's design
     *  layer: right of the tile, or left when it wouldn't fit. */
    private void showCardHover(Node tile, Card card) {
        hideCardHover();
        Pane layer = ChatOverlay.designLayer();
        if (layer == null || tile.getScene() == null) return;
        double layerW = layer.getWidth() > 0 ? layer.getWidth() : 1280;
        double layerH = layer.getHeight() > 0 ? layer.getHeight() : 800;
        double w = CardDetailPanel.widthToFit(card,
                CardDetailPanel.WIDTH_HAND, layerH - 8, Math.min(863.2, layerW - 8), null);
        double h = CardDetailPanel.measure(card, w);
        Canvas panel = new Canvas(w, h);
        CardDetailPanel.draw(panel.getGraphicsContext2D(), card, 0, 0, w, null);
        // A panel under the cursor would take the hover and fire the tile's exit, hiding itself at
        // once.
        panel.setMouseTransparent(true); // the panel must never steal hovers
        Bounds b = layer.sceneToLocal(tile.localToScene(tile.getBoundsInLocal()));
        double x = b.getMaxX() + 8; // beside the card, its top level
        // It flips to the left of the tile when the right side would overflow the layer, and line
        // 1272 keeps it at least 4 px from the left edge.
        if (x + w > layerW) x = b.getMinX() - 8 - w;
        // Top aligned with the tile but kept 4 px inside the layer: a 500 px panel on an 800 px
        // layer starts no lower than 296.
        double y = Math.max(4, Math.min(b.getMinY(), layerH - h - 4));
        panel.relocate(Math.max(4, x), y);
        layer.getChildren().add(panel);
        hoverPanel = panel;
        hoverOwner = tile;
    }

    private void hideCardHover() {
        if (hoverPanel != null && hoverPanel.getParent() instanceof Pane parent)
            parent.getChildren().remove(hoverPanel);
        hoverPanel = null;
        hoverOwner = null;
    }

    // ----- state + helpers -------------------------------------------------------

    private void refreshAll() {
        refreshDeckTabs();
        rebuildDeckGrid();
        rebuildInventoryGrid();
        refreshDeckHeader();
        refreshSaveStatus();
    }

    private void rebuildDeckGrid() {
        // Creatures in binder order, then the picked skill-tree spells, then mythos skills.
        java.util.List<Card> deck = new java.util.ArrayList<>();
        // Creatures follow binder order, so the deck page groups them like the collection.
        for (CreatureCard cc : collection) {
            if (countOf(cc) > 0) deck.add(cc);
        }
        java.util.List<SkillTreeSpellCard> selectedSpells = currentSpellSelections();
        selectedSpells.sort(java.util.Comparator
                .comparing(SkillTreeSpellCard::getClassId)
                .thenComparingInt(s -> s.getRank().getTier())
                .thenComparing(Card::getName));
        deck.addAll(selectedSpells);
        for (Card skill : MythosSkillCards.all()) {
            if (countOf(skill) > 0) deck.add(skill);
        }
        deckBinder.show(deck, editingBackup
                ? "Backup is empty — drag up to " + MAX_BACKUP + " cards here. "
                  + "They're shuffled in when your deck runs out."
                : "No cards yet — pick from the collection on the right.");
    }

    /** Skill-tree spell cards picked in the open section, rebuilt from their
     *  selection keys. */
    private java.util.List<SkillTreeSpellCard> currentSpellSelections() {
        java.util.List<SkillTreeSpellCard> out = new java.util.ArrayList<>();
        for (java.util.Map.Entry<String, Integer> e : currentSelection().entrySet()) {
            // Only keys of the open section count: backup keys in backup mode, plain keys
            // otherwise. Both sections share one selection map.
            if (DeckPersistence.isBackupKey(e.getKey()) != editingBackup) continue;
            String key = DeckPersistence.unBackup(e.getKey());
            if (!DeckPersistence.isSpellKey(key)) continue;
            // "SPELL_<spellId>_<cardRank>"; the node rank follows the card rank's tier.
            int sep = key.lastIndexOf("_");
            // Keys read "SPELL_<spellId>_<cardRank>", split at the last underscore so spell ids
            // may hold underscores themselves. For example, "SPELL_frost_bolt_COMMON" splits at
            // index 16 into "frost_bolt" and "COMMON". A separator at or before index 6 means an
            // empty id ("SPELL__COMMON") or no rank part at all, and the key is skipped.
            if (sep <= "SPELL_".length()) continue;
            String spellId   = key.substring("SPELL_".length(), sep);
            String rankPart  = key.substring(sep + "_".length());
            CardRank cardRank;
            try { cardRank = CardRank.valueOf(rankPart); }
            catch (IllegalArgumentException ex) { continue; }
            if (!spells.contains(spellId)) continue;
            // The card rank's tier indexes straight into NodeRank's values, clamped to the last
            // one, so a tier past the end of that list builds the spell at the highest node rank.
            org.example.kardgame.skilltree.model.NodeRank nodeRank =
                    org.example.kardgame.skilltree.model.NodeRank.values()
                    [Math.min(cardRank.getTier(), org.example.kardgame.skilltree.model.NodeRank.values().length - 1)];
            // Entries with a null or non-positive count are dropped here, after the key has been
            // parsed.
            if (e.getValue() == null || e.getValue() <= 0) continue;
            out.add(spellFactory.build(spells.get(spellId), nodeRank));
        }
        return out;
    }

    private void rebuildInventoryGrid() {
        refreshFactionTabs();

        if (section == Section.SPELLS) {
            renderSpellsForEquippedClass();
            return;
        }

        java.util.List<Card> shown = new java.util.ArrayList<>();
        for (CreatureCard cc : collection) {
            if (faction != null && cc.getRace() != faction) continue;
            if (!rarityFilter.contains(cc.getRank())) continue;
            shown.add(cc);
        }
        // Header is the filter: the chosen race's name, or COLLECTION.
        if (faction == null) {
            titleBinder("COLLECTION", "Every faction");
        } else {
            titleBinder(faction.getDisplayName().toUpperCase(), faction.getDescription());
        }
        binder.show(shown, "No cards match the current filter.");
    }

    /**
     * Catalog order regrouped for the binder: factions in order of first
     * appearance, then prints (race + name) by their quickest initial cooldown,
     * then by first appearance, then rank tier ascending.
     */
    private static java.util.List<CreatureCard> binderOrder(java.util.List<CreatureCard> cards) {
        java.util.Map<CreatureRace, Integer> factionAt = new java.util.HashMap<>();
        java.util.Map<String, Integer> cardAt = new java.util.HashMap<>();
        // Lowest initial cooldown among each print's copies.
        java.util.Map<String, Integer> quickest = new java.util.HashMap<>();
        for (int i = 0; i < cards.size(); i++) {
            CreatureCard c = cards.get(i);
            factionAt.putIfAbsent(c.getRace(), i);
            cardAt.putIfAbsent(printKey(c), i);
            // Each print sorts by the lowest initial cooldown among all its ranked copies, so
            // every rank of one creature stays together.
            quickest.merge(printKey(c), c.getInitialCooldown(), Math::min);
        }
        java.util.List<CreatureCard> out = new java.util.ArrayList<>(cards);
        // Order: the faction's first position in the catalog, then the print's quickest cooldown,
        // then its first position, then rank tier ascending.
        out.sort(java.util.Comparator
                .comparingInt((CreatureCard c) -> factionAt.get(c.getRace()))
                .thenComparingInt(c -> quickest.get(printKey(c)))
                .thenComparingInt(c -> cardAt.get(printKey(c)))
                .thenComparingInt(c -> c.getRank().getTier()));
        return out;
    }

    /** One print's identity: race + name, so two factions' same-named cards
     *  stay apart. */
    private static String printKey(CreatureCard c) {
        // Race and name together, so two factions' same-named cards stay apart.
        return c.getRace() + "/" + c.getName();
    }

    /** Renders the skills section: mythos skills filtered by rarity, then the
     *  equipped class's spells at the player's ranks. Faction filter ignored. */
    private void renderSpellsForEquippedClass() {
        java.util.List<Card> skills = new java.util.ArrayList<>();
        for (Card skill : MythosSkillCards.all()) {
            if (rarityFilter.contains(skill.getRank())) skills.add(skill);
        }
        UserAccount current = auth.currentUser();
        String classId = current == null ? null
                : progression.equippedClassId(current.getId().longValue());
        if (classId == null) {
            titleBinder("SKILLS", "Warrior · Mage · Priest · Ranger · Boss  —  open to every class for now");
            binder.show(skills, "No skills match the current filter.");
            return;
        }
        ClassDef cls = classes.get(classId);
        titleBinder("SKILLS", "Warrior · Mage · Priest · Ranger · Boss, then " + cls.name() + " spells");
        var ranks = progression.currentRanks(current.getId());
        java.util.List<Card> classSpells = new java.util.ArrayList<>();
        for (SpellDef def : spells.ofClass(classId)) {
            String nodeId = SkillTreeService.spellNodeId(def.id());
            int rankInt = ranks.getOrDefault(nodeId, 0);
            // Unbought spells show at rank 1; ranks are clamped to 1..6.
            org.example.kardgame.skilltree.model.NodeRank nodeRank =
                    org.example.kardgame.skilltree.model.NodeRank.ofRank(Math.max(1, Math.min(rankInt, 6)));
            classSpells.add(spellFactory.build(def, nodeRank));
        }
        skills.addAll(classSpells);
        binder.show(skills, "No spells defined for " + cls.name() + " yet.");
    }

    private void refreshDeckHeader() {
        int total = totalCount();
        String label = (currentSlot == DeckSlot.PLAYER ? "YOUR DECK" : "BOT DECK")
                + "   " + total + " / " + maxDeck();
        String hint = "";
        // The player deck must reach five. The bot deck may be empty (random seed) or must also
        // reach five.
        if (currentSlot == DeckSlot.PLAYER && total < MIN_TO_PLAY) {
            hint = "   (need " + (MIN_TO_PLAY - total) + " more to play)";
        } else if (currentSlot == DeckSlot.BOT && total == 0) {
            hint = "   (empty → bot uses random seed)";
        } else if (currentSlot == DeckSlot.BOT && total < MIN_TO_PLAY) {
            hint = "   (need " + (MIN_TO_PLAY - total) + " more, or clear to use seed)";
        }
        deckHeaderLabel.setText(label + hint);
        if (deckCount != null) {
            deckCount.setText(total + "/" + maxDeck());
            backupCount.setText(backupTotal() + "/" + MAX_BACKUP);
            deckCount.setTooltip(makeTooltip(label.trim() + hint));
            int power = 0;
            for (var e : currentSelection().entrySet()) {
                for (CreatureCard c : collection) {
                    if (DeckPersistence.keyOf(c).equals(e.getKey())) {
                        // Deck power sums damage plus health per copy for creatures whose key
                        // matches. Skills and spells add nothing.
                        power += (c.getDamage() + c.getHealth()) * e.getValue();
                        break;
                    }
                }
            }
            deckPower.setText(String.valueOf(power));
        }
    }

    /** The player deck needs at least MIN_TO_PLAY cards; the bot deck may be
     *  empty (random seed) or must also reach MIN_TO_PLAY. */
    private boolean canPlay() {
        int player = totalCountFor(DeckSlot.PLAYER);
        int bot    = totalCountFor(DeckSlot.BOT);
        // An empty bot deck is allowed because the bot then plays a random seed. A bot deck of 1
        // to 4 cards is refused.
        if (player < MIN_TO_PLAY) return false;
        if (bot == 0) return true;
        return bot >= MIN_TO_PLAY;
    }

    private String idOf(Card card) { return DeckPersistence.keyOf(card); }

    /** The active deck slot's selection map. */
    private java.util.Map<String, Integer> currentSelection() { return selections.get(currentSlot); }

    /**
     * Only non-backup keys are summed, so the backup never counts toward the main deck size or
     * toward the play minimum.
     */
    private int totalCountFor(DeckSlot slot) {
        // Main-deck size only — backup cards have their own 30 budget (backupTotal).
        return selections.get(slot).entrySet().stream()
                .filter(e -> !DeckPersistence.isBackupKey(e.getKey()))
                .mapToInt(java.util.Map.Entry::getValue)
                .sum();
    }

    /**
     * Counts the backup of the slot on screen only.
     */
    private int backupTotal() {
        return currentSelection().entrySet().stream()
                .filter(e -> DeckPersistence.isBackupKey(e.getKey()))
                .mapToInt(java.util.Map.Entry::getValue)
                .sum();
    }

    /** Max main deck size. */
    private static int maxDeck() { return MAX_DECK; }

    /** The selection key for a card in the section being edited: its backup
     *  key in backup mode. Null when the card has no key. */
    private String keyFor(Card card) {
        String id = idOf(card);
        return id == null ? null : editingBackup ? DeckPersistence.backupKeyOf(id) : id;
    }

    /** How many copies of this card the section being edited holds. */
    private int countOf(Card card) {
        String id = keyFor(card);
        if (id == null) return 0;
        Integer v = currentSelection().get(id);
        return v == null ? 0 : v;
    }

    /** Total cards in the slot's MAIN deck — backup never counts toward the main 30. */
    private int totalCount() {
        return totalCountFor(currentSlot);
    }

    private boolean addCard(Card card) {
        String id = keyFor(card);
        if (id == null) return false;
        if (org.example.kardgame.gameplay.model.card.EgyptianGodCard.isApep(card))
            return false; // Apep joins the hand by himself
        // The cap depends on the section: the backup has its own 30, and its cards never count
        // toward the main deck's 30.
        if (editingBackup ? backupTotal() >= MAX_BACKUP : totalCount() >= maxDeck()) return false;
        java.util.Map<String, Integer> sel = currentSelection();
        int curr = sel.getOrDefault(id, 0);
        // The two-copy limit is per key. Because backup keys differ from main keys, a card can sit
        // twice in the deck and twice more in the backup.
        if (curr >= MAX_PER_CARD) return false;
        sel.put(id, curr + 1);
        UiSfx.play("deck_add");
        return true;
    }

    private boolean removeCard(Card card) {
        String id = keyFor(card);
        if (id == null) return false;
        java.util.Map<String, Integer> sel = currentSelection();
        int curr = sel.getOrDefault(id, 0);
        if (curr <= 0) return false;
        // The entry is removed at one copy rather than left at zero. This keeps the map comparable
        // by equals with its saved copy, so adding a card and taking it out again does not leave
        // "Unsaved changes" showing when the card wasn't there before.
        if (curr == 1) sel.remove(id); else sel.put(id, curr - 1);
        UiSfx.play("deck_remove");
        return true;
    }

    private void startGame() {
        if (!canPlay()) return;
        saveDecks();
        java.util.List<Card> playerDeck = new java.util.ArrayList<>();
        // Ascension upgrades go on the player's creatures only. The bot deck is built from the raw
        // saved cards.
        playerDeck.addAll(ascension.applyTo(persistence.loadDeck(DeckSlot.PLAYER))); // ascension applies to the player's creatures only
        playerDeck.addAll(persistence.loadSpellDeck(DeckSlot.PLAYER));
        playerDeck.addAll(persistence.loadSkillDeck(DeckSlot.PLAYER));
        java.util.List<Card> botDeck = new java.util.ArrayList<>();
        botDeck.addAll(persistence.loadDeck(DeckSlot.BOT));
        botDeck.addAll(persistence.loadSpellDeck(DeckSlot.BOT));
        botDeck.addAll(persistence.loadSkillDeck(DeckSlot.BOT));
        if (onPlay != null) onPlay.onPlay(playerDeck, botDeck, resolvePlayerClass());
    }

    /**
     * Resolve the {@link PlayerClass} for the current player from their
     * equipped class in {@link ProgressionService} and the class's
     * {@code baseClass()} in {@link ClassCatalog}. Falls back to
     * {@link PlayerClass#WARRIOR} when:
     * <ul>
     *   <li>No one is logged in</li>
     *   <li>The player has no equipped class</li>
     *   <li>The class id isn't in the catalog</li>
     * </ul>
     */
    public PlayerClass resolvePlayerClass() {
        UserAccount current = auth.currentUser();
        if (current == null) return PlayerClass.WARRIOR;
        String classId = progression.equippedClassId(current.getId());
        if (classId == null) return PlayerClass.WARRIOR;
        ClassDef cls = classes.get(classId);
        return cls != null ? cls.baseClass() : PlayerClass.WARRIOR;
    }

    /**
     * Load the player's saved MAIN deck (creatures, spells and skills) without
     * building the grimoire UI. Returns an empty list when the saved deck has
     * fewer than MIN_TO_PLAY cards.
     */
    public java.util.List<Card> loadSavedPlayerDeck() {
        java.util.List<Card> deck = new java.util.ArrayList<>();
        deck.addAll(ascension.applyTo(persistence.loadDeck(DeckSlot.PLAYER)));
        deck.addAll(persistence.loadSpellDeck(DeckSlot.PLAYER));
        deck.addAll(persistence.loadSkillDeck(DeckSlot.PLAYER));
        // A saved deck under five cards is treated as none, and the caller gets an empty list.
        return deck.size() >= MIN_TO_PLAY ? deck : new java.util.ArrayList<>();
    }

    /** The saved backup for a slot, rebuilt like loadSavedPlayerDeck — empty
     *  when none is saved. Ascension applies to the player slot only. */
    public java.util.List<Card> loadSavedBackup(DeckSlot slot) {
        java.util.Map<String, Integer> sel = persistence.loadBackupSelection(slot);
        java.util.List<Card> out = new java.util.ArrayList<>();
        // No saved backup returns an empty list without touching the card loaders.
        if (sel.isEmpty()) return out;
        out.addAll(slot == DeckSlot.PLAYER
                ? ascension.applyTo(persistence.loadDeck(sel)) : persistence.loadDeck(sel));
        out.addAll(persistence.loadSpellDeck(sel));
        out.addAll(persistence.loadSkillDeck(sel));
        return out;
    }

    /** An icon from the grimoire art folder, fit to {@code size} in height and
     *  drawn unsmoothed. */
    static ImageView icon(String file, double size) {
        ImageView v = new ImageView(
                Assets.url(GrimoireView.class, "/ui/grimoire/" + file).toExternalForm());
        v.setPreserveRatio(true);
        v.setFitHeight(size);
        v.setSmooth(false);
        return v;
    }

    @FunctionalInterface
    public interface DeckPairConsumer { void onPlay(java.util.List<Card> playerDeck, java.util.List<Card> botDeck, org.example.kardgame.gameplay.model.enums.PlayerClass playerClass); }
}

/*
 * Draws the town hub screen onto one canvas and turns pointer input on it into navigation. In town
 * mode it paints a scaled town map with named plaques and hover highlights over buildings, plus a
 * bottom bar of medallion buttons. Its two sub-scenes, guild hall and alchemy shop, draw icon
 * tiles instead. Callers hand in open handlers through setters and then call show, which builds
 * the root pane, wires the mouse and key handlers, and schedules the first render. The mode field
 * decides what render draws and which hit tests clicks and hovers use. The same mouse handlers
 * also drive a dev-only placement editor, toggled with F9, and a step-by-step tour through the
 * TOUR stops.
 */
package org.example.kardgame.staticmap.view;

import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.function.Supplier;

import javafx.application.Platform;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Cursor;
import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.canvas.Canvas;
import javafx.scene.canvas.GraphicsContext;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.image.Image;
import javafx.scene.input.KeyCode;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.HBox;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.stage.Stage;

import org.example.kardgame.arena.model.ArenaAvatar;
import org.example.kardgame.arena.view.AvatarPickerDialog;
import org.example.kardgame.auth.model.PlayerLevel;
import org.example.kardgame.auth.model.UserAccount;
import org.example.kardgame.friends.view.FriendsTab;
import org.example.kardgame.net.Assets;
import org.example.kardgame.shop.model.Currency;
import org.example.kardgame.shop.model.PlayerWallet;
import org.example.kardgame.staticmap.model.ScenePlacements;
import org.example.kardgame.staticmap.model.StaticMapLocation;
import org.example.kardgame.ui.GameFont;
import org.example.kardgame.ui.MenuMusic;
import org.example.kardgame.ui.UiSfx;
import org.example.kardgame.ui.UiSkin;
import org.springframework.stereotype.Component;

/**
 * One instance serves every visit to the hub. Each show call resets mode, hover, status and tour,
 * but guild role, guild name, the icon cache and the placement editor survive between calls.
 */
@Component
public class StaticMapView {
    /**
     * Starting canvas size only; the resize listener and the first runLater pass set the canvas to
     * the root's real size.
     */
    private static final double WINDOW_WIDTH = 1280.0;
    private static final double WINDOW_HEIGHT = 800.0;
    /**
     * Unlike the town and guild images, the shop interior path does not depend on the skin, so
     * loadImages fetches it once and keeps it.
     */
    private static final String SHOP_MAP = "/static-map/maps/alchemy_shop_interior.png";

    private static final Color GOLD = Color.web("#f0c060");
    private static final Color DIM = Color.web("#9a8870");
    private static final Color PANEL_BORDER = Color.web("#4a3520");
    private static final Color HOVER = Color.web("#7fd6c6", 0.60);
    private static final Color SELECTED = Color.web("#f0c060", 0.72);

    /**
     * A null image is stored too, so a missing icon file is looked up only once and then drawn
     * with the fallback every frame.
     */
    private final Map<String, Image> icons = new HashMap<>();
    /**
     * artScale, artX and artY map art coordinates on the 2000 by 1116 town painting to canvas
     * pixels. drawTownPainting sets them, and the hit tests, highlights and editor read them.
     * Until the first town render they stay at scale 1 and offset 0.
     */
    private double artScale = 1;
    private double artX = 0;
    private double artY = 0;
    private Image townMap;
    /**
     * The skin the town and guild images were loaded for; loadImages compares it with the current
     * skin to decide whether to reload.
     */
    private UiSkin loadedSkin;
    private Image guildMap;
    private Image shopMap;

    private SceneMode mode = SceneMode.TOWN;
    /**
     * Only one of these four hover fields is non-null after updateHoverTarget, because it clears
     * all four before choosing.
     */
    private StaticMapLocation hoveredLocation;
    private TownAction hoveredTownAction;
    private GuildFeature hoveredGuildFeature;
    private ShopFeature hoveredShopFeature;
    /**
     * Guild role and name live only in this view and change only through activateGuildFeature, so
     * they outlast show calls.
     */
    private GuildRole guildRole = GuildRole.NONE;
    private String guildName = "No Guild";
    private String statusText = "";
    private Canvas canvas;
    private Button backButton;
    private FriendsTab friendsTab;
    /**
     * Called by each buildRoot, so every show gets a new friends tab rather than reusing the old
     * node.
     */
    private Supplier<FriendsTab> newFriendsTab = null;
    private Label statusLabel;
    /**
     * These three default to no-ops and can be run without a check; the null-initialised handlers
     * below mean "not wired" and lead to a status message instead.
     */
    private Runnable startGameplay = () -> {};
    private Runnable openSkillTree = () -> {};
    private Runnable openGrimoire = () -> {};
    private Runnable openAlchemyShop = null;
    private Runnable openGuildHall = null;
    private Runnable openGuildWar = null;
    private Runnable openGuildShop = null;
    private Runnable openArena = null;
    private Runnable openChallengeHall = null;
    private Supplier<PlayerLevel.Progress> levelSource = null;
    private Runnable openAscensionTower = null;
    private Runnable openCampaign = null;
    private Runnable openAuction = null;
    private Runnable openBag = null;
    private Runnable openQuests = null;
    private Runnable openReputation = null;
    private Runnable openSeaport = null;
    private Runnable openCityHall = null;
    /**
     * The count is read once while the root is built, so a change shows only after the next show.
     */
    private Supplier<Integer> helpAsks = null;
    private Runnable openHelpAsks = null;
    /**
     * Kept so the next helpIcon call can stop the old pulse before building a new icon.
     */
    private javafx.animation.Animation helpPulse;
    private Node helpIconNode;
    private Runnable openRankingBoard = null;
    private Runnable openShop = null;
    private Runnable openGuide = null;
    private Runnable openDev = null;
    private Runnable openBattleLog = null;
    private java.util.function.Supplier<ArenaAvatar> currentPortrait = null;
    private java.util.function.Consumer<ArenaAvatar> onPortraitPicked = null;
    private String playerName = "";
    private PlayerWallet wallet;
    private StackPane root;
    /**
     * The veil-and-window layer added by showPopup, or null when no popup is open.
     */
    private javafx.scene.Node popupLayer;
    /**
     * A one-shot action that the runLater pass in show consumes after the next show.
     */
    private Runnable popupOnShow;
    /**
     * Re-runs show with the last arguments. The theme switch uses it to rebuild the whole screen
     * under the new skin.
     */
    private Runnable reshow;
    private javafx.scene.layout.Region playerHud;
    private Runnable onEnterGuildHall;

    /**
     * Icons painted with code by drawGear and drawAnchor; loadIcon returns null for them so no
     * file is looked up.
     */
    private static final java.util.Set<String> DRAWN_ICONS = java.util.Set.of("settings", "anchor");
    /**
     * Loaded once when the class initialises. It may be null, and drawMedallion then uses a plain
     * gradient.
     */
    private static final javafx.scene.image.Image MEDAL_SLAB =
        loadStatic("/ui/slabs/opal_medallion_slab.png");

    /**
     * A static cache keyed by skin and shared by all instances; loadPieces refreshes it only when
     * the current skin differs from pieceSkin.
     */
    private static UiSkin pieceSkin;
    private static javafx.scene.image.Image pillPiece;
    private static javafx.scene.image.Image slotPiece;

    /**
     * Blur radius of the building glow. bakeHighlight pads the glow image by twice this value so
     * the blur isn't cut off at the edges.
     */
    private static final double HIGHLIGHT_BLUR = 14;

    /**
     * Baked glow images per building. An entry is rebaked when artScale changes and dropped when
     * its outline is edited, reset or the skin changes.
     */
    private final Map<StaticMapLocation, Highlight> highlights = new HashMap<>();

    /**
     * Non-null only while the dev placement editor is open; placing() tests exactly this.
     */
    private PlacementPanel placementPanel;
    private String placeKey;
    /**
     * grab is the part being dragged now. lastGrab remembers the last grabbed part for arrow-key
     * nudges. grabCorner indexes the outline corner. grabX and grabY hold the last pointer
     * position, in art units for town parts and in canvas pixels for guild and shop spots.
     */
    private Grab grab = Grab.NONE;
    private Grab lastGrab = Grab.OUTLINE;
    private int grabCorner = -1;
    private double grabX;
    private double grabY;

    /**
     * Half-size of the square corner handles; cornerAt adds 2 px of slack to it when hit testing.
     */
    private static final double CORNER_R = 6;

    private static final double PLAQUE_H = 28;
    private static final double PLAQUE_FONT = 15;
    /**
     * Measured label widths, filled lazily by plaqueWidth and never cleared.
     */
    private static final Map<String, Double> PLAQUE_WIDTHS = new HashMap<>();

    /**
     * Each stop either lights one building (at) or lights one or more bar buttons (bar). List
     * order is the order the Back and Next buttons walk through.
     */
    private static final java.util.List<TourStop> TOUR = java.util.List.of(
        TourStop.bar("So you are the new Magus. This is Asmodeus's capital. It is all yours: every door is open, and nothing here waits on your level. Let me show you where things are, in the order they will be useful."),
        TourStop.bar("Your Quest log. The Beginner's Path at the top takes you round the town one step at a time, and pays for each step. The Main quests carry the story. A star on a quest means a reward is waiting.",
            TownAction.QUESTS),
        TourStop.bar("Every card you own is in the Grimoire. Build your deck here. From here you also Ascend a card past its rank, with materials won in battle.",
            TownAction.GRIMOIRE),
        TourStop.bar("The Campaign. Ride out across the Sephirot, one map per realm, stage by stage. It is where the story is, and where most materials and gear come from. Start with Malkuth.",
            TownAction.CAMPAIGN),
        TourStop.at(StaticMapLocation.BLACKSMITH,
            "The Blacksmith dresses your hero and your champions. Gear from the Campaign goes on here. A full set wakes its set bonus on your champion."),
        TourStop.bar("The Shop sells today's single cards and sealed packs, for gold, gems or rubies.",
            TownAction.SHOP),
        TourStop.at(StaticMapLocation.ALCHEMY_LAB,
            "The Alchemist doesn't sell, she makes. Bring three copies of a card and she transmutes them into the next rank up."),
        TourStop.at(StaticMapLocation.THRONE_PALACE,
            "City Hall. The realm pays you taxes in gold and crystals. One levy a day is free. Crystals upgrade the town."),
        TourStop.bar("The Seaport sends ships on expeditions. They come back with EXP, gold and crystals, whether the game is open or not. Send one before you log off.",
            TownAction.SEAPORT),
        TourStop.at(StaticMapLocation.BATTLEMENTS,
            "The Battlements hold the Battle Room: four against four, you and your allies, for practice."),
        TourStop.at(StaticMapLocation.ZIGGURAT,
            "The Challenge Hall. Each stage is four bosses holding their lanes. Clear the stages in order for gold, and for the Main quests."),
        TourStop.at(StaticMapLocation.ASCENSION_TOWER,
            "The Ascension Tower: fifty floors, one guardian each. Every floor opens the next one."),
        TourStop.at(StaticMapLocation.ARENA,
            "The Arena. Ranked battles, two against two or four against four, for rating and Honor."),
        TourStop.at(StaticMapLocation.KINGS_STATUE,
            "The Ranking Board shows the Arena ladders and Team Trials, where you can lead a party or lend a hand to another player's."),
        TourStop.at(StaticMapLocation.SEAPORT,
            "The Auction House. Trade cards with other players and traders. Sales pay out in rubies."),
        TourStop.at(StaticMapLocation.GUILD_HALL,
            "The Guild Hall. Join a guild or found one. Guilds fight the weekly castle war and share a shop."),
        TourStop.bar("Reputation. Every race and class you fight with earns renown. That renown brings milestone rewards, its own shop, and a little more Crit and Block.",
            TownAction.REPUTATION),
        TourStop.bar("Your Hero: equipment slots and the bag, the same as the Blacksmith's.",
            TownAction.BAG),
        TourStop.bar("The Guide shows every card in the game. Settings hold sound, and this tour if you want it again.",
            TownAction.GUIDE, TownAction.SETTINGS),
        TourStop.bar("That is the town. Open your Quest log and claim the first step of the Beginner's Path. You've already earned it.",
            TownAction.QUESTS));

    /**
     * -1 means no tour is running; any other value indexes TOUR.
     */
    private int tourAt = -1;
    private javafx.scene.Node tourPanel;
    private Runnable onTourDone;
    /**
     * Asked only once per show, in the runLater pass, and only when no popup is queued.
     */
    private java.util.function.BooleanSupplier tourDue;

    /**
     * Bar layout: each slot is at most 104 px wide, icons are 54 px, the bar is 96 px tall and
     * slots start 14 px inside the bar's left edge.
     */
    private static final double BAR_SLOT_MAX = 104;
    private static final double BAR_ICON = 54;
    private static final double BAR_PAD = 14;
    private static final double BAR_H = 96;

    private static final double BAR_ICON_Y = 40;
    private static final double MEDAL_R = 34;
    private static final double PILL_H = 20;

    /**
     * The factory is used at the next buildRoot, so it must be set before show for the tab to
     * appear.
     */
    public void setFriendsTab(Supplier<FriendsTab> make) {
        this.newFriendsTab = make;

    }

    /**
     * Read only when the HUD is built; a new level shows after refreshHud or the next show.
     */
    public void setLevel(Supplier<PlayerLevel.Progress> source) {
        this.levelSource = source;

    }

    /**
     * Left null, the Challenge Hall entry shows a status line instead of opening anything. The
     * same holds for the other open handlers set below.
     */
    public void setOnOpenChallengeHall(Runnable onOpen) {
        this.openChallengeHall = onOpen;

    }

    public void setOnOpenAscensionTower(Runnable onOpen) {
        this.openAscensionTower = onOpen;

    }

    public void setOnOpenCampaign(Runnable onOpen) {
        this.openCampaign = onOpen;

    }

    public void setOnOpenAuction(Runnable onOpen) {
        this.openAuction = onOpen;

    }

    public void setOnOpenBag(Runnable onOpen) {
        this.openBag = onOpen;

    }

    public void setOnOpenQuests(Runnable onOpen) {
        this.openQuests = onOpen;

    }

    public void setOnOpenReputation(Runnable onOpen) {
        this.openReputation = onOpen;

    }

    public void setOnOpenSeaport(Runnable onOpen) {
        this.openSeaport = onOpen;

    }

    public void setOnOpenCityHall(Runnable onOpen) {
        this.openCityHall = onOpen;

    }

    /**
     * Both values must be set, and the count must be above zero, for the help icon to appear.
     */
    public void setHelpRequests(Supplier<Integer> pending, Runnable onOpen) {
        this.helpAsks = pending;
        this.openHelpAsks = onOpen;

    }

    public void setOnOpenRankingBoard(Runnable onOpen) {
        this.openRankingBoard = onOpen;

    }

    public void setOnOpenShop(Runnable onOpen) {
        this.openShop = onOpen;

    }

    public void setOnOpenGuide(Runnable onOpen) {
        this.openGuide = onOpen;

    }

    public void setOnOpenDev(Runnable onOpen) {
        this.openDev = onOpen;

    }

    public void setOnOpenBattleLog(Runnable onOpen) {
        this.openBattleLog = onOpen;

    }

    /**
     * Balances are read only while the HUD is built, so spending in a popup shows once closePopup
     * calls refreshHud.
     */
    public void setWallet(PlayerWallet wallet) {
        this.wallet = wallet;

    }

    /**
     * A non-null current turns on the player HUD and moves the back button and help icon down to
     * clear it. The picker callback calls onPicked directly, so it is needed whenever current is
     * set.
     */
    public void setPortrait(java.util.function.Supplier<ArenaAvatar> current, java.util.function.Consumer<ArenaAvatar> onPicked) {
        this.currentPortrait = current;
        this.onPortraitPicked = onPicked;

    }

    /**
     * The shorter show overloads pass null for every handler they lack. Null skill-tree and
     * grimoire handlers become no-ops; the others leave their targets unwired.
     */
    public void show(Stage stage, UserAccount account, Runnable onStartGameplay) {
        show(stage, account, onStartGameplay, null, null);

    }

    public void show(Stage stage, UserAccount account, Runnable onStartGameplay, Runnable onOpenSkillTree, Runnable onOpenGrimoire) {
        show(stage, account, onStartGameplay, onOpenSkillTree, onOpenGrimoire, null, null);

    }

    public void show(Stage stage, UserAccount account, Runnable onStartGameplay, Runnable onOpenSkillTree, Runnable onOpenGrimoire, Runnable onOpenAlchemyShop, Runnable onOpenGuildHall) {
        show(stage, account, onStartGameplay, onOpenSkillTree, onOpenGrimoire, onOpenAlchemyShop, onOpenGuildHall, null, null);

    }

    public void show(Stage stage, UserAccount account, Runnable onStartGameplay,
            Runnable onOpenSkillTree, Runnable onOpenGrimoire,
            Runnable onOpenAlchemyShop, Runnable onOpenGuildHall,
            Runnable onOpenGuildWar, Runnable onOpenGuildShop) {

        show(stage, account, onStartGameplay, onOpenSkillTree,
            onOpenGrimoire, onOpenAlchemyShop, onOpenGuildHall,
            onOpenGuildWar, onOpenGuildShop, null);

    }

    public void show(Stage stage, UserAccount account, Runnable onStartGameplay,
            Runnable onOpenSkillTree, Runnable onOpenGrimoire,
            Runnable onOpenAlchemyShop, Runnable onOpenGuildHall,
            Runnable onOpenGuildWar, Runnable onOpenGuildShop,
            Runnable onOpenArena) {

        playerName = account == null ? "" : account.getUsername();
        // Captures this exact argument list so the theme switch can rebuild the screen the same
        // way.
        reshow = () -> show(stage, account, onStartGameplay, onOpenSkillTree,
            onOpenGrimoire, onOpenAlchemyShop, onOpenGuildHall,
            onOpenGuildWar, onOpenGuildShop, onOpenArena);

        this.openGuildWar = onOpenGuildWar;
        this.openGuildShop = onOpenGuildShop;
        this.openArena = onOpenArena;
        this.startGameplay = onStartGameplay == null ? () -> {} : onStartGameplay;
        this.openSkillTree = onOpenSkillTree == null ? () -> {} : onOpenSkillTree;
        this.openGrimoire = onOpenGrimoire == null ? () -> {} : onOpenGrimoire;
        this.openAlchemyShop = onOpenAlchemyShop;
        this.openGuildHall = onOpenGuildHall;
        // Per-visit state is reset here, while guild role and name are deliberately left alone.
        this.mode = SceneMode.TOWN;
        this.hoveredLocation = null;
        this.hoveredTownAction = null;
        this.hoveredGuildFeature = null;
        this.hoveredShopFeature = null;
        this.statusText = "";
        this.tourAt = -1;
        this.tourPanel = null;
        // Runs before the canvas exists, so images are ready for the first render; a changed skin
        // reloads the maps here.
        loadImages();

        // A new canvas on every show; buildRoot attaches the mouse handlers to this new instance.
        canvas = new Canvas(WINDOW_WIDTH, WINDOW_HEIGHT);
        StackPane root = buildRoot();
        Scene scene = new Scene(root);
        // Placement keys are registered as a filter rather than a handler, so F9 and the arrow
        // keys are seen before a focused control can consume them. It sits on the root because
        // ScreenSwitcher moves only the root and the key handler onto the scene on screen.
        root.addEventFilter(javafx.scene.input.KeyEvent.KEY_PRESSED, this::placementKey);
        // Escape in a sub-scene returns to town. In town it closes the friends tab if it is open.
        // Popups catch Escape on their own layer.
        scene.setOnKeyPressed(event -> {
            if (event.getCode() == KeyCode.ESCAPE && mode != SceneMode.TOWN) {
                enterTown();
            } else if (event.getCode() == KeyCode.ESCAPE && friendsTab != null && friendsTab.isOpen()) {
                friendsTab.setOpen(false);
            }
        });

        stage.setTitle("Cards of Magic - Static Map");
        org.example.kardgame.ScreenSwitcher.show(stage, scene);
        stage.setResizable(true);
        stage.show();

        // Resizes the canvas to the root and redraws. Math.max(1, ...) keeps the canvas from
        // reaching zero size while the window is collapsed.
        javafx.beans.value.ChangeListener<Number> resize = (obs, old, now) -> {
            canvas.setWidth(Math.max(1, root.getWidth()));
            canvas.setHeight(Math.max(1, root.getHeight()));
            render();
        };
        root.widthProperty().addListener(resize);
        root.heightProperty().addListener(resize);

        // Deferred until after the first layout pass, when the root has its real size. A queued
        // popup is opened in preference to the tour, so reopening settings after a theme change
        // never starts the tour as well.
        Platform.runLater(() -> {
            canvas.setWidth(Math.max(1, root.getWidth()));
            canvas.setHeight(Math.max(1, root.getHeight()));
            render();
            Runnable open = popupOnShow;
            popupOnShow = null;
            if (open != null) open.run();
            else if (tourDue != null && tourDue.getAsBoolean())
                startTour();
        });

    }

    /**
     * Builds a fresh HUD from the current portrait, level and wallet values each time; nothing in
     * it updates itself, so refreshHud replaces the whole node.
     */
    private javafx.scene.layout.Region buildPlayerHud() {
        javafx.scene.layout.StackPane face = new javafx.scene.layout.StackPane();
        // Kept as a Runnable so the picker callback can redraw just the face in place, without
        // rebuilding the HUD.
        Runnable paint = () -> face.getChildren()
            .setAll(org.example.kardgame.arena.view.ArenaTheme.portrait(currentPortrait.get(), 72, "#f0c060"));
        paint.run();
        javafx.scene.control.Button portrait = new javafx.scene.control.Button();
        portrait.setGraphic(face);
        portrait.setTooltip(new javafx.scene.control.Tooltip("Change portrait"));
        portrait.setStyle("-fx-background-color: transparent; -fx-padding: 0; -fx-cursor: hand;");
        portrait.setOnAction(event -> new AvatarPickerDialog(currentPortrait.get(), picked -> {
            onPortraitPicked.accept(picked);
            paint.run();
        }).show());

        javafx.scene.control.Label name = new javafx.scene.control.Label(playerName);
        name.setStyle(GameFont.CSS + "-fx-font-size: 17px; -fx-font-weight: bold;"
            + "-fx-text-fill: #f3cd82;"
            + "-fx-effect: dropshadow(gaussian, rgba(0,0,0,0.8), 2, 0.6, 0, 1);");
        VBox info = new VBox(6, name);
        // When the level is maxed the caption reads "Max level"; otherwise it shows progress such
        // as "120 / 300 EXP".
        org.example.kardgame.auth.model.PlayerLevel.Progress level =
            levelSource == null ? null : levelSource.get();
        if (level != null) {
            info.getChildren().add(org.example.kardgame.ui.ForgeTheme.row(8,
                org.example.kardgame.ui.ForgeTheme.pill(org.example.kardgame.ui.ForgeTheme.amount(
                    "Lv. " + level.level(), true)),
                org.example.kardgame.ui.ForgeTheme.label(level.maxed()
                    ? "Max level" : level.into() + " / " + level.needed() + " EXP", "forge-caption")));
        }
        if (wallet != null) {
            info.getChildren().add(org.example.kardgame.ui.ForgeTheme.row(8,
                org.example.kardgame.ui.ForgeTheme.pill(org.example.kardgame.ui.ForgeTheme.coin(16),
                    org.example.kardgame.ui.ForgeTheme.amount(String.valueOf(wallet.balance(Currency.GOLD)), true)),
                org.example.kardgame.ui.ForgeTheme.pill(org.example.kardgame.ui.ForgeTheme.gem(16),
                    org.example.kardgame.ui.ForgeTheme.amount(String.valueOf(wallet.balance(Currency.GEMS)), true)),
                org.example.kardgame.ui.ForgeTheme.pill(org.example.kardgame.ui.ForgeTheme.ruby(16),
                    org.example.kardgame.ui.ForgeTheme.amount(String.valueOf(wallet.balance(Currency.RUBY)), true)),
                org.example.kardgame.ui.ForgeTheme.pill(org.example.kardgame.ui.ForgeTheme.crystal(16),
                    org.example.kardgame.ui.ForgeTheme.amount(String.valueOf(wallet.balance(Currency.CRYSTAL)), true))));
        }
        info.setAlignment(Pos.CENTER_LEFT);
        HBox hud = org.example.kardgame.ui.ForgeTheme.styled(
            org.example.kardgame.ui.ForgeTheme.skin(new HBox(12, portrait, info)), "forge-panel");
        hud.setAlignment(Pos.CENTER_LEFT);
        hud.setPadding(new javafx.geometry.Insets(8, 14, 8, 8));
        // Limiting the max size to the preferred size stops the StackPane from stretching the HUD
        // across the screen.
        hud.setMaxSize(javafx.scene.layout.Region.USE_PREF_SIZE, javafx.scene.layout.Region.USE_PREF_SIZE);
        javafx.scene.layout.StackPane.setAlignment(hud, javafx.geometry.Pos.TOP_LEFT);
        javafx.scene.layout.StackPane.setMargin(hud, new javafx.geometry.Insets(14));
        return hud;

    }

    /**
     * Replaces any open popup. Does nothing before the first show, because root is still null.
     * Clicking the dim veil closes the popup. The bottom margin of BAR_H + 24 = 120 px keeps the
     * window above the bar.
     */
    public void showPopup(javafx.scene.Node window) {
        closePopup();
        if (root == null) return;
        javafx.scene.layout.Region veil = new javafx.scene.layout.Region();
        veil.setStyle("-fx-background-color: rgba(0,0,0,0.45);");
        veil.setOnMouseClicked(e -> closePopup());
        javafx.scene.layout.StackPane layer = new javafx.scene.layout.StackPane(veil, window);
        javafx.scene.layout.StackPane.setMargin(window,
            new javafx.geometry.Insets(24, 24, BAR_H + 24, 24));
        layer.setOnKeyPressed(e -> {
            if (e.getCode() == KeyCode.ESCAPE) closePopup();
        });
        popupLayer = layer;
        root.getChildren().add(layer);
        // Focus moves to the layer so its Escape handler receives key presses.
        layer.requestFocus();

    }

    /**
     * Queues an action for the next show; the runLater pass runs it once and clears it.
     */
    public void popupOnNextShow(Runnable open) {
        this.popupOnShow = open;

    }

    /**
     * Also rebuilds the HUD, so currency spent or earned inside the popup appears straight away.
     */
    public void closePopup() {
        if (root != null && popupLayer != null) root.getChildren().remove(popupLayer);
        popupLayer = null;
        refreshHud();

    }

    /**
     * Swaps the new HUD in at the old index, keeping its stacking order relative to the other
     * overlays. Does nothing if the HUD was never added.
     */
    public void refreshHud() {
        if (root == null || playerHud == null) return;
        int at = root.getChildren().indexOf(playerHud);
        if (at < 0) return;
        playerHud = buildPlayerHud();
        root.getChildren().set(at, playerHud);

    }

    /**
     * The canvas is the first child, so each overlay added later stacks above the map.
     */
    private StackPane buildRoot() {
        StackPane root = new StackPane(canvas);
        this.root = root;
        this.popupLayer = null;
        root.setStyle("-fx-background-color: #172719;");

        // The clip follows the root's size so nothing drawn by the children spills outside it
        // while the window is resized.
        javafx.scene.shape.Rectangle clip = new javafx.scene.shape.Rectangle();
        clip.widthProperty().bind(root.widthProperty());
        clip.heightProperty().bind(root.heightProperty());
        root.setClip(clip);

        // Press and drag act only while the placement editor is open (each handler checks
        // placing()); release always ends a drag.
        canvas.setOnMousePressed(this::placementPress);
        canvas.setOnMouseDragged(this::placementDrag);
        canvas.setOnMouseReleased(e -> {
            grab = Grab.NONE;
            if (placementPanel != null) placementPanel.refresh();
        });
        // Compares the hover target by identity before and after, and redraws only when it
        // changed, so moving within one building causes no repaint.
        canvas.setOnMouseMoved(event -> {
            Object before = currentHover();
            updateHover(event.getX(), event.getY());
            canvas.setCursor(hasHover() ? Cursor.HAND : Cursor.DEFAULT);
            if (currentHover() != before) render();
        });
        canvas.setOnMouseExited(event -> {
            clearHover();
            canvas.setCursor(Cursor.DEFAULT);
            render();
        });
        canvas.setOnMouseClicked(event -> {
            // While editing placements, clicks select and drag instead of opening buildings.
            if (!placing()) activateAt(event.getX(), event.getY());
        });

        backButton = org.example.kardgame.ui.ForgeTheme.skin(
            org.example.kardgame.ui.ForgeTheme.quietButton("Back"));
        backButton.setVisible(false);
        backButton.setManaged(false);
        backButton.setOnAction(event -> enterTown());
        StackPane.setAlignment(backButton, Pos.TOP_LEFT);
        // Inset 120 from the top when the HUD exists. The help icon uses the same spot, and
        // updateChrome shows the back button only outside town and the help icon only in town, so
        // the two never show together.
        StackPane.setMargin(backButton, new Insets(currentPortrait != null ? 120 : 18, 18, 18, 18));

        statusLabel = new Label();
        statusLabel.setWrapText(true);
        statusLabel.setMaxWidth(700);
        statusLabel.getStyleClass().add("forge-pill");
        statusLabel.setStyle(
            "-fx-text-fill: #f0e8d8; -fx-font-size: 13px; -fx-font-weight: bold;"
                + " -fx-padding: 9 22 9 22;");
        org.example.kardgame.ui.ForgeTheme.skin(statusLabel);
        StackPane.setAlignment(statusLabel, Pos.BOTTOM_CENTER);
        // The left inset of 412 matches barX, the bar's starting x.
        StackPane.setMargin(statusLabel, new Insets(0, 18, 18, 412));

        // The order of adds sets the stacking order. The placement panel is re-added last when the
        // editor is already open, so it stays on top after a show.
        root.getChildren().addAll(backButton, statusLabel);
        playerHud = currentPortrait != null ? buildPlayerHud() : null;
        if (playerHud != null) root.getChildren().add(playerHud);
        helpIconNode = helpIcon();
        if (helpIconNode != null) root.getChildren().add(helpIconNode);
        friendsTab = newFriendsTab == null ? null : newFriendsTab.get();
        if (friendsTab != null) { friendsTab.dock(); root.getChildren().add(friendsTab); }
        if (placementPanel != null) root.getChildren().add(placementPanel.node());
        updateChrome();
        return root;

    }

    /**
     * Stops any previous pulse so an animation on a discarded icon doesn't keep running. Returns
     * null when the count or the handler is unset, or when the count is zero or below.
     */
    private javafx.scene.Node helpIcon() {
        if (helpPulse != null) helpPulse.stop();
        helpPulse = null;
        if (helpAsks == null || openHelpAsks == null) return null;
        int asking = helpAsks.get();
        if (asking <= 0) return null;
        javafx.scene.control.Label glyph =
            org.example.kardgame.ui.ForgeTheme.label("⚔", "forge-heading");
        javafx.scene.control.Label count =
            org.example.kardgame.ui.ForgeTheme.label(String.valueOf(asking), "forge-enough");
        javafx.scene.control.Button icon = org.example.kardgame.ui.ForgeTheme.skin(
            org.example.kardgame.ui.ForgeTheme.quietButton(""));
        icon.setGraphic(org.example.kardgame.ui.ForgeTheme.row(5, glyph, count));
        // Singular for one: "1 adventurer is asking...", "3 adventurers are asking...".
        icon.setTooltip(new javafx.scene.control.Tooltip(asking
            + (asking == 1 ? " adventurer is" : " adventurers are")
            + " asking for your help in Team Trials"));
        icon.setOnAction(event -> openHelpAsks.run());
        icon.setMaxSize(javafx.scene.control.Button.USE_PREF_SIZE, javafx.scene.control.Button.USE_PREF_SIZE);
        StackPane.setAlignment(icon, Pos.TOP_LEFT);
        StackPane.setMargin(icon, new Insets(currentPortrait != null ? 120 : 18, 18, 18, 18));

        // Scales the icon from 1.0 to 1.08 over 900 ms and back again, so one full beat lasts 1.8
        // s, repeating without end.
        javafx.animation.ScaleTransition pulse = new javafx.animation.ScaleTransition(
            javafx.util.Duration.millis(900), icon);
        pulse.setFromX(1.0); pulse.setFromY(1.0); pulse.setToX(1.08); pulse.setToY(1.08);
        pulse.setAutoReverse(true);
        pulse.setCycleCount(javafx.animation.Animation.INDEFINITE);
        pulse.play();
        helpPulse = pulse;
        return icon;

    }

    /**
     * Plays the hover sound only when the pointer enters a new non-null target. Moving within one
     * target, or off every target, stays silent.
     */
    private void updateHover(double x, double y) {
        Object was = hoveredTownAction != null ? hoveredTownAction
            : hoveredLocation != null ? hoveredLocation
            : hoveredGuildFeature != null ? hoveredGuildFeature : hoveredShopFeature;
        updateHoverTarget(x, y);
        Object now = hoveredTownAction != null ? hoveredTownAction
            : hoveredLocation != null ? hoveredLocation
            : hoveredGuildFeature != null ? hoveredGuildFeature : hoveredShopFeature;
        if (now != null && now != was) UiSfx.play("map_hover");

    }

    /**
     * In town the bar is tested first, so a point over both a bar slot and a building counts as
     * the bar action.
     */
    private void updateHoverTarget(double x, double y) {
        clearHover();
        if (mode == SceneMode.TOWN) {
            hoveredTownAction = townActionAt(x, y);
            hoveredLocation = hoveredTownAction == null ? locationAt(x, y) : null;
        } else if (mode == SceneMode.GUILD_HALL) {
            hoveredGuildFeature = guildFeatureAt(x, y);
        } else if (mode == SceneMode.ALCHEMY_SHOP) {
            hoveredShopFeature = shopFeatureAt(x, y);
        }

    }

    private void clearHover() {
        hoveredLocation = null;
        hoveredTownAction = null;
        hoveredGuildFeature = null;
        hoveredShopFeature = null;

    }

    /**
     * Follows the same priority order as updateHover; the mouse-move handler compares its results
     * by identity.
     */
    private Object currentHover() {
        if (hoveredTownAction != null) return hoveredTownAction;
        if (hoveredLocation != null) return hoveredLocation;
        if (hoveredGuildFeature != null) return hoveredGuildFeature;
        return hoveredShopFeature;

    }

    private boolean hasHover() {
        return hoveredLocation != null
            || hoveredTownAction != null
            || hoveredGuildFeature != null
            || hoveredShopFeature != null;

    }

    /**
     * Clicks do nothing during the tour, so only the tour panel's buttons advance it. Any shop
     * feature opens the shop handler when one is set. The final render redraws status changes and
     * the state left by the handlers.
     */
    private void activateAt(double x, double y) {
        if (touring()) return;
        if (mode == SceneMode.TOWN) {
            TownAction townAction = townActionAt(x, y);
            if (townAction != null) {
                activateTownAction(townAction);
                return;
            }
            StaticMapLocation location = locationAt(x, y);
            if (location != null) openLocation(location);
        } else if (mode == SceneMode.GUILD_HALL) {
            GuildFeature feature = guildFeatureAt(x, y);
            if (feature != null) activateGuildFeature(feature);
        } else if (mode == SceneMode.ALCHEMY_SHOP) {
            ShopFeature feature = shopFeatureAt(x, y);
            if (feature != null) {
                if (openAlchemyShop != null) {
                    openAlchemyShop.run();
                } else {
                    statusText = "The alchemical shop inventory is ready for item hooks.";
                    updateChrome();
                }
            }
        }
        render();

    }

    /**
     * A building with a dedicated handler runs it. Otherwise it falls back to an in-view scene, a
     * status line, or a related bar action. Any location not listed does nothing.
     */
    private void openLocation(StaticMapLocation location) {
        switch (location) {
            case GUILD_HALL -> {
                if (openGuildHall != null) openGuildHall.run();
                else enterGuildHall();
            }
            case ALCHEMY_LAB -> {
                if (openAlchemyShop != null) openAlchemyShop.run();
                else enterAlchemyShop();
            }
            case ASCENSION_TOWER -> {
                if (openAscensionTower != null) openAscensionTower.run();
                else activateTownAction(TownAction.GRIMOIRE);
            }
            case THRONE_PALACE -> {
                if (openCityHall != null) openCityHall.run();
                else { statusText = "City Hall isn't wired up."; updateChrome(); }
            }
            case ARENA -> activateTownAction(TownAction.ARENA);
            case BLACKSMITH -> activateTownAction(TownAction.BAG);
            case SEAPORT -> activateTownAction(TownAction.AUCTION);
            case KINGS_STATUE -> {
                if (openRankingBoard != null) openRankingBoard.run();
                else activateTownAction(TownAction.ARENA);
            }
            case BATTLEMENTS -> activateTownAction(TownAction.DUEL);
            case ZIGGURAT -> activateTownAction(TownAction.CHALLENGE_HALL);
            default -> {
            }

        }

    }

    /**
     * A null handler leaves the target closed and shows a short status line instead. DEV returns
     * silently unless DevAccess reports a dev session, whichever route reached it.
     */
    private void activateTownAction(TownAction action) {
        switch (action) {
            case GRIMOIRE -> openGrimoire.run();
            case GUIDE -> {
                if (openGuide != null) openGuide.run();
                else { statusText = "The Guide is closed."; updateChrome(); }
            }
            case SHOP -> {
                if (openShop != null) openShop.run();
                else { statusText = "The Shop is shuttered."; updateChrome(); }
            }
            case QUESTS -> {
                if (openQuests != null) openQuests.run();
                else { statusText = "The Quest log isn't wired up."; updateChrome(); }
            }
            case REPUTATION -> {
                if (openReputation != null) openReputation.run();
                else { statusText = "Reputation isn't wired up."; updateChrome(); }
            }
            case SEAPORT -> {
                if (openSeaport != null) openSeaport.run();
                else { statusText = "The Seaport isn't wired up."; updateChrome(); }
            }
            case DUEL -> startGameplay.run();
            case ARENA -> {
                if (openArena != null) openArena.run();
                else { statusText = "Arena — ranked 2v2 and 4v4. Wire onOpenArena to open it."; updateChrome(); }
            }
            case CHALLENGE_HALL -> {
                if (openChallengeHall != null) openChallengeHall.run();
                else { statusText = "The Challenge Hall's doors are shut."; updateChrome(); }
            }
            case CAMPAIGN -> {
                if (openCampaign != null) openCampaign.run();
                else { statusText = "The campaign map isn't open yet."; updateChrome(); }
            }
            case AUCTION -> {
                if (openAuction != null) openAuction.run();
                else { statusText = "The Auction House is closed."; updateChrome(); }
            }
            case BAG -> {
                if (openBag != null) openBag.run();
                else { statusText = "Your bag is packed away."; updateChrome(); }
            }
            case BATTLE_LOG -> {
                if (openBattleLog != null) openBattleLog.run();
                else { statusText = "The Battle Log isn't wired up."; updateChrome(); }
            }
            case SETTINGS -> showPopup(settingsPopup());
            case DEV -> {
                if (!org.example.kardgame.dev.DevAccess.isDev()) return;
                if (openDev != null) openDev.run();
                else { statusText = "The Dev section isn't wired up."; updateChrome(); }
            }

        }

    }

    /**
     * Two sound rows, the theme row, and a replay button. The replay closes the popup before
     * restarting the tour.
     */
    private javafx.scene.Node settingsPopup() {
        VBox body = new VBox(14,
            soundRow("Music", MenuMusic::isEnabled, MenuMusic::setEnabled,
                MenuMusic.level(), MenuMusic::setLevel, false),
            soundRow("Sound effects", UiSfx::isEnabled, UiSfx::setEnabled,
                UiSfx.level(), UiSfx::setLevel, true),
            themeRow());
        Button replay = org.example.kardgame.ui.ForgeTheme.button("Replay town tour");
        replay.setOnAction(e -> { closePopup(); startTour(); });
        HBox replayRow = org.example.kardgame.ui.ForgeTheme.row(0, replay);
        replayRow.setAlignment(Pos.CENTER);
        body.getChildren().add(replayRow);
        body.setPadding(new Insets(12, 16, 14, 16));
        javafx.scene.layout.StackPane framed = org.example.kardgame.ui.ForgeTheme.skin(
            org.example.kardgame.ui.ForgeTheme.ornate(org.example.kardgame.ui.ForgeTheme.window(
                "Settings", "Close", this::closePopup, null, body, null)));
        framed.setPrefWidth(500);
        framed.setMaxSize(javafx.scene.layout.Region.USE_PREF_SIZE, javafx.scene.layout.Region.USE_PREF_SIZE);
        return framed;

    }

    /**
     * Clicking the active theme does nothing. Another theme is stored, the popup is closed and
     * queued to reopen, and reshow rebuilds the screen. loadImages then sees the new skin, and the
     * runLater pass reopens Settings.
     */
    private javafx.scene.Node themeRow() {
        javafx.scene.layout.HBox choices =
            org.example.kardgame.ui.ForgeTheme.row(8);
        for (UiSkin skin : UiSkin.values()) {
            javafx.scene.control.Button b = org.example.kardgame.ui.ForgeTheme.toggle(
                org.example.kardgame.ui.ForgeTheme.quietButton(skin.title), skin == UiSkin.current());
            b.setOnAction(e -> {
                    if (skin == UiSkin.current()) return;
                    UiSkin.set(skin);
                    closePopup();
                    popupOnNextShow(() -> showPopup(settingsPopup()));
                    if (reshow != null) reshow.run();
                });
            choices.getChildren().add(b);
        }
        choices.setAlignment(Pos.CENTER_LEFT);
        return new VBox(6, org.example.kardgame.ui.ForgeTheme.label("Home theme", "forge-heading"), choices);

    }

    /**
     * Level is a starting value, not a live source: the slider owns it from then on. Each slider
     * change stores the level and updates the label, for example 0.734 shows as "73%".
     */
    private static javafx.scene.Node soundRow(String name, java.util.function.BooleanSupplier isOn,
            java.util.function.Consumer<Boolean> setOn, double level,
            java.util.function.DoubleConsumer setLevel, boolean preview) {
        javafx.scene.control.Button toggle = org.example.kardgame.ui.ForgeTheme.quietButton("");
        toggle.setMinWidth(90);
        javafx.scene.control.Label percent = org.example.kardgame.ui.ForgeTheme.label("", "forge-text");
        percent.setMinWidth(46);
        javafx.scene.control.Slider slider = org.example.kardgame.ui.ForgeTheme.slider(level, v -> {
            setLevel.accept(v);
            percent.setText(Math.round(v * 100) + "%");
        });
        percent.setText(Math.round(level * 100) + "%");
        javafx.scene.layout.HBox.setHgrow(slider, javafx.scene.layout.Priority.ALWAYS);
        // Only the sound-effects row sets preview, so releasing its slider plays a click at the
        // new volume.
        if (preview) slider.setOnMouseReleased(e -> UiSfx.play("ui_click"));
        // Syncs the toggle text and style with the real on/off state, and greys out the slider and
        // percent label when sound is off.
        Runnable show = () -> {
            boolean on = isOn.getAsBoolean();
            toggle.setText(on ? "On" : "Off");
            org.example.kardgame.ui.ForgeTheme.toggle(toggle, on);
            slider.setDisable(!on);
            percent.setDisable(!on);
        };
        show.run();
        // Flips from isOn rather than from a cached flag, so the button stays right even if the
        // setting was changed elsewhere.
        toggle.setOnAction(e -> { setOn.accept(!isOn.getAsBoolean()); show.run(); });
        javafx.scene.layout.HBox head = org.example.kardgame.ui.ForgeTheme.row(16,
            org.example.kardgame.ui.ForgeTheme.label(name, "forge-heading"),
            org.example.kardgame.ui.ForgeTheme.spacer(), toggle);
        head.setAlignment(Pos.CENTER_LEFT);
        javafx.scene.layout.HBox levelRow = org.example.kardgame.ui.ForgeTheme.row(10,
            org.example.kardgame.ui.ForgeTheme.label("Volume", "forge-caption"), slider, percent);
        levelRow.setAlignment(Pos.CENTER_LEFT);
        return new VBox(6, head, levelRow);

    }

    /**
     * Clears the status text and hover, so a message from a sub-scene doesn't carry over into
     * town.
     */
    private void enterTown() {
        mode = SceneMode.TOWN;
        clearHover();
        statusText = "";
        updateChrome();
        render();

    }

    /**
     * Hook run on each entry to the in-view guild hall, before the mode switches.
     */
    public void setOnEnterGuildHall(Runnable r) { this.onEnterGuildHall = r; }

    private void enterGuildHall() {
        if (onEnterGuildHall != null) onEnterGuildHall.run();
        mode = SceneMode.GUILD_HALL;
        clearHover();
        // Builds the status line from the role, for example OWNER in "Founder's Circle" gives
        // "Guild Hall - Founder's Circle (Owner)".
        statusText = guildRole == GuildRole.NONE
                ? "Guild Hall - join another guild or create your own."
                : "Guild Hall - " + guildName + " (" + guildRole.displayName + ")";
        updateChrome();
        render();

    }

    private void enterAlchemyShop() {
        mode = SceneMode.ALCHEMY_SHOP;
        clearHover();
        statusText = "Alchemical Shop";
        updateChrome();
        render();

    }

    /**
     * Syncs every overlay node with the current mode and status text, and each mode or status
     * change goes through here. Outside town the friends tab is closed and hidden, and the help
     * icon is hidden.
     */
    private void updateChrome() {
        if (placementPanel != null) placementPanel.refresh();
        if (backButton != null) {
            boolean showBack = mode != SceneMode.TOWN;
            backButton.setVisible(showBack);
            backButton.setManaged(showBack);
        }
        if (helpIconNode != null) helpIconNode.setVisible(mode == SceneMode.TOWN);
        if (friendsTab != null) {
            boolean inTown = mode == SceneMode.TOWN;
            if (!inTown) friendsTab.setOpen(false);
            friendsTab.setVisible(inTown);
        }
        if (statusLabel != null) {
            boolean any = statusText != null && !statusText.isBlank();
            statusLabel.setText(any ? statusText : "");
            statusLabel.setVisible(any);
            // In town the status line sits 122 px up, 10 px above the bar's top (16 px foot margin
            // plus the 96 px bar); elsewhere it sits 18 px up.
            double bottom = mode == SceneMode.TOWN ? 122 : 18;
            StackPane.setMargin(statusLabel, new Insets(0, 18, bottom, 412));
        }

    }

    /**
     * Maps the canvas point back into art coordinates by undoing drawTownPainting's scale and
     * offset. Plaques are tested in canvas pixels. The first location in enum order that matches
     * wins when shapes overlap.
     */
    private StaticMapLocation locationAt(double x, double y) {
        double ax = (x - artX) / artScale;
        double ay = (y - artY) / artScale;
        for (StaticMapLocation location : StaticMapLocation.values()) {
            if (ScenePlacements.current().contains(location, ax, ay)
                    || plaqueContains(location, x, y)) return location;
        }
        return null;

    }

    /**
     * The hit box is centred on the clamped plaque position, so it always matches where the plaque
     * is drawn.
     */
    private boolean plaqueContains(StaticMapLocation location, double x, double y) {
        double w = plaqueWidth(location.displayName());
        return Math.abs(x - plaqueX(location)) <= w / 2
            && Math.abs(y - plaqueY(location)) <= PLAQUE_H / 2;

    }

    /**
     * Keeps the plaque at least 10 px inside the canvas edges. With a 100 px label, half is 60, so
     * on a 1280 px canvas x stays between 60 and 1220.
     */
    private double plaqueX(StaticMapLocation location) {
        double half = plaqueWidth(location.displayName()) / 2 + 10;
        double x = artX + ScenePlacements.current().plaqueX(location) * artScale;
        return Math.max(half, Math.min(canvas.getWidth() - half, x));

    }

    /**
     * Unlike plaqueX, y isn't clamped.
     */
    private double plaqueY(StaticMapLocation location) {
        return artY + ScenePlacements.current().plaqueY(location) * artScale;

    }

    private TownAction townActionAt(double x, double y) {
        for (TownAction action : TownAction.values()) {
            if (action.contains(x, y, canvas.getWidth(), canvas.getHeight())) return action;
        }
        return null;

    }

    /**
     * Hidden features are skipped, so they can't be hovered or clicked.
     */
    private GuildFeature guildFeatureAt(double x, double y) {
        for (GuildFeature feature : GuildFeature.values()) {
            if (feature.visibleFor(guildRole) && feature.contains(x, y, canvas.getWidth(), canvas.getHeight())) {
                return feature;
            }
        }
        return null;

    }

    private ShopFeature shopFeatureAt(double x, double y) {
        for (ShopFeature feature : ShopFeature.values()) {
            if (feature.contains(x, y, canvas.getWidth(), canvas.getHeight())) return feature;
        }
        return null;

    }

    /**
     * Only Transfer and Delete can be disabled, and only for non-owners, per enabledFor. The role
     * changes here affect this view alone. When a guild shop or war handler runs, the early return
     * leaves status and chrome unchanged.
     */
    private void activateGuildFeature(GuildFeature feature) {
        if (!feature.enabledFor(guildRole)) {
            statusText = "Only a guild owner can use " + feature.displayName + ".";
            updateChrome();
            return;
        }
        switch (feature) {
            case JOIN_GUILD -> {
                guildRole = GuildRole.MODERATOR;
                guildName = "Dawn Sigil";
                statusText = "Joined Dawn Sigil as a moderator.";
            }
            case CREATE_GUILD -> {
                guildRole = GuildRole.OWNER;
                guildName = "Founder's Circle";
                statusText = "Created Founder's Circle. You are the owner.";
            }
            case GUILD_SHOP -> {
                if (openGuildShop != null) {
                    openGuildShop.run();
                    return;
                }
                statusText = "Guild shop opened for " + guildName + ".";
            }
            case GUILD_WAR -> {
                if (openGuildWar != null) {
                    openGuildWar.run();
                    return;
                }
                statusText = "Guild war table opened. Matchmaking hooks can attach here.";
            }
            // Both role badges just report the current role.
            case OWNER, MODERATOR -> statusText = "Current guild role: " + guildRole.displayName + ".";
            case TRANSFER_OWNERSHIP -> {
                guildRole = GuildRole.MODERATOR;
                statusText = "Ownership transferred. You are now a moderator.";
            }
            case DELETE_GUILD -> {
                guildRole = GuildRole.NONE;
                guildName = "No Guild";
                statusText = "Guild deleted. Join another guild or create a new one.";
            }

        }
        updateChrome();

    }

    /**
     * A new skin drops the town and guild images and every baked highlight, so nothing prepared
     * under the old skin is reused. Only null images are loaded, so repeated shows under one skin
     * cost nothing.
     */
    private void loadImages() {
        UiSkin skin = UiSkin.current();
        if (skin != loadedSkin) {
            townMap = null;
            guildMap = null;
            loadedSkin = skin;
            highlights.clear();
        }
        if (townMap == null) townMap = loadImage(skin.homeMap());
        if (guildMap == null) guildMap = loadImage(skin.wallpaperPath(UiSkin.Wallpaper.WAR_COUNCIL));
        if (shopMap == null) shopMap = loadImage(SHOP_MAP);

    }

    /**
     * Names in DRAWN_ICONS return null without touching the cache, and the caller then draws them
     * in code.
     */
    private Image loadIcon(String iconName) {
        if (DRAWN_ICONS.contains(iconName)) return null;
        if (icons.containsKey(iconName)) return icons.get(iconName);
        Image image = loadImage("/static-map/icons/" + iconName + ".png");
        icons.put(iconName, image);
        return image;

    }

    /**
     * Both a missing resource and an IO failure print to stderr and return null. Callers treat
     * null and Image.isError() alike and draw a fallback.
     */
    private Image loadImage(String resourcePath) {
        try (InputStream inputStream = Assets.stream(StaticMapView.class, resourcePath)) {
            if (inputStream == null) {
                System.err.println("Missing static map resource: " + resourcePath);
                return null;
            }
            return new Image(inputStream);
        } catch (IOException e) {
            System.err.println("Unable to load static map resource " + resourcePath + ": " + e.getMessage());
            return null;
        }

    }

    /**
     * Smoothing is on only for the scaled painting; the overlays on top are drawn with it off. The
     * placement overlay is drawn last so it sits above everything.
     */
    private void render() {
        if (canvas == null) return;
        GraphicsContext gc = canvas.getGraphicsContext2D();
        double width = Math.max(1.0, canvas.getWidth());
        double height = Math.max(1.0, canvas.getHeight());
        gc.setImageSmoothing(false);
        gc.clearRect(0.0, 0.0, width, height);

        if (mode == SceneMode.TOWN) {
            gc.setImageSmoothing(true);
            drawTownPainting(gc, width, height);
            gc.setImageSmoothing(false);
            drawTown(gc, width, height);
        } else if (mode == SceneMode.GUILD_HALL) {
            drawSceneBackground(gc, guildMap, width, height, "#4b4741");
            drawGuildHall(gc, width, height);
        } else {
            drawSceneBackground(gc, shopMap, width, height, "#4b3428");
            drawAlchemyShop(gc, width, height);
        }
        if (placing()) drawPlacementOverlay(gc);

    }

    /**
     * Scales the painting to cover the canvas, keeping its aspect ratio and centring the overflow.
     * At 1280x800: scale = max(0.64, 0.7168) = 0.7168, giving 1433.7x800 art, artX = -76.8 and
     * artY = 0, so 76.8 px are cut off each side.
     */
    private void drawTownPainting(GraphicsContext gc, double width, double height) {
        artScale = Math.max(width / 2000.0, height / 1116.0);
        artX = (width - 2000.0 * artScale) / 2.0;
        artY = (height - 1116.0 * artScale) / 2.0;

        if (townMap != null && !townMap.isError()) {
            gc.drawImage(townMap, artX, artY, 2000.0 * artScale, 1116.0 * artScale);
        } else {
            gc.setFill(Color.web("#2a1612"));
            gc.fillRect(0, 0, width, height);
        }

    }

    /**
     * Stretches the image to the canvas without keeping its aspect ratio; a missing image falls
     * back to a flat colour.
     */
    private void drawSceneBackground(GraphicsContext gc, Image image, double width, double height, String fallback) {
        if (image != null && !image.isError()) {
            gc.drawImage(image, 0, 0, width, height);
        } else {
            gc.setFill(Color.web(fallback));
            gc.fillRect(0, 0, width, height);
        }

    }

    /**
     * The hover glow is skipped for the toured building. With ADD blending, the toured building's
     * two passes stack into a brighter glow than hover gives. Every plaque is drawn, and hovered
     * or toured ones are marked active.
     */
    private void drawTown(GraphicsContext gc, double width, double height) {
        StaticMapLocation lit = touring() ? TOUR.get(tourAt).building() : null;
        if (hoveredLocation != null && hoveredLocation != lit) {
            drawBuildingHighlight(gc, hoveredLocation);
        }
        if (lit != null) {
            drawBuildingHighlight(gc, lit);
            drawBuildingHighlight(gc, lit);
        }

        for (StaticMapLocation location : StaticMapLocation.values()) {
            drawPlaque(gc, location.displayName(), plaqueX(location), plaqueY(location),
                location == hoveredLocation || location == lit);
        }
        // Bar buttons named by the current tour stop are drawn active as well as the hovered one.
        java.util.List<TownAction> litButtons = touring() ? TOUR.get(tourAt).buttons() : java.util.List.of();
        for (TownAction action : TownAction.bar()) {
            drawHomebarIcon(gc, action.iconName, action.displayName,
                action.x(width), action.y(height), action.size(width),
                action == hoveredTownAction || litButtons.contains(action), slot(width));
        }
    }

    /**
     * The medallion radius is min(34, slot/2 - 6). An active button gets a soft glow 1.6 times the
     * radius, and its icon is drawn 10% larger and 3 px higher. The label's hashCode seeds which
     * patch of the slab texture this medallion shows, so the patch stays the same from frame to
     * frame.
     */
    private void drawHomebarIcon(GraphicsContext gc, String iconName, String label,
             double centerX, double centerY, double size, boolean active, double slotWidth) {
        double r = Math.min(MEDAL_R, slotWidth / 2 - 6);
        double my = centerY + 2;
        if (active) {
            gc.setFill(new javafx.scene.paint.RadialGradient(0, 0, centerX, my, r * 1.6, false,
                javafx.scene.paint.CycleMethod.NO_CYCLE,
                new javafx.scene.paint.Stop(0, Color.web("#ffe08a", 0.5)),
                new javafx.scene.paint.Stop(1, Color.web("#ffe08a", 0.0))));
            gc.fillOval(centerX - r * 1.6, my - r * 1.6, r * 3.2, r * 3.2);
        }
        drawMedallion(gc, centerX, my, r, active, label.hashCode());
        double s = active ? size * 1.10 : size;
        double x = centerX - s / 2;
        double y = my - s / 2 - r * 0.22 - (active ? 3 : 0);
        Image icon = loadIcon(iconName);
        // Falls back to the code-drawn gear or anchor for those names, and to a gold dot for any
        // other icon that failed to load.
        if (icon != null && !icon.isError()) {
            gc.drawImage(icon, x, y, s, s);
        } else if (iconName.equals("settings")) {
            drawGear(gc, centerX, y + s / 2, s * 0.36);
        } else if (iconName.equals("anchor")) {
            drawAnchor(gc, centerX, y + s / 2, s * 0.38);
        } else {
            gc.setFill(GOLD);
            gc.fillOval(x + s * 0.2, y + s * 0.2, s * 0.6, s * 0.6);
        }
        // The caption pill is the medallion width plus 18 px, capped to the slot minus 4; in a
        // 82.4 px slot with r = 34 that is min(78.4, 86) = 78.4.
        double pw = Math.min(slotWidth - 4, r * 2 + 18);
        drawCaptionPill(gc, label, centerX, my + r - 2, pw, PILL_H, active);
    }

    /**
     * Draws the anchor twice: first as a black shadow offset by (1.5, 2), then in a gold gradient.
     * All geometry scales with r, and the caller's line cap is restored at the end.
     */
    private static void drawAnchor(GraphicsContext gc, double cx, double cy, double r) {
        javafx.scene.shape.StrokeLineCap cap = gc.getLineCap();
        gc.setLineCap(javafx.scene.shape.StrokeLineCap.ROUND);
        for (int pass = 0; pass < 2; pass++) {
            boolean shadow = pass == 0;
            double dx = shadow ? 1.5 : 0, dy = shadow ? 2 : 0;
            gc.setStroke(shadow ? Color.rgb(0, 0, 0, 0.5)
                : new javafx.scene.paint.LinearGradient(0, cy - r, 0, cy + r, false,
                    javafx.scene.paint.CycleMethod.NO_CYCLE,
                    new javafx.scene.paint.Stop(0, Color.web("#fff1b8")),
                    new javafx.scene.paint.Stop(0.5, Color.web("#d9a845")),
                    new javafx.scene.paint.Stop(1, Color.web("#7a5218"))));
            gc.setLineWidth(Math.max(2.5, r * 0.20));

            double top = cy - r * 0.62;
            double bottom = cy + r * 0.86;
            gc.strokeOval(cx - r * 0.20 + dx, cy - r + dy, r * 0.40, r * 0.38);
            gc.strokeLine(cx + dx, top + dy, cx + dx, bottom + dy);
            gc.strokeLine(cx - r * 0.42 + dx, cy - r * 0.32 + dy,
                cx + r * 0.42 + dx, cy - r * 0.32 + dy);
            gc.strokeArc(cx - r * 0.86 + dx, cy - r * 0.20 + dy, r * 1.72, r * 1.06,
                200, 140, javafx.scene.shape.ArcType.OPEN);
            for (int side = -1; side <= 1; side += 2) {
                double fx = cx + side * r * 0.80 + dx, fy = cy + r * 0.20 + dy;
                gc.strokeLine(fx, fy, fx - side * r * 0.08, fy - r * 0.26);
            }
        }
        gc.setLineCap(cap);
    }

    /**
     * Builds a 32-point polygon, four points per tooth for 8 teeth. Points 1 and 2 of each group
     * lie on radius r, 0.15 of a tooth step from the tooth centre; points 0 and 3 lie on 0.74r at
     * 0.24. For i = 5 (tooth 1, point 1) the angle is (1 - 0.15) * 45° = 38.25°.
     */
    private static void drawGear(GraphicsContext gc, double cx, double cy, double r) {
        int teeth = 8;
        double[] xs = new double[teeth * 4], ys = new double[teeth * 4];
        for (int i = 0; i < xs.length; i++) {
            boolean tip = (i % 4 == 1) || (i % 4 == 2);
            double rad = tip ? r : r * 0.74;
            double half = tip ? 0.15 : 0.24;
            double a = ((i / 4) + ((i % 4) < 2 ? -half : half)) * 2 * Math.PI / teeth;
            xs[i] = cx + Math.cos(a) * rad;
            ys[i] = cy + Math.sin(a) * rad;
        }
        gc.setFill(Color.rgb(0, 0, 0, 0.5));
        // The shadow pass shifts the transform and shifts it back, so the polygon arrays are
        // reused unchanged.
        gc.translate(1.5, 2);
        gc.fillPolygon(xs, ys, xs.length);
        gc.translate(-1.5, -2);
        gc.setFill(new javafx.scene.paint.LinearGradient(0, cy - r, 0, cy + r, false,
            javafx.scene.paint.CycleMethod.NO_CYCLE,
            new javafx.scene.paint.Stop(0, Color.web("#fff1b8")),
            new javafx.scene.paint.Stop(0.5, Color.web("#d9a845")),
            new javafx.scene.paint.Stop(1, Color.web("#7a5218"))));
        gc.fillPolygon(xs, ys, xs.length);
        gc.setStroke(Color.web("#3a2608"));
        gc.setLineWidth(1.2);
        gc.strokePolygon(xs, ys, xs.length);
        double hole = r * 0.32;
        gc.setFill(Color.web("#24160a"));
        gc.fillOval(cx - hole, cy - hole, hole * 2, hole * 2);
        gc.strokeOval(cx - hole, cy - hole, hole * 2, hole * 2);
    }

    /**
     * Returns null silently on a missing resource or IO failure; unlike loadImage, it logs
     * nothing.
     */
    private static javafx.scene.image.Image loadStatic(String path) {
        try (java.io.InputStream in = Assets.stream(StaticMapView.class, path)) {
            return in == null ? null : new javafx.scene.image.Image(in);
        } catch (java.io.IOException e) {
            return null;
        }

    }

    /**
     * Layers, from bottom: a drop shadow, a gold rim gradient, a dark ring 4 px in, an inner disc
     * of radius r - 6 with a slab crop or teal gradient, a thin gold ring, and a gloss on the
     * upper half.
     */
    private static void drawMedallion(GraphicsContext gc, double cx, double cy, double r,
            boolean active, int seed) {
        gc.setFill(Color.rgb(0, 0, 0, 0.45));
        gc.fillOval(cx - r - 1, cy - r + 3, r * 2 + 2, r * 2 + 2);
        gc.setFill(new javafx.scene.paint.LinearGradient(0, cy - r, 0, cy + r, false,
            javafx.scene.paint.CycleMethod.NO_CYCLE,
            new javafx.scene.paint.Stop(0, Color.web(active ? "#fff6c8" : "#f6e2a0")),
            new javafx.scene.paint.Stop(0.45, Color.web(active ? "#e2b04a" : "#c4913a")),
            new javafx.scene.paint.Stop(1, Color.web("#5a3a12"))));
        gc.fillOval(cx - r, cy - r, r * 2, r * 2);
        double g = r - 4;
        gc.setFill(Color.web("#24160a"));
        gc.fillOval(cx - g, cy - g, g * 2, g * 2);
        double w = r - 6;
        if (MEDAL_SLAB != null && !MEDAL_SLAB.isError()) {
            double iw = MEDAL_SLAB.getWidth();
            // Picks a square crop 45% of the slab width, offset by the seed. Width 200 gives crop
            // 90 and room 110. Seed 200 gives sx = (200 mod 97)/96 * 110 = 6.875 and sy =
            // ((200/97) mod 89)/88 * 110 = 2.5.
            double crop = iw * 0.45, room = iw - crop;
            double sx = (Math.floorMod(seed, 97) / 96.0) * room;
            double sy = (Math.floorMod(seed / 97, 89) / 88.0) * room;
            // save and restore wrap the circular clip so it doesn't affect anything drawn
            // afterward.
            gc.save();
            gc.beginPath();
            gc.arc(cx, cy, w, w, 0, 360);
            gc.closePath();
            gc.clip();
            gc.drawImage(MEDAL_SLAB, sx, sy, crop, crop, cx - w, cy - w, w * 2, w * 2);
            gc.restore();
            gc.setFill(new javafx.scene.paint.RadialGradient(0, 0, cx, cy - w * 0.2, w * 1.10,
                false, javafx.scene.paint.CycleMethod.NO_CYCLE,
                new javafx.scene.paint.Stop(0.55, Color.web("#06302c", 0.0)),
                new javafx.scene.paint.Stop(1.0, Color.web("#06302c", 0.55))));
        } else {
            gc.setFill(new javafx.scene.paint.RadialGradient(0, 0, cx, cy - w * 0.35, w * 1.25,
                false, javafx.scene.paint.CycleMethod.NO_CYCLE,
                new javafx.scene.paint.Stop(0, Color.web("#4f9196")),
                new javafx.scene.paint.Stop(0.55, Color.web("#163f47")),
                new javafx.scene.paint.Stop(1, Color.web("#061418"))));
        }
        gc.fillOval(cx - w, cy - w, w * 2, w * 2);
        gc.setStroke(Color.web("#e8c46a", 0.8));
        gc.setLineWidth(1.0);
        gc.strokeOval(cx - w, cy - w, w * 2, w * 2);
        gc.setFill(new javafx.scene.paint.LinearGradient(0, cy - w, 0, cy, false,
            javafx.scene.paint.CycleMethod.NO_CYCLE,
            new javafx.scene.paint.Stop(0, Color.web("#ffffff", 0.18)),
            new javafx.scene.paint.Stop(1, Color.web("#ffffff", 0.0))));
        gc.fillOval(cx - w * 0.8, cy - w * 0.95, w * 1.6, w * 0.95);
    }

    /**
     * Prefers the skin's plaque.png and falls back to pill.png; slot.png may be null, and
     * drawIconObject then falls back to drawn boxes.
     */
    private static void loadPieces() {
        UiSkin skin = UiSkin.current();
        if (skin == pieceSkin) return;
        pieceSkin = skin;
        pillPiece = loadStatic("/ui/skins/" + skin.id + "/plaque.png");
        if (pillPiece == null || pillPiece.isError()) {
            pillPiece = loadStatic("/ui/skins/" + skin.id + "/pill.png");
        }
        slotPiece = loadStatic("/ui/skins/" + skin.id + "/slot.png");
    }

    /**
     * Caption pills default to a 12 px font; plaques and tags pass their own size.
     */
    private static void drawCaptionPill(GraphicsContext gc, String label, double cx, double cy,
            double w, double h, boolean active) {
        drawCaptionPill(gc, label, cx, cy, w, h, active, 12);
    }

    /**
     * Draws a shadow 2 px below, then the skinned pill or a coded one. Source insets of 20 and 38
     * are scaled by k = h / image height, so a 40 px tall piece at h = 20 gives 10 and 19 px caps.
     * maxWidth makes fillText squeeze long labels into w - 10.
     */
    private static void drawCaptionPill(GraphicsContext gc, String label, double cx, double cy,
            double w, double h, boolean active, double fontSize) {
        double x = cx - w / 2, y = cy - h / 2;
        gc.setFill(Color.rgb(0, 0, 0, 0.50));
        gc.fillRoundRect(x, y + 2, w, h, h, h);
        loadPieces();
        if (pillPiece != null && !pillPiece.isError()) {
            double k = h / pillPiece.getHeight();
            org.example.kardgame.ui.ForgeTheme.drawSlices(gc, pillPiece, x, y, w, h,
                new double[] { 20, 38, 20, 38 }, new double[] { 20 * k, 38 * k, 20 * k, 38 * k });
        } else {
            drawCodePill(gc, x, y, w, h);
        }
        gc.setFont(GameFont.of(javafx.scene.text.FontWeight.BOLD, fontSize));
        gc.setTextAlign(javafx.scene.text.TextAlignment.CENTER);
        gc.setTextBaseline(javafx.geometry.VPos.CENTER);
        gc.setLineJoin(javafx.scene.shape.StrokeLineJoin.ROUND);
        gc.setStroke(Color.web("#1a0f08"));
        gc.setLineWidth(3);
        double maxW = w - 10;
        gc.strokeText(label, cx, cy + 0.5, maxW);
        gc.setFill(active ? Color.web("#ffe08a") : Color.WHITE);
        gc.fillText(label, cx, cy + 0.5, maxW);
        // Only the baseline is reset; the font, alignment, stroke and fill set above stay in the
        // context for whatever draws next.
        gc.setTextBaseline(javafx.geometry.VPos.BASELINE);
    }

    /**
     * Pill drawn without a skin image: a gold gradient border, an inset dark teal fill 2 px in,
     * and a faint highlight line across the top between the rounded ends.
     */
    private static void drawCodePill(GraphicsContext gc, double x, double y, double w, double h) {
        gc.setFill(new javafx.scene.paint.LinearGradient(0, y, 0, y + h, false,
            javafx.scene.paint.CycleMethod.NO_CYCLE,
            new javafx.scene.paint.Stop(0, Color.web("#f6e2a0")),
            new javafx.scene.paint.Stop(0.5, Color.web("#b9862f")),
            new javafx.scene.paint.Stop(1, Color.web("#5a3a12"))));
        gc.fillRoundRect(x, y, w, h, h, h);
        gc.setFill(new javafx.scene.paint.LinearGradient(0, y + 2, 0, y + h - 2, false,
            javafx.scene.paint.CycleMethod.NO_CYCLE,
            new javafx.scene.paint.Stop(0, Color.web("#3d7f78")),
            new javafx.scene.paint.Stop(0.5, Color.web("#17463f")),
            new javafx.scene.paint.Stop(1, Color.web("#0a2420"))));
        gc.fillRoundRect(x + 2, y + 2, w - 4, h - 4, h - 4, h - 4);
        gc.setStroke(Color.web("#ffffff", 0.20));
        gc.setLineWidth(1.0);
        gc.strokeLine(x + h / 2, y + 3.5, x + w - h / 2, y + 3.5);
    }

    /**
     * A cached glow is reused only if it was baked at exactly the current artScale; any resize
     * rebakes it. The ADD blend mode sits inside save and restore so it doesn't affect later
     * drawing.
     */
    private void drawBuildingHighlight(GraphicsContext gc, StaticMapLocation location) {
        Highlight light = highlights.get(location);
        if (light == null || light.scale() != artScale) {
            light = bakeHighlight(location, artScale);
            highlights.put(location, light);
        }
        gc.save();
        gc.setGlobalBlendMode(javafx.scene.effect.BlendMode.ADD);
        gc.drawImage(light.image(), artX + light.x(), artY + light.y(),
            light.w(), light.h());
        gc.restore();

    }

    /**
     * Scales the outline to canvas pixels and pads by 28 px, twice the blur. It fills the outline
     * on an offscreen canvas with a Gaussian blur and snapshots it at the window's output scale so
     * the glow stays sharp on HiDPI screens. The returned x and y are offsets from the art origin.
     */
    private Highlight bakeHighlight(StaticMapLocation location, double scale) {
        double[] xs = ScenePlacements.current().outlineX(location);
        double[] ys = ScenePlacements.current().outlineY(location);
        double minX = Double.MAX_VALUE, minY = Double.MAX_VALUE;
        double maxX = -Double.MAX_VALUE, maxY = -Double.MAX_VALUE;
        for (int i = 0; i < xs.length; i++) {
            xs[i] *= scale; ys[i] *= scale;
            minX = Math.min(minX, xs[i]); maxX = Math.max(maxX, xs[i]);
            minY = Math.min(minY, ys[i]); maxY = Math.max(maxY, ys[i]);
        }
        double pad = HIGHLIGHT_BLUR * 2;
        double ox = minX - pad, oy = minY - pad;
        double w = (maxX - minX) + pad * 2, h = (maxY - minY) + pad * 2;
        for (int i = 0; i < xs.length; i++) { xs[i] -= ox; ys[i] -= oy; }

        javafx.scene.canvas.Canvas off = new javafx.scene.canvas.Canvas(
            Math.ceil(w), Math.ceil(h));
        GraphicsContext g = off.getGraphicsContext2D();
        g.setFill(Color.web("#ffc27a", 0.28));
        g.fillPolygon(xs, ys, xs.length);
        off.setEffect(new javafx.scene.effect.GaussianBlur(HIGHLIGHT_BLUR));
        double out = canvas.getScene() != null && canvas.getScene().getWindow() != null
            ? canvas.getScene().getWindow().getOutputScaleX() : 1;
        javafx.scene.SnapshotParameters sp = new javafx.scene.SnapshotParameters();
        sp.setFill(Color.TRANSPARENT);
        sp.setTransform(javafx.scene.transform.Transform.scale(out, out));
        javafx.scene.image.WritableImage img = off.snapshot(sp, null);
        // The snapshot can come back larger than the canvas, and the extra is split evenly. At
        // output scale 2, with a 101 px canvas and a 230 px image, 230/2 = 115, so 7 px are
        // shifted on each side.
        double spillX = (img.getWidth() / out - Math.ceil(w)) / 2;
        double spillY = (img.getHeight() / out - Math.ceil(h)) / 2;
        return new Highlight(img, ox - spillX, oy - spillY,
            img.getWidth() / out, img.getHeight() / out, scale);
    }

    private boolean placing() {
        return placementPanel != null;

    }

    /**
     * Closing also ends any drag; render adds or removes the overlay.
     */
    private void togglePlacementPanel() {
        if (placementPanel != null) {
            root.getChildren().remove(placementPanel.node());
            placementPanel = null;
            grab = Grab.NONE;
        } else {
            placementPanel = new PlacementPanel(placementHost());
            root.getChildren().add(placementPanel.node());
        }
        render();

    }

    /**
     * Lets the editor panel read and change view state. The panel's scene index is the SceneMode
     * ordinal, and item keys take the forms "town.NAME", "guild.NAME" and "shop.NAME". Resets drop
     * the baked highlights that depend on the changed outlines.
     */
    private PlacementPanel.Host placementHost() {
        return new PlacementPanel.Host() {
            public int scene() {
                return mode.ordinal();
            }

            public void showScene(int scene) {
                switch (SceneMode.values()[scene]) {
                    case TOWN -> enterTown();
                    case GUILD_HALL -> enterGuildHall();
                    case ALCHEMY_SHOP -> enterAlchemyShop();
                }
            }

            public java.util.List<PlacementPanel.Item> items() {
                return switch (mode) {
                    case TOWN -> Arrays.stream(StaticMapLocation.values())
                        .map(l -> new PlacementPanel.Item("town." + l.name(), l.displayName())).toList();
                    case GUILD_HALL -> Arrays.stream(GuildFeature.values())
                        .map(f -> new PlacementPanel.Item(f.key(), f.displayName)).toList();
                    case ALCHEMY_SHOP -> Arrays.stream(ShopFeature.values())
                        .map(f -> new PlacementPanel.Item(f.key(), f.displayName)).toList();
                };
            }

            public String selectedKey() {
                return placeKey;
            }

            public void select(String key) {
                placeKey = key;
                grabCorner = -1;
                placementChanged();
            }

            public String details() {
                return placementDetails();
            }

            public void resetSelected() {
                ScenePlacements p = ScenePlacements.current();
                StaticMapLocation location = placeLocation();
                if (location != null) {
                    p.reset(location);
                    highlights.remove(location);
                } else if (placeKey != null) {
                    p.resetSpot(placeKey);
                }
                placementChanged();
            }

            public void revertAll() {
                ScenePlacements.revert(UiSkin.current());
                highlights.clear();
                placementChanged();
            }

            public void close() { togglePlacementPanel(); }
        };

    }

    /**
     * Turns the selected key back into a building, but only in town and only for "town." keys.
     */
    private StaticMapLocation placeLocation() {
        if (mode != SceneMode.TOWN || placeKey == null || !placeKey.startsWith("town.")) return null;
        return StaticMapLocation.valueOf(placeKey.substring("town.".length()));

    }

    /**
     * For a building it reads, for example, "Plaque: 812, 430 / Highlight: 6 corners / Corner 2:
     * 790, 410", with corners numbered from 1. For a spot it prints screen fractions; Locale.ROOT
     * keeps the decimal point a dot whatever the locale.
     */
    private String placementDetails() {
        ScenePlacements p = ScenePlacements.current();
        StaticMapLocation location = placeLocation();
        if (location != null) {
            String corner = grabCorner >= 0 && grabCorner < p.outlineX(location).length
                ? "\nCorner " + (grabCorner + 1) + ": "
                    + Math.round(p.outlineX(location)[grabCorner]) + ", "
                    + Math.round(p.outlineY(location)[grabCorner])
                : "";
            return "Plaque: " + Math.round(p.plaqueX(location)) + ", "
                + Math.round(p.plaqueY(location))
                + "\nHighlight: " + p.outlineX(location).length + " corners" + corner;
        }
        if (placeKey == null) return "";
        double[] xy = spotRatios(placeKey);
        return xy == null ? "" : String.format(java.util.Locale.ROOT,
            "Position: %.3f, %.3f of the screen", xy[0], xy[1]);

    }

    /**
     * Returns the spot's current centre as a fraction of the canvas, including any stored
     * override: x = 512 on a 1280 px canvas gives 0.400. Returns null for a key that is not a
     * guild or shop key.
     */
    private double[] spotRatios(String key) {
        double w = canvas.getWidth(), h = canvas.getHeight();
        for (GuildFeature f : GuildFeature.values()) {
            if (f.key().equals(key)) return new double[] { f.x(w) / w, f.y(h) / h };
        }
        for (ShopFeature f : ShopFeature.values()) {
            if (f.key().equals(key)) return new double[] { f.x(w) / w, f.y(h) / h };
        }
        return null;

    }

    private void placementChanged() {
        render();
        if (placementPanel != null) placementPanel.refresh();

    }

    /**
     * Tries targets in priority order. In sub-scenes it grabs the first spot under the pointer. In
     * town: a right-click on a corner deletes it; a left press on a corner grabs it; a
     * double-click near an edge inserts a corner there; a plaque grabs the plaque; inside the
     * selected outline moves it; otherwise it selects the first building whose outline contains
     * the point.
     */
    private void placementPress(MouseEvent event) {
        if (!placing()) return;
        grab = Grab.NONE;
        double x = event.getX(), y = event.getY();

        if (mode != SceneMode.TOWN) {
            for (String key : spotKeysHere()) {
                if (spotContains(key, x, y)) {
                    placeKey = key;
                    grab = lastGrab = Grab.SPOT;
                    grabX = x;
                    grabY = y;
                    break;
                }
            }
            placementChanged();
            return;
        }

        ScenePlacements p = ScenePlacements.current();
        double ax = (x - artX) / artScale;
        double ay = (y - artY) / artScale;
        StaticMapLocation selected = placeLocation();
        // Town drags are tracked in art units, so later deltas can be applied to the outline and
        // plaque directly.
        grabX = ax;
        grabY = ay;

        if (selected != null) {
            double[] xs = p.outlineX(selected), ys = p.outlineY(selected);
            int corner = cornerAt(xs, ys, x, y);
            if (corner >= 0 && event.getButton() == MouseButton.SECONDARY) {
                // Corners are deleted only while more than 3 remain, so the outline stays at least
                // a triangle.
                if (xs.length > 3) {
                    p.setOutline(selected, without(xs, corner), without(ys, corner));
                    highlights.remove(selected);
                }
                grabCorner = -1;
                placementChanged();
                return;
            }
            if (corner >= 0) {
                grab = lastGrab = Grab.CORNER;
                grabCorner = corner;
                placementChanged();
                return;
            }
            if (event.getClickCount() == 2) {
                int edge = edgeAt(xs, ys, x, y);
                if (edge >= 0) {
                    // The new corner goes after the edge's first corner. On the closing edge (last
                    // corner back to corner 0) it is appended at the end, which still lies between
                    // those two.
                    p.setOutline(selected, inserted(xs, edge + 1, ax), inserted(ys, edge + 1, ay));
                    highlights.remove(selected);
                    grab = lastGrab = Grab.CORNER;
                    grabCorner = edge + 1;
                    placementChanged();
                    return;
                }
            }
        }

        for (StaticMapLocation location : StaticMapLocation.values()) {
            if (plaqueContains(location, x, y)) {
                placeKey = "town." + location.name();
                grab = lastGrab = Grab.PLAQUE;
                placementChanged();
                return;
            }
        }

        // Dragging inside the selected outline moves that building even where another building's
        // outline overlaps.
        if (selected != null && p.contains(selected, ax, ay)) {
            grab = lastGrab = Grab.OUTLINE;
            placementChanged();
            return;
        }

        for (StaticMapLocation location : StaticMapLocation.values()) {
            if (p.contains(location, ax, ay)) {
                placeKey = "town." + location.name();
                grab = lastGrab = Grab.OUTLINE;
                grabCorner = -1;
                break;
            }
        }
        placementChanged();

    }

    /**
     * Spot drags move by fractions of the canvas. Town drags are applied in whole art units. The
     * anchor advances only by the rounded amount, so remainders build up: three moves of 0.4 units
     * give one step of 1 and leave 0.2 carried over.
     */
    private void placementDrag(MouseEvent event) {
        if (!placing() || grab == Grab.NONE) return;
        if (grab == Grab.SPOT) {
            moveSpotBy(placeKey, (event.getX() - grabX) / canvas.getWidth(),
                (event.getY() - grabY) / canvas.getHeight());
            grabX = event.getX();
            grabY = event.getY();
        } else {
            double ax = (event.getX() - artX) / artScale;
            double ay = (event.getY() - artY) / artScale;
            moveTownBy(grab, ax - grabX, ay - grabY);
            grabX += Math.round(ax - grabX);
            grabY += Math.round(ay - grabY);
        }
        render();

    }

    /**
     * Rounds the deltas to whole art units and ignores a zero move. A plaque moves on its own; a
     * corner grab moves one vertex; any other grab shifts the whole outline. Each outline change
     * drops the cached glow so it is rebaked.
     */
    private void moveTownBy(Grab part, double dx, double dy) {
        StaticMapLocation location = placeLocation();
        if (location == null) return;
        dx = Math.round(dx);
        dy = Math.round(dy);
        if (dx == 0 && dy == 0) return;
        ScenePlacements p = ScenePlacements.current();
        if (part == Grab.PLAQUE) {
            p.movePlaque(location, p.plaqueX(location) + dx, p.plaqueY(location) + dy);
            return;
        }
        double[] xs = p.outlineX(location), ys = p.outlineY(location);
        if (part == Grab.CORNER && grabCorner >= 0 && grabCorner < xs.length) {
            xs[grabCorner] += dx;
            ys[grabCorner] += dy;
        } else {
            for (int i = 0; i < xs.length; i++) {
                xs[i] += dx;
                ys[i] += dy;
            }
        }
        p.setOutline(location, xs, ys);
        highlights.remove(location);

    }

    /**
     * Does nothing for a key that spotRatios doesn't recognise.
     */
    private void moveSpotBy(String key, double dx, double dy) {
        double[] xy = spotRatios(key);
        if (xy != null) ScenePlacements.current().moveSpot(key, xy[0] + dx, xy[1] + dy);

    }

    /**
     * F9 is always consumed but toggles the editor only for dev sessions. Arrow keys nudge the
     * selection 1 unit, or 10 with Shift, and other keys pass through. A town nudge reuses the
     * last grabbed part, with SPOT read as OUTLINE. A spot moves 0.001 of the screen per unit, so
     * Shift+Right at 1280 px wide moves it 12.8 px.
     */
    private void placementKey(javafx.scene.input.KeyEvent event) {
        if (event.getCode() == KeyCode.F9) {
            if (org.example.kardgame.dev.DevAccess.isDev()) togglePlacementPanel();
            event.consume();
            return;
        }
        if (!placing() || placeKey == null) return;
        int dx = 0, dy = 0;
        switch (event.getCode()) {
            case LEFT -> dx = -1;
            case RIGHT -> dx = 1;
            case UP -> dy = -1;
            case DOWN -> dy = 1;
            default -> { return; }
        }
        int step = event.isShiftDown() ? 10 : 1;
        if (mode == SceneMode.TOWN) {
            moveTownBy(lastGrab == Grab.SPOT ? Grab.OUTLINE : lastGrab, dx * step, dy * step);
        } else {
            moveSpotBy(placeKey, dx * step * 0.001, dy * step * 0.001);
        }
        event.consume();
        placementChanged();

    }

    /**
     * Only called outside town, so any mode other than the guild hall gets the shop keys.
     */
    private java.util.List<String> spotKeysHere() {
        return mode == SceneMode.GUILD_HALL
            ? Arrays.stream(GuildFeature.values()).map(GuildFeature::key).toList()
            : Arrays.stream(ShopFeature.values()).map(ShopFeature::key).toList();

    }

    private boolean spotContains(String key, double x, double y) {
        double w = canvas.getWidth(), h = canvas.getHeight();
        for (GuildFeature f : GuildFeature.values()) {
            if (f.key().equals(key)) return f.contains(x, y, w, h);
        }
        for (ShopFeature f : ShopFeature.values()) {
            if (f.key().equals(key)) return f.contains(x, y, w, h);
        }
        return false;

    }

    /**
     * Returns the first corner whose handle, widened to 8 px each way in canvas pixels, contains
     * the point, or -1.
     */
    private int cornerAt(double[] xs, double[] ys, double x, double y) {
        for (int i = 0; i < xs.length; i++) {
            if (Math.abs(artX + xs[i] * artScale - x) <= CORNER_R + 2
                    && Math.abs(artY + ys[i] * artScale - y) <= CORNER_R + 2) return i;
        }
        return -1;

    }

    /**
     * Returns the edge whose nearest point is closest, and only if it is under 10 px away. The
     * projection is clamped to the segment: segment (0,0) to (100,0) with point (30,6) gives t =
     * 0.3 and distance 6. A zero-length edge measures to its start point.
     */
    private int edgeAt(double[] xs, double[] ys, double x, double y) {
        int best = -1;
        double bestD = 10;
        for (int i = 0; i < xs.length; i++) {
            int j = (i + 1) % xs.length;
            double x1 = artX + xs[i] * artScale, y1 = artY + ys[i] * artScale;
            double x2 = artX + xs[j] * artScale, y2 = artY + ys[j] * artScale;
            double len2 = (x2 - x1) * (x2 - x1) + (y2 - y1) * (y2 - y1);
            double t = len2 == 0 ? 0 : Math.max(0, Math.min(1,
                ((x - x1) * (x2 - x1) + (y - y1) * (y2 - y1)) / len2));
            double d = Math.hypot(x - (x1 + t * (x2 - x1)), y - (y1 + t * (y2 - y1)));
            if (d < bestD) {
                bestD = d;
                best = i;
            }
        }
        return best;

    }

    /**
     * Copies around index i: without([a,b,c,d], 1) gives [a,c,d].
     */
    private static double[] without(double[] a, int i) {
        double[] out = new double[a.length - 1];
        System.arraycopy(a, 0, out, 0, i);
        System.arraycopy(a, i + 1, out, i, a.length - i - 1);
        return out;

    }

    /**
     * Copies with v placed at index i: inserted([a,b,c], 1, v) gives [a,v,b,c]; i equal to the
     * length appends.
     */
    private static double[] inserted(double[] a, int i, double v) {
        double[] out = new double[a.length + 1];
        System.arraycopy(a, 0, out, 0, i);
        out[i] = v;
        System.arraycopy(a, i, out, i + 1, a.length - i);
        return out;

    }

    /**
     * Dashed outlines mark every unselected building. The selected one gets its glow, a gold
     * outline, square corner handles and a dashed frame around its plaque. The outer save is
     * restored before the glow and saved again after, so the glow isn't drawn under the line
     * settings set above.
     */
    private void drawPlacementOverlay(GraphicsContext gc) {
        gc.save();
        if (mode == SceneMode.TOWN) {
            ScenePlacements p = ScenePlacements.current();
            StaticMapLocation selected = placeLocation();
            gc.setLineWidth(1);
            gc.setStroke(Color.web("#ffffff", 0.35));
            gc.setLineDashes(4, 4);
            for (StaticMapLocation location : StaticMapLocation.values()) {
                if (location != selected) strokeOutline(gc, p.outlineX(location), p.outlineY(location));
            }
            gc.setLineDashes();
            if (selected != null) {
                gc.restore();
                if (selected != hoveredLocation) drawBuildingHighlight(gc, selected);
                gc.save();
                double[] xs = p.outlineX(selected), ys = p.outlineY(selected);
                gc.setStroke(GOLD);
                gc.setLineWidth(2);
                strokeOutline(gc, xs, ys);
                // strokeOutline rewrote xs and ys to canvas coordinates in place, so the handles
                // here are placed from those values. The grabbed corner is drawn white.
                for (int i = 0; i < xs.length; i++) {
                    double cx = xs[i], cy = ys[i];
                    gc.setFill(i == grabCorner ? Color.WHITE : GOLD);
                    gc.fillRect(cx - CORNER_R, cy - CORNER_R, CORNER_R * 2, CORNER_R * 2);
                    gc.setStroke(Color.BLACK);
                    gc.setLineWidth(1);
                    gc.strokeRect(cx - CORNER_R, cy - CORNER_R, CORNER_R * 2, CORNER_R * 2);
                }
                double w = plaqueWidth(selected.displayName());
                gc.setStroke(lastGrab == Grab.PLAQUE ? Color.WHITE : GOLD);
                gc.setLineWidth(2);
                gc.setLineDashes(5, 3);
                gc.strokeRect(plaqueX(selected) - w / 2 - 3, plaqueY(selected) - PLAQUE_H / 2 - 3,
                    w + 6, PLAQUE_H + 6);
            }
        } else if (placeKey != null) {
            double w = canvas.getWidth(), h = canvas.getHeight();
            for (GuildFeature f : GuildFeature.values()) {
                if (f.key().equals(placeKey)) markSpot(gc, f.x(w), f.y(h), f.size(w));
            }
            for (ShopFeature f : ShopFeature.values()) {
                if (f.key().equals(placeKey)) markSpot(gc, f.x(w), f.y(h), f.size(w));
            }
        }
        gc.restore();

    }

    /**
     * Converts the given arrays from art units to canvas pixels in place before stroking them.
     */
    private void strokeOutline(GraphicsContext gc, double[] xs, double[] ys) {
        for (int i = 0; i < xs.length; i++) {
            xs[i] = artX + xs[i] * artScale;
            ys[i] = artY + ys[i] * artScale;
        }
        gc.strokePolygon(xs, ys, xs.length);

    }

    /**
     * Frames the spot 9 px outside its icon box and clears the dash pattern afterward.
     */
    private static void markSpot(GraphicsContext gc, double cx, double cy, double size) {
        gc.setStroke(GOLD);
        gc.setLineWidth(2);
        gc.setLineDashes(5, 3);
        gc.strokeRect(cx - size / 2 - 9, cy - size / 2 - 9, size + 18, size + 18);
        gc.setLineDashes();

    }

    /**
     * Measures the label with a Text node in the bold plaque font and adds 30 px of side padding.
     * Each label is measured once, and the static cache then answers.
     */
    private static double plaqueWidth(String label) {
        return PLAQUE_WIDTHS.computeIfAbsent(label, l -> {
            javafx.scene.text.Text probe = new javafx.scene.text.Text(l);
            probe.setFont(GameFont.of(javafx.scene.text.FontWeight.BOLD, PLAQUE_FONT));
            return probe.getLayoutBounds().getWidth() + 30;
        });

    }

    private static void drawPlaque(GraphicsContext gc, String label, double cx, double cy, boolean active) {
        drawCaptionPill(gc, label, cx, cy, plaqueWidth(label), PLAQUE_H, active, PLAQUE_FONT);

    }

    /**
     * While placing, features hidden for the current role are drawn too, so every spot can be
     * positioned.
     */
    private void drawGuildHall(GraphicsContext gc, double width, double height) {
        for (GuildFeature feature : GuildFeature.values()) {
            if (feature.visibleFor(guildRole) || placing()) {
                drawIconObject(gc, feature.iconName, feature.displayName,
                        feature.x(width), feature.y(height), feature.size(width),
                        feature == hoveredGuildFeature, feature.enabledFor(guildRole));
            }
        }

    }

    private void drawAlchemyShop(GraphicsContext gc, double width, double height) {
        for (ShopFeature feature : ShopFeature.values()) {
            drawIconObject(gc, feature.iconName, feature.displayName,
                    feature.x(width), feature.y(height), feature.size(width),
                    feature == hoveredShopFeature, true);
        }

    }

    /**
     * The box is rounded to whole pixels for crisp edges. A disabled feature dims its slot to 60%
     * and its icon to 38%. The tag sits 28 px below the icon.
     */
    private void drawIconObject(GraphicsContext gc, String iconName, String label,
            double centerX, double centerY, double size, boolean active, boolean enabled) {
        double x = Math.round(centerX - size / 2);
        double y = Math.round(centerY - size / 2);
        loadPieces();
        if (slotPiece != null && !slotPiece.isError()) {
            gc.setGlobalAlpha(enabled ? 1.0 : 0.6);
            org.example.kardgame.ui.ForgeTheme.drawSlices(gc, slotPiece,
                x - 5, y - 5, size + 10, size + 10,
                new double[] { 18, 18, 18, 18 }, new double[] { 7, 7, 7, 7 });
            gc.setGlobalAlpha(1.0);
            if (active) {
                gc.setStroke(HOVER);
                gc.setLineWidth(2);
                gc.strokeRoundRect(x - 6, y - 6, size + 12, size + 12, 12, 12);
            }
        } else {
            gc.setFill(Color.web("#0d0d0d", enabled ? 0.82 : 0.56));
            gc.fillRoundRect(x - 5, y - 5, size + 10, size + 10, 10, 10);
            gc.setStroke(active ? HOVER : PANEL_BORDER);
            gc.setLineWidth(active ? 3 : 1);
            gc.strokeRoundRect(x - 5, y - 5, size + 10, size + 10, 10, 10);
        }

        Image icon = loadIcon(iconName);
        if (icon != null && !icon.isError()) {
            gc.setGlobalAlpha(enabled ? 1.0 : 0.38);
            gc.drawImage(icon, x, y, size, size);
            gc.setGlobalAlpha(1.0);
        } else {
            gc.setFill(enabled ? GOLD : DIM);
            gc.fillOval(x + size * 0.2, y + size * 0.2, size * 0.6, size * 0.6);
        }

        drawTag(gc, label, centerX, y + size + 28, active && enabled);

    }

    /**
     * Width is at least 142 px, or 168 when active, and grows at 8.5 px per character. "Delete
     * Guild" has 12 characters, 102 px, so it gets 142.
     */
    private void drawTag(GraphicsContext gc, String text, double centerX, double y, boolean active) {
        double tagWidth = Math.max(active ? 168 : 142, text.length() * 8.5);
        double tagHeight = active ? 26 : 23;
        drawCaptionPill(gc, text, centerX, y + 4 - tagHeight / 2, tagWidth, tagHeight,
            active, active ? 15 : 13);

    }

    public void show(Stage primaryStage, UserAccount account, Object extra1,
                     Object extra2, Object extra3, Object extra4) {
    }

    /**
     * due is asked after each show; onDone runs whenever the tour ends, whether skipped or
     * finished.
     */
    public void setTour(java.util.function.BooleanSupplier due, Runnable onDone) {
        this.tourDue = due;
        this.onTourDone = onDone;

    }

    /**
     * Leaving town pauses the effect of the tour on clicks and highlights without resetting
     * tourAt.
     */
    private boolean touring() {
        return tourAt >= 0 && mode == SceneMode.TOWN;

    }

    /**
     * Does nothing before the first show. Otherwise it switches to town and closes any popup
     * first, so the tour panel isn't hidden under a popup.
     */
    public void startTour() {
        if (root == null) return;
        if (mode != SceneMode.TOWN) enterTown();
        closePopup();
        tourAt = 0;
        showTourStop();

    }

    /**
     * Rebuilds the panel for each stop. With tourAt below zero it only removes the panel and
     * redraws. Back is disabled on the first stop, and Next becomes Finish on the last.
     */
    private void showTourStop() {
        if (tourPanel != null) root.getChildren().remove(tourPanel);
        tourPanel = null;
        if (tourAt < 0) {
            render();
            return;
        }
        TourStop stop = TOUR.get(tourAt);
        boolean last = tourAt == TOUR.size() - 1;
        Label who = org.example.kardgame.ui.ForgeTheme.label("The Steward", "forge-heading");
        Label count = org.example.kardgame.ui.ForgeTheme.label(
            (tourAt + 1) + " / " + TOUR.size(), "forge-caption");
        HBox head = org.example.kardgame.ui.ForgeTheme.row(10, who, org.example.kardgame.ui.ForgeTheme.spacer(), count);
        head.setAlignment(Pos.CENTER_LEFT);
        Label text = org.example.kardgame.ui.ForgeTheme.label(stop.text(), "forge-text");
        text.setWrapText(true);
        text.setMinHeight(javafx.scene.layout.Region.USE_PREF_SIZE);
        Button skip = org.example.kardgame.ui.ForgeTheme.quietButton("Skip tour");
        skip.setOnAction(e -> endTour());
        Button back = org.example.kardgame.ui.ForgeTheme.quietButton("Back");
        back.setDisable(tourAt == 0);
        back.setOnAction(e -> { tourAt--; showTourStop(); });
        Button next = org.example.kardgame.ui.ForgeTheme.button(last ? "Finish" : "Next");
        next.setOnAction(e -> { if (last) endTour(); else { tourAt++; showTourStop(); } });
        HBox buttons = org.example.kardgame.ui.ForgeTheme.row(10, skip, org.example.kardgame.ui.ForgeTheme.spacer(), back, next);
        buttons.setAlignment(Pos.CENTER_RIGHT);
        VBox panel = org.example.kardgame.ui.ForgeTheme.styled(
            org.example.kardgame.ui.ForgeTheme.skin(new VBox(10, head, text, buttons)), "forge-panel");
        panel.setPadding(new Insets(14, 18, 14, 18));
        panel.setPrefWidth(560);
        panel.setMaxSize(560, javafx.scene.layout.Region.USE_PREF_SIZE);
        // The bar is 96 tall above a 16px foot margin; a 136 bottom margin
        // keeps the panel clear of it. Buildings labelled high on the map get
        // the panel at the bottom, lower ones get it at the top.
        boolean high = stop.building() != null
            && stop.building().labelY() < 558;
        // A stop without a building centres the panel, lifted 136 px off the bottom.
        if (stop.building() == null) {
            StackPane.setAlignment(panel, Pos.CENTER);
            StackPane.setMargin(panel, new Insets(0, 0, 136, 0));
        } else if (high) {
            StackPane.setAlignment(panel, Pos.BOTTOM_CENTER);
            StackPane.setMargin(panel, new Insets(0, 18, 142, 412));
        } else {
            StackPane.setAlignment(panel, Pos.TOP_CENTER);
            StackPane.setMargin(panel, new Insets(24, 0, 0, 0));
        }
        tourPanel = panel;
        root.getChildren().add(panel);
        // Keyboard focus lands on Next.
        next.requestFocus();
        render();

    }

    /**
     * Clearing tourAt first means showTourStop removes the panel, and the redraw drops the tour
     * highlights before onTourDone runs.
     */
    private void endTour() {
        tourAt = -1;
        showTourStop();
        if (onTourDone != null) onTourDone.run();

    }

    private static double barX() {
        return 412;
    }

    /**
     * The bar's top edge: 16 px foot margin plus the 96 px bar height, so 688 at a height of 800.
     */
    private static double barY(double sceneHeight) {
        return sceneHeight - 16 - BAR_H;
    }

    /**
     * Splits the width right of barX, less 44 px of margins, among the bar buttons, up to 104 px
     * each. At 1280 wide: 824 px over 10 buttons (11 for dev) gives 82.4 px (74.9 for dev).
     */
    private static double slot(double sceneWidth) {
        double room = sceneWidth - barX() - 16 - 28;
        return Math.min(BAR_SLOT_MAX, room / TownAction.bar().size());
    }

    /**
     * The glow image with its offset from the art origin, its size in canvas pixels, and the
     * artScale it was baked at.
     */
    private record Highlight(javafx.scene.image.Image image, double x, double y,
            double w, double h, double scale) { }

    private enum Grab { NONE, PLAQUE, OUTLINE, CORNER, SPOT }

    /**
     * Ordinals double as the placement panel's scene indexes, so the order here is shared with the
     * panel.
     */
    private enum SceneMode {
        TOWN,
        GUILD_HALL,
        ALCHEMY_SHOP
    }

    private enum GuildRole {
        NONE("No Guild"),
        OWNER("Owner"),
        MODERATOR("Moderator");

        private final String displayName;

        GuildRole(String displayName) {
            this.displayName = displayName;
        }
    }

    /**
     * A stop built with at names a building and no buttons; a stop built with bar names buttons
     * and no building.
     */
    private record TourStop(StaticMapLocation building,
            java.util.List<TownAction> buttons, String text) {
        static TourStop at(StaticMapLocation b, String text) {
            return new TourStop(b, java.util.List.of(), text);
        }
        static TourStop bar(String text, TownAction... buttons) {
            return new TourStop(null, java.util.List.of(buttons), text);
        }
    }

    /**
     * Enum order sets the bar's slot order. Entries with onBar false stay off the bar and are
     * reached only through buildings.
     */
    private enum TownAction {
        GRIMOIRE("Grimoire", "grimoire", true),
        GUIDE("Guide", "guide", true),
        SHOP("Shop", "shop", true),
        QUESTS("Quests", "guide", true),
        REPUTATION("Reputation", "guild_owner", true),
        SEAPORT("Seaport", "anchor", true),
        DUEL("Battle Room", "duel", false),
        ARENA("Arena", "arena", false),
        CHALLENGE_HALL("Challenge Hall", "challenge_hall", false),
        CAMPAIGN("Campaign", "campaign", true),
        AUCTION("Auction House", "auction", false),
        BAG("Hero", "bag", true),
        BATTLE_LOG("Battle Log", "battle_log", true),
        SETTINGS("Settings", "settings", true),
        DEV("Dev", "dev", true);

        private final String displayName;
        private final String iconName;
        private final boolean onBar;

        /**
         * Recomputed on every call. DEV is included only for dev sessions, which shifts every
         * later slot.
         */
        private static java.util.List<TownAction> bar() {
            return Arrays.stream(values())
                .filter(a -> a.onBar && (a != DEV || org.example.kardgame.dev.DevAccess.isDev()))
                .toList();
        }

        TownAction(String displayName, String iconName, boolean onBar) {
            this.displayName = displayName;
            this.iconName = iconName;
            this.onBar = onBar;
        }

        /**
         * -1 for actions not on the bar; contains then rejects every point.
         */
        private int slotIndex() {
            return bar().indexOf(this);
        }

        /**
         * Slot centre. With an 82.4 px slot, index 2 lies at 412 + 14 + 82.4 * 2.5 = 632.
         */
        private double x(double sceneWidth) {
            return barX() + BAR_PAD + slot(sceneWidth) * (slotIndex() + 0.5);
        }

        private double y(double sceneHeight) {
            return barY(sceneHeight) + BAR_ICON_Y;
        }

        private double size(double sceneWidth) {
            return BAR_ICON;
        }

        /**
         * The hit area is the whole slot column at full bar height, not just the medallion.
         */
        private boolean contains(double pointX, double pointY, double sceneWidth, double sceneHeight) {
            if (slotIndex() < 0) return false;
            double left = barX() + BAR_PAD + slot(sceneWidth) * slotIndex();
            double top = barY(sceneHeight);
            return pointX >= left && pointX <= left + slot(sceneWidth)
                && pointY >= top && pointY <= top + BAR_H;
        }
    }

    /**
     * The x and y ratios are default screen fractions. ScenePlacements can override them through
     * the feature's key. OWNER and MODERATOR share one spot, and visibleFor shows at most one of
     * them.
     */
    private enum GuildFeature {
        JOIN_GUILD("Join Guilds", "join_guild", 0.40, 0.47),
        CREATE_GUILD("Create Guild", "create_guild", 0.60, 0.47),
        GUILD_SHOP("Guild Shop", "guild_shop", 0.22, 0.34),
        GUILD_WAR("Guild War", "guild_war", 0.50, 0.43),
        OWNER("Owner", "guild_owner", 0.50, 0.22),
        MODERATOR("Moderator", "guild_moderator", 0.50, 0.22),
        TRANSFER_OWNERSHIP("Transfer", "transfer_ownership", 0.78, 0.34),
        DELETE_GUILD("Delete Guild", "delete_guild", 0.78, 0.68);

        private final String displayName;
        private final String iconName;
        private final double xRatio;
        private final double yRatio;

        GuildFeature(String displayName, String iconName, double xRatio, double yRatio) {
            this.displayName = displayName;
            this.iconName = iconName;
            this.xRatio = xRatio;
            this.yRatio = yRatio;
        }

        private double x(double sceneWidth) {
            return sceneWidth * ScenePlacements.current().spotX(key(), xRatio);
        }

        private double y(double sceneHeight) {
            return sceneHeight * ScenePlacements.current().spotY(key(), yRatio);
        }

        /**
         * 7% of the width, kept between 64 and 92 px: 1280 px wide gives 89.6.
         */
        private double size(double sceneWidth) {
            return Math.max(64, Math.min(92, sceneWidth * 0.07));
        }

        private boolean contains(double pointX, double pointY, double sceneWidth, double sceneHeight) {
            double size = size(sceneWidth);
            double x = x(sceneWidth) - size / 2;
            double y = y(sceneHeight) - size / 2;
            return pointX >= x && pointX <= x + size && pointY >= y && pointY <= y + size;
        }

        private String key() {
            return "guild." + name();
        }

        /**
         * With no guild only Join, Create, War and Shop show. In a guild Join and Create hide,
         * only the badge matching the role shows, and every other feature shows.
         */
        private boolean visibleFor(GuildRole role) {
            if (role == GuildRole.NONE) {
                return this == JOIN_GUILD || this == CREATE_GUILD || this == GUILD_WAR || this == GUILD_SHOP;

            }
            if (this == JOIN_GUILD || this == CREATE_GUILD) return false;
            if (this == OWNER) return role == GuildRole.OWNER;
            if (this == MODERATOR) return role == GuildRole.MODERATOR;
            return true;

        }

        /**
         * && binds before ||, so Transfer and Delete need OWNER and everything else is always
         * enabled. A moderator on Delete Guild gets false || false = false.
         */
        private boolean enabledFor(GuildRole role) {
            return this != TRANSFER_OWNERSHIP && this != DELETE_GUILD || role == GuildRole.OWNER;

        }
    }

    /**
     * The single shop feature; its key is "shop." plus its name, and its x and y ratios can be
     * overridden the same way as the guild spots.
     */
    private enum ShopFeature {
        BROWSE_WARES("Browse Wares", "guild_shop", 0.50, 0.58);

        private final String displayName;
        private final String iconName;
        private final double xRatio;
        private final double yRatio;

        private String key() {
            return "shop." + name();
        }

        ShopFeature(String displayName, String iconName, double xRatio, double yRatio) {
            this.displayName = displayName;
            this.iconName = iconName;
            this.xRatio = xRatio;
            this.yRatio = yRatio;
        }

        private double x(double sceneWidth) {
            return sceneWidth * ScenePlacements.current().spotX(key(), xRatio);
        }

        private double y(double sceneHeight) {
            return sceneHeight * ScenePlacements.current().spotY(key(), yRatio);
        }

        private double size(double sceneWidth) {
            return Math.max(64, Math.min(92, sceneWidth * 0.07));
        }

        private boolean contains(double pointX, double pointY, double sceneWidth, double sceneHeight) {
            double size = size(sceneWidth);
            double x = x(sceneWidth) - size / 2;
            double y = y(sceneHeight) - size / 2;
            return pointX >= x && pointX <= x + size && pointY >= y && pointY <= y + size;
        }
    }
}

/*
 * Builds the Campaign screen and rebuilds it from scratch each time its state changes. `show`
 * stores the stage, player, wallet and back callback. `redraw` then picks one of three bodies: the
 * world tiles, the Skill Test cards, or a campaign map beside a node-detail panel. It wraps the
 * body with a tab strip and the bottom bar. The mutable fields (campaign, skillTest, route,
 * selected, notice, lastLoot) are the whole screen state; most handlers change them and call
 * `redraw`. Fights are started through the service and handed to GameWindow, and an AnimationTimer
 * polls the board until it ends so the result can be graded. `show` must run before any `redraw`,
 * since the stage reference and wallet come from it.
 */
package org.example.kardgame.campaign.view;

import java.util.List;
import java.util.Map;
import java.util.Optional;

import javafx.beans.binding.Bindings;
import javafx.beans.binding.DoubleBinding;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.ScrollPane;
import javafx.scene.effect.DropShadow;
import javafx.scene.layout.FlowPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;
import javafx.scene.layout.Priority;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.scene.shape.Circle;
import javafx.stage.Stage;

import org.example.kardgame.arena.view.ArenaTheme;
import org.example.kardgame.battleroom.service.RoomDecks;
import org.example.kardgame.campaign.model.Campaign;
import org.example.kardgame.campaign.model.CampaignNode;
import org.example.kardgame.campaign.model.Stamina;
import org.example.kardgame.campaign.service.CampaignProgress;
import org.example.kardgame.campaign.service.CampaignService;
import org.example.kardgame.gameplay.model.enums.GameMode;
import org.example.kardgame.gameplay.model.enums.PlayerId;
import org.example.kardgame.gameplay.view.GameWindow;
import org.example.kardgame.gameplay.view.grimoire.GrimoireView;
import org.example.kardgame.gameplay.view.sprite.SpriteRegistry;
import org.example.kardgame.gameplay.view.sprite.SpriteSheet;
import org.example.kardgame.gameplay.view.sprite.SpriteState;
import org.example.kardgame.ui.ForgeTheme;
import org.springframework.stereotype.Component;

/**
 * The Campaign screen: the world's campaign tiles (plus the Skill Test tab),
 * and once a campaign is picked its map with the Light and Dark routes, star
 * chests in the bottom bar and each story stage showing its boss. Right panel:
 * selected node's detail and its actions, including the sweep button for
 * 3-star nodes.
 */
@Component
public class CampaignView {

    // Logical map size and node radii.
    private static final double MAP_W = 900, MAP_H = 520;
    /**
     * Circle radii in logical map pixels: story stages use a boss portrait of STORY_R, elites and
     * farm gears draw smaller dashed circles.
     */
    private static final double STORY_R = 34, ELITE_R = 22, FARM_R = 15;

    /**
     * Lit and unlit star colours, shared by the map star rows, the side panel's star goals and the
     * bottom bar count.
     */
    private static final String STAR_ON = "#5ce05a";
    private static final String STAR_OFF = "#3a3a3a";

    private final CampaignService service;
    /**
     * Not final: it is fetched again from the service on every redraw, so stamina and stars shown
     * are never older than the last render.
     */
    private CampaignProgress progress;
    private final GameWindow gameWindow;
    private final RoomDecks decks;
    private final GrimoireView grimoire;
    private final SpriteRegistry sprites;
    private final InventoryBagView bagView;
    private final org.example.kardgame.auth.service.PlayerLevelService levels;

    private Stage stageRef;
    private String username;
    private org.example.kardgame.shop.model.PlayerWallet wallet;
    private org.example.kardgame.shop.model.CardInventory inventory;
    private Runnable onBack;

    /**
     * Together with skillTest, this decides which of the three screens `redraw` builds.
     */
    private Campaign campaign;                      // null = world tiles
    // Skill Test playtesting: four enemy bots sharing one class's skill cards.
    private boolean skillTest;
    /**
     * The order of this array is the order of the Skill Test cards on screen.
     */
    private static final org.example.kardgame.gameplay.model.spell.mythos.SkillClass[] TEST_CLASSES = {
            org.example.kardgame.gameplay.model.spell.mythos.SkillClass.WARRIOR,
            org.example.kardgame.gameplay.model.spell.mythos.SkillClass.MAGE,
            org.example.kardgame.gameplay.model.spell.mythos.SkillClass.RANGER,
            org.example.kardgame.gameplay.model.spell.mythos.SkillClass.PRIEST};
    /**
     * Reset to LIGHT whenever a campaign tile is opened; the Dark tab can only be picked when
     * progress reports that route open.
     */
    private Campaign.Route route = Campaign.Route.LIGHT;
    /**
     * The clicked map node, or null for the route overview in the side panel. Every route or
     * campaign change clears it, so a selected node always belongs to the route being shown.
     */
    private CampaignNode selected;
    /**
     * One-shot status message: set by actions, shown by the next bottomBar, then cleared there, so
     * it survives exactly one render.
     */
    private String notice;
    /**
     * Chooses the error styling for the notice; it is set alongside every assignment of notice.
     */
    private boolean noticeBad;

    public CampaignView(CampaignService service, GameWindow gameWindow, RoomDecks decks, GrimoireView grimoire,
                        SpriteRegistry sprites, InventoryBagView bagView,
                        org.example.kardgame.auth.service.PlayerLevelService levels) {
        this.service = service;
        this.gameWindow = gameWindow;
        this.decks = decks;
        this.grimoire = grimoire;
        this.sprites = sprites;
        this.bagView = bagView;
        this.levels = levels;
    }

    /**
     * Entry point from the town screen. `onBack` is what the "Back to town" button runs when no
     * campaign is open.
     */
    public void show(Stage stage, String username, org.example.kardgame.shop.model.PlayerWallet wallet,
                     org.example.kardgame.shop.model.CardInventory inventory, Runnable onBack) {
        this.stageRef = stage;
        this.username = username;
        this.wallet = wallet;
        this.inventory = inventory;
        this.onBack = onBack;
        this.progress = service.progress();
        redraw();
    }

    /**
     * Set only by wins (campaign or Skill Test). Defeats leave it alone, so the panel keeps
     * showing the previous win's loot after a loss.
     */
    private Map<String, Integer> lastLoot; // loot from the last win, shown in the side panel

    /**
     * Replaces the stage's scene with a freshly built one. Nothing is patched in place, so any
     * state change must be followed by a call here to become visible.
     */
    private void redraw() {
        progress = service.progress(); // stamina refresh between renders
        String screenTitle;
        Node strip, body;
        if (campaign == null && skillTest) {
            screenTitle = "Campaign  ·  Skill Test";
            strip = worldStrip();
            body = skillTests();
        } else if (campaign == null) {
            screenTitle = "Campaign  ·  World";
            strip = worldStrip();
            body = world();
        } else {
            screenTitle = campaign.title() + "  ·  " + campaign.place();
            strip = mapStrip();
            // Map on the left, detail panel on the right; both take spare width through their
            // Hgrow settings.
            body = new HBox(14, map(), side());
        }

        // The back button depends on depth. On the world or Skill Test view it leaves through
        // onBack. Inside a campaign it only clears campaign and selection and redraws, which
        // returns to the world tiles.
        StackPane root = ForgeTheme.screen(
                org.example.kardgame.ui.UiSkin.Wallpaper.WAR_COUNCIL,
                ForgeTheme.window(screenTitle, campaign == null ? "Back to town" : "Back to the World",
                        campaign == null ? onBack : () -> { campaign = null; selected = null; redraw(); },
                        strip, body, bottomBar()),
                new javafx.geometry.Insets(18, 22, 128, 22));

        Scene scene = new Scene(root);
        stageRef.setTitle("Cards of Magic - Campaign");
        org.example.kardgame.ScreenSwitcher.show(stageRef, scene);
        stageRef.show();
    }

    // --- the world -----------------------------------------------------------

    private Node worldStrip() {
        // Each tab's selected look comes from skillTest, and clicking just flips the flag and
        // redraws.
        Button worldTab = ForgeTheme.tab("World", !skillTest);
        worldTab.setOnAction(e -> { skillTest = false; redraw(); });
        Button testTab = ForgeTheme.tab("Skill Test", skillTest);
        testTab.setOnAction(e -> { skillTest = true; redraw(); });
        javafx.scene.layout.HBox strip = ForgeTheme.tabStrip(worldTab, testTab);
        // The caption on the right of the strip changes with the active tab.
        javafx.scene.control.Label tag = ArenaTheme.text(
                skillTest ? "Playtesting: 4v4, the four enemies share one class's skill cards. No stamina, no rewards."
                        : "One campaign per race. Malkuth first; clearing it opens the rest.",
                12, "#b9a58a", false);
        tag.setPadding(new javafx.geometry.Insets(0, 0, 8, 0));
        strip.getChildren().addAll(ArenaTheme.spacer(), tag);
        return strip;
    }

    /**
     * One tile per Campaign constant, in declaration order, in a wrapping grid that scrolls
     * vertically.
     */
    private Node world() {
        FlowPane grid = new FlowPane(12, 12);
        grid.setPadding(new javafx.geometry.Insets(8));
        for (Campaign c : Campaign.values()) {
            grid.getChildren().add(tile(c));
        }
        ScrollPane scroll = new ScrollPane(grid);
        scroll.setFitToWidth(true);
        return scroll;
    }

    private Node tile(Campaign c) {
        // Locked tiles get the locked style, 55% opacity and a tooltip, but no click handler, so
        // they cannot be opened.
        boolean open = progress.campaignOpen(c);
        VBox card = open ? ForgeTheme.styled(new VBox(6), "forge-panel") : ForgeTheme.locked(new VBox(6));
        card.setPadding(new javafx.geometry.Insets(10, 12, 12, 12));
        card.setPrefWidth(300);

        // The tile face is the boss of stage index 6 on the Light route, the stage shown as "Stage
        // 7" in the side panel.
        StackPane face = new StackPane(portrait(c.boss(Campaign.Route.LIGHT, 6), 46, c.accent()));
        javafx.scene.control.Label name = ArenaTheme.text((open ? "" : "🔒 ") + c.title(),
                15, open ? "#f5ead2" : "#b9a58a", true);
        name.setWrapText(true);
        VBox head = new VBox(2, name, ArenaTheme.text(c.place(), 12, c.accent(), true));
        HBox top = ArenaTheme.row(10, face, head);

        String races = c.homeRaces().stream().map(r -> r.getDisplayName())
                .collect(java.util.stream.Collectors.joining(" + "));
        javafx.scene.control.Label kind = ArenaTheme.text(races + (c.story() ? "  ·  story" : "  ·  race fight")
                + "  ·  " + c.shape().displayName(), 11, "#e2d3b4", false);

        // The "/21" maxima are fixed here and in bottomBar; the counts come from progress per
        // route.
        HBox stars = ArenaTheme.row(8,
                ArenaTheme.text("★ " + progress.routeStars(c, Campaign.Route.LIGHT) + "/21", 12, STAR_ON, true),
                ArenaTheme.text("☾ " + progress.routeStars(c, Campaign.Route.DARK) + "/21", 12, "#b48be8", true),
                ArenaTheme.spacer(),
                ArenaTheme.text("Sigils: " + service.sigilCards(c).size(), 11, "#b9a58a", false));

        card.getChildren().addAll(top, kind, stars);
        if (open) {
            card.setCursor(javafx.scene.Cursor.HAND);
            // Opening a campaign always starts on the Light route with no node selected.
            card.setOnMouseClicked(e -> {
                campaign = c;
                route = Campaign.Route.LIGHT;
                selected = null;
                redraw();
            });
        } else {
            card.setOpacity(0.55);
            javafx.scene.control.Tooltip.install(card, new javafx.scene.control.Tooltip(
                    "Clear Malkuth's last stage to open this campaign."));
        }
        return card;
    }

    // --- skill test ------------------------------------------------------------

    private Node skillTests() {
        FlowPane grid = new FlowPane(12, 12);
        grid.setPadding(new javafx.geometry.Insets(8));
        for (org.example.kardgame.gameplay.model.spell.mythos.SkillClass cls : TEST_CLASSES) {
            // Counts every catalog skill of this class. The per-enemy figure divides by the four
            // enemy seats and rounds half up, e.g. 18 skills gives 4.5, which shows as 5.
            long count = org.example.kardgame.gameplay.model.spell.mythos.SkillCatalog.all().stream()
                    .filter(d -> d.cls() == cls).count();
            // RANGER is the one class shown under a different name here and in the tester names.
            String name = cls == org.example.kardgame.gameplay.model.spell.mythos.SkillClass.RANGER
                    ? "Rogue (Ranger)" : cls.displayName();
            VBox card = ForgeTheme.styled(new VBox(6), "forge-panel");
            card.setPadding(new javafx.geometry.Insets(10, 12, 12, 12));
            card.setPrefWidth(300);
            card.getChildren().addAll(
                    ArenaTheme.text("All " + name + " skills", 15, cls.hexColor(), true),
                    ArenaTheme.text("4v4  ·  you + 3 bot allies vs 4 bots", 12, "#e2d3b4", false),
                    ArenaTheme.text("The enemies split all " + count + " " + name
                            + " skill cards (top rank), about " + Math.round(count / 4.0)
                            + " each, every one different; creatures fill their decks.", 11, "#b9a58a", false));
            ((javafx.scene.control.Label) card.getChildren().get(2)).setWrapText(true);
            card.setCursor(javafx.scene.Cursor.HAND);
            card.setOnMouseClicked(e -> fightSkillTest(cls));
            grid.getChildren().add(card);
        }
        ScrollPane scroll = new ScrollPane(grid);
        scroll.setFitToWidth(true);
        return scroll;
    }

    /**
     * Starts a 4v4 in which the human holds seat PLAYER_1, the other team-1 seats are medium bot
     * allies, and every other seat is a medium bot with a share of the chosen class's skills.
     */
    private void fightSkillTest(org.example.kardgame.gameplay.model.spell.mythos.SkillClass cls) {
        service.startSkillTest();
        // Falls back to a generated filler deck when the player has no saved deck, so the fight
        // can always start.
        java.util.List<org.example.kardgame.gameplay.model.card.Card> mine = grimoire.loadSavedPlayerDeck();
        if (mine.isEmpty()) mine = decks.fillerDeck(username);
        // One time-based seed per test. Each seat offsets it by its ordinal times 131 (allies) or
        // 977 (enemies), so seats get different decks and each test differs from the last.
        long seed = System.nanoTime();
        Map<PlayerId, java.util.List<org.example.kardgame.gameplay.model.card.Card>> seatDecks = new java.util.LinkedHashMap<>();
        Map<PlayerId, String> names = new java.util.LinkedHashMap<>();
        Map<PlayerId, org.example.kardgame.gameplay.controller.BotDifficulty> bots = new java.util.LinkedHashMap<>();
        String name = cls == org.example.kardgame.gameplay.model.spell.mythos.SkillClass.RANGER
                ? "Rogue" : cls.displayName();
        // `ally` is pre-incremented, so allies are named from "Ally 1". `enemy` is passed to
        // skillTestDeck before it increments, so "Tester 1" gets share index 0 of 4, "Tester 2"
        // index 1, and so on.
        int enemy = 0, ally = 0;
        // Seat order follows the 4v4 slot list, and the LinkedHashMaps keep that order for the
        // board.
        for (PlayerId seat : GameMode.FOUR_VS_FOUR.slots()) {
            if (seat == PlayerId.PLAYER_1) {
                seatDecks.put(seat, mine); names.put(seat, username);
            } else if (seat.teamNumber() == 1) {
                seatDecks.put(seat, decks.botDeck(seed + seat.ordinal() * 131L,
                        org.example.kardgame.gameplay.controller.BotDifficulty.MEDIUM));
                names.put(seat, "Ally " + (++ally));
                bots.put(seat, org.example.kardgame.gameplay.controller.BotDifficulty.MEDIUM);
            } else {
                seatDecks.put(seat, decks.skillTestDeck(cls, enemy++, 4, seed + seat.ordinal() * 977L));
                names.put(seat, name + " Tester " + enemy);
                bots.put(seat, org.example.kardgame.gameplay.controller.BotDifficulty.MEDIUM);
            }
        }
        gameWindow.setBotDifficulties(bots); // every seat but the player's is a bot
        gameWindow.initializeMultiplayer(stageRef, GameMode.FOUR_VS_FOUR, seatDecks, names,
                bots.keySet(), grimoire.resolvePlayerClass(), this::redraw);
        org.example.kardgame.gameplay.model.game.GameState state = gameWindow.getGameState();
        if (state == null) return; // the battle board did not open
        // Polls once per frame. It stops on its own when the board's state object is no longer
        // this one (the player quit or another game started), or once the game is over.
        new javafx.animation.AnimationTimer() {
            @Override public void handle(long now) {
                if (gameWindow.getGameState() != state) { stop(); return; }
                if (!state.isGameOver()) return;
                stop();
                // A winning team is compared against team 1. Without one, the win goes by the
                // winner seat's team number, so an allied bot's win also counts.
                boolean won = state.getWinnerTeam() != null
                        ? state.getWinnerTeam() == state.getTeam1()
                        : (state.getWinnerId() != null && state.getWinnerId().teamNumber() == 1);
                if (won) {
                    try {
                        // The service may refuse the loot with IllegalStateException; its message
                        // becomes the notice. Nothing redraws here, so the notice appears on the
                        // next render.
                        Map<String, Integer> loot = service.skillTestLoot(wallet, inventory);
                        lastLoot = loot;
                        notice = "Skill Test won: " + lootLine(loot) + ".";
                        noticeBad = false;
                    } catch (IllegalStateException refused) {
                        notice = "Skill Test won, but " + refused.getMessage();
                        noticeBad = true;
                    }
                } else {
                    notice = "Skill Test lost: no loot.";
                    noticeBad = true;
                }
            }
        }.start();
    }

    // --- the map -------------------------------------------------------------

    private Node mapStrip() {
        // One tab per route. Locked routes are disabled and explain the 21-star Light requirement;
        // switching route clears the selection.
        HBox strip = ForgeTheme.tabStrip();
        for (Campaign.Route r : Campaign.Route.values()) {
            boolean open = progress.routeOpen(campaign, r);
            Button tab = ForgeTheme.tab((open ? "" : "🔒 ") + "⇄ " + campaign.routeName(r), r == route);
            tab.setDisable(!open);
            if (!open) tab.setTooltip(new javafx.scene.control.Tooltip("Opens at 21★ on the Light route."));
            tab.setOnAction(e -> { route = r; selected = null; redraw(); });
            strip.getChildren().add(tab);
        }
        // A second way back to the world tiles, doing the same as the window's back button.
        Button world = ForgeTheme.tab("World", false);
        world.setOnAction(e -> { campaign = null; selected = null; redraw(); });
        javafx.scene.control.Label tag = ArenaTheme.text(
                campaign.story() ? "The Mirror flips the Sephirot and the Qlippoth"
                        : "A race fight: the Mirror swaps which side you face",
                12, "#b9a58a", false);
        tag.setPadding(new javafx.geometry.Insets(0, 0, 8, 0));
        strip.getChildren().addAll(world, ArenaTheme.spacer(), tag);
        return strip;
    }

    private Node map() {
        Pane pane = new Pane();
        // Min, pref and max are all pinned to the logical size, so layout never resizes the map;
        // fitting to the window is done only by the scale binding below.
        pane.setPrefSize(MAP_W, MAP_H);
        pane.setMinSize(MAP_W, MAP_H);
        pane.setMaxSize(MAP_W, MAP_H);

        javafx.scene.paint.Color accent = javafx.scene.paint.Color.web(campaign.accent());
        // A diagonal gradient from a fixed route colour (teal for Light, purple-black for Dark)
        // into the campaign accent, darker on the Dark route.
        javafx.scene.shape.Rectangle bg = new javafx.scene.shape.Rectangle(MAP_W, MAP_H,
                new javafx.scene.paint.LinearGradient(0, 0, 1, 1, true, javafx.scene.paint.CycleMethod.NO_CYCLE,
                        new javafx.scene.paint.Stop(0, javafx.scene.paint.Color.web(
                                route == Campaign.Route.LIGHT ? "#10303c" : "#1a0f22")),
                        new javafx.scene.paint.Stop(1, accent.deriveColor(0, 0.6, route == Campaign.Route.LIGHT ? 0.35 : 0.2, 1))));
        bg.setArcWidth(14);
        bg.setArcHeight(14);
        pane.getChildren().add(bg);
        // Decorations are added before the rails and nodes, so they sit underneath them.
        decorate(pane, accent);

        // Rails first (beneath nodes): dark casing, gold fill, lit when open.
        List<CampaignNode> rail = service.rail(campaign, route);
        // Connects consecutive rail nodes in the service's order; a rail of zero or one node draws
        // no lines.
        for (int i = 1; i < rail.size(); i++) {
            CampaignNode a = rail.get(i - 1), b = rail.get(i);
            // Two strokes: dark casing, then the fill (gold when the onward node is open, dim otherwise).
            for (double[] stroke : new double[][]{{9, 0}, {5, 1}}) {
                javafx.scene.shape.Line line = new javafx.scene.shape.Line(px(a), py(a), px(b), py(b));
                line.setStrokeWidth(stroke[0]);
                line.setStrokeLineCap(javafx.scene.shape.StrokeLineCap.ROUND);
                line.setStroke(stroke[1] == 0 ? javafx.scene.paint.Color.web("#0f0c08")
                        : progress.nodeOpen(b) ? javafx.scene.paint.Color.web("#d9a845")
                                : javafx.scene.paint.Color.web("#5a4a30"));
                pane.getChildren().add(line);
            }
        }
        // Nodes are added after every line, so they are drawn on top of the rails.
        for (CampaignNode n : rail) {
            pane.getChildren().add(node(n));
        }

        // Scale with the window: fit the 900x520 logical map into whatever
        // space the side panel leaves, keeping the aspect ratio. The scaled
        // Group sizes itself to the transformed bounds.
        StackPane slot = ForgeTheme.styled(new StackPane(new javafx.scene.Group(pane)), "forge-slot");
        slot.setMinSize(0, 0);
        slot.setPrefSize(MAP_W + 8, MAP_H + 8);
        HBox.setHgrow(slot, Priority.ALWAYS);
        // Scale factor is the smaller of the width and height ratios, floored at 0.3. It is 1.0
        // before the slot has a size. Example: a 600x520 inner area gives min(0.667, 1.0) = 0.667.
        DoubleBinding fit = Bindings.createDoubleBinding(() -> {
            javafx.geometry.Insets in = slot.getInsets();
            double w = slot.getWidth() - in.getLeft() - in.getRight();
            double h = slot.getHeight() - in.getTop() - in.getBottom();
            if (w <= 0 || h <= 0) return 1.0;
            return Math.max(0.3, Math.min(w / MAP_W, h / MAP_H));
        }, slot.widthProperty(), slot.heightProperty(), slot.insetsProperty());
        pane.scaleXProperty().bind(fit);
        pane.scaleYProperty().bind(fit);
        return slot;
    }

    /** Per-shape background flavor: faint celestial rings/marks. */
    private void decorate(Pane pane, javafx.scene.paint.Color accent) {
        org.example.kardgame.campaign.model.MapShape shape = campaign.shape();
        if (shape == org.example.kardgame.campaign.model.MapShape.SEAL_RING
                || shape == org.example.kardgame.campaign.model.MapShape.SUNDIAL
                || shape == org.example.kardgame.campaign.model.MapShape.SPIRAL) {
            Circle ring = new Circle(MAP_W / 2, MAP_H / 2, 223.6, javafx.scene.paint.Color.TRANSPARENT);
            ring.setStroke(accent.deriveColor(0, 1, 1, 0.25));
            ring.setStrokeWidth(3);
            pane.getChildren().add(ring);
        }
        if (shape == org.example.kardgame.campaign.model.MapShape.SUNDIAL) {
            Circle sun = new Circle(MAP_W / 2, MAP_H / 2, 46,
                    new javafx.scene.paint.RadialGradient(0, 0, 0.5, 0.5, 0.5, true,
                            javafx.scene.paint.CycleMethod.NO_CYCLE,
                            new javafx.scene.paint.Stop(0, javafx.scene.paint.Color.web("#fff3b0", 0.85)),
                            new javafx.scene.paint.Stop(1, javafx.scene.paint.Color.web("#f3a530", 0))));
            pane.getChildren().add(sun);
        }
    }

    /**
     * Builds one clickable map node positioned by px/py. Clicking selects it and redraws, which
     * re-highlights it with a glow.
     */
    private Node node(CampaignNode n) {
        boolean open = progress.nodeOpen(n);
        int stars = progress.stars(n);
        double r;
        StackPane face;
        if (n.kind() == CampaignNode.Kind.STORY) {
            r = STORY_R;
            face = new StackPane(portrait(n.boss(), r, campaign.accent()));
        } else {
            r = n.kind() == CampaignNode.Kind.ELITE ? ELITE_R : FARM_R;
            Circle gear = new Circle(r, javafx.scene.paint.Color.web(
                    n.kind() == CampaignNode.Kind.ELITE ? "#3b2350" : "#2a2418"));
            // Gears turn a lighter gold once any star is earned on them.
            gear.setStroke(javafx.scene.paint.Color.web(stars > 0 ? "#f3cd82" : "#d9a845"));
            gear.setStrokeWidth(n.kind() == CampaignNode.Kind.ELITE ? 4 : 3);
            // Dash lengths scale with the radius so elite and farm gears show the same toothed
            // pattern at different sizes.
            gear.getStrokeDashArray().setAll(r * 0.45, r * 0.22);
            javafx.scene.control.Label cog = ArenaTheme.text(
                    n.kind() == CampaignNode.Kind.ELITE ? "✦" : "⚙", r * 0.95,
                    n.kind() == CampaignNode.Kind.ELITE ? "#e2b6ff" : "#f3cd82", true);
            face = new StackPane(gear, cog);
        }
        if (!open) {
            face.getChildren().add(ArenaTheme.text("🔒", r * 0.7, "#f5ead2", true));
        }
        if (n.equals(selected)) {
            face.setEffect(new DropShadow(18, javafx.scene.paint.Color.web("#f3cd82")));
        }

        VBox box = new VBox(2);
        box.setAlignment(Pos.CENTER);
        // Only story stages carry a star row above the face and a trophy count pill below it.
        if (n.kind() == CampaignNode.Kind.STORY) {
            box.getChildren().add(starRow(stars, 15));
            box.getChildren().add(face);
            box.getChildren().add(ForgeTheme.pill(ArenaTheme.text(
                    "🏆 " + progress.trophiesEarned(n) + "/" + n.trophies().size(), 11, "#f5ead2", true)));
        } else {
            box.getChildren().add(face);
        }
        box.setOpacity(open ? 1.0 : 0.55);
        box.setCursor(javafx.scene.Cursor.HAND);
        box.setOnMouseClicked(e -> { selected = n; redraw(); });
        javafx.scene.control.Tooltip.install(box, new javafx.scene.control.Tooltip(
                n.title() + "  ·  " + n.kind().label()));

        // Once real bounds are known, the box is centred horizontally on the node point, with the
        // face centre on it. For story nodes the face sits 19 pixels down, below the star row, so
        // with STORY_R 34 the box top goes 53 above the point.
        box.layoutBoundsProperty().addListener((obs, oldBounds, b) -> {
            double faceY = n.kind() == CampaignNode.Kind.STORY ? 19 + r : r;
            box.relocate(px(n) - b.getWidth() / 2, py(n) - faceY);
        });
        // First placement, before layout, treats the box as just the face circle centred on the
        // point.
        box.relocate(px(n) - r, py(n) - r);
        return box;
    }

    /**
     * Always draws three stars and lights the first `earned`; values above 3 light all three and
     * values below 1 light none.
     */
    private static HBox starRow(int earned, double size) {
        HBox row = new HBox(1);
        row.setAlignment(Pos.CENTER);
        for (int i = 0; i < 3; i++) {
            row.getChildren().add(ArenaTheme.text("★", size, i < earned ? STAR_ON : STAR_OFF, true));
        }
        return row;
    }

    /**
     * Maps the node's x and y into the map with margins: x 0 lands at 40 and x 1 at 860; y 0 at 48
     * and y 1 at 468. Example: (0.5, 0.5) gives (450, 258).
     */
    private static double px(CampaignNode n) { return 40 + n.x() * (MAP_W - 80); }
    private static double py(CampaignNode n) { return 48 + n.y() * (MAP_H - 100); }

    // --- the side panel's node detail + actions ------------------------------

    private Node side() {
        VBox details = new VBox(10);
        Node actions = sideDetails(details);

        // Info scrolls; the action buttons stay pinned below it, whatever the
        // node's detail length.
        ScrollPane scroll = new ScrollPane(details);
        scroll.setFitToWidth(true);
        scroll.setHbarPolicy(ScrollPane.ScrollBarPolicy.NEVER);
        VBox.setVgrow(scroll, Priority.ALWAYS);
        VBox panel = ForgeTheme.styled(new VBox(10, scroll), "forge-panel");
        if (actions != null) panel.getChildren().add(actions);
        panel.setPadding(new javafx.geometry.Insets(14));
        panel.setPrefWidth(330);
        panel.setMinWidth(330);
        HBox.setHgrow(panel, Priority.ALWAYS);
        return panel;
    }

    /** Fills the scrollable detail area; returns the pinned actions (or null). */
    private Node sideDetails(VBox panel) {
        // With no node selected the panel explains the route, lists the campaign's Sigils and
        // catalyst with the bag's counts, and offers no actions.
        if (selected == null) {
            panel.getChildren().addAll(
                    ForgeTheme.label(campaign.routeName(route), "forge-heading"),
                    wrap(campaign.story()
                            ? "Story stages cost 10 stamina, gears 6, elites 12. Gears between them farm "
                              + "rank-up items; the large ones drop Sigils once the stage before them has 3 "
                              + "stars."
                            : "A mock race fight while this race's story is written. Same rules: stamina "
                              + "per fight, gears to farm, Sigils on the large gears.", 12),
                    ForgeTheme.label("Sigils dropped here", "forge-caption"),
                    sigilChips(),
                    ForgeTheme.label("Catalyst", "forge-caption"),
                    item(campaign.catalyst().key()),
                    wrap("Pick a node on the map.", 12));
            addLastLoot(panel);
            return null;
        }

        CampaignNode n = selected;
        boolean open = progress.nodeOpen(n);

        javafx.scene.control.Label title = ForgeTheme.label(n.title(), "forge-heading");
        title.setWrapText(true);
        panel.getChildren().addAll(title,
                ArenaTheme.text(n.kind().label() + "  ·  Stage " + (n.stage() + 1)
                        + (n.kind() == CampaignNode.Kind.STORY ? "" : " gear"), 12, campaign.accent(), true));

        // Uses the screen's route, which matches the node's own route because changing route
        // clears the selection.
        String foes = campaign.enemies(route).stream().map(r -> r.getDisplayName())
                .collect(java.util.stream.Collectors.joining(", "));
        panel.getChildren().add(wrap("Enemy: " + foes + "  ·  " + n.level().displayName()
                + "  ·  ♥ " + n.enemyLife(), 12));

        panel.getChildren().add(ForgeTheme.label("Stars", "forge-caption"));
        int stars = progress.stars(n);
        // One row per star goal, lit for goals already earned.
        for (int i = 0; i < 3; i++) {
            panel.getChildren().add(ArenaTheme.row(6,
                    ArenaTheme.text("★", 13, i < stars ? STAR_ON : STAR_OFF, true),
                    ArenaTheme.text(CampaignNode.STAR_GOALS[i], 12, "#e2d3b4", false)));
        }
        if (!n.trophies().isEmpty()) {
            panel.getChildren().add(ForgeTheme.label("Trophies  (+10 gems each)", "forge-caption"));
            for (CampaignNode.Trophy t : n.trophies()) {
                boolean got = progress.trophy(n, t);
                panel.getChildren().add(ArenaTheme.row(6,
                        ArenaTheme.text(got ? "🏆" : "○", 12, got ? "#ffd23c" : "#b9a58a", true),
                        ArenaTheme.text(t.goal(), 12, "#e2d3b4", false)));
            }
        }

        // An uncleared story node is labelled "(replays)", since this preview lists repeat-run
        // drops; the first-clear reward is listed separately below.
        panel.getChildren().add(ForgeTheme.label(
                n.kind() == CampaignNode.Kind.STORY && !progress.cleared(n)
                        ? "Drops (replays)" : "Drops", "forge-caption"));
        FlowPane drops = new FlowPane(6, 6);
        // Gold, gems and cards have no item art and show as named pills, as in addLastLoot.
        for (String k : service.dropPreview(n)) drops.getChildren().add(hasArt(k) ? item(k)
                : ForgeTheme.pill(ArenaTheme.text(k.startsWith(CampaignService.CARD)
                        ? k.substring(CampaignService.CARD.length()) + " card"
                        : org.example.kardgame.shop.model.Currency.valueOf(k).displayName(), 11, "#d9a845", true)));
        panel.getChildren().add(drops);
        addLastLoot(panel);

        // The first-clear note is shown only for the Light route's story stage index 6 while it is
        // still uncleared.
        if (n.kind() == CampaignNode.Kind.STORY && n.stage() == 6
                && route == Campaign.Route.LIGHT && !progress.cleared(n)) {
            panel.getChildren().add(wrap("First clear: " + campaign.rewardCard()
                    + " (card) and 5 of its Sigils.", 12));
        }

        // The action buttons stay pinned at the panel bottom; the info above
        // scrolls instead.
        int cost = progress.costOf(n);
        // Turns the cost red when stamina cannot cover it. Fight stays enabled; startFight then
        // refuses and its message becomes the notice.
        HBox costRow = ArenaTheme.row(8, ForgeTheme.label("Cost", "forge-caption"), ArenaTheme.spacer(),
                ArenaTheme.text("⚡ " + cost + " stamina", 13,
                        progress.stamina().canSpend(cost) ? "#f5ead2" : "#ff5a36", true));
        VBox pinned = new VBox(8, costRow);
        if (n.kind() == CampaignNode.Kind.ELITE) {
            // Elite nodes also show their remaining daily runs out of 5.
            pinned.getChildren().add(ArenaTheme.text("Runs left today: " + progress.eliteRunsLeft(n) + "/5",
                    12, "#e2d3b4", false));
        }

        Button fight = ForgeTheme.button(open ? "Fight" : "Locked");
        fight.setDisable(!open);
        // The click first plays the transition to the duel destination, and the fight is set up
        // from its callback.
        fight.setOnAction(e -> org.example.kardgame.ui.Passage.go(stageRef,
                org.example.kardgame.ui.Passage.Dest.DUEL, () -> fight(n)));
        Button sweep = ForgeTheme.quietButton("Sweep");
        // Sweep needs an open node with all three stars. Refusals from the service, such as too
        // little stamina, arrive as IllegalStateException and are shown by attempt.
        sweep.setDisable(!open || stars < 3);
        sweep.setTooltip(new javafx.scene.control.Tooltip(
                "3-star nodes only: pay the stamina, take the loot, skip the fight."));
        sweep.setOnAction(e -> attempt(() -> "Swept " + n.title() + ": "
                + lootLine(service.sweep(n, wallet, inventory)) + "."));
        // The lock reason goes into the scrolling details, not the pinned action row.
        if (!open) {
            panel.getChildren().add(wrap(lockReason(n), 12));
        }
        pinned.getChildren().add(ArenaTheme.row(8, ArenaTheme.spacer(), sweep, fight));
        return pinned;
    }

    private String lockReason(CampaignNode n) {
        // A switch expression over the enum with no default, so adding a Kind constant stops
        // compiling until it gets a message here.
        return switch (n.kind()) {
            case STORY -> "Clear the story stage before this one.";
            case FARM -> "Clear the node before this one to open this farm.";
            case ELITE -> "Clear the node before this one and get 3 stars on stage "
                    + (n.stage() + 1) + " to open this elite farm.";
        };
    }

    /** Icon-style item chip with its label and count. */
    private Node item(String key) {
        // Shows the player's current bag count for the key, not a drop quantity.
        return tile(key, progress.bag().count(key), org.example.kardgame.campaign.model.Material.nameOf(key));
    }

    /**
     * Gold, gems and card keys are the non-art keys; they are drawn as text pills wherever they
     * appear.
     */
    private static boolean hasArt(String key) {
        return !key.equals("GOLD") && !key.equals("GEMS")
                && !key.startsWith("CARD:");
    }

    /** Icon tile: framed item art above a readable name. */
    private Node tile(String key, int count, String name) {
        javafx.scene.control.Label l = ArenaTheme.text(name, 10, org.example.kardgame.campaign.model.Material.colorOf(key), true);
        l.setWrapText(true);
        l.setTextAlignment(javafx.scene.text.TextAlignment.CENTER);
        l.setAlignment(Pos.CENTER);
        l.setMaxWidth(68);
        VBox box = new VBox(3, InventoryBagView.framedIcon(key, 52, count), l);
        box.setAlignment(Pos.TOP_CENTER);
        box.setPrefWidth(68);
        javafx.scene.control.Tooltip.install(box, new javafx.scene.control.Tooltip(
                org.example.kardgame.campaign.model.Material.nameOf(key) + "  ×" + count));
        return box;
    }

    /**
     * One chip per Sigil card of the open campaign, keyed through Material.sigilKey.
     */
    private Node sigilChips() {
        FlowPane out = new FlowPane(6, 6);
        for (String card : service.sigilCards(campaign)) {
            out.getChildren().add(item(org.example.kardgame.campaign.model.Material.sigilKey(card)));
        }
        return out;
    }

    private void addLastLoot(VBox panel) {
        // Nothing is added until a win has produced non-empty loot.
        if (lastLoot == null || lastLoot.isEmpty()) return;
        FlowPane out = new FlowPane(6, 6);
        lastLoot.forEach((k, n) -> out.getChildren().add(hasArt(k)
                ? tile(k, n, org.example.kardgame.campaign.model.Material.nameOf(k))
                : ForgeTheme.pill(ArenaTheme.text(service.describe(k, n), 11, "#d9a845", true))));
        panel.getChildren().addAll(ForgeTheme.label("Won last fight", "forge-caption"), out);
    }

    private static javafx.scene.control.Label wrap(String s, double size) {
        javafx.scene.control.Label l = ArenaTheme.text(s, size, "#e2d3b4", false);
        l.setWrapText(true);
        return l;
    }

    // --- bottom: chest bar + stamina --------------------------------------

    private Node bottomBar() {
        HBox bar = ForgeTheme.bottomBar();
        if (campaign != null) {
            int have = progress.routeStars(campaign, route);
            // Fraction of the route's 21 stars, e.g. 14 stars fills 14/21 = 0.667 of the bar.
            javafx.scene.control.ProgressBar stars = new javafx.scene.control.ProgressBar(have / 21.0);
            stars.setPrefWidth(200);
            bar.getChildren().addAll(ArenaTheme.text("★ " + have, 14, STAR_ON, true), stars);

            // Each chest threshold is in one of three states: claimed, ready (enough stars and
            // unclaimed), or locked. Only ready chests are enabled, and they get the prominent
            // button style.
            for (int at : CampaignProgress.CHEST_STARS) {
                boolean claimed = progress.chestClaimed(campaign, route, at);
                boolean ready = have >= at && !claimed;
                Button chest = ForgeTheme.quietButton(
                        (claimed ? "✓ " : ready ? "🎁 " : "🔒 ") + "★" + at);
                if (ready) chest = ForgeTheme.button("🎁 ★" + at);
                chest.setDisable(!ready);
                // The tooltip previews the chest's contents whatever its state.
                chest.setTooltip(new javafx.scene.control.Tooltip(
                        lootLine(service.chestContents(campaign, route, at))));
                Button c = chest;
                // A claim goes through attempt, so a refusal shows as a red notice and a success
                // lists the loot; both redraw.
                c.setOnAction(e -> attempt(() -> "Chest ★" + at + ": "
                        + lootLine(service.claimChest(campaign, route, at, wallet, inventory)) + "."));
                bar.getChildren().add(chest);
            }
        }
        Button bag = ForgeTheme.quietButton("🎒 Bag");
        bag.setTooltip(new javafx.scene.control.Tooltip("Your rank-up items and Sigils"));
        // The bag screen gets redraw as its return action, so counts spent or gained there show on
        // return.
        bag.setOnAction(e -> bagView.show(stageRef, this::redraw));
        bar.getChildren().add(bag);
        Stamina st = progress.stamina();
        javafx.scene.control.Label stamina = ArenaTheme.text(
                "⚡ " + st.current() + "/150", 14, "#ffd23c", true);
        javafx.scene.control.Tooltip.install(stamina, new javafx.scene.control.Tooltip(
                "+1 every " + Stamina.REGEN.toMinutes() + " minutes"));
        bar.getChildren().addAll(ArenaTheme.spacer(),
                ForgeTheme.status(notice, noticeBad),
                ForgeTheme.pill(stamina),
                ForgeTheme.pill(ForgeTheme.coin(16),
                        ForgeTheme.amount(String.valueOf(wallet == null ? 0
                                : wallet.balance(org.example.kardgame.shop.model.Currency.GOLD)), true)),
                ForgeTheme.pill(ForgeTheme.gem(16),
                        ForgeTheme.amount(String.valueOf(wallet == null ? 0
                                : wallet.balance(org.example.kardgame.shop.model.Currency.GEMS)), true)));
        // Clearing after rendering makes each notice appear on one render only.
        notice = null;
        return bar;
    }

    // --- fights ----------------------------------------------------------------

    private void fight(CampaignNode n) {
        int spent;
        try {
            spent = service.startFight(n);
        } catch (IllegalStateException ex) {
            org.example.kardgame.ui.UiSfx.play("ui_denied");
            notice = ex.getMessage();
            noticeBad = true;
            redraw();
            return;
        }
        // One-element array so the return callback, the error path and the timer can share a flag,
        // ensuring settle runs at most once per fight.
        boolean[] settled = {false};
        // Set up the 1v1 through the screen's own board. A setup failure must
        // not swallow the click silently: tell the player and give the stamina
        // straight back.
        org.example.kardgame.gameplay.model.game.GameState state;
        try {
            java.util.List<org.example.kardgame.gameplay.model.card.Card> mine =
                    grimoire.loadSavedPlayerDeck();
            if (mine.isEmpty()) mine = decks.fillerDeck(username);
            // Story bosses get skill cards: more on later stages and one extra
            // on the Dark route; other nodes get none.
            int bossSkills = n.kind() == CampaignNode.Kind.STORY
                    ? Math.min(3, (n.stage() / 2) + (n.route() == Campaign.Route.DARK ? 1 : 0)) : 0;
            java.util.List<org.example.kardgame.gameplay.model.card.Card> theirs = decks.raceDeck(
                    campaign.enemies(n.route()), n.deckCut(), bossSkills,
                    n.id().hashCode() * 31L + System.nanoTime());

            // A node without its own boss uses the campaign's boss for its route and stage.
            String figure = n.boss() != null ? n.boss()
                    : campaign.boss(n.route(), n.stage());
            java.util.Map<PlayerId, java.util.List<org.example.kardgame.gameplay.model.card.Card>> seatDecks =
                    new java.util.LinkedHashMap<>();
            seatDecks.put(PlayerId.PLAYER_1, mine);
            seatDecks.put(PlayerId.PLAYER_2, theirs);
            java.util.Map<PlayerId, String> names = new java.util.LinkedHashMap<>();
            names.put(PlayerId.PLAYER_1, username);
            // Story fights name the opponent after the boss's hero; gears use
            // the node title. Life and figure go through the seat-hero registry.
            names.put(PlayerId.PLAYER_2, n.kind() == CampaignNode.Kind.STORY
                    ? org.example.kardgame.battleroom.view.BattleRoomView.heroName(figure) : n.title());
            java.util.Map<PlayerId, org.example.kardgame.gameplay.controller.BotDifficulty> bots =
                    java.util.Map.of(PlayerId.PLAYER_2, n.level());
            // Difficulty and hero life come from the node itself, and only seat PLAYER_2 is a bot.
            gameWindow.setBotDifficulties(bots);
            gameWindow.setSeatHeroes(java.util.Map.of(PlayerId.PLAYER_2, n.enemyLife()),
                    java.util.Map.of(PlayerId.PLAYER_2, figure));
            gameWindow.initializeMultiplayer(stageRef, GameMode.ONE_VS_ONE, seatDecks, names, bots.keySet(),
                    grimoire.resolvePlayerClass(), () -> {
                        // Leaving the board before the timer graded the fight settles it as a loss
                        // with 0 rounds and 0 life. The screen then returns with the same node
                        // selected.
                        if (!settled[0]) {
                            settled[0] = true;
                            // Leaving before the fight is settled counts as a defeat.
                            settle(n, spent, false, 0, 0);
                        }
                        selected = n;
                        redraw();
                    });
            state = gameWindow.getGameState();
            if (state == null) {
                // Thrown so that a board that never opened goes through the same refund path as
                // any other setup failure.
                throw new IllegalStateException("the battle board did not open");
            }
        } catch (RuntimeException e) {
            e.printStackTrace();
            // Marks the fight settled so a late return callback cannot also settle it. Then
            // abortFight is tried, and the notice mentions the returned stamina only if abortFight
            // did not throw.
            settled[0] = true;
            try {
                service.abortFight(n);
                notice = "The battle couldn't start (see the console). Your " + spent
                        + " stamina was given back.";
            } catch (RuntimeException refund) {
                notice = "The battle couldn't start (see the console).";
            }
            noticeBad = true;
            org.example.kardgame.ui.UiSfx.play("ui_denied");
            selected = n;
            redraw();
            return;
        }

        // Poll the live board until the fight actually ends, then grade it by
        // the winner and the HP left.
        new javafx.animation.AnimationTimer() {
            @Override public void handle(long now) {
                // Stops when the board has been replaced or the fight was already settled by
                // leaving, so a quit fight is never graded twice.
                if (gameWindow.getGameState() != state || settled[0]) {
                    stop(); // board replaced (quit) or already settled
                    return;
                }
                if (!state.isGameOver()) return;
                stop();
                settled[0] = true;
                // Without a winning team, only a PLAYER_1 win counts, since this is a 1v1.
                boolean won = state.getWinnerTeam() != null
                        ? state.getWinnerTeam() == state.getTeam1()
                        : state.getWinnerId() == PlayerId.PLAYER_1;
                org.example.kardgame.gameplay.model.player.Player me =
                        state.getPlayer(PlayerId.PLAYER_1);
                // Life left as a fraction of max health, e.g. 18 of 30 gives 0.6; it is 0 if the
                // player is missing or max health is not positive.
                double life = me != null && me.getMaxHealth() > 0
                        ? (double) me.getHealth() / me.getMaxHealth() : 0.0;
                settle(n, spent, won, state.getTurnNumber(), life);
            }
        }.start();
    }

    /**
     * Hands the result to the service, which pays out into the wallet and inventory. Only the
     * notice and lastLoot are set here; the caller's redraw, or the next one, shows them.
     */
    private void settle(CampaignNode n, int spent, boolean won, int rounds, double life) {
        CampaignService.Result r;
        try {
            r = service.settle(n, won, rounds, life, wallet, inventory);
        } catch (IllegalStateException refused) {
            // A refused settlement keeps the previous lastLoot and only reports the service's
            // message.
            notice = refused.getMessage();
            noticeBad = true;
            return;
        }
        noticeBad = !r.won();
        if (!r.won()) {
            notice = "Defeat at " + n.title() + "."
                    + (r.refunded() > 0 ? " " + r.refunded() + " stamina refunded." : "");
            return;
        }
        lastLoot = r.loot();
        String trophies = r.newTrophies().isEmpty() ? ""
                : "  🏆 " + r.newTrophies().size() + " new.";
        // One star glyph per star earned; experience is appended only when the service reports it.
        notice = "Victory — " + "★".repeat(r.stars()) + "  "
                + lootLine(r.loot())
                + (r.exp() != null ? ", " + r.exp() : "") + "." + trophies;
    }

    /**
     * Joins the service's text for each entry in the map's own iteration order; an empty map gives
     * an empty string.
     */
    private String lootLine(java.util.Map<String, Integer> loot) {
        return loot.entrySet().stream()
                .map(e -> service.describe(e.getKey(), e.getValue()))
                .collect(java.util.stream.Collectors.joining(", "));
    }

    /**
     * Runs a service action that returns its success text. Only IllegalStateException is turned
     * into a red notice; other exceptions propagate before the redraw.
     */
    private void attempt(java.util.function.Supplier<String> action) {
        try {
            notice = action.get();
            noticeBad = false;
        } catch (IllegalStateException ex) {
            org.example.kardgame.ui.UiSfx.play("ui_denied");
            notice = ex.getMessage();
            noticeBad = true;
        }
        redraw();
    }

    // --- art --------------------------------------------------------------------

    private Node portrait(String key, double r, String ring) {
        Circle back = new Circle(r, javafx.scene.paint.Color.web("#0b1a22"));
        back.setStroke(javafx.scene.paint.Color.web("#d9a845"));
        back.setStrokeWidth(4);
        StackPane out = new StackPane(back);

        // Skipped (ring only) if there is no key or no idle sheet for it.
        Optional<SpriteSheet> idle = key == null ? Optional.empty()
                : sprites.getSpritesByKey(key).flatMap(s -> s.sheet(SpriteState.IDLE));
        if (idle.isPresent()) {
            // Square crop centred horizontally on the figure's bounds.
            javafx.scene.image.Image img = idle.get().frame(0);
            javafx.geometry.Rectangle2D b = org.example.kardgame.battleroom.view.BattleRoomView
                    .figureBounds(img);
            // Takes the largest square from the figure bounds: centred horizontally, top-aligned.
            // Bounds of 100x80 at x 10 give an 80-pixel square starting at x 20; bounds of 60x90
            // keep the top 60 rows.
            double side = Math.min(b.getWidth(), b.getHeight());
            javafx.scene.image.ImageView view = new javafx.scene.image.ImageView(img);
            view.setViewport(new javafx.geometry.Rectangle2D(
                    b.getMinX() + (b.getWidth() - side) / 2,
                    b.getMinY(), side, side));
            // The image is sized to the diameter minus 6, so it sits inside the 4-pixel back
            // stroke; the clip circle of radius r-3 matches that size in the view's local
            // coordinates.
            view.setFitWidth(r * 2 - 6);
            view.setFitHeight(r * 2 - 6);
            view.setSmooth(true);
            view.setScaleX(-1); // mirrored
            view.setClip(new Circle(r - 3, r - 3, r - 3));
            out.getChildren().add(view);
        }
        Circle rim = new Circle(r, javafx.scene.paint.Color.TRANSPARENT);
        rim.setStroke(javafx.scene.paint.Color.web(ring));
        rim.setStrokeWidth(2);
        out.getChildren().add(rim);
        return out;
    }
}

/*
 * Renders the guild war page for a user in one of three forms, picked on each show call from
 * GuildWarService.stateFor and the explore flag: a no-war panel, a full-screen sea map, or a
 * window with scoreboard and castle grid. Controls that change the display set a field on this
 * view and then run a reopen callback that rebuilds the scene from fresh service data. layout,
 * explore, exploringOwn and lastResult therefore live on the instance and carry across rebuilds.
 * An attack runs from a castle click through pickRung and DifficultyDialog to attack. attack
 * prepares the fight, launches the duel and leaves a result line for the next show.
 */
package org.example.kardgame.guildwar.view;

import java.util.List;

import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.ScrollPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.stage.Stage;

import org.example.kardgame.ScreenSwitcher;
import org.example.kardgame.chat.service.ChatService;
import org.example.kardgame.chat.view.ScenePopup;
import org.example.kardgame.guildwar.entity.WarCastleEntity;
import org.example.kardgame.guildwar.model.AttackPreparation;
import org.example.kardgame.guildwar.model.CastleLayout;
import org.example.kardgame.guildwar.model.MemberStanding;
import org.example.kardgame.guildwar.model.WarDifficulty;
import org.example.kardgame.guildwar.model.WarScoreboard;
import org.example.kardgame.guildwar.model.WarState;
import org.example.kardgame.guildwar.service.GuildShopService;
import org.example.kardgame.guildwar.service.GuildWarService;
import org.example.kardgame.guildwar.service.GuildWarSettings;
import org.example.kardgame.guildwar.service.GuildWarTestDataService;
import org.example.kardgame.guildwar.service.WarDeckService;
import org.example.kardgame.ui.ForgeTheme;
import org.example.kardgame.ui.Passage;
import org.example.kardgame.ui.UiSkin;
import org.springframework.stereotype.Component;

/** The guild war page: the no-war state, the explore sea map or the war board. */
@Component
public class GuildWarView {

    private final GuildWarService wars;
    private final GuildWarSettings settings;
    private final GuildWarTestDataService testData;
    private final GuildShopService shop;
    private final WarDeckService warDecks;
    private final WarBattleLauncher launcher;
    private final GuildShopView shopView;
    private final AdminPanelView adminView;
    private final ChatService chat;

    /**
     * The arrangement of enemy castles in the board grid. The Layout button cycles it with next(),
     * and only the board view reads it.
     */
    private CastleLayout layout = CastleLayout.HORIZONTAL;
    /** Explore view draws the sea map; the board view is the castle grid. */
    private boolean explore = true;
    /** Whether the sea map was last showing our own guild's castles. */
    private boolean exploringOwn;
    /**
     * A one-shot message, set by the seed button and by the battle result callback. show displays
     * it once and clears it, so later rebuilds do not repeat it.
     */
    private String lastResult;

    public GuildWarView(GuildWarService wars, GuildWarSettings settings, GuildWarTestDataService testData,
                        GuildShopService shop, WarDeckService warDecks, WarBattleLauncher launcher,
                        GuildShopView shopView, AdminPanelView adminView, ChatService chat) {
        this.wars = wars;
        this.settings = settings;
        this.testData = testData;
        this.shop = shop;
        this.warDecks = warDecks;
        this.launcher = launcher;
        this.shopView = shopView;
        this.adminView = adminView;
        this.chat = chat;
    }

    public void show(Stage stage, String username, String displayName, Runnable onBack) {
        // Rebuilds this page with the same arguments. Every state change below runs this rather
        // than patching nodes in place.
        Runnable reopen = () -> show(stage, username, displayName, onBack);
        WarState state = wars.stateFor(username);
        Label status = new Label();
        if (lastResult != null) {
            WarTheme.status(status, lastResult, false);
            lastResult = null;
        }
        // Only an active war uses the sea map. Without a war the explore flag is ignored but kept,
        // so the page opens in explore again once a war exists.
        if (state.kind() == WarState.Kind.AT_WAR && explore) {
            showExplore(stage, username, state, status, reopen, onBack);
            return;
        }
        Node window;
        if (state.kind() != WarState.Kind.AT_WAR) {
            window = ForgeTheme.window("Guild War", "Back to town", onBack,
                    null, noWarScreen(stage, username, state, status, reopen), null);
        } else {
            Node castles = castleBoard(stage, username, state, status, reopen);
            // Lets the castle board take the vertical space the scoreboard leaves in the content
            // VBox.
            VBox.setVgrow(castles, Priority.ALWAYS);
            window = ForgeTheme.window("Guild War", "Back to town", onBack,
                    toolbar(stage, username, state, status, reopen),
                    new VBox(10, scoreboard(state), castles),
                    ForgeTheme.bottomBar(
                            ForgeTheme.pill(ForgeTheme.gem(18), ForgeTheme.amount(shop.balance(username) + " guild tokens", true)),
                            WarTheme.spacer(), status));
        }
        StackPane root = ForgeTheme.screen(UiSkin.Wallpaper.WAR_COUNCIL, window, new Insets(18, 22, 128, 22));
        Scene scene = new Scene(root);
        stage.setTitle("Cards of Magic - Guild War");
        ScreenSwitcher.show(stage, scene);
        stage.show();
    }

    /** Explore frame: the map IS the screen — toolbar hides, result pill floats over the sea. */
    private void showExplore(Stage stage, String username, WarState state, Label status,
                             Runnable reopen, Runnable onBack) {
        // The map is the first child of the StackPane, so the corner buttons and the status pill
        // sit on top of it.
        Node map = seaMap(stage, username, state, status, reopen);
        Button back = WarTheme.primaryButton("Back");
        back.setOnAction(e -> onBack.run());
        // The toolbar hides here, so the way to the board view sits beside Back.
        Button board = WarTheme.secondaryButton("Board");
        // Clearing explore before reopen makes the rebuilt show skip the explore branch and draw
        // the board window.
        board.setOnAction(e -> { explore = false; reopen.run(); });
        HBox corner = new HBox(8, back, board);
        corner.setMaxSize(Region.USE_PREF_SIZE, Region.USE_PREF_SIZE);
        StackPane.setAlignment(corner, Pos.TOP_LEFT);
        StackPane.setMargin(corner, new Insets(12, 0, 0, 12));
        status.setWrapText(true);
        status.setMaxWidth(720);
        StackPane pill = new StackPane(status);
        // Clicks pass through the pill to the map underneath.
        pill.setMouseTransparent(true);
        pill.setMaxSize(Region.USE_PREF_SIZE, Region.USE_PREF_SIZE);
        pill.setStyle("-fx-background-color: rgba(0,0,0,0.6); -fx-padding: 6 14; -fx-background-radius: 10;");
        // The pill shows only while status has text, so without a message nothing dark sits over
        // the sea.
        pill.visibleProperty().bind(status.textProperty().isNotEmpty());
        StackPane.setAlignment(pill, Pos.BOTTOM_CENTER);
        // With bottom-centre alignment, a 412 left margin moves the pill right of the map's
        // centre, and 58 lifts it off the bottom edge.
        StackPane.setMargin(pill, new Insets(0, 0, 58, 412));
        StackPane root = ForgeTheme.skin(new StackPane(map, corner, pill));
        root.setStyle("-fx-background-color: #0d2236;");
        Scene scene = new Scene(root);
        stage.setTitle("Cards of Magic - Guild War");
        ScreenSwitcher.show(stage, scene);
        stage.show();
    }

    private Node noWarScreen(Stage stage, String username, WarState state, Label status, Runnable reopen) {
        VBox box = new VBox(14);
        box.setAlignment(Pos.CENTER);
        box.setMaxWidth(620);
        // NO_GUILD gets the general explanation with the configured guild size. Every other kind
        // reaching here reads state.guild(), which must then be non-null.
        box.getChildren().add(WarTheme.body(state.kind() == WarState.Kind.NO_GUILD
                ? "You are not in a guild. Guild wars are fought between two guilds of up to "
                        + settings.guildSize() + " members, a castle each, over one week."
                : state.guild().getName() + " has nobody to fight: no other guild with members is free for a war."));
        HBox buttons = new HBox(10);
        buttons.setAlignment(Pos.CENTER);
        if (settings.isAdmin(username)) {
            Button seed = WarTheme.primaryButton("Seed test guilds");
            // The text seed returns is stored in lastResult, so the rebuilt page shows it once.
            seed.setOnAction(e -> { lastResult = testData.seed(username); reopen.run(); });
            Button admin = WarTheme.secondaryButton("Admin panel");
            admin.setOnAction(e -> adminView.show(stage, username, reopen));
            buttons.getChildren().addAll(seed, admin);
        }
        box.getChildren().addAll(buttons, status);
        VBox holder = new VBox(box);
        holder.setAlignment(Pos.CENTER);
        return holder;
    }

    private Node toolbar(Stage stage, String username, WarState state, Label status, Runnable reopen) {
        Button roster = WarTheme.secondaryButton("Roster");
        // The roster uses the war and guild of the state captured when this toolbar was built.
        roster.setOnAction(e -> showRoster(state));
        Button deck = WarTheme.secondaryButton("War deck");
        deck.setOnAction(e -> new WarDeckDialog(username, warDecks, settings, shop,
                () -> WarTheme.status(status, "War deck saved.", false)).show());
        Button shopButton = WarTheme.secondaryButton("Guild shop");
        shopButton.setOnAction(e -> shopView.show(stage, username, reopen));
        Button layoutButton = WarTheme.secondaryButton("Layout: " + layout.displayName());
        // Cycling rebuilds the page, so both the button caption and the grid pick up the new
        // layout.
        layoutButton.setOnAction(e -> { layout = layout.next(); reopen.run(); });
        Button exploreTab = ForgeTheme.tab("Explore", explore);
        // A tab rebuilds only when the selection actually changes; clicking the active tab does
        // nothing.
        exploreTab.setOnAction(e -> { if (!explore) { explore = true; reopen.run(); } });
        Button boardTab = ForgeTheme.tab("Board", !explore);
        boardTab.setOnAction(e -> { if (explore) { explore = false; reopen.run(); } });
        Node viewToggle = ForgeTheme.tabStrip(exploreTab, boardTab);
        HBox bar = ForgeTheme.toolbar(roster, deck, shopButton);
        if (settings.isAdmin(username)) {
            Button admin = WarTheme.secondaryButton("Admin");
            admin.setOnAction(e -> adminView.show(stage, username, reopen));
            bar.getChildren().add(admin);
        }
        bar.getChildren().addAll(WarTheme.spacer(), viewToggle);
        // The layout choice affects only the board grid, so its button appears only with explore
        // off.
        if (!explore) {
            bar.getChildren().add(layoutButton);
        }
        return bar;
    }

    private Node scoreboard(WarState state) {
        // Scores are taken from our guild's side, so ours is drawn on the left and the enemy's on
        // the right.
        WarScoreboard score = wars.scoreboard(state.war(), state.guild().getId());
        HBox board = ForgeTheme.styled(new HBox(28,
                side(score.ourGuild(), score.ourStars(), score.ourMaxStars(), "#f3cd82"),
                centre(score),
                side(score.enemyGuild(), score.enemyStars(), score.enemyMaxStars(), "#ff5a36")), "forge-panel");
        board.setAlignment(Pos.CENTER);
        board.setPadding(new Insets(10));
        return board;
    }

    private static Node side(String guild, int stars, int max, String color) {
        Label name = WarTheme.heading(guild);
        Label count = new Label(stars + " / " + max + " ★");
        count.setStyle("-fx-font-size: 22px; -fx-font-weight: bold; -fx-text-fill: " + color + ";");
        VBox box = new VBox(2, name, count);
        box.setAlignment(Pos.CENTER);
        return box;
    }

    private static Node centre(WarScoreboard score) {
        Label margin = WarTheme.heading(score.margin());
        Label clock = WarTheme.caption(score.remainingText() + " · ends Monday 00:00 UTC");
        VBox box = new VBox(4, margin, clock);
        box.setAlignment(Pos.CENTER);
        return box;
    }

    private Node castleBoard(Stage stage, String username, WarState state, Label status, Runnable reopen) {
        if (explore) {
            return seaMap(stage, username, state, status, reopen);
        }
        List<WarCastleEntity> castles = wars.castlesOf(state.war(), state.enemy().getId());
        VBox rows = new VBox(8);
        rows.setAlignment(Pos.TOP_CENTER);
        rows.setPadding(new Insets(6));
        // The longest row the layout makes for this castle count sets one tile width shared by
        // every row.
        int widest = layout.widestRow(castles.size());
        // Fits the widest row into 1180 px with 6 px gaps, clamped to 48..108. For 10 castles,
        // (1180 - 60) / 10 = 112 becomes 108. For 25, (1180 - 150) / 25 = 41.2 becomes 48.
        // Math.max(1, widest) keeps the divisor non-zero when there are no castles.
        double width = Math.max(48, Math.min(108, (1180.0 - widest * 6) / Math.max(1, widest)));
        int next = 0;
        // next walks the castle list in order across rows, so the row counts from rowsFor must not
        // add up to more than the number of castles.
        for (int count : layout.rowsFor(castles.size())) {
            HBox row = new HBox(6);
            row.setAlignment(Pos.CENTER);
            for (int i = 0; i < count; i++) {
                WarCastleEntity castle = castles.get(next++);
                // castle is a new local on each pass, so each tile's click handler captures its
                // own castle.
                row.getChildren().add(new CastleNode(castle, width, () -> pickRung(stage, username, castle, status, reopen)));
            }
            rows.getChildren().add(row);
        }
        // An enemy with no castles gets a text line instead of a blank board.
        if (castles.isEmpty()) {
            rows.getChildren().add(WarTheme.body("The enemy has no castles in this war."));
        }
        ScrollPane scroll = new ScrollPane(rows);
        scroll.setFitToWidth(true);
        scroll.setStyle("-fx-background: transparent; -fx-background-color: transparent;");
        return scroll;
    }

    private Node seaMap(Stage stage, String username, WarState state, Label status, Runnable reopen) {
        WarSeaMap.Side enemy = new WarSeaMap.Side(state.enemy().getName(),
                wars.castlesOf(state.war(), state.enemy().getId()), true);
        WarSeaMap.Side own = new WarSeaMap.Side(state.guild().getName(),
                wars.castlesOf(state.war(), state.guild().getId()), false);
        // A one-element holder lets the click callback ask the map it is passed to which side it
        // shows. A lambda cannot read a local that is assigned by the same expression.
        WarSeaMap[] map = new WarSeaMap[1];
        // exploringOwn is handed back in, so a rebuilt map opens on the side the last click looked
        // at.
        map[0] = new WarSeaMap(enemy, own, exploringOwn, castle -> {
            exploringOwn = map[0].showingOwn(); // remember which side this visit looked at
            if (exploringOwn) {
                WarTheme.status(status, castle.getDefenderDisplayName() + " is in your guild — "
                        + "the enemy has taken " + castle.getStarsEarned() + " of 5 stars here.", false);
            } else {
                // Only enemy castles open the difficulty picker. A click on an own castle just
                // reports how many stars the enemy has taken there.
                pickRung(stage, username, castle, status, reopen);
            }
        });
        return map[0];
    }

    private void pickRung(Stage stage, String username, WarCastleEntity castle, Label status, Runnable reopen) {
        // Razed castles are turned away before the dialog opens. Any other refusal comes later
        // from prepareAttack.
        if (castle.isRazed()) {
            WarTheme.status(status, castle.getDefenderDisplayName() + "'s castle is razed — nothing left to take.", true);
            return;
        }
        // The dialog hands back the chosen rung, and that starts the attack.
        new DifficultyDialog(castle, rung -> attack(stage, username, castle, rung, status, reopen)).show(stage);
    }

    private void attack(Stage stage, String username, WarCastleEntity castle, WarDifficulty rung,
                        Label status, Runnable reopen) {
        AttackPreparation prep;
        try {
            // A refusal arrives as IllegalStateException. Its message becomes a bad status, and no
            // transition or duel starts.
            prep = wars.prepareAttack(username, castle.getId(), rung);
        } catch (IllegalStateException refused) {
            WarTheme.status(status, refused.getMessage(), true);
            return;
        }
        // The duel opens after the Passage transition, and the launcher gets reopen as its way
        // back to this page.
        Passage.go(stage, Passage.Dest.DUEL, () -> {
            launcher.launch(stage, prep.attackerDeck(), prep.defenderDeck(), won -> {
                // Runs only when the launcher reports a finished match. The outcome is stored in
                // lastResult for the next show, e.g. a win worth 1 star reads "Victory at <name>'s
                // castle on <rung> — +1 star. <roll>.", and a loss has no star part.
                int gained = wars.recordResult(username, prep, won);
                lastResult = (won ? "Victory" : "Defeat") + " at " + prep.defenderName()
                        + "'s castle on " + rung.displayName()
                        + (won ? " — +" + gained + (gained == 1 ? " star" : " stars") : "")
                        + ". " + prep.rollText() + ".";
            }, reopen);
        });
        // Sent when the attack is launched, outside the result callback, so the roll is logged
        // even for a match that never reports a result.
        chat.battleLog(rung.displayName() + " assault on " + prep.defenderName() + ": " + prep.rollText() + ".");
    }

    private void showRoster(WarState state) {
        List<MemberStanding> members = wars.roster(state.war(), state.guild().getId());
        VBox list = new VBox(4);
        list.setPadding(new Insets(6));
        for (var m : members) {
            // Seeded members are marked after the name, and a deck that is not custom is also
            // tagged seeded.
            Label name = WarTheme.body(m.username() + (m.seeded() ? "  (seeded)" : ""));
            name.setMinWidth(260);
            Label role = WarTheme.caption(m.role().displayName());
            role.setMinWidth(80);
            Label stars = WarTheme.body(m.starsBanked() + " ★");
            stars.setMinWidth(60);
            // A count of 1 reads "1 attack"; 0 or 2 read "0 attacks" and "2 attacks".
            Label attacks = WarTheme.caption(m.attacksSpent() + (m.attacksSpent() == 1 ? " attack" : " attacks"));
            attacks.setMinWidth(80);
            Label deck = WarTheme.caption(m.warDeckSize() + " cards" + (m.customDeck() ? "" : " (seeded)"));
            list.getChildren().add(new HBox(10, name, role, stars, attacks, deck));
        }
        ScrollPane scroll = new ScrollPane(list);
        scroll.setPrefViewportHeight(420);
        // The roster opens in a ScenePopup over the current scene, so closing it leaves the war
        // page as it was.
        ScenePopup popup = new ScenePopup();
        popup.useForgeLook();
        popup.setTitle(state.guild().getName() + " — roster (" + members.size() + ")");
        Button close = WarTheme.secondaryButton("Close");
        close.setOnAction(e -> popup.close());
        VBox box = ForgeTheme.styled(ForgeTheme.apply(new VBox(8,
                WarTheme.caption("Stars banked and attacks spent this war, and the deck each castle defends with."),
                scroll, close)), "forge-well");
        box.setPadding(new Insets(10));
        popup.setContent(box, 640, 500);
        popup.show();
    }
}

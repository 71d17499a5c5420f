/*
 * Starts a Spring context, then launches the JavaFX application and, on the primary stage, wires
 * every top-level screen together around the login step. main builds the context and stores it in
 * the static beans holder before launching, while launchWith lets a caller supply its own Beans
 * container and a stage callback instead. start reads views and services from beans, configures
 * remote API lookups, asset checks, the server session and the chat overlay, then shows the login
 * screen. All routes are built inside the login callback as Runnables that share small holder
 * arrays, so later reassignment changes where returns lead. stop closes the container.
 */
package org.example.kardgame;

import java.util.function.Consumer;

import javafx.application.Application;
import javafx.application.Platform;
import javafx.stage.Stage;

import org.example.kardgame.api.Apis;
import org.example.kardgame.arena.model.ArenaAvatar;
import org.example.kardgame.arena.view.ArenaTheme;
import org.example.kardgame.arena.view.ArenaView;
import org.example.kardgame.arena.view.AvatarPickerDialog;
import org.example.kardgame.auth.view.LoginView;
import org.example.kardgame.battleroom.view.BattleRoomView;
import org.example.kardgame.campaign.view.CampaignView;
import org.example.kardgame.campaign.view.InventoryBagView;
import org.example.kardgame.chat.service.ChatService;
import org.example.kardgame.chat.view.ChatOverlay;
import org.example.kardgame.dev.DevView;
import org.example.kardgame.gameplay.model.enums.GameMode;
import org.example.kardgame.gameplay.service.CardCatalog;
import org.example.kardgame.gameplay.service.DeckPersistence;
import org.example.kardgame.gameplay.view.BotDifficultyPicker;
import org.example.kardgame.gameplay.view.GameWindow;
import org.example.kardgame.gameplay.view.grimoire.GrimoireView;
import org.example.kardgame.guildwar.view.GuildShopView;
import org.example.kardgame.guildwar.view.GuildWarView;
import org.example.kardgame.net.ClientState;
import org.example.kardgame.playtest.PlaytestMenuView;
import org.example.kardgame.quest.model.TutorialMark;
import org.example.kardgame.shop.model.CardInventory;
import org.example.kardgame.shop.model.PlayerWallet;
import org.example.kardgame.shop.view.AlchemyShopView;
import org.example.kardgame.staticmap.view.StaticMapView;
import org.example.kardgame.ui.ActionLog;
import org.example.kardgame.ui.GameFont;
import org.example.kardgame.ui.Passage;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.boot.builder.SpringApplicationBuilder;
import org.springframework.context.ConfigurableApplicationContext;

@SpringBootApplication
public class HelloApplication extends Application {

    /**
     * Static because Application.launch creates the application instance itself, so main and
     * launchWith pass the container to start through this field.
     */
    private static Beans beans;
    /**
     * Requested frame rate, passed to JavaFX as a system property in main before launch.
     */
    private static final int TARGET_FPS = 80;
    /**
     * Set only by launchWith; under main it stays null and start skips the callback.
     */
    private static Consumer<Stage> onStage;

    public static void main(String[] args) {
        // Set before Application.launch so the value is already in place when the JavaFX runtime
        // starts.
        System.setProperty("javafx.animation.framerate", String.valueOf(TARGET_FPS));
        // Only supplies a default, so a prism.maxvram value given at startup, for example with -D,
        // is kept.
        if (System.getProperty("prism.maxvram") == null) {
            System.setProperty("prism.maxvram", "2G");
        }
        // headless(false) is needed because Spring Boot otherwise marks the JVM headless, which a
        // desktop UI cannot use.
        ConfigurableApplicationContext springContext = new SpringApplicationBuilder(HelloApplication.class)
                .headless(false)
                .run(args);
        // Must be assigned before launch, since start reads beans as its first lookup source.
        beans = new SpringBeans(springContext);
        // Blocks until the JavaFX application exits.
        Application.launch(args);
    }

    /**
     * Entry point without Spring: the caller's container serves every getBean and property lookup,
     * and stageReady receives the primary stage at the start of start.
     */
    public static void launchWith(Beans container, Consumer<Stage> stageReady, String[] args) {
        beans = container;
        onStage = stageReady;
        Application.launch(HelloApplication.class, args);
    }

    @Override
    public void start(Stage primaryStage) {
        // Installed on the stage before any screen or callback touches it.
        ActionLog.install(primaryStage);
        // The launchWith callback sees the stage before fonts are reported and before any view is
        // fetched.
        if (onStage != null) onStage.accept(primaryStage);
        System.out.println("[GameFont] " + GameFont.FAMILY);

        // Any exception during lookups or wiring before the login screen opens prints its trace
        // and exits the platform instead of leaving a half-wired stage.
        try {
            LoginView loginView         = beans.getBean(LoginView.class);
            StaticMapView staticMapView = beans.getBean(StaticMapView.class);
            GameWindow gameWindow        = beans.getBean(GameWindow.class);
            GrimoireView grimoireView    = beans.getBean(GrimoireView.class);
            AlchemyShopView shopView     = beans.getBean(AlchemyShopView.class);
            GuildWarView guildWarView    = beans.getBean(GuildWarView.class);
            GuildShopView guildShopView  = beans.getBean(GuildShopView.class);
            ArenaView arenaView          = beans.getBean(ArenaView.class);
            BattleRoomView battleRoom    = beans.getBean(BattleRoomView.class);
            CampaignView campaignView    = beans.getBean(CampaignView.class);
            InventoryBagView bagView     = beans.getBean(InventoryBagView.class);
            DevView devView              = beans.getBean(DevView.class);
            // The game window gets its deck backups as suppliers: the grimoire's saved backup for
            // the player and a fresh DeckPersistence copy for NPCs.
            gameWindow.setBackupSource(grimoireView::loadSavedBackup);
            gameWindow.setNpcBackupSource(beans.getBean(DeckPersistence.class)::freshCopy);

            ChatService chat = beans.getBean(ChatService.class);
            ChatOverlay chatOverlay = beans.getBean(ChatOverlay.class);
            // These shared ClientState objects are the same instances handed to every screen
            // below, so a change made in one screen is seen by the others.
            PlayerWallet wallet = ClientState.WALLET;
            CardInventory inventory = ClientState.INVENTORY;
            // API lookups go through the remote proxies.
            Apis.lookup = c -> org.example.kardgame.net.RemoteApis.proxy(c);
            // Avatar art counts as present only when Assets.url resolves the path against this
            // class to a non-null URL.
            ArenaAvatar.artExists = path -> org.example.kardgame.net.Assets.url(HelloApplication.class, path) != null;
            // Point multiplayer at the external server (default local dev).
            org.example.kardgame.net.ServerSession.configure(
                    beans.property("kardgame.server-url", "http://localhost:7777"),
                    beans.intProperty("kardgame.game-port", 7778));
            // Global chat overlay.
            chatOverlay.install(primaryStage);
            // ScreenSwitcher gets the overlay after it is installed, so later screen swaps can
            // reattach it to the reused scene.
            ScreenSwitcher.init(chatOverlay);

            // The callback receives the signed-in account; everything up to the final if only
            // builds routes, and that if takes the first one.
            loginView.show(primaryStage, account -> {
                System.out.println("Logged in as: " + account.getUsername());
                // In dev mode the username is passed twice; otherwise the second argument is an
                // empty string.
                org.example.kardgame.dev.DevAccess.signIn(account.getUsername(),
                        ClientState.dev() ? account.getUsername() : "");
                org.example.kardgame.arena.service.ArenaProfileService profiles =
                        beans.getBean(org.example.kardgame.arena.service.ArenaProfileService.class);
                // Chat starts with the stored avatar; the portrait setter further down keeps chat
                // in step when it changes.
                chat.identify(account.getUsername(), profiles.avatarOf(account.getUsername()));
                java.util.List<org.example.kardgame.gameplay.model.card.CreatureCard> grimoireCards =
                        beans.getBean(CardCatalog.class).allCreatures();
                // The creature list is fetched once and shared by the avatar picker and the arena
                // rank table.
                AvatarPickerDialog.useCollection(inventory, grimoireCards);
                ArenaTheme.useCardRanks(grimoireCards);
                staticMapView.setWallet(wallet);
                org.example.kardgame.auth.service.AccountService accountService =
                        beans.getBean(org.example.kardgame.auth.service.AccountService.class);
                // These suppliers call accountService.me() each time they are asked, so they follow
                // level changes made during the session.
                staticMapView.setLevel(() -> org.example.kardgame.auth.model.PlayerLevel.progress(accountService.me()));
                // The map gets level progress while the bag gets the level itself, both recomputed
                // from accountService.me() on each request.
                bagView.setLevel(() -> org.example.kardgame.auth.model.PlayerLevel.of(accountService.me()));
                // Hero stats for battles are read from the bag view each time the game window
                // asks.
                gameWindow.setHeroStatsSource(bagView::heroStats);
                // The map portrait is the account's avatar; changing it also updates the chat identity.
                staticMapView.setPortrait(
                        () -> profiles.avatarOf(account.getUsername()),
                        avatar -> {
                            profiles.setAvatar(account.getUsername(), avatar);
                            chat.identify(account.getUsername(), avatar);
                        });
                chatOverlay.setChatVisible(true);
                // Chat is made visible before the bridge connects.
                beans.getBean(org.example.kardgame.chat.service.ChatBridge.class).connect();
                org.example.kardgame.friends.service.FriendService friends =
                        beans.getBean(org.example.kardgame.friends.service.FriendService.class);
                // A new FriendsTab is built each time the map asks for the tab.
                staticMapView.setFriendsTab(() -> new org.example.kardgame.friends.view.FriendsTab(
                        friends, account.getUsername(), profiles::avatarOf));

                // Holder so the lambdas below can refer to the map entry before it is assigned.
                Runnable[] enterStaticMap = new Runnable[1];
                var questService = beans.getBean(org.example.kardgame.quest.service.QuestService.class);
                // Records a tutorial mark; failures are only logged.
                java.util.function.Consumer<org.example.kardgame.quest.model.TutorialMark> visit = m -> {
                    try {
                        questService.visit(account.getUsername(), m);
                    } catch (RuntimeException ex) {
                        // Only logged, so a failing quest service never blocks navigation.
                        System.err.println("[tutorial] " + ex.getMessage());
                    }
                };
                // Wraps a door so entering it records the given mark first.
                java.util.function.BiFunction<org.example.kardgame.quest.model.TutorialMark, Runnable, Runnable> visiting =
                        (m, door) -> () -> {
                            // The mark is recorded before the door runs, so it is kept even if the
                            // door later throws.
                            visit.accept(m);
                            door.run();
                        };
                // Once the tour counts as seen it is never offered again.
                boolean[] tourSeen = { false };
                // The quest service is asked only until the tour counts as seen. Example: the
                // first call gets tourDone false and returns true, so the tour is offered; once
                // the map reports it finished, the second callback sets tourSeen and records TOUR,
                // and later calls return false without a lookup.
                staticMapView.setTour(() -> {
                    if (tourSeen[0]) return false;
                    try {
                        tourSeen[0] = questService.tourDone(account.getUsername());
                    } catch (RuntimeException ignored) {
                        tourSeen[0] = true; // a failed lookup counts the tour as done
                    }
                    // True means the tour should still be offered.
                    return !tourSeen[0];
                }, () -> { tourSeen[0] = true; visit.accept(TutorialMark.TOUR); });
                staticMapView.setOnEnterGuildHall(() -> visit.accept(TutorialMark.GUILD_HALL));
                // Online battles return through home[0], read at each call; it starts as the map
                // entry and playtestHome swaps it for the playtest menu.
                Runnable[] home = { () -> enterStaticMap[0].run() };
                // While mp[0] is true, starting a grimoire game goes to the multiplayer lobby, the
                // practice room gets true as its last argument and help requests count as 0.
                boolean[] mp = { true };
                var lobbyView = beans.getBean(org.example.kardgame.multiplayer.MultiplayerLobbyView.class);
                // Held in an array so the popup's own return action can queue the popup again.
                Runnable[] openGrimoire = new Runnable[1];
                openGrimoire[0] = () -> staticMapView.showPopup(grimoireView.popup(primaryStage,
                        (playerDeck, botDeck, playerClass) -> {
                            // In multiplayer mode the chosen decks are not used here; the player
                            // goes to the lobby, which returns to the map.
                            if (mp[0]) {
                                Passage.go(primaryStage, Passage.Dest.MULTIPLAYER,
                                        () -> lobbyView.show(primaryStage, enterStaticMap[0]));
                                return;
                            }
                            // Otherwise the player picks a bot difficulty, which must be set on
                            // the game window before initialize starts the duel.
                            BotDifficultyPicker.pick(level -> Passage.go(primaryStage, Passage.Dest.DUEL, () -> {
                                gameWindow.setBotDifficulty(level);
                                gameWindow.initialize(primaryStage, GameMode.ONE_VS_ONE,
                                        playerDeck, botDeck, playerClass, enterStaticMap[0]);
                            }));
                        },
                        staticMapView::closePopup,
                        // Re-enter the map with the grimoire popup reopened.
                        () -> {
                            // Queued before entering the map so the grimoire popup opens as soon
                            // as the map is shown.
                            staticMapView.popupOnNextShow(openGrimoire[0]);
                            enterStaticMap[0].run();
                        }));
                var trainingRoom = beans.getBean(org.example.kardgame.battleroom.view.TrainingRoomView.class);
                // Held in an array and read through a lambda at call time, so playtestHome can
                // later point training returns at the playtest menu.
                Runnable[] trainingBack = { () -> {
                    staticMapView.popupOnNextShow(openGrimoire[0]);
                    enterStaticMap[0].run();
                } };
                // Passage.to yields a Runnable kept for later, while Passage.go elsewhere travels
                // at the moment of choice.
                grimoireView.setOnTraining(Passage.to(primaryStage, Passage.Dest.BATTLE,
                        () -> trainingRoom.show(primaryStage, account.getUsername(), () -> trainingBack[0].run())));
                // Earlier lambdas read enterStaticMap[0] only when they run, which is after this
                // assignment. The map's doors in order are the battle room, an empty slot, the
                // grimoire popup, the alchemy lab, another empty slot, the guild war, the guild
                // shop and the arena; the battle room, lab and arena doors record tutorial marks
                // first. mp[0] is read when the battle room door opens, not now. The guild war
                // receives the username twice.
                enterStaticMap[0] = Passage.to(primaryStage, Passage.Dest.REALM,
                        () -> staticMapView.show(primaryStage, account,
                        visiting.apply(TutorialMark.BATTLE_ROOM,
                        Passage.to(primaryStage, Passage.Dest.BATTLE,
                        () -> battleRoom.show(primaryStage, account.getUsername(), wallet, BattleRoomView.Kind.PRACTICE, enterStaticMap[0], mp[0]))),
                        null, openGrimoire[0],
                        visiting.apply(TutorialMark.ALCHEMY_LAB,
                        Passage.to(primaryStage, Passage.Dest.SHOP,
                        () -> shopView.show(primaryStage, account, wallet, inventory, enterStaticMap[0]))),
                        null,
                        Passage.to(primaryStage, Passage.Dest.GUILD_WAR,
                        () -> guildWarView.show(primaryStage,
                        account.getUsername(), account.getUsername(), enterStaticMap[0])),
                        Passage.to(primaryStage, Passage.Dest.GUILD_SHOP,
                        () -> guildShopView.show(primaryStage, account.getUsername(), enterStaticMap[0])),
                        visiting.apply(TutorialMark.ARENA,
                        Passage.to(primaryStage, Passage.Dest.ARENA,
                        () -> arenaView.show(primaryStage, account.getUsername(), wallet, inventory, enterStaticMap[0], false)))));
                // The challenge hall reuses the battle room view in CHALLENGE kind with a false
                // flag.
                staticMapView.setOnOpenChallengeHall(Passage.to(primaryStage, Passage.Dest.CHALLENGE,
                        () -> battleRoom.show(primaryStage, account.getUsername(), wallet, BattleRoomView.Kind.CHALLENGE, enterStaticMap[0], false)));
                // TowerView is fetched from beans each time the tower opens rather than once
                // during wiring.
                staticMapView.setOnOpenAscensionTower(Passage.to(primaryStage, Passage.Dest.TOWER,
                        () -> beans.getBean(org.example.kardgame.tower.view.TowerView.class)
                                .show(primaryStage, account.getUsername(), wallet, enterStaticMap[0])));
                staticMapView.setOnOpenCampaign(Passage.to(primaryStage, Passage.Dest.CAMPAIGN,
                        () -> campaignView.show(primaryStage, account.getUsername(), wallet, inventory, enterStaticMap[0])));
                // Records the AUCTION_HOUSE mark, then fetches AuctionHouseView from beans on each
                // visit.
                staticMapView.setOnOpenAuction(visiting.apply(TutorialMark.AUCTION_HOUSE,
                        Passage.to(primaryStage, Passage.Dest.AUCTION,
                        () -> beans.getBean(org.example.kardgame.auction.view.AuctionHouseView.class)
                                .show(primaryStage, account, wallet, inventory, enterStaticMap[0]))));
                // Bag, quests, reputation, seaport and city hall open as popups over the map.
                staticMapView.setOnOpenBag(() -> staticMapView.showPopup(
                        bagView.popup(staticMapView::closePopup)));
                var questLog = beans.getBean(org.example.kardgame.quest.view.QuestLogView.class);
                staticMapView.setOnOpenQuests(() -> staticMapView.showPopup(
                        questLog.popup(account.getUsername(), wallet, staticMapView::closePopup)));
                org.example.kardgame.reputation.service.ReputationService reputation =
                        beans.getBean(org.example.kardgame.reputation.service.ReputationService.class);
                // Published once per login, before the reputation popup can be opened.
                reputation.publish(account.getUsername());
                var reputationView = beans.getBean(org.example.kardgame.reputation.view.ReputationView.class);
                // Each opening records the REPUTATION mark before showing the popup.
                staticMapView.setOnOpenReputation(() -> {
                    visit.accept(TutorialMark.REPUTATION);
                    staticMapView.showPopup(reputationView.popup(
                    account.getUsername(), wallet, inventory, staticMapView::closePopup));
                });
                var seaport = beans.getBean(org.example.kardgame.seaport.view.SeaportView.class);
                staticMapView.setOnOpenSeaport(() -> staticMapView.showPopup(
                        seaport.popup(account.getUsername(), wallet, staticMapView::closePopup)));
                var cityHall = beans.getBean(org.example.kardgame.cityhall.view.CityHallView.class);
                staticMapView.setOnOpenCityHall(() -> staticMapView.showPopup(
                        cityHall.popup(account.getUsername(), wallet, staticMapView::closePopup)));
                // The ranking board can send the player on to the trials or the arena.
                var rankingBoard = beans.getBean(org.example.kardgame.trials.view.RankingBoardView.class);
                // Both routes are built once and shared by the ranking board popup and the
                // requests popup's return action.
                Runnable enterTrials = Passage.to(primaryStage, Passage.Dest.TRIALS,
                        () -> battleRoom.show(primaryStage, account.getUsername(), wallet, BattleRoomView.Kind.TRIALS, enterStaticMap[0]));
                Runnable enterArena = Passage.to(primaryStage, Passage.Dest.ARENA,
                        () -> arenaView.show(primaryStage, account.getUsername(), wallet, inventory, enterStaticMap[0], false));
                // Each opening records the RANKING_BOARD mark before showing the board.
                staticMapView.setOnOpenRankingBoard(() -> {
                    visit.accept(TutorialMark.RANKING_BOARD);
                    staticMapView.showPopup(rankingBoard.popup(
                    account.getUsername(), wallet, staticMapView::closePopup,
                    enterTrials, enterArena));
                });
                // The first supplier gives the count of open help requests shown on the map. The
                // second opens the requests popup, where picking a request enters the trials to
                // help with it and the last action reopens the main ranking board.
                staticMapView.setHelpRequests(
                        // No help requests are counted in multiplayer mode.
                        () -> mp[0] ? 0 : rankingBoard.openRequests(account.getUsername()),
                        () -> staticMapView.showPopup(rankingBoard.requestsPopup(account.getUsername(),
                        staticMapView::closePopup,
                        req -> Passage.go(primaryStage, Passage.Dest.TRIALS,
                                () -> battleRoom.showHelping(primaryStage, account.getUsername(), wallet, req, enterStaticMap[0])),
                        () -> staticMapView.showPopup(rankingBoard.popup(account.getUsername(),
                        wallet, staticMapView::closePopup, enterTrials, enterArena)))));
                // The shop here is a popup over the map, unlike the alchemy lab door, which opens
                // shopView as a full screen.
                staticMapView.setOnOpenShop(() -> staticMapView.showPopup(
                        shopView.shopPopup(wallet, inventory, staticMapView::closePopup)));
                staticMapView.setOnOpenGuide(Passage.to(primaryStage, Passage.Dest.GUIDE,
                        () -> grimoireView.showGuide(primaryStage, enterStaticMap[0])));
                // Dev and battle log views open without Passage, and a new BattleLogView is built
                // on each opening.
                staticMapView.setOnOpenDev(() ->
                        devView.show(primaryStage, enterStaticMap[0]));
                staticMapView.setOnOpenBattleLog(() ->
                        new org.example.kardgame.gameplay.record.BattleLogView()
                                .show(primaryStage, enterStaticMap[0]));

                // Connect the match link; a failed connection is only logged.
                try {
                    // One connection is shared by OnlineBattles and PartyClient; online battles
                    // return through home[0], read on each return.
                    var link = org.example.kardgame.net.MatchClient.connect();
                    beans.getBean(org.example.kardgame.multiplayer.OnlineBattles.class).listen(primaryStage, link, () -> home[0].run());
                    // The party client uses the same link.
                    beans.getBean(org.example.kardgame.multiplayer.PartyClient.class).listen(link);
                } catch (java.io.IOException ex) {
                    // Only an IOException is caught and logged, so the playtest wiring and the
                    // first route below still run without multiplayer.
                    System.err.println("[Multiplayer] " + ex.getMessage());
                }

                // Playtest menu; each of its entries returns to the menu.
                Runnable[] enterPlaytest = new Runnable[1];
                // The menu's actions in order are battle setup, multiplayer lobby, practice room,
                // arena, challenge hall, grimoire duel, training room, guide, battle log and exit;
                // the arena and challenge entries take an online flag from the menu, and each
                // other screen returns through enterPlaytest[0].
                enterPlaytest[0] = Passage.to(primaryStage, Passage.Dest.PLAYTEST, () ->
                PlaytestMenuView.show(primaryStage, account.getUsername(), new PlaytestMenuView.Actions(
                        () -> beans.getBean(org.example.kardgame.playtest.BattleSetupView.class)
                                .show(primaryStage, account.getUsername(), enterPlaytest[0]),
                        () -> Passage.go(primaryStage, Passage.Dest.MULTIPLAYER,
                                () -> lobbyView.show(primaryStage, enterPlaytest[0])),
                        () -> Passage.go(primaryStage, Passage.Dest.BATTLE,
                                () -> battleRoom.show(primaryStage, account.getUsername(), wallet, BattleRoomView.Kind.PRACTICE, enterPlaytest[0], true)),
                        online -> Passage.go(primaryStage, Passage.Dest.ARENA, () -> arenaView.show(primaryStage, account.getUsername(), wallet, inventory, enterPlaytest[0], online)),
                        online -> Passage.go(primaryStage, Passage.Dest.CHALLENGE, () -> battleRoom.show(primaryStage, account.getUsername(), wallet, BattleRoomView.Kind.CHALLENGE, enterPlaytest[0], online)),
                        () -> Passage.go(primaryStage, Passage.Dest.GRIMOIRE,
                                () -> grimoireView.show(primaryStage, (playerDeck, botDeck, playerClass) ->
                                        BotDifficultyPicker.pick(level -> Passage.go(primaryStage, Passage.Dest.DUEL, () -> {
                                            // The difficulty is set before initialize, as in the
                                            // map's grimoire route.
                                            gameWindow.setBotDifficulty(level);
                                            gameWindow.initialize(primaryStage, GameMode.ONE_VS_ONE,
                                                    playerDeck, botDeck, playerClass, enterPlaytest[0]);
                                        })), enterPlaytest[0])),
                        () -> Passage.go(primaryStage, Passage.Dest.BATTLE,
                                () -> trainingRoom.show(primaryStage, account.getUsername(), enterPlaytest[0])),
                        () -> Passage.go(primaryStage, Passage.Dest.GUIDE,
                                () -> grimoireView.showGuide(primaryStage, enterPlaytest[0])),
                        () -> new org.example.kardgame.gameplay.record.BattleLogView()
                                .show(primaryStage, enterPlaytest[0]),
                        Platform::exit)));
                // home and trainingBack are redirected before the menu opens, so online battles
                // and training rooms later return to the playtest menu instead of the map.
                Runnable playtestHome = () -> {
                    mp[0] = true;
                    home[0] = () -> enterPlaytest[0].run();
                    trainingBack[0] = () -> enterPlaytest[0].run();
                    enterPlaytest[0].run();
                };
                // After login and all wiring, a playtest account lands on the playtest menu and
                // every other account on the map. Before this, no route has been taken.
                if (ClientState.playtest()) playtestHome.run(); else enterStaticMap[0].run();
            });
            // Printed once loginView.show returns.
            System.out.println("Login screen opened.");
        } catch (Exception e) {
            System.err.println("Startup failed: " + e.getMessage());
            e.printStackTrace();
            // Exits instead of leaving a stage with nothing on it.
            Platform.exit();
        }
    }

    @Override
    public void stop() {
        try {
            // beans stays null if neither entry point set it; a failing close is only logged so
            // the platform still exits.
            if (beans != null) beans.close();
        } catch (Exception e) {
            System.err.println("Shutdown error: " + e.getMessage());
        }
        Platform.exit();
    }
}

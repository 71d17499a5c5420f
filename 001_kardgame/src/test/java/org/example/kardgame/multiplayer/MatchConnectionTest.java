/*
 * Tests the client's match connection from end to end. signIn starts the JavaFX toolkit and a
 * client Spring context, attaches the chat, battle and party listeners to one MatchClient link,
 * and builds a deck code from the account's inventory. Each test opens a Peer, a second account on
 * a raw socket that writes and reads Wire lines, and checks what both sides receive. Lines the
 * client gets are queued in got and read with line(), BATTLE ids go to lastBattle, and
 * leaveTheBattle quits that battle by its Back button afterwards. UI reads go through call().
 */
package org.example.kardgame.multiplayer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import javafx.application.Platform;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.stage.Stage;

import org.example.kardgame.App;
import org.example.kardgame.HelloApplication;
import org.example.kardgame.StandIn;
import org.example.kardgame.api.Apis;
import org.example.kardgame.arena.model.ArenaFormat;
import org.example.kardgame.arena.model.RankTier;
import org.example.kardgame.arena.service.ArenaProfileService;
import org.example.kardgame.arena.service.HonorShopService;
import org.example.kardgame.battleroom.model.ChallengeStage;
import org.example.kardgame.battleroom.view.BattleRoomView;
import org.example.kardgame.chat.model.ChatChannel;
import org.example.kardgame.chat.service.ChatBridge;
import org.example.kardgame.chat.service.ChatService;
import org.example.kardgame.gameplay.model.card.Card;
import org.example.kardgame.gameplay.model.card.CreatureCard;
import org.example.kardgame.gameplay.model.enums.GameMode;
import org.example.kardgame.gameplay.model.enums.PlayerClass;
import org.example.kardgame.gameplay.model.enums.PlayerId;
import org.example.kardgame.gameplay.model.game.GameState;
import org.example.kardgame.gameplay.service.DeckPersistence;
import org.example.kardgame.gameplay.view.GameWindow;
import org.example.kardgame.net.BattleSpec;
import org.example.kardgame.net.BattleSpec.Seat;
import org.example.kardgame.net.ClientState;
import org.example.kardgame.net.DeckCode;
import org.example.kardgame.net.MatchClient;
import org.example.kardgame.net.OnlineBattle;
import org.example.kardgame.net.RemoteApis;
import org.example.kardgame.net.RpcClient;
import org.example.kardgame.net.Wire;
import org.example.kardgame.shop.model.Currency;
import org.example.standin.Account;
import org.example.standin.Accounts;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.boot.builder.SpringApplicationBuilder;
import org.springframework.context.ConfigurableApplicationContext;

/**
 * The match connection through the client's own code, wired as its login does, against the
 * stand-in; the other player is a plain socket speaking Wire lines.
 */
class MatchConnectionTest {
    private static ConfigurableApplicationContext client;
    /**
     * The account signIn created, and the WARRIOR deck code built from its inventory that every
     * challenge, queue and party uses.
     */
    private static String me, deck;
    /** The stage the client's battles are shown on, and the last battle the client was sent. */
    private static Stage stage;
    /**
     * volatile, since the link's listener writes it on the JavaFX thread while the test thread
     * reads and clears it.
     */
    private static volatile String lastBattle;
    /** Every line the client's connection received. */
    private static final BlockingQueue<List<String>> got = new LinkedBlockingQueue<>();

    @BeforeAll
    static void signIn() throws Exception {
        try {
            // Platform.startup throws IllegalStateException when the toolkit is already running in
            // this JVM, and that case is ignored.
            Platform.startup(() -> {});
        } catch (IllegalStateException alreadyRunning) {
            // the toolkit is up
        }
        System.setProperty("standin.assets", "../stubs/game-server/assets"); // the Challenge Hall's hero figures
        me = StandIn.signUp("match").getUsername();
        Apis.lookup = RemoteApis::proxy; // as the program's start wires its screens
        client = new SpringApplicationBuilder(HelloApplication.class).run();
        client.getBean(ChatBridge.class).connect();
        MatchClient link = MatchClient.connect();
        // Set before the line is queued, so a test that read a BATTLE line finds it in lastBattle.
        link.addListener(f -> { if (f.get(0).equals("BATTLE")) lastBattle = f.get(1); });
        link.addListener(got::add);
        // The stage is created on the JavaFX thread; battles are shown on it, and leaveTheBattle
        // looks for its Back button there.
        stage = App.fx(Stage::new);
        client.getBean(OnlineBattles.class).listen(stage, link, () -> {});
        client.getBean(PartyClient.class).listen(link);
        // Two copies at most of each owned card, up to a full deck.
        Map<String, Integer> cards = new LinkedHashMap<>();
        ClientState.INVENTORY.all().forEach((key, n) -> {
            // The total is checked before each add, so the deck can end at 28 or 29 cards: at 27,
            // a key holding 2 copies brings it to 29. A small inventory gives fewer.
            if (cards.values().stream().mapToInt(Integer::intValue).sum() < 28) cards.put(key, Math.min(n, 2));
        });
        deck = DeckCode.encode(PlayerClass.WARRIOR, cards);
    }

    /**
     * A battle a test started is left as its player leaves it, by the board's Back button, once
     * the board shows it: a battle still opening would otherwise replace a later test's board.
     */
    @AfterEach
    void leaveTheBattle() throws Exception {
        String id = lastBattle;
        if (id == null) return;
        // The id is cleared before leaving, so if leaving fails the next test's hook does not wait
        // on this battle again.
        lastBattle = null;
        // Waiting for this battle's board ensures Back is pressed there and not on a board an
        // earlier battle left.
        board(id);
        call(() -> {
            // Back is found by its text among the scene's .button nodes, and orElseThrow fails the
            // hook if none is shown.
            stage.getScene().getRoot().lookupAll(".button").stream()
                    .filter(n -> n instanceof Button b && "Back".equals(b.getText()))
                    .map(Button.class::cast).findFirst().orElseThrow().fire();
            return null;
        });
        assertFalse(call(client.getBean(OnlineBattles.class)::inBattle));
    }

    @Test
    void chatReachesTheOtherPlayerAndWhatCannotBeSentComesBack() throws Exception {
        ChatService chat = client.getBean(ChatService.class);
        // try-with-resources closes the peer's socket even when an assertion fails, here and in
        // every test below.
        try (Peer other = new Peer()) {
            chat.send(ChatChannel.WORLD, "well met");
            // A WORLD message reaches the peer as CHAT, channel, sender, body; only those first
            // four fields are compared.
            assertEquals(List.of("CHAT", "WORLD", me, "well met"), other.await("CHAT").subList(0, 4));
            // The peer's private SAY names the client as recipient, and the message lands in the
            // client's PRIVATE history under the peer's name.
            other.send("SAY", "PRIVATE", "psst", me);
            waitFor(() -> said(chat, ChatChannel.PRIVATE, other.name, "psst"));
            // A private message to a name not online, and a guild message from an account in no
            // guild, both come back as system messages in WORLD.
            chat.send(ChatChannel.PRIVATE, "@nobody hello?");
            waitFor(() -> said(chat, ChatChannel.WORLD, null, "nobody is not online."));
            chat.send(ChatChannel.GUILD, "anyone?");
            waitFor(() -> said(chat, ChatChannel.WORLD, null, "Join a guild to talk in guild chat."));
        }
    }

    @Test
    void anAcceptedChallengeStartsOneBattleOnBothSidesAndAMoveReachesBoth() throws Exception {
        try (Peer other = new Peer()) {
            other.send("CHALLENGE", me, deck);
            // The client's CHALLENGED line for this peer must arrive before the accept is sent.
            waitFor(() -> got.stream().anyMatch(f -> f.equals(List.of("CHALLENGED", other.name))));
            GameWindow window = client.getBean(GameWindow.class);
            // Keeping the old state lets the wait below insist on a new GameState object.
            GameState before = call(window::getGameState); // an earlier test's battle, if any
            MatchClient.connect().send("ACCEPT", other.name, deck); // as the lobby's Accept button does
            List<String> theirs = other.await("BATTLE"), mine = line("BATTLE");
            // Both BATTLE lines share the id, field 2 and the spec in field 4, and differ only in
            // the seat: the challenger is PLAYER_1 and the client PLAYER_2.
            assertEquals(theirs.subList(1, 3), mine.subList(1, 3));
            assertEquals(theirs.get(4), mine.get(4));
            assertEquals(List.of("PLAYER_1", "PLAYER_2"), List.of(theirs.get(3), mine.get(3)));
            waitFor(() -> call(window::getGameState) != null && call(window::getGameState) != before);
            GameState state = call(window::getGameState);
            // Both sides end their turns (the client's as its turn clock would) until a card is ready.
            String id = mine.get(1);
            int[] play;
            // Until readyPlay finds a play for PLAYER_1 (the peer), the peer ends its turn and the
            // client waits for PLAYER_2. The client then ends its own turn and waits for PLAYER_1
            // again, and the check repeats.
            while ((play = call(() -> readyPlay(state))) == null) {
                other.send("END", id);
                waitFor(() -> call(state::getCurrentPlayerId) == PlayerId.PLAYER_2);
                MatchClient.connect().send("END", id);
                waitFor(() -> call(state::getCurrentPlayerId) == PlayerId.PLAYER_1);
            }
            // The move joins 0, the hand index, row and column with dots: hand 2 at row 1, column
            // 3 gives 0.2.1.3.
            String move = "0." + play[0] + "." + play[1] + "." + play[2];
            other.send("ACT", id, move);
            // The peer's ACT comes back to the peer too, with PLAYER_1 and the move in fields 3
            // and 4.
            assertEquals(List.of("PLAYER_1", move), other.await("ACT").subList(3, 5));
            // play is reassigned in the loop and so cannot be captured by the lambda; row and col
            // are copied to locals that can.
            int row = play[1], col = play[2];
            // The client has applied the move once its board shows a PLAYER_1 creature on that
            // tile.
            waitFor(() -> call(() -> state.getBoard().getTile(row, col).getCard()) instanceof CreatureCard c
                    && c.getOwnerId() == PlayerId.PLAYER_1);
            other.send("RESIGN", id);
        }
    }

    @Test
    void aChallengeThatCameWhileAwayShowsWhenTheLobbyIsShownAgain() throws Exception {
        MultiplayerLobbyView lobby = client.getBean(MultiplayerLobbyView.class);
        try (Peer other = new Peer()) {
            // The lobby is shown before the challenge arrives and again after it, and the second
            // showing must list the waiting challenge.
            call(() -> { lobby.show(stage, () -> {}); return null; });
            other.send("CHALLENGE", me, deck);
            line("CHALLENGED");
            // As a finished battle's return to the lobby does.
            call(() -> { lobby.show(stage, () -> {}); return null; });
            assertTrue(call(() -> stage.getScene().getRoot().lookupAll(".label").stream()
                    .anyMatch(n -> n instanceof Label l && (other.name + " challenges you to a duel").equals(l.getText()))));
        } finally {
            // This runs in finally, so it happens whether or not the label was found.
            client.getBean(OnlineBattles.class).returnTo(null);
        }
    }

    @Test
    void aPartyOfTwoStartedByItsLeaderReachesBattleOnBoth() throws Exception {
        PartyClient party = client.getBean(PartyClient.class);
        try (Peer other = new Peer()) {
            // A code of only the class and separator is refused. String.valueOf turns a null
            // takeError into "null", so the wait keeps polling until the message arrives.
            party.deck("WARRIOR|", null);
            waitFor(() -> String.valueOf(call(party::takeError)).startsWith("Your deck can't be used"));
            partyWith(other);
            // The client leads, so it starts the room; it sits in PLAYER_1 and the peer in
            // PLAYER_3.
            party.start("ROOM", 0, "EASY", List.of("imp/imp_knight", "imp/imp_brute"));
            BattleSpec spec = battle(other, "PLAYER_1", "PLAYER_3");
            // Two heroes against two bots, as the client reads the seats.
            assertEquals(List.of(me, "", other.name, ""), humans(spec));
            waitFor(() -> call(client.getBean(OnlineBattles.class)::inBattle));
        }
    }

    @Test
    void aPartyStartsTheChallengeHallWithAllyBotsAgainstTheStagesBosses() throws Exception {
        try (Peer other = new Peer()) {
            ChallengeStage stage = ChallengeStage.TOMB_OF_THE_NILE;
            // As the Challenge Hall's start does: one enemy figure a member (the server seats the bosses).
            partyWith(other).start("CHALLENGE", stage.ordinal(), "HARD", List.of("imp/imp_knight", "imp/imp_brute"));
            BattleSpec spec = battle(other, "PLAYER_1", "PLAYER_3");
            assertEquals(GameMode.FOUR_VS_FOUR, spec.mode());
            String boss = stage.level().name();
            // In seat order, the two humans and two MEDIUM allies fill indices 0, 2, 4 and 6, and
            // the stage level's name fills 1, 3, 5 and 7.
            assertEquals(List.of(me, boss, other.name, boss, "MEDIUM", boss, "MEDIUM", boss), seated(spec));
            // The seats not on the left side must carry stage.bosses() as their figures and
            // stage.bossLife() as hero life.
            List<Seat> bosses = spec.seats().stream().filter(s -> !s.seat().isLeftSeat()).toList();
            assertEquals(stage.bosses(), bosses.stream().map(Seat::figure).toList());
            assertTrue(bosses.stream().allMatch(s -> s.heroLife() == stage.bossLife()));
        }
    }

    @Test
    void aPartyStartsAMirrorArenaWhereEachEnemyPlaysTheDeckAcrossItsLane() throws Exception {
        try (Peer other = new Peer()) {
            PartyClient party = partyWith(other);
            // The leader's code is switched to MAGE so that its seats can be told apart from the
            // peer's WARRIOR deck in the spec.
            String mine = deck.replaceFirst("^WARRIOR", "MAGE");
            party.deck(mine, null); // the leader's deck, sent again by the arena's Start as it starts
            party.arenaStart("MIRROR");
            BattleSpec spec = battle(other, "PLAYER_1", "PLAYER_3");
            assertEquals(GameMode.FOUR_VS_FOUR_WIDE, spec.mode());
            assertEquals(List.of(me, "", other.name, "", "", "", "", ""), humans(spec));
            List<String> decks = spec.seats().stream().map(Seat::deck).toList();
            // Seats 0 and 1 play the leader's deck and 2 and 3 the peer's; seat 5 must repeat seat
            // 4's deck, and seat 7 seat 6's.
            assertEquals(List.of(mine, mine, deck, deck), decks.subList(0, 4));
            assertEquals(List.of(decks.get(4), decks.get(6)), List.of(decks.get(5), decks.get(7)));
            botsHaveDecks(spec);
        }
    }

    @Test
    void aPartyStartsABattleSetupBoardWithItsBotAndEmptyAllySeats() throws Exception {
        try (Peer other = new Peer()) {
            // 4v4, a party of two, the first open ally seat a bot and the second empty.
            partyWith(other).setupStart("FOUR_VS_FOUR", "HARD", "EASY", "BE");
            BattleSpec spec = battle(other, "PLAYER_1", "PLAYER_3");
            assertEquals(GameMode.FOUR_VS_FOUR, spec.mode());
            // The second open ally seat reports EMPTY; the deck check in seated covers only seats
            // that are neither human nor empty.
            assertEquals(List.of(me, "EASY", other.name, "EASY", "HARD", "EASY", "EMPTY", "EASY"), seated(spec));
        }
    }

    @Test
    void theTeamQueueCountsItsPlayersAndItsLeaderStartsItWithBotsInTheOpenSeats() throws Exception {
        PartyClient party = client.getBean(PartyClient.class);
        try (Peer other = new Peer()) {
            waitFor(() -> call(party::members).size() == 1); // any earlier party mate has gone
            party.deck(deck, null);
            party.teamQueue("FOUR_VS_FOUR", deck);
            waitFor(() -> call(party::inTeamQueue));
            // Alone, the client counts 1 of the 8 that FOUR_VS_FOUR needs. The peer's TQUEUED line
            // then carries 2 of 8 and the client's name, and the client's count follows.
            assertEquals(List.of(1, 8), List.of(call(party::teamQueueHave), call(party::teamQueueNeed)));
            other.send("TQUEUE", "FOUR_VS_FOUR", deck);
            assertEquals(List.of("TQUEUED", "FOUR_VS_FOUR", "2", "8", me), other.await("TQUEUED"));
            waitFor(() -> call(party::teamQueueHave) == 2);
            assertTrue(call(party::iLeadTeamQueue));
            // teamStart's first level fills the open ally seats and the second the enemy seats, as
            // the expected list shows, and starting takes the client out of the queue.
            party.teamStart("EASY", "HARD");
            BattleSpec spec = battle(other, "PLAYER_1", "PLAYER_3");
            assertEquals(List.of(me, "HARD", other.name, "HARD", "EASY", "HARD", "EASY", "HARD"), seated(spec));
            assertFalse(call(party::inTeamQueue));
        }
    }

    @Test
    void theQuickMatchPairsTheTwoStillSearching() throws Exception {
        MatchClient lobby = MatchClient.connect();
        try (Peer other = new Peer()) {
            // As the lobby's Quick Match and Cancel search buttons do; USERS only orders the lines.
            lobby.send("QUEUE", deck);
            // Reading USERS back before the peer queues means CANCEL was handled, so the peer
            // finds nobody searching and waits alone.
            line("QUEUED");
            lobby.send("CANCEL");
            lobby.send("USERS");
            line("USERS");
            other.send("QUEUE", deck);
            other.await("QUEUED");
            lobby.send("QUEUE", deck);
            // The peer was searching first, so it gets PLAYER_1 and the client PLAYER_2, and
            // humans lists the peer before the client.
            BattleSpec spec = battle(other, "PLAYER_2", "PLAYER_1");
            assertEquals(List.of(GameMode.ONE_VS_ONE, List.of(other.name, me)), List.of(spec.mode(), humans(spec)));
        }
    }

    @Test
    void aPartyChallengeWinClearsTheStageForBothAndItsResultStaysUntilLeft() throws Exception {
        Accounts accounts = StandIn.server().bean(Accounts.class);
        try (Peer other = new Peer()) {
            PartyClient party = partyWith(other);
            // The Challenge Hall open, as its Start finds it: its party callback and return set.
            call(() -> { client.getBean(BattleRoomView.class).show(stage, me, ClientState.WALLET,
                    BattleRoomView.Kind.CHALLENGE, () -> {}); return null; });
            // Stage 0 at HARD with no figures; once the enemies fall, both accounts must show
            // exactly one stage cleared.
            party.start("CHALLENGE", 0, "HARD", List.of());
            battle(other, "PLAYER_1", "PLAYER_3");
            teamTwoFalls(other);
            waitFor(() -> accounts.byName(me).user.getChallengeCleared() == 1
                    && accounts.byName(other.name).user.getChallengeCleared() == 1);
            App.await(Label.class, l -> "VICTORY".equals(l.getText()));
            // The partner, back in the Challenge Hall first, sends its deck to the party.
            got.clear();
            other.send("PDECK", deck, "");
            line("PARTY");
            assertFalse(App.find(Label.class, l -> "VICTORY".equals(l.getText())).isEmpty());
            // The client leaves this battle itself with Leave, so lastBattle is cleared and
            // leaveTheBattle skips it.
            lastBattle = null;
            App.press("Leave");
            // After Leave, the Challenge Hall shows one stage cleared out of every ChallengeStage
            // value.
            App.await(Label.class, l -> ("1 / " + ChallengeStage.values().length + " stages").equals(l.getText()));
        }
    }

    @Test
    void aPartyArenaBattleRatesBothAndTheMedalsReachTheClient() throws Exception {
        ArenaFormat format = ArenaFormat.TWO_V_TWO;
        Accounts accounts = StandIn.server().bean(Accounts.class);
        try (Peer other = new Peer()) {
            partyWith(other).arenaStart(format.name());
            battle(other, "PLAYER_1", "PLAYER_3");
            teamTwoFalls(other);
            Account mine = accounts.byName(me), theirs = accounts.byName(other.name);
            // Both accounts must win once in this format, and their ratings, equal to each other,
            // must rise above STARTING_RATING.
            waitFor(() -> mine.arena(format).getWins() == 1 && theirs.arena(format).getWins() == 1);
            assertTrue(mine.arena(format).getRating() > RankTier.STARTING_RATING);
            assertEquals(mine.arena(format).getRating(), theirs.arena(format).getRating());
            // The server-side HONOR balances are checked first, and then the client's wallet must
            // catch up to them.
            for (Account a : List.of(mine, theirs))
                assertEquals(HonorShopService.medalsFor(format, true), a.wallet.balance(Currency.HONOR));
            // The next call of any screen, here the Arena's, brings the medals to the client's wallet.
            assertEquals(mine.wallet.balance(Currency.HONOR), call(() -> {
                client.getBean(ArenaProfileService.class).profileFor(me, format);
                return ClientState.WALLET.balance(Currency.HONOR);
            }));
        }
    }

    /**
     * Once the board shows the battle, every enemy hero is struck down and both players end the
     * side, as their turn clocks would; the client's own game over then sends RESULT.
     */
    private static void teamTwoFalls(Peer other) throws Exception {
        // It reads lastBattle, so it must run after battle(), whose BATTLE line set it.
        String id = lastBattle;
        GameState state = board(id);
        call(() -> {
            // Every team-2 slot of the battle's mode takes Integer.MAX_VALUE damage, applied on
            // the JavaFX thread where the client's state is changed.
            for (PlayerId seat : state.getGameMode().slots())
                if (seat.teamNumber() == 2) state.getPlayer(seat).takeDamage(Integer.MAX_VALUE);
            return null;
        });
        MatchClient.connect().send("END", id);
        other.send("END", id);
    }

    /** Waits until the client's board shows that battle, and returns its state. */
    private static GameState board(String id) throws Exception {
        GameWindow window = client.getBean(GameWindow.class);
        // The board shows the battle once the GameWindow state's action hook is an OnlineBattle
        // with this id.
        waitFor(() -> call(() -> window.getGameState() != null
                && window.getGameState().getActionHook() instanceof OnlineBattle b && b.id().equals(id)));
        return call(window::getGameState);
    }

    /** Makes the client, with {@link #deck}, lead a party with the other player, as the party panels do. */
    private static PartyClient partyWith(Peer other) throws Exception {
        PartyClient party = client.getBean(PartyClient.class);
        waitFor(() -> call(party::members).size() == 1); // any earlier party mate has gone
        party.deck(deck, null);
        party.invite(other.name);
        // The invite reaches the peer as PINVITED naming the client. The peer accepts with its
        // deck, receives PARTY with the leader and the member list, and the client then waits for
        // two members.
        assertEquals(me, other.await("PINVITED").get(1));
        other.send("PACCEPT", me, deck, "");
        assertEquals(List.of("PARTY", me, me + "," + other.name), other.await("PARTY"));
        waitFor(() -> call(party::members).size() == 2);
        return party;
    }

    /** The BATTLE both got: one battle and seed, the client in {@code mySeat}; its spec as the client reads it. */
    private static BattleSpec battle(Peer other, String mySeat, String theirSeat) throws Exception {
        List<String> theirs = other.await("BATTLE"), mine = line("BATTLE");
        assertEquals(theirs.subList(1, 3), mine.subList(1, 3));
        assertEquals(theirs.get(4), mine.get(4));
        assertEquals(List.of(mySeat, theirSeat), List.of(mine.get(3), theirs.get(3)));
        // Both lines are checked as in the challenge test, and the spec is parsed from the
        // client's own copy with the client's JSON mapper.
        return RpcClient.json().readValue(mine.get(4), BattleSpec.class);
    }

    /** Who holds each seat: the human, or "" for a bot. */
    private static List<String> humans(BattleSpec spec) {
        return spec.seats().stream().map(s -> s.isHuman() ? s.human() : "").toList();
    }

    /** Each seat's human, or its bot's level once the bot has a deck to play. */
    private static List<String> seated(BattleSpec spec) {
        botsHaveDecks(spec);
        return spec.seats().stream().map(s -> s.isHuman() ? s.human() : s.botLevel()).toList();
    }

    private static void botsHaveDecks(BattleSpec spec) {
        // Each seat that is neither human nor empty must decode, with the client's
        // DeckPersistence, to a deck that is not empty; the failure names the seat.
        DeckPersistence decks = client.getBean(DeckPersistence.class);
        for (Seat s : spec.seats())
            if (!s.isHuman() && !s.isEmpty())
                assertFalse(DeckCode.decode(s.deck(), decks).deck().isEmpty(), s.seat() + " has no deck");
    }

    /** A play PLAYER_1 can make now, {hand index, row, col}: a ready creature and a tile that takes it. */
    private static int[] readyPlay(GameState state) {
        List<Card> hand = state.getPlayer(PlayerId.PLAYER_1).getHand();
        // Scans hand cards, then rows, then columns, and returns the first fit; null means no
        // ready creature in hand fits any tile.
        for (int i = 0; i < hand.size(); i++)
            for (int r = 0; r < state.getBoard().getRows(); r++)
                for (int c = 0; c < state.getBoard().getCols(); c++)
                    if (hand.get(i) instanceof CreatureCard && hand.get(i).isReady()
                            && state.getBoard().canPlaceAt(r, c, hand.get(i), PlayerId.PLAYER_1)) return new int[]{i, r, c};
        return null;
    }

    private static boolean said(ChatService chat, ChatChannel channel, String sender, String body) {
        // The body must match. A null sender matches only system messages; any other sender must
        // equal the message's sender.
        return chat.history(channel).stream().anyMatch(m -> body.equals(m.getBody())
                && (sender == null ? m.isSystem() : sender.equals(m.getSender())));
    }

    /** The next line of that verb the client received. */
    private static List<String> line(String verb) throws InterruptedException {
        // Lines of other verbs are taken off got and lost. The call fails only when 20 seconds
        // pass with no line at all.
        for (List<String> f; (f = got.poll(20, TimeUnit.SECONDS)) != null; ) if (f.get(0).equals(verb)) return f;
        throw new AssertionError("no " + verb);
    }

    private static void waitFor(BooleanSupplier ok) throws InterruptedException {
        // Checks before each 50 ms sleep, so a condition already true returns at once; it fails
        // after 20 seconds.
        for (long end = System.currentTimeMillis() + 20_000; !ok.getAsBoolean(); Thread.sleep(50))
            assertTrue(System.currentTimeMillis() < end, "timed out");
    }

    /** Runs on the JavaFX thread, where the client's listeners run. */
    private static <T> T call(Callable<T> c) {
        try {
            return App.fx(c);
        } catch (Exception e) {
            // Checked exceptions from App.fx are wrapped, so call can be used inside lambdas such
            // as BooleanSupplier that cannot throw them.
            throw new IllegalStateException(e);
        }
    }

    /** The other player: a fresh account on a plain socket. */
    private static final class Peer implements AutoCloseable {
        /**
         * Being static, SERIAL gives every Peer in the run a new name (peer1, peer2 and so on), so
         * registrations never collide.
         */
        private static final AtomicInteger SERIAL = new AtomicInteger();
        final String name = "peer" + SERIAL.incrementAndGet();
        /**
         * Connects straight to the server's game port on the local host, with no client code in
         * between.
         */
        private final Socket socket = new Socket("127.0.0.1", StandIn.server().gamePort());
        private final BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
        private final OutputStream out = socket.getOutputStream();

        Peer() throws IOException {
            // readLine times out after 20 seconds, so await fails instead of hanging.
            socket.setSoTimeout(20_000);
            // HELLO carries what register returns for the new name. USERS is then asked again
            // until its comma list includes the client, so both are online before the peer is
            // used.
            send("HELLO", StandIn.server().bean(Accounts.class).register(name, "secret"));
            do send("USERS"); while (!List.of(await("USERS").get(1).split(",")).contains(me));
        }

        void send(String... fields) throws IOException {
            // Each line is sent UTF-8 encoded and ends in a newline, which the other side's line
            // reader waits for.
            out.write((Wire.line(fields) + "\n").getBytes(StandardCharsets.UTF_8));
        }

        /** The next line of that verb. */
        List<String> await(String verb) throws IOException {
            // Lines of other verbs are read and thrown away, so a later await cannot see them.
            for (List<String> f; ; ) if ((f = Wire.fields(in.readLine())).get(0).equals(verb)) return f;
        }

        @Override
        public void close() throws IOException {
            socket.close();
        }
    }
}

package org.example.kardgame.multiplayer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.function.BooleanSupplier;

import javafx.application.Platform;
import javafx.stage.Stage;

import org.example.kardgame.App;
import org.example.kardgame.HelloApplication;
import org.example.kardgame.StandIn;
import org.example.kardgame.arena.model.ArenaFormat;
import org.example.kardgame.arena.model.ArenaProfile;
import org.example.kardgame.arena.service.HonorShopService;
import org.example.kardgame.gameplay.model.enums.PlayerClass;
import org.example.kardgame.gameplay.model.enums.PlayerId;
import org.example.kardgame.gameplay.model.game.GameState;
import org.example.kardgame.gameplay.view.GameWindow;
import org.example.kardgame.net.ClientState;
import org.example.kardgame.net.DeckCode;
import org.example.kardgame.net.MatchClient;
import org.example.kardgame.net.OnlineBattle;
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
 * A party's online battle ends on the client's own game over, whose RESULT the stand-in credits to
 * every player in the party; the other player is a plain socket speaking Wire lines.
 */
class PartyResultTest {
    private static ConfigurableApplicationContext client;
    private static String me, deck;
    private static final Accounts accounts = StandIn.server().bean(Accounts.class);

    @BeforeAll
    static void signIn() throws Exception {
        try {
            Platform.startup(() -> {});
        } catch (IllegalStateException alreadyRunning) {
            // the toolkit is up
        }
        me = StandIn.signUp("result").getUsername();
        client = new SpringApplicationBuilder(HelloApplication.class).run();
        MatchClient link = MatchClient.connect();
        client.getBean(OnlineBattles.class).listen(App.fx(Stage::new), link, () -> {});
        client.getBean(PartyClient.class).listen(link);
        Map<String, Integer> cards = new LinkedHashMap<>();
        ClientState.INVENTORY.all().forEach((key, n) -> {
            if (cards.values().stream().mapToInt(Integer::intValue).sum() < 28) cards.put(key, Math.min(n, 2));
        });
        deck = DeckCode.encode(PlayerClass.WARRIOR, cards);
    }

    @AfterEach
    void leaveTheParty() {
        client.getBean(PartyClient.class).leave();
    }

    @Test
    void aPartyChallengeWinClearsTheStageForBoth() throws Exception {
        try (Peer other = new Peer()) {
            partyWith(other).start("CHALLENGE", 0, "HARD", List.of());
            teamTwoFalls(other);
            waitFor(() -> accounts.byName(me).user.getChallengeCleared() == 1
                    && accounts.byName(other.name).user.getChallengeCleared() == 1);
        }
    }

    @Test
    void aPartyArenaBattleRatesBoth() throws Exception {
        ArenaFormat format = ArenaFormat.TWO_V_TWO;
        try (Peer other = new Peer()) {
            partyWith(other).arenaStart(format.name());
            teamTwoFalls(other);
            Account mine = accounts.byName(me), theirs = accounts.byName(other.name);
            waitFor(() -> mine.arena(format).getWins() == 1 && theirs.arena(format).getWins() == 1);
            ArenaProfile p = mine.arena(format);
            assertTrue(p.getRating() > 1000);
            assertEquals(p.getRating(), theirs.arena(format).getRating());
            for (Account a : List.of(mine, theirs))
                assertEquals(HonorShopService.medalsFor(format, true), a.wallet.balance(Currency.HONOR));
        }
    }

    /** Makes the client lead a party with the other player, as the party panels do. */
    private static PartyClient partyWith(Peer other) throws Exception {
        PartyClient party = client.getBean(PartyClient.class);
        party.deck(deck, null);
        party.invite(other.name);
        other.await("PINVITED");
        other.send("PACCEPT", me, deck, "");
        waitFor(() -> call(party::members).size() == 2);
        return party;
    }

    /** The battle starts; every enemy hero is struck down and both players end the side, as their turn clocks would. */
    private static void teamTwoFalls(Peer other) throws Exception {
        GameWindow window = client.getBean(GameWindow.class);
        String id = other.await("BATTLE").get(1);
        waitFor(() -> call(() -> window.getGameState() != null
                && window.getGameState().getActionHook() instanceof OnlineBattle b && b.id().equals(id)));
        GameState state = call(window::getGameState);
        call(() -> {
            for (PlayerId seat : state.getGameMode().slots())
                if (seat.teamNumber() == 2) state.getPlayer(seat).takeDamage(Integer.MAX_VALUE);
            return null;
        });
        MatchClient.connect().send("END", id);
        other.send("END", id);
    }

    private static void waitFor(BooleanSupplier ok) throws InterruptedException {
        for (long end = System.currentTimeMillis() + 20_000; !ok.getAsBoolean(); Thread.sleep(50))
            assertTrue(System.currentTimeMillis() < end, "timed out");
    }

    private static <T> T call(Callable<T> c) {
        try {
            return App.fx(c);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** The other player: a fresh account on a plain socket. */
    private static final class Peer implements AutoCloseable {
        final String name = "mate" + System.nanoTime();
        private final Socket socket = new Socket("127.0.0.1", StandIn.server().gamePort());
        private final BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
        private final OutputStream out = socket.getOutputStream();

        Peer() throws Exception {
            socket.setSoTimeout(20_000);
            send("HELLO", accounts.register(name, "secret"));
            send("USERS"); // answered once the server has this player online
            await("USERS");
        }

        void send(String... fields) throws Exception {
            out.write((Wire.line(fields) + "\n").getBytes(StandardCharsets.UTF_8));
        }

        List<String> await(String verb) throws Exception {
            for (List<String> f; ; ) if ((f = Wire.fields(in.readLine())).get(0).equals(verb)) return f;
        }

        @Override
        public void close() throws Exception {
            socket.close();
        }
    }
}

/*
 * Connects the match connection to the game window. listen attaches one message listener and one
 * close handler per client. onMessage starts a battle on a BATTLE frame and sends other frames to
 * the current OnlineBattle only when the battle id matches. start decodes the BattleSpec and each
 * seat's deck, builds per-seat maps and opens the duel through a Passage transition. The exit
 * callback resigns if needed, clears current and goes back through the one-shot returnTo set by
 * the lobby, or else through home.
 */
package org.example.kardgame.multiplayer;

import java.util.EnumSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javafx.stage.Stage;

import org.example.kardgame.gameplay.controller.BotDifficulty;
import org.example.kardgame.gameplay.model.card.Card;
import org.example.kardgame.gameplay.model.enums.PlayerClass;
import org.example.kardgame.gameplay.model.enums.PlayerId;
import org.example.kardgame.gameplay.service.DeckPersistence;
import org.example.kardgame.gameplay.view.GameWindow;
import org.example.kardgame.net.BattleSpec;
import org.example.kardgame.net.DeckCode;
import org.example.kardgame.net.MatchClient;
import org.example.kardgame.net.OnlineBattle;
import org.example.kardgame.net.RpcClient;
import org.example.kardgame.net.ServerSession;
import org.example.kardgame.ui.Passage;
import org.springframework.stereotype.Component;

/**
 * The owner of an online duel: starts battles announced on the match
 * connection and passes their messages on.
 */
@Component
public class OnlineBattles {

    private final GameWindow gameWindow;
    private final DeckPersistence decks;

    private Stage stage;
    private MatchClient client;
    /**
     * The running battle, or the last one until its window exits. It is replaced when a new BATTLE
     * arrives.
     */
    private OnlineBattle current;
    /** Never null: the fallback is a no-op. */
    private Runnable home = () -> {};
    /**
     * Used by one battle start and then cleared.
     */
    private Runnable returnTo;

    public OnlineBattles(GameWindow gameWindow, DeckPersistence decks) {
        this.gameWindow = gameWindow;
        this.decks = decks;
    }

    /**
     * Attaches to the connection and remembers where to send the player when a
     * battle ends. Safe to call repeatedly: the listener is registered once per
     * client.
     */
    public void listen(Stage stage, MatchClient client, Runnable home) {
        this.stage = stage;
        // The stage and home are updated on every call, even for the same client.
        this.home = home == null ? () -> {} : home;
        // A client seen before gets no second listener.
        if (this.client == client) return;
        this.client = client;
        client.addListener(this::onMessage);
        client.addOnClosed(() -> {
            // A lost connection ends a running duel.
            if (current != null && !current.isOver()) {
                current.markOver();
                gameWindow.onlineOpponentLeft("The connection to the game server was lost.");
            }
        });
    }

    /** Where the next battle returns to when it ends. */
    public void returnTo(Runnable back) {
        this.returnTo = back;
    }

    public boolean inBattle() {
        return current != null && !current.isOver();
    }

    private void onMessage(List<String> f) {
        String cmd = f.get(0);
        // BATTLE is handled before the id check because it creates the battle that later frames
        // are matched against.
        if ("BATTLE".equals(cmd)) { start(f); return; }

        OnlineBattle b = current;
        // Field 1 is the battle id. Frames for another battle, or arriving when there is no
        // battle, are dropped.
        if (b == null || f.size() < 2 || !b.id().equals(f.get(1))) return;
        switch (cmd) {
            // Takes fields 3 and 4 as the action's arguments.
            case "ACT" -> b.onAct(f.get(3), f.get(4));
            case "SIDEEND" -> b.onSideEnd();
            case "LEFT" -> b.onLeft(f.get(2), f.get(3));
            case "DESYNC" -> b.onDesync();
            case "OVER" -> {
                // Only the first OVER ends the battle.
                if (b.isOver()) return;
                b.markOver();
                BattleSpec.Seat me = b.spec().seatOf(ServerSession.username());
                // A player with no seat counts as side 0.
                int mySide = me == null ? 0 : BattleSpec.sideOf(b.spec().mode(), me.seat());
                // The winning side comes as text in field 2. For example, mySide 1 and field 2 "1"
                // mean a win.
                boolean won = Integer.toString(mySide).equals(f.get(2));
                gameWindow.onlineOpponentLeft(won
                        ? "The other side left the battle. You win."
                        : "Your side has nobody left in the battle.");
            }
            default -> { /* other messages are ignored */ }
        }
    }

    private void start(List<String> f) {
        BattleSpec spec;
        try {
            // Field 4 holds the spec as JSON. If it cannot be read, the frame is dropped and
            // current stays as it was.
            spec = RpcClient.json().readValue(f.get(4), BattleSpec.class);
        } catch (Exception e) {
            System.err.println("[OnlineBattles] unreadable battle: " + e.getMessage());
            return;
        }
        // Field 1 is the id, field 2 a number parsed as a long, and field 3 the name of a PlayerId
        // constant.
        OnlineBattle battle = new OnlineBattle(client, f.get(1), Long.parseLong(f.get(2)),
                spec, PlayerId.valueOf(f.get(3)));

        // Each map is keyed by seat in the order of spec.seats().
        Map<PlayerId, List<Card>> deckBy = new LinkedHashMap<>();
        Map<PlayerId, List<Card>> backupBy = new LinkedHashMap<>();
        Map<PlayerId, String> names = new LinkedHashMap<>();
        Map<PlayerId, String> figures = new LinkedHashMap<>();
        Map<PlayerId, PlayerClass> classes = new LinkedHashMap<>();
        Map<PlayerId, BotDifficulty> bots = new LinkedHashMap<>();
        Map<PlayerId, Integer> life = new LinkedHashMap<>();
        Set<PlayerId> empty = EnumSet.noneOf(PlayerId.class);
        for (BattleSpec.Seat s : spec.seats()) {
            DeckCode.Built built = DeckCode.decode(s.deck(), decks);
            deckBy.put(s.seat(), built.deck());
            backupBy.put(s.seat(), built.backup());
            classes.put(s.seat(), built.playerClass());
            names.put(s.seat(), s.name());
            if (s.figure() != null) figures.put(s.seat(), s.figure());
            // Only a life total the server set is passed on.
            if (s.heroLife() > 0) life.put(s.seat(), s.heroLife());
            if (s.isEmpty()) {
                // Empty seats get an easy bot and are marked for the view.
                empty.add(s.seat());
                bots.put(s.seat(), BotDifficulty.EASY);
            } else if (!s.isHuman()) {
                // A bot seat with no level plays at MEDIUM. Any other level must name a
                // BotDifficulty constant.
                bots.put(s.seat(), s.botLevel() == null
                        ? BotDifficulty.MEDIUM : BotDifficulty.valueOf(s.botLevel()));
            }
        }

        // Set before the transition, so frames that arrive while it plays are already routed to
        // this battle.
        current = battle;
        Runnable back = returnTo != null ? returnTo : home;
        // Cleared so a later battle that this lobby did not set up falls back to home.
        returnTo = null;
        Passage.go(stage, Passage.Dest.DUEL, () -> {
            gameWindow.setEmptySeatsNext(empty);
            gameWindow.initializeOnline(stage, spec.mode(), deckBy, backupBy, names,
                    classes, bots, life, figures, battle, () -> {
                if (!battle.isOver()) battle.resign();
                // current is cleared only if no newer battle has replaced it.
                if (current == battle) current = null;
                back.run();
            });
        });
    }
}

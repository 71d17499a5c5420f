package org.example.kardgame.arena.view;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;
import java.util.function.Supplier;

import javafx.animation.AnimationTimer;
import javafx.application.Platform;
import javafx.stage.Stage;

import org.example.kardgame.arena.model.ArenaFormat;
import org.example.kardgame.arena.model.ArenaMatch;
import org.example.kardgame.arena.model.ArenaProfile;
import org.example.kardgame.arena.model.RankTier;
import org.example.kardgame.arena.service.ArenaDeckFactory;
import org.example.kardgame.gameplay.controller.BotDifficulty;
import org.example.kardgame.gameplay.model.card.Card;
import org.example.kardgame.gameplay.model.enums.PlayerClass;
import org.example.kardgame.gameplay.model.enums.PlayerId;
import org.example.kardgame.gameplay.model.game.GameState;
import org.example.kardgame.gameplay.view.GameWindow;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Launches an arena match on the game board through {@link GameWindow}: builds
 * each seat's deck, caption and bot level from the match's seating, then
 * reports whether the player's side won.
 *
 * <p>The format's {@link ArenaFormat.EnemyDecks} policy picks the enemy decks:
 * {@code MIRROR} gives enemy seats (and bot allies when requested) the
 * player's own deck, backup and class; {@code DEMONS} gives enemy seats a
 * demon deck; otherwise bots play their own decks.
 */
@Component
public class ArenaMatchLauncher {

    private final GameWindow gameWindow;
    private final ArenaDeckFactory decks;

    @Autowired
    public ArenaMatchLauncher(GameWindow gameWindow, ArenaDeckFactory decks) {
        this.gameWindow = gameWindow;
        this.decks = decks;
    }

    /** Starts the match with the human at {@code match.playerSlot()}, seats set up per the format. */
    public void launch(Stage stage, ArenaMatch match,
                       Supplier<List<Card>> playerDeck, Supplier<List<Card>> playerBackup,
                       PlayerClass playerClass, boolean alliesMirror,
                       Consumer<Boolean> onResult, Runnable onBack) {
        // Every seat in the seating gets a deck and a caption; the linked maps keep the seating's
        // order when handed to the game window.
        Map<PlayerId, ArenaProfile> seating = match.seating();
        Map<PlayerId, List<Card>> seatDecks = new LinkedHashMap<>();
        Map<PlayerId, String> seatNames = new LinkedHashMap<>();
        Map<PlayerId, BotDifficulty> botLevels = new LinkedHashMap<>();
        Map<PlayerId, List<Card>> backups = new LinkedHashMap<>();
        Map<PlayerId, PlayerClass> classes = new LinkedHashMap<>();
        Set<PlayerId> ownLevels = new LinkedHashSet<>();
        Set<PlayerId> botSlots = new LinkedHashSet<>(match.botSlots());
        ArenaFormat.EnemyDecks enemyDecks = match.getFormat().getEnemyDecks();
        ArenaProfile human = seating.get(match.playerSlot());
        for (Map.Entry<PlayerId, ArenaProfile> entry : seating.entrySet()) {
            PlayerId slot = entry.getKey();
            ArenaProfile profile = entry.getValue();
            // Left seats are the player's side, so every other seat is an enemy and a left-seat
            // bot is an ally.
            boolean enemy = !slot.isLeftSeat();
            // Mirror: enemy seats always, bot allies only when alliesMirror is set.
            boolean mirrored = enemyDecks == ArenaFormat.EnemyDecks.MIRROR
                    && (enemy || (alliesMirror && profile.isBot()));
            List<Card> deck;
            if (mirrored) {
                // The player's deck, backup and class, played at the seat's own level.
                deck = humanDeck(human, playerDeck);
                backups.put(slot, mirrorBackup(human, playerDeck, playerBackup));
                if (playerClass != null) classes.put(slot, playerClass);
                ownLevels.add(slot);
            } else if (enemy && enemyDecks == ArenaFormat.EnemyDecks.DEMONS) {
                deck = decks.demonDeckFor(profile);
            } else {
                // Bots play their generated deck; human seats play the player's deck.
                deck = profile.isBot() ? decks.deckFor(profile) : humanDeck(profile, playerDeck);
            }
            seatDecks.put(slot, deck);
            // Only bot seats get a level, taken from their rank tier; human seats stay out of
            // botLevels.
            if (profile.isBot()) botLevels.put(slot, levelFor(profile.getTier()));
            // The caption is the username with the rating in brackets: a rating of 1450 shows as
            // "<username> (1450)".
            seatNames.put(slot, profile.getUsername() + " (" + profile.getRating() + ")");
        }
        // The per-seat settings are handed over before initializeMultiplayer builds the game.
        gameWindow.setBotDifficulties(botLevels);
        gameWindow.setSeatBackups(backups);
        gameWindow.setSeatClasses(classes);
        gameWindow.setSeatsAtOwnLevels(ownLevels);
        // Boolean.getBoolean is true only when the system property kardgame.web equals "true",
        // ignoring case.
        if (Boolean.getBoolean("kardgame.web")) {
            gameWindow.stageNextBuild();
        }
        gameWindow.initializeMultiplayer(stage, match.getFormat().getGameMode(), seatDecks, seatNames,
                botSlots, playerClass, onBack);
        GameState state = gameWindow.getGameState();
        if (state == null) {
            // No game was started: report a loss so the caller is not left waiting.
            Platform.runLater(() -> onResult.accept(false));
            return;
        }
        // Reached only when initializeMultiplayer left a game state to watch.
        watch(state, match.playerSlot(), onResult);
    }

    /** The player's deck, or the profile's generated deck when none is available. */
    private List<Card> humanDeck(ArenaProfile human, Supplier<List<Card>> playerDeck) {
        // A null supplier, a null list and an empty list all fall back to the profile's generated
        // deck. A real deck is copied, so the seat does not share the caller's list.
        List<Card> deck = playerDeck == null ? null : playerDeck.get();
        return deck != null && !deck.isEmpty() ? new ArrayList<>(deck) : decks.deckFor(human);
    }

    /** The player's backup, topped up from the player's deck and capped at 30 cards. */
    private List<Card> mirrorBackup(ArenaProfile human, Supplier<List<Card>> playerDeck,
                                    Supplier<List<Card>> playerBackup) {
        List<Card> out = new ArrayList<>();
        List<Card> saved = playerBackup == null ? null : playerBackup.get();
        if (saved != null) out.addAll(saved);
        // Each pass adds at least one card or stops, so the loop ends. A saved backup of 12 cards
        // and a 40-card deck take 18 cards, giving 30.
        while (out.size() < 30) {
            List<Card> more = humanDeck(human, playerDeck);
            if (more.isEmpty()) break;
            out.addAll(more.subList(0, Math.min(more.size(), 30 - out.size())));
        }
        // A saved backup longer than 30 cards is cut to its first 30.
        return out.size() > 30
                ? new ArrayList<>(out.subList(0, 30)) : out;
    }

    /** The bot difficulty for a rank tier. */
    private static BotDifficulty levelFor(RankTier tier) {
        // BRONZE is easy, SILVER and GOLD are medium, and every other tier is hard. The tier must
        // not be null, since a switch on null throws NullPointerException.
        return switch (tier) {
            case BRONZE -> BotDifficulty.EASY;
            case SILVER, GOLD -> BotDifficulty.MEDIUM;
            default -> BotDifficulty.HARD;
        };
    }

    /** Watch for the game to end and report whether the player's side won. */
    private void watch(GameState state, PlayerId playerSlot, Consumer<Boolean> onResult) {
        // The timer runs every frame on the JavaFX thread, so onResult is called on that thread,
        // and at most once.
        new AnimationTimer() {
            private boolean reported;

            @Override
            public void handle(long now) {
                // Stand down once reported or when the window has moved on to another state.
                if (reported || gameWindow.getGameState() != state) { stop(); return; }
                if (!state.isGameOver()) return;
                reported = true;
                stop();
                onResult.accept(playerSideWon(state, playerSlot));
            }
        }.start();
    }

    private boolean playerSideWon(GameState state, PlayerId playerSlot) {
        // A team result counts as the player's win only when team 1 won. Otherwise the winning
        // seat's team number is compared with the player's, and with no winner recorded the result
        // is a loss.
        if (state.getWinnerTeam() != null) return state.getWinnerTeam() == state.getTeam1();
        if (state.getWinnerId() != null) return state.getWinnerId().teamNumber() == playerSlot.teamNumber();
        return false;
    }
}

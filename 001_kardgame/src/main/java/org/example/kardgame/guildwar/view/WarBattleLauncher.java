package org.example.kardgame.guildwar.view;

import java.util.List;
import java.util.function.Consumer;

import javafx.animation.AnimationTimer;
import javafx.application.Platform;
import javafx.stage.Stage;

import org.example.kardgame.gameplay.model.card.Card;
import org.example.kardgame.gameplay.model.enums.GameMode;
import org.example.kardgame.gameplay.model.enums.PlayerClass;
import org.example.kardgame.gameplay.model.enums.PlayerId;
import org.example.kardgame.gameplay.model.game.GameState;
import org.example.kardgame.gameplay.view.GameWindow;
import org.springframework.stereotype.Component;

/**
 * Runs one battle of a guild war on the generic {@link GameWindow}. When the
 * match finishes the outcome is reported back so war state can be recorded.
 * A match that is left before it ends reports nothing.
 */
@Component
public class WarBattleLauncher {

    private final GameWindow gameWindow;

    public WarBattleLauncher(GameWindow gameWindow) {
        this.gameWindow = gameWindow;
    }

    /**
     * Start the duel between the attacker's deck and the castle's deck. The
     * attacker is {@code PLAYER_1}; {@code onResult} receives {@code true} on a win.
     */
    public void launch(Stage stage, List<Card> attackerDeck, List<Card> defenderDeck,
                       Consumer<Boolean> onResult, Runnable onBack) {
        // Called before initialize so it applies to the match started just below.
        gameWindow.skipBackupsNextMatch();
        gameWindow.initialize(stage, GameMode.ONE_VS_ONE, attackerDeck, defenderDeck, PlayerClass.WARRIOR, onBack);
        GameState state = gameWindow.getGameState();
        if (state == null) {
            // The match could not start; report it as a lost attack.
            Platform.runLater(() -> onResult.accept(false));
            return;
        }
        // Polls the match state on every frame because the window gives no end-of-match callback
        // here.
        new AnimationTimer() {
            private boolean reported;

            @Override
            public void handle(long now) {
                // Guards against a second report if handle runs again before stop takes effect.
                if (reported) {
                    stop();
                    return;
                }
                // The game window no longer runs this match — nothing to report.
                if (gameWindow.getGameState() != state) {
                    stop();
                    return;
                }
                if (state.isGameOver()) {
                    reported = true;
                    stop();
                    // Only a PLAYER_1 winner counts as an attacker win. Any other winner id,
                    // including null, is reported as a loss.
                    boolean attackerWon = state.getWinnerId() == PlayerId.PLAYER_1;
                    onResult.accept(attackerWon);
                }
            }
        }.start();
    }
}

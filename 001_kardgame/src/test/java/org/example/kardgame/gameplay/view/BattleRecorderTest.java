/*
 * Runs a bot duel with user.home set to a temporary folder, drops one marker, and leaves with
 * Back. It then takes the first folder under .cardsofmagic/battle-logs: its log.txt must name
 * MARKER 1, and marker-1.png must exist beside it.
 */
package org.example.kardgame.gameplay.view;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.example.kardgame.App;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** A battle leaves its log, with a dropped marker and its picture, in the game's home folder. */
class BattleRecorderTest {

    @Test
    void aBattleWithAMarkerLeavesItsLogAndMarker(@TempDir Path home) throws Exception {
        // Each run gets its own empty home, so the only battle folder listed is this one's.
        System.setProperty("user.home", home.toString());
        App.startBotDuel("recorder");
        App.pressIcon("Mark this moment");
        App.press("Back");
        Path battle;
        // Files.list keeps the directory open until its stream is closed, hence the
        // try-with-resources.
        try (var logs = Files.list(home.resolve(".cardsofmagic/battle-logs"))) {
            battle = logs.findFirst().orElseThrow();
        }
        assertTrue(Files.readString(battle.resolve("log.txt")).contains("★ MARKER 1"));
        assertTrue(Files.exists(battle.resolve("marker-1.png")));
    }
}

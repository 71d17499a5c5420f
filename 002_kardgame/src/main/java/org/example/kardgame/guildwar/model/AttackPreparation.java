/*
 * Carries one attack from preparation to result recording (war, castle, defender, difficulty,
 * rolled scaling and both decks) and turns the roll into a line of text.
 */
package org.example.kardgame.guildwar.model;

import java.util.List;
import java.util.Locale;

import org.example.kardgame.gameplay.model.card.Card;

/**
 * In-memory handoff between preparing an attack and recording its result.
 */
public record AttackPreparation(Long warId, Long castleId, String defenderName, WarDifficulty difficulty,
                                ScaledStat scaledStat, List<Card> attackerDeck, List<Card> defenderDeck) {

    /**
     * Describes the defenders' scaling roll for this attack.
     */
    public String rollText() {
        // With HARD and HEALTH this gives "Defenders are Fortified (health ×1.25)"; Locale.ROOT
        // keeps a dot as the decimal separator.
        return scaledStat == null ? "Defenders are unbuffed"
                : "Defenders are " + scaledStat.label() + " ("
                + scaledStat.stat() + " ×" + String.format(Locale.ROOT, "%.2f", difficulty.statMultiplier()) + ")";
    }
}

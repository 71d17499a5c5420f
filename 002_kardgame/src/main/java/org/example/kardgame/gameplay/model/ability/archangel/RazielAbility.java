/*
 * At the start of the owner's turn, draws extra cards for Raziel's owner and can shorten their
 * cooldowns. It then applies two optional elite effects: a refreshed bypass percentage on every
 * allied creature, and a silence on one randomly chosen living enemy. The draw count comes from
 * AbilityScaling.eliteValue, while haste, bypass and the path checks come from AbilityScaling
 * under NAME. The secrets effect on Raziel is recorded last, and only when at least one card was
 * actually drawn.
 */
package org.example.kardgame.gameplay.model.ability.archangel;

import java.util.List;

import org.example.kardgame.gameplay.model.ability.AbilityScaling;
import org.example.kardgame.gameplay.model.ability.Clauses;
import org.example.kardgame.gameplay.model.ability.SpecialAbility;
import org.example.kardgame.gameplay.model.board.Tile;
import org.example.kardgame.gameplay.model.card.Card;
import org.example.kardgame.gameplay.model.card.CreatureCard;
import org.example.kardgame.gameplay.model.enums.AbilityTrigger;
import org.example.kardgame.gameplay.model.game.GameRng;
import org.example.kardgame.gameplay.model.game.GameState;
import org.example.kardgame.gameplay.model.modifier.Status;
import org.example.kardgame.gameplay.model.player.Player;

/**
 * Raziel (ARCHANGEL) — ON_TURN_START, draw 1 extra card at the start of the
 * owner's turn. Elite paths: "Hidden Knowledge" grants every friendly creature
 * 10 bypass per turn; "Angel of Mysteries" silences a random enemy creature
 * for 2 turns.
 */
public class RazielAbility implements SpecialAbility {

    public static final String FX_SECRETS = "secrets";

    public static final String FX_KNOWLEDGE = "hidden_knowledge";
    public static final String FX_MYSTERIES = "angel_of_mysteries";

    private static final int BASE_DRAW = 1;

    public static final String NAME = "Book of Secrets";
    public static final String KEY_HASTE = "haste";
    public static final String KEY_BYPASS = "bypass";

    public static final String HIDDEN_KNOWLEDGE = "Hidden Knowledge";
    public static final int KNOWLEDGE_BYPASS = 10;

    public static final String ANGEL_OF_MYSTERIES = "Angel of Mysteries";
    public static final int MYSTERY_SILENCE_TURNS = 2;

    @Override public AbilityTrigger getTrigger() { return AbilityTrigger.ON_TURN_START; }
    @Override public String getName() { return NAME; }
    @Override
    public String getDescription() {
        return "At the start of each of your turns, draw "
                + BASE_DRAW + " additional card(s), rising by 1 per rank above Epic.";
    }

    /**
     * Draws the extra cards; with a haste value, each freshly drawn card has
     * its cooldown shortened by that amount.
     */
    @Override
    public void execute(CreatureCard self, Tile selfTile, GameState gameState) {
        Player owner = gameState.getPlayer(self.getOwnerId());
        // Unlike haste and bypass, wanted skips the value lookup. Each loop pass tries one draw,
        // and when drawCard returns false that pass simply isn't counted, so drawn can end below
        // wanted; for example, wanted 2 with one failed draw logs "1 of 2".
        int wanted = AbilityScaling.eliteValue(BASE_DRAW, self);
        int drawn = 0;
        // The base is 0, so haste takes effect only when the lookup raises it above zero.
        int haste = AbilityScaling.value(0, self, NAME, KEY_HASTE);
        for (int i = 0; i < wanted; i++) {
            if (owner.drawCard()) {
                drawn++;
                List<Card> hand = owner.getHand();
                // The last hand entry is treated as the card just drawn. The isEmpty check keeps
                // get from being called on an empty hand.
                if (haste > 0 && !hand.isEmpty())
                    hand.get(hand.size() - 1).hastenCooldown(haste);
            }
        }
        if (AbilityScaling.unlocked(self, NAME, HIDDEN_KNOWLEDGE)) {
            int bypass = AbilityScaling.value(KNOWLEDGE_BYPASS, self, NAME, KEY_BYPASS);
            // No row or self filter is applied, so every creature that getTeamCreatures returns
            // for the owner receives the bypass.
            for (CreatureCard ally : gameState.getBoard().getTeamCreatures(self.getOwnerId())) {
                // The effect plays only when the ally does not already hold a bypass clause from
                // Raziel. The refresh on the next line runs every turn regardless, for 2 turns.
                if (!Clauses.holds(ally, self, "STAT::BYPASS_PCT"))
                    gameState.recordCardFx(self, FX_KNOWLEDGE, ally);
                Clauses.refresh(ally, self, "STAT::BYPASS_PCT", bypass, 2);
            }
        }
        if (AbilityScaling.unlocked(self, NAME, ANGEL_OF_MYSTERIES)) {
            // Only living enemies are candidates; if none remain, no silence happens.
            List<CreatureCard> foes = gameState.getBoard().getEnemyCreatures(self.getOwnerId())
                    .stream().filter(CreatureCard::isAlive).toList();
            if (!foes.isEmpty()) {
                // nextInt(size) picks an index from 0 to size - 1 using the shared GameRng source;
                // for example, 3 foes yields 0, 1 or 2.
                CreatureCard hushed = foes.get(GameRng.get().nextInt(foes.size()));
                gameState.recordCardFx(self, FX_MYSTERIES, hushed);
                // The silence has strength 1 and lasts MYSTERY_SILENCE_TURNS, a fixed value with
                // no scaling lookup.
                hushed.applyStatus(Status.SILENCE, 1, MYSTERY_SILENCE_TURNS);
            }
        }
        if (drawn > 0) gameState.recordCardFx(self, FX_SECRETS, self);
        System.out.println("[Raziel] Book of Secrets — " + drawn + " of " + wanted + " extra card(s) drawn.");
    }
}

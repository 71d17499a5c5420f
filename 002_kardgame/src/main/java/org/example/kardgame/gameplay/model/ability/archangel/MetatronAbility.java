/*
 * On placement, scans the owner's hand, skipping the placed card itself. Each ArchangelCard has
 * its cooldown run down to zero, and every other card is hastened by a scaled amount. After the
 * scan, Scribe of Heaven draws cards and Crown's Light refreshes a hit bonus on every creature on
 * the owner's team, not only adjacent ones. The number of Archangels handled is counted for the
 * log line.
 */
package org.example.kardgame.gameplay.model.ability.archangel;

import java.util.List;

import org.example.kardgame.gameplay.model.ability.AbilityScaling;
import org.example.kardgame.gameplay.model.ability.Clauses;
import org.example.kardgame.gameplay.model.ability.SpecialAbility;
import org.example.kardgame.gameplay.model.board.Tile;
import org.example.kardgame.gameplay.model.card.ArchangelCard;
import org.example.kardgame.gameplay.model.card.Card;
import org.example.kardgame.gameplay.model.card.CreatureCard;
import org.example.kardgame.gameplay.model.enums.AbilityTrigger;
import org.example.kardgame.gameplay.model.game.GameState;
import org.example.kardgame.gameplay.model.player.Player;

/**
 * Voice of the Throne: on placement, every other Archangel card in the
 * owner's hand has its cooldown cleared outright, while other cards are
 * hastened. Upgrades draw cards and raise the hit chance of all allied
 * creatures.
 */
public class MetatronAbility implements SpecialAbility {

    public MetatronAbility() {
    }

    @Override
    public AbilityTrigger getTrigger() {
        return AbilityTrigger.ON_PLACEMENT;
    }

    @Override
    public String getName() {
        return NAME;
    }

    @Override
    public String getDescription() {
        return "When placed, all other Archangels in your hand become ready immediately.";
    }

    public static final String FX_VOICE = "voice";

    public static final String FX_SCRIBE = "scribe_of_heaven";
    public static final String NAME = "Voice of the Throne";
    public static final String KEY_OTHERS = "others";

    public static final String KEY_DRAW = "draw";
    public static final String SCRIBE_OF_HEAVEN = "Scribe of Heaven";
    public static final String CROWNS_LIGHT = "Crown's Light";

    /** Hit bonus granted to all allied creatures. */
    public static final int CROWN_HIT = 10;
    public static final int CROWN_TURNS = 3;
    public static final String FX_CROWN = "crowns_light";

    @Override
    public void execute(CreatureCard self, Tile selfTile, GameState gameState) {
        Player owner = gameState.getPlayer(self.getOwnerId());
        int awakened = 0;
        // Non-Archangel cards are hastened by a value scaled from a base of 0, so they are
        // unaffected until a scaling entry raises it.
        int others = AbilityScaling.value(0, self, NAME, KEY_OTHERS);
        gameState.recordCardFx(self, FX_VOICE, self);
        for (Card c : owner.getHand()) {
            // The placed card is compared by identity so it is never counted or changed if it is
            // still in the hand list.
            if (c == self) continue;
            if (c instanceof ArchangelCard) {
                // Clear the cooldown completely.
                while (c.getCurrentCooldown() > 0) c.decrementCooldown();
                // Archangels that were already ready still count toward awakened.
                awakened++;
            } else {
                c.hastenCooldown(others);
            }
        }
        if (AbilityScaling.unlocked(self, NAME, SCRIBE_OF_HEAVEN)) {
            int drew = 0;
            // Drawing happens after the hand pass, so newly drawn cards are neither readied nor
            // hastened; Gabriel's ability uses the opposite order.
            for (int i = AbilityScaling.value(1, self, NAME, KEY_DRAW); i > 0; i--) if (owner.drawCard()) drew++;
            if (drew > 0) gameState.recordCardFx(self, FX_SCRIBE, self);
        }
        if (AbilityScaling.unlocked(self, NAME, CROWNS_LIGHT)) {
            // The whole team returned by the board receives the bonus, whatever its distance.
            List<CreatureCard> side = gameState.getBoard()
                    .getTeamCreatures(self.getOwnerId());
            for (CreatureCard a : side) gameState.recordCardFx(self, FX_CROWN, a);
            // Each creature gets CROWN_HIT to hit chance for CROWN_TURNS turns, refreshed from
            // this creature.
            for (CreatureCard a : side) Clauses.refresh(
                    a, self,
                    "STAT::HIT_PCT",
                    CROWN_HIT, CROWN_TURNS);
        }
        System.out.println("[Metatron] Voice of the Throne — " + awakened + " archangel(s) awakened.");
    }
}

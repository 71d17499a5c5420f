/*
 * On placement, advances every card in the owner's hand by a number of cooldown ticks. Before
 * that, the Dream Message upgrade draws cards and the Moonlit Herald upgrade refreshes a dodge
 * bonus on allies within one tile. The tick count starts at BASE_TICKS, is adjusted by eliteValue,
 * and is then scaled. Each effect records a card effect for the client.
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
import org.example.kardgame.gameplay.model.game.GameState;
import org.example.kardgame.gameplay.model.player.Player;

/**
 * Lunar Tide: on placement, every card in the owner's hand advances its
 * cooldown by a number of ticks. Upgrades draw cards and raise adjacent
 * allies' dodge.
 */
public class GabrielAbility implements SpecialAbility {

    public GabrielAbility() {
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
        return "On placement, reduce the cooldown of every card in your hand by 1, rising by 1 per rank above Epic.";
    }

    public static final String FX_TIDE = "tide";
    private static final int BASE_TICKS = 1;
    public static final String NAME = "Lunar Tide";
    public static final String KEY_TICKS = "ticks";
    public static final String KEY_DRAW = "draw";
    public static final String KEY_DODGE = "dodge";

    public static final String DREAM_MESSAGE = "Dream Message";
    public static final String MOONLIT_HERALD = "Moonlit Herald";

    /** Dodge bonus granted to adjacent allies. */
    public static final int HERALD_DODGE = 10;
    public static final int HERALD_TURNS = 3;

    public static final String FX_DREAM = "dream_message";
    public static final String FX_HERALD = "moonlit_herald";

    @Override
    public void execute(CreatureCard self, Tile selfTile, GameState gameState) {
        // The owner is looked up by the creature's owner id; its hand is used both for drawing and
        // for the cooldown pass.
        Player owner = gameState.getPlayer(self.getOwnerId());
        // BASE_TICKS of 1 is passed through eliteValue for this creature, then scaled by the
        // KEY_TICKS entry.
        int ticks = AbilityScaling.value(AbilityScaling.eliteValue(BASE_TICKS, self), self, NAME, KEY_TICKS);
        gameState.recordCardFx(self, FX_TIDE, self);
        if (AbilityScaling.unlocked(self, NAME, DREAM_MESSAGE)) {
            int drew = 0;
            // Draws as many times as the scaled draw value and counts only draws that return true.
            // With a draw value of 2 and one failed draw, drew is 1 and the effect still plays.
            for (int i = AbilityScaling.value(1, self, NAME, KEY_DRAW); i > 0; i--) if (owner.drawCard()) drew++;
            if (drew > 0) gameState.recordCardFx(self, FX_DREAM, self);
        }
        if (AbilityScaling.unlocked(self, NAME, MOONLIT_HERALD)) {
            int dodge = AbilityScaling.value(HERALD_DODGE, self, NAME, KEY_DODGE);
            List<CreatureCard> allies = Clauses.alliesNear(self, gameState.getBoard(), selfTile, 1);
            // Effects for all allies are recorded before any dodge modifier is refreshed.
            for (CreatureCard a : allies) gameState.recordCardFx(self, FX_HERALD, a);
            for (CreatureCard a : allies) {
                // Each ally gets the scaled dodge bonus for HERALD_TURNS turns from this creature.
                Clauses.refresh(a, self, "STAT::DODGE_PCT", dodge, HERALD_TURNS);
            }
        }
        // The cooldown pass runs after drawing, so cards drawn by Dream Message are advanced as
        // well.
        for (Card c : owner.getHand()) {
            // Each tick is one decrementCooldown call; with ticks 2, every hand card gets two
            // calls.
            for (int i = 0; i < ticks; i++) c.decrementCooldown();
        }
        System.out.println("[Gabriel] Lunar Tide — all hand cards advanced " + ticks + " tick(s).");
    }
}

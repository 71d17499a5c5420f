package org.example.kardgame.gameplay.model.ability.imp;

import org.example.kardgame.gameplay.model.ability.AbilityScaling;
import org.example.kardgame.gameplay.model.ability.SpecialAbility;
import org.example.kardgame.gameplay.model.board.Tile;
import org.example.kardgame.gameplay.model.card.CreatureCard;
import org.example.kardgame.gameplay.model.enums.AbilityTrigger;
import org.example.kardgame.gameplay.model.game.GameState;
import org.example.kardgame.gameplay.model.modifier.Status;
import org.example.kardgame.gameplay.service.ImpSeed;

/**
 * Hellfire Spit — the imp's ON_ATTACK line. Sets every living creature it
 * struck {@link Status#BURNING} for BURN_TURNS turns; the damage per turn
 * starts at BASE_BURN_DAMAGE and scales through {@link AbilityScaling}.
 */
public class HellfireSpitAbility implements SpecialAbility {
    /** Burns for 5 turns (base and ascended alike — only the damage scales). */
    public static final int BURN_TURNS = 5;
    /** Base (pre-ascension) burn damage per turn. */
    public static final int BASE_BURN_DAMAGE = 1;

    @Override public AbilityTrigger getTrigger() { return AbilityTrigger.ON_ATTACK; }
    @Override public String getName() { return "Hellfire Spit"; }
    @Override public String getDescription() {
        return "Sets whatever it strikes Burning for " + BURN_TURNS + " turns, "
                + BASE_BURN_DAMAGE + " damage per turn, rising by 1 per rank above Epic. Does not stack.";
    }

    @Override
    public void execute(CreatureCard self, Tile selfTile, GameState gameState) {
        // Computed once per attack, so every target struck by the same attack gets the same burn
        // damage.
        final int burn = AbilityScaling.valueFrom(BASE_BURN_DAMAGE, self, ImpSeed.FLOOR);
        for (CreatureCard target : self.getLastTargets()) {
            // Applies to every living creature in the last-targets list with no side check; null
            // entries and creatures already killed by the hit are skipped.
            if (target != null && target.isAlive()) target.applyStatus(Status.BURNING, burn, BURN_TURNS);
        }
    }
}

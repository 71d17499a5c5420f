package org.example.kardgame.gameplay.model.ability.undead;

import org.example.kardgame.gameplay.model.ability.AbilityScaling;
import org.example.kardgame.gameplay.model.ability.Clauses;
import org.example.kardgame.gameplay.model.ability.SpecialAbility;
import org.example.kardgame.gameplay.model.board.Board;
import org.example.kardgame.gameplay.model.board.Tile;
import org.example.kardgame.gameplay.model.card.CreatureCard;
import org.example.kardgame.gameplay.model.combat.CombatEngine;
import org.example.kardgame.gameplay.model.combat.DamageKind;
import org.example.kardgame.gameplay.model.enums.AbilityTrigger;
import org.example.kardgame.gameplay.model.game.GameState;
import org.example.kardgame.gameplay.model.modifier.Status;

/**
 * Undead. <b>Static Charge</b> — <i>on attack</i>. What he strikes is
 * stunned for a turn, and his friendly melee undead within a tile of him
 * stun what they strike as well.
 * <p>
 * {@link #superchargesStun} tells whether an ally stands within one tile of
 * him; the stun on his own targets is applied from {@link #execute}.
 */
public class StaticChargeAbility implements SpecialAbility {

    public static final String NAME = "Static Charge";

    /** Mark: flat magic damage dealt on top of the stun. */
    public static final String KEY_SHOCK = "shock";

    /** Mark: the stun also leaps to one enemy beside the primary victim. */
    public static final String CHAIN_LIGHTNING = "Chain Lightning";

    /** Mark: raises the hit chance of the allies within 1 tile of him. */
    public static final String OVERCHARGE = "Overcharge";

    /** Overcharge: hit-chance bonus granted to the allies within 1 of him. */
    public static final int OVERCHARGE_HIT = 10;

    @Override public String getName() { return NAME; }

    @Override
    public String getDescription() {
        return "Stuns what it hits for 1 turn. Friendly melee undead within 1 tile "
                + "of it stun what they hit too.";
    }

    @Override public AbilityTrigger getTrigger() { return AbilityTrigger.ON_ATTACK; }
    @Override public boolean showsCastPose() { return false; }

    @Override
    public void execute(CreatureCard self, Tile selfTile, GameState gameState) {
        // The shock value defaults to 0, so without that mark the stun deals no damage at all.
        int shock = AbilityScaling.value(0, self, NAME, KEY_SHOCK);
        for (CreatureCard victim : self.getLastTargets()) {
            // Targets that died to this attack, or null entries, get neither stun nor shock.
            if (victim == null || !victim.isAlive()) continue;
            victim.applyStatus(Status.STUN, 1, CombatEngine.STUN_ONE_TURN);
            if (shock > 0) victim.applyIncomingDamage(
                    shock, DamageKind.MAGIC);
        }

        // Chain Lightning — the stun leaps to the first enemy beside the
        // primary victim that was not already struck.
        CreatureCard first = self.getLastTarget();
        if (AbilityScaling.unlocked(self, NAME, CHAIN_LIGHTNING) && first != null) {
            Tile at = gameState.getBoard().getCreatureTile(first);
            for (CreatureCard e : Clauses.enemiesNear(self, gameState.getBoard(), at, 1)) {
                // Skips the primary and everything already struck, so the chain never stuns a
                // victim of this attack twice.
                if (e == first || self.getLastTargets().contains(e)) continue;
                e.applyStatus(Status.STUN, 1, CombatEngine.STUN_ONE_TURN);
                // At most one enemy is chained, the first one that qualifies in the order
                // enemiesNear returns.
                break;
            }
        }

        // Overcharge — allies within 1 tile of him get a hit-chance bonus.
        if (AbilityScaling.unlocked(self, NAME, OVERCHARGE)) {
            for (CreatureCard ally : Clauses.alliesNear(
                    self, gameState.getBoard(), selfTile, 1)) {
                Clauses.refresh(ally, self, "STAT::HIT_PCT", OVERCHARGE_HIT, 2);
            }
        }
    }

    @Override
    public boolean superchargesStun(CreatureCard self, CreatureCard ally, Board board) {
        // A silenced creature grants nothing, and only allies of his count.
        if (self.isSilenced() || !self.isAllyOf(ally)) return false;
        Tile a = board.getCreatureTile(self);
        Tile b = board.getCreatureTile(ally);
        if (a == null || b == null) return false;
        // Diagonals count as within one tile: (2,3) and (3,4) qualify, but (2,3) and (4,3) do not.
        return Math.abs(a.getRow() - b.getRow()) <= 1
                && Math.abs(a.getCol() - b.getCol()) <= 1;
    }
}

/*
 * Reacts to damage taken by healing the creature for half the damage, rounded up and then scaled.
 * Healing goes through gameState.healCreature so it is recorded as an effect. If unlocked, Rose of
 * Netzach heals allies within one tile by a small fixed amount, and Victory's Grace refreshes a
 * block bonus on the creature itself. Nothing happens when the creature is dead or the last damage
 * was not positive.
 */
package org.example.kardgame.gameplay.model.ability.archangel;

import java.util.List;

import org.example.kardgame.gameplay.model.ability.AbilityScaling;
import org.example.kardgame.gameplay.model.ability.Clauses;
import org.example.kardgame.gameplay.model.ability.SpecialAbility;
import org.example.kardgame.gameplay.model.board.Tile;
import org.example.kardgame.gameplay.model.card.CreatureCard;
import org.example.kardgame.gameplay.model.enums.AbilityTrigger;
import org.example.kardgame.gameplay.model.game.GameState;

/**
 * Endless Triumph: after taking damage and surviving, heals half of the
 * damage taken (rounded up). Upgrades heal adjacent allies and grant itself
 * block.
 */
public class HanielAbility implements SpecialAbility {

    public static final String FX_HEAL = "heal";

    public HanielAbility() {
    }

    @Override
    public AbilityTrigger getTrigger() {
        return AbilityTrigger.ON_DAMAGE_TAKEN;
    }

    @Override
    public String getName() {
        return NAME;
    }

    @Override
    public String getDescription() {
        return "After taking damage and surviving, heal half the damage taken (rounded up).";
    }

    public static final String NAME = "Endless Triumph";
    public static final String KEY_HEAL = "heal";
    public static final String KEY_ROSE = "rose";

    public static final String ROSE_OF_NETZACH = "Rose of Netzach";
    public static final String VICTORYS_GRACE = "Victory's Grace";
    public static final int GRACE_BLOCK = 10;
    public static final int GRACE_TURNS = 2;
    public static final String FX_ROSE = "rose_of_netzach";
    public static final String FX_GRACE = "victorys_grace";
    @Override
    public void execute(CreatureCard self, Tile selfTile, GameState gameState) {
        // A creature killed by the hit does not heal.
        if (!self.isAlive()) return;
        // getLastDamageTaken supplies the amount from the hit that fired this ON_DAMAGE_TAKEN
        // trigger.
        int damageTaken = self.getLastDamageTaken();
        if (damageTaken <= 0) return;

        // Adding 1 before the integer division rounds up: 7 damage gives 4, and 1 damage gives 1.
        // The result is then scaled by the KEY_HEAL entry.
        int healAmount = AbilityScaling.value((damageTaken + 1) / 2, self, NAME, KEY_HEAL);
        // If scaling brings the heal to zero or below, the whole ability stops, so upgrades do not
        // fire either.
        if (healAmount <= 0) return;
        gameState.healCreature(self, FX_HEAL, self,healAmount);
        if (AbilityScaling.unlocked(self, NAME, ROSE_OF_NETZACH)) {
            // The ally heal is a fixed scaled amount from a base of 1 and does not depend on the
            // damage taken.
            int rose = AbilityScaling.value(1, self, NAME, KEY_ROSE);
            List<CreatureCard> allies = Clauses.alliesNear(self, gameState.getBoard(), selfTile, 1);
            for (CreatureCard a : allies) gameState.recordCardFx(self, FX_ROSE, a);
            for (CreatureCard a : allies) gameState.healCreature(self, "heal", a, rose);
        }
        if (AbilityScaling.unlocked(self, NAME, VICTORYS_GRACE)) {
            gameState.recordCardFx(self, FX_GRACE, self);
            // Block is refreshed on the creature itself for GRACE_TURNS each time it is damaged
            // and survives.
            Clauses.refresh(self, self, "STAT::BLOCK_PCT", GRACE_BLOCK, GRACE_TURNS);
        }
        System.out.println("[Haniel] Endless Triumph — took "
                + damageTaken + ", heals for " + healAmount + ".");
    }
}

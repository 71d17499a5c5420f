/*
 * Sets every living creature this card just struck burning, with the burn damage and duration
 * taken from AbilityScaling rather than read straight from the constants. With Searing Breath
 * unlocked, each target also gets an effect recorded and a block-percentage penalty refreshed for
 * the same number of turns. With Dragon Heart unlocked and at least one creature set burning, the
 * card heals by the number burned, capped at HEART_HEAL_MAX.
 */
package org.example.kardgame.gameplay.model.ability.fiend;

import org.example.kardgame.gameplay.model.ability.AbilityScaling;
import org.example.kardgame.gameplay.model.ability.Clauses;
import org.example.kardgame.gameplay.model.ability.SpecialAbility;
import org.example.kardgame.gameplay.model.board.Tile;
import org.example.kardgame.gameplay.model.card.CreatureCard;
import org.example.kardgame.gameplay.model.enums.AbilityTrigger;
import org.example.kardgame.gameplay.model.game.GameState;
import org.example.kardgame.gameplay.model.modifier.Status;

/**
 * Archfiend Dragon Knight — {@code ON_ATTACK}; sets everything it strikes burning for {@code burn}/turn
 * over {@code turns} turns. {@code Searing Breath} also cuts their block by 10% for the duration;
 * {@code Dragon Heart} heals it 1 for each creature set burning, up to 3.
 */
public class ArchfiendDragonKnightAbility implements SpecialAbility {

    public static final String NAME = "Dragon's Breath";
    public static final String KEY_BURN = "burn";
    public static final String KEY_TURNS = "turns";

    public static final String DRAGON_HEART = "Dragon Heart";
    public static final String SEARING_BREATH = "Searing Breath";
    public static final String FX_HEART = "dragon_heart";
    public static final String FX_SEARING = "searing_breath";

    public static final int HEART_HEAL_MAX = 3;
    public static final int SEARING_BLOCK = 10;
    public static final int BURN_DAMAGE = 2;
    public static final int BURN_TURNS = 2;

    @Override public AbilityTrigger getTrigger()     { return AbilityTrigger.ON_ATTACK; }
    @Override public String         getName()        { return NAME; }
    @Override public String         getDescription() {
        return "Whatever it strikes is set burning for " + BURN_DAMAGE + " damage per turn, lasting " + BURN_TURNS + " turns.";
    }

    @Override
    public void execute(CreatureCard self, Tile selfTile, GameState gameState) {
        // BURN_DAMAGE and BURN_TURNS are only starting values; AbilityScaling.value adjusts them
        // by this ability's name and aspect key, and the results are what the statuses use.
        int burn = AbilityScaling.value(BURN_DAMAGE, self, NAME, KEY_BURN);
        int turns = AbilityScaling.value(BURN_TURNS, self, NAME, KEY_TURNS);
        boolean searing = AbilityScaling.unlocked(self, NAME, SEARING_BREATH);
        int lit = 0;
        for (CreatureCard hit : self.getLastTargets()) {
            // Entries in the last-targets list can be null or already dead from the attack itself;
            // those are skipped and are not counted in lit.
            if (hit == null || !hit.isAlive()) continue;
            hit.applyStatus(Status.BURNING, burn, turns);
            if (searing) gameState.recordCardFx(self, FX_SEARING, hit);
            // The penalty is -SEARING_BLOCK, which is -10, on STAT::BLOCK_PCT, and it lasts the
            // scaled turns, so it ends together with the burn.
            if (searing) Clauses.refresh(hit, self, "STAT::BLOCK_PCT", -SEARING_BLOCK, turns);
            lit++;
            System.out.println("[Archfiend Dragon Knight] " + NAME + " — " + hit.getName()
                    + " set burning for " + BURN_DAMAGE + " per turn (" + BURN_TURNS + " turns).");
        }
        // Heal example: three creatures burned heals min(3, 3) = 3, and five burned still heals 3.
        // With none burned, neither the effect nor the heal happens.
        if (lit > 0 && AbilityScaling.unlocked(self, NAME, DRAGON_HEART)) {
            gameState.recordCardFx(self, FX_HEART, self);
            self.heal(Math.min(HEART_HEAL_MAX, lit));
        }
        if (lit > 1) System.out.println("[Archfiend Dragon Knight] the breath caught " + lit + " in the line.");
    }
}

package org.example.kardgame.gameplay.model.ability.egyptian;

import org.example.kardgame.gameplay.model.ability.AbilityScaling;
import org.example.kardgame.gameplay.model.ability.Clauses;
import org.example.kardgame.gameplay.model.ability.SpecialAbility;
import org.example.kardgame.gameplay.model.board.Tile;
import org.example.kardgame.gameplay.model.card.CreatureCard;
import org.example.kardgame.gameplay.model.enums.AbilityTrigger;
import org.example.kardgame.gameplay.model.game.GameState;

/**
 * Horus — <b>Eye of Horus</b> (passive). Other friendly creatures gain
 * <b>+2 damage</b> ({@link #getPassiveDamageModifier}), rising by 1 per rank above the
 * Epic base ({@link AbilityScaling#eliteValue(int, CreatureCard)}).
 *
 * <p>Evolved:
 * <ul>
 *   <li><b>Eye of Providence</b>: his rowmates gain 10% HIT.</li>
 *   <li><b>Avenger of Osiris</b>: those same rowmates gain 10% PIERCE.</li>
 * </ul>
 */
public class HorusAbility implements SpecialAbility {

    private static final int BASE_BONUS = 2;

    public static final String NAME = "Eye of Horus";
    public static final String KEY_BONUS = "bonus";   // base +2 damage, the rank scales it
    public static final String KEY_HIT   = "hit";
    public static final String EYE_OF_PROVIDENCE = "Eye of Providence";
    public static final String AVENGER_OF_OSIRIS = "Avenger of Osiris";
    public static final String FX_PROVIDENCE = "eye_of_providence";
    public static final String FX_AVENGER    = "avenger_of_osiris";
    public static final int PROVIDENCE_HIT = 10;   // HIT % while Eye of Providence is unlocked
    public static final int AVENGER_PIERCE = 10;   // PIERCE % while Avenger of Osiris is unlocked
    @Override public AbilityTrigger getTrigger() { return AbilityTrigger.PASSIVE; }
    @Override public String getName()            { return NAME; }
    @Override
    public String getDescription() {
        return "Friendly creatures in the same row gain +2 damage, rising by 1 per rank above Epic.";
    }

    @Override
    public int getPassiveDamageModifier(CreatureCard self, CreatureCard target) {
        // Horus never buffs himself, and enemies get nothing. There is no row test here, so any
        // other ally qualifies.
        if (target == self)           return 0;
        if (!self.isAllyOf(target))   return 0;

        // The +2 base is lifted by rank through eliteValue first, then the KEY_BONUS scaling is
        // applied to that result.
        return AbilityScaling.value(AbilityScaling.eliteValue(BASE_BONUS, self),
                self, NAME, KEY_BONUS);
    }

    @Override
    public void execute(CreatureCard self, Tile selfTile, GameState gameState) {
        boolean eye    = AbilityScaling.unlocked(self, NAME, EYE_OF_PROVIDENCE);
        boolean avenger = AbilityScaling.unlocked(self, NAME, AVENGER_OF_OSIRIS);
        // A Horus with neither rider unlocked, or with no tile, returns before any board scan.
        if (selfTile == null || !(eye || avenger)) return;
        // HIT is worked out once, so every rowmate gets the same figure this pass.
        int hit = AbilityScaling.value(PROVIDENCE_HIT, self, NAME, KEY_HIT);
        for (CreatureCard ally : gameState.getBoard().getTeamCreatures(self.getOwnerId())) {
            Tile at = gameState.getBoard().getCreatureTile(ally);
            // Only the row is compared, so an ally anywhere in Horus's row counts, whatever its
            // column.
            if (ally == self || at == null || at.getRow() != selfTile.getRow()) continue;
            // Both riders are maintained auras — the fx plays on the first grant and
            // each later pass only refreshes the clause.
            if (eye) {
                // The holds test must come before refresh; once refreshed the clause would always
                // hold and the fx would never play.
                if (!Clauses.holds(ally, self, "STAT::HIT_PCT")) {
                    gameState.recordCardFx(self, FX_PROVIDENCE, ally);
                }
                Clauses.refresh(ally, self, "STAT::HIT_PCT", hit, 2);
            }
            if (avenger) {
                if (!Clauses.holds(ally, self, "STAT::PIERCE_PCT")) {
                    gameState.recordCardFx(self, FX_AVENGER, ally);
                }
                // PIERCE uses the constant as it stands, while HIT goes through the KEY_HIT
                // scaling.
                Clauses.refresh(ally, self, "STAT::PIERCE_PCT",
                        AVENGER_PIERCE, 2);
            }
        }
    }
}

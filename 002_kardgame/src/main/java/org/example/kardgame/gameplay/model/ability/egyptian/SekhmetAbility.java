package org.example.kardgame.gameplay.model.ability.egyptian;

import org.example.kardgame.gameplay.model.ability.AbilityScaling;
import org.example.kardgame.gameplay.model.ability.SpecialAbility;
import org.example.kardgame.gameplay.model.board.Tile;
import org.example.kardgame.gameplay.model.card.CreatureCard;
import org.example.kardgame.gameplay.model.enums.AbilityTrigger;
import org.example.kardgame.gameplay.model.game.GameState;
import org.example.kardgame.gameplay.model.modifier.Status;

/**
 * Sekhmet — <b>Lioness Rage</b> (on damage taken). Each time Sekhmet survives a hit, her
 * accumulated fury permanently boosts her own damage by +{@value #BASE_PER_HIT}
 * per hit survived, scaled with rank.
 * <p>Evolved:
 * <ul>
 *   <li><b>Plague of the Lioness</b>: surviving a hit POISONS the attacker
 *       by {@value #PLAGUE_POISON} for {@value #PLAGUE_TURNS} turns.</li>
 *   <li><b>Cure of Sekhmet</b>: surviving a hit also heals Sekhmet
 *       {@value #CURE_HEAL} HP.</li>
 * </ul>
 * <p>{@link #execute} returns early when Sekhmet did not survive the hit.
 */
public class SekhmetAbility implements SpecialAbility {

    /** Resolved effect tag played on Sekhmet whenever Lioness Rage banks another hit. */
    public static final String FX_FURY = "fury";

    /** Fury damage per hit survived, before the elite rank bonus. */
    private static final int BASE_PER_HIT = 1;

    public static final String NAME = "Lioness Rage";
    public static final String KEY_START  = "start";
    public static final String KEY_PER_HIT = "perHit";
    public static final String KEY_POISON  = "poison";
    public static final String PLAGUE = "Plague of the Lioness";
    public static final String CURE_OF_SEKHMET = "Cure of Sekhmet";
    public static final String FX_PLAGUE = "plague_of_the_lioness";
    public static final String FX_CURE   = "cure_of_sekhmet";
    public static final int PLAGUE_POISON = 1;
    public static final int PLAGUE_TURNS  = 3;
    public static final int CURE_HEAL     = 1;
    @Override public AbilityTrigger getTrigger() { return AbilityTrigger.ON_DAMAGE_TAKEN; }
    @Override public String getName()            { return NAME; }
    @Override
    public String getDescription() {
        return "Each time Sekhmet survives a hit, she permanently gains +" + BASE_PER_HIT
                + " damage, rising by 1 per rank above Epic.";
    }

    /** Runtime fury count — the bonus is {@code hitsSurvived * perHit}. */
    private int hitsSurvived = 0;

    @Override
    public void execute(CreatureCard self, Tile selfTile, GameState gameState) {
        // This trigger also runs on the hit that kills her. The guard makes fury, Plague and Cure
        // all depend on her surviving.
        if (!self.isAlive()) return;
        // The count lives on this ability instance and is never reset in this class.
        hitsSurvived++;
        // Accrual has no number to tick up, so flare her at the hit that grew her fury.
        gameState.recordCardFx(self, FX_FURY, self);
        // Plague of the Lioness: poison the attacker.
        CreatureCard attacker = self.getLastAttacker();
        // There must be a living enemy attacker; a missing or dead attacker, or an ally, is
        // skipped.
        if (AbilityScaling.unlocked(self, NAME, PLAGUE) && attacker != null
                && attacker.isAlive() && self.isEnemyOf(attacker)) {
            gameState.recordCardFx(self, FX_PLAGUE, attacker);
            attacker.applyStatus(Status.POISONED,
                    AbilityScaling.value(PLAGUE_POISON, self, NAME, KEY_POISON), PLAGUE_TURNS);
        }
        // Cure of Sekhmet: the wound feeds her.
        if (AbilityScaling.unlocked(self, NAME, CURE_OF_SEKHMET)) {
            gameState.recordCardFx(self, FX_CURE, self);
            // The cure heals a fixed CURE_HEAL and is not scaled by rank.
            self.heal(CURE_HEAL);
        }
        System.out.println("[Sekhmet] Lioness Rage — fury count: " + hitsSurvived
                + " (+ " + hitsSurvived + " bonus damage on next attacks).");
    }

    @Override
    public int getPassiveDamageModifier(CreatureCard self, CreatureCard target) {
        // For any card not named Sekhmet (case is ignored), the passive adds nothing.
        if (!self.getName().equalsIgnoreCase("Sekhmet")) return 0;
        // Rank-scaled bonus per hit survived, plus a rank-scaled starting bonus.
        int perHit = AbilityScaling.value(AbilityScaling.eliteValue(BASE_PER_HIT, self),
                self, NAME, KEY_PER_HIT);
        // For example, 3 hits at a perHit of 2 gives 6. The start bonus has a base of 0, so only
        // rank scaling can add to it.
        return hitsSurvived * perHit + AbilityScaling.value(0, self, NAME, KEY_START);
    }
}

package org.example.kardgame.gameplay.model.ability.undead;

import org.example.kardgame.gameplay.model.ability.AbilityScaling;
import org.example.kardgame.gameplay.model.ability.Clauses;
import org.example.kardgame.gameplay.model.ability.SpecialAbility;
import org.example.kardgame.gameplay.model.board.Tile;
import org.example.kardgame.gameplay.model.card.CreatureCard;
import org.example.kardgame.gameplay.model.enums.AbilityTrigger;
import org.example.kardgame.gameplay.model.game.GameState;
import org.example.kardgame.gameplay.model.modifier.Modifier;
import org.example.kardgame.gameplay.model.modifier.Status;
import org.example.kardgame.gameplay.service.UndeadSeed;

/**
 * "Grave Curse" - a vertical line of three; every creature it hits that dies within
 * 4 turns rises as a Skeleton Giant on its side. On top of that, its hits slow the
 * victim by 2 and Poison them for 1 for 5 turns.
 */
public class GraveCurseAbility implements SpecialAbility {

    public static final String NAME = "Grave Curse";

    // Clause keys, also the names AbilityScaling.value looks up.

    /** Base turns a victim stays cursed. */
    public static final int CURSE_TURNS = 4;

    /**
     * The slow and its duration, plus the poison per turn. SLOW_TURNS also sets the poison and
     * Bone Chill durations.
     */
    public static final int SLOW = 2;
    public static final int POISON = 1;
    public static final int SLOW_TURNS = 5;

    // The Rot clause.
    public static final String KEY_POISON = "poison";
    /**
     * Scales the movement slow from SLOW.
     */
    public static final String KEY_SLOW = "slow";
    // The Mark clause.
    public static final String KEY_CURSE = "curse";
    public static final String BONE_CHILL = "Bone Chill";         // lowers the victim's dodge
    public static final String MASS_GRAVE = "Mass Grave";         // marks the victim
    public static final int CHILL_DODGE = 10;
    public static final int GRAVE_MARK = 15;

    @Override
    public AbilityTrigger getTrigger() {
        return AbilityTrigger.ON_ATTACK;
    }

    @Override
    public String getName() {
        return NAME;
    }

    @Override
    public boolean showsCastPose() {
        return false;
    }

    @Override
    public String getDescription() {
        return "Hits a vertical line of three. Anything it hits that dies within "
            + CURSE_TURNS + " turns rises as a Skeleton Giant on its side. Its hits also "
            + "slow by " + SLOW + " and Poison " + POISON + " for " + SLOW_TURNS + " turns.";
    }

    @Override
    public void execute(CreatureCard self, Tile selfTile, GameState gameState) {
        // A scaled curse length also sets how long Mass Grave's mark lasts.
        int curse = AbilityScaling.value(CURSE_TURNS, self, NAME, KEY_CURSE);
        int poison = AbilityScaling.value(POISON, self, NAME, KEY_POISON);
        int slow = AbilityScaling.value(SLOW, self, NAME, KEY_SLOW);
        boolean bonechill = AbilityScaling.unlocked(self, NAME, BONE_CHILL);
        boolean massgrave = AbilityScaling.unlocked(self, NAME, MASS_GRAVE);
        for (CreatureCard target : self.getLastTargets()) {
            // There is no isAlive check here, so a target that is already dead still gets the
            // statuses and the death raise.
            if (target == null || !self.isEnemyOf(target)) {
                continue;
            }
            // Poison applies on every strike; the slow only with a fresh curse.
            boolean newlyCursed = !target.modifiers().hasStatus(Status.SKELETAL_CURSE);
            // The curse is applied again on every hit, whether or not one is already present.
            target.applyStatus(Status.SKELETAL_CURSE, 1, curse);
            target.applyStatus(Status.POISONED, poison, SLOW_TURNS);
            if (newlyCursed) {
                // A movement penalty of -slow; a target that is already cursed is not slowed
                // again, so the slow does not stack.
                target.addModifier(new Modifier("STAT::MOVEMENT_BONUS", -slow, SLOW_TURNS));
            }
            // "Bone Chill" - the victim dodges less.
            if (bonechill) {
                Clauses.refresh(target, self, "STAT::DODGE_PCT", -CHILL_DODGE, SLOW_TURNS);
            }
            // "Mass Grave" - the victim is marked for as long as the curse lasts.
            if (massgrave) {
                target.applyStatus(Status.MARKED, 1, curse);
            }
            // If it dies while cursed, it rises as a Skeleton Giant on the caster's side.
            target.setDeathRaise(new CreatureCard.Raise(UndeadSeed::skeletonGiant, self,
                Status.SKELETAL_CURSE));
        }
    }
}

package org.example.kardgame.gameplay.model.ability.undead;

import org.example.kardgame.gameplay.model.ability.AbilityScaling;
import org.example.kardgame.gameplay.model.ability.SpecialAbility;
import org.example.kardgame.gameplay.model.board.Tile;
import org.example.kardgame.gameplay.model.card.CreatureCard;
import org.example.kardgame.gameplay.model.enums.AbilityTrigger;
import org.example.kardgame.gameplay.model.game.GameState;
import org.example.kardgame.gameplay.model.modifier.Status;
import org.example.kardgame.gameplay.service.UndeadSeed;

/**
 * "Blood Curse" - the marked creature turns into a BloodBone Hound on its side 3 turns
 * later. When one of its hounds dies, the caster heals fully and gains +1 attack.
 */
public class BloodCurseAbility implements SpecialAbility {

    public static final String NAME = "Blood Curse";

    // Clause keys, also the names AbilityScaling.value looks up.
    public static final String KEY_FASTER = "faster";
    /**
     * Scales the Blood Price bleed damage from PRICE_BLEED.
     */
    public static final String KEY_BLEED = "bleed";

    /** Base turns until the marked creature rises as a hound. */
    public static final int TURNS = 3;

    public static final String BLOOD_PRICE = "Blood Price";      // bleed the enemies hit
    public static final String CRIMSON_THIRST = "Crimson Thirst"; // heal when a target was hit
    /**
     * Blood Price bleeds for 1 a turn over 2 turns; Crimson Thirst heals 1.
     */
    public static final int PRICE_BLEED = 1;
    public static final int PRICE_TURNS = 2;
    public static final int THIRST_HEAL = 1;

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
        // This cast shows no cast pose.
        return false;
    }

    @Override
    public String getDescription() {
        return "A non-elite enemy it hits turns into a BloodBone Hound on its side " + TURNS
            + " turns later. When one of its hounds dies, it heals fully and gains +1 attack.";
    }

    @Override
    public void execute(CreatureCard self, Tile selfTile, GameState gameState) {
        // The "faster" clause shortens the wait, but never below one turn.
        int turns = Math.max(1, TURNS - AbilityScaling.value(0, self, NAME, KEY_FASTER));

        // "Blood Price" - the hit makes living enemies bleed.
        boolean wound = AbilityScaling.unlocked(self, NAME, BLOOD_PRICE);
        int bleedDamage = AbilityScaling.value(PRICE_BLEED, self, NAME, KEY_BLEED);
        for (CreatureCard target : self.getLastTargets()) {
            // The bleed has no elite check, so elites bleed even though they can never be cursed.
            if (target != null && target.isAlive() && self.isEnemyOf(target) && wound) {
                target.applyStatus(Status.BLEEDING, bleedDamage, PRICE_TURNS);
            }
        }

        // "Crimson Thirst" - +1 health whenever the cast hit something.
        if (AbilityScaling.unlocked(self, NAME, CRIMSON_THIRST)
            && self.getLastTarget() != null) {
            // This checks only that some target was recorded. A dead or friendly target still
            // counts.
            self.heal(THIRST_HEAL);
        }

        // Curse every living non-elite enemy struck this cast.
        for (CreatureCard target : self.getLastTargets()) {
            if (target == null || !target.isAlive() || target.isElite()
                || !self.isEnemyOf(target)) {
                continue;
            }
            // Cursed at most once: don't stack a second curse, or schedule a second hound,
            // if already marked.
            if (target.modifiers().hasStatus(Status.HOUND_CURSE)) {
                continue;
            }
            // The curse's duration is the wait until the hound rises.
            target.applyStatus(Status.HOUND_CURSE, 1, turns);
            // On the curse's expiry it rises as a BloodBone Hound on its side.
            target.setExpiryRaise(new CreatureCard.Raise(
                rank -> UndeadSeed.bloodBoneHound(rank, self),
                self, Status.HOUND_CURSE));
        }
    }
}

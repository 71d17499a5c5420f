package org.example.kardgame.gameplay.model.ability.netzach;

import org.example.kardgame.gameplay.model.ability.AbilityScaling;
import org.example.kardgame.gameplay.model.ability.SpecialAbility;
import org.example.kardgame.gameplay.model.board.Tile;
import org.example.kardgame.gameplay.model.card.CreatureCard;
import org.example.kardgame.gameplay.model.enums.AbilityTrigger;
import org.example.kardgame.gameplay.model.game.GameState;
import org.example.kardgame.gameplay.model.modifier.Status;

/**
 * Ethereal Cleave — strikes every adjacent enemy at once.
 *
 * <p>Ascension effects handled here:
 * <ul>
 *   <li><b>Soul Harvest</b> (Epic +3) — heals 1 HP per enemy struck, capped
 *       at the scaled {@link #HARVEST_MAX} per use.</li>
 *   <li><b>Reaper's Wake</b> (Legendary +3) — each struck enemy still alive
 *       is Bleeding for {@link #WAKE_BLEED} (scaled) for {@link #WAKE_TURNS}
 *       turns.</li>
 * </ul>
 */
public class EtherealHarvestAbility implements SpecialAbility {
    public static final String NAME = "Ethereal Cleave",
            KEY_HARVEST = "harvest", KEY_BLEED = "bleed";
    public static final String SOUL_HARVEST = "Soul Harvest", REAPERS_WAKE = "Reaper's Wake";
    public static final String FX_HARVEST = "soul_harvest", FX_WAKE = "reapers_wake";
    /** Cap on the Soul Harvest heal per use (1 per enemy struck). */
    public static final int HARVEST_MAX = 2;
    public static final int WAKE_BLEED = 1, WAKE_TURNS = 2;

    @Override public AbilityTrigger getTrigger() { return AbilityTrigger.ON_ATTACK; }
    @Override public String getName() { return NAME; }
    @Override public boolean showsCastPose() { return false; }
    @Override
    public String getDescription() {
        return "Strikes every adjacent enemy at once. Ascension: "
                + SOUL_HARVEST + " at Epic +3 (heals per enemy struck), "
                + REAPERS_WAKE + " at Legendary +3 (what it strikes Bleeds).";
    }

    @Override
    public void execute(CreatureCard self, Tile selfTile, GameState gameState) {
        // Both unlocks are read once, before any target is processed.
        final boolean harvest = AbilityScaling.unlocked(self, NAME, SOUL_HARVEST),
                wake = AbilityScaling.unlocked(self, NAME, REAPERS_WAKE);
        // Nothing to add unless an ascension effect is unlocked.
        if (!harvest && !wake) return;
        int struck = 0;
        final int bleed = AbilityScaling.value(WAKE_BLEED, self, NAME, KEY_BLEED);
        for (CreatureCard target : self.getLastTargets()) {
            // Only enemies count, and a target killed by this same strike still counts toward the
            // heal; only living ones get FX and Bleed.
            if (target == null || !self.isEnemyOf(target)) continue;
            struck++;
            // The FX is recorded before the status is applied, under the same condition.
            if (wake && target.isAlive()) gameState.recordCardFx(self, FX_WAKE, target);
            if (wake && target.isAlive()) target.applyStatus(Status.BLEEDING, bleed, WAKE_TURNS);
        }
        // The harvest effect plays on the attacker itself, whether or not anything bled.
        if (harvest && struck > 0) gameState.recordCardFx(self, FX_HARVEST, self);
        // When no enemy was struck there is neither a heal nor its FX.
        if (harvest && struck > 0) {
            // Heal is the smaller of the scaled cap and the enemies struck. With the cap at its
            // base 2, striking 3 enemies heals 2 and striking 1 heals 1.
            self.heal(Math.min(AbilityScaling.value(HARVEST_MAX, self, NAME, KEY_HARVEST), struck));
        }
    }
}

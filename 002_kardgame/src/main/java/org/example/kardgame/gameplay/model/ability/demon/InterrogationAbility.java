package org.example.kardgame.gameplay.model.ability.demon;

import org.example.kardgame.gameplay.model.ability.AbilityScaling;
import org.example.kardgame.gameplay.model.ability.SpecialAbility;
import org.example.kardgame.gameplay.model.board.Tile;
import org.example.kardgame.gameplay.model.card.CreatureCard;
import org.example.kardgame.gameplay.model.enums.AbilityTrigger;
import org.example.kardgame.gameplay.model.game.GameState;
import org.example.kardgame.gameplay.model.modifier.Status;

/**
 * <b>Interrogation</b> — on-attack riders that act on the living enemies the attack hit.
 *
 * <p><b>Ascension</b>:
 * <ul>
 *   <li><b>Confession</b> — the struck enemy is <b>Marked</b> for {@value #MARK_TURNS} turns
 *       (scalable).</li>
 *   <li><b>Breaking Point</b> — a struck enemy that is already Marked is <b>Silenced</b> for
 *       {@value #SILENCE_TURNS} turns.</li>
 * </ul>
 */
public class InterrogationAbility implements SpecialAbility {

    /**
     * NAME is also the ascension key for the unlocks and the mark duration.
     */
    public static final String NAME = "Interrogation";
    public static final String KEY_TURNS = "turns";
    public static final String CONFESSION = "Confession";
    public static final String BREAKING_POINT = "Breaking Point";
    public static final int MARK_TURNS = 2;
    public static final int SILENCE_TURNS = 2;

    @Override public AbilityTrigger getTrigger() { return AbilityTrigger.ON_ATTACK; }
    @Override public String getName()  { return NAME; }
    @Override public boolean showsCastPose() { return false; }

    @Override
    public String getDescription() {
        return "Ascension: " + CONFESSION + " at " + "Epic" + " +3 (its target is Marked: "
                + "enemy ranged attacks in its row must hit it), " + BREAKING_POINT + " at "
                + "Legendary" + " +3 (a Marked target it strikes is Silenced).";
    }

    @Override
    public void execute(CreatureCard self, Tile selfTile, GameState gameState) {
        boolean confession = AbilityScaling.unlocked(self, NAME, CONFESSION);
        boolean breaking   = AbilityScaling.unlocked(self, NAME, BREAKING_POINT);
        // Nothing is scaled or applied until at least one rider is unlocked.
        if (!confession && !breaking) return;                // nothing unlocked → no rite
        // Only the mark duration scales; the silence always lasts SILENCE_TURNS.
        int turns = AbilityScaling.value(MARK_TURNS, self, NAME, KEY_TURNS);
        for (CreatureCard v : self.getLastTargets()) {
            // The Breaking Point check must stay before the Confession mark, so a first hit only
            // marks and silence needs a mark already present. Swapped, every hit would silence
            // once both are unlocked.
            if (v == null || !v.isAlive() || !self.isEnemyOf(v)) continue;
            // Breaking Point: a foe that is already Marked is Silenced.
            if (breaking && v.modifiers().hasStatus(Status.MARKED))
                v.applyStatus(Status.SILENCE, 1, SILENCE_TURNS);
            // Confession: the struck foe is Marked.
            if (confession) v.applyStatus(Status.MARKED, 1, turns);
        }
    }
}

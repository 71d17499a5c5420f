package org.example.kardgame.gameplay.model.ability.daath;

import org.example.kardgame.gameplay.model.ability.AbilityScaling;
import org.example.kardgame.gameplay.model.ability.Clauses;
import org.example.kardgame.gameplay.model.ability.SpecialAbility;
import org.example.kardgame.gameplay.model.board.Tile;
import org.example.kardgame.gameplay.model.card.CreatureCard;
import org.example.kardgame.gameplay.model.enums.AbilityTrigger;
import org.example.kardgame.gameplay.model.game.GameState;
import org.example.kardgame.gameplay.model.modifier.Status;

/**
 * <b>Abyssal Sigil:</b> marks whatever it strikes with a sigil for five
 * turns (more at higher ranks). While marked, the creature's passive
 * abilities are silenced. Every hit resets the mark to its full duration.
 */
public class AbyssalSigilAbility implements SpecialAbility {

    public static final String NAME = "Abyssal Sigil";
    /** AbilityScaling key for the mark's duration in turns. */
    public static final String KEY_TURNS = "turns";
    /** AbilityScaling key for the Warden's Weight damage penalty. */
    public static final String KEY_WEIGHT = "weight";
    public static final String WARDENS_WEIGHT = "Warden's Weight";
    /** Clause: the mark also roots the creature for 2 turns. */
    public static final String KEEPER_OF_THE_GATE = "Keeper of the Gate";
    /** Damage bonus taken away from marked creatures by Warden's Weight. */
    public static final int WEIGHT_ATTACK = 1;
    /** Turns an anchored creature is rooted. */
    public static final int GATE_ROOT_TURNS = 2;

    /**
     * Base mark length before rank scaling; execute passes it through eliteValue and then the
     * "turns" scaling key.
     */
    public static final int BASE_TURNS = 5;
    private static final int SIGIL_VALUE = 1;  // SILENCE needs a value slot

    @Override
    public AbilityTrigger getTrigger() {
        return AbilityTrigger.ON_ATTACK;
    }

    @Override
    public String getName() {
        return NAME;
    }

    @Override
    public String getDescription() {
        return "Marks whatever it strikes with a sigil for 5 turns, rising by 1 per rank above Epic, "
             + "silencing that creature's passive abilities. Every hit resets the mark to full.";
    }

    @Override
    public void execute(CreatureCard self, Tile selfTile, GameState gameState) {
        // Every hit applies the full scaled duration, so an existing mark
        // is refreshed rather than left to run down.
        int turns = AbilityScaling.value(
                AbilityScaling.eliteValue(BASE_TURNS, self),
                self, "Abyssal Sigil", KEY_TURNS);
        // Both clause checks and the weight are resolved once per attack, so every creature struck
        // by one hit gets the same values.
        boolean strips = AbilityScaling.unlocked(self, NAME, WARDENS_WEIGHT);
        boolean anchors = AbilityScaling.unlocked(self, NAME, KEEPER_OF_THE_GATE);
        int weight = AbilityScaling.value(WEIGHT_ATTACK, self, NAME, KEY_WEIGHT);
        // The Gate root always lasts GATE_ROOT_TURNS and is not scaled by rank, unlike the mark.
        for (CreatureCard struck : self.getLastTargets()) {
            // Null entries and creatures already dead are passed over without a mark or a log
            // line.
            if (struck == null || !struck.isAlive()) continue;
            // Read before the new SILENCE is applied, so the log can tell a fresh mark from a
            // re-mark.
            boolean had = struck.isSilenced();
            struck.applyStatus(Status.SILENCE, SIGIL_VALUE, turns);
            // Warden's Weight: the mark also lowers the creature's damage.
            if (strips) Clauses.refresh(struck, self, "STAT::DAMAGE_BONUS", -weight, turns);
            // Keeper of the Gate: root them in place.
            if (anchors) struck.applyStatus(Status.ROOT, 1, GATE_ROOT_TURNS);
            System.out.println("[Abyssal Guardian] " + NAME + " — " + struck.getName()
                    + (had ? " re-marked, back to " : " marked for ") + turns
                    + " turns (passives silenced).");
        }
    }
}

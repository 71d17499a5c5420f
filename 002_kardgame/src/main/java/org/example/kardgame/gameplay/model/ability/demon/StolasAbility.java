package org.example.kardgame.gameplay.model.ability.demon;

import java.util.Comparator;
import java.util.List;

import org.example.kardgame.gameplay.model.ability.AbilityScaling;
import org.example.kardgame.gameplay.model.ability.Clauses;
import org.example.kardgame.gameplay.model.ability.SpecialAbility;
import org.example.kardgame.gameplay.model.board.Board;
import org.example.kardgame.gameplay.model.board.Tile;
import org.example.kardgame.gameplay.model.card.CreatureCard;
import org.example.kardgame.gameplay.model.combat.CombatEvent;
import org.example.kardgame.gameplay.model.combat.DamageKind;
import org.example.kardgame.gameplay.model.enums.AbilityTrigger;
import org.example.kardgame.gameplay.model.game.GameState;
import org.example.kardgame.gameplay.model.modifier.Status;

/**
 * <b>Star Reading</b> — Stolas.
 *
 * <p>Every {@value #EVERY} turns at turn start, the {@value #TARGETS} living enemies with the
 * highest attack (ties: lowest health first) are Blinded for {@value #TURNS} turns with a
 * {@value #BLIND_PCT}% miss chance, plus {@value #BLIND_PER_RANK}% per rank above Epic.
 * See {@link Status#BLIND}.
 *
 * <p><b>Ascension</b>:
 * <ul>
 *   <li><b>Falling Stars</b> — every blinded enemy also takes {@value #STAR_DAMAGE} magic
 *       damage.</li>
 *   <li><b>Prince of the Stars</b> — every blinded enemy's dodge drops by {@value #STARS_DODGE}
 *       for as long as the blindness lasts; a repeat reading refreshes it.</li>
 * </ul>
 */
public class StolasAbility implements SpecialAbility {

    /** Turns between readings. */
    public static final int EVERY = 3;
    /** How many enemies a reading blinds. */
    public static final int TARGETS = 3;
    /** How long each is blinded. */
    public static final int TURNS = 3;
    /** The blow-miss chance each marked foe suffers. */
    public static final int BLIND_PCT = 50;
    /** Extra miss chance per rank above Epic. */
    public static final int BLIND_PER_RANK = 15;

    // ── card FX tags ─────────────────────────────────────────────────────
    /** Shown on each blinded foe. */
    public static final String FX_STAR = "star";
    public static final String NAME = "Star Reading";

    // ── ascension keys ───────────────────────────────────────────────────────
    public static final String FX_FALLING = "falling_stars";
    public static final String FX_PRINCE = "prince_of_stars";
    public static final String KEY_BLIND = "blind";
    public static final String KEY_TARGETS = "targets";
    public static final String KEY_TURNS = "turns";
    /** Unlock: magic damage to every blinded foe. */
    public static final String FALLING_STARS = "Falling Stars";
    /** Unlock: every blinded foe's dodge drops. */
    public static final String PRINCE_OF_STARS = "Prince of the Stars";

    /** Magic damage Falling Stars deals to each blinded foe. */
    public static final int STAR_DAMAGE = 2;
    /** Dodge the Prince of the Stars takes off each marked foe while the reading holds. */
    public static final int STARS_DODGE = 15;

    /** Turns left to skip before the next reading. */
    private int wait;

    @Override
    public AbilityTrigger getTrigger() {
        return AbilityTrigger.ON_TURN_START;
    }

    @Override
    public String getName() {
        return NAME;
    }

    @Override
    public int turnsUntilReady(CreatureCard self, Board board) {
        // Example: wait 0 gives 1, firing at the coming turn start; right after a reading, wait 2
        // gives 3.
        return wait + 1;
    }

    @Override
    public boolean showsCastPose() {
        return false;
    }

    @Override
    public String getDescription() {
        return "Every " + EVERY + " turns, he reads the stars: the " + TARGETS + " enemies with the "
                + "highest attack are Blinded for " + 2 + " turns, each of their attacks missing with "
                + BLIND_PCT + "% chance (+" + BLIND_PER_RANK + "% per rank above Epic).";
    }

    @Override
    public void execute(CreatureCard self, Tile selfTile, GameState gameState) {
        // Off the board, the countdown neither advances nor fires.
        if (selfTile == null) return;                           // not on the board
        // After a reading, wait is 2: the next two turn starts count it to 1 and then 0, and the
        // third fires, giving one reading every EVERY = 3 turns.
        if (wait > 0) {
            // count down to the next reading
            wait--;
            return;
        }

        Board board = gameState.getBoard();
        // the living enemies with the highest attack; ties go to the lower health
        List<CreatureCard> marked = board.getEnemyCreatures(self.getOwnerId()).stream()
                .filter(CreatureCard::isAlive)
                .sorted(Comparator.comparingInt(CreatureCard::effectiveDamage).reversed()
                        .thenComparingInt(CreatureCard::getHealth))
                .limit(AbilityScaling.value(TARGETS, self, NAME, KEY_TARGETS)).toList();
        // Returning here leaves wait untouched, so the reading retries at the next turn start.
        if (marked.isEmpty()) return;                           // no enemies: the reading stays ready

        // Example: two ranks above Epic give 50 + 15 × 2 = 80 before ascension scaling.
        int blind      = AbilityScaling.value(BLIND_PCT + BLIND_PER_RANK * AbilityScaling.eliteSteps(self),
                self, NAME, KEY_BLIND);
        int turns      = AbilityScaling.value(TURNS, self, NAME, KEY_TURNS);
        boolean fallingStars = AbilityScaling.unlocked(self, NAME, FALLING_STARS);
        boolean keen   = AbilityScaling.unlocked(self, NAME, PRINCE_OF_STARS);

        // The countdown resets only when a reading actually happens.
        wait = EVERY - 1;
        gameState.recordAbilityCast(self, selfTile);
        for (CreatureCard t : marked) {
            t.applyStatus(Status.BLIND, blind, turns);
            gameState.recordInChain(CombatEvent.statusFx(
                    FX_STAR, t, board.getCreatureTile(t), selfTile, self));
        }
        // Falling Stars — magic damage to every blinded foe.
        if (fallingStars) {
            // All Falling Stars FX are recorded before any damage lands; the damage is fixed at
            // STAR_DAMAGE and never scaled.
            for (CreatureCard t : marked) gameState.recordCardFx(self, FX_FALLING, t);
            for (CreatureCard t : marked)
                gameState.applyAbilityHit(self, t, STAR_DAMAGE, DamageKind.MAGIC);
        }
        // Prince of the Stars — every blinded foe's dodge drops for as long as the blindness.
        if (keen) {
            // The dodge penalty uses the blindness duration, so both run out together, and it
            // applies to every read target.
            for (CreatureCard t : marked) gameState.recordCardFx(self, FX_PRINCE, t);
            for (CreatureCard t : marked)
                Clauses.refresh(t, self, "STAT::DODGE_PCT", -STARS_DODGE, turns);
        }
    }
}

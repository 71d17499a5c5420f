package org.example.kardgame.gameplay.model.ability.demon;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import org.example.kardgame.gameplay.model.ability.AbilityScaling;
import org.example.kardgame.gameplay.model.ability.SpecialAbility;
import org.example.kardgame.gameplay.model.board.Board;
import org.example.kardgame.gameplay.model.board.Tile;
import org.example.kardgame.gameplay.model.card.CreatureCard;
import org.example.kardgame.gameplay.model.combat.CombatEvent;
import org.example.kardgame.gameplay.model.enums.AbilityTrigger;
import org.example.kardgame.gameplay.model.game.GameState;
import org.example.kardgame.gameplay.model.modifier.Status;
import org.example.kardgame.gameplay.service.DemonSeed;

/**
 * <b>Astaroth, in two modes.</b>
 * <ul>
 *   <li><b>{@link Mode#BREATH_OF_THE_DUKE} (ON_TURN_START):</b> every
 *       third turn she and her serpent heads exhale, poisoning and
 *       silencing nearby enemies.</li>
 *   <li><b>{@link Mode#ASTARTE_GUARDS} (ON_TURN_START):</b> once, four
 *       Guard Imps are called to her side. Every turn, each Guard's
 *       sigil lands on a random character in an enemy's hand — +1
 *       cooldown turn, no damage. The Guards stand with her (and take the
 *       hits — {@link AstarteGuardAbility}).</li>
 * </ul>
 */
public class AstarothAbility implements SpecialAbility {

    /**
     * Each instance runs one mode; breathWait and guardsCalled are per instance, so the two modes
     * keep separate counters.
     */
    public enum Mode { BREATH_OF_THE_DUKE, ASTARTE_GUARDS }

    private final Mode mode;
    /**
     * Turns left to skip before the next breath; 0 means it fires on the next turn start that
     * finds a target.
     */
    private int breathWait;
    /**
     * Guards summoned so far by this instance, capped at GUARD_COUNT, so the call happens once in
     * total even when spread over several turns.
     */
    private int guardsCalled;

    public AstarothAbility(Mode mode) { this.mode = mode; }

    /** Turns until the breath is ready; -1 in the guard mode. */
    @Override
    public int turnsUntilReady(org.example.kardgame.gameplay.model.card.CreatureCard self,
                               org.example.kardgame.gameplay.model.board.Board board) {
        // breathWait 0 reports 1 (fires this coming turn); right after a breath it is 2 and
        // reports 3.
        return mode == Mode.BREATH_OF_THE_DUKE ? breathWait + 1 : -1;
    }

    /** Neither mode plays the cast pose. */
    @Override public boolean showsCastPose() { return false; }

    public static final int BREATH_EVERY = 3;
    public static final int BREATH_RADIUS = 2;
    public static final int POISON_DAMAGE = 1;
    public static final int POISON_TURNS = 3;
    public static final int SILENCE_TURNS = 2;
    public static final int GUARD_COUNT = 4;

    public static final String BREATH = "Breath of the Duke";
    public static final String GUARDS = "Astarte Guard";

    /** AbilityScaling keys and clause names. */
    public static final String KEY_POISON = "poison";
    public static final String KEY_POISON_TURNS = "turns";
    public static final String KEY_SILENCE = "silence";
    public static final String DUKES_MIASMA = "Duke's Miasma";
    public static final String QUEEN_OF_HEAVEN = "Queen of Heaven";
    /** Card FX for the clauses. */
    public static final String FX_DUKES_MIASMA = "dukes_miasma";
    public static final String FX_QUEEN = "queen_of_heaven";
    /** Duke's Miasma: the breath also blinds. Blind value. */
    public static final int MIASMA_BLIND_PCT = 25;
    /** Queen of Heaven: the shield each summoned Guard rises with. */
    public static final int GUARD_SHIELD = 3;
    public static final int GUARD_SHIELD_TURNS = 3;

    /** Status FX for the breath and for each creature it catches. */
    public static final String FX_BREATH = "breath";
    public static final String FX_MIASMA = "miasma";

    @Override public AbilityTrigger getTrigger() {
        return AbilityTrigger.ON_TURN_START;
    }

    @Override public String getName() {
        return switch (mode) {
            case BREATH_OF_THE_DUKE -> BREATH;
            case ASTARTE_GUARDS -> GUARDS;
        };
    }

    @Override public String getDescription() {
        return switch (mode) {
            case BREATH_OF_THE_DUKE -> "Every " + BREATH_EVERY + " turns, she and her four serpent heads exhale miasma: every enemy within "
                    + BREATH_RADIUS + " tiles is Poisoned (" + POISON_DAMAGE + " a turn, +1 per rank above Epic) for "
                    + POISON_TURNS + " turns and Silenced for a turn.";
            case ASTARTE_GUARDS -> "Once, " + GUARD_COUNT + " Astarte Guard Imps are summoned around her. Every turn, each Guard adds 1 turn to the cooldown of a character in the enemy's hand. The Guards stay at her side and take every hit meant for her.";
        };
    }

    @Override
    public void execute(CreatureCard self, Tile selfTile, GameState gameState) {
        if (selfTile == null) return;
        Board board = gameState.getBoard();
        switch (mode) {
            case BREATH_OF_THE_DUKE -> {
                // Waiting turns are spent before any target search, so a breath on turn 1 fires
                // again on turn 4.
                if (breathWait > 0) { breathWait--; return; }
                List<CreatureCard> caught = new ArrayList<>();
                for (Tile t : board.tilesInRadius(selfTile, BREATH_RADIUS)) {
                    if (t.getCard() instanceof CreatureCard e && e.isAlive()
                            && self.isEnemyOf(e)) caught.add(e);
                }
                // Returning here leaves breathWait at 0, so a turn with nobody in reach costs no
                // cooldown.
                if (caught.isEmpty()) return;       // no one in reach: try again next turn
                int poison = AbilityScaling.value(AbilityScaling.eliteValue(POISON_DAMAGE, self),
                        self, BREATH, KEY_POISON);
                int poisonTurns = AbilityScaling.value(POISON_TURNS, self, BREATH, KEY_POISON_TURNS);
                int silence = AbilityScaling.value(SILENCE_TURNS, self, BREATH, KEY_SILENCE);
                // Duke's Miasma: the breath also blinds.
                boolean miasma = AbilityScaling.unlocked(self, BREATH, DUKES_MIASMA);
                for (CreatureCard e : caught) {
                    e.applyStatus(Status.POISONED, poison, poisonTurns);
                    e.applyStatus(Status.SILENCE, 1, silence);
                    if (miasma) {
                        // Blind lasts as long as the poison, using the scaled poisonTurns.
                        e.applyStatus(Status.BLIND, MIASMA_BLIND_PCT, poisonTurns);
                    }
                }
                // Set only after a breath lands: two skipped turns, then a breath, matching
                // BREATH_EVERY = 3.
                breathWait = BREATH_EVERY - 1;
                // The four heads breathe in unison — one breath art over the mouth.
                gameState.recordAbilityCast(self, selfTile);
                gameState.recordInChain(CombatEvent
                        .statusFx(FX_BREATH, self, selfTile, selfTile, self));
                for (CreatureCard e : caught) {
                    gameState.recordInChain(CombatEvent
                            .statusFx(FX_MIASMA, e, board.getCreatureTile(e), selfTile, self));
                }
                if (miasma) {
                    // Duke's Miasma's own FX on each caught enemy.
                    for (CreatureCard e : caught) {
                        gameState.recordCardFx(self, FX_DUKES_MIASMA, e);
                    }
                }
            }
            case ASTARTE_GUARDS -> {
                // Once four have been called, this mode does nothing for the rest of the game.
                if (guardsCalled >= GUARD_COUNT) return;
                List<Tile> free = new ArrayList<>();
                // canHold is checked against a freshly built guard of her rank, since the real
                // guard is only created per tile below.
                for (Tile t : board.adjacentTiles(selfTile)) {
                    if (!t.hasCard() && board.canHold(t.getRow(),
                            DemonSeed.astarteGuard(self.getRank()))) free.add(t);
                }
                // No room: nothing is counted and the call is tried again next turn start.
                if (free.isEmpty()) return;

                // Tiles in her own row first, then by row distance.
                free.sort(Comparator.comparingInt(t ->
                        Math.abs(t.getRow() - selfTile.getRow())));
                List<CreatureCard> arrived = new ArrayList<>();
                for (Tile t : free) {
                    // Fewer free tiles than missing guards leaves the rest for a later turn; extra
                    // tiles are left empty once four have come.
                    if (guardsCalled >= GUARD_COUNT) break;
                    CreatureCard guard = DemonSeed.astarteGuard(self.getRank());
                    for (SpecialAbility a : guard.getSpecialAbilities()) {
                        if (a instanceof AstarteGuardAbility astarte) {
                            // The queen is set before summoning so queenOf and takerFor link the
                            // guard to her as soon as it is on the board.
                            astarte.setQueen(self);
                        }
                    }
                    gameState.summon(guard, self.getOwnerId(), t);
                    // Queen of Heaven: every summoned Guard gets a shield.
                    if (AbilityScaling.unlocked(self, GUARDS, QUEEN_OF_HEAVEN)) {
                        guard.grantShield(GUARD_SHIELD, GUARD_SHIELD_TURNS);
                    }
                    arrived.add(guard);
                    guardsCalled++;
                }
                // One aura cast over her; a sigil FX on each Guard that arrived.
                gameState.recordInChain(CombatEvent.auraCast(self, selfTile));
                for (CreatureCard g : arrived) {
                    gameState.recordInChain(CombatEvent.statusFx(AstarteGuardAbility.FX_SIGIL, g,
                            board.getCreatureTile(g), selfTile, g));
                }
                // Queen of Heaven's own FX on each arrived Guard.
                if (AbilityScaling.unlocked(self, GUARDS, QUEEN_OF_HEAVEN)) {
                    for (CreatureCard g : arrived) {
                        gameState.recordCardFx(self, FX_QUEEN, g);
                    }
                }
            }
        }
    }
}

/*
 * Heals each living allied creature on the board by a scaled amount at turn start, passing each
 * through GameState.healCreature. With the Tobit's Remedy path, it also clears poison and
 * blindness from the allies it heals. After the sweep, if The Binding is unlocked, it roots the
 * enemy returned by Clauses.nearestEnemy. Each path is checked through AbilityScaling.unlocked,
 * and each amount goes through AbilityScaling.value with one of the KEY_ constants as its lookup
 * key.
 */
package org.example.kardgame.gameplay.model.ability.archangel;

import org.example.kardgame.gameplay.model.ability.AbilityScaling;
import org.example.kardgame.gameplay.model.ability.Clauses;
import org.example.kardgame.gameplay.model.ability.SpecialAbility;
import org.example.kardgame.gameplay.model.board.Board;
import org.example.kardgame.gameplay.model.board.Tile;
import org.example.kardgame.gameplay.model.card.CreatureCard;
import org.example.kardgame.gameplay.model.enums.AbilityTrigger;
import org.example.kardgame.gameplay.model.game.GameState;
import org.example.kardgame.gameplay.model.modifier.Status;

/**
 * Raphael (ARCHANGEL) — ON_TURN_START heals all friendly creatures on the
 * board by 1. Elite paths: "Tobit's Remedy" cures POISONED/BLIND each turn;
 * "The Binding" roots the nearest enemy for BINDING_TURNS.
 */
public class RaphaelAbility implements SpecialAbility {

    public static final String FX_HEAL = "heal";

    public static final String FX_REMEDY = "tobits_remedy";
    public static final String FX_BINDING = "the_binding";

    private static final int BASE_HEAL = 1;

    public static final String NAME = "Healing Hand";
    public static final String KEY_HEAL = "heal";
    public static final String KEY_ROOT = "root";

    public static final String TOBITS_REMEDY = "Tobit's Remedy";

    public static final String THE_BINDING = "The Binding";
    public static final int BINDING_TURNS = 2;

    @Override public AbilityTrigger getTrigger() { return AbilityTrigger.ON_TURN_START; }
    @Override public String getName() { return NAME; }
    @Override
    public String getDescription() {
        return "At the start of your turn, heal all friendly creatures by "
                + BASE_HEAL + ", rising by 1 per rank above Epic.";
    }

    @Override
    public void execute(CreatureCard self, Tile selfTile, GameState gameState) {
        Board board = gameState.getBoard();
        // The base of 1 goes first through eliteValue and then through value under KEY_HEAL. The
        // result is computed once, so every ally gets the same amount this turn.
        int heal = AbilityScaling.value(AbilityScaling.eliteValue(BASE_HEAL, self), self, NAME, KEY_HEAL);
        boolean remedy = AbilityScaling.unlocked(self, NAME, TOBITS_REMEDY);
        int healed = 0;
        for (Tile[] row : board.getAllTiles())
            for (Tile t : row) {
                // Extra cells, empty tiles and non-creature cards are skipped here, so the cast on
                // the next line always succeeds.
                if (t.isExtraCell() || !t.hasCard() || !(t.getCard() instanceof CreatureCard)) continue;
                CreatureCard cc = (CreatureCard) t.getCard();
                // There is no cc == self check, so whether Raphael heals himself depends on
                // isAllyOf. Enemies and dead allies are skipped.
                if (!self.isAllyOf(cc) || !cc.isAlive()) continue;
                gameState.healCreature(self, FX_HEAL, cc, heal);
                // Tobit's Remedy — the turn-start sweep cures poison & blind
                if (remedy && (cc.modifiers().hasStatus(Status.POISONED)
                        || cc.modifiers().hasStatus(Status.BLIND))) {
                    // The effect is recorded once per cured creature, before removal. Both
                    // statuses are removed even when only one of them was present.
                    gameState.recordCardFx(self, FX_REMEDY, cc);
                    cc.removeStatus(Status.POISONED);
                    cc.removeStatus(Status.BLIND);
                }
                // Counts every living ally visited, which equals the number of heal calls, not
                // necessarily the number of creatures whose health rose.
                healed++;
            }
        System.out.println("[Raphael] Healing Hand — restored " + healed + " allies by " + heal + ".");
        // The root has strength 1 and lasts BINDING_TURNS (2), scaled under KEY_ROOT. If
        // nearestEnemy returns null, nothing is rooted.
        if (AbilityScaling.unlocked(self, NAME, THE_BINDING)) {
            CreatureCard bound = Clauses.nearestEnemy(self, board, selfTile);
            if (bound != null) {
                gameState.recordCardFx(self, FX_BINDING, bound);
                bound.applyStatus(Status.ROOT, 1, AbilityScaling.value(BINDING_TURNS, self, NAME, KEY_ROOT));
            }
        }
    }
}

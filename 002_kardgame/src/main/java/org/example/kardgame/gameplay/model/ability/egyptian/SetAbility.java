package org.example.kardgame.gameplay.model.ability.egyptian;

import java.util.Comparator;
import java.util.List;

import org.example.kardgame.gameplay.model.ability.AbilityScaling;
import org.example.kardgame.gameplay.model.ability.SpecialAbility;
import org.example.kardgame.gameplay.model.board.Board;
import org.example.kardgame.gameplay.model.board.Tile;
import org.example.kardgame.gameplay.model.card.CreatureCard;
import org.example.kardgame.gameplay.model.enums.AbilityTrigger;
import org.example.kardgame.gameplay.model.game.GameState;
import org.example.kardgame.gameplay.model.modifier.Status;

/**
 * Set: when he kills a foe he strikes the weakest other enemy creature on the board with a desert storm.
 */
public class SetAbility implements SpecialAbility {

    public static final String NAME = "Storm of Chaos";
    /** Upgrade config keys. */
    public static final String KEY_STORM = "storm";
    public static final String KEY_BLIND = "blind";
    public static final String SANDSTORM = "Sandstorm";
    public static final String LORD_OF_THE_RED_LAND = "Lord of the Red Land";

    /** Visual token shown on creatures blinded by the sandstorm. */
    public static final String FX_SAND = "sandstorm";
    /** Visual token shown on the extra creature struck by the Lord of the Red Land. */
    public static final String FX_RED_LAND = "lord_of_the_red_land";

    public static final int BASE_STORM = 2;
    public static final int SAND_BLIND = 30;
    public static final int SAND_TURNS = 2;

    @Override public AbilityTrigger getTrigger() { return AbilityTrigger.ON_KILL; }
    @Override public String getName() { return NAME; }
    @Override public String getDescription() {
        return "When Set kills an enemy, deal 2 damage to the weakest other enemy creature on the board.";
    }

    @Override
    public void execute(CreatureCard self, Tile selfTile, GameState gameState) {
        Board board = gameState.getBoard();
        // Lord of the Red Land: also strike the second-weakest living foe.
        int strikes = AbilityScaling.unlocked(self, NAME, LORD_OF_THE_RED_LAND) ? 2 : 1;
        // Living foes, weakest first; with the Lord upgrade two are kept, otherwise one. Ties keep
        // the order getEnemyCreatures returns, since the sort is stable.
        List<CreatureCard> struck = board.getEnemyCreatures(self.getOwnerId()).stream()
                .filter(CreatureCard::isAlive)
                .sorted(Comparator.comparingInt(CreatureCard::getHealth))
                .limit(strikes).toList();
        // One scaled value serves both the extra strike and the base storm below.
        int storm = AbilityScaling.value(BASE_STORM, self, NAME, KEY_STORM);
        // Every struck foe after the weakest takes the scaled storm damage here.
        for (int i = 1; i < struck.size(); i++) {
            // Index 0 is skipped because the base storm below hits the weakest. With a single
            // strike this loop never runs.
            gameState.recordCardFx(self, FX_RED_LAND, struck.get(i));
            gameState.damageCreature(self, struck.get(i), storm);
        }
        // Sandstorm: blind the struck for a few rounds.
        boolean sand = AbilityScaling.unlocked(self, NAME, SANDSTORM);
        int blind = AbilityScaling.value(SAND_BLIND, self, NAME, KEY_BLIND);
        for (CreatureCard s : struck) {
            // Foes killed by the extra strike are not blinded, and nothing is applied while
            // Sandstorm is locked.
            if (sand && s.isAlive()) {
                gameState.recordCardFx(self, FX_SAND, s);
                s.applyStatus(Status.BLIND, blind, SAND_TURNS);
            }
        }
        // The base storm: the weakest enemy creature on the board.
        CreatureCard target = null;
        // The strict comparison keeps the first creature found in tile order when health ties.
        int lowestHp = Integer.MAX_VALUE;
        for (Tile[] row : board.getAllTiles()) {
            for (Tile t : row) {
                if (t.hasCard() && t.getCard() instanceof CreatureCard cc) {
                    if (self.isEnemyOf(cc) && cc.getHealth() < lowestHp) { lowestHp = cc.getHealth(); target = cc; }
                }
            }
        }
        // target stays null when no enemy creature is left on the board, and then no damage or
        // blind follows.
        if (target != null) {
            gameState.damageCreature(self, target, storm);
            if (sand && target.isAlive()) {
                target.applyStatus(Status.BLIND, blind, SAND_TURNS);
            }
            System.out.println("[Set] " + NAME + " — " + target.getName() + " struck for 2"
                    + " by the desert wind.");
        }
    }
}

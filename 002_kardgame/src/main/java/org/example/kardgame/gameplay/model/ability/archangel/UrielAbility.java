/*
 * When Uriel is placed, scans every column of his row and strikes each enemy creature for his
 * scaled damage through GameState.damageCreature. Survivors can then be burned under Flaming Sword
 * and marked under Watcher of Tartarus. Both paths can apply to the same creature, each recording
 * its own effect. The hit count and damage are printed at the end.
 */
package org.example.kardgame.gameplay.model.ability.archangel;

import org.example.kardgame.gameplay.model.ability.AbilityScaling;
import org.example.kardgame.gameplay.model.ability.SpecialAbility;
import org.example.kardgame.gameplay.model.board.Board;
import org.example.kardgame.gameplay.model.board.Tile;
import org.example.kardgame.gameplay.model.card.CreatureCard;
import org.example.kardgame.gameplay.model.enums.AbilityTrigger;
import org.example.kardgame.gameplay.model.game.GameState;
import org.example.kardgame.gameplay.model.modifier.Status;

/**
 * Uriel (ARCHANGEL) — ON_PLACEMENT, smites every enemy creature in his row for
 * his damage value. Elite paths: "Flaming Sword" sears each surviving struck
 * creature with 1 BURNING for 3 turns; "Watcher of Tartarus" MARKs each
 * surviving struck foe for 2 turns.
 */
public class UrielAbility implements SpecialAbility {

    public static final String NAME = "Sword of Eden";

    public static final String FX_FLAME = "flaming_sword";
    public static final String FX_WATCHER = "watcher_of_tartarus";

    public static final String KEY_SWORD = "sword";
    public static final String KEY_BURN = "burn";

    public static final String FLAMING_SWORD = "Flaming Sword";
    public static final int FLAME_BURN = 1;
    public static final int FLAME_TURNS = 3;

    public static final String WATCHER_OF_TARTARUS = "Watcher of Tartarus";
    public static final int TARTARUS_MARK = 20;
    public static final int TARTARUS_TURNS = 2;

    @Override public AbilityTrigger getTrigger() { return AbilityTrigger.ON_PLACEMENT; }
    @Override public String getName() { return NAME; }
    @Override
    public String getDescription() {
        return "When placed, smite every enemy creature in the same row for damage equal to Uriel's damage stat.";
    }

    /**
     * Uriel — On placement, damage every enemy in his row
     * by his attack stat.
     */
    @Override
    public void execute(CreatureCard self, Tile selfTile, GameState gameState) {
        // With no tile there is no row to scan, so nothing happens.
        if (selfTile == null) return;
        Board board = gameState.getBoard();
        int row = selfTile.getRow();
        // Scaled once before the loop, so every enemy takes the same amount; for example, damage 4
        // against three foes deals 4 to each.
        int dmg = AbilityScaling.value(self.getDamage(), self, NAME, KEY_SWORD);
        boolean flame = AbilityScaling.unlocked(self, NAME, FLAMING_SWORD);
        boolean tartarus = AbilityScaling.unlocked(self, NAME, WATCHER_OF_TARTARUS);
        // The burn strength is computed even when Flaming Sword is locked, but it is only used
        // inside the flame branch.
        int burn = AbilityScaling.value(FLAME_BURN, self, NAME, KEY_BURN);
        int hits = 0;
        for (int c = 0; c < board.getCols(); c++) {
            Tile t = board.getTile(row, c);
            // Null tiles, empty tiles and non-creature cards are skipped before the cast.
            if (t == null || !t.hasCard() || !(t.getCard() instanceof CreatureCard)) continue;
            CreatureCard cc = (CreatureCard) t.getCard();
            // Any creature that is not an enemy is left untouched.
            if (!self.isEnemyOf(cc)) continue;
            gameState.damageCreature(self, cc, dmg);
            // Both path checks come after the damage, so a creature killed by the smite receives
            // neither status.
            if (flame && cc.isAlive()) {
                gameState.recordCardFx(self, FX_FLAME, cc);
                cc.applyStatus(Status.BURNING, burn, FLAME_TURNS);
            }
            if (tartarus && cc.isAlive()) {
                gameState.recordCardFx(self, FX_WATCHER, cc);
                // The mark is applied with strength TARTARUS_MARK for TARTARUS_TURNS.
                cc.applyStatus(Status.MARKED, TARTARUS_MARK, TARTARUS_TURNS);
            }
            // Counts every enemy struck, including those the smite killed.
            hits++;
        }
        // row is the board row index taken from selfTile.
        System.out.println("[Uriel] " + NAME + " — " + hits
                + " enemy creature(s) smited in row " + row + " for " + dmg + ".");
    }
}

/*
 * On death, walks every column of Tzaphkiel's row. Enemy creatures take her scaled damage through
 * GameState.damageCreature, and with Flood of Understanding any survivors are rooted. Living
 * non-enemy creatures are healed when Mother's Grief is unlocked. Both path flags and both scaled
 * amounts are read once, before the loop.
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
 * Tzaphkiel (ARCHANGEL) — ON_DEATH, deals her damage to every enemy creature
 * in her row. Elite paths: "Flood of Understanding" roots each surviving struck
 * creature for 2 turns; "Mother's Grief" heals each living ally in her row for 3.
 */
public class TzaphkielAbility implements SpecialAbility {

    public static final String NAME = "Sea of Tears";

    public static final String FX_FLOOD = "flood_of_understanding";
    public static final String FX_GRIEF = "mothers_grief";

    public static final String KEY_TEARS = "tears";
    public static final String KEY_GRIEF = "grief";

    public static final String FLOOD = "Flood of Understanding";
    public static final int FLOOD_ROOT_TURNS = 2;

    public static final String MOTHERS_GRIEF = "Mother's Grief";
    public static final int GRIEF_HEAL = 3;

    @Override public AbilityTrigger getTrigger() { return AbilityTrigger.ON_DEATH; }
    @Override public String getName() { return NAME; }
    @Override
    public String getDescription() {
        return "On death, deal damage to every enemy creature in her row equal to her max attack.";
    }

    @Override
    public void execute(CreatureCard self, Tile selfTile, GameState gameState) {
        // Without a tile there is no row to scan, so nothing happens.
        if (selfTile == null) return;
        Board board = gameState.getBoard();
        // The damage comes from getDamage at the moment this runs, passed through value under
        // KEY_TEARS.
        int dmg = AbilityScaling.value(self.getDamage(), self, NAME, KEY_TEARS);
        boolean flood = AbilityScaling.unlocked(self, NAME, FLOOD);
        boolean grief = AbilityScaling.unlocked(self, NAME, MOTHERS_GRIEF);
        int griefHeal = AbilityScaling.value(GRIEF_HEAL, self, NAME, KEY_GRIEF);
        int row = selfTile.getRow();
        int hits = 0;
        for (int c = 0; c < board.getCols(); c++) {
            Tile t = board.getTile(row, c);
            // Her own tile is skipped, so she is never struck or healed herself. Null tiles, empty
            // tiles and non-creature cards are skipped as well.
            if (t == null || t == selfTile || !t.hasCard() || !(t.getCard() instanceof CreatureCard))
                continue;
            CreatureCard cc = (CreatureCard) t.getCard();
            // Any creature that is not an enemy falls to the else branch, which heals only when
            // grief is unlocked and the creature is alive.
            if (self.isEnemyOf(cc)) {
                gameState.damageCreature(self, cc, dmg);
                // This is checked after the damage, so creatures killed by it are not rooted. The
                // hits counter still counts every enemy struck.
                if (flood && cc.isAlive()) {
                    gameState.recordCardFx(self, FX_FLOOD, cc);
                    cc.applyStatus(Status.ROOT, 1, FLOOD_ROOT_TURNS);
                }
                hits++;
            } else if (grief && cc.isAlive()) {
                gameState.recordCardFx(self, FX_GRIEF, cc);
                // The heal amount is GRIEF_HEAL (3) scaled under KEY_GRIEF, applied through
                // cc.heal.
                cc.heal(griefHeal);
            }
        }
        System.out.println("[Tzaphkiel] " + NAME + " — " + hits
                + " enemy creatures in her row struck for " + dmg + ".");
    }
}

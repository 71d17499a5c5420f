package org.example.kardgame.gameplay.model.ability.archangel;

import org.example.kardgame.gameplay.model.ability.AbilityScaling;
import org.example.kardgame.gameplay.model.ability.Clauses;
import org.example.kardgame.gameplay.model.ability.SpecialAbility;
import org.example.kardgame.gameplay.model.board.Tile;
import org.example.kardgame.gameplay.model.card.CreatureCard;
import org.example.kardgame.gameplay.model.enums.AbilityTrigger;
import org.example.kardgame.gameplay.model.game.GameState;

/**
 * Michael (ARCHANGEL) — Passive. Friendly creatures gain a 1-point damage
 * increase, and elite paths empower the Solar Banner:
 * <ul>
 *   <li>Dragon-Slayer — other allies in this row gain 10% PIERCE</li>
 *   <li>Prince of Light — other allies in this row gain a 10% BLOCK chance</li>
 * </ul>
 * Both elite buffs are refreshed on the allies for 2 turns.
 */
public class MichaelAbility implements SpecialAbility {

    private static final int BASE_BONUS = 1;

    public static final String NAME = "Solar Banner";
    public static final String KEY_BONUS = "bonus";

    public static final String KEY_PIERCE = "pierce";

    public static final String DRAGON_SLAYER = "Dragon-Slayer";

    public static final String PRINCE_OF_LIGHT = "Prince of Light";

    public static final String FX_SLAYER = "dragon_slayer";
    public static final String FX_PRINCE = "prince_of_light";

    public static final int SLAYER_PIERCE = 10;
    public static final int PRINCE_BLOCK = 10;

    @Override public AbilityTrigger getTrigger() { return AbilityTrigger.PASSIVE; }
    @Override public String getName() { return NAME; }
    @Override
    public String getDescription() {
        return "Friendly creatures in the same row gain +" + BASE_BONUS
                + " damage, rising by 1 per rank above Epic.";
    }

    /**
     * Refreshes the elite-path buffs on every other ally sharing this row;
     * the fx only plays when the buff is newly applied.
     */
    @Override
    public void execute(CreatureCard self, Tile selfTile, GameState gameState) {
        // Both path flags are read before the tile check, so an off-board Michael with an unlocked
        // path still does nothing here.
        boolean slayer = AbilityScaling.unlocked(self, NAME, DRAGON_SLAYER);
        boolean prince = AbilityScaling.unlocked(self, NAME, PRINCE_OF_LIGHT);
        // Returns early when Michael has no tile or neither elite path is unlocked, so the row
        // scan only runs when a buff can be handed out.
        if (selfTile == null || (!slayer && !prince)) return;
        // Pierce is scaled once per call and shared by every ally in the row.
        int pierce = AbilityScaling.value(SLAYER_PIERCE, self, NAME, KEY_PIERCE);
        for (CreatureCard ally : gameState.getBoard().getTeamCreatures(self.getOwnerId())) {
            Tile at = gameState.getBoard().getCreatureTile(ally);
            // Skips Michael himself, allies without a tile, and allies in any other row.
            if (ally == self || at == null || at.getRow() != selfTile.getRow()) continue;
            // The holds check must come before the refresh; once refreshed, the clause always
            // holds, and the fx would never play.
            if (slayer && !Clauses.holds(ally, self, "STAT::PIERCE_PCT"))
                gameState.recordCardFx(self, FX_SLAYER, ally);
            // Each call re-applies the buff with a duration of 2, so an ally keeps it only while
            // it stays in Michael's row.
            if (slayer)
                Clauses.refresh(ally, self, "STAT::PIERCE_PCT", pierce, 2);
            if (prince && !Clauses.holds(ally, self, "STAT::BLOCK_PCT"))
                gameState.recordCardFx(self, FX_PRINCE, ally);
            if (prince)
                Clauses.refresh(ally, self, "STAT::BLOCK_PCT", PRINCE_BLOCK, 2);
        }
    }

    @Override
    public int getPassiveDamageModifier(CreatureCard self, CreatureCard target) {
        // Michael never buffs himself, and enemies get 0.
        if (target == self) return 0;
        if (!self.isAllyOf(target)) return 0;
        // The bonus applies to any ally, whatever its row: the elite value of BASE_BONUS, then
        // scaled by the "bonus" key.
        return AbilityScaling.value(AbilityScaling.eliteValue(BASE_BONUS, self), self, NAME, KEY_BONUS);
    }
}

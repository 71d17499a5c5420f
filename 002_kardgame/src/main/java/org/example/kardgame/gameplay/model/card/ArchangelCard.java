/*
 * Defines an angel creature tied to one Archangel and carrying a single ability that may be null.
 * Placement passes the ON_PLACEMENT trigger to the inherited fireAbility.
 */
package org.example.kardgame.gameplay.model.card;

import org.example.kardgame.gameplay.model.ability.SpecialAbility;
import org.example.kardgame.gameplay.model.board.Tile;
import org.example.kardgame.gameplay.model.enums.AbilityTrigger;
import org.example.kardgame.gameplay.model.enums.CardRank;
import org.example.kardgame.gameplay.model.enums.races.Archangel;
import org.example.kardgame.gameplay.model.enums.races.CreatureRace;
import org.example.kardgame.gameplay.model.game.GameState;

/** An angel creature card bound to a specific {@link Archangel}. */
public class ArchangelCard extends CreatureCard {

    private final Archangel archangel;
    private final SpecialAbility ability;

    public ArchangelCard(String name, String description, int initialCooldown, CardRank rank, boolean isElite,
                         int health, int attack, int range, int moveRange, Archangel archangel,
                         SpecialAbility ability) {
        // The race is fixed to ANGEL, and unlike AbilityCreatureCard this super call passes no
        // defense value.
        super(name, description, initialCooldown, rank, isElite, CreatureRace.ANGEL, health, attack, range, moveRange);
        this.archangel = archangel;
        this.ability = ability;
    }

    @Override public String getCardType() { return "Archangel"; }

    @Override
    public void executeAbility(Tile targetTile, GameState gameState) {
        fireAbility(AbilityTrigger.ON_PLACEMENT, targetTile, gameState);
    }

    /**
     * Identity of the bound angel; no logic in this class reads it.
     */
    public Archangel getArchangel() { return archangel; }
    /**
     * Returned as stored, so callers must handle null when the card was built without an ability.
     */
    @Override public SpecialAbility getAbility() { return ability; }
}

/*
 * Defines a creature whose display name comes from a fixed Fiend value, with all ability handling
 * inherited from AbilityCreatureCard.
 */
package org.example.kardgame.gameplay.model.card;

import org.example.kardgame.gameplay.model.ability.SpecialAbility;
import org.example.kardgame.gameplay.model.enums.CardRank;
import org.example.kardgame.gameplay.model.enums.races.CreatureRace;
import org.example.kardgame.gameplay.model.enums.races.Fiend;

/** A demon-race creature card bound to a fixed {@link Fiend} identity. */
public class FiendCard extends AbilityCreatureCard {

    private final Fiend fiendEntity;

    public FiendCard(Fiend fiendEntity, String description, int initialCooldown, CardRank rank, boolean isElite,
                     int health, int attack, int range, int moveRange, int defense,
                     SpecialAbility ability) {
        // Every fiend gets the DEMON race whichever Fiend is passed, and a null fiendEntity fails
        // on the name lookup.
        super(fiendEntity.getDisplayName(), description, initialCooldown, rank, isElite,
                CreatureRace.DEMON, health, attack, range, moveRange, defense, ability);
        this.fiendEntity = fiendEntity;
    }

    public Fiend getFiendEntity() { return fiendEntity; }
}

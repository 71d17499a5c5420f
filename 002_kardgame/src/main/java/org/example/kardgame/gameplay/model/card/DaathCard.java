/*
 * Defines a creature whose display name and DAATH race come from a fixed Daath value, with all
 * ability handling inherited from AbilityCreatureCard.
 */
package org.example.kardgame.gameplay.model.card;

import org.example.kardgame.gameplay.model.ability.SpecialAbility;
import org.example.kardgame.gameplay.model.enums.CardRank;
import org.example.kardgame.gameplay.model.enums.races.CreatureRace;
import org.example.kardgame.gameplay.model.enums.races.Daath;

/** A Daath-race creature card bound to a fixed {@link Daath} identity. */
public class DaathCard extends AbilityCreatureCard {

    private final Daath daathEntity;

    public DaathCard(Daath daathEntity, String description, int initialCooldown, CardRank rank, boolean isElite,
                     int health, int attack, int range, int moveRange, int defense,
                     SpecialAbility ability) {
        // The name is read from the entity before anything else runs, so a null daathEntity fails
        // here with a NullPointerException.
        super(daathEntity.getDisplayName(), description, initialCooldown, rank, isElite,
                CreatureRace.DAATH, health, attack, range, moveRange, defense, ability);
        this.daathEntity = daathEntity;
    }

    public Daath getDaathEntity() { return daathEntity; }
}

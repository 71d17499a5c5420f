/*
 * Models a creature whose printed abilities are kept as an immutable list, built from either one
 * ability or a list. Placement passes the ON_PLACEMENT trigger to the inherited fireAbility.
 * getSpecialAbilities filters the stored list against the card's ascension bonus, so locked
 * abilities are hidden without being removed.
 */
package org.example.kardgame.gameplay.model.card;

import java.util.Collections;
import java.util.List;

import org.example.kardgame.gameplay.model.ability.SpecialAbility;
import org.example.kardgame.gameplay.model.board.Tile;
import org.example.kardgame.gameplay.model.enums.AbilityTrigger;
import org.example.kardgame.gameplay.model.enums.CardRank;
import org.example.kardgame.gameplay.model.enums.races.CreatureRace;
import org.example.kardgame.gameplay.model.game.GameState;

/**
 * A creature carrying zero or more printed special abilities, fired on placement.
 */
public class AbilityCreatureCard extends CreatureCard {

    /**
     * Never null and empty when no ability was given; order matters because getAbility reports the
     * first entry.
     */
    private final List<SpecialAbility> abilities;

    public AbilityCreatureCard(String name, String description, int initialCooldown, CardRank rank, boolean isElite,
                               CreatureRace race, int health, int attack, int range, int moveRange, int defense,
                               SpecialAbility ability) {
        // A null ability becomes an empty list rather than a list holding null, which List.copyOf
        // would reject.
        this(name, description, initialCooldown, rank, isElite, race, health, attack, range, moveRange,
                defense, ability == null ? Collections.emptyList() : Collections.singletonList(ability));
    }

    public AbilityCreatureCard(String name, String description, int initialCooldown, CardRank rank, boolean isElite,
                               CreatureRace race, int health, int attack, int range, int moveRange, int defense,
                               List<SpecialAbility> abilities) {
        super(name, description, initialCooldown, rank, isElite, race, health, attack, range, moveRange, defense);
        this.abilities = abilities == null ? Collections.emptyList() : List.copyOf(abilities);
    }

    @Override
    public void executeAbility(Tile targetTile, GameState gameState) {
        fireAbility(AbilityTrigger.ON_PLACEMENT, targetTile, gameState);
    }

    /**
     * Returns the first stored ability, or null when there is none; it reads the unfiltered list,
     * so ascension locks do not apply here.
     */
    @Override public SpecialAbility getAbility() { return abilities.isEmpty() ? null : abilities.get(0); }

    @Override
    public List<SpecialAbility> getSpecialAbilities() {
        // Hide abilities that the ascension bonus has locked by name.
        if (!getAscensionBonus().hasLockedAbilities()) return abilities;
        // Example: abilities [A, B] with B locked yield a new unmodifiable [A], while the no-lock
        // path returns the stored list itself.
        return abilities.stream().filter(a -> a == null || !getAscensionBonus().isLocked(a.getName())).toList();
    }
}

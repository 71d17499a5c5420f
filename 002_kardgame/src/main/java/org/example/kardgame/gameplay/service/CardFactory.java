/*
 * Turns stored card entities back into model cards through three fromEntity overloads, chosen by
 * entity type. Creature and archangel entities have damage and range multiplied by their rarity's
 * stat multiplier and rounded down. Health, movement and cooldown are copied as stored. Spell
 * entities are copied without scaling.
 */
package org.example.kardgame.gameplay.service;

import org.example.kardgame.gameplay.entity.ArchangelCardEntity;
import org.example.kardgame.gameplay.entity.CreatureCardEntity;
import org.example.kardgame.gameplay.entity.SpellCardEntity;
import org.example.kardgame.gameplay.model.ability.archangel.ArchangelAbilityFactory;
import org.example.kardgame.gameplay.model.card.ArchangelCard;
import org.example.kardgame.gameplay.model.card.CreatureCard;
import org.example.kardgame.gameplay.model.card.SpellCard;
import org.springframework.stereotype.Component;

/**
 * Converts persisted card entities into playable Card model objects.
 */
@Component
public class CardFactory {

    /**
     * Converts a stored creature entity into a CreatureCard, applying the rarity-based stat scaling
     * and any stored abilities.
     */
    public CreatureCard fromEntity(CreatureCardEntity e) {
        // With a multiplier of 1.5, stored damage 3 becomes floor(4.5) = 4 and stored range 1
        // becomes floor(1.5) = 1.
        double mult = e.getRarity().getStatMultiplier();
        int scaledDamage = (int) Math.floor(e.getDamage() * mult);
        int scaledRange = (int) Math.floor(e.getRange() * mult);
        CreatureCard card = new CreatureCard(e.getName(), e.getDescription(),
                e.getCooldown(), e.getRarity(), e.isElite(),
                e.getRace(), e.getHealth(), scaledDamage, scaledRange, e.getMovement());
        // Abilities are attached by their stored name, in the order the entity's collection yields
        // them.
        for (String ability : e.getAbilities()) {
            card.addAbility(ability);
        }
        return card;
    }

    /**
     * Spells keep their stored values; only the AoE and self-cast flags below add to what the
     * constructor sets.
     */
    public SpellCard fromEntity(SpellCardEntity e) {
        SpellCard card = new SpellCard(e.getName(), e.getDescription(),
                e.getCooldown(), e.getRarity(), e.isElite(),
                e.getSpellType(), e.getRequiredClass(), e.getTargetRange());
        if (e.isAoe()) {
            // AoE is applied only when the entity is flagged, so a stored radius on a non-AoE
            // entity is ignored.
            card.setAoE(e.getAoeRadius());
        }
        if (e.isSelfCast()) {
            card.setSelfCast(true);
        }
        return card;
    }

    /** Converts a stored archangel entity into an ArchangelCard, wired to its ability. */
    public ArchangelCard fromEntity(ArchangelCardEntity e) {
        // Uses the same round-down scaling as creature entities; the ability comes from
        // ArchangelAbilityFactory by Archangel constant, not from stored data.
        double mult = e.getRarity().getStatMultiplier();
        int scaledDamage = (int) Math.floor(e.getDamage() * mult);
        int scaledRange = (int) Math.floor(e.getRange() * mult);
        return new ArchangelCard(e.getName(), e.getDescription(), e.getCooldown(),
                e.getRarity(), e.isElite(), e.getHealth(), scaledDamage, scaledRange,
                e.getMovement(), e.getArchangel(), ArchangelAbilityFactory.forArchangel(e.getArchangel()));
    }
}

/*
 * Builds a new ability object for a given Archangel from a static registry of constructor
 * references. Each call creates a fresh instance, so state kept inside an ability, such as
 * KhamaelAbility's kill count, is never shared between cards.
 */
package org.example.kardgame.gameplay.model.ability.archangel;

import java.util.EnumMap;
import java.util.Map;
import java.util.function.Supplier;

import org.example.kardgame.gameplay.model.ability.SpecialAbility;
import org.example.kardgame.gameplay.model.enums.races.Archangel;

/**
 * Maps each {@link Archangel} to its special-ability implementation.
 * Adding a new Archangel requires only a new class and a registry entry here.
 */
public final class ArchangelAbilityFactory {

    /**
     * EnumMap keys the registry by Archangel; the suppliers are constructor references, not shared
     * instances.
     */
    private static final Map<Archangel, Supplier<SpecialAbility>> REGISTRY = new EnumMap<>(Archangel.class);

    static {
        REGISTRY.put(Archangel.METATRON,  MetatronAbility::new);
        REGISTRY.put(Archangel.RAZIEL,    RazielAbility::new);
        REGISTRY.put(Archangel.TZAPHKIEL, TzaphkielAbility::new);
        REGISTRY.put(Archangel.URIEL,     UrielAbility::new);
        REGISTRY.put(Archangel.TZADKIEL,  TzadkielAbility::new);
        REGISTRY.put(Archangel.KHAMAEL,   KhamaelAbility::new);
        REGISTRY.put(Archangel.MICHAEL,   MichaelAbility::new);
        REGISTRY.put(Archangel.HANIEL,    HanielAbility::new);
        REGISTRY.put(Archangel.RAPHAEL,   RaphaelAbility::new);
        REGISTRY.put(Archangel.GABRIEL,   GabrielAbility::new);
        REGISTRY.put(Archangel.SANDALPHON, SandalphonAbility::new);
    }

    private ArchangelAbilityFactory() {}

    public static SpecialAbility forArchangel(Archangel archangel) {
        Supplier<SpecialAbility> supplier = REGISTRY.get(archangel);
        // An Archangel with no entry, or a null argument, gets no supplier back from the map and
        // throws instead of returning null.
        if (supplier == null) {
            throw new IllegalStateException("No ability registered for " + archangel);
        }
        return supplier.get();
    }
}

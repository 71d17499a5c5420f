package org.example.kardgame.gameplay.model.ability.egyptian;

import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;

import org.example.kardgame.gameplay.model.ability.SpecialAbility;
import org.example.kardgame.gameplay.model.enums.races.EgyptianGod;

/**
 * Maps {@link EgyptianGod} identities to their runtime {@link SpecialAbility}
 * implementations.
 */
public final class EgyptianGodAbilityFactory {

    /**
     * Any god without an entry here makes forGod throw.
     */
    private static final Map<EgyptianGod, Supplier<SpecialAbility>> REGISTRY =
            new EnumMap<>(EgyptianGod.class);

    static {
        // These are constructor references, so each call builds a new instance. ApepAbility keeps
        // a per-instance turn counter, so instances must not be shared.
        REGISTRY.put(EgyptianGod.RA,      RaAbility::new);
        REGISTRY.put(EgyptianGod.ANUBIS,  AnubisAbility::new);
        REGISTRY.put(EgyptianGod.OSIRIS,  OsirisAbility::new);
        REGISTRY.put(EgyptianGod.ISIS,    IsisAbility::new);
        REGISTRY.put(EgyptianGod.HORUS,   HorusAbility::new);
        REGISTRY.put(EgyptianGod.SET,     SetAbility::new);
        REGISTRY.put(EgyptianGod.THOTH,   ThothAbility::new);
        REGISTRY.put(EgyptianGod.BASTET,  BastetAbility::new);
        REGISTRY.put(EgyptianGod.SEKHMET, SekhmetAbility::new);
        REGISTRY.put(EgyptianGod.HATHOR,  HathorAbility::new);
        REGISTRY.put(EgyptianGod.PTAH,    PtahAbility::new);
        REGISTRY.put(EgyptianGod.APEP,    ApepAbility::new);
    }

    private EgyptianGodAbilityFactory() {
    }

    /**
     * Builds a fresh ability instance for the given god. Throws if the god has no registered
     * ability.
     */
    public static SpecialAbility forGod(EgyptianGod god) {
        Supplier<SpecialAbility> supplier = REGISTRY.get(god);
        if (supplier == null) {
            // An unregistered god throws here instead of returning null.
            throw new IllegalStateException("No ability registered for " + god);
        }
        return supplier.get();
    }

    /**
     * Abilities beyond the god's signature one; only Apep has one, Devourer of the Ennead.
     */
    public static List<SpecialAbility> extrasFor(EgyptianGod god) {
        // A new Devourer is built on each call for Apep. Every other god gets an empty immutable
        // list.
        return god == EgyptianGod.APEP ? List.of(new ApepDevourerAbility()) : List.of();
    }
}

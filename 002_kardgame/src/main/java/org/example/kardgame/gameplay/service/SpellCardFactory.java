package org.example.kardgame.gameplay.service;

import org.example.kardgame.gameplay.model.card.SkillTreeSpellCard;
import org.example.kardgame.gameplay.model.enums.CardRank;
import org.example.kardgame.gameplay.model.enums.PlayerClass;
import org.example.kardgame.gameplay.model.enums.SpellType;
import org.example.kardgame.gameplay.model.spell.SpellEffectRegistry;
import org.example.kardgame.skilltree.catalog.ClassCatalog;
import org.example.kardgame.skilltree.catalog.SpellCatalog;
import org.example.kardgame.skilltree.model.ClassDef;
import org.example.kardgame.skilltree.model.NodeRank;
import org.example.kardgame.skilltree.model.SpellDef;
import org.example.kardgame.skilltree.model.SpellTimingType;
import org.springframework.stereotype.Component;

/**
 * Builds a playable {@link SkillTreeSpellCard} for any {@link SpellDef} at any node rank.
 */
@Component
public class SpellCardFactory {

    /** Target range given to every skill-tree spell. */
    private static final int DEFAULT_TARGET_RANGE = 3;
    /** Cooldown given to every skill-tree spell. */
    private static final int DEFAULT_COOLDOWN = 2;

    /**
     * Catalogs used to resolve a spell's class and, in the id overload, the spell itself.
     */
    private final ClassCatalog classes;
    private final SpellCatalog spells;
    private final SpellEffectRegistry effectRegistry;

    public SpellCardFactory(ClassCatalog classes, SpellCatalog spells,
                            SpellEffectRegistry effectRegistry) {
        this.classes = classes;
        this.spells = spells;
        this.effectRegistry = effectRegistry;
    }

    /** Builds the spell at the given node rank. */
    public SkillTreeSpellCard build(SpellDef def, NodeRank tier) {
        // cls is dereferenced below, so def.classId() must resolve in the class catalog.
        ClassDef cls = classes.get(def.classId());
        CardRank rank = mapRank(tier);
        SpellType type = mapTiming(def.timing());
        // The card requires the base class of the spell's class, not that class itself.
        PlayerClass required = cls.baseClass();
        // Every skill-tree spell gets the same cooldown and range. Both the mapped card rank and
        // the original node rank are passed on.
        return new SkillTreeSpellCard(def.name(), def.description(), DEFAULT_COOLDOWN,
                rank, rank.isEliteEligible(), type, required, DEFAULT_TARGET_RANGE,
                def.id(), cls.id(), tier, effectRegistry);
    }

    /** Convenience: build by catalog id. */
    public SkillTreeSpellCard build(String spellId, NodeRank tier) {
        // Whatever spells.get returns is used directly. Its classId is then looked up as above.
        return build(spells.get(spellId), tier);
    }

    // ---- mapping ----

    /** Maps each NodeRank onto the CardRank of the same ordinal, capped at the highest CardRank. */
    public static CardRank mapRank(NodeRank r) {
        // Maps by position. Reordering either enum changes the mapping. With 5 CardRanks, a
        // NodeRank of ordinal 7 maps to index 4, the last one.
        return CardRank.values()[Math.min(r.ordinal(), CardRank.values().length - 1)];
    }

    /**
     * Every skill-tree spell shares one representative {@link SpellType} per timing;
     * unknown timings fall back to UTILITY.
     */
    public static SpellType mapTiming(SpellTimingType t) {
        // A null timing throws here, since a switch on a null enum does. The default branch only
        // catches constants not listed.
        return switch (t) {
            case INSTANT -> SpellType.DAMAGE;
            case CHANNEL -> SpellType.DAMAGE;
            case RITUAL -> SpellType.DAMAGE;
            case TRAP -> SpellType.CONTROL;
            case PLACEMENT -> SpellType.UTILITY;
            case AURA -> SpellType.BUFF;
            case QUICK_PLAY -> SpellType.UTILITY;
            case CURSE -> SpellType.DEBUFF;
            case BLESSING -> SpellType.BUFF;
            case SUMMON -> SpellType.SUMMON;
            default -> SpellType.UTILITY;
        };
    }
}

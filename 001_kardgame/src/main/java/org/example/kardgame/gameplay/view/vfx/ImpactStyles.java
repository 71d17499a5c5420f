package org.example.kardgame.gameplay.view.vfx;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.example.kardgame.gameplay.model.combat.HitKind;
import org.example.kardgame.gameplay.view.sprite.SpriteRegistry;

/**
 * Picks the {@link ImpactProfile} for a strike. Cards are matched by their
 * art slug ({@link SpriteRegistry#artSlug}) against three tables — basic
 * attacks, signature abilities and skills — and anything unlisted falls back
 * to a default by strike type or by the model's {@link HitKind}.
 */
public final class ImpactStyles {

    /**
     * Holds lookup tables only and is never instantiated.
     */
    private ImpactStyles() {}

    /** Attacks whose impact draws no burst (see {@link #burstless}). */
    private static final Set<String> NO_BURST = Set.of(
        "heavy_crossbowman");

    // ══════════════ ATTACK → STYLE ══════════════
    // each card's basic attack, keyed by art slug
    private static final Map<String,ImpactProfile> ATTACKS = new HashMap<>();
    static {
        // Lookups go through SpriteRegistry.artSlug, so a key here matches only if it is exactly
        // that slug.
        ATTACKS.put("gabriel",         ImpactProfile.HOLY);
        ATTACKS.put("haniel",        ImpactProfile.PIERCE);
        ATTACKS.put("khamael",       ImpactProfile.SLASH);
        ATTACKS.put("metatron",      ImpactProfile.HOLY);
        ATTACKS.put("michael",       ImpactProfile.SLASH);
        ATTACKS.put("raphael",       ImpactProfile.PIERCE);
        ATTACKS.put("raziel",        ImpactProfile.PIERCE);
        ATTACKS.put("sandalphon",    ImpactProfile.BLUNT);
        ATTACKS.put("tzadkiel",      ImpactProfile.HOLY);
        ATTACKS.put("tzaphkiel",     ImpactProfile.SLASH);
        ATTACKS.put("uriel",         ImpactProfile.BLAST);
        ATTACKS.put("abyssal_guardian", ImpactProfile.BLUNT);
        ATTACKS.put("asmodeus",      ImpactProfile.BLAST);
        ATTACKS.put("astaroth",      ImpactProfile.SHADOW);    // a caster's attack: shadow, not a slash
        ATTACKS.put("astarte_guard_imp", ImpactProfile.SLASH);
        ATTACKS.put("bael",          ImpactProfile.BLUNT);
        ATTACKS.put("belial",        ImpactProfile.SLASH);
        ATTACKS.put("blue_demon_general", ImpactProfile.PIERCE);
        ATTACKS.put("demon_interrogator", ImpactProfile.SLASH);
        ATTACKS.put("demon_magus",   ImpactProfile.SHADOW);
        ATTACKS.put("barkiel",       ImpactProfile.LIGHTNING);
        ATTACKS.put("anubis",        ImpactProfile.SHADOW);
        ATTACKS.put("apep_soldier",  ImpactProfile.BLUNT);
        ATTACKS.put("bastet",        ImpactProfile.SLASH);
        ATTACKS.put("hathor",        ImpactProfile.PIERCE);
        ATTACKS.put("horus",         ImpactProfile.HOLY);
        ATTACKS.put("isis",          ImpactProfile.HOLY);
        ATTACKS.put("osiris",        ImpactProfile.SHADOW);
        ATTACKS.put("ptah",          ImpactProfile.HOLY);
        ATTACKS.put("ra",            ImpactProfile.SEAR);
        ATTACKS.put("sekhmet",       ImpactProfile.BLAST);
        ATTACKS.put("set",           ImpactProfile.LIGHTNING);
        ATTACKS.put("thoth",         ImpactProfile.HOLY);
        ATTACKS.put("archfiend_dragon_knight", ImpactProfile.SEAR);
        ATTACKS.put("gaap",          ImpactProfile.BLUNT);
        ATTACKS.put("advanced_imp",  ImpactProfile.PIERCE);
        ATTACKS.put("imp_brute",     ImpactProfile.PIERCE);
        ATTACKS.put("imp_knight",    ImpactProfile.SLASH);
        ATTACKS.put("imp_ranger",    ImpactProfile.SLASH);
        ATTACKS.put("ethereal_harvester", ImpactProfile.SLASH);
        ATTACKS.put("blood_bone_mage", ImpactProfile.SHADOW);
        ATTACKS.put("bloodbone_hound", ImpactProfile.PIERCE);
        ATTACKS.put("electric_bone_mage", ImpactProfile.LIGHTNING);
        ATTACKS.put("necro_gladiator", ImpactProfile.SLASH);
        ATTACKS.put("necro_sorcerer", ImpactProfile.SHADOW);
        ATTACKS.put("necro_warlord", ImpactProfile.SLASH);
        ATTACKS.put("shadow_mercenary", ImpactProfile.SLASH);
        ATTACKS.put("skeleton_axeman", ImpactProfile.BLUNT);
        ATTACKS.put("skeleton_giant", ImpactProfile.BLUNT);
        ATTACKS.put("skeleton_knight", ImpactProfile.SLASH);
        ATTACKS.put("serpent_tamer", ImpactProfile.PIERCE);
        ATTACKS.put("goblin_archer", ImpactProfile.ARROW);
        ATTACKS.put("avasir", ImpactProfile.SLASH);
        ATTACKS.put("goblin_wyvern", ImpactProfile.PIERCE);
        // Also listed in NO_BURST, so burstless reports true for this card even though ARROW names
        // a STREAKS burst.
        ATTACKS.put("heavy_crossbowman", ImpactProfile.ARROW); // arrows, not slash
        ATTACKS.put("horseman", ImpactProfile.PIERCE);
        ATTACKS.put("knight", ImpactProfile.SLASH);
        ATTACKS.put("paragon_knight", ImpactProfile.SLASH);
    }

    /**
     * SIGNATURE ABILITY → STYLE, keyed by the card's art slug. Consulted by
     * {@link #forAbility}; cards not listed use their attack style.
     */
    private static final Map<String,ImpactProfile> ABILITIES = new HashMap<>();
    static {
        // Same style as this card's attack entry, so the attack fallback would give the same
        // result.
        ABILITIES.put("ra",   ImpactProfile.SEAR);
        ABILITIES.put("set",  ImpactProfile.LIGHTNING);
        // Differs from the attack entry: uriel attacks with BLAST but its ability lands as HOLY.
        ABILITIES.put("uriel",   ImpactProfile.HOLY);
        ABILITIES.put("tzaphkiel",  ImpactProfile.TIDE);
        ABILITIES.put("sandalphon", ImpactProfile.QUAKE);
        // Not in ATTACKS. Without this entry a bolt ability from this card would fall back to
        // PIERCE rather than SLASH.
        ABILITIES.put("abyssal_star_eater", ImpactProfile.SLASH);
    }

    /**
     * SKILL → style, keyed by skill id. Consulted by {@link #forSkill};
     * skills not listed fall back to the hit kind.
     */
    private static final Map<String,ImpactProfile> SKILLS = new HashMap<>();
    static {
        // the cataclysms
        SKILLS.put("armageddon",     ImpactProfile.BLAST);
        SKILLS.put("fireball",       ImpactProfile.BLAST);
        SKILLS.put("detonate",       ImpactProfile.BLAST);
        SKILLS.put("fissure",        ImpactProfile.QUAKE);
        // piercing strikes
        SKILLS.put("true_shot",        ImpactProfile.PIERCE);
        SKILLS.put("double_stab",      ImpactProfile.PIERCE);
        SKILLS.put("rupture",       ImpactProfile.PIERCE);
        // The only place FLURRY is chosen; forHit never maps a hit kind to it.
        SKILLS.put("ceaseless_slashes",    ImpactProfile.FLURRY);  // a salvo of slashes
        SKILLS.put("clean_break",     ImpactProfile.BLUNT);
        // drains
        SKILLS.put("reave",         ImpactProfile.DRAIN);
        SKILLS.put("mass_reave",    ImpactProfile.DRAIN);
        SKILLS.put("soul_reave",    ImpactProfile.DRAIN);
        SKILLS.put("blood_feast",  ImpactProfile.DRAIN);
        SKILLS.put("cosmic_vortex", ImpactProfile.SHADOW);
    }

    /**
     * Whether this card's attack draws no burst. False for a null or an
     * unlisted card.
     */
    public static boolean burstless(String cardName) {
        // The null check comes first, so artSlug is never handed a null name here.
        return cardName != null && NO_BURST.contains(SpriteRegistry.artSlug(cardName));
    }

    /** Style for a skill's hit: its listed style, else the hit kind's. */
    public static ImpactProfile forSkill(String skillId, HitKind kind) {
        // Skill ids are matched as given, not through artSlug.
        ImpactProfile p = skillId == null ? null : SKILLS.get(skillId);
        return p != null ? p : forHit(kind);
    }

    /**
     * Style for an ability's hit: the card's signature style (see
     * {@link #ABILITIES}), else its attack style.
     */
    public static ImpactProfile forAbility(String cardName, boolean bolt) {
        // The signature entry wins over the attack entry for the same card.
        ImpactProfile ability = ABILITIES.get(SpriteRegistry.artSlug(cardName));
        return ability != null ? ability : forAttack(cardName, bolt);
    }

    /**
     * Style for a card's attack: its entry in {@link #ATTACKS}, else a bare
     * pierce for a bolt and a bare slash otherwise.
     */
    public static ImpactProfile forAttack(String cardName, boolean bolt) {
        // A null or unlisted name falls through to the bolt/slash default.
        ImpactProfile named = cardName == null ? null : ATTACKS.get(SpriteRegistry.artSlug(cardName));
        if (named != null) return named;
        return bolt ? ImpactProfile.PIERCE : ImpactProfile.SLASH;
    }

    /** Style by damage kind, for hits the named lookups don't cover. */
    public static ImpactProfile forHit(HitKind kind) {
        // A null kind gets SLASH, the same default an unlisted non-bolt attack gets.
        if (kind == null) return ImpactProfile.SLASH;
        // The switch has no default, so every HitKind constant must be listed or this does not
        // compile.
        return switch (kind) {
            case FIRE                             -> ImpactProfile.SEAR;
            case LIGHTNING                        -> ImpactProfile.LIGHTNING;
            // Frost ticks share FROST's stop and jolt, unlike poison and bleed ticks, which have
            // none.
            case FROST, FROST_TICK                -> ImpactProfile.FROST;
            case SHADOW, DECAY_TICK               -> ImpactProfile.SHADOW;
            case HOLY                             -> ImpactProfile.HOLY;
            case BLAST                            -> ImpactProfile.BLAST;
            case BLOW                             -> ImpactProfile.SLASH;
            case FALL                             -> ImpactProfile.BLUNT;
            // A burn tick looks the same as a direct fire hit.
            case BURN_TICK                        -> ImpactProfile.SEAR;
            case POISON_TICK                      -> ImpactProfile.TOXIC;
            case BLEED_TICK                       -> ImpactProfile.BLEED;
            case DRAIN                            -> ImpactProfile.DRAIN;
        };
    }
}

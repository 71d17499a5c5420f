package org.example.kardgame.gameplay.view.vfx;

import java.util.HashMap;
import java.util.Map;

import org.example.kardgame.gameplay.model.spell.mythos.SkillCatalog;
import org.example.kardgame.gameplay.model.spell.mythos.SkillClass;
import org.example.kardgame.gameplay.model.spell.mythos.SkillDef;
import org.example.kardgame.gameplay.model.spell.mythos.SkillTarget;

/**
 * Maps a SKILL id to the projectile it launches from the caster -- and how it is delivered. Most
 * identities stay on the homing BOLT; a few are better read as an OVERHEAD LOB, a strike from the SKY,
 * or an effect that needs no projectile at all.
 */
public final class SpellLaunches {

    /**
     * This class is only a static lookup and is never instantiated.
     */
    private SpellLaunches() {}

    /** The projectile ids a skill can fire. */
    public static final String FIRE = "fire_bolt";
    public static final String FROST = "frost_shard";
    public static final String LIGHTNING = "lightning_orb";
    public static final String SHADOW = "shadow_orb";
    public static final String HOLY = "holy_lance";
    public static final String ARROW = "arrow";
    public static final String BLADE = "blade_wave";
    public static final String ARCANE = "arcane_orb";
    public static final String BOON = "boon_mote";
    public static final String BLOOD = "blood_bolt";
    public static final String POISON = "poison_glob";

    /** How a skill leaves its caster. */
    public enum Delivery {
        /** A projectile homing onto ONE specific foe (the default). */
        BOLT,
        /** A projectile lobbed overhead and plunging into a group (zones). */
        LOB,
        /** Rains straight down from the sky (board-wide AoEs). */
        SKY,
        /** No projectile -- the effect happens in place. */
        NONE
    }

    /** A skill's projectile and how it flies (null projectile for SKY and NONE). */
    public record Launch(String projectile, Delivery delivery, ImpactProfile flare) {
        /** True when this launch flies a projectile (BOLT or LOB with a projectile id). */
        public boolean flies() {
            // Both checks are needed: a BOLT or LOB built with a null id does not fly.
            return projectile != null && (delivery == Delivery.BOLT || delivery == Delivery.LOB);
        }
    }

    private static Launch bolt(String p, ImpactProfile f) {
        return new Launch(p, Delivery.BOLT, f);
    }

    private static Launch lob(String p, ImpactProfile f) {
        return new Launch(p, Delivery.LOB, f);
    }

    /**
     * SKY and NONE always carry a null projectile, so flies() is false for them.
     */
    private static Launch sky(ImpactProfile f) {
        return new Launch(null, Delivery.SKY, f);
    }

    private static Launch none(ImpactProfile f) {
        return new Launch(null, Delivery.NONE, f);
    }

    // Skills that break the general rule; everything else is decided from the SkillDef itself.
    private static final Map<String, Launch> SKILLS = new HashMap<>();

    static {
        // great fireballs
        SKILLS.put("fireball", bolt(FIRE, ImpactProfile.SEAR));
        SKILLS.put("scorch", bolt(FIRE, ImpactProfile.SEAR));
        SKILLS.put("blazing_blade", bolt(FIRE, ImpactProfile.SEAR));
        SKILLS.put("hell_hands", lob(FIRE, ImpactProfile.SEAR));
        SKILLS.put("flashbomb", lob(FIRE, ImpactProfile.SEAR));
        SKILLS.put("armageddon", sky(ImpactProfile.SEAR));

        // great frost
        SKILLS.put("frost_nova", bolt(FROST, ImpactProfile.FROST));
        SKILLS.put("deep_freeze", bolt(FROST, ImpactProfile.FROST));
        SKILLS.put("petrify", bolt(FROST, ImpactProfile.FROST));
        SKILLS.put("blizzard", sky(ImpactProfile.FROST));

        // great lightning
        SKILLS.put("lightning_tempest", bolt(LIGHTNING, ImpactProfile.LIGHTNING));
        SKILLS.put("lightning_storm", sky(ImpactProfile.LIGHTNING));

        // shadow, curse, light
        SKILLS.put("purge", bolt(SHADOW, ImpactProfile.SHADOW));
        SKILLS.put("treachery", bolt(SHADOW, ImpactProfile.SHADOW));
        SKILLS.put("debilitating_aura", bolt(SHADOW, ImpactProfile.SHADOW));
        SKILLS.put("weaken", bolt(SHADOW, ImpactProfile.SHADOW));
        SKILLS.put("time_to_die", bolt(SHADOW, ImpactProfile.SHADOW));
        // The projectile and the flare are picked independently, as here: an arcane orb that lands
        // with a SHADOW impact.
        SKILLS.put("cosmic_vortex", lob(ARCANE, ImpactProfile.SHADOW));
        SKILLS.put("poison_fog", bolt(POISON, ImpactProfile.TOXIC));
        SKILLS.put("poison_swamp", lob(POISON, ImpactProfile.TOXIC));
        SKILLS.put("smite", sky(ImpactProfile.HOLY));
        SKILLS.put("righteous_judgement", sky(ImpactProfile.HOLY));

        SKILLS.put("penance_chamber", sky(ImpactProfile.HOLY));

        SKILLS.put("heavenly_help", sky(ImpactProfile.HOLY));

        SKILLS.put("repulse", bolt(HOLY, ImpactProfile.HOLY));

        // drain & blood
        SKILLS.put("reave", bolt(BLOOD, ImpactProfile.DRAIN));
        SKILLS.put("mass_reave", bolt(BLOOD, ImpactProfile.DRAIN));
        SKILLS.put("soul_reave", bolt(BLOOD, ImpactProfile.DRAIN));
        SKILLS.put("blood_feast", bolt(BLOOD, ImpactProfile.DRAIN));
        SKILLS.put("claw_of_dragon", sky(ImpactProfile.BLAST));

        // no projectile
        SKILLS.put("warcry", none(ImpactProfile.QUAKE));
        SKILLS.put("terrorize", none(ImpactProfile.SHADOW));
        SKILLS.put("last_stand", none(ImpactProfile.HOLY));
        SKILLS.put("fissure", none(ImpactProfile.QUAKE));

        // arrows & blades
        SKILLS.put("true_shot", bolt(ARROW, ImpactProfile.PIERCE));
        SKILLS.put("cloaked_shot", bolt(ARROW, ImpactProfile.PIERCE));
        SKILLS.put("swift_death", bolt(ARROW, ImpactProfile.PIERCE));
        SKILLS.put("deadly_blow", bolt(BLADE, ImpactProfile.SLASH));
    }

    /**
     * Resolution order: the override table wins, then the catalog entry decides. The result is
     * never null, so callers need no fallback.
     */
    public static Launch forSkill(String skillId) {
        // A null id skips both lookups and ends on the projectile-less fallback below.
        Launch l = skillId == null ? null : SKILLS.get(skillId);
        if (l != null) {
            return l;
        }
        SkillDef def = skillId == null ? null : SkillCatalog.get(skillId);
        if (def == null) {
            // An id with neither an override nor a catalog entry still yields a flare, only
            // without a projectile.
            return none(ImpactProfile.HOLY); // an effect still occurs -- never a bare pop
        }
        // A board-wide aura never flies a projectile -- it happens ON the whole field.
        if (def.target() == SkillTarget.BOARD) {
            // This is checked before the class default, so a BOARD skill rains from the sky
            // whatever its class. A table entry for the same id still takes precedence.
            return sky(ImpactProfile.HOLY);
        }
        // Base case: the class projectile, picked from cls + harmful + zone-ness.
        Launch base = classDefault(def.cls(), def.harmful());
        // A zone spell arcs UP and OVER the enemies and plunges into the group -- so a zone reuses
        // the class projectile but is lobbed.
        return def.isZone() && base.projectile() != null ? lob(base.projectile(), base.flare()) : base;
    }

    /**
     * Every result here is a BOLT with a projectile, so a zone skill that reaches this always gets
     * lobbed by forSkill.
     */
    private static Launch classDefault(SkillClass cls, boolean harmful) {
        if (cls == null) {
            // A null class falls back to the arcane bolt with a HOLY flare instead of failing the
            // switch.
            return bolt(ARCANE, ImpactProfile.HOLY);
        }
        // This switch expression has no default, so adding a SkillClass constant fails compilation
        // until it gets a case here.
        return switch (cls) {
            case WARRIOR -> harmful ? bolt(BLADE, ImpactProfile.SLASH) : bolt(BOON, ImpactProfile.HOLY);
            // MAGE ignores harmful: helpful and harmful mage skills look identical.
            case MAGE -> bolt(ARCANE, ImpactProfile.LIGHTNING);
            case PRIEST -> harmful ? bolt(HOLY, ImpactProfile.HOLY) : bolt(BOON, ImpactProfile.HOLY);
            case RANGER -> harmful ? bolt(ARROW, ImpactProfile.PIERCE) : bolt(BOON, ImpactProfile.HOLY);
            case BOSS -> harmful ? bolt(BLOOD, ImpactProfile.DRAIN) : bolt(SHADOW, ImpactProfile.SHADOW);
        };
    }
}

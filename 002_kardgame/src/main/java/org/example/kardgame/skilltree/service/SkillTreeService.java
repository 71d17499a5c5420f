/*
 * Turns the class and spell catalogs into one SkillTree, built once after injection and then
 * handed out unchanged by tree(). build makes two passes over the classes: first one pick node per
 * class, then that class's spell and stat nodes, each listing the class's pick id as its only
 * prerequisite. Prerequisites are id strings from the static helpers, so a subclass can name its
 * parent's pick whatever order the catalog lists them in. statsFor picks each class's stat nodes
 * by exact id for base classes and by id substrings for all others.
 */
package org.example.kardgame.skilltree.service;

import jakarta.annotation.PostConstruct;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.example.kardgame.skilltree.catalog.ClassCatalog;
import org.example.kardgame.skilltree.catalog.SpellCatalog;
import org.example.kardgame.skilltree.model.ClassDef;
import org.example.kardgame.skilltree.model.NodeKind;
import org.example.kardgame.skilltree.model.SkillNode;
import org.example.kardgame.skilltree.model.SkillTree;
import org.example.kardgame.skilltree.model.SpellDef;
import org.example.kardgame.skilltree.model.StatType;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Builds the SkillTree once from the class & spell catalogs.
 *
 * Tree layout:
 *   - Each class gets ONE pick node at its tier's class depth. Base classes have no
 *     prerequisite; subclasses depend on their parent's pick.
 *   - Each class's SPELL and STAT nodes hang off that class's pick node and live at
 *     the tier's content depth.
 *
 * Node IDs are stable strings ("PICK::", "SPELL::", "STAT::" prefixes).
 */
@Service
public class SkillTreeService {

    /**
     * The catalogs are read only while build runs; later changes to them do not reach the built
     * tree.
     */
    private final ClassCatalog classes;
    private final SpellCatalog spells;

    /**
     * Null until build runs; after that, tree() returns this same instance.
     */
    private SkillTree tree;

    @Autowired
    public SkillTreeService(ClassCatalog classes, SpellCatalog spells) {
        this.classes = classes;
        this.spells = spells;
    }

    /**
     * Runs after construction once the catalogs are injected; a call to tree() before this would
     * return null.
     */
    @PostConstruct
    void build() {
        // 800 is only the initial list capacity, not a limit on the number of nodes.
        List<SkillNode> nodes = new ArrayList<>(800);

        // 1) Class pick nodes.
        for (ClassDef c : classes.all()) {
            // Pick nodes sit at the tier's class depth, while the content nodes added later sit at
            // its content depth.
            int depth = c.tier().classDepth();
            // A base class has no prerequisite; a subclass whose parentId is "WARRIOR" gets
            // ["PICK::WARRIOR"].
            List<String> prereqs = (c.parentId() == null)
                    ? List.of()                                  // base class: rooted
                    : List.of(classPickId(c.parentId()));        // subclass: needs its parent pick
            nodes.add(new SkillNode(
                    classPickId(c.id()), NodeKind.CLASS_PICK, depth,
                    "Become " + c.name(), c.tagline(), c.id(), null,
                    null, prereqs, 1, depth));
        }

        // 2) Spell and stat nodes, gated behind the class pick.
        for (ClassDef c : classes.all()) {
            // Every spell and stat node of class c shares this depth and has classPick as its
            // single prerequisite.
            int depth = c.tier().contentDepth();
            String classPick = classPickId(c.id());
            // Each spell of this class becomes one node whose id is built from the spell id alone,
            // without the class id.
            for (SpellDef s : spells.ofClass(c.id())) {
                nodes.add(new SkillNode(
                        spellNodeId(s.id()), NodeKind.SPELL, depth,
                        s.name(), s.description(), c.id(), s.id(),
                        null, List.of(classPick), 6, 1));
            }
            // Stat ids include the class id because one StatType recurs across classes: MAGE and
            // PRIEST both get SPELL_POWER, as STAT::MAGE::SPELL_POWER and
            // STAT::PRIEST::SPELL_POWER.
            for (StatType st : statsFor(c)) {
                nodes.add(new SkillNode(
                        statNodeId(c.id(), st), NodeKind.STAT, depth,
                        st.displayName(), st.description() + " (" + c.name() + " path)", c.id(), null,
                        st, List.of(classPick), 6, 1));
            }
        }

        // The tree receives the whole list at once, with all pick nodes first, then content nodes
        // class by class.
        this.tree = new SkillTree(nodes);
    }

    public SkillTree tree() {
        return tree;
    }

    // ---- stat selection per class

    /** Base class => its fundamental stats. */
    private static final Map<String, List<StatType>> BASE_STATS = Map.of(
            "WARRIOR", List.of(StatType.BLOCK, StatType.TAUNT, StatType.RES_PHYSICAL),
            "MAGE", List.of(StatType.SPELL_POWER, StatType.COOLDOWN_REDUCTION, StatType.RES_FIRE),
            "ROGUE", List.of(StatType.CRIT_CHANCE, StatType.EVASION, StatType.STEALTH_DETECTION),
            "PRIEST", List.of(StatType.SPELL_POWER, StatType.REGENERATION, StatType.RES_HOLY));

    /**
     * Base classes get three stats looked up by exact id in BASE_STATS; every other class gets two
     * stats from the first group its id matches, tested top to bottom. Order settles overlaps:
     * LEGION_CALLER hits the third group before the summoner group's LEGION check, giving
     * SUMMON_POWER and TAUNT.
     */
    private List<StatType> statsFor(ClassDef c) {
        if (c.isBase()) {
            return BASE_STATS.get(c.id());
        }
        // theme by id substring
        String id = c.id();
        // Matching uses contains, not equals, so any id with one of these words anywhere in it
        // lands in this group.
        if (id.contains("WARDEN") || id.contains("BULWARK") || id.contains("PALADIN")
                || id.contains("DEFENDER") || id.contains("GUARDIAN") || id.contains("TEMPLAR")) {
            return List.of(StatType.BLOCK, StatType.RES_HOLY);
        }
        if (id.contains("BERSERKER") || id.contains("RAVAGER") || id.contains("DOOMREAVER")
                || id.contains("SLAYER") || id.contains("WARCURSED")) {
            return List.of(StatType.LIFESTEAL, StatType.CRIT_DAMAGE);
        }
        if (id.contains("CONQUEROR") || id.contains("MARSHAL") || id.contains("INSPIRER")
                || id.contains("WARMASTER") || id.contains("LEGION_CALLER")) {
            return List.of(StatType.SUMMON_POWER, StatType.TAUNT);
        }
        if (id.contains("INFERNALIST") || id.contains("STORMWEAVER") || id.contains("CHAOS")
                || id.contains("AETHER")) {
            return List.of(StatType.SPELL_POWER, StatType.RES_FIRE);
        }
        // FROST is tested on its own ahead of the summoner and arcane groups and yields the same
        // pair as the arcane group.
        if (id.contains("FROST")) {
            return List.of(StatType.SPELL_POWER, StatType.COOLDOWN_REDUCTION);
        }
        if (id.contains("SUMMONER") || id.contains("DEMONOLOGIST") || id.contains("BEASTMASTER")
                || id.contains("GOLEMANCER") || id.contains("SPIRIT_CALLER")
                || id.contains("DRAGON_HERALD") || id.contains("LEGION")) {
            return List.of(StatType.SUMMON_POWER, StatType.SPELL_POWER);
        }
        if (id.contains("CHRONOMANCER") || id.contains("ENCHANTER") || id.contains("VOIDWALKER")
                || id.contains("ILLUSIONIST") || id.contains("ARCANIST")) {
            return List.of(StatType.SPELL_POWER, StatType.COOLDOWN_REDUCTION);
        }
        if (id.contains("NECROMANCER")) {
            return List.of(StatType.LIFESTEAL, StatType.RES_SHADOW);
        }
        if (id.contains("ASSASSIN") || id.contains("SHADOWBLADE") || id.contains("VENOMANCER")
                || id.contains("HEADHUNTER") || id.contains("NIGHTSTALKER")
                || id.contains("GHOST_ASSASSIN")) {
            return List.of(StatType.CRIT_CHANCE, StatType.PIERCE);
        }
        if (id.contains("SABOTEUR") || id.contains("TRAPMASTER") || id.contains("DISRUPTOR")
                || id.contains("DEMOLITIONIST") || id.contains("INFILTRATOR")
                || id.contains("PLAGUEBRINGER")) {
            return List.of(StatType.STEALTH_DETECTION, StatType.PIERCE);
        }
        if (id.contains("TRICKSTER") || id.contains("MASTER_ILLUSIONIST") || id.contains("GAMBLER")
                || id.contains("DANCER") || id.contains("MIMIC") || id.contains("PUPPETEER")) {
            return List.of(StatType.EVASION, StatType.CRIT_CHANCE);
        }
        if (id.contains("ORACLE") || id.contains("LIFEWEAVER") || id.contains("ARCHANGEL")
                || id.contains("RESTORATION_SAINT") || id.contains("HARMONY_PRIEST")) {
            return List.of(StatType.REGENERATION, StatType.SPELL_POWER);
        }
        if (id.contains("MARTYR")) {
            return List.of(StatType.LIFESTEAL, StatType.REGENERATION);
        }
        if (id.contains("CRUSADER") || id.contains("HOLY_AVENGER") || id.contains("EXORCIST")
                || id.contains("BATTLE_CLERIC") || id.contains("ZEALOT")) {
            return List.of(StatType.RES_HOLY, StatType.SPELL_POWER);
        }
        if (id.contains("INQUISITOR") || id.contains("HERETIC_HUNTER") || id.contains("LIGHT_JUDGE")
                || id.contains("SHADOW_PRIEST") || id.contains("CONFESSOR")
                || id.contains("GRAND_INQUISITOR")) {
            return List.of(StatType.PIERCE, StatType.RES_SHADOW);
        }
        // fallback: base tag by baseClass
        return switch (c.baseClass()) {
            case WARRIOR -> List.of(StatType.BLOCK, StatType.RES_PHYSICAL);
            case MAGE -> List.of(StatType.SPELL_POWER, StatType.RES_FIRE);
            case ROGUE -> List.of(StatType.CRIT_CHANCE, StatType.EVASION);
            case PRIEST -> List.of(StatType.REGENERATION, StatType.RES_HOLY);
            default -> List.of(StatType.SPELL_POWER, StatType.REGENERATION);
        };
    }

    // ---- stable node id helpers
    public static String classPickId(String classId) {
        return "PICK::" + classId;
    }

    public static String spellNodeId(String spellId) {
        return "SPELL::" + spellId;
    }

    /**
     * Uses the enum constant's name, so statNodeId("MAGE", StatType.SPELL_POWER) gives
     * STAT::MAGE::SPELL_POWER.
     */
    public static String statNodeId(String classId, StatType s) {
        return "STAT::" + classId + "::" + s.name();
    }
}

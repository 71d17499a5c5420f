/*
 * Builds a fixed in-memory registry of character classes once, in the constructor, and then serves
 * read-only lookups over it. The constructor registers every class through three helpers, one per
 * tier. The tier-2 and tier-3 helpers copy the lineage from a parent that is already registered,
 * so parents must be registered before their children. After construction the map is never written
 * again, so every query reads the same insertion-ordered data. Lookup by id either throws for an
 * unknown id (get) or answers yes or no (contains), and the tier and parent queries return
 * filtered lists in registration order.
 */
package org.example.kardgame.skilltree.catalog;

import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.example.kardgame.gameplay.model.enums.PlayerClass;
import org.example.kardgame.skilltree.model.ClassDef;
import org.example.kardgame.skilltree.model.Tier;
import org.springframework.stereotype.Component;

/**
 * The complete class hierarchy:
 *
 *   4 BASE → 12 TIER_2 (3 per base class) → 60 TIER_3 (5 per tier-2 class).
 *   Total: 76 classes.
 *
 * IDs are stable strings used by SkillNode.classId() to point to which class a
 * class-pick node represents; the parentId graph encodes tree structure.
 */
@Component
public class ClassCatalog {

    /**
     * Keyed by class id. The linked map keeps registration order, which is the order that all,
     * ofTier and children return. Registering the same id twice would replace the earlier entry
     * but keep its first position.
     */
    private final Map<String, ClassDef> byId = new LinkedHashMap<>();

    /**
     * The order of the calls below matters. Each t2 and t3 call reads its parent from byId, so a
     * child moved above its parent makes byId.get return null, and the constructor fails with a
     * NullPointerException.
     */
    public ClassCatalog() {
        // ---- BASE CLASSES (4) ----
        base("WARRIOR", "Warrior", PlayerClass.WARRIOR,
                "Direct combat, defense, control, charges, battlefield dominance.");
        base("MAGE", "Mage", PlayerClass.MAGE,
                "Elemental damage, area control, debuffs, and arcane manipulation.");
        base("ROGUE", "Rogue", PlayerClass.ROGUE,
                "Stealth, poison, evasion, traps, and burst damage.");
        base("PRIEST", "Priest", PlayerClass.PRIEST,
                "Healing, holy protection, buffs, resurrection, and anti-evil.");

        // ---- TIER 2 — 4 branches × 3 ----
        t2("GUARDIAN",     "Guardian",     "WARRIOR", "Heavy defense, area control, shielding allies.");
        t2("BERSERKER",    "Berserker",    "WARRIOR", "High-risk, high-reward melee bursts and frenzy.");
        t2("WARLORD",      "Warlord",      "WARRIOR", "Buffs allies, summons troops, controls flow.");

        // Every MAGE branch below inherits PlayerClass.MAGE through this parent id. A misspelled
        // parent id would make construction fail rather than leave an orphan entry.
        t2("ELEMENTALIST", "Elementalist", "MAGE", "Fire, Frost, Lightning area denial.");
        t2("SUMMONER",     "Summoner",     "MAGE", "Creates and commands extra models.");
        t2("ARCANIST",     "Arcanist",     "MAGE", "Debuffs, illusions, tricky board control.");

        t2("ASSASSIN",     "Assassin",     "ROGUE", "Stealth, burst damage, lethal precision.");
        t2("SABOTEUR",     "Saboteur",     "ROGUE", "Heavy trap usage and battlefield sabotage.");
        t2("TRICKSTER",    "Trickster",    "ROGUE", "Evasion, misdirection, combo tricks.");

        t2("ORACLE",       "Oracle",       "PRIEST", "Maximum healing, buffs, team sustain.");
        t2("CRUSADER",     "Crusader",     "PRIEST", "Offensive holy power + frontline support.");
        t2("INQUISITOR",   "Inquisitor",   "PRIEST", "Counters spells, debuffs enemies, board control.");

        // ---- TIER 3 — 12 branches × 5 ----
        // Guardian
        t3("IRONCLAD_WARDEN",    "Ironclad Warden",    "GUARDIAN", "Extreme durability + zone lockdown.");
        // Lineage example: BULWARK_SENTINEL takes its baseClass from GUARDIAN, which took it from
        // WARRIOR, so it ends up with PlayerClass.WARRIOR without naming it here.
        t3("BULWARK_SENTINEL",   "Bulwark Sentinel",   "GUARDIAN", "Mobile shielding + ally escort.");
        t3("ABYSSAL_DEFENDER",   "Abyssal Defender",   "GUARDIAN", "Dark-tinged tank with self-damage synergy.");
        t3("CRYSTAL_GUARDIAN",   "Crystal Guardian",   "GUARDIAN", "Reflective and crystal-based defenses.");
        t3("ETERNAL_PALADIN",    "Eternal Paladin",    "GUARDIAN", "Holy-infused ultimate protector.");
        // Berserker
        t3("BLOODSTORM_RAVAGER", "Bloodstorm Ravager", "BERSERKER", "Uncontrolled area frenzy.");
        t3("DOOMREAVER",    "Doomreaver",    "BERSERKER", "Sacrifice-heavy executioner.");
        t3("TITAN_BERSERKER", "Titan Berserker", "BERSERKER", "Giant growth and massive single hits.");
        t3("WARCURSED",     "Warcursed",     "BERSERKER", "Curses enemies while raging.");
        t3("PRIMAL_SLAYER", "Primal Slayer", "BERSERKER", "Animalistic instincts and pursuit.");
        // Warlord
        t3("CONQUEROR",      "Conqueror",       "WARLORD", "Aggressive expansion and territory control.");
        t3("BATTLE_MARSHAL", "Battle Marshal",  "WARLORD", "Precise tactical buffs.");
        t3("LEGION_CALLER",  "Legion Caller",   "WARLORD", "Heavy summoning commander.");
        t3("INSPIRER",       "Inspirer",        "WARLORD", "Morale and aura leadership.");
        t3("WARMASTER",      "Warmaster",       "WARLORD", "Ultimate battlefield dictator.");
        // Elementalist
        t3("STORMWEAVER",      "Stormweaver",      "ELEMENTALIST", "Lightning + wind mastery.");
        t3("INFERNALIST",      "Infernalist",      "ELEMENTALIST", "Pure fire destruction.");
        t3("FROST_SOVEREIGN",  "Frost Sovereign",  "ELEMENTALIST", "Absolute zero control.");
        t3("CHAOS_WEAVER",     "Chaos Weaver",     "ELEMENTALIST", "Random + volatile magic.");
        t3("AETHER_LORD",      "Aether Lord",      "ELEMENTALIST", "Pure arcane energy.");
        // Summoner
        t3("DEMONOLOGIST", "Demonologist", "SUMMONER", "Dark and powerful summons.");
        t3("BEASTMASTER",  "Beastmaster",  "SUMMONER", "Nature creature summoning.");
        t3("GOLEMANCER",   "Golemancer",   "SUMMONER", "Construct and mechanical army.");
        t3("SPIRIT_CALLER","Spirit Caller","SUMMONER", "Ethereal and ancestral summons.");
        t3("DRAGON_HERALD","Dragon Herald","SUMMONER", "Dragon-themed powerful summons.");
        // Arcanist
        t3("ILLUSIONIST",   "Illusionist",   "ARCANIST", "Deception and mind games.");
        t3("CHRONOMANCER",  "Chronomancer",  "ARCANIST", "Time manipulation.");
        t3("NECROMANCER",   "Necromancer",   "ARCANIST", "Death and undead control.");
        t3("ENCHANTER",     "Enchanter",     "ARCANIST", "Item and model enhancement.");
        t3("VOIDWALKER",    "Voidwalker",    "ARCANIST", "Dimensional and gravity control.");
        // Assassin
        t3("SHADOWBLADE",    "Shadowblade",    "ASSASSIN", "Ultimate stealth killer.");
        t3("VENOMANCER",     "Venomancer",     "ASSASSIN", "Poison specialist.");
        t3("HEADHUNTER",     "Headhunter",     "ASSASSIN", "Bounty and mark system.");
        t3("NIGHTSTALKER",   "Nightstalker",   "ASSASSIN", "Darkness-empowered killer.");
        t3("GHOST_ASSASSIN", "Ghost Assassin", "ASSASSIN", "Intangible strikes.");
        // Saboteur
        t3("TRAPMASTER",     "Trapmaster",     "SABOTEUR", "Ultimate trap layering.");
        t3("DISRUPTOR",      "Disruptor",      "SABOTEUR", "Ability and spell denial.");
        t3("DEMOLITIONIST",  "Demolitionist",  "SABOTEUR", "Destruction expert.");
        t3("INFILTRATOR",    "Infiltrator",    "SABOTEUR", "Deep enemy line sabotage.");
        t3("PLAGUEBRINGER",  "Plaguebringer",  "SABOTEUR", "Area denial through disease.");
        // Trickster
        t3("MASTER_ILLUSIONIST", "Master Illusionist", "TRICKSTER", "Perfect deception.");
        t3("GAMBLER",            "Gambler",            "TRICKSTER", "High-risk high-reward randomness.");
        t3("DANCER",             "Dancer",             "TRICKSTER", "Fluid movement and positioning.");
        t3("MIMIC",              "Mimic",              "TRICKSTER", "Copies enemy abilities.");
        t3("PUPPETEER",          "Puppeteer",          "TRICKSTER", "Control and manipulation.");
        // Oracle
        t3("LIFEWEAVER",         "Lifeweaver",        "ORACLE", "Pure life-force manipulation.");
        t3("ARCHANGEL",          "Archangel",         "ORACLE", "Angelic ultimate healing.");
        t3("RESTORATION_SAINT",  "Restoration Saint", "ORACLE", "Long-term sustain.");
        t3("MARTYR",             "Martyr",            "ORACLE", "Healing through self-sacrifice.");
        t3("HARMONY_PRIEST",     "Harmony Priest",    "ORACLE", "Balance and group synergy.");
        // Crusader
        t3("HOLY_AVENGER",   "Holy Avenger",   "CRUSADER", "Righteous damage dealer.");
        t3("TEMPLAR",        "Templar",        "CRUSADER", "Armored holy warrior.");
        t3("EXORCIST",       "Exorcist",       "CRUSADER", "Anti-evil specialist.");
        t3("BATTLE_CLERIC",  "Battle Cleric",  "CRUSADER", "Hybrid frontline support.");
        t3("ZEALOT",         "Zealot",         "CRUSADER", "Fanatical holy attacker.");
        // Inquisitor
        t3("HERETIC_HUNTER", "Heretic Hunter", "INQUISITOR", "Anti-magic purifier.");
        t3("LIGHT_JUDGE",    "Light Judge",    "INQUISITOR", "Judgment and sentencing.");
        t3("SHADOW_PRIEST",  "Shadow Priest",  "INQUISITOR", "Dark-holy hybrid.");
        t3("CONFESSOR",      "Confessor",      "INQUISITOR", "Debuff and revelation master.");
        // Tier-3 parents are tier-2 ids, so children("INQUISITOR") returns these five in the order
        // written here, and children of any tier-3 id is empty.
        t3("GRAND_INQUISITOR","Grand Inquisitor","INQUISITOR", "Total control and suppression.");
    }

    /**
     * Base classes have no parent id and take their PlayerClass directly. This is the only place a
     * lineage value enters the catalog; every other tier copies it.
     */
    private void base(String id, String name, PlayerClass pc, String tag) {
        byId.put(id, new ClassDef(id, name, Tier.BASE, null, pc, tag));
    }
    /**
     * Copies baseClass from the parent entry, so the stored parentId and the lineage agree for
     * every class built here.
     */
    private void t2(String id, String name, String parent, String tag) {
        byId.put(id, new ClassDef(id, name, Tier.TIER_2, parent, byId.get(parent).baseClass(), tag));
    }
    /**
     * Works like t2 but tags the class TIER_3. Its parent is a tier-2 entry that already holds a
     * copied lineage, so the base class passes down two levels.
     */
    private void t3(String id, String name, String parent, String tag) {
        byId.put(id, new ClassDef(id, name, Tier.TIER_3, parent, byId.get(parent).baseClass(), tag));
    }

    /**
     * Throws IllegalArgumentException naming the id when nothing is registered under it, so
     * callers unsure of an id should test with contains first. get(null) also throws here, since
     * the map holds no null key.
     */
    public ClassDef get(String id)        { ClassDef c = byId.get(id); if (c == null) throw new IllegalArgumentException("Unknown class id: " + id); return c; }
    public boolean contains(String id)    { return byId.containsKey(id); }
    /**
     * Returns a read-only view over the live map values in registration order. The map is only
     * written during construction, so the view stays stable.
     */
    public Collection<ClassDef> all()     { return Collections.unmodifiableCollection(byId.values()); }
    /**
     * Scans every entry on each call. Stream.toList gives an unmodifiable list; for example,
     * ofTier(Tier.TIER_2) yields the twelve tier-2 classes, starting with GUARDIAN.
     */
    public List<ClassDef> ofTier(Tier t)  { return byId.values().stream().filter(c -> c.tier() == t).toList(); }
    /**
     * Calls equals on the argument, so a null parentId throws NullPointerException instead of
     * returning the base classes. An unknown or tier-3 id yields an empty list rather than an
     * exception, unlike get.
     */
    public List<ClassDef> children(String parentId) {
        return byId.values().stream().filter(c -> parentId.equals(c.parentId())).toList();
    }
}

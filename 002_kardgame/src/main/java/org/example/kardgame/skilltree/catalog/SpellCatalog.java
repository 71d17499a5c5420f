/*
 * Builds a fixed, in-memory spell registry once, inside the constructor, and then answers
 * read-only lookups. The constructor calls twelve register methods in a set order: four base
 * classes, then twelve tier-2 classes, then sixty tier-3 classes. Every registration funnels
 * through spell(). That method derives a tier from the class id, builds an id of the form
 * CLASS_SPELL_NAME and files the SpellDef in both maps. The two LinkedHashMaps are the only state,
 * and the shown code writes to them only during construction, so every query sees the same data. A
 * duplicate id makes the constructor throw, so no catalog is produced.
 */
package org.example.kardgame.skilltree.catalog;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.example.kardgame.skilltree.model.SpellDef;
import org.example.kardgame.skilltree.model.SpellTimingType;
import org.example.kardgame.skilltree.model.Tier;
import org.springframework.stereotype.Component;

/**
 * Registry of all spells, indexed by spell id and by owning class id.
 *
 * Base and Tier-2 spells carry full descriptions; Tier-3 spells are
 * registered by name only and share a placeholder description.
 */
@Component
public class SpellCatalog {

    /**
     * Primary index keyed by full spell id, such as WARRIOR_BATTLE_CRY. As a LinkedHashMap it
     * keeps insertion order, so all() yields spells in the order the constructor registers them:
     * base, then tier 2, then tier 3. The return value of its put() also serves as the duplicate
     * check in spell().
     */
    private final Map<String, SpellDef> byId = new LinkedHashMap<>();
    /**
     * Secondary index from class id to that class's spells, in registration order. spell() creates
     * each list when the first spell of a class arrives, so a class id is a key only if at least
     * one spell was registered for it. ofClass handles the absent case with an empty list. The
     * SpellDef objects here are the same instances stored in byId.
     */
    private final Map<String, List<SpellDef>> byClassId = new LinkedHashMap<>();

    /**
     * Registration order only shapes the iteration order of all() and ofClass(). Ids carry their
     * class prefix, so equal spell names in different classes never clash, whatever the order. If
     * any call throws, the constructor fails and no instance exists; for a Spring component that
     * means the bean cannot be created.
     */
    public SpellCatalog() {
        registerBaseWarrior();
        registerBaseMage();
        registerBaseRogue();
        registerBasePriest();

        // Tier-2 spells depend on inferTier listing their class ids exactly. A class registered
        // here but missing from that switch would be tagged TIER_3.
        registerTier2WarriorPath();
        registerTier2MagePath();
        registerTier2RoguePath();
        registerTier2PriestPath();

        // Tier-3 class ids are not listed anywhere; they reach TIER_3 through the default branch
        // of inferTier. Each branch method adds fifteen classes of six spells, which is 90 spells
        // per branch.
        registerTier3WarriorBranch();
        registerTier3MageBranch();
        registerTier3RogueBranch();
        registerTier3PriestBranch();
    }

    // ============ BASE WARRIOR ============
    private void registerBaseWarrior() {
        // Base spells carry their own descriptions and a mix of timing types. The class id WARRIOR
        // matches the first case in inferTier, so each spell gets Tier.BASE and an id such as
        // WARRIOR_BATTLE_CRY.
        spell("WARRIOR", SpellTimingType.BLESSING,    "Battle Cry",      "All friendly Warriors gain +2 Attack and Taunt for one turn.");
        spell("WARRIOR", SpellTimingType.PLACEMENT,   "Shield Wall",     "Defensive barrier on 3 adjacent tiles, reducing incoming damage by 50%.");
        spell("WARRIOR", SpellTimingType.INSTANT,     "Charge",          "Rush a Warrior up to 4 tiles forward and deal bonus impact damage.");
        spell("WARRIOR", SpellTimingType.INSTANT,     "Cleave",          "Attack all adjacent enemy models in a wide arc.");
        spell("WARRIOR", SpellTimingType.BLESSING,    "Berserker Rage",  "Target Warrior gains massive Attack but loses Defense for 2 turns.");
        spell("WARRIOR", SpellTimingType.PLACEMENT,   "Iron Fortress",   "Fortify a tile, making it impassable and heavily armored for 3 turns.");
        spell("WARRIOR", SpellTimingType.INSTANT,     "Heroic Leap",     "Jump to an enemy tile and stun the target on landing.");
        spell("WARRIOR", SpellTimingType.BLESSING,    "Blood Oath",      "Sacrifice HP to grant all allies +1 Attack this round.");
        spell("WARRIOR", SpellTimingType.CURSE,       "Provoke",         "Force all nearby enemies to target your Warrior (strong Taunt).");
        spell("WARRIOR", SpellTimingType.INSTANT,     "Thunder Strike",  "Slam the ground, dealing area damage and knocking back enemies.");
        // The apostrophe is dropped rather than turned into a separator, so this id becomes
        // WARRIOR_VETERANS_RESOLVE.
        spell("WARRIOR", SpellTimingType.BLESSING,    "Veteran's Resolve","Heal a Warrior and grant temporary damage reduction.");
        spell("WARRIOR", SpellTimingType.CURSE,       "Duel",            "Challenge an enemy to single combat, isolating it for one round.");
        spell("WARRIOR", SpellTimingType.PLACEMENT,   "War Banner",      "Place a banner that buffs all friendly models within radius.");
        spell("WARRIOR", SpellTimingType.INSTANT,     "Execute",         "Deal massive damage to a low-HP enemy model.");
        spell("WARRIOR", SpellTimingType.BLESSING,    "Armored Advance", "All Warriors gain Defense and move one extra tile.");
        spell("WARRIOR", SpellTimingType.QUICK_PLAY,  "Revenge",         "Next attack deals bonus damage equal to damage taken this turn.");
        spell("WARRIOR", SpellTimingType.INSTANT,     "Ground Pound",    "Stun all models in a 2-tile radius.");
        spell("WARRIOR", SpellTimingType.BLESSING,    "Last Stand",      "Warrior cannot die for one turn and gains huge Attack.");
        spell("WARRIOR", SpellTimingType.INSTANT,     "Shield Bash",     "Stun an enemy and push them back one tile.");
        spell("WARRIOR", SpellTimingType.BLESSING,    "Legion's March",  "All friendly Warriors move forward simultaneously with +1 Attack.");
    }

    // ============ BASE MAGE ============
    private void registerBaseMage() {
        // A single-word name yields a single segment after the class prefix, as in MAGE_FIREBALL.
        spell("MAGE", SpellTimingType.INSTANT,     "Fireball",         "Projectile dealing high fire damage to a target tile and splash.");
        spell("MAGE", SpellTimingType.INSTANT,     "Frost Nova",       "Freeze enemies in an area, slowing or immobilizing them.");
        spell("MAGE", SpellTimingType.INSTANT,     "Arcane Missile",   "Fire multiple homing projectiles at different enemies.");
        spell("MAGE", SpellTimingType.CHANNEL,     "Lightning Storm",  "Call down bolts on random tiles in a large zone.");
        spell("MAGE", SpellTimingType.INSTANT,     "Teleport",         "Instantly move a friendly model to any empty tile within range.");
        spell("MAGE", SpellTimingType.CURSE,       "Polymorph",        "Temporarily turn an enemy into a harmless creature.");
        spell("MAGE", SpellTimingType.BLESSING,    "Mana Shield",      "Absorb incoming damage using a magical barrier.");
        spell("MAGE", SpellTimingType.BLESSING,    "Elemental Surge",  "Empower the next spell with extra elemental effect.");
        spell("MAGE", SpellTimingType.AURA,        "Blizzard",         "Persistent slowing icy field over multiple tiles.");
        spell("MAGE", SpellTimingType.QUICK_PLAY,  "Magic Mirror",     "Reflect the next spell cast at the enemy back at them.");
        spell("MAGE", SpellTimingType.INSTANT,     "Arcane Explosion", "Detonate energy on a tile, damaging everything nearby.");
        spell("MAGE", SpellTimingType.AURA,        "Time Warp",        "Slow all enemy movement and actions in an area.");
        spell("MAGE", SpellTimingType.SUMMON,      "Summon Familiar",  "Place a small magical creature that assists in combat.");
        // An ELEMENTALIST spell registered later has the same display name. The ids differ
        // (MAGE_CHAIN_LIGHTNING versus ELEMENTALIST_CHAIN_LIGHTNING), so the duplicate check does
        // not fire.
        spell("MAGE", SpellTimingType.INSTANT,     "Chain Lightning",  "Damage jumps between multiple nearby enemy models.");
        spell("MAGE", SpellTimingType.RITUAL,      "Meteor Strike",    "Call a massive delayed explosion on a targeted area.");
        spell("MAGE", SpellTimingType.INSTANT,     "Dispel",           "Remove buffs or debuffs from a model or tile.");
        spell("MAGE", SpellTimingType.CURSE,       "Pyroblast",        "High-damage single target fire spell with burn-over-time.");
        spell("MAGE", SpellTimingType.BLESSING,    "Invisibility",     "Hide a friendly model from enemy targeting for a turn.");
        spell("MAGE", SpellTimingType.PLACEMENT,   "Rune of Power",    "Place a rune that amplifies spell damage on that tile.");
        spell("MAGE", SpellTimingType.INSTANT,     "Apocalypse",       "Ultimate area spell dealing massive random elemental damage.");
    }

    // ============ BASE ROGUE ============
    private void registerBaseRogue() {
        spell("ROGUE", SpellTimingType.INSTANT,    "Backstab",        "Deal massive damage when attacking from behind or flank.");
        // Each gap between words becomes one underscore, so Smoke Bomb becomes ROGUE_SMOKE_BOMB.
        spell("ROGUE", SpellTimingType.PLACEMENT,  "Smoke Bomb",      "Cloud that hides friendly models and blocks vision.");
        spell("ROGUE", SpellTimingType.CURSE,      "Poison Dart",     "Apply a damaging poison that ticks over multiple turns.");
        spell("ROGUE", SpellTimingType.INSTANT,    "Shadow Step",     "Teleport behind an enemy for a guaranteed critical hit.");
        spell("ROGUE", SpellTimingType.TRAP,       "Bear Trap",       "Hidden trap that immobilizes the first enemy to step on it.");
        spell("ROGUE", SpellTimingType.QUICK_PLAY, "Evasion",         "Dodge the next attack or spell completely.");
        spell("ROGUE", SpellTimingType.BLESSING,   "Sneak Attack",    "Next attack from stealth deals double damage.");
        spell("ROGUE", SpellTimingType.CURSE,      "Garrote",         "Silence and damage an enemy over time.");
        spell("ROGUE", SpellTimingType.INSTANT,    "Vanish",          "Remove a model from combat and reposition it stealthily.");
        spell("ROGUE", SpellTimingType.BLESSING,   "Deadly Poison",   "Coat weapons for extra ongoing damage on all attacks.");
        spell("ROGUE", SpellTimingType.INSTANT,    "Assassinate",     "High damage on a target below a health threshold.");
        spell("ROGUE", SpellTimingType.PLACEMENT,  "Caltrops",        "Spikes that damage and slow enemies crossing the area.");
        spell("ROGUE", SpellTimingType.QUICK_PLAY, "Feint",           "Dodge an incoming attack and counter immediately.");
        spell("ROGUE", SpellTimingType.TRAP,       "Ambush",          "Hidden Rogue that strikes when enemies enter the zone.");
        spell("ROGUE", SpellTimingType.INSTANT,    "Kidney Shot",     "Stun an enemy for one full turn.");
        spell("ROGUE", SpellTimingType.INSTANT,    "Blade Dance",     "Multiple quick attacks on adjacent targets.");
        spell("ROGUE", SpellTimingType.SUMMON,     "Shadow Clone",    "Temporary decoy that distracts enemies.");
        spell("ROGUE", SpellTimingType.INSTANT,    "Lockpick",        "Disable an enemy trap or buffed tile.");
        spell("ROGUE", SpellTimingType.CURSE,      "Exposed Weakness","Mark a target so all attacks against it deal extra damage.");
        spell("ROGUE", SpellTimingType.BLESSING,   "Master of Shadows","Gain stealth and bonus movement for all Rogues this turn.");
    }

    // ============ BASE PRIEST ============
    private void registerBasePriest() {
        spell("PRIEST", SpellTimingType.INSTANT,   "Holy Light",        "Heal a friendly model for a large amount.");
        // Short joining words are kept as their own segments, giving PRIEST_BLESSING_OF_STRENGTH.
        spell("PRIEST", SpellTimingType.BLESSING,  "Blessing of Strength","Grant +Attack and +Defense to an ally.");
        spell("PRIEST", SpellTimingType.BLESSING,  "Shield of Faith",   "Protective bubble absorbing damage.");
        spell("PRIEST", SpellTimingType.INSTANT,   "Smite",             "Holy damage, especially effective against dark/undead models.");
        spell("PRIEST", SpellTimingType.INSTANT,   "Prayer of Healing", "Restore HP to all friendly models in an area.");
        spell("PRIEST", SpellTimingType.INSTANT,   "Resurrection",      "Bring a fallen friendly model back with partial HP.");
        spell("PRIEST", SpellTimingType.INSTANT,   "Turn Undead",       "Fear or damage undead/enemy dark models.");
        spell("PRIEST", SpellTimingType.BLESSING,  "Divine Favor",      "Next attack or spell from the target is empowered.");
        spell("PRIEST", SpellTimingType.PLACEMENT, "Sanctuary",         "Safe zone where allies cannot be targeted for one turn.");
        spell("PRIEST", SpellTimingType.BLESSING,  "Renew",             "Strong heal-over-time effect.");
        spell("PRIEST", SpellTimingType.INSTANT,   "Mass Dispel",       "Remove negative effects from all allies.");
        spell("PRIEST", SpellTimingType.BLESSING,  "Guardian Angel",    "Prevent a model from dying once (sacrifice effect).");
        spell("PRIEST", SpellTimingType.INSTANT,   "Holy Nova",         "Damage enemies and heal allies in a radius.");
        spell("PRIEST", SpellTimingType.INSTANT,   "Purify",            "Cleanse a tile of traps, poisons, or debuffs.");
        spell("PRIEST", SpellTimingType.INSTANT,   "Divine Hammer",     "Heavy single-target holy strike with stun.");
        // Spirit Link is also registered later for SPIRIT_CALLER. The ids PRIEST_SPIRIT_LINK and
        // SPIRIT_CALLER_SPIRIT_LINK remain distinct, and ofClass returns each only under its own
        // class.
        spell("PRIEST", SpellTimingType.AURA,      "Spirit Link",       "Share damage or healing between linked models.");
        spell("PRIEST", SpellTimingType.BLESSING,  "Aegis",             "Temporary invulnerability for one critical ally.");
        spell("PRIEST", SpellTimingType.BLESSING,  "Inspiration",       "Buff all allies' movement and action points.");
        spell("PRIEST", SpellTimingType.INSTANT,   "Exorcism",          "Banish or heavily damage summoned/dark entities.");
        spell("PRIEST", SpellTimingType.INSTANT,   "Miracle",           "Ultimate heal that restores the entire team and removes all debuffs.");
    }

    // ============ TIER 2 WARRIOR PATH ============
    private void registerTier2WarriorPath() {
        // Guardian
        spell("GUARDIAN", SpellTimingType.BLESSING,    "Fortress Stance",   "Massive Defense; redirect 50% damage from nearby allies to yourself.");
        // GUARDIAN is listed in the tier-2 case of inferTier, so these spells get Tier.TIER_2. The
        // group comments in this method mark where one class id ends and the next begins, and each
        // of the three classes has eight spells.
        spell("GUARDIAN", SpellTimingType.PLACEMENT,   "Bastion Wall",      "Line of 4 unbreakable tiles for 2 turns.");
        spell("GUARDIAN", SpellTimingType.AURA,        "Guardian's Oath",   "Allies within 2 tiles gain Taunt + Damage Reduction.");
        spell("GUARDIAN", SpellTimingType.TRAP,        "Rebound Shield",    "When triggered, reflect damage back to attacker.");
        spell("GUARDIAN", SpellTimingType.QUICK_PLAY,  "Heroic Sacrifice",  "Take a lethal hit for an ally and survive with 1 HP.");
        spell("GUARDIAN", SpellTimingType.INSTANT,     "Titan Slam",        "Stun all enemies in a straight line and knock them back.");
        spell("GUARDIAN", SpellTimingType.AURA,        "Iron Will",         "Continuous: immune to Stun, Fear, and Push effects.");
        spell("GUARDIAN", SpellTimingType.BLESSING,    "Last Guardian",     "If you have no other models, gain +100% Attack and Defense.");

        // Berserker
        spell("BERSERKER", SpellTimingType.BLESSING,   "Blood Frenzy",      "Gain +Attack every time you take damage this turn.");
        // Whirlwind, like every spell in a group, is filed under the class id literal on its own
        // line. A typo in that literal would create a new class key and, through inferTier's
        // default, a tier-3 spell.
        spell("BERSERKER", SpellTimingType.INSTANT,    "Whirlwind",         "Attack every adjacent enemy model.");
        spell("BERSERKER", SpellTimingType.INSTANT,    "Rage Explosion",    "Sacrifice 30% HP to deal massive area damage.");
        spell("BERSERKER", SpellTimingType.INSTANT,    "Unstoppable Charge","Rush through tiles, damaging and pushing everything in path.");
        spell("BERSERKER", SpellTimingType.AURA,       "Pain is Power",     "Aura: gain Attack equal to missing HP.");
        spell("BERSERKER", SpellTimingType.INSTANT,    "Execute Fury",      "Huge damage to any enemy below 40% HP.");
        spell("BERSERKER", SpellTimingType.CHANNEL,    "Battle Trance",     "Ignore all damage for 2 turns while attacking.");
        spell("BERSERKER", SpellTimingType.BLESSING,   "Reckless Assault",  "All friendly Warriors gain +2 Attack but -1 Defense.");

        // Warlord
        spell("WARLORD", SpellTimingType.SUMMON,       "Call to Arms",      "Summon two weak Warrior minions on empty tiles.");
        // A name longer than the column padding is harmless, since only the string content reaches
        // the id.
        spell("WARLORD", SpellTimingType.AURA,         "Commanding Presence","All friendly models gain +1 Move and +1 Attack.");
        spell("WARLORD", SpellTimingType.BLESSING,     "Tactical Order",    "Grant an extra action to any friendly model.");
        spell("WARLORD", SpellTimingType.PLACEMENT,    "War Horn",          "Boost all allies in a large radius for 2 turns.");
        spell("WARLORD", SpellTimingType.AURA,         "Hold the Line",     "All friendly models gain Taunt and cannot be pushed.");
        spell("WARLORD", SpellTimingType.SUMMON,       "Veteran Reinforcement","Bring back a fallen Warrior with reduced HP.");
        spell("WARLORD", SpellTimingType.INSTANT,      "Coordinated Strike","All your models attack one focused enemy tile.");
        spell("WARLORD", SpellTimingType.INSTANT,      "Legendary Rally",   "Heal and buff all friendly models; remove all debuffs.");
    }

    // ============ TIER 2 MAGE PATH ============
    private void registerTier2MagePath() {
        // Elementalist
        spell("ELEMENTALIST", SpellTimingType.INSTANT,   "Fire Nova",         "Massive fire explosion centered on your model.");
        spell("ELEMENTALIST", SpellTimingType.TRAP,      "Frost Prison",      "Freeze and damage the first enemy that enters the tile.");
        // This id is ELEMENTALIST_CHAIN_LIGHTNING, distinct from the base MAGE spell of the same
        // name.
        spell("ELEMENTALIST", SpellTimingType.INSTANT,   "Chain Lightning",   "Jumps between up to 5 enemy models.");
        spell("ELEMENTALIST", SpellTimingType.CHANNEL,   "Elemental Storm",   "Random elemental damage across the whole board.");
        spell("ELEMENTALIST", SpellTimingType.PLACEMENT, "Inferno Ring",      "Burning aura that damages enemies each turn.");
        spell("ELEMENTALIST", SpellTimingType.INSTANT,   "Glacial Spike",     "High single-target damage + slow.");
        spell("ELEMENTALIST", SpellTimingType.BLESSING,  "Elemental Fusion",  "Combine two elements for a powerful hybrid effect.");
        spell("ELEMENTALIST", SpellTimingType.INSTANT,   "Cataclysm",         "Ultimate: massive random elemental damage across 9 tiles.");

        // Summoner
        spell("SUMMONER", SpellTimingType.SUMMON,        "Arcane Summon",     "Place a powerful temporary elemental creature.");
        // SUMMONER spells get ids such as SUMMONER_MINION_BOND and Tier.TIER_2 from the explicit
        // list in inferTier.
        spell("SUMMONER", SpellTimingType.AURA,          "Minion Bond",       "Linked summon shares buffs with your Mage.");
        spell("SUMMONER", SpellTimingType.SUMMON,        "Swarm Call",        "Summon multiple weak minions across several tiles.");
        spell("SUMMONER", SpellTimingType.AURA,          "Overlord Command",  "All your summons gain +Attack and Move.");
        spell("SUMMONER", SpellTimingType.INSTANT,       "Sacrificial Transfer","Sacrifice a minion to heal or empower your Mage.");
        spell("SUMMONER", SpellTimingType.PLACEMENT,     "Portal Network",    "Two portals that let models teleport between them.");
        spell("SUMMONER", SpellTimingType.SUMMON,        "Summon Storm",      "Rapidly summon 3 random elementals.");
        spell("SUMMONER", SpellTimingType.AURA,          "Eternal Legion",    "Your summons last longer and respawn once.");

        // Arcanist
        spell("ARCANIST", SpellTimingType.CURSE,         "Mind Control",      "Temporarily take control of an enemy model.");
        spell("ARCANIST", SpellTimingType.SUMMON,        "Illusory Duplicate","Create decoy copies of your models.");
        spell("ARCANIST", SpellTimingType.CURSE,         "Mana Drain",        "Steal energy/actions from an enemy model.");
        spell("ARCANIST", SpellTimingType.TRAP,          "Arcane Trap",       "Trigger a powerful random spell on enemy entry.");
        spell("ARCANIST", SpellTimingType.AURA,          "Time Distortion",   "Slow all enemies in a large zone by 50%.");
        spell("ARCANIST", SpellTimingType.AURA,          "Spell Reflection Field","Aura: reflect incoming spells.");
        spell("ARCANIST", SpellTimingType.CURSE,         "Polymorph Horde",   "Turn multiple enemies into weak animals.");
        spell("ARCANIST", SpellTimingType.INSTANT,       "Reality Warp",      "Swap positions of any two models on the board.");
    }

    // ============ TIER 2 ROGUE PATH ============
    private void registerTier2RoguePath() {
        // Assassin
        spell("ASSASSIN", SpellTimingType.CURSE,        "Death Mark",        "Mark a target so the next attack on it is critical.");
        spell("ASSASSIN", SpellTimingType.INSTANT,      "Shadow Assassinate","Teleport to any enemy and deal massive backstab damage.");
        spell("ASSASSIN", SpellTimingType.CURSE,        "Toxic Blade",       "Poison that deals increasing damage over time.");
        spell("ASSASSIN", SpellTimingType.INSTANT,      "Silent Kill",       "Instant kill on a model below 25% HP (stealth required).");
        spell("ASSASSIN", SpellTimingType.BLESSING,     "Cloak of Shadows",  "Become untargetable for one full turn.");
        spell("ASSASSIN", SpellTimingType.INSTANT,      "Heartseeker",       "Ranged attack that ignores Defense.");
        spell("ASSASSIN", SpellTimingType.PLACEMENT,    "Venom Cloud",       "Poisonous area that lingers.");
        spell("ASSASSIN", SpellTimingType.INSTANT,      "Phantom Strike",    "Attack from stealth without breaking stealth.");

        // Saboteur
        spell("SABOTEUR", SpellTimingType.TRAP,         "Minefield",         "Place multiple hidden explosive traps.");
        spell("SABOTEUR", SpellTimingType.TRAP,         "Disable",           "Trap: neutralize an enemy model's abilities for 2 turns.");
        spell("SABOTEUR", SpellTimingType.TRAP,         "Chaos Trap",        "Trigger random negative effects on the enemy.");
        // Structural Collapse is also registered under DEMOLITIONIST in tier 3. The class prefix
        // keeps SABOTEUR_STRUCTURAL_COLLAPSE unique.
        spell("SABOTEUR", SpellTimingType.INSTANT,      "Structural Collapse","Destroy or weaken fortified tiles.");
        spell("SABOTEUR", SpellTimingType.TRAP,         "Shadow Ambush",     "Hidden Rogues that auto-attack when enemies pass.");
        spell("SABOTEUR", SpellTimingType.AURA,         "Sabotage Aura",     "Nearby enemies have reduced Move and Attack.");
        spell("SABOTEUR", SpellTimingType.INSTANT,      "Backdoor",          "Teleport behind enemy lines and plant traps.");
        spell("SABOTEUR", SpellTimingType.INSTANT,      "Total Lockdown",    "Mass trap effect that immobilizes many enemies.");

        // Trickster
        spell("TRICKSTER", SpellTimingType.SUMMON,      "Mirror Image",      "Create multiple decoys and swap positions.");
        // The ampersand and the spaces around it count as one run of separators, which collapses
        // to a single underscore: TRICKSTER_FEINT_STRIKE.
        spell("TRICKSTER", SpellTimingType.QUICK_PLAY,  "Feint & Strike",    "Dodge an attack then counter immediately.");
        spell("TRICKSTER", SpellTimingType.INSTANT,     "Pickpocket",        "Steal a buff or resource from an enemy model.");
        spell("TRICKSTER", SpellTimingType.BLESSING,    "Shadow Dance",      "Move and attack multiple times in one turn.");
        spell("TRICKSTER", SpellTimingType.CURSE,       "Confusion Gas",     "Force enemies to attack random targets.");
        spell("TRICKSTER", SpellTimingType.INSTANT,     "Escape Artist",     "Instant reposition anywhere on the board.");
        spell("TRICKSTER", SpellTimingType.BLESSING,    "Combo Setup",       "Next spell is empowered if played after another Rogue spell.");
        spell("TRICKSTER", SpellTimingType.INSTANT,     "Master Illusion",   "Make all your models look identical for one turn.");
    }

    // ============ TIER 2 PRIEST PATH ============
    private void registerTier2PriestPath() {
        // Oracle
        spell("ORACLE", SpellTimingType.INSTANT,        "Mass Resurrection", "Bring back up to 2 fallen allies.");
        // ORACLE, CRUSADER and INQUISITOR complete the twelve tier-2 classes, and each must match
        // inferTier's spelling exactly.
        spell("ORACLE", SpellTimingType.AURA,           "Holy Radiance",     "Large area heal + cleanse every turn.");
        spell("ORACLE", SpellTimingType.BLESSING,       "Blessing of Vitality","Grant max HP increase and regeneration.");
        spell("ORACLE", SpellTimingType.PLACEMENT,      "Sanctified Ground", "Allies on these tiles heal every turn.");
        spell("ORACLE", SpellTimingType.QUICK_PLAY,     "Divine Intervention","Prevent an ally from dying once.");
        spell("ORACLE", SpellTimingType.INSTANT,        "Prayer Chain",      "Healing on one target bounces to others.");
        spell("ORACLE", SpellTimingType.AURA,           "Eternal Light",     "Strong heal-over-time on the whole team.");
        spell("ORACLE", SpellTimingType.INSTANT,        "Miracle of Life",   "Fully restore all allies and remove all debuffs.");

        // Crusader
        spell("CRUSADER", SpellTimingType.INSTANT,      "Holy Smite",        "Heavy damage + heal your frontliners.");
        spell("CRUSADER", SpellTimingType.BLESSING,     "Avenging Wrath",    "Gain Attack based on how much your team was healed.");
        spell("CRUSADER", SpellTimingType.BLESSING,     "Consecrated Blade", "Empower a Warrior or yourself with holy attacks.");
        spell("CRUSADER", SpellTimingType.INSTANT,      "Judgment",          "Damage to all enemies equal to total healing done this turn.");
        spell("CRUSADER", SpellTimingType.INSTANT,      "Sacred Charge",     "Rush forward and stun + heal allies in path.");
        spell("CRUSADER", SpellTimingType.INSTANT,      "Purge the Wicked",  "Massive damage to debuffed or dark enemies.");
        spell("CRUSADER", SpellTimingType.BLESSING,     "Faith Shield",      "Damage absorption that converts to healing when broken.");
        spell("CRUSADER", SpellTimingType.AURA,         "Divine Crusade",    "All friendly models gain Holy Attack bonus.");

        // Inquisitor
        spell("INQUISITOR", SpellTimingType.CURSE,      "Silence",           "Prevent an enemy from using spells for 2 turns.");
        spell("INQUISITOR", SpellTimingType.INSTANT,    "Exorcism Wave",     "Damage and fear all summoned/dark models.");
        spell("INQUISITOR", SpellTimingType.INSTANT,    "Mana Burn",         "Damage equal to enemy spell energy used.");
        spell("INQUISITOR", SpellTimingType.PLACEMENT,  "Purity Field",      "Nullify all enemy spells in the zone.");
        spell("INQUISITOR", SpellTimingType.INSTANT,    "Confess",           "Force an enemy to reveal hidden traps or stealthed models.");
        spell("INQUISITOR", SpellTimingType.INSTANT,    "Banish",            "Remove a summoned creature permanently.");
        spell("INQUISITOR", SpellTimingType.CURSE,      "Holy Inquisition",  "Mark enemies so they take extra damage from all sources.");
        spell("INQUISITOR", SpellTimingType.INSTANT,    "Grand Verdict",     "Massive single-target holy damage + stun.");
    }

    // ============ TIER 3 BRANCHES ============

    private void registerTier3WarriorBranch() {
        // Each t3Spells call must pass exactly six names, because its signature fixes the count.
        // All six are registered as INSTANT with the shared text. IRONCLAD_WARDEN is not named in
        // inferTier, so these spells are Tier.TIER_3, with ids such as
        // IRONCLAD_WARDEN_UNBREAKABLE_WALL.
        t3Spells("IRONCLAD_WARDEN",    "Unbreakable Wall",   "Damage Mirror Aura",  "Stone Skin",        "Redirect Fury",      "Colossal Slam",    "Eternal Vigil");
        t3Spells("BULWARK_SENTINEL",   "Moving Shield Wall", "Guardian Link",       "Intercept Charge",   "Sanctuary March", "Living Fortress", "Heroic Echo");
        t3Spells("ABYSSAL_DEFENDER",   "Shadow Bulwark",     "Pain Absorber",       "Void Taunt",         "Soul Shield", "Consume Damage", "Dark Resilience");
        t3Spells("CRYSTAL_GUARDIAN",   "Prism Barrier",      "Crystal Spikes",      "Refract Aura",       "Shatter Nova",   "Fortified Growth", "Crystal Prison");
        // Martyr's Gift loses its apostrophe and becomes ETERNAL_PALADIN_MARTYRS_GIFT.
        t3Spells("ETERNAL_PALADIN",    "Divine Bastion",     "Lay on Hands",        "Righteous Taunt",    "Holy Ground",    "Martyr's Gift",    "Ascension Shield");
        t3Spells("BLOODSTORM_RAVAGER", "Storm of Blades",    "Blood Explosion",     "Endless Rage",       "Gore Charge",    "Frenzy Pulse", "World Cleaver");
        t3Spells("DOOMREAVER",         "Soul Sacrifice",     "Death's Momentum",    "Rage Detonation",    "Final Rampage", "Blood Fuel", "Reaper's Fury");
        t3Spells("TITAN_BERSERKER",    "Colossal Form",      "Earthquake Stomp",    "Titanic Swing",      "Growth Rage",    "Immovable Object", "Avalanche Rush");
        t3Spells("WARCURSED",          "Curse of Weakness",  "Rage Contagion",      "Burning Anger",      "Mark of Slaughter", "Fury Brand",    "Berserk Plague");
        // Rend & Tear collapses its separator run to give PRIMAL_SLAYER_REND_TEAR.
        t3Spells("PRIMAL_SLAYER",      "Predator Sprint",    "Savage Howl",         "Rend & Tear",        "Hunt Instinct",  "Primal Recovery",  "Alpha Strike");
        t3Spells("CONQUEROR",          "Flag of Conquest",   "Forced March",        "Dominate Zone",      "Supply Line",    "Overrun",          "Empire's Edge");
        t3Spells("BATTLE_MARSHAL",     "Coordinated Assault","Flanking Order",      "Reinforce Line",     "Tactical Retreat", "Victory March",  "Supreme Command");
        t3Spells("LEGION_CALLER",      "Summon Legion",      "Troop Surge",         "Commander's Bond",   "Phalanx Formation", "Endless Reserves", "War Eternal");
        t3Spells("INSPIRER",           "Heroic Inspiration", "Unbreakable Will Aura","Rally Cry",         "Glory's Light",  "Legendary Presence", "Stand Together");
        t3Spells("WARMASTER",          "Total War",          "Iron Discipline",     "No Mercy",           "Strategic Strike", "Throne of Bones", "Victor's Decree");
    }

    /**
     * Follows the same pattern as the warrior branch: fifteen class ids with six INSTANT spells
     * each, all resolved to TIER_3 by the default branch.
     */
    private void registerTier3MageBranch() {
        t3Spells("STORMWEAVER",     "Thunder Cage",        "Wind Razor",         "Eye of the Storm",  "Chain Tempest", "Lightning Form", "Cyclone Vortex");
        t3Spells("INFERNALIST",     "Hellfire Rain",       "Flame Wraith",       "Burning World",     "Phoenix Nova", "Lava Field", "Immolation Aura");
        t3Spells("FROST_SOVEREIGN", "Absolute Zero",       "Ice Tomb",           "Eternal Winter",    "Frostbite Curse", "Glacial Army", "Frozen Throne");
        t3Spells("CHAOS_WEAVER",    "Wild Surge",          "Chaos Bolt",         "Entropy Field",     "Unstable Rift", "Primal Magic", "Reality Fracture");
        t3Spells("AETHER_LORD",    "Aether Blast",         "Mana Nova",          "Arcane Sovereign",   "Spellforge",     "Ethereal Form",  "Starfall");
        t3Spells("DEMONOLOGIST",   "Bind Demon",           "Hellish Pact",        "Demon Horde",        "Soul Harvest",   "Infernal Command", "Abyssal Portal");
        t3Spells("BEASTMASTER",    "Call Wild Pack",         "Alpha Command",       "Beast Evolution",    "Nature's Fury",  "Stampede",       "Primal Bond");
        t3Spells("GOLEMANCER",     "Stone Golem",            "Iron Legion",         "Construct Overload", "Repair Matrix",  "Colossus Awakening", "Automation");
        // Spirit Link appears again here. Ids are scoped by class, so this one is
        // SPIRIT_CALLER_SPIRIT_LINK and does not collide with the base priest spell.
        t3Spells("SPIRIT_CALLER",   "Ancestral Spirits",   "Ghost Swarm",        "Spirit Link",       "Ethereal Legion", "Soulstorm",      "Resurrection Pact");
        t3Spells("DRAGON_HERALD",   "Wyrmling Call",       "Dragon Roar",        "Flame Drake",       "Scaled Might",   "Dragonflight",    "Ancient Wyrm");
        t3Spells("ILLUSIONIST",     "Phantom Army",        "Greater Invisibility","Hall of Mirrors",   "Dream Weave",    "Mass Confusion", "Perfect Duplicate");
        t3Spells("CHRONOMANCER",    "Time Stop",           "Rewind",             "Haste Field",       "Temporal Loop",  "Age Decay",      "Chrono Burst");
        t3Spells("NECROMANCER",     "Raise Dead",          "Bone Prison",        "Life Drain",        "Undead Legion",  "Death Aura",     "Soul Reaver");
        t3Spells("ENCHANTER",       "Arcane Infusion",     "Enchant Weapon",     "Mana Battery",      "Spellsteal",     "Power Word",     "Rune Master");
        t3Spells("VOIDWALKER",      "Void Rift",           "Gravity Well",       "Black Hole",        "Dimensional Step", "Consume Space", "Void Collapse");
    }

    /**
     * The rogue branch registers fifteen more tier-3 classes in the same way; only the order of
     * the calls affects iteration order.
     */
    private void registerTier3RogueBranch() {
        t3Spells("SHADOWBLADE",     "Blade of Nothing",      "Eternal Shadow",      "Death Whisper",     "Void Strike",      "Phantom Dance",     "One With Darkness");
        t3Spells("VENOMANCER",      "Plague Cloud",          "Neurotoxin",          "Poison Nova",       "Venom Form",       "Toxic Legacy",      "Deathbloom");
        t3Spells("HEADHUNTER",      "Mark of Prey",           "Bounty Reward",        "Tracking Instinct", "Execution Contract", "Trophy Collection", "Relentless Pursuit");
        t3Spells("NIGHTSTALKER",    "Embrace Night",          "Shadowmeld",          "Dark Empowerment",  "Umbral Assault",   "Eclipse Step",      "Midnight Veil");
        t3Spells("GHOST_ASSASSIN",  "Phase Strike",         "Spectral Blade",      "Wraith Form",       "Soul Rip",         "Ethereal Ambush",   "Haunting Presence");
        t3Spells("TRAPMASTER",      "Labyrinth of Traps",     "Chain Reaction",        "Invisible Minefield","Trap Evolution", "Deadfall",          "Total Sabotage");
        t3Spells("DISRUPTOR",       "Silence Zone",         "Power Drain",         "Tech Jam",          "Magic Lock",       "Feedback Burst",    "Null Field");
        // DEMOLITIONIST_STRUCTURAL_COLLAPSE sits beside the tier-2 SABOTEUR spell of the same name
        // without conflict.
        t3Spells("DEMOLITIONIST",   "Structural Collapse",    "Explosive Rune",        "Chain Detonation",  "Siege Blast",      "Inferno Charge",    "Ground Zero");
        t3Spells("INFILTRATOR",     "Disguise",             "Internal Sabotage",   "Backline Strike",   "Impersonate",      "Plant Evidence",    "Escape Route");
        t3Spells("PLAGUEBRINGER",   "Contagion Spread",      "Rotten Ground",        "Pestilence",        "Virulent Cloud",   "Epidemic",          "Withering Touch");
        // A class id that contains underscores is used as given, so the id becomes
        // MASTER_ILLUSIONIST_GRAND_ILLUSION. Its tier still comes from the default branch.
        t3Spells("MASTER_ILLUSIONIST","Grand Illusion",          "Swap Reality",         "False Victory",     "Mirror World",     "Deceptive Fate",    "Phantom Victory");
        t3Spells("GAMBLER",         "Loaded Dice",           "Double or Nothing",    "Luck of the Rogue", "Wild Gamble",      "Fortune's Favor",   "Chaos Flip");
        t3Spells("DANCER",          "Blade Waltz",          "Evasive Step",        "Position Swap",     "Rhythm Strike",    "Dance of Death",    "Perfect Footwork");
        t3Spells("MIMIC",           "Ability Theft",         "Mirror Move",          "Power Copy",        "Adaptive Form",    "Echo Strike",       "Identity Shift");
        t3Spells("PUPPETEER",       "String of Fate",        "Forced Action",        "Marionette",        "Betrayal Curse",   "Puppet Master",     "Dominion Thread");
    }

    /**
     * The priest branch is the last to register, so its spells end both all() and the overall
     * registration order.
     */
    private void registerTier3PriestBranch() {
        t3Spells("LIFEWEAVER",          "Bloom of Life",            "Vitality Transfer",    "Fountain of Youth", "Mass Rejuvenation", "Lifebloom Aura", "Genesis");
        t3Spells("ARCHANGEL",           "Heavenly Descent",         "Angelic Choir",        "Wings of Light",    "Divine Grace", "Salvation Beam", "Seraphim's Blessing");
        t3Spells("RESTORATION_SAINT",   "Eternal Spring",         "Regeneration Field",        "Soul Mend",    "Blessing of Ages", "Renewed Faith", "Paradise Zone");
        t3Spells("MARTYR",              "Sacrifice Heal",            "Blood for Life",        "Martyr's Crown",    "Transfer Pain", "Greater Sacrifice", "Transcendence");
        t3Spells("HARMONY_PRIEST",  "Unity Link",           "Balanced Scales",    "Group Mind",        "Harmonic Healing", "Peace Aura", "Oneness");
        t3Spells("HOLY_AVENGER",    "Blade of Justice",         "Vengeance Hammer",    "Holy Wrath",        "Crusade Charge",   "Purge Flame",      "Angelic Fury");
        t3Spells("TEMPLAR",         "Templar's Oath",           "Consecrated Armor",   "Faith Strike",      "Bastion of Light", "Retribution",      "Crusade Aura");
        t3Spells("EXORCIST",        "Banish Evil",              "Light's Wrath",       "Cleanse Corruption","Holy Fire",        "Turn the Tide",     "Divine Reckoning");
        t3Spells("BATTLE_CLERIC",   "War Prayer",               "Blessed Weapon",      "Rallying Light",    "Divine Combat",    "Healing Strike",    "Glory in Battle");
        t3Spells("ZEALOT",          "Fanatic's Rage",           "Burning Faith",        "Zeal Charge",       "Martyrdom Strike", "Holy Frenzy",      "Light's Crusade");
        t3Spells("HERETIC_HUNTER",  "Spellbane Aura",           "Witch Hunt",           "Magic Shackles",    "Faith Hammer", "Purge the Arcane", "Inquisition");
        t3Spells("LIGHT_JUDGE",     "Verdict",                  "Sin Exposure",         "Divine Trial",      "Condemnation",     "Scales of Justice", "Final Judgment");
        // The colon and the space after it form one separator run, so the id is
        // SHADOW_PRIEST_POWER_WORD_PAIN.
        t3Spells("SHADOW_PRIEST",   "Twilight Veil",            "Shadowlight",          "Penance",           "Mind Sear",        "Power Word: Pain",  "Embrace the Void");
        t3Spells("CONFESSOR",       "Forced Confession",        "Reveal Weakness",      "Guilt Trip",        "Absolution",       "Truth Serum",       "Soul Search");
        // GRAND_INQUISITOR is a separate key from the tier-2 INQUISITOR. ofClass keeps their
        // spells apart, and inferTier's exact-string match gives this class TIER_3.
        t3Spells("GRAND_INQUISITOR","Dominion of Faith",        "Mass Silence",         "Heresy Purge",      "Holy Interrogation","Unquestioned Authority","Divine Edict");
    }

    // ============ Factory ============

    private void spell(String classId, SpellTimingType timing, String name, String description) {
        // The tier is decided by matching the class id string, not by which register method made
        // the call. A tier-2 class id passed from a tier-3 method would still get TIER_2.
        Tier tier = inferTier(classId);
        // The id is the class id verbatim, an underscore, then the normalized name. The class id
        // itself is not normalized, so its letter case must match the literals in inferTier and
        // whatever callers later pass to ofClass.
        String id = classId + "_" + toUpperSnake(name);
        SpellDef def = new SpellDef(id, name, description, classId, tier, timing);
        // put() returns the previous mapping, so a non-null result means two spells in one class
        // normalized to the same id. This happens with names that differ only in punctuation,
        // apostrophes or letter case. The exception ends construction.
        if (byId.put(id, def) != null) {
            throw new IllegalStateException("Duplicate spell id: " + id);
        }
        // This line runs only after the duplicate check passes. computeIfAbsent creates the list
        // on the class's first spell, and later spells append to it in call order.
        byClassId.computeIfAbsent(classId, k -> new ArrayList<>()).add(def);
    }

    /** Registers six Tier-3 spells as INSTANT with placeholder description text. */
    private void t3Spells(String classId, String s1, String s2, String s3, String s4, String s5, String s6) {
        // List.of keeps the argument order, so the six spells appear in ofClass in the order
        // written. It also rejects null, so a null name throws before any of the six is
        // registered.
        for (String name : List.of(s1, s2, s3, s4, s5, s6)) {
            // Timing is fixed to INSTANT for every tier-3 spell, and all of them share one
            // description string.
            spell(classId, SpellTimingType.INSTANT,
                  name,
                  "Tier-3 specialization spell. See class tagline for theme.");
        }
    }

    /**
     * The switch compares exact, case-sensitive strings, and a null classId throws
     * NullPointerException. Any id not named in the first two cases falls through to TIER_3,
     * including a misspelled base or tier-2 id.
     */
    private static Tier inferTier(String classId) {
        return switch (classId) {
            case "WARRIOR", "MAGE", "ROGUE", "PRIEST" -> Tier.BASE;
            case "GUARDIAN", "BERSERKER", "WARLORD",
                 "ELEMENTALIST", "SUMMONER", "ARCANIST",
                 "ASSASSIN", "SABOTEUR", "TRICKSTER",
                 "ORACLE", "CRUSADER", "INQUISITOR"  -> Tier.TIER_2;
            // This default branch is what lets all sixty tier-3 class ids work without being
            // listed.
            default                                  -> Tier.TIER_3;
        };
    }

    /**
     * Turns a display name into the id suffix. Letters and digits are upper-cased and kept,
     * apostrophes are removed, and every run of other characters becomes one underscore between
     * words. Trace of Veteran's Resolve: VETERAN is kept, the apostrophe is skipped, S follows
     * with no break, the space clears prevAlnum, and R is preceded by an underscore. The result is
     * VETERANS_RESOLVE.
     */
    private static String toUpperSnake(String name) {
        // The capacity is only a starting size; the builder grows if the name needs more
        // underscores.
        StringBuilder b = new StringBuilder(name.length() + 4);
        // True while the last kept character was a letter or digit. A false value before the next
        // kept character adds exactly one underscore.
        boolean prevAlnum = false;
        for (int i = 0; i < name.length(); i++) {
            char c = name.charAt(i);
            // Straight and curly apostrophes are skipped without changing prevAlnum, so they join
            // the letters on both sides instead of splitting the word.
            if (c == '\'' || c == '\u2019') continue;
            if (Character.isLetterOrDigit(c)) {
                // The length check prevents a leading underscore when the name starts with a space
                // or punctuation. Trailing separators never add one either, because an underscore
                // is written only just before a kept character.
                if (!prevAlnum && b.length() > 0) b.append('_');
                b.append(Character.toUpperCase(c));
                prevAlnum = true;
            } else {
                // Any other character, such as a space, ampersand or colon, only marks a break.
                // Several in a row still produce one underscore.
                prevAlnum = false;
            }
        }
        // Upper-cases the whole result again with the root locale, so the output does not depend
        // on the JVM's default locale. A name with no letters or digits returns an empty string,
        // which would leave the id ending in the bare underscore after the class id.
        return b.toString().toUpperCase(Locale.ROOT);
    }

    // ============ Queries ============

    public SpellDef get(String id) {
        // This is a strict lookup. Unknown ids throw IllegalArgumentException instead of returning
        // null. A null id is treated the same way, since LinkedHashMap accepts a null key and
        // simply finds nothing. Call contains first when absence is expected.
        SpellDef s = byId.get(id);
        if (s == null) throw new IllegalArgumentException("Unknown spell id: " + id);
        return s;
    }

    /**
     * The non-throwing counterpart to get. Ids must match exactly, letter case included, as in
     * WARRIOR_BATTLE_CRY.
     */
    public boolean contains(String id) { return byId.containsKey(id); }

    /**
     * A read-only view over byId's values in registration order: the 80 base spells first, then
     * the 96 tier-2 spells, then the 360 tier-3 spells. Attempts to modify it throw
     * UnsupportedOperationException.
     */
    public Collection<SpellDef> all() { return Collections.unmodifiableCollection(byId.values()); }

    public List<SpellDef> ofClass(String classId) {
        // An unknown or mistyped class id yields an empty list rather than an error. The result is
        // a read-only view of the internal list, in registration order. It holds twenty spells for
        // a base class, eight for a tier-2 class and six for a tier-3 class.
        return Collections.unmodifiableList(byClassId.getOrDefault(classId, Collections.emptyList()));
    }

    /**
     * Counts distinct ids. After a successful construction it is 536: 4 base classes times 20,
     * plus 12 tier-2 classes times 8, plus 60 tier-3 classes times 6.
     */
    public int size() { return byId.size(); }
}

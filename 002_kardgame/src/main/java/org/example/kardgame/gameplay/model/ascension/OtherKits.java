/*
 * Registers ascension kits for sixteen cards into a caller-supplied map keyed by card name; five
 * of them come from the golems helper. Grants follow Kit's order EPIC 2, EPIC 3, LEGENDARY 2,
 * LEGENDARY 3, GODLIKE 2, GODLIKE 3, so a grant's position decides which rank step receives it.
 * Avasir alone is built with hpNotAttack, Ethereal Harvester alone opens with a Passive grant, and
 * some kits split their grants across two ability names.
 */
package org.example.kardgame.gameplay.model.ascension;

import static org.example.kardgame.gameplay.model.ascension.Kit.chance;
import static org.example.kardgame.gameplay.model.ascension.Kit.clause;
import static org.example.kardgame.gameplay.model.ascension.Kit.num;

import java.util.Map;

final class OtherKits {

    private OtherKits() {
    }

    static void addTo(Map<String, Kit> k) {
        // The golems run first, so a later put with the same name would replace one of them; no
        // name is shared here.
        golems(k);
        final String PORTAL = "Eye Portal";
        final String SIDE = "Blind Side";
        // Avasir: Blind Side gets "crit" 10 at EPIC 2, the EPIC 3 unlock and "bleed" 1 at GODLIKE
        // 2, while Eye Portal gets "sooner" 1 at LEGENDARY 2 and GODLIKE 3 plus the LEGENDARY 3
        // unlock. Because of hpNotAttack, each level-2 step gives +2 health instead of +1 attack.
        k.put("Avasir", new Kit(
                num(SIDE, "crit", 10, "+10% Crit from behind"),
                clause(SIDE, "Severing Edge",
                        "every crit from behind makes the enemy Bleed 1 for 2 turns"),
                num(PORTAL, "sooner", 1, "the portal opens 1 turn sooner"),
                clause(PORTAL, "Abyssal Blink",
                        "when the enemy he last portalled behind dies, the portal is ready again"),
                num(SIDE, "bleed", 1, "+1 Severing Edge Bleeding"),
                num(PORTAL, "sooner", 1, "the portal opens 1 turn sooner")).hpNotAttack());

        final String STEP = "Storm Step";
        final String CONDUIT = "Lightning Conduit";
        // Barkiel: Storm Step takes the EPIC 3 unlock and "aura" 5 at LEGENDARY 2 and GODLIKE 3,
        // while Lightning Conduit takes "conduit" 5 at EPIC 2 and GODLIKE 2 and the LEGENDARY 3
        // unlock.
        k.put("Barkiel", new Kit(
                num(CONDUIT, "conduit", 5, "+5% conduit chance"),
                clause(STEP, "Watcher's Sign", "adjacent allies gain 10% Hit"),
                num(STEP, "aura", 5, "+5% Dodge lent to allies"),
                clause(CONDUIT, "Lightning-Signs",
                        "each conduit throw also strikes the enemy nearest her for 2"),
                num(CONDUIT, "conduit", 5, "+5% conduit chance"),
                num(STEP, "aura", 5, "+5% Dodge lent to allies")));

        final String BREATH = "Dragon's Breath";
        // Archfiend Dragon Knight: "burn" fills EPIC 2, GODLIKE 2 and GODLIKE 3, and "turns" sits
        // at LEGENDARY 2.
        k.put("Archfiend Dragon Knight", new Kit(
                num(BREATH, "burn", 1, "+1 Burning"),
                clause(BREATH, "Dragon Heart", "he heals 1 for each enemy set burning (up to 3)"),
                num(BREATH, "turns", 1, "+1 Burning turn"),
                clause(BREATH, "Searing Breath", "burning enemies lose 10% Block"),
                num(BREATH, "burn", 1, "+1 Burning"),
                num(BREATH, "burn", 1, "+1 Burning")));

        final String THIRST = "Blood Drain";
        // Sanguine Inquisitor: "drain" 1 appears three times, and "thirst" at GODLIKE 2 is a
        // separate key.
        k.put("Sanguine Inquisitor", new Kit(
                num(THIRST, "drain", 1, "+1 max health drained"),
                clause(THIRST, "Inquisitor's Thirst", "he heals 1 per enemy drained (up to 3)"),
                num(THIRST, "drain", 1, "+1 max health drained"),
                clause(THIRST, "Confession of Blood", "drained enemies Bleed 1"),
                num(THIRST, "thirst", 1, "+1 Thirst cap"),
                num(THIRST, "drain", 1, "+1 max health drained")));

        final String FIRE = "Fireball";
        // Magmanician: "splash" takes GODLIKE 2, and "burn" fills the other three numeric slots.
        k.put("Magmanician", new Kit(
                num(FIRE, "burn", 1, "+1 Burning"),
                clause(FIRE, "Magma Splash", "the fireball also sets an enemy beside its target Burning"),
                num(FIRE, "burn", 1, "+1 Burning"),
                clause(FIRE, "Molten Ground", "burning victims lose 1 movement"),
                num(FIRE, "splash", 1, "+1 enemy splashed"),
                num(FIRE, "burn", 1, "+1 Burning")));

        final String SPARK = "Scorching Blade";
        // Ember Vanguard reuses Archfiend's keys, "burn" three times and "turns" once, but under a
        // different ability name, so each AbilityStat still names its own ability.
        k.put("Ember Vanguard", new Kit(
                num(SPARK, "burn", 1, "+1 Burning"),
                clause(SPARK, "Vanguard's Flame", "burning victims lose 10% Dodge"),
                num(SPARK, "turns", 1, "+1 Burning turn"),
                clause(SPARK, "Ember Rush", "each attack gives it +1 attack for 2 turns"),
                num(SPARK, "burn", 1, "+1 Burning"),
                num(SPARK, "burn", 1, "+1 Burning")));

        final String CHOP = "Gold Chop";
        // Aureate Sun Marshal: "aegis" 1 appears three times, and "lock" at GODLIKE 2 is worth 3.
        k.put("Aureate Sun Marshal", new Kit(
                num(CHOP, "aegis", 1, "each attack gives him a 1-point shield"),
                clause(CHOP, "Plunder of the Sun", "every shield he cuts away becomes his"),
                num(CHOP, "aegis", 1, "+1 shield per attack"),
                clause(CHOP, "Gilded Command", "adjacent allies gain 10% Block"),
                num(CHOP, "lock", 3, "+3 shield-lock turns"),
                num(CHOP, "aegis", 1, "+1 shield per attack")));

        final String VOID = "Void Cast";
        final String ECLIPSE = "Void Cleave";
        // Abyssal Star Eater: ECLIPSE holds "Void Cleave" and VOID holds "Void Cast". "cleave" 1
        // at EPIC 2, LEGENDARY 2 and GODLIKE 3 goes to Void Cleave, while "negate" 5 and the
        // Star-Swallow unlock go to Void Cast.
        k.put("Abyssal Star Eater", new Kit(
                num(ECLIPSE, "cleave", 1, "+1 damage struck back"),
                clause(VOID, "Star-Swallow", "each hit it negates heals it 1"),
                num(ECLIPSE, "cleave", 1, "+1 damage struck back"),
                clause(ECLIPSE, "Gravity Well", "whoever it strikes back loses 10% Dodge"),
                num(VOID, "negate", 5, "+5% negate chance"),
                num(ECLIPSE, "cleave", 1, "+1 damage struck back")));

        final String WARD = "Abyssal Sigil";
        // Abyssal Guardian: the "weight" amount stays a positive 1 while its label shows a minus
        // sign (U+2212), so the sign lives only in the text describe returns.
        k.put("Abyssal Guardian", new Kit(
                num(WARD, "turns", 1, "+1 sigil turn"),
                clause(WARD, "Warden's Weight", "sigiled enemies lose 1 attack"),
                num(WARD, "weight", 1, "\u22121 more attack"),
                clause(WARD, "Keeper of the Gate", "what it strikes is Rooted for 2 turns"),
                num(WARD, "turns", 1, "+1 sigil turn"),
                num(WARD, "weight", 1, "\u22121 more attack")));

        final String SERPENT = "Call the Astral Serpent";
        // Serpent Tamer: "faster" 1 sits at EPIC 2 and LEGENDARY 2, and both GODLIKE slots carry
        // "shield" 2.
        k.put("Serpent Tamer", new Kit(
                num(SERPENT, "faster", 1, "the serpent returns 1 turn sooner"),
                clause(SERPENT, "Moon-Scaled", "the serpent arrives with a 3-point shield"),
                num(SERPENT, "faster", 1, "the serpent returns 1 turn sooner"),
                clause(SERPENT, "Tamer's Bond", "the serpent gains +1 attack and 10% Dodge"),
                num(SERPENT, "shield", 2, "+2 Moon-Scaled shield"),
                num(SERPENT, "shield", 2, "+2 Moon-Scaled shield")));

        final String HARVEST = "Ethereal Cleave";
        // EPIC 2 is a Passive PIERCE grant worth stepPct() 10, built by chance; it describes as
        // "+10% Pierce" with no ability prefix.
        k.put("Ethereal Harvester", new Kit(
                chance(PassiveStat.PIERCE, PassiveStat.PIERCE.stepPct()),
                clause(HARVEST, "Soul Harvest", "each enemy the cleave strikes heals it 1 (up to 2)"),
                num(HARVEST, "harvest", 1, "+1 Harvest cap"),
                clause(HARVEST, "Reaper's Wake", "what the cleave strikes Bleeds 1"),
                num(HARVEST, "bleed", 1, "+1 Bleeding"),
                num(HARVEST, "harvest", 1, "+1 Harvest cap")));
    }

    /**
     * Adds the five golem-style kits, each built on the same num, clause, num, clause, num, num
     * layout.
     */
    private static void golems(Map<String, Kit> k) {
        final String LIGHT = "Radiant Core";
        // Light Golem: "heal" 1 appears three times, and "blind" 10 at GODLIKE 2 is its own key.
        k.put("Light Golem", new Kit(
                num(LIGHT, "heal", 1, "+1 healed"),
                clause(LIGHT, "Radiant Pulse", "when struck, adjacent allies heal 1"),
                num(LIGHT, "heal", 1, "+1 healed"),
                clause(LIGHT, "Blinding Light", "whoever strikes it is Blinded (25% miss)"),
                num(LIGHT, "blind", 10, "+10% miss"),
                num(LIGHT, "heal", 1, "+1 healed")));

        final String GOLD = "Gilded Core";
        // Light Warrior: "bonus" 1 appears three times, and "riposte" 1 takes GODLIKE 2.
        k.put("Light Warrior", new Kit(
                num(GOLD, "bonus", 1, "+1 attack when struck"),
                clause(GOLD, "Gilded Plate", "when struck, it gains +1 armour until its next combat"),
                num(GOLD, "bonus", 1, "+1 attack when struck"),
                clause(GOLD, "Golden Riposte", "whoever strikes it takes 1 damage"),
                num(GOLD, "riposte", 1, "+1 Riposte damage"),
                num(GOLD, "bonus", 1, "+1 attack when struck")));

        final String TIDE = "Tidal Core";
        // Tide Golem: "heal" 1 appears three times, and "shield" 1 takes GODLIKE 2.
        k.put("Tide Golem", new Kit(
                num(TIDE, "heal", 1, "+1 healed"),
                clause(TIDE, "Undertow", "whoever strikes it loses 1 movement"),
                num(TIDE, "heal", 1, "+1 healed"),
                clause(TIDE, "Tidal Shield", "the allies it heals also gain a 1-point shield"),
                num(TIDE, "shield", 1, "+1 Tidal shield"),
                num(TIDE, "heal", 1, "+1 healed")));

        final String GLACIER = "Glacial Core";
        // Frost Golem: "root" sits at EPIC 2 and GODLIKE 3, "mark" at LEGENDARY 2 and "shield" at
        // GODLIKE 2.
        k.put("Frost Golem", new Kit(
                num(GLACIER, "root", 1, "+1 Root turn"),
                clause(GLACIER, "Hoarfrost",
                        "whoever strikes it is Marked: enemy ranged attacks in its row must hit it"),
                num(GLACIER, "mark", 1, "+1 Mark turn"),
                clause(GLACIER, "Glacial Armour", "when struck, it gains a 2-point shield"),
                num(GLACIER, "shield", 1, "+1 Glacial shield"),
                num(GLACIER, "root", 1, "+1 Root turn")));

        final String STORM = "Static Core";
        // This STORM local holds "Static Core" and belongs to golems only. "shock" 1 appears three
        // times, and "hit" 5 takes GODLIKE 2.
        k.put("Storm Golem", new Kit(
                num(STORM, "shock", 1, "+1 shock damage"),
                clause(STORM, "Thunderclap", "whoever strikes it loses 10% Hit"),
                num(STORM, "shock", 1, "+1 shock damage"),
                clause(STORM, "Lightning Rod",
                        "the shock also forks to an enemy beside the attacker"),
                num(STORM, "hit", 5, "+5% Thunderclap"),
                num(STORM, "shock", 1, "+1 shock damage")));
    }
}

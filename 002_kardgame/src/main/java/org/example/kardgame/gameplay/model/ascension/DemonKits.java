/*
 * Registers hand-written kits for eight demon creatures into the shared map that the
 * AscensionProfiles static block fills. Each kit is six entries mixing numeric boosts to a named
 * ability (num), unlocked clauses (clause) and, for the three line captains, an opening passive
 * chance (chance). An ability name is held in a local so a kit's entries share one group string. A
 * kit here takes effect only for a name that also has a CHARACTERS entry and no hand-written
 * profile, because Character.ladder is the only reader of that map.
 */
package org.example.kardgame.gameplay.model.ascension;

import static org.example.kardgame.gameplay.model.ascension.Kit.chance;
import static org.example.kardgame.gameplay.model.ascension.Kit.clause;
import static org.example.kardgame.gameplay.model.ascension.Kit.num;

import java.util.Map;

/**
 * The hand-written ascension kits of the demons: the great demons and the demon line captains.
 */
final class DemonKits {

    private DemonKits() {
    }

    /**
     * Uses put, so an existing entry with the same name is replaced, and a kit class called later
     * in the static block would replace these in turn.
     */
    static void addTo(Map<String, Kit> kits) {
        String webs = "Spider Webs";
        String lives = "Nine Lives";
        // The "targets" boost appears twice, so a full kit adds +2 webbed flyers.
        kits.put("Bael", new Kit(
                num(webs, "targets", 1, "+1 webbed flyer"),
                clause(webs, "Venom Silk", "webbed enemies are also Poisoned 1 a turn"),
                num(lives, "dash", 1, "+1 turn of Cat Dash"),
                clause(lives, "Cat's Grace", "after each save he gains +20% Dodge for 3 turns"),
                num(webs, "turns", 1, "+1 web turn"),
                num(webs, "targets", 1, "+1 webbed flyer")));
        String discord = "Sow Discord";
        String banner = "Warlord's Banner";
        // The "attack" boost opens and closes the kit, +2 banner attack in total.
        kits.put("Belial", new Kit(
                num(banner, "attack", 1, "+1 banner attack"),
                clause(discord, "Seeds of Strife", "enraged enemies are also Marked: enemy ranged attacks in its row must hit it"),
                num(discord, "targets", 1, "+1 enraged enemy"),
                clause(banner, "Prince's Standard", "bannered allies also gain 10% Block"),
                num(discord, "rage", 1, "+1 rage attack"),
                num(banner, "attack", 1, "+1 banner attack")));
        String breath = "Breath of the Duke";
        // Queen of Heaven carries its own group label rather than the breath's; "poison" is raised
        // twice, +2 in all.
        kits.put("Astaroth", new Kit(
                num(breath, "poison", 1, "+1 Poison"),
                clause(breath, "Duke's Miasma", "the breath also Blinds (25% miss) for the poison's turns"),
                num(breath, "turns", 1, "+1 Poison turn"),
                clause("Astarte Guard", "Queen of Heaven", "her Guards arrive with a 3-point shield"),
                num(breath, "silence", 1, "+1 Silence turn"),
                num(breath, "poison", 1, "+1 Poison")));
        String rift = "Sovereign's Rift";
        // Portal chance is raised three times, 11 × 3 = 33 points; "bleed" boosts the Rift Scar
        // clause listed before it.
        kits.put("Gaap", new Kit(
                num(rift, "chance", 11, "+11% portal chance"),
                clause(rift, "Rift Scar", "when the rift kills, every enemy that survived the strike Bleeds 1"),
                num(rift, "chance", 11, "+11% portal chance"),
                clause(rift, "Prince of Passage", "each kill heals him 2"),
                num(rift, "bleed", 1, "+1 Rift Scar Bleeding"),
                num(rift, "chance", 11, "+11% portal chance")));
        String stars = "Star Reading";
        // "blind" appears twice, 10 + 10 = 20% miss chance.
        kits.put("Stolas", new Kit(
                num(stars, "blind", 10, "+10% miss chance"),
                clause(stars, "Falling Stars", "each star also deals 2 magic damage"),
                num(stars, "targets", 1, "+1 enemy read"),
                clause(stars, "Prince of the Stars", "read enemies also lose 15% Dodge"),
                num(stars, "turns", 1, "+1 Blind turn"),
                num(stars, "blind", 10, "+10% miss chance")));
        // Demon line captains: each opens with an added passive chance.
        String volley = "Hellfire Volley";
        // Opens with a fixed 5 Hit chance; "burn" is raised twice for +2 Burning.
        kits.put("Blue Demon General", new Kit(
                chance(PassiveStat.HIT, 5),
                clause(volley, "Blue Fire", "every enemy the volley hits Burns 1"),
                num(volley, "burn", 1, "+1 Burning"),
                clause(volley, "General's Order", "after a volley, adjacent allies gain +1 attack"),
                num(volley, "turns", 1, "+1 Burning turn"),
                num(volley, "burn", 1, "+1 Burning")));
        String hex = "Infernal Hex";
        // Same shape as the General: a fixed 5 Bypass chance, and "burn" raised twice.
        kits.put("Demon Magus", new Kit(
                chance(PassiveStat.BYPASS, 5),
                clause(hex, "Hex", "its blows Burn 1"),
                num(hex, "burn", 1, "+1 Burning"),
                clause(hex, "Curse of Weakness", "its target loses 1 attack for 2 turns"),
                num(hex, "turns", 1, "+1 Burning turn"),
                num(hex, "burn", 1, "+1 Burning")));
        String interrogation = "Interrogation";
        // Unlike the other two captains, the opening chance is Pierce's own stepPct() rather than
        // a fixed 5; "turns" is raised three times, +3 Mark turns.
        kits.put("Demon Interrogator", new Kit(
                chance(PassiveStat.PIERCE, PassiveStat.PIERCE.stepPct()),
                clause(interrogation, "Confession", "its target is Marked: enemy ranged attacks in its row must hit it"),
                num(interrogation, "turns", 1, "+1 Mark turn"),
                clause(interrogation, "Breaking Point", "a Marked target it strikes is Silenced"),
                num(interrogation, "turns", 1, "+1 Mark turn"),
                num(interrogation, "turns", 1, "+1 Mark turn")));
    }
}

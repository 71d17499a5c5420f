/*
 * Fills a caller's map, keyed by card name, with the ascension kit of each of thirteen angels.
 * Every kit is built from six entries in the same order: a number, a clause, a number, a clause,
 * then two numbers. A number entry pairs the kit's ability name with a key, an amount and display
 * text. A clause entry pairs that name with a clause name and display text. The class holds no
 * state, and addTo is its only entry point.
 */
package org.example.kardgame.gameplay.model.ascension;

import java.util.Map;

/** The angels' ascension kits. */
final class AngelKits {

  /**
   * Private so the class serves only as a holder for addTo and is never instantiated.
   */
  private AngelKits() {}

  /**
   * Uses Map.put, so an angel whose name is already in kits has its kit replaced, not merged;
   * calling this twice still leaves one kit per angel. A null map throws NullPointerException on
   * the first put.
   */
  static void addTo(Map<String, Kit> kits) {
    // The ability name is held in one local so all six entries of the kit share the same first
    // argument; every kit below repeats this pattern.
    String g = "Lunar Tide";
    // The amounts listed under "ticks" total 2, from the first and sixth entries, while "draw"
    // appears once, as the third entry, after the clause that introduces card drawing.
    kits.put("Gabriel", new Kit(
        Kit.num(g, "ticks", 1, "+1 cooldown tick"),
        Kit.clause(g, "Dream Message", "on placement, he also draws a card"),
        Kit.num(g, "draw", 1, "+1 card drawn"),
        Kit.clause(g, "Moonlit Herald", "on placement, adjacent allies gain +10% Dodge for 3 turns"),
        Kit.num(g, "dodge", 10, "+10% herald Dodge"),
        Kit.num(g, "ticks", 1, "+1 cooldown tick")));

    String h = "Endless Triumph";
    kits.put("Haniel", new Kit(
        Kit.num(h, "heal", 1, "+1 healed"),
        Kit.clause(h, "Rose of Netzach", "when she heals, adjacent allies heal 1"),
        Kit.num(h, "rose", 1, "+1 Rose healing"),
        Kit.clause(h, "Victory's Grace", "each recovery gives her +10% Block"),
        Kit.num(h, "heal", 1, "+1 healed"),
        Kit.num(h, "rose", 1, "+1 Rose healing")));

    // Khamael lists "start" and "perKill" twice each at amount 1, so each key's amounts total 2
    // across the kit.
    String k = "Mounting Wrath";
    kits.put("Khamael", new Kit(
        Kit.num(k, "start", 1, "+1 damage before any kill"),
        Kit.clause(k, "The Burning One", "each kill heals him 2"),
        Kit.num(k, "perKill", 1, "+1 damage per kill"),
        Kit.clause(k, "Severity's Edge", "each kill gives him +10% Pierce (up to 30%)"),
        Kit.num(k, "start", 1, "+1 damage before any kill"),
        Kit.num(k, "perKill", 1, "+1 damage per kill")));

    // The "others" key appears three times, totalling 3 turns closer, and "draw" appears only
    // once, as the fifth entry, after the clause that introduces drawing.
    String m = "Voice of the Throne";
    kits.put("Metatron", new Kit(
        Kit.num(m, "others", 1, "every other card in hand comes 1 turn closer"),
        Kit.clause(m, "Scribe of Heaven", "on placement, he also draws a card"),
        Kit.num(m, "others", 1, "+1 turn closer for the rest of the hand"),
        Kit.clause(m, "Crown's Light", "on placement, every ally gains +10% Hit for 3 turns"),
        Kit.num(m, "draw", 1, "+1 card drawn"),
        Kit.num(m, "others", 1, "+1 turn closer for the rest of the hand")));

    // Not every amount is 1: "pierce" is 5 here, matching its percentage text, while the three
    // "bonus" entries total 3 banner damage.
    String mi = "Solar Banner";
    kits.put("Michael", new Kit(
        Kit.num(mi, "bonus", 1, "+1 banner damage"),
        Kit.clause(mi, "Dragon-Slayer", "allies in his row gain 10% Pierce"),
        Kit.num(mi, "bonus", 1, "+1 banner damage"),
        Kit.clause(mi, "Prince of Light", "allies in his row gain 10% Block"),
        Kit.num(mi, "pierce", 5, "+5% Dragon-Slayer Pierce"),
        Kit.num(mi, "bonus", 1, "+1 banner damage")));

    String r = "Healing Hand";
    kits.put("Raphael", new Kit(
        Kit.num(r, "heal", 1, "+1 healing"),
        Kit.clause(r, "Tobit's Remedy", "his healing also cures Poison and Blindness"),
        Kit.num(r, "heal", 1, "+1 healing"),
        Kit.clause(r, "The Binding", "each turn, the enemy nearest him is Rooted for 2 turns"),
        Kit.num(r, "root", 1, "+1 Binding turn"),
        Kit.num(r, "heal", 1, "+1 healing")));

    String rz = "Book of Secrets";
    kits.put("Raziel", new Kit(
        Kit.num(rz, "haste", 1, "each card he draws comes 1 turn closer"),
        Kit.clause(rz, "Hidden Knowledge", "every ally gains 10% Bypass"),
        Kit.num(rz, "haste", 1, "+1 turn closer"),
        Kit.clause(rz, "Angel of Mysteries", "each turn, a random enemy is Silenced"),
        Kit.num(rz, "bypass", 10, "+10% Bypass"),
        Kit.num(rz, "haste", 1, "+1 turn closer")));

    String s = "Earthly Retribution";
    kits.put("Sandalphon", new Kit(
        Kit.num(s, "retaliation", 1, "+1 damage struck back"),
        Kit.clause(s, "Garland of Prayers", "when struck, adjacent allies gain a 1-point shield"),
        Kit.num(s, "retaliation", 1, "+1 damage struck back"),
        Kit.clause(s, "Weight of the Earth", "whoever strikes him is Rooted for 2 turns"),
        Kit.num(s, "garland", 1, "+1 Garland shield"),
        Kit.num(s, "retaliation", 1, "+1 damage struck back")));

    String t = "Stayed Hand";
    kits.put("Tzadkiel", new Kit(
        Kit.num(t, "shield", 2, "the healed ally also gains a 2-point shield"),
        Kit.clause(t, "Mercy's Mantle", "the healed ally Regenerates 1 a turn"),
        Kit.num(t, "shield", 2, "+2 shield"),
        Kit.clause(t, "Abraham's Pardon", "the healed ally is cleansed of every curse"),
        Kit.num(t, "regen", 1, "+1 Regeneration"),
        Kit.num(t, "shield", 2, "+2 shield")));

    // The last entry carries 2, so the "tears" amounts total 1 + 1 + 2 = 4 tide damage across the
    // kit.
    String tz = "Sea of Tears";
    kits.put("Tzaphkiel", new Kit(
        Kit.num(tz, "tears", 1, "+1 tide damage"),
        Kit.clause(tz, "Flood of Understanding", "enemies who survive the tide are Rooted"),
        Kit.num(tz, "tears", 1, "+1 tide damage"),
        Kit.clause(tz, "Mother's Grief", "allies in her row heal 3 when she falls"),
        Kit.num(tz, "grief", 2, "+2 grief healing"),
        Kit.num(tz, "tears", 2, "+2 tide damage")));

    String u = "Sword of Eden";
    kits.put("Uriel", new Kit(
        Kit.num(u, "sword", 1, "+1 smite damage"),
        Kit.clause(u, "Flaming Sword", "enemies who survive the smite Burn 1"),
        Kit.num(u, "sword", 1, "+1 smite damage"),
        Kit.clause(u, "Watcher of Tartarus", "survivors are Marked: enemy ranged attacks in its row must hit it"),
        Kit.num(u, "burn", 1, "+1 Burning"),
        Kit.num(u, "sword", 1, "+1 smite damage")));

    // The "move" amount is stored as a positive 1 even though its text reads as one less movement;
    // the entry itself carries no minus sign.
    String b = "Chained Silence";
    kits.put("Binah Angel", new Kit(
        Kit.num(b, "turns", 1, "+1 chained turn"),
        Kit.clause(b, "Understanding's Weight", "chained enemies are Marked: enemy ranged attacks in its row must hit it"),
        Kit.num(b, "move", 1, "−1 more movement"),
        Kit.clause(b, "Binah's Sorrow", "chained enemies Bleed 1"),
        Kit.num(b, "mark", 1, "+1 Mark turn"),
        Kit.num(b, "turns", 1, "+1 chained turn")));

    // The three "shield" entries total 3, and the single "block" entry adds 5 to the Oath clause's
    // 10% Block, as its text says.
    String ho = "Shield of Honour";
    kits.put("Honorious Angel", new Kit(
        Kit.num(ho, "shield", 1, "a 1-point shield, renewed every turn"),
        Kit.clause(ho, "Oath of Honour", "adjacent allies gain 10% Block"),
        Kit.num(ho, "shield", 1, "+1 shield"),
        Kit.clause(ho, "Unbroken Vow", "adjacent allies gain +1 armour"),
        Kit.num(ho, "block", 5, "+5% Oath Block"),
        Kit.num(ho, "shield", 1, "+1 shield")));
  }
}

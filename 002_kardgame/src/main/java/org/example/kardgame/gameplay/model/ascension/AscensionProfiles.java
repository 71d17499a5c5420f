/*
 * Resolves the ascension profile for a creature card by name, checking three sources in order.
 * First come the three hand-written profiles. Next is the CHARACTERS table: its Character.ladder
 * uses a kit from KITS when one exists, which the per-faction kit classes fill in the static
 * block, and otherwise builds a stat ladder from the character's two passive stats. Last is a
 * ladder generated from the card's scaling axis. The hand-written, stat and generated ladders each
 * hold nine milestones, plus 1 to 3 in each of the EPIC, LEGENDARY and GODLIKE bands, all built
 * through the step, base and passive helpers. Ladders other than the hand-written ones are rebuilt
 * on every forCard call.
 */
package org.example.kardgame.gameplay.model.ascension;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.example.kardgame.gameplay.model.card.CreatureCard;
import org.example.kardgame.gameplay.model.enums.CardRank;
import org.example.kardgame.gameplay.model.enums.ScalingAxis;

// Ascension profiles for the creatures of the card pool. A hand-written profile always wins; a named
// character gets its kit ladder (or a stat ladder built from its two passive stats); every other card
// gets a ladder generated from its scaling axis.
public final class AscensionProfiles {

    private AscensionProfiles() {
    }

    /**
     * Initialized first, before KITS, CHARACTERS and BANDS; the three builders use only the step,
     * base and passive helpers, which read none of those fields, so the textual order does not
     * affect them. Map.of rejects duplicate keys, so two profiles under one name would fail class
     * initialization.
     */
    private static final Map<String, AscensionProfile> HAND_WRITTEN = Map.of("Asmodeus", asmodeus(),
            "Squire Cross-Bowman", squireCrossbowman(), "Heavy Crossbowman", heavyCrossbowman());

    /** Hand-written profile first, then the character's ladder, then a generated one. */
    public static AscensionProfile forCard(CreatureCard card) {
        // Exact, case-sensitive name match; a hand-written profile shadows any CHARACTERS entry or
        // kit under the same name.
        AscensionProfile own = HAND_WRITTEN.get(card.getName());
        if (own != null) return own;
        // For example, "Bael" has no hand-written profile but a CHARACTERS entry, so its ladder
        // comes from Character.ladder, which finds the kit DemonKits registered for it; a name in
        // neither map falls through to generated with the card's scaling axis.
        Character ch = CHARACTERS.get(card.getName());
        return ch != null ? ch.ladder(card.getName()) : generated(card.getName(), card.getScalingAxis());
    }

    /** A creature's heart — the two stats it builds toward and the allies it grows around. */
    private record Character(PassiveStat first, PassiveStat second, List<String> bonds) {

        /**
         * A kit registered under the same name takes over the whole ladder and receives only the
         * first passive stat and the bonds; the second stat is used only by the stat ladder below.
         */
        AscensionProfile ladder(String name) {
            Kit kit = KITS.get(name);
            if (kit != null) return kit.ladder(name, first, bonds);
            List<AscensionStep> steps = new ArrayList<>();
            // Per band, plus 1 pairs +2 health with the first stat's step percentage, plus 2 pairs
            // +1 attack with the second stat's, and plus 3 gives +2 health and +1 armour, or +1
            // cooldown in LEGENDARY. Across the nine steps that totals 12 health, 3 attack, 2
            // armour and 1 cooldown.
            for (CardRank band : BANDS) {
                steps.add(step(band, 1, base(BaseStat.HEALTH, 2), passive(first, first.stepPct())));
                steps.add(step(band, 2, base(BaseStat.ATTACK, 1), passive(second, second.stepPct())));
                steps.add(step(band, 3, base(BaseStat.HEALTH, 2),
                        band == CardRank.LEGENDARY ? base(BaseStat.COOLDOWN, 1) : base(BaseStat.ARMOUR, 1)));
            }
            // Marked true like the hand-written profiles and carries the bonds, whereas generated
            // passes false and no bonds.
            return new AscensionProfile(name, true, steps, bonds);
        }
    }

    /**
     * Collects the varargs bonds into an immutable list; entries given no bonds, such as the
     * golems below, get an empty list.
     */
    private static Character ch(PassiveStat first, PassiveStat second, String... bonds) {
        return new Character(first, second, List.of(bonds));
    }

    /**
     * Mutable, filled once by the static block below and afterwards only read by Character.ladder;
     * declared before that block so it already exists when the block runs.
     */
    private static final Map<String, Kit> KITS = new HashMap<>();

    static {
        // Each addTo stores entries with Map.put, so if two kit classes register the same name,
        // the later call replaces the earlier one; this call order decides which kit wins.
        DemonKits.addTo(KITS);
        AngelKits.addTo(KITS);
        EgyptianKits.addTo(KITS);
        UndeadKits.addTo(KITS);
        OtherKits.addTo(KITS);
        NorseKits.addTo(KITS);
    }

    /**
     * Keys are card names matched exactly by forCard; values hold the two passive stats for the
     * stat ladder and the bond names handed to the profile. Map.ofEntries throws on a duplicate
     * key, so a repeated name would fail class initialization. A bond need not have its own entry:
     * "Asmodeus" is covered by HAND_WRITTEN instead.
     */
    private static final Map<String, Character> CHARACTERS = Map.ofEntries(
            // The angels.
            Map.entry("Metatron", ch(PassiveStat.HIT, PassiveStat.BYPASS, "Sandalphon", "Raziel", "Tzaphkiel")),
            Map.entry("Sandalphon", ch(PassiveStat.BLOCK, PassiveStat.REFLECT, "Metatron", "Gabriel", "Raphael")),
            Map.entry("Michael", ch(PassiveStat.PIERCE, PassiveStat.HIT, "Gabriel", "Raphael", "Belial")),
            Map.entry("Gabriel", ch(PassiveStat.HIT, PassiveStat.DODGE, "Michael", "Sandalphon", "Barkiel")),
            Map.entry("Raphael", ch(PassiveStat.BLOCK, PassiveStat.BYPASS, "Asmodeus", "Michael", "Barkiel")),
            Map.entry("Uriel", ch(PassiveStat.PIERCE, PassiveStat.HIT, "Michael", "Gabriel", "Barkiel")),
            Map.entry("Raziel", ch(PassiveStat.BYPASS, PassiveStat.DODGE, "Metatron", "Tzaphkiel", "Thoth")),
            Map.entry("Tzaphkiel", ch(PassiveStat.REFLECT, PassiveStat.BLOCK, "Raziel", "Khamael", "Metatron")),
            Map.entry("Tzadkiel", ch(PassiveStat.BLOCK, PassiveStat.REFLECT, "Khamael", "Michael", "Raziel")),
            Map.entry("Khamael", ch(PassiveStat.PIERCE, PassiveStat.HIT, "Tzadkiel", "Uriel", "Michael")),
            Map.entry("Haniel", ch(PassiveStat.DODGE, PassiveStat.BLOCK, "Ethereal Harvester", "Raphael", "Michael")),
            // The Egyptian gods.
            Map.entry("Ra", ch(PassiveStat.HIT, PassiveStat.BYPASS, "Horus", "Sekhmet", "Hathor")),
            Map.entry("Anubis", ch(PassiveStat.PIERCE, PassiveStat.BYPASS, "Osiris", "Thoth", "Isis")),
            Map.entry("Osiris", ch(PassiveStat.BLOCK, PassiveStat.REFLECT, "Isis", "Horus", "Set")),
            Map.entry("Isis", ch(PassiveStat.REFLECT, PassiveStat.BLOCK, "Osiris", "Horus", "Thoth")),
            Map.entry("Horus", ch(PassiveStat.HIT, PassiveStat.DODGE, "Set", "Isis", "Hathor")),
            Map.entry("Set", ch(PassiveStat.PIERCE, PassiveStat.HIT, "Osiris", "Horus", "Ra")),
            Map.entry("Thoth", ch(PassiveStat.BYPASS, PassiveStat.REFLECT, "Ra", "Isis", "Anubis")),
            Map.entry("Bastet", ch(PassiveStat.DODGE, PassiveStat.HIT, "Sekhmet", "Ra", "Hathor")),
            Map.entry("Sekhmet", ch(PassiveStat.PIERCE, PassiveStat.HIT, "Ra", "Hathor", "Ptah")),
            Map.entry("Hathor", ch(PassiveStat.REFLECT, PassiveStat.DODGE, "Ra", "Horus", "Sekhmet")),
            Map.entry("Ptah", ch(PassiveStat.BLOCK, PassiveStat.BYPASS, "Sekhmet", "Osiris", "Thoth")),
            Map.entry("Odin", ch(PassiveStat.PIERCE, PassiveStat.HIT)),
            // The great demons and their allies.
            Map.entry("Astaroth", ch(PassiveStat.BYPASS, PassiveStat.REFLECT, "Asmodeus", "Bael", "Set")),
            Map.entry("Bael", ch(PassiveStat.DODGE, PassiveStat.HIT, "Astaroth", "Gaap", "Belial")),
            Map.entry("Belial", ch(PassiveStat.PIERCE, PassiveStat.BLOCK, "Michael", "Bael", "Asmodeus")),
            Map.entry("Gaap", ch(PassiveStat.PIERCE, PassiveStat.HIT, "Bael", "Belial", "Asmodeus")),
            Map.entry("Stolas", ch(PassiveStat.HIT, PassiveStat.BYPASS, "Bael", "Belial", "Gaap")),
            Map.entry("Barkiel", ch(PassiveStat.DODGE, PassiveStat.HIT, "Raphael", "Gabriel", "Uriel")),
            Map.entry("Magmanician", ch(PassiveStat.HIT, PassiveStat.PIERCE, "Asmodeus", "Sandalphon", "Raphael")),
            Map.entry("Necro Warlord",
                    ch(PassiveStat.BLOCK, PassiveStat.PIERCE, "Necro Gladiator", "Necro Sorcerer", "Anubis")),
            Map.entry("Archfiend Dragon Knight",
                    ch(PassiveStat.PIERCE, PassiveStat.HIT, "Gaap", "Belial", "Asmodeus")),
            Map.entry("Sanguine Inquisitor",
                    ch(PassiveStat.PIERCE, PassiveStat.HIT, "Khamael", "Ethereal Harvester", "Archfiend Dragon Knight")),
            Map.entry("Ethereal Harvester",
                    ch(PassiveStat.DODGE, PassiveStat.PIERCE, "Haniel", "Khamael", "Anubis")),
            Map.entry("Aureate Sun Marshal",
                    ch(PassiveStat.BLOCK, PassiveStat.PIERCE, "Ember Vanguard", "Michael", "Ra")),
            Map.entry("Ember Vanguard",
                    ch(PassiveStat.PIERCE, PassiveStat.HIT, "Aureate Sun Marshal", "Michael", "Abyssal Star Eater")),
            Map.entry("Abyssal Star Eater",
                    ch(PassiveStat.DODGE, PassiveStat.REFLECT, "Aureate Sun Marshal", "Ember Vanguard", "Abyssal Guardian")),
            Map.entry("Abyssal Guardian",
                    ch(PassiveStat.BLOCK, PassiveStat.BYPASS, "Abaddon Reaper Disciple", "Anubis", "Uriel")),
            Map.entry("Abaddon Reaper Disciple",
                    ch(PassiveStat.PIERCE, PassiveStat.BYPASS, "Abyssal Guardian", "Necro Warlord", "Apep")),
            Map.entry("Serpent Tamer", ch(PassiveStat.BYPASS, PassiveStat.DODGE, "Gabriel", "Barkiel", "Astaroth")),
            Map.entry("Avasir", ch(PassiveStat.CRIT, PassiveStat.DODGE)),
            Map.entry("Blue Demon General", ch(PassiveStat.PIERCE, PassiveStat.HIT)),
            Map.entry("Demon Magus", ch(PassiveStat.BYPASS, PassiveStat.HIT)),
            Map.entry("Demon Interrogator", ch(PassiveStat.BYPASS, PassiveStat.PIERCE)),
            Map.entry("Binah Angel", ch(PassiveStat.REFLECT, PassiveStat.BYPASS)),
            Map.entry("Honorious Angel", ch(PassiveStat.BLOCK, PassiveStat.REFLECT)),
            Map.entry("Necro Mage", ch(PassiveStat.BYPASS, PassiveStat.DODGE)),
            Map.entry("Blood Bone Mage", ch(PassiveStat.BYPASS, PassiveStat.PIERCE)),
            Map.entry("Necro Gladiator", ch(PassiveStat.BLOCK, PassiveStat.PIERCE)),
            Map.entry("Necro Sorcerer", ch(PassiveStat.BYPASS, PassiveStat.HIT)),
            Map.entry("Shadow Mercenary", ch(PassiveStat.DODGE, PassiveStat.PIERCE)),
            Map.entry("Electric Bone Mage", ch(PassiveStat.HIT, PassiveStat.BYPASS)),
            Map.entry("Light Golem", ch(PassiveStat.BLOCK, PassiveStat.REFLECT)),
            Map.entry("Light Warrior", ch(PassiveStat.BLOCK, PassiveStat.PIERCE)),
            Map.entry("Tide Golem", ch(PassiveStat.BLOCK, PassiveStat.DODGE)),
            Map.entry("Frost Golem", ch(PassiveStat.BLOCK, PassiveStat.REFLECT)),
            Map.entry("Storm Golem", ch(PassiveStat.HIT, PassiveStat.PIERCE))
    );

    /** The Squire Cross-Bowman's hand-written kit. */
    private static AscensionProfile squireCrossbowman() {
        // One group label shared by every unlock and ability-stat grant in this ladder.
        String group = "Vigilance · Crossbow Line";
        // Nine steps in band order EPIC, LEGENDARY, GODLIKE with plus 1 to 3 in each, the same
        // layout the built ladders use; only GODLIKE +3 carries two grants, and the profile has no
        // bonds.
        return new AscensionProfile("Squire Cross-Bowman", true, List.of(
                step(CardRank.EPIC, 1, passive(PassiveStat.BLOCK, PassiveStat.BLOCK.stepPct())),
                step(CardRank.EPIC, 2, new Grant.Unlock(group, "Point Blank",
                        "+25% Crit on an enemy right beside him")),
                step(CardRank.EPIC, 3, base(BaseStat.ARMOUR, 1)),
                step(CardRank.LEGENDARY, 1, passive(PassiveStat.HIT, PassiveStat.HIT.stepPct())),
                step(CardRank.LEGENDARY, 2, new Grant.AbilityStat(group, "line", 1,
                        "Crossbow Line can add +1 more range")),
                step(CardRank.LEGENDARY, 3, new Grant.Unlock(group, "Squire Formation",
                        "allied archers beside him gain 5% Dodge")),
                step(CardRank.GODLIKE, 1, passive(PassiveStat.HIT, PassiveStat.HIT.stepPct())),
                step(CardRank.GODLIKE, 2, new Grant.Unlock(group, "Bodkin Bolts",
                        "each bolt ignores 1 armour")),
                step(CardRank.GODLIKE, 3, base(BaseStat.ATTACK, 1), base(BaseStat.ARMOUR, 1))),
                List.of()
        );
    }

    /** The Heavy line's kit — pierce-to-kill first, then a shot that wrecks shells. */
    private static AscensionProfile heavyCrossbowman() {
        // "pierce" is granted at EPIC +2 and GODLIKE +2, so a fully ascended card has +2 armour
        // ignored. "crush" is granted at LEGENDARY +2 and GODLIKE +3, adding 10 + 10 = 20 to the
        // Crushing Bolt unlocked at EPIC +3, so every crush boost comes after its unlock.
        String group = "Heavy Bolt";
        return new AscensionProfile("Heavy Crossbowman", true, List.of(
                step(CardRank.EPIC, 1, passive(PassiveStat.PIERCE, PassiveStat.PIERCE.stepPct())),
                step(CardRank.EPIC, 2, new Grant.AbilityStat(group, "pierce", 1, "+1 armour ignored")),
                step(CardRank.EPIC, 3, new Grant.Unlock(group, "Crushing Bolt",
                        "+20% Crit on a target with armour")),
                step(CardRank.LEGENDARY, 1, base(BaseStat.ARMOUR, 1)),
                step(CardRank.LEGENDARY, 2, new Grant.AbilityStat(group, "crush", 10,
                        "+10% Crushing Bolt Crit")),
                step(CardRank.LEGENDARY, 3, base(BaseStat.COOLDOWN, 1)),
                step(CardRank.GODLIKE, 1, passive(PassiveStat.HIT, PassiveStat.HIT.stepPct())),
                step(CardRank.GODLIKE, 2, new Grant.AbilityStat(group, "pierce", 1, "+1 armour ignored")),
                step(CardRank.GODLIKE, 3, base(BaseStat.ARMOUR, 1),
                        new Grant.AbilityStat(group, "crush", 10, "+10% Crushing Bolt Crit"))),
                List.of()
        );
    }

    /** Asmodeus's hand-written kit, built around his Infernal Brand. */
    private static AscensionProfile asmodeus() {
        // Every step pairs a base stat with a passive or brand grant, totalling 6 health, 3
        // attack, 2 armour and 1 cooldown. "vulnerable" comes at EPIC +2 and GODLIKE +3 for +2 in
        // all, and the brand's two unlocks land on plus 3 of EPIC and LEGENDARY. The bonds are
        // given here because Asmodeus has no CHARACTERS entry.
        String brand = "Infernal Brand";
        return new AscensionProfile("Asmodeus", true, List.of(
                step(CardRank.EPIC, 1, base(BaseStat.HEALTH, 2), passive(PassiveStat.HIT, PassiveStat.HIT.stepPct())),
                step(CardRank.EPIC, 2, base(BaseStat.ATTACK, 1),
                        new Grant.AbilityStat(brand, "vulnerable", 1, "+1 extra damage taken")),
                step(CardRank.EPIC, 3, base(BaseStat.HEALTH, 2),
                        new Grant.Unlock(brand, "Seventh Bridegroom",
                                "when a branded enemy dies, the brand leaps to the enemy nearest him")),
                step(CardRank.LEGENDARY, 1, base(BaseStat.ARMOUR, 1),
                        passive(PassiveStat.REFLECT, PassiveStat.REFLECT.stepPct())),
                step(CardRank.LEGENDARY, 2, base(BaseStat.ATTACK, 1),
                        new Grant.AbilityStat(brand, "bleed", 1, "+1 Bleeding")),
                step(CardRank.LEGENDARY, 3, base(BaseStat.COOLDOWN, 1),
                        new Grant.Unlock(brand, "King's Wrath", "branded enemies lose 10% Dodge and Block")),
                step(CardRank.GODLIKE, 1, base(BaseStat.HEALTH, 2), passive(PassiveStat.HIT, PassiveStat.HIT.stepPct())),
                step(CardRank.GODLIKE, 2, base(BaseStat.ATTACK, 1), new Grant.AbilityStat(brand, "turns", 1, "+1 turn")),
                step(CardRank.GODLIKE, 3, base(BaseStat.ARMOUR, 1),
                        new Grant.AbilityStat(brand, "vulnerable", 1, "+1 extra damage taken")))
                ,List.of("Raphael", "Bael", "Astaroth"));
    }

    /**
     * Band order for the built ladders, producing EPIC +1..+3, then LEGENDARY, then GODLIKE, the
     * order the hand-written lists also follow. Assigned after the maps above, so ladders may be
     * built only once class initialization is done, as forCard does; a call from an earlier
     * initializer would find this array still null.
     */
    private static final CardRank[] BANDS = {CardRank.EPIC, CardRank.LEGENDARY, CardRank.GODLIKE};

    /** The fallback: a kit shaped by the card's scaling axis alone. */
    static AscensionProfile generated(String name, ScalingAxis axis) {
        // A switch on a null enum throws, so a missing axis is treated as HEALTH, which lands in
        // the default branch along with any axis not named below.
        ScalingAxis scaling = axis == null ? ScalingAxis.HEALTH : axis;
        List<AscensionStep> steps = new ArrayList<>();
        for (CardRank band : BANDS) {
            // Per band, DAMAGE gives 6 health, 1 attack, Pierce and Hit; ABILITY gives 6 health, 1
            // armour, Hit and Dodge; HEALTH_AND_DAMAGE gives 6 health, 1 attack, Block and Pierce;
            // the default gives 8 health, 1 armour and Block. So a HEALTH card ends with 24 health
            // and 3 armour after all three bands.
            switch (scaling) {
                case DAMAGE -> {
                    steps.add(step(band, 1, base(BaseStat.HEALTH, 2), passive(PassiveStat.PIERCE, PassiveStat.PIERCE.stepPct())));
                    steps.add(step(band, 2, base(BaseStat.HEALTH, 2), passive(PassiveStat.HIT, PassiveStat.HIT.stepPct())));
                    steps.add(step(band, 3, base(BaseStat.ATTACK, 1), base(BaseStat.HEALTH, 2)));
                }
                case ABILITY -> {
                    steps.add(step(band, 1, base(BaseStat.HEALTH, 2), passive(PassiveStat.HIT, PassiveStat.HIT.stepPct())));
                    steps.add(step(band, 2, base(BaseStat.HEALTH, 2), passive(PassiveStat.DODGE, PassiveStat.DODGE.stepPct())));
                    steps.add(step(band, 3, base(BaseStat.HEALTH, 2), base(BaseStat.ARMOUR, 1)));
                }
                case HEALTH_AND_DAMAGE -> {
                    steps.add(step(band, 1, base(BaseStat.HEALTH, 2), passive(PassiveStat.BLOCK, PassiveStat.BLOCK.stepPct())));
                    steps.add(step(band, 2, base(BaseStat.HEALTH, 2), passive(PassiveStat.PIERCE, PassiveStat.PIERCE.stepPct())));
                    steps.add(step(band, 3, base(BaseStat.ATTACK, 1), base(BaseStat.HEALTH, 2)));
                }
                default -> {
                    steps.add(step(band, 1, base(BaseStat.HEALTH, 2), passive(PassiveStat.BLOCK, PassiveStat.BLOCK.stepPct())));
                    steps.add(step(band, 2, base(BaseStat.HEALTH, 4)));
                    steps.add(step(band, 3, base(BaseStat.HEALTH, 2), base(BaseStat.ARMOUR, 1)));
                }
            }
        }
        // Marked false and given no bonds, unlike the hand-written and character ladders.
        return new AscensionProfile(name, false, steps, List.of());
    }

    /**
     * The grants pass through List.of, so a null grant throws NullPointerException here; plus is
     * stored as given with no range check.
     */
    private static AscensionStep step(CardRank rank, int plus, Grant... grants) {
        return new AscensionStep(rank, plus, List.of(grants));
    }

    /**
     * Amounts used in this file are 1 for attack, armour and cooldown, and 2 or 4 for health.
     */
    private static Grant base(BaseStat s, int n) {
        return new Grant.Base(s, n);
    }

    /**
     * Every caller in this file passes the stat's own stepPct() as n.
     */
    private static Grant passive(PassiveStat s, int n) {
        return new Grant.Passive(s, n);
    }
}

/*
 * Catalogue of wearable gear: each constant ties a GearSet, a rank, a slot, a display name and an
 * art file stem to a fixed list of grants. statsText joins the descriptions of a piece's grants.
 * linesFor turns a worn collection into display text, and grantsFor turns it into the grants to
 * apply. Both walk the worn pieces first and then ask each GearSet, in declaration order, whether
 * the wearer has completed it, so the text and the applied grants follow the same order.
 */
package org.example.kardgame.campaign.model;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.stream.Collectors;

import org.example.kardgame.gameplay.model.ascension.BaseStat;
import org.example.kardgame.gameplay.model.ascension.Grant;
import org.example.kardgame.gameplay.model.ascension.PassiveStat;
import org.example.kardgame.gameplay.model.enums.CardRank;

/**
 * Worn gear: each piece belongs to a set and a slot and carries its grants.
 */
public enum Equipment {

    // --- Asmodeus set ---------------------------------------------------------
    ASMODEUS_WEAPON(GearSet.ASMODEUS, CardRank.LEGENDARY, EquipSlot.WEAPON, "Wrathwheel", "asmodeus_weapon",
            new Grant.Base(BaseStat.ATTACK, 1), new Grant.Passive(PassiveStat.PIERCE, 10)),
    /**
     * Each set here has one piece per slot: weapon, helm, armour and amulet.
     */
    ASMODEUS_HELM(GearSet.ASMODEUS, CardRank.LEGENDARY, EquipSlot.HELM, "Crown of the Three Kings", "asmodeus_helm",
            new Grant.Base(BaseStat.HEALTH, 2), new Grant.Passive(PassiveStat.REFLECT, 5)),
    /**
     * Carries three grants, while the other pieces carry two; grants is varargs, so any count is
     * accepted.
     */
    ASMODEUS_ARMOUR(GearSet.ASMODEUS, CardRank.LEGENDARY, EquipSlot.ARMOUR, "Serpent Mantle", "asmodeus_armour",
            new Grant.Base(BaseStat.HEALTH, 3), new Grant.Base(BaseStat.ARMOUR, 1),
            new Grant.Passive(PassiveStat.BLOCK, 10)),
    ASMODEUS_AMULET(GearSet.ASMODEUS, CardRank.LEGENDARY, EquipSlot.AMULET, "Eye of Ashmedai", "asmodeus_amulet",
            new Grant.Passive(PassiveStat.HIT, 5), new Grant.Passive(PassiveStat.BYPASS, 5)),

    // --- Wanderer set ---------------------------------------------------------
    WANDERER_WEAPON(GearSet.WANDERER, CardRank.EPIC, EquipSlot.WEAPON, "Wanderer's Blade", "wanderer_weapon",
            new Grant.Base(BaseStat.ATTACK, 1), new Grant.Passive(PassiveStat.HIT, 5)),
    WANDERER_ARMOUR(GearSet.WANDERER, CardRank.EPIC, EquipSlot.ARMOUR, "Wanderer's Coat", "wanderer_armour",
            new Grant.Base(BaseStat.HEALTH, 4), new Grant.Base(BaseStat.ARMOUR, 1)),
    /**
     * Listed after WANDERER_ARMOUR, unlike the Asmodeus order; declaration order only affects
     * values() and ordinal, not the set logic shown here.
     */
    WANDERER_HELM(GearSet.WANDERER, CardRank.EPIC, EquipSlot.HELM, "Wanderer's Hood", "wanderer_helm",
            new Grant.Base(BaseStat.HEALTH, 2), new Grant.Passive(PassiveStat.DODGE, 5)),
    WANDERER_AMULET(GearSet.WANDERER, CardRank.EPIC, EquipSlot.AMULET, "Wanderer's Charm", "wanderer_amulet",
            new Grant.Passive(PassiveStat.BLOCK, 5), new Grant.Passive(PassiveStat.CRIT_RES, 5));

    private final GearSet set;
    private final CardRank rank;
    private final EquipSlot slot;
    private final String displayName;
    private final String art;
    private final List<Grant> grants;

    /**
     * grants arrives as varargs and is turned into a list, so a constant with no grants would get
     * an empty list.
     */
    Equipment(GearSet set, CardRank rank, EquipSlot slot, String displayName, String art, Grant... grants) {
        this.set = set;
        this.rank = rank;
        this.slot = slot;
        this.displayName = displayName;
        this.art = art;
        // List.of makes the grant list unmodifiable and rejects a null grant when the enum is
        // initialised.
        this.grants = List.of(grants);
    }

    public GearSet set() { return set; }
    public CardRank rank() { return rank; }
    public EquipSlot slot() { return slot; }
    public String displayName() { return displayName; }
    /** Resource path of the item's art. */
    public String artPath() { return "/items/equipment/" + art + ".png"; }
    public List<Grant> grants() { return grants; }

    /**
     * Joins each grant's describe text with ", "; for example, WANDERER_WEAPON yields its attack
     * text, then ", ", then its hit text, and a piece without grants would yield "".
     */
    public String statsText() {
        return grants.stream().map(Grant::describe).collect(Collectors.joining(", "));
    }

    /**
     * One line per worn piece, plus one for each set the wearer has completed.
     */
    public static List<String> linesFor(String wearer, Collection<Equipment> worn) {
        // The lines come out in two groups: worn pieces first, in the collection's iteration
        // order, then completed sets.
        List<String> out = new ArrayList<>();
        // A piece that appears twice in worn produces two lines.
        for (Equipment e : worn) out.add(e.displayName + ": " + e.statsText());
        // Every GearSet is checked against the same wearer and worn collection, so a set line
        // appears only when complete returns true.
        for (GearSet s : GearSet.values())
            if (s.complete(wearer, worn))
                out.add(s.displayName() + ". " + s.bonusText());
        return out;
    }

    /** All grants of the worn pieces plus the full-set bonus of every completed set. */
    public static List<Grant> grantsFor(String wearer, Collection<Equipment> worn) {
        // Mirrors linesFor, but collects grant objects instead of text, using the same order of
        // pieces and sets.
        List<Grant> out = new ArrayList<>();
        // A duplicated piece contributes its grants twice.
        for (Equipment e : worn) out.addAll(e.grants);
        for (GearSet s : GearSet.values())
            if (s.complete(wearer, worn)) out.addAll(s.fullSet());
        return out;
    }
}

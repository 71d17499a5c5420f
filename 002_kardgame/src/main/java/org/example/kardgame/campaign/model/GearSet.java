package org.example.kardgame.campaign.model;

import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import org.example.kardgame.gameplay.model.ascension.Grant;

/** A named gear set: which pieces complete it and which champion may claim its bonus. */
public enum GearSet {

    ASMODEUS("Regalia of Asmodeus", "Asmodeus",
            new Grant.AbilityStat("Infernal Brand", "bleed", 1, "+1 Bleeding"),
            new Grant.AbilityStat("Infernal Brand", "turns", 1, "brand lasts +1 turn")),

    /** Mockup set with no champion, and so no set bonus. */
    WANDERER("Wanderer's Kit (mockup)", null);

    private final String displayName;
    private final String champion;            // null = no champion-locked set bonus
    private final List<Grant> fullSet;

    GearSet(String displayName, String champion, Grant... fullSet) {
        this.displayName = displayName;
        this.champion = champion;
        // List.of rejects null grants. With no grants, as for WANDERER, the list is empty and
        // immutable.
        this.fullSet = List.of(fullSet);
    }

    public String displayName() { return displayName; }
    public String champion() { return champion; }
    public List<Grant> fullSet() { return fullSet; }

    /** The pieces that make up this set. */
    public List<Equipment> pieces() {
        // Set membership is declared on each Equipment, so this scans every piece on every call.
        return Arrays.stream(Equipment.values())
                .filter(e -> e.set() == this)
                .toList();
    }

    /** True when {@code wearer} is this set's champion and wears every piece. */
    public boolean complete(String wearer, Collection<Equipment> worn) {
        // A set without a champion is never complete. A set with no pieces is complete for its
        // champion, because containsAll on an empty list is true.
        return champion != null && champion.equals(wearer) && worn.containsAll(pieces());
    }

    /** The set bonus as one readable sentence. */
    public String bonusText() {
        if (champion == null || fullSet.isEmpty()) return "No set bonus.";
        StringBuilder out = new StringBuilder("Full set on " + champion + ": ");
        for (int i = 0; i < fullSet.size(); i++) {
            String d = fullSet.get(i).describe();
            // After the first grant, text up to and including the first ": " is cut, so the shared
            // prefix shows once. With no ": ", indexOf gives -1 and only the first character is
            // cut.
            out.append(i == 0 ? d : d.substring(d.indexOf(": ") + 2))
               .append(i < fullSet.size() - 1 ? ", " : ".");
        }
        return out.toString();
    }
}

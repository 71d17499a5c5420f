package org.example.kardgame.reputation.model;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.util.ArrayList;
import java.util.List;

import org.example.kardgame.gameplay.model.enums.races.CreatureRace;
import org.example.kardgame.gameplay.model.enums.races.FoldedRaces;
import org.example.kardgame.gameplay.model.spell.mythos.SkillClass;

/**
 * A reputation track: either a creature {@link CreatureRace race} or a {@link SkillClass} (minus the boss
 * class). Built via {@link #of} and {@link #all}, so exactly one of {@code race}/{@code skillClass} is set.
 */
public record RepTrack(CreatureRace race, SkillClass skillClass) {

    /**
     * Race tracks never have a class set, so isRace() relies on race being non-null.
     */
    public static RepTrack of(CreatureRace race) { return new RepTrack(race, null); }

    /** The boss class is excluded — it has no reputation track. */
    public static RepTrack of(SkillClass skillClass) {
        // Callers must handle null, because BOSS yields no track. all() skips BOSS before calling
        // this.
        return skillClass == SkillClass.BOSS ? null : new RepTrack(null, skillClass);
    }

    /** Every earnable track: all races, then all non-boss classes. */
    public static List<RepTrack> all() {
        // The order is races first, then classes, each in enum declaration order.
        List<RepTrack> out = new ArrayList<>();
        for (CreatureRace r : CreatureRace.values()) out.add(of(r));
        for (SkillClass c : SkillClass.values()) if (c != SkillClass.BOSS) out.add(of(c));
        return out;
    }

    @JsonIgnore
    public boolean isRace() { return race != null; }

    /** Human-readable track name for the UI. */
    public String displayName() { return isRace() ? race.getDisplayName() : skillClass.displayName(); }

    /** Stable string token for the track. */
    public String key() { return isRace() ? "RACE:" + race.name() : "CLASS:" + skillClass.name(); }

    /**
     * Reverses key(). It returns null for a null key, an unknown prefix, an unknown enum name, or
     * the BOSS class.
     */
    public static RepTrack fromKey(String key) {
        if (key == null) return null;
        try {
            if (key.startsWith("RACE:")) return of(FoldedRaces.valueOf(key.substring(5)));
            if (key.startsWith("CLASS:")) return of(SkillClass.valueOf(key.substring(6)));
        } catch (IllegalArgumentException ignored) {}
        return null;
    }
}

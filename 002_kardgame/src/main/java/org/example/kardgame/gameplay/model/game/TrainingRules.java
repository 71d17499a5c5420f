/*
 * Records which player seats are idle and which are empty in a training game, and answers per-seat
 * queries. A seat that is empty also counts as idle.
 */
package org.example.kardgame.gameplay.model.game;

import java.util.EnumSet;
import java.util.Set;

import org.example.kardgame.gameplay.model.enums.PlayerId;

public final class TrainingRules {

    private final Set<PlayerId> idleSeats;
    private final Set<PlayerId> emptySeats;

    public TrainingRules(Set<PlayerId> idleSeats, Set<PlayerId> emptySeats) {
        // EnumSet.copyOf rejects an empty collection that is not itself an EnumSet, so empty
        // inputs get noneOf instead. Copying also means later changes to the caller's sets do not
        // reach these rules.
        this.idleSeats = idleSeats.isEmpty() ? EnumSet.noneOf(PlayerId.class) : EnumSet.copyOf(idleSeats);
        this.emptySeats = emptySeats.isEmpty() ? EnumSet.noneOf(PlayerId.class) : EnumSet.copyOf(emptySeats);
    }

    /**
     * Returns the stored set itself, not a copy, so changing the result changes what isIdle and
     * isEmpty report.
     */
    public Set<PlayerId> idleSeats() {
        return idleSeats;
    }

    public Set<PlayerId> emptySeats() {
        return emptySeats;
    }

    /**
     * A seat listed only as empty still counts as idle, so isIdle is true whenever isEmpty is
     * true.
     */
    public boolean isIdle(PlayerId id) {
        return idleSeats.contains(id) || emptySeats.contains(id);
    }

    public boolean isEmpty(PlayerId id) {
        return emptySeats.contains(id);
    }
}

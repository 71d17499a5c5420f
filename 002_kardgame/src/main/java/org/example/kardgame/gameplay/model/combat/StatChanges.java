package org.example.kardgame.gameplay.model.combat;

import org.example.kardgame.gameplay.model.ascension.PassiveStat;
import org.example.kardgame.gameplay.model.card.CreatureCard;

/**
 * Reports passive-stat changes made to creatures to a single listener. With no listener set, reports are ignored.
 */
public final class StatChanges {

    /**
     * Only one listener is held; passing null to listen() silences reports.
     */
    private static Listener listener;

    private StatChanges() {}

    /** Sets the one listener, replacing any previous one. */
    public static void listen(Listener newListener) {
        listener = newListener;
    }

    /** Reports a change of the stat whose modifier key is {@code key}. A zero delta has nothing to show. */
    public static void report(CreatureCard target, String key, int delta) {
        if (listener == null || target == null || delta == 0) return;
        // Stats are scanned in declaration order, and the first with a matching modifier key is
        // reported. An unmatched key is dropped silently.
        for (PassiveStat stat : PassiveStat.values())
            if (stat.modifierKey().equals(key)) { listener.changed(target, stat, delta); return; }
    }

    public interface Listener {
        void changed(CreatureCard target, PassiveStat stat, int delta);
    }
}

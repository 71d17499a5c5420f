package org.example.kardgame.gameplay.model.combat;

import org.example.kardgame.gameplay.model.card.CreatureCard;

/**
 * Reports voice cues for creatures to a single listener, in the same shape as {@link StatChanges}. With no listener
 * set, reports are ignored; which line a cue becomes is up to the listener.
 */
public final class VoiceCues {

    /**
     * Only one listener is held; passing null to listen() silences cues.
     */
    private static Listener listener;

    private VoiceCues() {}

    /** Sets the one listener, replacing any previous one. */
    public static void listen(Listener newListener) {
        listener = newListener;
    }

    /** Reports {@code cue} for {@code speaker}; null speakers or cues are ignored. */
    public static void report(CreatureCard speaker, String cue) {
        if (listener == null || speaker == null || cue == null) return;
        listener.cue(speaker, cue);
    }

    public interface Listener {
        void cue(CreatureCard speaker, String cue);
    }
}

package org.example.kardgame.gameplay.model.ability;

import java.util.ArrayDeque;
import java.util.Collections;
import java.util.Deque;
import java.util.IdentityHashMap;
import java.util.Set;

import org.example.kardgame.gameplay.model.card.CreatureCard;
import org.example.kardgame.gameplay.model.game.GameState;

/**
 * Carries which creature is currently acting through its ability down the call
 * stack, so helper effects can tell who cast them.
 */
public final class AbilityContext {

    /** One entry of the acting stack. */
    public static final class Frame {
        public final CreatureCard caster;
        public final GameState game;
        /** Creatures that reflected this effect so far. */
        public final Set<CreatureCard> reflectedBy = Collections.newSetFromMap(new IdentityHashMap<>());
        /** Chain-log size when this frame began. */
        public final int chainStart;

        Frame(CreatureCard caster, GameState game) {
            this.caster = caster;
            this.game = game;
            // Records where the chain log stood on entry. The NONE sentinel has no game and
            // records 0.
            this.chainStart = game == null ? 0 : game.chainSize();
        }
    }

    /** Sentinel marking a suspended context so nested code sees "no caster". */
    private static final Frame NONE = new Frame(null, null);

    /**
     * Pushed and popped in pairs by run and suspend. The finally blocks keep it balanced even when
     * body throws.
     */
    private static final Deque<Frame> STACK = new ArrayDeque<>();

    private AbilityContext() {
    }

    /** Runs {@code body} with {@code caster} set as the one acting. */
    public static void run(CreatureCard caster, GameState game, Runnable body) {
        STACK.push(new Frame(caster, game));
        try {
            body.run();
        } finally {
            STACK.pop();
        }
    }

    /** Runs {@code body} with no one acting. */
    public static void suspend(Runnable body) {
        // Frames pushed earlier stay on the stack but are hidden. current() reports nothing until
        // this pops, then the outer caster is visible again.
        STACK.push(NONE);
        try {
            body.run();
        } finally {
            STACK.pop();
        }
    }

    /** The live top frame, or {@code null} when nothing is acting. */
    public static Frame current() {
        Frame f = STACK.peek();
        // Any frame with a null caster reads as "nothing acting", including NONE and run(null,
        // ...).
        return f == null || f.caster == null ? null : f;
    }

    /** The creature whose ability is executing right now, or {@code null}. */
    public static CreatureCard caster() {
        Frame f = current();
        return f == null ? null : f.caster;
    }
}

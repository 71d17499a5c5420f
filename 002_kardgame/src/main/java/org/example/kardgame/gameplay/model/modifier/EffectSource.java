/*
 * Tracks which card is currently producing effects. run pushes the card onto a static stack for
 * the length of the body, and current reports the top of that stack. When nothing has been pushed,
 * current falls back to AbilityContext.caster(). Modifier reads current() when it is created, and
 * ModifierBag reads it when it refreshes a modifier.
 */
package org.example.kardgame.gameplay.model.modifier;

import java.util.ArrayDeque;
import java.util.Deque;

import org.example.kardgame.gameplay.model.ability.AbilityContext;
import org.example.kardgame.gameplay.model.card.Card;

public final class EffectSource {

    /**
     * There is one stack shared by all callers. Nested run calls stack up, so the innermost card
     * is current until its body returns.
     */
    private static final Deque<Card> CASTING = new ArrayDeque<>();

    private EffectSource() {
    }

    /**
     * The pop is in finally, so the stack is restored even if the body throws. ArrayDeque does not
     * accept null, so a null card throws before the body runs.
     */
    public static void run(Card card, Runnable body) {
        CASTING.push(card);
        try {
            body.run();
        } finally {
            CASTING.pop();
        }
    }

    public static Card current() {
        if (!CASTING.isEmpty()) return CASTING.peek();
        return AbilityContext.caster();
    }
}

/*
 * A keyed integer value with a turn countdown and the card it came from. tick counts the turns
 * down, and PERMANENT (-1) is never counted.
 */
package org.example.kardgame.gameplay.model.modifier;

import org.example.kardgame.gameplay.model.card.Card;

public final class Modifier {

    public static final int PERMANENT = -1;

    private final String key;
    private int value;
    private int turnsRemaining;
    /**
     * Field initialisers run before the constructor body, so every new modifier records whichever
     * card EffectSource reports at the moment it is built.
     */
    private Card source = EffectSource.current();

    public Modifier(String key, int value, int turnsRemaining) {
        this.key = key;
        this.value = value;
        this.turnsRemaining = turnsRemaining;
    }

    public String key() { return key; }
    public int value() { return value; }
    public int turnsRemaining() { return turnsRemaining; }
    public Card source() { return source; }
    public void setSource(Card card) { this.source = card; }
    public void setValue(int value) { this.value = value; }
    public void setTurnsRemaining(int turnsRemaining) { this.turnsRemaining = turnsRemaining; }

    /**
     * Examples: 2 becomes 1 and returns false; 1 becomes 0 and returns true; 0 stays 0 and returns
     * true. Any negative value other than PERMANENT is not decremented and counts as expired.
     */
    public boolean tick() {
        if (turnsRemaining == PERMANENT) return false;
        if (turnsRemaining > 0) turnsRemaining--;
        return turnsRemaining <= 0;
    }
}

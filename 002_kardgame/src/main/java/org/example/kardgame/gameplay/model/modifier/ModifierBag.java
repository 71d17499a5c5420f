/*
 * Stores a unit's modifiers twice: in one insertion-ordered list and in an index by key. Every
 * method that adds or removes updates both, so the two always hold the same modifiers. Stat keys
 * stack, because add appends and sum totals every entry for a key. applyStatus and refreshOrAdd
 * instead merge into the first entry for the key. tick counts every modifier down and drops those
 * that expire. absorbShield uses up the SHIELDED value before damage passes through.
 */
package org.example.kardgame.gameplay.model.modifier;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

public final class ModifierBag {

    private final List<Modifier> mods = new ArrayList<>();

    /**
     * Each list holds the same Modifier objects that are in mods, in the order they were added. A
     * key whose list is emptied through remove(Modifier) or tick is dropped from the map.
     */
    private final Map<String, List<Modifier>> byKey = new HashMap<>();

    /**
     * Adds up every entry for the key, and returns 0 for an unknown key. For example, DAMAGE_BONUS
     * entries of 2 and 3 give 5.
     */
    public int sum(String key) {
        List<Modifier> list = byKey.get(key);
        if (list == null) return 0;
        int total = 0;
        for (Modifier m : list) total += m.value();
        return total;
    }

    public boolean has(String key) {
        List<Modifier> list = byKey.get(key);
        return list != null && !list.isEmpty();
    }

    public boolean hasStatus(Status s) { return has(s.key()); }

    /**
     * Reads only the first entry for the status. Entries added later through add are ignored here.
     */
    public int statusTurns(Status s) {
        List<Modifier> list = byKey.get(s.key());
        return list == null || list.isEmpty() ? 0 : list.get(0).turnsRemaining();
    }

    public int statusValue(Status s) { return sum(s.key()); }

    /**
     * A read-only view over the live list, so it reflects later adds and removals.
     */
    public List<Modifier> all() {
        return Collections.unmodifiableList(mods);
    }

    /**
     * Allows duplicate keys: a second modifier with the same key is appended and counts toward
     * sum.
     */
    public void add(Modifier m) {
        mods.add(m);
        byKey.computeIfAbsent(m.key(), k -> new ArrayList<>()).add(m);
    }

    /**
     * SHIELD_LOCK blocks new SHIELDED entirely. An existing entry keeps the larger value and the
     * larger turn count: 3 for 2 turns, merged with 5 for 1 turn, becomes 5 for 2 turns. Because
     * PERMANENT is -1, Math.max(-1, 3) gives 3, so merging a timed status into a permanent one
     * makes it timed. The source changes only if EffectSource reports a card.
     */
    public void applyStatus(Status s, int value, int turns) {
        if (s == Status.SHIELDED && hasStatus(Status.SHIELD_LOCK)) return;
        List<Modifier> list = byKey.get(s.key());
        if (list != null && !list.isEmpty()) {
            Modifier existing = list.get(0);
            existing.setValue(Math.max(existing.value(), value));
            existing.setTurnsRemaining(Math.max(existing.turnsRemaining(), turns));
            if (EffectSource.current() != null) existing.setSource(EffectSource.current());
        } else {
            add(new Modifier(s.key(), value, turns));
        }
    }

    /**
     * Uses the same merge as applyStatus, for any key, without the SHIELD_LOCK check.
     */
    public void refreshOrAdd(String key, int value, int turns) {
        List<Modifier> list = byKey.get(key);
        if (list != null && !list.isEmpty()) {
            Modifier existing = list.get(0);
            existing.setValue(Math.max(existing.value(), value));
            existing.setTurnsRemaining(Math.max(existing.turnsRemaining(), turns));
            if (EffectSource.current() != null) existing.setSource(EffectSource.current());
        } else {
            add(new Modifier(key, value, turns));
        }
    }

    /**
     * Drops every modifier under the key from both structures in one step.
     */
    public void remove(String key) {
        List<Modifier> list = byKey.remove(key);
        if (list != null) mods.removeAll(list);
    }

    public void removeStatus(Status s) { remove(s.key()); }

    /**
     * Does nothing when the object is not in the bag. Otherwise it also drops the key from the
     * index once its last entry is gone.
     */
    public void remove(Modifier m) {
        if (!mods.remove(m)) return;
        List<Modifier> list = byKey.get(m.key());
        if (list != null) {
            list.remove(m);
            if (list.isEmpty()) byKey.remove(m.key());
        }
    }

    /**
     * Iterates over a copy because remove changes mods, and changing the list being iterated would
     * throw ConcurrentModificationException. Returns how many modifiers were removed.
     */
    public int removeIf(Predicate<Modifier> test) {
        int n = 0;
        for (Modifier m : new ArrayList<>(mods)) {
            if (test.test(m)) {
                remove(m);
                n++;
            }
        }
        return n;
    }

    /**
     * Only the first SHIELDED entry absorbs damage. A shield of 10 hit for 4 drops to 6 and
     * returns 0. A shield of 3 hit for 7 absorbs 3, is removed, and returns 4. With no shield, the
     * full amount is returned.
     */
    public int absorbShield(int amount) {
        List<Modifier> list = byKey.get(Status.SHIELDED.key());
        if (list == null || list.isEmpty()) return amount;
        Modifier shield = list.get(0);
        int absorbed = Math.min(shield.value(), amount);
        shield.setValue(shield.value() - absorbed);
        if (shield.value() <= 0) removeStatus(Status.SHIELDED);
        return amount - absorbed;
    }

    /**
     * Removes through the iterator so that mods can change during the loop. Expired modifiers are
     * also taken out of the index, and an emptied key is dropped.
     */
    public void tick() {
        Iterator<Modifier> it = mods.iterator();
        while (it.hasNext()) {
            Modifier m = it.next();
            boolean expired = m.tick();
            if (expired) {
                it.remove();
                List<Modifier> list = byKey.get(m.key());
                if (list != null) {
                    list.remove(m);
                    if (list.isEmpty()) byKey.remove(m.key());
                }
            }
        }
    }

    public void clear() {
        mods.clear();
        byKey.clear();
    }
}

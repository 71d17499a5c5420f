package org.example.kardgame.shop.model;

import java.util.Collections;
import java.util.Map;
import java.util.TreeMap;

/**
 * Owned card copies, card key to count. Mutations notify the onChange hook,
 * like {@link PlayerWallet}.
 */
public class CardInventory {

    /**
     * TreeMap keeps all() in key order.
     */
    private final Map<String, Integer> cards = new TreeMap<>();
    private Runnable onChange = () -> {};

    // ---- persistence hook ----------------------------------------------
    public void setOnChange(Runnable onChange) {
        // A null hook becomes a no-op, so mutations call run() without a null check.
        this.onChange = onChange == null ? () -> {} : onChange;
    }

    /** Load saved counts without notifying the hook; non-positive counts are skipped. */
    public void replaceAll(Map<String, Integer> saved) {
        cards.clear();
        // Null, zero and negative counts are dropped, so loaded entries are always positive.
        saved.forEach((k, n) -> { if (n != null && n > 0) cards.put(k, n); });
    }

    /**
     * Same filtering as replaceAll, then one hook call.
     */
    public void mirror(Map<String, Integer> from) {
        replaceAll(from);
        onChange.run();
    }

    // ---- reads ---------------------------------------------------------
    public int count(String key) {
        return cards.getOrDefault(key, 0);
    }

    public int total() {
        return cards.values().stream().mapToInt(Integer::intValue).sum();
    }

    public Map<String, Integer> all() {
        // Read-only view over the live map, so it shows later changes.
        return Collections.unmodifiableMap(cards);
    }

    // ---- mutations -----------------------------------------------------
    public void add(String key, int n) {
        // An absent key starts at n, and any existing count is summed.
        cards.merge(key, n, Integer::sum);
        onChange.run();
    }

    /**
     * Remove copies, failing (without mutating) if short.
     *
     * @throws IllegalStateException if the player owns fewer than {@code n}.
     */
    public void remove(String key, int n) {
        // Checked before any change, so a failed removal leaves the map untouched and the hook
        // uncalled.
        int have = count(key);
        if (have < n) {
            throw new IllegalStateException(
                    "You have " + have + " of that card, not " + n + ".");
        }
        // Taking every copy drops the key instead of storing 0.
        if (have == n) cards.remove(key);
        else cards.put(key, have - n);
        onChange.run();
    }
}

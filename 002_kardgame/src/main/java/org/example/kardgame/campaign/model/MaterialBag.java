package org.example.kardgame.campaign.model;

import java.util.Collections;
import java.util.Map;
import java.util.TreeMap;

/**
 * Forge materials on the account: key to count, with no cap. Spending is
 * all-or-nothing. The key space is open - a material name, or a sigil key.
 */
public class MaterialBag {

    /**
     * TreeMap keeps keys sorted for all() and rejects null keys.
     */
    private final Map<String, Integer> items = new TreeMap<>();

    public int count(String material) {
        return items.getOrDefault(material, 0);
    }

    public void add(String material, int n) {
        // A zero or negative n is ignored, so add can never lower a count.
        if (n > 0) items.merge(material, n, Integer::sum);
    }

    public boolean has(Map<String, Integer> needs) {
        // An empty bill is always affordable.
        return needs.entrySet().stream()
                .allMatch(e -> count(e.getKey()) >= e.getValue());
    }

    public void require(Map<String, Integer> needs) {
        // Only the first shortfall, in the bill's iteration order, is reported.
        for (Map.Entry<String, Integer> e : needs.entrySet())
            if (count(e.getKey()) < e.getValue())
                throw new IllegalStateException("That needs " + e.getValue() + " "
                        + Material.nameOf(e.getKey())
                        + " \u2014 you have " + count(e.getKey()) + ".");
    }

    public void spend(Map<String, Integer> needs) {
        require(needs);                                 // all-or-nothing: the whole bill or nothing
        needs.forEach((k, n) -> {
            int left = count(k) - n;
            // Keys that reach zero are dropped, so all() lists only held items.
            if (left == 0) items.remove(k);
            else items.put(k, left);
        });
    }

    public void clear() {
        items.clear();
    }

    public Map<String, Integer> all() {
        // This is a read-only view that reflects later changes.
        return Collections.unmodifiableMap(items);
    }
}

package org.example.kardgame.shop.model;

import java.util.EnumMap;
import java.util.Map;

/**
 * Multi-currency wallet. Reads use the in-memory balances; mutations notify
 * the onChange hook, which may be left null.
 */
public class PlayerWallet {

    /**
     * Currencies never set read as 0 through balance().
     */
    private final Map<Currency, Integer> balances = new EnumMap<>(Currency.class);
    private Runnable onChange;
    
    /** When set, gems payments are taken from rubies instead. */
    private boolean payWithRubies;

    // ---- persistence hook ----------------------------------------------
    public void setOnChange(Runnable onChange) {
        // Stored as given, so it may be null. changed() checks for that.
        this.onChange = onChange;
    }

    /** Load the persisted balance without triggering the persistence hook. */
    public void set(Currency c, int amount) {
        // No hook call, so loading does not trigger a save.
        balances.put(c, amount);
    }

    public int balance(Currency c) {
        return balances.getOrDefault(c, 0);
    }

    /** Replace all balances with {@code from} and notify the hook. */
    public void mirror(Map<Currency, Integer> from) {
        // Cleared first, so currencies missing from from read as 0 afterwards.
        balances.clear();
        balances.putAll(from);
        changed();
    }

    /** Arm or disarm paying gems prices with rubies (see {@link #payer}). */
    public void setPayWithRubies(boolean on) {
        this.payWithRubies = on;
    }

    /** Whether gems payments are currently taken from rubies. */
    public boolean payWithRubies() {
        return payWithRubies;
    }
    
    /**
     * The currency that actually pays for a {@code price} currency purchase —
     * the same currency unless rubies mode redirects gems to rubies.
     */
    public Currency payer(Currency price) {
        // Only GEMS is redirected. With rubies on, payer(GEMS) is RUBY and payer(GOLD) stays GOLD.
        return price == Currency.GEMS && payWithRubies ? Currency.RUBY : price;
    }

    // ---- mutations -----------------------------------------------------
    public void credit(Currency c, int amount) {
        balances.merge(c, amount, Integer::sum);
        changed();
    }

    public boolean canAfford(Currency c, int amount) {
        // Checks the paying currency, the same one debit takes from.
        return balance(payer(c)) >= amount;
    }

    /** Spend {@code amount} from the currency that pays for {@code price} ({@link #payer}). */
    public void debit(Currency price, int amount) {
        debitExact(payer(price), amount);
    }

    /**
     * Spend {@code amount} of {@code c} if affordable.
     *
     * @throws IllegalStateException if the balance is short.
     */
    public void debitExact(Currency c, int amount) {
        // Ignores rubies mode. The check comes before the write, so a short balance throws with
        // balances and hook untouched.
        if (balance(c) < amount) {
            throw new IllegalStateException(
                    "That costs " + c.format(amount) + " — you have " + c.format(balance(c)) + ".");
        }
        balances.put(c, balance(c) - amount);
        changed();
    }
    
	private void changed() {
		// Unlike CardInventory, the hook is not replaced by a no-op, hence the null check.
		if (onChange != null) {
			onChange.run();
		}
	}
}

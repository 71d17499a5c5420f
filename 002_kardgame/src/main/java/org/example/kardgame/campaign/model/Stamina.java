package org.example.kardgame.campaign.model;

import java.time.Duration;
import java.time.Instant;

/**
 * Energy for the descent. Regenerates lazily from a timestamp: no scheduler, and
 * the regen is measured against wall-clock time, not a running counter.
 */
public class Stamina {

    public static final int CAP = 150;
    public static final Duration REGEN = Duration.ofMinutes(6);

    /**
     * A new account starts full.
     */
    private int value = CAP;
    private Instant since = Instant.now();  // when the stamina below CAP began to recover

    /** Current stamina, after crediting whatever has regenerated since the last call. */
    public int current() {
        tick();
        return value;
    }

    public boolean canSpend(int amount) {
        return current() >= amount;
    }

    public void spend(int amount) {
        if (!canSpend(amount))
            throw new IllegalStateException("That costs " + amount + " stamina \u2014 you have "
                    + value + ". Enough in " + untilMinutes(amount) + " min.");
        if (value >= CAP) since = Instant.now();   // regen starts the moment it dips
        value -= amount;
    }

    /** Gives stamina back, up to the cap. */
    public void refund(int amount) {
        tick();
        value = Math.min(CAP, value + amount);
    }

    /** Whole minutes until {@code amount} is available (0 when it already is). */
    public long untilMinutes(int amount) {
        // Example: 2 short and 4 minutes into the period gives 2 * 6 - 4 = 8 minutes.
        int missing = Math.max(0, amount - current());
        if (missing == 0) return 0;
        long intoTick = Duration.between(since, Instant.now()).toMinutes();
        return missing * REGEN.toMinutes() - intoTick;
    }

    /** The two fields to persist - value and the regen anchor. */
    public int savedValue() { return value; }
    public Instant savedSince() { return since; }

    /** Restores saved state; regen resumes measured from {@code since}. */
    public void restore(int value, Instant since) {
        // value is clamped to 0..CAP. A null since restarts regen from now.
        this.value = Math.max(0, Math.min(CAP, value));
        this.since = since == null ? Instant.now() : since;
    }

    private void tick() {
        // While full, since tracks now, so a later dip starts a fresh six-minute period.
        if (value >= CAP) {
            since = Instant.now();
            return;
        }
        // Only whole periods count. After 20 minutes, 3 points are gained and the anchor moves 18
        // minutes, carrying 2 minutes forward.
        long gained = Duration.between(since, Instant.now()).toMillis() / REGEN.toMillis();
        if (gained <= 0) return;
        value = (int) Math.min(CAP, value + gained);
        // At the cap the anchor resets, so time spent full is never banked. Below the cap, the
        // partial period is kept.
        since = value >= CAP ? Instant.now() : since.plus(REGEN.multipliedBy(gained));
    }
}

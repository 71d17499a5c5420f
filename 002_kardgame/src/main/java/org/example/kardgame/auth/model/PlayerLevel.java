package org.example.kardgame.auth.model;

/** XP/Level formula. */
public final class PlayerLevel {

    public static final int MAX = 60;

    private PlayerLevel() {
    }

    /**
     * @param level  player's level, 1..60
     * @param into   XP gained within the current level
     * @param needed XP required to level up again
     */
    public record Progress(int level, int into, int needed) {
        public boolean maxed() {
            return level >= MAX;
        }
    }

    public static int of(UserAccount user) {
        // A null user counts as level 1.
        return user == null ? 1 : forExp(user.getExp());
    }

    public static Progress progress(UserAccount user) {
        int exp = user == null ? 0 : user.getExp();
        int level = forExp(exp);
        if (level >= MAX) {
            // At MAX, into and needed are both 0.
            return new Progress(MAX, 0, 0);
        }
        return new Progress(level, exp - totalFor(level), toNext(level));
    }

    /** Level for a given experience total; never above {@link #MAX}. */
    public static int forExp(int exp) {
        int level = 1;
        // Linear scan of at most 59 steps. Negative exp stays at level 1, and totalFor(60) =
        // 177000 is the cap.
        while (level < MAX && exp >= totalFor(level + 1)) {
            level++;
        }
        return level;
    }

    /** XP a player needs before reaching {@code level}. */
    public static int totalFor(int level) {
        // totalFor(2) = 100 and totalFor(3) = 300. totalFor(l + 1) - totalFor(l) = 100 * l, which
        // equals toNext(l).
        return 50 * level * (level - 1);
    }

    public static int toNext(int level) {
        return 100 * level;
    }
}

/*
 * Developer toggles and card bans live in two preferences nodes from GamePrefs: one keyed by
 * Toggle.key, and one whose keys are banned card names. Readers call on() and banned(). The static
 * onlineMatch flag short-circuits both, so an online match plays with shipped defaults and no
 * bans. Writes still reach preferences during a match and take effect once the flag is cleared.
 */
package org.example.kardgame.dev;

import java.util.Set;
import java.util.TreeSet;
import java.util.prefs.BackingStoreException;
import java.util.prefs.Preferences;

/**
 * The developer settings panel's on/off state and per-card bans, kept in local preferences.
 * During an online match every toggle reads as its shipped default and no card is banned.
 */
public final class DevSettings {

    /** Each entry: its {@link java.util.prefs.Preferences} key, the label shown in the dev
     *  panel, its description, and its <i>shipped</i> default. */
    public enum Toggle {
        /**
         * Key strings are stored preference names; renaming one orphans its saved value, since
         * on() then finds no entry and falls back to shipped.
         */
        ONE_ELITE_ON_BOARD("one_elite_on_board", "Unique elite creatures",
            "An elite creature (Epic and up) is unique: a player can't have two of the same one on the board at once, at any rank. Different elites can stand together. Turn off to test without the rule.", true),
        FALLEN_SWEPT("fallen_swept", "Fallen heroes lose their army",
            "When a hero or enemy player dies, every creature they control is swept from the board into their graveyard. No death abilities fire and nothing gets back up.", false),
        FALLEN_LOCKED_OUT("fallen_locked_out", "Fallen heroes stop playing",
            "When a hero or enemy player dies, they can't put any more cards on the board and don't draw, by turn or by ability. Their turn still passes.", false),
        STRATEGY_BOT("strategy_bot", "Bots play the strategy guide",
            "Every bot, at any difficulty, plays like the Battle Strategy Guide: Hard's look-ahead and skills, plus a body in every threatened row, Gabriel and "
                + "Metatron first, Bastet and Ptah last, Uriel, Bastet and Metatron held for their moment, auras with the attackers, walls in front and engines at the "
                + "back, and rows spread out against area damage. It ranks the enemy creatures by what they have done this match and threaten next, and goes after the "
                + "top one first with its placements and removal skills. In combat, its creatures with more than one enemy in reach hit the highest-ranked one instead "
                + "of the nearest (Taunt still comes first). Players' creatures keep the nearest-enemy rule.", false);
        private final String key;
        private final String label;
        private final String description;
        /**
         * Used when nothing is saved, and the only value used during an online match.
         */
        private final boolean shipped;
        Toggle(String key, String label, String description, boolean shipped) {
            this.key = key; this.label = label; this.description = description; this.shipped = shipped;
        }
        public String label() { return label; }
        public String description() { return description; }

        /** The rule's default setting. */
        public boolean shipped() { return shipped; }
    }

    /**
     * Both nodes are fetched once at class load, which also runs GamePrefs' copy from OLD_ROOT for
     * them.
     */
    private static final Preferences PREFS = GamePrefs.node("dev");
    private static final Preferences BANNED = GamePrefs.node("dev/banned");

    private DevSettings() {}

    /** True during an online match: toggles then read as shipped and bans are ignored. */
    private static volatile boolean onlineMatch;

    /**
     * volatile makes a change made on one thread visible to readers on other threads.
     */
    public static void setOnlineMatch(boolean on) { onlineMatch = on; }
    public static boolean onlineMatch() { return onlineMatch; }

    /** True if this toggle is currently on — the saved value, or the shipped default when
     *  never touched; always the shipped default during an online match. */
    public static boolean on(Toggle t) {
        if (onlineMatch) return t.shipped;
        return PREFS.getBoolean(t.key, t.shipped);
    }

    public static void set(Toggle t, boolean value) { PREFS.putBoolean(t.key, value); }

    /** Drops this machine's saved toggles — every toggle reads as shipped again. */
    public static void reset() {
        // Removing keys instead of writing shipped values lets a later change to an enum default
        // take effect on this machine.
        for (Toggle t : Toggle.values()) PREFS.remove(t.key);
    }

    // ---- per-card bans, stored in this machine's preferences ----

    /** True if this card is on the ban list. An online match never consults it. */
    public static boolean banned(String cardName) {
        // A null name is never banned; otherwise only a stored true marks a ban.
        return !onlineMatch && cardName != null && BANNED.getBoolean(cardName, false);
    }

    public static void setBanned(String cardName, boolean banned) {
        // Unbanning removes the key rather than storing false, so bannedNames, which lists keys,
        // holds only banned cards.
        if (banned) BANNED.putBoolean(cardName, true);
        else BANNED.remove(cardName);
    }

    /** Every banned card name, sorted; empty if the preferences can't be read. */
    public static Set<String> bannedNames() {
        try {
            // keys() gives the stored card names, and TreeSet orders them in natural String order.
            return new TreeSet<>(Set.of(BANNED.keys()));
        } catch (BackingStoreException e) {
            return new TreeSet<>();
        }
    }

    public static void clearBans() {
        // Iterates a copied set, so removing keys mid-loop does not disturb the loop; if keys
        // can't be read, nothing is cleared.
        for (String name : bannedNames()) BANNED.remove(name);
    }
}

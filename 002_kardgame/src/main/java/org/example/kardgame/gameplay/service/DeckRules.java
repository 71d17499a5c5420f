package org.example.kardgame.gameplay.service;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Function;

import org.example.kardgame.gameplay.model.card.Card;
import org.example.kardgame.gameplay.model.card.EgyptianGodCard;
import org.example.kardgame.gameplay.model.enums.PlayerClass;

/**
 * The rules a deck must satisfy to be a deck, and the reading of a deck code into a
 * selection.
 */
public final class DeckRules {

    /** Cards a main deck may hold. */
    public static final int MAX_DECK = 30;

    /** Cards a backup may hold. */
    public static final int MAX_BACKUP = 30;

    /** The most copies of any one card. */
    public static final int MAX_PER_CARD = 2;

    /** The fewest cards a deck may hold and still play. */
    public static final int MIN_TO_PLAY = 5;

    /** The most copies a deck code may claim of one card. */
    private static final int CODE_MAX_COUNT = 60;

    private DeckRules() { }

    /**
     * The first reason a selection cannot be a deck, or {@code null} when it can.
     *
     * @param selection card key to copies
     * @param lookup    resolves a card key to its card, or {@code null} when there is none
     * @param forPlay   whether the deck is about to be played, which also requires
     *                  {@link #MIN_TO_PLAY} cards
     */
    public static String problem(Map<String, Integer> selection,
                                 Function<String, Card> lookup, boolean forPlay) {
        if (selection == null) return forPlay ? tooFew(0) : null;
        int main = 0;
        int backup = 0;
        for (Map.Entry<String, Integer> e : selection.entrySet()) {
            // Rows with no copies are skipped before the key is checked, so a blank key with a
            // zero count passes.
            int n = e.getValue() == null ? 0 : e.getValue();
            if (n <= 0) continue;
            String key = e.getKey();
            if (key == null || key.isBlank()) return "That deck names a card that does not exist.";
            // Backup rows are looked up by their bare card key. The Apep ban below therefore
            // applies to the backup too.
            Card card = lookup.apply(DeckPersistence.unBackup(key));
            if (card == null) return "That deck names a card that does not exist.";
            if (EgyptianGodCard.isApep(card)) {
                return "Apep can't be put in a deck.";
            }
            // The limit applies per row, so a card's main key and its backup key may each hold
            // MAX_PER_CARD copies.
            if (n > MAX_PER_CARD) return "At most " + MAX_PER_CARD + " copies of " + card.getName() + ".";
            if (DeckPersistence.isBackupKey(key)) backup += n; else main += n;
        }
        if (main > MAX_DECK) return "A deck holds at most " + MAX_DECK + " cards. This one has " + main + ".";
        if (backup > MAX_BACKUP) return "Backup holds at most " + MAX_BACKUP + " cards. This one has " + backup + ".";
        // Only main-deck cards count toward MIN_TO_PLAY. The main limit is reported before the
        // backup limit.
        return forPlay && main < MIN_TO_PLAY ? tooFew(main) : null;
    }

    /** The answer when a deck is fewer than {@link #MIN_TO_PLAY} cards. */
    private static String tooFew(int main) {
        return "A deck needs at least " + MIN_TO_PLAY + " cards to play. This one has " + main + ".";
    }

    /** As {@link #problem}, thrown. */
    public static void check(Map<String, Integer> selection,
                             Function<String, Card> lookup, boolean forPlay) {
        String why = problem(selection, lookup, forPlay);
        if (why != null) throw new IllegalArgumentException(why);
    }

    /**
     * The cards in a deck code of the form {@code CLASS|key=n,key=n}.
     *
     * @throws IllegalArgumentException when the code is missing, names an unknown class,
     *                                  is damaged or claims too many copies of a card
     */
    public static Map<String, Integer> selectionOf(String deckCode) {
        if (deckCode == null) throw new IllegalArgumentException("That deck code is empty.");
        // Only the first '|' separates the class. A code with no bar is a class alone and gives an
        // empty selection.
        int bar = deckCode.indexOf('|');
        String cls = bar < 0 ? deckCode : deckCode.substring(0, bar);
        // The class must be a known one.
        try {
            PlayerClass.valueOf(cls);
        } catch (IllegalArgumentException e) {
            throw new IllegalArgumentException("That deck has an unknown class.");
        }
        Map<String, Integer> out = new LinkedHashMap<>();
        String body = bar < 0 ? "" : deckCode.substring(bar + 1);
        if (body.isEmpty()) return out;
        // The -1 keeps trailing empty entries. A trailing comma therefore fails as damaged rather
        // than being ignored.
        for (String entry : body.split(",", -1)) {
            // The last '=' is used, so a key may itself contain '='. A missing '=' or an empty key
            // is damaged.
            int eq = entry.lastIndexOf('=');
            if (eq <= 0) throw new IllegalArgumentException("That deck code is damaged.");
            int n;
            try {
                n = Integer.parseInt(entry.substring(eq + 1));
            } catch (NumberFormatException ex) {
                throw new IllegalArgumentException("That deck code is damaged.");
            }
            // Negative counts are rejected rather than read as zero.
            if (n < 0 || n > CODE_MAX_COUNT) {
                throw new IllegalArgumentException("That deck holds too many copies of one card.");
            }
            // Zero counts add no row. A key repeated in the code is summed, so a=40,a=30 is
            // rejected at 70.
            if (n != 0 && out.merge(entry.substring(0, eq), n, Integer::sum) > CODE_MAX_COUNT) {
                throw new IllegalArgumentException("That deck holds too many copies of one card.");
            }
        }
        return out;
    }
}

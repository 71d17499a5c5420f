/*
 * Turns a deck selection into a compact text code and back. encode writes the class name, a bar,
 * then key=count pairs, and ofCards builds that selection from card objects by counting copies per
 * key, filing backup cards under backup keys. decode splits the code on the bar and on commas,
 * sorts entries into main and backup maps by their key, and hands each map to DeckPersistence,
 * which loads the actual cards. mainCount totals the copies in a selection, leaving out backup
 * keys.
 */
package org.example.kardgame.net;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.example.kardgame.gameplay.model.card.Card;
import org.example.kardgame.gameplay.model.enums.PlayerClass;
import org.example.kardgame.gameplay.service.DeckPersistence;

/**
 * A deck as it travels over the wire.
 * A class plus a flat list of card keys, and the other side rebuilds the real objects through
 * {@link DeckPersistence}.
 *
 * Code: {@code CLASS|KEY=copies,KEY=copies}. Backup cards sit in the same list under their backup
 * keys.
 */
public final class DeckCode {

    /** a class with its main deck and backup deck, ready to hand to the engine */
    public record Built(PlayerClass playerClass, List<Card> deck, List<Card> backup) {}

    private DeckCode() {}

    /**
     * @param selection card key to copies; entries without a positive count are left out
     */
    public static String encode(PlayerClass cls, Map<String, Integer> selection) {
        // A null class is written as WARRIOR, so a code always starts with a class name;
        // encode(null, {A=2}) gives "WARRIOR|A=2".
        StringBuilder sb = new StringBuilder(cls == null ? PlayerClass.WARRIOR.name() : cls.name())
                .append('|');
        boolean first = true;
        for (Map.Entry<String, Integer> e : selection.entrySet()) {
            // Zero, negative and null counts are dropped, so a selection of only such entries
            // encodes to just "CLASS|".
            if (e.getValue() == null || e.getValue() <= 0) continue;
            if (!first) sb.append(',');
            sb.append(e.getKey()).append('=').append(e.getValue());
            first = false;
        }
        return sb.toString();
    }

    /**
     * An unknown class falls back to WARRIOR; malformed entries are skipped and counts are capped at 60.
     */
    public static Built decode(String code, DeckPersistence persistence) {
        // When there is no bar, the whole string is tried as a class name and no cards are read.
        int bar = code.indexOf('|');
        PlayerClass cls;
        try {
            // valueOf is exact and case-sensitive, so "warrior" or any unknown name falls back to
            // WARRIOR instead of failing the decode.
            cls = PlayerClass.valueOf(bar < 0 ? code : code.substring(0, bar));
        } catch (IllegalArgumentException e) {
            cls = PlayerClass.WARRIOR;
        }

        // Insertion-ordered maps keep the cards in the order they appear in the code.
        Map<String, Integer> main = new LinkedHashMap<>();
        Map<String, Integer> backup = new LinkedHashMap<>();
        if (bar >= 0) {
            // "CLASS|" splits into one empty entry, which the '=' check below skips, so both maps
            // stay empty.
            for (String entry : code.substring(bar + 1).split(",")) {
                // The last '=' separates the key from the count, so "A=B=3" reads as key "A=B"
                // with 3 copies.
                int eq = entry.lastIndexOf('=');
                // This skips entries with no '=' at all and entries with an empty key, such as
                // "=3".
                if (eq <= 0) continue;
                int n;
                try {
                    // Only the upper bound is clamped, to LIMIT_COPIES. A non-numeric count such
                    // as "X=abc", or one too large for an int, throws here and the entry is
                    // skipped.
                    n = Math.min(Integer.parseInt(entry.substring(eq + 1)), DeckPersistence.LIMIT_COPIES);
                } catch (NumberFormatException ex) {
                    continue;
                }
                String key = entry.substring(0, eq);
                // The backup marker is stripped before storing, so both maps hold plain card keys
                // for the loaders. A key repeated in the code keeps its last count.
                if (DeckPersistence.isBackupKey(key)) {
                    backup.put(DeckPersistence.unBackup(key), n);
                } else {
                    main.put(key, n);
                }
            }
        }

        return new Built(cls, cards(main, persistence), cards(backup, persistence));
    }

    private static List<Card> cards(Map<String, Integer> sel, DeckPersistence persistence) {
        List<Card> out = new ArrayList<>();
        // An empty selection returns at once, without calling any loader.
        if (sel.isEmpty()) return out;
        // The same selection goes to the regular, spell and skill loaders in turn, and their
        // results are joined in that order.
        out.addAll(persistence.loadDeck(sel));
        out.addAll(persistence.loadSpellDeck(sel));
        out.addAll(persistence.loadSkillDeck(sel));
        return out;
    }

    /** how many main-deck cards in a selection, which is everything not carrying the backup key */
    public static int mainCount(Map<String, Integer> selection) {
        int n = 0;
        for (Map.Entry<String, Integer> e : selection.entrySet()) {
            // Counts are summed as given, so null entries are skipped but nothing is clamped or
            // filtered for being non-positive.
            if (!DeckPersistence.isBackupKey(e.getKey()) && e.getValue() != null) n += e.getValue();
        }
        return n;
    }

    /**
     * Builds the selection from a main deck and a backup deck, counting copies per key, and encodes it.
     */
    public static String ofCards(PlayerClass cls, List<? extends Card> deck, List<? extends Card> backup) {
        Map<String, Integer> sel = new LinkedHashMap<>();
        if (deck != null) {
            for (Card c : deck) {
                // A card whose key is null is left out of the code entirely.
                String k = DeckPersistence.keyOf(c);
                // merge counts copies: three of the same card give a single entry with count 3.
                if (k != null) sel.merge(k, 1, Integer::sum);
            }
        }
        if (backup != null) {
            for (Card c : backup) {
                String k = DeckPersistence.keyOf(c);
                // A card in both decks yields two separate entries, its plain key and its backup
                // key, which decode sends to different lists.
                if (k != null) sel.merge(DeckPersistence.backupKeyOf(k), 1, Integer::sum);
            }
        }
        // The class default and the dropping of non-positive counts happen inside encode.
        return encode(cls, sel);
    }
}

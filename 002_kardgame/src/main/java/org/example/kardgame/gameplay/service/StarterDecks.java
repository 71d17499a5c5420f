package org.example.kardgame.gameplay.service;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

import org.example.kardgame.gameplay.model.card.ArchangelCard;
import org.example.kardgame.gameplay.model.card.Card;
import org.example.kardgame.gameplay.model.card.CreatureCard;
import org.example.kardgame.gameplay.model.card.EgyptianGodCard;
import org.example.kardgame.gameplay.model.card.MythosSpellCard;
import org.example.kardgame.gameplay.model.enums.CardRank;
import org.example.kardgame.gameplay.model.enums.races.CreatureRace;
import org.example.kardgame.gameplay.model.spell.mythos.SkillClass;

/**
 * Builds a starter deck for each of the three base-game factions.
 *
 * <p>Deterministic: no {@code Math.random()}.
 */
public final class StarterDecks {

    /** Number of cards in a starter deck. */
    public static final int SIZE = 30;

    /** Copies of each creature put into a starter deck. */
    private static final int COPIES = 2;

    /**
     * Static helpers only, never instantiated.
     */
    private StarterDecks() {}

    /** The three starters, a closed set. */
    public enum Starter {
        /**
         * Archangels are picked by card type. The other two starters are picked by race.
         */
        ARCHANGELS("Archangels", c -> c instanceof ArchangelCard, SkillClass.PRIEST),
        /**
         * Apep is Egyptian but is always left out of this starter.
         */
        EGYPTIAN("Egyptian Gods", c -> c.getRace() == CreatureRace.EGYPTIAN
                && !EgyptianGodCard.isApep(c), SkillClass.MAGE),
        DEMONS_FIENDS("Demons & Fiends", c -> c.getRace() == CreatureRace.DEMON
                || c.getRace() == CreatureRace.UNDEAD, SkillClass.WARRIOR);

        private final String displayName;
        private final Predicate<CreatureCard> member;
        private final SkillClass skills;

        Starter(String displayName, Predicate<CreatureCard> member, SkillClass skills) {
            this.displayName = displayName;
            this.member = member;
            this.skills = skills;
        }

        public String displayName() { return displayName; }
        public SkillClass skillClass() { return skills; }
    }

    /**
     * The starter deck at the given quality, as a {@link DeckPersistence}-shaped map
     * (card key to copies). For each card name the print closest to {@code rank} is used.
     */
    public static Map<String, Integer> build(Starter starter, CardRank rank, CardCatalog catalog) {
        Map<String, Integer> out = new LinkedHashMap<>();
        int total = 0;

        // One print per name for the creature slots, at the rank closest to the wanted one.
        Map<String, CreatureCard> prints = new LinkedHashMap<>();
        for (CreatureCard c : catalog.allCreatures()) {
            if (!starter.member.test(c)) continue;
            // Keeps one print per name. When ranks are equal, the print already kept stays.
            prints.merge(c.getName(), c,
                    (a, b) -> closer(b.getRank(), a.getRank(), rank) ? b : a);
        }
        for (CreatureCard c : prints.values()) {
            // Each name costs two slots. The loop stops before passing SIZE, so at most 15
            // creature names fit, taken in catalog order of first appearance.
            if (total + COPIES > SIZE) break;
            String key = DeckPersistence.keyOf(c);
            // A card with no key is skipped and takes no slot.
            if (key == null) continue;
            out.put(key, COPIES);
            total += COPIES;
        }

        // Remaining slots go to the matching Mythos class's skills, one copy each.
        List<MythosSpellCard> skills = new ArrayList<>();
        // One card per name at the rank closest to the wanted one.
        Map<String, MythosSpellCard> byName = new LinkedHashMap<>();
        for (MythosSpellCard s : MythosSkillCards.all()) {
            if (s.getDef().cls() != starter.skills) continue;
            byName.merge(s.getName(), s,
                    (a, b) -> closer(b.getRank(), a.getRank(), rank) ? b : a);
        }
        skills.addAll(byName.values());
        // Sorting by name keeps skill choice independent of catalog order.
        skills.sort(Comparator.comparing(Card::getName));
        for (MythosSpellCard s : skills) {
            // Skills fill what is left, one copy each. If too few cards qualify, the deck ends up
            // under SIZE.
            if (total >= SIZE) break;
            String key = DeckPersistence.keyOf(s);
            if (key == null) continue;
            // Uses merge rather than put, so a key already in the map adds to its count instead of
            // replacing it.
            out.merge(key, 1, Integer::sum);
            total++;
        }
        return out;
    }

    /** Closer to the wanted rank; ties go to the LOWER rank. */
    private static boolean closer(CardRank candidate, CardRank current, CardRank want) {
        int dc = Math.abs(candidate.getTier() - want.getTier());
        int du = Math.abs(current.getTier() - want.getTier());
        // With want at tier 3, candidate at 2 and current at 4, both are distance 1, so the lower
        // candidate wins.
        return dc < du || (dc == du && candidate.getTier() < current.getTier());
    }
}

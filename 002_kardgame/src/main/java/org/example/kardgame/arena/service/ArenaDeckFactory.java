/*
 * Builds seeded 30-card challenge decks of 22 creatures and 8 skill cards, so the same seed and
 * rating always give the same deck. deckFor picks a seed from the profile and hands it to build.
 * Bots are seeded by name and format through ArenaOpponentSeed, and humans by their lower-cased
 * name alone. demonDeckFor takes its seed the same way but builds the deck itself. Both paths sort
 * creatures by power, split them into a strong pile and a rest pile, shuffle each pile, then deal
 * from the pile ends with drain, and strengthBias sets how many come from the strong pile. Every
 * random step draws from one Random in a fixed order, so reordering steps changes every deck.
 */
package org.example.kardgame.arena.service;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.EnumSet;
import java.util.List;
import java.util.Random;
import java.util.Set;

import org.example.kardgame.arena.model.ArenaProfile;
import org.example.kardgame.arena.model.RankTier;
import org.example.kardgame.gameplay.model.card.Card;
import org.example.kardgame.gameplay.model.card.CreatureCard;
import org.example.kardgame.gameplay.model.enums.races.CreatureRace;
import org.example.kardgame.gameplay.service.CardCatalog;
import org.example.kardgame.gameplay.service.MythosSkillCards;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Challenge decks, built deterministically from a seed.
 *
 * <p>Creatures are ranked by {@link #power(CreatureCard)}; the higher the rating, the more of the
 * deck's creatures come from the strongest slice of the roster.<br>
 * Skill cards are sampled from {@link MythosSkillCards} without any strength bias.
 */
@Component
public class ArenaDeckFactory {

    /** Total cards in a challenge deck. */
    public static final int DECK_SIZE = 30;
    /** Skill cards in a challenge deck. */
    public static final int SKILLS = 8;

    /** How many races a built deck favours. */
    private static final int THEME_RACES = 2;

    /** Races a Demon Horde deck draws its creatures from. */
    private static final Set<CreatureRace> HORDE_RACES = EnumSet.of(
            CreatureRace.DEMON,
            CreatureRace.GOBLIN,
            CreatureRace.UNDEAD);

    /** The slice of the roster, by power, treated as "the good ones". */
    private static final double TOP_SLICE = 0.34;

    /**
     * Floor and ceiling of the bias toward those good cards, as a fraction of the creatures in
     * the deck.
     */
    private static final double BIAS_AT_FLOOR = 0.25;
    private static final double BIAS_AT_CEILING = 0.90;

    private final CardCatalog catalog;
    private final ArenaOpponentSeed opponents;

    @Autowired
    public ArenaDeckFactory(CardCatalog catalog, ArenaOpponentSeed opponents) {
        this.catalog = catalog;
        this.opponents = opponents;
    }

    /** The deck a challenge plays: bots are seeded by name and format, humans by name. */
    public List<Card> deckFor(ArenaProfile profile) {
        // Bot seeds include the format, so one bot plays a different deck in each format; a
        // human's seed ignores the format.
        long seed = profile.isBot()
                ? opponents.deckSeed(profile.getUsername(), profile.getFormat())
                : humanSeed(profile);
        return build(seed, profile.getRating());
    }

    /**
     * A Demon Horde deck: creatures only from {@link #HORDE_RACES} plus skill cards.<br>
     * Falls back to an ordinary deck when the catalogue has no horde creatures.
     */
    public List<Card> demonDeckFor(ArenaProfile profile) {
        long seed = profile.isBot()
                ? opponents.deckSeed(profile.getUsername(), profile.getFormat())
                : humanSeed(profile);
        Random rnd = new Random(seed);
        // The same strength bias the ordinary decks use, applied inside the horde races.
        int creatures = DECK_SIZE - SKILLS;
        List<org.example.kardgame.gameplay.model.card.CreatureCard> pool = new ArrayList<>();
        // Repeat the horde until there are at least two creatures' worth per slot.
        while (pool.size() < creatures * 2) {
            List<org.example.kardgame.gameplay.model.card.CreatureCard> horde = catalog.allCreatures().stream()
                    .filter(c -> HORDE_RACES.contains(c.getRace())).toList();
            // Checked inside the loop, so an empty horde returns before the loop could spin
            // forever; the fallback still uses this profile's seed and rating.
            if (horde.isEmpty()) {
                return build(seed, profile.getRating());
            }
            pool.addAll(horde);
        }
        // Strongest first, so the upper half is the strong half.
        pool.sort(Comparator.comparingInt(ArenaDeckFactory::power).reversed());
        // Split in half rather than by TOP_SLICE: 50 cards give 25 strong and 25 rest, and rest
        // always holds at least 22 cards.
        int half = pool.size() / 2;
        List<org.example.kardgame.gameplay.model.card.CreatureCard> strong = new ArrayList<>(pool.subList(0, half));
        List<org.example.kardgame.gameplay.model.card.CreatureCard> rest = new ArrayList<>(pool.subList(half, pool.size()));
        Collections.shuffle(strong, rnd);
        Collections.shuffle(rest, rnd);
        // strengthBias lies between 0.25 and 0.90, so fromStrong is 6 to 20 of the 22 creatures,
        // and the rest pile covers the remainder.
        int fromStrong = (int) Math.round(creatures * strengthBias(profile.getRating()));
        List<Card> deck = new ArrayList<>(DECK_SIZE);
        drain(strong, deck, fromStrong);
        drain(rest, deck, creatures - deck.size());
        deck.addAll(org.example.kardgame.gameplay.service.MythosSkillCards.sample(SKILLS, rnd));
        Collections.shuffle(deck, rnd);
        return deck;
    }

    /** Builds a deck from the whole creature catalogue, biased toward strong cards by rating. */
    public List<Card> build(long seed, int rating) {
        Random rnd = new Random(seed);
        List<CreatureCard> pool = new ArrayList<>(catalog.allCreatures());
        // An empty catalogue gives an empty deck, with no skill cards either.
        if (pool.isEmpty()) return new ArrayList<>();

        // Strongest first, by power.
        pool.sort(Comparator.comparingInt(ArenaDeckFactory::power).reversed());

        // For example, 50 creatures give round(17.0) = 17 strong; the max keeps one strong card
        // when a one-creature roster rounds 0.34 down to 0.
        int topCount = Math.max(1, (int) Math.round(pool.size() * TOP_SLICE));
        List<CreatureCard> strong = new ArrayList<>(pool.subList(0, topCount));
        List<CreatureCard> rest = new ArrayList<>(pool.subList(topCount, pool.size()));
        Collections.shuffle(strong, rnd);
        Collections.shuffle(rest, rnd);

        // Pick the favoured races at random from those present in the pool.
        List<CreatureRace> races = new ArrayList<>(pool.stream().map(CreatureCard::getRace).distinct().toList());
        Collections.shuffle(races, rnd);
        // At most two races; a pool with a single race favours only that one.
        List<CreatureRace> favoured = races.subList(0, Math.min(THEME_RACES, races.size()));

        // Favoured races sort to the end of each pile, which is where drain deals from.
        Comparator<CreatureCard> themeLast = Comparator.comparing(c -> favoured.contains(c.getRace()));
        // List.sort is stable and false orders before true, so the shuffled order survives within
        // each group.
        strong.sort(themeLast);
        rest.sort(themeLast);

        int creatures = DECK_SIZE - SKILLS;
        int fromStrong = (int) Math.round(creatures * strengthBias(rating));
        // The clamp holds fromStrong within 0..22 whatever strengthBias returns.
        fromStrong = Math.max(0, Math.min(creatures, fromStrong));

        List<Card> deck = new ArrayList<>(DECK_SIZE);
        drain(strong, deck, fromStrong);
        // The count comes from deck.size(), so a strong pile that ran short is made up from rest.
        drain(rest, deck, creatures - deck.size());
        // A thin roster can leave the tail short; pad from whatever is left strong-side.
        drain(strong, deck, creatures - deck.size());

        deck.addAll(MythosSkillCards.sample(SKILLS, rnd));
        // Tops the deck up to 30 from leftover strong creatures if the skill sample returned fewer
        // than SKILLS cards.
        drain(strong, deck, DECK_SIZE - deck.size());

        // Without this shuffle the deck would list strong creatures, then the rest, then the
        // skills.
        Collections.shuffle(deck, rnd);
        return deck;
    }

    /** Rating in, fraction-of-the-creatures-that-are-strong out. Low rating means fewer strong cards, not none. */
    public double strengthBias(int rating) {
        int floor = 600;
        int ceiling = RankTier.CHAMPION.getFloor();
        // For example, rating 600 gives t = 0 and a bias of 0.25; a rating at the champion floor
        // or above gives 0.90; halfway gives 0.575, which is round(12.65) = 13 of 22 creatures.
        double t = (double) (rating - floor) / (ceiling - floor);
        t = Math.max(0.0, Math.min(1.0, t));
        return BIAS_AT_FLOOR + t * (BIAS_AT_CEILING - BIAS_AT_FLOOR);
    }

    /** Damage counts double against health. */
    private static int power(CreatureCard card) {
        // For example, 3 damage and 5 health rate 11, ahead of 1 damage and 8 health at 10.
        return card.getDamage() * 2 + card.getMaxHealth();
    }

    /**
     * Uses the same hash as ArenaOpponentSeed.mix, keyed on a fixed suffix in place of a format. A
     * human therefore keeps one deck across formats, and names that differ only in case share it.
     */
    private long humanSeed(ArenaProfile profile) {
        long h = 1125899906842597L;
        String key = profile.getUsername().toLowerCase() + "|human";
        for (int i = 0; i < key.length(); i++) h = 31L * h + key.charAt(i);
        return h;
    }

    /** Moves up to {@code wanted} cards from the end of {@code source} into the deck. */
    private static void drain(List<CreatureCard> source, List<Card> into, int wanted) {
        // Stops early when the source runs out, so callers count by deck.size() rather than by
        // wanted; taking from the end makes each removal cheap on an ArrayList.
        for (int i = 0; i < wanted && !source.isEmpty(); i++) {
            into.add(source.remove(source.size() - 1));
        }
    }
}

package org.example.kardgame.battleroom.service;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.example.kardgame.arena.service.ArenaDeckFactory;
import org.example.kardgame.gameplay.controller.BotDifficulty;
import org.example.kardgame.gameplay.model.card.Card;
import org.example.kardgame.gameplay.service.CardCatalog;
import org.example.kardgame.gameplay.service.ImpSeed;
import org.springframework.stereotype.Component;

/**
 * Builds the battle room's decks: bot, hero, boss, filler and skill-test decks.
 */
@Component
public class RoomDecks {

    /**
     * With 8 skill slots, raceDeck fills 30 - 8 = 22 creatures.
     */
    private static final int DECK_SIZE = 30;
    private static final int SKILLS = 8;

    private final ArenaDeckFactory arenaDecks;
    private final CardCatalog catalog;

    /** What share of each hero deck's creatures is their own race; the rest is filler. */
    public static final double HERO_FACTION_SHARE = 0.75;
    /** Per-card cap on faction picks. */
    private static final int HERO_MAX_COPIES = 2;

    public RoomDecks(ArenaDeckFactory arenaDecks, CardCatalog catalog) {
        this.arenaDecks = arenaDecks;
        this.catalog = catalog;
    }

    /** An arena-built deck at the rating for the bot tier. */
    public List<Card> botDeck(long seed, BotDifficulty level) {
        int rating = switch (level) {
            case EASY -> 700;
            case MEDIUM -> 1300;
            case HARD -> 2100;
        };
        return arenaDecks.build(seed, rating);
    }

    /**
     * A named hero's deck: the bot deck reshaped so about {@value #HERO_FACTION_SHARE} of its
     * creatures are the hero's own race.
     * <ul>
     *   <li>faction cards are topped up from the race's pool, up to {@value #HERO_MAX_COPIES}
     *       of any single name/rank;</li>
     *   <li>the rest is filler from other races, strongest first;</li>
     *   <li>the skill cards of the base deck are kept.</li>
     * </ul>
     */
    public List<Card> heroDeck(long seed, BotDifficulty level, String heroKey) {
        List<Card> base = botDeck(seed, level);
        org.example.kardgame.gameplay.model.enums.races.CreatureRace race = factionOf(heroKey);
        if (race == null) return base;                 // unknown key: the plain bot deck
        // Mixing in the race ordinal keeps a hero's deck repeatable for a seed while heroes of
        // different races draw differently.
        java.util.Random rnd = new java.util.Random(seed * 31 + race.ordinal());

        // Split the base deck into faction creatures, other creatures, and skills.
        List<Card> skills = new java.util.ArrayList<>();
        java.util.List<org.example.kardgame.gameplay.model.card.CreatureCard> own = new java.util.ArrayList<>();
        java.util.List<org.example.kardgame.gameplay.model.card.CreatureCard> others = new java.util.ArrayList<>();
        for (Card c : base) {
            if (c instanceof org.example.kardgame.gameplay.model.card.CreatureCard cc) {
                if (cc.getRace() == race) own.add(cc); else others.add(cc);
            } else skills.add(c);
        }
        int creatures = own.size() + others.size();
        // Math.round rounds half up: 22 creatures * 0.75 = 16.5 gives 17 faction cards.
        int want = (int) Math.round(creatures * HERO_FACTION_SHARE);
        // Higher tiers trim more of the weakest cards from the faction pool.
        int tier = switch (level) {
            case EASY -> 0;
            case MEDIUM -> 1;
            case HARD -> 3;
        };
        // Counting starts from the base deck, so its own duplicates already use up the per-card
        // cap.
        Map<String, Integer> copies = new HashMap<>();
        for (org.example.kardgame.gameplay.model.card.CreatureCard c : own)
            copies.merge(c.getName() + "/" + c.getRank(), 1, Integer::sum);
        // Top up from the faction pool, at most two copies of any name/rank.
        for (int pass = 0; pass < 2 && own.size() < want; pass++) {
            for (org.example.kardgame.gameplay.model.card.CreatureCard c : factionPool(race, tier, rnd)) {
                if (own.size() >= want) break;
                // The count is bumped before the test, so a rejected card pushes its count above 2
                // and stays rejected.
                if (copies.merge(c.getName() + "/" + c.getRank(), 1, Integer::sum) > HERO_MAX_COPIES) continue;
                own.add(c);
            }
        }
        // Filler from other races, strongest first, up to the original creature count.
        others.sort(java.util.Comparator.comparingInt(RoomDecks::power).reversed());
        // Faction cards go in first; filler stops at the original creature count, so the deck
        // keeps its size unless the faction share was already larger.
        List<Card> out = new java.util.ArrayList<>(own);
        for (org.example.kardgame.gameplay.model.card.CreatureCard c : others) {
            if (out.size() >= creatures) break;
            out.add(c);
        }
        out.addAll(skills);
        // Without this shuffle all faction cards would sit ahead of the filler.
        java.util.Collections.shuffle(out, rnd);
        return out;
    }

    /** The race's creatures, strongest first with the weakest trimmed by {@code tier}, shuffled.
     *  Imps also get one of each seeded imp at rank index {@code tier + 1}. */
    private java.util.List<org.example.kardgame.gameplay.model.card.CreatureCard> factionPool(
            org.example.kardgame.gameplay.model.enums.races.CreatureRace race, int tier,
            java.util.Random rnd) {
        java.util.List<org.example.kardgame.gameplay.model.card.CreatureCard> pool =
                new java.util.ArrayList<>(catalog.allCreatures().stream()
                        .filter(c -> c.getRace() == race).toList());
        // Rank index tier + 1 is clamped to the last rank, so high tiers reuse the top rank.
        if (race == org.example.kardgame.gameplay.model.enums.races.CreatureRace.IMP)
            pool.addAll(ImpSeed.oneOfEach(
                    org.example.kardgame.gameplay.model.enums.CardRank.values()[
                            Math.min(org.example.kardgame.gameplay.model.enums.CardRank.values().length - 1, tier + 1)]));
        pool.sort(java.util.Comparator.comparingInt(RoomDecks::power).reversed());
        // For example, 50 cards at tier 3 keep ceil(50 * 0.64) = 32. From tier 9 the factor is
        // zero or negative, and at least one card is always kept.
        int keep = Math.max(1, (int) Math.ceil(pool.size() * (1.0 - 0.12 * tier)));
        pool = new java.util.ArrayList<>(pool.subList(0, Math.min(pool.size(), keep)));
        java.util.Collections.shuffle(pool, rnd);
        return pool;
    }

    /** The race named by a hero key's folder; null when the key has no folder or it names no race. */
    public static org.example.kardgame.gameplay.model.enums.races.CreatureRace factionOf(String heroKey) {
        // Keys without a slash are not looked up at all.
        if (heroKey == null || heroKey.indexOf('/') < 0) return null;
        String folder = heroKey.substring(0, heroKey.indexOf('/'));
        return switch (folder) {
            // This folder name is mapped by hand; other folders go through valueOf.
            case "archangels" -> org.example.kardgame.gameplay.model.enums.races.CreatureRace.ANGEL;
            default -> {
                try {
                    // Any folder valueOf rejects, such as an unknown race, yields null instead of
                    // throwing.
                    yield org.example.kardgame.gameplay.model.enums.races.FoldedRaces.valueOf(folder.toUpperCase());
                } catch (IllegalArgumentException e) {
                    yield null;
                }
            }
        };
    }

    /** A full arena-built deck at medium rating, seeded by the username. */
    public List<Card> fillerDeck(String username) {
        // Lowercasing gives one user the same deck in any letter case; null seeds with 0.
        return botDeck(username == null ? 0 : username.toLowerCase().hashCode(), BotDifficulty.MEDIUM);
    }

    /** A room boss's deck from the stage's races, plus the stage's boss skills. Seeded by stage
     *  and lane, so the same lane always faces the same deck. */
    public List<Card> bossDeck(org.example.kardgame.battleroom.model.ChallengeStage stage, int lane) {
        // The long multiply cannot overflow int. Seeding by name rather than ordinal keeps a
        // lane's deck when stages are reordered, though the tier still follows the ordinal.
        return raceDeck(stage.races(), stage.ordinal(), stage.bossSkills(),
                stage.name().hashCode() * 31L + lane);
    }

    /** A deck drawn from the given races, trimmed by {@code tier}, topped up with skill cards. */
    public List<Card> raceDeck(List<org.example.kardgame.gameplay.model.enums.races.CreatureRace> races,
                               int tier, int bossSkills, long seed) {
        java.util.Random rnd = new java.util.Random(seed);
        int creatures = DECK_SIZE - SKILLS;         // the skill cards fill the tail
        // Refill in passes, reshuffling the pool each time, until the creature share is full.
        var deck = new java.util.ArrayList<org.example.kardgame.gameplay.model.card.CreatureCard>();
        // Duplicates are allowed here with no copy cap. A small pool takes several passes: a
        // 3-card pool fills 22 in 8 passes, while a 2-card pool stops at 16.
        for (int phase = 0; phase < 8 && deck.size() < creatures; phase++) {
            var pool = new java.util.ArrayList<>(catalog.allCreatures().stream()
                    .filter(c -> races.contains(c.getRace())).toList());
            // Imps also bring one of each seeded imp at rank index tier + 1.
            if (races.contains(org.example.kardgame.gameplay.model.enums.races.CreatureRace.IMP)) {
                pool.addAll(ImpSeed.oneOfEach(
                        org.example.kardgame.gameplay.model.enums.CardRank.values()[
                                Math.min(org.example.kardgame.gameplay.model.enums.CardRank.values().length - 1, tier + 1)]));
            }
            // No cards of these races: fall back to the full catalog rather than an empty deck.
            if (pool.isEmpty()) pool = new java.util.ArrayList<>(catalog.allCreatures());
            pool.sort(java.util.Comparator.comparingInt(RoomDecks::power).reversed());
            int keep = Math.max(1, (int) Math.ceil(pool.size() * (1.0 - 0.12 * tier)));
            pool = new java.util.ArrayList<>(pool.subList(0, Math.min(pool.size(), keep)));
            java.util.Collections.shuffle(pool, rnd);  // vary across phases, so a refill adds new cards
            for (var c : pool) {
                if (deck.size() >= creatures) break;
                deck.add(c);
            }
        }
        List<Card> out = new java.util.ArrayList<>(deck);
        // Boss skills come before class skills so they are never crowded out. Class skills then
        // top up to 30. Either call can return fewer cards, so the deck may fall short of 30.
        out.addAll(bossSkills(bossSkills, rnd));
        out.addAll(classSkills(DECK_SIZE - out.size(), rnd));
        java.util.Collections.shuffle(out, rnd);
        return out;
    }

    /**
     * One player's shard of the skill board: the class's skills sorted by name, dealt
     * round-robin across {@code seats} seats, each at its last listed rank, so no two seats
     * overlap. The rest is filled with arena-built creatures.
     */
    public List<Card> skillTestDeck(org.example.kardgame.gameplay.model.spell.mythos.SkillClass cls,
                                    int seat, int seats, long seed) {
        var defs = org.example.kardgame.gameplay.model.spell.mythos.SkillCatalog.all().stream()
                .filter(d -> d.cls() == cls)
                .sorted(java.util.Comparator.comparing(org.example.kardgame.gameplay.model.spell.mythos.SkillDef::name))
                .toList();
        List<Card> out = new java.util.ArrayList<>();
        // seats must be positive; seat picks every seats-th definition starting at index seat.
        for (int i = seat; i < defs.size(); i += seats) {
            var d = defs.get(i);
            var ranks = d.ranks();
            if (!ranks.isEmpty()) out.add(org.example.kardgame.gameplay.service.MythosSkillCards
                    .build(d.id(), ranks.get(ranks.size() - 1)));  // last rank
        }
        // Pack the remainder out to 30 with arena-built creatures.
        java.util.Random rnd = new java.util.Random(seed);
        // Up to four builds, each with a different seed, keep only creatures. Nothing trims the
        // deck, so a shard larger than 30 stays larger.
        for (int pass = 0; pass < 4 && out.size() < DECK_SIZE; pass++) {
            for (Card c : arenaDecks.build(seed + pass * 7919L, 1300)) {
                if (out.size() >= DECK_SIZE) break;
                if (c instanceof org.example.kardgame.gameplay.model.card.CreatureCard) out.add(c);
            }
        }
        // The Random here is separate from the arena seeds above.
        java.util.Collections.shuffle(out, rnd);
        return out;
    }

    /** Up to {@code count} non-boss skill cards (shuffled, random rank within its range). */
    private static List<Card> classSkills(int count, java.util.Random rnd) {
        var defs = new java.util.ArrayList<>(
                org.example.kardgame.gameplay.model.spell.mythos.SkillCatalog.all().stream()
                        .filter(d -> d.cls() != org.example.kardgame.gameplay.model.spell.mythos.SkillClass.BOSS).toList());
        java.util.Collections.shuffle(defs, rnd);
        List<Card> out = new java.util.ArrayList<>();
        for (var d : defs) {
            if (out.size() >= count) break;
            var ranks = d.ranks();
            // Each card gets a uniformly random rank from its list.
            if (!ranks.isEmpty()) out.add(org.example.kardgame.gameplay.service.MythosSkillCards.build(
                    d.id(), ranks.get(rnd.nextInt(ranks.size()))));
        }
        return out;
    }

    /** Up to {@code count} boss-class skill cards, each at its floor rank. */
    private static List<Card> bossSkills(int count, java.util.Random rnd) {
        var boss = new java.util.ArrayList<>(
                org.example.kardgame.gameplay.model.spell.mythos.SkillCatalog.all().stream()
                        .filter(d -> d.cls() == org.example.kardgame.gameplay.model.spell.mythos.SkillClass.BOSS).toList());
        java.util.Collections.shuffle(boss, rnd);
        List<Card> out = new java.util.ArrayList<>();
        for (var d : boss) {
            if (out.size() >= count) break;
            var card = org.example.kardgame.gameplay.service.MythosSkillCards.build(d.id(), d.floor());
            // Null builds are skipped, so fewer than count boss skills may come back.
            if (card != null) out.add(card);
        }
        return out;
    }

    /** Creature strength: damage counted double, plus max health. */
    static int power(org.example.kardgame.gameplay.model.card.CreatureCard c) {
        // For example, 3 damage and 5 health give 3 * 2 + 5 = 11.
        return c.getDamage() * 2 + c.getMaxHealth();
    }

    /** A deck's summed creature strength. */
    public static int deckPower(List<Card> deck) {
        int sum = 0;
        // Non-creature cards add nothing.
        for (Card c : deck) if (c instanceof org.example.kardgame.gameplay.model.card.CreatureCard cc) sum += power(cc);
        return sum;
    }
}

package org.example.kardgame.gameplay.service;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.example.kardgame.api.CardJson;
import org.example.kardgame.gameplay.model.card.ArchangelCard;
import org.example.kardgame.gameplay.model.card.ArtSlug;
import org.example.kardgame.gameplay.model.card.Card;
import org.example.kardgame.gameplay.model.card.CreatureCard;
import org.example.kardgame.gameplay.model.card.EgyptianGodCard;
import org.example.kardgame.gameplay.model.card.MythosSpellCard;
import org.example.kardgame.gameplay.model.card.SkillTreeSpellCard;
import org.example.kardgame.gameplay.model.enums.CardRank;
import org.example.kardgame.gameplay.model.enums.races.Archangel;
import org.example.kardgame.gameplay.model.enums.races.EgyptianGod;
import org.example.kardgame.gameplay.model.enums.races.FoldedRaces;
import org.example.kardgame.skilltree.catalog.SpellCatalog;
import org.example.kardgame.skilltree.model.NodeRank;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Persists the player's chosen decks.
 *
 * <p>A choice is a set of (card key, copy count) rows, stored per {@link DeckSlot} and
 * expanded back into creature, spell and skill cards when a deck is loaded.</p>
 */
@Component
public class DeckPersistence {

    /** The separator between an archangel/god name and its tier. Centralised here. */
    public static final String KEY_SEPARATOR = "_";

    /** Prefix for a pet/spell card key of the form {@code SPELL_<SpellId>_<RANK>} (card mode). */
    public static final String SPELL_KEY_PREFIX = "SPELL_";

    /** Prefix for a creature card key of the form {@code CARD_<RACE>_<name slug>_<RANK>}. */
    public static final String CREATURE_KEY_PREFIX = "CARD_";

    /** Prefix for a skill-tree card key {@code SKILL_<skillId>_<RANK>} (mythos-skill deck mode). */
    public static final String SKILL_KEY_PREFIX = "SKILL_";

    /** Prefix that marks a key as belonging to the backup deck rather than the main one. */
    public static final String BACKUP_KEY_PREFIX = "BACKUP:";

    /** Largest copies of one card a row may hold. */
    public static final int LIMIT_COPIES = 60;
    /** Largest number of distinct cards a single deck may hold. */
    public static final int LIMIT_KINDS = 200;
    /** Largest number of cards a single deck may hold overall. */
    public static final int LIMIT_CARDS = 120;
    /** Longest accepted card key. */
    public static final int LIMIT_KEY = 120;

    /**
     * Rejects any deck selection that is too large to be a real deck.
     *
     * @param selection the proposed deck selection
     * @throws IllegalArgumentException when it is outside those bounds
     */
    public static void checkSelection(Map<String, Integer> selection) {
        if (selection == null) {
            return;
        }
        // Rows with a zero, negative or null count still count as kinds here, although they add
        // nothing to the total.
        if (selection.size() > LIMIT_KINDS) {
            throw new IllegalArgumentException("That deck holds too many kinds of card.");
        }
        long total = 0;
        for (Map.Entry<String, Integer> e : selection.entrySet()) {
            String key = e.getKey();
            Integer n = e.getValue();
            if (key == null || key.isBlank() || key.length() > LIMIT_KEY) {
                throw new IllegalArgumentException("That deck names a card that does not exist.");
            }
            // A null or non-positive count is neither rejected nor counted. Only positive counts
            // are capped and summed.
            if (n != null && n > 0) {
                if (n > LIMIT_COPIES) {
                    throw new IllegalArgumentException("That deck holds too many copies of one card.");
                }
                total += n;
            }
        }
        if (total > LIMIT_CARDS) {
            throw new IllegalArgumentException("That deck holds too many cards.");
        }
    }

    /**
     * The copy count a slot asks for, clamped — not less than none and not more than
     * {@link #LIMIT_COPIES}.
     */
    public static int copies(Integer count) {
        // For example, null gives 0, -3 gives 0 and 75 gives 60.
        return count == null ? 0 : Math.max(0, Math.min(count, LIMIT_COPIES));
    }

    /** The key a card is filed under in the backup deck — the same key, marked. */
    public static String backupKeyOf(String cardKey) {
        return BACKUP_KEY_PREFIX + cardKey;
    }

    /** Whether a selection key is a backup entry. */
    public static boolean isBackupKey(String key) {
        return key != null && key.startsWith(BACKUP_KEY_PREFIX);
    }

    /** Strips the backup marker, returning the bare card key. */
    public static String unBackup(String key) {
        // Strips one marker only.
        return isBackupKey(key) ? key.substring(BACKUP_KEY_PREFIX.length()) : key;
    }

    /** Key for a skill-tree card of a given rank. */
    public static String keyOfSkill(String skillId, CardRank rank) {
        return SKILL_KEY_PREFIX + skillId + KEY_SEPARATOR + rank.name();
    }

    /** Whether a key names a skill-tree card. */
    public static boolean isSkillKey(String key) {
        return key != null && key.startsWith(SKILL_KEY_PREFIX);
    }

    /**
     * Builds the mythos spell card a skill key names.
     *
     * @param key a skill key
     * @return the card, or {@code null} when the key is not a well-formed skill key
     */
    public static MythosSpellCard skillOf(String key) {
        if (!isSkillKey(key)) return null;
        // The last separator is used because a skill id may itself contain underscores. For
        // example, SKILL_fire_bolt_EPIC splits into id fire_bolt and rank EPIC.
        int sep = key.lastIndexOf(KEY_SEPARATOR);
        // Rejects a key whose only separator is the prefix's own, such as SKILL_EPIC. It also
        // rejects an empty id, such as SKILL__EPIC.
        if (sep <= SKILL_KEY_PREFIX.length()) return null;
        final CardRank rank;
        // Rank names are matched exactly, so an unknown or differently cased rank makes the key
        // unreadable rather than failing the load.
        try { rank = CardRank.valueOf(key.substring(sep + KEY_SEPARATOR.length())); } catch (IllegalArgumentException ex) { return null; }
        return MythosSkillCards.build(key.substring(SKILL_KEY_PREFIX.length(), sep), rank);
    }

    private final ArchangelSeed archangels;
    private final EgyptianGodSeed egyptianGods;
    private final CardCatalog catalog;
    private final SpellCatalog spellCatalog;
    private final SpellCardFactory spellFactory;
    private final DeckStorage storage;

    /** Wired by Spring. */
    @Autowired
    public DeckPersistence(ArchangelSeed archangels, EgyptianGodSeed egyptianGods,
                           CardCatalog catalog, SpellCatalog spellCatalog,
                           SpellCardFactory spellFactory, DeckStorage storage) {
        this.archangels = archangels;
        this.egyptianGods = egyptianGods;
        this.catalog = catalog;
        this.spellCatalog = spellCatalog;
        this.spellFactory = spellFactory;
        this.storage = storage;
        // Lets card JSON convert between a card and its key.
        CardJson.keyOf = DeckPersistence::keyOf;
        CardJson.build = this::cardOf;
    }

    /**
     * Whether the player has a saved main deck.
     *
     * @return true when one exists
     */
    public boolean hasSavedDeck() {
        return hasSavedDeck(DeckSlot.PLAYER);
    }

    /** Whether the given slot has a saved deck. */
    public boolean hasSavedDeck(DeckSlot slot) {
        return storage.has(slot);
    }

    /** Card-mode key for an Archangel card of a given rank. */
    public static String keyOf(Archangel archangel, CardRank rank) {
        return archangel.name() + KEY_SEPARATOR + rank.name();
    }

    /** Card-mode key for an Egyptian Gods card of a given rank. */
    public static String keyOf(EgyptianGod god, CardRank rank) {
        return god.name() + KEY_SEPARATOR + rank.name();
    }

    /** Card-mode key for a pet/spell card, from the spell id and its rank. */
    public static String keyOfSpell(String spellId, CardRank rank) {
        return SPELL_KEY_PREFIX + spellId + KEY_SEPARATOR + rank.name();
    }

    /** Whether a key names a pet/spell card. */
    public static boolean isSpellKey(String key) {
        return key != null && key.startsWith(SPELL_KEY_PREFIX);
    }

    /**
     * The collection key a card is filed under — the key {@link #cardOf(String)} resolves
     * back to an equivalent card.
     *
     * <p>{@code null} for a card of no kind this class can key.</p>
     *
     * @param card the card to place
     * @return its collection key, or {@code null} if it has none
     */
    public static String keyOf(Card card) {
        if (card instanceof ArchangelCard ac) {
            return keyOf(ac.getArchangel(), ac.getRank());
        }
        if (card instanceof EgyptianGodCard egc) {
            return keyOf(egc.getGod(), egc.getRank());
        }
        if (card instanceof SkillTreeSpellCard sc) {
            return keyOfSpell(sc.getSpellId(), sc.getRank());
        }
        if (card instanceof MythosSpellCard ms) {
            return keyOfSkill(ms.getDef().id(), ms.getRank());
        }
        if (card instanceof CreatureCard cc) {
            // A creature with no race is filed under CREATURE.
            String race = cc.getRace() == null ? "CREATURE" : cc.getRace().name();
            return CREATURE_KEY_PREFIX + race + "_" + ArtSlug.of(cc.getName()) + "_" + cc.getRank().name();
        }
        return null;
    }

    /** Whether a key names a creature card. */
    public static boolean isCreatureKey(String key) {
        return key != null && key.startsWith(CREATURE_KEY_PREFIX);
    }

    /** The creature keys this server can actually load — the catalogue of real creature cards. */
    private Set<String> knownCreatureKeys() {
        // Rebuilt from the catalogue on every call, so it always matches the catalogue's current
        // contents.
        return catalog.allCreatures().stream()
                .map(DeckPersistence::keyOf)
                .filter(k -> k != null)
                .collect(Collectors.toSet());
    }

    /**
     * Stores a choice into the player's main deck.
     *
     * @param selection card key → copies
     */
    public void save(Map<String, Integer> selection) {
        save(selection, DeckSlot.PLAYER);
    }

    /** Stores a choice into the given slot's deck. */
    public void save(Map<String, Integer> selection, DeckSlot slot) {
        storage.store(slot, selection == null ? Map.of() : selection);
    }

    /**
     * Reads the player's main saved selection. Returns an empty map when no deck has been
     * saved yet.
     *
     * @return card key → copies
     */
    public Map<String, Integer> loadSelection() {
        return loadSelection(DeckSlot.PLAYER);
    }

    /** Reads the selection for the given slot, upgrading an old deck to its folded roster. */
    public Map<String, Integer> loadSelection(DeckSlot slot) {
        Map<String, Integer> out = new LinkedHashMap<>();
        Map<String, Integer> saved = storage.stored(slot);
        // No stored map reads as an empty selection.
        if (saved == null) return out;
        saved.forEach((key, count) -> {
            // Rows with no copies are dropped, so a loaded selection only holds positive counts.
            if (count == null || count <= 0) return;
            String normalised = normaliseKey(key);
            // Two saved keys can normalise to the same key, for example after a race fold. The
            // later row's count then replaces the earlier one instead of adding to it, and the key
            // keeps the earlier row's position.
            if (normalised != null) out.put(normalised, count);
        });
        return out;
    }

    /**
     * Brings one saved key forward to the current roster, keeping its copy count. A key that
     * no longer names a real card is dropped.
     *
     * @param rawKey the key as it was saved
     * @return the key to keep it under, or {@code null} to drop it
     */
    private String normaliseKey(String rawKey) {
        if (rawKey == null || rawKey.isBlank()) return null;
        // A backup key is normalised on its inner card key and then marked again. A backup row
        // whose card no longer exists is dropped along with it.
        if (isBackupKey(rawKey)) {
            String inner = normaliseKey(unBackup(rawKey));
            return inner == null ? null : backupKeyOf(inner);
        }
        if (isSpellKey(rawKey)) {
            int lastSep = rawKey.lastIndexOf(KEY_SEPARATOR);
            if (lastSep <= SPELL_KEY_PREFIX.length()) return null;
            String spellId = rawKey.substring(SPELL_KEY_PREFIX.length(), lastSep);
            String rankPart = rawKey.substring(lastSep + KEY_SEPARATOR.length());
            final CardRank rank;
            try { rank = CardRank.valueOf(rankPart); } catch (IllegalArgumentException ex) { return null; }
            // The key is rebuilt from its parsed parts, so only a recognised rank and a spell id
            // the catalogue holds survive.
            return spellCatalog.contains(spellId) ? keyOfSpell(spellId, rank) : null;
        }
        if (isSkillKey(rawKey)) {
            // A skill key is kept exactly as saved once it yields a card.
            return skillOf(rawKey) == null ? null : rawKey;
        }
        if (isCreatureKey(rawKey)) {
            // Old race names are folded before the catalogue lookup, so a key from a retired race
            // can still match a current card.
            String key = FoldedRaces.rewriteCardKey(rawKey);
            return knownCreatureKeys().contains(key) ? key : null;
        }
        int sep = rawKey.indexOf(KEY_SEPARATOR);
        // A key with no separator is a bare name. It is given rank EPIC.
        if (sep < 0) {
            // Archangel is tried before EgyptianGod, so a name both enums hold resolves as an
            // archangel.
            try { return keyOf(Archangel.valueOf(rawKey), CardRank.EPIC); } catch (IllegalArgumentException ignored) { }
            try { return keyOf(EgyptianGod.valueOf(rawKey), CardRank.EPIC); } catch (IllegalArgumentException e) { return null; }
        }
        // Splits at the first separator, so the name part cannot contain one. Everything after it
        // must be a rank name.
        String namePart = rawKey.substring(0, sep);
        String rankPart = rawKey.substring(sep + KEY_SEPARATOR.length());
        final CardRank rank;
        try { rank = CardRank.valueOf(rankPart); } catch (IllegalArgumentException ex) { return null; }
        try { return keyOf(Archangel.valueOf(namePart), rank); } catch (IllegalArgumentException ignored) { }
        try { return keyOf(EgyptianGod.valueOf(namePart), rank); } catch (IllegalArgumentException ignored) { }
        return null;
    }

    /** Builds the player's main creature deck. */
    public List<CreatureCard> loadDeck() {
        return loadDeck(DeckSlot.PLAYER);
    }

    /**
     * The backup deck — the keys of a selection that the backup slot files.
     *
     * @param slot the deck slot
     * @return card key → copies, the backup entries alone
     */
    public Map<String, Integer> loadBackupSelection(DeckSlot slot) {
        Map<String, Integer> out = new LinkedHashMap<>();
        loadSelection(slot).forEach((k, n) -> {
            if (isBackupKey(k)) out.put(unBackup(k), n);
        });
        return out;
    }

    /**
     * Expands the saved skill choices into mythos spell cards.
     *
     * @param slot the deck slot
     * @return one mythos spell card per copy, in selection order
     */
    public List<MythosSpellCard> loadSkillDeck(DeckSlot slot) {
        return loadSkillDeck(loadSelection(slot));
    }

    /**
     * Expands a selection's skill keys into mythos spell cards — the selection-driven core of
     * {@link #loadSkillDeck(DeckSlot)}.
     *
     * @param selection a deck selection
     * @return one mythos spell card per copy of each skill
     */
    public List<MythosSpellCard> loadSkillDeck(Map<String, Integer> selection) {
        List<MythosSpellCard> out = new ArrayList<>();
        for (Map.Entry<String, Integer> e : selection.entrySet()) {
            int count = copies(e.getValue());
            for (int i = 0; i < count; i++) {
                MythosSpellCard card = skillOf(e.getKey());
                if (card != null) out.add(card);
            }
        }
        return out;
    }

    /**
     * Expands the saved spell choices into playable spell cards. A key whose spell id this
     * server does not know is skipped.
     *
     * @param slot the deck slot
     * @return one spell card per copy, in selection order
     */
    public List<SkillTreeSpellCard> loadSpellDeck(DeckSlot slot) {
        return loadSpellDeck(loadSelection(slot));
    }

    /**
     * Expands a selection's spell keys into playable spell cards — the selection-driven core of
     * {@link #loadSpellDeck(DeckSlot)}.
     *
     * @param selection a deck selection
     * @return one spell card per copy of each known spell; unknown ids skipped
     */
    public List<SkillTreeSpellCard> loadSpellDeck(Map<String, Integer> selection) {
        List<SkillTreeSpellCard> out = new ArrayList<>();
        if (selection.isEmpty()) return out;
        for (Map.Entry<String, Integer> e : selection.entrySet()) {
            if (!isSpellKey(e.getKey())) continue;
            int lastSep = e.getKey().lastIndexOf(KEY_SEPARATOR);
            // Skips a key whose last separator is the prefix's own. Any remaining id is left to
            // the catalogue check below.
            if (lastSep < SPELL_KEY_PREFIX.length()) continue;
            String spellId = e.getKey().substring(SPELL_KEY_PREFIX.length(), lastSep);
            String rankPart = e.getKey().substring(lastSep + KEY_SEPARATOR.length());
            final CardRank cardRank;
            try { cardRank = CardRank.valueOf(rankPart); } catch (IllegalArgumentException ex) { continue; }
            if (!spellCatalog.contains(spellId)) continue;
            // A card rank's tier is used as an index into NodeRank and capped at the last
            // NodeRank. Tiers past the end therefore all map to the highest node rank.
            NodeRank nodeRank = NodeRank.values()[Math.min(cardRank.getTier(), NodeRank.values().length - 1)];
            int count = copies(e.getValue());
            for (int i = 0; i < count; i++) {
                out.add(spellFactory.build(spellCatalog.get(spellId), nodeRank));
            }
        }
        return out;
    }

    /** Builds a deck from a saved slot selection. */
    public List<CreatureCard> loadDeck(DeckSlot slot) {
        return loadDeck(loadSelection(slot));
    }

    /**
     * Builds a deck of <em>fresh</em> card copies from a collection — the collection keys are
     * minted into a selection and rolled back out, so every card comes back as a newly-built
     * instance rather than the very object handed in.
     *
     * @param cards the cards to copy out
     * @return fresh copies of every card this server can build
     */
    public List<Card> freshCopy(List<? extends Card> cards) {
        Map<String, Integer> selection = new LinkedHashMap<>();
        for (Card c : cards) {
            String key = keyOf(c);
            if (key != null) selection.merge(key, 1, Integer::sum);
        }
        // The result is grouped by kind: creatures, then spells, then skills. Input order is not
        // kept. Equal cards are merged into one count first, and a card with no key is left out.
        List<Card> out = new ArrayList<>(loadDeck(selection));
        out.addAll(loadSpellDeck(selection));
        out.addAll(loadSkillDeck(selection));
        return out;
    }

    /**
     * Expands a creature selection into a flat deck. Copies are dealt in passes over the
     * catalogue, one copy of each chosen card per pass, so the copies are spread through
     * the deck.
     *
     * @param selection card key → copies
     * @return the deck; empty when nothing was chosen
     */
    public List<CreatureCard> loadDeck(Map<String, Integer> selection) {
        if (selection.isEmpty()) return new ArrayList<>();
        Map<String, Integer> remaining = new LinkedHashMap<>();
        // Counts are clamped to 0..LIMIT_COPIES, and empty rows are left out before dealing.
        selection.forEach((k, n) -> { if (copies(n) > 0) remaining.put(k, copies(n)); });
        List<CreatureCard> deck = new ArrayList<>();
        // One pass per copy of the most-wanted card. Each pass deals one copy of every card still
        // owed, in catalogue order. With catalogue order A, B and a selection of {A:2, B:1}, the
        // deck comes out A, B, A.
        int passes = remaining.values().stream().mapToInt(Integer::intValue).max().orElse(0);
        for (int pass = 0; pass < passes; pass++) {
            boolean dealt = false;
            for (CreatureCard card : catalog.allCreatures()) {
                String key = keyOf(card);
                Integer left = key == null ? null : remaining.get(key);
                if (left != null && left > 0) {
                    deck.add(card);
                    remaining.put(key, left - 1);
                    dealt = true;
                }
            }
            // Stops as soon as a pass deals nothing. This happens when the selection holds only
            // keys the catalogue lacks, such as spell, skill or backup keys. Without it, the loop
            // would still run up to the largest count's number of empty passes.
            if (!dealt) break;
        }
        return deck;
    }

    /**
     * Resolves a single card-mode key back to a card object — a creature, spell, or skill.
     * Returns {@code null} for a {@code null} or unresolvable key.
     *
     * @param key a card-mode key (creature, spell or skill)
     * @return the card, or {@code null}
     */
    public Card cardOf(String key) {
        // Map.of rejects a null key, so null is answered before it gets there.
        if (key == null) return null;
        // Older keys may name races that have since been folded together.
        key = FoldedRaces.rewriteCardKey(key);
        Map<String, Integer> one = Map.of(key, 1);
        // Tries the key as a creature, then a spell, then a skill. The first kind that yields a
        // card wins.
        List<? extends Card> found = loadDeck(one);
        if (found.isEmpty()) found = loadSpellDeck(one);
        if (found.isEmpty()) found = loadSkillDeck(one);
        return found.isEmpty() ? null : found.get(0);
    }
}

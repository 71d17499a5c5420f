package org.example.kardgame.shop.service;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.example.kardgame.api.Apis;
import org.example.kardgame.api.RemoteApi;
import org.example.kardgame.campaign.model.AscensionCost;
import org.example.kardgame.campaign.model.MaterialBag;
import org.example.kardgame.campaign.service.EquipmentService;
import org.example.kardgame.gameplay.model.ascension.AscensionProfile;
import org.example.kardgame.gameplay.model.ascension.AscensionProfiles;
import org.example.kardgame.gameplay.model.ascension.AscensionStep;
import org.example.kardgame.gameplay.model.card.Card;
import org.example.kardgame.gameplay.model.card.CreatureCard;
import org.example.kardgame.gameplay.service.CardCatalog;
import org.example.kardgame.gameplay.service.DeckPersistence;
import org.example.kardgame.shop.model.CardInventory;

/**
 * Elite ascension: spend {@link MaterialBag materials} to raise the
 * ascension level of elite cards. {@code applyTo} lifts cards to their
 * persisted level and then applies equipment via {@link EquipmentService}.
 */
@RemoteApi
public interface AscensionService {

    /** The materials available for ascension. */
    MaterialBag bag();

    /** The ascension level of the card under {@code key}. */
    int level(String key);

    /** The card under {@code key} printed at ascension level {@code plus}. */
    CreatureCard printAt(String key, int plus);

    /** Buy the next ascension step for the card under {@code key}. */
    int ascend(CardInventory inventory, String key);

    /** Bring ascension state held with the inventory up to date. */
    void migrate(CardInventory inventory);

    /** The persisted ascension state — card key to level. */
    Map<String, Integer> levels();

    /** Lift cards to their persisted ascension, then apply equipment. */
    default <T extends Card> List<T> applyTo(List<T> cards) {
        // Levels are read once for the whole list.
        Map<String, Integer> lv = levels();
        for (T c : cards) {
            // Cards that are not creatures skip ascension but still get equipment.
            if (c instanceof CreatureCard cc) {
                // A card with no persisted level is set to level 0. Cards are changed in place.
                cc.ascend(lv.getOrDefault(DeckPersistence.keyOf(cc), 0));
            }
        }
        // Ascension comes before equipment; the result is whatever EquipmentService returns.
        return Apis.get(EquipmentService.class).applyTo(cards);
    }

    /**
     * Every elite card in the catalog with its level, its next step, and
     * whether the bag covers the cost. Sorted by name, then rank.
     */
    default List<Option> options(CardInventory inventory) {
        // A null inventory skips migration and uses the levels as they stand.
        if (inventory != null) {
            migrate(inventory);
        }
        Map<String, Integer> lv = levels();
        MaterialBag have = bag();
        List<Option> out = new ArrayList<>();

        // Every elite card in the catalog is listed, whether or not it is owned.
        for (CreatureCard card : CardCatalog.current().allCreatures()) {
        	
            if (!card.isElite()) {
                continue;
            }
            String key = DeckPersistence.keyOf(card);
            // Levels and lookups go by key, so a card without one cannot be offered.
            if (key == null) {
                continue;
            }
            
            int plus = lv.getOrDefault(key, 0);
            // The card is lifted to its level before the profile, next step and cost are read, so
            // all three describe the current level.
            card.ascend(plus);
            AscensionProfile profile = AscensionProfiles.forCard(card);
            Optional<AscensionStep> next = profile.next(card.getRank(), plus);
            Map<String, Integer> items = AscensionCost.of(card, profile, plus);
            
            // hasItems is false for a maxed card even when the bag covers items.
            out.add(new Option(key, card, plus, profile, next,
                    items, next.isPresent() && have.has(items)));
        }
        
        // Name first, then CardRank declaration order for elites that share a name.
        out.sort(Comparator.comparing((Option o) -> o.card().getName())
                .thenComparing(o -> o.card().getRank()));
        return out;
    }

    /** The option for the card under {@code key}, if it is ascensible. */
    default Optional<Option> option(CardInventory inventory, String key) {
        // Rebuilds and migrates the full list for one lookup. Empty for keys that are not elite or
        // not in the catalog.
        return options(inventory).stream().filter(o -> o.key().equals(key)).findFirst();
    }

    /**
     * One ascensible card: its current level, the next step, its cost and
     * whether the bag covers it.
     */
    record Option(String key, CreatureCard card, int plus, AscensionProfile profile,
                  Optional<AscensionStep> next, Map<String, Integer> items, boolean hasItems) {

        /** Fully ascended — no further step to buy. */
        public boolean maxed() {
            // maxed() and ready() are never both true, since ready() needs a next step.
            return next.isEmpty();
        }

        /** Can be bought right now. */
        public boolean ready() {
            return next.isPresent() && hasItems;
        }
    }

}

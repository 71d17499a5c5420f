package org.example.kardgame.shop.service;

import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.example.kardgame.api.RemoteApi;
import org.example.kardgame.campaign.model.MaterialBag;
import org.example.kardgame.gameplay.model.card.CreatureCard;
import org.example.kardgame.gameplay.model.enums.CardRank;
import org.example.kardgame.shop.model.CardInventory;
import org.example.kardgame.shop.model.PlayerWallet;
import org.example.kardgame.shop.model.TransmutationRecipe;

/**
 * Transmuting cards up a rank: spend copies of a card, materials and gold
 * to get one card of the next rank.
 */
@RemoteApi
public interface TransmutationService {

    /** The fixed recipe ladder, ordered low to high. */
    List<TransmutationRecipe> RECIPES = List.of(
            new TransmutationRecipe(CardRank.COMMON, CardRank.UNCOMMON, 3, 100),
            new TransmutationRecipe(CardRank.UNCOMMON, CardRank.RARE, 3, 200),
            new TransmutationRecipe(CardRank.RARE, CardRank.EPIC, 3, 400),
            new TransmutationRecipe(CardRank.EPIC, CardRank.LEGENDARY, 3, 800),
            new TransmutationRecipe(CardRank.LEGENDARY, CardRank.GODLIKE, 3, 1600));

    /** The recipe that climbs out of {@code rank}, if the rank climbs at all. */
    static Optional<TransmutationRecipe> recipeFor(CardRank rank) {
        // The first match in ladder order. GODLIKE is never a from rank, so it gets an empty
        // result. Every step needs 3 copies, and gold doubles per rank from 100 to 1600.
        return RECIPES.stream().filter(r -> r.from() == rank).findFirst();
    }

    /** The materials available for transmutation. */
    MaterialBag bag();

    /** The transmutation options for the cards in {@code inventory}. */
    List<Option> options( CardInventory inventory);

    /** Transmute the card under {@code key} up a rank; returns the produced card. */
    CreatureCard transmute(PlayerWallet wallet,  CardInventory inventory, String key);

    /**
     * One recipe line per card.
     *
     * @param key      the card key.
     * @param card     the owned card.
     * @param owned    current owned copies.
     * @param recipe   the recipe that applies to it.
     * @param result   the card it would become.
     * @param items    the materials required.
     * @param hasItems whether the materials are available.
     * @param ascended whether the card is ascended.
     */
    record Option(String key, CreatureCard card, int owned, TransmutationRecipe recipe,
                  CreatureCard result, Map<String, Integer> items, boolean hasItems, boolean ascended) {
        /** Owns enough copies, has the materials, and is ascended. */
        public boolean ready() {
            // All three are required, e.g. 5 copies with materials but not ascended is not ready.
            // Copies beyond recipe.copies() are fine.
            return owned >= recipe.copies() && hasItems && ascended;
        }
    }
}

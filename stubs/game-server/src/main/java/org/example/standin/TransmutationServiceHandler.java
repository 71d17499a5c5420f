/*
 * Rebuilds the transmutation options from the catalogue and the given inventory on every call.
 * transmute looks its key up among those fresh options, checks ascension and copies, and then
 * spends the materials, gold and copies before adding one card of the next rank.
 */
package org.example.standin;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.example.kardgame.campaign.model.MaterialBag;
import org.example.kardgame.campaign.model.UpgradeCost;
import org.example.kardgame.campaign.service.CampaignProgress;
import org.example.kardgame.gameplay.model.ascension.AscensionProfile;
import org.example.kardgame.gameplay.model.card.CreatureCard;
import org.example.kardgame.gameplay.service.CardCatalog;
import org.example.kardgame.gameplay.service.DeckPersistence;
import org.example.kardgame.shop.model.CardInventory;
import org.example.kardgame.shop.model.Currency;
import org.example.kardgame.shop.model.PlayerWallet;
import org.example.kardgame.shop.service.TransmutationService;
import org.example.kardgame.shop.service.TransmutationService.Option;
import org.springframework.stereotype.Component;

/**
 * Stand-in for the game server: {@link TransmutationService}, the interface's recipes over the
 * calling account's cards, paid in gold, copies and the materials of its {@link CampaignProgress}
 * that 002's {@link UpgradeCost} asks.
 */
@Component
public class TransmutationServiceHandler {
    private final CardCatalog catalog;

    public TransmutationServiceHandler(CardCatalog catalog) {
        this.catalog = catalog;
    }

    public MaterialBag bag() {
        return Caller.get().campaign.bag();
    }

    /**
     * One option for each owned creature whose rank has a recipe and that the catalogue prints a
     * rank up. An elite counts as ascended at +3, as the screen says; other cards never ascend.
     */
    public List<Option> options(CardInventory inventory) {
        CampaignProgress progress = Caller.get().campaign;
        List<CreatureCard> all = catalog.allCreatures();
        List<Option> out = new ArrayList<>();
        for (CreatureCard card : all) {
            String key = DeckPersistence.keyOf(card);
            int owned = inventory.count(key);
            if (owned == 0) continue;
            TransmutationService.recipeFor(card.getRank()).ifPresent(recipe -> all.stream()
                    .filter(c -> c.getRace() == card.getRace() && c.getName().equals(card.getName())
                            && c.getRank() == recipe.to())
                    .findFirst().ifPresent(result -> {
                        Map<String, Integer> items = UpgradeCost.of(card, result);
                        out.add(new Option(key, card, owned, recipe, result, items, progress.bag().has(items),
                                !card.isElite() || progress.ascension(key) >= AscensionProfile.MAX_PLUS));
                    }));
        }
        return out;
    }

    /** Spends the copies, the materials and the gold of the card's recipe for one card a rank up. */
    public CreatureCard transmute(PlayerWallet wallet, CardInventory inventory, String key) {
        Option o = options(inventory).stream().filter(x -> x.key().equals(key)).findFirst()
                .orElseThrow(() -> new IllegalStateException("That card can't be transmuted."));
        if (!o.ascended())
            throw new IllegalStateException(o.card().getName() + " needs +3 first: ascend it in the Grimoire.");
        if (o.owned() < o.recipe().copies())
            throw new IllegalStateException("That needs " + o.recipe().copies() + " copies — you have " + o.owned() + ".");
        MaterialBag bag = Caller.get().campaign.bag();
        bag.require(o.items());
        wallet.debit(Currency.GOLD, o.recipe().goldCost());
        bag.spend(o.items());
        inventory.remove(key, o.recipe().copies());
        inventory.add(DeckPersistence.keyOf(o.result()), 1);
        return o.result();
    }
}

package org.example.standin;

import java.util.Arrays;
import java.util.List;

import org.example.kardgame.arena.model.ArenaFormat;
import org.example.kardgame.arena.model.RankTier;
import org.example.kardgame.arena.service.HonorShopService;
import org.example.kardgame.gameplay.model.card.CreatureCard;
import org.example.kardgame.gameplay.model.enums.CardRank;
import org.example.kardgame.gameplay.service.CardCatalog;
import org.example.kardgame.gameplay.service.DeckPersistence;
import org.example.kardgame.shop.model.CardInventory;
import org.example.kardgame.shop.model.Currency;
import org.example.kardgame.shop.model.PlayerWallet;
import org.springframework.stereotype.Component;

/**
 * Stand-in for the game server: {@link HonorShopService}, the arena's Honor Shop. A rank opens at
 * the interface's {@link HonorShopService#unlockTier} against the best {@link RankTier} the caller's
 * arena ratings have reached, and its cards are the catalogue's creatures of that rank at
 * {@link HonorShopService#priceFor}, paid in Honor Medals.
 */
@Component
public class HonorShopServiceHandler {
    private final CardCatalog catalog;

    public HonorShopServiceHandler(CardCatalog catalog) {
        this.catalog = catalog;
    }

    /** The tier of the best rating the caller has held in any format. */
    public RankTier bestTier(String username) {
        Account a = Caller.get();
        return RankTier.forRating(Arrays.stream(ArenaFormat.values())
                .mapToInt(f -> a.arena(f).getBestRating()).max().getAsInt());
    }

    public boolean unlocked(String username, CardRank rank) {
        return bestTier(username).compareTo(HonorShopService.unlockTier(rank)) >= 0;
    }

    public List<HonorShopService.Offer> shelf(CardRank rank) {
        return catalog.allCreatures().stream().filter(c -> c.getRank() == rank)
                .map(c -> new HonorShopService.Offer(c, DeckPersistence.keyOf(c),
                        HonorShopService.unlockTier(rank), HonorShopService.priceFor(rank)))
                .toList();
    }

    /** Charges the card's own rank price, whatever the offer says, and adds one copy. */
    public String buy(String username, HonorShopService.Offer offer, PlayerWallet wallet, CardInventory inventory) {
        CreatureCard card = offer.card();
        CardRank rank = card.getRank();
        if (!unlocked(username, rank))
            throw new IllegalStateException(rank.getDisplayName() + " cards open at "
                    + HonorShopService.unlockTier(rank).getDisplayName() + ".");
        int price = HonorShopService.priceFor(rank);
        wallet.debit(Currency.HONOR, price);
        inventory.add(DeckPersistence.keyOf(card), 1);
        return "Bought " + card.getName() + " for " + price + " medals.";
    }
}

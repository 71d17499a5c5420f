package org.example.standin;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.example.kardgame.gameplay.model.card.CreatureCard;
import org.example.kardgame.gameplay.service.CardCatalog;
import org.example.kardgame.gameplay.service.DeckPersistence;
import org.example.kardgame.shop.model.CardInventory;
import org.example.kardgame.shop.model.CardOffer;
import org.example.kardgame.shop.model.PlayerWallet;
import org.example.kardgame.shop.model.ShopRotation;
import org.example.kardgame.shop.service.AlchemyShopService;
import org.springframework.stereotype.Component;

/**
 * Stand-in for the game server: {@link AlchemyShopService}, the daily wares — the same offers for
 * every player on a day, priced by the interface's {@link AlchemyShopService#currencyFor} and
 * {@link AlchemyShopService#priceFor}, and each offer bought at most once a day by each player.
 */
@Component
public class AlchemyShopServiceHandler {
    private final CardCatalog catalog;
    /** The day of the purchases below, and the card keys each account bought on it. */
    private LocalDate day;
    private final Map<Long, Set<String>> sold = new HashMap<>();

    public AlchemyShopServiceHandler(CardCatalog catalog) {
        this.catalog = catalog;
    }

    /**
     * The stand-in's choice, as 002 has no rotation rule: the catalogue's creatures in its own
     * order, {@link AlchemyShopService#OFFER_COUNT} a day, each day moving on by as many, so every
     * card comes round.
     */
    public ShopRotation rotation(LocalDate day) {
        List<CreatureCard> all = catalog.allCreatures();
        List<CardOffer> offers = new ArrayList<>();
        for (int i = 0; i < AlchemyShopService.OFFER_COUNT; i++) {
            CreatureCard c = all.get(Math.floorMod(day.toEpochDay() * AlchemyShopService.OFFER_COUNT + i, all.size()));
            offers.add(new CardOffer(DeckPersistence.keyOf(c), c,
                    AlchemyShopService.currencyFor(c.getRank()), AlchemyShopService.priceFor(c.getRank())));
        }
        return new ShopRotation(day, offers);
    }

    public boolean isSold(String cardKey) {
        return soldToday().contains(cardKey);
    }

    public void buy(PlayerWallet wallet, CardInventory inventory, String cardKey) {
        CardOffer offer = rotation(AlchemyShopService.today()).offers().stream()
                .filter(o -> o.cardKey().equals(cardKey)).findFirst()
                .orElseThrow(() -> new IllegalStateException("That card is not on offer today."));
        if (isSold(cardKey)) throw new IllegalStateException("You have already bought that today.");
        wallet.debit(offer.currency(), offer.price());
        inventory.add(cardKey, 1);
        soldToday().add(cardKey);
    }

    /** The caller's purchases today; yesterday's are forgotten once the day turns. */
    private Set<String> soldToday() {
        if (!AlchemyShopService.today().equals(day)) {
            day = AlchemyShopService.today();
            sold.clear();
        }
        return sold.computeIfAbsent(Caller.get().id(), id -> new HashSet<>());
    }
}

package org.example.standin;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

import org.example.kardgame.gameplay.model.card.CreatureCard;
import org.example.kardgame.gameplay.service.CardCatalog;
import org.example.kardgame.gameplay.service.DeckPersistence;
import org.example.kardgame.guildwar.entity.GuildShopPurchaseEntity;
import org.example.kardgame.guildwar.entity.GuildTokenWalletEntity;
import org.example.kardgame.guildwar.model.ShopOffer;
import org.example.kardgame.guildwar.service.GuildShopService;
import org.example.kardgame.guildwar.service.GuildWarSettings;
import org.springframework.stereotype.Component;

/**
 * Stand-in for the game server: {@link GuildShopService}, the guild-war token wallets and the
 * guild shop, at the interface's prices, one copy of each card a day. A bought card goes into the
 * buyer's cards.
 */
@Component
public class GuildShopServiceHandler {
    private final CardCatalog catalog;
    private final GuildWarSettings settings;
    private final Map<String, GuildTokenWalletEntity> wallets = new HashMap<>();
    private final List<GuildShopPurchaseEntity> purchases = new ArrayList<>();

    public GuildShopServiceHandler(CardCatalog catalog, GuildWarSettings settings) {
        this.catalog = catalog;
        this.settings = settings;
    }

    public int balance(String username) {
        return wallet(username).getBalance();
    }

    public List<ShopOffer> offers(String username) {
        LocalDate today = GuildShopService.today();
        return shelf(today).stream().map(c -> {
            String key = DeckPersistence.keyOf(c);
            return new ShopOffer(key, c, GuildShopService.price(c.getRank()), bought(username, key, today),
                    owned(username, key));
        }).toList();
    }

    public void buy(String username, String cardKey) {
        LocalDate today = GuildShopService.today();
        CreatureCard card = shelf(today).stream().filter(c -> DeckPersistence.keyOf(c).equals(cardKey))
                .findFirst().orElseThrow(() -> new IllegalStateException("That card is not on today's shelf."));
        if (bought(username, cardKey, today))
            throw new IllegalStateException("You already bought " + card.getName() + " today.");
        int price = GuildShopService.price(card.getRank());
        GuildTokenWalletEntity wallet = wallet(username);
        if (wallet.getBalance() < price)
            throw new IllegalStateException("Not enough guild tokens: " + card.getName() + " costs " + price + ".");
        wallet.add(-price);
        purchases.add(Ids.assign(new GuildShopPurchaseEntity(username, cardKey, today, price)));
        Caller.get().inventory.add(cardKey, 1);
    }

    /** Copies of the card among the caller's cards. */
    public int owned(String username, String cardKey) {
        return Caller.get().inventory.count(cardKey);
    }

    /**
     * The day's shelf. The code base has no rotation rule, so this is the stand-in's choice: the
     * catalogue's creatures shuffled with the day as the seed, the first {@code shopOfferCount}.
     */
    private List<CreatureCard> shelf(LocalDate day) {
        List<CreatureCard> all = catalog.allCreatures();
        Collections.shuffle(all, new Random(day.toEpochDay()));
        return all.subList(0, settings.shopOfferCount());
    }

    private boolean bought(String username, String cardKey, LocalDate day) {
        return purchases.stream().anyMatch(p -> p.getUsername().equals(username)
                && p.getCardKey().equals(cardKey) && p.getPurchasedOn().equals(day));
    }

    GuildTokenWalletEntity wallet(String username) {
        return wallets.computeIfAbsent(username, GuildTokenWalletEntity::new);
    }

    void clear() {
        wallets.clear();
        purchases.clear();
    }
}

package org.example.standin;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Random;
import java.util.Set;

import org.example.kardgame.gameplay.model.card.CreatureCard;
import org.example.kardgame.gameplay.model.enums.CardRank;
import org.example.kardgame.gameplay.service.CardCatalog;
import org.example.kardgame.gameplay.service.DeckPersistence;
import org.example.kardgame.shop.catalog.PackCatalog;
import org.example.kardgame.shop.model.CardInventory;
import org.example.kardgame.shop.model.CardPack;
import org.example.kardgame.shop.model.PackOpenResult;
import org.example.kardgame.shop.model.PlayerWallet;
import org.example.kardgame.shop.service.PackOpeningService;
import org.springframework.stereotype.Component;

/**
 * Stand-in for the game server: {@link PackOpeningService}, a pack of 002's {@link PackCatalog}
 * opened at its price, card count, rank weights and guaranteed rank.
 */
@Component
public class PackOpeningServiceHandler {
    private final CardCatalog catalog;
    private final Random random = new Random();

    public PackOpeningServiceHandler(CardCatalog catalog) {
        this.catalog = catalog;
    }

    /** The pack asked for is looked up by id, so its terms are the catalogue's. */
    public PackOpenResult open(CardPack pack, PlayerWallet wallet, CardInventory inventory) {
        CardPack sold = PackCatalog.all().stream().filter(p -> p.id().equals(pack.id())).findFirst()
                .orElseThrow(() -> new IllegalArgumentException("There is no such pack."));
        wallet.debit(sold.currency(), sold.price());
        List<CreatureCard> all = catalog.allCreatures();
        List<CreatureCard> cards = new ArrayList<>();
        for (int i = 0; i < sold.cards(); i++) {
            // The last card makes good the guaranteed rank when no card before it reached it.
            boolean owed = i == sold.cards() - 1
                    && cards.stream().noneMatch(c -> c.getRank().isAtLeast(sold.guaranteed()));
            CardRank rank = rank(sold, owed ? sold.guaranteed() : CardRank.COMMON);
            // The stand-in's choice, as 002 has none: any card of the rolled rank, alike.
            List<CreatureCard> ofRank = all.stream().filter(c -> c.getRank() == rank).toList();
            cards.add(ofRank.get(random.nextInt(ofRank.size())));
        }
        Set<String> fresh = new LinkedHashSet<>();
        for (CreatureCard c : cards) {
            String key = DeckPersistence.keyOf(c);
            if (inventory.count(key) == 0) fresh.add(key);
            inventory.add(key, 1);
        }
        return new PackOpenResult(sold, cards, fresh);
    }

    /** A rank rolled on the pack's weights, among the ranks from {@code floor} up. */
    private CardRank rank(CardPack pack, CardRank floor) {
        double total = 0;
        for (CardRank r : CardRank.values()) if (r.isAtLeast(floor)) total += pack.weights()[r.ordinal()];
        double roll = random.nextDouble() * total;
        CardRank out = floor;
        for (CardRank r : CardRank.values()) {
            if (!r.isAtLeast(floor) || pack.weights()[r.ordinal()] <= 0) continue;
            out = r;
            roll -= pack.weights()[r.ordinal()];
            if (roll < 0) break;
        }
        return out;
    }
}

package org.example.kardgame.shop.service;

import java.time.Duration;
import java.time.LocalDate;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;

import org.example.kardgame.api.RemoteApi;
import org.example.kardgame.gameplay.model.enums.CardRank;
import org.example.kardgame.shop.model.CardInventory;
import org.example.kardgame.shop.model.Currency;
import org.example.kardgame.shop.model.PlayerWallet;
import org.example.kardgame.shop.model.ShopRotation;

/**
 * The alchemy shop — a daily rotating offer of single cards, keyed by the
 * UTC date. Cards below epic cost gold, epic and above cost gems.
 */
@RemoteApi
public interface AlchemyShopService {

    /** Cards offered per rotation. */
    int OFFER_COUNT = 8;

    /**
     * The currency that buys cards of this rank: gems from epic up, gold
     * below.
     */
    static Currency currencyFor(CardRank rank) {
        // Matches priceFor: EPIC, LEGENDARY and GODLIKE are priced in gems, the rest in gold.
        return rank.isAtLeast(CardRank.EPIC) ? Currency.GEMS : Currency.GOLD;
    }

    /** Price by rank, in the currency given by {@link #currencyFor}. */
    static int priceFor(CardRank rank) {
        // A switch expression over the enum with no default, so a new CardRank will not compile
        // until priced here.
        return switch (rank) {
            case COMMON -> 120;
            case UNCOMMON -> 220;
            case RARE -> 400;
            case EPIC -> 60; // gems
            // Gems, like EPIC and GODLIKE.
            case LEGENDARY -> 140;
            case GODLIKE -> 300;
        };
    }

    /** Today's UTC date, which keys the rotation. */
    static LocalDate today() {
        // UTC, so every player shares the same rotation day whatever their local zone.
        return LocalDate.now(ZoneOffset.UTC);
    }

    /** Time until the next midnight UTC rotation boundary. */
    static Duration untilRotation() {
        ZonedDateTime now = ZonedDateTime.now(ZoneOffset.UTC);
        // At 22:30 UTC this gives 1h30m; at exactly midnight it gives a full 24h.
        return Duration.between(now, now.toLocalDate().plusDays(1).atStartOfDay(ZoneOffset.UTC));
    }

    /** The rotation for {@code day}. */
    ShopRotation rotation(LocalDate day);

    /** Has this card's offer been bought already? */
    boolean isSold(String cardKey);
    
    /** Buy the offered card into the inventory, paying from the wallet. */
    void buy(PlayerWallet wallet, CardInventory inventory, String cardKey);
}

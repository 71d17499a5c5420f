/*
 * Declares token balance and crediting, the daily card rotation, offers and purchases for each
 * player, and static helpers for prices and the shop clock. Prices depend only on card rank. The
 * day and its countdown are both taken in UTC, so rotation(today()) and untilReset() agree on when
 * the day turns over.
 */
package org.example.kardgame.guildwar.service;

import java.time.Duration;
import java.time.LocalDate;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.util.List;

import org.example.kardgame.api.AdminOnly;
import org.example.kardgame.api.Me;
import org.example.kardgame.api.RemoteApi;
import org.example.kardgame.gameplay.model.card.CreatureCard;
import org.example.kardgame.gameplay.model.enums.CardRank;
import org.example.kardgame.guildwar.model.ShopOffer;

/**
 * The guild shop's tokens, its daily rotation, and what a purchase puts in a deck.
 */
@RemoteApi
public interface GuildShopService {

    /**
     * The viewer's guild-war token balance.
     */
    int balance(@Me String username);

    /**
     * Adds tokens to a player's balance directly.
     */
    @AdminOnly
    void credit(String username, int amount);

    /**
     * The shop rotation for {@code date}.
     */
    List<CreatureCard> rotation(LocalDate date);

    /**
     * Today's rotation with what {@code username} already owns of each card.
     */
    List<ShopOffer> offers(@Me String username);

    /**
     * Buys one copy of {@code cardKey}.
     */
    void buy(@Me String username, String cardKey);

    /**
     * How many copies of {@code cardKey} {@code username} owns.
     */
    int owned(@Me String username, String cardKey);

    /**
     * The token price for a card of {@code rank}.
     */
    static int price(CardRank rank) {
        // A switch expression must cover every CardRank constant, so a new rank will not compile
        // until it gets a price here; a GODLIKE card costs 1100 tokens.
        return switch (rank) {
            case COMMON -> 60;
            case UNCOMMON -> 100;
            case RARE -> 180;
            case EPIC -> 320;
            case LEGENDARY -> 600;
            case GODLIKE -> 1100;
        };
    }

    /**
     * The shop's current day in UTC.
     */
    static LocalDate today() {
        return LocalDate.now(ZoneOffset.UTC);
    }

    /**
     * Time until the next UTC midnight, when the rotation changes — the shop's countdown.
     */
    static Duration untilReset() {
        ZonedDateTime now = ZonedDateTime.now(ZoneOffset.UTC);
        // The next midnight is always after now: at 22:30 UTC this gives 1h30m, and at exactly
        // midnight it gives a full 24 hours.
        return Duration.between(now, now.toLocalDate().plusDays(1).atStartOfDay(ZoneOffset.UTC));
    }
}

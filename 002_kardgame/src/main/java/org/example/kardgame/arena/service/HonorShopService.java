/*
 * Declares the honor shop's remote operations and holds its fixed tables as static methods: honor
 * paid per match, tier required per card rank, and price per rank. Callers can work out payouts
 * and prices without a service instance. Offer bundles a card with its key, unlock tier and price
 * for shelf and buy.
 */
package org.example.kardgame.arena.service;

import java.util.List;

import org.example.kardgame.api.Me;
import org.example.kardgame.api.RemoteApi;
import org.example.kardgame.arena.model.ArenaFormat;
import org.example.kardgame.arena.model.RankTier;
import org.example.kardgame.gameplay.model.card.CreatureCard;
import org.example.kardgame.gameplay.model.enums.CardRank;
import org.example.kardgame.shop.model.CardInventory;
import org.example.kardgame.shop.model.PlayerWallet;

/**
 * The Arena Honor Shop.<br>
 * Honor is what the arena pays out, and this is what it buys.
 */
@RemoteApi
public interface HonorShopService {

    /** Base honor for a won and a lost match. */
    int WIN_MEDALS = 10;
    int LOSS_MEDALS = 3;

    /** Honor for one match. The larger formats pay more. */
    static int medalsFor(ArenaFormat format, boolean won) {
        // For example, a win pays 10 in two-a-side, round(15.0) = 15 in either four-a-side format,
        // and 20 in Demon Horde or Mirror; a loss pays 3, 5 (4.5 rounds up) and 6.
        int base = won ? WIN_MEDALS : LOSS_MEDALS;
        // A switch expression over an enum with no default must cover every constant, so a new
        // format or rank fails to compile until these tables handle it.
        return switch (format) {
            case TWO_V_TWO -> base;
            case FOUR_V_FOUR, FOUR_V_FOUR_WIDE -> (int) Math.round(base * 1.5);
            case DEMON_HORDE, MIRROR -> base * 2;
        };
    }

    /** The tier a player needs to buy a card of this rank. */
    static RankTier unlockTier(CardRank rank) {
        return switch (rank) {
            // Common and uncommon both need BRONZE; GODLIKE needs CHAMPION, the same tier whose
            // floor ArenaDeckFactory uses as its bias ceiling.
            case COMMON, UNCOMMON -> RankTier.BRONZE;
            case RARE -> RankTier.SILVER;
            case EPIC -> RankTier.GOLD;
            case LEGENDARY -> RankTier.DIAMOND;
            case GODLIKE -> RankTier.CHAMPION;
        };
    }

    /** Price in honor. */
    static int priceFor(CardRank rank) {
        return switch (rank) {
            // Uncommon costs exactly twice common, and each higher rank costs about twice the rank
            // below it.
            case COMMON -> 30;
            case UNCOMMON -> 60;
            case RARE -> 120;
            case EPIC -> 250;
            case LEGENDARY -> 500;
            case GODLIKE -> 1000;
        };
    }

    /** The highest tier this player has reached. */
    RankTier bestTier(@Me String username);

    /** Whether this rank is unlocked for the player. */
    boolean unlocked(@Me String username, CardRank rank);

    /** What is on sale for this rank. */
    List<Offer> shelf(CardRank rank);

    /** Spends honor and delivers the card; the returned string describes the outcome. */
    String buy(@Me String username, Offer offer, PlayerWallet wallet, CardInventory inventory);

    /** One thing on the shelf, with what it costs and what it takes to buy it. */
    record Offer(CreatureCard card, String key, RankTier unlockTier, int price) {
    }
}

/*
 * Defines the three packs on sale as fixed constants, each giving its price and currency, card
 * count, a six-entry rank-weight table and a guaranteed rank; all() returns them in display order.
 */
package org.example.kardgame.shop.catalog;

import java.util.List;

import org.example.kardgame.gameplay.model.enums.CardRank;
import org.example.kardgame.shop.model.CardPack;
import org.example.kardgame.shop.model.Currency;

/** The fixed menu of packs sold in the packs screen. */
public final class PackCatalog {

    private PackCatalog() {}

    /**
     * Rank-weight tables hold one weight per rank, COMMON to GODLIKE.
     */
    public static final CardPack SATCHEL = new CardPack(
            "satchel",
            "Apprentice's Satchel",
            "Three cards, mostly common. A cheap way to fill out a collection.",
            Currency.GOLD, 300,
            3,
            new double[]{50, 30, 15, 4, 1, 0},
            CardRank.COMMON);

    /**
     * Crate weights sum to 100, like the other two tables.
     */
    public static final CardPack CRATE = new CardPack(
            "crate",
            "Adept's Crate",
            "Five cards, at least one Rare or better.",
            Currency.GOLD, 900,
            5,
            new double[]{25, 35, 25, 11, 3.5, 0.5},
            CardRank.RARE);

    /**
     * Priced in gems, so PlayerWallet.payer takes rubies instead when rubies mode is on; its zero
     * weights cover the two lowest ranks.
     */
    public static final CardPack RELIQUARY = new CardPack(
            "reliquary",
            "Magus' Reliquary",
            "Five cards, never below Rare, at least one Epic or better.",
            Currency.GEMS, 120,
            5,
            new double[]{0, 0, 40, 40, 15, 5},
            CardRank.EPIC);

    /**
     * List.of gives an unmodifiable list, always in the order satchel, crate, reliquary.
     */
    public static List<CardPack> all() {
        return List.of(SATCHEL, CRATE, RELIQUARY);
    }
}

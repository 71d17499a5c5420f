/*
 * Lists the tutorial steps that are recorded as flags because they cannot be derived from saved
 * data. Each mark is either a visit, raised when the player opens a place, or tied to one or more
 * service call names. A static index built when the enum loads maps each call name back to its
 * mark, so forCall can say which mark a call raises. Quest goals then test whether a mark is in
 * the account's mark set.
 */
package org.example.kardgame.quest.model;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The quest log's memory: which tutorial steps an account has seen.
 *
 * <p>Some quest objectives cannot be read off saved state. A mark stands in for them: either a visit,
 * or raised by one of the service calls listed for it.</p>
 */
public enum TutorialMark {

    /** Finished or skipped the town tour */
    TOUR(true),
    /** Saved a deck - keyed by {@code DeckStorage.store} */
    DECK_SAVED(false, "DeckStorage.store"),
    /** Put a piece of gear on a hero or champion - keyed by {@code EquipmentService.equip} */
    GEAR_EQUIPPED(false, "EquipmentService.equip"),
    /** Bought or opened anything in the Shop */
    SHOP_BOUGHT(false, "PackOpeningService.open", "AlchemyShopService.buy"),
    /** Visited the Alchemy Lab */
    ALCHEMY_LAB(true),
    /** Collected a levy at City Hall */
    LEVY(false, "CityHallService.levy"),
    /** Sent an expedition from the Seaport */
    SAILED(false, "SeaportService.sail"),
    /** Entered the Battle Room */
    BATTLE_ROOM(true),
    /** Entered the Arena */
    ARENA(true),
    /** Opened the Ranking Board */
    RANKING_BOARD(true),
    /** Opened the Auction House */
    AUCTION_HOUSE(true),
    /** Opened the Guild Hall */
    GUILD_HALL(true),
    /** Opened Reputation */
    REPUTATION(true);

    /**
     * A visit rather than a use: the mark is raised by opening the place, not by a service call.
     */
    public final boolean visit;
    /**
     * Service call names in "Service.method" form; visit marks have an empty list.
     */
    public final List<String> calls;

    TutorialMark(boolean visit, String... calls) {
        this.visit = visit;
        // List.of makes the list immutable and rejects null, so a null call name would fail enum
        // initialisation.
        this.calls = List.of(calls);
    }

    /**
     * Filled once in the static block below, after every constant exists, and only read afterwards
     * through forCall.
     */
    private static final Map<String, TutorialMark> BY_CALL = new HashMap<>();

    static {
        for (TutorialMark m : values()) {
            // Each call string here appears under a single mark; if one were listed twice, the
            // later mark in declaration order would overwrite the earlier one.
            for (String c : m.calls) BY_CALL.put(c, m);
        }
    }

    /**
     * The mark a service call raises, or null when no mark is keyed by that call.
     */
    public static TutorialMark forCall(String call) {
        // An exact, case-sensitive lookup, so "SeaportService.sail" finds SAILED but
        // "seaportservice.sail" finds nothing. Visit marks are never returned because they list no
        // calls.
        return BY_CALL.get(call);
    }
}

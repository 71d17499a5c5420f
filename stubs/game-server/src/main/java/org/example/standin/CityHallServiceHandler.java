package org.example.standin;

import java.util.HashMap;
import java.util.Map;

import org.example.kardgame.cityhall.model.CityHallLevels;
import org.example.kardgame.cityhall.model.CityHallState;
import org.example.kardgame.cityhall.service.CityHallService;
import org.example.kardgame.shop.model.Currency;
import org.example.kardgame.shop.model.PlayerWallet;
import org.example.kardgame.shop.service.AlchemyShopService;
import org.springframework.stereotype.Component;

/**
 * Stand-in for the game server: {@link CityHallService} for the calling account — its
 * {@link CityHallState}, with 002's {@link CityHallLevels} costs, taxes and levy prices. A day
 * runs from midnight UTC, as the City Hall window says: 002's {@link AlchemyShopService#today}, by
 * which the Trials count their days too.
 */
@Component
public class CityHallServiceHandler {
    private final Map<Long, CityHallState> halls = new HashMap<>();

    public int level(String ownerUsername) {
        return hall(Caller.get()).getLevel();
    }

    public int leviesToday(String ownerUsername) {
        return hall(Caller.get()).leviesOn(AlchemyShopService.today());
    }

    /** 0 for the day's first levy, then the gems of {@link CityHallLevels#LEVY_GEMS}; -1 when none is left. */
    public int nextLevyCost(String ownerUsername) {
        int done = leviesToday(ownerUsername);
        return done >= CityHallLevels.leviesPerDay() ? -1 : done == 0 ? 0 : CityHallLevels.LEVY_GEMS[done - 1];
    }

    /** Pays the level's gold and crystals for the levy's price in gems (or rubies, when the wallet says so). */
    public String levy(String ownerUsername, PlayerWallet you) {
        CityHallState hall = hall(Caller.get());
        int cost = nextLevyCost(ownerUsername);
        if (cost < 0) throw new IllegalStateException("No levies left today. They reset at midnight UTC.");
        you.debit(Currency.GEMS, cost);
        int gold = CityHallLevels.taxGold(hall.getLevel()), crystals = CityHallLevels.taxCrystals(hall.getLevel());
        you.credit(Currency.GOLD, gold);
        you.credit(Currency.CRYSTAL, crystals);
        hall.levied(AlchemyShopService.today());
        return "Taxes collected: +" + gold + " gold, +" + crystals + " crystals.";
    }

    public String upgrade(String ownerUsername, PlayerWallet you) {
        CityHallState hall = hall(Caller.get());
        if (hall.getLevel() >= CityHallLevels.MAX) throw new IllegalStateException("City Hall is at its highest level.");
        you.debit(Currency.CRYSTAL, CityHallLevels.upgradeCost(hall.getLevel()));
        hall.levelUp();
        return "City Hall is now level " + hall.getLevel() + ".";
    }

    /** The account's City Hall, at level 1 until first upgraded. */
    CityHallState hall(Account a) {
        return halls.computeIfAbsent(a.id(), id -> Ids.assign(new CityHallState(id)));
    }
}

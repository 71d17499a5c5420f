/*
 * Keeps one SeaportState per account id in an in-memory map, created on first use, and always acts
 * for the account Caller.get() returns. sail records the expedition and when it left, haul prices
 * the hours counted since then with the level's bonus, and collect pays that haul, scaled by a
 * bonus roll once BONUS_AFTER has passed, then docks the fleet.
 */
package org.example.standin;

import java.lang.reflect.Method;
import java.time.Duration;
import java.time.Instant;
import java.util.HashMap;
import java.util.Map;

import org.example.kardgame.seaport.model.Expedition;
import org.example.kardgame.seaport.model.SeaportLevels;
import org.example.kardgame.seaport.model.SeaportState;
import org.example.kardgame.seaport.service.SeaportService;
import org.example.kardgame.shop.model.Currency;
import org.example.kardgame.shop.model.PlayerWallet;
import org.springframework.stereotype.Component;

/**
 * Stand-in for the game server: {@link SeaportService} for the calling account — its
 * {@link SeaportState}, paid by 002's {@link Expedition} rates and {@link SeaportLevels} bonuses,
 * upgraded no higher than the account's City Hall.
 */
@Component
public class SeaportServiceHandler {
    private final Map<Long, SeaportState> ports = new HashMap<>();
    private final CityHallServiceHandler cityHall;

    public SeaportServiceHandler(CityHallServiceHandler cityHall) {
        this.cityHall = cityHall;
    }

    public SeaportState state(String player) {
        return port(Caller.get());
    }

    /**
     * Each resource: the map's points times 002's amount a point-hour, for the hours counted,
     * raised by the port level's bonus and rounded as the Seaport window rounds its hourly take.
     */
    public SeaportService.Haul haul(SeaportState state, Instant now) {
        Expedition e = state.getExpedition();
        if (e == null) return new SeaportService.Haul(0, 0, 0);
        double hours = e.countedHours(Duration.between(state.getSailedAt(), now));
        int lv = state.getLevel();
        return new SeaportService.Haul(
                take(e.exp * Expedition.EXP_PER_POINT_HOUR, hours, SeaportLevels.expBonusPct(lv)),
                take(e.gold * Expedition.GOLD_PER_POINT_HOUR, hours, SeaportLevels.goldBonusPct(lv)),
                take(e.crystal * Expedition.CRYSTALS_PER_POINT_HOUR, hours, SeaportLevels.crystalBonusPct(lv)));
    }

    /** Crystals buy the next level, which City Hall's level caps. */
    public String upgrade(String player, PlayerWallet wallet) {
        Account a = Caller.get();
        SeaportState port = port(a);
        if (port.getLevel() >= SeaportLevels.MAX) throw new IllegalStateException("The Seaport is at its highest level.");
        if (port.getLevel() >= cityHall.hall(a).getLevel())
            throw new IllegalStateException("Raise City Hall to level " + (port.getLevel() + 1) + " first.");
        wallet.debit(Currency.CRYSTAL, SeaportLevels.upgradeCost(port.getLevel()));
        port.levelUp();
        return "The Seaport is now level " + port.getLevel() + ".";
    }

    public String sail(String player, Expedition expedition) {
        SeaportState port = port(Caller.get());
        if (port.getExpedition() != null) throw new IllegalStateException("The fleet is already at sea.");
        if (port.getLevel() < expedition.seaportLevel)
            throw new IllegalStateException(expedition.displayName + " needs Seaport level " + expedition.seaportLevel + ".");
        port.sail(expedition, Instant.now());
        return "The fleet sets sail for " + expedition.displayName + ".";
    }

    /** Docks the fleet and pays its haul, widened by 002's bonus roll after {@link SeaportService#BONUS_AFTER}. */
    public String collect(String player, PlayerWallet wallet) {
        Account a = Caller.get();
        SeaportState port = port(a);
        Expedition e = port.getExpedition();
        if (e == null) throw new IllegalStateException("No fleet is at sea.");
        Instant now = Instant.now();
        SeaportService.Haul h = haul(port, now);
        String rated = "";
        if (Duration.between(port.getSailedAt(), now).compareTo(SeaportService.BONUS_AFTER) >= 0) {
            try {
                SeaportService.Rating r = (SeaportService.Rating) rule(SeaportService.Rating.class, "roll").invoke(null);
                h = (SeaportService.Haul) rule(SeaportService.Haul.class, "times", int.class).invoke(h, r.bonusPct);
                rated = " (" + r.label + ")";
            } catch (ReflectiveOperationException ex) {
                throw new IllegalStateException(ex);
            }
        }
        port.dock();
        wallet.credit(Currency.GOLD, h.gold());
        wallet.credit(Currency.CRYSTAL, h.crystals());
        String exp = AccountServiceHandler.gainExp(a, h.exp());
        return "The fleet is home from " + e.displayName + rated + ": +" + h.gold() + " gold, +"
                + h.crystals() + " crystals" + (exp.isEmpty() ? "" : ", " + exp) + ".";
    }

    private SeaportState port(Account a) {
        return ports.computeIfAbsent(a.id(), id -> Ids.assign(new SeaportState(id)));
    }

    private static int take(int perHour, double hours, int bonusPct) {
        return (int) Math.round(perHour * hours * (100 + bonusPct) / 100.0);
    }

    /**
     * One of SeaportService's package-private rules ({@code Rating.roll}, {@code Haul.times}), for
     * calling as the game server, which shares their package, does.
     */
    private static Method rule(Class<?> owner, String name, Class<?>... types) throws NoSuchMethodException {
        Method m = owner.getDeclaredMethod(name, types);
        m.setAccessible(true);
        return m;
    }
}

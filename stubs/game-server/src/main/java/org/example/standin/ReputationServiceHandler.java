package org.example.standin;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.example.kardgame.campaign.model.Material;
import org.example.kardgame.gameplay.model.card.Card;
import org.example.kardgame.gameplay.model.card.CreatureCard;
import org.example.kardgame.gameplay.model.card.MythosSpellCard;
import org.example.kardgame.gameplay.model.enums.CardRank;
import org.example.kardgame.gameplay.model.enums.races.CreatureRace;
import org.example.kardgame.gameplay.model.spell.mythos.SkillClass;
import org.example.kardgame.gameplay.service.CardCatalog;
import org.example.kardgame.gameplay.service.DeckPersistence;
import org.example.kardgame.reputation.model.RepLevels;
import org.example.kardgame.reputation.model.RepMilestone;
import org.example.kardgame.reputation.model.RepTrack;
import org.example.kardgame.reputation.model.ReputationRow;
import org.example.kardgame.reputation.service.ReputationService;
import org.example.kardgame.shop.model.CardInventory;
import org.example.kardgame.shop.model.Currency;
import org.example.kardgame.shop.model.PlayerWallet;
import org.example.kardgame.shop.service.AlchemyShopService;
import org.springframework.stereotype.Component;

/**
 * Stand-in for the game server: {@link ReputationService} for the calling account — a
 * {@link ReputationRow} a track, levelled by 002's {@link RepLevels}, its {@link RepMilestone}
 * rewards, and the race shops.
 */
@Component
public class ReputationServiceHandler {
    /** Each account's reputation bars, by track key. */
    private final Map<Long, Map<String, ReputationRow>> rows = new HashMap<>();
    private final CardCatalog catalog;
    private final DeckPersistence decks;

    public ReputationServiceHandler(CardCatalog catalog, DeckPersistence decks) {
        this.catalog = catalog;
        this.decks = decks;
    }

    public List<ReputationService.Standing> standings(String username) {
        Account a = Caller.get();
        return RepTrack.all().stream().map(t -> standing(a, t)).toList();
    }

    public String describe(RepTrack track, RepMilestone m) {
        List<String> parts = new ArrayList<>();
        if (m.gold > 0) parts.add(m.gold + " gold");
        if (m.exp > 0) parts.add(m.exp + " EXP");
        if (m.gems > 0) parts.add(m.gems + " gems");
        new TreeMap<>(m.items(track)).forEach((key, n) -> parts.add(n + " " + Material.nameOf(key)));
        if (m.legendary) parts.add("a Legendary " + track.displayName() + " card");
        return String.join(", ", parts);
    }

    public String claim(String username, RepTrack track, RepMilestone m, PlayerWallet wallet, CardInventory inventory) {
        Account a = Caller.get();
        ReputationService.Standing s = standing(a, track);
        if (s.claimed(m)) throw new IllegalStateException("That reward is already claimed.");
        if (!s.claimable(m)) throw new IllegalStateException("Reach " + track.displayName() + " level " + m.level + " first.");
        row(a, track).markClaimed(m);
        wallet.credit(Currency.GOLD, m.gold);
        wallet.credit(Currency.GEMS, m.gems);
        m.items(track).forEach(a.campaign.bag()::add);
        if (m.legendary) legendary(track, inventory);
        String exp = AccountServiceHandler.gainExp(a, m.exp);
        // The EXP part reads as the quest claim's line, which names a level reached and its gold.
        return "Claimed: " + describe(track, m).replace(m.exp + " EXP", exp) + ".";
    }

    /**
     * Every creature of the race, lowest rank first. The reputation shop's prices are not in the
     * code base: the stand-in asks the card shop's price for the rank.
     */
    public List<ReputationService.Offer> shelf(CreatureRace race) {
        return catalog.allCreatures().stream().filter(c -> c.getRace() == race)
                .sorted(Comparator.comparing(CreatureCard::getRank)).map(ReputationServiceHandler::offer).toList();
    }

    /** The offer as the shelf prices it, once the race's level reaches the rank's unlock level. */
    public String buy(String username, ReputationService.Offer offer, PlayerWallet wallet, CardInventory inventory) {
        if (!(decks.cardOf(offer.key()) instanceof CreatureCard card) || card.getRace() == null)
            throw new IllegalStateException("That card is not sold here.");
        ReputationService.Offer o = offer(card);
        if (standing(Caller.get(), RepTrack.of(card.getRace())).level() < o.unlockLevel())
            throw new IllegalStateException("Reach " + card.getRace().getDisplayName() + " level " + o.unlockLevel() + " first.");
        wallet.debit(o.currency(), o.price());
        inventory.add(o.key(), 1);
        return "Bought " + card.getName() + ".";
    }

    public ReputationService.Rates rates(String username) {
        Map<CreatureRace, Double> race = new EnumMap<>(CreatureRace.class);
        Map<SkillClass, Double> cls = new EnumMap<>(SkillClass.class);
        for (ReputationService.Standing s : standings(username))
            if (s.track().isRace()) race.put(s.track().race(), s.ratePct());
            else cls.put(s.track().skillClass(), s.ratePct());
        return new ReputationService.Rates(race, cls);
    }

    /**
     * What a won match earns, for the handlers that settle wins (not a remote call): each copy of
     * a creature in the winning deck adds its rank's {@link RepLevels#creaturePoints} to its race,
     * a skill card {@link RepLevels#SKILL_MULTIPLIER} times that to its class, until the track
     * reaches the level where that rank expires. Returns the points earned.
     */
    public long earn(Account a, Map<String, Integer> deck) {
        long[] total = {0};
        deck.forEach((key, copies) -> {
            Card c = decks.cardOf(key);
            RepTrack t = c instanceof CreatureCard cc && cc.getRace() != null ? RepTrack.of(cc.getRace())
                    : c instanceof MythosSpellCard ms ? RepTrack.of(ms.getDef().cls()) : null;
            if (t == null || standing(a, t).level() >= RepLevels.expiresAt(c.getRank())) return;
            long points = (long) RepLevels.creaturePoints(c.getRank()) * copies
                    * (t.isRace() ? 1 : RepLevels.SKILL_MULTIPLIER);
            row(a, t).addPoints(points);
            total[0] += points;
        });
        return total[0];
    }

    private ReputationService.Standing standing(Account a, RepTrack t) {
        ReputationRow row = row(a, t);
        return new ReputationService.Standing(t, row.getPoints(), RepLevels.level(row.getPoints()), row.getClaimedMask());
    }

    private ReputationRow row(Account a, RepTrack t) {
        return rows.computeIfAbsent(a.id(), id -> new HashMap<>())
                .computeIfAbsent(t.key(), k -> Ids.assign(new ReputationRow(a.id(), k)));
    }

    private static ReputationService.Offer offer(CreatureCard c) {
        CardRank rank = c.getRank();
        return new ReputationService.Offer(c, DeckPersistence.keyOf(c), ReputationService.unlockLevel(rank),
                AlchemyShopService.currencyFor(rank), AlchemyShopService.priceFor(rank));
    }

    /** The track's Legendary card the player holds fewest of, first in catalogue order: the stand-in's choice. */
    private void legendary(RepTrack t, CardInventory inventory) {
        catalog.allCards().stream()
                .filter(c -> c.getRank() == CardRank.LEGENDARY && (t.isRace()
                        ? c instanceof CreatureCard cc && cc.getRace() == t.race()
                        : c instanceof MythosSpellCard ms && ms.getDef().cls() == t.skillClass()))
                .map(DeckPersistence::keyOf)
                .min(Comparator.comparingInt(inventory::count))
                .ifPresent(key -> inventory.add(key, 1));
    }
}

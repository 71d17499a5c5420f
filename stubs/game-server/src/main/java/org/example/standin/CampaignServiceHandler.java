package org.example.standin;

import java.time.Instant;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.example.kardgame.auth.model.PlayerLevel;
import org.example.kardgame.auth.service.PlayerLevelService;
import org.example.kardgame.campaign.model.Campaign;
import org.example.kardgame.campaign.model.CampaignNode;
import org.example.kardgame.campaign.model.MapShape;
import org.example.kardgame.campaign.model.Material;
import org.example.kardgame.campaign.model.Stamina;
import org.example.kardgame.campaign.service.CampaignProgress;
import org.example.kardgame.campaign.service.CampaignService;
import org.example.kardgame.gameplay.model.card.CreatureCard;
import org.example.kardgame.gameplay.service.CardCatalog;
import org.example.kardgame.gameplay.service.DeckPersistence;
import org.example.kardgame.shop.model.CardInventory;
import org.example.kardgame.shop.model.Currency;
import org.example.kardgame.shop.model.PlayerWallet;
import org.springframework.stereotype.Component;

/**
 * Stand-in for the game server: {@link CampaignService} over the calling account's
 * {@link CampaignProgress} — stamina, stars, trophies, chests and elite runs by 002's rules, and
 * {@link PlayerLevelService#campaignExp} for a win. Drop tables, chest contents, sweep and Skill
 * Test loot are not in the code base: they are the stand-in's own, derived from the node (see
 * {@link #loot}) or the account.
 */
@Component
public class CampaignServiceHandler {
    /** The general items, early, mid-rail and late (as the bag describes them). */
    private static final Material[] GENERAL = {Material.ASHEN_DUST, Material.BOUND_EMBER, Material.LUCID_SHARD};

    private final CardCatalog catalog;
    /** The node each account is fighting, by id, until it is settled or aborted. */
    private final Map<Long, String> fights = new HashMap<>();
    /** Accounts with a Skill Test under way. */
    private final Set<Long> skillTests = new HashSet<>();

    public CampaignServiceHandler(CardCatalog catalog) {
        this.catalog = catalog;
    }

    public CampaignProgress progress() {
        return Caller.get().campaign;
    }

    public List<CampaignNode> rail(Campaign campaign, Campaign.Route route) {
        return CampaignNode.rail(campaign, route);
    }

    /** The stand-in's choice: the campaign's reward card, its guest sigils and its home races' elites. */
    public List<String> sigilCards(Campaign campaign) {
        Set<String> out = new LinkedHashSet<>();
        out.add(campaign.rewardCard());
        out.addAll(campaign.guestSigils());
        for (CreatureCard c : catalog.allCreatures())
            if (c.isElite() && campaign.homeRaces().contains(c.getRace())) out.add(c.getName());
        return new ArrayList<>(out);
    }

    public List<String> dropPreview(CampaignNode n) {
        return new ArrayList<>(loot(n, 1).keySet());
    }

    public String describe(String key, int amount) {
        if (key.equals(CampaignService.GOLD)) return amount + " " + Currency.GOLD.displayName();
        if (key.equals(CampaignService.GEMS)) return amount + " " + Currency.GEMS.displayName();
        if (key.startsWith(CampaignService.CARD)) return amount + " " + key.substring(CampaignService.CARD.length()) + " card";
        return amount + " " + Material.nameOf(key);
    }

    /** Spends the node's stamina; returns what was spent. */
    public int startFight(CampaignNode n) {
        Account a = Caller.get();
        CampaignProgress p = a.campaign;
        checkPlayable(p, n);
        p.stamina().spend(p.costOf(n));
        fights.put(a.id(), n.id());
        return p.costOf(n);
    }

    public void abortFight(CampaignNode n) {
        Account a = Caller.get();
        if (!fights.remove(a.id(), n.id())) throw new IllegalStateException("That fight was never started.");
        a.campaign.stamina().refund(a.campaign.costOf(n));
    }

    /**
     * Grades the fight the client reports ({@code rounds} and the life fraction left): stars, new
     * trophies at {@link CampaignService#TROPHY_GEMS} each, loot and experience on a win. A loss
     * gives nothing back (the stand-in's choice; the stamina went on the fight).
     */
    public CampaignService.Result settle(CampaignNode n, boolean won, int rounds, double life,
                                         PlayerWallet wallet, CardInventory inventory) {
        Account a = Caller.get();
        CampaignProgress p = a.campaign;
        if (!fights.remove(a.id(), n.id())) throw new IllegalStateException("That fight was never started.");
        if (n.kind() == CampaignNode.Kind.ELITE) p.countEliteRun(n);
        if (!won) return new CampaignService.Result(false, 0, false, List.of(), Map.of(), 0, null);
        boolean firstClear = !p.cleared(n);
        int stars = CampaignNode.stars(rounds, life);
        p.recordStars(n, stars);
        List<CampaignNode.Trophy> trophies = new ArrayList<>();
        for (CampaignNode.Trophy t : n.trophies())
            if (t.met(rounds, life) && p.earnTrophy(n, t)) trophies.add(t);
        a.wallet.credit(Currency.GEMS, CampaignService.TROPHY_GEMS * trophies.size());
        Map<String, Integer> loot = loot(n, stars);
        // The first clear of the Light route's last story stage pays the reward card and 5 of its
        // Sigils, as the map says (Dreaming's Astral Serpent is only ever summoned: Sigils alone).
        String reward = n.campaign().rewardCard();
        if (firstClear && n.kind() == CampaignNode.Kind.STORY && n.stage() == 6 && n.route() == Campaign.Route.LIGHT) {
            if (cardKey(reward) != null) loot.put(CampaignService.CARD + reward, 1);
            loot.merge(Material.sigilKey(reward), 5, Integer::sum);
        }
        give(a, loot);
        String exp = AccountServiceHandler.gainExp(a, PlayerLevelService.campaignExp(p.costOf(n), firstClear));
        return new CampaignService.Result(true, stars, firstClear, trophies, loot, 0, exp);
    }

    /** A 3-star node's loot for its stamina, without the fight. */
    public Map<String, Integer> sweep(CampaignNode n, PlayerWallet wallet, CardInventory inventory) {
        Account a = Caller.get();
        CampaignProgress p = a.campaign;
        if (p.stars(n) < 3) throw new IllegalStateException("Only a 3-star node can be swept.");
        checkPlayable(p, n);
        p.stamina().spend(p.costOf(n));
        if (n.kind() == CampaignNode.Kind.ELITE) p.countEliteRun(n);
        Map<String, Integer> loot = loot(n, 3);
        give(a, loot);
        return loot;
    }

    /**
     * The stand-in's chest table, from the tier's stars: 50 gold a star, and 3 items per tier — the
     * early general item at ★7, the campaign's catalyst at ★14 (the bag says it drops there) and
     * the late general item at ★21.
     */
    public Map<String, Integer> chestContents(Campaign c, Campaign.Route r, int stars) {
        int tier = stars / CampaignProgress.CHEST_STARS[0];
        Map<String, Integer> out = new LinkedHashMap<>();
        out.put(CampaignService.GOLD, 50 * stars);
        out.put(tier == 2 ? c.catalyst().key() : GENERAL[tier - 1].key(), 3 * tier);
        return out;
    }

    public Map<String, Integer> claimChest(Campaign c, Campaign.Route r, int stars,
                                           PlayerWallet wallet, CardInventory inventory) {
        Account a = Caller.get();
        CampaignProgress p = a.campaign;
        if (p.chestClaimed(c, r, stars)) throw new IllegalStateException("That chest is already claimed.");
        int have = p.routeStars(c, r);
        if (have < stars)
            throw new IllegalStateException("That chest opens at " + stars + " stars \u2014 this route has " + have + ".");
        p.claimChest(c, r, stars);
        Map<String, Integer> loot = chestContents(c, r, stars);
        give(a, loot);
        return loot;
    }

    public void startSkillTest() {
        skillTests.add(Caller.get().id());
    }

    /**
     * The code base has no Skill Test loot, so this is the stand-in's choice, from the account's
     * level as a node's loot is from the node: 50 gold a level, and a level's count of the general
     * item of the player's third of the levels.
     */
    public Map<String, Integer> skillTestLoot(PlayerWallet wallet, CardInventory inventory) {
        Account a = Caller.get();
        if (!skillTests.remove(a.id())) throw new IllegalStateException("that Skill Test was never started.");
        int level = PlayerLevel.of(a.user);
        Map<String, Integer> loot = new LinkedHashMap<>();
        loot.put(CampaignService.GOLD, 50 * level);
        loot.put(GENERAL[(level - 1) * GENERAL.length / PlayerLevel.MAX].key(), level);
        give(a, loot);
        return loot;
    }

    public void devRefillStamina() {
        Account a = Caller.get();
        if (!a.dev) throw new SecurityException("Only a developer may do that.");
        a.campaign.stamina().restore(Stamina.CAP, Instant.now());
    }

    private static void checkPlayable(CampaignProgress p, CampaignNode n) {
        if (!p.nodeOpen(n)) throw new IllegalStateException(n.title() + " is locked.");
        if (n.kind() == CampaignNode.Kind.ELITE && p.eliteRunsLeft(n) <= 0)
            throw new IllegalStateException("No elite runs left on " + n.title() + " today.");
    }

    /**
     * The stand-in's drop table, from the node: story stages pay gold; gears pay the general item
     * of their part of the rail; elite gears the late item, the campaign's catalyst and a Sigil of
     * one of its sigil cards. Each counts stars × the node's level (1 to 3), gold 50 for each.
     */
    private Map<String, Integer> loot(CampaignNode n, int stars) {
        int each = stars * n.level().ascension();
        Map<String, Integer> out = new LinkedHashMap<>();
        switch (n.kind()) {
            case STORY -> out.put(CampaignService.GOLD, 50 * each);
            case FARM -> out.put(GENERAL[n.stage() * GENERAL.length / MapShape.STORIES].key(), each);
            case ELITE -> {
                List<String> sigils = sigilCards(n.campaign());
                out.put(Material.LUCID_SHARD.key(), each);
                out.put(n.campaign().catalyst().key(), each);
                out.put(Material.sigilKey(sigils.get(n.elite() % sigils.size())), each);
            }
        }
        return out;
    }

    /** Gold and gems to the wallet, a card to the collection, everything else to the bag. */
    private void give(Account a, Map<String, Integer> loot) {
        loot.forEach((key, n) -> {
            if (key.equals(CampaignService.GOLD)) a.wallet.credit(Currency.GOLD, n);
            else if (key.equals(CampaignService.GEMS)) a.wallet.credit(Currency.GEMS, n);
            else if (key.startsWith(CampaignService.CARD)) a.inventory.add(cardKey(key.substring(CampaignService.CARD.length())), n);
            else a.campaign.bag().add(key, n);
        });
    }

    /** The collection key of the named card at the first rank the catalogue holds it in, or null. */
    private String cardKey(String name) {
        return catalog.allCreatures().stream().filter(c -> c.getName().equals(name))
                .map(DeckPersistence::keyOf).findFirst().orElse(null);
    }
}

/*
 * Round-trips cards, campaign progress and accounts through the shared mapper, and checks that
 * overloaded methods get distinct signature keys. The card test first builds the catalogs and a
 * DeckPersistence, which the class javadoc says installs the hooks that let cards travel as keys.
 */
package org.example.kardgame.api;

import static org.junit.jupiter.api.Assertions.*;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

import org.example.kardgame.auth.model.UserAccount;
import org.example.kardgame.campaign.model.Campaign;
import org.example.kardgame.campaign.model.CampaignNode;
import org.example.kardgame.campaign.model.Equipment;
import org.example.kardgame.campaign.model.Material;
import org.example.kardgame.campaign.service.CampaignProgress;
import org.example.kardgame.gameplay.model.card.Card;
import org.example.kardgame.gameplay.model.card.CreatureCard;
import org.example.kardgame.gameplay.model.spell.SpellEffectRegistry;
import org.example.kardgame.gameplay.service.*;
import org.example.kardgame.guildwar.service.WarDeckService;
import org.example.kardgame.skilltree.catalog.ClassCatalog;
import org.example.kardgame.skilltree.catalog.SpellCatalog;
import org.junit.jupiter.api.Test;

class ApiJsonTest {

    final ObjectMapper json = ApiJson.mapper();

    /** Installs the CardJson key hooks, as the Spring context does when it builds DeckPersistence. */
    static void installCardHooks() {
        // Every race seed is included so that any card in the decks built below can be resolved
        // from its key.
        CardCatalog catalog = new CardCatalog(new ArchangelSeed(), new EgyptianGodSeed(), new FiendSeed(),
                new NetzachSeed(), new UndeadSeed(), new DemonSeed(), new AngelSeed(), new YesodSeed(),
                new EnochianSeed(), new GolemSeed(), new NorseSeed(), new GoblinSeed(), new HumanSeed());
        SpellCatalog spells = new SpellCatalog();
        // A storage with no saved decks, enough to satisfy DeckPersistence's constructor.
        DeckStorage none = new DeckStorage() {
            public boolean has(DeckSlot slot) { return false; }
            public void store(DeckSlot slot, Map<String, Integer> selection) { }
            public Map<String, Integer> stored(DeckSlot slot) { return Map.of(); }
        };
        // Only the constructor's side effect matters here; the instance itself is discarded.
        new DeckPersistence(new ArchangelSeed(), new EgyptianGodSeed(), catalog, spells,
                new SpellCardFactory(new ClassCatalog(), spells, new SpellEffectRegistry(spells)), none);
    }

    @Test
    void cardsTravelAsKeysAndKeepTheirAscension() throws Exception {
        installCardHooks();
        // The first elite in the human seed deck is chosen because only an elite can ascend.
        CreatureCard ascended = new HumanSeed().buildDeck().stream().filter(CreatureCard::isElite).findFirst().orElseThrow();
        ascended.ascend(2);   // only an elite ascends
        // One creature, one archangel and one skill card, so each kind of card key is exercised.
        List<Card> sent = List.of(ascended, new ArchangelSeed().buildDeck().get(0), MythosSkillCards.all().get(0));

        // The TypeReference keeps the element type as Card, so each entry is rebuilt as its own
        // card class.
        List<Card> back = json.readValue(json.writeValueAsString(sent), new TypeReference<List<Card>>() {});

        assertEquals(sent.size(), back.size());
        for (int i = 0; i < sent.size(); i++) {
            assertEquals(sent.get(i).getClass(), back.get(i).getClass());
            assertEquals(DeckPersistence.keyOf(sent.get(i)), DeckPersistence.keyOf(back.get(i)));
        }
        CreatureCard again = (CreatureCard) back.get(0);
        // Ascension survives the trip, and health and damage match the sent card, so the ascended
        // stats are rebuilt on reading.
        assertEquals(2, again.getAscension());
        assertEquals(ascended.getHealth(), again.getHealth());
        assertEquals(ascended.getDamage(), again.getDamage());
    }

    @Test
    void campaignProgressRoundTripsItsProperties() throws Exception {
        // Every part of the progress record is set to a non-default value, so a property the JSON
        // drops would show up as a difference in toProperties.
        CampaignProgress p = new CampaignProgress();
        CampaignNode first = CampaignNode.rail(Campaign.MALKUTH, Campaign.Route.LIGHT).get(0);
        p.recordStars(first, 3);
        p.earnTrophy(first, CampaignNode.Trophy.values()[0]);
        p.claimChest(Campaign.MALKUTH, Campaign.Route.LIGHT, 1);
        p.countEliteRun(first);
        p.setAscension("Knight", 2);
        p.markAscensionMigrated();
        p.addGear(Equipment.WANDERER_WEAPON, 1);
        p.wear("St. Michael", Equipment.WANDERER_WEAPON);
        p.bag().add(Material.values()[0].key(), 4);
        p.stamina().spend(12);

        CampaignProgress back = json.readValue(json.writeValueAsString(p), CampaignProgress.class);

        assertEquals(p.toProperties(), back.toProperties());
    }

    @Test
    void userAccountRoundTripsWithItsCreationInstantButNotItsPasswordHash() throws Exception {
        UserAccount a = new UserAccount("alice", "secret-hash");
        a.setWallet(1, 2, 3, 4, 5);
        a.setExp(77);
        a.setAvatar("owl");
        a.setTowerCleared(9);

        String text = json.writeValueAsString(a);
        UserAccount back = json.readValue(text, UserAccount.class);

        // The hash text must not appear anywhere in the JSON.
        assertFalse(text.contains("secret-hash"), text);
        assertEquals(a.getCreatedAt(), back.getCreatedAt());
        // Username, avatar, the five wallet values, exp and tower progress all come back
        // unchanged.
        assertEquals(List.of("alice", "owl", 1, 2, 3, 4, 5, 77, 9),
                List.of(back.getUsername(), back.getAvatar(), back.getGold(), back.getGems(), back.getRubies(),
                        back.getCrystals(), back.getHonor(), back.getExp(), back.getTowerCleared()));
        // Because the hash is not written, the rebuilt account has none.
        assertNull(back.getPasswordHash());
    }

    @Test
    void overloadsGetDistinctSignatures() {
        // getMethods lists both public overloads named seeded, and each gets its own signature
        // key.
        List<String> seeded = Arrays.stream(WarDeckService.class.getMethods())
                .filter(m -> m.getName().equals("seeded")).map(ApiJson::signature).toList();
        assertEquals(2, seeded.size());
        assertNotEquals(seeded.get(0), seeded.get(1));
    }
}

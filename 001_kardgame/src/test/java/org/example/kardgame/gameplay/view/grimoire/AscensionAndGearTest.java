/*
 * gabriel builds a new epic Gabriel from ArchangelSeed on each call. progressOf reaches the
 * server-side campaign progress of the signed-up account, so gear and bag materials can be placed
 * directly. The gear test equips a single owned weapon on the card, moves it to the hero, takes it
 * off, and then checks that an unowned item is refused by name. The ascension test fills the bag
 * with the exact step-0 cost and ascends once. It then finds the next step not ready and refused,
 * with the level unchanged.
 */
package org.example.kardgame.gameplay.view.grimoire;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;
import java.util.Set;

import org.example.kardgame.StandIn;
import org.example.kardgame.api.Apis;
import org.example.kardgame.auth.model.UserAccount;
import org.example.kardgame.campaign.model.AscensionCost;
import org.example.kardgame.campaign.model.EquipSlot;
import org.example.kardgame.campaign.model.Equipment;
import org.example.kardgame.campaign.service.CampaignProgress;
import org.example.kardgame.campaign.service.EquipmentService;
import org.example.kardgame.gameplay.model.ascension.AscensionProfiles;
import org.example.kardgame.gameplay.model.card.CreatureCard;
import org.example.kardgame.gameplay.model.enums.CardRank;
import org.example.kardgame.gameplay.service.ArchangelSeed;
import org.example.kardgame.gameplay.service.DeckPersistence;
import org.example.kardgame.net.RemoteApis;
import org.example.kardgame.shop.service.AscensionService;
import org.example.standin.Accounts;
import org.junit.jupiter.api.Test;

/**
 * Gear in the card lightbox and the hero's bag, and ascending an elite card, through the client's
 * {@link EquipmentService} and {@link AscensionService} as those screens call them. No client call
 * hands out gear or materials (campaign loot does), so the test puts them in the account's progress.
 */
class AscensionAndGearTest {

    /**
     * A new deck is built each call, so the card returned starts with no gear and no ascension.
     */
    private static CreatureCard gabriel() {
        return new ArchangelSeed().buildDeck().stream()
                .filter(c -> c.getName().equals("Gabriel") && c.getRank() == CardRank.EPIC).findFirst().orElseThrow();
    }

    private static CampaignProgress progressOf(UserAccount me) {
        // Reads the campaign field of the account as the server's Accounts bean holds it, by the
        // signed-up username.
        return StandIn.server().bean(Accounts.class).byName(me.getUsername()).campaign;
    }

    @Test
    void gearPutOnShowsOnTheCardAndMovesToTheHero() {
        UserAccount me = StandIn.signUp("gear");
        // Exactly one copy, so equipping it on the hero below must take it off Gabriel.
        progressOf(me).addGear(Equipment.WANDERER_WEAPON, 1);
        EquipmentService gear = RemoteApis.proxy(EquipmentService.class);
        assertEquals(List.of(Equipment.WANDERER_WEAPON), gear.owned());

        gear.equip("Gabriel", Equipment.WANDERER_WEAPON);
        assertEquals(Map.of(EquipSlot.WEAPON, Equipment.WANDERER_WEAPON), gear.worn("Gabriel"));
        // applyTo returns the cards with their worn gear; each gear line reads the item's name, a
        // colon and its statsText.
        CreatureCard card = gear.applyTo(List.of(gabriel())).get(0);
        assertEquals(List.of("Wanderer's Blade: " + Equipment.WANDERER_WEAPON.statsText()), card.getGearLines());

        // One copy owned: putting it on the hero takes it off Gabriel.
        gear.equip(EquipmentService.HERO, Equipment.WANDERER_WEAPON);
        assertEquals(List.of(EquipmentService.HERO), gear.wearersOf(Equipment.WANDERER_WEAPON));
        assertEquals(Equipment.WANDERER_WEAPON.grants(), gear.heroGrants());
        // Only the hero wears anything now, so the map has that one key.
        assertEquals(Set.of(EquipmentService.HERO), gear.wornByAll().keySet());
        gear.unequip(EquipmentService.HERO, EquipSlot.WEAPON);
        assertTrue(gear.heroGrants().isEmpty());

        IllegalStateException notOwned = assertThrows(IllegalStateException.class,
                () -> gear.equip("Gabriel", Equipment.ASMODEUS_WEAPON));
        // The message names the item by its display name, here Wrathwheel for ASMODEUS_WEAPON.
        assertEquals("You don't own Wrathwheel.", notOwned.getMessage());
    }

    @Test
    void ascensionSpendsItsCost() {
        UserAccount me = StandIn.signUp("asc");
        // Set before the card and its cost are built, so Apis lookups in this test resolve through
        // RemoteApis.
        Apis.lookup = RemoteApis::proxy;
        CreatureCard card = gabriel();
        String key = DeckPersistence.keyOf(card);
        // The step-0 cost lists the materials for the first ascension, and each is put straight
        // into the account's bag.
        AscensionCost.of(card, AscensionProfiles.forCard(card), 0).forEach(progressOf(me).bag()::add);
        AscensionService ascension = RemoteApis.proxy(AscensionService.class);
        // The null first argument is passed as it stands to option and ascend throughout.
        assertTrue(ascension.option(null, key).orElseThrow().ready());

        // ascend returns the new level, here 1.
        assertEquals(1, ascension.ascend(null, key));
        // The whole cost was spent, so nothing is left in the bag.
        assertTrue(ascension.bag().all().isEmpty());
        assertEquals(Map.of(key, 1), ascension.levels());
        // printAt gives the card at level 1, and applyTo below gives the same level to a fresh
        // Gabriel from the saved levels.
        assertEquals(1, ascension.printAt(key, 1).getAscension());
        assertEquals(1, ascension.applyTo(List.of(gabriel())).get(0).getAscension());

        // The next step's materials are missing.
        assertFalse(ascension.option(null, key).orElseThrow().ready());
        IllegalStateException refused = assertThrows(IllegalStateException.class, () -> ascension.ascend(null, key));
        assertTrue(refused.getMessage().startsWith("That needs "), refused.getMessage());
        // The refused attempt left the level at 1.
        assertEquals(Map.of(key, 1), ascension.levels());
    }
}

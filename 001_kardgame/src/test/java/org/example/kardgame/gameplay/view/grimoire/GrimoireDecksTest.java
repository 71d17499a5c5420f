/*
 * Checks deck saving and the deck library through the client's own calls. Saving goes through a
 * DeckPersistence built from the server's seed, catalog and spell beans plus a remote DeckStorage
 * proxy, so every save and load reaches the signed-in account's storage. The first test saves a
 * starter deck, shows it missing under another account and back after logging in again, and shows
 * that a third copy is refused. The second test fills the library, renames and deletes entries,
 * and copies one into the BOT slot.
 */
package org.example.kardgame.gameplay.view.grimoire;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.example.kardgame.StandIn;
import org.example.kardgame.auth.controller.AuthController;
import org.example.kardgame.auth.model.UserAccount;
import org.example.kardgame.gameplay.model.enums.CardRank;
import org.example.kardgame.gameplay.service.ArchangelSeed;
import org.example.kardgame.gameplay.service.CardCatalog;
import org.example.kardgame.gameplay.service.DeckLibrary;
import org.example.kardgame.gameplay.service.DeckPersistence;
import org.example.kardgame.gameplay.service.DeckSlot;
import org.example.kardgame.gameplay.service.DeckStorage;
import org.example.kardgame.gameplay.service.EgyptianGodSeed;
import org.example.kardgame.gameplay.service.SpellCardFactory;
import org.example.kardgame.gameplay.service.StarterDecks;
import org.example.kardgame.net.RemoteApis;
import org.example.kardgame.skilltree.catalog.SpellCatalog;
import org.example.standin.GameServer;
import org.junit.jupiter.api.Test;

/**
 * The Grimoire's save and the deck library, through the client's own {@link DeckPersistence} and
 * {@link DeckLibrary} as the Grimoire and its library dialog call them, against the stand-in.
 */
class GrimoireDecksTest {

    /** The client's deck persistence over the remote {@link DeckStorage}, built from 002's components. */
    private static DeckPersistence persistence() {
        GameServer s = StandIn.server();
        // Game data comes from the running server's beans, while storage is the RemoteApis proxy,
        // so reads and writes follow whichever account is signed in.
        return new DeckPersistence(s.bean(ArchangelSeed.class), s.bean(EgyptianGodSeed.class),
                s.bean(CardCatalog.class), s.bean(SpellCatalog.class), s.bean(SpellCardFactory.class),
                RemoteApis.proxy(DeckStorage.class));
    }

    private static Map<String, Integer> starter(int which) {
        // The index picks from StarterDecks.Starter in declaration order, so 0 and 1 are the first
        // two starters, each built at EPIC rank and returned as card key to copy count.
        return StarterDecks.build(StarterDecks.Starter.values()[which], CardRank.EPIC, CardCatalog.current());
    }

    @Test
    void savedDeckComesBackAfterSigningInAgain() throws Exception {
        UserAccount me = StandIn.signUp("grim");
        DeckPersistence decks = persistence();
        Map<String, Integer> deck = starter(0);
        decks.save(deck, DeckSlot.PLAYER);

        // A second sign-up switches to another account, whose PLAYER slot reads back empty.
        StandIn.signUp("grim");
        assertTrue(decks.loadSelection(DeckSlot.PLAYER).isEmpty());
        // Logging back in as the first account brings its saved deck back, equal in every key and
        // count.
        new AuthController().login(me.getUsername(), "secret");
        assertEquals(deck, decks.loadSelection(DeckSlot.PLAYER));

        Map<String, Integer> tooMany = new LinkedHashMap<>(deck);
        String key = deck.keySet().iterator().next();
        // Setting the first key to 3 copies breaks the two-copy limit that the message below
        // names.
        tooMany.put(key, 3);
        IllegalArgumentException refused = assertThrows(IllegalArgumentException.class,
                () -> decks.save(tooMany, DeckSlot.PLAYER));
        assertEquals("At most 2 copies of " + decks.cardOf(key).getName() + ".", refused.getMessage());
        // The refused save leaves the stored deck unchanged.
        assertEquals(deck, decks.loadSelection(DeckSlot.PLAYER));
    }

    @Test
    void libraryDeckLoadsIntoTheSlot() {
        StandIn.signUp("lib");
        DeckPersistence decks = persistence();
        DeckLibrary library = RemoteApis.proxy(DeckLibrary.class);
        library.save("Rush", starter(0));
        library.save("Wall", starter(1));
        library.rename("Rush", "Blitz");
        // After Rush is renamed, names() lists Wall before Blitz, so the renamed entry does not
        // keep its old first place.
        assertEquals(List.of("Wall", "Blitz"), library.names());
        // Renaming onto a name in use throws and keeps both decks, as the later delete of Wall
        // shows.
        IllegalStateException taken = assertThrows(IllegalStateException.class, () -> library.rename("Blitz", "Wall"));
        assertEquals("There is already a deck called Wall.", taken.getMessage());

        // A library deck is loaded by name and saved into the BOT slot, where it reads back equal
        // to starter 0 built afresh.
        decks.save(library.load("Blitz"), DeckSlot.BOT);
        assertEquals(starter(0), decks.loadSelection(DeckSlot.BOT));
        library.delete("Wall");
        assertEquals(List.of("Blitz"), library.names());
    }
}

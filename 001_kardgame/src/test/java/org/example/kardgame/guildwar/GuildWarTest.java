/*
 * Runs the guild war services over remote proxies as the warden account. Before each test, asAdmin
 * signs warden in and wipes all guild data, so each test seeds the two guilds itself with
 * testData.seed. The tests cover the no-guild state and the seeding rules, the difficulty ladder
 * and star banking for one castle, and the roster's war deck columns with the limits a war deck
 * save enforces. They also cover the admin calls that open, override, settle, reopen and reset a
 * war.
 */
package org.example.kardgame.guildwar;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.example.kardgame.StandIn;
import org.example.kardgame.auth.controller.AuthController;
import org.example.kardgame.gameplay.service.DeckPersistence;
import org.example.kardgame.gameplay.service.DeckSlot;
import org.example.kardgame.gameplay.service.DeckStorage;
import org.example.kardgame.gameplay.service.MythosSkillCards;
import org.example.kardgame.guildwar.entity.GuildEntity;
import org.example.kardgame.guildwar.entity.GuildWarEntity;
import org.example.kardgame.guildwar.entity.WarCastleEntity;
import org.example.kardgame.guildwar.model.AttackPreparation;
import org.example.kardgame.guildwar.model.DeckImport;
import org.example.kardgame.guildwar.model.GuildRole;
import org.example.kardgame.guildwar.model.MemberStanding;
import org.example.kardgame.guildwar.model.WarDifficulty;
import org.example.kardgame.guildwar.model.WarScoreboard;
import org.example.kardgame.guildwar.model.WarState;
import org.example.kardgame.guildwar.service.GuildService;
import org.example.kardgame.guildwar.service.GuildShopService;
import org.example.kardgame.guildwar.service.GuildWarService;
import org.example.kardgame.guildwar.service.GuildWarTestDataService;
import org.example.kardgame.guildwar.service.WarDeckService;
import org.example.kardgame.net.RemoteApis;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * The Guild War screens' calls against the stand-in: the no-war state and seeding, an attack,
 * the board's scoreboard and roster with the war deck, and the admin panel's war lifecycle.
 */
class GuildWarTest {
    /**
     * Remote proxies for the five services; JUnit makes a new instance for each test, so each test
     * gets its own set.
     */
    private final GuildWarService wars = RemoteApis.proxy(GuildWarService.class);
    private final GuildWarTestDataService testData = RemoteApis.proxy(GuildWarTestDataService.class);
    private final GuildService guilds = RemoteApis.proxy(GuildService.class);
    private final GuildShopService shop = RemoteApis.proxy(GuildShopService.class);
    private final WarDeckService warDecks = RemoteApis.proxy(WarDeckService.class);

    /** Signed in as an admin of the stand-in and of the client's guild-war settings, with no guild data. */
    @BeforeEach
    void asAdmin() throws IOException {
        // The return value is ignored, so the call is made only so that the server exists before
        // register reaches it.
        StandIn.server();
        try {
            // The first test to run registers warden. Later tests get an IOException for the taken
            // name and log in instead, so every test starts signed in as warden.
            new AuthController().register("warden", "secret");
        } catch (IOException taken) {
            new AuthController().login("warden", "secret");
        }
        // resetAll clears guilds left by an earlier test; without it seed would hit the
        // already-seeded error that the first test checks.
        testData.resetAll();
    }

    @Test
    void withoutAGuildThereIsNoWarUntilAnAdminSeeds() {
        assertEquals(WarState.Kind.NO_GUILD, wars.stateFor("warden").kind());
        assertTrue(guilds.guildOf("warden").isEmpty());
        // Seeding creates both guilds at war and puts SEED_TOKENS in warden's shop balance; a
        // second seed while they exist throws.
        assertTrue(testData.seed("warden").startsWith("Seeded Sephirot Ascendant and Dominion of the Nile"));
        WarState state = wars.stateFor("warden");
        assertEquals(WarState.Kind.AT_WAR, state.kind());
        assertEquals(List.of("Sephirot Ascendant", "Dominion of the Nile"), List.of(state.guild().getName(), state.enemy().getName()));
        assertEquals(GuildWarTestDataService.SEED_TOKENS, shop.balance("warden"));
        assertThrows(IllegalStateException.class, () -> testData.seed("warden"));

        // A newly signed-up player belongs to no guild, and seeding under that player's name
        // throws SecurityException with the admin message.
        String player = StandIn.signUp("recruit").getUsername();
        assertEquals(WarState.Kind.NO_GUILD, wars.stateFor(player).kind());
        assertEquals("Only an administrator may do that.",
                assertThrows(SecurityException.class, () -> testData.seed(player)).getMessage());
    }

    @Test
    void anAttackAtAChosenDifficultyBanksItsStars() {
        testData.seed("warden");
        WarState state = wars.stateFor("warden");
        List<WarCastleEntity> enemy = wars.castlesOf(state.war(), state.enemy().getId());
        // The enemy guild holds 50 castles after seeding, and the first one is attacked below.
        assertEquals(50, enemy.size());

        WarCastleEntity castle = enemy.get(0);
        // A HARD preparation names the castle's defender and deals both sides a 20-card deck.
        AttackPreparation prep = wars.prepareAttack("warden", castle.getId(), WarDifficulty.HARD);
        assertEquals(castle.getDefenderDisplayName(), prep.defenderName());
        assertEquals(20, prep.attackerDeck().size());
        assertEquals(20, prep.defenderDeck().size());
        // A HARD win banks 2 stars; recording the same preparation again throws, so each
        // preparation counts once.
        assertEquals(2, wars.recordResult("warden", prep, true));
        assertThrows(IllegalStateException.class, () -> wars.recordResult("warden", prep, true));

        WarScoreboard score = wars.scoreboard(state.war(), state.guild().getId());
        // The scoreboard reads 2 stars for warden's guild, 0 for the enemy, and 250 as the guild's
        // maximum.
        assertEquals(List.of(2, 0, 250), List.of(score.ourStars(), score.enemyStars(), score.ourMaxStars()));
        assertEquals(2, wars.castlesOf(state.war(), state.enemy().getId()).get(0).getStarsEarned());
        // The ladder only climbs: a rung the castle has given up is refused; a lost attack banks nothing.
        assertThrows(IllegalStateException.class, () -> wars.prepareAttack("warden", castle.getId(), WarDifficulty.NORMAL));
        // EXPERT, above HARD, can still be prepared; latestAttacks then lists newest first, so
        // this loss comes before the earlier win.
        assertEquals(0, wars.recordResult("warden", wars.prepareAttack("warden", castle.getId(), WarDifficulty.EXPERT), false));
        assertEquals(List.of(false, true), wars.latestAttacks().stream().map(a -> a.isWon()).toList());

        // Once the war is settled, any preparation throws with the WAR_OVER message, and the
        // scoreboard reports ended.
        testData.endAndSettleNow("warden");
        assertEquals(GuildWarService.WAR_OVER, assertThrows(IllegalStateException.class,
                () -> wars.prepareAttack("warden", castle.getId(), WarDifficulty.EXPERT)).getMessage());
        assertTrue(wars.scoreboard(state.war(), state.guild().getId()).ended());
    }

    @Test
    void theRosterShowsEachWarDeckAndAnImportedDeckIsSavedWithinTheLimits() {
        testData.seed("warden");
        WarState state = wars.stateFor("warden");
        List<MemberStanding> roster = wars.roster(state.war(), state.guild().getId());
        // The roster has 50 members. The first is warden as OWNER, not seeded, with a 20-card deck
        // that is not custom, and the next member is seeded.
        assertEquals(50, roster.size());
        assertEquals(List.of("warden", GuildRole.OWNER, false, 20, false),
                List.of(roster.get(0).username(), roster.get(0).role(), roster.get(0).seeded(), roster.get(0).warDeckSize(), roster.get(0).customDeck()));
        assertTrue(roster.get(1).seeded());

        // Before any save, warden has no saved war deck, yet seeded() returns one with
        // SEEDED_DISTINCT keys whose counts, summed by WarDeckService.size, make 20.
        assertTrue(warDecks.saved("warden").isEmpty());
        Map<String, Integer> seeded = warDecks.seeded("warden");
        assertEquals(List.of(WarDeckService.SEEDED_DISTINCT, 20), List.of(seeded.size(), WarDeckService.size(seeded)));

        // A full Grimoire deck: 29 creatures and a skill card; its backup holds a third copy of one
        // of them and two more creatures.
        List<String> creatures = warDecks.catalog().stream().map(DeckPersistence::keyOf).toList();
        Map<String, Integer> grimoire = new LinkedHashMap<>();
        // Keys 0 to 13 at two copies each give 28 cards, and key 14 at one copy makes the 29
        // creatures.
        creatures.subList(0, 14).forEach(k -> grimoire.put(k, 2));
        grimoire.put(creatures.get(14), 1);
        grimoire.put(DeckPersistence.keyOf(MythosSkillCards.all().get(0)), 1);
        // Creature 0 already has two copies, so its backup entry is the third copy; creatures 20
        // and 21 get one backup each.
        List.of(0, 20, 21).forEach(i -> grimoire.put(DeckPersistence.backupKeyOf(creatures.get(i)), 1));
        RemoteApis.proxy(DeckStorage.class).store(DeckSlot.PLAYER, grimoire);
        // The import starts from what DeckStorage returns, keyed by the slot's display name, not
        // from the local map.
        Map<String, Integer> stored = warDecks.grimoireDecks().get(DeckSlot.PLAYER.getDisplayName());
        DeckImport imported = warDecks.importDeck(stored);
        // Tracing the import: the 29 creatures plus creature 20's backup make 30, the skill card
        // is the one skipped spell, and creature 0's third copy and creature 21 are the two
        // dropped.
        assertEquals(List.of(30, 1, 2), List.of(imported.size(), imported.spellsSkipped(), imported.cardsDropped()));
        assertEquals(2, imported.cards().get(creatures.get(0)));
        assertFalse(imported.cards().containsKey(creatures.get(21)));

        Map<String, Integer> oversize = new LinkedHashMap<>(imported.cards());
        // One more creature on top of the 30 imported cards makes 31, past the limit the message
        // names.
        oversize.put(creatures.get(40), 1);
        assertEquals("A war deck holds at most 30 cards.",
                assertThrows(IllegalArgumentException.class, () -> warDecks.save("warden", oversize)).getMessage());
        // A third copy is refused, and so is a deck of just two copies of one card, which the copy
        // limit alone would allow.
        assertThrows(IllegalArgumentException.class, () -> warDecks.save("warden", Map.of(creatures.get(0), 3, creatures.get(1), 2)));
        assertThrows(IllegalArgumentException.class, () -> warDecks.save("warden", Map.of(creatures.get(0), 2)));
        // The imported map saves, reads back equal, and turns warden's roster row into 30 cards
        // with customDeck true.
        warDecks.save("warden", imported.cards());
        assertEquals(imported.cards(), warDecks.saved("warden"));
        MemberStanding me = wars.roster(state.war(), state.guild().getId()).get(0);
        assertEquals(List.of(30, true), List.of(me.warDeckSize(), me.customDeck()));
    }

    @Test
    void theAdminPanelRunsTheWarAndSettlingPaysTokens() {
        testData.seed("warden");
        GuildEntity guild = guilds.guildOf("warden").orElseThrow();
        GuildWarEntity war = wars.currentWar(guild);
        // openWarNow while this war is current returns the same war, not a new one.
        assertEquals(war.getId(), testData.openWarNow("warden").getId());
        List<WarCastleEntity> enemy = wars.castlesOf(war, war.opponentOf(guild.getId()));

        // The override sets the first enemy castle to 3 stars without recording an attack. A
        // NORMAL win on the second castle adds 1, so the state line reads 4 to 0 with a single
        // attack listed.
        testData.overrideCastle(enemy.get(0).getId(), 3);
        assertEquals(3, wars.castlesOf(war, war.opponentOf(guild.getId())).get(0).getStarsEarned());
        wars.recordResult("warden", wars.prepareAttack("warden", enemy.get(1).getId(), WarDifficulty.NORMAL), true);
        assertEquals(1, wars.latestAttacks().size());
        // rerollSeededDecks returns 99 here; the 100 tokens granted next are the second term of
        // the balance checked after settling.
        assertEquals(99, testData.rerollSeededDecks());
        testData.grantTokens("warden", 100);
        assertTrue(testData.currentState("warden").startsWith("War #" + war.getId() + ": Sephirot Ascendant 4★ – 0★ Dominion of the Nile"));

        GuildWarEntity settled = testData.endAndSettleNow("warden");
        assertEquals(List.of(true, guild.getId(), 4, 0),
                List.of(settled.isSettled(), settled.getWinnerGuildId(), settled.getHomeStars(), settled.getAwayStars()));
        assertEquals("Sephirot Ascendant", guilds.guild(settled.getWinnerGuildId()).getName());
        // Seeding tokens, the grant, the winners' share and one banked star.
        assertEquals(1500 + 100 + 500 + 10, shop.balance("warden"));
        // A settled war cannot be settled twice; openWarNow then starts a new war, which stateFor
        // reports as current.
        assertThrows(IllegalStateException.class, () -> testData.endAndSettleNow("warden"));

        GuildWarEntity next = testData.openWarNow("warden");
        assertNotEquals(war.getId(), next.getId());
        assertEquals(next.getId(), wars.stateFor("warden").war().getId());
        List<WarCastleEntity> nextEnemy = wars.castlesOf(next, next.opponentOf(guild.getId()));
        // The new war is given stars by the same override and a NORMAL win, so the reset has
        // something to clear: every enemy castle returns to 0 stars and the state line to 0
        // attacks.
        testData.overrideCastle(nextEnemy.get(0).getId(), 3);
        wars.recordResult("warden", wars.prepareAttack("warden", nextEnemy.get(1).getId(), WarDifficulty.NORMAL), true);
        testData.resetCastlesAndAttacks("warden");
        assertTrue(wars.castlesOf(next, next.opponentOf(guild.getId())).stream().allMatch(c -> c.getStarsEarned() == 0));
        assertTrue(testData.currentState("warden").contains("attacks 0"));
    }
}

/*
 * Bots play full matches against each other, and single game rules are checked on a bare
 * GameState. play gives each seat a HARD SimpleBot and a deck drawn from one seeded Random, then
 * loops side turns until the game ends. The two match tests check the winner's shape in 1v1 and in
 * 4v4. The other tests place one creature or cast one spell through a short-lived Spring context.
 * The DevSettings online flag and the GameRng seed are global, so they are set before each test
 * and reset after it.
 */
package org.example.kardgame.gameplay.model.game;

import static org.junit.jupiter.api.Assertions.*;

import java.util.EnumMap;
import java.util.Map;
import java.util.Random;

import org.example.kardgame.arena.service.ArenaDeckFactory;
import org.example.kardgame.arena.service.ArenaOpponentSeed;
import org.example.kardgame.battleroom.service.RoomDecks;
import org.example.kardgame.dev.DevSettings;
import org.example.kardgame.gameplay.controller.BotDifficulty;
import org.example.kardgame.gameplay.controller.SimpleBot;
import org.example.kardgame.gameplay.model.board.Board;
import org.example.kardgame.gameplay.model.card.Card;
import org.example.kardgame.gameplay.model.card.CreatureCard;
import org.example.kardgame.gameplay.model.card.SkillTreeSpellCard;
import org.example.kardgame.gameplay.model.enums.GameMode;
import org.example.kardgame.gameplay.model.enums.PlayerId;
import org.example.kardgame.gameplay.model.modifier.Status;
import org.example.kardgame.gameplay.model.player.Player;
import org.example.kardgame.gameplay.model.player.Team;
import org.example.kardgame.gameplay.model.spell.SpellEffectRegistry;
import org.example.kardgame.gameplay.model.spell.effects.MageBaseSpells;
import org.example.kardgame.gameplay.model.spell.effects.PriestBaseSpells;
import org.example.kardgame.gameplay.service.*;
import org.example.kardgame.skilltree.catalog.ClassCatalog;
import org.example.kardgame.skilltree.catalog.SpellCatalog;
import org.example.kardgame.skilltree.model.NodeRank;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;

/**
 * Bots play whole matches through GameState as the client does: GameWindow deals each seat a
 * shuffled deck and three cards, then openFirstTurn; GameController lets every acting seat's bot
 * take its turn and ends the side's turn with endTurn. Seeded like an online match. Also where a
 * creature goes when a rule sends it back to a deck or pushes it, and what skill-tree spells do.
 */
class BotBattleTest {

    /**
     * SEED seeds three things: GameRng, the Random that picks deck seeds, and each bot's Random as
     * SEED * 31 + ordinal. For example, the seat with ordinal 1 gets 42 * 31 + 1 = 1303.
     */
    static final long SEED = 42;
    /** Side turns; seeds 1..12 and 42 all finish within 115 (1v1 within 75). */
    static final int MAX_SIDE_TURNS = 300;

    /**
     * The same catalog builds the bot decks through RoomDecks and supplies the creatures picked
     * for the rule tests.
     */
    final CardCatalog catalog = new CardCatalog(new ArchangelSeed(), new EgyptianGodSeed(), new FiendSeed(),
            new NetzachSeed(), new UndeadSeed(), new DemonSeed(), new AngelSeed(), new YesodSeed(),
            new EnochianSeed(), new GolemSeed(), new NorseSeed(), new GoblinSeed(), new HumanSeed());
    final RoomDecks decks = new RoomDecks(new ArenaDeckFactory(catalog, new ArenaOpponentSeed()), catalog);

    @BeforeEach
    void seed() {
        new MythosSkillCards(catalog);     // installs the skill copy hooks, as the Spring context does
        DevSettings.setOnlineMatch(true);  // shipped rules and no local bans, whatever this machine saved
        // Reseeding before every test means each test starts from the same random sequence,
        // whatever ran before it.
        GameRng.reseed(SEED);
    }

    @AfterEach
    void unseed() {
        DevSettings.setOnlineMatch(false);
        // Unseeding stops the fixed sequence from leaking into test classes that run later.
        GameRng.unseed();
    }

    /**
     * The match is driven the way the client drives it: fill and shuffle each deck, draw opening
     * hands, open the first turn, then let every acting seat's bot move before the side's turn
     * ends.
     */
    GameState play(GameMode mode) {
        GameState game = new GameState(mode);
        // Deck seeds are drawn in getAllPlayers order, so each seat's deck depends on where that
        // seat sits in the list.
        Random deckSeeds = new Random(SEED);
        Map<PlayerId, SimpleBot> bots = new EnumMap<>(PlayerId.class);
        for (Player p : game.getAllPlayers()) {
            for (Card c : decks.botDeck(deckSeeds.nextLong(), BotDifficulty.HARD)) p.addCardToDeck(c);
            p.shuffleDeck();
            // The three-card opening hand is drawn only after the shuffle, so it follows the
            // seeded order.
            for (int i = 0; i < 3; i++) p.drawCard();
            PlayerId id = p.getPlayerId();
            bots.put(id, new SimpleBot(id, BotDifficulty.HARD, new Random(SEED * 31 + id.ordinal()), false));
        }
        game.openFirstTurn();
        // Each pass of this loop is one side turn, and MAX_SIDE_TURNS caps how many passes run.
        for (int turn = 0; turn < MAX_SIDE_TURNS && !game.isGameOver(); turn++) {
            for (PlayerId seat : game.getActingSeats()) {
                // One seat's move can end the game partway through a side, so the check runs
                // before each seat acts.
                if (game.isGameOver()) break;
                // The planning seat is set before that seat's bot takes its turn.
                game.setPlanningSeat(seat);
                bots.get(seat).takeTurn(game);
            }
            // endTurn is skipped once the game is over, so a finished game is not advanced.
            if (!game.isGameOver()) game.endTurn();
        }
        // Reaching the cap without a winner fails the test, rather than returning an unfinished
        // game.
        assertTrue(game.isGameOver(), "no winner within " + MAX_SIDE_TURNS + " side turns");
        return game;
    }

    @Test
    void oneVsOneEndsWithTheSurvivorAsWinner() {
        GameState game = play(GameMode.ONE_VS_ONE);
        PlayerId winner = game.getWinnerId();
        assertNotNull(winner);
        // In 1v1 only a winning player is set, and no winning team.
        assertNull(game.getWinnerTeam());
        assertTrue(game.getPlayer(winner).isAlive());
        assertFalse(game.getPlayer(game.getEnemyPlayerId(winner)).isAlive());
    }

    @Test
    void fourVsFourEndsWithAWinningTeam() {
        GameState game = play(GameMode.FOUR_VS_FOUR);
        Team won = game.getWinnerTeam();
        // In team mode it is the other way round: a winning team, and no single winning player.
        assertNull(game.getWinnerId());
        assertTrue(won == game.getTeam1() || won == game.getTeam2());
        Team lost = won == game.getTeam1() ? game.getTeam2() : game.getTeam1();
        assertTrue(won.getMembers().stream().anyMatch(Player::isAlive));
        // Every member of the losing team must be dead, and the team has four members.
        assertEquals(4, lost.getMembers().stream().filter(p -> !p.isAlive()).count());
    }

    @Test
    void aCharmedCreatureSentBackToTheDeckGoesToItsTrueOwnersDeck() {
        GameState game = new GameState(GameMode.ONE_VS_ONE);
        CreatureCard cc = groundCreature();
        assertTrue(game.getBoard().placeCard(1, 0, cc, PlayerId.PLAYER_1));
        // As SkillCast.charm leaves a creature of seat 0's that seat 1 took over.
        cc.applyStatus(Status.CHARMED, 1, 2);
        // This mimics a takeover. The card now names PLAYER_2 as owner, and sendBackToDeck must
        // restore PLAYER_1, as the last assertion expects.
        cc.setOwnerId(PlayerId.PLAYER_2);
        game.sendBackToDeck(cc);
        assertTrue(game.getPlayer(PlayerId.PLAYER_1).getDeckObject().snapshot().contains(cc));
        assertEquals(PlayerId.PLAYER_1, cc.getOwnerId());
    }

    @Test
    void aGroundedCreatureIsNotPushedUpIntoTheSky() {
        GameState game = new GameState(GameMode.ONE_VS_ONE);
        Board board = game.getBoard();
        // With one sky row, pushing the creature one step by row -1 from row 1 aims at row 0. The
        // test expects 0 back from push and the creature still on its tile.
        board.setMapSkyRows(1);
        CreatureCard cc = groundCreature();
        assertTrue(board.placeCard(1, 0, cc, PlayerId.PLAYER_1));
        assertEquals(0, board.push(cc, -1, 0, 1));
        assertSame(cc, board.getTile(1, 0).getCard());
    }

    @Test
    void holyLightOnAnEmptyTileHealsTheCastersHero() {
        GameState game = new GameState(GameMode.ONE_VS_ONE);
        Player me = game.getPlayer(PlayerId.PLAYER_1);
        // The 30 damage leaves room, so a 15-point heal shows in full and is not cut off at
        // maximum health.
        me.takeDamage(30);
        int before = me.getHealth();
        assertTrue(cast(game, "PRIEST_HOLY_LIGHT", NodeRank.APPRENTICE, 1, 0));
        assertEquals(before + 15, me.getHealth());
    }

    @Test
    void timeWarpSlowsByItsRanksPercent() {
        GameState game = new GameState(GameMode.ONE_VS_ONE);
        // A movement of 3 or more gives a nonzero value, so the drop to 0 shows the slow took
        // effect.
        CreatureCard foe = catalog.allCreatures().stream()
                .filter(c -> !c.isFlying() && !c.isLarge() && c.getMovement() >= 3).findFirst().orElseThrow();
        // The foe stands in the last column and belongs to PLAYER_2.
        int farCol = game.getBoard().getCols() - 1;
        assertTrue(game.getBoard().placeCard(1, farCol, foe, PlayerId.PLAYER_2));
        // Godlike scales the 40% to 100%, so a ground creature is brought to a stop.
        assertTrue(cast(game, "MAGE_TIME_WARP", NodeRank.GODLIKE, 1, farCol));
        assertEquals(0, foe.effectiveMovement());
    }

    /** Plays a skill-tree spell from the current seat's hand, built as the Grimoire builds it. */
    boolean cast(GameState game, String spellId, NodeRank rank, int row, int col) {
        // A new context is built for each cast and closed by try-with-resources when the cast
        // returns.
        try (var spring = new AnnotationConfigApplicationContext(ClassCatalog.class, SpellCatalog.class,
                SpellEffectRegistry.class, PriestBaseSpells.class, MageBaseSpells.class, SpellCardFactory.class)) {
            SkillTreeSpellCard spell = spring.getBean(SpellCardFactory.class).build(spellId, rank);
            Player p = game.getCurrentPlayer();
            p.drawCard(spell);
            while (!spell.isReady()) p.tickHandCooldowns();
            return game.playCard(spell, row, col);
        }
    }

    CreatureCard groundCreature() {
        // The first creature in catalog order that neither flies nor is large is used, so the
        // choice is the same on every run.
        return catalog.allCreatures().stream().filter(c -> !c.isFlying() && !c.isLarge()).findFirst().orElseThrow();
    }
}

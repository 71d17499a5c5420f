package org.example.kardgame.trials.service;

import java.time.DayOfWeek;
import java.time.Duration;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneOffset;
import java.time.temporal.IsoFields;
import java.time.temporal.TemporalAdjusters;
import java.util.List;

import org.example.kardgame.api.Me;
import org.example.kardgame.api.RemoteApi;
import org.example.kardgame.battleroom.model.ChallengeStage;
import org.example.kardgame.gameplay.controller.BotDifficulty;
import org.example.kardgame.gameplay.model.card.Card;
import org.example.kardgame.shop.model.PlayerWallet;
import org.example.kardgame.shop.service.AlchemyShopService;
import org.example.kardgame.trials.model.TrialsState;

/** Weekly trials: runs, lent decks, help requests, leaderboard and milestones. */
@RemoteApi
public interface TrialsService {

    /** ISO week key, e.g. "2024-W07". */
    static String weekOf(LocalDate day) {
        // Uses the ISO week-based year, not the calendar year, so days near New Year take the
        // week's year: 2024-12-30 gives "2025-W01". Zero-padding keeps "W07" and "W10" in order
        // when compared as strings within a year.
        return day.get(IsoFields.WEEK_BASED_YEAR) + "-W" + String.format("%02d", day.get(IsoFields.WEEK_OF_WEEK_BASED_YEAR));
    }

    /**
     * Takes its day from AlchemyShopService.today(), so the trial week follows the same date as
     * the shop.
     */
    static String thisWeek() { return weekOf(AlchemyShopService.today()); }

    /** Time left until the start of next Monday (UTC). */
    static Duration untilReset() {
        // next() is strictly after the given day, so on a Monday this is the following Monday and
        // the result covers up to seven days, never zero.
        LocalDate monday = AlchemyShopService.today().with(TemporalAdjusters.next(DayOfWeek.MONDAY));
        // Midnight of that Monday is read as UTC, whatever zone today() uses.
        return Duration.between(Instant.now(), monday.atStartOfDay().toInstant(ZoneOffset.UTC));
    }

    TrialsState state(@Me String playerId);

    /** Runs left for the caller. */
    int runsLeft(@Me String playerId);

    /** Helps credited today. */
    int creditedToday(@Me String playerId);

    /** Lend my grimoire deck. */
    String lendGrimoireDeck(@Me String playerId);

    /** Stop lending my deck. */
    String stopLending(@Me String playerId);

    List<Card> lentDeck(@Me String playerId);

    /** Deck lent by the given leader. */
    List<Card> borrowDeck(String leaderId);

    /** Help requests visible to the caller. */
    List<HelpRequest> helpRequests(@Me String playerId);

    /** Start a lead run on a stage, optionally answering a help request, with the given helper names. */
    void startRun(@Me String playerId, ChallengeStage stage,
                  HelpRequest help, List<String> helperNames);

    /** Records a cleared lead run. */
    String leadCleared(@Me String playerId, ChallengeStage stage,
                       PlayerWallet wallet);

    /** Records a cleared help run and returns the reward text. */
    String helpCleared(@Me String playerId, HelpRequest help);

    /** Catches up on pending borrowing credits. */
    int catchUpBorrowing(@Me String playerId);

    /** Leaderboard rows for the given week. */
    List<BoardRow> board(String week, @Me String playerId);

    /** My points for the current week. */
    int myPoints(@Me String playerId);

    /** Settles last week's reward. */
    String settleLastWeek(@Me String playerId, PlayerWallet wallet);

    /** True if this player already claimed the given milestone. */
    boolean milestoneClaimed(@Me String playerId, int milestone);

    /** Claims the given milestone. */
    String claimMilestone(@Me String playerId, int milestone, PlayerWallet wallet);

    /** Helpers available to the caller. */
    List<Helper> helpers(@Me String playerId);

    record Helper(String name, boolean npc, BotDifficulty level, int power) {}

    record HelpRequest(String leader, ChallengeStage stage, boolean newcomer, boolean done) {}

    record BoardRow(int rank, String name, int points, boolean npc, boolean mine) {}
}

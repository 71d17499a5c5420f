/*
 * Holds every player's TrialsState, every HelpCredit and each player's open run in memory.
 * startRun records a run that leadCleared or helpCleared must then match; both pay the run's
 * lenders through credit, which weighs repeat pairs and stops paying past a helper's daily cap.
 * NPC leaders and helpers are rotating slices of the seeded 4v4 bot pool picked by the day. The
 * weekly board, milestones and last-week settlement all sum the stored credits by week.
 */
package org.example.standin;

import java.time.Duration;
import java.time.Instant;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.example.kardgame.arena.model.ArenaFormat;
import org.example.kardgame.arena.model.ArenaProfile;
import org.example.kardgame.arena.model.RankTier;
import org.example.kardgame.arena.service.ArenaOpponentSeed;
import org.example.kardgame.battleroom.model.ChallengeStage;
import org.example.kardgame.battleroom.service.RoomDecks;
import org.example.kardgame.gameplay.controller.BotDifficulty;
import org.example.kardgame.gameplay.model.card.Card;
import org.example.kardgame.gameplay.model.enums.GameMode;
import org.example.kardgame.gameplay.service.DeckPersistence;
import org.example.kardgame.gameplay.service.DeckRules;
import org.example.kardgame.gameplay.service.DeckSlot;
import org.example.kardgame.shop.model.Currency;
import org.example.kardgame.shop.model.PlayerWallet;
import org.example.kardgame.shop.service.AlchemyShopService;
import org.example.kardgame.trials.model.HelpCredit;
import org.example.kardgame.trials.model.TrialsRules;
import org.example.kardgame.trials.model.TrialsState;
import org.example.kardgame.trials.service.TrialsService;
import org.example.kardgame.trials.service.TrialsService.BoardRow;
import org.example.kardgame.trials.service.TrialsService.HelpRequest;
import org.example.kardgame.trials.service.TrialsService.Helper;
import org.springframework.stereotype.Component;

/**
 * Stand-in for the game server: {@link TrialsService} — each player's {@link TrialsState} (reward
 * runs, the lent copy of their Grimoire deck, the settled week, milestones) and every
 * {@link HelpCredit}, paid by 002's {@link TrialsRules} and counted by the interface's weeks.
 * The NPC leaders and helpers are the stand-in's choice: the seeded bots of
 * {@link ArenaOpponentSeed}, a different handful each day; they earn no Help Points themselves.
 */
@Component
public class TrialsServiceHandler {
    /** The format whose seeded bots stand in for the Trials' NPCs. */
    private static final ArenaFormat NPC_FORMAT = ArenaFormat.FOUR_V_FOUR;
    /** NPC helpers offered, and NPC leaders asking for help, a day: one for each ally seat of a 4v4 run. */
    private static final int NPCS_A_DAY = GameMode.FOUR_VS_FOUR.lanes() - 1;
    /** How a lent deck is played in another leader's run: as the client plays a leader's bot. */
    private static final BotDifficulty LENT_LEVEL = BotDifficulty.MEDIUM;

    private final DeckPersistence persistence;
    private final ArenaOpponentSeed seed;
    private final Map<String, TrialsState> states = new LinkedHashMap<>();
    private final List<HelpCredit> credits = new ArrayList<>();
    /** The run each player has started and not yet cleared. */
    private final Map<String, Run> runs = new HashMap<>();

    private record Run(ChallengeStage stage, HelpRequest help, List<String> lenders) {}

    public TrialsServiceHandler(DeckPersistence persistence, ArenaOpponentSeed seed) {
        this.persistence = persistence;
        this.seed = seed;
    }

    public TrialsState state(String playerId) {
        return states.computeIfAbsent(playerId, n -> Ids.assign(new TrialsState(n)));
    }

    public int runsLeft(String playerId) {
        return TrialsRules.REWARD_RUNS_PER_DAY - state(playerId).runsUsedOn(today());
    }

    public int creditedToday(String playerId) {
        return creditedOn(playerId, today());
    }

    /** Lends a copy of the caller's saved Grimoire deck, if it could be played. */
    public String lendGrimoireDeck(String playerId) {
        Map<String, Integer> deck = Caller.get().decks.getOrDefault(DeckSlot.PLAYER, Map.of());
        String problem = DeckRules.problem(deck, persistence::cardOf, true);
        if (problem != null) throw new IllegalStateException(problem);
        TrialsState s = state(playerId);
        if (!s.isLending()) s.setBorrowedDay(today());
        s.setLending(true);
        s.setLentDeck(deck);
        return "Your Trial deck is on loan: " + lentDeck(playerId).size() + " cards.";
    }

    public String stopLending(String playerId) {
        TrialsState s = state(playerId);
        s.setLending(false);
        s.setLentDeck(Map.of());
        return "Your Trial deck is no longer on loan.";
    }

    public List<Card> lentDeck(String playerId) {
        return cards(state(playerId).getLentDeck());
    }

    /** The deck that player lends, or none. */
    public List<Card> borrowDeck(String leaderId) {
        TrialsState s = states.get(leaderId);
        return s != null && s.isLending() ? cards(s.getLentDeck()) : List.of();
    }

    /** Today's NPC leaders asking for help, each for the stage its rating reaches. */
    public List<HelpRequest> helpRequests(String playerId) {
        List<HelpRequest> out = new ArrayList<>();
        for (ArenaProfile npc : npcs(today(), 1)) {
            boolean helped = credits.stream().anyMatch(c -> c.getHelper().equals(playerId)
                    && c.getLeader().equals(npc.getUsername()) && c.getDay().equals(today())
                    && c.getKind() == HelpCredit.Kind.JOINED);
            out.add(new HelpRequest(npc.getUsername(), stageOf(npc), newcomer(npc), helped));
        }
        return out;
    }

    /** Leading needs the stage cleared in the Challenge Hall; helping needs an open request. */
    public void startRun(String playerId, ChallengeStage stage, HelpRequest help, List<String> helperNames) {
        if (help != null) help = openRequest(playerId, help);
        else if (stage.ordinal() >= Caller.get().user.getChallengeCleared())
            throw new IllegalStateException("Clear " + stage.title() + " in the Challenge Hall first.");
        runs.put(playerId, new Run(help == null ? stage : help.stage(), help, List.copyOf(helperNames)));
    }

    /** Pays the run's lenders their Help Points and, on the day's first reward runs, the loot. */
    public String leadCleared(String playerId, ChallengeStage stage, PlayerWallet wallet) {
        Run run = runs.get(playerId);
        if (run == null || run.help() != null || run.stage() != stage)
            throw new IllegalStateException("that Trial was never started.");
        runs.remove(playerId);
        int lent = creditLenders(run, playerId, newcomer(Caller.get()));
        TrialsState s = state(playerId);
        String pay = "no reward runs left today";
        if (s.runsUsedOn(today()) < TrialsRules.REWARD_RUNS_PER_DAY) {
            s.usedRun(today());
            int gems = TrialsRules.LEAD_GEMS_PER_STAGE * stage.number();
            wallet.credit(Currency.GOLD, stage.goldReward());
            wallet.credit(Currency.GEMS, gems);
            pay = "+" + stage.goldReward() + " gold, +" + gems + " gems";
        }
        return "Trial cleared \u2014 " + pay + (lent > 0 ? "; your helpers earned " + lent + " Help Points." : ".");
    }

    public String helpCleared(String playerId, HelpRequest help) {
        Run run = runs.get(playerId);
        if (run == null || run.help() == null || !run.help().leader().equals(help.leader()))
            throw new IllegalStateException("that help run was never started.");
        runs.remove(playerId);
        HelpRequest asked = run.help();
        creditLenders(run, asked.leader(), asked.newcomer());
        int points = credit(playerId, asked.leader(), asked.newcomer(), HelpCredit.Kind.JOINED, run.stage(), today());
        return points > 0 ? "You helped " + asked.leader() + ": +" + points + " Help Points."
                : "You helped " + asked.leader() + ", but only " + TrialsRules.CREDITED_HELPS_PER_DAY
                  + " helps a day are credited.";
    }

    /**
     * While the caller lends, one NPC leader borrowed the deck on each day since the last catch-up
     * (the stand-in's choice: that day's first NPC leader); returns the Help Points it earned.
     */
    public int catchUpBorrowing(String playerId) {
        TrialsState s = state(playerId);
        if (!s.isLending()) return 0;
        int points = 0;
        for (LocalDate d = s.getBorrowedDay().plusDays(1); !d.isAfter(today()); d = d.plusDays(1)) {
            ArenaProfile npc = npcs(d, 1).get(0);
            points += credit(playerId, npc.getUsername(), newcomer(npc), HelpCredit.Kind.LENT, stageOf(npc), d);
        }
        s.setBorrowedDay(today());
        return points;
    }

    /** The week's helpers by Help Points, most first. */
    public List<BoardRow> board(String week, String playerId) {
        Map<String, Integer> points = new HashMap<>();
        for (HelpCredit c : credits)
            if (c.getWeek().equals(week) && c.getPoints() > 0) points.merge(c.getHelper(), c.getPoints(), Integer::sum);
        List<Map.Entry<String, Integer>> ranked = points.entrySet().stream()
                .sorted(Map.Entry.<String, Integer>comparingByValue().reversed().thenComparing(Map.Entry.comparingByKey()))
                .toList();
        List<BoardRow> rows = new ArrayList<>();
        for (int i = 0; i < ranked.size(); i++) {
            String name = ranked.get(i).getKey();
            rows.add(new BoardRow(i + 1, name, ranked.get(i).getValue(), false, name.equals(playerId)));
        }
        return rows;
    }

    public int myPoints(String playerId) {
        String week = TrialsService.thisWeek();
        return credits.stream().filter(c -> c.getHelper().equals(playerId) && c.getWeek().equals(week))
                .mapToInt(HelpCredit::getPoints).sum();
    }

    /** Pays last week's board rank once; null when there is nothing to say. */
    public String settleLastWeek(String playerId, PlayerWallet wallet) {
        TrialsState s = state(playerId);
        String last = TrialsService.weekOf(today().minusWeeks(1));
        if (last.equals(s.getSettledWeek())) return null;
        s.setSettledWeek(last);
        BoardRow mine = board(last, playerId).stream().filter(BoardRow::mine).findFirst().orElse(null);
        int gems = mine == null ? 0 : TrialsRules.boardGems(mine.rank());
        if (gems == 0) return null;
        wallet.credit(Currency.GEMS, gems);
        return "Last week's Helper Board: #" + mine.rank() + ", +" + gems + " gems.";
    }

    public boolean milestoneClaimed(String playerId, int milestone) {
        return state(playerId).claimed(TrialsService.thisWeek(), milestone);
    }

    public String claimMilestone(String playerId, int milestone, PlayerWallet wallet) {
        TrialsState s = state(playerId);
        String week = TrialsService.thisWeek();
        if (s.claimed(week, milestone)) throw new IllegalStateException("That milestone is already claimed.");
        int need = TrialsRules.MILESTONE_POINTS[milestone], have = myPoints(playerId);
        if (have < need)
            throw new IllegalStateException("That milestone needs " + need + " Help Points \u2014 you have " + have + ".");
        s.claim(week, milestone);
        int gold = TrialsRules.MILESTONE_GOLD[milestone], gems = TrialsRules.MILESTONE_GEMS[milestone];
        wallet.credit(Currency.GOLD, gold);
        wallet.credit(Currency.GEMS, gems);
        return "Milestone reached: +" + gold + " gold" + (gems > 0 ? ", +" + gems + " gems." : ".");
    }

    /** The other players lending a deck, then today's NPC helpers. */
    public List<Helper> helpers(String playerId) {
        List<Helper> out = new ArrayList<>();
        for (TrialsState s : states.values())
            if (s.isLending() && !s.getUsername().equals(playerId))
                out.add(new Helper(s.getUsername(), false, LENT_LEVEL, RoomDecks.deckPower(cards(s.getLentDeck()))));
        for (ArenaProfile npc : npcs(today(), 0))
            out.add(new Helper(npc.getUsername(), true, BotDifficulty.values()[band(npc, BotDifficulty.values().length)], 0));
        return out;
    }

    /** Today's request from that leader, if the caller may still answer it. */
    private HelpRequest openRequest(String playerId, HelpRequest asked) {
        HelpRequest r = helpRequests(playerId).stream().filter(x -> x.leader().equals(asked.leader())).findFirst()
                .orElseThrow(() -> new IllegalStateException(asked.leader() + " is not asking for help today."));
        if (r.done()) throw new IllegalStateException("You already helped " + r.leader() + " today.");
        return r;
    }

    private int creditLenders(Run run, String leader, boolean newcomer) {
        int points = 0;
        for (String lender : run.lenders())
            if (!borrowDeck(lender).isEmpty())
                points += credit(lender, leader, newcomer, HelpCredit.Kind.LENT, run.stage(), today());
        return points;
    }

    /**
     * Records one help and returns its points: {@link TrialsRules#HELP_POINTS}, weighted by how
     * often the pair already helped that day and raised for a newcomer leader; nothing past the
     * helper's daily cap.
     */
    private int credit(String helper, String leader, boolean newcomer, HelpCredit.Kind kind,
                       ChallengeStage stage, LocalDate day) {
        long before = credits.stream().filter(c -> c.getHelper().equals(helper) && c.getLeader().equals(leader)
                && c.getDay().equals(day)).count();
        double weight = TrialsRules.SAME_PAIR[(int) Math.min(before, TrialsRules.SAME_PAIR.length - 1)];
        int points = creditedOn(helper, day) >= TrialsRules.CREDITED_HELPS_PER_DAY ? 0
                : (int) Math.round(TrialsRules.HELP_POINTS * weight * (newcomer ? TrialsRules.NEWCOMER_BONUS : 1));
        credits.add(Ids.assign(new HelpCredit(helper, leader, day, TrialsService.weekOf(day), points, kind, stage.number())));
        return points;
    }

    private int creditedOn(String helper, LocalDate day) {
        return (int) credits.stream().filter(c -> c.getHelper().equals(helper) && c.getDay().equals(day)
                && c.getPoints() > 0).count();
    }

    private List<Card> cards(Map<String, Integer> selection) {
        List<Card> out = new ArrayList<>(persistence.loadDeck(selection));
        out.addAll(persistence.loadSpellDeck(selection));
        out.addAll(persistence.loadSkillDeck(selection));
        return out;
    }

    private static boolean newcomer(Account a) {
        return a.user.getCreatedAt().isAfter(Instant.now().minus(Duration.ofDays(TrialsRules.NEWCOMER_DAYS)));
    }

    /** The stand-in's choice: a bot rated under the starting rating counts as a newcomer. */
    private static boolean newcomer(ArenaProfile npc) {
        return npc.getRating() < RankTier.STARTING_RATING;
    }

    /** An NPC leader asks for the stage its rating reaches. */
    private ChallengeStage stageOf(ArenaProfile npc) {
        return ChallengeStage.values()[band(npc, ChallengeStage.values().length)];
    }

    /** Where the bot's rating falls in the seeded range, cut into {@code n} equal bands. */
    private int band(ArenaProfile npc, int n) {
        return (npc.getRating() - seed.minRating()) * n / (seed.maxRating() - seed.minRating() + 1);
    }

    /** That day's NPCs: the seeded pool in turn, group 0 the helpers and group 1 the leaders. */
    private List<ArenaProfile> npcs(LocalDate day, int group) {
        List<ArenaProfile> pool = seed.pool(NPC_FORMAT);
        long from = (day.toEpochDay() * 2 + group) * NPCS_A_DAY;
        List<ArenaProfile> out = new ArrayList<>();
        for (int i = 0; i < NPCS_A_DAY; i++) out.add(pool.get((int) Math.floorMod(from + i, (long) pool.size())));
        return out;
    }

    private static LocalDate today() {
        return AlchemyShopService.today();
    }
}

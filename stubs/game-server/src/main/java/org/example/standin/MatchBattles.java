package org.example.standin;

import com.fasterxml.jackson.core.JsonProcessingException;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.function.BiFunction;
import java.util.stream.Stream;

import org.example.kardgame.api.ApiJson;
import org.example.kardgame.arena.model.ArenaFormat;
import org.example.kardgame.arena.model.ArenaMatch;
import org.example.kardgame.arena.model.ArenaProfile;
import org.example.kardgame.arena.model.RankTier;
import org.example.kardgame.arena.service.ArenaDeckFactory;
import org.example.kardgame.arena.service.ArenaOpponentSeed;
import org.example.kardgame.battleroom.model.ChallengeStage;
import org.example.kardgame.battleroom.service.RoomDecks;
import org.example.kardgame.gameplay.controller.BotDifficulty;
import org.example.kardgame.gameplay.model.card.Card;
import org.example.kardgame.gameplay.model.enums.GameMode;
import org.example.kardgame.gameplay.model.enums.PlayerId;
import org.example.kardgame.gameplay.service.DeckPersistence;
import org.example.kardgame.gameplay.service.DeckRules;
import org.example.kardgame.net.BattleSpec;
import org.example.kardgame.net.BattleSpec.Kind;
import org.example.kardgame.net.BattleSpec.Seat;
import org.example.kardgame.net.DeckCode;
import org.springframework.stereotype.Component;

/**
 * Stand-in for the game server: seats online battles and relays them. A battle's players sit lane
 * by lane on their team's side of the {@link GameMode}; every other seat gets a bot with a deck
 * from 002 ({@link RoomDecks}, {@link ChallengeStage}, {@link ArenaDeckFactory}). Each player is
 * sent the {@link BattleSpec}; the battle then runs on their clients in lockstep, the server only
 * ordering the moves and closing the sides; a battle's first RESULT credits its players as the
 * handlers credit the same battles played locally. Used only under the {@link MatchServer}'s lock.
 */
@Component
public class MatchBattles {
    private final RoomDecks rooms;
    private final ArenaDeckFactory arenaDecks;
    private final ArenaOpponentSeed arenaBots;
    private final DeckPersistence decks;
    private final AccountServiceHandler challenges;
    private final ArenaServiceHandler arenaResults;
    /** The stand-in's choice: battle seeds and bot-deck seeds are random. */
    private final Random rnd = new Random();
    private final Map<String, Battle> battles = new HashMap<>();
    private int count;

    public MatchBattles(RoomDecks rooms, ArenaDeckFactory arenaDecks, ArenaOpponentSeed arenaBots,
                        DeckPersistence decks, AccountServiceHandler challenges, ArenaServiceHandler arenaResults) {
        this.rooms = rooms;
        this.arenaDecks = arenaDecks;
        this.arenaBots = arenaBots;
        this.decks = decks;
        this.challenges = challenges;
        this.arenaResults = arenaResults;
    }

    /** Why a deck code can't be played ({@link DeckRules}), or null when it can. */
    String problem(String code) {
        try {
            return DeckRules.problem(DeckRules.selectionOf(code), decks::cardOf, true);
        } catch (IllegalArgumentException e) {
            return e.getMessage();
        }
    }

    void duel(MatchLink challenger, MatchLink other) {
        start(GameMode.ONE_VS_ONE, Kind.DUEL, null, 0, List.of(challenger), List.of(other), null);
    }

    /** The Battle Room: the party against heroes on a board of its own size. */
    void room(List<MatchLink> party, ChallengeStage stage, BotDifficulty level, List<String> figures) {
        GameMode mode = Arrays.stream(GameMode.values()).filter(m -> m.lanes() == party.size()).findFirst()
                .orElseThrow(() -> new IllegalStateException(
                        "A party of " + party.size() + " can't start: bring a fourth, or play as two."));
        start(mode, Kind.ROOM, null, stage.ordinal(), party, List.of(), (at, seats) -> {
            String hero = figures.get(at.lane());
            return bot(at, heroName(hero) + " (" + level.displayName() + ")",
                    rooms.heroDeck(rnd.nextLong(), level, hero), level, 0, hero);
        });
    }

    /** The Challenge Hall: the party and Medium ally bots against the stage's four bosses. */
    void challenge(List<MatchLink> party, ChallengeStage stage) {
        start(GameMode.FOUR_VS_FOUR, Kind.CHALLENGE, null, stage.ordinal(), party, List.of(), (at, seats) -> {
            if (at.isLeftSeat()) {
                BotDifficulty medium = BotDifficulty.MEDIUM;
                return bot(at, "Ally bot (" + medium.displayName() + ")", rooms.botDeck(rnd.nextLong(), medium), medium, 0, null);
            }
            String boss = stage.bosses().get(at.lane());
            return bot(at, heroName(boss), rooms.bossDeck(stage, at.lane()), stage.level(), stage.bossLife(), boss);
        });
    }

    /** Battle Setup: the party, then per open ally seat a bot (B) or nobody (E), against bots. */
    void setup(List<MatchLink> party, GameMode mode, BotDifficulty ally, BotDifficulty enemy, String fill) {
        start(mode, Kind.TEAM, null, 0, party, List.of(), (at, seats) -> {
            int open = at.lane() - party.size();
            return at.isLeftSeat() && open < fill.length() && fill.charAt(open) == 'E'
                    ? new Seat(at, null, "Empty seat", DeckCode.encode(null, Map.of()), BattleSpec.EMPTY, 0, null)
                    : laneBot(at, ally, enemy);
        });
    }

    /** A team queue: its players, bots at the two levels in the seats nobody took. */
    void team(GameMode mode, List<MatchLink> one, List<MatchLink> two, BotDifficulty ally, BotDifficulty enemy) {
        start(mode, Kind.TEAM, null, 0, one, two, (at, seats) -> laneBot(at, ally, enemy));
    }

    /**
     * An arena battle: the players, and arena bots in the other seats, as the format's enemy decks
     * say. The stand-in's choice: the bots are those of 002's pool nearest the players' average
     * rating.
     */
    void arena(ArenaFormat format, List<MatchLink> one, List<MatchLink> two) {
        int rating = (int) Stream.concat(one.stream(), two.stream())
                .mapToInt(l -> l.account.arena(format).getRating()).average().orElse(RankTier.STARTING_RATING);
        Iterator<ArenaProfile> pool = arenaBots.pool(format).stream()
                .sorted(Comparator.comparingInt(p -> Math.abs(p.getRating() - rating))).iterator();
        ArenaFormat.EnemyDecks enemies = format.getEnemyDecks();
        Map<PlayerId, ArenaProfile> sat = new EnumMap<>(PlayerId.class);
        Battle b = start(format.getGameMode(), Kind.ARENA, format.name(), 0, one, two, (at, seats) -> {
            ArenaProfile p = pool.next();
            sat.put(at, p);
            boolean enemy = !at.isLeftSeat();
            // A mirror seat plays the deck of the seat across its lane, seated just before it.
            String deck = enemy && enemies == ArenaFormat.EnemyDecks.MIRROR ? seats.get(seats.size() - 1).deck()
                    : DeckCode.ofCards(null, enemy && enemies == ArenaFormat.EnemyDecks.DEMONS
                            ? arenaDecks.demonDeckFor(p) : arenaDecks.deckFor(p), List.of());
            return new Seat(at, null, p.getUsername() + " (" + p.getRating() + ")", deck,
                    levelFor(p.getTier()).name(), 0, null);
        });
        // The players' ratings as they sat down, so that the first one rated moves no other's stakes.
        b.players.forEach((at, l) -> {
            ArenaProfile p = l.account.arena(format);
            sat.put(at, new ArenaProfile(p.getUsername(), format, false, p.getRating(), p.getAvatar()));
        });
        b.arena = sat;
    }

    /**
     * Seats team one and team two lane by lane and the rest through {@code bot} (given the seats so
     * far), then sends BATTLE to every player.
     */
    private Battle start(GameMode mode, Kind kind, String format, int stage, List<MatchLink> one,
                       List<MatchLink> two, BiFunction<PlayerId, List<Seat>, Seat> bot) {
        int party = Math.max(one.size(), two.size());
        if (party > mode.lanes())
            throw new IllegalStateException("A party of " + party + " is too big for that board.");
        Battle b = new Battle(Integer.toString(++count));
        List<Seat> seats = new ArrayList<>();
        for (PlayerId at : mode.slots()) {
            List<MatchLink> team = at.isLeftSeat() ? one : two;
            MatchLink l = at.lane() < team.size() ? team.get(at.lane()) : null;
            if (l != null) {
                b.players.put(at, l);
                b.accounts.put(at, l.account);
            }
            seats.add(l != null ? new Seat(at, l.name(), l.name(), l.deck, null, 0, l.figure) : bot.apply(at, seats));
        }
        b.spec = new BattleSpec(mode, kind, format, stage, seats);
        b.side = b.seated(1) ? 1 : 2;
        battles.put(b.id, b);
        String seed = Long.toString(rnd.nextLong()), json;
        try {
            json = ApiJson.mapper().writeValueAsString(b.spec);
        } catch (JsonProcessingException e) {
            throw new IllegalStateException(e);
        }
        b.players.forEach((at, l) -> l.send("BATTLE", b.id, seed, at.name(), json));
        return b;
    }

    /** ACT, END, SUM, RESULT or RESIGN from one of a battle's players. */
    void relay(MatchLink l, List<String> f) {
        Battle b = battles.get(f.get(1));
        PlayerId seat = b == null ? null : b.seatOf(l);
        if (seat == null) return;
        switch (f.get(0)) {
            // Every player gets every move in one order, the sender its own echo; field 2 numbers it.
            case "ACT" -> b.tell("ACT", b.id, Integer.toString(++b.moves), seat.name(), f.get(2));
            case "END" -> {
                if (seat.teamNumber() == b.side) b.ended.add(seat);
                sideEnd(b);
            }
            case "SUM" -> {
                Long first = b.sums.putIfAbsent(Integer.valueOf(f.get(2)), Long.valueOf(f.get(3)));
                if (first != null && first != Long.parseLong(f.get(3))) b.tell("DESYNC", b.id);
            }
            case "RESULT" -> {
                if (!b.credited) credit(b, Integer.parseInt(f.get(2)));
                leave(b, seat, null);
            }
            case "RESIGN" -> leave(b, seat, "resigned");
            default -> { }
        }
    }

    /**
     * Credits every player of the battle once, as the handlers do the battles played locally: a
     * Challenge Hall win clears the stage and pays its winners; an arena battle is rated, won or lost.
     */
    private void credit(Battle b, int winner) {
        b.credited = true;
        b.accounts.forEach((at, a) -> {
            boolean won = at.teamNumber() == winner;
            if (b.spec.kind() == Kind.CHALLENGE && won) challenges.cleared(a, b.spec.stage());
            if (b.spec.kind() == Kind.ARENA) {
                ArenaFormat format = ArenaFormat.valueOf(b.spec.format());
                List<ArenaProfile> allies = new ArrayList<>(), enemies = new ArrayList<>();
                b.arena.forEach((s, p) -> { if (s != at) (s.isAlliedWith(at) ? allies : enemies).add(p); });
                arenaResults.rate(a, new ArenaMatch(format, a.arena(format), allies, enemies), won);
            }
        });
    }

    /** The player's connection dropped: they leave every battle they were in. */
    void dropped(MatchLink l) {
        for (Battle b : List.copyOf(battles.values())) {
            PlayerId seat = b.seatOf(l);
            if (seat != null) leave(b, seat, "disconnected");
        }
    }

    /**
     * Ends the acting side once every player still there on it has sent END. The next side is the
     * other team's, unless only bots sit there: the clients play such a side without waiting.
     */
    private void sideEnd(Battle b) {
        for (PlayerId at : b.players.keySet())
            if (at.teamNumber() == b.side && !b.ended.contains(at)) return;
        b.ended.clear();
        b.tell("SIDEEND", b.id);
        if (b.seated(3 - b.side)) b.side = 3 - b.side;
    }

    /** A player leaves; quietly after their RESULT, else with LEFT, and OVER once a team has nobody left. */
    private void leave(Battle b, PlayerId seat, String reason) {
        b.players.remove(seat);
        b.ended.remove(seat);
        if (reason != null) {
            b.tell("LEFT", b.id, seat.name(), reason);
            if (b.players.keySet().stream().noneMatch(seat::isAlliedWith)) {
                b.tell("OVER", b.id, Integer.toString(3 - seat.teamNumber()));
                battles.remove(b.id);
                return;
            }
        }
        if (b.players.isEmpty()) battles.remove(b.id);
        else sideEnd(b);
    }

    private Seat laneBot(PlayerId at, BotDifficulty ally, BotDifficulty enemy) {
        BotDifficulty level = at.isLeftSeat() ? ally : enemy;
        return bot(at, (at.isLeftSeat() ? "Ally " : "Enemy ") + (at.lane() + 1) + " (" + level.displayName() + ")",
                rooms.botDeck(rnd.nextLong(), level), level, 0, null);
    }

    private static Seat bot(PlayerId at, String name, List<Card> deck, BotDifficulty level, int life, String figure) {
        return new Seat(at, null, name, DeckCode.ofCards(null, deck, List.of()), level.name(), life, figure);
    }

    /** A figure key's name: its last part, e.g. "imp/imp_knight" is "Imp knight". */
    private static String heroName(String key) {
        String s = key.substring(key.lastIndexOf('/') + 1).replace('_', ' ');
        return s.isEmpty() ? s : Character.toUpperCase(s.charAt(0)) + s.substring(1);
    }

    /** An arena bot's level by its tier, as the client's own arena launcher plays it offline. */
    private static BotDifficulty levelFor(RankTier tier) {
        return switch (tier) {
            case BRONZE -> BotDifficulty.EASY;
            case SILVER, GOLD -> BotDifficulty.MEDIUM;
            default -> BotDifficulty.HARD;
        };
    }

    private static final class Battle {
        final String id;
        BattleSpec spec;
        /** The players still in the battle, by seat. */
        final Map<PlayerId, MatchLink> players = new EnumMap<>(PlayerId.class);
        /** The acting side's players who have ended it. */
        final Set<PlayerId> ended = EnumSet.noneOf(PlayerId.class);
        /** The first checksum reported for each side-turn. */
        final Map<Integer, Long> sums = new HashMap<>();
        /** Every player seated, by seat, and in an arena battle each seat's rating as it sat down. */
        final Map<PlayerId, Account> accounts = new EnumMap<>(PlayerId.class);
        Map<PlayerId, ArenaProfile> arena;
        int side, moves;
        boolean credited;

        Battle(String id) { this.id = id; }

        /** Whether the spec puts a player on that team (clients wait for such a side's end). */
        boolean seated(int team) {
            return spec.seats().stream().anyMatch(s -> s.isHuman() && s.seat().teamNumber() == team);
        }

        PlayerId seatOf(MatchLink l) {
            for (Map.Entry<PlayerId, MatchLink> e : players.entrySet()) if (e.getValue() == l) return e.getKey();
            return null;
        }

        void tell(String... fields) {
            for (MatchLink l : players.values()) l.send(fields);
        }
    }
}

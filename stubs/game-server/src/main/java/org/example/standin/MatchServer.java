package org.example.standin;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.example.kardgame.arena.model.ArenaFormat;
import org.example.kardgame.battleroom.model.ChallengeStage;
import org.example.kardgame.gameplay.controller.BotDifficulty;
import org.example.kardgame.gameplay.model.enums.GameMode;
import org.example.kardgame.guildwar.entity.GuildEntity;
import org.example.kardgame.net.Wire;
import org.springframework.context.ApplicationContext;

/**
 * Stand-in for the game server: the match connection, a plain line server on the game port
 * speaking 002's {@link Wire}. The first line, {@code HELLO <token>}, ties a connection to its
 * signed-in account. It tells who is online, relays chat, pairs duels, keeps parties and the arena
 * and team queues, and has {@link MatchBattles} seat and relay the battles. One reader thread a
 * connection; every line is handled under this object's lock.
 */
public final class MatchServer implements AutoCloseable {
    /** The most players a party holds: one side of the largest board. */
    private static final int MAX_PARTY = GameMode.FOUR_VS_FOUR.lanes();

    private final ServerSocket socket;
    private final Accounts accounts;
    private final MatchBattles battles;
    private final GuildServiceHandler guilds;
    /** The lock /rpc calls change accounts under, which a battle's result changes too. */
    private final Object rpc;
    /** Who is online, by lower-case name. */
    private final Map<String, MatchLink> online = new LinkedHashMap<>();
    /** Quick-match players waiting, longest first. */
    private final List<MatchLink> quick = new ArrayList<>();
    private final Map<ArenaFormat, Queue> arenaQueues = new EnumMap<>(ArenaFormat.class);
    private final Map<GameMode, Queue> teamQueues = new EnumMap<>(GameMode.class);

    /** Listens on loopback; a port of 0 picks a free one. */
    public MatchServer(int port, ApplicationContext context, Object rpc) throws IOException {
        this.rpc = rpc;
        accounts = context.getBean(Accounts.class);
        battles = context.getBean(MatchBattles.class);
        guilds = context.getBean(GuildServiceHandler.class);
        socket = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        daemon(this::accept, "match-accept");
    }

    public int port() { return socket.getLocalPort(); }

    @Override
    public synchronized void close() {
        try { socket.close(); } catch (IOException ignored) {}
        online.values().forEach(MatchLink::close);
    }

    private void accept() {
        while (!socket.isClosed()) {
            try {
                Socket s = socket.accept();
                daemon(() -> serve(s), "match-link");
            } catch (IOException closed) {
                return;
            }
        }
    }

    private void serve(Socket s) {
        MatchLink link = null;
        try (s; BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.UTF_8))) {
            List<String> hello = Wire.fields(String.valueOf(in.readLine()));
            Account a = hello.size() > 1 && hello.get(0).equals("HELLO") ? accounts.byToken(hello.get(1)) : null;
            if (a == null) return;
            link = new MatchLink(a, s);
            synchronized (this) {
                MatchLink before = online.put(key(a.name()), link);
                if (before != null) before.close();
            }
            for (String line; (line = in.readLine()) != null; )
                if (!line.isEmpty()) handle(link, Wire.fields(line));
        } catch (IOException dropped) {
            // the connection ended
        } finally {
            if (link != null) dropped(link);
        }
    }

    private synchronized void handle(MatchLink l, List<String> f) {
        try {
            switch (f.get(0)) {
                case "USERS" -> l.send("USERS", online.values().stream().map(MatchLink::name).collect(Collectors.joining(",")));
                case "SAY" -> say(l, f.get(1), f.get(2), f.size() > 3 ? f.get(3) : "");
                case "QUEUE" -> quickMatch(l, f.get(1));
                case "CHALLENGE" -> challenge(l, f.get(1), f.get(2));
                case "ACCEPT" -> accept(l, f.get(1), f.get(2));
                case "DECLINE" -> decline(l, f.get(1));
                case "CANCEL" -> cancel(l);
                case "PINVITE" -> invite(l, f.get(1));
                case "PACCEPT" -> join(l, f.get(1), f.get(2), f.get(3));
                case "PDECK" -> {
                    bring(l, f.get(1), f.get(2));
                    if (l.party != null) tell(l.party);
                }
                case "PLEAVE" -> {
                    cancel(l);
                    leaveParty(l);
                }
                case "PSTART" -> partyStart(l, f);
                case "AQUEUE" -> {
                    bring(l, f.get(2), l.figure);
                    enqueue(arena(ArenaFormat.valueOf(f.get(1))), List.of(l));
                }
                case "PAQUEUE" -> enqueue(arena(ArenaFormat.valueOf(f.get(1))), partyOf(l));
                case "TQUEUE" -> {
                    bring(l, f.get(2), l.figure);
                    enqueue(team(GameMode.valueOf(f.get(1))), partyOf(l));
                }
                case "TQSTART" -> teamStart(l, BotDifficulty.valueOf(f.get(1)), BotDifficulty.valueOf(f.get(2)));
                case "ACT", "END", "SUM", "RESIGN" -> battles.relay(l, f);
                case "RESULT" -> {
                    synchronized (rpc) { battles.relay(l, f); }
                }
                default -> { }
            }
        } catch (IllegalStateException refused) {
            l.send("ERROR", refused.getMessage());
        } catch (RuntimeException malformed) {
            System.err.println("[stand-in] match line ignored: " + f + ": " + malformed);
        }
    }

    private synchronized void dropped(MatchLink l) {
        online.remove(key(l.name()), l);
        cancel(l);
        leaveParty(l);
        battles.dropped(l);
    }

    // -- chat ----------------------------------------------------------------------------------

    /** SAY becomes CHAT for everyone else online, for guild mates, or for the one named. */
    private void say(MatchLink from, String channel, String body, String to) {
        String[] chat = {"CHAT", channel, from.name(), body, from.account.user.getAvatar()};
        switch (channel) {
            case "WORLD" -> online.values().stream().filter(l -> l != from).forEach(l -> l.send(chat));
            case "PRIVATE" -> {
                MatchLink l = online.get(key(to));
                if (l == null) throw new IllegalStateException(to + " is not online.");
                l.send(chat);
            }
            case "GUILD" -> {
                Long guild = guildOf(from);
                if (guild == null) throw new IllegalStateException("Join a guild to talk in guild chat.");
                online.values().stream().filter(l -> l != from && guild.equals(guildOf(l))).forEach(l -> l.send(chat));
            }
            default -> { }
        }
    }

    private Long guildOf(MatchLink l) {
        return guilds.guildOf(l.name()).map(GuildEntity::getId).orElse(null);
    }

    // -- duels ---------------------------------------------------------------------------------

    private void quickMatch(MatchLink l, String code) {
        bring(l, code, l.figure);
        if (!quick.contains(l)) quick.add(l);
        l.send("QUEUED");
        if (quick.size() > 1) battles.duel(quick.remove(0), quick.remove(0));
    }

    private void challenge(MatchLink l, String user, String code) {
        bring(l, code, l.figure);
        MatchLink to = online.get(key(user));
        if (to == null) throw new IllegalStateException(user + " is not online.");
        to.challengedBy.add(key(l.name()));
        to.send("CHALLENGED", l.name());
    }

    private void accept(MatchLink l, String from, String code) {
        bring(l, code, l.figure);
        MatchLink by = online.get(key(from));
        if (!l.challengedBy.remove(key(from)) || by == null)
            throw new IllegalStateException("That challenge is no longer open.");
        quick.remove(l);
        quick.remove(by);
        battles.duel(by, l);
    }

    private void decline(MatchLink l, String from) {
        l.challengedBy.remove(key(from));
        MatchLink by = online.get(key(from));
        if (by != null) by.send("DECLINED", l.name());
    }

    // -- parties -------------------------------------------------------------------------------

    /** A party: its leader and its members, the leader among them, in joining order. */
    static final class Party {
        MatchLink leader;
        final List<MatchLink> members = new ArrayList<>();

        Party(MatchLink leader) {
            this.leader = leader;
            members.add(leader);
        }
    }

    /** The deck and portrait the player brings to their next battle, once 002's deck rules pass it. */
    private void bring(MatchLink l, String code, String figure) {
        String problem = battles.problem(code);
        if (problem != null) throw new IllegalStateException("Your deck can't be used: " + problem);
        l.deck = code;
        l.figure = figure == null || figure.isEmpty() ? null : figure;
    }

    private void invite(MatchLink l, String user) {
        MatchLink to = online.get(key(user));
        if (to == null) throw new IllegalStateException("Can't invite " + user + ": they are not online.");
        if (l.party != null && l.party.leader != l) throw new IllegalStateException("Only the party leader can invite.");
        if (l.party != null && l.party.members.size() >= MAX_PARTY) throw new IllegalStateException("Your party is full.");
        to.invitedBy.add(key(l.name()));
        to.send("PINVITED", l.name());
    }

    private void join(MatchLink l, String inviter, String code, String figure) {
        bring(l, code, figure);
        MatchLink lead = online.get(key(inviter));
        Party p = lead == null ? null : lead.party == null ? new Party(lead) : lead.party;
        if (!l.invitedBy.remove(key(inviter)) || p == null || p.leader != lead)
            throw new IllegalStateException("That invite is no longer open.");
        if (p.members.size() >= MAX_PARTY) throw new IllegalStateException("That party is full.");
        cancel(l);
        leaveParty(l);
        lead.party = p;
        p.members.add(l);
        l.party = p;
        tell(p);
    }

    private void leaveParty(MatchLink l) {
        Party p = l.party;
        if (p == null) return;
        p.members.remove(l);
        l.party = null;
        if (p.members.isEmpty()) return;
        if (p.leader == l) p.leader = p.members.get(0);
        tell(p);
    }

    /** PARTY to every member; a member who has brought no deck yet is marked with a trailing '?'. */
    private static void tell(Party p) {
        String members = p.members.stream().map(m -> m.name() + (m.deck == null ? "?" : "")).collect(Collectors.joining(","));
        for (MatchLink m : p.members) m.send("PARTY", p.leader.name(), members);
    }

    /** The caller's party (or the caller alone), which only its leader may start or queue. */
    private static List<MatchLink> partyOf(MatchLink l) {
        if (l.party != null && l.party.leader != l) throw new IllegalStateException("Only the party leader can do that.");
        List<MatchLink> team = l.party == null ? List.of(l) : List.copyOf(l.party.members);
        for (MatchLink m : team)
            if (m.deck == null) throw new IllegalStateException(m.name() + " has no deck chosen yet.");
        return team;
    }

    private void partyStart(MatchLink l, List<String> f) {
        List<MatchLink> team = partyOf(l);
        switch (f.get(1)) {
            case "ROOM" -> battles.room(team, ChallengeStage.values()[Integer.parseInt(f.get(2))],
                    BotDifficulty.valueOf(f.get(3)), List.of(f.get(4).split(",")));
            case "CHALLENGE" -> battles.challenge(team, ChallengeStage.values()[Integer.parseInt(f.get(2))]);
            case "ARENA" -> battles.arena(ArenaFormat.valueOf(f.get(2)), team, List.of());
            case "SETUP" -> battles.setup(team, GameMode.valueOf(f.get(2)), BotDifficulty.valueOf(f.get(3)),
                    BotDifficulty.valueOf(f.get(4)), f.get(5));
            default -> { }
        }
    }

    // -- arena and team queues -----------------------------------------------------------------

    /**
     * A waiting line for one arena format or one team board. Each entry is a party (or one player),
     * leader first; entries keep together on one side.
     */
    private static final class Queue {
        final ArenaFormat format;
        final GameMode mode;
        /** Players a side holds, and whether the other side is for players too (else for bots). */
        final int side;
        final boolean versus;
        final List<List<MatchLink>> entries = new ArrayList<>();

        Queue(ArenaFormat format, GameMode mode, int side, boolean versus) {
            this.format = format;
            this.mode = mode;
            this.side = side;
            this.versus = versus;
        }

        String key() { return format != null ? format.name() : mode.name(); }

        int need() { return versus ? 2 * side : side; }

        /** The two sides as the entries would sit now: each in turn on side one if it has room, else on two. */
        List<List<MatchLink>> sides() {
            List<MatchLink> one = new ArrayList<>(), two = new ArrayList<>();
            for (List<MatchLink> e : entries)
                if (one.size() + e.size() <= side) one.addAll(e);
                else if (versus && two.size() + e.size() <= side) two.addAll(e);
            return List.of(one, two);
        }

        String verb() { return format != null ? "AQUEUED" : "TQUEUED"; }
    }

    private Queue arena(ArenaFormat format) {
        return arenaQueues.computeIfAbsent(format, f -> new Queue(f, f.getGameMode(), f.getTeamSize(),
                f.getEnemyDecks() == ArenaFormat.EnemyDecks.SEEDED));
    }

    private Queue team(GameMode mode) {
        return teamQueues.computeIfAbsent(mode, m -> new Queue(null, m, m.lanes(), true));
    }

    /** Queues the entry (out of any queue its players were in); the battle starts once the seats are full. */
    private void enqueue(Queue q, List<MatchLink> entry) {
        if (entry.size() > q.side) throw new IllegalStateException("A party of " + entry.size() + " is too big for that queue.");
        queues().forEach(x -> x.entries.removeIf(e -> e.stream().anyMatch(entry::contains)));
        q.entries.add(entry);
        if (q.sides().stream().mapToInt(List::size).sum() == q.need()) start(q, BotDifficulty.MEDIUM, BotDifficulty.MEDIUM);
        else announce(q);
    }

    /** TQSTART: the one waiting longest starts the team queue now, bots filling the open seats. */
    private void teamStart(MatchLink l, BotDifficulty ally, BotDifficulty enemy) {
        Queue q = teamQueues.values().stream().filter(x -> !x.entries.isEmpty() && x.entries.get(0).get(0) == l)
                .findFirst().orElseThrow(() -> new IllegalStateException("Only the queue leader can start the queue."));
        start(q, ally, enemy);
    }

    private void start(Queue q, BotDifficulty ally, BotDifficulty enemy) {
        List<List<MatchLink>> sides = q.sides();
        q.entries.removeIf(e -> sides.get(0).contains(e.get(0)) || sides.get(1).contains(e.get(0)));
        if (q.format != null) battles.arena(q.format, sides.get(0), sides.get(1));
        else battles.team(q.mode, sides.get(0), sides.get(1), ally, enemy);
        announce(q);
    }

    /** The counts to everyone waiting in the queue; TQUEUED also names the one waiting longest. */
    private static void announce(Queue q) {
        if (q.entries.isEmpty()) return;
        String have = Integer.toString(q.sides().stream().mapToInt(List::size).sum()), need = Integer.toString(q.need());
        String[] counts = q.format != null ? new String[]{q.verb(), q.key(), have, need}
                : new String[]{q.verb(), q.key(), have, need, q.entries.get(0).get(0).name()};
        q.entries.forEach(e -> e.forEach(m -> m.send(counts)));
    }

    /** CANCEL: the player leaves the quick match, and their entry (party and all) leaves its queue. */
    private void cancel(MatchLink l) {
        quick.remove(l);
        for (Queue q : queues()) {
            List<MatchLink> entry = q.entries.stream().filter(e -> e.contains(l)).findFirst().orElse(null);
            if (entry == null) continue;
            q.entries.remove(entry);
            for (MatchLink m : entry) m.send(q.verb(), q.key(), "0", "0");
            announce(q);
        }
    }

    private List<Queue> queues() {
        return Stream.concat(arenaQueues.values().stream(), teamQueues.values().stream()).toList();
    }

    private static String key(String name) {
        return name.toLowerCase();
    }

    private static void daemon(Runnable r, String name) {
        Thread t = new Thread(r, name);
        t.setDaemon(true);
        t.start();
    }
}

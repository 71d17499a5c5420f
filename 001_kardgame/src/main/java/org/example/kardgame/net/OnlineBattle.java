package org.example.kardgame.net;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import org.example.kardgame.gameplay.controller.GameController;
import org.example.kardgame.gameplay.model.enums.PlayerId;
import org.example.kardgame.gameplay.model.game.GameRng;
import org.example.kardgame.gameplay.model.game.GameState;

/**
 * An online battle as one human's client joins it: this side sends its own seat's moves to the
 * server and plays the moves the server relays through the {@link GameController}.
 *
 * <p>Every random draw is reseeded from the match seed and the running move index ({@link #dice}),
 * so the draws depend only on the seed and how far into the game we are. At each side turn end a
 * checksum of the state is sent to the server ({@link #sideTurnDone}).
 */
public final class OnlineBattle implements GameController.Online, GameState.ActionHook {

    private final MatchClient client;
    private final String id;
    private final long seed;
    private final BattleSpec spec;
    private final PlayerId local;

    private GameController controller;
    /** Anything the server pushed before the controller existed. */
    private final List<Runnable> early = new ArrayList<>();
    private Consumer<String> notice = s -> {};

    /** Which move is next — ticks once per played/discarded card and once per turn ended. */
    private long actionNo;

    private boolean over;

    public OnlineBattle(MatchClient client, String id, long seed,
                        BattleSpec spec, PlayerId local) {
        this.client = client;
        this.id = id;
        this.seed = seed;
        this.spec = spec;
        this.local = local;
    }

    public String id() { return id; }
    public long seed() { return seed; }
    public BattleSpec spec() { return spec; }
    public boolean isOver() { return over; }
    public void markOver() { over = true; }

    // -- wiring ---------------------------------------------------------------

    /** Hand over the controller and run anything that arrived before it. */
    public void attach(GameController c, Consumer<String> notice) {
        this.controller = c;
        this.notice = notice == null ? s -> {} : notice;
        // Moves that came before the controller run now, in the order they arrived.
        for (Runnable r : early) r.run();
        early.clear();
    }

    /** {@code ACT seat move} arrived from the server. */
    public void onAct(String seat, String move) {
        // seat must be a PlayerId constant name; any other text throws here.
        PlayerId who = PlayerId.valueOf(seat);
        int[] m = decode(move);
        if (m == null) return; // unreadable moves are ignored
        run(() -> controller.onlineMove(who, m));
    }

    /** A side's turn ended on the server. */
    public void onSideEnd() {
        run(() -> controller.onlineSideEnd());
    }

    /** A seat left the battle — tell the player who and why. */
    public void onLeft(String seat, String reason) {
        BattleSpec.Seat s = spec.seats().stream()
                .filter(x -> x.seat().name().equals(seat)).findFirst().orElse(null);
        String name = s == null ? seat : s.name();
        // Only "resigned" reads as leaving; any other reason is shown as a lost connection.
        notice.accept(name + ("resigned".equals(reason)
                ? " left the battle." : " lost their connection."));
    }

    /** The server reported that the boards no longer match. */
    public void onDesync() {
        notice.accept("Your board and the others' no longer match. Results may differ.");
    }

    private void run(Runnable r) {
        if (controller == null) early.add(r); else r.run();
    }

    // -- Online ---------------------------------------------------------------

    @Override public PlayerId local() { return local; }

    @Override
    public boolean isHuman(PlayerId seat) {
        // A seat missing from the spec counts as not human.
        for (BattleSpec.Seat s : spec.seats()) if (s.seat() == seat) return s.isHuman();
        return false;
    }

    @Override
    public void sendPlay(int handIndex, int row, int col) {
        // A play is "0.hand.row.col" (four fields) and a discard is "1.row.col" (three), both
        // within what decode accepts.
        send("0." + handIndex + "." + row + "." + col);
    }

    @Override
    public void sendDiscard(int row, int col) {
        send("1." + row + "." + col);
    }

    private void send(String move) {
        // Once the battle is over, moves, turn ends and checksums are no longer sent.
        if (!over) client.send("ACT", id, move);
    }

    @Override
    public void sendEnd() {
        if (!over) client.send("END", id);
    }

    @Override
    public void sideTurnDone(int sideTurn, long checksum) {
        if (!over) client.send("SUM", id, Integer.toString(sideTurn), Long.toString(checksum));
    }

    @Override
    public void finished(int winningSide) {
        if (over) return;
        // Set before sending, so one object sends at most one of RESULT or RESIGN.
        over = true;
        client.send("RESULT", id, Integer.toString(winningSide));
    }

    public void resign() {
        if (over) return;
        over = true;
        client.send("RESIGN", id);
    }

    // -- GameState.ActionHook ---------------------------------------------------

    public void before() { GameRng.reseed(dice(seed, actionNo)); }

    public void played(PlayerId seat, int handIndex, int row, int col) { actionNo++; }
    public void discarded(PlayerId seat, int row, int col) { actionNo++; }
    public void turnEnded(PlayerId seat) { actionNo++; }

    // -- the shared dice --------------------------------------------------------

    /**
     * The dice for move {@code actionNo} of the match with {@code seed}: a splitmix64 step,
     * so every client draws the identical sequence. Not a CSPRNG.
     */
    public static long dice(long seed, long actionNo) {
        // The +1 means move 0 already moves one step away from the seed.
        long z = seed + 0x9E3779B97F4A7C15L * (actionNo + 1L);
        z = (z ^ (z >>> 30)) * 0xBF58476D1CE4E5B9L;
        z = (z ^ (z >>> 27)) * 0x94D049BB133111EBL;
        return z ^ (z >>> 31);
    }

    /**
     * Decodes a move payload — two to five non-negative integers of up to four digits joined by '.'.
     * Nothing else is accepted. Null when it isn't one.
     */
    static int[] decode(String s) {
        // The cap fits the longest valid payload: five 4-digit fields and four dots make 24
        // characters.
        if (s == null || s.isEmpty() || s.length() > 32) return null;
        // The -1 limit keeps trailing empty fields, so "1.2." is rejected rather than read as
        // "1.2".
        String[] p = s.split("\\.", -1);
        if (p.length < 2 || p.length > 5) return null;
        int[] m = new int[p.length];
        for (int i = 0; i < p.length; i++) {
            // At most four digits, so a value never exceeds 9999 and parseInt cannot overflow.
            if (p[i].isEmpty() || p[i].length() > 4) return null;
            for (int k = 0; k < p[i].length(); k++) {
                // Digits only; parseInt would otherwise also accept a leading "+" or "-".
                if (p[i].charAt(k) < '0' || p[i].charAt(k) > '9') return null;
            }
            m[i] = Integer.parseInt(p[i]);
        }
        return m;
    }
}

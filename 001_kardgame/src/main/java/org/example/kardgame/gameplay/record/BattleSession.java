package org.example.kardgame.gameplay.record;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Properties;
import java.util.stream.Stream;

import org.example.kardgame.dev.GameHome;
import org.example.kardgame.ui.ActionLog;

/**
 * The on-disk record of one battle in a timestamped folder under {@link #root()}.
 *
 * <p>Plain files, each readable by hand:
 * <ul>
 *   <li>{@code battle.mov} — the frames, as a Motion JPEG movie. {@code frames.idx} maps each
 *       frame to its offset so reading a frame is a straight seek, never a scan through the file.</li>
 *   <li>{@code log.txt} — one line per action, prefixed with milliseconds since the battle began.</li>
 *   <li>{@code markers.tsv} — one marker per line: id, time, turn, player, note, and the log lines
 *       before it. The note can be changed with {@link #saveNote}.</li>
 *   <li>{@code marker-<id>.png} — each marker's screenshot.</li>
 *   <li>{@code meta.properties} — title, mode, how it ended, how long it ran.</li>
 * </ul>
 */
public final class BattleSession {

    static final String META = "meta.properties";
    static final String LOG = "log.txt";
    static final String MARKERS = "markers.tsv";
    static final String VIDEO = "battle.mov";   // Motion JPEG movie
    static final String FRAMES = "frames.idx";  // "ms<TAB>offset<TAB>bytes" lines, one per frame

    /** How many finished battles to keep; older sessions are removed when a new battle starts. */
    private static final int KEEP = 60;

    private static final DateTimeFormatter ID =
            DateTimeFormatter.ofPattern("yyyyMMdd-HHmmss");
    private static final DateTimeFormatter SHOWN =
            DateTimeFormatter.ofPattern("d MMM yyyy, HH:mm");

    public static Path root() { return GameHome.resolve("battle-logs"); }

    /** {@code id} is the session-relative marker number; {@code shotFile} is its screenshot,
     *  stored in the session folder. {@code context} is the log lines leading up to the marker.
     *  On disk the fields are tab-separated, with tab/newline/backslash escaped. */
    public record Marker(int id, long ms, int turn, String player, String note, List<String> context) {
        public String shotFile() { return "marker-" + id + ".png"; }
        public Marker withNote(String n) { return new Marker(id, ms, turn, player, n, context); }
    }

    /** One log line: milliseconds since battle start, then the action text. */
    public record Line(long ms, String text) {}

    /** One video frame's index entry: battle time, byte offset into battle.mov, and byte size. */
    public record Frame(long ms, long offset, int size) {}

    private final Path dir;
    private final Properties meta = new Properties();

    private BattleSession(Path dir) {
        this.dir = dir;
        Path m = dir.resolve(META);
        // A fresh session has no meta file yet and starts with empty properties.
        if (Files.exists(m)) {
            try (InputStream in = Files.newInputStream(m)) {
                meta.load(new InputStreamReader(in, StandardCharsets.UTF_8));
            } catch (IOException e) { ActionLog.error("reading " + m, e); }
        }
    }

    /** Start a fresh session folder; called by {@link BattleRecorder}. */
    static BattleSession create(String title, String mode) {
        LocalDateTime now = LocalDateTime.now();
        Path dir = root().resolve(now.format(ID));
        // Two battles started in the same second must not share a session.
        int i = 2;
        while (Files.exists(dir)) dir = root().resolve(now.format(ID) + "-" + i++);
        try { Files.createDirectories(dir); }
        catch (IOException e) { ActionLog.error("creating " + dir, e); }
        BattleSession s = new BattleSession(dir);
        s.meta.setProperty("title", title);
        s.meta.setProperty("mode", mode);
        s.meta.setProperty("started", now.toString());
        s.saveMeta();
        return s;
    }

    /** Past sessions, newest first; empty if the folder can't be listed. */
    public static List<BattleSession> list() {
        if (!Files.isDirectory(root())) return List.of();
        try (Stream<Path> dirs = Files.list(root())) {
            return dirs.filter(Files::isDirectory)
                    .sorted(Comparator.comparing((Path p) -> p.getFileName().toString()).reversed())
                    .map(BattleSession::new)
                    .toList();
        } catch (IOException e) {
            ActionLog.error("listing battle logs", e);
            return List.of();
        }
    }

    /** Delete the oldest sessions beyond {@link #KEEP}. */
    static void prune() {
        List<BattleSession> all = list();
        // list() is newest first, so every index from KEEP on is older than the 60 kept. A session
        // created a moment ago sorts first and stays.
        for (int i = KEEP; i < all.size(); i++) all.get(i).deleteFiles();
    }

    private void deleteFiles() {
        if (!Files.isDirectory(dir)) return;
        try (Stream<Path> files = Files.list(dir)) {
            // The session folder holds only files, so emptying it and then deleting it removes the
            // session.
            for (Path f : files.toList()) Files.deleteIfExists(f);
            Files.deleteIfExists(dir);
        } catch (IOException e) { ActionLog.error("pruning " + dir, e); }
    }

    public Path dir() { return dir; }
    /**
     * A session without metadata shows its folder name as its title.
     */
    public String title() { return meta.getProperty("title", dir.getFileName().toString()); }
    public String mode() { return meta.getProperty("mode", ""); }
    public String result() { return meta.getProperty("result", ""); }
    /**
     * Stays 0 until the recorder's close stores durationMs. A non-numeric value throws
     * NumberFormatException.
     */
    public long durationMs() { return Long.parseLong(meta.getProperty("durationMs", "0")); }

    public boolean hasVideo() {
        // Both files are needed, since frames are found only through the index.
        return Files.exists(dir.resolve(VIDEO)) && Files.exists(dir.resolve(FRAMES));
    }
    public Path video() { return dir.resolve(VIDEO); }

    /** The session folder is the full timestamp; the list shows it in words instead. */
    public String startedText() {
        try {
            // started holds LocalDateTime.toString(). A missing or unreadable value throws, and
            // the folder name is shown instead.
            return LocalDateTime.parse(meta.getProperty("started")).format(SHOWN);
        } catch (Exception e) {
            return dir.getFileName().toString();
        }
    }

    /**
     * Each call rewrites the whole meta.properties. It is synchronized so two updates never store
     * at once.
     */
    synchronized void putMeta(String key, String value) {
        meta.setProperty(key, value);
        saveMeta();
    }

    private void saveMeta() {
        try (OutputStream out = Files.newOutputStream(dir.resolve(META))) {
            meta.store(new OutputStreamWriter(out, StandardCharsets.UTF_8),
                    "Cards of Magic battle record");
        } catch (IOException e) { ActionLog.error("saving " + dir.resolve(META), e); }
    }

    // ---- reading ----

    /** Every log line, in order. */
    public List<Line> lines() {
        List<Line> out = new ArrayList<>();
        for (String row : readLines(LOG)) {
            int tab = row.indexOf('\t');
            // A row without a tab has no timestamp and is skipped.
            if (tab < 0) continue;
            String t = row.substring(0, tab);
            // A stamp that isn't plain milliseconds is read as a clock, so "1:05" gives 65000.
            long ms; try { ms = Long.parseLong(t); } catch (NumberFormatException e) { ms = parseClock(t); }
            out.add(new Line(ms, row.substring(tab + 1)));
        }
        return out;
    }

    /** All markers, in order. */
    public List<Marker> markers() {
        List<Marker> out = new ArrayList<>();
        for (String row : readLines(MARKERS)) {
            // Limit -1 keeps trailing empty fields, so a marker with an empty note and no context
            // still has its five fields.
            String[] f = row.split("\t", -1);
            // Rows with fewer than the five fixed fields are skipped.
            if (f.length < 5) continue;
            try {
                List<String> ctx = new ArrayList<>();
                for (int i = 5; i < f.length; i++) ctx.add(unescape(f[i]));
                out.add(new Marker(Integer.parseInt(f[0]), Long.parseLong(f[1]),
                        Integer.parseInt(f[2]), unescape(f[3]), unescape(f[4]), ctx));
            } catch (NumberFormatException ignored) { /* a damaged row is skipped, not fatal */ }
        }
        return out;
    }

    /** Append one marker. Called from the writer thread. */
    synchronized void appendMarker(Marker m) {
        try {
            // CREATE with APPEND, so the first marker creates the file and later ones add a row.
            Files.writeString(dir.resolve(MARKERS), row(m), StandardCharsets.UTF_8,
                    StandardOpenOption.CREATE, StandardOpenOption.APPEND);
        } catch (IOException e) { ActionLog.error("saving marker", e); }
    }

    /** Rewrite the whole marker file with one note changed. */
    public synchronized void saveNote(int id, String note) {
        StringBuilder all = new StringBuilder();
        // Rebuilt from markers(), so rows it cannot parse are left out of the rewritten file. An
        // unknown id rewrites it unchanged. Synchronized with appendMarker so an append cannot
        // land mid-rewrite.
        for (Marker m : markers()) all.append(row(m.id() == id ? m.withNote(note) : m));
        try { Files.writeString(dir.resolve(MARKERS), all, StandardCharsets.UTF_8); }
        catch (IOException e) { ActionLog.error("saving marker note", e); }
    }

    private static String row(Marker m) {
        var b = new StringBuilder().append(m.id()).append('\t').append(m.ms()).append('\t')
                .append(m.turn()).append('\t').append(escape(m.player())).append('\t')
                .append(escape(m.note()));
        // Each context line is its own trailing field, read back from index 5 on.
        for (String c : m.context()) b.append('\t').append(escape(c));
        return b.append('\n').toString();
    }

    /** The video's frame index, in time order. Each entry's byte span in battle.mov is one
     *  complete JPEG — what the frame offset/size refer to. */
    public List<Frame> frames() {
        List<Frame> out = new ArrayList<>();
        for (String row : readLines(FRAMES)) {
            String[] f = row.split("\t");
            // Rows missing offset or size are skipped.
            if (f.length < 3) continue;
            try {
                out.add(new Frame(Long.parseLong(f[0]), Long.parseLong(f[1]), Integer.parseInt(f[2])));
            } catch (NumberFormatException ignored) {} // a damaged row is skipped, not fatal
        }
        return out;
    }

    /** Read one frame's JPEG bytes — a single straight seek into battle.mov. */
    public byte[] frameBytes(RandomAccessFile video, Frame f) throws IOException {
        // The index supplies offset and size. readFully throws EOFException if the movie is
        // shorter than the entry says.
        byte[] b = new byte[f.size()];
        video.seek(f.offset());
        video.readFully(b);
        return b;
    }

    // ---- export ----

    /**
     * Copy the session — video, log, screenshots, metadata, and a {@code markers.txt} report —
     * into a new folder under {@code target}. Where the system {@code avconvert} exists, also
     * writes {@code battle.mp4} next to the copied {@code battle.mov}. The frame index
     * ({@code frames.idx}) and the raw {@code markers.tsv} are left out.
     *
     * @return the exported folder
     */
    public Path exportTo(Path target) throws IOException, InterruptedException {
        Path out = target.resolve("CardsOfMagic-battle-" + dir.getFileName());
        // Named after the session folder, so exporting one session twice targets the same folder.
        Files.createDirectories(out);
        try (Stream<Path> files = Files.list(dir)) {
            for (Path f : files.toList()) {
                String n = f.getFileName().toString();
                // The raw index and marker table are replaced by the markers.txt report.
                if (n.equals(FRAMES) || n.equals(MARKERS)) continue;
                // REPLACE_EXISTING lets a second export into the same target overwrite the earlier
                // copy.
                Files.copy(f, out.resolve(n), StandardCopyOption.REPLACE_EXISTING);
            }
        }
        Files.writeString(out.resolve("markers.txt"), markersReport(), StandardCharsets.UTF_8);
        // macOS: also transcode the MJPEG .mov into an .mp4 via the system avconvert. If it's
        // absent, or the conversion fails, the MJPEG .mov already copied in stays as the fallback.
        Path avconvert = Path.of("/usr/bin/avconvert");
        if (hasVideo() && Files.isExecutable(avconvert)) {
            Process p = new ProcessBuilder(
                    avconvert.toString(), "--preset", "PresetHighestQuality",
                    "--source", video().toString(),
                    "--output", out.resolve("battle.mp4").toString(), "--replace")
                    .redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD)
                    .start();
            // Blocks the caller until the conversion ends.
            p.waitFor();
        }
        return out;
    }

    /** The exported report: every marker with the log lines before it. */
    public String markersReport() {
        var b = new StringBuilder();
        b.append(title()).append('\n').append(startedText()).append(" · ").append(mode())
                .append(result().isBlank() ? "" : " · " + result())
                .append("\n\n");
        List<Marker> ms = markers();
        if (ms.isEmpty()) b.append("No markers.\n");
        for (Marker m : ms) {
            b.append("★ Marker ").append(m.id()).append("  —  ").append(clock(m.ms()))
                    .append("  ·  turn ").append(m.turn()).append("  ·  ").append(m.player())
                    .append('\n');
            if (!m.note().isBlank()) b.append("  Note: ").append(m.note()).append('\n');
            b.append("  Screenshot: ").append(m.shotFile()).append('\n');
            for (String c : m.context()) b.append("    ").append(c).append('\n');
            b.append('\n');
        }
        return b.toString();
    }

    /** Battle-relative clocks: minutes:seconds, hours added once the battle crosses an hour. */
    public static String clock(long ms) {
        long s = ms / 1000;
        // 65 000 ms gives 1:05, and 3 725 000 ms gives 1:02:05.
        return s >= 3600
                ? "%d:%02d:%02d".formatted(s / 3600, (s / 60) % 60, s % 60)
                : "%d:%02d".formatted(s / 60, s % 60);
    }

    /** Parses a "[h:]m:s" clock into milliseconds; 0 if any part isn't a number. */
    private static long parseClock(String clock) {
        long t = 0;
        for (String part : clock.split(":")) {
            try {
                // Each part shifts the total by 60: "1:02:05" gives ((1×60)+2)×60+5 = 3725 s,
                // returned as 3 725 000 ms.
                t = t * 60 + Long.parseLong(part.trim());
            } catch (NumberFormatException e) {
                return 0;
            }
        }
        return t * 1000;
    }

    private List<String> readLines(String name) {
        Path f = dir.resolve(name);
        if (!Files.exists(f)) return List.of();
        try { return Files.readAllLines(f, StandardCharsets.UTF_8); }
        catch (IOException e) { ActionLog.error("reading " + f, e); return List.of(); }
    }

    private static String escape(String s) {
        // Backslashes are doubled first; otherwise the backslash added for \t would itself be
        // doubled. Null becomes an empty field.
        return s == null ? "" : s.replace("\\", "\\\\").replace("\t", "\\t").replace("\n", "\\n");
    }

    private static String unescape(String s) {
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            // A lone trailing backslash is kept as is, and an unknown escape keeps just its
            // character, so \x reads as x.
            if (c == '\\' && i + 1 < s.length()) {
                char n = s.charAt(++i);
                b.append(n == 't' ? '\t' : n == 'n' ? '\n' : n);
            } else {
                b.append(c);
            }
        }
        return b.toString();
    }
}

package org.example.kardgame.gameplay.record;

import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.IntSupplier;
import java.util.function.Supplier;

import javafx.animation.AnimationTimer;
import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.SnapshotParameters;
import javafx.scene.image.PixelFormat;
import javafx.scene.image.WritableImage;
import javafx.scene.paint.Color;
import javafx.scene.transform.Scale;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageWriteParam;
import javax.imageio.ImageWriter;
import javax.imageio.stream.MemoryCacheImageOutputStream;

import org.example.kardgame.ui.ActionLog;

/**
 * Records a battle to disk. {@code log.txt} (a readable transcript) and {@code markers.tsv} are
 * plain text; the video {@code battle.mov} (Motion JPEG) plus its {@code frames.idx} frame index
 * come from capturing the scene on a steady timer and handing each frame, with its timestamp,
 * to the {@link MovWriter} on a single background writer thread, so JPEG encoding and file I/O
 * stay off the JavaFX thread.
 * <p>Pause/resume appends to the same video and log, so the whole battle is one file. One recorder
 * per battle; old finished battles are kept up to a fixed limit ({@link BattleSession}).
 */
public final class BattleRecorder {

    private static final int FPS = 15;
    /** Video width is capped at this many pixels. */
    private static final int MAX_W = 1280;
    /** Snapshots queued before the writer thread is expected to drain them. Frames that arrive
     *  while this many are still pending are dropped rather than queued. */
    private static final int MAX_PENDING = 12;

    private final BattleSession session;
    private final Supplier<Scene> scene;
    private final IntSupplier turn;
    private final Supplier<String> currentPlayer;
    private final long startedNanos = System.nanoTime();

    /**
     * One daemon thread, so all file writes run in submission order and JVM exit is not blocked.
     */
    private final ExecutorService io = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "battle-recorder");
        t.setDaemon(true);
        return t;
    });
    private final AtomicInteger pending = new AtomicInteger();

    /** Recent log lines for marker context — an in-memory mirror of the tail of log.txt. */
    private final List<String> recentLines = new ArrayList<>();

    private Writer log;        // log.txt — appended as play happens
    private Writer frameIndex; // frames.idx — "ms<TAB>offset<TAB>size" per video frame
    private MovWriter mov;      // battle.mov — frames written sequentially on the writer thread
    private int videoW, videoH; // frame size, capped at MAX_W

    private AnimationTimer ticker;
    private boolean recording;
    private long lastFrameAt = -1;
    private long recordedMs; // accumulated video time across pause/resume
    private long resumedAt;  // session clock when recording last resumed
    private WritableImage reuse; // snapshot target reused across captures for the live scene size
    private int markerCount;
    private boolean closed;

    public BattleRecorder(String title, String mode,
                          Supplier<Scene> scene, IntSupplier turn,
                          Supplier<String> currentPlayer) {
        this.scene = scene;
        this.turn = turn;
        this.currentPlayer = currentPlayer;
        this.session = BattleSession.create(title, mode);
        try {
            // If this fails, log stays null and write() skips every line.
            this.log = Files.newBufferedWriter(
                    session.dir().resolve(BattleSession.LOG), StandardCharsets.UTF_8);
        } catch (IOException e) { ActionLog.error("battle log could not be opened", e); }
        // Pruned after create, so the new folder counts toward the kept sessions.
        BattleSession.prune();
    }

    /** The battle's own clock, milliseconds since it began — shared by the log, markers and
     *  video frames. */
    public long nowMs() { return (System.nanoTime() - startedNanos) / 1_000_000L; }

    public boolean isRecording() { return recording; }
    public int markerCount() { return markerCount; }

    /** How much battle has been recorded so far (video time, not wall time). */
    public long recordedMs() { return recordedMs + (recording ? nowMs() - resumedAt : 0); }

    /**
     * Append an action to the battle log. The file write happens on the background writer thread,
     * so logging never stalls play.
     */
    public void log(String line) {
        long at = nowMs();
        // Newlines are flattened so each action stays one line of log.txt, where the first tab
        // splits time from text.
        String stamped = at + "\t" + line.replace('\n', ' ');
        synchronized (recentLines) {
            recentLines.add(BattleSession.clock(at) + "  " + line);
            // Keeps only the 14 newest lines, dropping the oldest.
            if (recentLines.size() > 14) recentLines.remove(0);
        }
        run(() -> write(log, stamped + "\n"));
    }

    /**
     * Drop a marker: freeze the frame, record when/whose-turn it was, and keep the last lines of
     * the log before it. Returns the marker's number.
     */
    public int mark(String note) {
        // 0 is never a real marker id, since ids start at 1.
        if (closed) return 0;
        // Allocate the id and capture the marker's facts synchronously on the calling thread; the
        // line grab is synced (log() appends to it too). The PNG encode and the disk write happen
        // on the writer thread.
        int id = ++markerCount;
        long at = nowMs();
        List<String> context;
        synchronized (recentLines) { context = new ArrayList<>(recentLines); }
        BattleSession.Marker m = new BattleSession.Marker(id, at, turn.getAsInt(),
                currentPlayer.get(), note == null ? "" : note, context);
        int[] pixels = null; int w = 0, h = 0;
        Node root = rootNode();
        if (root != null) {
            // Full-size screenshot on an opaque black fill.
            WritableImage img = root.snapshot(snapshotParams(1.0), null);
            w = (int) img.getWidth(); h = (int) img.getHeight();
            pixels = new int[w * h];
            img.getPixelReader()
                    .getPixels(0, 0, w, h, PixelFormat.getIntArgbInstance(), pixels, 0, w);
        }
        final int[] px = pixels; final int fw = w, fh = h;
        // Logged after the context copy, so a marker's context never includes its own line. It is
        // also queued before the marker row.
        log("★ MARKER " + id + (m.note().isBlank() ? "" : " — " + m.note()));
        run(() -> {
            session.appendMarker(m);
            if (px != null) {
                try {
                    // In and out sizes match, so toImage only drops alpha, which the black fill
                    // already made opaque.
                    ImageIO.write(toImage(px, fw, fh, fw, fh), "png",
                            session.dir().resolve(m.shotFile()).toFile());
                } catch (IOException e) { ActionLog.error("marker screenshot", e); }
            }
        });
        return id;
    }

    /** Start (or resume) appending to the video. The first start opens the movie, sized to the window. */
    public void startRecording() {
        if (recording || closed) return;
        Node root = rootNode();
        if (root == null) return;
        // The movie is opened once per battle. Later resumes append at the size fixed here, and a
        // resized window is scaled into it.
        if (mov == null) {
            double w = root.getLayoutBounds().getWidth();
            double h = root.getLayoutBounds().getHeight();
            // Scales down only, never up. A 1920×1080 root gives s = 2/3 and a 1280×720 video,
            // while an 800-wide root keeps s = 1.
            double s = Math.min(1.0, MAX_W / w);
            // & ~1 clears the low bit, rounding down: 801×601 becomes 800×600.
            videoW = ((int) Math.round(w * s)) & ~1; // keep dimensions even for the encoder
            videoH = ((int) Math.round(h * s)) & ~1;
            try {
                mov = new MovWriter(session.dir().resolve(BattleSession.VIDEO), videoW, videoH);
                frameIndex = Files.newBufferedWriter(session.dir().resolve(BattleSession.FRAMES),
                        StandardCharsets.UTF_8, StandardOpenOption.CREATE,
                        StandardOpenOption.TRUNCATE_EXISTING);
            } catch (IOException e) {
                ActionLog.error("battle video could not be opened", e);
                // Left null so a later startRecording tries to open the movie again.
                mov = null; return;
            }
        }
        recording = true;
        resumedAt = nowMs();
        lastFrameAt = -1;
        log("● Recording " + (recordedMs == 0 ? "started" : "resumed"));
        // 66,666,666 ns between captures at 15 fps.
        final long frameNs = 1_000_000_000L / FPS;
        // Captures at most one frame per frameNs.
        ticker = new AnimationTimer() {
            long next;
            @Override
            public void handle(long now) {
                // next starts at 0, so the first pulse captures at once. Setting it from now
                // rather than adding frameNs keeps a late pulse from causing a burst of catch-up
                // captures.
                if (now < next) return;
                next = now + frameNs;
                captureFrame();
            }
        };
        ticker.start();
    }

    /** Pause: stop capturing and add the elapsed span to the recorded time. */
    public void stopRecording() {
        if (!recording) return;
        ticker.stop();
        recording = false;
        // Recording 0–10 s, pausing, then resuming at 30 s gives 10 000 here, and recordedMs() at
        // 35 s reports 15 000.
        recordedMs += nowMs() - resumedAt;
        log("■ Recording paused");
    }

    private void captureFrame() {
        // Skip this frame while the writer thread is behind.
        if (pending.get() >= MAX_PENDING) return;
        Node root = rootNode();
        if (root == null) return;
        // Capture directly at the video's size.
        double s = videoW / root.getLayoutBounds().getWidth();
        // The snapshot's size is taken as the scaled bounds rounded up. Any difference from the
        // reused target means the window changed.
        if (reuse != null && (reuse.getWidth() != Math.ceil(root.getLayoutBounds().getWidth() * s)
                || reuse.getHeight() != Math.ceil(root.getLayoutBounds().getHeight() * s))) {
            reuse = null; // window resized — start a fresh target at the new size
        }
        // Reuse the snapshot target when the size still matches.
        WritableImage img = root.snapshot(snapshotParams(s), reuse);
        // JavaFX fills the given image or allocates a new one. Either way it becomes the target
        // for the next capture.
        reuse = img;
        int w = (int) img.getWidth(), h = (int) img.getHeight();
        // Copy the pixels here; the JPEG encode happens on the writer thread. Copying also frees
        // the shared `reuse` target for the next frame.
        int[] px = new int[w * h];
        img.getPixelReader().getPixels(0, 0, w, h, PixelFormat.getIntArgbInstance(), px, 0, w);
        long at = nowMs();
        // After a pause the previous frame keeps its default duration instead of stretching over
        // the gap.
        boolean freshSegment = lastFrameAt < 0;
        // prev and freshSegment are read before lastFrameAt is overwritten. The job uses these
        // copies because the FX thread changes lastFrameAt again before the writer runs.
        long prev = lastFrameAt;
        lastFrameAt = at;
        // Incremented on the FX thread and released in the job's finally, so a failed encode still
        // frees its slot. The counter is atomic because both threads touch it.
        pending.incrementAndGet();
        run(() -> {
            try {
                // Scales to videoW×videoH only when the snapshot differs, such as a rounded-up odd
                // dimension or a new window shape.
                byte[] jpeg = jpeg(toImage(px, w, h, videoW, videoH));
                if (!freshSegment) {
                    // each frame's duration is its real display time — the gap to the next one
                    mov.setLastDuration((int) (at - prev));
                }
                long offset = mov.addFrame(jpeg, 1000 / FPS);
                // Written on the same thread right after addFrame, so index lines follow the
                // movie's frame order and carry the offset it returned.
                write(frameIndex, at + "\t" + offset + "\t" + jpeg.length + "\n");
            } catch (IOException e) { ActionLog.error("battle video frame", e); }
            finally { pending.decrementAndGet(); }
        });
    }

    /** Note the battle's outcome so the history can show it beside the title. */
    public void setResult(String result) { run(() -> session.putMeta("result", result)); }

    /**
     * Finish the battle record: pause capture, close the video and every file, and store the
     * summary in the session's metadata. It runs on the same single writer thread as frame
     * capture, so no enqueued frame can arrive after the movie is closed.
     */
    public void close() {
        if (closed) return;
        // Pausing first finalises recordedMs and queues the paused line while run() still accepts
        // jobs.
        stopRecording();
        closed = true;
        long ended = nowMs();
        // Submitted directly, not through run(), so it is accepted even though closed is set. It
        // queues behind every pending frame and log job.
        io.execute(() -> {
            try {
                // frameIndex was opened together with mov, so it is closed only when mov exists.
                if (mov != null) { mov.close(); frameIndex.close(); }
                if (log != null) log.close();
            } catch (IOException e) { ActionLog.error("closing battle record", e); }
            session.putMeta("durationMs", String.valueOf(ended));
            session.putMeta("recordedMs", String.valueOf(recordedMs));
            session.putMeta("markers", String.valueOf(markerCount));
            // True only when at least one frame reached the movie.
            session.putMeta("video", String.valueOf(mov != null && mov.frameCount() > 0));
        });
        io.shutdown();
        // Waits at most 5 s. After that close returns, and the daemon thread does not hold the JVM
        // open.
        try { io.awaitTermination(5, TimeUnit.SECONDS); }
        catch (InterruptedException ignored) { Thread.currentThread().interrupt(); }
    }

    /** Queue background I/O; jobs rejected during shutdown are dropped. */
    private void run(Runnable job) {
        // After close, later calls such as setResult or log are dropped without notice.
        if (io.isShutdown()) return;
        try { io.execute(job); }
        catch (RejectedExecutionException ignored) {}
    }

    private Node rootNode() {
        Scene s = scene.get();
        return s == null ? null : s.getRoot();
    }

    private static SnapshotParameters snapshotParams(double scale) {
        SnapshotParameters p = new SnapshotParameters();
        p.setFill(Color.BLACK); // opaque
        if (scale != 1.0) p.setTransform(new Scale(scale, scale));
        return p;
    }

    /** ARGB repacked to RGB, bilinear-scaled to the requested size when it differs. */
    private static BufferedImage toImage(int[] argb, int w, int h, int outW, int outH) {
        // TYPE_INT_RGB ignores the alpha byte of each ARGB pixel.
        BufferedImage src = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        src.setRGB(0, 0, w, h, argb, 0, w);
        if (w == outW && h == outH) return src;
        // Resize to the (even-sized) video frame.
        BufferedImage out = new BufferedImage(outW, outH, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = out.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
        g.drawImage(src, 0, 0, outW, outH, null);
        g.dispose();
        return out;
    }

    /** A JPEG of the frame (what each MJPEG frame carries). */
    private static byte[] jpeg(BufferedImage img) throws IOException {
        ImageWriter writer = ImageIO.getImageWritersByFormatName("jpeg").next();
        ByteArrayOutputStream bytes = new ByteArrayOutputStream(96 * 1024);
        try (MemoryCacheImageOutputStream out = new MemoryCacheImageOutputStream(bytes)) {
            writer.setOutput(out);
            var p = writer.getDefaultWriteParam();
            p.setCompressionMode(ImageWriteParam.MODE_EXPLICIT);
            p.setCompressionQuality(0.80f);
            writer.write(null, new IIOImage(img, null, null), p);
        } finally {
            writer.dispose();
        }
        // Read after the try block, once the cached stream has been closed and flushed into bytes.
        return bytes.toByteArray();
    }

    private static void write(Writer w, String s) {
        // Flushed after every line, so log.txt and frames.idx hold everything written so far even
        // if close never runs.
        if (w == null) return;
        try { w.write(s); w.flush(); } catch (IOException e) { ActionLog.error("battle record write", e); }
    }
}

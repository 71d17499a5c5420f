/*
 * Browses recorded matches: the match list loads BattleSession entries, and opening one fills the
 * marker list and the text log. When the match has frames, it also opens the video file for random
 * reads so single frames can be decoded and shown by index. Every way of moving through the video
 * goes through seekTo and showFrame: the AnimationTimer, the slider, clicks on log lines and
 * marker selection. These share frameIndex, playing, frames, video and the seeking flag. show must
 * run first because it builds the layout and starts the timer. Export runs on a background thread
 * and posts its result back to the FX thread.
 */
package org.example.kardgame.gameplay.record;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import javafx.animation.AnimationTimer;
import javafx.application.Platform;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.ListCell;
import javafx.scene.control.ListView;
import javafx.scene.control.Slider;
import javafx.scene.control.TextField;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.stage.DirectoryChooser;
import javafx.stage.Stage;

import org.example.kardgame.ScreenSwitcher;
import org.example.kardgame.arena.view.ArenaTheme;
import org.example.kardgame.ui.ActionLog;
import org.example.kardgame.ui.ForgeTheme;
import org.example.kardgame.ui.UiSkin;

/** The Battle Log screen: past matches in a list, each with the recorded video playing inside a small player, a scrub bar, the ★ markers (with notes), and the readable text log. Video playback paces itself off the frame timeline of the recording. */
public class BattleLogView {

    /** Player screen size (16:10). */
    private static final double VIDEO_W = 448, VIDEO_H = 280;

    /**
     * Kept only as the owner of the export folder dialog.
     */
    private Stage stage;
    /**
     * The match on display; null when there are no matches, and every action handler checks for
     * that before using it.
     */
    private BattleSession current;
    /**
     * Empty when the match has no video or the video file failed to open; every playback path
     * tests isEmpty first.
     */
    private List<BattleSession.Frame> frames = List.of();
    /**
     * Opened read-only by open and closed by closeVideo; showFrame does nothing while this is
     * null.
     */
    private RandomAccessFile video;
    /**
     * Kept inside 0..frames.size()-1 by showFrame's clamp.
     */
    private int frameIndex;
    private boolean playing;
    /**
     * True while code itself moves the slider, so the slider's value listener does not call
     * showFrame again.
     */
    private boolean seeking;
    /**
     * One timer per show call; calling show again stops the old one before a new one is made.
     */
    private AnimationTimer player;

    private final ImageView screen = new ImageView();
    private final Label placeholder = ArenaTheme.text("", 13, "#b9a58a", false);
    private final Slider scrub = new Slider(0, 1, 0);
    private final Label clock = ArenaTheme.text("0:00", 12, "#f5ead2", true);
    private final Button play = ForgeTheme.styled(ForgeTheme.button("▶"), "forge-compact");
    private final Label heading = ArenaTheme.text("", 15, "#f5ead2", true);
    private final Label sub = ArenaTheme.text("", 12, "#b9a58a", false);
    private final ListView<BattleSession.Marker> markers = new ListView<>();
    private final ListView<BattleSession.Line> log = new ListView<>();
    private final TextField note = new TextField();
    private final Button saveNote = ForgeTheme.styled(ForgeTheme.quietButton("Save note"), "forge-compact");
    private final Label status = ArenaTheme.text("", 12, "#b9a58a", false);
    private final Button export = ForgeTheme.button("Export…");
    private final Button openVideo = ForgeTheme.quietButton("Open video");
    private final Button openFolder = ForgeTheme.quietButton("Show folder");

    public void show(Stage stage, Runnable onBack) {
        // Stops a timer from an earlier visit so two timers never drive the same fields.
        if (player != null) player.stop();
        this.stage = stage;
        Runnable back = () -> {
            // Releases the video file handle before leaving the screen.
            closeVideo();
            if (player != null) player.stop();
            onBack.run();
        };

        // Left: match list.
        ListView<BattleSession> sessions = new ListView<>();
        // The match list is read once per show call and is not refreshed while the screen is open.
        sessions.getItems().setAll(BattleSession.list());
        sessions.setPrefWidth(250);
        sessions.setCellFactory(list -> new ListCell<>() {
            @Override protected void updateItem(BattleSession s, boolean empty) {
                super.updateItem(s, empty);
                if (empty || s == null) {
                    setText(null);
                    setGraphic(null);
                    return;
                }
                setText(null);
                Label t = ArenaTheme.text(s.title(), 13, "#f5ead2", true);
                t.setWrapText(true);
                t.setMaxWidth(215);
                // Builds the detail line, e.g. a match with video and three markers gets "  ·  ●
                // video" and "  ·  ★ 3" after its duration; a marker count of zero adds nothing.
                int n = s.markers().size();
                Label d = ArenaTheme.text(s.startedText() + "  ·  " + BattleSession.clock(s.durationMs())
                        + (s.hasVideo() ? "  ·  ● video" : "") + (n > 0 ? "  ·  ★ " + n : ""), 11, "#b9a58a", false);
                Label r = ArenaTheme.text(s.result(), 11, "#d9a845", false);
                VBox box = new VBox(1, t, d);
                // The result row is added only when the result is non-blank.
                if (!s.result().isBlank()) box.getChildren().add(r);
                setGraphic(box);
            }
        });
        // A null selection passes through to open, which shows the empty state.
        sessions.getSelectionModel().selectedItemProperty().addListener((obs, old, s) -> open(s));
        VBox.setVgrow(sessions, Priority.ALWAYS);
        VBox left = new VBox(6, ArenaTheme.text("Matches", 13, "#d9a845", true), sessions);

        // Middle: video player + scrubber + marker note.
        screen.setFitWidth(VIDEO_W);
        screen.setFitHeight(VIDEO_H);
        screen.setPreserveRatio(true);
        placeholder.setWrapText(true);
        placeholder.setMaxWidth(VIDEO_W - 40);
        // The placeholder sits under the image and shows through whenever the image is null.
        StackPane stagePane = new StackPane(placeholder, screen);
        stagePane.setPrefSize(VIDEO_W, VIDEO_H);
        stagePane.setMinSize(VIDEO_W, VIDEO_H);
        stagePane.setStyle("-fx-background-color: #05080a; -fx-border-color: #6b4114;");

        play.setPrefWidth(36);
        play.setOnAction(e -> setPlaying(!playing));
        scrub.valueProperty().addListener((obs, old, v) -> {
            // Rounds the slider value to a frame index, e.g. 41.6 shows frame 42.
            if (!seeking && !frames.isEmpty()) showFrame((int) Math.round(v.doubleValue()));
        });
        HBox.setHgrow(scrub, Priority.ALWAYS);
        HBox controls = new HBox(8, play, scrub, clock);
        controls.setAlignment(Pos.CENTER_LEFT);

        note.setPromptText("Note for the selected marker (what to debug, what was great...)");
        HBox.setHgrow(note, Priority.ALWAYS);
        saveNote.setOnAction(e -> saveSelectedNote());
        // Pressing Enter in the note field saves, the same as the button.
        note.setOnAction(e -> saveSelectedNote());
        HBox noteRow = new HBox(6, note, saveNote);
        noteRow.setAlignment(Pos.CENTER_LEFT);

        heading.setWrapText(true);
        heading.setMaxWidth(VIDEO_W);
        // NEGATIVE_INFINITY is Region.USE_PREF_SIZE, so the wrapped heading keeps the height its
        // lines need.
        heading.setMinHeight(Double.NEGATIVE_INFINITY);
        sub.setWrapText(true);
        sub.setMaxWidth(VIDEO_W);
        // Middle keeps the video's natural width.
        VBox middle = new VBox(6, heading, sub, stagePane, controls, noteRow);
        middle.setPrefWidth(VIDEO_W);
        middle.setMinWidth(VIDEO_W);

        // Right: markers + readable log.
        markers.setPrefHeight(170);
        markers.setCellFactory(list -> new ListCell<>() {
            @Override protected void updateItem(BattleSession.Marker m, boolean empty) {
                super.updateItem(m, empty);
                // A marker's note goes on a second, indented line only when it is non-blank.
                setText(empty || m == null ? null
                        : "★ " + m.id() + "   " + BattleSession.clock(m.ms()) + "   turn " + m.turn()
                                + "   " + m.player() + (m.note().isBlank() ? "" : "\n     " + m.note()));
            }
        });
        markers.getSelectionModel().selectedItemProperty().addListener((obs, old, m) -> jumpToMarker(m));
        log.setCellFactory(list -> new ListCell<>() {
            @Override protected void updateItem(BattleSession.Line l, boolean empty) {
                super.updateItem(l, empty);
                if (empty || l == null) {
                    setText(null);
                    setStyle(null);
                    return;
                }
                setText(BattleSession.clock(l.ms()) + "  " + l.text());
                // Marker lines in the log (text starting with ★) are bold yellow; all other lines
                // are drawn smaller.
                setStyle(l.text().startsWith("★") ? "-fx-text-fill: #ffd23c; -fx-font-weight: bold;" : "-fx-font-size: 11px;");
            }
        });
        log.getSelectionModel().selectedItemProperty().addListener((obs, old, l) -> {
            // Clicking a log line seeks only while paused, so a click during playback does not
            // drag the frame around.
            if (l != null && !playing) seekTo(l.ms());
        });
        VBox.setVgrow(log, Priority.ALWAYS);
        VBox right = new VBox(6, ArenaTheme.text("Markers", 13, "#d9a845", true), markers,
                ArenaTheme.text("Battle log", 13, "#d9a845", true), log);
        HBox.setHgrow(right, Priority.ALWAYS);

        HBox body = new HBox(12, left, middle, right);
        body.setPadding(new Insets(8));

        export.setOnAction(e -> exportCurrent());
        openVideo.setOnAction(e -> {
            if (current != null && current.hasVideo()) reveal(current.video(), false);
        });
        openFolder.setOnAction(e -> {
            if (current != null) reveal(current.dir(), true);
        });
        status.setWrapText(true);
        HBox bottom = ForgeTheme.bottomBar(status, ArenaTheme.spacer(), openFolder, openVideo, export);

        HBox strip = ForgeTheme.tabStrip(ForgeTheme.tab("Matches", true));
        Label tag = ArenaTheme.text("Record and ★ Marker are in the battle's hand bar. Saved in "
                + BattleSession.root(), 11, "#b9a58a", false);
        tag.setPadding(new Insets(0, 0, 8, 0));
        strip.getChildren().addAll(ArenaTheme.spacer(), tag);

        StackPane root = ForgeTheme.screen(UiSkin.Wallpaper.ARENA_GATE,
                ForgeTheme.window("Battle Log", "Back to town", back, strip, body, bottom), new Insets(18, 22, 128, 22));
        stage.setTitle("Cards of Magic - Battle Log");
        ScreenSwitcher.show(stage, new Scene(root));
        stage.show();

        // Playback clock. Time accrues only while playing; gaps of over a second between frames are skipped once ~100ms of them has played.
        player = new AnimationTimer() {
            // last is the nanosecond time of the previous tick, and 0 means "not anchored". target
            // is the playback position in recording milliseconds. at is the frame index seen on
            // the last tick, and -1 forces an anchor on the first tick.
            long last, target;
            int at = -1;
            @Override public void handle(long now) {
                if (!playing || frames.isEmpty()) {
                    // Clearing last makes a resume anchor again, so paused time is never counted.
                    last = 0;
                    return;
                }
                // The first tick after (re)starting or after the frame was moved elsewhere only
                // anchors the clock at the current frame's time; no time has elapsed yet.
                if (last == 0 || frameIndex != at) {
                    last = now;
                    target = frames.get(frameIndex).ms();
                    at = frameIndex;
                    return;
                }
                // Converts nanoseconds to whole milliseconds, e.g. a 16.7 ms tick adds 16.
                target += (now - last) / 1_000_000;
                last = now;
                int i = frameIndex;
                // Steps forward while the next frame's time is at or before target. Frames at 0,
                // 40 and 2500 with target 150 end at index 2: the gap after 40 is over 1000 and
                // 150 > 140, so target becomes 2500.
                while (i + 1 < frames.size()) {
                    long here = frames.get(i).ms(), next = frames.get(i + 1).ms();
                    if (next - here > 1000 && target > here + 100) target = Math.max(target, next);   // jump across the gap
                    if (next > target) break;
                    i++;
                }
                // Repaints only when at least one frame was passed.
                if (i != frameIndex) showFrame(i);
                // Syncs with the frame just shown, so the next tick does not treat it as an
                // outside move and anchor again.
                at = frameIndex;
                // Reaching the last frame pauses playback and sets the button back to ▶.
                if (i == frames.size() - 1) setPlaying(false);
            }
        };
        // The timer runs for as long as the screen exists; while paused or with no frames, each
        // tick returns early.
        player.start();

        if (sessions.getItems().isEmpty()) open(null);
        else sessions.getSelectionModel().selectFirst();
    }

    /** Opens a match (or the empty screen) into the player, markers and log. */
    private void open(BattleSession s) {
        // Releases the previous match's file before any fields are replaced.
        closeVideo();
        current = s;
        frameIndex = 0;
        boolean any = s != null;
        export.setDisable(!any);
        openFolder.setDisable(!any);
        openVideo.setDisable(!any || !s.hasVideo());
        // Note editing stays off until a marker is selected.
        note.setDisable(true);
        saveNote.setDisable(true);
        status.setText("");

        if (!any) {
            heading.setText("No battles yet");
            sub.setText("Play a match: its log is kept automatically.");
            markers.getItems().clear();
            log.getItems().clear();
            frames = List.of();
            screen.setImage(null);
            placeholder.setText("Press ● Record in a battle's hand bar to save a video, and ★ to mark a moment.");
            return;
        }

        heading.setText(s.title());
        sub.setText(s.startedText() + "  ·  " + s.mode() + "  ·  " + BattleSession.clock(s.durationMs())
                + (s.result().isBlank() ? "" : "  ·  " + s.result()));
        markers.getItems().setAll(s.markers());
        log.getItems().setAll(s.lines());

        // Frames are used only when the session reports a video.
        frames = s.hasVideo() ? s.frames() : List.of();
        screen.setImage(null);
        if (!frames.isEmpty()) {
            try {
                video = new RandomAccessFile(s.video().toFile(), "r");
            } catch (IOException e) {
                ActionLog.error("opening battle video", e);
                // If the video cannot be opened, the match falls back to the no-video view.
                frames = List.of();
            }
        }
        // Moves the slider under the seeking guard. A max of at least 1 keeps the range valid when
        // there are 0 or 1 frames.
        seeking = true;
        scrub.setMax(Math.max(1, frames.size() - 1));
        scrub.setValue(0);
        scrub.setDisable(frames.isEmpty());
        play.setDisable(frames.isEmpty());
        seeking = false;

        if (!frames.isEmpty()) {
            placeholder.setText("");
            showFrame(0);
        } else {
            clock.setText("0:00");
            placeholder.setText("This match was not recorded. Select a marker to see its screenshot.");
        }
    }

    /** Reads one frame's bytes out of the video file and paints it. */
    private void showFrame(int i) {
        // Does nothing without frames or an open video file.
        if (frames.isEmpty() || video == null) return;
        // Clamps the index, e.g. -3 becomes 0 and, with 10 frames, 12 becomes 9.
        frameIndex = Math.max(0, Math.min(frames.size() - 1, i));
        BattleSession.Frame f = frames.get(frameIndex);
        try {
            // Reads this frame's bytes from the open file through the session and decodes them. A
            // read error is logged, the old image stays, and the clock still updates.
            screen.setImage(new Image(new ByteArrayInputStream(current.frameBytes(video, f))));
        } catch (IOException e) {
            ActionLog.error("reading battle video frame", e);
        }
        clock.setText(BattleSession.clock(f.ms()));
        seeking = true;
        scrub.setValue(frameIndex);
        seeking = false;
    }

    /** Jumps the player to the frame nearest a moment (log lines and markers both use this). */
    private void seekTo(long ms) {
        if (frames.isEmpty()) return;
        // Lower-bound binary search: it finds the first frame whose time is at or after ms, or the
        // last frame if every frame is earlier.
        int lo = 0, hi = frames.size() - 1;
        while (lo < hi) {
            int mid = (lo + hi) >>> 1;
            if (frames.get(mid).ms() < ms) lo = mid + 1; else hi = mid;
        }
        // Steps back one frame when the earlier frame is strictly closer. With frames at 0, 100
        // and 200 and ms 130, the search lands on 200, but 30 < 70, so it picks 100. A tie keeps
        // the later frame.
        if (lo > 0 && Math.abs(frames.get(lo - 1).ms() - ms) < Math.abs(frames.get(lo).ms() - ms)) lo--;
        showFrame(lo);
    }

    /** Pauses at the marker's moment (or shows its screenshot when there is no video) and makes its note editable. */
    private void jumpToMarker(BattleSession.Marker m) {
        // Clearing the marker selection turns note editing off.
        note.setDisable(m == null);
        saveNote.setDisable(m == null);
        if (m == null) return;
        note.setText(m.note());
        // Pauses so the timer does not carry the view away from the marker.
        setPlaying(false);
        if (!frames.isEmpty()) {
            seekTo(m.ms());
        } else {
            // Without video, the marker's screenshot is loaded from the match folder; if the file
            // is missing, the screen keeps whatever it showed.
            Path shot = current.dir().resolve(m.shotFile());
            if (Files.exists(shot)) {
                screen.setImage(new Image(shot.toUri().toString()));
                placeholder.setText("");
            }
            clock.setText(BattleSession.clock(m.ms()));
        }
        for (int i = 0; i < log.getItems().size(); i++) {
            if (log.getItems().get(i).ms() >= m.ms()) {
                log.scrollTo(Math.max(0, i - 6));
                break;
            }
        }
        status.setText("Marker " + m.id() + ": turn " + m.turn() + ", " + m.player() + "'s turn, at " + BattleSession.clock(m.ms()) + ".");
    }

    private void saveSelectedNote() {
        BattleSession.Marker m = markers.getSelectionModel().getSelectedItem();
        if (m == null || current == null) return;
        // Saves the stripped note, then reloads the markers from the session so the cell shows it,
        // and selects the same row again by index.
        current.saveNote(m.id(), note.getText().strip());
        int at = markers.getSelectionModel().getSelectedIndex();
        markers.getItems().setAll(current.markers());
        markers.getSelectionModel().select(at);
        status.setText("Note saved on marker " + m.id() + ".");
    }

    private void setPlaying(boolean on) {
        // Playback can only start when there are frames.
        playing = on && !frames.isEmpty();
        // Pressing play on the last frame goes back to frame 0 first.
        if (playing && frameIndex >= frames.size() - 1) showFrame(0);   // hitting play at the end replays
        play.setText(playing ? "⏸" : "▶");
    }

    private void closeVideo() {
        // Stops playback before the file goes away; showFrame then returns early on a null video.
        playing = false;
        if (video != null) {
            // A close error is ignored and the field is cleared anyway, so a later open starts
            // fresh.
            try { video.close(); } catch (IOException ignored) {}
            video = null;
        }
    }

    /** Exports the match to a chosen folder on a background thread. */
    private void exportCurrent() {
        if (current == null) return;
        DirectoryChooser chooser = new DirectoryChooser();
        chooser.setTitle("Export battle to...");
        File downloads = new File(System.getProperty("user.home"), "Downloads");
        if (downloads.isDirectory()) chooser.setInitialDirectory(downloads);
        File dir = chooser.showDialog(stage);
        if (dir == null) return;
        // Keeps this session for the thread, so switching matches mid-export does not change what
        // is exported.
        BattleSession s = current;
        export.setDisable(true);
        // The message differs only when there is a video, since that export also converts it to
        // MP4.
        status.setText(s.hasVideo() ? "Exporting (converting the video to MP4)..." : "Exporting...");
        Thread t = new Thread(() -> {
            String msg;
            try {
                Path out = s.exportTo(dir.toPath());
                msg = "Exported to " + out;
            } catch (Exception e) {
                ActionLog.error("battle export", e);
                msg = "Export failed: " + e.getMessage();
            }
            String m = msg;
            // Label and button updates must happen on the FX thread. The button is re-enabled only
            // if a match is still open.
            Platform.runLater(() -> {
                status.setText(m);
                export.setDisable(current == null);
            });
        }, "battle-export");
        // Daemon, so an export still running does not keep the JVM alive on exit.
        t.setDaemon(true);
        t.start();
    }

    /** Opens a file or folder with the platform's default handler. */
    private void reveal(Path p, boolean folder) {
        try {
            // Picks an opener by os.name substring: open, explorer, or xdg-open for anything else.
            String os = System.getProperty("os.name").toLowerCase();
            if (os.contains("mac")) new ProcessBuilder("open", p.toString()).start();
            else if (os.contains("win")) new ProcessBuilder("explorer", p.toString()).start();
            else new ProcessBuilder("xdg-open", p.toString()).start();
        } catch (IOException e) {
            // If the launch fails, only a status message is shown; for a video it adds a hint to
            // use Export instead.
            status.setText("Could not open " + p + (folder ? "" : " — try Export for an MP4."));
        }
    }
}

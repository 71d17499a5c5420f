package org.example.kardgame.ui;

import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.prefs.Preferences;

import javafx.animation.KeyFrame;
import javafx.animation.KeyValue;
import javafx.animation.Timeline;
import javafx.scene.Parent;
import javafx.scene.media.Media;
import javafx.scene.media.MediaPlayer;
import javafx.util.Duration;

import org.example.kardgame.dev.GamePrefs;
import org.example.kardgame.net.Assets;

/**
 * Looping menu theme, faded in when a screen is shown.
 *
 * <p>The on/off setting and the music level are persisted in the audio preferences.
 * If the track cannot be loaded or played, the music stays off for the session.
 */
public final class MenuMusic {

    private static final String SONG = "/sounds/music/brass_epochs.mp3";

    /** Keep it under everything else; it is a loop, and the sounds are the game. */
    private static final double FULL_VOLUME = 0.35;

    /** Root property a screen sets to have the track start over when it is shown. */
    private static final String RESTART = "kardgame.music.restart";

    private static final Duration FADE_IN = Duration.millis(1200);

    /**
     * The player stays null until first needed. Once broken is set, loading is not tried again
     * this session.
     */
    private static MediaPlayer player;
    private static boolean broken;
    private static Timeline fade;

    private static final Preferences PREFS =
            GamePrefs.node("audio");
    /**
     * Both settings are read once, when the class loads.
     */
    private static boolean enabled = PREFS.getBoolean("music", true);

    private static double level = PREFS.getDouble("musicLevel", 1.0);

    private MenuMusic() {}

    /** The music on/off setting, shared with the rest of the audio settings. */
    public static boolean isEnabled() {
        return enabled;
    }

    /** Persists the setting and starts or stops the loop immediately. */
    public static void setEnabled(boolean on) {
        enabled = on;
        PREFS.putBoolean("music", on);
        if (on) {
            // No root: resume without restarting the track.
            screenShown(null);
        } else if (player != null) {
            // The fade is cancelled so it cannot keep raising the volume after the pause.
            if (fade != null) fade.stop();
            fade = null;
            // Pausing instead of stopping keeps the position, so turning music back on resumes
            // mid-track.
            player.pause();
        }
    }

    /** The music's own level, from 0 to 1, scaled under {@link #FULL_VOLUME}. */
    public static double level() {
        return level;
    }

    /** Moves the music level immediately, and persists it. */
    public static void setLevel(double to) {
        // The level is clamped, so 1.4 becomes 1 and -0.2 becomes 0.
        level = Math.max(0, Math.min(1, to));
        PREFS.putDouble("musicLevel", level);
        if (player == null) return;
        // A running fade would overwrite the new level, so stop it first.
        if (fade != null) {
            fade.stop();
            fade = null;
        }
        player.setVolume(volume());
    }

    /** What the player asked for: the ceiling ({@link #FULL_VOLUME}) under their slider. */
    private static double volume() {
        // For example, a level of 0.5 gives 0.35 × 0.5 = 0.175.
        return FULL_VOLUME * level;
    }

    /**
     * Marks {@code root} so that showing it starts the track over instead of letting
     * it carry on from wherever it already is.
     */
    public static void restartOn(Parent root) {
        root.getProperties().put(RESTART, Boolean.TRUE);
    }

    public static void screenShown(Parent root) {
        if (!MenuMusic.enabled) return;
        MediaPlayer p = player();
        if (p == null) return;
        // The flag is read but never cleared, so every showing of a marked root restarts the
        // track.
        boolean restart = root != null && Boolean.TRUE.equals(root.getProperties().get(RESTART));
        // A restart has to win over PLAYING.
        if (!restart && p.getStatus() == MediaPlayer.Status.PLAYING) return;
        // The volume starts at zero so the fade always rises from silence, including when resuming
        // from a pause.
        p.setVolume(0);
        if (restart) p.seek(Duration.ZERO);
        p.play();
        // The previous fade is stopped so two timelines never drive the volume at once.
        if (fade != null) fade.stop();
        fade = new Timeline(new KeyFrame(FADE_IN, new KeyValue(p.volumeProperty(), volume())));
        // The reference is cleared only when the fade finishes; setLevel and setEnabled check it
        // to stop a running fade.
        fade.setOnFinished(e -> fade = null);
        fade.play();
    }

    private static MediaPlayer player() {
        if (player != null || broken) return player;
        try (InputStream in = Assets.stream(MenuMusic.class, SONG)) {
            if (in == null) {
                broken = true;
                return null;
            }
            // Media needs a URI, so the stream is copied to a temporary file.
            Path file = Files.createTempFile("cardsofmagic-menu-", ".mp3");
            file.toFile().deleteOnExit();
            // createTempFile has already made an empty file, so without REPLACE_EXISTING the copy
            // would fail.
            Files.copy(in, file, StandardCopyOption.REPLACE_EXISTING);
            player = new MediaPlayer(new Media(file.toUri().toString()));
            player.setCycleCount(MediaPlayer.INDEFINITE);
            player.setVolume(0);
            player.setOnError(() -> broken = true);
        } catch (Exception | LinkageError e) {
            broken = true;
            player = null;
        }
        return player;
    }
}

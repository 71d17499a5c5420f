package org.example.kardgame.ui;

import java.io.BufferedInputStream;
import java.io.InputStream;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadLocalRandom;
import java.util.prefs.Preferences;

import javafx.event.ActionEvent;
import javafx.scene.control.ButtonBase;
import javafx.scene.input.MouseEvent;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.Clip;
import javax.sound.sampled.FloatControl;
import javax.sound.sampled.LineEvent;

import org.example.kardgame.dev.GamePrefs;
import org.example.kardgame.net.Assets;

/** Short UI sound cues (hover blip, click, etc.).
 *
 *  <p>Every cue is a SET of takes on disk — {@code ui_hover_1.wav} ..
 *  {@code ui_hover_N.wav} — and {@link #play} picks one at random, never the
 *  same one twice in a row. Drop more takes in the folder and the pool grows
 *  with no code change. {@link #attach} wires buttons, and {@link #then} is
 *  how non-button actions get a voice without restructuring their handlers.</p>
 */
public final class UiSfx {
    private UiSfx() { }

    // ---- cue ids: one per class of control ---------------------------------
    // Chrome
    public static final String HOVER = "ui_hover";       // any button sighted
    public static final String CLICK = "ui_click";
    public static final String CLICK_QUIET = "ui_click_quiet";
    public static final String TAB = "ui_tab";           // tab / mode pip
    public static final String CLOSE = "ui_close";       // X / close / back
    public static final String DENIED = "ui_denied";     // disabled / refused
    public static final String LOGIN = "login_click";

    // Cards & combat
    public static final String CARD_HOVER = "card_hover";
    public static final String CARD_SELECT = "card_select";
    public static final String CARD_PLACE = "card_place";
    public static final String END_TURN = "end_turn_click";
    public static final String PAGE_TURN = "grimoire_page_turn";
    public static final String PASSAGE = "passage";
    public static final String BATTLE_START = "battle_start";

    // World & chest
    public static final String MAP_HOVER = "map_hover";
    public static final String POPUP = "popup_open";
    public static final String ASCEND = "ascend";
    public static final String TRANSMUTE = "transmute";
    public static final String PACK_OPEN = "pack_open";

    // Mutations
    public static final String UPGRADE = "upgrade";
    public static final String COLLECT = "collect";
    public static final String REWARD = "reward_claim";
    public static final String SAIL = "sail";
    public static final String BID = "bid";
    public static final String EQUIP = "equip";
    public static final String UNEQUIP = "unequip";
    public static final String DECK_ADD = "deck_add";
    public static final String DECK_REMOVE = "deck_remove";
    public static final String DECK_SAVE = "deck_save";

    // Social
    public static final String CHAT = "chat_message";

    // Shop
    public static final String PURCHASE = "purchase_gems";

    // ---- variety ------------------------------------------------------------

    /** Minimum gap between two plays of the same cue, whatever fired it —
     *  spamming a button must never stack into a buzz. */
    private static final long SAME_CUE_MS = 60;
    /** Hard ceiling on concurrent takes. A rapid burst would otherwise open a
     *  clip per event. Extra cues are dropped, not queued. */
    private static final int MAX_PLAYING = 6;
    /** Marks an {@code attach}-ed button so re-attaching only re-reads the cue. */
    private static final String CLICK_CUE = "kardgame.sfx.click";

    /** Single daemon thread: decoding and opening clips stay off the caller's thread. */
    private static final ExecutorService AUDIO = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "ui-sfx");
        t.setDaemon(true);
        return t;
    });

    /** How many takes each cue has on disk (0 = no files yet → stay silent,
     *  so a cue can be wired before its sounds are recorded). */
    private static final Map<String, Integer> TAKES = new HashMap<>();
    /** Last take played per cue — the anti-repeat memory. */
    private static final Map<String, Integer> LAST_TAKE = new HashMap<>();
    /**
     * Updated only when a take exists, so a cue with no files never blocks itself.
     */
    private static final Map<String, Long> LAST_PLAYED = new HashMap<>();

    /** Decoded pcm per url, so a wav is not re-decoded on every play. */
    private static final Map<URL, Pcm> LOADED = new HashMap<>();
    /**
     * This counts takes claimed in play() but not yet finished. It is raised under the class lock
     * before submitting and lowered by done() on STOP or on failure.
     */
    private static int playing;

    private static final Preferences PREFS = GamePrefs.node("audio");
    private static volatile boolean enabled = PREFS.getBoolean("sfx", true);
    /** 0..1 linear, mapped to decibels per clip — 0.5 is about -6dB. */
    private static volatile double level = PREFS.getDouble("sfxLevel", 1.0);

    public static boolean isEnabled() { return enabled; }
    public static void setEnabled(boolean on) {
        enabled = on;
        PREFS.putBoolean("sfx", on);
    }

    /** Effects volume, linear 0..1. */
    public static double level() { return level; }

    public static void setLevel(double v) {
        level = Math.max(0, Math.min(1, v));
        PREFS.putDouble("sfxLevel", level);
    }

    /** True when a cue would actually be heard. */
    public static boolean audible() { return enabled && level > 0.001; }

    /** Applies the effects level to the clip's own master gain; does nothing
     *  at full level or when the clip has no master gain control. */
    public static void applyLevel(Clip c) {
        if (level >= 0.999 || !c.isControlSupported(FloatControl.Type.MASTER_GAIN))
            return;
        FloatControl gain = (FloatControl) c.getControl(FloatControl.Type.MASTER_GAIN);
        // Example: level 0.5 gives 20·log10(0.5) ≈ -6 dB. The 1e-4 floor keeps silence at -80 dB,
        // and the result is clamped to the control's range.
        float db = (float) (20 * Math.log10(Math.max(level, 1e-4)));
        gain.setValue(Math.max(gain.getMinimum(), Math.min(gain.getMaximum(), db)));
    }

    /** Plays {@code cue} and returns {@code value} unchanged, so an expression
     *  can be voiced inline. */
    public static <T> T then(T value, String cue) {
        play(cue);
        return value;
    }

    public static synchronized void play(String cue) {
        // Over the ceiling the cue is dropped, not queued. The same-cue gap then drops repeats
        // within 60 ms.
        if (cue == null || !audible() || playing >= MAX_PLAYING) return;
        long now = System.currentTimeMillis();
        Long last = LAST_PLAYED.get(cue);
        if (last != null && now - last < SAME_CUE_MS) return;

        URL url = pickTake(cue);
        if (url == null) return;
        LAST_PLAYED.put(cue, now);
        playing++;
        // Decoding and opening happen on the AUDIO thread, so play() returns at once.
        AUDIO.execute(() -> start(url));
    }

    /** Wire {@code b} to voice itself: {@link #HOVER} on mouse-entered,
     *  {@code clickCue} on action. Hover respects disabled state, so locked
     *  buttons never chirp. Re-attaching never adds the handlers twice — only
     *  the click cue changes. */
    public static <T extends ButtonBase> T attach(T b, String clickCue) {
        // The property key doubles as the hooked marker, so handlers are added only once per
        // button.
        boolean hooked = b.getProperties().containsKey(CLICK_CUE);
        // A null cue is stored as empty. Hover still plays, but the action stays silent.
        b.getProperties().put(CLICK_CUE, clickCue == null ? "" : clickCue);
        if (hooked) return b;

        b.addEventHandler(MouseEvent.MOUSE_ENTERED, e -> {
            if (!b.isDisabled()) play(HOVER);
        });
        b.addEventHandler(ActionEvent.ACTION, e -> {
            // The cue is read at action time, so a later attach changes it in place.
            Object cue = b.getProperties().get(CLICK_CUE);
            if (cue instanceof String s && !s.isEmpty()) play(s);
        });
        return b;
    }

    /** Random over the cue's takes except it never returns the last one. */
    private static URL pickTake(String cue) {
        int n = TAKES.computeIfAbsent(cue, k -> {
            int count = 0;
            while (Assets.url(UiSfx.class, path(k, count + 1)) != null) count++;
            return count;
        });
        if (n == 0) return null;
        int take = 1 + ThreadLocalRandom.current().nextInt(n);
        // Example: with n = 3, last take 3 and a roll of 3, the pick becomes 3 % 3 + 1 = 1.
        if (n > 1 && take == LAST_TAKE.getOrDefault(cue, 0))
            take = take % n + 1;             // next take in the cycle, so a
        LAST_TAKE.put(cue, take);            // repeat roll never plays twice
        return Assets.url(UiSfx.class, path(cue, take));
    }

    private static String path(String cue, int take) {
        return "/sounds/sfx/ui/" + cue + "_" + take + ".wav";
    }

    private static void start(URL url) {
        try {
            // LOADED is read and written only from the single AUDIO thread.
            Pcm pcm = LOADED.get(url);
            if (pcm == null) {
                try (InputStream raw = url.openStream();
                     AudioInputStream in = AudioSystem.getAudioInputStream(
                             new BufferedInputStream(raw))) {
                    // Each file is decoded to memory once; every play opens a fresh clip over the
                    // cached bytes.
                    pcm = new Pcm(in.getFormat(), in.readAllBytes());
                }
                LOADED.put(url, pcm);
            }
            Clip c = AudioSystem.getClip();
            c.open(pcm.format, pcm.data, 0, pcm.data.length);
            applyLevel(c);
            // The clip closes itself when playback stops, which also frees its slot.
            c.addLineListener(ev -> {
                if (ev.getType() != LineEvent.Type.STOP) return;
                c.close();
                done();
            });
            c.start();
        } catch (Exception ex) {
            // Any failure to decode or open still frees the slot claimed in play().
            done();
        }
    }

    private static synchronized void done() {
        if (playing > 0) playing--;
    }

    private record Pcm(AudioFormat format, byte[] data) { }
}

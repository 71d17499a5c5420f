package org.example.kardgame.gameplay.view;

import java.io.BufferedInputStream;
import java.io.InputStream;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadLocalRandom;
import java.util.prefs.Preferences;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.Clip;
import javax.sound.sampled.LineEvent;

import org.example.kardgame.dev.GamePrefs;
import org.example.kardgame.gameplay.model.card.CreatureCard;
import org.example.kardgame.gameplay.view.vfx.ImpactProfile;
import org.example.kardgame.net.Assets;
import org.example.kardgame.ui.UiSfx;

/**
 * Character sound effects and cries: per-creature WAV takes with shared and
 * faction fallbacks. Missing wavs are silent. Playback is debounced per cue,
 * capped in how many clips run at once, and rotates takes.
 */
public final class BattleSfx {

    /** Minimum gap before the same cue may play again. */
    private static final long SAME_CUE_MS = 90;

    /** Cap on clips queued or playing at once. */
    private static final int MAX_PLAYING = 8;

    /**
     * One daemon thread decodes and opens every clip in order, which is why SFX_CACHE needs no
     * lock. Being a daemon, it never keeps the JVM alive.
     */
    private static final ExecutorService AUDIO = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "battle-sfx");
        t.setDaemon(true);
        return t;
    });

    /** Take counts per key, probed once and cached. */
    private static final Map<String, Integer> SAMPLES = new HashMap<>();

    /** Last take played per key — {@link #pickTake} never repeats it back-to-back. */
    private static final Map<String, Integer> LAST_TAKE = new HashMap<>();

    /** Same-cue debounce clock. */
    private static final Map<String, Long> SFX_LAST_PLAY = new HashMap<>();

    /** Decode cache, touched only on the audio thread. */
    private static final Map<URL, Pcm> SFX_CACHE = new HashMap<>();

    /** Clips queued or playing right now. */
    private static int playing;

    private static final Preferences PREFS = GamePrefs.node("audio");
    /**
     * Volatile because setEnabled writes it without the class lock.
     */
    private static volatile boolean enabled = PREFS.getBoolean("characterSfx", true);

    private static final String SHARED = "_shared";

    /** Odds that an attack or hurt cry plays at all; other cries always play. */
    private static final double ATTACK_CRY_CHANCE = 0.45;
    private static final double HURT_CRY_CHANCE = 0.55;

    /** One PCM decode of a take. */
    private record Pcm(AudioFormat format, byte[] data) {}

    private BattleSfx() {}

    static boolean isEnabled() {
        return enabled;
    }

    static void setEnabled(boolean on) {
        enabled = on;
        PREFS.putBoolean("characterSfx", on);
    }

    /** Plays the creature's own takes for {@code cue}, or the shared ones
     *  when it has none. */
    static synchronized void play(CreatureCard creature, String cue) {
        if (cue == null) return;
        String own = creature == null ? null : folder(creature) + "/" + cue;
        start(own != null && takes(own) > 0 ? own : SHARED + "/" + cue);
    }

    /** A shared SFX by cue, regardless of who acts. */
    public static synchronized void shared(String cue) {
        if (cue != null) start(SHARED + "/" + cue);
    }

    /** The striker's own hit sound if it has takes, otherwise the shared hit
     *  for the impact profile (slash when none is given). */
    static synchronized void hit(CreatureCard striker, ImpactProfile profile) {
        if (striker != null && takes(folder(striker) + "/hit") > 0)
            start(folder(striker) + "/hit");
        else start(SHARED + "/hit_" + (profile == null
                ? ImpactProfile.SLASH
                : profile).name().toLowerCase());
    }

    /** The creature's voiced cry for {@code cue}, looked up under
     *  voice/<folder>; attack and hurt cries only play on a chance roll.
     *  Creatures without a voice of their own fall back to their race's
     *  faction cries. */
    static synchronized void cry(CreatureCard creature, String cue) {
        if (creature == null || cue == null || !BattleVoices.isEnabled()) return;
        double chance = switch (cue) {
            case "attack" -> ATTACK_CRY_CHANCE;
            case "hurt" -> HURT_CRY_CHANCE;
            default -> 1.0;
        };
        // nextDouble is in [0, 1), so a chance of 0.45 lets the cry play about 45% of the time.
        if (chance < 1.0 && ThreadLocalRandom.current().nextDouble() >= chance)
            return;
        String own = "voice/" + folder(creature) + "/" + cue;
        if (takes(own) > 0) start(own);
        else if (!BattleVoices.hasOwnVoice(folder(creature)) && creature.getRace() != null)
            // A voiced creature silent on THIS cue stays silent.
            start("voice/_faction/" + creature.getRace().name().toLowerCase() + "/" + cue);
    }

    /** Admission (enabled, audible, under the cap, not debounced), then
     *  playback on the audio thread. */
    private static void start(String key) {
        // Every check runs before pickTake, so a rejected call neither advances the take rotation
        // nor stamps the debounce clock. A key with no takes also leaves the clock untouched.
        if (!enabled || !UiSfx.audible() || playing >= MAX_PLAYING) return;
        long now = System.currentTimeMillis();
        Long last = SFX_LAST_PLAY.get(key);
        if (last != null && now - last < SAME_CUE_MS) return;
        URL url = pickTake(key);
        if (url == null) return;
        SFX_LAST_PLAY.put(key, now);
        // The count rises here, under the class lock. done() brings it back down on STOP or on
        // failure, so a clip that fails to open does not hold a slot.
        playing++;
        AUDIO.execute(() -> start(url));
    }

    /** Wav folder derived from the creature's name. */
    private static String folder(CreatureCard c) {
        // For example, "Fire Drake!" becomes "fire_drake_". Any run of characters other than a-z
        // and 0-9, accented letters included, collapses to one underscore.
        return c.getName().toLowerCase().replaceAll("[^a-z0-9]+", "_");
    }

    /** How many takes {@code key} has. */
    private static int takes(String key) {
        return SAMPLES.computeIfAbsent(key, k -> {
            int n = 0;
            while (Assets.url(BattleSfx.class, path(k, n + 1)) != null) n++;
            return n;
        });
    }

    /** Uniform random pick across a key's takes, never the last one played
     *  when there's a choice. */
    private static URL pickTake(String key) {
        int n = takes(key);
        if (n == 0) return null;
        int idx = 1 + ThreadLocalRandom.current().nextInt(n);
        // Moves off a repeat to the next take, wrapping around. For example, with n = 3 and last =
        // 2, rolling 2 gives 3; with last = 3, rolling 3 gives 1.
        if (n > 1 && idx == LAST_TAKE.getOrDefault(key, 0)) idx = idx % n + 1;
        LAST_TAKE.put(key, idx);
        return Assets.url(BattleSfx.class, path(key, idx));
    }

    /** Voice keys live under /sounds/voice, everything else under /sounds/sfx. */
    private static String path(String key, int take) {
        // For example, ("_shared/hit_slash", 2) gives "/sounds/sfx/_shared/hit_slash_2.wav", and
        // ("voice/x/hurt", 1) gives "/sounds/voice/x/hurt_1.wav".
        return "/sounds/" + (key.startsWith("voice/")
                ? key : "sfx/" + key) + "_" + take + ".wav";
    }

    /** Clip playback on the audio thread — cached decode, UI level applied.
     *  The playing count drops when the clip stops or fails. */
    private static void start(URL url) {
        try {
            Pcm pcm = SFX_CACHE.get(url);
            if (pcm == null) {
                try (InputStream raw = url.openStream();
                     AudioInputStream in =
                             AudioSystem.getAudioInputStream(
                                     new BufferedInputStream(raw))) {
                    pcm = new Pcm(in.getFormat(), in.readAllBytes());
                }
                SFX_CACHE.put(url, pcm);
            }
            Clip clip = AudioSystem.getClip();
            // Each play opens a fresh Clip over the cached bytes, so the same take can overlap
            // with itself.
            clip.open(pcm.format(), pcm.data(), 0, pcm.data().length);
            UiSfx.applyLevel(clip);
            clip.addLineListener(ev -> {
                if (ev.getType() != LineEvent.Type.STOP) return;
                // STOP also fires at natural end, so closing here frees the line after every play.
                clip.close();
                done();
            });
            clip.start();
        } catch (Exception ex) {
            done();
        }
    }

    private static synchronized void done() {
        if (playing > 0) playing--;
    }

}

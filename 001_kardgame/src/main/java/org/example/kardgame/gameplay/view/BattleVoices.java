package org.example.kardgame.gameplay.view;

import java.io.BufferedInputStream;
import java.io.InputStream;
import java.net.URL;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadLocalRandom;
import java.util.prefs.Preferences;

import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.Clip;
import javax.sound.sampled.LineEvent;

import org.example.kardgame.dev.GamePrefs;
import org.example.kardgame.gameplay.model.card.CreatureCard;
import org.example.kardgame.gameplay.model.combat.CombatEvent;
import org.example.kardgame.gameplay.model.combat.CombatEventType;
import org.example.kardgame.gameplay.model.enums.AttackPattern;
import org.example.kardgame.net.Assets;

/**
 * Creature voice lines driven by combat events: a throw speaks "brand" (or
 * "wrath" when a King's Wrath from the same thrower follows), a double-pattern
 * ability cast speaks "brand_split", certain status effects speak their cue
 * for the source, and explicit voice cues speak as given.
 *
 * <p>One line plays at a time. A higher-priority cue cuts off a lower one;
 * an equal or lower one is dropped. The lowest-priority "brand" only speaks on
 * a chance roll and not shortly after the previous line ended.
 */
final class BattleVoices {

    private static final Map<String, Integer> PRIORITY = Map.of(
            "brand", 0, "kundalini", 1, "brand_split", 2, "wrath", 2, "bridegroom", 3);

    /** Status FX tokens that make their source speak, and the cue they map to. */
    private static final Map<String, String> FX_CUES = Map.of(
            "seventh_bridegroom", "bridegroom",
            "kings_wrath", "wrath");

    /** Odds a priority-0 cue speaks at all. */
    private static final double BRAND_CHANCE = 0.5;
    /** Quiet time after a line ends before a priority-0 cue may speak. */
    private static final long BRAND_QUIET_MS = 4000;

    /**
     * A single thread shared by all instances keeps decode and start order equal to request order.
     */
    private static final ExecutorService audio =
            Executors.newSingleThreadExecutor(r -> {
                Thread t = new Thread(r, "battle-voices");
                t.setDaemon(true);
                return t;
            });

    /** Takes available per key, probed once and cached. */
    private final Map<String, Integer> takes = new HashMap<>();
    /** Last take played per key — never repeated back-to-back. */
    private final Map<String, Integer> lastTake = new HashMap<>();

    private static final Preferences PREFS = GamePrefs.node("audio");
    private static volatile boolean enabled = PREFS.getBoolean("characterVoices", true);

    private Clip playing;
    /** Priority of the line now playing or about to start, or -1 when silent. */
    private int playingPriority = -1;
    private long lastEndedAt;

    static boolean isEnabled() {
        return enabled;
    }

    static void setEnabled(boolean on) {
        enabled = on;
        PREFS.putBoolean("characterVoices", on);
    }

    /** Whether the folder has a first take for any of the priority cues. */
    static boolean hasOwnVoice(String folder) {
        // Only take _1 of each priority cue is probed, and the result is cached per folder. The
        // map is concurrent because BattleSfx calls this under its own lock, not this one.
        return OWN_VOICE.computeIfAbsent(folder, f -> PRIORITY.keySet().stream()
                .anyMatch(cue -> Assets.url(BattleVoices.class, path(f + "/" + cue, 1)) != null));
    }

    private static final Map<String, Boolean> OWN_VOICE = new ConcurrentHashMap<>();

    /** Reacts to the event at {@code index}, looking ahead in the batch where needed. */
    void beat(List<CombatEvent> events, int index) {
        if (!isEnabled()) return;
        CombatEvent e = events.get(index);
        CreatureCard speaker = null;
        String cue = null;
        switch (e.getType()) {
            case THROW -> {
                speaker = e.getCreature();
                cue = wrathAhead(events, index, speaker) ? "wrath" : "brand";
            }
            case ABILITY_CAST -> {
                if (e.getCreature() != null
                        && e.getCreature().getAttackPattern() == AttackPattern.DOUBLE) {
                    speaker = e.getCreature();
                    cue = "brand_split";
                }
            }
            case STATUS_APPLIED -> { if (e.getFx() != null) {
                speaker = e.getSource();
                // An fx token that has no entry in FX_CUES yields a null cue and stays silent.
                cue = FX_CUES.get(e.getFx());
            }}
            case VOICE_CUE -> { speaker = e.getCreature(); cue = e.getFx(); }
            default -> { return; }
        }
        if (speaker != null && cue != null) say(speaker, cue);
    }

    /** Whether a King's Wrath from {@code thrower} follows within the next 40
     *  events, before any other creature acts. */
    private static boolean wrathAhead(List<CombatEvent> events,
                                      int index, CreatureCard thrower) {
        // The window is the next 40 events (index+1 through index+40 inclusive), compared by
        // creature identity.
        for (int j = index + 1; j < events.size() && j <= index + 40; j++) {
            var f = events.get(j);
            if (f.getType() == CombatEventType.STATUS_APPLIED
                    && f.getSource() == thrower
                    && "kings_wrath".equals(f.getFx())) return true;
            // Events that are not actions, and actions by the thrower itself, keep the search
            // going. Only another creature's action ends it.
            boolean otherActs = switch (f.getType()) {
                case THROW, ABILITY_CAST, MOVE, ATTACK_CREATURE, ATTACK_PLAYER ->
                        f.getCreature() != thrower;
                default -> false;
            };
            if (otherActs) return false;
        }
        return false;
    }

    private synchronized void say(CreatureCard speaker, String cue) {
        int priority = PRIORITY.getOrDefault(cue, 0);
        // An unknown cue counts as priority 0 and is dropped while anything is playing.
        if (playingPriority >= 0 && priority <= playingPriority) return;
        // Both gates apply to priority-0 cues only. lastEndedAt starts at 0, so the first brand is
        // never held back by the quiet time.
        if (priority == 0
                && (ThreadLocalRandom.current().nextDouble() >= BRAND_CHANCE
                || System.currentTimeMillis() - lastEndedAt < BRAND_QUIET_MS)) return;
        // Same folder naming as BattleSfx, so both look under the same /sounds/voice/<folder>
        // paths.
        String folder = speaker.getName().toLowerCase().replaceAll("[^a-z0-9]+", "_");
        URL url = pickTake(folder + "/" + cue);
        if (url == null) return;
        // Set before the audio thread runs, so a say() arriving while this line is still queued is
        // already judged against it.
        playingPriority = priority;
        // playing is cleared before the old clip stops, so the old clip's STOP listener sees
        // playing != clip and cannot reset the priority just set for the new line or start the
        // quiet clock.
        stopPlaying();
        audio.execute(() -> play(url));
    }

    /** Uniform pick across the key's available takes, never the last one. */
    private URL pickTake(String key) {
        int n = takes.computeIfAbsent(key, k -> {
            int c = 0;
            while (Assets.url(getClass(), path(k, c + 1)) != null) c++;
            return c;
        });
        if (n == 0) return null;
        int idx = 1 + ThreadLocalRandom.current().nextInt(n);
        if (n > 1 && idx == lastTake.getOrDefault(key, 0)) idx = idx % n + 1;
        lastTake.put(key, idx);
        return Assets.url(getClass(), path(key, idx));
    }

    /** One line at a time: a newer line cuts the older one off. */
    private void stopPlaying() {
        Clip old = playing;
        playing = null;
        if (old != null) old.stop();
    }

    private static String path(String key, int take) {
        return "/sounds/voice/" + key + "_" + take + ".wav";
    }

    /** Plays on the audio thread; the finishing line clears the priority and
     *  starts the quiet clock, a failed one only clears the priority. */
    private void play(URL url) {
        try (InputStream raw = url.openStream();
             AudioInputStream in = AudioSystem.getAudioInputStream(new BufferedInputStream(raw))) {
            Clip clip = AudioSystem.getClip();
            clip.open(in);
            clip.addLineListener(ev -> {
                if (ev.getType() != LineEvent.Type.STOP) return;
                synchronized (this) {
                    if (playing == clip) {
                        playing = null;
                        playingPriority = -1;
                        lastEndedAt = System.currentTimeMillis();
                    }
                }
                clip.close();
            });
            // A line may have started since say() ran, so whatever is current is stopped again
            // before this clip takes its place.
            synchronized (this) {
                stopPlaying();
                playing = clip;
            }
            clip.start();
        } catch (Exception ex) {
            synchronized (this) {
                // A failure clears the priority but leaves lastEndedAt alone, so no quiet time
                // follows it.
                playingPriority = -1;
            }
        }
    }
}

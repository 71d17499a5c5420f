package org.example.kardgame.chat.service;

import java.util.List;
import java.util.Random;

import org.example.kardgame.arena.model.ArenaAvatar;
import org.example.kardgame.arena.model.ArenaFormat;
import org.example.kardgame.arena.model.ArenaProfile;
import org.example.kardgame.arena.service.ArenaOpponentSeed;
import org.example.kardgame.chat.model.ChatChannel;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Background chatter in the World and Guild channels.
 *
 * <p>The demo opponent profiles speak from time to time, picked at random. The
 * caller polls {@link #dueAt(long)}, which posts a line roughly every
 * {@value #INTERVAL_MS} ms once the first {@value #FIRST_DELAY_MS} ms have
 * passed.
 *
 * <p>Message choice is seeded by how many lines have already gone out, so the
 * sequence of lines is the same every session.
 */
@Component
public class AmbientChatter {

    /** Time between ambient lines after the first one. */
    public static final long INTERVAL_MS = 24_000L;

    /** Time before the first line, counted from the first {@link #dueAt(long)} call. */
    public static final long FIRST_DELAY_MS = 9_000L;

    private static final String[] WORLD_LINES = {
        "anyone running 4v4 tonight?",
        "that Archfiend breath melted my whole row",
        "wts godlike Sekhmet, taking offers",
        "lf2 for guild war, must have a real deck",
        "who else is stuck one win off Platinum",
        "the Bael webs are not fair and I will say it again",
        "first time clearing a castle on Apocalypse, hands shaking",
        "does Michael's banner stack with Horus? asking for a friend",
        "three losses in a row, the ladder hates me today",
        "new Netzach card is quietly busted",
        "anyone know when the shop rotates",
        "gg to whoever just took my lane apart",
        "running Tephirath mono, surprisingly fine",
        "my whole team died to one cleave. one.",
        "back to Bronze we go",
    };

    private static final String[] GUILD_LINES = {
        "war opens in an hour, get your decks in",
        "castle 14 is down to one star if anyone wants it",
        "I banked 3 stars on Expert, that one's clear",
        "reminder: shop rotation resets at midnight UTC",
        "who has tokens to spare, I'm 40 short",
        "nice work on the war everyone",
        "don't attack 22 yet, I'm scouting it",
        "our score is looking good, keep it up",
    };

    private final ArenaOpponentSeed opponents;
    private final ChatService chat;

    /** Timestamp of the first {@link #dueAt} call, or -1 until it first runs. */
    private long startedAtMs = -1L;
    private int posted = 0;

    @Autowired
    public AmbientChatter(ArenaOpponentSeed opponents, ChatService chat) {
        this.opponents = opponents;
        this.chat = chat;
    }

    /**
     * Works out how many ambient lines are owed by wall-clock {@code nowMs} and,
     * if one is still outstanding, posts the next one. The first call only arms
     * the timer.
     *
     * @return {@code true} if a line was posted
     */
    public boolean dueAt(long nowMs) {
        // The first poll only records the start time. Pacing counts from this call, not from
        // construction.
        if (startedAtMs < 0L) {
            startedAtMs = nowMs;
            return false;
        }
        long elapsed = nowMs - startedAtMs;
        // One line is owed at FIRST_DELAY_MS, then one more per full INTERVAL_MS. For example,
        // elapsed 8,999 gives 0, 9,000 gives 1, 32,999 gives 1 and 33,000 gives 2.
        long owed = elapsed < FIRST_DELAY_MS
                ? 0L
                : 1L + (elapsed - FIRST_DELAY_MS) / INTERVAL_MS;
        if (posted >= owed) {
            return false;
        }
        // At most one line goes out per call, so after a long gap the backlog drains one line per
        // poll.
        speak(posted);
        posted++;
        return true;
    }

    private void speak(int index) {
        List<ArenaProfile> pool = opponents.pool(ArenaFormat.TWO_V_TWO);
        // With an empty pool nothing is posted, but dueAt still counts this index as used.
        if (pool.isEmpty()) {
            return;
        }
        // The seed depends only on the index, so line n gets the same speaker, channel and text
        // every session. speakerAvatar repeats this seed and first draw, so the two must change
        // together.
        Random rnd = new Random(index * 7919L + 104729L);
        ArenaProfile speaker = pool.get(rnd.nextInt(pool.size()));
        // Roughly one line in three goes to the guild channel.
        boolean guild = rnd.nextInt(3) == 0;
        ChatChannel channel = guild ? ChatChannel.GUILD : ChatChannel.WORLD;
        String[] lines = guild ? GUILD_LINES : WORLD_LINES;
        chat.receive(channel, speaker.getUsername(),
                speaker.getAvatar(), lines[rnd.nextInt(lines.length)]);
    }

    /** Starter system notices for the World, Guild and Private channels. */
    public void greet() {
        chat.system(ChatChannel.WORLD, "Connected to World chat.");
        chat.system(ChatChannel.GUILD, "You are speaking in your guild channel.");
        chat.system(ChatChannel.PRIVATE, "No whispers yet.");
    }

    /** Resets pacing so a new session starts its clock fresh. */
    public void reset() {
        startedAtMs = -1L;
        posted = 0;
    }

    public int postedCount() {
        return posted;
    }

    /**
     * Avatar of the speaker behind ambient line {@code index}. Recomputed with the
     * same seeding {@link #speak} uses, so it always matches the line shown.
     */
    public ArenaAvatar speakerAvatar(int index) {
        List<ArenaProfile> pool = opponents.pool(ArenaFormat.TWO_V_TWO);
        if (pool.isEmpty()) {
            return ArenaAvatar.DEFAULT;
        }
        // This uses the same seed and first draw as speak. The pool must also come back in the
        // same order for the avatar to match.
        Random rnd = new Random(index * 7919L + 104729L);
        return pool.get(rnd.nextInt(pool.size())).getAvatar();
    }
}

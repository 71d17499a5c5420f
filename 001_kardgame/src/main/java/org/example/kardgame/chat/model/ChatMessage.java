package org.example.kardgame.chat.model;

import java.time.Instant;
import java.time.LocalTime;
import java.time.ZoneId;

import org.example.kardgame.arena.model.ArenaAvatar;

/**
 * A single chat line.
 *
 * <p>Plain immutable value object: channel, sender identity plus the
 * {@link ArenaAvatar}, the body and a client-local timestamp used for the
 * clock column.
 */
public class ChatMessage {

    private final ChatChannel channel;
    private final String sender;
    private final ArenaAvatar avatar;
    private final String body;
    private final long timestamp;
    private final boolean system;
    private final boolean own;

    private ChatMessage(ChatChannel channel, String sender, ArenaAvatar avatar,
                        String body, boolean system, boolean own) {
        this.channel = channel;
        this.sender = sender;
        // Avatar and body are never null afterwards, but sender is null for system lines.
        this.avatar = avatar == null ? ArenaAvatar.DEFAULT : avatar;
        this.body = body == null ? "" : body;
        // The time the line was created on this client, not a time sent by the sender.
        this.timestamp = System.currentTimeMillis();
        this.system = system;
        this.own = own;
    }

    /** A line from another player (or any remote source). */
    public static ChatMessage from(ChatChannel channel, String sender, ArenaAvatar avatar, String body) {
        return new ChatMessage(channel, sender, avatar, body, false, false);
    }

    /** A line the local player sent: flagged {@code own}. */
    public static ChatMessage own(ChatChannel channel, String sender, ArenaAvatar avatar, String body) {
        return new ChatMessage(channel, sender, avatar, body, false, true);
    }

    /** A client-local notice line (default avatar, no sender). */
    public static ChatMessage system(ChatChannel channel, String body) {
        // preview drops the "Name: " prefix for these lines.
        return new ChatMessage(channel, null, null, body, true, false);
    }

    public ChatChannel getChannel() {
        return channel;
    }

    public String getSender() {
        return sender;
    }

    public ArenaAvatar getAvatar() {
        return avatar;
    }

    public String getBody() {
        return body;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public boolean isSystem() {
        return system;
    }

    /** True for the local player's own sent lines. */
    public boolean isOwn() {
        return own;
    }

    /** The 24-hour clock stamp shown in the left column, e.g. {@code "20:18:58"}. */
    public String clock() {
        // Uses the system's default zone, so the same message reads differently across time zones.
        LocalTime t = Instant.ofEpochMilli(timestamp).atZone(ZoneId.systemDefault()).toLocalTime();
        return String.format("%02d:%02d:%02d", t.getHour(), t.getMinute(), t.getSecond());
    }

    /** One-line flattening: {@code "Name: body"}, or just the body for system lines. */
    public String preview() {
        // Emote tokens are flattened to [Label] text.
        String text = ChatEmote.plain(body);
        return system ? text : sender + ": " + text;
    }
}

package org.example.kardgame.chat.service;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BiConsumer;
import java.util.function.Consumer;

import org.example.kardgame.arena.model.ArenaAvatar;
import org.example.kardgame.chat.model.ChatChannel;
import org.example.kardgame.chat.model.ChatMessage;
import org.springframework.stereotype.Service;

/**
 * Central chat state shared across every client screen.
 *
 * <p>Holds the live message history for each {@link ChatChannel}, tracks unread
 * counts, and is player-aware: messages the player sends are stamped with the
 * current identity (name + chosen {@link ArenaAvatar}) and flagged {@code own}.
 *
 * <p>{@link #send(ChatChannel, String)} posts the player's own line locally and
 * hands it to the outbound sender set via {@link #setOutbound}.
 */
@Service
public class ChatService {

  /** Rolling history cap per channel; older messages are dropped. */
  public static final int HISTORY_LIMIT = 200;

  /**
   * The constructor fills both maps for every channel, so get never returns null for a channel.
   */
  private final Map<ChatChannel, Deque<ChatMessage>> history = new EnumMap<>(ChatChannel.class);
  private final Map<ChatChannel, Integer> unread = new EnumMap<>(ChatChannel.class);
  private final List<Consumer<ChatMessage>> listeners = new ArrayList<>();

  private String username = "Player";
  private ArenaAvatar avatar = ArenaAvatar.DEFAULT;

  public ChatService() {
    for (ChatChannel c : ChatChannel.values()) {
      history.put(c, new ArrayDeque<>());
      unread.put(c, 0);
    }
  }

  /** Records who the player is; notifies identity listeners when the avatar changes. */
  public void identify(String username, ArenaAvatar avatar) {
    // A null or blank name keeps the previous one.
    if (username != null && !username.isBlank()) this.username = username.trim();
    // Identity listeners run only when the avatar actually changes. A name change alone notifies
    // no one.
    if (avatar != null && avatar != this.avatar) {
      this.avatar = avatar;
      for (Runnable r : List.copyOf(identityListeners)) r.run();
    }
  }

  /** Run when the player's avatar changes so screens can refresh their portraits. */
  private final List<Runnable> identityListeners = new CopyOnWriteArrayList<>();

  public void addIdentityListener(Runnable listener) {
    if (listener != null) identityListeners.add(listener);
  }

  /**
   * @return {@code true} while the stop lock is engaged — messages that are not
   *         the player's own are ignored.
   */
  public boolean isStopped() {
    return stopped;
  }

  /** Engages or releases the chat lock. */
  public void setStopped(boolean stopped) {
    this.stopped = stopped;
  }

  public String getUsername() {
    return username;
  }

  public ArenaAvatar getAvatar() {
    return avatar;
  }

  // ── receiving ────────────────────────────────────────────────────

  /** Posts an already-built message to its channel and notifies listeners. */
  public synchronized ChatMessage post(ChatMessage message) {
    if (message == null) return null;
    // Stop lock: only the player's own lines get through.
    if (stopped && !message.isOwn()) return null;
    Deque<ChatMessage> channel = history.get(message.getChannel());
    // Appending the 201st message drops the oldest, keeping each channel at HISTORY_LIMIT.
    channel.addLast(message);
    while (channel.size() > HISTORY_LIMIT) channel.removeFirst();
    // Unread counts every posted message, including own lines and system notices. It is not capped
    // with the history, so it can exceed HISTORY_LIMIT.
    unread.merge(message.getChannel(), 1, Integer::sum);
    // Listeners get a copy, so one can add or remove listeners during dispatch. They run while
    // this object's lock is held.
    for (Consumer<ChatMessage> l : new ArrayList<>(listeners)) l.accept(message);
    return message;
  }

  // ── sending ──────────────────────────────────────────────────────

  /** Where player-sent lines go besides the local echo. */
  private volatile BiConsumer<ChatChannel, String> outbound = (c, b) -> { };

  public void setOutbound(BiConsumer<ChatChannel, String> out) {
    // Null falls back to a no-op, so send never has to check for it.
    this.outbound = out != null ? out : (c, b) -> { };
  }

  /**
   * Sends the player's own line: posts it locally (echo) and hands it to the
   * outbound sender. Read-only channels are not player-writable.
   */
  public ChatMessage send(ChatChannel channel, String body) {
    // Read-only channels and blank bodies return null with nothing posted or sent.
    if (channel == null || channel.isReadOnly()) return null;
    if (body == null || body.isBlank()) return null;
    // The echo is posted first and passes the stop lock because it is own. It is posted even if
    // the outbound sender then drops the line.
    ChatMessage mine = post(ChatMessage.own(channel, username, avatar, body.trim()));
    outbound.accept(channel, body.trim());
    return mine;
  }

  /** Posts a line received from another participant. */
  public ChatMessage receive(ChatChannel channel, String sender, ArenaAvatar senderAvatar, String body) {
    if (channel == null || body == null || body.isBlank()) return null;
    return post(ChatMessage.from(channel, sender, senderAvatar, body.trim()));
  }

  /** Posts a system notice. */
  public ChatMessage system(ChatChannel channel, String body) {
    // Unlike receive, a blank notice body is posted as given.
    if (channel == null || body == null) return null;
    return post(ChatMessage.system(channel, body));
  }

  /** Posts a battle line to the battle channel. */
  public ChatMessage battleLog(String line) {
    return system(ChatChannel.BATTLE, line);
  }

  // ── reading ──────────────────────────────────────────────────────

  /** Snapshot of a channel's history, oldest first. */
  public synchronized List<ChatMessage> history(ChatChannel channel) {
    // This returns a copy, so callers can iterate while new messages arrive.
    return new ArrayList<>(history.get(channel));
  }

  /** @return the most recent message in {@code channel}, or {@code null} if empty. */
  public synchronized ChatMessage latest(ChatChannel channel) {
    Deque<ChatMessage> q = history.get(channel);
    return q.isEmpty() ? null : q.peekLast();
  }

  /** @return the single most recent message across all channels, or {@code null}. */
  public synchronized ChatMessage latestAnywhere() {
    ChatMessage newest = null;
    for (ChatChannel c : ChatChannel.values()) {
      ChatMessage m = latest(c);
      // With >=, a timestamp tie goes to the channel later in enum order.
      if (m != null && (newest == null || m.getTimestamp() >= newest.getTimestamp())) {
        newest = m;
      }
    }
    return newest;
  }

  /** Unread count for one channel. */
  public synchronized int unread(ChatChannel channel) {
    return unread.getOrDefault(channel, 0);
  }

  /** Unread count across all channels. */
  public synchronized int unreadTotal() {
    int total = 0;
    for (ChatChannel c : ChatChannel.values()) total += unread(c);
    return total;
  }

  /** Marks a channel as read. */
  public synchronized void markRead(ChatChannel channel) {
    unread.put(channel, 0);
  }

  /** Clears a channel's history and its unread count. */
  public synchronized void clear(ChatChannel channel) {
    history.get(channel).clear();
    unread.put(channel, 0);
  }

  // ── listeners ────────────────────────────────────────────────────

  public synchronized void addListener(Consumer<ChatMessage> listener) {
    if (listener != null) listeners.add(listener);
  }

  public synchronized void removeListener(Consumer<ChatMessage> listener) {
    listeners.remove(listener);
  }

  /** Stop lock engaged; see {@link #isStopped()}. */
  private volatile boolean stopped;
}

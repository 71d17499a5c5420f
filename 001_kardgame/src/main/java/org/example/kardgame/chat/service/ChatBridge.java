package org.example.kardgame.chat.service;

import java.io.IOException;
import java.util.List;

import org.example.kardgame.arena.model.ArenaAvatar;
import org.example.kardgame.chat.model.ChatChannel;
import org.example.kardgame.net.MatchClient;
import org.springframework.stereotype.Component;

/**
 * Wires the client {@link ChatService} to the server chat relay through a
 * {@link MatchClient}.
 *
 * <p>Inbound: {@code CHAT channel sender body [avatar]} frames become {@link
 * ChatService#receive} posts. Outbound: {@link ChatService#send} hands lines
 * here, which go out as {@code SAY channel body}. Private sends are re-targeted —
 * the chat panel types {@code @name text}, which becomes the {@code SAY PRIVATE
 * text recipient} wire form.
 *
 * <p>If the server is unreachable, a system notice is posted and chat stays local.
 */
@Component
public class ChatBridge {

  private final ChatService chat;
  private MatchClient client;

  public ChatBridge(ChatService chat) {
    this.chat = chat;
  }

  /** Opens the chat connection and starts relaying. */
  public void connect() {
    try {
      client = MatchClient.connect();
    } catch (IOException e) {
      chat.system(ChatChannel.WORLD, "Chat is offline: " + e.getMessage());
      return;
    }
    // Outbound is only set once the connection is open. After a failed connect, sends stay as
    // local echoes.
    client.addListener(this::onMessage);
    client.addOnClosed(() -> chat.system(ChatChannel.WORLD, "Lost the connection to chat."));
    chat.setOutbound(this::send);
  }

  private void send(ChatChannel channel, String body) {
    // Sends before connect or after close are dropped. ChatService has already echoed the line
    // locally.
    if (client == null || !client.isOpen()) {
      return;
    }
    if (channel == ChatChannel.PRIVATE) {
      // Reuse the chat panel's "@name text" prefix as the recipient split.
      String to = body.startsWith("@") ? body.substring(1).split("\\s+", 2)[0] : "";
      String text = body.startsWith("@") && body.contains(" ")
          ? body.substring(body.indexOf(' ') + 1) : "";
      if (to.isEmpty() || text.isBlank()) {
        chat.system(ChatChannel.PRIVATE, "Whisper with @name and your message.");
        return;
      }
      // On the wire the recipient comes after the text.
      client.send("SAY", "PRIVATE", text, to);
      return;
    }
    client.send("SAY", channel.name(), body);
  }

  private void onMessage(List<String> f) {
    if ("CHAT".equals(f.get(0)) && f.size() >= 4) {
      ChatChannel channel;
      try {
        // A frame naming an unknown channel is dropped.
        channel = ChatChannel.valueOf(f.get(1));
      } catch (IllegalArgumentException e) {
        return;
      }
      ArenaAvatar avatar;
      try {
        // A missing fifth field or an unknown avatar name falls back to DEFAULT.
        avatar = ArenaAvatar.valueOf(f.size() > 4 ? f.get(4) : "DEFAULT");
      } catch (IllegalArgumentException e) {
        avatar = ArenaAvatar.DEFAULT;
      }
      chat.receive(channel, f.get(2), avatar, f.get(3));
    } else if ("ERROR".equals(f.get(0)) && f.size() > 1 && isChatError(f.get(1))) {
      chat.system(ChatChannel.WORLD, f.get(1));
    }
  }

  private static boolean isChatError(String msg) {
    return msg.startsWith("Slow down") || msg.startsWith("Join a guild")
        || msg.endsWith("is not online.");
  }
}

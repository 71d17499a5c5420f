package org.example.kardgame.chat.model;

/**
 * The destinations a chat line can be addressed to. Used both to tag outgoing
 * lines and to categorise incoming ones.
 */
public enum ChatChannel {

    /**
     * The hex colour tints the channel's text.
     */
    WORLD("World", "#7fd6c6", false),
    PRIVATE("Private", "#c9a0e8", false),
    GUILD("Guild", "#f0c060", false),
    /**
     * A read-only channel for battle-log lines; it is not among the
     * {@link #writable()} channels.
     */
    BATTLE("Battle", "#ff8a5c", true);

    private final String displayName;
    private final String hexColor;
    private final boolean readOnly;

    ChatChannel(String displayName, String hexColor, boolean readOnly) {
        this.displayName = displayName;
        this.hexColor = hexColor;
        this.readOnly = readOnly;
    }

    public String getDisplayName() { return displayName; }
    public String getHexColor() { return hexColor; }
    /**
     * True only for BATTLE.
     */
    public boolean isReadOnly() { return readOnly; }

    /** The channels a user can actually pick from in the UI ({@link #BATTLE} excluded). */
    public static ChatChannel[] writable() {
        // Builds a new array on each call, so a caller that changes it affects no one else.
        return new ChatChannel[] { WORLD, PRIVATE, GUILD };
    }
}

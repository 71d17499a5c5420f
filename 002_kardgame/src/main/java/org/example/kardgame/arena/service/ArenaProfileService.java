package org.example.kardgame.arena.service;

import java.util.List;

import org.example.kardgame.api.Me;
import org.example.kardgame.api.RemoteApi;
import org.example.kardgame.arena.model.ArenaAvatar;
import org.example.kardgame.arena.model.ArenaFormat;
import org.example.kardgame.arena.model.ArenaProfile;

/**
 * Everything about a duelist that is not the cards: chosen faces, ratings, the ladder.
 */
@RemoteApi
public interface ArenaProfileService {

    /** The player's arena profile for this format. */
    ArenaProfile profileFor(@Me String username, ArenaFormat format);

    /** The bots available in this format. */
    List<ArenaProfile> botPool(ArenaFormat format);

    /** The avatar this user wears. */
    ArenaAvatar avatarOf(String username);

    /** Sets the avatar this player wears. */
    void setAvatar(@Me String username, ArenaAvatar avatar);

    /** The ranked ladder for this format. */
    List<ArenaProfile> leaderboard(ArenaFormat format);

    /** Position of this profile in {@link #leaderboard(ArenaFormat)}. */
    int rankOf(ArenaProfile profile);
}

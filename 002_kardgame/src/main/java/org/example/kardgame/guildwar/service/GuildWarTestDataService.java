package org.example.kardgame.guildwar.service;

import org.example.kardgame.api.AdminOnly;
import org.example.kardgame.api.Me;
import org.example.kardgame.api.RemoteApi;
import org.example.kardgame.guildwar.entity.GuildWarEntity;

/**
 * Admin tooling for seeding and tuning guild-war test data, not a player feature.
 */
@RemoteApi
public interface GuildWarTestDataService {

    /**
     * Tokens granted when seeding.
     */
    int SEED_TOKENS = 1500;

    /**
     * Seeds the test guilds and a war between them.
     */
    @AdminOnly
    String seed(@Me String username);

    /**
     * Deletes all test fixture data.
     */
    @AdminOnly
    void resetAll();

    /**
     * Re-deals every seeded member's deck. Returns the number of members re-dealt.
     */
    @AdminOnly
    int rerollSeededDecks();

    /**
     * Opens the viewer's war immediately.
     */
    @AdminOnly
    GuildWarEntity openWarNow(@Me String username);

    /**
     * Ends the viewer's war and settles it immediately.
     */
    @AdminOnly
    GuildWarEntity endAndSettleNow(@Me String username);

    /**
     * Resets the castles and attacks of the viewer's war.
     */
    @AdminOnly
    void resetCastlesAndAttacks(@Me String username);

    /**
     * Credits {@code amount} guild-war tokens to a player.
     */
    @AdminOnly
    void grantTokens(String username, int amount);

    /**
     * Sets one castle's value directly.
     */
    @AdminOnly
    void overrideCastle(Long castleId, int value);

    /**
     * A human-readable dump of the viewer's current war state.
     */
    @AdminOnly
    String currentState(@Me String username);
}

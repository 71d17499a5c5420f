package org.example.standin;

import java.time.Instant;

import org.example.kardgame.guildwar.entity.GuildEntity;
import org.example.kardgame.guildwar.entity.GuildMemberEntity;
import org.example.kardgame.guildwar.entity.GuildWarEntity;
import org.example.kardgame.guildwar.model.GuildRole;
import org.example.kardgame.guildwar.service.GuildWarService;
import org.example.kardgame.guildwar.service.GuildWarSettings;
import org.example.kardgame.guildwar.service.GuildWarTestDataService;
import org.springframework.stereotype.Component;

/**
 * Stand-in for the game server: {@link GuildWarTestDataService}, the admins' tools — the two test
 * guilds of {@link GuildWarSettings}, full of seeded members, at war, and the war's lifecycle.
 */
@Component
public class GuildWarTestDataServiceHandler {
    private final GuildWarSettings settings;
    private final GuildServiceHandler guilds;
    private final GuildWarServiceHandler wars;
    private final WarDeckServiceHandler decks;
    private final GuildShopServiceHandler shop;

    public GuildWarTestDataServiceHandler(GuildWarSettings settings, GuildServiceHandler guilds,
                                          GuildWarServiceHandler wars, WarDeckServiceHandler decks,
                                          GuildShopServiceHandler shop) {
        this.settings = settings;
        this.guilds = guilds;
        this.wars = wars;
        this.decks = decks;
        this.shop = shop;
    }

    /**
     * The caller leads the home guild; both guilds are filled to the guild size with seeded members
     * and go to war for this week, and the caller gets the seeding tokens.
     */
    public String seed(String username) {
        if (guilds.all().stream().anyMatch(g -> g.getName().equals(settings.testHomeGuild())
                || g.getName().equals(settings.testAwayGuild())))
            throw new IllegalStateException("The test guilds are already seeded. Reset all first.");
        GuildEntity home = guilds.create(settings.testHomeGuild()), away = guilds.create(settings.testAwayGuild());
        guilds.join(home, username, GuildRole.OWNER, false);
        fill(home);
        fill(away);
        shop.wallet(username).add(GuildWarTestDataService.SEED_TOKENS);
        GuildWarEntity war = wars.open(home.getId(), away.getId(), GuildWarService.weekStart(Instant.now()));
        return "Seeded " + home.getName() + " and " + away.getName() + " with " + settings.guildSize()
                + " members each; war #" + war.getId() + " is live and you have "
                + GuildWarTestDataService.SEED_TOKENS + " more tokens.";
    }

    /**
     * Seeded members up to the guild size, the first one the owner. Their names are the stand-in's
     * choice: the guild's first word and a number.
     */
    private void fill(GuildEntity guild) {
        String word = guild.getName().split(" ")[0];
        for (int n = guilds.members(guild.getId()).size() + 1; n <= settings.guildSize(); n++)
            guilds.join(guild, word + " " + n, n == 1 ? GuildRole.OWNER : GuildRole.MEMBER, true);
    }

    public int rerollSeededDecks() {
        int n = 0;
        for (GuildEntity g : guilds.all())
            for (GuildMemberEntity m : guilds.members(g.getId()))
                if (m.isSeeded()) {
                    decks.redeal(m.getUsername());
                    n++;
                }
        return n;
    }

    public void resetAll() {
        wars.clear();
        guilds.clear();
        decks.clear();
        shop.clear();
    }

    /** The caller's war if it is still on, else a new one against the other guild from now. */
    public GuildWarEntity openWarNow(String username) {
        GuildEntity guild = ownGuild(username);
        GuildWarEntity war = wars.currentWar(guild);
        if (war != null && !war.hasEnded(Instant.now())) return war;
        GuildEntity enemy = guilds.all().stream().filter(g -> !g.getId().equals(guild.getId())).findFirst()
                .orElseThrow(() -> new IllegalStateException(guild.getName() + " has nobody to fight."));
        return wars.open(guild.getId(), enemy.getId(), Instant.now());
    }

    public GuildWarEntity endAndSettleNow(String username) {
        GuildWarEntity war = ownWar(username);
        if (war.isSettled()) throw new IllegalStateException("War #" + war.getId() + " is already settled.");
        if (!war.hasEnded(Instant.now())) war.setEndsAt(Instant.now());
        wars.settle(war);
        return war;
    }

    public void resetCastlesAndAttacks(String username) {
        wars.rebuild(ownWar(username));
    }

    public void grantTokens(String username, int amount) {
        shop.wallet(username).add(amount);
    }

    public void overrideCastle(Long castleId, int value) {
        wars.castle(castleId).setStarsEarned(value);
    }

    public String currentState(String username) {
        GuildEntity guild = guilds.guildOf(username).orElse(null);
        if (guild == null) return "You are in no guild. Seed the test guilds first.";
        GuildWarEntity war = wars.currentWar(guild);
        if (war == null) return guild.getName() + " has no war.";
        GuildEntity home = guilds.guild(war.getHomeGuildId()), away = guilds.guild(war.getAwayGuildId());
        return "War #" + war.getId() + ": " + home.getName() + " "
                + GuildWarServiceHandler.stars(wars.castlesOf(war, away.getId())) + "★ – "
                + GuildWarServiceHandler.stars(wars.castlesOf(war, home.getId())) + "★ " + away.getName()
                + "\n" + (war.isSettled() ? "Settled" : war.hasEnded(Instant.now()) ? "Ended" : "Live")
                + ", " + war.getStartsAt() + " to " + war.getEndsAt()
                + "\nCastles " + wars.castlesOf(war, home.getId()).size() + " – " + wars.castlesOf(war, away.getId()).size()
                + ", attacks " + wars.attackCount(war)
                + "\nYour tokens: " + shop.balance(username);
    }

    private GuildEntity ownGuild(String username) {
        return guilds.guildOf(username).orElseThrow(() -> new IllegalStateException("You are in no guild."));
    }

    private GuildWarEntity ownWar(String username) {
        GuildEntity guild = ownGuild(username);
        GuildWarEntity war = wars.currentWar(guild);
        if (war == null) throw new IllegalStateException(guild.getName() + " has no war.");
        return war;
    }
}

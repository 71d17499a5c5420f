package org.example.standin;

import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.example.kardgame.gameplay.model.card.Card;
import org.example.kardgame.guildwar.entity.GuildEntity;
import org.example.kardgame.guildwar.entity.GuildMemberEntity;
import org.example.kardgame.guildwar.entity.GuildWarEntity;
import org.example.kardgame.guildwar.entity.WarAttackEntity;
import org.example.kardgame.guildwar.entity.WarCastleEntity;
import org.example.kardgame.guildwar.model.AttackPreparation;
import org.example.kardgame.guildwar.model.MemberStanding;
import org.example.kardgame.guildwar.model.ScaledStat;
import org.example.kardgame.guildwar.model.WarDifficulty;
import org.example.kardgame.guildwar.model.WarScoreboard;
import org.example.kardgame.guildwar.model.WarState;
import org.example.kardgame.guildwar.service.GuildWarService;
import org.example.kardgame.guildwar.service.GuildWarSettings;
import org.example.kardgame.guildwar.service.WarDeckScaler;
import org.example.kardgame.guildwar.service.WarDeckService;
import org.springframework.stereotype.Component;

/**
 * Stand-in for the game server: {@link GuildWarService}, the wars, their castles (one a member) and
 * attacks. A guild's current war is its latest; it runs until the Monday after it opens.
 */
@Component
public class GuildWarServiceHandler {
    private final GuildWarSettings settings;
    private final WarDeckScaler scaler;
    private final GuildServiceHandler guilds;
    private final WarDeckServiceHandler decks;
    private final GuildShopServiceHandler shop;
    private final Map<Long, GuildWarEntity> wars = new LinkedHashMap<>();
    private final Map<Long, WarCastleEntity> castles = new LinkedHashMap<>();
    private final List<WarAttackEntity> attacks = new ArrayList<>();
    /** The attack each player last prepared, until its result is recorded. */
    private final Map<String, AttackPreparation> prepared = new HashMap<>();

    public GuildWarServiceHandler(GuildWarSettings settings, WarDeckScaler scaler, GuildServiceHandler guilds,
                                  WarDeckServiceHandler decks, GuildShopServiceHandler shop) {
        this.settings = settings;
        this.scaler = scaler;
        this.guilds = guilds;
        this.decks = decks;
        this.shop = shop;
    }

    public WarState stateFor(String username) {
        GuildEntity guild = guilds.guildOf(username).orElse(null);
        if (guild == null) return WarState.noGuild();
        GuildWarEntity war = currentWar(guild);
        if (war == null) return WarState.noOpponent(guild);
        return new WarState(WarState.Kind.AT_WAR, guild, guilds.guild(war.opponentOf(guild.getId())), war);
    }

    public GuildWarEntity currentWar(GuildEntity guild) {
        GuildWarEntity latest = null;
        for (GuildWarEntity w : wars.values()) if (w.involves(guild.getId())) latest = w;
        return latest;
    }

    public List<WarCastleEntity> castlesOf(GuildWarEntity war, Long guildId) {
        return castles.values().stream()
                .filter(c -> c.getWarId().equals(war.getId()) && c.getGuildId().equals(guildId)).toList();
    }

    public WarScoreboard scoreboard(GuildWarEntity war, Long guildId) {
        GuildWarEntity w = wars.get(war.getId());
        Long enemy = w.opponentOf(guildId);
        List<WarCastleEntity> ours = castlesOf(w, guildId), theirs = castlesOf(w, enemy);
        return new WarScoreboard(guilds.guild(guildId).getName(), guilds.guild(enemy).getName(),
                stars(theirs), stars(ours), theirs.size() * WarDifficulty.MAX_STARS,
                ours.size() * WarDifficulty.MAX_STARS, Duration.between(Instant.now(), w.getEndsAt()));
    }

    public List<MemberStanding> roster(GuildWarEntity war, Long guildId) {
        return guilds.members(guildId).stream().map(m -> new MemberStanding(m.getUsername(), m.getRole(),
                m.isSeeded(), starsBy(war, m.getUsername()), attacksBy(war, m.getUsername()),
                WarDeckService.size(decks.effective(m.getUsername())), decks.hasCustomDeck(m.getUsername())))
                .toList();
    }

    /** Both sides play their war decks; the defenders get the scaler's roll for the difficulty. */
    public AttackPreparation prepareAttack(String username, Long castleId, WarDifficulty difficulty) {
        WarCastleEntity castle = castles.get(castleId);
        GuildWarEntity war = wars.get(castle.getWarId());
        if (war.hasEnded(Instant.now())) throw new IllegalStateException(GuildWarService.WAR_OVER);
        if (!WarDifficulty.remainingAfter(castle.getStarsEarned()).contains(difficulty))
            throw new IllegalStateException(castle.getDefenderDisplayName() + "'s castle has already given up "
                    + castle.getStarsEarned() + " stars; pick a harder rung.");
        int allowance = settings.attacksPerMember();
        if (allowance > 0 && attacksBy(war, username) >= allowance)
            throw new IllegalStateException("You have used all " + allowance + " attacks of this war.");
        ScaledStat stat = scaler.roll(castleId, difficulty);
        List<Card> defenders = decks.instantiate(decks.effective(castle.getDefenderUsername()));
        scaler.apply(defenders, stat, difficulty);
        AttackPreparation prep = new AttackPreparation(war.getId(), castleId, castle.getDefenderDisplayName(),
                difficulty, stat, decks.instantiate(decks.effective(username)), defenders);
        prepared.put(username, prep);
        return prep;
    }

    /** A won attack banks the stars of its rung that the castle had not given up yet. */
    public int recordResult(String username, AttackPreparation preparation, boolean won) {
        AttackPreparation prep = prepared.get(username);
        if (prep == null || !prep.castleId().equals(preparation.castleId()) || prep.difficulty() != preparation.difficulty())
            throw new IllegalStateException("That attack was never prepared.");
        prepared.remove(username);
        WarCastleEntity castle = castles.get(prep.castleId());
        int gained = won ? Math.max(0, prep.difficulty().stars() - castle.getStarsEarned()) : 0;
        castle.setStarsEarned(castle.getStarsEarned() + gained);
        attacks.add(Ids.assign(new WarAttackEntity(prep.warId(), castle, username,
                wars.get(prep.warId()).opponentOf(castle.getGuildId()), prep.difficulty(), prep.scaledStat(), won, gained)));
        return gained;
    }

    /** The newest attacks first; the stand-in's choice is the 20 the admin panel's feed names. */
    public List<WarAttackEntity> latestAttacks() {
        List<WarAttackEntity> out = new ArrayList<>();
        for (int i = attacks.size() - 1; i >= 0 && out.size() < 20; i--) out.add(attacks.get(i));
        return out;
    }

    /** Opens a war that runs until the Monday after {@code startsAt}, with its castles. */
    GuildWarEntity open(Long homeGuildId, Long awayGuildId, Instant startsAt) {
        GuildWarEntity war = Ids.assign(new GuildWarEntity(homeGuildId, awayGuildId, startsAt,
                GuildWarService.weekStart(startsAt).plus(Duration.ofDays(7))));
        wars.put(war.getId(), war);
        buildCastles(war);
        return war;
    }

    /** Wipes the war's castles and attacks and builds the castles again from the rosters. */
    void rebuild(GuildWarEntity war) {
        castles.values().removeIf(c -> c.getWarId().equals(war.getId()));
        attacks.removeIf(a -> a.getWarId().equals(war.getId()));
        buildCastles(war);
    }

    /** One castle for each member, in roster order; the defender is shown by username. */
    private void buildCastles(GuildWarEntity war) {
        for (Long guildId : List.of(war.getHomeGuildId(), war.getAwayGuildId())) {
            List<GuildMemberEntity> roster = guilds.members(guildId);
            for (int i = 0; i < roster.size(); i++) {
                String name = roster.get(i).getUsername();
                WarCastleEntity castle = Ids.assign(new WarCastleEntity(war.getId(), guildId, name, name, i));
                castles.put(castle.getId(), castle);
            }
        }
    }

    /**
     * Settles the war on the stars taken from each side's castles, and pays every member of both
     * guilds the winner's, loser's or draw tokens plus the tokens for each star they banked.
     */
    void settle(GuildWarEntity war) {
        int home = stars(castlesOf(war, war.getAwayGuildId())), away = stars(castlesOf(war, war.getHomeGuildId()));
        Long winner = home > away ? war.getHomeGuildId() : away > home ? war.getAwayGuildId() : null;
        war.settle(winner, home, away);
        for (Long guildId : List.of(war.getHomeGuildId(), war.getAwayGuildId())) {
            int base = winner == null ? settings.tokensDraw()
                    : winner.equals(guildId) ? settings.tokensWinner() : settings.tokensLoser();
            for (GuildMemberEntity m : guilds.members(guildId))
                shop.wallet(m.getUsername()).add(base + settings.tokensPerStar() * starsBy(war, m.getUsername()));
        }
    }

    WarCastleEntity castle(Long castleId) {
        return castles.get(castleId);
    }

    int attackCount(GuildWarEntity war) {
        return (int) attacks.stream().filter(a -> a.getWarId().equals(war.getId())).count();
    }

    void clear() {
        wars.clear();
        castles.clear();
        attacks.clear();
        prepared.clear();
    }

    static int stars(List<WarCastleEntity> castles) {
        return castles.stream().mapToInt(WarCastleEntity::getStarsEarned).sum();
    }

    private int starsBy(GuildWarEntity war, String username) {
        return attacks.stream().filter(a -> a.getWarId().equals(war.getId()) && a.getAttackerUsername().equals(username))
                .mapToInt(WarAttackEntity::getStarsGained).sum();
    }

    private int attacksBy(GuildWarEntity war, String username) {
        return (int) attacks.stream()
                .filter(a -> a.getWarId().equals(war.getId()) && a.getAttackerUsername().equals(username)).count();
    }
}

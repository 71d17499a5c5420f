/*
 * JPA entity for a war between a home and an away guild over a start–end window. hasEnded compares
 * a supplied instant with the end, and settle records the outcome and final stars in one call.
 * involves and opponentOf answer questions about a given guild in relation to either side.
 */
package org.example.kardgame.guildwar.entity;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.Table;

import java.time.Instant;

/** One war between two guilds. */
@Entity
@Table(name = "gw_war")
public class GuildWarEntity {

    @Id @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    @Column(name = "home_guild_id", nullable = false)
    private Long homeGuildId;

    @Column(name = "away_guild_id", nullable = false)
    private Long awayGuildId;

    @Column(name = "starts_at", nullable = false)
    private Instant startsAt;

    @Column(name = "ends_at", nullable = false)
    private Instant endsAt;

    @Column(nullable = false)
    private boolean settled;

    @Column(name = "winner_guild_id")
    private Long winnerGuildId;

    /** Stars each side had when the war was settled. */
    @Column(name = "home_stars", nullable = false)
    private int homeStars;

    @Column(name = "away_stars", nullable = false)
    private int awayStars;

    protected GuildWarEntity() {}

    public GuildWarEntity(Long homeGuildId, Long awayGuildId, Instant startsAt, Instant endsAt) {
        this.homeGuildId = homeGuildId;
        this.awayGuildId = awayGuildId;
        this.startsAt = startsAt;
        this.endsAt = endsAt;
    }

    /**
     * A null guildId matches neither side, because equals on a non-null id returns false for null.
     */
    public boolean involves(Long guildId) {
        return homeGuildId.equals(guildId) || awayGuildId.equals(guildId);
    }

    /**
     * Only meaningful for a guild in this war: any id other than the home guild, including an
     * unrelated one, returns the home guild.
     */
    public Long opponentOf(Long guildId) {
        return homeGuildId.equals(guildId) ? awayGuildId : homeGuildId;
    }

    /**
     * The end is inclusive: a now equal to endsAt already counts as ended.
     */
    public boolean hasEnded(Instant now) {
        return !now.isBefore(endsAt);
    }

    /**
     * Settled stays false and the star fields stay 0 until this runs. winnerGuildId may be null,
     * as its column allows.
     */
    public void settle(Long winnerGuildId, int homeStars, int awayStars) {
        this.settled = true;
        this.winnerGuildId = winnerGuildId;
        this.homeStars = homeStars;
        this.awayStars = awayStars;
    }

    /**
     * Lets the end be moved after creation, which changes what hasEnded reports.
     */
    public void setEndsAt(Instant endsAt) {
        this.endsAt = endsAt;
    }

    public Long getId() { return id; }
    public Long getHomeGuildId() { return homeGuildId; }
    public Long getAwayGuildId() { return awayGuildId; }
    public Instant getStartsAt() { return startsAt; }
    public Instant getEndsAt() { return endsAt; }
    public boolean isSettled() { return settled; }
    public Long getWinnerGuildId() { return winnerGuildId; }
    public int getHomeStars() { return homeStars; }
    public int getAwayStars() { return awayStars; }
}

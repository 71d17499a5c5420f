/*
 * JPA entity for one castle in a war, belonging to a guild and defended by a member, tracking the
 * stars attackers have earned against it. Stars change only through setStarsEarned, which clamps
 * them. isRazed and bestCleared both read that count through WarDifficulty.
 */
package org.example.kardgame.guildwar.entity;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.Table;

import org.example.kardgame.guildwar.model.WarDifficulty;

/** One castle to conquer in a war, defended by a guild member. */
@Entity
@Table(name = "gw_castle")
public class WarCastleEntity {

    @Id @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    @Column(name = "war_id", nullable = false)
    private Long warId;

    @Column(name = "guild_id", nullable = false)
    private Long guildId;

    /** The member whose castle this is. */
    @Column(name = "defender_username", nullable = false, length = 100)
    private String defenderUsername;

    @Column(name = "defender_display_name", nullable = false, length = 100)
    private String defenderDisplayName;

    /** Display slot of the castle. */
    @Column(nullable = false)
    private int position;

    /** Stars earned against this castle so far, 0..5. */
    @Column(name = "stars_earned", nullable = false)
    private int starsEarned;

    protected WarCastleEntity() {}

    /**
     * Stars start at 0.
     */
    public WarCastleEntity(Long warId, Long guildId, String defenderUsername,
                           String defenderDisplayName, int position) {
        this.warId = warId;
        this.guildId = guildId;
        this.defenderUsername = defenderUsername;
        this.defenderDisplayName = defenderDisplayName;
        this.position = position;
    }

    /**
     * True once the count reaches WarDifficulty.MAX_STARS; because of the clamping, it can never
     * exceed that value.
     */
    public boolean isRazed() {
        return starsEarned >= WarDifficulty.MAX_STARS;
    }

    /** The toughest tier cleared so far. */
    public WarDifficulty bestCleared() {
        // The mapping from star count to tier is left entirely to WarDifficulty.forStars, so a new
        // castle asks it about 0 stars.
        return WarDifficulty.forStars(starsEarned);
    }

    public void setStarsEarned(int stars) {
        // Clamps into 0..MAX_STARS: setStarsEarned(-2) stores 0, and any value above MAX_STARS
        // stores MAX_STARS, so callers can pass an unchecked sum.
        this.starsEarned = Math.max(0, Math.min(WarDifficulty.MAX_STARS, stars));
    }

    public Long getId() { return id; }
    public Long getWarId() { return warId; }
    public Long getGuildId() { return guildId; }
    public String getDefenderUsername() { return defenderUsername; }
    public String getDefenderDisplayName() { return defenderDisplayName; }
    public int getPosition() { return position; }
    public int getStarsEarned() { return starsEarned; }
}

/*
 * JPA entity recording one attack: the war and castle, the attacker and their guild, the
 * difficulty, and which defender stat was scaled. It also records whether the attack was won and
 * how many stars it gained. The constructor reads the castle's id and display name and stamps the
 * time, so the record is complete once built.
 */
package org.example.kardgame.guildwar.entity;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.EnumType;
import jakarta.persistence.Enumerated;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.Table;

import java.time.Instant;

import org.example.kardgame.guildwar.model.ScaledStat;
import org.example.kardgame.guildwar.model.WarDifficulty;

/** Record of one attack on a castle. */
@Entity
@Table(name = "gw_attack")
public class WarAttackEntity {

    @Id @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    @Column(name = "war_id", nullable = false)
    private Long warId;

    @Column(name = "castle_id", nullable = false)
    private Long castleId;

    /** Copied from the castle at attack time. */
    @Column(name = "defender_display_name", nullable = false, length = 100)
    private String defenderDisplayName;

    @Column(name = "attacker_username", nullable = false, length = 100)
    private String attackerUsername;

    @Column(name = "attacker_guild_id", nullable = false)
    private Long attackerGuildId;

    @Enumerated(EnumType.STRING)
    @Column(nullable = false, length = 20)
    private WarDifficulty difficulty;

    /** Which of the defender's stats was scaled for this fight. */
    @Enumerated(EnumType.STRING)
    @Column(name = "scaled_stat", length = 20)
    private ScaledStat scaledStat;

    @Column(nullable = false)
    private boolean won;

    /**
     * Stored as given; nothing here checks the value against won or the castle's running total.
     */
    @Column(name = "stars_gained", nullable = false)
    private int starsGained;

    @Column(name = "attacked_at", nullable = false)
    private Instant attackedAt;

    protected WarAttackEntity() {}

    /**
     * The castle must already be persisted. Its id is generated by the database, so an unsaved
     * castle gives a null castleId, which the non-null column rejects on insert.
     */
    public WarAttackEntity(Long warId, WarCastleEntity castle, String attackerUsername,
                           Long attackerGuildId, WarDifficulty difficulty, ScaledStat scaledStat,
                           boolean won, int starsGained) {
        this.warId = warId;
        this.castleId = castle.getId();
        this.defenderDisplayName = castle.getDefenderDisplayName();
        this.attackerUsername = attackerUsername;
        this.attackerGuildId = attackerGuildId;
        this.difficulty = difficulty;
        // May be null, as its column allows.
        this.scaledStat = scaledStat;
        this.won = won;
        this.starsGained = starsGained;
        // The time is taken when the object is built, not when it is saved.
        this.attackedAt = Instant.now();
    }

    public Long getId() { return id; }
    public Long getWarId() { return warId; }
    public Long getCastleId() { return castleId; }
    public String getDefenderDisplayName() { return defenderDisplayName; }
    public String getAttackerUsername() { return attackerUsername; }
    public Long getAttackerGuildId() { return attackerGuildId; }
    public WarDifficulty getDifficulty() { return difficulty; }
    public ScaledStat getScaledStat() { return scaledStat; }
    public boolean isWon() { return won; }
    public int getStarsGained() { return starsGained; }
    public Instant getAttackedAt() { return attackedAt; }
}

/*
 * Maps one player_profile row per user, keyed by user_id, holding the skill point pool, the
 * dev-mode flag and the equipped class id. The setters store values exactly as given, with no
 * range or consistency checks in this class.
 */
package org.example.kardgame.skilltree.persistence;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.Id;
import jakarta.persistence.Table;

/**
 * Per-user progression profile: skill point pool, dev-mode flag, and the
 * currently-equipped class.
 */
@Entity
@Table(name = "player_profile")
public class PlayerProfile {

    @Id
    @Column(name = "user_id")
    private Long userId;

    @Column(name = "skill_points", nullable = false)
    private int skillPoints;

    @Column(name = "dev_mode", nullable = false)
    private boolean devMode;

    /** The equipped class; null = no class equipped. */
    @Column(name = "equipped_class_id", length = 64)
    private String equippedClassId;

    protected PlayerProfile() { /* JPA */ }

    /**
     * equippedClassId is not set here, so a newly built profile starts with no class equipped.
     */
    public PlayerProfile(long userId, int skillPoints, boolean devMode) {
        this.userId = userId;
        this.skillPoints = skillPoints;
        this.devMode = devMode;
    }

    public Long getUserId() { return userId; }
    public int getSkillPoints() { return skillPoints; }
    public boolean isDevMode() { return devMode; }
    public String getEquippedClassId() { return equippedClassId; }
    /**
     * Any int is stored, negatives included; no check is made here.
     */
    public void setSkillPoints(int skillPoints) { this.skillPoints = skillPoints; }
    public void setDevMode(boolean devMode) { this.devMode = devMode; }
    public void setEquippedClassId(String classId) { this.equippedClassId = classId; }
}

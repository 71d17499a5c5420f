/*
 * Persists a registered user through JPA: login name, password hash, creation time, avatar, five
 * currency balances, two progress counters and experience. Usernames are unique at the database
 * level through uk_user_accounts_username. The currency getters return their Integer values as
 * stored, null included, while the challenge, tower and exp getters turn null into 0. publicView()
 * returns a new instance that is not persisted, so its id, balances and creation time read as
 * null.
 */
package org.example.kardgame.auth.model;

import com.fasterxml.jackson.annotation.JsonIgnore;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.Table;
import jakarta.persistence.UniqueConstraint;

import java.time.Instant;

/**
 * A registered account. {@link #passwordHash} is excluded from JSON and from
 * {@link #publicView()}.
 */
@Entity
@Table(name = "user_accounts",
        uniqueConstraints = @UniqueConstraint(name = "uk_user_accounts_username",
                columnNames = "username"))
public class UserAccount {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    @Column(nullable = false, length = 32)
    private String username;

    @Column(name = "password_hash", nullable = false, length = 200)
    @JsonIgnore
    private String passwordHash;

    /**
     * updatable=false keeps JPA from writing this column in updates, so the value stamped at
     * construction stays.
     */
    @Column(name = "created_at", nullable = false, updatable = false)
    private Instant createdAt;

    @Column(length = 40)
    private String avatar;

    private Integer gold;
    private Integer gems;
    private Integer rubies;
    private Integer crystals;
    private Integer honor;

    @Column(name = "challenge_cleared")
    private Integer challengeCleared;

    @Column(name = "tower_cleared")
    private Integer towerCleared;

    /**
     * Null until setExp runs. getExp reports 0 then, which PlayerLevel.forExp maps to level 1
     * because totalFor(2) is 100.
     */
    private Integer exp;

    /**
     * Used by JPA and by publicView, and sets nothing, not even createdAt.
     */
    protected UserAccount() {
    }

    /**
     * Sets only the name, hash and creation time; balances, counters, exp and avatar begin as
     * null.
     */
    public UserAccount(String username, String passwordHash) {
        this.username = username;
        this.passwordHash = passwordHash;
        this.createdAt = Instant.now();
    }

    /** Public projection: only username, avatar and exp. */
    public UserAccount publicView() {
        // Built with the no-arg constructor, so createdAt, challengeCleared and towerCleared are
        // unset and the view's progress getters read 0.
        UserAccount view = new UserAccount();
        view.username = this.username;
        view.avatar = this.avatar;
        view.exp = this.exp;
        return view;
    }

    public Long getId() {
        return id;
    }

    public String getUsername() {
        return username;
    }

    public String getPasswordHash() {
        return passwordHash;
    }

    public Instant getCreatedAt() {
        return createdAt;
    }

    public String getAvatar() {
        return avatar;
    }

    public Integer getGold() {
        return gold;
    }

    public Integer getGems() {
        return gems;
    }

    public Integer getRubies() {
        return rubies;
    }

    public Integer getCrystals() {
        return crystals;
    }

    public Integer getHonor() {
        return honor;
    }

    /** Challenge stages cleared; 0 when unset. */
    public int getChallengeCleared() {
        return challengeCleared == null ? 0 : challengeCleared;
    }

    public void setChallengeCleared(int cleared) {
        this.challengeCleared = cleared;
    }

    /** Tower floors cleared; 0 when unset. */
    public int getTowerCleared() {
        return towerCleared == null ? 0 : towerCleared;
    }

    public void setTowerCleared(int cleared) {
        this.towerCleared = cleared;
    }

    public int getExp() {
        return exp == null ? 0 : exp;
    }

    public void setExp(int exp) {
        this.exp = exp;
    }

    /**
     * Replaces all five balances in one call; because the arguments are ints, none of these fields
     * can be null afterwards.
     */
    public void setWallet(int gold, int gems, int rubies, int crystals, int honor) {
        this.gold = gold;
        this.gems = gems;
        this.rubies = rubies;
        this.crystals = crystals;
        this.honor = honor;
    }

    public void setAvatar(String avatar) {
        this.avatar = avatar;
    }

    public void setPasswordHash(String passwordHash) {
        this.passwordHash = passwordHash;
    }
}

/*
 * Holds guild-war tunables as Spring-injected properties; each one uses the default after the
 * colon in its @Value when the property is absent. Other services read the values through getters,
 * and a few setters change them at runtime. Those changes live only in this bean and are replaced
 * by the configured values when the application next starts. tokensDraw and the admin set are
 * computed on every call rather than stored.
 */
package org.example.kardgame.guildwar.service;

import java.util.Arrays;
import java.util.Set;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

/**
 * Every guild-war tunable in one place. The admin allowlist is the
 * {@code guildwar.admin-users} property — change who can administer without a
 * code change.
 */
@Component
public class GuildWarSettings {

    /**
     * Comma-separated usernames that get guild-war admin rights.
     */
    @Value("${guildwar.admin-users:warden,admin}")
    private String adminUsers;

    /**
     * Members per guild.
     */
    @Value("${guildwar.guild-size:50}")
    private int guildSize;

    /**
     * Attack allowance per member per war; never below 0.
     */
    @Value("${guildwar.attacks-per-member:0}")
    private int attacksPerMember;

    /**
     * When true the defenders' scaling is rolled afresh on every attempt instead of
     * being seeded from the castle and difficulty. Default off.
     */
    @Value("${guildwar.reroll-scaling-each-attempt:false}")
    private boolean rerollScalingEachAttempt;

    /**
     * Creatures a war deck holds.
     */
    @Value("${guildwar.war-deck-size:30}")
    private int warDeckSize;

    /**
     * Copies of any one creature allowed in a war deck.
     */
    @Value("${guildwar.war-deck-max-copies:2}")
    private int warDeckMaxCopies;

    /**
     * Creatures a war deck needs before it may DEFEND a castle.
     */
    @Value("${guildwar.war-deck-min-to-defend:5}")
    private int warDeckMinToDefend;

    /**
     * Whether war decks may only hold cards the player owns. Defaults to off.
     */
    @Value("${guildwar.war-deck-requires-ownership:false}")
    private boolean warDeckRequiresOwnership;

    /**
     * Tokens paid for winning the war.
     */
    @Value("${guildwar.tokens-winner:500}")
    private int tokensWinner;

    /**
     * Tokens paid to the losing guild; tokensDraw is derived from it.
     */
    @Value("${guildwar.tokens-loser:200}")
    private int tokensLoser;

    /**
     * Tokens paid for a draw: the midpoint of the winner and loser payouts.
     */
    public int tokensDraw() {
        // Integer division rounds down: 500 and 200 give 350, and 501 and 200 also give 350.
        return (tokensWinner + tokensLoser) / 2;
    }

    /**
     * Tokens earned per banked castle star.
     */
    @Value("${guildwar.tokens-per-star:10}")
    private int tokensPerStar;

    /**
     * How many cards the shop offers each day.
     */
    @Value("${guildwar.shop-offer-count:6}")
    private int shopOfferCount;

    /**
     * Test fixture guild names — one home, one away.
     */
    @Value("${guildwar.test-home-guild:Sephirot Ascendant}")
    private String testHomeGuild;

    /**
     * The away counterpart of testHomeGuild.
     */
    @Value("${guildwar.test-away-guild:Dominion of the Nile}")
    private String testAwayGuild;

    /**
     * True when {@code username} administers guild war.
     */
    public boolean isAdmin(String username) {
        // Both sides are trimmed and lowercased before comparing, so " Warden " matches an entry
        // typed as "WARDEN"; a null name is never an admin.
        return username != null && admins().contains(username.trim().toLowerCase());
    }

    public Set<String> admins() {
        // The CSV is parsed again on every call, so setAdminUsers takes effect at once. Blank
        // entries are dropped, so "a,,b" yields {a, b} and an empty CSV yields no admins.
        return Arrays.stream(adminUsers.split(",")).map(s -> s.trim().toLowerCase())
                .filter(s -> !s.isEmpty()).collect(Collectors.toSet());
    }

    public int guildSize() {
        return guildSize;
    }

    public int attacksPerMember() {
        return attacksPerMember;
    }

    public boolean rerollScalingEachAttempt() {
        return rerollScalingEachAttempt;
    }

    public int warDeckSize() {
        return warDeckSize;
    }

    public int warDeckMaxCopies() {
        return warDeckMaxCopies;
    }

    public int warDeckMinToDefend() {
        return warDeckMinToDefend;
    }

    public boolean warDeckRequiresOwnership() {
        return warDeckRequiresOwnership;
    }

    public int tokensWinner() {
        return tokensWinner;
    }

    public int tokensLoser() {
        return tokensLoser;
    }

    public int tokensPerStar() {
        return tokensPerStar;
    }

    public int shopOfferCount() {
        return shopOfferCount;
    }

    public String testHomeGuild() {
        return testHomeGuild;
    }

    public String testAwayGuild() {
        return testAwayGuild;
    }

    /**
     * Raw admin allowlist CSV, exactly as configured.
     */
    public String adminUsers() {
        return adminUsers;
    }

    /**
     * Runtime setters — let an admin retune wars without editing configuration.
     */
    public void setAttacksPerMember(int count) {
        // Clamped at zero, so -3 stores 0; larger values are kept as given.
        this.attacksPerMember = Math.max(0, count);
    }

    /**
     * WarDeckScaler reads this flag on every roll, so a change applies to the next attack
     * prepared.
     */
    public void setRerollScalingEachAttempt(boolean enabled) {
        this.rerollScalingEachAttempt = enabled;
    }

    public void setWarDeckRequiresOwnership(boolean enabled) {
        this.warDeckRequiresOwnership = enabled;
    }

    /**
     * Lowercases and trims at read time, so the stored CSV is whatever was typed.
     */
    public void setAdminUsers(String csv) {
        // Null is stored as an empty string, so admins() returns an empty set and isAdmin is false
        // for everyone, with no failure on split.
        this.adminUsers = csv == null ? "" : csv;
    }
}

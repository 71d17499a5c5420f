/*
 * Defines five difficulty rungs, each pairing a star payout with a defender stat multiplier, a
 * display name and a colour. It answers which rung pays a given star count and which rungs lie
 * above a castle's current stars.
 */
package org.example.kardgame.guildwar.model;

import java.util.ArrayList;
import java.util.List;

/**
 * The fixed difficulty ladder. A difficulty is the number of stars earned for
 * clearing it.
 */
public enum WarDifficulty {
    /**
     * NORMAL's multiplier of 1.00 is why WarDeckScaler rolls no buff for it; each higher rung pays
     * one more star.
     */
    NORMAL("Normal", 1, 1.00, "#8A9BA8"),
    HARD("Hard", 2, 1.25, "#4E9A5A"),
    EXPERT("Expert", 3, 1.55, "#3C7DC4"),
    NIGHTMARE("Nightmare", 4, 1.90, "#8B5BC4"),
    APOCALYPSE("Apocalypse", 5, 2.30, "#C4452F");

    /**
     * Stars on offer per castle.
     */
    public static final int MAX_STARS = 5;

    private final String displayName;
    private final int stars;
    private final double statMultiplier;
    private final String hexColor;

    WarDifficulty(String displayName, int stars, double statMultiplier, String hexColor) {
        this.displayName = displayName;
        this.stars = stars;
        this.statMultiplier = statMultiplier;
        this.hexColor = hexColor;
    }

    public int stars() {
        return stars;
    }

    public double statMultiplier() {
        return statMultiplier;
    }

    public String displayName() {
        return displayName;
    }

    /**
     * The difficulty's display colour as a hex string.
     */
    public String hexColor() {
        return hexColor;
    }

    /**
     * The difficulty that pays {@code stars} on a castle, or null if none does.
     */
    public static WarDifficulty forStars(int stars) {
        // Scans in declaration order: forStars(3) gives EXPERT, while 0 or 6 match nothing and
        // give null.
        for (WarDifficulty difficulty : values()) {
            if (difficulty.stars == stars) {
                return difficulty;
            }
        }
        return null;
    }

    /**
     * Difficulties an attacker may still attempt on a castle already worth this
     * many stars — the ladder only climbs.
     */
    public static List<WarDifficulty> remainingAfter(int starsAlreadyEarned) {
        List<WarDifficulty> out = new ArrayList<>();
        for (WarDifficulty difficulty : values()) {
            // The comparison is strictly greater, so remainingAfter(2) lists EXPERT to APOCALYPSE,
            // remainingAfter(0) lists all five, and a castle at 5 stars gets an empty list.
            if (difficulty.stars > starsAlreadyEarned) {
                out.add(difficulty);
            }
        }
        return out;
    }
}

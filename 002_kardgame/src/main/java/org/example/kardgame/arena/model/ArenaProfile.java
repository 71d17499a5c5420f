package org.example.kardgame.arena.model;

import com.fasterxml.jackson.annotation.JsonCreator;

/**
 * A single arena identity: the local player, an ally, or an enemy.
 */
public class ArenaProfile {

    private final String username;
    private final ArenaFormat format;
    private final boolean bot;

    private int rating;
    private int wins;
    private int losses;
    private int streak;
    private int bestRating;
    private ArenaAvatar avatar;

    /** A fresh ladder entry, sitting at the starting rating. */
    @JsonCreator
    public ArenaProfile(String username, ArenaFormat format, boolean bot) {
        // Jackson builds profiles through this constructor, so they start at STARTING_RATING with
        // the default avatar.
        this(username, format, bot, RankTier.STARTING_RATING, ArenaAvatar.DEFAULT);
    }

    /** An entry with a given rating and avatar; a negative rating is clamped to 0. */
    public ArenaProfile(String username, ArenaFormat format, boolean bot, int rating, ArenaAvatar avatar) {
        this.username = username;
        this.format = format;
        this.bot = bot;
        // Clamped to 0 here and in restore; the best rating starts equal to the clamped rating.
        this.rating = Math.max(0, rating);
        this.bestRating = this.rating;
        // A null avatar becomes DEFAULT, the same rule setAvatar keeps.
        this.avatar = avatar == null ? ArenaAvatar.DEFAULT : avatar;
    }

    public String getUsername() { return username; }
    public ArenaFormat getFormat() { return format; }
    public boolean isBot() { return bot; }
    public ArenaAvatar getAvatar() { return avatar; }
    public void setAvatar(ArenaAvatar a) { this.avatar = (a == null) ? ArenaAvatar.DEFAULT : a; }
    public int getRating() { return rating; }
    public RankTier getTier() { return RankTier.forRating(rating); }
    public int getWins() { return wins; }
    public int getLosses() { return losses; }
    /** Current streak: positive wins in a row, negative losses in a row. */
    public int getStreak() { return streak; }
    public int getBestRating() { return bestRating; }
    public int getMatches() { return wins + losses; }

    public double getWinRate() {
        int played = getMatches();
        // No matches gives 0 rather than dividing by zero.
        return played == 0 ? 0 : (double) wins / played;
    }

    public double getTierProgress() { return getTier().progress(rating); }

    /** Fold a settled result into the record. */
    public void apply(RatingChange change) {
        // The rating is taken from change.after() as given; the best rating only ever rises.
        rating = change.after();
        bestRating = Math.max(bestRating, rating);
        if (change.won()) {
            wins++;
            // A win extends a winning run or restarts it at 1: streak 2 becomes 3, streak −3
            // becomes 1.
            streak = streak >= 0 ? streak + 1 : 1;
        } else {
            losses++;
            // A loss mirrors it: −2 becomes −3, and 0 or any winning streak becomes −1.
            streak = streak <= 0 ? streak - 1 : -1;
        }
    }

    /** Restore counters directly without replaying history. */
    public void restore(int rating, int wins, int losses, int streak, int bestRating) {
        // Only rating is clamped; wins, losses and streak are stored as given, and best is raised
        // to at least the rating.
        this.rating = Math.max(0, rating);
        this.wins = wins;
        this.losses = losses;
        this.streak = streak;
        this.bestRating = Math.max(this.rating, bestRating);
    }

    public String summary() {
        return username + " — " + getTier().getDisplayName() + " " + rating
                + " (" + wins + "W/" + losses + "L)";
    }
}

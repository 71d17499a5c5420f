package org.example.kardgame.reputation.service;

import java.util.List;
import java.util.Map;

import org.example.kardgame.api.Me;
import org.example.kardgame.api.RemoteApi;
import org.example.kardgame.gameplay.model.card.CreatureCard;
import org.example.kardgame.gameplay.model.combat.RepBonus;
import org.example.kardgame.gameplay.model.enums.CardRank;
import org.example.kardgame.gameplay.model.enums.races.CreatureRace;
import org.example.kardgame.gameplay.model.spell.mythos.SkillClass;
import org.example.kardgame.reputation.model.RepLevels;
import org.example.kardgame.reputation.model.RepMilestone;
import org.example.kardgame.reputation.model.RepTrack;
import org.example.kardgame.shop.model.CardInventory;
import org.example.kardgame.shop.model.Currency;
import org.example.kardgame.shop.model.PlayerWallet;

/**
 * The reputation system's player-facing API: standings, milestone state and the shop, plus claiming and
 * buying. {@link org.example.kardgame.api.Me} scopes calls to the session user.
 */
@RemoteApi
public interface ReputationService {

    /** The reputation level at which shop cards of this rank unlock. */
    static int unlockLevel(CardRank rank) {
        // The switch is exhaustive over CardRank, so a new rank fails to compile until it gets an
        // unlock level.
        return switch (rank) {
            case COMMON -> 7;
            case UNCOMMON -> 14;
            case RARE -> 21;
            case EPIC -> 28;
            case LEGENDARY -> 42;
            case GODLIKE -> 50;
        };
    }

    // --- Milestones ---

    /** One track's standing as the UI sees it. */
    record Standing(RepTrack track, long points, int level, int claimedMask) {
        /** Current earn rate percent at this level (0.4%/level → 20% at the cap). */
        public double ratePct() { return RepLevels.ratePct(level); }
        /** Points at the start of the level you hold / start of the next level. */
        public long levelStart() { return RepLevels.totalFor(level); }
        /**
         * totalFor clamps at MAX_LEVEL, so at the cap this equals levelStart() and the bar spans
         * zero points.
         */
        public long nextLevelAt() { return RepLevels.totalFor(level + 1); }
        /**
         * Uses >= so a level above the cap still counts as maxed.
         */
        public boolean maxed() { return level >= RepLevels.MAX_LEVEL; }
        /**
         * Reads the same bit layout as ReputationRow's claimed mask, RepMilestone.bit().
         */
        public boolean claimed(RepMilestone m) { return (claimedMask & m.bit()) != 0; }
        /**
         * This depends only on level reached and the claim bit. Points beyond the milestone
         * threshold don't matter, and a claimed milestone is never claimable again.
         */
        public boolean claimable(RepMilestone m) { return level >= m.level && !claimed(m); }
    }

    /** Every track with the player's standing. */
    List<Standing> standings(@Me String username);

    /** One track's standing. */
    Standing standing(@Me String username, RepTrack track);

    /** Count of reached, unclaimed milestones across all tracks. */
    int readyCount(@Me String username);

    /** Claim a milestone on a track into the player's wallet and inventory. */
    String claim(@Me String username, RepTrack track, RepMilestone m, PlayerWallet wallet, CardInventory inventory);

    /** Text describing a milestone's rewards on a track. */
    String describe(RepTrack track, RepMilestone m);

    // --- Shop ---

    /** Push the player's rates into the combat store (RepBonus). */
    default void publish(String username) {
        // Rates are computed first and then pushed whole into RepBonus, so the combat store gets
        // the race and class maps together.
        Rates r = rates(username);
        RepBonus.set(r.race(), r.cls());
    }

    /** One shop offer: the card, its key, its unlock level, and its price. */
    record Offer(CreatureCard card, String key, int unlockLevel, Currency currency, int price) {}

    /** Per-track rates keyed by the track enums. */
    record Rates(Map<CreatureRace, Double> race, Map<SkillClass, Double> cls) {}

    /** One race's shop shelf. */
    List<Offer> shelf(CreatureRace race);

    /** Buys a shop offer with the player's wallet into the inventory. */
    String buy(@Me String username, Offer offer, PlayerWallet wallet, CardInventory inventory);

    /** The player's current earn rates across all tracks. */
    Rates rates(@Me String username);
}

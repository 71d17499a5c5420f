package org.example.kardgame.seaport.service;

import java.time.Duration;
import java.time.Instant;
import java.util.concurrent.ThreadLocalRandom;

import org.example.kardgame.api.Me;
import org.example.kardgame.api.RemoteApi;
import org.example.kardgame.seaport.model.Expedition;
import org.example.kardgame.seaport.model.SeaportState;
import org.example.kardgame.shop.model.PlayerWallet;

/** Idle expeditions — collect results based on time away. */
@RemoteApi
public interface SeaportService {

    /** Idle time after which a sortie qualifies for a bonus. */
    Duration BONUS_AFTER = Duration.ofMinutes(10);

    SeaportState state(@Me String player);

    /** The uncollected haul this state has earned as of {@code now}. */
    Haul haul(SeaportState state, Instant now);

    /** Spend haul on a ship upgrade; returns a message for the UI. */
    String upgrade(@Me String player, PlayerWallet wallet);

    /** Start a new expedition; returns a message for the UI. */
    String sail(@Me String player, Expedition expedition);

    /** Claim the uncollected haul into the wallet; returns a message for the UI. */
    String collect(@Me String player, PlayerWallet wallet);

    /** A fleet's booty: experience, gold and crystals. */
    record Haul(int exp, int gold, int crystals) {
        /** Each amount raised by {@code pct} percent, rounded down. */
        Haul times(int pct) {
            // Each amount rounds down on its own, e.g. gold 250 at pct 25 gives 250 + 62 = 312.
            return new Haul(exp + exp * pct / 100, gold + gold * pct / 100,
                    crystals + crystals * pct / 100);
        }
    }

    /** Luck tier rolled on a bonus sortie — widens the payout. */
    enum Rating {
        SUCCESS("Success", 0, 55), A("A rate", 25, 25), AA("AA rate", 75, 15), AAA("AAA rate", 150, 5);

        public final String label;
        /** Extra payout percentage. */
        public final int bonusPct;
        private final int weight;

        Rating(String label, int bonusPct, int weight) {
            this.label = label;
            this.bonusPct = bonusPct;
            this.weight = weight;
        }

        /**
         * The weights sum to 100 (55+25+15+5), so every r from 0 to 99 lands in a tier. For
         * example r = 85 passes SUCCESS (30 left) and A (5 left), then 5 < 15 picks AA.
         */
        static Rating roll() {
            int r = ThreadLocalRandom.current().nextInt(100);
            for (Rating x : values()) {
                if (r < x.weight) {
                    return x;
                }
                r -= x.weight;
            }
            // Reached only if the weights sum to less than 100.
            return SUCCESS;
        }
    }
}

package org.example.kardgame.campaign.model;

import java.util.ArrayList;
import java.util.List;

import org.example.kardgame.gameplay.controller.BotDifficulty;

/**
 * A node on a campaign route map: a story stage or a side farm, with a fixed
 * position on the campaign's {@link MapShape} and a stable id.
 */
public record CampaignNode(
        Campaign campaign,
        Campaign.Route route,
        int index,
        Kind kind,
        int stage,
        int elite,
        String title,
        String boss,
        double x,          // overview position
        double y,
        List<Trophy> trophies) {

    /**
     * The {@link #STORY} stage advances the route; {@link #FARM} and
     * {@link #ELITE} nodes are side farms, the elite one harder.
     */
    public enum Kind {
        STORY("Story stage"),
        FARM("Material farm"),
        ELITE("Elite farm");

        private final String label;

        Kind(String label) { this.label = label; }

        public String label() { return label; }
    }

    /**
     * Secondary objectives of a story stage: stars say you won, trophies say how.
     */
    public enum Trophy {
        SWIFT("Win within 12 rounds"),
        UNSCATHED("Finish with 75% life or more"),
        FLAWLESS("Finish at full life");

        private final String goal;

        Trophy(String goal) { this.goal = goal; }

        public String goal() { return goal; }

        /**
         * Both thresholds are inclusive. FLAWLESS fails after any lost life; fractions above 1
         * still count.
         */
        public boolean met(int rounds, double lifeFraction) {
            return switch (this) {
                case SWIFT -> rounds <= 12;
                case UNSCATHED -> lifeFraction >= 0.75;
                case FLAWLESS -> lifeFraction >= 1.0;
            };
        }
    }

    /** Shown per star, in order. Star 1 is always a win. */
    public static final String[] STAR_GOALS = {
            "Win",
            "Finish with half your life or more",
            "Win within 20 rounds"
    };

    /** Stars earned from the fight facts of a win — star 1 is just clearing it. */
    public static int stars(int rounds, double lifeFraction) {
        // Gives 1 to 3 and assumes a win, since nothing here checks one. 18 rounds at 40% life
        // earns 2 stars.
        return 1 + (lifeFraction >= 0.5 ? 1 : 0) + (rounds <= 20 ? 1 : 0);
    }

    /** Kinds of the two side nodes following each story stage but the last. */
    private static final Kind[][] GAPS = {
            {Kind.FARM, Kind.FARM},
            {Kind.FARM, Kind.ELITE},
            {Kind.FARM, Kind.ELITE},
            {Kind.ELITE, Kind.FARM},
            {Kind.FARM, Kind.ELITE},
            {Kind.FARM, Kind.ELITE}
    };

    /** Number of trophies offered by each story stage. */
    private static final int[] TROPHIES = {2, 2, 3, 1, 2, 1, 2};

    /** Names of the farm and elite nodes, handed out in route order. */
    private static final String[] FARMS = {"Scrap Field", "Ash Road", "Old Camp", "Broken Bridge", "Dry Well", "Lost Cart", "Burnt Shrine"};
    private static final String[] ELITES = {"Sealed Vault", "Warlord's Cache", "Black Altar", "Reliquary", "Throne Shard"};

    /**
     * The route laid onto the campaign's shape: every third slot is a story
     * stage, the two after it are side nodes.
     */
    public static List<CampaignNode> rail(Campaign c, Campaign.Route r) {
        // The layout size sets the node count. GAPS has six rows and TROPHIES seven entries, so at
        // most 19 slots (7 story, 12 side) stay in range. FARMS and ELITES hold exactly the 7 farm
        // and 5 elite slots GAPS produces.
        List<double[]> at = c.shape().layout();
        List<CampaignNode> out = new ArrayList<>();
        int farms = 0, elites = 0;
        for (int i = 0; i < at.size(); i++) {
            int stage = i / 3;
            double x = at.get(i)[0], y = at.get(i)[1];
            if (kindAt(i) == Kind.STORY) {
                // Takes the first N trophies in declaration order; 3 gives SWIFT, UNSCATHED and
                // FLAWLESS.
                List<Trophy> t = List.of(Trophy.values()).subList(0, TROPHIES[stage]);
                // elite is -1 on every node but ELITE.
                out.add(new CampaignNode(c, r, i, Kind.STORY, stage, -1,
                        c.title(r, stage), c.boss(r, stage), x, y, t));
            } else if (kindAt(i) == Kind.FARM) {
                out.add(new CampaignNode(c, r, i, Kind.FARM, stage, -1,
                        FARMS[farms++], null, x, y, List.of()));
            } else {
                // Counts elites along the route, 0 to 4, and indexes ELITES.
                int e = elites++;
                out.add(new CampaignNode(c, r, i, Kind.ELITE, stage, e,
                        ELITES[e], null, x, y, List.of()));
            }
        }
        return out;
    }

    /** The kind of node at a route slot. */
    public static Kind kindAt(int index) {
        int gap = index % 3;
        // Slot 0, 3, 6 … is a story stage. Slot 4 reads GAPS[1][0], which is FARM, and slot 5
        // reads GAPS[1][1], which is ELITE.
        return gap == 0 ? Kind.STORY : GAPS[index / 3][gap - 1];
    }

    /** Unique per campaign, route and slot. */
    public String id() { return campaign.name() + "/" + route.name() + "/" + index; }

    public int staminaCost() {
        return switch (kind) {
            case STORY -> 10;
            case FARM -> 6;
            case ELITE -> 12;
        };
    }

    public int enemyLife() {
        int base = 20 + stage * 5 + (route == Campaign.Route.DARK ? 20 : 0);
        return Math.max(100, switch (kind) {
            // The final story boss gets extra life.
            case STORY -> base + (stage == 6 ? 15 : 0);
            case FARM -> Math.max(15, base - 10);
            case ELITE -> base + 10;
        });
    }

    /** Bot strength grows with the stage, the dark route and elite nodes. */
    public BotDifficulty level() {
        // Example: dark stage 2 elite is 2 + 3 + 2 = 7, so HARD. Light stage 1 elite is 3, so
        // MEDIUM.
        int tier = stage + (route == Campaign.Route.DARK ? 3 : 0) + (kind == Kind.ELITE ? 2 : 0);
        return tier < 2 ? BotDifficulty.EASY
                : tier < 5 ? BotDifficulty.MEDIUM
                : BotDifficulty.HARD;
    }

    /** Cards cut from the deck: one per two stages, two more on the dark route,
     *  one more on elites, at most four. */
    public int deckCut() {
        // stage / 2 uses integer division. Dark stage 5 elite is 2 + 2 + 1 = 5, capped to 4.
        return Math.min(4, stage / 2 + (route == Campaign.Route.DARK ? 2 : 0)
                + (kind == Kind.ELITE ? 1 : 0));
    }
}

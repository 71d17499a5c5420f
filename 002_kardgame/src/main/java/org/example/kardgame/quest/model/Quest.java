/*
 * Defines the fixed catalogue of quests. Each constant carries its chain, texts, EXP and gold
 * reward, an unmodifiable material map, optional gear, and a goal: a counting function over Facts
 * plus the count that completes it. Callers build a Facts snapshot (the account, campaign
 * progress, tutorial marks and the names of quests already claimed) and call have for progress and
 * done for completion. The story, mark and challenge helpers turn a yes/no check into a 0-or-1
 * count with need 1. Tower, level, star and ascension goals clamp a running total at need, so
 * progress never reads past the target.
 */
package org.example.kardgame.quest.model;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.function.ToIntFunction;

import org.example.kardgame.auth.model.PlayerLevel;
import org.example.kardgame.auth.model.UserAccount;
import org.example.kardgame.battleroom.model.ChallengeStage;
import org.example.kardgame.campaign.model.Campaign;
import org.example.kardgame.campaign.model.Equipment;
import org.example.kardgame.campaign.model.Material;
import org.example.kardgame.campaign.service.CampaignProgress;

/**
 * Every quest in the realm, grouped by chain.
 *
 * <p>Quests are a {@link Chain#BEGINNER} tutorial, the mainline, and side quests.</p>
 *
 * <p>Each quest declares what it checks against itself rather than being wired to events, which means
 * a fact that is already true when the quest is first looked at - a hero that is already Level 5, say -
 * counts. Tutorial steps that cannot be read off saved state are checked through {@link TutorialMark}s.</p>
 */
public enum Quest {

    // The path ===========================================================

    WELCOME(Chain.BEGINNER, "Welcome to Asmodeus", "Finish or skip the town tour",
            "The Steward has walked you round the capital. Every door in it is already open to you.",
            50, 200, items(),
            mark(TutorialMark.TOUR)),

    /**
     * Completes once DECK_SAVED is in the mark set, which TutorialMark ties to the
     * DeckStorage.store call.
     */
    YOUR_GRIMOIRE(Chain.BEGINNER, "Your Grimoire", "Save a deck in the Grimoire",
            "Open the Grimoire from the home bar, pick the cards you want to fight with and save the deck.",
            80, 200, items(),
            mark(TutorialMark.DECK_SAVED)),

    /**
     * Counts from the claimed set, not from campaign progress. Clearing the stage leaves this at 0
     * until LAST_CLEAR_SKY itself has been claimed. The string must equal that constant's name
     * exactly. This is the only constant built with the gear constructor.
     */
    RIDE_OUT(Chain.BEGINNER, "Ride Out", "Clear Malkuth stage 1 and claim the Main quest \"The Last Clear Sky\"",
            "Open the Campaign from the home bar and win Malkuth's first stage. Then come back to this log "
                    + "and claim the Main quest it finishes.",
            100, 300, items(), Equipment.WANDERER_WEAPON,
            f -> f.claimed().contains("LAST_CLEAR_SKY") ? 1 : 0, 1),

    /**
     * Completes on the GEAR_EQUIPPED mark, not on any equipment state read from the account.
     */
    STEEL_FOR_THE_HERO(Chain.BEGINNER, "Steel for the Hero", "Equip a piece of gear at the Blacksmith",
            "Take the Wanderer's Blade to the Blacksmith and put it on your hero or a champion. A full set "
                    + "wakes its bonus on your champion.",
            80, 200, items(),
            mark(TutorialMark.GEAR_EQUIPPED)),

    // The realm ==========================================================

    FRESH_BLOOD(Chain.BEGINNER, "Fresh Blood", "Buy a card or open a pack in the Shop",
            "The Shop on the home bar sells today's single cards and sealed packs. An Apprentice's Satchel "
                    + "costs 300 gold.",
            80, 300, items(),
            mark(TutorialMark.SHOP_BOUGHT)),

    /**
     * A visit mark: opening the Alchemy Lab is enough, and no transmutation is needed.
     */
    THE_ALCHEMIST(Chain.BEGINNER, "The Alchemist", "Visit the Alchemy Lab",
            "The Alchemist doesn't sell, she makes. Bring her three copies of a card and she transmutes them "
                    + "into the next rank up.",
            60, 200, items(),
            mark(TutorialMark.ALCHEMY_LAB)),

    /**
     * Tied to the CityHallService.levy call through its mark.
     */
    TAXES_OF_THE_REALM(Chain.BEGINNER, "Taxes of the Realm", "Collect a levy at City Hall",
            "City Hall collects the realm's taxes in gold and crystals. The first levy each day is free.",
            60, 200, items(),
            mark(TutorialMark.LEVY)),

    /**
     * Tied to the SeaportService.sail call through its mark.
     */
    SET_SAIL(Chain.BEGINNER, "Set Sail", "Send an expedition from the Seaport",
            "Ships from the Seaport bring back EXP, gold and crystals by the hour, whether the game is open "
                    + "or not.",
            80, 200, items(),
            mark(TutorialMark.SAILED)),

    // Battle =============================================================

    BATTLEMENTS_DRILL(Chain.BEGINNER, "Drill on the Battlements", "Enter the Battle Room",
            "The Battlements hold the Battle Room: four against four, you and your allies, for practice.",
            60, 200, items(),
            mark(TutorialMark.BATTLE_ROOM)),

    /**
     * The tower count is clamped to 1, so an account that has cleared 12 floors reads 1/1.
     */
    FIRST_FLOOR(Chain.BEGINNER, "The First Floor", "Clear Ascension Tower floor 1",
            "Fifty guardians wait in the Ascension Tower, one to a floor. Beat the first.",
            100, 300, items(),
            f -> Math.min(1, f.account().getTowerCleared()), 1),

    /**
     * Entering the Arena raises the mark, and no battle result is needed.
     */
    BLOOD_AND_SAND(Chain.BEGINNER, "Blood and Sand", "Enter the Arena",
            "The Arena runs ranked battles, two against two or four against four, for rating and Honor.",
            60, 200, items(),
            mark(TutorialMark.ARENA)),

    NAMES_ON_THE_BOARD(Chain.BEGINNER, "Names on the Board", "Look at the Ranking Board",
            "The statue in the square keeps the Arena ladders and Team Trials, where parties are led and "
                    + "helped.",
            50, 200, items(),
            mark(TutorialMark.RANKING_BOARD)),

    MARKET_DAY(Chain.BEGINNER, "Market Day", "Visit the Auction House",
            "Players and traders sell cards at the Auction House. Bids are in gems, and sales pay out in "
                    + "rubies.",
            50, 200, items(),
            mark(TutorialMark.AUCTION_HOUSE)),

    // Community ==========================================================

    SWORN_COMPANY(Chain.BEGINNER, "Sworn Company", "Visit the Guild Hall",
            "Join a guild or found your own. Guilds fight the weekly castle war and share a shop.",
            50, 200, items(),
            mark(TutorialMark.GUILD_HALL)),

    A_NAME_SPOKEN(Chain.BEGINNER, "A Name Spoken", "Open Reputation",
            "Every race and class you fight with earns renown: milestone rewards, a shop, and a little Crit "
                    + "and Block.",
            50, 200, items(),
            mark(TutorialMark.REPUTATION)),

    /**
     * The only beginner quest with zero EXP. The level from PlayerLevel.of is clamped to 5, so
     * level 3 reads 3/5 and level 8 reads 5/5.
     */
    READY_FOR_THE_REALM(Chain.BEGINNER, "Ready for the Realm", "Reach player level 5",
            "You know the town now. The Main quests carry the story from here.",
            0, 1_000, items(Material.LUCID_SHARD, 2),
            f -> Math.min(5, PlayerLevel.of(f.account())), 5),

    // Main quests ========================================================
    // These mirror Campaign and Challenge Hall stages rather than inventing their own objectives.

    LAST_CLEAR_SKY(Chain.MAIN, "The Last Clear Sky",
            "Clear Malkuth stage 1: " + Campaign.MALKUTH.title(Campaign.Route.LIGHT, 0),
            "Smog has crept over the last clear sky of Malkuth. Ride out and find where it comes from "
                    + "before the light is gone.",
            200, 500, items(Material.ASHEN_DUST, 3),
            story(Campaign.MALKUTH, Campaign.Route.LIGHT, 0)),

    /**
     * The objective text is built from ChallengeStage's title when the enum loads. The goal
     * completes once the account's challenge counter reaches 1.
     */
    IMP_WARREN(Chain.MAIN, "Into the Warren", "Clear Challenge Hall stage 1: " + ChallengeStage.IMP_WARREN.title(),
            "The imps that harried the road came from a warren under the Challenge Hall. Clear it, and learn "
                    + "how the bosses hold their lanes.",
            300, 600, items(),
            challenge(1)),

    /**
     * Stage indexes are zero-based: the objective says stage 4, while both the title lookup and
     * the goal use index 3.
     */
    SEVENTH_BRIDEGROOM(Chain.MAIN, "The Seventh Bridegroom",
            "Clear Malkuth stage 4: " + Campaign.MALKUTH.title(Campaign.Route.LIGHT, 3),
            "Six grooms have died at the altar, and the seventh is already dressed. Whatever claims them "
                    + "walks in the smog.",
            400, 800, items(Material.BOUND_EMBER, 3),
            story(Campaign.MALKUTH, Campaign.Route.LIGHT, 3)),

    /**
     * Any positive ascended-card count completes this, because it is clamped to 1.
     */
    FIRST_ASCENSION(Chain.MAIN, "Beyond the Rank", "Ascend any card once in the Grimoire",
            "Rank alone will not hold back what is coming. Take the campaign's materials to the Grimoire and "
                    + "raise a card past its limit.",
            400, 800, items(Material.LUCID_SHARD, 2),
            f -> Math.min(1, f.campaign().ascendedCards()), 1),

    /**
     * Stage 7 of the route is index 6.
     */
    ASMODEUS_UNBOUND(Chain.MAIN, "Asmodeus Unbound",
            "Clear Malkuth stage 7: " + Campaign.MALKUTH.title(Campaign.Route.LIGHT, 6),
            "The smog was a veil for a king of Hell breaking his chains. Meet Asmodeus at the pyre before "
                    + "he is whole.",
            700, 1_500, items(Material.ASCENDANT_ICHOR, 2),
            story(Campaign.MALKUTH, Campaign.Route.LIGHT, 6)),

    /**
     * Done once the challenge counter reaches 2, which also covers a player who cleared stage 3 or
     * later first.
     */
    TOMB_OF_THE_NILE(Chain.MAIN, "Gods of the Nile",
            "Clear Challenge Hall stage 2: " + ChallengeStage.TOMB_OF_THE_NILE.title(),
            "Asmodeus spoke of older powers sleeping in the Duat. The Nile's gods will only talk to someone "
                    + "who beats them.",
            800, 1_500, items(),
            challenge(2)),

    /**
     * items casts every odd argument to Material, so catalyst() must return a Material, or loading
     * this enum fails.
     */
    INTAKE_GATE(Chain.MAIN, "The Assembly Line",
            "Clear Necropolis stage 1: " + Campaign.NECROPOLIS.title(Campaign.Route.LIGHT, 0),
            "The dead of Malkuth are being carried somewhere. Follow the carts to the Necropolis and its "
                    + "intake gate.",
            900, 1_800, items(Campaign.NECROPOLIS.catalyst(), 3),
            story(Campaign.NECROPOLIS, Campaign.Route.LIGHT, 0)),

    /**
     * Done once the challenge counter is at least 3.
     */
    INFERNAL_COURT(Chain.MAIN, "The Infernal Court",
            "Clear Challenge Hall stage 3: " + ChallengeStage.INFERNAL_COURT.title(),
            "Four princes of Hell have heard your name. Stand before their court before they decide what to "
                    + "do about it.",
            1_200, 2_500, items(),
            challenge(3)),

    /**
     * The last story stage of the Necropolis Light route, index 6.
     */
    THE_EMERALD(Chain.MAIN, "The Emerald",
            "Clear Necropolis stage 7: " + Campaign.NECROPOLIS.title(Campaign.Route.LIGHT, 6),
            "At the end of the line the Necro Warlord guards the Emerald that powers it all. Shut the line "
                    + "down.",
            1_500, 3_000, items(Material.GODSPARK, 1),
            story(Campaign.NECROPOLIS, Campaign.Route.LIGHT, 6)),

    /**
     * Done once the challenge counter is at least 4.
     */
    HEROIC_SOULS(Chain.MAIN, "Called a Hero",
            "Clear Challenge Hall stage 4: " + ChallengeStage.SANCTUARY_OF_HEROIC_SOULS.title(),
            "The archangels test every soul that claims the name of hero. They have been waiting for you.",
            2_000, 4_000, items(),
            challenge(4)),

    /**
     * Only stage index 6 is tested, not the earlier rings of the spiral.
     */
    ANGUISH_SPIRAL(Chain.MAIN, "The Anguish Spiral",
            "Clear Golachab stage 7: " + Campaign.GOLACHAB.title(Campaign.Route.LIGHT, 6),
            "Something is being born at the bottom of Golachab's spiral. Go down every ring and reach it "
                    + "first.",
            2_500, 5_000, items(Campaign.GOLACHAB.catalyst(), 3),
            story(Campaign.GOLACHAB, Campaign.Route.LIGHT, 6)),

    /**
     * Done once the challenge counter is at least 5.
     */
    ABYSSAL_THRONE(Chain.MAIN, "The Abyssal Throne",
            "Clear Challenge Hall stage 5: " + ChallengeStage.ABYSSAL_THRONE.title(),
            "What waits below the Sephirot does not fight fair and does not tire. Take the throne from it.",
            3_000, 6_000, items(Material.GODSPARK, 2),
            challenge(5)),

    // Side quests ========================================================

    TOWER_FIVE(Chain.BRANCH, "Climb the Tower", "Clear Ascension Tower floor 5",
            "The Ascension Tower's guardians answer only to strength. Prove yours on the first five floors.",
            300, 600, items(),
            f -> Math.min(5, f.account().getTowerCleared()), 5),

    /**
     * The same tower counter as FIRST_FLOOR and TOWER_FIVE, clamped at 25, so 30 cleared floors
     * reads 25/25.
     */
    TOWER_TWENTY_FIVE(Chain.BRANCH, "Halfway to Heaven", "Clear Ascension Tower floor 25",
            "Halfway up, the guardians stop holding back. Keep climbing.",
            1_500, 3_000, items(Material.ASCENDANT_ICHOR, 2),
            f -> Math.min(25, f.account().getTowerCleared()), 25),

    /**
     * Clamped at 50, so progress reads as floors cleared out of 50.
     */
    TOWER_SUMMIT(Chain.BRANCH, "The Summit", "Clear Ascension Tower floor 50",
            "Fifty floors, fifty guardians. Few ever see the top.",
            3_000, 6_000, items(Material.GODSPARK, 3),
            f -> Math.min(50, f.account().getTowerCleared()), 50),

    /**
     * Light-route stars are clamped at 21, so 18 stars reads 18/21.
     */
    MALKUTH_STARS(Chain.BRANCH, "Stars Over Malkuth", "Earn all 21 stars on Malkuth's Light route",
            "Win every Malkuth stage cleanly and quickly, and the Dark route opens.",
            600, 1_200, items(Material.LUCID_SHARD, 2),
            f -> Math.min(21, f.campaign().routeStars(Campaign.MALKUTH, Campaign.Route.LIGHT)), 21),

    /**
     * Uses the DARK route at index 6, unlike the Light-route story goals above.
     */
    GATE_FROM_BELOW(Chain.BRANCH, "The Gate from Below",
            "Clear Malkuth Dark stage 7: " + Campaign.MALKUTH.title(Campaign.Route.DARK, 6),
            "Malkuth's Dark route ends at a gate that opens from below. Close it.",
            1_500, 3_000, items(Material.ASCENDANT_ICHOR, 2),
            story(Campaign.MALKUTH, Campaign.Route.DARK, 6)),

    /**
     * Reads the same ascension count as FIRST_ASCENSION, clamped at 3, so one count of 3 completes
     * both.
     */
    THREE_ASCENDED(Chain.BRANCH, "Rising Ranks", "Ascend 3 different cards",
            "One ascended card is a start. A deck of them is an army.",
            800, 1_500, items(Material.ASCENDANT_ICHOR, 2),
            f -> Math.min(3, f.campaign().ascendedCards()), 3),

    /**
     * The same level source as READY_FOR_THE_REALM, clamped at 10.
     */
    LEVEL_TEN(Chain.BRANCH, "A Rising Name", "Reach player level 10",
            "Taverns across the realm have started to say your name.",
            500, 2_000, items(),
            f -> Math.min(10, PlayerLevel.of(f.account())), 10),

    /**
     * Clamped at 25, so level 30 reads 25/25.
     */
    LEVEL_TWENTY_FIVE(Chain.BRANCH, "Veteran of the Realm", "Reach player level 25",
            "Recruits ask to see your deck. Show them what a veteran carries.",
            1_500, 5_000, items(Material.GODSPARK, 1),
            f -> Math.min(25, PlayerLevel.of(f.account())), 25);

    // ------------------------------------------------------------------

    public enum Chain {
        /**
         * Each chain carries the heading title shown for its group.
         */
        BEGINNER("Beginner's Path"),
        MAIN("Main Quests"),
        BRANCH("Branch Quests");

        public final String title;

        Chain(String title) {
            this.title = title;
        }
    }

    /** Everything a quest could be counted against. */
    public record Facts(UserAccount account,
                        CampaignProgress campaign,
                        Set<TutorialMark> marks,
                        Set<String> claimed) { }

    /**
     * Each constant is a single shared instance, so these public fields act as read-only
     * configuration.
     */
    public final Chain chain;
    public final String title;
    /** What the player is actually being asked to do - already in words a player can act on */
    public final String objective;
    public final String description;
    public final int exp;
    public final int gold;
    /**
     * The map from items(): unmodifiable and keyed by material key, so callers cannot change a
     * quest's rewards.
     */
    public final Map<String, Integer> items;
    /** Equipment granted on claim, or null */
    public final Equipment gear;

    /**
     * Private so progress is only ever read through have(Facts).
     */
    private final ToIntFunction<Facts> have;
    /**
     * The count that completes the quest. Clamped goals top out at exactly this value, while
     * challenge-style goals give 0 or 1 against a need of 1.
     */
    public final int need;

    /**
     * Unpacks a Goal into its function and target, with no gear.
     */
    Quest(Chain chain, String title, String objective, String description,
          int exp, int gold, Map<String, Integer> items, Goal goal) {
        this(chain, title, objective, description, exp, gold, items, goal.have, goal.need);
    }

    /** A quest that also grants a piece of gear */
    Quest(Chain chain, String title, String objective, String description,
          int exp, int gold, Map<String, Integer> items, Equipment gear, Goal goal) {
        // As above, but keeps the gear, which only RIDE_OUT supplies.
        this(chain, title, objective, description, exp, gold, items, gear, goal.have, goal.need);
    }

    Quest(Chain chain, String title, String objective, String description,
          int exp, int gold, Map<String, Integer> items,
          ToIntFunction<Facts> have, int need) {
        // A null gear here means the quest grants no equipment on claim.
        this(chain, title, objective, description, exp, gold, items, null, have, need);
    }

    /**
     * Every other constructor funnels into this one.
     */
    Quest(Chain chain, String title, String objective, String description,
          int exp, int gold, Map<String, Integer> items, Equipment gear,
          ToIntFunction<Facts> have, int need) {
        this.chain = chain;
        this.title = title;
        this.objective = objective;
        this.description = description;
        this.exp = exp;
        this.gold = gold;
        this.items = items;
        this.gear = gear;
        this.have = have;
        this.need = need;
    }

    /**
     * Evaluates the goal against the caller's snapshot with no caching, so each call reflects
     * whatever Facts it is given.
     */
    public int have(Facts f) {
        return have.applyAsInt(f);
    }

    /**
     * Uses >=, so an unclamped count also completes; a challenge counter of 4 meets challenge(2)
     * and its need of 1.
     */
    public boolean done(Facts f) {
        return have(f) >= need;
    }

    /**
     * A Campaign stage cleared on the given route.
     */
    private static Goal story(Campaign c, Campaign.Route r, int stage) {
        // Yields 1 only while storyCleared holds for that exact campaign, route and zero-based
        // stage.
        return new Goal(f -> f.campaign().storyCleared(c, r, stage) ? 1 : 0, 1);
    }

    private static Goal mark(TutorialMark m) {
        // Membership in the account's mark set is the whole test: 1 when the mark is present,
        // otherwise 0.
        return new Goal(f -> f.marks().contains(m) ? 1 : 0, 1);
    }

    /**
     * Challenge Hall stages are a monotonic counter rather than a set, so cleared "3" implies every
     * stage below it.
     */
    private static Goal challenge(int stage) {
        // The counter is compared, not looked up, so with a counter of 3, challenge(2) gives 1 and
        // challenge(4) gives 0.
        return new Goal(f -> f.account().getChallengeCleared() >= stage ? 1 : 0, 1);
    }

    /** Material and count pairs, keyed by the material's key */
    private static Map<String, Integer> items(Object... pairs) {
        // Insertion order keeps the rewards in the order they were listed.
        Map<String, Integer> out = new LinkedHashMap<>();
        // Arguments are read in pairs. A trailing unpaired argument is ignored, and items() with
        // no arguments yields an empty map.
        for (int i = 0; i + 1 < pairs.length; i += 2) {
            // The casts run when the enum loads, so a wrong argument type fails initialisation of
            // every quest.
            out.put(((Material) pairs[i]).key(), (Integer) pairs[i + 1]);
        }
        // The map is read-only because every caller shares it through the public items field.
        return Collections.unmodifiableMap(out);
    }

    /** A goal as a count and the count that completes it, for the quest constructors that keep both */
    private record Goal(ToIntFunction<Facts> have, int need) {
    }
}

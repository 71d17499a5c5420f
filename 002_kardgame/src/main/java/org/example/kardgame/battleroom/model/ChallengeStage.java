/*
 * Fixed challenge ladder: each constant carries a title, flavour text, four boss keys, its
 * creature races, a raw boss life, a bot tier and a gold reward, all read back through plain
 * accessors. Declaration order is the ladder order, because ordinal() yields both the 1-based
 * stage number and the boss skill count, so reordering or inserting constants shifts both.
 */
package org.example.kardgame.battleroom.model;

import java.util.List;

import org.example.kardgame.gameplay.controller.BotDifficulty;
import org.example.kardgame.gameplay.model.enums.races.CreatureRace;

/**
 * The challenge ladder: escalating rooms, each with its bosses, races, bot tier and reward.
 */
public enum ChallengeStage {

    /**
     * Ordinal 0: number() is 1, bossSkills() is 0, and its declared life of 40 reads back as 100.
     */
    IMP_WARREN(
            "Imp Warren",
            "The pit's rank and file hold the first gate. Learn the room before it learns you.",
            List.of("imp/imp_knight", "imp/imp_brute", "imp/advanced_imp", "imp/imp_ranger"),
            List.of(CreatureRace.IMP, CreatureRace.DEMON), 40, BotDifficulty.EASY, 150),

    TOMB_OF_THE_NILE(
            "Tomb of the Nile",
            "The gods of the Nile wake for anyone who walks their halls armed.",
            List.of("egyptian/anubis", "egyptian/osiris", "egyptian/set", "egyptian/sekhmet"),
            List.of(CreatureRace.EGYPTIAN), 60, BotDifficulty.MEDIUM, 250),

    INFERNAL_COURT(
            "Infernal Court",
            "Four princes of Hell, each holding a lane, each sure the others will fall first.",
            List.of("demon/asmodeus", "demon/bael", "demon/belial", "demon/astaroth"),
            List.of(CreatureRace.DEMON), 80, BotDifficulty.MEDIUM, 350),

    /**
     * Ordinal 3 is the first stage to reach the cap of three boss skills.
     */
    SANCTUARY_OF_HEROIC_SOULS(
            "Sanctuary of Heroic Souls",
            "The archangels test every soul that asks to be called a hero.",
            List.of("archangels/michael", "archangels/gabriel", "archangels/raphael", "archangels/uriel"),
            List.of(CreatureRace.ANGEL), 100, BotDifficulty.HARD, 500),

    /**
     * Life 150 is above the floor and reads back unchanged; boss skills stay capped at three.
     */
    ABYSSAL_THRONE(
            "Abyssal Throne",
            "What waits below the sephiroth does not fight fair, and does not tire.",
            List.of("demon/gaap", "demon/archfiend_dragon_knight", "demon/astaroth",
                    "undead/ethereal_harvester"),
            List.of(CreatureRace.DEMON, CreatureRace.UNDEAD), 150, BotDifficulty.HARD, 800);

    private final String title;
    private final String flavour;
    /**
     * Keys in folder/name form; the List.of lists are immutable and are returned as they are.
     */
    private final List<String> bosses;
    private final List<CreatureRace> races;
    /**
     * Raw declared value; bossLife() never returns less than 100.
     */
    private final int bossLife;
    private final BotDifficulty level;
    private final int goldReward;

    ChallengeStage(String title, String flavour, List<String> bosses,
                   List<CreatureRace> races, int bossLife, BotDifficulty level, int goldReward) {
        this.title = title;
        this.flavour = flavour;
        this.bosses = bosses;
        this.races = races;
        this.bossLife = bossLife;
        this.level = level;
        this.goldReward = goldReward;
    }

    public String title()            { return title; }
    public String flavour()          { return flavour; }
    public List<String> bosses()     { return bosses; }
    public List<CreatureRace> races(){ return races; }
    /**
     * Floors the life at 100, so the first three stages (40, 60, 80) all report 100.
     */
    public int bossLife()            { return Math.max(100, bossLife); }
    public BotDifficulty level()     { return level; }
    public int goldReward()          { return goldReward; }
    /**
     * For example, ABYSSAL_THRONE at ordinal 4 is stage 5.
     */
    public int number()           { return ordinal() + 1; }

    /** Stage 1 walks in bare; each later boss brings one more signature move, up to three. */
    public int bossSkills()       { return Math.min(3, ordinal()); }
}

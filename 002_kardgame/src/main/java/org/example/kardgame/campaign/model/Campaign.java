/*
 * Fixed catalogue of map campaigns, each constant carrying its display data, home races, reward
 * card and two routes of story stages. Each route's stage titles and boss keys arrive as single
 * pipe-separated strings, which the constructor splits into arrays. title(Route, stage) and
 * boss(Route, stage) then index those arrays by a 0-based stage number. enemies, title and boss
 * all pick the light data for LIGHT and the dark data otherwise. catalyst and routeName both read
 * the first home race, so every constant must pass at least one.
 */
package org.example.kardgame.campaign.model;

import java.util.List;

import org.example.kardgame.gameplay.model.enums.races.CreatureRace;

/**
 * The map campaigns. Each has a light and a dark route of seven story stages,
 * with per-route enemy races, stage titles and bosses; the shape is what the
 * overview draws.
 */
public enum Campaign {
    // --- story campaigns ------------------------------------------------------
    MALKUTH("The Smog on the Horizon", "Malkuth / Nehemoth", MapShape.RAIL, true, "#d9a845",
            List.of(CreatureRace.HUMAN),
            "Asmodeus", List.of("Asmodeus"),
            List.of(CreatureRace.UNDEAD, CreatureRace.IMP, CreatureRace.DEMON),
            "The Last Clear Sky|The Hollow Earth Gate|Salvage of the Silent|The Seventh Bridegroom|Rage at the Pyre|Where the Ground Thins|Asmodeus Unbound",
            "undead/skeleton_knight|undead/skeleton_axeman|undead/skeleton_giant|demon/astarte_guard_imp|demon/archfiend_dragon_knight|undead/necro_sorcerer|demon/asmodeus",
            List.of(CreatureRace.UNDEAD, CreatureRace.HUMAN),
            "Line Nine|The Overseer's Whistle|The Emerald's Hum|Skeleification|Royal Inspection|The Unit That Paused|The Gate from Below",
            "undead/skeleton_axeman|demon/blue_demon_general|undead/necro_mage|undead/skeleton_giant|undead/necro_warlord|undead/skeleton_knight|demon/astaroth"),

    /**
     * Story campaign with an empty guest sigil list; of the constants here, only MALKUTH passes a
     * non-empty one.
     */
    NECROPOLIS("The Assembly Line", "The Necropolis, Nehemoth", MapShape.CONVEYOR, true, "#8fa36b",
            List.of(CreatureRace.UNDEAD),
            "Necro Warlord", List.of(), List.of(CreatureRace.UNDEAD),
            "Intake Gate|The Smog Lungs|Vat Row|The Bone Press|The Overseers' Gallery|Royal Ledger Hall|The Emerald",
            "undead/skeleton_axeman|undead/necro_mage|undead/skeleton_knight|undead/skeleton_giant|undead/necro_gladiator|undead/necro_sorcerer|undead/necro_warlord",
            List.of(CreatureRace.DEMON, CreatureRace.IMP),
            "The Whip Gallery|Chain Foundry|The Control Pylons|Imp Foremen|Brand of Ownership|The Royal Box|Who Holds the Leash",
            "demon/astarte_guard_imp|demon/fiend_portal|demon/stolas|imp/imp_knight|demon/blue_demon_general|demon/belial|demon/gaap"),

    /**
     * Story campaign, so routeName gives Sephirot and Qlippoth labels regardless of its home race.
     */
    GOLACHAB("The Anguish Spiral", "Golachab", MapShape.SPIRAL, true, "#e0573a",
            List.of(CreatureRace.DEMON),
            "Archfiend Dragon Knight", List.of(), List.of(CreatureRace.DEMON, CreatureRace.IMP),
            "The Last Breath|Ring of the Scream|Ring of Ash|Ring of the Brand|The Symbiote Wakes|Ring of Memory|The Birthplace",
            "imp/imp_brute|demon/fiend_portal|imp/advanced_imp|demon/asmodeus|demon/archfiend_dragon_knight|imp/imp_ranger|demon/gaap",
            List.of(CreatureRace.ANGEL, CreatureRace.IMP),
            "The Executioner's Oath|Volcanic Courts|Ogre Gallows|Goblin Pits|Sentence of Fire|The Inquisitor|Judgement Unmade",
            "archangels/uriel|archangels/michael|imp/imp_knight|imp/imp_brute|angel/binah_angel|archangels/tzadkiel|archangels/khamael"),

    /**
     * Its light and dark boss strings each hold seven keys, matching the seven titles, so stages 0
     * to 6 resolve on both routes.
     */
    GOETIA("The Seal of the Kings", "Gha'agsheblah", MapShape.SEAL_RING, true, "#e8c24a",
            List.of(CreatureRace.DEMON),
            "Bael", List.of(), List.of(CreatureRace.DEMON),
            "The Copper Gate|Hall of Interrogation|The Blue General's Watch|The Duke's Miasma|Belial's Discord|Asmodeus' Brand|Bael, King of the East",
            "demon/astarte_guard_imp|demon/stolas|demon/blue_demon_general|demon/astaroth|demon/belial|demon/asmodeus|demon/bael",
            List.of(CreatureRace.ANGEL),
            "Mercy's Shore|The Kind Wall|Tzadkiel's Measure|Raphael's Binding|The Long Victory|Sun over the Seal|The Seal Unmade",
            "angel/honorious_angel|angel/binah_angel|archangels/tzadkiel|archangels/raphael|archangels/haniel|archangels/michael|archangels/metatron"),

    // --- non-story campaigns --------------------------------------------------
    TREE("The Climb of the Tree", "The Sephirot", MapShape.TREE, false, "#fff1b8",
            List.of(CreatureRace.ANGEL),
            "Michael", List.of(), List.of(CreatureRace.DEMON, CreatureRace.IMP),
            "Malkuth: Sandalphon's Prayer|Yesod: Gabriel's Message|Hod: Raphael's Binding|Netzach: Haniel's Endurance|Tiferet: Michael's Sun|Chesed: Tzadkiel's Mercy|Kether: Metatron's Crown",
            "imp/imp_knight|demon/astarte_guard_imp|demon/asmodeus|demon/belial|demon/archfiend_dragon_knight|demon/astaroth|demon/bael",
            List.of(CreatureRace.ANGEL),
            "Sandalphon's Trial|Gabriel's Trial|Raphael's Trial|Haniel's Trial|Michael's Trial|Tzadkiel's Trial|Metatron's Trial",
            "archangels/sandalphon|archangels/gabriel|archangels/raphael|archangels/haniel|archangels/michael|archangels/tzadkiel|archangels/metatron"),
    /**
     * Non-story campaign: routeName builds its labels from the display name of EGYPTIAN, the first
     * home race.
     */
    DUAT("The Twelve Hours", "The Duat", MapShape.RIVER, false, "#7fd6c6",
            List.of(CreatureRace.EGYPTIAN),
            "Anubis", List.of(), List.of(CreatureRace.UNDEAD),
            "The Western Horizon|Waters of Osiris|The Sand Road|The Empty Scales|Bodies Without Hearts|The Twelfth Gate|Sunrise over the Necropolis",
            "undead/skeleton_knight|undead/necro_mage|undead/skeleton_axeman|undead/necro_gladiator|undead/skeleton_giant|undead/necro_sorcerer|undead/necro_warlord",
            List.of(CreatureRace.EGYPTIAN),
            "Bastet's Hearth|Hathor's Mirror|Thoth's Ledger|Sekhmet's Thirst|Set's Storm|Osiris' Court|Ra's Barque",
            "egyptian/bastet|egyptian/hathor|egyptian/thoth|egyptian/sekhmet|egyptian/set|egyptian/osiris|egyptian/ra"),
    /**
     * The dark boss string names enochian/barkiel at stages 2 and 6; repeats are allowed because
     * boss() only indexes the array.
     */
    HERMON("The Descent on Hermon", "Mount Hermon", MapShape.FALL, false, "#a7b4c8",
            List.of(CreatureRace.ENOCHIAN),
            "Barkiel", List.of(), List.of(CreatureRace.ANGEL),
            "The Oath on the Summit|Two Hundred Descend|Signs of Lightning|Raphael Is Sent|Gabriel's Fire|The Binding Pit|Metatron's Verdict",
            "archangels/uriel|archangels/gabriel|archangels/raziel|archangels/raphael|archangels/khamael|archangels/michael|archangels/metatron",
            List.of(CreatureRace.ENOCHIAN, CreatureRace.ANGEL),
            "The Watchers' Camp|Forbidden Lessons|Barkiel's Storm|Heaven's Census|Tzaphkiel's Grief|The Flame at the Gate|The Last Watcher",
            "angel/honorious_angel|angel/binah_angel|enochian/barkiel|archangels/sandalphon|archangels/tzaphkiel|archangels/uriel|enochian/barkiel"),
    /**
     * The dark route repeats human/astral_serpent at stages 1, 4 and 6 and human/serpent_tamer at
     * stages 0 and 3, again resolved purely by index.
     */
    DREAMING("The Dreaming War", "Yesod", MapShape.CRESCENT, false, "#b48be8",
            List.of(CreatureRace.HUMAN),
            "Astral Serpent", List.of(), List.of(CreatureRace.IMP, CreatureRace.DEMON),
            "New Moon|Waxing Crescent|First Quarter|Waxing Gibbous|Full Moon|Waning Gibbous|Last Quarter",
            "imp/imp_ranger|imp/imp_knight|imp/advanced_imp|imp/imp_brute|demon/fiend_portal|imp/advanced_imp|demon/astarte_guard_imp",
            List.of(CreatureRace.HUMAN, CreatureRace.ANGEL),
            "Dream of the Tamer|Serpent Tide|Gabriel's Message|The Moonless Nest|Coil of Sleep|The Waking|Serpent's Moon",
            "human/serpent_tamer|human/astral_serpent|archangels/gabriel|human/serpent_tamer|human/astral_serpent|angel/honorious_angel|human/astral_serpent");

    /** The two fronts of the dual path. */
    public enum Route { LIGHT, DARK }

    private final String title;
    private final String place;
    private final MapShape shape;
    /**
     * Chooses between the fixed Sephirot/Qlippoth labels and the home-race labels in routeName.
     */
    private final boolean story;
    private final String accent;
    /** The campaign's home races; the first one names the routes and picks the catalyst. */
    private final List<CreatureRace> homeRaces;
    /**
     * A card name kept as given, for example "Asmodeus" for MALKUTH.
     */
    private final String rewardCard;
    private final List<String> guestSigils;
    /** Enemy races of the light route; the dark route uses its own list. */
    private final List<CreatureRace> lightEnemies;
    private final List<CreatureRace> darkEnemies;
    /**
     * Filled by splitting the constructor strings, so the stage count equals the number of
     * pipe-separated pieces; indexing past it throws ArrayIndexOutOfBoundsException.
     */
    private final String[] lightTitles;
    private final String[] lightBosses;
    private final String[] darkTitles;
    private final String[] darkBosses;

    /**
     * The race and sigil lists are stored as passed; the constants all pass List.of lists, which
     * cannot be modified afterwards.
     */
    Campaign(String title, String place, MapShape shape, boolean story, String accent,
             List<CreatureRace> homeRaces, String rewardCard, List<String> guestSigils,
             List<CreatureRace> lightEnemies, String lightTitles, String lightBosses,
             List<CreatureRace> darkEnemies, String darkTitles, String darkBosses) {
        this.title = title;
        this.place = place;
        this.shape = shape;
        this.story = story;
        this.accent = accent;
        this.homeRaces = homeRaces;
        this.rewardCard = rewardCard;
        this.guestSigils = guestSigils;
        this.lightEnemies = lightEnemies;
        this.darkEnemies = darkEnemies;
        // The pipe is escaped because split takes a regex, where a bare | is an empty alternation
        // that splits between every character. For example, "A|B|C" yields three entries, and a
        // trailing pipe would add no empty stage, since split drops trailing empty strings.
        this.lightTitles = lightTitles.split("\\|");
        this.lightBosses = lightBosses.split("\\|");
        this.darkTitles = darkTitles.split("\\|");
        this.darkBosses = darkBosses.split("\\|");
    }

    public String title() { return title; }
    public String place() { return place; }
    public MapShape shape() { return shape; }
    public boolean story() { return story; }
    public String accent() { return accent; }
    public List<CreatureRace> homeRaces() { return homeRaces; }
    public String rewardCard() { return rewardCard; }
    public List<String> guestSigils() { return guestSigils; }
    /** The catalyst of the campaign's first home race. */
    public Material catalyst() { return Material.catalystFor(homeRaces.get(0)); }

    /**
     * Any route other than LIGHT gets the dark enemy list.
     */
    public List<CreatureRace> enemies(Route r) { return r == Route.LIGHT ? lightEnemies : darkEnemies; }
    /**
     * The stage is 0-based: title(LIGHT, 6) on MALKUTH gives "Asmodeus Unbound", and stage 7
     * throws.
     */
    public String title(Route r, int stage) { return (r == Route.LIGHT ? lightTitles : darkTitles)[stage]; }
    /**
     * Returns a folder/name key such as "demon/asmodeus", picked the same way as title.
     */
    public String boss(Route r, int stage) { return (r == Route.LIGHT ? lightBosses : darkBosses)[stage]; }

    /** Label for a route: story maps use Sephirot/Qlippoth, the others name the home race. */
    public String routeName(Route r) {
        // Story campaigns use these fixed labels and never read their home races here.
        if (story) return r == Route.LIGHT ? "Sephirot" : "Qlippoth";
        // For DUAT, LIGHT gives "Light · " plus the EGYPTIAN display name plus " side", and DARK
        // gives "Dark · face the " plus that name.
        return r == Route.LIGHT ? "Light · " + homeName() + " side" : "Dark · face the " + homeName();
    }
    /**
     * Reads only the first home race; campaigns with several home races, such as HERMON's dark
     * enemies, do not affect this.
     */
    private String homeName() { return homeRaces.get(0).getDisplayName(); }
}

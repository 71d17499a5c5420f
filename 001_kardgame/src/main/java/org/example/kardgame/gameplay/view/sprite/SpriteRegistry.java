/*
 * Resolves and caches the animation frames and placement tuning for board figures and visual
 * effects, reading sequentially numbered PNGs from classpath folders under /sprites/. Each public
 * lookup first turns its inputs into a folder key: a race-qualified slug from artKey, a faction
 * folder, or a fixed effects path. It then checks a per-kind cache and calls probeFrames only on a
 * miss; probeFrames stops at the first absent frame. Full creature sets are built state by state
 * through sheet(), which adds frame timing, looping and the attack contact frame from static
 * tables keyed by the same string. Misses are stored as empty results, so a missing folder is not
 * probed again through the same cache, and only idle-cache access is synchronized.
 */
package org.example.kardgame.gameplay.view.sprite;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import javafx.scene.image.Image;

import org.example.kardgame.gameplay.model.card.ArchangelCard;
import org.example.kardgame.gameplay.model.card.ArtSlug;
import org.example.kardgame.gameplay.model.card.CreatureCard;
import org.example.kardgame.gameplay.model.card.DaathCard;
import org.example.kardgame.gameplay.model.card.EgyptianGodCard;
import org.example.kardgame.gameplay.model.card.FiendCard;
import org.example.kardgame.gameplay.model.enums.SpellType;
import org.example.kardgame.gameplay.model.enums.races.Archangel;
import org.example.kardgame.gameplay.model.enums.races.CreatureRace;
import org.example.kardgame.gameplay.model.enums.races.Daath;
import org.example.kardgame.gameplay.model.enums.races.EgyptianGod;
import org.example.kardgame.gameplay.model.enums.races.Fiend;
import org.example.kardgame.gameplay.model.modifier.Status;
import org.example.kardgame.gameplay.view.vfx.SkillFx;
import org.example.kardgame.net.Assets;
import org.springframework.stereotype.Component;

/**
 * Sprite sheets for creatures, gods and effects, loaded from
 * {@code /sprites/<key>/<state>/<n>.png}. Named cards use a race-qualified
 * key ({@code "<race>/<slug>"}); archangels, Egyptian gods, fiends and Daath
 * bosses use their own faction folders.
 *
 * <p>Every sheet is optional: lookups return {@link Optional#empty()} when a
 * card has no art.</p>
 */
@Component
public class SpriteRegistry {

    /**
     * Upper bound on frames read per folder by probeFrames: indices 0 through 31 are tried, so a
     * folder holding 40 numbered PNGs yields only the first 32.
     */
    private static final int MAX_FRAMES_PER_STATE = 32;
    /**
     * Substituted for a null race or a null name when forming the memo keys in artKey, since the
     * race-name lookup needs a non-null value.
     */
    private static final String NO_RACE = "";

    /** Filesystem-safe slug used for sprite asset folder names. */
    public static String artSlug(String cardName) {
        // Delegates to ArtSlug.of; every race-qualified key in the tables below ends in this slug,
        // so a table entry only takes effect when its text equals this method's output for the
        // card name.
        return ArtSlug.of(cardName);
    }

    // Keys are race-qualified as "<race>/<slug>"; archangel names under the
    // ANGEL race map to "archangels/<slug>". Results are memoized per race and name.
    private static String artKey(CreatureRace race, String name) {
        // Two-level memo: the outer map is keyed by race name, the inner by card name, so the slug
        // computation and the archangel scan run once per race/name pair. Example: race UNDEAD
        // with a name whose slug is necro_mage yields undead/necro_mage, the key under which scale
        // 1.5 and offset 0.1 are found below.
        Map<String, String> byName = ART_KEYS.computeIfAbsent(race == null ? NO_RACE : race.name(),
                r -> new HashMap<>());
        return byName.computeIfAbsent((name == null ? NO_RACE : name), n -> {
            // Only ANGEL cards whose name equals an Archangel constant, ignoring case, are
            // redirected to the archangels/ folder; an ANGEL card with any other name stays under
            // angel/, as with angel/binah_angel.
            if (race == CreatureRace.ANGEL && isArchangel(n)) return "archangels/" + artSlug(n);
            // A null race falls back to the creature folder; otherwise the enum constant name is
            // lowercased, so race DEMON yields the demon/ prefix.
            String r = (race == null) ? "creature" : race.name().toLowerCase();
            return r + "/" + artSlug(n);
        });
    }

    /**
     * Backing memo for artKey: race name to (card name to key). Static, so it is shared by every
     * instance and is never cleared once filled.
     */
    private static final Map<String, Map<String, String>> ART_KEYS = new HashMap<>();

    /**
     * Linear scan over Archangel.values(); it is called only inside artKey's memo lambda, so the
     * cost is paid once per race/name pair.
     */
    private static boolean isArchangel(String name) {
        for (Archangel a : Archangel.values()) if (a.name().equalsIgnoreCase(name)) return true;
        return false;
    }

    /** On-board scale multiplier keyed by race-qualified key. */
    private static final Map<String, Double> NAMED_SPRITE_SCALES = new HashMap<>();

    /**
     * Sprite offset keyed by race-qualified key, as a fraction of the sprite
     * size (+y moves the figure down).
     */
    private static final Map<String, double[]> NAMED_SPRITE_OFFSETS = new HashMap<>();
    static {
        // Keys must equal artKey output exactly, race prefix included. A card whose race or slug
        // differs gets the 1.0 default from getNamedSpriteScale with no error, so a typo here
        // fails silently.
        NAMED_SPRITE_SCALES.put("demon/archfiend_dragon_knight", 2.0);
        NAMED_SPRITE_SCALES.put("geburah/sanguine_inquisitor", 1.5);
        NAMED_SPRITE_SCALES.put("tephirath/ember_vanguard", 1.5);
        NAMED_SPRITE_SCALES.put("tephirath/aureate_sun_marshal", 1.5);
        NAMED_SPRITE_SCALES.put("void/abyssal_star_eater", 1.5);
        NAMED_SPRITE_SCALES.put("undead/ethereal_harvester", 1.5);
        NAMED_SPRITE_SCALES.put("angel/binah_angel", 1.5);
        NAMED_SPRITE_SCALES.put("angel/honorious_angel", 1.5);
        NAMED_SPRITE_SCALES.put("human/serpent_tamer", 1.5);
        NAMED_SPRITE_SCALES.put("human/astral_serpent", 1.5);
        NAMED_SPRITE_SCALES.put("human/magmanician", 1.5);
        NAMED_SPRITE_SCALES.put("human/squire_cross_bowman", 1.25);
        NAMED_SPRITE_SCALES.put("human/heavy_crossbowman", 1.35);
        NAMED_SPRITE_SCALES.put("human/horseman", 1.45);
        NAMED_SPRITE_SCALES.put("human/knight", 1.45);
        NAMED_SPRITE_SCALES.put("human/paragon_knight", 1.55);
        NAMED_SPRITE_SCALES.put("undead/bloodbone_hound", 1.5);
        NAMED_SPRITE_SCALES.put("undead/necro_mage", 1.5);
        NAMED_SPRITE_SCALES.put("undead/blood_bone_mage", 1.5);
        NAMED_SPRITE_SCALES.put("undead/necro_gladiator", 1.5);
        NAMED_SPRITE_SCALES.put("undead/necro_sorcerer", 1.5);
        NAMED_SPRITE_SCALES.put("undead/shadow_mercenary", 1.5);
        NAMED_SPRITE_SCALES.put("abyss/abaddon_reaper_disciple", 1.5);
        NAMED_SPRITE_SCALES.put("undead/skeleton_axeman", 1.55);
        NAMED_SPRITE_SCALES.put("undead/skeleton_knight", 1.7);
        NAMED_SPRITE_SCALES.put("undead/skeleton_giant", 2.1);
        NAMED_SPRITE_SCALES.put("undead/electric_bone_mage", 1.5);
        NAMED_SPRITE_SCALES.put("undead/necro_warlord", 1.5);
        NAMED_SPRITE_SCALES.put("undead/verus", 1.55);
        NAMED_SPRITE_SCALES.put("undead/verus_melee", 1.55);
        NAMED_SPRITE_SCALES.put("demon/blue_demon_general", 1.5);
        NAMED_SPRITE_SCALES.put("demon/demon_magus", 1.5);
        NAMED_SPRITE_SCALES.put("demon/demon_interrogator", 1.5);
        NAMED_SPRITE_SCALES.put("demon/asmodeus", 1.5);
        NAMED_SPRITE_SCALES.put("demon/belial", 1.5);
        NAMED_SPRITE_SCALES.put("demon/bael", 1.5);
        NAMED_SPRITE_SCALES.put("demon/astaroth", 1.58);
        NAMED_SPRITE_SCALES.put("demon/astarte_guard_imp", 1.2);
        NAMED_SPRITE_SCALES.put("norse/odin", 1.55);
        // odin_s_bird has a scale entry but no offset entry, so its offset getters fall through to
        // 0.0.
        NAMED_SPRITE_SCALES.put("norse/odin_s_bird", 1.1);
        NAMED_SPRITE_SCALES.put("demon/gaap", 1.6);
        NAMED_SPRITE_SCALES.put("egyptian/apep", 1.07);
        NAMED_SPRITE_SCALES.put("egyptian/apep_soldier", 1.4);
        NAMED_SPRITE_SCALES.put("demon/stolas", 1.58);
        NAMED_SPRITE_SCALES.put("enochian/barkiel", 1.5);
        NAMED_SPRITE_SCALES.put("demon/fiend_portal", 1.5);
        NAMED_SPRITE_SCALES.put("imp/advanced_imp", 1.2);
        NAMED_SPRITE_SCALES.put("imp/imp_ranger", 1.2);
        NAMED_SPRITE_SCALES.put("imp/imp_knight", 1.2);
        NAMED_SPRITE_SCALES.put("imp/imp_brute", 1.3);
        NAMED_SPRITE_SCALES.put("goblin/goblin_archer", 1.25);
        NAMED_SPRITE_SCALES.put("goblin/avasir", 1.45);
        NAMED_SPRITE_SCALES.put("goblin/goblin_wyvern", 1.85);
        NAMED_SPRITE_SCALES.put("golem/light_golem", 1.5);
        NAMED_SPRITE_SCALES.put("golem/light_warrior", 1.5);
        NAMED_SPRITE_SCALES.put("golem/tide_golem", 1.5);
        NAMED_SPRITE_SCALES.put("golem/frost_golem", 1.6);
        NAMED_SPRITE_SCALES.put("golem/storm_golem", 1.5);
        // Each array is {x, y} as a fraction of sprite size. Every entry here has x = 0.0, so only
        // the vertical shift varies; for example, 0.3 lowers demon/archfiend_dragon_knight by 30%
        // of its size.
        NAMED_SPRITE_OFFSETS.put("demon/archfiend_dragon_knight", new double[]{ 0.0, 0.3 });
        NAMED_SPRITE_OFFSETS.put("geburah/sanguine_inquisitor", new double[]{ 0.0, 0.1 });
        NAMED_SPRITE_OFFSETS.put("tephirath/ember_vanguard", new double[]{ 0.0, 0.1 });
        NAMED_SPRITE_OFFSETS.put("tephirath/aureate_sun_marshal", new double[]{ 0.0, 0.1 });
        NAMED_SPRITE_OFFSETS.put("void/abyssal_star_eater", new double[]{ 0.0, 0.1 });
        NAMED_SPRITE_OFFSETS.put("undead/ethereal_harvester", new double[]{ 0.0, 0.1 });
        NAMED_SPRITE_OFFSETS.put("angel/binah_angel", new double[]{ 0.0, 0.1 });
        NAMED_SPRITE_OFFSETS.put("angel/honorious_angel", new double[]{ 0.0, 0.1 });
        NAMED_SPRITE_OFFSETS.put("human/serpent_tamer", new double[]{ 0.0, 0.1 });
        NAMED_SPRITE_OFFSETS.put("human/astral_serpent", new double[]{ 0.0, 0.1 });
        NAMED_SPRITE_OFFSETS.put("human/magmanician", new double[]{ 0.0, 0.1 });
        NAMED_SPRITE_OFFSETS.put("human/squire_cross_bowman", new double[]{ 0.0, 0.1 });
        NAMED_SPRITE_OFFSETS.put("human/heavy_crossbowman", new double[]{ 0.0, 0.1 });
        NAMED_SPRITE_OFFSETS.put("human/horseman", new double[]{ 0.0, 0.1 });
        NAMED_SPRITE_OFFSETS.put("human/knight", new double[]{ 0.0, 0.1 });
        NAMED_SPRITE_OFFSETS.put("human/paragon_knight", new double[]{ 0.0, 0.17 });
        NAMED_SPRITE_OFFSETS.put("undead/bloodbone_hound", new double[]{ 0.0, 0.1 });
        NAMED_SPRITE_OFFSETS.put("undead/necro_mage", new double[]{ 0.0, 0.1 });
        NAMED_SPRITE_OFFSETS.put("undead/blood_bone_mage", new double[]{ 0.0, 0.1 });
        NAMED_SPRITE_OFFSETS.put("undead/necro_gladiator", new double[]{ 0.0, 0.1 });
        NAMED_SPRITE_OFFSETS.put("undead/necro_sorcerer", new double[]{ 0.0, 0.1 });
        NAMED_SPRITE_OFFSETS.put("undead/shadow_mercenary", new double[]{ 0.0, 0.1 });
        NAMED_SPRITE_OFFSETS.put("abyss/abaddon_reaper_disciple", new double[]{ 0.0, 0.1 });
        NAMED_SPRITE_OFFSETS.put("undead/skeleton_axeman", new double[]{ 0.0, 0.18 });
        NAMED_SPRITE_OFFSETS.put("undead/skeleton_knight", new double[]{ 0.0, 0.22 });
        NAMED_SPRITE_OFFSETS.put("undead/skeleton_giant", new double[]{ 0.0, 0.26 });
        NAMED_SPRITE_OFFSETS.put("undead/electric_bone_mage", new double[]{ 0.0, 0.1 });
        NAMED_SPRITE_OFFSETS.put("undead/necro_warlord", new double[]{ 0.0, 0.1 });
        NAMED_SPRITE_OFFSETS.put("undead/verus", new double[]{ 0.0, 0.12 });
        NAMED_SPRITE_OFFSETS.put("undead/verus_melee", new double[]{ 0.0, 0.12 });
        NAMED_SPRITE_OFFSETS.put("demon/blue_demon_general", new double[]{ 0.0, 0.1 });
        NAMED_SPRITE_OFFSETS.put("demon/demon_magus", new double[]{ 0.0, 0.1 });
        NAMED_SPRITE_OFFSETS.put("demon/demon_interrogator", new double[]{ 0.0, 0.1 });
        NAMED_SPRITE_OFFSETS.put("demon/asmodeus", new double[]{ 0.0, 0.15 });
        NAMED_SPRITE_OFFSETS.put("demon/belial", new double[]{ 0.0, 0.1 });
        NAMED_SPRITE_OFFSETS.put("demon/bael", new double[]{ 0.0, 0.1 });
        NAMED_SPRITE_OFFSETS.put("demon/astaroth", new double[]{ 0.0, 0.15 });
        NAMED_SPRITE_OFFSETS.put("egyptian/apep", new double[]{ 0.0, 0.11 });
        NAMED_SPRITE_OFFSETS.put("egyptian/apep_soldier", new double[]{ 0.0, 0.07 });
        NAMED_SPRITE_OFFSETS.put("golem/light_golem", new double[]{ 0.0, 0.1 });
        NAMED_SPRITE_OFFSETS.put("golem/light_warrior", new double[]{ 0.0, 0.1 });
        NAMED_SPRITE_OFFSETS.put("golem/tide_golem", new double[]{ 0.0, 0.12 });
        NAMED_SPRITE_OFFSETS.put("golem/frost_golem", new double[]{ 0.0, 0.1 });
        NAMED_SPRITE_OFFSETS.put("golem/storm_golem", new double[]{ 0.0, 0.1 });
        NAMED_SPRITE_OFFSETS.put("demon/astarte_guard_imp", new double[]{ 0.0, 0.07 });
        NAMED_SPRITE_OFFSETS.put("norse/odin", new double[]{ 0.0, 0.1 });
        NAMED_SPRITE_OFFSETS.put("demon/gaap", new double[]{ 0.0, 0.2 });
        NAMED_SPRITE_OFFSETS.put("demon/stolas", new double[]{ 0.0, 0.15 });
        NAMED_SPRITE_OFFSETS.put("enochian/barkiel", new double[]{ 0.0, 0.1 });
        NAMED_SPRITE_OFFSETS.put("demon/fiend_portal", new double[]{ 0.0, 0.1 });
        NAMED_SPRITE_OFFSETS.put("goblin/goblin_archer", new double[]{ 0.0, 0.05 });
        NAMED_SPRITE_OFFSETS.put("goblin/avasir", new double[]{ 0.0, 0.02 });
        NAMED_SPRITE_OFFSETS.put("goblin/goblin_wyvern", new double[]{ 0.0, 0.3 });
        NAMED_SPRITE_OFFSETS.put("imp/advanced_imp", new double[]{ 0.0, 0.05 });
        NAMED_SPRITE_OFFSETS.put("imp/imp_ranger", new double[]{ 0.0, 0.05 });
        NAMED_SPRITE_OFFSETS.put("imp/imp_knight", new double[]{ 0.0, 0.05 });
        NAMED_SPRITE_OFFSETS.put("imp/imp_brute", new double[]{ 0.0, 0.05 });
    }

    /**
     * Full per-art sets keyed by art key, filled by getNamedCreatureSprites and getSpritesByKey.
     * Empty sets are stored for keys with no art, and hasIdle and cachedIdle consult this map
     * before touching the idle-only cache.
     */
    private final Map<String, CreatureSprites> namedCache = new HashMap<>();

    /** On-board scale multiplier; 1.0 when none is set. */
    public double getNamedSpriteScale(CreatureRace race, String name) {
        // Zero or negative table values are treated as unset. For example, human/knight returns
        // 1.45 and an unlisted key returns 1.0.
        Double s = NAMED_SPRITE_SCALES.get(artKey(race, name));
        return (s == null || s <= 0) ? 1.0 : s;
    }

    /** Bank angle in degrees for flying sprites. */
    private static final Map<String, Double> NAMED_FLIGHT_TILTS = new HashMap<>();
    static { NAMED_FLIGHT_TILTS.put("enochian/barkiel", 14.0); }

    /** Bank angle for flying sprites; 0 means no bank. */
    public double getNamedFlightTilt(CreatureRace race, String name) {
        // Only enochian/barkiel has an entry (14 degrees); every other key returns 0.0. Unlike the
        // scale getters, negative values are returned as stored.
        Double d = NAMED_FLIGHT_TILTS.get(artKey(race, name));
        return (d == null) ? 0.0 : d;
    }

    /** Horizontal sprite offset; 0 when none is set. */
    public double getNamedSpriteOffsetX(CreatureRace race, String name) {
        // Reads index 0 of the {x, y} pair; every array in NAMED_SPRITE_OFFSETS needs two elements
        // because the Y getter reads index 1.
        double[] off = NAMED_SPRITE_OFFSETS.get(artKey(race, name));
        return (off == null) ? 0.0 : off[0];
    }

    /** Vertical sprite offset (+ moves down); 0 when none is set. */
    public double getNamedSpriteOffsetY(CreatureRace race, String name) {
        // Example: human/paragon_knight returns 0.17, and a key without an entry returns 0.0
        // instead of failing.
        double[] off = NAMED_SPRITE_OFFSETS.get(artKey(race, name));
        return (off == null) ? 0.0 : off[1];
    }

    /**
     * Builds all states for the key on first request; later calls, including ones for keys with no
     * art, cost only a map lookup.
     */
    public Optional<CreatureSprites> getNamedCreatureSprites(CreatureRace race, String name) {
        String key = artKey(race, name);
        CreatureSprites cached = namedCache.get(key);
        if (cached == null) {
            // The loaded set is stored whether or not it holds any state, which is what keeps
            // missing art from being probed again.
            cached = loadNamedCreatureSprites(key);
            namedCache.put(key, cached);
        }
        // An empty set is reported as Optional.empty(), so callers can fall back to other art
        // without inspecting the set themselves.
        return cached.isEmpty() ? Optional.empty() : Optional.of(cached);
    }

    // Skill FX folders probed beside the state folders: /beam/ and /slash/.
    public List<Image> getBeamFrames(CreatureRace race, String name) {
        // Cached per art key. An empty list is stored when no beam folder exists, and because the
        // test is cached != null, that empty result is returned without probing again. Callers
        // receive the cached list object itself.
        String key = artKey(race, name);
        List<Image> cached = beamCache.get(key);
        if (cached != null) return cached;
        List<Image> frames = probeFrames("/sprites/" + key + "/beam/");
        beamCache.put(key, frames);
        return frames;
    }
    private final Map<String, List<Image>> beamCache = new HashMap<>();

    /**
     * Same caching scheme as getBeamFrames, in a separate map. getCleaveFrames falls back to this
     * method, so a slash probe can also be triggered from there.
     */
    public List<Image> getSlashFrames(CreatureRace race, String name) {
        String key = artKey(race, name);
        List<Image> cached = slashCache.get(key);
        if (cached != null) return cached;
        List<Image> frames = probeFrames("/sprites/" + key + "/slash/");
        slashCache.put(key, frames);
        return frames;
    }
    private final Map<String, List<Image>> slashCache = new HashMap<>();

    /** Per-art ability frame folders ({@code /sprites/<key>/ability/0.png…}), cached by key. */
    public List<Image> getAbilityFrames(CreatureRace race, String name) {
        // framesIn keys its cache by art key alone, so ability and ability2 need separate maps. If
        // they shared one, whichever folder loaded first would answer for both.
        return framesIn(abilityCache, artKey(race, name), "/ability/");
    }
    private final Map<String, List<Image>> abilityCache = new HashMap<>();
    /**
     * Second ability folder for the same art key, cached in ability2Cache for the reason given on
     * getAbilityFrames.
     */
    public List<Image> getAbility2Frames(CreatureRace race, String name) {
        return framesIn(ability2Cache, artKey(race, name), "/ability2/");
    }
    private final Map<String, List<Image>> ability2Cache = new HashMap<>();

    // Ability animation draw scale and offset, keyed by "<race>/<slug>";
    // absent keys fall back to scale 1.0 and offset (0.0, 0.0).
    public double getAbilityEffectScale(CreatureRace race, String name) {
        // Non-positive entries fall back to 1.0. For example, demon/gaap is drawn at 3.0 and
        // egyptian/ra at 1.45.
        Double s = ABILITY_FX_SCALES.get(artKey(race, name));
        return (s == null || s <= 0) ? 1.0 : s;
    }
    /** True if this card's ability art is authored facing west. */
    public boolean isAbilityEffectWestbound(CreatureRace race, String name) {
        // Membership test against ABILITY_FX_WESTBOUND, which lists only demon/gaap.
        return ABILITY_FX_WESTBOUND.contains(artKey(race, name));
    }
    /** True if this card's ability art is drawn grounded. */
    public boolean isAbilityEffectGrounded(CreatureRace race, String name) {
        return ABILITY_FX_GROUNDED.contains(artKey(race, name));
    }
    /**
     * Set.of rejects duplicate elements during class initialisation and cannot be modified
     * afterwards, so new keys must be added here in source.
     */
    private static final Set<String> ABILITY_FX_WESTBOUND = Set.of(
            "demon/gaap");

    private static final Set<String> ABILITY_FX_GROUNDED = Set.of(
            "demon/gaap");

    /**
     * Only demon/gaap has an offset entry, {0.0, 0.0}. The other scaled keys reach 0.0 through the
     * getters' null branch, which gives the same result.
     */
    private static final Map<String, Double> ABILITY_FX_SCALES = new HashMap<>();
    private static final Map<String, double[]> ABILITY_FX_OFFSETS = new HashMap<>();
    static {
        ABILITY_FX_SCALES.put("demon/gaap", 3.0);
        ABILITY_FX_OFFSETS.put("demon/gaap", new double[] { 0.0, 0.0 });
        ABILITY_FX_SCALES.put("egyptian/ra", 1.45);
        ABILITY_FX_SCALES.put("egyptian/set", 1.45);
        ABILITY_FX_SCALES.put("archangels/uriel", 1.45);
        ABILITY_FX_SCALES.put("archangels/tzaphkiel", 1.45);
        ABILITY_FX_SCALES.put("archangels/sandalphon", 1.45);
    }

    /**
     * Reads index 0 of the pair; a key absent from ABILITY_FX_OFFSETS returns 0.0.
     */
    public double getAbilityEffectOffsetX(CreatureRace race, String name) {
        double[] off = ABILITY_FX_OFFSETS.get(artKey(race, name));
        return (off == null) ? 0.0 : off[0];
    }
    /**
     * Reads index 1 of the pair; a key absent from ABILITY_FX_OFFSETS returns 0.0.
     */
    public double getAbilityEffectOffsetY(CreatureRace race, String name) {
        double[] off = ABILITY_FX_OFFSETS.get(artKey(race, name));
        return (off == null) ? 0.0 : off[1];
    }

    /**
     * Per-card projectile ({@code /sprites/<key>/projectile/<n>.png}) and
     * impact ({@code /sprites/<key>/impact/<n>.png}) frames. Empty when the
     * card has none.
     */
    public List<Image> getProjectileFrames(CreatureRace race, String name) {
        // Each of projectile and impact keeps its own map because framesIn keys only on the art
        // key, not on the sub-folder.
        return framesIn(projectileCache, artKey(race, name), "/projectile/");
    }
    private final Map<String, List<Image>> projectileCache = new HashMap<>();

    /**
     * Cached per art key in impactCache; an empty list is stored for cards without impact frames.
     */
    public List<Image> getImpactFrames(CreatureRace race, String name) {
        return framesIn(impactCache, artKey(race, name), "/impact/");
    }
    private final Map<String, List<Image>> impactCache = new HashMap<>();

    /** Spell FX frames from {@code /sprites/spells/<skill>/}; empty when none exist. */
    public List<Image> getSpellFxFrames(String skill) {
        // Goes through fxFrames, so the result lives in cardFxCache beside card FX and shared
        // clips. The skill text is concatenated as given; for example, heal is read from
        // /sprites/spells/heal/0.png onward.
        return fxFrames("spells/" + skill);
    }

    /** Spell projectile frames from {@code /sprites/spells/_projectiles/<kind>/};
     *  empty when none exist. */
    public List<Image> getSpellProjectileFrames(String kind) {
        // Same path as getSpellFxFrames with the _projectiles folder inserted, cached in
        // cardFxCache under spells/_projectiles/<kind>.
        return fxFrames("spells/_projectiles/" + kind);
    }

    /**
     * Takes a ready-made key such as archangels/uriel or demon/gaap and bypasses artKey. It shares
     * namedCache with getNamedCreatureSprites, so either entry point fills the cache for the
     * other.
     */
    public Optional<CreatureSprites> getSpritesByKey(String key) {
        CreatureSprites cached = namedCache.computeIfAbsent(key,
                this::loadNamedCreatureSprites);
        return cached.isEmpty() ? Optional.empty() : Optional.of(cached);
    }

    // Idle-only sheets, built on demand by idleSheet and read by cachedIdle.
    private final Map<String, Optional<SpriteSheet>> idleCache = new HashMap<>();

    /**
     * True iff the key has an IDLE sheet: checks the already-loaded full
     * sheet, otherwise only whether the first idle frame exists.
     */
    public boolean hasIdle(String key) {
        // A fully loaded set decides the answer. Only when none exists does the method check the
        // first idle PNG path; that check is not cached and, unlike probeFrames, looks only at the
        // PNG path.
        CreatureSprites full = namedCache.get(key);
        if (full != null) return full.has(SpriteState.IDLE);
        return Assets.exists(SpriteRegistry.class,
                "/sprites/" + key + "/" + SpriteState.IDLE.dir() + "/0.png");
    }

    /**
     * The idle sheet from an already-loaded full sheet, else the cached
     * idle-only sheet, or null if none was ever built. Does not build one.
     */
    public Optional<SpriteSheet> cachedIdle(String key) {
        // namedCache is checked first, so a key whose full set is already loaded never needs an
        // idle-only build.
        CreatureSprites full = namedCache.get(key);
        if (full != null) return full.sheet(SpriteState.IDLE);
        Optional<SpriteSheet> cached;
        // Read under the same lock that idleSheet takes for its writes.
        synchronized (idleCache) { cached = idleCache.get(key); }
        return cached;
    }

    /**
     * Build-or-return the idle-only sheet for a key, probing
     * {@code /sprites/<key>/idle/} up to the first missing frame.
     */
    public Optional<SpriteSheet> idleSheet(String key) {
        // The lock is held only for this lookup; the probe below runs without it, so other threads
        // can read idleCache while frames load.
        synchronized (idleCache) {
            Optional<SpriteSheet> done = idleCache.get(key);
            if (done != null) return done;
        }
        Optional<SpriteSheet> sheet;
        try {
            // Reads only the IDLE folder and writes nothing to namedCache; a later getSpritesByKey
            // still loads every state.
            List<Image> frames = probeFrames(
                    "/sprites/" + key + "/" + SpriteState.IDLE.dir() + "/");
            // sheet() adds idle timing: 280 ms per frame and looping, unless STATE_FRAME_MS
            // overrides it, as with 120 ms for undead/verus.
            sheet = frames.isEmpty() ? Optional.empty()
                    : Optional.of(sheet(key, SpriteState.IDLE, frames));
        } catch (RuntimeException e) {
            // Cache the failure as "nothing authored" so it is not retried.
            System.err.println("[SpriteRegistry] idle for " + key + ": " + e.getMessage());
            sheet = Optional.empty();
        }
        // Stores the result, empty or not, so a later call returns it from the first synchronized
        // block.
        synchronized (idleCache) { idleCache.put(key, sheet); }
        return sheet;
    }

    /** Sorted keys of every figure with an authored attack contact frame. */
    public static List<String> heroFigureKeys() {
        // Copies the key set into a new list so that sorting does not touch the static map;
        // callers may modify the returned list.
        List<String> keys = new ArrayList<>(ATTACK_CONTACT_FRAMES.keySet());
        Collections.sort(keys);
        return keys;
    }

    /**
     * Per-card FX folders; each is probed for sequential PNGs independently,
     * so a card can ship any subset.
     */
    private static final String[] CARD_FX_FOLDERS = {
            "abrahams_pardon",
            "angel_of_mysteries",
            "aqua_bash",
            "avenger_of_osiris",
            "banner_flag",
            "banner_surge",
            "binahs_sorrow",
            "blink",
            "bloodlust",
            "blue_fire",
            "breath",
            "cats_grace",
            "charge",
            "cleave_ring",
            "coils",
            "conduit",
            "conduit_land",
            "conduit_shot",
            "creators_word",
            "crowns_light",
            "cure_of_sekhmet",
            "devourer_of_the_ennead",
            "dragon_heart",
            "dragon_slayer",
            "dream_message",
            "dukes_miasma",
            "evade",
            "eye_of_providence",
            "falling_stars",
            "flaming_sword",
            "flood_of_understanding",
            "fury",
            "garland_of_prayers",
            "generals_order",
            "grave_line",
            "guide_of_the_dead",
            "heal",
            "hidden_knowledge",
            "hover",
            "isfet_tide",
            "joy",
            "kings_wrath",
            "lady_of_the_sycamore",
            "lightning_signs",
            "lord_of_the_afterlife",
            "lord_of_the_red_land",
            "lunar_reckoning",
            "memphite_forge",
            "mercys_mantle",
            "miasma",
            "mirror_of_hathor",
            "moonlit_herald",
            "mothers_grief",
            "nine_lives_of_the_cat",
            "oath_of_honour",
            "plague_of_the_lioness",
            "portal_eye",
            "prince_of_light",
            "prince_of_passage",
            "prince_of_stars",
            "princes_standard",
            "puppet",
            "puppet_tag",
            "queen_of_heaven",
            "ra_horakhty",
            "raven_call",
            "raven_fall",
            "reapers_wake",
            "reflect",
            "return",
            "rift_convert",
            "rift_fizzle",
            "rift_hold",
            "rift_open",
            "rift_scar",
            "rose_of_netzach",
            "sandstorm",
            "scribe_of_heaven",
            "scrolls",
            "searing_breath",
            "secrets",
            "seeds_of_strife",
            "serpents_whisper",
            "seventh_bridegroom",
            "severitys_edge",
            "sigil",
            "slayer_of_apep",
            "sol_sun",
            "soul",
            "soul_harvest",
            "star",
            "stride",
            "sunstroke",
            "swallow_the_sun",
            "the_binding",
            "the_burning_one",
            "the_green_nile",
            "the_scales",
            "thread",
            "tide",
            "tobits_remedy",
            "unbroken_vow",
            "understandings_weight",
            "venom_of_the_duat",
            "victorys_grace",
            "voice",
            "watcher_of_tartarus",
            "watchers_sign",
            "web",
            "web_land",
            "web_shot",
            "web_snap",
            "web_spider",
            "web_spider_venom",
            "weight_of_the_earth",
            "wings",
            "wings_of_isis",
            "words_of_power",
            "words_of_thoth",
            "wrath"
    };

    /** Per-card display scale for named card FX, keyed by {@code <artKey>/<folder>}. */
    private static final Map<String, Double> CARD_FX_SCALES = new HashMap<>();
    static {
        // Keys are the artKey, a slash and the folder name, matching the lookup in getCardFxScale.
        // For example, demon/astaroth with folder breath reads 3.0, while demon/astaroth with
        // wrath has no entry and gets 1.4.
        CARD_FX_SCALES.put("demon/astaroth/breath",           3.0);
        CARD_FX_SCALES.put("demon/astaroth/miasma",           1.4);
        CARD_FX_SCALES.put("goblin/avasir/portal",            1.5);
        CARD_FX_SCALES.put("egyptian/apep/devourer_of_the_ennead", 2.2);
        CARD_FX_SCALES.put("egyptian/apep/isfet_tide",             1.7);
        CARD_FX_SCALES.put("demon/stolas/star",               1.5);
        CARD_FX_SCALES.put("egyptian/thoth/words_of_thoth",   1.15);
        CARD_FX_SCALES.put("demon/belial/seeds_of_strife",    1.6);
        CARD_FX_SCALES.put("undead/ethereal_harvester/cleave_ring", 3.5);
        // One scale for Gaap's whole rift family.
        for (String rift : new String[] {
                "rift_open", "rift_hold", "rift_fizzle", "rift_convert" })
            CARD_FX_SCALES.put("demon/gaap/" + rift, 2.46);
        // A value applies only when the card's artKey and the folder string passed in both match;
        // any other folder of the same card keeps the 1.4 default.
        CARD_FX_SCALES.put("undead/necro_sorcerer/grave_line",    3.41);
        CARD_FX_SCALES.put("undead/necro_gladiator/bloodlust",    1.7);
        CARD_FX_SCALES.put("undead/verus/carve",                 1.3);
        CARD_FX_SCALES.put("undead/verus/possess",               1.6);
        CARD_FX_SCALES.put("undead/verus/transform",             1.8);
        CARD_FX_SCALES.put("egyptian/thoth/lunar_reckoning",         1.8);
        // Stored explicitly as 1.0 because an absent entry would give the 1.4 default, not 1.0;
        // the same holds for norse/odin/raven_call.
        CARD_FX_SCALES.put("demon/astarte_guard_imp/sigil",       1.0);
        CARD_FX_SCALES.put("demon/astarte_guard_imp/stride",      1.2);
        CARD_FX_SCALES.put("norse/odin/charge",                   1.7);
        CARD_FX_SCALES.put("norse/odin/raven_call",               1.0);
        CARD_FX_SCALES.put("norse/odin/aqua_bash",               2.6);
        CARD_FX_SCALES.put("norse/odin_s_bird/wings",             1.2);
        CARD_FX_SCALES.put("norse/odin_s_bird/raven_fall",        1.7);
        CARD_FX_SCALES.put("enochian/barkiel/evade",   1.5);
        CARD_FX_SCALES.put("enochian/barkiel/reflect", 1.3);
        CARD_FX_SCALES.put("enochian/barkiel/blink",   1.5);
        CARD_FX_SCALES.put("enochian/barkiel/conduit_land", 1.4);
        CARD_FX_SCALES.put("enochian/barkiel/conduit",   1.05);
    }

    /** Per-card frame duration (ms) for named card FX, keyed by {@code <artKey>/<folder>}. */
    private static final java.util.Map<String, Double> CARD_FX_FRAME_MS = java.util.Map.of(
            "undead/ethereal_harvester/cleave_ring", 50.0,
            "egyptian/thoth/lunar_reckoning",  190.0,
            "demon/belial/seeds_of_strife",    100.0,
            "archangels/uriel/watcher_of_tartarus", 100.0,
            "demon/gaap/rift_open", 50.0,
            "demon/gaap/rift_hold", 50.0,
            "demon/gaap/rift_fizzle", 50.0,
            "demon/gaap/rift_convert", 50.0,
            "undead/necro_sorcerer/grave_line", 50.0
    );

    /** Display scale for a named card FX (default 1.4). */
    public double getCardFxScale(CreatureRace race, String name, String folder) {
        // The artKey part is memoized, and the folder suffix is appended on each call.
        // Non-positive entries also fall back to 1.4.
        Double s = CARD_FX_SCALES.get(artKey(race, name) + "/" + folder);
        return (s == null || s <= 0) ? 1.4 : s;
    }

    /** Directional cleave frames from {@code /sprites/<key>/cleave/<direction>/};
     *  falls back to the slash frames when none exist. */
    public List<Image> getCleaveFrames(CreatureRace race, String name, SlashDirection direction) {
        String key = artKey(race, name);
        // A null direction is treated as SIDE, so it shares the cache entry with explicit SIDE
        // requests.
        SlashDirection dir = direction == null ? SlashDirection.SIDE : direction;
        // The cache key joins the art key and direction folder with a | separator, because one
        // card can ship several directional sets under the same art key.
        String cacheKey = key + "|" + dir.folder();
        List<Image> cached = cleaveCache.get(cacheKey);
        if (cached != null) return cached;
        List<Image> frames = probeFrames("/sprites/" + key + "/cleave/" + dir.folder() + "/");
        // When the directional folder is empty, the slash frames are substituted and cached under
        // the cleave key, so later calls return them without probing the cleave folder again.
        if (frames.isEmpty()) frames = getSlashFrames(race, name);
        cleaveCache.put(cacheKey, frames);
        return frames;
    }
    private final Map<String, List<Image>> cleaveCache = new HashMap<>();

    /**
     * Lazily filled lists of fixed effect frames. Null means not yet probed; an empty list means
     * probed and absent.
     */
    private List<Image> sigilCache;
    private List<Image> shieldCache;
    private List<Image> rageCache;

    public List<Image> getSigilFrames() {
        // The first call probes and stores the list; every later call returns that same list.
        if (sigilCache == null) sigilCache = probeFrames("/sprites/effects/sigil/");
        return sigilCache;
    }

    public List<Image> getShieldFrames() {
        if (shieldCache == null) shieldCache = probeFrames("/sprites/effects/shield/");
        return shieldCache;
    }

    public List<Image> getRageFrames() {
        if (rageCache == null) rageCache = probeFrames("/sprites/effects/rage/");
        return rageCache;
    }

    /**
     * Probes every SpriteState folder under the key and skips states with no frames, so the
     * builder holds only authored states. A key with no folders at all yields an empty set, which
     * getNamedCreatureSprites and getSpritesByKey report as Optional.empty().
     */
    private CreatureSprites loadNamedCreatureSprites(String key) {
        CreatureSprites.Builder b = CreatureSprites.builder();
        for (SpriteState state : SpriteState.values()) {
            List<Image> frames = probeFrames("/sprites/" + key + "/" + state.dir() + "/");
            if (!frames.isEmpty()) b.put(sheet(key, state, frames));
        }
        return b.build();
    }

    // ── Archangel sprites ─────────────────────────────────────────────────
    // each archangel lives at /sprites/archangels/<archangelName>/<state>/<n>.png.

    private final Map<Archangel, CreatureSprites> archangelCache = new EnumMap<>(Archangel.class);

    /** Per-archangel visual scale and offset (Y as a fraction of the tile; + down). */
    private static final Map<Archangel, Double>   ARCHANGEL_SPRITE_SCALES  = new EnumMap<>(Archangel.class);
    /**
     * Keyed by enum constant, not by string, so these values serve the archangel getters below and
     * are separate from the race-qualified named tables.
     */
    private static final Map<Archangel, double[]> ARCHANGEL_SPRITE_OFFSETS = new EnumMap<>(Archangel.class);
    static {
        ARCHANGEL_SPRITE_SCALES.put(Archangel.MICHAEL,     2.0);
        ARCHANGEL_SPRITE_SCALES.put(Archangel.TZAPHKIEL,   2.0);
        ARCHANGEL_SPRITE_SCALES.put(Archangel.SANDALPHON,  2.0);
        ARCHANGEL_SPRITE_SCALES.put(Archangel.RAPHAEL,    1.96);
        ARCHANGEL_SPRITE_SCALES.put(Archangel.GABRIEL,   1.48);
        ARCHANGEL_SPRITE_SCALES.put(Archangel.URIEL,       2.0);
        ARCHANGEL_SPRITE_SCALES.put(Archangel.RAZIEL,      2.0);
        ARCHANGEL_SPRITE_SCALES.put(Archangel.TZADKIEL,    2.0);
        ARCHANGEL_SPRITE_SCALES.put(Archangel.HANIEL,      2.0);
        ARCHANGEL_SPRITE_SCALES.put(Archangel.KHAMAEL,     2.0);
        ARCHANGEL_SPRITE_SCALES.put(Archangel.METATRON,    1.3);
        ARCHANGEL_SPRITE_OFFSETS.put(Archangel.MICHAEL,    new double[]{ 0.0,  0.30 });
        ARCHANGEL_SPRITE_OFFSETS.put(Archangel.TZAPHKIEL,  new double[]{ 0.0,  0.30 });
        ARCHANGEL_SPRITE_OFFSETS.put(Archangel.SANDALPHON, new double[]{ 0.0,  0.30 });
        ARCHANGEL_SPRITE_OFFSETS.put(Archangel.RAPHAEL,   new double[]{ 0.0,  0.29 });
        ARCHANGEL_SPRITE_OFFSETS.put(Archangel.RAZIEL,     new double[]{ 0.0,  0.30 });
        ARCHANGEL_SPRITE_OFFSETS.put(Archangel.KHAMAEL,    new double[]{ 0.0,  0.30 });
        ARCHANGEL_SPRITE_OFFSETS.put(Archangel.URIEL,      new double[]{ 0.0,  0.30 });
        ARCHANGEL_SPRITE_OFFSETS.put(Archangel.HANIEL,      new double[]{ 0.0,  0.30 });
        // GABRIEL is the only archangel with a negative Y offset (-0.11), which raises it instead
        // of lowering it; METATRON keeps a zero shift at scale 1.3.
        ARCHANGEL_SPRITE_OFFSETS.put(Archangel.GABRIEL,   new double[]{ 0.0, -0.11 });
        ARCHANGEL_SPRITE_OFFSETS.put(Archangel.TZADKIEL,    new double[]{ 0.0,  0.30 });
        ARCHANGEL_SPRITE_OFFSETS.put(Archangel.METATRON,   new double[]{ 0.0,  0.00 });
    }

    /**
     * Same load-once pattern as the archangel lookup: the loaded set is stored even when empty,
     * and empty is reported as Optional.empty().
     */
    public Optional<CreatureSprites> getEgyptianGodSprites(EgyptianGod god) {
        CreatureSprites cached = egyptianCache.get(god);
        if (cached != null) return cached.isEmpty() ? Optional.empty() : Optional.of(cached);
        CreatureSprites loaded = loadEgyptianGodSprites(god);
        egyptianCache.put(god, loaded);
        return loaded.isEmpty() ? Optional.empty() : Optional.of(loaded);
    }

    /** Per-god visual scale and offset (Y as a fraction of the tile; + down). */
    private static final Map<EgyptianGod, Double>   EGYPTIAN_SPRITE_SCALES  = new EnumMap<>(EgyptianGod.class);
    private static final Map<EgyptianGod, double[]> EGYPTIAN_SPRITE_OFFSETS = new EnumMap<>(EgyptianGod.class);
    /**
     * EnumMap cache of loaded sets per god, filled only by getEgyptianGodSprites.
     */
    private final Map<EgyptianGod, CreatureSprites> egyptianCache = new EnumMap<>(EgyptianGod.class);
    static {
        // All eleven listed gods share scale 2.0 and offset {0.0, 0.30}; keeping separate entries
        // lets one god be retuned without affecting the others.
        EGYPTIAN_SPRITE_SCALES.put(EgyptianGod.RA,      2.0);
        EGYPTIAN_SPRITE_SCALES.put(EgyptianGod.ANUBIS,  2.0);
        EGYPTIAN_SPRITE_SCALES.put(EgyptianGod.OSIRIS,  2.0);
        EGYPTIAN_SPRITE_SCALES.put(EgyptianGod.ISIS,    2.0);
        EGYPTIAN_SPRITE_SCALES.put(EgyptianGod.HORUS,   2.0);
        EGYPTIAN_SPRITE_SCALES.put(EgyptianGod.SET,     2.0);
        EGYPTIAN_SPRITE_SCALES.put(EgyptianGod.THOTH,   2.0);
        EGYPTIAN_SPRITE_SCALES.put(EgyptianGod.BASTET,  2.0);
        EGYPTIAN_SPRITE_SCALES.put(EgyptianGod.SEKHMET, 2.0);
        EGYPTIAN_SPRITE_SCALES.put(EgyptianGod.HATHOR,  2.0);
        EGYPTIAN_SPRITE_SCALES.put(EgyptianGod.PTAH,    2.0);
        EGYPTIAN_SPRITE_OFFSETS.put(EgyptianGod.RA,     new double[]{  0.0,  0.30 });
        EGYPTIAN_SPRITE_OFFSETS.put(EgyptianGod.ANUBIS, new double[]{  0.0,  0.30 });
        EGYPTIAN_SPRITE_OFFSETS.put(EgyptianGod.OSIRIS, new double[]{  0.0,  0.30 });
        EGYPTIAN_SPRITE_OFFSETS.put(EgyptianGod.ISIS,   new double[]{  0.0,  0.30 });
        EGYPTIAN_SPRITE_OFFSETS.put(EgyptianGod.HORUS,  new double[]{  0.0,  0.30 });
        EGYPTIAN_SPRITE_OFFSETS.put(EgyptianGod.SET,    new double[]{  0.0,  0.30 });
        EGYPTIAN_SPRITE_OFFSETS.put(EgyptianGod.THOTH,  new double[]{  0.0,  0.30 });
        EGYPTIAN_SPRITE_OFFSETS.put(EgyptianGod.BASTET, new double[]{  0.0,  0.30 });
        EGYPTIAN_SPRITE_OFFSETS.put(EgyptianGod.SEKHMET,new double[]{  0.0,  0.30 });
        EGYPTIAN_SPRITE_OFFSETS.put(EgyptianGod.HATHOR, new double[]{  0.0,  0.30 });
        EGYPTIAN_SPRITE_OFFSETS.put(EgyptianGod.PTAH,   new double[]{  0.0,  0.30 });
    }

    /**
     * Only ARCHFIEND_DRAGON_KNIGHT is tuned; any other Fiend constant reads 1.0 and 0.0 through
     * the getters' fallbacks.
     */
    private static final Map<Fiend, Double> FIEND_SPRITE_SCALES =
            new EnumMap<>(Fiend.class);
    private static final Map<Fiend, double[]> FIEND_SPRITE_OFFSETS =
            new EnumMap<>(Fiend.class);
    static {
        FIEND_SPRITE_SCALES.put(Fiend.ARCHFIEND_DRAGON_KNIGHT, 2.0);
        FIEND_SPRITE_OFFSETS.put(Fiend.ARCHFIEND_DRAGON_KNIGHT, new double[] { 0.0, 0.30 });
    }

    /**
     * Only ABYSSAL_GUARDIAN is tuned, at 1.5 with a 0.10 downward shift; other Daath constants use
     * the getters' fallbacks.
     */
    private static final Map<Daath, Double> DAATH_SPRITE_SCALES =
            new EnumMap<>(Daath.class);
    private static final Map<Daath, double[]> DAATH_SPRITE_OFFSETS =
            new EnumMap<>(Daath.class);
    static {
        DAATH_SPRITE_SCALES.put(Daath.ABYSSAL_GUARDIAN, 1.5);
        DAATH_SPRITE_OFFSETS.put(Daath.ABYSSAL_GUARDIAN, new double[] { 0.0, 0.10 });
    }

    /**
     * Per-fiend loaded sets, stored even when empty, so a fiend without art is probed once.
     */
    private final Map<Fiend, CreatureSprites> fiendCache =
            new EnumMap<>(Fiend.class);
    /**
     * Per-Daath loaded sets, filled the same way as fiendCache.
     */
    private final Map<Daath, CreatureSprites> daathCache =
            new EnumMap<>(Daath.class);
    /**
     * Null until getDefaultCreatureSprites first runs; afterwards it holds the loaded set even
     * when that set is empty.
     */
    private CreatureSprites defaultCache;

    public double getFiendSpriteScale(Fiend fiend) {
        // A null fiend returns the neutral scale instead of reaching the EnumMap lookup.
        if (fiend == null) return 1.0;
        Double s = FIEND_SPRITE_SCALES.get(fiend);
        return (s == null || s <= 0) ? 1.0 : s;
    }

    public double getFiendSpriteOffsetX(Fiend fiend) {
        if (fiend == null) return 0.0;
        double[] off = FIEND_SPRITE_OFFSETS.get(fiend);
        return (off == null) ? 0.0 : off[0];
    }

    public double getFiendSpriteOffsetY(Fiend fiend) {
        if (fiend == null) return 0.0;
        double[] off = FIEND_SPRITE_OFFSETS.get(fiend);
        return (off == null) ? 0.0 : off[1];
    }

    /**
     * Fiends load from the demon folder, so their sheets share the demon/ prefix with named demon
     * cards and pick up any matching demon/<slug> entries in ATTACK_CONTACT_FRAMES and
     * STATE_FRAME_MS.
     */
    public Optional<CreatureSprites> getFiendSprites(Fiend fiend) {
        if (fiend == null) return Optional.empty();
        CreatureSprites cached = fiendCache.get(fiend);
        if (cached == null) {
            cached = loadFactionSprites("demon", fiend.artSlug());
            fiendCache.put(fiend, cached);
        }
        return cached.isEmpty() ? Optional.empty() : Optional.of(cached);
    }

    public double getDaathSpriteScale(Daath daath) {
        if (daath == null) return 1.0;
        Double s = DAATH_SPRITE_SCALES.get(daath);
        return (s == null || s <= 0) ? 1.0 : s;
    }

    public double getDaathSpriteOffsetX(Daath daath) {
        if (daath == null) return 0.0;
        double[] off = DAATH_SPRITE_OFFSETS.get(daath);
        return (off == null) ? 0.0 : off[0];
    }

    public double getDaathSpriteOffsetY(Daath daath) {
        if (daath == null) return 0.0;
        double[] off = DAATH_SPRITE_OFFSETS.get(daath);
        return (off == null) ? 0.0 : off[1];
    }

    public Optional<CreatureSprites> getDaathSprites(Daath daath) {
        // A null entity returns Optional.empty() directly; spritesFor then falls back to the
        // default sprites.
        if (daath == null) return Optional.empty();
        CreatureSprites cached = daathCache.get(daath);
        if (cached == null) {
            // Daath entities load from /sprites/daath/<slug>/, using the slug supplied by the
            // entity rather than artKey.
            cached = loadFactionSprites("daath", daath.artSlug());
            daathCache.put(daath, cached);
        }
        return cached.isEmpty() ? Optional.empty() : Optional.of(cached);
    }

    /**
     * Shared loader for fiend and Daath art. The sheet key passed to sheet() is faction/slug, the
     * same string that keys the contact-frame and timing tables; for example,
     * daath/abyssal_guardian gets contact frame 5.
     */
    private CreatureSprites loadFactionSprites(String faction, String slug) {
        CreatureSprites.Builder b = CreatureSprites.builder();
        for (SpriteState state : SpriteState.values()) {
            List<Image> frames = probeFrames("/sprites/" + faction + "/" + slug
                    + "/" + state.dir() + "/");
            if (!frames.isEmpty()) b.put(sheet(faction + "/" + slug, state, frames));
        }
        return b.build();
    }

    public double getEgyptianGodSpriteScale(EgyptianGod god) {
        // A null god returns the neutral scale; non-positive table values are treated the same
        // way.
        if (god == null) return 1.0;
        Double s = EGYPTIAN_SPRITE_SCALES.get(god);
        return (s == null || s <= 0) ? 1.0 : s;
    }

    public double getEgyptianGodSpriteOffsetX(EgyptianGod god) {
        if (god == null) return 0.0;
        double[] off = EGYPTIAN_SPRITE_OFFSETS.get(god);
        return (off == null) ? 0.0 : off[0];
    }

    public double getEgyptianGodSpriteOffsetY(EgyptianGod god) {
        if (god == null) return 0.0;
        double[] off = EGYPTIAN_SPRITE_OFFSETS.get(god);
        return (off == null) ? 0.0 : off[1];
    }

    /**
     * The folder name comes from the lowercased enum constant, not from ArtSlug, so SEKHMET is
     * read from /sprites/egyptian/sekhmet/.
     */
    private CreatureSprites loadEgyptianGodSprites(EgyptianGod god) {
        String name = god.name().toLowerCase();
        CreatureSprites.Builder b = CreatureSprites.builder();
        for (SpriteState state : SpriteState.values()) {
            List<Image> frames = probeFrames("/sprites/egyptian/" + name + "/" + state.dir() + "/");
            if (!frames.isEmpty()) b.put(sheet("egyptian/" + name, state, frames));
        }
        return b.build();
    }

    /**
     * A null archangel returns 1.0, as do non-positive table values.
     */
    public double getArchangelSpriteScale(Archangel archangel) {
        if (archangel == null) return 1.0;
        Double s = ARCHANGEL_SPRITE_SCALES.get(archangel);
        return (s == null || s <= 0) ? 1.0 : s;
    }

    public double getArchangelSpriteOffsetX(Archangel archangel) {
        if (archangel == null) return 0.0;
        double[] off = ARCHANGEL_SPRITE_OFFSETS.get(archangel);
        return (off == null) ? 0.0 : off[0];
    }

    public double getArchangelSpriteOffsetY(Archangel archangel) {
        if (archangel == null) return 0.0;
        double[] off = ARCHANGEL_SPRITE_OFFSETS.get(archangel);
        return (off == null) ? 0.0 : off[1];
    }

    /**
     * Cached per enum constant in an EnumMap; empty results are stored, so a missing folder is
     * probed once.
     */
    public Optional<CreatureSprites> getArchangelSprites(Archangel archangel) {
        CreatureSprites cached = archangelCache.get(archangel);
        if (cached != null) return cached.isEmpty() ? Optional.empty() : Optional.of(cached);
        CreatureSprites loaded = loadArchangelSprites(archangel);
        archangelCache.put(archangel, loaded);
        return loaded.isEmpty() ? Optional.empty() : Optional.of(loaded);
    }

    /**
     * Sheet key archangels/<lowercased constant> lines up with ATTACK_CONTACT_FRAMES entries such
     * as archangels/michael, which gives contact frame 4.
     */
    private CreatureSprites loadArchangelSprites(Archangel archangel) {
        String name = archangel.name().toLowerCase();
        CreatureSprites.Builder b = CreatureSprites.builder();
        for (SpriteState state : SpriteState.values()) {
            List<Image> frames = probeFrames("/sprites/archangels/" + name + "/" + state.dir() + "/");
            if (!frames.isEmpty()) b.put(sheet("archangels/" + name, state, frames));
        }
        return b.build();
    }

    /** Dispatch to the correct sprite sheet based on card type; falls back to the default sprites. */
    public Optional<CreatureSprites> spritesFor(CreatureCard c) {
        // Subtype checks run in a fixed order and the first match picks the loader; any other
        // non-null card goes through artKey with its race and name.
        Optional<CreatureSprites> s = Optional.empty();
        if (c instanceof ArchangelCard ac) {
            s = getArchangelSprites(ac.getArchangel());
        } else if (c instanceof EgyptianGodCard eg) {
            s = getEgyptianGodSprites(eg.getGod());
        } else if (c instanceof FiendCard fc) {
            s = getFiendSprites(fc.getFiendEntity());
        } else if (c instanceof DaathCard dc) {
            s = getDaathSprites(dc.getDaathEntity());
        } else if (c != null) {
            s = getNamedCreatureSprites(c.getRace(), c.getName());
        }
        // An empty specific result, or a null card, falls through to the default sprites, which
        // may themselves be empty.
        return s.isPresent() ? s : getDefaultCreatureSprites();
    }

    /**
     * Sprites for a card drawn with another name's art; falls back to the
     * card's own sprites when that art is missing.
     */
    public Optional<CreatureSprites> spritesFor(CreatureCard c, String artName) {
        // Borrowed art is looked up under the card's own race, so artName must exist in that
        // race's folder. An artName equal to the card's own name skips straight to the normal
        // dispatch.
        if (c != null && artName != null && !artName.equals(c.getName())) {
            Optional<CreatureSprites> worn = getNamedCreatureSprites(c.getRace(), artName);
            if (worn.isPresent()) return worn;
        }
        return spritesFor(c);
    }

    /**
     * Loads the default set on the first call only; an empty set is kept and reported as
     * Optional.empty() on every call.
     */
    public Optional<CreatureSprites> getDefaultCreatureSprites() {
        if (defaultCache == null) defaultCache = loadDefaultSprites();
        return defaultCache.isEmpty() ? Optional.empty() : Optional.of(defaultCache);
    }

    // ── Spell cast VFX ────────────────────────────────────────────────────

    private final Map<SpellType, List<Image>> spellVfxCache = new EnumMap<>(SpellType.class);

    /**
     * A null type returns an immutable empty list without caching. Otherwise the lowercased enum
     * name selects the folder, and the result, empty or not, is cached per SpellType.
     */
    public List<Image> getSpellCastFrames(SpellType type) {
        if (type == null) return List.of();
        List<Image> cached = spellVfxCache.get(type);
        if (cached != null) return cached;
        List<Image> frames = probeFrames("/sprites/effects/spellcast/" + type.name().toLowerCase() + "/");
        spellVfxCache.put(type, frames);
        return frames;
    }

    // ── Loading helpers ───────────────────────────────────────────────────

    private CreatureSprites loadDefaultSprites() {
        // The sheet key is default, which has no entry in the per-art tables, so every state uses
        // defaultsFor timing and the midpoint contact frame.
        CreatureSprites.Builder b = CreatureSprites.builder();
        for (SpriteState state : SpriteState.values()) {
            List<Image> frames = probeFrames("/sprites/default/" + state.dir() + "/");
            if (!frames.isEmpty()) b.put(sheet("default", state, frames));
        }
        return b.build();
    }

    // Vector frames from SkillFx win; otherwise sequential PNGs are read
    // until the first missing or unreadable one.
    private List<Image> probeFrames(String dirPath) {
        // SkillFx.lookup is consulted first; a non-null list is returned as is, without touching
        // the classpath.
        List<Image> vector = SkillFx.lookup(dirPath);
        if (vector != null) return vector;
        List<Image> frames = new ArrayList<>();
        // Frames must be numbered 0, 1, 2 and so on with no gaps: a folder holding 0.png, 1.png
        // and 3.png yields two frames.
        for (int i = 0; i < MAX_FRAMES_PER_STATE; i++) {
            String path = dirPath + i + ".png";
            try (InputStream in = Assets.stream(SpriteRegistry.class, path)) {
                // A null stream means the frame is absent, which ends the sequence normally and
                // returns what was read so far.
                if (in == null) return frames;
                Image img = new Image(in);
                // An image that decodes with an error ends the sequence; frames read before it are
                // kept.
                if (img.isError()) { System.err.println("[SpriteRegistry] Unreadable frame, stopping at " + path); return frames; }
                frames.add(img);
            } catch (Exception e) {
                // Any other failure also returns the partial list instead of throwing, so callers
                // always get a list, possibly empty.
                System.err.println("[SpriteRegistry] Failed to load " + path + ": " + e.getMessage()); return frames;
            }
        }
        return frames;
    }

    /**
     * Combines state defaults with per-art overrides. Only ATTACK gets a contact frame (other
     * states get -1), the frame duration comes from STATE_FRAME_MS when present, and looping
     * always comes from defaultsFor.
     */
    private SpriteSheet sheet(String artKey, SpriteState state, List<Image> frames) {
        AnimDefaults defaults = defaultsFor(state);
        int contact = -1;
        if (state == SpriteState.ATTACK) {
            Integer picked = ATTACK_CONTACT_FRAMES.get(artKey);
            // Without an override, an 8-frame attack gives round(7 × 0.5) = round(3.5) = 4, and a
            // 9-frame attack gives round(4.0) = 4. The list is never empty here because every
            // caller checks before calling sheet().
            contact = (picked != null) ? picked : (int) Math.round((frames.size() - 1) * DEFAULT_CONTACT_FRACTION);
        }
        // The override key uses the lowercased enum name, not state.dir(). For example,
        // undead/verus plus IDLE gives undead/verus/idle, so 120 ms replaces the default 280.
        Integer ms = STATE_FRAME_MS.get(artKey + "/" + state.name().toLowerCase());
        return new SpriteSheet(state, frames,
                (ms != null) ? ms : defaults.frameDurationMs,
                defaults.loops, contact);
    }

    /** Per-state frame duration overrides (ms), keyed by {@code artKey/state};
     *  absent keys use defaultsFor. */
    private static final Map<String, Integer> STATE_FRAME_MS = new HashMap<>();
    static {
        // Both overrides apply only to the idle state of these two keys; their other states keep
        // the defaults.
        STATE_FRAME_MS.put("undead/verus/idle", 120);
        STATE_FRAME_MS.put("undead/verus_melee/idle", 140);
    }

    /**
     * Default position of the hit within an attack, as a fraction of the last frame index.
     */
    private static final double DEFAULT_CONTACT_FRACTION = 0.5;

    /** Attack frame index where the hit lands, per art key. */
    private static final Map<String, Integer> ATTACK_CONTACT_FRAMES = new HashMap<>();
    static {
        // Zero-based frame indices. The key set also feeds heroFigureKeys, so adding an entry here
        // adds that figure to its sorted list.
        ATTACK_CONTACT_FRAMES.put("archangels/gabriel", 5);
        ATTACK_CONTACT_FRAMES.put("archangels/haniel", 4);
        ATTACK_CONTACT_FRAMES.put("goblin/goblin_archer", 8);
        ATTACK_CONTACT_FRAMES.put("human/squire_cross_bowman", 8);
        ATTACK_CONTACT_FRAMES.put("human/heavy_crossbowman", 6);
        ATTACK_CONTACT_FRAMES.put("human/horseman", 5);
        ATTACK_CONTACT_FRAMES.put("human/knight", 1);
        ATTACK_CONTACT_FRAMES.put("human/paragon_knight", 4);
        ATTACK_CONTACT_FRAMES.put("goblin/goblin_wyvern", 4);
        ATTACK_CONTACT_FRAMES.put("goblin/avasir", 2);
        ATTACK_CONTACT_FRAMES.put("archangels/khamael", 5);
        ATTACK_CONTACT_FRAMES.put("archangels/metatron", 7);
        ATTACK_CONTACT_FRAMES.put("archangels/michael", 4);
        ATTACK_CONTACT_FRAMES.put("archangels/raphael", 3);
        ATTACK_CONTACT_FRAMES.put("archangels/raziel", 6);
        ATTACK_CONTACT_FRAMES.put("archangels/sandalphon", 4);
        ATTACK_CONTACT_FRAMES.put("archangels/tzadkiel", 2);
        ATTACK_CONTACT_FRAMES.put("archangels/tzaphkiel", 6);
        ATTACK_CONTACT_FRAMES.put("archangels/uriel", 5);
        ATTACK_CONTACT_FRAMES.put("daath/abyssal_guardian", 5);
        ATTACK_CONTACT_FRAMES.put("demon/asmodeus", 3);
        ATTACK_CONTACT_FRAMES.put("demon/astaroth", 4);
        ATTACK_CONTACT_FRAMES.put("demon/astarte_guard_imp", 3);
        ATTACK_CONTACT_FRAMES.put("norse/odin", 5);
        ATTACK_CONTACT_FRAMES.put("norse/odin_s_bird", 3);
        ATTACK_CONTACT_FRAMES.put("demon/bael", 3);
        ATTACK_CONTACT_FRAMES.put("demon/belial", 8);
        ATTACK_CONTACT_FRAMES.put("demon/blue_demon_general", 4);
        ATTACK_CONTACT_FRAMES.put("demon/demon_interrogator", 6);
        ATTACK_CONTACT_FRAMES.put("demon/demon_magus", 2);
        ATTACK_CONTACT_FRAMES.put("egyptian/anubis", 5);
        ATTACK_CONTACT_FRAMES.put("egyptian/bastet", 4);
        ATTACK_CONTACT_FRAMES.put("egyptian/hathor", 2);
        ATTACK_CONTACT_FRAMES.put("egyptian/horus", 3);
        ATTACK_CONTACT_FRAMES.put("egyptian/isis", 5);
        ATTACK_CONTACT_FRAMES.put("egyptian/osiris", 6);
        ATTACK_CONTACT_FRAMES.put("egyptian/ptah", 4);
        ATTACK_CONTACT_FRAMES.put("egyptian/sekhmet", 3);
        ATTACK_CONTACT_FRAMES.put("egyptian/set", 5);
        ATTACK_CONTACT_FRAMES.put("egyptian/thoth", 7);
        ATTACK_CONTACT_FRAMES.put("enochian/barkiel", 9);
        ATTACK_CONTACT_FRAMES.put("demon/archfiend_dragon_knight", 4);
        ATTACK_CONTACT_FRAMES.put("demon/gaap", 4);
        ATTACK_CONTACT_FRAMES.put("demon/stolas", 2);
        ATTACK_CONTACT_FRAMES.put("imp/advanced_imp", 4);
        ATTACK_CONTACT_FRAMES.put("imp/imp_brute", 5);
        ATTACK_CONTACT_FRAMES.put("imp/imp_knight", 7);
        ATTACK_CONTACT_FRAMES.put("imp/imp_ranger", 3);
        ATTACK_CONTACT_FRAMES.put("undead/ethereal_harvester", 5);
        ATTACK_CONTACT_FRAMES.put("undead/blood_bone_mage", 4);
        ATTACK_CONTACT_FRAMES.put("undead/bloodbone_hound", 5);
        ATTACK_CONTACT_FRAMES.put("undead/electric_bone_mage", 8);
        ATTACK_CONTACT_FRAMES.put("undead/necro_gladiator", 7);
        // sheet() does not check these indices against the frame count, so each must be below the
        // number of attack frames actually shipped; 13 needs at least 14.
        ATTACK_CONTACT_FRAMES.put("undead/necro_sorcerer", 13);
        ATTACK_CONTACT_FRAMES.put("undead/necro_warlord", 10);
        ATTACK_CONTACT_FRAMES.put("undead/verus", 6);
        ATTACK_CONTACT_FRAMES.put("undead/verus_melee", 2);
        ATTACK_CONTACT_FRAMES.put("undead/shadow_mercenary", 5);
        ATTACK_CONTACT_FRAMES.put("undead/skeleton_axeman", 2);
        ATTACK_CONTACT_FRAMES.put("undead/skeleton_giant", 5);
        ATTACK_CONTACT_FRAMES.put("undead/skeleton_knight", 4);
        ATTACK_CONTACT_FRAMES.put("human/serpent_tamer", 4);
        ATTACK_CONTACT_FRAMES.put("egyptian/apep", 4);
        ATTACK_CONTACT_FRAMES.put("egyptian/apep_soldier", 2);
    }

    /**
     * Allocates a fresh AnimDefaults on each call. Looping is on only for IDLE, WALK, FLY and the
     * two POSE states, and any state not listed gets 160 ms without looping.
     */
    private AnimDefaults defaultsFor(SpriteState state) {
        switch (state) {
            case IDLE:         return new AnimDefaults(280, true);
            case WALK:         return new AnimDefaults(140, true);
            case ATTACK:       return new AnimDefaults(110, false);
            case HURT:         return new AnimDefaults(100, false);
            case DEATH:        return new AnimDefaults(150, false);
            case CAST:         return new AnimDefaults(130, false);
            case FLY:          return new AnimDefaults(110, true);
            case POSE_FRONT:   return new AnimDefaults(120, true);
            case POSE_BACK:    return new AnimDefaults(120, true);
            case JUMP:         return new AnimDefaults( 50, false);
            case LAND:         return new AnimDefaults( 45, false);
            case AURA:         return new AnimDefaults(130, false);
            case REVEAL:       return new AnimDefaults(130, false);
            case HEART_OF_SOL: return new AnimDefaults( 60, false);
            case DODGE:        return new AnimDefaults( 65, false);
            case TAIL_WHIP:    return new AnimDefaults(100, false);
            default:           return new AnimDefaults(160, false);
        }
    }

    /** Default frame duration and looping for a sprite state. */
    private static final class AnimDefaults {
        /**
         * Milliseconds per frame handed to SpriteSheet unless STATE_FRAME_MS overrides it.
         */
        final double frameDurationMs;
        /**
         * Whether the sheet restarts after its last frame; this is never overridden per art key.
         */
        final boolean loops;
        AnimDefaults(double frameDurationMs, boolean loops) {
            this.frameDurationMs = frameDurationMs; this.loops = loops;
        }
    }

    // ── Card FX ───────────────────────────────────────────────────────────

    public List<Image> getCardFxFrames(CreatureRace race, String name, String folder) {
        // Cached in cardFxCache under artKey/folder, the same key shape as CARD_FX_SCALES and
        // CARD_FX_FRAME_MS.
        return fxFrames(artKey(race, name) + "/" + folder);
    }

    /** Frame duration (ms) of a named card FX, or {@code fallback} when none is set. */
    public double getCardFxFrameMs(CreatureRace race, String name, String folder, double fallback) {
        // Non-positive values fall back to the caller's value; demon/gaap with rift_open gives
        // 50.0. CARD_FX_FRAME_MS is built with Map.of, which is immutable and takes at most ten
        // key/value pairs; it holds nine.
        Double ms = CARD_FX_FRAME_MS.get(artKey(race, name) + "/" + folder);
        return (ms == null || ms <= 0) ? fallback : ms;
    }

    /** Frame cache shared by every FX probe, keyed by the folder path below {@code /sprites/}. */
    private final Map<String, List<Image>> cardFxCache = new HashMap<>();

    /**
     * Generic probe-and-cache: on a miss it probes /sprites/<key><sub> and stores the list, empty
     * or not. Because the cache key leaves out sub, each map must serve exactly one sub-folder.
     */
    private List<Image> framesIn(Map<String, List<Image>> cache, String key, String sub) {
        List<Image> frames = cache.get(key);
        if (frames == null) { frames = probeFrames("/sprites/" + key + sub); cache.put(key, frames); }
        return frames;
    }

    /**
     * Passing / as the sub-folder makes the cache key the full folder path, so spells, shared
     * clips and card FX can share cardFxCache.
     */
    private List<Image> fxFrames(String key) { return framesIn(cardFxCache, key, "/"); }

    /**
     * Warmup hook: loads this card's FX folders, checking each folder's first
     * frame before probing so missing folders cost a single lookup.
     */
    public void preloadCardFx(CreatureRace race, String name) {
        // Resolves the art key once for all the folder checks below.
        String key = artKey(race, name);
        // ability, beam, slash and cleave are not warmed here; they load on first request.
        if (hasFolder(key, "ability2")) getAbility2Frames(race, name);
        if (hasFolder(key, "projectile")) getProjectileFrames(race, name);
        if (hasFolder(key, "impact")) getImpactFrames(race, name);
        // Every listed folder is tested separately, and only existing ones trigger the full probe,
        // so a card may ship any subset or none.
        for (String folder : CARD_FX_FOLDERS)
            if (hasFolder(key, folder)) getCardFxFrames(race, name, folder);
    }

    private static boolean hasFolder(String key, String folder) {
        // Tests only for 0.png through Assets.url; a non-null URL is taken to mean the folder
        // exists.
        return Assets.url(SpriteRegistry.class,
                "/sprites/" + key + "/" + folder + "/0.png") != null;
    }

    /** Warmup hook: loads the status icons and shared effect clips once. */
    public void preloadSharedFx() {
        // Fills the static status-icon cache for every Status constant, then loads three fixed
        // shared clips through cardFxCache.
        for (Status st : Status.values())
            getStatusIcon(st);
        getSharedFxFrames("curse_claim");
        getSharedFxFrames("curse_wisp");
        getSharedFxFrames("reanimate");
    }

    /** Shared effect clip, by folder basename under {@code effects/}. */
    public List<Image> getSharedFxFrames(String folder) {
        return fxFrames("effects/" + folder);
    }

    /**
     * Status icon from {@code /sprites/effects/icons/<status>.png} (lowercase
     * status name), or null when missing. Cached, including misses.
     */
    public static Image getStatusIcon(Status status) {
        // computeIfAbsent stores Optional.empty() for a missing icon, so misses are cached too;
        // orElse(null) turns that back into the documented null. The cache is static and shared by
        // all instances.
        return statusIconCache.computeIfAbsent(status, s -> {
            InputStream in = Assets.stream(SpriteRegistry.class,
                    "/sprites/effects/icons/" + s.name().toLowerCase() + ".png");
            if (in == null) return Optional.empty();
            // try-with-resources closes the stream after the Image constructor returns; an
            // IOException on close yields an empty result.
            try (InputStream stream = in) {
                return Optional.of(new Image(in));
            } catch (IOException e) { return Optional.empty(); }
        }).orElse(null);
    }

    /**
     * Static icon cache keyed by the free-form name, holding Optional.empty() for names that had
     * no file.
     */
    private static final Map<String, Optional<Image>> effectIconCache = new HashMap<>();
    /**
     * Static icon cache keyed by Status; getStatusIcon is its only writer.
     */
    private static final Map<Status, Optional<Image>> statusIconCache =
            new EnumMap<>(Status.class);

    /**
     * Effect icon from {@code /sprites/effects/icons/<name>.png}, or null
     * when missing. Cached, including misses.
     */
    public static Image getEffectIcon(String name) {
        // Reads from the same icons folder as getStatusIcon, so a name equal to a lowercased
        // Status name reads the same file into this separate cache.
        return effectIconCache.computeIfAbsent(name, n -> {
            InputStream in = Assets.stream(SpriteRegistry.class,
                    "/sprites/effects/icons/" + n + ".png");
            if (in == null) return Optional.empty();
            try (InputStream stream = in) {
                return Optional.of(new Image(in));
            } catch (IOException e) { return Optional.empty(); }
        }).orElse(null);
    }

}

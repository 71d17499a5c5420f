/*
 * Generates a fixed roster of 24 bot opponents. Each bot's rating, avatar and deck seed are
 * derived from a hash of its lower-cased name and the format, so nothing needs storing. pool
 * builds every name through build, deckSeed feeds ArenaDeckFactory, and the small getters expose
 * the roster size, the rating bounds and the tiers those bounds fall in.
 */
package org.example.kardgame.arena.service;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import org.example.kardgame.arena.model.ArenaAvatar;
import org.example.kardgame.arena.model.ArenaFormat;
import org.example.kardgame.arena.model.ArenaProfile;
import org.example.kardgame.arena.model.RankTier;
import org.springframework.stereotype.Component;

/**
 * The fixed pool of arena bots.<br>
 * Each bot's rating and avatar are derived from its name and the format, so the same bot is
 * always the same opponent.
 */
@Component
public class ArenaOpponentSeed {

    /** Bot names. */
    private static final String[] NAMES = {
            "Ashen Vigil", "Hollow Choir", "Gilded Errant", "Pale Sentence",
            "Iron Novena", "Salt Prophet", "Dim Corona", "Nine of Cinders",
            "Quiet Verdict", "Bright Ossuary", "Last Antiphon", "Rust Cardinal",
            "Vellum Wraith", "Sable Chorus", "Low Sun", "Thorn Reliquary",
            "Grey Apostle", "Ember Assize", "Null Cantor", "Final Sederunt",
            "Copper Litany", "Wane", "Stone Homily", "Faint Empyrean"
    };

    /** Lowest rating a bot can be given. */
    private static final int MIN_RATING = 620;
    /** Highest rating a bot can be given. */
    private static final int MAX_RATING = 2460;

    public List<ArenaProfile> pool(ArenaFormat format) {
        List<ArenaProfile> out = new ArrayList<>(NAMES.length);
        for (String name : NAMES) out.add(build(name, format));
        return out;
    }

    /** The same name and format always give the same rating and the same face. */
    public ArenaProfile build(String name, ArenaFormat format) {
        Random rnd = seedFor(name, format);
        // The nextInt bound is 1841, so ratings run from 620 to 2460 inclusive. The rating is
        // drawn before the avatar, and swapping the draws would change every bot.
        int rating = MIN_RATING + rnd.nextInt(MAX_RATING - MIN_RATING + 1);
        List<ArenaAvatar> faces = ArenaAvatar.painted();
        // With no painted faces the default is used and no second number is drawn.
        ArenaAvatar avatar = faces.isEmpty() ? ArenaAvatar.DEFAULT
                : faces.get(rnd.nextInt(faces.size()));
        return new ArenaProfile(name, format, true, rating, avatar);
    }

    /** Deterministic, so a bot does not re-roll its own deck between matches. */
    public long deckSeed(String botName, ArenaFormat format) {
        // The XOR with a fixed constant keeps the deck seed apart from the seed that rolled the
        // rating and face.
        return mix(botName, format) ^ 0x5decc0deL;
    }

    private Random seedFor(String name, ArenaFormat format) {
        return new Random(mix(name, format));
    }

    private long mix(String name, ArenaFormat format) {
        long h = 1125899906842597L;
        // Lower-casing makes the case of a name irrelevant, and format.name() makes the same bot
        // differ per format. The loop is a polynomial hash with multiplier 31 whose long
        // arithmetic may wrap, which only changes the value.
        String key = name.toLowerCase() + "|" + format.name();
        for (int i = 0; i < key.length(); i++) h = 31L * h + key.charAt(i);
        return h;
    }

    public int poolSize() { return NAMES.length; }
    public int minRating() { return MIN_RATING; }
    public int maxRating() { return MAX_RATING; }
    public RankTier lowestTier() { return RankTier.forRating(MIN_RATING); }
    public RankTier highestTier() { return RankTier.forRating(MAX_RATING); }
}

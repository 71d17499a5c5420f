package org.example.kardgame.gameplay.view.vfx;

import javafx.scene.paint.Color;

/**
 * How a landed hit feels: its hit-stop, shake and shake style, punch, recoil,
 * flash, whether the flash strobes, the burst drawn at the point of impact,
 * and an optional tint. {@link ImpactStyles} picks the profile for a strike.
 */
public enum ImpactProfile {
    // stop, shake, shake style, punch, recoil, flash, strobe, burst, tint
    SLASH(1.0, 1.0, ShakeStyle.KICK, 1.0, 1.00, 1.0, false, ImpactBurstStyle.SPARKS, null),
    /**
     * Weaker than SLASH on every field, and lighter on shake than on stop.
     */
    PIERCE(0.7, 0.6, ShakeStyle.KICK, 0.8, 0.70, 1.0, false, ImpactBurstStyle.STREAKS, null),
    ARROW  (0.95, 0.50, ShakeStyle.KICK, 0.90, 0.85, 1.1, false, ImpactBurstStyle.STREAKS, null),   // archers: skewer hard, the target flinches
    /**
     * Punch is zero, so the hit reads only as a long low buzz.
     */
    FLURRY(0.2, 0.15,  ShakeStyle.BUZZ, 0.0, 0.35, 0.7,  false, ImpactBurstStyle.SPARKS, null),   // many blows: a held buzz
    BLUNT(1.25, 1.3, ShakeStyle.JOLT, 1.2, 1.30, 1.0,  false, ImpactBurstStyle.DUST, null),
    /**
     * Unlike SLASH, this tint holds whatever colour the striker has.
     */
    QUAKE(1.0, 1.2, ShakeStyle.RUMBLE, 0.5, 0.6, 0.7, false, ImpactBurstStyle.DUST, Color.web("#b89a72")),          // earth: a ground-coloured crack

    // element effects, each with its own tint
    SEAR(0.0, 0.0,  ShakeStyle.NONE,   0.0, 0.30,  0.6, false, ImpactBurstStyle.EMBERS,   Color.web("#ff8a2a")),
    /**
     * Carries the largest shake, punch and recoil of any profile here.
     */
    BLAST(1.3, 1.4, ShakeStyle.KICK, 1.4, 1.50, 1.0,  false, ImpactBurstStyle.FIREBALL, Color.web("#ff6a1a")),
    FROST(1.2, 0.5,  ShakeStyle.JOLT, 0.6, 0.40, 0.9,  false, ImpactBurstStyle.SHARDS,   Color.web("#9fe3ff")),    // ice: a jolt, not a brawl
    /**
     * Has the longest stop but only a light shake.
     */
    LIGHTNING(1.5, 0.35, ShakeStyle.BUZZ, 0.6, 0.35, 1.0, true, ImpactBurstStyle.FORKS, Color.web("#fff27a")),     // the only strobing flash

    // spell landings
    SHADOW(0.6, 0.0,  ShakeStyle.NONE,  0.0, 0.40, -0.7,  false, ImpactBurstStyle.IMPLODE, Color.web("#8a4dff")),
    HOLY(0.8, 0.3,  ShakeStyle.JOLT,  0.8, 0.60, 1.0,  false, ImpactBurstStyle.RAYS,    Color.web("#ffd977")),
    TIDE(0.6, 0.7, ShakeStyle.RUMBLE, 0.4, 1.10, 0.7,  false, ImpactBurstStyle.SPLASH,  Color.web("#5fc8ff")),      // a wave: heavy, no jolt

    // drains: no shake, no punch, a darkening flash
    DRAIN(0.0, 0.0,    ShakeStyle.NONE, 0.0, 0.0,     -0.4,  false, ImpactBurstStyle.MOTES,   Color.web("#e04060")),

    // damage-over-time ticks
    TOXIC(0.0, 0.0, ShakeStyle.NONE, 0.0, 0.20, 0.3, false, ImpactBurstStyle.BUBBLES, Color.web("#7ddc3a")),
    /**
     * Damage-over-time ticks carry no stop, shake or punch, so a tick never freezes or jolts the
     * scene.
     */
    BLEED(0.0, 0.0, ShakeStyle.NONE, 0.0, 0.25, 0.4, false, ImpactBurstStyle.DRIPS,   Color.web("#c41818"));

    /** The shape of the shake's envelope. */
    public enum ShakeStyle {
        /** No shake. */
        NONE,
        /** A sharp clean kick. */
        KICK,
        /** A jolt with a ringing overshoot. */
        JOLT,
        /** A long rumble. */
        RUMBLE,
        /** A rapid skitter of many little hits. */
        BUZZ
    }

    /**
     * Undocumented weights, read in the column order of the header comment above the constants.
     */
    public final double stop, shake, punch, recoil, flash;
    /** How this hit shakes — see {@link ShakeStyle}. */
    public final ShakeStyle shakeStyle;

    /** Whether the flash strobes (only lightning does). */
    public final boolean strobe;

    /** The burst drawn at the point of impact. */
    public final ImpactBurstStyle burst;

    /** This hit's colour — null means the striker's own colour is used. */
    private final Color tint;

    /**
     * Arguments run in the order of the header comment; a constant written in another order
     * silently swaps values.
     */
    ImpactProfile(double stop, double shake, ShakeStyle shakeStyle, double punch, double recoil, double flash, boolean strobe, ImpactBurstStyle burst, Color tint) {
        this.stop = stop;
        this.shake = shake;
        this.shakeStyle = shakeStyle;
        this.punch = punch;
        this.recoil = recoil;
        this.flash = flash;
        this.strobe = strobe;
        this.burst = burst;
        this.tint = tint;
    }

    /** This hit's colour: its own tint, else the striker's colour, else white. */
    public Color tint(Color strikerColour) {
        // The tint field is private, so callers always resolve a colour through this method.
        if (tint != null) return tint;
        // A null striker colour gives white, so the result is never null.
        return strikerColour == null ? Color.WHITE : strikerColour;
    }
}

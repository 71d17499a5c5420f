package org.example.kardgame.gameplay.model.combat;

import org.example.kardgame.gameplay.model.board.Tile;
import org.example.kardgame.gameplay.model.card.CreatureCard;
import org.example.kardgame.gameplay.model.enums.PlayerId;

/**
 * A record of one thing that happened during combat (a move, an attack, a death, a spell beat).
 */
public class CombatEvent {

    /**
     * Set once at construction. The meaning of damage depends on type: hit damage, duration in
     * turns, spell magnitude, stat delta, push distance or soul health.
     */
    private final CombatEventType type;
    private final CreatureCard creature;
    private final Tile fromTile;
    private final Tile toTile;
    private final int damage;
    /** The creature the event lands on (null for hero events). */
    private final CreatureCard targetCard;
    /** Which hero was struck or healed (null for creature events). */
    private final PlayerId targetPlayer;
    /** How many tiles a {@link CombatEventType#MOVE} flew over (0 = a normal step). */
    private final int flownOver;

    /**
     * Extras set by individual factories after construction. Every other kind leaves them at
     * false, 0 or null.
     */
    private int count;
    private boolean jump;
    private boolean aura;
    private String pose;
    private boolean dodged;
    private boolean teleport;
    private CreatureCard source;
    private int armourBlocked;
    private String hitWord;
    private String formName;

    /**
     * legionSoul and siphon write these tags as literals, so the literals and constants must stay
     * equal or fx checks against the constants stop matching.
     */
    public static final String FX_VERUS_SIPHON = "verus_siphon";
    public static final String FX_FORM = "form";
    public static final String FX_LEGION_SOUL = "legion_soul";
    public static final String FX_REANIMATE = "reanimate";

    private CombatEvent(CombatEventType type, CreatureCard creature, Tile fromTile, Tile toTile,
                        int damage, CreatureCard targetCard, PlayerId targetPlayer) {
        // Every event that does not pass flownOver reads as an ordinary step.
        this(type, creature, fromTile, toTile, damage, targetCard, targetPlayer, 0);
    }

    private CombatEvent(CombatEventType type, CreatureCard creature, Tile fromTile, Tile toTile,
                        int damage, CreatureCard targetCard, PlayerId targetPlayer, int flownOver) {
        this.flownOver = flownOver;
        this.type = type;
        this.creature = creature;
        this.fromTile = fromTile;
        this.toTile = toTile;
        this.damage = damage;
        this.targetCard = targetCard;
        this.targetPlayer = targetPlayer;
    }

    /** A one-square advance. */
    public static CombatEvent move(CreatureCard creature, Tile from, Tile to) {
        return new CombatEvent(CombatEventType.MOVE, creature, from, to, 0, null, null);
    }

    /** A move that flew over {@code flownOver} tiles (negative values count as 0). */
    public static CombatEvent move(CreatureCard creature, Tile from, Tile to, int flownOver) {
        // Clamped so a caller's negative count cannot reach the getter, for example -2 becomes 0.
        return new CombatEvent(CombatEventType.MOVE, creature, from, to, 0, null, null, Math.max(0, flownOver));
    }

    /** How many tiles a move flew over (0 for an ordinary step). */
    public int getFlownOver() {
        return flownOver;
    }

    /**
     * Each call records battle stats as a side effect, so building the same attack twice counts
     * its damage twice.
     */
    public static CombatEvent attackCreature(CreatureCard attacker, Tile from, Tile to,
                                             int damage, CreatureCard target) {
        CombatEvent e = new CombatEvent(CombatEventType.ATTACK_CREATURE, attacker, from, to, damage,
                target, null);
        // Capture the defender's last-hit results now, before anything else touches it.
        e.dodged = target != null && target.wasLastHitDodged();
        // Must be built right after the hit resolves; a later hit on the same target would
        // overwrite these last-hit values.
        e.armourBlocked = target == null ? 0 : target.getLastArmourBlocked();
        e.hitWord = hitWord(target);
        // An enraged attacker names what enraged it.
        if (attacker != null && attacker.modifiers().hasStatus(org.example.kardgame.gameplay.model.modifier.Status.ENRAGED)) {
            // With no sourced ENRAGED modifier this is null, and rageName then falls back to
            // "Rage".
            org.example.kardgame.gameplay.model.card.Card by =
                    statusSource(attacker, org.example.kardgame.gameplay.model.modifier.Status.ENRAGED);
            e.withCause(by, rageName(by));
        }
        // Only a landed hit counts toward the battle stats.
        if (!e.dodged) org.example.kardgame.gameplay.model.combat.BattleStats.damage(attacker, target, damage);
        return e;
    }

    /** True for an attack the defender dodged. */
    public boolean isDodged() {
        return dodged;
    }

    /** Damage blocked by armour on this hit (0 = none). */
    public int getArmourBlocked() {
        return armourBlocked;
    }

    /** Classifies the target's last hit: "CRITICAL", "BLOCKED", "PIERCED", or null. */
    private static String hitWord(org.example.kardgame.gameplay.model.card.CreatureCard target) {
        // Crit is checked first, so a hit that was both critical and blocked reads CRITICAL.
        // Blocked outranks pierced.
        if (target == null) return null;
        if (target.wasLastHitCrit()) return "CRITICAL";
        return target.wasLastHitBlocked() ? "BLOCKED" : target.wasLastHitPierced() ? "PIERCED" : null;
    }

    /** The word for this hit: "CRITICAL", "BLOCKED", "PIERCED", an override, or null. */
    public String getHitWord() {
        return hitWord;
    }

    /** Overrides the hit word. */
    public CombatEvent withHitWord(String word) {
        this.hitWord = word;
        return this;
    }

    /** An avoided hit on a creature's tile. */
    public static CombatEvent dodge(CreatureCard dodger, Tile onTile,
                                    org.example.kardgame.gameplay.model.card.CreatureCard source) {
        // The dodger is both creature and target, its tile rides as fromTile, and toTile is null.
        CombatEvent e = new CombatEvent(CombatEventType.DODGE, dodger, onTile, null, 0, dodger, null);
        e.source = source;
        return e;
    }

    /** A teleport relocation, recorded as a MOVE. */
    public static CombatEvent teleport(CreatureCard creature, Tile from, Tile to,
                                       org.example.kardgame.gameplay.model.card.CreatureCard source) {
        // Typed MOVE so move handling relocates the creature; only isTeleport tells it apart from
        // a walk.
        CombatEvent e = new CombatEvent(CombatEventType.MOVE, creature, from, to, 0, null, null);
        e.teleport = true;
        e.source = source;
        return e;
    }

    /** A teleport relocation with a skill-specific fx tag. */
    public static CombatEvent teleport(CreatureCard creature, Tile from, Tile to,
                                       org.example.kardgame.gameplay.model.card.CreatureCard source, String fx) {
        CombatEvent e = teleport(creature, from, to, source);
        // The fx tag is set after the base teleport is built, which leaves it null.
        e.fx = fx;
        return e;
    }

    /** True for a teleport relocation. */
    public boolean isTeleport() {
        return teleport;
    }

    /** A tile throw from {@code from} to {@code to} with fx tag {@code fx}, recorded as
     *  TILE_ATTACHED lasting {@code duration} turns. */
    public static CombatEvent tileThrow(CreatureCard thrower, Tile from, Tile to, String fx, int duration) {
        // The duration rides in the damage slot, and the thrower is also the source.
        CombatEvent e = new CombatEvent(CombatEventType.TILE_ATTACHED, thrower, from, to, duration, null, null);
        e.fx = fx;
        e.source = thrower;
        return e;
    }

    /** This status fx turned back onto {@code caster}; null unless this is a status event with an fx. */
    public CombatEvent reflectedOnto(CreatureCard caster, Tile casterTile, Tile mirrorTile) {
        // Legion Soul, siphon and form beats also pass this check. The reflected copy carries only
        // fx, so count, damage and formName are not carried over.
        if (type == CombatEventType.STATUS_APPLIED && fx != null) {
            return statusFx(fx, caster, casterTile, mirrorTile, caster);
        }
        return null;
    }

    public static CombatEvent attackPlayer(CreatureCard attacker, Tile from, int damage,
                                           PlayerId target) {
        // Hero damage counts toward stats on every call, with no dodge check.
        BattleStats.heroDamage(attacker, damage);
        return new CombatEvent(CombatEventType.ATTACK_PLAYER, attacker, from, null, damage, null, target);
    }

    public static CombatEvent death(CreatureCard creature, Tile onTile) {
        // Each call records a death in the stats.
        BattleStats.death(creature);
        return new CombatEvent(CombatEventType.DEATH, creature, onTile, null, 0, null, null);
    }

    /** {@code target} on {@code onTile} takes {@code amount} ability damage. */
    public static CombatEvent abilityDamage(CreatureCard target, Tile onTile, int amount) {
        CombatEvent e = new CombatEvent(CombatEventType.ABILITY_DAMAGE, target, onTile, null, amount, target, null);
        // This reads the target's last-hit armour and hit word, but unlike attackCreature it
        // records no dodge and no battle stats.
        e.armourBlocked = target == null ? 0 : target.getLastArmourBlocked();
        e.hitWord = hitWord(target);
        return e;
    }

    /** Attributed form: {@code source} dealt the damage. */
    public static CombatEvent abilityDamage(CreatureCard source, CreatureCard target, Tile onTile, int amount) {
        CombatEvent e = abilityDamage(target, onTile, amount);
        e.source = source;
        return e;
    }

    /** A throw from {@code from} to {@code to}. */
    public static CombatEvent throwStrike(CreatureCard thrower, Tile from, Tile to) {
        return new CombatEvent(CombatEventType.THROW, thrower, from, to, 0, null, null);
    }

    /** A leap from {@code from} to {@code to}, recorded as a MOVE. */
    public static CombatEvent jump(CreatureCard creature, Tile from, Tile to) {
        return jump(creature, from, to, 0);
    }

    /** A leap that carries {@code livesLeft} as its count. */
    public static CombatEvent jump(CreatureCard creature, Tile from, Tile to, int livesLeft) {
        // livesLeft rides in count; the short form passes 0.
        CombatEvent e = new CombatEvent(CombatEventType.MOVE, creature, from, to, 0, null, null);
        e.jump = true;
        e.count = livesLeft;
        return e;
    }

    /** A status fx lands on {@code target} at {@code targetTile}, drawn from {@code sourceTile}
     *  when set. */
    public static CombatEvent statusFx(String fx, CreatureCard target, Tile targetTile,
                                       Tile sourceTile, org.example.kardgame.gameplay.model.card.CreatureCard source) {
        // sourceTile rides as toTile. The target is both creature and targetCard.
        CombatEvent e = new CombatEvent(CombatEventType.STATUS_APPLIED, target, targetTile, sourceTile, 0, target, null);
        e.fx = fx;
        e.source = source;
        return e;
    }

    /** The event's small integer payload where one applies (jump lives, Legion Soul's attack). */
    public int getCount() {
        return count;
    }

    /** An ability cast flagged as an aura. */
    public static CombatEvent auraCast(CreatureCard caster, Tile onTile) {
        // This is still typed ABILITY_CAST; only the aura flag marks it. posedCast works the same
        // way with pose.
        CombatEvent e = abilityCast(caster, onTile);
        e.aura = true;
        return e;
    }

    /** An ability cast with a named pose. */
    public static CombatEvent posedCast(CreatureCard caster, Tile onTile, String pose) {
        CombatEvent e = abilityCast(caster, onTile);
        e.pose = pose;
        return e;
    }

    /** True for a jump move. */
    public boolean isJump() {
        return jump;
    }

    /** True for an aura cast ({@link #auraCast}). */
    public boolean isAura() {
        return aura;
    }

    /** The pose id for a posed cast, else null. */
    public String getPose() {
        return pose;
    }

    public static CombatEvent abilityCast(CreatureCard caster, Tile onTile) {
        return new CombatEvent(CombatEventType.ABILITY_CAST, caster, onTile, null, 0, null, null);
    }

    /** The card that caused this beat, null for the creature's own doing. */
    private org.example.kardgame.gameplay.model.card.Card cause;
    private String causeName;

    public org.example.kardgame.gameplay.model.card.Card getCause() {
        return cause;
    }

    public String getCauseName() {
        return causeName;
    }

    /** Stamps the causing card and a display name. Returns this for chaining. */
    public CombatEvent withCause(org.example.kardgame.gameplay.model.card.Card by, String name) {
        this.cause = by;
        this.causeName = name;
        return this;
    }

    /** The source of the last modifier carrying {@code status}, or null. */
    public static org.example.kardgame.gameplay.model.card.Card statusSource(CreatureCard c,
            org.example.kardgame.gameplay.model.modifier.Status status) {
        org.example.kardgame.gameplay.model.card.Card by = null;
        // The last matching modifier with a non-null source wins. Matching modifiers without a
        // source are skipped.
        for (org.example.kardgame.gameplay.model.modifier.Modifier m : c.modifiers().all()) {
            if (status.key().equals(m.key()) && m.source() != null) by = m.source();
        }
        return by;
    }

    /** Name of what enraged the striker: "Sow Discord" when the source creature has it, else "Rage". */
    private static String rageName(org.example.kardgame.gameplay.model.card.Card by) {
        if (by instanceof org.example.kardgame.gameplay.model.card.CreatureCard cc) {
            for (org.example.kardgame.gameplay.model.ability.SpecialAbility a : cc.getSpecialAbilities()) {
                // The ability name must match exactly, case included.
                if (a != null && "Sow Discord".equals(a.getName())) return a.getName();
            }
        }
        return "Rage";
    }

    /** Display name of the skill behind this beat. */
    private String abilityName;

    public String getAbilityName() {
        return abilityName;
    }

    public CombatEvent withAbilityName(String name) {
        this.abilityName = name;
        return this;
    }

    /** A spell cast by {@code caster}, anchored on {@code anchor}, with {@code magnitude} carried
     *  as its damage value. */
    public static CombatEvent spellCast(CreatureCard caster, Tile anchor, int magnitude) {
        // No fromTile: the anchor rides as toTile.
        return new CombatEvent(CombatEventType.SPELL_CAST, caster, null, anchor, magnitude, null, null);
    }

    /** A stat change of {@code delta} to {@code stat} on {@code target}; the stat rides as fx. */
    public static CombatEvent statChange(CreatureCard target, Tile onTile, String stat, int delta) {
        // delta may be negative; it rides in the damage slot, and the stat name rides as fx.
        CombatEvent e = new CombatEvent(CombatEventType.STAT_CHANGE, target, onTile, null, delta, target, null);
        e.fx = stat;
        return e;
    }

    /** A voice cue: {@code speaker} says {@code cue}; the cue rides as fx. */
    public static CombatEvent voiceCue(CreatureCard speaker, Tile onTile, String cue) {
        CombatEvent e = new CombatEvent(CombatEventType.VOICE_CUE, speaker, onTile, null, 0, speaker, null);
        e.fx = cue;
        return e;
    }

    /** A creature took the field on {@code onTile}. */
    public static CombatEvent summon(CreatureCard summoned, Tile onTile) {
        return new CombatEvent(CombatEventType.SUMMON, summoned, onTile, null, 0, summoned, null);
    }

    /** A summon with an fx tag. */
    public static CombatEvent summon(CreatureCard summoned, Tile onTile, String fx) {
        CombatEvent e = summon(summoned, onTile);
        e.fx = fx;
        return e;
    }

    /** Legion Soul: a soul streams from {@code deadTile} to the warlord; the count carries the
     *  attack, the damage value the health. */
    public static CombatEvent legionSoul(CreatureCard warlord, Tile warlordTile, Tile deadTile,
                                         int attack, int health) {
        // Example: attack 3, health 5 gives getCount 3 and getDamage 5.
        CombatEvent e = new CombatEvent(CombatEventType.STATUS_APPLIED, warlord, warlordTile, deadTile, health, warlord, null);
        e.fx = "legion_soul";
        e.source = warlord;
        e.count = attack;
        return e;
    }

    /** Verus Siphon: {@code health} drained from {@code hostTile} to {@code drinker}, with
     *  {@code verus} as the source. */
    public static CombatEvent siphon(CreatureCard drinker, Tile drinkerTile, Tile hostTile,
                                     int health, CreatureCard verus) {
        CombatEvent e = new CombatEvent(CombatEventType.STATUS_APPLIED, drinker, drinkerTile, hostTile, health, drinker, null);
        e.fx = "verus_siphon";
        e.source = verus;
        e.count = 0;
        return e;
    }

    /** Form change: {@code c} swaps its art to {@code artName}. */
    public static CombatEvent formChange(CreatureCard c, Tile at, String artName) {
        // The form beat has no toTile, and its source is the creature itself.
        CombatEvent e = statusFx(FX_FORM, c, at, null, c);
        e.formName = artName;
        return e;
    }

    /** The target art name a form-change swaps to (null for non-form beats). */
    public String getFormName() { return formName; }

    /** A dead creature rises: a summon tagged reanimate. */
    public static CombatEvent raised(CreatureCard risen, Tile onTile) {
        // raised is typed SUMMON while reanimated is typed ABILITY_CAST. Both use the reanimate
        // tag, so readers must check type to tell them apart.
        CombatEvent e = summon(risen, onTile);
        e.fx = FX_REANIMATE;
        return e;
    }

    /** An ability cast tagged reanimate. */
    public static CombatEvent reanimated(CreatureCard undead, Tile onTile) {
        CombatEvent e = abilityCast(undead, onTile);
        e.fx = FX_REANIMATE;
        return e;
    }

    /** {@code target} (on {@code onTile}) regains {@code amount} health. */
    public static CombatEvent heal(CreatureCard target, Tile onTile, int amount) {
        return new CombatEvent(CombatEventType.HEAL, target, onTile, null, amount, target, null);
    }

    /** The hero {@code target} regains {@code amount} health. */
    public static CombatEvent playerHeal(PlayerId target, int amount) {
        // A hero heal has no creature and no tiles. Only targetPlayer is set.
        return new CombatEvent(CombatEventType.HEAL, null, null, null, amount, null, target);
    }

    /** {@code target} is shoved {@code distance} tiles from {@code from} to {@code to}. */
    public static CombatEvent push(CreatureCard target, Tile from, Tile to, int distance) {
        // The distance rides in the damage slot.
        return new CombatEvent(CombatEventType.PUSH, target, from, to, distance, target, null);
    }

    public static CombatEvent statusApplied(CreatureCard target, Tile onTile, int durationTurns) {
        return new CombatEvent(CombatEventType.STATUS_APPLIED, target, onTile, null, durationTurns, target, null);
    }

    /** Belial's Puppet tag on {@code target} (on {@code onTile}), drawn from {@code from};
     *  {@code belial} is the source. */
    public static CombatEvent puppetTag(CreatureCard target, Tile onTile, Tile from,
                                        org.example.kardgame.gameplay.model.card.CreatureCard belial) {
        // No fx is set, so reflectedOnto returns null for a puppet tag.
        CombatEvent e = new CombatEvent(CombatEventType.STATUS_APPLIED, target, onTile, from, 0, target, null);
        e.source = belial;
        return e;
    }

    /** A shield of {@code amount} granted to {@code target} (on {@code onTile}). */
    public static CombatEvent shieldGranted(CreatureCard target, Tile onTile, int amount) {
        return new CombatEvent(CombatEventType.SHIELD_GRANTED, target, onTile, null, amount, target, null);
    }

    /** A floor mark attached to {@code attachedTo} lasting {@code durationTurns}. */
    public static CombatEvent tileAttached(Tile attachedTo, int durationTurns) {
        // The tile rides as toTile, and creature and fromTile stay null.
        return new CombatEvent(CombatEventType.TILE_ATTACHED, null, null, attachedTo, durationTurns, null, null);
    }

    // --- spell beats: `fx`/`spell` carry the spell id. ---

    private String fx;
    /**
     * spell is set only by the spell* factories; spellFx and its area and hero forms set it equal
     * to fx.
     */
    private String spell;

    /** The fx tag, or null. */
    public String getFx() {
        return fx;
    }

    public String getSpell() {
        return spell;
    }

    /** Which hero cast the spell this beat renders (null = neutral). */
    private PlayerId castBy;

    public CombatEvent castBy(PlayerId hero) {
        this.castBy = hero;
        return this;
    }

    public PlayerId getCastBy() {
        return castBy;
    }

    /** How this blow landed (null reads as {@link HitKind#BLOW}). */
    private HitKind hitKind;

    public CombatEvent withHit(HitKind kind) {
        this.hitKind = kind;
        return this;
    }

    public HitKind getHitKind() {
        // An unset kind reads as BLOW, so callers never see null.
        return hitKind == null ? HitKind.BLOW : hitKind;
    }

    /** The tile a spell was aimed at when it hit {@link #getToTile} instead; null otherwise. */
    private Tile redirectedFrom;

    public CombatEvent redirectedFrom(Tile aimedAt) {
        this.redirectedFrom = aimedAt;
        return this;
    }

    public Tile getRedirectedFrom() {
        return redirectedFrom;
    }

    /** The skill that triggered this beat; null when unset. */
    private String trigger;

    public CombatEvent trigger(String skill) {
        this.trigger = skill;
        return this;
    }

    public String getTrigger() {
        return trigger;
    }

    /** True when the board was flipped at this beat. */
    private boolean flipped;

    public CombatEvent flipped(boolean f) {
        this.flipped = f;
        return this;
    }

    public boolean isFlipped() {
        return flipped;
    }

    public static CombatEvent spellFx(String skill, CreatureCard target, Tile onTile) {
        CombatEvent e = new CombatEvent(CombatEventType.SPELL_FX, target, onTile, null, 0, target, null);
        e.fx = skill;
        e.spell = skill;
        return e;
    }

    /** A spell visual over the tile area between two corners. */
    public static CombatEvent spellFxArea(String skill, Tile corner, Tile farCorner) {
        // The corners ride as fromTile and toTile, and there is no creature.
        CombatEvent e = new CombatEvent(CombatEventType.SPELL_FX, null, corner, farCorner, 0, null, null);
        e.fx = skill;
        e.spell = skill;
        return e;
    }

    /** A spell visual on {@code hero}. */
    public static CombatEvent spellFxOnHero(String skill, org.example.kardgame.gameplay.model.enums.PlayerId hero) {
        CombatEvent e = new CombatEvent(CombatEventType.SPELL_FX, null, null, null, 0, null, hero);
        e.fx = skill;
        e.spell = skill;
        return e;
    }

    public static CombatEvent spellDamage(String skill, CreatureCard target, Tile onTile, int amount) {
        // This inherits abilityDamage's capture of armour and hit word from the target's last hit.
        CombatEvent e = abilityDamage(target, onTile, amount);
        e.spell = skill;
        return e;
    }

    public static CombatEvent spellHeal(String skill, CreatureCard target, Tile onTile, int amount) {
        CombatEvent e = heal(target, onTile, amount);
        e.spell = skill;
        return e;
    }

    public static CombatEvent spellHealHero(String skill, PlayerId hero, int amount) {
        CombatEvent e = playerHeal(hero, amount);
        e.spell = skill;
        return e;
    }

    public static CombatEvent playerDamage(String skill, PlayerId hero, int amount) {
        // Unlike attackPlayer, this records no hero-damage stat.
        CombatEvent e = new CombatEvent(CombatEventType.PLAYER_DAMAGE, null, null, null, amount, null, hero);
        e.spell = skill;
        return e;
    }

    public CombatEventType getType() {
        return type;
    }

    public CreatureCard getCreature() {
        return creature;
    }

    public Tile getFromTile() {
        return fromTile;
    }

    public Tile getToTile() {
        return toTile;
    }

    /**
     * The unit depends on type; see the note on the fields.
     */
    public int getDamage() {
        return damage;
    }

    public CreatureCard getTargetCard() {
        return targetCard;
    }

    public PlayerId getTargetPlayer() {
        return targetPlayer;
    }

    public CreatureCard getSource() {
        return source;
    }
}

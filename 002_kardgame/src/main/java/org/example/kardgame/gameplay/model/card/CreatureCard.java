package org.example.kardgame.gameplay.model.card;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.Function;

import org.example.kardgame.gameplay.model.ability.AbilityContext;
import org.example.kardgame.gameplay.model.ability.SpecialAbility;
import org.example.kardgame.gameplay.model.ascension.AscensionBonus;
import org.example.kardgame.gameplay.model.ascension.BaseStat;
import org.example.kardgame.gameplay.model.ascension.Grant;
import org.example.kardgame.gameplay.model.ascension.PassiveStat;
import org.example.kardgame.gameplay.model.board.Board;
import org.example.kardgame.gameplay.model.board.Tile;
import org.example.kardgame.gameplay.model.combat.BaseCrit;
import org.example.kardgame.gameplay.model.combat.BattleStats;
import org.example.kardgame.gameplay.model.combat.DamageKind;
import org.example.kardgame.gameplay.model.combat.RepBonus;
import org.example.kardgame.gameplay.model.combat.StatChanges;
import org.example.kardgame.gameplay.model.enums.AbilityTrigger;
import org.example.kardgame.gameplay.model.enums.AttackPattern;
import org.example.kardgame.gameplay.model.enums.BoardSide;
import org.example.kardgame.gameplay.model.enums.CardRank;
import org.example.kardgame.gameplay.model.enums.PlayerId;
import org.example.kardgame.gameplay.model.enums.ScalingAxis;
import org.example.kardgame.gameplay.model.enums.races.CreatureRace;
import org.example.kardgame.gameplay.model.game.GameState;
import org.example.kardgame.gameplay.model.modifier.Modifier;
import org.example.kardgame.gameplay.model.modifier.ModifierBag;
import org.example.kardgame.gameplay.model.modifier.Status;
import org.example.kardgame.gameplay.model.spell.mythos.SkillRules;

/**
 * A creature on the board. It keeps base stats, temporary modifiers, per-turn flags and last-hit
 * records, and derives effective stats from them on each call.
 */
public class CreatureCard extends Card {
    /**
     * A pending raise: the card is rebuilt through {@code into} from its rank, with
     * {@code caster} as the one who cast it. {@code timer}, when non-null, is the
     * {@link Status} that must remain on the card for the raise to stay live.
     */
    public record Raise(Function<CardRank, CreatureCard> into, CreatureCard caster, Status timer) {
        /** True when no timer is bound, or it is still on the card. */
        public boolean live(CreatureCard on) {
            // A null timer keeps the raise live indefinitely. Otherwise it ends as soon as the
            // status leaves the card.
            return timer == null || on.modifiers().hasStatus(timer);
        }
    }

    private final CreatureRace race;

    // Base stats
    private int maxHealth;
    private int damage;
    private final int range;
    private final int movement;
    private int defense;
    private final List<String> abilities = new ArrayList<>();

    // Modifier bag — buffs / stat changes / status effects
    private final ModifierBag modifiers = new ModifierBag();

    private PlayerId ownerId;
    private CreatureCard rider;      // while set, this creature is held and does not act
    private boolean flying;
    private boolean archer;
    private boolean large;
    private boolean immobile;    // never moves
    private boolean unstoppable; // moves even when held or rooted
    private boolean grounded;    // a flyer forced down: no longer counts as flying
    private int dodge;   // % dodge chance (0 = none)
    private int crit;    // % crit chance (0 = none)
    private boolean lastHitDodged;  // was the last hit on this creature dodged?
    private boolean lastHitBlocked; // was the last hit on this creature blocked?
    private boolean lastHitPierced; // did the last hit on this creature bypass armour?
    private boolean lastHitCrit;    // was the last hit on this creature a crit?

    private ScalingAxis scalingAxis;
    private int ascension;
    private AscensionBonus ascensionBonus = AscensionBonus.NONE;
    private boolean ascended; // ascension already applied
    // Equipment bonus folded in from grants, kept separate from the ascension bonus.
    private AscensionBonus gearBonus = AscensionBonus.NONE;

    // Lines describing the worn equipment. Empty = none.
    private List<String> gearLines = List.of();

    private boolean geared;  // already equipped — grants are folded in only once

    // --- Raises (see Raise above). Null/false = unset.
    private Raise deathRaise;     // raise applied when the card dies
    private boolean reanimated;   // set once the card has been raised
    private Raise expiryRaise;    // raise tied to expiry

    private int health;
    private boolean hasMovedThisTurn;
    private boolean hasAttackedThisTurn;
    private int lastDamageTaken;
    // Lifetime damage this creature has dealt to enemies.
    private int creatureDamageDealt;
    private int lastHitStrength;    // damage the last hit carried after armour, reduction and shield
    private int lastArmourBlocked;  // points of the last hit eaten by armour and block

    private CreatureCard lastAttacker;
    private CreatureCard lastTarget;
    // Every creature struck by the last attack (index 0 == lastTarget).
    // Set through setLastTarget / setLastTargets.
    private final List<CreatureCard> lastTargets = new ArrayList<>();

    // How this card's basic attack fills the grid. SINGLE unless set otherwise.
    private AttackPattern attackPattern = AttackPattern.SINGLE;

    /** A flyer's movement bonus. */
    public static final int FLYING_MOVE_BONUS = 2;

    /** An Archer's range bonus. */
    public static final int ARCHER_RANGE_BONUS = 4;

    public static final String ARCHER_DESCRIPTION =
            "Shoots " + ARCHER_RANGE_BONUS + " tiles further than its range.";

    // How many allies a flyer may fly over.
    public static final int MAX_ALLIES_FLOWN_OVER = 3;

    // Cost of flying over allies.
    public static final int FATIGUE_HEALTH = 2;
    public static final int FATIGUE_DAMAGE = 1;
    public static final int FATIGUE_MOVEMENT = 1;
    /**
     * FATIGUE_TURNS only feeds the description here. The other fatigue costs are subtracted while
     * FATIGUED is on.
     */
    public static final int FATIGUE_TURNS = 3;
    /** Flyer, plus the cost of flying over allies. */
    public static final String FLYING_DESCRIPTION =
            "Moves " + FLYING_MOVE_BONUS + " more tiles and flies over non-flying enemies. Enemy flyers and barriers stop it.";
    public static final String FATIGUE_DESCRIPTION =
            "Can fly over up to " + MAX_ALLIES_FLOWN_OVER + " allies. Doing so costs "
                    + FATIGUE_HEALTH + " max health, " + FATIGUE_DAMAGE + " Attack and "
                    + FATIGUE_MOVEMENT + " Movement for " + FATIGUE_TURNS + " turns.";

    public CreatureCard(String name, String description, int initialCooldown, CardRank rank,
                        boolean isElite, CreatureRace race,
                        int health, int damage, int range, int movement) {
        // Creatures built this way start with 0 defense.
        this(name, description, initialCooldown, rank, isElite, race, health, damage, range, movement, 0);
    }

    public CreatureCard(String name, String description, int initialCooldown, CardRank rank,
                        boolean isElite, CreatureRace race,
                        int health, int damage, int range, int movement, int defense) {
        super(name, description, initialCooldown, rank, isElite);
        this.race = race;
        this.maxHealth = health;
        this.health = health;
        this.damage = damage;
        this.range = range;
        this.movement = movement;
        // setCrit can later override the name-based crit chance set below.
        this.defense = defense;
        // Baseline crit chance, looked up by card name.
        this.crit = BaseCrit.of(name);
    }

    @Override
    public void executeAbility(Tile targetTile, GameState gameState) {
        // No-op by default.
    }

    @Override
    public String getCardType() {
        return "Creature";
    }

    /**
     * Run every ability of this creature bound to {@code trigger}, each inside an
     * {@link AbilityContext#run} scope. Does nothing while held or silenced for the trigger.
     */
    public void fireAbility(org.example.kardgame.gameplay.model.enums.AbilityTrigger trigger,
                            org.example.kardgame.gameplay.model.board.Tile tile,
                            org.example.kardgame.gameplay.model.game.GameState gameState) {
        // Held is checked before silence, so ON_DEATH abilities fire while silenced but not while
        // held.
        if (isHeld()) return; // held creatures don't act
        if (silencedFor(trigger)) return;
        for (SpecialAbility ability : getSpecialAbilities()) {
            if (ability == null || ability.getTrigger() != trigger) continue;
            // Each ability gets its own context scope, one after another in list order.
            AbilityContext.run(this, gameState, () -> ability.execute(this, tile, gameState));
        }
    }

    /**
     * Does {@code trigger} make this creature visibly cast? True when an ability bound to it
     * shows a cast pose ({@link SpecialAbility#showsCastPose()}) and the creature is free to act.
     */
    public boolean castsFor(org.example.kardgame.gameplay.model.enums.AbilityTrigger trigger) {
        // Same gate as fireAbility, so a pose is shown only for a cast that will really happen.
        if (isHeld() || silencedFor(trigger)) return false; // it would not actually cast
        for (SpecialAbility ability : getSpecialAbilities()) {
            if (ability == null || ability.getTrigger() != trigger) continue;
            if (ability.showsCastPose()) return true;
        }
        return false;
    }

    /**
     * Is this creature's ability suppressed for {@code trigger}? Silence suppresses every
     * trigger except {@code ON_DEATH}.
     */
    private boolean silencedFor(org.example.kardgame.gameplay.model.enums.AbilityTrigger trigger) {
        return trigger != org.example.kardgame.gameplay.model.enums.AbilityTrigger.ON_DEATH
                && isSilenced();
    }

    /**
     * Does this creature hold an ability that would actually fire for this trigger?
     * Mirrors {@link #fireAbility}: held or {@link #silencedFor silenced}, it has none.
     */
    public boolean hasAbilityFor(org.example.kardgame.gameplay.model.enums.AbilityTrigger trigger) {
        if (isHeld() || silencedFor(trigger)) return false;
        for (SpecialAbility ability : getSpecialAbilities()) {
            if (ability != null && ability.getTrigger() == trigger) return true;
        }
        return false;
    }

    /** True for any trigger that is cast: everything except {@code PASSIVE} and {@code ON_DEATH}. */
    public static boolean isCastTrigger(AbilityTrigger trigger) {
        // A null trigger is not a cast trigger.
        return trigger != null && trigger != AbilityTrigger.PASSIVE && trigger != AbilityTrigger.ON_DEATH;
    }

    /** The single ability feeding {@link #getSpecialAbilities()}; null by default. */
    public SpecialAbility getAbility() { return null; }

    /** The abilities this creature carries: {@link #getAbility()} if set, otherwise none. */
    public List<SpecialAbility> getSpecialAbilities() {
        SpecialAbility single = getAbility();
        // Both lists are immutable. Subclasses supply abilities by overriding getAbility.
        return single == null ? Collections.emptyList() : Collections.singletonList(single);
    }

    public void takeDamage(int amount) {
        // Reflection is checked only for positive damage. The lambda reports the HP the caster
        // actually lost, measured before and after.
        CreatureCard caster = amount > 0 ? org.example.kardgame.gameplay.model.combat.Reflection.casterToHit(this) : null;
        if (caster != null) {
            org.example.kardgame.gameplay.model.combat.Reflection.throwBack(this, caster, () -> {
                int hp = caster.getHealth();
                caster.takeDamage(amount);
                return hp - caster.getHealth();
            });
            // Set to 0 so effects reading lastDamageTaken see no loss on this creature.
            lastDamageTaken = 0; // the reflector, not the victim, took it
            return;
        }
        // Damage passed on elsewhere never reaches this creature.
        if (org.example.kardgame.gameplay.model.spell.mythos.SkillRules.passOn(this, amount, org.example.kardgame.gameplay.model.combat.DamageKind.HOLY)) {
            lastDamageTaken = 0;
            return;
        }
        // This path skips dodge, defense, block, reduction, shield, UNDYING and INVULNERABLE. Only
        // reflection and pass-on can stop it.
        int before = health;
        health = Math.max(0, health - amount);
        // This is the HP actually lost, capped by current health. Example: 3 HP hit for 5 gives 0
        // HP and 3 taken.
        lastDamageTaken = before - health;
        org.example.kardgame.gameplay.model.spell.mythos.SkillRules.afterLoss(this, lastDamageTaken);
    }

    /**
     * Apply a real incoming hit: dodge rolls, ability negation, crit, armour or
     * resistance, block, damage reduction and shield. Returns the actual HP removed
     * (0 on dodge / fully blocked / damage shield / invulnerable).
     *
     * <p>Defaults to a physical hit. Use the {@link DamageKind}-aware overload
     * below when an attack is magical — the defense only soaks physical blows.
     */
    public int applyIncomingDamage(int rawAmount) {
        return applyIncomingDamage(rawAmount, DamageKind.PHYSICAL);
    }

    /**
     * Apply an incoming hit of the given kind. A {@link DamageKind#PHYSICAL}
     * hit is reduced by the creature's current defense; a
     * {@link DamageKind#MAGIC} hit is reduced by {@link Status#RESISTANCE}
     * instead. Reducible kinds also go through block and damage reduction.
     * Either way the post-mitigation amount must clear the damage shield
     * before reaching HP.
     */
    public int applyIncomingDamage(int rawAmount, DamageKind kind) {
        // Reset the per-hit flags first, so every early return below leaves them describing this
        // hit. lastDamageTaken is not reset here.
        lastHitStrength = 0;
        lastHitDodged = false;
        lastHitBlocked = false;
        lastHitPierced = false;
        lastHitCrit = false;
        lastArmourBlocked = 0;
        if (rawAmount <= 0) return 0;

        // Invulnerable: no damage, no dodge needed
        if (modifiers.hasStatus(Status.INVULNERABLE)) return 0;

        // A reflecting caster takes the hit instead.
        CreatureCard caster = org.example.kardgame.gameplay.model.combat.Reflection.casterToHit(this);
        // Invulnerability is checked first, so an invulnerable creature never passes a hit on to
        // its caster.
        if (caster != null) {
            org.example.kardgame.gameplay.model.combat.Reflection.throwBack(this, caster,
                    () -> caster.applyIncomingDamage(rawAmount, kind));
            return 0; // the blow never lands on this creature
        }

        if (org.example.kardgame.gameplay.model.spell.mythos.SkillRules.passOn(this, rawAmount, kind)) return 0;

        // Dodge roll.
        if (org.example.kardgame.gameplay.model.combat.Dodge.rolls(this)) {
            // Dodge, blind miss and screen come before crit and mitigation, so an avoided hit
            // never rolls a crit.
            lastHitDodged = true;
            org.example.kardgame.gameplay.model.combat.Dodge.recordAbilityDodge(this);
            return 0;
        }
        // Blinded attackers may miss outright.
        if (org.example.kardgame.gameplay.model.combat.Dodge.blindMiss(this)) {
            lastHitDodged = true;
            return 0;
        }
        // A screen may turn the hit away.
        if (org.example.kardgame.gameplay.model.combat.Dodge.screened(this)) {
            lastHitDodged = true;
            return 0;
        }

        // Abilities may negate the hit outright, unless this creature is held.
        if (!isHeld()) {
            // Only this creature's own abilities can negate the hit, and only while it is not
            // held.
            for (SpecialAbility ability : getSpecialAbilities()) {
                if (ability.rollDamageNegation(this)) return 0;
            }
        }

        int struck = rawAmount;
        // CRIT — the hit lands for double, before mitigation.
        if (org.example.kardgame.gameplay.model.combat.Crit.rolls(this)) { struck *= 2; lastHitCrit = true; }
        // EXPOSED: a flat % more from every hit, before defense.
        int markPct = modifiers.statusValue(Status.EXPOSED);
        // EXPOSED scales the crit-doubled amount and rounds half up. Example: struck 7 with
        // EXPOSED 50 gives round(10.5) = 11.
        int amplified = markPct > 0 ? (int) Math.round(struck * (1.0 + markPct / 100.0)) : struck;
        // VULNERABLE is added after the percentage, so it is never amplified. Example: 7, EXPOSED
        // 50, VULNERABLE 2 gives 13.
        amplified += modifiers.statusValue(Status.VULNERABLE); // +N flat per hit
        // Hit kind decides which defense soaks it — armour vs physical, resistance vs
        // magical, none otherwise.
        int effectiveDefense = switch (kind) {
            case PHYSICAL -> effectiveDefense();
            case MAGIC -> modifiers.statusValue(Status.RESISTANCE);
            // Kinds other than PHYSICAL and MAGIC get no defense at all.
            default -> 0;
        };
        // The striker's abilities may ignore part of the armour.
        CreatureCard striker = SkillRules.striker();
        // Only another creature striking can strip armour. Each of the striker's abilities
        // subtracts in turn, and defense floors at 0.
        if (kind == DamageKind.PHYSICAL && effectiveDefense > 0 && striker != null && striker != this) {
            for (SpecialAbility a : striker.getSpecialAbilities()) {
                if (a != null) effectiveDefense = Math.max(0, effectiveDefense - a.armourIgnoredBy(striker, this)); 
            }
        }
        // Pierce: the hit may bypass the remaining armour entirely.
        if (kind == DamageKind.PHYSICAL && effectiveDefense > 0) switch (org.example.kardgame.gameplay.model.combat.Passives.pierce(this)) {
            // Pierce is rolled only while some armour is left. BLOCKED only sets the flag here;
            // the halving happens in the block step below.
            case PIERCED -> { effectiveDefense = 0; lastHitPierced = true; }
            case BLOCKED -> lastHitBlocked = true;
            default -> { }
        }
        // Example: amplified 11 against defense 4 leaves 7. Defense above the amplified amount
        // floors the result at 0 and never heals.
        int afterDefense = Math.max(0, amplified - effectiveDefense);
        // Block: halves what armour let through (rounded in the defender's favour).
        int blocked = 0;
        if (kind.reducible() && afterDefense > 0 && org.example.kardgame.gameplay.model.combat.Passives.blocks(this)) {
            // Block takes the larger half. With 7 through, halved is 7 - 3 = 4, so 3 reaches the
            // next step and 4 counts as blocked.
            int halved = afterDefense - afterDefense / 2;
            afterDefense -= halved;
            blocked += halved;
            lastHitBlocked = true;
        }
        // Armour points are only counted while bonus armour is up.
        if (kind == DamageKind.PHYSICAL && modifiers.sum("STAT::DEFENSE_BONUS") > 0) {
            // This uses the defense left after armour-ignore and pierce, so a pierced hit records
            // 0 armour points. The block share on the next line is added whether or not bonus
            // armour is up.
            lastArmourBlocked = Math.min(amplified, effectiveDefense);
        }
        lastArmourBlocked += blocked;
        // Percentage damage reduction, for reducible kinds only.
        int drPct = kind.reducible()
                ? Math.min(100, modifiers.sum("STAT::DAMAGE_REDUCTION_PCT"))
                : 0;
        // drPct is capped at 100, so a full reduction gives 0, not a negative amount. Example: 3
        // through at 50% gives round(1.5) = 2.
        int afterDR = (int) Math.round(afterDefense * (1.0 - drPct / 100.0));
        // Damage shield consumes what remains
        int afterShield = modifiers.absorbShield(afterDR);
        // Recorded even when the shield ate everything, so it reads 0 for that hit.
        lastHitStrength = Math.max(0, afterShield);
        // A hit the shield fully absorbs returns here, so lastDamageTaken keeps its earlier value
        // and nobody is credited.
        if (afterShield <= 0) return 0;

        // UNDYING — cannot be reduced below 1 HP
        int before = health;
        // UNDYING keeps a creature at 1 HP at least. Example: 4 HP hit for 9 ends at 1, and
        // lastDamageTaken is 3.
        if (modifiers.hasStatus(Status.UNDYING)) {
            health = Math.max(1, health - afterShield);
        } else {
            health = Math.max(0, health - afterShield);
        }
        lastDamageTaken = before - health;
        // Credit the damage to an enemy attacker.
        CreatureCard by = org.example.kardgame.gameplay.model.combat.Passives.attackerOf(this);
        // Only enemy attackers get credit. Allied or ownerless sources add nothing. The credit is
        // the HP actually removed, after the UNDYING cap.
        if (by != null && by.isEnemyOf(this)) {
            by.creatureDamageDealt += lastDamageTaken;
        }
        org.example.kardgame.gameplay.model.spell.mythos.SkillRules.afterLoss(this, lastDamageTaken);
        // Always equals lastDamageTaken.
        return before - health;
    }

    /** Lifetime damage this creature has dealt to enemies. */
    public int getCreatureDamageDealt() { return creatureDamageDealt; }

    public void heal(int amount) {
        // A dead creature can't be healed; revival goes through reviveWith.
        if (!isAlive()) return;
        if (org.example.kardgame.gameplay.model.spell.mythos.SkillRules.cannotHeal(this)) return;
        // Clamped to the effective max, so bonuses and fatigue count.
        health = Math.min(effectiveMaxHealth(), health + amount);
    }

    /**
     * Restore a dead creature to exactly {@code amount} health (clamped to max).
     * No-op on a living creature (use {@link #heal}), on a non-positive amount,
     * or when healing is blocked.
     */
    public void reviveWith(int amount) {
        // Unlike heal, this only acts on the dead.
        if (isAlive() || amount <= 0) return;
        if (org.example.kardgame.gameplay.model.spell.mythos.SkillRules.cannotHeal(this)) return;
        health = Math.min(effectiveMaxHealth(), amount);
    }

    /**
     * Set this creature to full health. Deliberately bypasses {@link #heal}, so it works
     * on a dead creature and ignores healing blocks.
     *
     * @return the amount of HP restored.
     */
    public int reviveAtFullHealth() {
        int before = health;
        // Bypasses SkillRules.cannotHeal and the alive check. The return is the HP difference.
        health = effectiveMaxHealth();
        return health - before;
    }

    // Debug: scale max and current health by {@code factor} (each at least 1), then clamp.
    public void devScaleHealth(double factor) {
        // Rounds half up. Example: max 5 at 0.5 gives 3. Each stays at least 1 before clampHealth
        // applies modifiers and fatigue.
        maxHealth = Math.max(1, (int) Math.round(maxHealth * factor));
        health = Math.max(1, (int) Math.round(health * factor));
        clampHealth();
    }

    // Debug: force current health, raising max health when it would not fit.
    public void devSetHealth(int hp) {
        hp = Math.max(1, hp);                 // alive — never trip a death sequence
        int room = effectiveMaxHealth();
        // Raising maxHealth by the shortfall makes the effective max equal hp. Example: effective
        // max 8, hp 12 adds 4.
        if (hp > room)
            maxHealth += hp - room;
        health = hp;
    }


    public void clampHealth() {
        health = Math.min(health, effectiveMaxHealth());
    }

    public boolean isAlive() {
        return health > 0;
    }

    /** Effective max health = base + MAX_HEALTH_BONUS modifiers, minus maluses and fatigue. Floors at 1. */
    public int effectiveMaxHealth() {
        // Example: base 10, +3 bonus, no malus, fatigued gives 11. Never below 1, even when
        // maluses exceed the base.
        return Math.max(1, maxHealth + modifiers.sum("STAT::MAX_HEALTH_BONUS") - SkillRules.maxHealthMalus(this)
                // Fatigue withholds FATIGUE_HEALTH max health while it lasts.
                - (isFatigued() ? FATIGUE_HEALTH : 0));
    }

    /** The temporary-modifier bag — buffs, stat changes, status effects. */
    public ModifierBag modifiers() {
        return modifiers;
    }

    public void addModifier(Modifier m) {
        // A blocked modifier is dropped before the reflection check, so it is not passed to the
        // caster either.
        if (org.example.kardgame.gameplay.model.spell.mythos.SkillRules.blocksModifier(this)) return;
        CreatureCard caster = org.example.kardgame.gameplay.model.combat.Reflection.casterToHit(this);
        if (caster != null) {
            // A reflecting caster takes the modifier instead.
            org.example.kardgame.gameplay.model.combat.Reflection.throwBack(this, caster, () -> {
                caster.addModifier(m);
                return 0;
            });
            return;
        }
        // Add first, then report. BattleStats and StatChanges see the key and value exactly as
        // given.
        modifiers.add(m);
        org.example.kardgame.gameplay.model.combat.BattleStats.modifier(this, m.key(), m.value());
        org.example.kardgame.gameplay.model.combat.StatChanges.report(this, m.key(), m.value());
    }

    public void applyStatus(Status s, int value, int duration) {
        if (org.example.kardgame.gameplay.model.spell.mythos.SkillRules.blocksEffect(this, s)) return;
        // This runs before the reflection check, so a burn on Asmodeus is never reflected.
        // kundalini goes through addModifier, which may itself reflect the damage bonus.
        if (s == Status.BURNING && "Asmodeus".equals(getName())) {
            kundalini(value, duration);
            return;
        }
        // A reflecting caster takes the status instead.
        CreatureCard caster = org.example.kardgame.gameplay.model.combat.Reflection.casterToHit(this);
        if (caster != null) {
            org.example.kardgame.gameplay.model.combat.Reflection.throwBack(this, caster, () -> {
                caster.applyStatus(s, value, duration);
                return 0;
            });
            return;
        }
        int applied = value;
        // Burn by name: Tide Golem and Ra shrug it off, Frost Golem takes it doubled.
        if (s == Status.BURNING) {
            switch (getName()) {
                case "Tide Golem", "Ra" -> { return; }
                case "Frost Golem" -> applied *= 2;
                default -> { }
            }
        }
        modifiers.applyStatus(s, applied, duration);
        // Records the amount actually applied, so a Frost Golem's burn is logged doubled.
        BattleStats.status(this, s, applied);
    }

    /**
     * ASMODEUS — Kundalini: instead of burning, a Burn grants a permanent +damage
     * {@link Modifier} equal to it, a Regeneration of at least that strength, and KUNDALINI.
     */
    private void kundalini(int burnAmount, int duration) {
        if (burnAmount <= 0) return;
        // The bonus is added as a modifier, so it can be blocked or reflected. The statuses below
        // are applied directly, with no blocksEffect check and no BattleStats record.
        addModifier(new Modifier(
                "STAT::DAMAGE_BONUS", burnAmount, -1));
        // Regen takes the larger of its current level and the new burn strength.
        int regen = Math.max(burnAmount, modifiers.statusValue(org.example.kardgame.gameplay.model.modifier.Status.REGENERATION));
        modifiers.applyStatus(org.example.kardgame.gameplay.model.modifier.Status.REGENERATION, regen, duration);
        modifiers.applyStatus(org.example.kardgame.gameplay.model.modifier.Status.KUNDALINI, burnAmount, duration);
        org.example.kardgame.gameplay.model.combat.VoiceCues.report(this, "kundalini");
    }

    /** Remove one status from this creature. */
    public void removeStatus(Status s) {
        modifiers.removeStatus(s);
    }

    /**
     * Grant a damage shield: a pool that soaks the next {@code hp} of damage and
     * lasts {@code turns}.
     */
    public void grantShield(int hp, int turns) {
        if (org.example.kardgame.gameplay.model.spell.mythos.SkillRules.blocksEffect(this, Status.SHIELDED)) return;
        modifiers.applyStatus(Status.SHIELDED, hp, turns);
        org.example.kardgame.gameplay.model.combat.BattleStats.status(this, Status.SHIELDED, hp);
    }

    public boolean isStunned() {
        return modifiers.hasStatus(Status.STUN);
    }

    /** True while a rider is set; a held creature doesn't act. */
    public boolean isHeld() {
        return rider != null;
    }

    /** Silenced by SILENCE, WALL or being frozen. */
    public boolean isSilenced() {
        // WALL and FROZEN also silence, root and disarm.
        return modifiers.hasStatus(Status.SILENCE)
                || modifiers.hasStatus(Status.WALL)
                || isFrozen();
    }

    /** Draws attacks: TAUNT, or warbound. */
    public boolean isTaunting() {
        return modifiers.hasStatus(Status.TAUNT) || isWarbound();
    }

    public boolean isWarbound() {
        return modifiers.hasStatus(Status.WARBOUND);
    }

    public boolean isEnraged() {
        return modifiers.hasStatus(Status.ENRAGED);
    }

    /** Rooted by ROOT, WALL or being frozen. */
    public boolean isRooted() {
        return modifiers.hasStatus(org.example.kardgame.gameplay.model.modifier.Status.ROOT)
                || modifiers.hasStatus(org.example.kardgame.gameplay.model.modifier.Status.WALL)
                || isFrozen();
    }

    /** Frozen: also counts as silenced, rooted and disarmed. */
    public boolean isFrozen() {
        return modifiers.hasStatus(Status.FROZEN);
    }

    public boolean isCatDashing() {
        return modifiers.hasStatus(Status.CAT_DASH);
    }

    /** Webbed: a flyer that is webbed does not count as flying. */
    public boolean isWebbed() {
        return modifiers.hasStatus(Status.WEBBED);
    }

    /** FATIGUED: costs max health, attack and movement while it lasts. */
    public boolean isFatigued() {
        return modifiers.hasStatus(Status.FATIGUED);
    }


    /** Disarmed by DISARM, WALL or being frozen. */
    public boolean isDisarmed() {
        return modifiers.hasStatus(Status.DISARM)
                || modifiers.hasStatus(Status.WALL) || isFrozen();
    }

    public boolean isInvulnerable() {
        return modifiers.hasStatus(Status.INVULNERABLE);
    }

    /** Tick modifiers, clamp health, and report every passive stat's net change. */
    public void tickModifiers() {
        // Sums are taken before the tick, so each report is the net change caused by expiry this
        // tick.
        PassiveStat[] stats = PassiveStat.values();
        int[] before = new int[stats.length];
        for (int i = 0; i < stats.length; i++)
            before[i] = modifiers.sum(stats[i].modifierKey());
        modifiers.tick();
        // Clamp after ticking, because an expiring MAX_HEALTH_BONUS or a starting fatigue can drop
        // the effective max below current health.
        clampHealth();
        for (int i = 0; i < stats.length; i++)
            StatChanges.report(this, stats[i].modifierKey(),
                    modifiers.sum(stats[i].modifierKey()) - before[i]);
    }

    /** Effective attack = base + DAMAGE_BONUS modifiers + ENRAGED, WARBOUND and KNOWING values, minus fatigue. */
    public int effectiveDamage() {
        // Example: damage 4, +2 bonus, ENRAGED 1, fatigued gives 6. Fatigue never pushes it below
        // 0.
        int base = damage + modifiers.sum("STAT::DAMAGE_BONUS")
                + modifiers.statusValue(Status.ENRAGED) + modifiers.statusValue(Status.WARBOUND)
                + modifiers.statusValue(Status.KNOWING);
        // Fatigue withholds FATIGUE_DAMAGE, floored at 0.
        return isFatigued() ? Math.max(0, base - FATIGUE_DAMAGE) : base;
    }

    /** Effective armour = base + DEFENSE_BONUS modifiers. */
    public int effectiveDefense() {
        return defense + modifiers.sum("STAT::DEFENSE_BONUS");
    }

    /** Range plus archer, modifier, CONDUIT, rule and ability bonuses; never negative. */
    public int effectiveRange() {
        // Example: range 1 on an archer with no other bonus gives 5. Negative modifiers floor the
        // total at 0.
        return Math.max(0, range
                + (archer ? ARCHER_RANGE_BONUS : 0)
                + modifiers.sum("STAT::RANGE_BONUS")
                + modifiers.statusValue(org.example.kardgame.gameplay.model.modifier.Status.CONDUIT)
                + org.example.kardgame.gameplay.model.spell.mythos.SkillRules.rangeBonus(this)
                + getSpecialAbilities().stream().mapToInt(a -> a.rangeBonus(this)).sum()); 
    }

    public int effectiveDodge() {
        return effectivePassive(org.example.kardgame.gameplay.model.ascension.PassiveStat.DODGE);
    }

    /**
     * The current value of a passive chance: printed base + ascension + gear + standing
     * modifiers. Clamped at zero, not at 100.
     */
    public int effectivePassive(org.example.kardgame.gameplay.model.ascension.PassiveStat p) {
        // Only the floor applies. A value above 100 is returned as is.
        return Math.max(0, printed(p) + ascensionBonus.passive(p) + gearBonus.passive(p)
                + modifiers.sum(p.modifierKey()));
    }

    /** Total chance % for a passive; CRIT and BLOCK also add the reputation bonus. */
    public double chancePct(PassiveStat s) {
        // The reputation bonus applies to CRIT and BLOCK only. Every other stat returns the plain
        // passive.
        double rep = s != PassiveStat.CRIT && s != PassiveStat.BLOCK ? 0.0 : RepBonus.of(this);
        return effectivePassive(s) + rep;
    }

    /** Printed passive plus ascension and gear, without standing modifiers. */
    public int basePassive(org.example.kardgame.gameplay.model.ascension.PassiveStat s) {
        return printed(s) + ascensionBonus.passive(s) + gearBonus.passive(s);
    }

    /** The printed passive field — DODGE and CRIT here; every other stat has none. */
    private int printed(org.example.kardgame.gameplay.model.ascension.PassiveStat s) {
        return s == org.example.kardgame.gameplay.model.ascension.PassiveStat.DODGE ? dodge
                : s == org.example.kardgame.gameplay.model.ascension.PassiveStat.CRIT ? crit
                : 0;
    }

    /**
     * Apply an ascension level (clamped to 0..3) once: its profile's bonus is folded into
     * the base stats and cooldown, and health is reset to the new max. No-op for
     * non-elites or when already ascended.
     */
    public void ascend(int plus) {
        // Marked ascended before any change, so a second call, even at another level, is a no-op.
        if (!isElite() || ascended) return;
        ascended = true;
        // Example: 5 gives 3 and -1 gives 0.
        ascension = Math.max(0, Math.min(plus, 3));
        ascensionBonus = org.example.kardgame.gameplay.model.ascension.AscensionProfiles.forCard(this).bonusAt(getRank(), ascension);
        maxHealth += ascensionBonus.base(BaseStat.HEALTH);
        // Health is reset to the raw new max, which heals any damage taken before ascending.
        health = maxHealth;
        damage += ascensionBonus.base(BaseStat.ATTACK);
        defense += ascensionBonus.base(BaseStat.ARMOUR);
        shortenPrintedCooldown(ascensionBonus.base(BaseStat.COOLDOWN));
    }

    /**
     * Equip grants: fold their combined bonus into the card's stats. One-shot per card —
     * a second call is ignored, never stacks.
     */
    public void equip(List<Grant> grants) { equip(grants, List.of()); }

    /** As {@link #equip(List)}, keeping the given lines describing the worn equipment. */
    public void equip(List<Grant> grants, List<String> lines) {
        // Empty grants return without marking geared, so a later non-empty call still applies.
        if (geared || grants.isEmpty()) return;
        geared = true;
        // List.copyOf rejects a null list or null entries and keeps a snapshot unaffected by the
        // caller's list.
        gearLines = List.copyOf(lines);
        gearBonus = AscensionBonus.of(grants);
        maxHealth += gearBonus.base(BaseStat.HEALTH);
        // As with ascension, equipping refills health to the raw max. A bonus applied earlier is
        // already inside maxHealth.
        health = maxHealth;
        damage += gearBonus.base(BaseStat.ATTACK);
        defense += gearBonus.base(BaseStat.ARMOUR);
        shortenPrintedCooldown(gearBonus.base(BaseStat.COOLDOWN));
    }

    /** Equipment bonus folded in from grants (NONE if not equipped). */
    public AscensionBonus getGearBonus() { return gearBonus; }
    /** The lines of the worn equipment; empty if not equipped. */
    public java.util.List<String> getGearLines() { return gearLines; }

    /** The ascension level applied (0 = none). */
    public int getAscension() { return ascension; }

    /** True once an ascension has been applied. */
    public boolean isAscended() { return ascended; }
    /** The bonus applied for the current ascension (NONE for none). */
    public AscensionBonus getAscensionBonus() { return ascensionBonus; }
    public ScalingAxis getScalingAxis() { return scalingAxis; }
    public void setScalingAxis(ScalingAxis a) { this.scalingAxis = a; }

    /** Display label for the rank: the rank's name plus its ascension level, e.g. {@code "Knight +2"}. */
    public String rankLabel() {
        return getRank().getDisplayName() + (ascension > 0 ? " +" + ascension : "");
    }

    /**
     * Effective movement = base + flying bonus + MOVEMENT_BONUS modifiers + CHARGED, minus
     * maluses and fatigue. 0 when immobile, held or rooted, unless unstoppable.
     */
    public int effectiveMovement() {
        if (immobile) return 0;
        // Unstoppable: neither held nor rooted stops it.
        if (unstoppable) return movement + Math.max(0, modifiers.sum("STAT::MOVEMENT_BONUS") + modifiers.statusValue(Status.CHARGED));
        if (isHeld()) return 0;
        // A rule may let this creature move through roots. Held creatures still stay put.
        if (isRooted() && !org.example.kardgame.gameplay.model.spell.mythos.SkillRules.ignoresRoots(this)) return 0;
        int flight = isFlying() ? FLYING_MOVE_BONUS : 0;
        // Fatigue withholds FATIGUE_MOVEMENT; the total is floored at 0.
        return Math.max(0, movement + flight + modifiers.sum("STAT::MOVEMENT_BONUS")
                + modifiers.statusValue(Status.CHARGED)
                - org.example.kardgame.gameplay.model.spell.mythos.SkillRules.movementMalus(this)
                - (isFatigued() ? FATIGUE_MOVEMENT : 0));
    }

    public int getMoveDirection(Board board) {
        // Only a LEFT side moves toward +1. Every other side moves toward -1.
        return board.getPlayerSide(ownerId) == BoardSide.LEFT ? 1 : -1;
    }

    public void resetTurnState() {
        this.hasMovedThisTurn = false;
        this.hasAttackedThisTurn = false;
    }

    public void markPlacedThisTurn() {
        // A creature placed this turn counts as having both moved and attacked.
        this.hasMovedThisTurn = true;
        this.hasAttackedThisTurn = true;
    }

    public void addAbility(String ability) {
        abilities.add(ability);
    }

    public CreatureRace getRace() {
        return race;
    }

    public int getHealth() {
        return health;
    }

    public int getMaxHealth() {
        return maxHealth;
    }

    public int getDamage() {
        return damage;
    }

    public int getRange() {
        return range;
    }

    public int getMovement() {
        return movement;
    }

    public int getDefense() {
        return defense;
    }

    /** Printed dodge chance (%). */
    public int getDodge() {
        return dodge;
    }

    public void setDodge(int percent) {
        this.dodge = Math.max(0, percent);
    }

    /** Printed crit chance (%). */
    public int getCrit() {
        return crit;
    }

    public void setCrit(int percent) {
        this.crit = Math.max(0, percent);
    }

    /** Whether the last hit on this creature was dodged. */
    public boolean wasLastHitDodged() {
        return lastHitDodged;
    }

    /** Whether the last hit on this creature was blocked. */
    public boolean wasLastHitBlocked() {
        return lastHitBlocked;
    }

    /** Whether the last hit on this creature bypassed its armour. */
    public boolean wasLastHitPierced() {
        return lastHitPierced;
    }

    /** Whether the last hit on this creature was a crit. */
    public boolean wasLastHitCrit() {
        return lastHitCrit;
    }

    public List<String> getAbilities() {
        // Returns a copy, so callers cannot change the stored list.
        return new ArrayList<>(abilities);
    }

    public org.example.kardgame.gameplay.model.enums.AttackPattern getAttackPattern() {
        // CLEAVING upgrades a single-target attack to a column.
        if (attackPattern == org.example.kardgame.gameplay.model.enums.AttackPattern.SINGLE && modifiers.hasStatus(Status.CLEAVING))
            return org.example.kardgame.gameplay.model.enums.AttackPattern.COLUMN;
        return attackPattern;
    }

    public void setAttackPattern(org.example.kardgame.gameplay.model.enums.AttackPattern pattern) {
        // Null falls back to SINGLE, so getAttackPattern never returns null.
        this.attackPattern = pattern == null ? org.example.kardgame.gameplay.model.enums.AttackPattern.SINGLE : pattern;
    }

    public PlayerId getOwnerId() {
        return ownerId;
    }

    public CreatureCard getRider() { return rider; }

    /** Flying when set or WINGED, unless grounded or webbed. */
    public boolean isFlying() {
        // Grounding or WEBBED overrides both the flag and WINGED. Grounding is cleared only by
        // restoreBase.
        return (flying || modifiers.hasStatus(org.example.kardgame.gameplay.model.modifier.Status.WINGED)) && !grounded && !modifiers.hasStatus(org.example.kardgame.gameplay.model.modifier.Status.WEBBED);
    }

    /** Ground a flyer: it no longer counts as flying. */
    public void ground() { this.grounded = true; }

    public void setFlying(boolean flying) {
        this.flying = flying;
    }

    public boolean isArcher() { return archer; }

    public void setArcher(boolean archer) { this.archer = archer; }

    public boolean isLarge() { return large; }

    public void setLarge(boolean large) { this.large = large; }

    /** Immobile: never moves. See {@link #effectiveMovement()}. */
    public boolean isImmobile() { return immobile; }
    public void setImmobile(boolean immobile) { this.immobile = immobile; }

    /** Unstoppable: moves even when held or rooted. See {@link #effectiveMovement()}. */
    public boolean isUnstoppable() { return unstoppable; }
    public void setUnstoppable(boolean unstoppable) { this.unstoppable = unstoppable; }

    /** Set or clear the rider. Use setRider(null) to release the creature. */
    public void setRider(CreatureCard rider) {
        this.rider = rider;
    }

    public Raise getDeathRaise() {
        return deathRaise;
    }

    public void setDeathRaise(Raise raise) {
        this.deathRaise = raise;
    }

    public boolean hasReanimated() {
        return reanimated;
    }

    public void markReanimated() {
        this.reanimated = true;
    }

    public Raise getExpiryRaise() {
        return expiryRaise;
    }

    public void setExpiryRaise(Raise raise) {
        this.expiryRaise = raise;
    }

    /** Clear modifiers, grounding, rider, raises and combat links, and restore base max health. */
    public void restoreBase() {
        // Health returns to maxHealth, which already includes ascension and gear. reanimated,
        // ascended, geared and the trait flags are left as they are.
        modifiers.clear();
        health = maxHealth;
        grounded = false;
        rider = null;
        deathRaise = null;
        expiryRaise = null;
        lastAttacker = null;
        // Goes through setLastTarget so lastTargets is cleared too.
        setLastTarget(null);
    }

    /**
     * Retarget this creature to another player.
     */
    public void setOwnerId(PlayerId ownerId) {
        this.ownerId = ownerId;
    }

    public boolean isAllyOf(CreatureCard other) {
        // An ownerless creature, or a null other, is neither ally nor enemy.
        if (other == null || this.ownerId == null) return false;
        return this.ownerId.isAlliedWith(other.getOwnerId());
    }

    public boolean isEnemyOf(CreatureCard other) {
        if (other == null || this.ownerId == null) return false;
        return this.ownerId.isEnemyOf(other.getOwnerId());
    }

    public int getLastDamageTaken() {
        return lastDamageTaken;
    }

    /** Damage the last hit carried after armour, reduction and shield. */
    public int getLastHitStrength() { return lastHitStrength; }
    /** Points of the last hit eaten by armour and block. */
    public int getLastArmourBlocked() { return lastArmourBlocked; }

    public CreatureCard getLastAttacker() {
        return lastAttacker;
    }

    public void setLastAttacker(CreatureCard attacker) {
        this.lastAttacker = attacker;
    }

    /** The primary victim of the last attack. */
    public CreatureCard getLastTarget() {
        return lastTarget;
    }

    public void setLastTarget(CreatureCard target) {
        this.lastTarget = target;
        // Keeps lastTargets in step, with exactly the primary target or nothing.
        this.lastTargets.clear();
        if (target != null) this.lastTargets.add(target);
    }

    /** Every creature struck by the last attack, index 0 == {@link #getLastTarget()}.
     *  Empty when the last attack struck nothing.
     *  Unmodifiable: set the whole victim set through {@link #setLastTargets}. */
    public List<CreatureCard> getLastTargets() {
        // A read-only view, not a copy, so it reflects later setLastTarget calls.
        return java.util.Collections.unmodifiableList(lastTargets);
    }

    /** Record an attack's victims, in order (index 0 == primary). Copies the given list, so a
     *  caller mutating its own list afterward can't corrupt the recorded set. */
    public void setLastTargets(List<CreatureCard> victims) {
        lastTargets.clear();
        if (victims != null) lastTargets.addAll(victims);
        // The primary target is always the first recorded victim, or null when there are none.
        this.lastTarget = lastTargets.isEmpty() ? null : lastTargets.get(0);
    }

    public boolean hasMovedThisTurn() {
        return hasMovedThisTurn;
    }

    public boolean hasAttackedThisTurn() {
        return hasAttackedThisTurn;
    }

    public void setHasMovedThisTurn(boolean value) {
        this.hasMovedThisTurn = value;
    }

    public void setHasAttackedThisTurn(boolean value) {
        this.hasAttackedThisTurn = value;
    }

}

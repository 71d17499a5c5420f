/*
 * Builds a fixed, ordered registry of skill card definitions when the class loads, and offers
 * read-only lookups by id. The static block runs five group methods in a set order: warrior, mage,
 * priest, ranger and boss. Each group passes fluent SkillDef builders to add, which builds them,
 * stores them by id and rejects an id that is already present. A skill's effect is a lambda that
 * receives a SkillCast, which supplies the chosen target or area, the values n and m, a random
 * source and the board and player operations. The private helpers at the end hold effect steps
 * that several skills share.
 */
package org.example.kardgame.gameplay.model.spell.mythos;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.example.kardgame.gameplay.model.board.Tile;
import org.example.kardgame.gameplay.model.board.TileAttachment;
import org.example.kardgame.gameplay.model.card.Card;
import org.example.kardgame.gameplay.model.card.CreatureCard;
import org.example.kardgame.gameplay.model.card.MythosSpellCard;
import org.example.kardgame.gameplay.model.card.SpellCard;
import org.example.kardgame.gameplay.model.combat.CombatEngine;
import org.example.kardgame.gameplay.model.combat.CombatEvent;
import org.example.kardgame.gameplay.model.enums.CardRank;
import org.example.kardgame.gameplay.model.enums.PlayerId;
import org.example.kardgame.gameplay.model.modifier.Status;
import org.example.kardgame.gameplay.model.player.Player;

/**
 * <h2>The roster of skill cards.</h2>
 * Each skill is a {@link SkillDef}: its identity + values + a one-line
 * description, assembled fluently, with its effect expressed in terms of
 * {@link SkillCast}. Grouped by class.
 */
public final class SkillCatalog {

    /**
     * Insertion-ordered, so iteration follows registration order. It must be declared above the
     * static block, because static initialisers run in textual order and the map has to exist
     * before warrior() makes its first add call. Only add writes to it, and add is only reached
     * during class initialisation.
     */
    private static final Map<String, SkillDef> BY_ID = new LinkedHashMap<>();

    /** The most slashes Ceaseless Slashes can roll. */
    public static final int CEASELESS_MAX = 15;

    static {
        // The order of these calls is the order in which all() lists skills: warrior skills first,
        // boss skills last, and within each group the order of the add calls.
        warrior();
        mage();
        priest();
        ranger();
        boss();
    }

    /**
     * Not instantiable; everything here is static.
     */
    private SkillCatalog() {}

    /**
     * List.copyOf returns an unmodifiable snapshot of the values in registration order, so callers
     * cannot change the registry through it.
     */
    public static List<SkillDef> all() { return List.copyOf(BY_ID.values()); }

    /**
     * A plain map lookup, so an unknown id yields null rather than an exception; use contains
     * first when absence has to be told apart.
     */
    public static SkillDef get(String id) { return BY_ID.get(id); }

    public static boolean contains(String id) { return BY_ID.containsKey(id); }

    /**
     * Builds the definition and stores it under its id.
     */
    private static void add(SkillDef.Builder b) {
        SkillDef d = b.build();
        // Map.put returns the previous value for the key, so a non-null result means the id was
        // registered twice. The second definition has already replaced the first by the time of
        // the throw. Because this runs inside the static initialiser, the exception makes the
        // class fail to initialise, and any use of it then fails.
        if (BY_ID.put(d.id(), d) != null)
            throw new IllegalStateException("Two skills called " + d.id());
    }

    // ══════════════════════════════════════════════════════════════════════
    //  WARRIOR
    // ══════════════════════════════════════════════════════════════════════
    private static void warrior() {

        // Only the last three value slots are set, each to 1, so damage comes from the number of
        // slashes rather than from n.
        add(SkillDef.skill("Ceaseless Slashes", SkillClass.WARRIOR).cd(4).n(null, null, null, 1, 1, 1)
                .target(SkillTarget.ENEMY_CREATURE).harm()
                .text("Slashes target enemy creature again and again, {n} Physical damage per slash, until the flurry stops."
                      + " If you then have more creatures in play than the enemy, this card returns to your hand.")
                .does(c -> {
                    // The target is read once and its visual is queued before any damage.
                    CreatureCard t = c.target(); c.fx(t);
                    // nextInt(15) returns 0 to 14, so slashes runs from 1 to 15; for example, a
                    // roll of 6 gives 7 slashes.
                    int slashes = 1 + c.rng.nextInt(CEASELESS_MAX);
                    // isAlive is checked before every slash, so the flurry stops as soon as the
                    // target dies. With n = 1 against a creature with 3 Life, it ends after the
                    // third slash even if 15 were rolled.
                    for (int i = 0; i < slashes && t.isAlive(); i++) c.damage(t, c.n, Element.PHYSICAL);
                    // The counts are taken after the slashes, so a kill made here can tip the
                    // comparison. The test is strict: equal creature counts do not return the
                    // card.
                    if (c.allAllies().size() > c.allEnemies().size()) c.returnCard();
                }));
        // pick checks the chosen target against the predicate, which uses effectiveDamage as the
        // Attack value, and carries the message shown when a target fails it. A creature with
        // Attack 2 passes; one with Attack 3 does not.
        add(SkillDef.skill("Clean Break", SkillClass.WARRIOR).cd(2).from(CardRank.EPIC)
                .target(SkillTarget.ENEMY_CREATURE).harm().tag(SkillTag.PVP)
                .pick(t -> t.effectiveDamage() <= 2, "its Attack must be 2 or less")
                .text("Instantly kills target enemy creature whose Attack is 2 or less."
                      + " One random card in your hand waits 1 turn longer.")
                .does(c -> {
                    // The visual is queued first, then the kill is applied to the same target.
                    c.fx(c.target()); c.kill(c.target());
                    List<Card> hand = c.me().getHand();
                    // The empty check is required because Random.nextInt(0) throws
                    // IllegalArgumentException. Otherwise one card, chosen uniformly from the
                    // hand, has its wait increased by 1.
                    if (!hand.isEmpty()) hand.get(c.rng.nextInt(hand.size())).delayCooldown(1);
                }));
        // Goes through grant, which queues the visual on the target and places a lasting CLEAVING
        // status with magnitude 1.
        add(SkillDef.skill("Command: Cleave", SkillClass.WARRIOR).cd(4).from(CardRank.EPIC)
                .target(SkillTarget.ALLY_CREATURE)
                .text("For 5 turns, target friendly creature gains Cleave: its attack sweeps the 1x3 column in front of"
                      + " it and knocks back every enemy it hits by 1 tile.")
                .does(c -> grant(c, Status.CLEAVING, 1)));
        // Same pattern as Cleave, with COUNTERATTACK.
        add(SkillDef.skill("Command: Counterattack", SkillClass.WARRIOR).cd(2).from(CardRank.RARE)
                .target(SkillTarget.ALLY_CREATURE)
                .text("For 5 turns, target friendly creature gains Counterattack: when a creature in its range strikes"
                      + " it, it strikes back.")
                .does(c -> grant(c, Status.COUNTERATTACK, 1)));
        // Uses allies(), the area-limited list, not allAllies(); only friendly creatures inside
        // the chosen 2x2 area receive FIRST_STRIKE.
        add(SkillDef.skill("Command: First Strike", SkillClass.WARRIOR).cd(2).from(CardRank.EPIC)
                .area(2, 2).tag(SkillTag.PVP)
                .text("For 5 turns, all friendly creatures within a 2x2 area gain First Strike: they hit an attacker"
                      + " in their range before its blow lands.")
                .does(c -> grantAll(c, c.allies(), Status.FIRST_STRIKE, 1)));
        // ANY_CREATURE lets an enemy be the target as well. The HEROIC magnitude is n, so at the
        // last slot that is 2.
        add(SkillDef.skill("Command: Heroic", SkillClass.WARRIOR).cd(2).n(null, 1, null, null, null, 2)
                .target(SkillTarget.ANY_CREATURE)
                .text("For 5 turns, target creature gains Heroic {n}: every time it deals damage, it gains +{n} Attack.")
                .does(c -> grant(c, Status.HEROIC, c.n)));
        // Grant with MARTYR at magnitude 1; the damage redirection itself is handled wherever that
        // status is read.
        add(SkillDef.skill("Command: Martyr", SkillClass.WARRIOR).cd(2).from(CardRank.RARE)
                .target(SkillTarget.ALLY_CREATURE)
                .text("For 5 turns, target friendly creature gains Martyr: it takes all damage that would be dealt to"
                      + " adjacent friendly creatures, and to your hero while it stands beside it.")
                .does(c -> grant(c, Status.MARTYR, 1)));
        // The cheapest warrior command here: cooldown 1.
        add(SkillDef.skill("Command: Vigilance", SkillClass.WARRIOR).cd(1).from(CardRank.COMMON)
                .target(SkillTarget.ALLY_CREATURE)
                .text("For 5 turns, target friendly creature gains Vigilance: it can attack adjacent enemies, attacking"
                      + " backwards in preference.")
                .does(c -> grant(c, Status.VIGILANT, 1)));
        // Uses the two-argument attack form, which passes no duration; several other skills pass
        // SkillCast.turns(...) explicitly.
        add(SkillDef.skill("Encourage", SkillClass.WARRIOR).cd(2).n(2, null, null, 3, null, 4)
                .target(SkillTarget.ALLY_CREATURE)
                .text("Target friendly creature gains +{n} Attack for 5 turns.")
                .does(c -> { c.fx(c.target()); c.attack(c.target(), c.n); }));
        // Only the grant call queues a visual, so the Attack change and the status appear as a
        // single effect on the target.
        add(SkillDef.skill("Enmity: Cavalry", SkillClass.WARRIOR).cd(1).n(null, 1, null, null, null, 2)
                .target(SkillTarget.ALLY_CREATURE)
                .text("For 5 turns, target friendly creature gains +{n} Attack and Enmity: Cavalry, dealing double"
                      + " damage to cavalry (creatures with 3 or more Movement).")
                .does(c -> { c.attack(c.target(), c.n); grant(c, Status.CAVALRY_BANE, 1); }));
        // Neither target nor area is set, and the effect reads allAllies(), so it covers every
        // friendly creature.
        add(SkillDef.skill("Entrench", SkillClass.WARRIOR).cd(2).n(null, 1, null, null, null, 2)
                .text("For 5 turns, all your creatures cannot move and gain Armor {n}: physical damage they take is"
                      + " reduced by {n}.")
                .does(c -> {
                    // The visual is queued on the whole group before any creature is changed.
                    List<CreatureCard> a = c.allAllies(); c.fx(a);
                    for (CreatureCard x : a) {
                        // ROOT and the DEFENSE_BONUS stat get the same SkillCast.turns(2)
                        // duration, so the armour and the inability to move run out together.
                        c.status(x, Status.ROOT, 1, SkillCast.turns(2));
                        c.stat(x, "STAT::DEFENSE_BONUS", c.n, SkillCast.turns(2));
                    }
                }));
        // Uses creatures(), the same call Frost Nova, Lightning Tempest and Righteous Judgement
        // use, rather than the enemies() call used by the enemy-only area skills.
        add(SkillDef.skill("Fissure", SkillClass.WARRIOR).cd(4).n(null, 3, 4, 5, 6, 7)
                .area(4, 1).harm()
                .text("Deals {n} Physical damage to every creature within a 4x1 area.")
                .does(c -> c.hit(c.creatures(), c.n, Element.PHYSICAL)));
        // The +8 Life comes from a literal rather than from n, so it does not vary with rank.
        add(SkillDef.skill("Immovable Object", SkillClass.WARRIOR).cd(2).from(CardRank.EPIC)
                .target(SkillTarget.ALLY_CREATURE).tag(SkillTag.PVP)
                .text("For 5 turns, target friendly creature gains +8 Life, cannot move, and has Vigilance and"
                      + " Counterattack.")
                .does(c -> {
                    // All four effects below go on this one target, with one visual for all of
                    // them.
                    CreatureCard t = c.target(); c.fx(t);
                    c.life(t, 8);
                    // The three statuses share SkillCast.turns(2), so rooting, Vigilance and
                    // Counterattack end together.
                    c.status(t, Status.ROOT, 1, SkillCast.turns(2));
                    c.status(t, Status.VIGILANT, 1, SkillCast.turns(2));
                    c.status(t, Status.COUNTERATTACK, 1, SkillCast.turns(2));
                }));
        // Hits heroes rather than creatures, so no target or area is set.
        add(SkillDef.skill("Lacerate", SkillClass.WARRIOR).cd(2).n(null, null, null, 8, 9, 10)
                .harm().tag(SkillTag.PVP)
                .text("Deals {n} Physical damage to every hero.")
                .does(c -> {
                    List<PlayerId> heroes = c.heroes();
                    // Visuals are queued for every hero first; damage then follows in the same
                    // order.
                    heroes.forEach(c::fxHero);
                    heroes.forEach(h -> c.heroDamage(h, c.n));
                }));
        // Value slots are set only at the top two positions, at 5 and 6.
        add(SkillDef.skill("Last Stand", SkillClass.WARRIOR).cd(6).n(null, null, null, null, 5, 6)
                .text("For 5 turns, all your creatures gain +{n} Attack and Immolation 2: they take 2 Fire damage"
                      + " at the end of each of their turns.")
                .does(c -> {
                    List<CreatureCard> a = c.allAllies(); c.fx(a);
                    // The permanent BURNING status with magnitude 2 is what the text calls
                    // Immolation 2; the Attack bonus uses n.
                    for (CreatureCard x : a) { c.attack(x, c.n); c.permanent(x, Status.BURNING, 2); }
                }));
        add(SkillDef.skill("Military Charge", SkillClass.WARRIOR).cd(2).from(CardRank.EPIC)
                .text("For 1 turn, all your creatures ignore movement restrictions and gain Charge 1: +1 Attack for"
                      + " every 2 tiles they move, and double damage to archers.")
                .does(c -> {
                    // CHARGING is put on every friendly creature for SkillCast.turns(1), a shorter
                    // span than the turns(2) used by most other timed statuses in this file.
                    List<CreatureCard> a = c.allAllies(); c.fx(a);
                    a.forEach(x -> c.status(x, Status.CHARGING, 1, SkillCast.turns(1)));
                }));
        add(SkillDef.skill("Protect", SkillClass.WARRIOR).cd(1).from(CardRank.COMMON)
                .target(SkillTarget.ALLY_CREATURE)
                .text("For 5 turns, your hero takes all damage that would be dealt to target friendly creature.")
                .does(c -> {
                    // The status magnitude is the caster's seat plus one, so the caster in seat 0
                    // gives 1 and seat 1 gives 2; this ties the protection to that hero.
                    c.fx(c.target());
                    c.status(c.target(), Status.PROTECTED, c.caster.seat() + 1,
                             SkillCast.turns(2));
                }));
        // The zone takes the selected tiles, the attachment kind, n as its value and a final
        // argument of 3; other zones here pass 3 or 4 there.
        add(SkillDef.skill("Rally Point", SkillClass.WARRIOR).cd(2).n(null, null, 2, null, 3, null)
                .area(2, 2).tag(SkillTag.BATTLEFIELD)
                .text("Raise a Rally Point on a 2x2 area for 5 turns. Every creature standing in it gains +{n}"
                      + " Attack.")
                .does(c -> c.zone(c.tiles(), TileAttachment.Kind.RALLY_POINT, c.n, 3)));
        // Wraps the single target in a list so that the same area-damage call serves one creature.
        add(SkillDef.skill("Slash", SkillClass.WARRIOR).cd(2).n(6, 7, 8, 10, 12, 14)
                .target(SkillTarget.ENEMY_CREATURE).harm()
                .text("Deals {n} Physical damage to target enemy creature.")
                .does(c -> c.hit(List.of(c.target()), c.n, Element.PHYSICAL)));
        // Same zone pattern as Rally Point, on a 1x2 area.
        add(SkillDef.skill("Slaughter Pit", SkillClass.WARRIOR).cd(2).n(null, null, 1, null, 2, null)
                .area(1, 2).tag(SkillTag.BATTLEFIELD)
                .text("Mark a Slaughter Pit on a 1x2 area for 5 turns. Your melee creatures in it gain +{n} Attack"
                      + " and Assault: their blows also hit the victim's hero for the same amount.")
                .does(c -> c.zone(c.tiles(), TileAttachment.Kind.SLAUGHTER_PIT, c.n, 3)));
        add(SkillDef.skill("Soldier's Gate", SkillClass.WARRIOR).cd(5).n(null, null, null, null, 5, 7)
                .target(SkillTarget.BOARD).tag(SkillTag.BATTLEFIELD)
                .text("Open the Soldier's Gate over the whole battlefield: for 1 turn every creature gains +{n}"
                      + " Attack and Vigilance.")
                .does(c -> {
                    // everyone() gathers creatures of both sides, so enemies get the bonus too.
                    List<CreatureCard> e = c.everyone(); c.fx(e);
                    for (CreatureCard x : e) {
                        // The three-argument attack form sets a one-turn span, matching the
                        // VIGILANT status on the next line.
                        c.attack(x, c.n, SkillCast.turns(1));
                        c.status(x, Status.VIGILANT, 1, SkillCast.turns(1));
                    }
                }));
        add(SkillDef.skill("Terrorize", SkillClass.WARRIOR).cd(2).from(CardRank.EPIC)
                .area(2, 1).harm().tag(SkillTag.PVP)
                .text("Returns every enemy creature with 3 or less Attack within a 2x1 area to its summoner's"
                      + " hand, its countdown reset to half.")
                .does(c -> {
                    // The filter runs before the visual, so only the qualifying creatures get a
                    // visual and are bounced. The comparison is inclusive: Attack 3 qualifies,
                    // Attack 4 does not.
                    List<CreatureCard> v = c.enemies().stream()
                            .filter(x -> x.effectiveDamage() <= 3).toList();
                    c.fx(v); v.forEach(c::bounce);
                }));
        // A 3x3 area, limited to friendly creatures through allies().
        add(SkillDef.skill("Warcry", SkillClass.WARRIOR).cd(5).n(null, null, 1, null, null, 2)
                .area(3, 3).text("Your creatures within a 3x3 area gain +{n} Attack for 5 turns.")
                .does(c -> { List<CreatureCard> a = c.allies(); c.fx(a); a.forEach(x -> c.attack(x, c.n)); }));
        add(SkillDef.skill("Whirlwind Strike", SkillClass.WARRIOR).cd(3).n(null, null, 3, 4, 5, 6)
                .area(2, 2).harm()
                .text("Deals {n} Physical damage to each enemy creature within a 2x2 area and knocks them back 2"
                      + " tiles.")
                .does(c -> {
                    // hit returns the list of creatures it damaged, and only those are knocked
                    // back.
                    List<CreatureCard> v = c.hit(c.enemies(), c.n, Element.PHYSICAL);
                    // Knockback distance is fixed at 2 tiles, whatever the value of n.
                    c.knockBack(v, 2);
                }));
        add(SkillDef.skill("Cull the Weak", SkillClass.WARRIOR).cd(4).from(CardRank.LEGENDARY)
                .harm().tag(SkillTag.ULTIMATE)
                .text("Deals N Physical damage to every enemy creature, where N is the highest Attack among your"
                      + " creatures.")
                .does(c -> {
                    // Starts at 0, so with no friendly creatures the enemies are still passed to
                    // hit, but with 0 damage.
                    int top = 0;
                    // Attack is measured with CombatEngine.totalAttackDamage against the board
                    // rather than effectiveDamage. For example, allies at 3 and 6 make top 6, and
                    // every enemy takes 6 Physical.
                    for (CreatureCard x : c.allAllies())
                        top = Math.max(top, CombatEngine.totalAttackDamage(x, c.board));
                    c.hit(c.allEnemies(), top, Element.PHYSICAL);
                }));
        // Works on the caster's own deck and hand, so the visual goes on the caster's hero.
        add(SkillDef.skill("Conscription", SkillClass.WARRIOR).cd(3).from(CardRank.EPIC).tag(SkillTag.PVP)
                .text("Draw 3 cards: creatures go into your hand, skill cards go back into your deck.")
                .does(c -> {
                    c.fxHero(c.caster);
                    Player p = c.me();
                    List<Card> back = new ArrayList<>();
                    // At most three draws; the loop stops early when draw returns an empty
                    // Optional.
                    for (int i = 0; i < 3; i++) {
                        Optional<Card> top = p.getDeckObject().draw();
                        if (top.isEmpty()) break;
                        Card k = top.get();
                        // Short-circuit evaluation means addToHand is attempted only for
                        // creatures. A non-creature card, or a creature the hand refuses
                        // (addToHand returns false), is set aside.
                        if (!(k instanceof CreatureCard) || !p.addToHand(k)) back.add(k);
                    }
                    // Cards are put back only after the loop, so none of them can be drawn again
                    // within the same three draws.
                    back.forEach(p.getDeckObject()::add);
                    // The shuffle mixes the returned cards back into the deck, wherever add placed
                    // them.
                    p.shuffleDeck();
                }));
    }

    // ══════════════════════════════════════════════════════════════════════
    //  MAGE
    // ══════════════════════════════════════════════════════════════════════
    private static void mage() {

        // Both sides are hit through everyone(); the values exist only in the last two slots, 12
        // and 14.
        add(SkillDef.skill("Armageddon", SkillClass.MAGE).cd(7).n(null, null, null, null, 12, 14)
                .target(SkillTarget.BOARD).harm()
                .text("Deals {n} Fire damage to every creature.")
                .does(c -> c.hit(c.everyone(), c.n, Element.FIRE)));
        // burn deals n as direct damage and then puts Burning m on the target if it survives.
        add(SkillDef.skill("Blazing Blade", SkillClass.MAGE).cd(3)
                .n(null, null, null, 1, 1, 2).m(null, null, null, 7, 8, 9)
                .target(SkillTarget.ENEMY_CREATURE).harm().tag(SkillTag.PVP)
                .text("Deals {n} Fire damage to target enemy creature, which then takes {m} Fire damage at the end"
                      + " of each of its turns, for 5 turns.")
                .does(c -> burn(c, Element.FIRE)));
        // Freezing is chained onto the list that hit returns, so only creatures that were damaged
        // become frozen.
        add(SkillDef.skill("Blizzard", SkillClass.MAGE).cd(5).n(null, null, null, 2, null, null)
                .harm()
                .text("Deals {n} Frost damage to every enemy creature. Damaged creatures are frozen for 1 turn: they"
                      + " cannot move, attack or use abilities.")
                .does(c -> c.hit(c.allEnemies(), c.n, Element.FROST)
                        .forEach(x -> c.status(x, Status.FROZEN, 1, SkillCast.turns(1)))));
        // The charm call alone decides how long control lasts; no duration is passed here.
        add(SkillDef.skill("Charm", SkillClass.MAGE).cd(2).from(CardRank.UNCOMMON)
                .target(SkillTarget.ENEMY_CREATURE).harm()
                .text("Take control of target enemy creature for 5 turns: it fights for you.")
                .does(c -> { c.fx(c.target()); c.charm(c.target()); }));
        add(SkillDef.skill("Charm the Masses", SkillClass.MAGE).cd(5).from(CardRank.EPIC)
                .area(2, 2).harm()
                .text("Take control of every enemy creature within a 2x2 area for 5 turns. If the enemy hero holds"
                      + " fewer cards than you, this card returns to your hand.")
                .does(c -> {
                    // Both the enemy list and the enemy's player are read before any charm, so the
                    // hand comparison does not depend on what charming changes.
                    List<CreatureCard> v = c.enemies();
                    Player home = c.player(c.enemyHero());
                    c.fx(v); v.forEach(c::charm);
                    // The null check skips the return when there is no player for the enemy hero.
                    // The hand sizes are compared strictly, so equal hands do not return the card.
                    if (home != null && home.getHandSize() < c.me().getHandSize()) c.returnCard();
                }));
        add(SkillDef.skill("Conjure Troops", SkillClass.MAGE).cd(6).from(CardRank.EPIC).tag(SkillTag.PVP)
                .text("Keep drawing cards until your hand is full.")
                .does(c -> {
                    c.fxHero(c.caster);
                    // The loop ends once the hand is full, or as soon as drawCard reports false,
                    // so a deck that cannot supply cards does not loop forever. The empty body is
                    // intended: the condition does all the work.
                    while (!c.me().isHandFull() && c.me().drawCard()) { }
                }));
        // The zone value is a literal 8, not n, and the final argument is 4.
        add(SkillDef.skill("Cosmic Vortex", SkillClass.MAGE).cd(2).from(CardRank.RARE)
                .area(2, 2).harm().tag(SkillTag.BATTLEFIELD)
                .text("Open a Cosmic Vortex over a 2x2 area for 5 turns. Enemy creatures inside it lose 8 max Life"
                      + " until they leave.")
                .does(c -> c.zone(c.tiles(), TileAttachment.Kind.COSMIC_VORTEX, 8, 4)));
        add(SkillDef.skill("Debilitating Aura", SkillClass.MAGE).cd(1).from(CardRank.EPIC)
                .area(2, 1).harm().tag(SkillTag.PVP)
                .text("Every enemy creature within a 2x1 area drops one rank. One already at its lowest rank loses"
                      + " 6 Life instead.")
                .does(c -> {
                    List<CreatureCard> v = c.enemies(); c.fx(v);
                    // Each enemy in the area goes through rankDown with 6, the Life loss the text
                    // gives for a creature already at its lowest rank.
                    v.forEach(x -> c.rankDown(x, 6));
                }));
        add(SkillDef.skill("Deep Freeze", SkillClass.MAGE).cd(1).from(CardRank.RARE)
                .target(SkillTarget.ENEMY_CREATURE).harm()
                .text("For 5 turns, target enemy creature is frozen: it cannot move, attack or use abilities, and"
                      + " takes 1 Frost damage at the end of each of its turns.")
                .does(c -> {
                    CreatureCard t = c.target(); c.fx(t);
                    // FROZEN and FROSTBITE are both placed at magnitude 1 through permanent, so
                    // they last for the same span.
                    c.permanent(t, Status.FROZEN, 1);
                    c.permanent(t, Status.FROSTBITE, 1);
                }));
        // Runs through burn, like Blazing Blade. At the last slot, n = 11 and m = 3: 11 Fire
        // damage now, then Burning 3 if the target survives.
        add(SkillDef.skill("Fireball", SkillClass.MAGE).cd(2).n(4, 5, 6, 7, 9, 11).m(1, 1, 1, 2, 2, 3)
                .target(SkillTarget.ENEMY_CREATURE).harm()
                .text("Deals {n} Fire damage to target enemy creature, which then takes {m} Fire damage at the end"
                      + " of each of its turns, for 5 turns.")
                .does(c -> burn(c, Element.FIRE)));
        add(SkillDef.skill("Fog of War", SkillClass.MAGE).cd(1).from(CardRank.COMMON)
                .text("No creature can attack for 1 turn.")
                .does(c -> {
                    // everyone() includes friendly creatures, so the caster's side is disarmed
                    // too.
                    List<CreatureCard> e = c.everyone(); c.fx(e);
                    e.forEach(x -> c.status(x, Status.DISARM, 1, SkillCast.turns(1)));
                }));
        add(SkillDef.skill("Forgetfulness", SkillClass.MAGE).cd(2).from(CardRank.EPIC)
                .area(2, 2).harm().tag(SkillTag.PVP)
                .text("Enemy creatures within a 2x2 area lose all their abilities for 5 turns.")
                .does(c -> {
                    List<CreatureCard> v = c.enemies(); c.fx(v);
                    // SILENCE is given an explicit SkillCast.turns(2) rather than the permanent
                    // form.
                    v.forEach(x -> c.status(x, Status.SILENCE, 1, SkillCast.turns(2)));
                }));
        // As with Blizzard, only creatures that hit reports as damaged get the one-turn freeze.
        add(SkillDef.skill("Frost Nova", SkillClass.MAGE).cd(3).n(null, 2, null, 3, null, 4)
                .area(2, 3).harm()
                .text("Deals {n} Frost damage to every creature within a 2x3 area. Damaged creatures are frozen for"
                      + " 1 turn: they cannot move, attack or use abilities.")
                .does(c -> c.hit(c.creatures(), c.n, Element.FROST)
                        .forEach(x -> c.status(x, Status.FROZEN, 1, SkillCast.turns(1)))));
        // The zone value 3 matches the Fire damage in the text; the final argument is 3.
        add(SkillDef.skill("Hell Hands", SkillClass.MAGE).cd(5).from(CardRank.LEGENDARY)
                .area(2, 2).harm().tag(SkillTag.BATTLEFIELD)
                .text("Bring forth the Hands from Hell over a 2x2 area for 5 turns. Non-flying creatures that walk"
                      + " in stop and cannot move; no creature inside can be healed, and each takes 3 Fire damage"
                      + " every turn.")
                .does(c -> c.zone(c.tiles(), TileAttachment.Kind.HELL_HANDS, 3, 3)));
        add(SkillDef.skill("Hermes' Wings", SkillClass.MAGE).cd(2).from(CardRank.RARE)
                .target(SkillTarget.ALLY_CREATURE)
                .text("For 5 turns, target friendly creature gains +2 Movement and Flying: it passes over non-flying"
                      + " creatures.")
                .does(c -> {
                    CreatureCard t = c.target(); c.fx(t);
                    // The stat duration is -1, the same value Blessing: Armour passes, where
                    // Entrench and Swift Raid pass SkillCast.turns(...).
                    c.stat(t, "STAT::MOVEMENT_BONUS", 2, -1);
                    c.permanent(t, Status.WINGED, 1);
                }));
        add(SkillDef.skill("Lightning Storm", SkillClass.MAGE).cd(5).n(null, null, 8, 10, 12, 15)
                .area(2, 2).harm()
                .text("Deals 1 to {n} Lightning damage, rolled for each, to every enemy creature within a 2x2"
                      + " area.")
                .does(c -> {
                    List<CreatureCard> v = c.enemies(); c.fx(v);
                    // 1 + nextInt(n) gives a separate roll from 1 to n for each enemy; with n = 8,
                    // each takes between 1 and 8 Lightning damage.
                    v.forEach(x -> c.damage(x, 1 + c.rng.nextInt(c.n), Element.LIGHTNING));
                }));
        // The CROSS target picks the cross-shaped area, and creatures() then reads whatever it
        // covers.
        add(SkillDef.skill("Lightning Tempest", SkillClass.MAGE).cd(3)
                .n(null, null, null, 11, 13, 16)
                .target(SkillTarget.CROSS).harm().tag(SkillTag.PVP)
                .text("Deals {n} Lightning damage to every creature within a cross-shaped area.")
                .does(c -> c.hit(c.creatures(), c.n, Element.LIGHTNING)));
        add(SkillDef.skill("Meditation", SkillClass.MAGE).cd(5).from(CardRank.EPIC)
                .text("Returns 2 random skill cards from your graveyard to your hand.")
                .does(c -> {
                    c.fxHero(c.caster);
                    // recall is given SpellCard.class and 2, where Resurrection passes
                    // CreatureCard.class and 2.
                    c.recall(c.caster, SpellCard.class, 2);
                }));
        add(SkillDef.skill("Petrify", SkillClass.MAGE).cd(2).from(CardRank.UNCOMMON)
                .target(SkillTarget.ANY_CREATURE)
                .text("For 5 turns, target creature loses all its abilities but gains +14 Life and becomes a Wall:"
                      + " it cannot move or attack.")
                .does(c -> {
                    CreatureCard t = c.target(); c.fx(t);
                    // The Life bonus is a literal 14, applied before the WALL status.
                    c.life(t, 14);
                    c.permanent(t, Status.WALL, 1);
                }));
        add(SkillDef.skill("Poison Fog", SkillClass.MAGE).cd(3).n(1, null, null, null, null, 2)
                .area(2, 2).harm()
                .text("Every enemy creature within a 2x2 area takes {n} Shadow damage at the end of each of its"
                      + " turns, for 5 turns.")
                .does(c -> {
                    // The visual is queued on the selected tiles rather than on creatures, and
                    // POISONED with magnitude n then goes on each enemy in the area.
                    c.fxArea(c.tiles());
                    c.enemies().forEach(x -> c.permanent(x, Status.POISONED, c.n));
                }));
        add(SkillDef.skill("Poison Swamp", SkillClass.MAGE).cd(1).from(CardRank.RARE)
                .area(2, 1).harm().tag(SkillTag.BATTLEFIELD)
                .text("Lay a Poison Swamp over a 2x1 area for 5 turns. Non-flying creatures in it take 3 Shadow"
                      + " damage every turn and lose 3 Movement.")
                .does(c -> c.zone(c.tiles(), TileAttachment.Kind.POISON_SWAMP, 3, 4)));
        // The damage depends on how many effects are removed, not on n.
        add(SkillDef.skill("Purge", SkillClass.MAGE).cd(3).from(CardRank.UNCOMMON)
                .target(SkillTarget.ENEMY_CREATURE).harm()
                .text("Removes every positive effect from target enemy creature; it takes 2 Shadow damage for each"
                      + " one removed.")
                .does(c -> {
                    CreatureCard t = c.target(); c.fx(t);
                    // strip returns the number of effects it removed.
                    int removed = c.strip(t);
                    // No damage call is made when nothing was removed; three removed effects give
                    // 6 Shadow damage.
                    if (removed > 0) c.damage(t, 2 * removed, Element.SHADOW);
                }));
        // draw is given the caster and a count of 1.
        add(SkillDef.skill("Revelation", SkillClass.MAGE).cd(2).from(CardRank.EPIC).tag(SkillTag.PVP)
                .text("Draw a card.")
                .does(c -> { c.fxHero(c.caster); c.draw(c.caster, 1); }));
        add(SkillDef.skill("Scorch", SkillClass.MAGE).cd(1).n(null, null, 3, 4, 5, 6)
                .target(SkillTarget.ENEMY_CREATURE).harm()
                .text("Deals {n} Fire damage to target enemy creature.")
                .does(c -> c.hit(List.of(c.target()), c.n, Element.FIRE)));
        // allEnemies() is not bounded by an area, so every enemy creature is charmed.
        add(SkillDef.skill("Treachery", SkillClass.MAGE).cd(7).from(CardRank.LEGENDARY)
                .harm().tag(SkillTag.ULTIMATE)
                .text("Take control of every enemy creature for 5 turns.")
                .does(c -> {
                    List<CreatureCard> v = c.allEnemies(); c.fx(v);
                    v.forEach(c::charm);
                }));
        add(SkillDef.skill("Weaken", SkillClass.MAGE).cd(2).n(1, null, null, null, 2, null)
                .area(2, 2).harm()
                .text("Enemy creatures within a 2x2 area lose {n} Attack for 5 turns.")
                .does(c -> {
                    List<CreatureCard> v = c.enemies(); c.fx(v);
                    // The Attack change is negative n, so at the slot holding 2 each enemy loses 2
                    // Attack.
                    v.forEach(x -> c.attack(x, -c.n));
                }));
    }

    // ══════════════════════════════════════════════════════════════════════
    //  PRIEST
    // ══════════════════════════════════════════════════════════════════════
    private static void priest() {

        add(SkillDef.skill("Blessing: Armour", SkillClass.PRIEST).cd(2).n(2, null, null, 3, null, 4)
                .target(SkillTarget.ALLY_CREATURE)
                .text("For 5 turns, target friendly creature gains Armor {n}: physical damage it takes is reduced"
                      + " by {n}.")
                .does(c -> { c.fx(c.target());
                             // Another stat call with duration -1, like Hermes' Wings.
                             c.stat(c.target(), "STAT::DEFENSE_BONUS", c.n, -1); }));
        add(SkillDef.skill("Blessing: Life", SkillClass.PRIEST).cd(1).n(5, 6, null, 8, 9, 11)
                .target(SkillTarget.ALLY_CREATURE)
                .text("Target friendly creature gains +{n} Life for 5 turns.")
                .does(c -> { c.fx(c.target()); c.life(c.target(), c.n); }));
        // Limited to friendly creatures in a 3x3 area through allies().
        add(SkillDef.skill("Blessing: Mass Life", SkillClass.PRIEST).cd(5).n(null, null, 4, null, null, 5)
                .area(3, 3).text("Your creatures within a 3x3 area gain +{n} Life for 5 turns.")
                .does(c -> { List<CreatureCard> a = c.allies(); c.fx(a);
                             a.forEach(x -> c.life(x, c.n)); }));
        // Covers every friendly creature, because the list passed to grantAll is allAllies().
        add(SkillDef.skill("Blessing: Regenerate", SkillClass.PRIEST).cd(3).n(null, null, 3, 4, 4, 5)
                .text("For 5 turns, every friendly creature gains Regeneration {n}: it restores {n} Life at the"
                      + " end of each of its turns.")
                .does(c -> grantAll(c, c.allAllies(), Status.REGENERATION, c.n)));
        // Only the second value slot is set, to 4.
        add(SkillDef.skill("Blessing: Resistance", SkillClass.PRIEST).cd(3).n(null, 4, null, null, null, null)
                .target(SkillTarget.ALLY_CREATURE)
                .text("For 5 turns, target friendly creature gains Resistance {n}: magic damage it takes is reduced"
                      + " by {n}.")
                .does(c -> grant(c, Status.RESISTANCE, c.n)));
        add(SkillDef.skill("Blessing: Sanctuary", SkillClass.PRIEST).cd(2).from(CardRank.EPIC)
                .target(SkillTarget.ALLY_CREATURE).tag(SkillTag.PVP)
                .text("For 5 turns, every hit target friendly creature takes is reflected onto whoever dealt it.")
                .does(c -> { c.fx(c.target());
                             // SANCTUARY gets SkillCast.turns(3), longer than the turns(2) used by
                             // the other timed statuses in this file.
                             c.status(c.target(), Status.SANCTUARY, 1, SkillCast.turns(3)); }));
        add(SkillDef.skill("Call of Power", SkillClass.PRIEST).cd(1).from(CardRank.EPIC)
                .target(SkillTarget.ALLY_HERO).tag(SkillTag.PVP)
                .text("A random creature with the highest countdown in a friendly hero's deck goes into their hand.")
                .does(c -> {
                    // The player is looked up from the hero that allyHero() returns, so this can
                    // act on a teammate's deck.
                    PlayerId h = c.allyHero(); c.fxHero(h);
                    Player p = c.player(h);
                    List<Card> deck = p.getDeck().stream()
                            .filter(card -> card instanceof CreatureCard).toList();
                    // max() over the creatures' initial cooldowns. For cooldowns 2, 5 and 5 the
                    // top is 5; with no creatures in the deck, orElse gives -1.
                    int top = deck.stream().mapToInt(Card::getInitialCooldown).max().orElse(-1);
                    // Keeps every creature that ties for the top value, so the random pick below
                    // chooses among ties. With no creatures, top is -1 and nothing can match.
                    List<Card> best = deck.stream()
                            .filter(card -> card.getInitialCooldown() == top).toList();
                    // Returns early because there is no candidate, and because nextInt(0) would
                    // throw.
                    if (best.isEmpty()) return;
                    Card k = best.get(c.rng.nextInt(best.size()));
                    // The card is added to the hand first and removed from the deck only when the
                    // hand accepts it, so a full hand leaves the deck unchanged.
                    if (p.addToHand(k)) p.getDeckObject().remove(k);
                }));
        add(SkillDef.skill("Chosen One", SkillClass.PRIEST).cd(4).n(null, null, null, null, 3, 4)
                .m(null, null, null, null, 9, 12).target(SkillTarget.ALLY_CREATURE)
                .tag(SkillTag.ULTIMATE)
                .text("For 5 turns, target friendly creature gains +{n} Attack, +{m} Life, Regeneration 4 and"
                      + " Arctic Barrier: no further effect, good or bad, can be put on it.")
                .does(c -> {
                    // Attack and Life use n and m; Regeneration 4 is a literal, and the barrier
                    // status is applied last.
                    CreatureCard t = c.target(); c.fx(t);
                    c.attack(t, c.n);
                    c.life(t, c.m);
                    c.permanent(t, Status.REGENERATION, 4);
                    c.permanent(t, Status.ARCTIC_BARRIER, 1);
                }));
        // A direct heal of n, set only at every other slot.
        add(SkillDef.skill("Cure", SkillClass.PRIEST).cd(2).n(12, null, 15, null, 20, null)
                .target(SkillTarget.ALLY_CREATURE)
                .text("Restores {n} Life to target friendly creature.")
                .does(c -> { c.fx(c.target()); c.heal(c.target(), c.n); }));
        // cleanse is applied to each friendly creature in the 3x3 area.
        add(SkillDef.skill("Dispel", SkillClass.PRIEST).cd(2).from(CardRank.COMMON)
                .area(3, 3).text("Removes the longest-lasting negative effect from each friendly creature within"
                                 + " a 3x3 area.")
                .does(c -> { List<CreatureCard> a = c.allies(); c.fx(a);
                             a.forEach(c::cleanse); }));
        // A lasting GUARDIAN_ANGEL status with magnitude 1, placed through grant.
        add(SkillDef.skill("Guardian Angel", SkillClass.PRIEST).cd(5).from(CardRank.LEGENDARY)
                .target(SkillTarget.ALLY_CREATURE)
                .text("For 5 turns, target friendly creature gains Guardian Angel: the first time it would die, it"
                      + " is restored to full Life instead.")
                .does(c -> grant(c, Status.GUARDIAN_ANGEL, 1)));
        add(SkillDef.skill("Healing Prayer", SkillClass.PRIEST).cd(5).n(null, null, 4, 5, 5, 7)
                .text("Restores {n} Life to every friendly creature.")
                .does(c -> { List<CreatureCard> a = c.allAllies(); c.fx(a);
                             // Heals every friendly creature by n, with no area limit.
                             a.forEach(x -> c.heal(x, c.n)); }));
        add(SkillDef.skill("Heavenly Help", SkillClass.PRIEST).cd(1).n(null, null, null, 1, null, 2)
                .m(null, null, null, 3, null, 6).target(SkillTarget.ALLY_CREATURE)
                .tag(SkillTag.PVP)
                .text("For 5 turns, target friendly creature gains +{n} Attack, +{m} Life, Vigilance, and Holy"
                      + " Attack: the damage it deals heals its hero.")
                .does(c -> {
                    // Four effects go on one target behind a single visual: Attack n, Life m, then
                    // the two statuses.
                    CreatureCard t = c.target(); c.fx(t);
                    c.attack(t, c.n);
                    c.life(t, c.m);
                    c.permanent(t, Status.VIGILANT, 1);
                    c.permanent(t, Status.HOLY_ATTACK, 1);
                }));
        // A TILE target, so the zone covers the one selected tile; its value is 1 and its final
        // argument 3.
        add(SkillDef.skill("Heavenly Portal", SkillClass.PRIEST).cd(8).from(CardRank.LEGENDARY)
                .target(SkillTarget.TILE).tag(SkillTag.BATTLEFIELD)
                .text("Open a Heavenly Portal on a tile for 5 turns. At the end of each of your turns, a random"
                      + " creature from your graveyard rises onto it if it is free.")
                .does(c -> c.zone(c.tiles(), TileAttachment.Kind.HEAVENLY_PORTAL, 1, 3)));
        // Shares the hasten helper with Inspired Troops; here the step size is fixed at 5.
        add(SkillDef.skill("Inspire", SkillClass.PRIEST).cd(2).from(CardRank.UNCOMMON)
                .target(SkillTarget.ALLY_HERO)
                .text("The card with the highest countdown in a friendly hero's hand comes 5 turns closer.")
                .does(c -> hasten(c, 5)));
        add(SkillDef.skill("Inspired Troops", SkillClass.PRIEST).cd(3).n(null, null, null, 3, 4, 5)
                .target(SkillTarget.ALLY_HERO).tag(SkillTag.PVP)
                .text("The card with the highest countdown in a friendly hero's hand comes {n} turns closer. If the"
                      + " enemy decks hold fewer cards than your team's, this card returns to your hand.")
                .does(c -> {
                    // Hastening happens first; the deck comparison that follows does not depend on
                    // it.
                    hasten(c, c.n);
                    // teamDeck(false) is compared with teamDeck(true), strictly, so equal totals
                    // do not return the card.
                    if (c.teamDeck(false) < c.teamDeck(true)) c.returnCard();
                }));
        // Value 1 and final argument 4; the text ties the damage to each creature's Attack rather
        // than to this value.
        add(SkillDef.skill("Penance Chamber", SkillClass.PRIEST).cd(2).from(CardRank.RARE)
                .area(2, 1).harm().tag(SkillTag.BATTLEFIELD)
                .text("Raise a Penance Chamber on a 2x1 area for 5 turns. Enemy creatures inside take irreducible"
                      + " Holy damage equal to their Attack every turn; what dies there stays dead.")
                .does(c -> c.zone(c.tiles(), TileAttachment.Kind.PENANCE_CHAMBER, 1, 4)));
        // Same zone shape as Penance Chamber, but on a single TILE target.
        add(SkillDef.skill("Refuge", SkillClass.PRIEST).cd(1).from(CardRank.RARE)
                .target(SkillTarget.TILE).tag(SkillTag.BATTLEFIELD)
                .text("Make a tile a Refuge for 5 turns: enemy creatures cannot enter or pass it.")
                .does(c -> c.zone(c.tiles(), TileAttachment.Kind.REFUGE, 1, 4)));
        add(SkillDef.skill("Rejuvenation", SkillClass.PRIEST).cd(1).n(null, null, null, 10, 12, 14)
                .target(SkillTarget.ALLY_OR_HERO).tag(SkillTag.PVP)
                .text("Restores {n} Life to target friendly creature, or to your hero when cast on an empty tile.")
                .does(c -> {
                    // With ALLY_OR_HERO, target() can be null when an empty tile was chosen.
                    CreatureCard t = c.target();
                    // With a creature chosen, it is healed and the method returns, so the hero
                    // branch runs only when there was no creature.
                    if (t != null) { c.fx(t); c.heal(t, c.n); return; }
                    // The hero that is healed comes from allyHero().
                    PlayerId h = c.allyHero(); c.fxHero(h);
                    c.heroHeal(h, c.n);
                }));
        // front(2) chooses the area in front of the caster's hero rather than a freely placed
        // area.
        add(SkillDef.skill("Repulse", SkillClass.PRIEST).cd(2).from(CardRank.EPIC)
                .front(2).harm().tag(SkillTag.PVP)
                .text("Returns every enemy creature in the 3x2 area in front of your hero to its summoner's hand,"
                      + " its countdown reset to half.")
                .does(c -> {
                    List<CreatureCard> v = c.enemies(); c.fx(v);
                    v.forEach(c::bounce);
                }));
        add(SkillDef.skill("Resurrection", SkillClass.PRIEST).cd(5).from(CardRank.EPIC)
                .text("Returns 2 random creature cards from your graveyard to your hand.")
                .does(c -> {
                    c.fxHero(c.caster);
                    // The same recall call as Meditation, filtered to CreatureCard.
                    c.recall(c.caster, CreatureCard.class, 2);
                }));
        add(SkillDef.skill("Righteous Judgement", SkillClass.PRIEST).cd(4).from(CardRank.EPIC)
                .target(SkillTarget.LANE).harm()
                .text("Deals irreducible Holy damage equal to twice its Attack to every creature in the target row;"
                      + " what dies stays dead.")
                .does(c -> {
                    // The Element is HOLY, and damage is worked out per creature instead of being
                    // taken from n.
                    List<CreatureCard> e = c.creatures(); c.fx(e);
                    // Math.max stops negative Attack from producing negative damage. Attack 4
                    // gives 8, and Attack -1 gives 0.
                    e.forEach(x -> c.damage(x, 2 * Math.max(0, x.effectiveDamage()), Element.HOLY));
                }));
        add(SkillDef.skill("Ring of Healing", SkillClass.PRIEST).cd(3).n(null, 6, 8, 10, null, 12)
                .area(2, 2).text("Restores {n} Life to each friendly creature within a 2x2 area.")
                .does(c -> { List<CreatureCard> a = c.allies(); c.fx(a);
                             a.forEach(x -> c.heal(x, c.n)); }));
        add(SkillDef.skill("Sacred Touch", SkillClass.PRIEST).cd(2).from(CardRank.EPIC)
                .target(SkillTarget.ALLY_CREATURE).tag(SkillTag.PVP)
                .text("Removes the longest-lasting negative effect from target friendly creature and restores 5"
                      + " Life to it.")
                .does(c -> {
                    CreatureCard t = c.target(); c.fx(t);
                    // cleanse runs before the heal, so the heal is applied after a negative effect
                    // has been removed.
                    c.cleanse(t);
                    c.heal(t, 5);
                }));
        // A single target with n damage of Element HOLY through the same hit call as Slash.
        add(SkillDef.skill("Smite", SkillClass.PRIEST).cd(2).n(null, 5, 6, 7, 8, 10)
                .target(SkillTarget.ENEMY_CREATURE).harm()
                .text("Deals {n} irreducible Holy damage to target enemy creature; if it dies, it stays dead.")
                .does(c -> c.hit(List.of(c.target()), c.n, Element.HOLY)));
        add(SkillDef.skill("Zeal", SkillClass.PRIEST).cd(2).from(CardRank.RARE)
                .target(SkillTarget.ALLY_HERO)
                .text("Every card in a friendly hero's hand comes 1 turn closer.")
                .does(c -> {
                    PlayerId h = c.allyHero(); c.fxHero(h);
                    // Every card in that hand has its cooldown hastened by exactly 1.
                    for (Card k : c.player(h).getHand()) k.hastenCooldown(1);
                }));
    }

    // ══════════════════════════════════════════════════════════════════════
    //  RANGER
    // ══════════════════════════════════════════════════════════════════════
    private static void ranger() {

        // A harmful TILE zone: value 1 and final argument 3.
        add(SkillDef.skill("Betrayer's Gate", SkillClass.RANGER).cd(1).from(CardRank.LEGENDARY)
                .target(SkillTarget.TILE).harm().tag(SkillTag.BATTLEFIELD)
                .text("Raise a Betrayer's Gate on a tile for 5 turns. Whenever an enemy creature standing in it"
                      + " deals or takes damage, its hero takes the same.")
                .does(c -> c.zone(c.tiles(), TileAttachment.Kind.BETRAYERS_GATE, 1, 3)));
        add(SkillDef.skill("Cloaked Shot", SkillClass.RANGER).cd(3).n(null, null, null, 5, 6, 7)
                .target(SkillTarget.ENEMY_HERO).harm()
                .text("Deals {n} Physical damage to the enemy hero.")
                .does(c -> { PlayerId h = c.enemyHero(); c.fxHero(h);
                             // Damage goes straight to the enemy hero with n; no creature is
                             // involved.
                             c.heroDamage(h, c.n); }));
        // The pick predicate uses SkillRules.countdownOf, so a countdown of 4 passes and 5 fails.
        add(SkillDef.skill("Deadly Blow", SkillClass.RANGER).cd(3).from(CardRank.RARE)
                .target(SkillTarget.ENEMY_CREATURE).harm()
                .pick(t -> SkillRules.countdownOf(t) <= 4, "its countdown must be 4 or less")
                .text("Your hero loses 3 Life. Kills target enemy creature whose countdown is 4 or less.")
                .does(c -> { c.fx(c.target());
                             // The caster's own hero pays the 3 Life before the kill is applied.
                             c.heroDamage(c.caster, 3);
                             c.kill(c.target()); }));
        // The EXPLOSIVE magnitude is 10, which is the Fire damage given in the text.
        add(SkillDef.skill("Detonate", SkillClass.RANGER).cd(1).from(CardRank.EPIC)
                .target(SkillTarget.ANY_CREATURE).tag(SkillTag.PVP)
                .text("For 5 turns, target creature becomes Explosive: when it dies, it deals 10 Fire damage to"
                      + " every adjacent creature and hero.")
                .does(c -> grant(c, Status.EXPLOSIVE, 10)));
        add(SkillDef.skill("Disinformation", SkillClass.RANGER).cd(4).from(CardRank.UNCOMMON)
                .target(SkillTarget.ANY_CREATURE).harm()
                .text("Returns target creature to its summoner's hand, its countdown reset to half (rounded up).")
                .does(c -> { c.fx(c.target()); c.bounce(c.target()); }));
        // Only the first two tiles of the selection are examined.
        add(SkillDef.skill("Disturbance", SkillClass.RANGER).cd(1).from(CardRank.COMMON)
                .area(2, 1).text("Two creatures within a 2x1 area that are not Walls swap places.")
                .does(c -> {
                    List<Tile> tiles = c.tiles();
                    // Returns when the area gives fewer than two tiles.
                    if (tiles.size() < 2) return;
                    Tile a = tiles.get(0), b = tiles.get(1);
                    // Both tiles must hold a CreatureCard; pattern matching binds them to x and y
                    // for the checks below.
                    if (!(a.getCard() instanceof CreatureCard x)
                            || !(b.getCard() instanceof CreatureCard y)) return;
                    // No swap if either creature is a Wall or is large, or if both tiles hold the
                    // same creature.
                    if (x.modifiers().hasStatus(Status.WALL) || y.modifiers().hasStatus(Status.WALL)
                            || x == y || x.isLarge() || y.isLarge()) return;
                    // Both creatures leave their tiles and take each other's.
                    c.fx(List.of(x, y));
                    // Both tiles are cleared first so that each is empty when it receives the
                    // other creature.
                    a.removeCard(); b.removeCard();
                    // placeCard reports success. With &&, the second placement is not tried if the
                    // first fails.
                    if (a.placeCard(y) && b.placeCard(x)) {
                        // The move events are recorded only after both placements have succeeded.
                        c.game.recordInChain(CombatEvent.move(x, a, b));
                        c.game.recordInChain(CombatEvent.move(y, b, a));
                    } else {
                        // Rollback: both tiles are cleared again, since one may now hold y, and
                        // then each creature is put back on its own tile.
                        a.removeCard(); b.removeCard();
                        a.placeCard(x); b.placeCard(y);   // put both back where they stood
                    }
                }));
        add(SkillDef.skill("Doppelganger", SkillClass.RANGER).cd(1).from(CardRank.EPIC)
                .target(SkillTarget.ENEMY_HERO).tag(SkillTag.PVP)
                .text("Copies a random creature card from the enemy hero's hand into your hand.")
                .does(c -> {
                    // The visual goes on the caster, who gains the card.
                    c.fxHero(c.caster);
                    List<Card> theirs = c.player(c.enemyHero()).getHand().stream()
                            .filter(k -> k instanceof CreatureCard).toList();
                    // Returns early when the enemy hand holds no creature cards, which also keeps
                    // nextInt(0) from being called.
                    if (theirs.isEmpty()) return;
                    Card copy = MythosSpellCard.copier.apply(
                            theirs.get(c.rng.nextInt(theirs.size())));
                    // A null from the copier means nothing is added.
                    if (copy != null) c.me().addToHand(copy);
                }));
        // Enemy-only damage over a 2x1 area, using the same hit call as Slash.
        add(SkillDef.skill("Double Stab", SkillClass.RANGER).cd(2).n(null, null, 5, 6, 7, 9)
                .area(2, 1).harm()
                .text("Deals {n} Physical damage to each enemy creature within a 2x1 area.")
                .does(c -> c.hit(c.enemies(), c.n, Element.PHYSICAL)));
        add(SkillDef.skill("Flashbomb", SkillClass.RANGER).cd(2).from(CardRank.EPIC)
                .area(2, 2).harm().tag(SkillTag.PVP)
                .text("Enemy creatures within a 2x2 area cannot act for 1 turn.")
                .does(c -> {
                    List<CreatureCard> v = c.enemies(); c.fx(v);
                    // STUN lasts SkillCast.turns(1) for each enemy in the 2x2 area.
                    v.forEach(x -> c.status(x, Status.STUN, 1, SkillCast.turns(1)));
                }));
        add(SkillDef.skill("Frenzy", SkillClass.RANGER).cd(3).from(CardRank.EPIC)
                .area(2, 2).harm()
                .text("Your hero takes 3 Shadow damage. Kills every enemy creature with a countdown of 2 or less"
                      + " within a 2x2 area.")
                .does(c -> {
                    // Only enemies with a countdown of 2 or less are kept; they alone get a visual
                    // and are killed.
                    List<CreatureCard> v = c.enemies().stream()
                            .filter(x -> SkillRules.countdownOf(x) <= 2).toList();
                    c.fx(v);
                    // The caster's hero takes 3 damage after the visuals and before the kills.
                    c.heroDamage(c.caster, 3);
                    v.forEach(c::kill);
                }));
        // The zone value is 2, matching the Range bonus in the text; the final argument is 3.
        add(SkillDef.skill("High Ground", SkillClass.RANGER).cd(2).from(CardRank.RARE)
                .area(2, 2).tag(SkillTag.BATTLEFIELD)
                .text("Claim High Ground on a 2x2 area for 5 turns. Your archers on it gain +2 Range and Sniper:"
                      + " they shoot the weakest enemy in range.")
                .does(c -> c.zone(c.tiles(), TileAttachment.Kind.HIGH_GROUND, 2, 3)));
        // cdByRank sets the cooldown per slot: 5, 4 and 3 across the last three.
        add(SkillDef.skill("Misinformation Campaign", SkillClass.RANGER).cdByRank(null, null, null, 5, 4, 3)
                .from(CardRank.EPIC).target(SkillTarget.ANY_CREATURE).harm()
                .text("Returns target creature to its summoner's hand, its countdown set to half (rounded up). If"
                      + " that hero has more Life than yours, this card returns to your hand.")
                .does(c -> {
                    CreatureCard t = c.target();
                    // The owner is found through SkillRules.trueOwner before the bounce, while the
                    // creature is still on the board.
                    Player home = c.player(SkillRules.trueOwner(t));
                    c.fx(t);
                    c.bounce(t);
                    // The owner's Life is compared with the caster's, strictly. The null check
                    // skips the return when no player is found.
                    if (home != null && home.getHealth() > c.me().getHealth()) c.returnCard();
                }));
        add(SkillDef.skill("Plan B", SkillClass.RANGER).cd(2).from(CardRank.EPIC).tag(SkillTag.PVP)
                .text("Shuffle your whole hand back into your deck, then draw that many cards plus 2.")
                .does(c -> {
                    c.fxHero(c.caster);
                    // redraw takes the caster's player with 2 and 0, where Substitute passes 0 and
                    // 1; per the two card texts, Plan B draws 2 extra cards and Substitute's new
                    // cards come 1 turn closer.
                    c.redraw(c.me(), 2, 0);
                }));
        add(SkillDef.skill("Premeditation", SkillClass.RANGER).cd(2).from(CardRank.UNCOMMON)
                .text("Your hero loses 5 Life and draws 2 cards.")
                .does(c -> { c.fxHero(c.caster);
                             // The hero loses 5 Life before the two cards are drawn.
                             c.heroDamage(c.caster, 5); c.draw(c.caster, 2); }));
        add(SkillDef.skill("Reveal Weakness", SkillClass.RANGER).cd(2).from(CardRank.RARE)
                .target(SkillTarget.ENEMY_CREATURE).harm()
                .text("Target enemy creature takes double damage for the rest of your turn.")
                .does(c -> { c.fx(c.target());
                             // Passes 100 and 1 directly as the magnitude and duration, without
                             // using SkillCast.turns.
                             c.status(c.target(), Status.EXPOSED, 100, 1); }));
        // UNHEALABLE is chained onto hit's result, so only creatures that were damaged are marked.
        add(SkillDef.skill("Rupture", SkillClass.RANGER).cd(3).n(null, 3, null, 4, null, 5)
                .area(2, 2).harm()
                .text("Deals {n} Physical damage to each enemy creature within a 2x2 area; damaged creatures cannot"
                      + " be healed for 5 turns.")
                .does(c -> c.hit(c.enemies(), c.n, Element.PHYSICAL)
                        .forEach(x -> c.permanent(x, Status.UNHEALABLE, 1))));
        // Zone value 1 and final argument 3.
        add(SkillDef.skill("Smoke Screen", SkillClass.RANGER).cd(3).from(CardRank.RARE)
                .area(2, 2).tag(SkillTag.BATTLEFIELD)
                .text("Fill a 2x2 area with smoke for 5 turns. Creatures in it cannot be targeted by single-target"
                      + " skills.")
                .does(c -> c.zone(c.tiles(), TileAttachment.Kind.SMOKE_SCREEN, 1, 3)));
        add(SkillDef.skill("Sow Disorder", SkillClass.RANGER).cd(2).from(CardRank.RARE)
                .target(SkillTarget.ENEMY_HERO).harm()
                .text("4 random cards in the enemy hero's hand wait 1 turn longer.")
                .does(c -> {
                    PlayerId h = c.enemyHero(); c.fxHero(h);
                    // Shuffling a copy leaves the order of the real hand untouched, while the
                    // cards themselves are shared.
                    List<Card> hand = new ArrayList<>(c.player(h).getHand());
                    Collections.shuffle(hand, c.rng);
                    // Up to 4 cards are delayed; a smaller hand has every card delayed by 1.
                    hand.stream().limit(4).forEach(k -> k.delayCooldown(1));
                }));
        add(SkillDef.skill("Substitute", SkillClass.RANGER).cd(3).from(CardRank.EPIC)
                .target(SkillTarget.ANY_HERO).tag(SkillTag.PVP)
                .text("A hero (click their side of the board) shuffles their whole hand into their deck and draws"
                      + " as many; the new cards come 1 turn closer.")
                .does(c -> {
                    // heroOnClickedSide picks the hero from the side of the board that was
                    // clicked, so either hero can be chosen.
                    PlayerId h = c.heroOnClickedSide(); c.fxHero(h);
                    c.redraw(c.player(h), 0, 1);
                }));
        add(SkillDef.skill("Swift Death", SkillClass.RANGER).cd(3).from(CardRank.COMMON)
                .target(SkillTarget.ENEMY_HERO).harm()
                .text("The card with the highest countdown in the enemy hero's hand goes to their graveyard.")
                .does(c -> {
                    PlayerId h = c.enemyHero(); c.fxHero(h);
                    // slowestInHand returns null when it finds no card, and the method then
                    // returns.
                    Card k = c.slowestInHand(h);
                    if (k == null) return;
                    // The card is taken out of the hand before it is sent to the graveyard.
                    c.player(h).removeCardFromHand(k);
                    c.player(h).sendToGraveyard(k);
                }));
        // Limited to friendly creatures in a 2x2 area.
        add(SkillDef.skill("Swift Raid", SkillClass.RANGER).cd(2).from(CardRank.LEGENDARY)
                .area(2, 2).text("Your creatures within a 2x2 area gain +3 Attack and +1 Movement for 1 turn.")
                .does(c -> {
                    List<CreatureCard> a = c.allies(); c.fx(a);
                    for (CreatureCard x : a) {
                        // Both the Attack and the Movement bonus last SkillCast.turns(1), so they
                        // end together.
                        c.attack(x, 3, SkillCast.turns(1));
                        c.stat(x, "STAT::MOVEMENT_BONUS", 1, SkillCast.turns(1));
                    }
                }));
        // DECAY is given magnitude n through grant.
        add(SkillDef.skill("Tactic: Decay", SkillClass.RANGER).cd(2).n(3, null, 4, null, 5, 6)
                .target(SkillTarget.ALLY_CREATURE)
                .text("For 5 turns, target friendly creature gains Decay {n}: whatever it damages takes {n} Shadow"
                      + " damage at the end of its next turn.")
                .does(c -> grant(c, Status.DECAY, c.n)));
        // A fixed magnitude of 2 through grant.
        add(SkillDef.skill("Tactic: Distraction", SkillClass.RANGER).cd(2).from(CardRank.EPIC)
                .target(SkillTarget.ALLY_CREATURE).tag(SkillTag.PVP)
                .text("For 5 turns, target friendly creature gains Distraction 2: at the end of each of its turns,"
                      + " a random card in the enemy hero's hand waits 2 turns longer.")
                .does(c -> grant(c, Status.DISTRACTION, 2)));
        add(SkillDef.skill("Tactic: Sunder Armor", SkillClass.RANGER).cd(1).from(CardRank.UNCOMMON)
                .target(SkillTarget.ALLY_CREATURE)
                .text("For 5 turns, target friendly creature gains +1 Attack and Sunder Armor: the damage it deals"
                      + " cannot be reduced.")
                .does(c -> { c.attack(c.target(), 1);
                             // The Attack bonus on the line above queues no visual; this grant
                             // call queues it.
                             grant(c, Status.SUNDER, 1); }));
        // A lasting DOOMED status with magnitude 1, through grant.
        add(SkillDef.skill("Time to Die", SkillClass.RANGER).cd(2).from(CardRank.LEGENDARY)
                .target(SkillTarget.ENEMY_CREATURE).harm().tag(SkillTag.ULTIMATE)
                .text("Target enemy creature dies when its next turn ends.")
                .does(c -> grant(c, Status.DOOMED, 1)));
        // Values exist in all six slots, from 5 up to 12.
        add(SkillDef.skill("True Shot", SkillClass.RANGER).cd(1).n(5, 6, 7, 8, 10, 12)
                .target(SkillTarget.ENEMY_CREATURE).harm()
                .text("Deals {n} Physical damage to target enemy creature.")
                .does(c -> c.hit(List.of(c.target()), c.n, Element.PHYSICAL)));
    }

    // ══════════════════════════════════════════════════════════════════════
    //  BOSS
    // ══════════════════════════════════════════════════════════════════════
    private static void boss() {

        // BOARD targeting together with everyone(): creatures of both sides are killed.
        add(SkillDef.skill("Blood Feast", SkillClass.BOSS).cd(3).from(CardRank.GODLIKE)
                .target(SkillTarget.BOARD).harm()
                .text("Kills every creature on the battlefield; your hero gains the Life they had.")
                .does(c -> {
                    List<CreatureCard> e = c.everyone(); c.fx(e);
                    int total = 0;
                    // The values returned by each kill are added up, and the total is given to the
                    // caster's hero. Kills returning 4 and 7 heal 11.
                    for (CreatureCard x : e) total += c.kill(x);
                    c.heroHeal(c.caster, total);
                }));
        // The countdown filter is inclusive: 9 qualifies, 10 does not.
        add(SkillDef.skill("Claw of Dragon", SkillClass.BOSS).cd(1).from(CardRank.GODLIKE)
                .area(1, 2).harm()
                .text("Kills every enemy creature with a countdown of 9 or less within a 1x2 area.")
                .does(c -> {
                    List<CreatureCard> v = c.enemies().stream()
                            .filter(x -> SkillRules.countdownOf(x) <= 9).toList();
                    c.fx(v); v.forEach(c::kill);
                }));
        add(SkillDef.skill("Mass Reave", SkillClass.BOSS).cd(4).from(CardRank.GODLIKE)
                .area(2, 2).harm()
                .text("Deals 8 Physical damage to each enemy creature within a 2x2 area; your hero gains the Life dealt.")
                .does(c -> {
                    List<CreatureCard> v = c.enemies(); c.fx(v);
                    int total = 0;
                    // Each call to damage returns an amount; the sum is healed to the caster. Two
                    // enemies returning 8 and 5 give a heal of 13.
                    for (CreatureCard x : v) total += c.damage(x, 8, Element.PHYSICAL);
                    c.heroHeal(c.caster, total);
                }));
        add(SkillDef.skill("Reave", SkillClass.BOSS).cd(3).from(CardRank.GODLIKE)
                .target(SkillTarget.ENEMY_CREATURE).harm()
                .text("Deals 12 Physical damage to target enemy creature; your hero gains the Life dealt.")
                .does(c -> { c.fx(c.target());
                             // The heal equals what damage returns for this one target.
                             c.heroHeal(c.caster, c.damage(c.target(), 12, Element.PHYSICAL)); }));
        add(SkillDef.skill("Soul Reave", SkillClass.BOSS).cd(1).from(CardRank.GODLIKE)
                .target(SkillTarget.ENEMY_CREATURE).harm()
                .text("Kills target enemy creature; your hero gains the Life it had.")
                .does(c -> { c.fx(c.target());
                             // The heal equals what kill returns for the target.
                             c.heroHeal(c.caster, c.kill(c.target())); }));
    }

    // ── Helpers ─────────────────────────────────────────────────────────────

    /** Puts a lasting status with the given magnitude on the target. */
    private static void grant(SkillCast c, Status status, int value) {
        // Shared by most single-target status skills: it queues the visual and then places a
        // lasting status on c.target().
        c.fx(c.target()); c.permanent(c.target(), status, value);
    }

    private static void grantAll(SkillCast c, List<CreatureCard> who, Status status, int value) {
        // The visual is queued for the whole list first, then each creature receives the status
        // with the same value.
        c.fx(who); who.forEach(x -> c.permanent(x, status, value));
    }

    /** Direct damage, then Burning {@code m} if the target survives. */
    private static void burn(SkillCast c, Element el) {
        // The target is read once so that the survival check applies to the same creature.
        CreatureCard t = c.target(); c.fx(t);
        c.damage(t, c.n, el);
        // Burning uses m, and only if the target survived the direct hit; a killed target gets no
        // status.
        if (t.isAlive()) c.permanent(t, Status.BURNING, c.m);
    }

    /** The friendly hand's slowest card comes {@code turns} closer. */
    private static void hasten(SkillCast c, int turns) {
        // The hero comes from allyHero(), so the effect works on a friendly hero's hand.
        PlayerId h = c.allyHero(); c.fxHero(h);
        Card k = c.slowestInHand(h);
        // When slowestInHand finds no card it returns null, and nothing changes.
        if (k != null) k.hastenCooldown(turns);
    }
}

package org.example.kardgame.gameplay.controller;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.example.kardgame.gameplay.model.board.Board;
import org.example.kardgame.gameplay.model.board.PlayerAvatar;
import org.example.kardgame.gameplay.model.board.Tile;
import org.example.kardgame.gameplay.model.card.Card;
import org.example.kardgame.gameplay.model.card.CreatureCard;
import org.example.kardgame.gameplay.model.card.MythosSpellCard;
import org.example.kardgame.gameplay.model.enums.BoardSide;
import org.example.kardgame.gameplay.model.enums.PlayerId;
import org.example.kardgame.gameplay.model.game.GameState;
import org.example.kardgame.gameplay.model.modifier.Status;
import org.example.kardgame.gameplay.model.player.Player;
import org.example.kardgame.gameplay.model.spell.mythos.SkillDef;
import org.example.kardgame.gameplay.model.spell.mythos.SkillRules;
import org.example.kardgame.gameplay.model.spell.mythos.SkillTarget;

/**
 * Scores Mythos spells and casts the best one.
 *
 * <h2>Numbers are read off the card</h2>
 *
 * A spell's rules are a sentence at a rank. {@code Numbers.of} reads the
 * sentence: "Deals 2", "+3 Life", "your hero loses 1". A spell's target type
 * ({@link SkillTarget}) decides how those numbers are scored.
 *
 * <h2>Costs</h2>
 *
 * Life the hero pays for a spell is deducted from its score, priced by
 * {@code heroWorth}. A spell whose cost would bring the hero too low is not
 * cast at all.
 *
 * <h2>Guided play</h2>
 *
 * A non-empty focus map raises the value of the creatures it names and turns
 * on kill-aware scoring. In guided runs, spells that cost the hero life are only
 * cast when the board is overrun or the score is near lethal.
 */
final class SkillPlanner {

    private SkillPlanner() {}

    /** Spells that hurt their caster: not cast while the hero is low. */
    private static final Set<String> SELF_HARM = Set.of(
            "premeditation", "deadly_blow", "frenzy", "lacerate");

    /** Spells that hit creatures of both sides. {@link #hitsAll} also finds
     * such spells from their text; this list covers the ones it cannot. */
    private static final Set<String> HITS_ALL = Set.of(
            "fissure", "armageddon", "frost_nova", "lightning_tempest",
            "righteous_judgement", "fog_of_war", "blood_feast",
            "soldiers_gate", "rally_point");

    /** Health at or below which a creature counts as easy to finish off. */
    private static final int LOW_HP = 8;

    /** Base value of one point of the hero's hp; doubled when the hero is low. */
    private static final double HERO_HP_WORTH = 4.0;

    /** A lethal hero hit must dominate every cost and every creature value. */
    private static final double LETHAL = 10000.0;

    /** A spell that scores below this is not cast. */
    private static final double MIN_SCORE = 2.0;

    // Numbers written on the card.
    private static final Pattern DEALS   = Pattern.compile("[Dd]eals (\\d+) ");
    private static final Pattern RESTORE = Pattern.compile("[Rr]estores (\\d+) Life");
    /**
     * Matches "+3 Life" and "+3 max Life" alike.
     */
    private static final Pattern LIFE    = Pattern.compile("\\+(\\d+) (?:max )?Life");
    private static final Pattern ATTACK  = Pattern.compile("\\+(\\d+) Attack");

    // Life the caster's own hero pays for the spell.
    private static final Pattern COST    = Pattern.compile("[Yy]our hero (?:loses|takes) (\\d+)");

    private static final Pattern MOVE    = Pattern.compile("\\+(\\d+) Movement");

    /** Spells that cost the hero; in guided runs they are kept as a last
     * resort. */
    private static final Set<String> HERO_COST = Set.of(
            "premeditation", "deadly_blow", "frenzy", "lacerate", "protect");

    /** Numbers read off a spell's rules text at its rank. */
    private record Numbers(int deals, int restores, int life, int attack, int move,
                           int cost, boolean kills, String text) {
        static Numbers of(MythosSpellCard s) {
            String t = s.getDef().text(s.getRank());
            return new Numbers(num(DEALS, t), num(RESTORE, t), num(LIFE, t),
                    num(ATTACK, t), num(MOVE, t), num(COST, t),
                    // Spells that kill outright.
                    t.toLowerCase().contains("kills"), t);
        }

        private static int num(Pattern p, String t) {
            Matcher m = p.matcher(t);
            // Only the first match counts. A missing number reads as 0.
            return m.find() ? Integer.parseInt(m.group(1)) : 0;
        }
    }

    private static final Set<String> FREEZES = Set.of("frost_nova", "blizzard", "deep_freeze");

    /** Filters for which spells may be cast. */
    static final Predicate<SkillDef> HARMFUL = SkillDef::harmful;
    static final Predicate<SkillDef> ANY = d -> true;

    /** Casts the highest-scoring Mythos. */
    static boolean castBest(GameState state, PlayerId bot) {
        return castBest(state, bot, ANY, Map.of());
    }

    /** Casts up to {@code max} spells the filter allows, one at a time, while it
     * is still the bot's turn and the game goes on. */
    static int castUpTo(GameState state, PlayerId bot, int max, Predicate<SkillDef> which) {
        return castUpTo(state, bot, max, which, Map.of());
    }

    /** Same, with the focus map carried into every cast. */
    static int castUpTo(GameState state, PlayerId bot, int max, Predicate<SkillDef> which,
                        Map<CreatureCard, Double> focus) {
        return castUpTo(state, bot, max, which, focus, false);
    }

    /** Same, with the guided flag carried into every cast. */
    static int castUpTo(GameState state, PlayerId bot, int max, Predicate<SkillDef> which,
                        Map<CreatureCard, Double> focus, boolean guided) {
        int cast = 0;
        // The loop stops at the first failed cast, or once a cast ends the game or the turn. The
        // count returned may be below max, and it is 0 when max <= 0.
        while (cast < max && !state.isGameOver()
                && state.getCurrentPlayerId() == bot
                && castBest(state, bot, which, focus, guided)) {
            cast++;
        }
        return cast;
    }

    static boolean castBest(GameState state, PlayerId bot, Predicate<SkillDef> which,
                            Map<CreatureCard, Double> focus) {
        return castBest(state, bot, which, focus, false);
    }

    /** Casts the best-scoring spell the filter allows on its best tile, if any
     * scores at least {@link #MIN_SCORE}. When guided, hero-cost spells are only
     * cast when the bot is desperate or the score is near lethal. */
    static boolean castBest(GameState state, PlayerId bot, Predicate<SkillDef> which,
                            Map<CreatureCard, Double> focus, boolean guided) {
        Player me = state.getPlayer(bot);
        if (me == null) return false;

        MythosSpellCard bestCard = null;
        Tile bestTile = null;
        // Starting just under MIN_SCORE lets a score of exactly 2.0 pass the strict comparison
        // below, since 2.0 > 1.999999999.
        double best = MIN_SCORE - 1e-9;
        Board b = state.getBoard();

        cards:
        for (Card c : me.getHand()) {
            if (!(c instanceof MythosSpellCard skill) || !c.isReady()
                    || !which.test(skill.getDef())) continue;
            Numbers k = Numbers.of(skill);
            // The spell takes the hero's life: keep the hero above a safe line.
            if (k.cost > 0) {
                // A spell whose cost would bring the hero to or below this line is skipped
                // entirely.
                if (me.getHealth() - k.cost <= HeroLife.of(me, 4)) continue;
                // Self-harm spells are also refused while the hero is already low, whatever their
                // cost.
                if (SELF_HARM.contains(skill.getDef().id())
                        && me.getHealth() <= HeroLife.of(me, 8)) continue;
            }
            // Guided play only spends hero-cost spells when the board is overrun.
            boolean lastResort = guided && HERO_COST.contains(skill.getDef().id())
                    && !desperate(state, bot);
            boolean anywhere = skill.getDef().target() == SkillTarget.SELF
                    || skill.getDef().target() == SkillTarget.BOARD;
            for (int r = 0; r < b.getRows(); r++) {
                for (int col = 0; col < b.getCols(); col++) {
                    Tile t = b.getTile(r, col);
                    if (!skill.canTarget(t, state)) continue;
                    // The cost is priced in the same units as the value of an hp.
                    double score = score(state, bot, skill.getDef(), k, t, focus) - k.cost * heroWorth(me);
                    // LETHAL / 2 is 5000, which only a lethal hero hit reaches, and only after its
                    // life cost is deducted. So in guided play, a hero-cost spell that is not
                    // desperate is only ever cast to win.
                    if (lastResort && score < LETHAL / 2) continue;
                    if (score > best) {
                        best = score;
                        bestCard = skill;
                        bestTile = t;
                    }
                    // The tile does not change the score of these spells.
                    if (anywhere) continue cards;
                }
            }
        }
        // bestTile is set together with bestCard. A failed playCard reports false, which ends
        // castUpTo.
        return bestCard != null
                && state.playCard(bestCard, bestTile.getRow(), bestTile.getCol());
    }

    private static double score(GameState state, PlayerId bot, SkillDef def, Numbers k, Tile tile,
                                Map<CreatureCard, Double> focus) {
        Board b = state.getBoard();
        // A dead creature or a non-creature card counts as an empty tile.
        CreatureCard on = tile.getCard() instanceof CreatureCard cc && cc.isAlive() ? cc : null;
        boolean enemyOn = on != null && bot.isEnemyOf(on.getOwnerId());

        return switch (def.target()) {
            case ENEMY_CREATURE -> on == null ? 0 : harm(state, bot, on, k, focus)
                    + (FREEZES.contains(def.id()) ? cover(state, bot, List.of(on), List.of(), focus) : 0);
            case ALLY_CREATURE -> on == null ? 0 : help(state, bot, on, k, focus);
            case ALLY_OR_HERO -> on != null ? help(state, bot, on, k, focus) : heroHeal(state, bot, k);
            case ANY_CREATURE -> {
                if (on == null) yield 0;
                // Petrify is scored as harm even when the definition is not marked harmful.
                if (def.harmful() || def.id().equals("petrify"))
                    yield enemyOn ? harm(state, bot, on, k, focus) : 0;
                yield enemyOn ? 0 : help(state, bot, on, k, focus);
            }
            case AREA, CROSS, LANE, HOME_FRONT, TILE, BOARD ->
                    areaScore(state, bot, def, k, def.footprint(b, tile, bot), focus);
            case SELF -> selfScore(state, bot, def, k, focus);
            // An ANY_HERO hit aimed at a tile on our own half scores 0. A hero spell with no
            // damage scores MIN_SCORE, which passes only when it costs no life.
            case ENEMY_HERO, ANY_HERO -> def.harmful() && k.deals > 0
                    ? (def.target() == SkillTarget.ANY_HERO && !onEnemySide(b, bot, tile)
                            ? 0 : heroHit(state, bot, k.deals))
                    : MIN_SCORE;
            default -> k.restores > 0 ? heroHeal(state, bot, k) : MIN_SCORE;
        };
    }

    // ------- what a creature is worth -------

    /** Price of removing or using a creature: attack counts double, plus its
     * max health. */
    private static double worth(CreatureCard c) {
        return c.effectiveDamage() * 2 + c.effectiveMaxHealth();
    }

    /** How much the bot fears this creature: it grows the closer the creature
     * stands to the bot's side, and more so when the hero is low. Depth is
     * counted from the bot's side because the sides play opposite ways. */
    private static double danger(GameState state, PlayerId bot, CreatureCard foe) {
        Board b = state.getBoard();
        Tile at = b.getCreatureTile(foe);
        // A creature not on the board gets the neutral weight.
        if (at == null) return 1.0;
        int cols = b.getCols();
        int depth = b.getPlayerSide(bot) == BoardSide.LEFT
                ? at.getCol() : cols - 1 - at.getCol();
        // Example: 8 columns, a foe at depth 2. Near is 6/8 = 0.75, so danger is 1.75, or 2.5 when
        // our hero is low. Depth 0 gives the full 1.0.
        double near = (double) (cols - depth) / cols;
        Player me = state.getPlayer(bot);
        return 1.0 + near * (me != null && me.getHealth() <= HeroLife.of(me, 8) ? 2 : 1);
    }

    /** One point of the hero's life in the same units as the value of a kill;
     * doubled when the hero is low. */
    private static double heroWorth(Player hero) {
        return HERO_HP_WORTH * HeroLife.point(hero)
                * (hero.getHealth() <= HeroLife.of(hero, 8) ? 2 : 1);
    }

    // ------- what a spell does to a creature -------

    private static double harm(GameState state, PlayerId bot, CreatureCard foe, Numbers k,
                               Map<CreatureCard, Double> focus) {
        double dangerous = 1.0 + focus.getOrDefault(foe, 0.0);
        double v = harm(state, bot, foe, k) * dangerous;
        if (focus.isEmpty() || k.deals <= 0 || !bot.isEnemyOf(foe.getOwnerId())) return v;
        // Sanctuary makes the damage worthless, so the score turns negative by the damage priced
        // as hero hp.
        if (foe.modifiers().hasStatus(Status.SANCTUARY)) return -k.deals * heroWorth(state.getPlayer(bot));
        CreatureCard striker = striker(state, bot, foe);
        // With focus and no striker, the focus factor is applied a second time. A foe with focus
        // 0.5 ends at 2.25 times the base harm.
        if (striker == null) return v * dangerous;
        int hp = foe.getHealth();
        // Our striker can already kill it, so the spell adds only half its value.
        if (hp <= striker.effectiveDamage()) return v * 0.5;
        // Example: hp 7, the spell deals 3, the striker hits 5. The 4 left is within the striker's
        // reach, so half the kill value is added.
        if (k.deals < hp && hp - k.deals <= striker.effectiveDamage())
            v += 0.5 * killValue(state, bot, foe, focus);
        return v;
    }

    /** What a kill here is worth: the creature, weighted by how much the bot
     * fears it and by its focus bonus. */
    private static double killValue(GameState state, PlayerId bot, CreatureCard foe,
                                    Map<CreatureCard, Double> focus) {
        return worth(foe) * danger(state, bot, foe) * (1.0 + focus.getOrDefault(foe, 0.0));
    }

    private static double harm(GameState state, PlayerId bot, CreatureCard foe, Numbers k) {
        double w = worth(foe) * danger(state, bot, foe);
        // Half again the worth, because the kill also removes its counterattack.
        if (k.kills) return w * 1.5;    // also removes its counterattack
        if (k.deals > 0) {
            // Damage beyond the remaining hp is wasted; a kill earns a bonus.
            int hp = Math.max(1, foe.getHealth());
            int taken = Math.min(hp, k.deals);
            return w * taken / Math.max(1, foe.effectiveMaxHealth())
                    + (k.deals >= hp ? w * 0.5 : 0);
        }
        // Debuff/freeze: valued by the attack it takes away
        return 2.0 + foe.effectiveDamage() * danger(state, bot, foe)
                + (foe.getHealth() <= LOW_HP ? 3 : 0);
    }

    private static double help(GameState state, PlayerId bot, CreatureCard ally, Numbers k,
                               Map<CreatureCard, Double> focus) {
        double v = help(ally, k);
        // A buff that lets the ally kill its prey this turn earns the kill's value.
        // A kill it could already make without the buff does not count.
        if (focus.isEmpty() || (k.attack <= 0 && k.move <= 0) || !canStrike(ally)) return v;
        CreatureCard prey = prey(state, ally, focus, k.move);
        if (prey == null) return v;
        // The buff gets no credit for a kill the ally could make unaided. Example: the ally hits
        // 3, the buff gives +2 Attack, the prey has 5 hp. Before is false and 5 <= 5, so the kill
        // value is added.
        boolean before = prey == prey(state, ally, focus, 0) && prey.getHealth() <= ally.effectiveDamage();
        if (!before && prey.getHealth() <= ally.effectiveDamage() + k.attack)
            v += killValue(state, bot, prey, focus);
        return v;
    }

    private static double help(CreatureCard ally, Numbers k) {
        if (k.restores <= 0 && k.life <= 0 && k.attack <= 0)
            // The remaining buffs (shield, immunity, evasion, extra turn): steady and valued.
            return 1 + ally.effectiveDamage() + (ally.getHealth() < ally.effectiveMaxHealth() ? 2 : 0);
        int missing = ally.effectiveMaxHealth() - ally.getHealth();
        // Example: max 10, hp 7, restores 5, +2 max Life. That gives 3 + 1.2 = 4.2.
        double v = Math.min(missing, k.restores)          // only needed healing has value
                + 0.6 * k.life;                     // maxHP is durable, partly real next turn
        // Attack buffs only matter to a creature that is neither stunned nor disarmed.
        if (!ally.isStunned() && !ally.isDisarmed()) v += 2 * k.attack;
        return v;
    }

    /** Healing our own hero, valued only when the hero is low. */
    private static double heroHeal(GameState state, PlayerId bot, Numbers k) {
        Player me = state.getPlayer(bot);
        int hp = me.getHealth();
        int heal = Math.min(me.getMaxHealth() - hp,
                k.restores > 0 ? k.restores : 4);  // no number on the card: assume 4
        // Above this line, healing the hero is worth nothing.
        return hp <= HeroLife.of(me, 14) ? heal * heroWorth(me) / 2 : 0;
    }

    /** A spell that hits the enemy hero: worth its damage, more once the enemy
     * hero is low, and the win when it is lethal. */
    private static double heroHit(GameState state, PlayerId bot, int dmg) {
        Player foe = state.getPlayer(state.getEnemyPlayerId(bot));
        if (foe == null) return 0;
        if (dmg >= foe.getHealth()) return LETHAL;   // this is the win: cast it now
        return Math.min(dmg, foe.getHealth()) * HERO_HP_WORTH * HeroLife.point(foe)
                * (foe.getHealth() <= HeroLife.of(foe, 10) ? 1.5 : 1);
    }

    /** Whether a tile's column sits on the enemy's half of the board. */
    private static boolean onEnemySide(Board b, PlayerId bot, Tile t) {
        // With an odd column count, the middle column falls in the right half. With 7 columns,
        // column 3 is right.
        boolean left = t.getCol() < b.getCols() / 2;
        return left != (b.getPlayerSide(bot) == BoardSide.LEFT);
    }

    /** Whether this spell reaches every creature regardless of owner: either
     * listed in {@link #HITS_ALL} or a harmful spell whose text hits "every
     * creature" without mentioning "enemy". */
    private static boolean hitsAll(SkillDef d, Numbers k) {
        // The text match is case-sensitive.
        return HITS_ALL.contains(d.id())
                || (d.harmful() && k.text.contains("every creature") && !k.text.contains("enemy"));
    }

    private static double areaScore(GameState state, PlayerId bot, SkillDef d, Numbers k,
                                    List<Tile> tiles, Map<CreatureCard, Double> focus) {
        if (d.id().equals("heavenly_portal")) {
            boolean dead = state.getPlayer(bot).getGraveyard().stream().anyMatch(c -> c instanceof CreatureCard);
            // Worth 6 only with a creature in our graveyard and a single empty tile we may click.
            return dead && tiles.size() == 1 && !tiles.get(0).hasCard()
                    && state.getBoard().isClickableForPlayer(tiles.get(0).getRow(), tiles.get(0).getCol(), bot) ? 6 : 0;
        }
        // Refuge never scores through this path, so it is never chosen.
        if (d.id().equals("refuge")) return 0;
        // Spells that hit both sides count what they do to our creatures as a loss.
        boolean both = hitsAll(d, k);
        boolean guided = !focus.isEmpty();
        double gain = 0, loss = 0, rawGain = 0, rawLoss = 0;
        int foes = 0, friends = 0;
        List<CreatureCard> hitFoes = new ArrayList<>();
        for (Tile x : tiles) {
            if (!(x.getCard() instanceof CreatureCard cc) || !cc.isAlive()) continue;
            if (bot.isEnemyOf(cc.getOwnerId())) {
                // guided frenzy skips enemies whose countdown is above 2
                if (guided && d.id().equals("frenzy") && SkillRules.countdownOf(cc) > 2) continue;
                foes++; hitFoes.add(cc);
                if (d.harmful()) {
                    gain += harm(state, bot, cc, k, focus);
                    // Raw values leave out the danger weighting, for the
                    // gain-versus-loss comparison below.
                    rawGain += harm(state, bot, cc, k) / danger(state, bot, cc);
                } else if (both) loss += help(cc, k);
            } else {
                friends++;
                if (!d.harmful()) gain += help(state, bot, cc, k, focus);
                else if (both) {
                    // Dividing by danger drops the danger weighting from the loss but keeps the
                    // focus factor. The raw loss drops both.
                    loss += harm(state, bot, cc, k, focus) / danger(state, bot, cc);
                    rawLoss += harm(state, bot, cc, k) / danger(state, bot, cc);
                }
            }
        }
        // A harmful spell must hit an enemy creature and a help spell a friendly one.
        if (d.harmful() && foes == 0) return 0;
        if (!d.harmful() && friends == 0) return 0;
        // Guided play does not cast a spell that hurts us at least as much as the enemy.
        if (guided && both && d.harmful() && rawLoss >= rawGain) return 0;
        // Freezing also protects our creatures the frozen enemies could have reached.
        if (FREEZES.contains(d.id())) gain += cover(state, bot, hitFoes, tiles, focus);
        return gain - loss;
    }

    // ------- overrun -------

    /** Whether the bot's home front is overrun: every covered row is, or some
     * are and no creature in hand can be played. */
    private static boolean desperate(GameState state, PlayerId bot) {
        Board b = state.getBoard();
        PlayerAvatar avatar = b.getPlayerAvatar(bot);
        int rows = 0, overrun = 0;
        for (int r = 0; r < b.getRows(); r++) {
            // With no avatar, every row counts as covered.
            if (avatar != null && !avatar.coversRow(r)) continue;
            rows++;
            if (overrun(b, bot, r)) overrun++;
        }
        if (overrun == 0) return false;
        if (overrun == rows) return true;
        // Some rows hold: desperate only if no creature in hand can be played.
        for (Card c : state.getPlayer(bot).getHand())
            if (c instanceof CreatureCard && state.canPlayAnywhere(c)) return false;
        // Reached only when some rows are overrun and no creature in hand can be played anywhere.
        return true;
    }

    /** Whether an enemy in this row can reach the bot's edge with its range plus
     * movement (none if rooted), with no creature of ours standing in front of it. */
    private static boolean overrun(Board b, PlayerId bot, int row) {
        boolean left = b.getPlayerSide(bot) == BoardSide.LEFT;
        int cols = b.getCols(), friend = Integer.MAX_VALUE;
        final List<int[]> foes = new ArrayList<>();
        for (int col = 0; col < cols; col++) {
            Tile t = b.getTile(row, col);
            if (t == null || !(t.getCard() instanceof CreatureCard c) || !c.isAlive()) continue;
            int depth = left ? col : cols - 1 - col;
            if (bot.isEnemyOf(c.getOwnerId()))
                foes.add(new int[]{depth, c.effectiveRange()
                        + (c.isRooted() ? 0 : c.effectiveMovement())});
            else
                friend = Math.min(friend, depth);
        }
        // A foe threatens the row when its depth is at most its range plus movement. With range 1
        // and movement 2, a foe at depth 3 qualifies. It is blocked only by one of our creatures
        // at a smaller depth, which is closer to our edge. With no friend in the row, friend stays
        // MAX_VALUE and never blocks.
        for (int[] f : foes) if (f[0] < f[1] + 1 && friend >= f[0]) return true;
        return false;
    }

    // ------- a striker for every threat -------

    private static boolean canStrike(CreatureCard c) {
        return c.isAlive() && !c.hasAttackedThisTurn() && !c.isStunned()
                && !c.isDisarmed() && c.effectiveDamage() > 0;
    }

    /** The enemy on the creature's lane it will strike this turn, walked on the
     * board within its reach. */
    private static CreatureCard prey(GameState state, CreatureCard ally,
                                     Map<CreatureCard, Double> focus, int extraMove) {
        Board b = state.getBoard();
        Tile at = b.getCreatureTile(ally);
        if (at == null) return null;
        int dir = ally.getMoveDirection(b);
        // A rooted creature reaches only its range, and the extra movement does not help it.
        int reach = ally.effectiveRange() + (ally.isRooted() ? 0 : ally.effectiveMovement() + extraMove);
        // A walker strikes the first enemy on its lane; a flyer may pick the
        // enemy in reach with the highest focus.
        boolean flies = ally.isFlying();
        CreatureCard best = null;
        // The walk ends at the board's edge. Friendly creatures on the way are passed over.
        for (int step = 1; step <= reach; step++) {
            Tile t = b.getTile(at.getRow(), at.getCol() + dir * step);
            if (t == null) break;
            if (!(t.getCard() instanceof CreatureCard cc) || !cc.isAlive()
                    || !ally.isEnemyOf(cc)) continue;
            if (!flies) return cc;
            // Strictly greater focus, so on a tie the nearest enemy is kept.
            if (best == null || focus.getOrDefault(cc, 0.0) > focus.getOrDefault(best, 0.0)) best = cc;
        }
        return best;
    }

    /** Our hardest-hitting creature that can strike this enemy this turn, or
     * null if none can. */
    private static CreatureCard striker(GameState state, PlayerId bot, CreatureCard foe) {
        CreatureCard best = null;
        for (CreatureCard ours : state.getBoard().getTeamCreatures(bot))
            if (canStrike(ours) && prey(state, ours, Map.of(foe, 1.0), 0) == foe)
                if (best == null || ours.effectiveDamage() > best.effectiveDamage())
                    best = ours;
        return best;
    }

    // ------- what freezing protects -------

    /** Value of freezing these enemies for our creatures on the enemy side
     * outside the area: each enemy not yet frozen that could move into range of
     * one of them adds half its worth, capped at the creature's own worth. */
    private static double cover(GameState state, PlayerId bot, List<CreatureCard> frozen,
                                List<Tile> area, Map<CreatureCard, Double> focus) {
        if (focus.isEmpty()) return 0.0;
        Board b = state.getBoard();
        double v = 0;
        for (CreatureCard diver : b.getTeamCreatures(bot)) {
            Tile d = b.getCreatureTile(diver);
            if (!diver.isAlive() || d == null || !onEnemySide(b, bot, d) || area.contains(d)) continue;
            int threats = 0;
            for (CreatureCard f : frozen) {
                Tile ft = b.getCreatureTile(f);
                // Could this enemy move into range of the diver?
                if (ft != null && !f.isFrozen() && Math.abs(ft.getRow() - d.getRow()) <= 1) {
                    int dist = Math.abs(ft.getCol() - d.getCol()) + Math.abs(ft.getRow() - d.getRow());
                    if (dist > f.effectiveRange() && dist <= f.effectiveRange() + f.effectiveMovement())
                        threats++;
                }
            }
            // Two threats already reach the diver's full worth.
            v += Math.min(worth(diver), 0.5 * worth(diver) * threats);
        }
        return v;
    }

    // ------- spells aimed at the caster -------

    private static double selfScore(GameState state, PlayerId bot, SkillDef d, Numbers k,
                                    Map<CreatureCard, Double> focus) {
        Board b = state.getBoard();
        List<CreatureCard> foes = b.getEnemyCreatures(bot).stream().filter(CreatureCard::isAlive).toList();
        List<CreatureCard> friends = b.getTeamCreatures(bot).stream().filter(CreatureCard::isAlive).toList();
        Player me = state.getPlayer(bot);
        return switch (d.id()) {
            // These score a flat 4, or 0 once the hand is full.
            case "conjure_troops", "revelation", "conscription", "plan_b", "premeditation" -> me.isHandFull() ? 0 : 4;
            case "meditation" -> me.getGraveyard().stream().anyMatch(c -> c instanceof MythosSpellCard) ? 3 : 0;
            case "resurrection" -> me.getGraveyard().stream().anyMatch(c -> c instanceof CreatureCard) ? 6 : 0;
            case "lacerate" -> {
                Player foe = state.getPlayer(state.getEnemyPlayerId(bot));
                // Refused when its damage would take our own hero to 0.
                if (foe == null || me.getHealth() <= k.deals) yield 0;          // no suicide
                yield k.deals >= foe.getHealth() ? LETHAL
                        : (foe.getHealth() < me.getHealth() ? k.deals * HERO_HP_WORTH * HeroLife.point(foe) / 2 : 0);
            }
            default -> {
                double gain = 0, loss = 0;
                if (d.harmful()) {
                    // Counted against both sides when the spell hits everyone;
                    // guided play compares the raw values.
                    double rawGain = 0, rawLoss = 0;
                    for (CreatureCard c : foes) {
                        gain += harm(state, bot, c, k, focus);
                        rawGain += harm(state, bot, c, k) / danger(state, bot, c);
                    }
                    if (hitsAll(d, k))
                        for (CreatureCard c : friends) {
                            loss += harm(state, bot, c, k, focus) / danger(state, bot, c);
                            rawLoss += harm(state, bot, c, k) / danger(state, bot, c);
                        }
                    if (!focus.isEmpty() && hitsAll(d, k) && rawLoss >= rawGain) yield 0;
                    if (FREEZES.contains(d.id())) gain += cover(state, bot, foes, List.of(), focus);
                    // A harmful spell with no living foe scores 0, even if the subtraction would
                    // be positive.
                    yield foes.isEmpty() ? 0 : gain - loss;
                }
                for (CreatureCard c : friends) gain += help(state, bot, c, k, focus);
                if (hitsAll(d, k))
                    for (CreatureCard c : foes) loss += help(c, k);
                // A help spell with no living friend scores 0.
                yield friends.isEmpty() ? 0 : gain - loss;
            }
        };
    }
}

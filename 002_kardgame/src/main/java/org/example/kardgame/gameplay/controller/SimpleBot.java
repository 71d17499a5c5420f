package org.example.kardgame.gameplay.controller;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Random;

import org.example.kardgame.dev.DevSettings;
import org.example.kardgame.gameplay.model.board.Board;
import org.example.kardgame.gameplay.model.board.PlayerAvatar;
import org.example.kardgame.gameplay.model.board.PlayerZone;
import org.example.kardgame.gameplay.model.board.Tile;
import org.example.kardgame.gameplay.model.card.Card;
import org.example.kardgame.gameplay.model.card.CreatureCard;
import org.example.kardgame.gameplay.model.combat.CombatEngine;
import org.example.kardgame.gameplay.model.enums.AttackPattern;
import org.example.kardgame.gameplay.model.enums.BoardSide;
import org.example.kardgame.gameplay.model.enums.PlayerId;
import org.example.kardgame.gameplay.model.game.GameState;
import org.example.kardgame.gameplay.model.player.Player;

/**
 * A bot that plays one seat's turn by itself. It casts skills through {@link SkillPlanner} and
 * places creatures with {@link GameState#playCard}, so it plays by the same rules as a person.
 *
 * <ul>
 *   <li>{@link BotDifficulty#EASY} — passes a quarter of its turns; otherwise plays one random
 *       ready creature on a random open tile. Half the time it first casts one skill of any
 *       kind.</li>
 *   <li>{@link BotDifficulty#MEDIUM} — plays every ready creature, strongest first, each in the
 *       frontmost column at the least-crowded row. Casts one harmful skill before placing and one
 *       skill of any kind after.</li>
 *   <li>{@link BotDifficulty#HARD} — scores every placement with a short look-ahead of its row
 *       and plays the best one until no creature is left. Casts up to four harmful skills before
 *       placing and up to four of any kind after.</li>
 * </ul>
 *
 * <p>A guided bot always plays as HARD and lets {@link StrategyGuide} steer its aim and
 * placement.
 */
public class SimpleBot {

    /** The seat the bot is playing. Its own turn is {@code state.getCurrentPlayerId()}. */
    private final PlayerId botId;

    /** How hard the bot plays. */
    private final BotDifficulty level;

    /** Randomness for the Easy bot's choices (injectable so tests are deterministic). */
    private final Random rng;

    /**
     * Plays by the {@link StrategyGuide}: always at HARD, with the guide's focus map steering
     * casts, placement and the kill priority it sets on the game state.
     */
    private final boolean guided;

    /** Easy bot's flat chance its whole turn is a pass. */
    private static final double EASY_PASS_CHANCE = 0.25;

    /** Easy bot's chance to cast a skill at all this turn. */
    private static final double EASY_CAST_CHANCE = 0.5;

    /** Hero health thresholds (tuned at 20 maximum health) below which a hero counts as low. */
    private static final int LOW_HP = 8;
    private static final int FOE_LOW_HP = 10;

    public SimpleBot(PlayerId botId) {
        this(botId, BotDifficulty.MEDIUM);
    }

    public SimpleBot(PlayerId botId, BotDifficulty level) {
        this(botId, level, new Random());
    }

    public SimpleBot(PlayerId botId, BotDifficulty level, Random rng) {
        // The guided flag comes from the dev toggle once, when the bot is built.
        this(botId, level, rng, DevSettings.on(DevSettings.Toggle.STRATEGY_BOT));
    }

    public SimpleBot(PlayerId botId, BotDifficulty level, Random rng, boolean guided) {
        this.botId = botId;
        // A null level falls back to MEDIUM. The random source is only drawn on an unguided EASY
        // turn.
        this.level = level != null ? level : BotDifficulty.MEDIUM;
        this.rng = rng;
        this.guided = guided;
    }

    /** The seat this bot plays. */
    public PlayerId getBotId() {
        return botId;
    }

    /** How hard this bot plays. */
    public BotDifficulty getLevel() {
        return level;
    }

    /**
     * Takes the bot's turn: cast skills and play its creatures. No-op unless it is the bot's
     * turn, the game is still live, and the bot is not locked out.
     *
     * @return true when the bot actually played or cast something
     */
    public boolean takeTurn(GameState state) {
        if (state.getCurrentPlayerId() != botId) return false;
        if (state.isGameOver()) return false;
        if (state.isLockedOut(botId)) return false;
        Player bot = state.getPlayer(botId);
        if (bot == null) return false;

        // Guided play overrides the configured level; getLevel still reports the configured one.
        BotDifficulty plays = guided ? BotDifficulty.HARD : level;
        int cast = switch (plays) {
            // A coin flip decides whether it casts; if so, one skill of any kind.
            case EASY -> rng.nextDouble() < EASY_CAST_CHANCE
                    ? SkillPlanner.castUpTo(state, botId, 1, SkillPlanner.ANY) : 0;
            // One harmful opener.
            case MEDIUM -> SkillPlanner.castUpTo(state, botId, 1, SkillPlanner.HARMFUL);
            // Up to four harmful casts, aimed by the guide when guided.
            case HARD -> SkillPlanner.castUpTo(state, botId, MAX_CASTS,
                    SkillPlanner.HARMFUL, aim(state), guided);
        };
        // A spell can end the game on its own; don't play creatures into a finished game.
        if (state.isGameOver()) return cast > 0;
        boolean played = switch (plays) {
            case EASY -> easyTurn(state, bot);
            case MEDIUM -> mediumTurn(state, bot);
            case HARD -> hardTurn(state, bot);
        };
        // EASY never casts after placing.
        if (!state.isGameOver() && plays != BotDifficulty.EASY) {
            // A second round of casts after placing, any kind this time: HARD up to four,
            // MEDIUM one.
            cast += SkillPlanner.castUpTo(state, botId,
                    plays == BotDifficulty.HARD ? MAX_CASTS : 1, SkillPlanner.ANY,
                    aim(state), guided);
        }
        // Hand the guide's kill priorities to the game so the bot's creatures strike by them.
        if (guided && !state.isGameOver()) {
            // Read after all casts and drops, so it reflects the board the creatures will fight
            // on. Enemies missing from the map get priority 0.
            java.util.Map<CreatureCard, Double> kill = StrategyGuide.focus(state, botId);
            state.setTargetPriority(botId, enemy -> kill.getOrDefault(enemy, 0.0));
        }
        return played || cast > 0;
    }

    /**
     * Targets to aim casts at: the guide's focus map for the guided bot, none otherwise.
     */
    private java.util.Map<CreatureCard, Double> aim(GameState state) {
        // An empty map leaves every getOrDefault at 0.
        return guided ? StrategyGuide.focus(state, botId) : java.util.Map.of();
    }

    // ---- Easy ---------------------------------------------------------------------------

    /** One random summonable creature, dropped anywhere open (or just passes). */
    private boolean easyTurn(GameState state, Player bot) {
        // The pass roll comes before the hand is looked at, and any cast from takeTurn has already
        // gone out, so a passed turn can still have cast.
        if (rng.nextDouble() < EASY_PASS_CHANCE) return false;
        List<CreatureCard> ready = summonable(state, bot);
        if (ready.isEmpty()) return false;
        CreatureCard card = ready.get(rng.nextInt(ready.size()));
        List<int[]> free = freeTiles(state, card);
        if (free.isEmpty()) return false;
        int[] tile = free.get(rng.nextInt(free.size()));
        return state.playCard(card, tile[0], tile[1]);
    }

    /** Every open tile in the bot's zone where the card can be held, as {row,col}. */
    private List<int[]> freeTiles(GameState state, Card card) {
        Board board = state.getBoard();
        PlayerZone zone = board.getPlayerZone(botId);
        List<int[]> out = new ArrayList<>();
        if (zone == null) return out;
        for (int row = zone.getStartRow(); row <= zone.getEndRow(); row++) {
            for (int col = zone.getStartCol(); col <= zone.getEndCol(); col++) {
                Tile t = board.getTile(row, col);
                // Any open tile in the zone counts, at any depth; only the row decides whether the
                // card fits.
                if (t != null && !t.hasCard() && board.canHold(row, card)) out.add(new int[]{row, col});
            }
        }
        return out;
    }

    // ---- Medium: strongest first, least-crowded lane, frontmost ---------------------------

    /** Every ready creature, strongest raw stats first (a tie keeps hand order). */
    private boolean mediumTurn(GameState state, Player bot) {
        boolean placed = false;
        List<Card> tried = new ArrayList<>();
        Card chosen;
        // The hand is re-read each pass because playing changes it. Every picked card goes into
        // tried whether or not it lands, so a card with no tile or a rejected play cannot stall
        // the loop.
        while ((chosen = pickCard(state.getPlayer(botId), tried)) != null) {
            tried.add(chosen);
            int[] tile = pickTile(state, chosen);
            if (tile != null) placed |= state.playCard(chosen, tile[0], tile[1]);
        }
        return placed;
    }

    /** The ready creature with the highest damage×2 + health score not already tried this turn. */
    private Card pickCard(Player bot, List<Card> skip) {
        Card best = null;
        int bestScore = Integer.MIN_VALUE;
        for (Card card : bot.getHand()) {
            if (!card.isReady() || skip.contains(card)) continue;
            if (!(card instanceof CreatureCard cc)) continue;
            // Raw stats, not the effective ones worth() uses: 3 damage and 4 health score 10.
            // Strict > keeps the earlier card on a tie.
            int score = cc.getDamage() * 2 + cc.getMaxHealth();
            if (score > bestScore) {
                bestScore = score;
                best = card;
            }
        }
        return best;
    }

    /** The frontmost column with a free, holdable tile, at its least-crowded row. */
    private int[] pickTile(GameState state, Card card) {
        Board board = state.getBoard();
        PlayerZone zone = board.getPlayerZone(botId);
        if (zone == null) return null;
        boolean left = board.getPlayerSide(botId) == BoardSide.LEFT;
        // The front is the zone edge facing the enemy: the last column on the left side, the first
        // on the right.
        int frontCol = left ? zone.getEndCol() : zone.getStartCol();
        int backCol = left ? zone.getStartCol() : zone.getEndCol();
        int colStep = frontCol < backCol ? 1 : -1;

        // Walks front to back inclusive. Left zone cols 0..2: front 2, step -1, visits 2, 1, 0 and
        // stops at -1. A one-column zone visits just that column.
        for (int col = frontCol; col != backCol + colStep; col += colStep) {
            int chosenRow = leastCrowdedRowAt(state, col, zone, card);
            if (chosenRow >= 0) return new int[]{chosenRow, col};
        }
        return null;
    }

    /** The free, holdable tile in column {@code col} whose row has the fewest friendly cards. */
    private int leastCrowdedRowAt(GameState state, int col, PlayerZone zone, Card card) {
        Board board = state.getBoard();
        int chosenRow = -1;
        int bestCount = Integer.MAX_VALUE;
        for (int row = zone.getStartRow(); row <= zone.getEndRow(); row++) {
            Tile t = board.getTile(row, col);
            // Strict < keeps the lowest row on a tie.
            if (t == null || t.hasCard() || !board.canHold(row, card)) continue;
            int count = friendliesInRow(board, row);
            if (count < bestCount) {
                bestCount = count;
                chosenRow = row;
            }
        }
        return chosenRow;
    }

    /** How many of the bot's own creatures a row carries. */
    private int friendliesInRow(Board board, int row) {
        int count = 0;
        // Counts across the whole board row, and only cards owned by this seat, not allies.
        for (int c = 0; c < board.getCols(); c++) {
            Tile t = board.getTile(row, c);
            if (t != null && t.hasCard() && t.getCard() instanceof CreatureCard
                    && ((CreatureCard) t.getCard()).getOwnerId() == botId) {
                count++;
            }
        }
        return count;
    }

    // ---- Hard: a look ahead then score every placement ------------------------------------

    // The guide's kill priorities for the current placement pass; empty when not guided. The
    // lane simulation reads it to aim the bot's strikes and weigh the value of hits.
    private java.util.Map<CreatureCard, Double> focus = java.util.Map.of();

    /** Weights of the placement score and the lane simulation. */
    private static final double FOCUS_WEIGHT = 1.0;
    private static final double KILL_BONUS = 0.5;
    private static final double FORECAST_WEIGHT = 0.5;
    private static final double DEPTH_WEIGHT = 1.0;
    private static final int FORECAST_ROUNDS = 2;

    /** Places every ready creature where it pays, greedily re-scoring after each drop. */
    private boolean hardTurn(GameState state, Player bot) {
        // Unguided, the list is built once and shrinks by one card per pass; guided, it is rebuilt
        // from the hand each pass.
        List<CreatureCard> ready = readyCreatures(bot);
        List<CreatureCard> tried = new ArrayList<>();
        boolean placed = false;
        while (true) {
            // The guided bot re-reads its hand each pass and lets the guide narrow the candidates.
            if (guided) {
                ready = readyCreatures(state.getPlayer(botId));
                ready.removeAll(tried);
                ready.removeIf(state::eliteBlocked);
                ready = StrategyGuide.candidates(state, botId, ready);
            }
            // The elite check runs again on every pass rather than once at the start.
            ready.removeIf(state::eliteBlocked);
            if (ready.isEmpty()) return placed;
            Board board = state.getBoard();
            PlayerZone zone = board.getPlayerZone(botId);
            if (zone == null) return placed;
            boolean left = board.getPlayerSide(botId) == BoardSide.LEFT;
            int frontCol = left ? zone.getEndCol() : zone.getStartCol();

            // What one point of foe hero health is worth this pass: doubled once the foe is low.
            // Priced before any lane is built so the baseline and the candidate lanes share it.
            Player foe = state.getPlayer(state.getEnemyPlayerId(botId));
            // Lane copies this field when built, so it has to be set before the baselines below.
            // Example: a foe at 10 of 20 health is low, 3 × 1 × 2 = 6; a foe at 25 of 40 is not, 3
            // × 0.5 = 1.5.
            foeHpWorth = FOE_HP_WORTH * HeroLife.point(foe)
                    * (foe != null && foe.getHealth() <= HeroLife.of(foe, FOE_LOW_HP) ? 2.0 : 1.0);

            // Each row as it stands, simulated once without a new drop: the baseline every
            // candidate placement in that row is compared against.
            Lane[] base = new Lane[board.getRows()];
            // Sized for the whole board so it can be indexed by board row; only the bot's zone
            // rows are filled.
            int breach = 0;
            for (int row = zone.getStartRow(); row <= zone.getEndRow(); row++) {
                base[row] = new Lane(board, row);
                base[row].play(FORECAST_ROUNDS);
                // Two rounds of damage to the bot's hero, summed over every zone row.
                breach += base[row].avatarHits;
            }
            // What one point of the bot's own hero health is worth: more when it is low, far more
            // when the baseline shows enough damage coming through to kill it.
            Player me = state.getPlayer(botId);
            int hp = me.getHealth();
            // Example at 20 maximum health, 6 health and a breach of 7: 4 × 1 × 1.5 × 3 = 18.
            double avatarWorth = AVATAR_HP_WORTH * HeroLife.point(me)
                    * (hp <= HeroLife.of(me, LOW_HP) ? 1.5 : 1.0)
                    * (breach >= hp ? 3.0 : 1.0);

            // The guide's kill priorities, read fresh each pass.
            focus = guided ? StrategyGuide.focus(state, botId) : java.util.Map.of();
            CreatureCard bestCard = null;
            int[] bestAt = null;
            double best = -Double.MAX_VALUE;
            for (CreatureCard card : ready) {
                // Range 3 or more wants two columns behind the front, range 2 one, anything
                // shorter the front itself.
                int wantDepth = card.effectiveRange() >= 3 ? 2
                        : (card.effectiveRange() == 2 ? 1 : 0);
                for (int row = zone.getStartRow(); row <= zone.getEndRow(); row++) {
                    PlayerAvatar avatar = board.getPlayerAvatar(botId);
                    // Rows the bot's hero doesn't cover count damage to it at 70%.
                    double rowAvatar = avatarWorth * (avatar != null && avatar.coversRow(row) ? 1.0 : 0.7);
                    double without = base[row].net(rowAvatar);
                    // Depends only on card and row, so it is computed once per row, not per tile.
                    double lane = laneScore(state, card, row, frontCol);
                    for (int col = zone.getStartCol(); col <= zone.getEndCol(); col++) {
                        Tile t = board.getTile(row, col);
                        if (t == null || t.hasCard() || !board.canHold(row, card)) continue;
                        // The same row with the candidate added, played forward the same rounds.
                        Lane with = new Lane(board, row);
                        with.put(card, depthOf(board, col));
                        with.play(FORECAST_ROUNDS);
                        // Example: a lookahead gain of 6 gives 3, plus a lane score of 2, less 2
                        // for sitting two columns off the wanted depth, scores 3.
                        double score = FORECAST_WEIGHT * (with.net(rowAvatar) - without)
                                + lane
                                - DEPTH_WEIGHT * Math.abs(Math.abs(col - frontCol) - wantDepth);
                        // The guide's own placement bonus.
                        if (guided) score += StrategyGuide.score(state, botId, card, row, col, frontCol, focus);
                        // Strict > keeps the first candidate on a tie: earliest card in the list,
                        // then lowest row, then lowest column.
                        if (score > best) {
                            best = score;
                            bestCard = card;
                            bestAt = new int[]{row, col};
                        }
                    }
                }
            }
            // No card has an open, holdable tile left.
            if (bestCard == null) break;
            // Removed even when playCard refuses it, so each card is tried at most once a turn and
            // the loop ends.
            ready.remove(bestCard);
            tried.add(bestCard);
            placed |= state.playCard(bestCard, bestAt[0], bestAt[1]);
        }
        return placed;
    }

    /** Most skills the HARD bot casts in one round of casting. */
    private static final int MAX_CASTS = 4;

    private static final double AVATAR_HP_WORTH = 4.0;
    private static final double FOE_HP_WORTH = 3.0;

    /** What one point of foe hero health is worth this pass, scaled to the foe's life total
     *  (see {@link HeroLife}). Refreshed on each placement pass. */
    private double foeHpWorth;

    /**
     * Effective stats, so the lookahead values a unit as it currently stands.
     */
    private static int worth(CreatureCard c) {
        return c.effectiveDamage() * 2 + c.effectiveMaxHealth();
    }

    /** Depth from the bot's own wall (0 = the bot's edge of the board): the index every
     *  placement lookahead uses for lanes. */
    private int depthOf(Board board, int col) {
        // Example on an 8-column board: on the right side col 7 is depth 0 and col 0 is depth 7.
        return board.getPlayerSide(botId) == BoardSide.LEFT ? col : board.getCols() - 1 - col;
    }

    /**
     * One board row simulated forward a few rounds for the placement lookahead, indexed by depth
     * from the bot's own wall (0 = nearest). It tracks the worth each side deals to the other's
     * creatures and the damage that reaches either hero.
     */
    private final class Lane {
        /**
         * Both arrays are indexed by depth. hp holds the simulated health, kept apart from the
         * cards themselves.
         */
        private final CreatureCard[] who;
        private final int[] hp;
        private double won;          // worth of enemies our side damaged or killed
        private double lost;         // worth of ours
        private int avatarHits;      // damage that reached the bot's hero from here
        private int foeHits;         // damage that reached the foe hero from here
        private CreatureCard candidate;   // the drop being scored, counted as ours
        private double foeWorth;     // this lane's point value of foe hero health, priced once at construction

        Lane(Board board, int row) {
            // Copied once, so a later change to foeHpWorth does not reach lanes already built.
            this.foeWorth = foeHpWorth;
            int n = board.getCols();
            who = new CreatureCard[n];
            hp = new int[n];
            for (int col = 0; col < n; col++) {
                Tile t = board.getTile(row, col);
                // Dead creatures are left out, and a tile holding a non-creature leaves the slot
                // empty.
                if (t == null || !(t.getCard() instanceof CreatureCard c) || !c.isAlive()) continue;
                who[depthOf(board, col)] = c;
                hp[depthOf(board, col)] = c.getHealth();
            }
        }

        /**
         * Overwrites whatever sits at that depth; the caller passes only open tiles.
         */
        void put(CreatureCard c, int depth) {
            who[depth] = c;
            hp[depth] = c.getHealth();
            candidate = c;
        }

        /** Our trades less theirs, with damage to our hero and to theirs priced in. */
        double net(double avatarWorth) {
            return won - lost - avatarWorth * avatarHits + foeWorth * foeHits;
        }

        /** Plays the given number of rounds: each side's frontmost unit acts first. */
        void play(int rounds) {
            for (int r = 0; r < rounds; r++) {
                // Ours act from the deepest slot down and theirs from 0 up, each side's front
                // first. A unit that moves lands on a slot already passed, so it acts at most once
                // a round. All of ours act before any of theirs.
                for (int d = who.length - 1; d >= 0; d--) {
                    if (who[d] != null && ours(who[d])) act(d, +1);
                }
                for (int d = 0; d < who.length; d++) {
                    if (who[d] != null && !ours(who[d])) act(d, -1);
                }
            }
        }

        /** Allied with the bot, or the candidate being scored. */
        private boolean ours(CreatureCard c) {
            // The candidate is matched by identity, so it counts as ours whatever its owner id
            // says.
            return c == candidate || botId.isAlliedWith(c.getOwnerId());
        }

        /** Moves the unit forward as far as it can, then strikes unless disarmed. */
        private void act(int d, int dir) {
            CreatureCard u = who[d];
            // Stunned or held units neither move nor strike.
            if (u.isStunned() || u.isHeld()) return;
            int at = d;
            int allies = 0;
            int move = u.effectiveMovement();
            for (int step = 1; step <= move; step++) {
                int next = d + dir * step;
                // The board edge stops movement.
                if (next < 0 || next >= who.length) break;
                // Occupied slots are stepped over, never landed on: at only advances onto an empty
                // slot, and a later step may still find one.
                if (who[next] != null) {
                    boolean ally = ours(u) == ours(who[next]);
                    if (ally && who[next].isWebbed()) continue; // webbed allies don't block
                    // Flyers pass over up to three allies, and over any non-flying foe.
                    if (u.isFlying() && ally && allies < 3) { allies++; continue; }
                    if (!u.isFlying() || ally || who[next].isFlying()) break;
                    continue;
                }
                at = next;
            }
            if (at != d) {
                who[at] = u;
                // Health moves with the unit, and the old slot is cleared.
                hp[at] = hp[d];
                who[d] = null;
            }
            if (!u.isDisarmed()) strike(u, at, dir);
        }

        private void strike(CreatureCard u, int at, int dir) {
            int dmg = u.effectiveDamage();
            int range = u.effectiveRange();
            AttackPattern pattern = u.getAttackPattern();
            List<Integer> ahead = foes(u, at, dir, range);
            List<Integer> behind = foes(u, at, -dir, range);
            // With nobody behind, BACKSTAB falls through to the ordinary strike ahead.
            if (pattern == AttackPattern.BACKSTAB && !behind.isEmpty()) {
                // Double damage on the nearest foe behind.
                hit(u, behind.get(0), dmg * 2);
                return;
            }
            if (pattern == AttackPattern.FLURRY && (!ahead.isEmpty() || !behind.isEmpty())) {
                // Six times damage on the nearest foe behind, else the nearest ahead.
                int mark = !behind.isEmpty() ? behind.get(0) : ahead.get(0);
                hit(u, mark, dmg * CombatEngine.FLURRY_STRIKES);
                return;
            }
            // With no foe either way, FLURRY still strikes toward the hero for six times damage if
            // it is in range.
            if (pattern == AttackPattern.FLURRY) {
                hitAvatar(u, at, dir, dmg * CombatEngine.FLURRY_STRIKES);
                return;
            }
            if (pattern == AttackPattern.DOUBLE) {
                for (int t : ahead) hit(u, t, dmg);
                if (ahead.isEmpty()) hitAvatar(u, at, dir, dmg);
                // A second pass: at the foes behind if there are any, otherwise again ahead.
                if (!behind.isEmpty()) {
                    for (int t : foes(u, at, -dir, range)) hit(u, t, dmg);
                } else if (!ahead.isEmpty()) {
                    for (int t : foes(u, at, dir, range)) hit(u, t, dmg);
                }
                return;
            }
            if (pattern == AttackPattern.TAIL_WHIP) {
                if (!ahead.isEmpty()) hit(u, ours(u) ? foeTarget(ahead) : ahead.get(0), dmg);
                else hitAvatar(u, at, dir, dmg);
                // The tail hit reaches only the slot directly behind.
                List<Integer> tail = foes(u, at, -dir, 1);              // plus the foe right behind
                if (!tail.isEmpty()) hit(u, tail.get(0), dmg);
                return;
            }
            // With nothing ahead, FALLOFF falls through to the hero strike at the end.
            if (pattern == AttackPattern.FALLOFF && !ahead.isEmpty()) {
                for (int t : ahead) hit(u, t, CombatEngine.falloffDamage(dmg, Math.abs(t - at)));
                return;
            }
            if (!ahead.isEmpty()) {
                boolean whole = pattern == AttackPattern.BEAM || pattern == AttackPattern.CLEAVE
                        || pattern == AttackPattern.SWATH || pattern == AttackPattern.COLUMN;
                if (whole) for (int t : ahead) hit(u, t, dmg);
                else hit(u, ours(u) ? foeTarget(ahead) : ahead.get(0), dmg); // our picks read the guide's focus
                return;
            }
            hitAvatar(u, at, dir, dmg); // nothing in line: the strike goes toward the hero
        }

        /** The ahead-foe the guide's focus ranks highest; the nearest one on ties. */
        private int foeTarget(List<Integer> ahead) {
            int best = ahead.get(0);
            for (int t : ahead) {
                // Strict > keeps the nearest on a tie.
                if (focus.getOrDefault(who[t], 0.0) > focus.getOrDefault(who[best], 0.0)) best = t;
            }
            return best;
        }

        /** Depths of the opposing units within range in the given direction, nearest first. */
        private List<Integer> foes(CreatureCard u, int at, int dir, int range) {
            List<Integer> out = new ArrayList<>();
            for (int step = 1; step <= range; step++) {
                int t = at + dir * step;
                // Looks through units: every opposing unit in range is listed, not just the first.
                if (t < 0 || t >= who.length) break;
                if (who[t] != null && ours(who[t]) != ours(u)) out.add(t);
            }
            return out;
        }

        private void hit(CreatureCard u, int t, int dmg) {
            CreatureCard victim = who[t];
            // Damage after defense, never below 0 or above the health left. Example: 5 damage
            // against defense 1 with 3 health left takes 3.
            int taken = Math.min(hp[t], Math.max(0, dmg - victim.effectiveDefense()));
            hp[t] -= taken;
            // Example: worth 10, maximum health 5 and 3 taken give 6, plus 5 more on a kill. A
            // focus of 0.5 then makes it 1.5 times that.
            double value = worth(victim) * taken / Math.max(1, victim.effectiveMaxHealth())
                    + (hp[t] <= 0 ? KILL_BONUS * worth(victim) : 0);
            // Hits on a victim the guide focuses on are worth more.
            value *= 1.0 + FOCUS_WEIGHT * focus.getOrDefault(victim, 0.0);
            if (ours(u)) won += value; else lost += value;
            // Dead units leave the lane so later strikes and moves skip them.
            if (hp[t] <= 0) who[t] = null;
        }

        /** A strike with no unit in line reaches a hero when it is within range of that hero's edge. */
        private void hitAvatar(CreatureCard u, int at, int dir, int dmg) {
            // Toward depth 0 the bot's hero is hit when its wall is within range: depth 0 with
            // range 1 reaches. Toward the foe on 8 columns, depth 7 with range 1 reaches.
            if (dir < 0 && at + 1 <= u.effectiveRange()) avatarHits += dmg;
            if (dir > 0 && who.length - at <= u.effectiveRange()) foeHits += dmg;
        }
    }

    /**
     * What dropping {@code card} in this row is worth beyond the lookahead: the enemy threat in
     * the row that its own units don't already hold (weighted up when the hero is low), or, in a
     * row with no enemies, the damage it can push toward the foe hero.
     */
    private double laneScore(GameState state, CreatureCard card, int row, int frontCol) {
        Board board = state.getBoard();
        int cols = board.getCols();
        double threat = 0.0;
        double held = 0.0;
        boolean enemyHere = false;
        for (int col = 0; col < cols; col++) {
            Tile t = board.getTile(row, col);
            if (t == null || !(t.getCard() instanceof CreatureCard c) || !c.isAlive()) continue;
            if (botId.isAlliedWith(c.getOwnerId())) {
                held += worth(c);
            } else {
                enemyHere = true;
                // Enemies nearer the bot's front column weigh more.
                threat += worth(c) * (1.0 + (double) (cols - Math.abs(col - frontCol)) / cols);
            }
        }
        PlayerAvatar avatar = board.getPlayerAvatar(botId);
        // Negative when the bot's units outweigh the threat; only a positive need gets the
        // low-health boost below.
        double need = (threat - held) * (avatar != null && avatar.coversRow(row) ? 1.0 : 0.7);
        Player me = state.getPlayer(botId);
        if (need > 0.0 && me.getHealth() <= HeroLife.of(me, LOW_HP)) {
            need *= 1.5;
        }
        double open = 0.0;
        if (!enemyHere) {
            Player foe = state.getPlayer(state.getEnemyPlayerId(botId));
            // Only a row with no live enemy scores open damage: 3 per damage point, 6 when the foe
            // is low.
            open = card.effectiveDamage() * (foe != null && foe.getHealth() <= HeroLife.of(foe, FOE_LOW_HP) ? 6 : 3);
        }
        return (need + open) / 5.0;
    }

    private List<CreatureCard> readyCreatures(Player bot) {
        List<CreatureCard> out = new ArrayList<>();
        for (Card card : bot.getHand()) {
            if (card.isReady() && card instanceof CreatureCard cc) out.add(cc);
        }
        return out;
    }

    /** Ready creatures the game would let the bot summon right now: those the elite check
     *  blocks are left out rather than placed and rejected. */
    private List<CreatureCard> summonable(GameState state, Player bot) {
        List<CreatureCard> out = readyCreatures(bot);
        // Works on the fresh list readyCreatures returns, so the hand is left as it is.
        out.removeIf(state::eliteBlocked);
        return out;
    }
}

package org.example.kardgame.gameplay.model.ability.demon;

import java.util.ArrayList;
import java.util.List;

import org.example.kardgame.gameplay.model.ability.AbilityScaling;
import org.example.kardgame.gameplay.model.ability.Clauses;
import org.example.kardgame.gameplay.model.ability.SpecialAbility;
import org.example.kardgame.gameplay.model.board.Board;
import org.example.kardgame.gameplay.model.board.Tile;
import org.example.kardgame.gameplay.model.card.CreatureCard;
import org.example.kardgame.gameplay.model.combat.CombatEvent;
import org.example.kardgame.gameplay.model.enums.AbilityTrigger;
import org.example.kardgame.gameplay.model.game.GameState;
import org.example.kardgame.gameplay.model.modifier.Status;

/**
 * BELIAL — two abilities in one class, chosen by {@link Mode}.
 *
 * <h3>Sow Discord ({@link Mode#RAGE}, every turn)</h3>
 * Each turn up to {@value #MAX_TARGETS} living enemies standing between two of their own allies
 * of different races are Enraged ({@value #RAGE_ATTACK} for {@value #RAGE_TURNS} turns) and then
 * Rage-Immune for {@value #IMMUNE_TURNS} turns.
 *
 * <h3>Warlord's Banner ({@link Mode#AURA}, passive)</h3>
 * Every other living friendly creature with at least {@value #AURA_MIN_HEALTH} max health is kept
 * Warbound (+{@value #AURA_ATTACK} attack).
 *
 * <p>{@link Mode#END} fires on Belial's death and removes Warbound from his team.
 *
 * <h3>Ascension</h3>
 * <ul>
 *   <li><b>Seeds of Strife (Sow Discord)</b> — every enraged enemy is also Marked for
 *       {@value #RAGE_TURNS} turns.</li>
 *   <li><b>Prince's Standard (Warlord's Banner)</b> — Warbound creatures get
 *       {@value #STANDARD_BLOCK}% block chance, refreshed each time the banner is applied.</li>
 * </ul>
 */
public class BelialAbility implements SpecialAbility {

    /** Most bodies Belial can enrage in a single turn. */
    public static final int MAX_TARGETS = 3;
    /** Attack bonus a turned creature gains for the duration of its rage. */
    public static final int RAGE_ATTACK = 2;
    /** How long the rage burns before the creature calms. */
    public static final int RAGE_TURNS = 3;
    /** Immunity to a second rage, counted from the moment the rage is applied. */
    public static final int IMMUNE_TURNS = RAGE_TURNS + 5;
    /** Attack the warband banner lends, as Warbound. */
    public static final int AURA_ATTACK = 3;
    /** Minimum max-health for the banner to answer. */
    public static final int AURA_MIN_HEALTH = 10;

    // ── ascension keys ─────────────────────────────────────────────────────
    public static final String DISCORD = "Sow Discord";          // ascension name for the rage
    public static final String BANNER = "Warlord's Banner";      // ascension name for the aura
    public static final String KEY_TARGETS = "targets";
    public static final String KEY_RAGE = "rage";
    public static final String KEY_AURA = "attack";
    /** Sow Discord unlock: every victim is also Marked for {@link #RAGE_TURNS}. */
    public static final String SEEDS_OF_STRIFE = "Seeds of Strife";
    /** Warlord's Banner unlock: Warbound creatures gain block chance. */
    public static final String PRINCES_STANDARD = "Prince's Standard";
    public static final int STRIFE_MARK_PCT = 20;
    /** Block chance the Prince's Standard lends Warbound creatures. */
    public static final int STANDARD_BLOCK = 10;

    // ── card FX tags ─────────────────────────────────────────────────────
    /** Shown on each creature the banner newly makes Warbound. */
    public static final String FX_BANNER = "banner";
    public static final String FX_STRIFE = "seeds_of_strife";
    public static final String FX_STANDARD = "princes_standard";

    /**
     * Each instance runs one mode, fixed at construction; getTrigger maps RAGE to turn start, AURA
     * to passive and END to death.
     */
    public enum Mode { RAGE, AURA, END }

    private final Mode mode;

    public BelialAbility(Mode mode) { this.mode = mode; }

    @Override public AbilityTrigger getTrigger() {
        return switch (mode) {
            case RAGE -> AbilityTrigger.ON_TURN_START;
            case AURA -> AbilityTrigger.PASSIVE;
            case END -> AbilityTrigger.ON_DEATH;
        };
    }

    /**
     * AURA and END both report the banner name, so only RAGE reads the Sow Discord ascension
     * entries.
     */
    @Override public String getName() { return mode == Mode.RAGE ? DISCORD : BANNER; }

    @Override public boolean showsCastPose() { return false; }

    /**
     * The immunity figure shown is IMMUNE_TURNS − RAGE_TURNS, 8 − 3 = 5: the turns a creature
     * stays rage-immune after its rage ends.
     */
    @Override public String getDescription() {
        return mode == Mode.RAGE
                ? "Every turn, up to " + MAX_TARGETS + " enemies standing between two allies of different factions go into a rage: +"
                        + RAGE_ATTACK + " attack, and they turn on their own allies: they strike only an ally of another faction in front or behind, who strikes back. It wears off after "
                        + 2 + " turns and they cannot be enraged again for " + (IMMUNE_TURNS - RAGE_TURNS) + "."
                : "While Belial is on the board, friendly creatures with " + AURA_MIN_HEALTH
                        + "+ health gain Taunt, +" + AURA_ATTACK + " attack and counter-attack.";
    }

    @Override
    public void execute(CreatureCard self, Tile selfTile, GameState gameState) {
        Board board = gameState.getBoard();
        switch (mode) {
            case RAGE -> {
                // The cap and the rage attack both scale through the Sow Discord ascension; a cap
                // of 0 or less turns no one.
                int turnedCap  = AbilityScaling.value(MAX_TARGETS, self, DISCORD, KEY_TARGETS);
                int rageAttack = AbilityScaling.value(RAGE_ATTACK, self, DISCORD, KEY_RAGE);
                boolean seeds  = AbilityScaling.unlocked(self, DISCORD, SEEDS_OF_STRIFE);
                // The scan runs row by row, left to right, and stops at the cap, so earlier rows
                // take priority: with a cap of 3 and 5 eligible enemies, the first 3 found are
                // enraged.
                int turned = 0;
                List<Tile> enragedTiles = new ArrayList<>();
                for (int r = 0; r < board.getRows() && turned < turnedCap; r++)
                    for (int c = 0; c < board.getCols() && turned < turnedCap; c++) {
                        // A null here means the tile holds no living creature, not just an empty
                        // tile.
                        CreatureCard e = neighbour(board, r, c);
                        if (e == null || !self.isEnemyOf(e)) continue;
                        // still immune from an earlier rage
                        if (e.modifiers().hasStatus(Status.RAGE_IMMUNE)) continue;
                        // The flanks are only the left and right tiles in the same row; a missing
                        // or empty flank skips the enemy.
                        CreatureCard a = neighbour(board, r, c - 1);
                        CreatureCard b = neighbour(board, r, c + 1);
                        if (a == null || b == null) continue;
                        // Both flanks must be allies of the enemy and of different races;
                        // same-race flanks never trigger.
                        if (!e.isAllyOf(a) || !e.isAllyOf(b) || a.getRace() == b.getRace()) continue;
                        // Immunity is applied in the same pass and lasts 5 turns past the rage, so
                        // the hasStatus check above keeps a creature from being re-enraged until
                        // it runs out.
                        e.applyStatus(Status.ENRAGED, rageAttack, RAGE_TURNS);
                        if (seeds) e.applyStatus(Status.MARKED, 1, RAGE_TURNS);
                        e.applyStatus(Status.RAGE_IMMUNE, 1, IMMUNE_TURNS);
                        // Tiles are collected so every event is recorded after the scan, behind a
                        // single cast.
                        enragedTiles.add(board.getTile(r, c));
                        turned++;
                    }
                // With no one turned, nothing is recorded, not even the cast.
                if (turned > 0) {
                    gameState.recordAbilityCast(self, selfTile);
                    for (Tile t : enragedTiles)
                        gameState.recordInChain(CombatEvent.puppetTag((CreatureCard) t.getCard(), t, selfTile, self));
                    // Strife FX are all recorded after all the puppet events, not interleaved with
                    // them.
                    if (seeds)
                        for (Tile t : enragedTiles)
                            gameState.recordCardFx(self, FX_STRIFE, (CreatureCard) t.getCard());
                }
            }
            // Warbound is re-applied with a 2-turn duration on every pass, so a creature that
            // stops qualifying is simply no longer refreshed.
            case AURA -> {
                // re-apply Warbound every pass; only newly warbound allies get the cast and FX
                boolean marched = false;
                int lent = AbilityScaling.value(AURA_ATTACK, self, BANNER, KEY_AURA);
                boolean standard = AbilityScaling.unlocked(self, BANNER, PRINCES_STANDARD);
                for (CreatureCard a : board.getTeamCreatures(self.getOwnerId())) {
                    // The threshold checks max health, not current health, so a wounded 10-max
                    // creature still qualifies.
                    if (a == self || !a.isAlive() || a.getMaxHealth() < AURA_MIN_HEALTH) continue;
                    // This must be read before applyStatus, because once applied every qualifying
                    // ally is Warbound.
                    boolean answered = !a.isWarbound(); // re-asserting is a quiet turn
                    a.applyStatus(Status.WARBOUND, lent, 2);
                    // Allies that are already Warbound only get their block refreshed, with no
                    // cast and no FX.
                    if (!answered) {
                        if (standard)
                            Clauses.refresh(a, self, "STAT::BLOCK_PCT", STANDARD_BLOCK, 2);
                        continue;
                    }
                    // The cast is recorded once per pass, on the first newly Warbound ally.
                    if (!marched) gameState.recordAbilityCast(self, selfTile);
                    marched = true;
                    gameState.recordInChain(
                            CombatEvent.statusFx(FX_BANNER, a, board.getCreatureTile(a), selfTile, self));
                    if (standard) {
                        gameState.recordCardFx(self, FX_STANDARD, a);
                        Clauses.refresh(a, self, "STAT::BLOCK_PCT", STANDARD_BLOCK, 2);
                    }
                }
            }
            // the banner falls: strip Warbound from every creature on the team
            case END -> {
                // Every team creature loses Warbound here, with no health threshold or liveness
                // check.
                for (CreatureCard a : board.getTeamCreatures(self.getOwnerId()))
                    a.removeStatus(Status.WARBOUND);
            }
        }
    }

    /** The living creature on a tile, if any. */
    private static CreatureCard neighbour(Board board, int row, int col) {
        Tile t = board.getTile(row, col);
        // Non-creature cards and dead creatures both count as no neighbour.
        return (t != null && t.getCard() instanceof CreatureCard c && c.isAlive()) ? c : null;
    }
}

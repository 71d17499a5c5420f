package org.example.kardgame.gameplay.model.ability.demon;

import java.util.ArrayList;
import java.util.List;
import java.util.function.IntUnaryOperator;

import org.example.kardgame.gameplay.model.ability.SpecialAbility;
import org.example.kardgame.gameplay.model.board.Board;
import org.example.kardgame.gameplay.model.board.Tile;
import org.example.kardgame.gameplay.model.card.Card;
import org.example.kardgame.gameplay.model.card.CreatureCard;
import org.example.kardgame.gameplay.model.combat.CombatEvent;
import org.example.kardgame.gameplay.model.enums.AbilityTrigger;
import org.example.kardgame.gameplay.model.game.GameRng;
import org.example.kardgame.gameplay.model.game.GameState;
import org.example.kardgame.gameplay.model.player.Player;

/**
 * Astarte Guard Imp: stands beside its queen, Astaroth.
 * <ul>
 *   <li><b>Sigil (ON_TURN_START):</b> every turn a random character in
 *       the enemy's hand gains +1 turn of cooldown. Pure tempo, no
 *       damage.</li>
 *   <li><b>The Guard:</b> while the queen lives, the Guard takes the hits
 *       meant for her ({@link #takerFor}).</li>
 * </ul>
 */
public class AstarteGuardAbility implements SpecialAbility {

    /** Injectable RNG for picking enemies and cards. */
    public static IntUnaryOperator pick = n -> GameRng.get().nextInt(n);
    public static final String GUARD_HIT = "astarte_guard";
    private CreatureCard queen;

    /**
     * Must be set before the guard is summoned; a guard with no queen is never counted as
     * anyone's.
     */
    public void setQueen(CreatureCard queen) { this.queen = queen; }

    /** The queen this Guard serves, if she is still alive; otherwise null. */
    public static CreatureCard queenOf(CreatureCard guard) {
        if (guard == null) return null;
        for (SpecialAbility a : guard.getSpecialAbilities()) {
            // A guard whose queen has died reports none, so takerFor stops redirecting once she
            // falls.
            if (a instanceof AstarteGuardAbility g
                    && g.queen != null && g.queen.isAlive()) return g.queen;
        }
        return null;
    }

    /** The living Guard serving {@code queen} with the most health (the
     *  first one found wins ties). Null if no Guard is serving. */
    public static CreatureCard takerFor(CreatureCard queen, Board board) {
        if (queen == null || board == null) return null;
        CreatureCard best = null;
        for (CreatureCard c : board.getAllCreatures()) {
            // The queen is never her own taker.
            if (c == queen || !c.isAlive()) continue;
            if (queenOf(c) != queen) continue;
            // Strict greater-than keeps the first of equal-health guards in getAllCreatures order.
            if (best == null || c.getHealth() > best.getHealth()) best = c;
        }
        return best;
    }

    @Override public AbilityTrigger getTrigger() { return AbilityTrigger.ON_TURN_START; }

    /** Status FX for the sigil. */
    public static final String FX_SIGIL = "sigil";

    @Override public String getName() { return "Astarte's Sigil"; }

    /** No cast pose for the sigil. */
    @Override public boolean showsCastPose() { return false; }

    @Override public String getDescription() {
        return "Every turn, a character in the enemy's hand gets 1 more turn of cooldown. "
             + "Stays beside Astaroth and takes the hits meant for her.";
    }

    @Override
    public void execute(CreatureCard self, Tile selfTile, GameState gameState) {
        if (self == null || selfTile == null) return;
        List<Card> targets = new ArrayList<>();
        // Try living enemy players in random order until one has an
        // eligible card in hand.
        List<Player> enemies = new ArrayList<>();
        for (Player p : gameState.getAllPlayers()) {
            if (p.isAlive() && self.getOwnerId().isEnemyOf(p.getPlayerId())) enemies.add(p);
        }
        // Each enemy is removed once drawn, so every living enemy is tried at most once and the
        // loop always ends.
        while (targets.isEmpty() && !enemies.isEmpty()) {
            // pick must return an index in [0, n); it is static, so replacing it changes the draw
            // for every Guard.
            Player enemy = enemies.remove(pick.applyAsInt(enemies.size()));
            for (Card c : enemy.getHand()) {
                // Eligible: creature cards whose cooldown is below its initial value.
                if (c instanceof CreatureCard
                        && c.getCurrentCooldown() < c.getInitialCooldown()) {
                    targets.add(c);
                }
            }
        }
        // No eligible card in any enemy hand: no delay and no FX.
        if (targets.isEmpty()) return;
        // One card per turn, drawn among the eligible cards of the first enemy found to have any.
        targets.get(pick.applyAsInt(targets.size())).delayCooldown(1);
        // Sigil FX over the Guard itself.
        gameState.recordInChain(CombatEvent.statusFx(FX_SIGIL, self, selfTile, selfTile, self));
    }

}

/*
 * Implements the two raven abilities. WINGS, at turn start, refreshes a movement bonus on adjacent
 * allies. FALL, on death, damages adjacent enemies and stuns the survivors, and also applies
 * Lightning Current when the bound master has Raven Storm unlocked. bind links a raven's abilities
 * to its Odin, and ravensOf finds a master's living ravens through that link, so a raven must be
 * bound before it counts toward the master's total or uses his ascension.
 */
package org.example.kardgame.gameplay.model.ability.norse;

import java.util.ArrayList;
import java.util.List;

import org.example.kardgame.gameplay.model.ability.AbilityScaling;
import org.example.kardgame.gameplay.model.ability.Clauses;
import org.example.kardgame.gameplay.model.ability.SpecialAbility;
import org.example.kardgame.gameplay.model.board.Board;
import org.example.kardgame.gameplay.model.board.Tile;
import org.example.kardgame.gameplay.model.card.CreatureCard;
import org.example.kardgame.gameplay.model.combat.CombatEngine;
import org.example.kardgame.gameplay.model.enums.AbilityTrigger;
import org.example.kardgame.gameplay.model.game.GameState;
import org.example.kardgame.gameplay.model.modifier.Status;

/**
 * Huginn and Muninn, the ravens Odin summons. WINGS gives adjacent allies
 * extra movement each turn; FALL damages and stuns adjacent enemies when the
 * raven dies.
 */
public class OdinRavenAbility implements SpecialAbility {
    public static final String FX_WINGS = "wings", FX_FALL = "raven_fall";
    public static final int SPEED = 1, SPEED_TURNS = 2,
            FALL_DAMAGE = 2;

    public enum Mode { WINGS, FALL }

    private final Mode mode;
    /**
     * Set only by bind; an unbound raven keeps null here and so never applies Lightning Current
     * when it falls.
     */
    private CreatureCard master;

    public OdinRavenAbility(Mode mode) { this.mode = mode; }

    static void bind(CreatureCard raven,
            CreatureCard odin) {
        for (SpecialAbility a
                : raven.getSpecialAbilities()) {
            // Every OdinRavenAbility on the card gets the same master, so both WINGS and FALL
            // refer to one Odin.
            if (a instanceof OdinRavenAbility r) r.master = odin;
        }
    }

    /** Odin's living ravens on the board. */
    static List<CreatureCard>
            ravensOf(CreatureCard odin,
            Board board) {
        List<CreatureCard> out = new ArrayList<>();
        for (CreatureCard c : board.getAllCreatures()) {
            // Dead ravens are skipped, so a fallen raven drops out of the count and callRavens can
            // summon a replacement.
            if (!c.isAlive()) continue;
            for (SpecialAbility a
                    : c.getSpecialAbilities()) {
                // Matches the master by reference; the break adds a card carrying both modes only
                // once.
                if (a instanceof OdinRavenAbility r && r.master == odin) {
                    out.add(c);
                    break;
                }
            }
        }
        return out;
    }

    @Override public AbilityTrigger getTrigger() {
        return mode == Mode.WINGS ? AbilityTrigger.ON_TURN_START : AbilityTrigger.ON_DEATH;
    }
    @Override public String getName() { return mode == Mode.WINGS ? "Swift Wings" : "Raven's Fall"; }
    @Override public boolean showsCastPose() { return false; }
    @Override public String getDescription() {
        return mode == Mode.WINGS
                ? "Each turn, adjacent allies gain +" + SPEED + " movement for " + SPEED_TURNS + " turns."
                : "When it dies, adjacent enemies take " + FALL_DAMAGE + " damage and are Stunned for 1 turn.";
    }

    @Override public void execute(CreatureCard self,
            Tile selfTile,
            GameState gameState) {
        // With no tile there is no neighbourhood to search, so neither mode acts.
        if (selfTile == null) return;
        final Board board = gameState.getBoard();
        if (mode == Mode.WINGS) {
            for (CreatureCard ally
                    : Clauses.alliesNear(self, board, selfTile, 1)) {
                // The raven does not grant the bonus to itself.
                if (ally == self) continue;
                // Checked before the refresh, so the wings effect is recorded only when the bonus
                // is newly granted, not when an existing one is renewed.
                final boolean fresh = !Clauses.holds(ally, self, "STAT::MOVEMENT_BONUS");
                Clauses.refresh(ally, self,
                        "STAT::MOVEMENT_BONUS", SPEED, 3);
                if (fresh) gameState.recordCardFx(self, FX_WINGS, ally);
            }
            return;
        }
        // The fall effect is recorded at the raven's own tile before any damage is dealt.
        gameState.recordCardFx(self, FX_FALL, self, selfTile);
        for (CreatureCard enemy
                : Clauses.enemiesNear(self, board, selfTile, 1)) {
            gameState.damageCreature(self, enemy, FALL_DAMAGE);
            // An enemy killed by the fall damage gets neither the stun nor Lightning Current.
            if (!enemy.isAlive()) continue;
            enemy.applyStatus(Status.STUN, 1, CombatEngine.STUN_ONE_TURN);
            // with Raven Storm unlocked on Odin, the fall also applies Lightning Current
            if (master != null && AbilityScaling
                    .unlocked(master, OdinAbility.CHARGE, OdinAbility.RAVEN_STORM))
                OdinAbility.applyCurrent(master, enemy);
        }
    }
}

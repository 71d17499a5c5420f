package org.example.kardgame.gameplay.model.combat;

import java.util.function.DoubleSupplier;

import org.example.kardgame.gameplay.model.ability.SpecialAbility;
import org.example.kardgame.gameplay.model.board.Board;
import org.example.kardgame.gameplay.model.board.Tile;
import org.example.kardgame.gameplay.model.card.CreatureCard;
import org.example.kardgame.gameplay.model.game.GameRng;

/**
 * Dodge rules: a creature's effective dodge plus its adjacent allies' dodge auras, the dodge and
 * blind rolls, and the shot screen.
 */
public final class Dodge {
    /**
     * This caps the chance before the attacker's hit bonus is subtracted in rolls.
     */
    public static final int CAP = 75;
    /** The roll, replaceable in tests; in play it draws from the game's seeded {@link GameRng}. */
    public static DoubleSupplier roll = () -> GameRng.get().nextDouble();

    /**
     * Board and combat flag are static, so they are shared by every caller until attach or
     * inCombat changes them.
     */
    private static Board board;
    /** True only while a battle resolves. */
    private static boolean combat;

    private Dodge() {}

    public static void attach(Board b) { board = b; }
    static Board board() { return board; }
    static void inCombat(boolean on) { combat = on; }

    /** Effective dodge chance %, capped: the creature's own dodge plus adjacent allies' dodge
     *  auras. Frozen creatures can't dodge. */
    public static int chance(CreatureCard c) {
        if (c == null || c.isFrozen()) return 0;
        // Example: dodge 60 plus aura 25 is 85, which clamps to 75. A negative sum clamps to 0.
        return Math.max(0, Math.min(CAP, c.effectiveDodge() + auraFor(c)));
    }

    /** The summed dodge auras radiating onto {@code c} from living, unsilenced, unheld adjacent
     *  allies on the attached board. */
    public static int auraFor(CreatureCard c) {
        if (board == null) return 0;
        // A creature not on the attached board gets no aura.
        Tile at = board.getCreatureTile(c);
        if (at == null) return 0;
        int total = 0;
        for (Tile t : board.adjacentTiles(at)) {
            if (!(t.getCard() instanceof CreatureCard a)) continue;
            if (!a.isAlive() || !a.isAllyOf(c) || a.isSilenced() || a.isHeld()) continue;
            for (SpecialAbility ab : a.getSpecialAbilities()) {
                if (ab != null) total += ab.dodgeAuraFor(a, c);
            }
        }
        return total;
    }

    /** Rolls one dodge attempt for {@code c}; true on a dodge. False whenever rolls aren't live. */
    public static boolean rolls(CreatureCard c) {
        if (!rollsNow()) return false;
        // The attacker's hit bonus lowers the chance.
        int pct = chance(c) - Passives.hitAgainst(c);
        // When pct is 0 or below, no roll is drawn, which keeps the seeded sequence unchanged.
        return pct > 0 && roll.getAsDouble() * 100 < pct;
    }

    /** Rolls happen only in combat or inside a resolving ability. */
    static boolean rollsNow() {
        // An active ability frame lets rolls happen even outside combat.
        return combat || org.example.kardgame.gameplay.model.ability.AbilityContext.current() != null;
    }

    /** True when the striker's BLIND makes it miss {@code target}. */
    public static boolean blindMiss(CreatureCard target) {
        org.example.kardgame.gameplay.model.card.CreatureCard striker =
                org.example.kardgame.gameplay.model.spell.mythos.SkillRules.striker();
        // A creature never blind-misses itself, and with no striker there is no miss.
        if (striker == null || striker == target) return false;
        int pct = striker.modifiers().statusValue(org.example.kardgame.gameplay.model.modifier.Status.BLIND);
        // A BLIND value of 0 draws no roll.
        return pct > 0 && roll.getAsDouble() * 100 < pct;
    }

    /** True when {@code target} screens a combat shot from a non-adjacent striker. Only outside
     *  abilities; silenced or held targets don't screen. */
    public static boolean screened(CreatureCard target) {
        if (!combat || org.example.kardgame.gameplay.model.ability.AbilityContext.current() != null
                || board == null || target == null) return false;
        org.example.kardgame.gameplay.model.card.CreatureCard striker =
                org.example.kardgame.gameplay.model.spell.mythos.SkillRules.striker();
        if (striker == null || striker == target) return false;
        if (target.isSilenced() || target.isHeld()) return false;
        Tile from = board.getCreatureTile(striker), at = board.getCreatureTile(target);
        if (from == null || at == null) return false;
        // Chebyshev distance, so diagonal neighbours count as adjacent; for example (2,3) to (3,4)
        // is 1.
        int dist = Math.max(Math.abs(from.getCol() - at.getCol()), Math.abs(from.getRow() - at.getRow()));
        if (dist <= 1) return false; // adjacent shots are never screened
        for (SpecialAbility ab : target.getSpecialAbilities()) {
            if (ab != null && ab.screensShots(target)) return true;
        }
        return false;
    }

    /** Records a dodge inside a resolving ability; no-op outside one. */
    public static void recordAbilityDodge(CreatureCard c) {
        org.example.kardgame.gameplay.model.ability.AbilityContext.Frame f =
                org.example.kardgame.gameplay.model.ability.AbilityContext.current();
        // Without a frame or a game nothing is recorded.
        if (f == null || f.game == null) return;
        f.game.recordInChain(
                CombatEvent.dodge(c, f.game.getBoard().getCreatureTile(c), f.caster));
    }
}

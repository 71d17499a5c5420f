package org.example.kardgame.gameplay.model.ability.goblin;

import org.example.kardgame.gameplay.model.ability.SpecialAbility;
import org.example.kardgame.gameplay.model.board.Tile;
import org.example.kardgame.gameplay.model.card.CreatureCard;
import org.example.kardgame.gameplay.model.enums.AbilityTrigger;
import org.example.kardgame.gameplay.model.game.GameState;
import org.example.kardgame.gameplay.model.modifier.Status;

/**
 * The wyvern's pickaxe and tail. Two sub-abilities, two triggers:
 *
 * <ul>
 *   <li>{@link Mode#PICKAXE} ({@link AbilityTrigger#ON_ATTACK}) - every
 *       pickaxe blow pierces {@value #PIERCE_ARMOUR} armour and leaves
 *       the victim {@code BLEEDING} {@value #BLEED_DAMAGE} a turn for
 *       {@value #BLEED_TURNS} turns.</li>
 *   <li>{@link Mode#TAIL_WHIP} ({@link AbilityTrigger#PASSIVE}) - an enemy
 *       directly behind it is lashed too: a plain hit, no pierce, no bleed.
 *       The caller runs the whip inside {@link #lashing(CreatureCard, Runnable)}
 *       so the pickaxe steps out for that hit.</li>
 * </ul>
 */
public class WyvernPickaxeAbility implements SpecialAbility {

    public enum Mode { PICKAXE, TAIL_WHIP }

    public static final String PICKAXE_NAME = "Pickaxe";
    public static final String TAIL_WHIP_NAME = "Tail Whip";

    /** Armour the pickaxe ignores on every blow. */
    public static final int PIERCE_ARMOUR = 1;
    /** Bleed applied to the victim per pickaxe blow: damage a turn... */
    public static final int BLEED_DAMAGE = 1;
    /** ...for this many turns. */
    public static final int BLEED_TURNS = 3;

    /**
     * The wyvern whose tail whip is currently resolving; its pickaxe neither
     * pierces nor bleeds meanwhile.
     */
    private static CreatureCard lashing;

    /**
     * The lashing field is static and shared by every wyvern. The previous value is saved and
     * restored in finally. This keeps nested whips correct, and it resets the field even if the
     * whip throws.
     */
    public static void lashing(CreatureCard wyvern, Runnable whip) {
        CreatureCard prev = lashing;
        lashing = wyvern;
        try { whip.run(); } finally { lashing = prev; }
    }

    private final Mode mode;

    public WyvernPickaxeAbility(Mode mode) { this.mode = mode; }

    @Override
    public AbilityTrigger getTrigger() {
        return mode == Mode.PICKAXE ? AbilityTrigger.ON_ATTACK : AbilityTrigger.PASSIVE;
    }

    @Override
    public String getName() {
        return mode == Mode.PICKAXE ? PICKAXE_NAME : TAIL_WHIP_NAME;
    }

    // Always-on gear - never a spell cast.
    @Override public boolean showsCastPose() { return false; }

    @Override
    public String getDescription() {
        return switch (mode) {
            case PICKAXE -> "Pierce Armour " + PIERCE_ARMOUR + ": each pickaxe blow ignores "
                    + PIERCE_ARMOUR + " armour and leaves the victim Bleeding " + BLEED_DAMAGE
                    + " a turn for " + BLEED_TURNS + " turns.";
            case TAIL_WHIP -> "With an enemy right behind it, it also lashes that enemy "
                    + "with its tail: a plain hit, without the pickaxe's pierce or bleed.";
        };
    }

    /** When the whip is being lashed, the PICKAXE steps out (pierce and bleed alike). */
    @Override
    public int armourIgnoredBy(CreatureCard self, CreatureCard target) {
        // This compares against the lashing wyvern only. Other wyverns keep their pierce while a
        // whip resolves. Tail Whip mode never pierces.
        return mode == Mode.PICKAXE && lashing != self
                ? PIERCE_ARMOUR : 0;
    }

    @Override
    public void execute(CreatureCard self, Tile selfTile, GameState gameState) {
        // Tail Whip mode has no effect here. During its own lash, the pickaxe applies no bleed.
        if (mode != Mode.PICKAXE || lashing == self) return;
        CreatureCard victim = self.getLastTarget();
        // A missing or dead victim gets no bleed.
        if (victim == null || !victim.isAlive()) return;
        victim.applyStatus(Status.BLEEDING, BLEED_DAMAGE, BLEED_TURNS);
    }
}

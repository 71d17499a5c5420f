package org.example.kardgame.gameplay.model.ability.demon;

import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Set;

import org.example.kardgame.gameplay.model.ability.AbilityContext;
import org.example.kardgame.gameplay.model.ability.AbilityScaling;
import org.example.kardgame.gameplay.model.ability.Clauses;
import org.example.kardgame.gameplay.model.ability.SpecialAbility;
import org.example.kardgame.gameplay.model.board.Board;
import org.example.kardgame.gameplay.model.board.Tile;
import org.example.kardgame.gameplay.model.card.CreatureCard;
import org.example.kardgame.gameplay.model.enums.AbilityTrigger;
import org.example.kardgame.gameplay.model.game.GameState;
import org.example.kardgame.gameplay.model.modifier.Status;

/**
 * <b>Infernal Brand</b> — brands every living creature the attack hit.
 *
 * <p>A brand leaves the victim <b>Bleeding</b> ({@value #BLEED_DAMAGE}) and <b>Vulnerable</b>
 * ({@value #VULNERABLE_EXTRA}) for {@value #TURNS} turns; all three values scale with ascension.
 *
 * <p><b>Ascension</b>:
 * <ul>
 *   <li><b>Seventh Bridegroom</b> — when a branded victim dies, the nearest enemy is branded.</li>
 *   <li><b>King's Wrath</b> — every brand also lowers the victim's Dodge and Block by
 *       {@value #WRATH_PCT} for as long as the brand lasts.</li>
 * </ul>
 */
public class InfernalBrandAbility implements SpecialAbility {

    public static final String NAME = "Infernal Brand";

    // ── tuning ───────────────────────────────────────────────────────────────
    /** Turns every one of the brand's effects holds. */
    public static final int TURNS = 3;
    /** Hit points lost each turn while bleeding. */
    public static final int BLEED_DAMAGE = 1;
    /** Extra damage taken from every attack while vulnerable. */
    public static final int VULNERABLE_EXTRA = 2;

    /** Ascension keys. */
    public static final String KEY_VULNERABLE = "vulnerable";
    public static final String KEY_BLEED = "bleed";
    public static final String KEY_TURNS = "turns";
    /** Unlock: a branded victim's death brands the nearest enemy. */
    public static final String SEVENTH_BRIDEGROOM = "Seventh Bridegroom";
    /** Unlock: brands also lower Dodge and Block. */
    public static final String KINGS_WRATH = "King's Wrath";
    public static final String FX_BRIDEGROOM = "seventh_bridegroom";
    public static final String FX_WRATH = "kings_wrath";

    /** Percent stripped from Dodge and Block while wrath burns. */
    public static final int WRATH_PCT = 10;

    /** Creatures that have been branded and not yet died. */
    private final Set<CreatureCard> branded = Collections.newSetFromMap(new IdentityHashMap<>());

    @Override
    public AbilityTrigger getTrigger() {
        return AbilityTrigger.ON_ATTACK;
    }

    @Override
    public String getName() {
        return NAME;
    }

    @Override
    public boolean showsCastPose() {
        return false;
    }

    @Override
    public String getDescription() {
        return "Throws twice a turn, each throw hitting every enemy in the 3 tiles ahead. "
                + "Each hit leaves the victim Bleeding " + BLEED_DAMAGE + " a turn and taking "
                + VULNERABLE_EXTRA + " extra damage from every attack, for " + TURNS + " turns. "
                + "With an enemy up to 3 tiles behind him, one throw goes forward and one back. "
                + "Kundalini Flame: immune to Burning; a burn instead gives him its damage as permanent attack, "
                + "and he regenerates that much each turn it would have lasted.";
    }

    @Override
    public void execute(CreatureCard self, Tile selfTile, GameState gameState) {
        // Brands every living creature the attack hit.
        for (CreatureCard victim : self.getLastTargets()) {
            // Every living hit target is branded, and each one joins the branded set.
            if (victim == null || !victim.isAlive()) continue;
            brand(self, victim, gameState);
        }
    }

    /**
     * Seventh Bridegroom — when a branded victim dies, the enemy nearest to the caster is branded.
     */
    @Override
    public void onCreatureDied(CreatureCard self, CreatureCard dead, Tile deadTile, GameState gameState) {
        // Removal comes first, so a dead creature leaves the set even when Seventh Bridegroom is
        // locked.
        if (!branded.remove(dead)) return;
        if (!AbilityScaling.unlocked(self, NAME, SEVENTH_BRIDEGROOM)) return;
        // "Nearest" is measured from the caster's tile, not from where the victim died.
        CreatureCard next = nearestEnemy(self, gameState.getBoard());
        if (next == null) return;
        AbilityContext.run(self, gameState, () -> {
            gameState.recordCardFx(self, FX_BRIDEGROOM, next, deadTile);
            // The new victim joins the set too, so its death can chain to another brand.
            brand(self, next, gameState);
        });
    }

    private void brand(CreatureCard self, CreatureCard victim, GameState gameState) {
        // A single scaled duration is used for bleed, vulnerable and both wrath penalties, so they
        // run out together.
        int turns = AbilityScaling.value(TURNS, self, NAME, KEY_TURNS);
        victim.applyStatus(Status.BLEEDING,
                AbilityScaling.value(BLEED_DAMAGE, self, NAME, KEY_BLEED), turns);
        victim.applyStatus(Status.VULNERABLE,
                AbilityScaling.value(VULNERABLE_EXTRA, self, NAME, KEY_VULNERABLE), turns);
        // King's Wrath — the brand also lowers Dodge and Block.
        if (AbilityScaling.unlocked(self, NAME, KINGS_WRATH)) {
            // Wrath FX shows only when this caster has not already lowered the victim's dodge.
            if (!Clauses.holds(victim, self, "STAT::DODGE_PCT"))
                gameState.recordCardFx(self, FX_WRATH, victim);
            // Negative values lower the stat: −10 each to dodge and block.
            Clauses.refresh(victim, self, "STAT::DODGE_PCT", -WRATH_PCT, turns);
            Clauses.refresh(victim, self, "STAT::BLOCK_PCT", -WRATH_PCT, turns);
        }
        // Entries leave only on death, so a creature whose brand wore off still counts for Seventh
        // Bridegroom.
        branded.add(victim);
    }

    // ── tile helpers ─────────────────────────────────────────────────────────

    private static CreatureCard nearestEnemy(CreatureCard self, Board board) {
        // The caster's tile is looked up on the board rather than passed in.
        return Clauses.nearestEnemy(self, board, board.getCreatureTile(self));
    }
}

package org.example.kardgame.gameplay.model.ability.undead;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

import org.example.kardgame.gameplay.model.ability.AbilityScaling;
import org.example.kardgame.gameplay.model.ability.Clauses;
import org.example.kardgame.gameplay.model.ability.SpecialAbility;
import org.example.kardgame.gameplay.model.board.Tile;
import org.example.kardgame.gameplay.model.card.CreatureCard;
import org.example.kardgame.gameplay.model.combat.CombatEvent;
import org.example.kardgame.gameplay.model.enums.AbilityTrigger;
import org.example.kardgame.gameplay.model.enums.races.CreatureRace;
import org.example.kardgame.gameplay.model.game.GameState;
import org.example.kardgame.gameplay.model.modifier.Modifier;

/**
 * Undead. <b>Legion of Bones</b> — <i>passive</i>. Every undead that falls —
 * on <b>either</b> side — feeds the hosts: each Necro Warlord on the
 * battlefield gains attack and health, the gift split between them
 * nearest-to-the-corpse first.
 * <p>
 * The nearest warlords take the indivisible remainder; silenced or held
 * warlords take no part.
 */
public class WarlordAbility implements SpecialAbility {

    public static final String NAME = "Legion of Bones";

    /** Mark: health the legion adds per fallen undead. */
    public static final String KEY_HEALTH = "health";

    /** Mark: shield granted per fallen undead. */
    public static final String KEY_SHIELD = "shield";

    /** A shield is granted for each fallen undead. */
    public static final String LEGIONS_SHIELD = "Legion's Shield";

    /** The legion armours the undead allies beside it. */
    public static final String COMMANDER = "Commander of the Dead";

    /** Base shield granted per fallen undead. */
    public static final int LEGION_SHIELD = 2;

    public static final int LEGION_TURNS = 3;

    /** Block-chance bonus for undead allies within 1 tile. */
    public static final int COMMANDER_BLOCK = 10;

    public static final int ATTACK = 1;
    public static final int HEALTH = 2;

    @Override public String getName() { return NAME; }

    @Override public String getDescription() {
        return "Every undead that dies on the battlefield, on either side, gives "
                + "+1 attack and +2 health, split between every Necro Warlord on "
                + "the battlefield.";
    }

    @Override public AbilityTrigger getTrigger() { return AbilityTrigger.PASSIVE; }

    @Override
    public void execute(CreatureCard self, Tile selfTile, GameState gameState) {
        // Commander of the Dead — undead allies within 1 tile get a
        // block-chance bonus.
        if (!AbilityScaling.unlocked(self, NAME, COMMANDER)) return;
        for (CreatureCard ally : Clauses.alliesNear(
                self, gameState.getBoard(), selfTile, 1)) {
            if (ally.getRace() == CreatureRace.UNDEAD) {
                Clauses.refresh(ally, self,
                        "STAT::BLOCK_PCT", COMMANDER_BLOCK, 2);
            }
        }
    }

    @Override
    public void onCreatureDied(CreatureCard self, CreatureCard dead, Tile deadTile,
                               GameState gameState) {
        // His own death feeds nothing, and only undead deaths count, whichever side they fell on.
        if (dead == self || dead.getRace() != CreatureRace.UNDEAD) return;
        if (self.isSilenced() || self.isHeld()) return;
        Tile at = gameState.getBoard().getCreatureTile(self);
        // Both he and the corpse need a tile, because ranks are ordered by distance to the corpse.
        if (at == null || deadTile == null) return;
        List<CreatureCard> lords = warlords(gameState, deadTile);
        // n is at least 1, so share never divides by zero. A warlord absent from the list falls
        // back to rank 0.
        int n = Math.max(1, lords.size());
        int rank = Math.max(0, lords.indexOf(self));

        int attack = share(ATTACK, n, rank);
        int health = share(AbilityScaling.value(
                HEALTH, self, NAME, KEY_HEALTH), n, rank);
        // When lords outnumber the gift, later ranks get 0 of everything and record no event. For
        // example, three lords split attack 1 as 1, 0, 0.
        if (attack <= 0 && health <= 0) return;

        gameState.recordInChain(CombatEvent.legionSoul(
                self, at, deadTile, attack, health));
        if (attack > 0) {
            self.addModifier(new Modifier("STAT::DAMAGE_BONUS", attack, Modifier.PERMANENT));
        }
        if (health > 0) {
            self.addModifier(new Modifier("STAT::MAX_HEALTH_BONUS", health, Modifier.PERMANENT));
            gameState.healCreature(self, health);
        }
        // Legion's Shield — a shield for LEGION_TURNS turns per fallen undead.
        if (AbilityScaling.unlocked(self, NAME, LEGIONS_SHIELD)) {
            self.grantShield(AbilityScaling.value(
                    LEGION_SHIELD, self, NAME, KEY_SHIELD), LEGION_TURNS);
        }
    }

    /**
     * @param total the full gift
     * @param n     warlords sharing it, nearest first
     * @param rank  this lord's place in that order
     * @return      his share; the remainder goes to the first ranks
     */
    static int share(int total, int n, int rank) {
        // Total 2 over 3 lords gives 1, 1, 0. Total 5 over 2 lords gives 3, 2.
        return total / n + (rank < total % n ? 1 : 0);
    }

    /**
     * Every living, unheld, unsilenced warlord on the battlefield, ordered by
     * distance to the corpse, then row, then column.
     */
    private static List<CreatureCard> warlords(GameState gameState, Tile corpse) {
        List<CreatureCard> out = new ArrayList<>();
        // Cards are keyed by reference, so two equal but distinct cards keep their own tiles.
        Map<CreatureCard, Tile> tiles = new IdentityHashMap<>();
        for (CreatureCard c : gameState.getBoard().getAllCreatures()) {
            if (c == null || !c.isAlive() || c.isHeld() || c.isSilenced()) continue;
            boolean lord = false;
            for (SpecialAbility a : c.getSpecialAbilities()) lord |= a instanceof WarlordAbility;
            // Tiles are looked up only for warlords. A warlord with no tile is left out of the
            // split.
            Tile t = lord ? gameState.getBoard().getCreatureTile(c) : null;
            if (t == null) continue;
            out.add(c);
            tiles.put(c, t);
        }
        // Row and column break ties, so every warlord computes the same order and the shares add
        // up to the full gift.
        out.sort(Comparator
                .comparingInt((CreatureCard c) -> distance(tiles.get(c), corpse))
                .thenComparingInt(c -> tiles.get(c).getRow())
                .thenComparingInt(c -> tiles.get(c).getCol()));
        return out;
    }

    private static int distance(Tile a, Tile b) {
        // Chebyshev distance, where a diagonal step counts as 1. For example, (0,0) to (2,1) is 2.
        return Math.max(Math.abs(a.getRow() - b.getRow()),
                Math.abs(a.getCol() - b.getCol()));
    }
}

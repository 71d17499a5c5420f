package org.example.kardgame.gameplay.model.ability.fiend;

import java.util.ArrayList;
import java.util.List;

import org.example.kardgame.gameplay.model.ability.AbilityScaling;
import org.example.kardgame.gameplay.model.ability.SpecialAbility;
import org.example.kardgame.gameplay.model.board.Board;
import org.example.kardgame.gameplay.model.board.Tile;
import org.example.kardgame.gameplay.model.card.CreatureCard;
import org.example.kardgame.gameplay.model.enums.AbilityTrigger;
import org.example.kardgame.gameplay.model.game.GameRng;
import org.example.kardgame.gameplay.model.game.GameState;
import org.example.kardgame.gameplay.model.modifier.Status;
import org.example.kardgame.gameplay.service.FiendSeed;

/**
 * {@code ON_KILL}; each creature killed by its last strike has a {@link #chanceFor portal chance}
 * (33%, +11 points per elite rank above Epic) to open a Fiend Portal on the tile where it died.
 * {@code Rift Scar} makes the surviving enemies it struck bleed; {@code Prince of Passage} heals it
 * for every kill.
 */
public class SovereignRiftAbility implements SpecialAbility {

    public static final String NAME = "Sovereign's Rift";
    /** Base portal chance per kill. */
    public static final double PORTAL_CHANCE = 0.33;
    /** Added per elite rank above Epic. */
    public static final double CHANCE_PER_RANK = 0.11;
    /** Final portal chance for a creature: {@link #PORTAL_CHANCE}, plus {@link #CHANCE_PER_RANK} per elite
     *  rank, plus the {@value #KEY_CHANCE} aspect as a whole-percent bonus. */
    public static double chanceFor(CreatureCard self) {
        // Example: two elite steps and a chance aspect of 5 give 0.33 + 0.22 + 0.05 = 0.60. Values
        // of 1.0 or more always open a portal.
        return PORTAL_CHANCE
                + CHANCE_PER_RANK * org.example.kardgame.gameplay.model.ability.AbilityScaling.eliteSteps(self)
                + org.example.kardgame.gameplay.model.ability.AbilityScaling.value(0, self, NAME, KEY_CHANCE) / 100.0;
    }
    public static final String FX_SCAR = "rift_scar";
    public static final String FX_PASSAGE = "prince_of_passage";
    public static final String FX_RIFT = "rift";

    /** Scalable aspect keys. */
    public static final String KEY_CHANCE = "chance";
    public static final String KEY_BLEED = "bleed";

    public static final String RIFT_SCAR = "Rift Scar";
    public static final String PRINCE_OF_PASSAGE = "Prince of Passage";
    public static final int SCAR_BLEED = 1;
    public static final int SCAR_TURNS = 2;
    public static final int PASSAGE_HEAL = 2;

    @Override public AbilityTrigger getTrigger()     { return AbilityTrigger.ON_KILL; }
    @Override public String         getName()        { return NAME; }
    @Override public String         getDescription() {
        return "Strikes 2 tiles deep across its own lane and the lanes above and below. Each creature it "
                + "kills, ally or enemy, has a " + (int) Math.round(PORTAL_CHANCE * 100) + "% chance ("
                + "+" + (int) Math.round(CHANCE_PER_RANK * 100) + "% per rank above Epic) to open a Fiend Portal where it fell.";
    }

    @Override
    public void execute(CreatureCard self, Tile selfTile, GameState gameState) {
        Board board = gameState.getBoard();
        List<Tile> deaths = new ArrayList<>();
        // Death tiles must be gathered before sweepDeadNow runs, while the dead are still on the
        // board to be looked up.
        for (CreatureCard hit : self.getLastTargets()) {
            if (hit != null && !hit.isAlive()) {
                Tile t = board.getCreatureTile(hit); // dead cards stay on the board until swept
                if (t != null) deaths.add(t);
            }
        }
        // Rift Scar and Prince of Passage need at least one kill from this strike.
        if (deaths.isEmpty()) return; // no kill, no rift
        // Rift Scar — surviving enemies it struck bleed.
        if (org.example.kardgame.gameplay.model.ability.AbilityScaling.unlocked(self, NAME, RIFT_SCAR)) {
            int bleed = org.example.kardgame.gameplay.model.ability.AbilityScaling.value(SCAR_BLEED, self, NAME, KEY_BLEED);
            for (CreatureCard hit : self.getLastTargets()) {
                // Kills count allies as well as enemies, but only living enemies bleed.
                if (hit != null && hit.isAlive() && self.isEnemyOf(hit)) {
                    gameState.recordCardFx(self, FX_SCAR, hit);
                    hit.applyStatus(Status.BLEEDING, bleed, SCAR_TURNS);
                }
            }
        }
        // Prince of Passage — heals for every kill.
        if (org.example.kardgame.gameplay.model.ability.AbilityScaling.unlocked(self, NAME, PRINCE_OF_PASSAGE)) {
            gameState.recordCardFx(self, FX_PASSAGE, self);
            // Uncapped: three kills heal 6.
            self.heal(PASSAGE_HEAL * deaths.size());
        }
        gameState.sweepDeadNow(); // clear the dead so their tiles can take portals
        for (Tile deathTile : deaths) {
            if (deathTile.hasCard()) continue; // the tile is occupied
            // Each death tile rolls on its own, so two kills can open zero, one or two portals.
            if (GameRng.get().nextDouble() >= chanceFor(self)) continue;
            // The portal is built before the row check; if the row can't hold it, it is discarded
            // and the roll is still spent.
            CreatureCard portal = FiendSeed.fiendPortal(self.getRank());
            if (!board.canHold(deathTile.getRow(), portal)) continue; // the row can't hold the portal
            portal.setOwnerId(self.getOwnerId());
            portal.resetTurnState();
            portal.markPlacedThisTurn();
            // The summon is recorded only when placement succeeds.
            if (deathTile.placeCard(portal)) gameState.recordSummon(portal, FX_RIFT);
        }
    }
}

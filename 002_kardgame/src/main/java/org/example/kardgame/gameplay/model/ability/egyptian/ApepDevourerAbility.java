/*
 * When Apep is placed, this adds up the damage and max HP of every Egyptian god card in the
 * owner's graveyard that is not Apep. It then adds permanent modifiers so that Apep's stats equal
 * those sums, and revives him at full health. Nothing changes if the owner cannot be found or if
 * the graveyard holds no qualifying god. The factory attaches this ability only to Apep, as his
 * extra ability.
 */
package org.example.kardgame.gameplay.model.ability.egyptian;

import org.example.kardgame.gameplay.model.ability.SpecialAbility;
import org.example.kardgame.gameplay.model.board.Tile;
import org.example.kardgame.gameplay.model.card.Card;
import org.example.kardgame.gameplay.model.card.CreatureCard;
import org.example.kardgame.gameplay.model.card.EgyptianGodCard;
import org.example.kardgame.gameplay.model.enums.AbilityTrigger;
import org.example.kardgame.gameplay.model.game.GameState;
import org.example.kardgame.gameplay.model.modifier.Modifier;
import org.example.kardgame.gameplay.model.player.Player;

/**
 * Devourer of the Ennead.</p>
 * Apep's damage and HP become the totals of every non-Apep Egyptian god card in the
 * owner's graveyard.
 */
public class ApepDevourerAbility implements SpecialAbility {

    public static final String NAME = "Devourer of the Ennead";
    public static final String FX = "devourer_of_the_ennead";

    @Override
    public AbilityTrigger getTrigger() {
        return AbilityTrigger.ON_PLACEMENT;
    }

    @Override
    public String getName() {
        return NAME;
    }

    @Override
    public String getDescription() {
        return "On summon, his damage and HP become the totals of every Egyptian god card in "
                + "your graveyard.";
    }

    @Override
    public void execute(CreatureCard self, Tile selfTile, GameState gameState) {
        Player owner = gameState.getPlayer(self.getOwnerId());
        if (owner == null) {
            return;
        }
        int damage = 0;
        int health = 0;
        int gods = 0;
        for (Card c : owner.getGraveyard()) {
            // Apep cards are left out, so a fallen Apep never adds to a new Apep's totals.
            if (c instanceof EgyptianGodCard g && !EgyptianGodCard.isApep(g)) {
                damage += g.getDamage();
                health += g.getMaxHealth();
                gods++;
            }
        }
        // With no qualifying gods, Apep keeps his printed stats rather than dropping to 0/0.
        if (gods == 0) {
            return;
        }
        gameState.recordCardFx(self, FX, self);
        // Permanent modifiers shift the current stats to the graveyard totals
        self.addModifier(new Modifier("STAT::DAMAGE_BONUS",
                damage - self.getDamage(), -1));
        // Each modifier holds the difference between the total and the current stat. For example,
        // a health total of 20 on a current max of 12 gives a +8 bonus. A total lower than the
        // current stat gives a negative bonus.
        self.addModifier(new Modifier("STAT::MAX_HEALTH_BONUS",
                health - self.getMaxHealth(), -1));
        // The revive runs after both modifiers are added, so current HP fills up to the new max.
        self.reviveAtFullHealth();
        System.out.println("[Apep] " + NAME + " — fed on " + gods
                + " fallen gods: " + damage + "/" + health + ".");
    }
}

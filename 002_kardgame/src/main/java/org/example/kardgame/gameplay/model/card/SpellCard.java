package org.example.kardgame.gameplay.model.card;

import org.example.kardgame.gameplay.model.board.Tile;
import org.example.kardgame.gameplay.model.enums.CardRank;
import org.example.kardgame.gameplay.model.enums.PlayerClass;
import org.example.kardgame.gameplay.model.enums.SpellType;
import org.example.kardgame.gameplay.model.game.GameState;

/**
 * SpellCard represents playable spell cards in the game.
 * Spells have additional properties like spell type, target range, and class requirements.
 */
public class SpellCard extends Card {
    
    private final SpellType spellType;
    private final PlayerClass requiredClass;
    private final int targetRange;
    /**
     * AoE and self-cast stay off unless set after construction.
     */
    private boolean isAoE = false;
    private int aoERadius = 0;
    private boolean isSelfCast = false;

    public SpellCard(String name, String description, int initialCooldown, CardRank rank, boolean isElite,
                     SpellType spellType, PlayerClass requiredClass, int targetRange) {
        super(name, description, initialCooldown, rank, isElite);
        this.spellType = spellType;
        this.requiredClass = requiredClass;
        this.targetRange = targetRange;
    }

    @Override
    public void executeAbility(Tile targetTile, GameState gameState) {
        // Base implementation does nothing - concrete spells override this
    }

    @Override
    public String getCardType() {
        return "Spell";
    }

    // Area of Effect support
    public void setAoE(int radius) {
        // Calling this always turns AoE on, and nothing here turns it off again. The radius is
        // stored as given.
        this.isAoE = true;
        this.aoERadius = radius;
    }

    // Self-cast support
    public void setSelfCast(boolean selfCast) {
        this.isSelfCast = selfCast;
    }

    /**
     * Whether casting this spell is tied to its required class; true by default.
     */
    public boolean isClassLocked() {
        // Subclasses return false to lift the class requirement, as MythosSpellCard does.
        return true;
    }

    /**
     * The cast's own targeting gate. The default accepts any non-null tile;
     * {@link MythosSpellCard} overrides it with its own refusal rules.
     */
    public boolean canTarget(Tile targetTile, GameState gameState) {
        // Only a null tile is refused. Range, class and occupancy are not checked here.
        return targetTile != null;
    }

    // Getters
    public SpellType getSpellType() {
        return spellType;
    }

    public PlayerClass getRequiredClass() {
        return requiredClass;
    }

    public int getTargetRange() {
        return targetRange;
    }

    public boolean isAoE() {
        return isAoE;
    }

    public int getAoERadius() {
        return aoERadius;
    }

    public boolean isSelfCast() {
        return isSelfCast;
    }
}

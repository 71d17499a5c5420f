/*
 * Resolves a skill-tree spell by looking up its effect under spellId in a registry, at the card's
 * node rank. Casting builds a SpellContext from the board and any creature on the anchor tile,
 * asks the registry for a SpellResult, logs it, applies it and appends the resulting combat events
 * to the game state. For fire spells, each creature that actually lost health then answers through
 * RaAbility.
 */
package org.example.kardgame.gameplay.model.card;

import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

import org.example.kardgame.gameplay.model.ability.egyptian.RaAbility;
import org.example.kardgame.gameplay.model.board.Tile;
import org.example.kardgame.gameplay.model.combat.CombatEvent;
import org.example.kardgame.gameplay.model.combat.FireSources;
import org.example.kardgame.gameplay.model.enums.CardRank;
import org.example.kardgame.gameplay.model.enums.PlayerClass;
import org.example.kardgame.gameplay.model.enums.SpellType;
import org.example.kardgame.gameplay.model.game.GameState;
import org.example.kardgame.gameplay.model.spell.SpellContext;
import org.example.kardgame.gameplay.model.spell.SpellEffectApplier;
import org.example.kardgame.gameplay.model.spell.SpellEffectRegistry;
import org.example.kardgame.gameplay.model.spell.SpellEvent;
import org.example.kardgame.gameplay.model.spell.SpellResult;
import org.example.kardgame.skilltree.model.NodeRank;

/**
 * A spell card tied to a skill-tree node. Its effect is resolved by spell id through a
 * {@link SpellEffectRegistry}; without a registry, casting does nothing.
 */
public class SkillTreeSpellCard extends SpellCard {

    private final String spellId;   // key of the effect in the SpellEffectRegistry
    private final String classId;
    private final NodeRank nodeRank;
    /**
     * Null when built with the shorter constructor, which makes every cast a no-op.
     */
    private final SpellEffectRegistry effectRegistry;

    public SkillTreeSpellCard(String name, String description, int initialCooldown, CardRank cardRank,
                              boolean isElite, SpellType spellType, PlayerClass requiredClass,
                              int targetRange, String spellId, String classId, NodeRank nodeRank) {
        this(name, description, initialCooldown, cardRank, isElite, spellType, requiredClass,
                targetRange, spellId, classId, nodeRank, null);
    }

    public SkillTreeSpellCard(String name, String description, int initialCooldown, CardRank cardRank,
                              boolean isElite, SpellType spellType, PlayerClass requiredClass,
                              int targetRange, String spellId, String classId, NodeRank nodeRank,
                              SpellEffectRegistry effectRegistry) {
        super(name, description, initialCooldown, cardRank, isElite, spellType, requiredClass, targetRange);
        this.spellId = spellId;
        this.classId = classId;
        this.nodeRank = nodeRank;
        this.effectRegistry = effectRegistry;
    }

    public String getSpellId() { return spellId; }
    public String getClassId() { return classId; }
    public NodeRank getNodeRank() { return nodeRank; }

    @Override
    public String getCardType() { return "Skill Spell"; }

    @Override
    public void executeAbility(Tile targetTile, GameState gameState) {
        // Without a registry or a game state nothing resolves, and the card is not removed from
        // its tile.
        if (effectRegistry == null || gameState == null) return;

        CreatureCard targetOnAnchor = null;
        if (targetTile != null && targetTile.getCard() instanceof CreatureCard cc) {
            targetOnAnchor = cc;
        }
        // Caster stats are zero because the cast comes from the card, not a creature; target
        // health is zero when the anchor holds no creature.
        SpellContext ctx = SpellContext.builder()
                .casterName(getName())
                .casterAttack(0)
                .casterMaxHealth(0)
                .casterCurrentHealth(0)
                .targetCount(1)
                .board(gameState.getBoard())
                .gameState(gameState)
                .anchorTile(targetTile)
                .casterPlayerId(gameState.getCurrentPlayerId())
                .targetCurrentHealth(targetOnAnchor != null ? targetOnAnchor.getHealth() : 0)
                .targetMaxHealth(targetOnAnchor != null ? targetOnAnchor.getMaxHealth() : 0)
                .build();

        SpellResult result = effectRegistry.cast(spellId, ctx, nodeRank);
        // Log lines go only to standard output; they do not enter the game state.
        for (String line : result.log()) {
            System.out.println("[Spell] " + line);
        }
        // For fire spells, remember each damaged creature's health so those actually hurt can be answered.
        boolean fire = FireSources.isFireSpell(spellId);
        // Keys compare by identity, so two creatures that are equal by equals() still get separate
        // entries.
        Map<CreatureCard, Integer> hpBefore = new IdentityHashMap<>();
        if (fire) {
            for (SpellEvent ev : result.events()) {
                if (ev instanceof SpellEvent.Damage d && d.target() != null) {
                    // putIfAbsent keeps the health from before the first hit, so a creature at 5
                    // that is hit twice records 5 once. The snapshot has to be taken before apply,
                    // because apply changes health.
                    hpBefore.putIfAbsent(d.target(), d.target().getHealth());
                }
            }
        }
        List<CombatEvent> events = SpellEffectApplier.apply(result, ctx);
        gameState.appendSpellEvents(events);
        // In that example, if the two hits leave the creature at 1, then 1 < 5 and it answers; a
        // creature whose health did not drop is skipped. For non-fire spells the map stays empty.
        hpBefore.forEach((c, hp) -> {
            if (c.getHealth() < hp) RaAbility.answerFire(c, gameState);
        });
        // Removes this card from the anchor tile only when the tile holds this exact card.
        if (targetTile != null && targetTile.getCard() == this) {
            targetTile.removeCard();
        }
    }
}

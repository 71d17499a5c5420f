package org.example.kardgame.gameplay.model.card;

import java.util.List;
import java.util.function.BiFunction;
import java.util.function.Function;

import org.example.kardgame.gameplay.model.board.Tile;
import org.example.kardgame.gameplay.model.enums.CardRank;
import org.example.kardgame.gameplay.model.game.GameState;
import org.example.kardgame.gameplay.model.modifier.EffectSource;
import org.example.kardgame.gameplay.model.player.Player;
import org.example.kardgame.gameplay.model.spell.mythos.SkillCast;
import org.example.kardgame.gameplay.model.spell.mythos.SkillDef;
import org.example.kardgame.gameplay.model.spell.mythos.SkillRules;

/**
 * A Skill card for the Mythos pack. Card identity comes from the SkillDef; resolution
 * runs through the def's effect under {@link SkillRules}.
 */
public class MythosSpellCard extends SpellCard {

    /** Replaceable hook that builds a copy of a card; returns null by default. */
    public static Function<Card, Card> copier = c -> null;
    /** Replaceable hook that re-ranks a creature to the given rank; returns null by default. */
    public static BiFunction<CreatureCard, CardRank, CreatureCard> reranker = (c, r) -> null;

    private final SkillDef def;

    public MythosSpellCard(SkillDef def, CardRank rank) {
        // Text and cooldown depend on the rank, the elite flag comes from the rank, and the target
        // range is 0.
        super(def.name(), def.text(rank), def.countdown(rank), rank, rank.isEliteEligible(),
                def.spellType(), def.cls().playerClass(), 0);
        this.def = def;
    }

    public SkillDef getDef() { return def; }

    @Override public String getCardType() { return "Skill"; }

    // Skills are not locked to a class.
    @Override public boolean isClassLocked() { return false; }

    @Override
    public boolean canTarget(Tile tile, GameState gameState) {
        // With no game state nothing can be targeted. Otherwise the tile is accepted exactly when
        // refusal returns null.
        return gameState != null && refusal(tile, gameState) == null;
    }

    /** The reason this Skill cannot be cast at {@code tile} (null = castable). */
    public String refusal(Tile tile, GameState gameState) {
        // Refusal is checked on behalf of the current player.
        return def.refusal(gameState.getBoard(), tile, gameState.getCurrentPlayerId());
    }

    /** The tiles this Skill would affect if anchored at (row,col). */
    public List<Tile> footprint(int row, int col, GameState gameState) {
        return def.footprint(gameState.getBoard(), gameState.getBoard().getTile(row, col),
                gameState.getCurrentPlayerId());
    }

    @Override
    public void executeAbility(Tile targetTile, GameState gameState) {
        if (gameState == null) return;
        SkillCast cast = new SkillCast(def, this, gameState, targetTile);
        // The effect runs with this card as the effect source and within SkillRules.casting for
        // the caster.
        EffectSource.run(this, () -> SkillRules.casting(cast.caster, () -> def.effect().cast(cast)));

        Player me = gameState.getPlayer(cast.caster);
        // If the caster has no player, the card goes neither to a hand nor to the graveyard.
        if (me == null) return;
        // addToHand is tried only when the cast says the card returns. If it succeeds, the
        // cooldown restarts. If the card does not return or the hand refuses it, it goes to the
        // graveyard.
        if (cast.cardReturns() && me.addToHand(this)) resetCooldown();
        else me.sendToGraveyard(this);
    }
}

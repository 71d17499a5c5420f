package org.example.kardgame.gameplay.model.ability.egyptian;

import java.util.List;

import org.example.kardgame.gameplay.model.ability.AbilityScaling;
import org.example.kardgame.gameplay.model.ability.Clauses;
import org.example.kardgame.gameplay.model.ability.SpecialAbility;
import org.example.kardgame.gameplay.model.board.Tile;
import org.example.kardgame.gameplay.model.card.Card;
import org.example.kardgame.gameplay.model.card.CreatureCard;
import org.example.kardgame.gameplay.model.enums.AbilityTrigger;
import org.example.kardgame.gameplay.model.game.GameState;
import org.example.kardgame.gameplay.model.player.Player;

/**
 * Thoth: draws extra cards at the start of each of the owner's turns, scaling with rank.
 */
public class ThothAbility implements SpecialAbility {
    /** Visual tokens for the extra draws and for the Words of Thoth upgrade. */
    public static final String FX_SCROLLS = "scrolls";
    public static final String FX_WORDS   = "words_of_thoth";
    /** Lunar Reckoning's visual on the enemy it targets. */
    public static final String FX_RECKONING = "lunar_reckoning";

    private static final int BASE_DRAW = 2;

    public static final String NAME = "Sacred Scrolls";
    /** Upgrade config keys. */
    public static final String KEY_HASTE = "haste";
    public static final String KEY_RECKON = "reckon";
    public static final String LUNAR_RECKONING = "Lunar Reckoning";
    public static final String WORDS_OF_THOTH = "Words of Thoth";

    public static final int RECKON_PCT = 10;
    public static final int RECKON_TURNS = 2;

    @Override public AbilityTrigger getTrigger() { return AbilityTrigger.ON_TURN_START; }
    @Override public String getName() { return NAME; }
    @Override public String getDescription() {
        return "At the start of each of your turns, draw 2 additional cards, rising by 1 per rank above Epic.";
    }

    @Override
    public void execute(CreatureCard self, Tile selfTile, GameState gameState) {
        Player owner = gameState.getPlayer(self.getOwnerId());
        // This is only the target count. drawn can end lower when owner.drawCard() fails, and the
        // log reports both.
        int wanted = AbilityScaling.eliteValue(BASE_DRAW, self);
        int drawn = 0;
        int haste = AbilityScaling.value(0, self, NAME, KEY_HASTE);
        boolean words = AbilityScaling.unlocked(self, NAME, WORDS_OF_THOTH);
        for (int i = 0; i < wanted; i++) {
            // A failed draw uses up one of the wanted attempts but does not count toward drawn.
            if (owner.drawCard()) {
                drawn++;
                // The freshly drawn card is the last one in hand.
                List<Card> hand = owner.getHand();
                // Guards against an empty hand before the last card is read.
                if (!hand.isEmpty()) {
                    Card c = hand.get(hand.size() - 1);
                    // drawn is already incremented, so drawn == 1 marks the first successful draw.
                    // That card skips haste, and later cards are hastened only when upgrades raise
                    // haste above its base of 0.
                    if (words && drawn == 1) c.setCooldown(0);     // Words of Thoth: first card ready now
                    else if (haste > 0) c.hastenCooldown(haste);
                }
            }
        }
        // Both effects fire only when at least one card was actually drawn.
        if (drawn > 0) gameState.recordCardFx(self, FX_SCROLLS, self);
        if (words && drawn > 0) gameState.recordCardFx(self, FX_WORDS, self);
        // Lunar Reckoning: the nearest enemy loses hit and dodge chance for a few turns.
        if (AbilityScaling.unlocked(self, NAME, LUNAR_RECKONING)) {
            CreatureCard near = Clauses.nearestEnemy(self, gameState.getBoard(), selfTile);
            int pct = AbilityScaling.value(RECKON_PCT, self, NAME, KEY_RECKON);
            if (near != null) {
                gameState.recordCardFx(self, FX_RECKONING, near);
                // The amount is negative: at base a 10 percent cut to hit and to dodge, each
                // lasting 2 turns.
                Clauses.refresh(near, self, "STAT::HIT_PCT", -pct, RECKON_TURNS);
                Clauses.refresh(near, self, "STAT::DODGE_PCT", -pct, RECKON_TURNS);
            }
        }
        System.out.println("[Thoth] " + NAME + " — " + drawn + " of " + wanted + " extra card(s) drawn.");
    }
}

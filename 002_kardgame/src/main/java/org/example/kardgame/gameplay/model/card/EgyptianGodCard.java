package org.example.kardgame.gameplay.model.card;

import java.util.ArrayList;
import java.util.List;

import org.example.kardgame.gameplay.model.ability.SpecialAbility;
import org.example.kardgame.gameplay.model.ability.egyptian.EgyptianGodAbilityFactory;
import org.example.kardgame.gameplay.model.board.Tile;
import org.example.kardgame.gameplay.model.enums.AbilityTrigger;
import org.example.kardgame.gameplay.model.enums.CardRank;
import org.example.kardgame.gameplay.model.enums.races.CreatureRace;
import org.example.kardgame.gameplay.model.enums.races.EgyptianGod;
import org.example.kardgame.gameplay.model.game.GameState;

/**
 * A creature card bound to one Egyptian god.
 *
 * <p>Most gods are plainly summonable. {@link EgyptianGod#APEP} is only summonable once
 * {@link #APEP_FALLEN_GODS} distinct other Egyptian gods rest in the graveyard.
 */
public class EgyptianGodCard extends CreatureCard {

    private final EgyptianGod god;
    private final SpecialAbility ability;
    private final List<SpecialAbility> extras;

    /** Distinct Egyptian gods in the graveyard required before Apep can enter play. */
    public static final int APEP_FALLEN_GODS = 7;

    public EgyptianGodCard(String name, String description, int initialCooldown, CardRank rank, boolean isElite,
                           int health, int attack, int range, int moveRange, EgyptianGod god,
                           SpecialAbility ability) {
        super(name, description, initialCooldown, rank, isElite, CreatureRace.EGYPTIAN,
                health, attack, range, moveRange);
        this.god = god;
        this.ability = ability;
        // Extra abilities are looked up once, by god, when the card is built.
        this.extras = EgyptianGodAbilityFactory.extrasFor(god);
    }

    @Override
    public List<SpecialAbility> getSpecialAbilities() {
        // With no extras, the parent's ability list is used unchanged.
        if (extras.isEmpty()) return super.getSpecialAbilities();
        List<SpecialAbility> all = new ArrayList<>(extras.size() + 1);
        // The printed ability comes first, then the extras. A new list is built on every call, so
        // callers cannot alter the stored extras. A null printed ability is added as is.
        all.add(ability); all.addAll(extras);
        return all;
    }

    /** Distinct Egyptian gods (excluding Apep himself) currently resting in {@code graveyard}. */
    public static int fallenGods(List<? extends Card> graveyard) {
        // This counts gods, not cards. Two copies of one god plus one other god give 2, and Apep
        // never counts, however many copies rest there.
        return (int) graveyard.stream()
                .filter(c -> c instanceof EgyptianGodCard g && g.getGod() != EgyptianGod.APEP)
                .map(c -> ((EgyptianGodCard) c).getGod()).distinct().count();
    }

    /** Is this card Apep? The summoning gate applies only to him. */
    public static boolean isApep(Card card) {
        return card instanceof EgyptianGodCard g && g.getGod() == EgyptianGod.APEP;
    }

    /** Can {@code card} be summoned given {@code graveyard}? Other cards always; Apep once
     *  {@link #APEP_FALLEN_GODS} Egyptian gods rest there. */
    public static boolean summonable(Card card, List<? extends Card> graveyard) {
        // Any card that is not an Egyptian god can always be summoned.
        if (!(card instanceof EgyptianGodCard g)) return true;
        // Gods other than Apep pass at once. Apep needs at least APEP_FALLEN_GODS distinct fallen
        // gods.
        return g.getGod() != EgyptianGod.APEP || fallenGods(graveyard) >= APEP_FALLEN_GODS;
    }

    @Override public String getCardType() { return "EgyptianGod"; }

    @Override
    public void executeAbility(Tile targetTile, GameState gameState) {
        fireAbility(AbilityTrigger.ON_PLACEMENT, targetTile, gameState);
    }

    public EgyptianGod getGod() { return god; }
    @Override public SpecialAbility getAbility() { return ability; }
}

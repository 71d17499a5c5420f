package org.example.kardgame.gameplay.service;

import java.util.ArrayList;
import java.util.List;

import org.example.kardgame.gameplay.model.card.Card;
import org.example.kardgame.gameplay.model.card.CreatureCard;
import org.example.kardgame.gameplay.model.card.SpellCard;
import org.example.kardgame.gameplay.model.enums.CardRank;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Assembles the full {@link Card} collection from the per-race creature seeds and the spell seed.
 *
 * <p>A Spring component whose seeds are injected; a static {@link #current()} accessor is set
 * whenever the component is constructed, so code that is not Spring-managed can reach it.
 */
@Component
public class CardCatalog {

    /**
     * Volatile, so a reference written on one thread is seen by readers on others. Each new
     * construction replaces the previous value.
     */
    private static volatile CardCatalog current;

    /** The most recently constructed catalog, or {@code null} before one has been instantiated. */
    public static CardCatalog current() {
        return current;
    }

    private final ArchangelSeed archangels;
    private final EgyptianGodSeed egyptianGods;
    private final FiendSeed fiends;
    private final NetzachSeed netzach;
    private final UndeadSeed undead;
    private final DemonSeed demons;
    private final AngelSeed angels;
    private final YesodSeed yesod;
    private final EnochianSeed enochians;
    private final GolemSeed golems;
    private final NorseSeed norse;
    private final GoblinSeed goblins;
    private final HumanSeed humans;

    @Autowired
    public CardCatalog(ArchangelSeed archangels, EgyptianGodSeed egyptianGods, FiendSeed fiends,
                       NetzachSeed netzach, UndeadSeed undead, DemonSeed demons, AngelSeed angels,
                       YesodSeed yesod, EnochianSeed enochians, GolemSeed golems, NorseSeed norse,
                       GoblinSeed goblins, HumanSeed humans) {
        // Overwrites any earlier instance, so if several catalogs are built, current() returns the
        // newest one.
        CardCatalog.current = this;
        this.archangels = archangels;
        this.egyptianGods = egyptianGods;
        this.fiends = fiends;
        this.netzach = netzach;
        this.undead = undead;
        this.demons = demons;
        this.angels = angels;
        this.yesod = yesod;
        this.enochians = enochians;
        this.golems = golems;
        this.norse = norse;
        this.goblins = goblins;
        this.humans = humans;
    }

    /** Every race's creatures, regenerated fresh per call. */
    public List<CreatureCard> allCreatures() {
        // Humans come first and the remaining races follow in this fixed order. Every call
        // rebuilds all cards, so results from two calls never share card objects.
        List<CreatureCard> out = new ArrayList<>();
        out.addAll(humans.buildDeck());
        out.addAll(archangels.buildDeck());
        out.addAll(egyptianGods.buildDeck());
        out.addAll(fiends.buildDeck());
        out.addAll(netzach.buildDeck());
        out.addAll(undead.buildDeck());
        out.addAll(demons.buildDeck());
        out.addAll(angels.buildDeck());
        out.addAll(yesod.buildDeck());
        out.addAll(enochians.buildDeck());
        out.addAll(golems.buildDeck());
        out.addAll(norse.buildDeck());
        out.addAll(goblins.buildDeck());
        return out;
    }

    /**
     * The creatures that other cards summon, once each at the Epic, Legendary and Godlike ranks.
     */
    public List<CreatureCard> summonedCreatures() {
        List<CreatureCard> out = new ArrayList<>();
        // Output is grouped by rank, not by creature. Each pass adds one of each summon plus
        // whatever ImpSeed.oneOfEach returns for that rank.
        for (CardRank rank : List.of(CardRank.EPIC, CardRank.LEGENDARY, CardRank.GODLIKE)) {
            out.add(UndeadSeed.skeletonAxeman(rank));
            out.add(UndeadSeed.skeletonKnight(rank));
            out.add(UndeadSeed.skeletonGiant(rank));
            out.add(YesodSeed.astralSerpent(rank));
            out.add(DemonSeed.astarteGuard(rank));
            out.add(EgyptianGodSeed.apepSoldier(rank));
            out.add(FiendSeed.fiendPortal(rank));
            out.addAll(ImpSeed.oneOfEach(rank));
        }
        return out;
    }

    /** All hand-authored spell cards. */
    public List<SpellCard> allSpells() {
        // Returns a new list on each call, so callers can modify it without touching the source
        // list. The spell objects themselves are shared.
        return new ArrayList<>(MythosSkillCards.all());
    }

    /** Everything — creatures then spells. */
    public List<Card> allCards() {
        // Summoned creatures are not part of this list. The creatures are rebuilt on every call
        // through allCreatures().
        List<Card> out = new ArrayList<>();
        out.addAll(allCreatures());
        out.addAll(allSpells());
        return out;
    }
}

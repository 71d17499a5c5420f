package org.example.kardgame.gameplay.service;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Random;

import org.example.kardgame.gameplay.model.card.Card;
import org.example.kardgame.gameplay.model.card.CreatureCard;
import org.example.kardgame.gameplay.model.card.MythosSpellCard;
import org.example.kardgame.gameplay.model.enums.CardRank;
import org.example.kardgame.gameplay.model.spell.mythos.SkillCatalog;
import org.example.kardgame.gameplay.model.spell.mythos.SkillDef;
import org.springframework.stereotype.Component;

/**
 * Every {@link SkillDef} as a card at every rank it exists at. Also installs the copier and
 * reranker hooks on {@link MythosSpellCard}, both resolved against the card catalog.
 */
@Component
public class MythosSkillCards {

    /**
     * Installing the hooks is a side effect of creating this bean. They are static, so the most
     * recently built instance decides which catalog they search.
     */
    public MythosSkillCards(CardCatalog catalog) {
        // Only creature cards can be copied, and anything else yields null. The result is the
        // object found in allCreatures(), not a new card.
        MythosSpellCard.copier = card -> card instanceof CreatureCard cc
                ? print(catalog, cc, cc.getRank()) : null;
        MythosSpellCard.reranker = (card, rank) -> print(catalog, card, rank);
    }

    /** The catalog card matching {@code like} by name and race at {@code rank}, or null. */
    private static CreatureCard print(CardCatalog catalog, CreatureCard like, CardRank rank) {
        for (CreatureCard c : catalog.allCreatures()) {
            // The first match wins. Null means no catalog card has that name, race and rank.
            if (c.getName().equals(like.getName()) && c.getRace() == like.getRace() && c.getRank() == rank) return c;
        }
        return null;
    }

    /** One card per skill per rank, ordered by skill class, then name. */
    public static List<MythosSpellCard> all() {
        List<MythosSpellCard> out = new ArrayList<>();
        for (SkillDef d : SkillCatalog.all().stream()
                .sorted(Comparator.comparing((SkillDef d) -> d.cls().ordinal()).thenComparing(SkillDef::name)).toList()) {
            for (CardRank r : d.ranks()) out.add(new MythosSpellCard(d, r));
        }
        return out;
    }

    /**
     * Up to {@code count} distinct skills, each at a random one of its ranks. Skills without any
     * rank are skipped.
     */
    public static List<Card> sample(int count, Random rnd) {
        List<SkillDef> defs = new ArrayList<>(SkillCatalog.all());
        // Shuffling with the caller's Random makes the pick repeatable for a given seed.
        Collections.shuffle(defs, rnd);
        List<Card> out = new ArrayList<>();
        for (SkillDef d : defs) {
            // Checked before adding, so the result never exceeds count, and a count of 0 or less
            // gives an empty list.
            if (out.size() >= count) break;
            List<CardRank> ranks = d.ranks();
            if (!ranks.isEmpty()) out.add(new MythosSpellCard(d, ranks.get(rnd.nextInt(ranks.size()))));
        }
        return out;
    }

    /** One specific skill at one specific rank. Null if the skill is unknown or that rank
     *  doesn't exist for it. */
    public static MythosSpellCard build(String id, CardRank rank) {
        SkillDef d = SkillCatalog.get(id);
        return d != null && d.existsAt(rank) ? new MythosSpellCard(d, rank) : null;
    }
}

package org.example.kardgame.gameplay.view;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.example.kardgame.gameplay.model.card.Card;
import org.example.kardgame.gameplay.model.card.CreatureCard;
import org.example.kardgame.gameplay.model.enums.CardRank;
import org.example.kardgame.gameplay.service.ArchangelSeed;
import org.example.kardgame.gameplay.service.HumanSeed;
import org.example.kardgame.gameplay.service.MythosSkillCards;
import org.junit.jupiter.api.Test;

/** CardText on real catalogue cards. */
class CardTextTest {

    @Test
    void creatureListsItsAbilitiesWithNumbersMarked() {
        CreatureCard card = new HumanSeed().buildDeck().stream()
                .filter(c -> c.getName().equals("Heavy Crossbowman")).findFirst().orElseThrow();
        CardText.Entry e = CardText.forCard(card).entries().get(0);

        assertEquals("Heavy Bolt", e.title());
        assertFalse(e.clause());
        assertTrue(e.body().contains("\u00012\u0002"), e.body());
        assertEquals(card.getSpecialAbilities().get(0).getDescription(), CardText.plain(e.body()));
    }

    @Test
    void ascendedEliteShowsItsUnlockedClause() {
        CreatureCard gabriel = new ArchangelSeed().buildDeck().stream()
                .filter(c -> c.getName().equals("Gabriel") && c.getRank() == CardRank.EPIC)
                .findFirst().orElseThrow();
        assertTrue(CardText.forCard(gabriel).entries().stream().noneMatch(CardText.Entry::clause));

        gabriel.ascend(3);
        CardText.Entry clause = CardText.forCard(gabriel).entries().stream()
                .filter(CardText.Entry::clause).findFirst().orElseThrow();
        assertEquals("Dream Message", clause.title());
        assertEquals("Lunar Tide: On placement, he also draws a card.", clause.body());
    }

    @Test
    void spellIsItsDescription() {
        Card spell = MythosSkillCards.all().stream()
                .filter(c -> c.getName().equals("Clean Break")).findFirst().orElseThrow();
        CardText.Info info = CardText.forCard(spell);

        assertNull(info.label());
        CardText.Entry e = info.entries().get(0);
        assertNull(e.title());
        assertFalse(e.clause());
        assertTrue(e.body().contains("\u00012\u0002"), e.body());
        assertEquals(spell.getDescription(), CardText.plain(e.body()));
    }
}

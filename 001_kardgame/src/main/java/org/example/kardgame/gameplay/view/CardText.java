package org.example.kardgame.gameplay.view;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

import org.example.kardgame.gameplay.model.ability.SpecialAbility;
import org.example.kardgame.gameplay.model.ascension.Grant;
import org.example.kardgame.gameplay.model.card.Card;
import org.example.kardgame.gameplay.model.card.CreatureCard;
import org.example.kardgame.gameplay.model.card.MythosSpellCard;
import org.example.kardgame.gameplay.model.card.SpellCard;

/**
 * A card's written text, built from its own model: a creature's special abilities and the
 * ascension clauses its level has unlocked, or a spell's description. Numbers sit between a
 * U+0001 marker (highlight on) and a U+0002 marker (highlight off); the views draw the
 * highlighted part in the card's rank colour.
 */
public final class CardText {

    private static final char HI = '\u0001';
    private static final char LO = '\u0002';
    /** A number as read on a card: "2", "+1", "−1", "10%", "1x3". No spaces, so a wrap never splits it. */
    private static final Pattern NUMBER = Pattern.compile("[+\u2212]?\\d+(?:x\\d+)?%?");

    private CardText() {}

    /**
     * The written text. {@code label} would replace the card's type line; the model has no such
     * line, so it is null and the views keep their own.
     */
    public record Info(String label, List<Entry> entries) {}

    /** One titled (or untitled) paragraph; {@code clause} marks an unlocked ascension clause. */
    public record Entry(String title, String body, boolean clause) {}

    /** The card's written text, or null when it has nothing written. */
    public static Info forCard(Card card) {
        if (card == null) return null;
        List<Entry> entries = new ArrayList<>();
        if (card instanceof CreatureCard cc) {
            for (SpecialAbility a : cc.getSpecialAbilities()) {
                if (a != null && !blank(a.getDescription())) {
                    entries.add(new Entry(a.getName(), mark(a.getDescription()), false));
                }
            }
            // Whole-ability unlocks show up among the abilities above; only clauses are listed.
            for (Grant.Unlock u : cc.getAscensionBonus().unlocks()) {
                if (u.clause() != null && !blank(u.text())) {
                    entries.add(new Entry(u.clause(), u.ability() + ": " + mark(sentence(u.text())), true));
                }
            }
        } else if (card instanceof SpellCard && !blank(card.getDescription())) {
            entries.add(new Entry(null, mark(card.getDescription()), false));
            // The detail panel only adds a skill's target line when nothing is written, so keep it.
            if (card instanceof MythosSpellCard skill) {
                String rule = skill.getDef().pickRule();
                entries.add(new Entry(skill.getDef().target().hint(),
                        rule == null ? "" : "The target: " + mark(rule) + ".", false));
            }
        }
        return entries.isEmpty() ? null : new Info(null, List.copyOf(entries));
    }

    /** {@code text} without its highlight markers: what the player actually reads. */
    public static String plain(String text) {
        if (text == null || (text.indexOf(HI) < 0 && text.indexOf(LO) < 0)) return text;
        return text.replace(String.valueOf(HI), "").replace(String.valueOf(LO), "");
    }

    /** Wraps every number in the highlight markers. */
    private static String mark(String text) {
        return NUMBER.matcher(text).replaceAll(m -> HI + m.group() + LO);
    }

    /** Capitalised, with a closing full stop. */
    private static String sentence(String text) {
        String s = Character.toUpperCase(text.charAt(0)) + text.substring(1);
        return s.endsWith(".") ? s : s + ".";
    }

    private static boolean blank(String s) {
        return s == null || s.isBlank();
    }
}

package org.example.kardgame.gameplay.model.combat;

import java.util.Map;

import org.example.kardgame.dev.DevSettings;
import org.example.kardgame.gameplay.model.card.CreatureCard;
import org.example.kardgame.gameplay.model.enums.PlayerId;
import org.example.kardgame.gameplay.model.enums.races.CreatureRace;
import org.example.kardgame.gameplay.model.spell.mythos.SkillClass;

/**
 * The local player's bonuses by creature race and by skill class, as last set. They apply only to
 * {@link PlayerId#PLAYER_1} and never in an online match.
 */
public final class RepBonus {

    /**
     * Each table is swapped whole through a volatile field, so readers see a complete map, either
     * old or new.
     */
    private static volatile Map<CreatureRace, Double> race  = Map.of();
    private static volatile Map<SkillClass, Double>  cls   = Map.of();

    private RepBonus() {}

    /** Replaces both bonus tables with copies of the given maps. */
    public static void set(Map<CreatureRace, Double> byRace, Map<SkillClass, Double> byClass) {
        // Map.copyOf throws NullPointerException for a null map, key or value. Later changes to
        // the caller's maps do not reach these tables.
        race = Map.copyOf(byRace);
        cls  = Map.copyOf(byClass);
    }

    /** The bonus for a card's race (0 if none, and always 0 in an online match). */
    public static double of(CreatureCard card) {
        if (DevSettings.onlineMatch()) return 0;
        // Cards of any seat other than PLAYER_1 always get 0.
        if (card == null || card.getOwnerId() != PlayerId.PLAYER_1 || card.getRace() == null) return 0;
        return race.getOrDefault(card.getRace(), 0.0);
    }

    /** The bonus for a skill class cast by {@code caster} (0 if none, and always 0 in an online match). */
    public static double of(PlayerId caster, SkillClass skillClass) {
        if (DevSettings.onlineMatch()) return 0;
        if (caster != PlayerId.PLAYER_1 || skillClass == null) return 0;
        // A race or class missing from the table gets 0.0.
        return cls.getOrDefault(skillClass, 0.0);
    }
}

/*
 * Maps one spell definition row of spell_cards. There is no public constructor and no setters, so
 * the persistence provider fills the fields when it loads a row. The fields cover identity,
 * description, cooldown, rarity and the elite flag, plus the casting data: spell type, the class
 * allowed to cast it, target range, and the area and self-cast options.
 */
package org.example.kardgame.gameplay.entity;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.EnumType;
import jakarta.persistence.Enumerated;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.Table;

import org.example.kardgame.gameplay.model.enums.CardRank;
import org.example.kardgame.gameplay.model.enums.PlayerClass;
import org.example.kardgame.gameplay.model.enums.SpellType;

/**
 * One row of the {@code spell_cards} table — the JPA side of a spell. Holds the
 * identity (id, name), flavor (description) and battle tuning (cooldown, rarity)
 * plus how the engine casts it (spell type, required class, targeting).
 */
@Entity
@Table(name = "spell_cards")
public class SpellCardEntity {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    /**
     * The name is unique and non-null, so it identifies a spell just as well as the id does.
     */
    @Column(nullable = false, unique = true, length = 100)
    private String name;

    @Column(nullable = false, columnDefinition = "TEXT")
    private String description;

    @Column(nullable = false)
    private int cooldown;

    /**
     * The rarity is stored as the enum constant's name, so renaming a CardRank constant leaves
     * existing rows unreadable. COMMON is only the value before the provider overwrites it with
     * the stored column.
     */
    @Enumerated(EnumType.STRING)
    @Column(name = "rarity", nullable = false)
    private CardRank rarity = CardRank.COMMON;

    @Column(name = "is_elite", nullable = false)
    private boolean elite = false;

    @Enumerated(EnumType.STRING)
    @Column(name = "spell_type", nullable = false)
    private SpellType spellType;

    /**
     * This is also stored by enum name. Because the column is non-null, every spell names exactly
     * one required class.
     */
    @Enumerated(EnumType.STRING)
    @Column(name = "required_class", nullable = false)
    private PlayerClass requiredClass;

    @Column(name = "target_range", nullable = false)
    private int targetRange;

    /**
     * Area, radius and self-cast start off or at zero for a fresh instance. A loaded row replaces
     * these with its stored columns.
     */
    @Column(name = "is_aoe", nullable = false)
    private boolean aoe = false;

    @Column(name = "aoe_radius", nullable = false)
    private int aoeRadius = 0;

    @Column(name = "is_self_cast", nullable = false)
    private boolean selfCast = false;

    protected SpellCardEntity() {
        // required by JPA
    }

    public Long getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getDescription() {
        return description;
    }

    public int getCooldown() {
        return cooldown;
    }

    public CardRank getRarity() {
        return rarity;
    }

    public boolean isElite() {
        return elite;
    }

    public SpellType getSpellType() {
        return spellType;
    }

    public PlayerClass getRequiredClass() {
        return requiredClass;
    }

    public int getTargetRange() {
        return targetRange;
    }

    public boolean isAoe() {
        return aoe;
    }

    public int getAoeRadius() {
        return aoeRadius;
    }

    public boolean isSelfCast() {
        return selfCast;
    }
}

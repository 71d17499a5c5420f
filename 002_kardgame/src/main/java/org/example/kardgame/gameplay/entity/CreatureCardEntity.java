/*
 * Maps one stored creature card to a table row plus an ordered side table of ability names. JPA
 * uses field access because the annotations sit on the fields, and with no setters only JPA fills
 * them. Unlike archangels, many creatures may share a race.
 */
package org.example.kardgame.gameplay.entity;

import jakarta.persistence.CollectionTable;
import jakarta.persistence.Column;
import jakarta.persistence.ElementCollection;
import jakarta.persistence.Entity;
import jakarta.persistence.EnumType;
import jakarta.persistence.Enumerated;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.JoinColumn;
import jakarta.persistence.OrderColumn;
import jakarta.persistence.Table;

import java.util.ArrayList;
import java.util.List;

import org.example.kardgame.gameplay.model.enums.CardRank;
import org.example.kardgame.gameplay.model.enums.races.CreatureRace;

/**
 * One row of the {@code creature_cards} table — the JPA side of a creature: its identity, base
 * stats before rarity scaling, and its ability names in stored order.
 */
@Entity
@Table(name = "creature_cards")
public class CreatureCardEntity {

    /**
     * The database assigns this through an identity column, so it is null until inserted.
     */
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    /**
     * Unique and at most 100 characters, so a duplicate name fails on insert.
     */
    @Column(nullable = false, unique = true, length = 100)
    private String name;

    @Column(nullable = false, columnDefinition = "TEXT")
    private String description;

    @Column(nullable = false)
    private int cooldown;

    /**
     * Stored by constant name; starts as COMMON before a row is loaded.
     */
    @Enumerated(EnumType.STRING)
    @Column(name = "rarity", nullable = false)
    private CardRank rarity = CardRank.COMMON;

    @Column(name = "is_elite", nullable = false)
    private boolean elite = false;

    /**
     * Stored by name and not unique, so any number of creatures can share one race.
     */
    @Enumerated(EnumType.STRING)
    @Column(nullable = false)
    private CreatureRace race;

    @Column(nullable = false)
    private int health;

    @Column(nullable = false)
    private int damage;

    /**
     * The field range lives in the attack_range column.
     */
    @Column(name = "attack_range", nullable = false)
    private int range;

    @Column(nullable = false)
    private int movement;

    /**
     * Each ability name is a row in creature_card_abilities keyed by card_id. The position column
     * keeps the list order, so the first ability loaded is the first one stored.
     */
    @ElementCollection
    @CollectionTable(name = "creature_card_abilities", joinColumns = @JoinColumn(name = "card_id"))
    @OrderColumn(name = "position")
    @Column(name = "ability", nullable = false)
    private List<String> abilities = new ArrayList<>();

    /**
     * Protected no-argument constructor so JPA can build an empty instance to fill.
     */
    protected CreatureCardEntity() {
        // required by JPA
    }

    public Long getId() { return id; }
    public String getName() { return name; }
    public String getDescription() { return description; }
    public int getCooldown() { return cooldown; }
    public CardRank getRarity() { return rarity; }
    public boolean isElite() { return elite; }
    public CreatureRace getRace() { return race; }
    public int getHealth() { return health; }
    public int getDamage() { return damage; }
    public int getRange() { return range; }
    public int getMovement() { return movement; }
    /**
     * This returns the mapped list itself, so changing it on a managed entity changes the stored
     * abilities.
     */
    public List<String> getAbilities() { return abilities; }
}

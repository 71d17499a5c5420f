/*
 * Maps one stored archangel card to a table row. Field-level annotations give JPA field access,
 * and no setters exist, so only JPA fills the fields; code elsewhere reads them through the
 * getters.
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
import org.example.kardgame.gameplay.model.enums.races.Archangel;

/**
 * One row of the {@code archangel_cards} table — the JPA side of an archangel: its identity, base
 * stats before rarity scaling, and which archangel it is (that picks its ability).
 */
@Entity
@Table(name = "archangel_cards")
public class ArchangelCardEntity {

    /**
     * The database assigns this through an identity column, so it is null until the row is
     * inserted.
     */
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    /**
     * Names are unique and at most 100 characters, so a second card with the same name fails on
     * insert.
     */
    @Column(nullable = false, unique = true, length = 100)
    private String name;

    @Column(nullable = false, columnDefinition = "TEXT")
    private String description;

    @Column(nullable = false)
    private int cooldown;

    /**
     * Stored by constant name. A new entity starts as COMMON unless JPA loads another value.
     */
    @Enumerated(EnumType.STRING)
    @Column(name = "rarity", nullable = false)
    private CardRank rarity = CardRank.COMMON;

    @Column(name = "is_elite", nullable = false)
    private boolean elite = false;

    @Column(nullable = false)
    private int health;

    @Column(nullable = false)
    private int damage;

    /**
     * The field range is kept in the attack_range column.
     */
    @Column(name = "attack_range", nullable = false)
    private int range;

    @Column(nullable = false)
    private int movement;

    /**
     * Unique, so each Archangel constant can back at most one row. It is stored by name, so
     * renaming a constant orphans its row.
     */
    @Enumerated(EnumType.STRING)
    @Column(nullable = false, unique = true)
    private Archangel archangel;

    /**
     * Protected so only JPA and subclasses can create an empty instance to load a row into.
     */
    protected ArchangelCardEntity() {
        // required by JPA
    }

    public Long getId() { return id; }
    public String getName() { return name; }
    public String getDescription() { return description; }
    public int getCooldown() { return cooldown; }
    public CardRank getRarity() { return rarity; }
    public boolean isElite() { return elite; }
    public int getHealth() { return health; }
    public int getDamage() { return damage; }
    public int getRange() { return range; }
    public int getMovement() { return movement; }
    public Archangel getArchangel() { return archangel; }
}

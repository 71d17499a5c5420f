/*
 * JPA entity holding a player's City Hall level and a per-day levy counter. The counter is stored
 * as a single day plus a count, so levied() rolls it over by first reading leviesOn() for the new
 * day. levelUp() clamps at CityHallLevels.MAX.
 */
package org.example.kardgame.cityhall.model;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.Table;

import java.time.LocalDate;

/**
 * One player's City Hall: its level, and how many levies were made on the day of the last levy.
 * Recording a levy on a new day starts that day's count afresh.
 */
@Entity
@Table(name = "city_hall")
public class CityHallState {

    @Id @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    @Column(name = "owner_id", nullable = false, unique = true)
    private Long ownerId;

    /**
     * Starts at 1, since taxGold and taxCrystals give 0 at level 0.
     */
    @Column(name = "level", nullable = false)
    private int level = 1;

    /**
     * Null until the first levy; day.equals(null) is false, so leviesOn reports 0 for every day.
     */
    @Column(name = "levy_day")
    private LocalDate levyDay;

    @Column(name = "levies", nullable = false)
    private int levies;

    /**
     * No-argument constructor for JPA; it leaves ownerId null.
     */
    protected CityHallState() {}

    public CityHallState(Long ownerId) { this.ownerId = ownerId; }

    public Long getOwnerId() { return ownerId; }

    public int getLevel() { return level; }

    /** Levies made on the given day; 0 for any other day. */
    public int leviesOn(LocalDate day) { return day.equals(levyDay) ? levies : 0; }

    /** One levy was drawn on {@code day}: that day's count, and no other day's. */
    public void levied(LocalDate day) {
        // Reading leviesOn first resets the count when day differs from levyDay: with levies 2 on
        // day D, a levy on the next day sets levies to 1, not 3.
        levies = leviesOn(day) + 1;
        levyDay = day;
    }

    /** One level higher, capped at {@link CityHallLevels#MAX}. */
    public void levelUp() { level = Math.min(CityHallLevels.MAX, level + 1); }
}

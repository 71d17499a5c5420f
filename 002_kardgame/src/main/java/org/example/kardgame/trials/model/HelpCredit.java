/*
 * Persists one credited help as a JPA entity row. All fields are set once through the full
 * constructor and read back through getters, with no setters. The table is indexed on week, and on
 * helper together with day, for lookups along those keys.
 */
package org.example.kardgame.trials.model;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.EnumType;
import jakarta.persistence.Enumerated;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.Index;
import jakarta.persistence.Table;

import java.time.LocalDate;

/**
 * One credited help: a helper joined or lent to a leader's trial, worth some points on a given day
 * and week.
 */
@Entity
@Table(name = "trials_help_credit", indexes = {
        @Index(name = "idx_help_week", columnList = "week"),
        @Index(name = "idx_help_helper_day", columnList = "helper, day")})
public class HelpCredit {

    /** How the helper helped. */
    public enum Kind { JOINED, LENT }

    // The database assigns the id from an identity column on insert, so it stays null until the
    // row is persisted.
    @Id @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    @Column(name = "helper", nullable = false)
    private String helper;
    @Column(name = "leader", nullable = false)
    private String leader;
    @Column(name = "day", nullable = false)
    private LocalDate day;
    @Column(name = "week", nullable = false)
    private String week;
    @Column(name = "points", nullable = false)
    private int points;
    // Kind is stored by its name, so renaming JOINED or LENT would strand existing rows, while
    // reordering the constants would not.
    @Enumerated(EnumType.STRING)
    @Column(name = "kind", nullable = false)
    private Kind kind;
    /** The stage the help reached. */
    @Column(name = "stage", nullable = false)
    private int stage;

    // JPA needs this no-argument constructor to load rows; being protected steers callers to the
    // full constructor.
    protected HelpCredit() {}

    // No checks are made here; the nullable = false mappings act only when the row is written.
    public HelpCredit(String helper, String leader, LocalDate day, String week, int points, Kind kind, int stage) {
        this.helper = helper;
        this.leader = leader;
        this.day = day;
        this.week = week;
        this.points = points;
        this.kind = kind;
        this.stage = stage;
    }

    public String getHelper() { return helper; }
    public String getLeader() { return leader; }
    public LocalDate getDay() { return day; }

    public String getWeek() { return week; }
    public int getPoints() { return points; }
    public Kind getKind() { return kind; }
    public int getStage() { return stage; }
}

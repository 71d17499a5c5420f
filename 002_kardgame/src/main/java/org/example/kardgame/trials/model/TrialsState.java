package org.example.kardgame.trials.model;

import jakarta.persistence.CollectionTable;
import jakarta.persistence.Column;
import jakarta.persistence.ElementCollection;
import jakarta.persistence.Entity;
import jakarta.persistence.FetchType;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.JoinColumn;
import jakarta.persistence.MapKeyColumn;
import jakarta.persistence.Table;

import java.time.LocalDate;
import java.util.HashMap;
import java.util.Map;

/** Per-player Trials state: daily runs, lending, weekly settlement and milestones. */
@Entity
@Table(name = "trials_state")
public class TrialsState {

    @Id @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    /**
     * Unique, so each player has exactly one state row.
     */
    @Column(name = "username", nullable = false, unique = true)
    private String username;

    /** The day runsUsed counts for; another day reads as zero runs used. */
    @Column(name = "runs_day")
    private LocalDate runsDay;
    @Column(name = "runs_used", nullable = false)
    private int runsUsed;

    @Column(name = "lending", nullable = false)
    private boolean lending;
    /**
     * Loaded eagerly along with the state row.
     */
    @ElementCollection(fetch = FetchType.EAGER)
    @CollectionTable(name = "trials_lent_cards", joinColumns = @JoinColumn(name = "state_id"))
    @MapKeyColumn(name = "card_key")
    @Column(name = "copies")
    private Map<String, Integer> lentDeck = new HashMap<>();
    @Column(name = "borrowed_day")
    private LocalDate borrowedDay;

    /** The week key already settled. */
    @Column(name = "settled_week")
    private String settledWeek;

    /** The week the milestone bits below belong to; a new week restarts them. */
    @Column(name = "milestone_week")
    private String milestoneWeek;
    /** Bit i set: milestone i has been claimed this week. */
    @Column(name = "milestones", nullable = false)
    private int milestones;

    protected TrialsState() {}

    public TrialsState(String username) { this.username = username; }

    public String getUsername() { return username; }

    // ---- daily allotments ----------------------------------------------------

    /** Rewarded runs spent on the given day. */
    public int runsUsedOn(LocalDate day) {
        // A fresh state has a null runsDay, so every day reads as zero runs. A null day throws.
        return day.equals(runsDay) ? runsUsed : 0;
    }

    public void usedRun(LocalDate day) {
        // Reading through runsUsedOn before moving runsDay makes the first run of a new day count
        // as 1, not yesterday's total + 1.
        runsUsed = runsUsedOn(day) + 1;
        runsDay = day;
    }

    // ---- lending -------------------------------------------------------------

    public boolean isLending() { return lending; }
    public void setLending(boolean lending) { this.lending = lending; }
    /**
     * This is the live persisted map, so changes made through it are saved with the state.
     */
    public Map<String, Integer> getLentDeck() { return lentDeck; }
    public void setLentDeck(Map<String, Integer> cards) {
        // Clearing and refilling keeps the same map instance JPA tracks. Passing getLentDeck()
        // back in leaves it empty, because clear runs first.
        lentDeck.clear();
        lentDeck.putAll(cards);
    }
    public LocalDate getBorrowedDay() { return borrowedDay; }
    public void setBorrowedDay(LocalDate day) { this.borrowedDay = day; }

    // ---- settlement + milestones ---------------------------------------------

    public String getSettledWeek() { return settledWeek; }
    public void setSettledWeek(String week) { this.settledWeek = week; }

    /** Whether the milestone was claimed in the given week; any other week reads as unclaimed. */
    public boolean claimed(String week, int milestone) {
        // Bits 0-3 hold the four milestones. Java masks the shift to five bits, so milestone 32
        // would read bit 0. A null week throws.
        return week.equals(milestoneWeek) && (milestones & (1 << milestone)) != 0;
    }

    public void claim(String week, int milestone) {
        // Claiming in a new week first wipes last week's bits. For example, claiming milestone 2
        // then leaves milestones at 4.
        if (!week.equals(milestoneWeek)) {
            milestoneWeek = week;
            milestones = 0;
        }
        milestones |= 1 << milestone;
    }
}

/*
 * JPA entity for one player-written note, stored in feedback_notes with an index on creation time.
 * The constructor stamps createdAt with the current instant and leaves handled false. After that,
 * only handled can change, through setHandled. Kind separates feedback from reports, and for a
 * report the Reason's constant name is stored in topic as text.
 */
package org.example.kardgame.feedback.model;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.EnumType;
import jakarta.persistence.Enumerated;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.Index;
import jakarta.persistence.Table;

import java.time.Instant;

/**
 * A note from a player: either feedback to the developers, or a report against another player.
 */
@Entity
@Table(name = "feedback_notes", indexes = @Index(name = "ix_feedback_created", columnList = "created_at"))
public class FeedbackNote {

    public enum Kind { FEEDBACK, REPORT }

    /**
     * displayName is the readable label, while the constant name is what goes into topic, so
     * renaming a constant leaves older rows holding the old name.
     */
    public enum Reason {
        OFFENSIVE_NAME("Offensive name"), ABUSIVE_CHAT("Abusive chat"), CHEATING("Cheating"),
        LEAVING_BATTLES("Leaving battles"), OTHER("Something else");
        private final String displayName;
        Reason(String displayName) { this.displayName = displayName; }
        public String displayName() { return displayName; }
    }

    @Id @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    /**
     * Stored by name, not ordinal, so reordering Kind constants keeps existing rows valid; names
     * must fit in 16 characters.
     */
    @Enumerated(EnumType.STRING) @Column(nullable = false, length = 16)
    private Kind kind;

    /** Who wrote the note. */
    @Column(nullable = false, length = 64)
    private String author;

    /** The reported player; {@code null} for feedback. */
    @Column(length = 64)
    private String about;

    /** {@link Reason#name()} for reports, a category for feedback. */
    @Column(nullable = false, length = 32)
    private String topic;

    /**
     * Length matches FeedbackService.MAX_TEXT, 2000 characters.
     */
    @Column(nullable = false, length = 2000)
    private String text;

    /** Where it was written from; optional. */
    @Column(length = 120)
    private String context;

    /**
     * updatable = false keeps the constructor's timestamp from being changed by later updates.
     */
    @Column(name = "created_at", nullable = false, updatable = false)
    private Instant createdAt;

    @Column(nullable = false)
    private boolean handled;

    /**
     * For JPA only; leaves every field unset.
     */
    protected FeedbackNote() {}

    public FeedbackNote(Kind kind, String author, String about,
                        String topic, String text, String context) {
        this.kind = kind;
        this.author = author;
        this.about = about;
        this.topic = topic;
        this.text = text;
        this.context = context;
        this.createdAt = Instant.now();
    }

    public Long getId()        { return id; }
    public Kind getKind()      { return kind; }
    public String getAuthor()  { return author; }
    public String getAbout()   { return about; }
    public String getTopic()   { return topic; }
    public String getText()    { return text; }
    public String getContext() { return context; }
    public Instant getCreatedAt() { return createdAt; }
    public boolean isHandled() { return handled; }
    public void setHandled(boolean handled) { this.handled = handled; }
}

/*
 * Remote contract for writing feedback and reports and for a curator inbox; the two write calls
 * answer with an Outcome, and @Me names the acting user.
 */
package org.example.kardgame.feedback.service;

import java.util.List;

import org.example.kardgame.api.Me;
import org.example.kardgame.api.RemoteApi;
import org.example.kardgame.feedback.model.FeedbackNote;

/**
 * Feedback written in-game, reports against players, and the tooling to read them.
 */
@RemoteApi
public interface FeedbackService {

    /**
     * Equal to FeedbackNote's text column length of 2000, so longer text would not fit the stored
     * column.
     */
    int MAX_TEXT = 2000;

    /** Fixed categories for feedback. */
    List<String> TOPICS = List.of(
            "Bug", "Balance", "Cards", "Art and sound", "Multiplayer", "Idea", "Other");

    enum Outcome { SENT, EMPTY, TOO_MANY, NO_SUCH_PLAYER, SELF }

    /** Posts feedback under a topic ({@link #TOPICS}). */
    Outcome sendFeedback(@Me String author, String topic, String text, String context);

    /** Reports {@code about} for {@code reason}, with optional remarks. */
    Outcome report(@Me String author, String about,
                   FeedbackNote.Reason reason, String text, String context);

    // ---- curator tooling ----

    /** Up to {@code limit} notes, unhandled ones only when asked. */
    List<FeedbackNote> inbox(@Me String devUsername, boolean unhandledOnly, int limit);

    /**
     * Marks a note by its id; the boolean also lets a note be put back to unhandled.
     */
    void setHandled(@Me String devUsername, long id, boolean handled);
}

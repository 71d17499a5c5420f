package org.example.standin;

import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.example.kardgame.feedback.model.FeedbackNote;
import org.example.kardgame.feedback.service.FeedbackService;
import org.springframework.stereotype.Component;

/**
 * Stand-in for the game server: {@link FeedbackService} — players' {@link FeedbackNote}s and
 * reports, kept in memory, read and marked by administrators.
 */
@Component
public class FeedbackServiceHandler {
    /** Notes one player may send in an hour. The code base has no such number: the stand-in's choice. */
    static final int PER_HOUR = 10;

    private final Map<Long, FeedbackNote> notes = new LinkedHashMap<>();
    private final Accounts accounts;

    public FeedbackServiceHandler(Accounts accounts) {
        this.accounts = accounts;
    }

    public FeedbackService.Outcome sendFeedback(String author, String topic, String text, String context) {
        if (text == null || text.isBlank()) return FeedbackService.Outcome.EMPTY;
        return post(new FeedbackNote(FeedbackNote.Kind.FEEDBACK, author, null, topic, text, context));
    }

    public FeedbackService.Outcome report(String author, String about, FeedbackNote.Reason reason, String text, String context) {
        Account them = accounts.byName(about);
        if (them == null) return FeedbackService.Outcome.NO_SUCH_PLAYER;
        if (them == Caller.get()) return FeedbackService.Outcome.SELF;
        return post(new FeedbackNote(FeedbackNote.Kind.REPORT, author, them.name(), reason.name(), text, context));
    }

    /** Newest first. */
    public List<FeedbackNote> inbox(String devUsername, boolean unhandledOnly, int limit) {
        curator();
        List<FeedbackNote> all = new ArrayList<>(notes.values());
        Collections.reverse(all);
        return all.stream().filter(n -> !unhandledOnly || !n.isHandled()).limit(limit).toList();
    }

    public void setHandled(String devUsername, long id, boolean handled) {
        curator();
        notes.get(id).setHandled(handled);
    }

    private FeedbackService.Outcome post(FeedbackNote note) {
        if (note.getText().length() > FeedbackService.MAX_TEXT)
            throw new IllegalArgumentException("A note holds at most " + FeedbackService.MAX_TEXT + " characters.");
        Instant hourAgo = Instant.now().minus(Duration.ofHours(1));
        if (notes.values().stream().filter(n -> n.getAuthor().equals(note.getAuthor())
                && n.getCreatedAt().isAfter(hourAgo)).count() >= PER_HOUR)
            return FeedbackService.Outcome.TOO_MANY;
        notes.put(Ids.assign(note).getId(), note);
        return FeedbackService.Outcome.SENT;
    }

    /** The inbox is the administrators' tool. */
    private static void curator() {
        if (!Caller.get().admin) throw new SecurityException("Only an administrator may do that.");
    }
}

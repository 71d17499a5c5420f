/*
 * Checks the feedback service through its client proxy. A player's notes and reports each return
 * an Outcome, and only an administrator may read the shared inbox or mark notes handled. The inbox
 * holds notes from every player, so each read goes through mine.
 */
package org.example.kardgame.playtest;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.IOException;
import java.util.List;

import org.example.kardgame.StandIn;
import org.example.kardgame.auth.controller.AuthController;
import org.example.kardgame.feedback.model.FeedbackNote;
import org.example.kardgame.feedback.service.FeedbackService;
import org.example.kardgame.feedback.service.FeedbackService.Outcome;
import org.example.kardgame.net.RemoteApis;
import org.junit.jupiter.api.Test;

/** Feedback and reports sent by players, read and marked in an administrator's inbox. */
class FeedbackTest {
    private final FeedbackService feedback = RemoteApis.proxy(FeedbackService.class);
    private static final String WHERE = "Playtest menu, client 1.0.5";

    @Test
    void feedbackAndAReportShowInAnAdministratorsInbox() throws IOException {
        // The test uses the name that signUp returns, not the literal it asked for, because
        // signing up twice with one name gives two players.
        String rude = StandIn.signUp("rude").getUsername();
        String me = StandIn.signUp("tester").getUsername();
        // Text made only of spaces counts as empty. The reports below send empty text and still
        // come back SENT.
        assertEquals(Outcome.EMPTY, feedback.sendFeedback(me, "Bug", "  ", WHERE));
        assertEquals(Outcome.SENT, feedback.sendFeedback(me, "Bug", "The shop button sticks.", WHERE));
        assertEquals(Outcome.NO_SUCH_PLAYER, feedback.report(me, "nobody at all", FeedbackNote.Reason.CHEATING, "", WHERE));
        assertEquals(Outcome.SELF, feedback.report(me, me, FeedbackNote.Reason.CHEATING, "", WHERE));
        assertEquals(Outcome.SENT, feedback.report(me, rude, FeedbackNote.Reason.ABUSIVE_CHAT, "", WHERE));
        // A player who is not an administrator gets a SecurityException, not an empty list.
        assertThrows(SecurityException.class, () -> feedback.inbox(me, true, 200));

        new AuthController().register("admin", "secret");
        // True lists only unhandled notes. The report was sent last and is expected at index 0, so
        // the inbox lists newest first.
        List<FeedbackNote> open = mine(feedback.inbox("admin", true, 200), me);
        assertEquals(2, open.size());
        assertEquals(FeedbackNote.Kind.REPORT, open.get(0).getKind());
        assertEquals(rude, open.get(0).getAbout());
        assertEquals("The shop button sticks.", open.get(1).getText());
        feedback.setHandled("admin", open.get(0).getId(), true);
        // Marking the report handled drops it from the open view, but false still lists both
        // notes.
        assertEquals(1, mine(feedback.inbox("admin", true, 200), me).size());
        assertEquals(2, mine(feedback.inbox("admin", false, 200), me).size());
    }

    @Test
    void aPlayerSendingManyNotesInAnHourIsAskedToWait() {
        String me = StandIn.signUp("chatty").getUsername();
        Outcome last = feedback.sendFeedback(me, "Idea", "One more idea.", WHERE);
        assertEquals(Outcome.SENT, last);
        // Sends up to 100 more notes and stops at the first that isn't SENT. The cap must
        // therefore be reached within 101 notes, or the final check fails.
        for (int i = 0; i < 100 && last == Outcome.SENT; i++) last = feedback.sendFeedback(me, "Idea", "One more idea.", WHERE);
        assertEquals(Outcome.TOO_MANY, last);
    }

    /**
     * Keeps only this author's notes, so notes left by other tests or players can't change the
     * counts.
     */
    private static List<FeedbackNote> mine(List<FeedbackNote> notes, String author) {
        return notes.stream().filter(n -> n.getAuthor().equals(author)).toList();
    }
}

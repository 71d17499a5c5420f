/*
 * Builds three popups on ScenePopup: a feedback form, a form for reporting a player, and an admin
 * inbox that lists stored notes. Each remote call goes through a FeedbackService proxy fetched
 * from RemoteApis and carries the session's username. Toggle rows and the inbox list are redrawn
 * by a Runnable held in a one-element array, so button handlers can re-run the very lambda that
 * created them; the current pick lives in a matching one-element array. A RuntimeException from a
 * call becomes a status line in the forms and a notice in the inbox list, while the service's
 * Outcome picks the message through a switch. Small shared helpers cut text to length, restyle
 * status labels and center rows of buttons.
 */
package org.example.kardgame.playtest;

import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.List;

import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.scene.layout.FlowPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;

import org.example.kardgame.chat.view.ScenePopup;
import org.example.kardgame.feedback.model.FeedbackNote;
import org.example.kardgame.feedback.service.FeedbackService;
import org.example.kardgame.net.RemoteApis;
import org.example.kardgame.net.ServerSession;
import org.example.kardgame.ui.ForgeTheme;

/**
 * Three dialogs for the playtest: feedback to the developers, reporting another player, and
 * (for admins) the feedback inbox. Each opens in a {@link ScenePopup}.
 */
public final class FeedbackDialogs {

    /**
     * Formats note times in the machine's default time zone as day, short month, then 24-hour
     * time, so a note from 14:05 on the third of March local time shows as "3 Mar 14:05".
     */
    private static final DateTimeFormatter WHEN =
            DateTimeFormatter.ofPattern("d MMM HH:mm").withZone(ZoneId.systemDefault());

    /**
     * Everything here is static, so the class is never instantiated.
     */
    private FeedbackDialogs() {
    }

    private static FeedbackService api() {
        // A proxy is asked for on every call; nothing is cached in this class.
        return RemoteApis.proxy(FeedbackService.class);
    }

    /** Which screen the tester was on, plus the client version. */
    private static String context(String screen) {
        // With screen "Playtest menu" this gives "Playtest menu, client " followed by the client
        // version; with null the result starts at "client ".
        return (screen == null ? "" : screen + ", ") + "client " + ServerSession.clientVersion();
    }

    // ---------------------------------------------------------------------- feedback

    /**
     * @param screen which screen the tester came from, stored with the note; may be {@code null}
     */
    public static void feedback(String screen) {
        ScenePopup popup = new ScenePopup();
        popup.useForgeLook();
        popup.setTitle("Feedback");

        // The note's topic, picked with toggle buttons.
        final String[] topic = {FeedbackService.TOPICS.get(0)};
        FlowPane topics = new FlowPane(6, 6);
        topics.setAlignment(Pos.CENTER);
        // Each click stores the new topic and then rebuilds every button, so exactly one toggle
        // shows as selected; the array lets the lambda refer to itself.
        Runnable[] paint = new Runnable[1];
        paint[0] = () -> {
            topics.getChildren().clear();
            for (String t : FeedbackService.TOPICS) {
                Button b = ForgeTheme.toggle(new Button(t), t.equals(topic[0]));
                b.setOnAction(e -> {
                    topic[0] = t;
                    paint[0].run();
                });
                topics.getChildren().add(b);
            }
        };
        paint[0].run();

        TextArea text = new TextArea();
        text.setWrapText(true);
        text.setPromptText("What happened, or what would make the game better? For a bug: "
                + "what you did, and what you saw.");
        text.setPrefRowCount(7);

        Label status = ForgeTheme.status("", false);
        status.setWrapText(true);

        Button send = ForgeTheme.button("Send");
        Button close = ForgeTheme.quietButton("Close");
        close.setOnAction(e -> popup.close());
        // Text is cut to the service's limit before sending; on a failed call the text area is
        // left as it was, so the tester can simply press Send again.
        send.setOnAction(e -> {
            FeedbackService.Outcome out;
            try {
                out = api().sendFeedback(ServerSession.username(), topic[0],
                        cap(text.getText()), context(screen));
            } catch (RuntimeException ex) {
                show(status, "Couldn't reach the game server. Your text is still here; "
                        + "try again in a moment.", true);
                return;
            }
            // Any outcome not listed, including ones only the report path names, falls to the
            // generic retry message; only SENT clears the text.
            switch (out) {
                case SENT:
                    text.clear();
                    show(status, "Thank you! Your feedback was sent.", false);
                    break;
                case TOO_MANY:
                    show(status, "That's a lot of notes this hour. "
                            + "Please wait a little before sending more.", true);
                    break;
                case EMPTY:
                    show(status, "Write something first.", true);
                    break;
                default:
                    show(status, "It wasn't sent. Please try again.", true);
                    break;
            }
        });

        VBox body = new VBox(10,
                ForgeTheme.label("Thanks for playing the preview. Every note is read.",
                        "forge-caption"),
                ForgeTheme.label("Topic", "forge-caption"), topics,
                text, status, row(close, send));
        body.setPadding(new Insets(10, 16, 14, 16));
        body.setAlignment(Pos.TOP_CENTER);
        // The form opens at 560 by 420, the same size as the report form.
        popup.setContent(body, 560, 420);
        popup.show();
    }

    // ----------------------------------------------------------------------- report

    /** @param player who to pre-fill, or {@code null} to type one. */
    public static void report(String player, String screen) {
        ScenePopup popup = new ScenePopup();
        popup.useForgeLook();
        popup.setTitle("Report a player");

        // The reason starts on OFFENSIVE_NAME and sits in an array so the toggle handlers can
        // replace it.
        FeedbackNote.Reason[] reason = {FeedbackNote.Reason.OFFENSIVE_NAME};

        // A null player leaves the field empty so the tester types a name.
        TextField name = new TextField(player == null ? "" : player);
        name.setPromptText("Their player name");

        // One toggle button per reason.
        FlowPane reasons = new FlowPane(6, 6);
        reasons.setAlignment(Pos.CENTER);
        Runnable[] paint = new Runnable[1];
        paint[0] = () -> {
            reasons.getChildren().clear();
            for (FeedbackNote.Reason r : FeedbackNote.Reason.values()) {
                // Enum constants are compared by identity to mark the selected reason.
                Button b = ForgeTheme.toggle(new Button(r.displayName()), r == reason[0]);
                b.setOnAction(e -> {
                    reason[0] = r;
                    paint[0].run();
                });
                reasons.getChildren().add(b);
            }
        };
        paint[0].run();

        TextArea details = new TextArea();
        details.setWrapText(true);
        details.setPromptText("What happened (optional)");
        details.setPrefRowCount(4);

        Label status = ForgeTheme.status("", false);
        status.setWrapText(true);

        Button send = ForgeTheme.button("Send report");
        Button close = ForgeTheme.quietButton("Close");
        close.setOnAction(e -> popup.close());
        send.setOnAction(e -> {
            FeedbackService.Outcome out;
            try {
                // The name goes out exactly as typed; whether the player exists or is the sender
                // is settled by the service, which answers NO_SUCH_PLAYER or SELF.
                out = api().report(ServerSession.username(), name.getText(), reason[0],
                        cap(details.getText()), context(screen));
            } catch (RuntimeException ex) {
                show(status, "Couldn't reach the game server. Please try again in a moment.",
                        true);
                return;
            }
            switch (out) {
                case SENT:
                    // Only the details are cleared after a sent report; the name and reason stay
                    // in place for a follow-up.
                    details.clear();
                    show(status, "Report sent. Thank you for keeping the playtest friendly.",
                            false);
                    break;
                case NO_SUCH_PLAYER:
                    show(status, "There's no player with that name.", true);
                    break;
                case SELF:
                    show(status, "You can't report yourself.", true);
                    break;
                case TOO_MANY:
                    show(status, "That's a lot of notes this hour. "
                            + "Please wait a little before sending more.", true);
                    break;
                default:
                    show(status, "It wasn't sent. Please try again.", true);
                    break;
            }
        });

        VBox body = new VBox(10,
                ForgeTheme.label("Player", "forge-caption"), name,
                ForgeTheme.label("Reason", "forge-caption"), reasons,
                details, status, row(close, send));
        body.setPadding(new Insets(10, 16, 14, 16));
        body.setAlignment(Pos.TOP_CENTER);
        popup.setContent(body, 560, 420);
        popup.show();
    }

    // ------------------------------------------------------------------------ inbox

    public static void inbox() {
        ScenePopup popup = new ScenePopup();
        popup.useForgeLook();
        popup.setTitle("Feedback inbox");

        // The inbox starts on the Open filter; the array lets the filter handlers flip it before
        // reloading.
        boolean[] openOnly = {true};
        VBox list = new VBox(8);
        list.setPadding(new Insets(4, 8, 4, 4));
        ScrollPane scroll = new ScrollPane(list);
        scroll.setFitToWidth(true);
        scroll.setStyle("-fx-background-color: transparent; -fx-background: transparent;");
        VBox.setVgrow(scroll, Priority.ALWAYS);

        HBox filter = new HBox(6);
        filter.setAlignment(Pos.CENTER);

        Runnable[] load = new Runnable[1];
        // Each run rebuilds both the filter buttons, so their selected look follows openOnly, and
        // the whole note list from a fresh server call; toggles, Refresh and each card's mark
        // button all end here.
        load[0] = () -> {
            filter.getChildren().clear();
            Button open = ForgeTheme.toggle(new Button("Open"), openOnly[0]);
            Button all = ForgeTheme.toggle(new Button("All"), !openOnly[0]);
            open.setOnAction(e -> {
                openOnly[0] = true;
                load[0].run();
            });
            all.setOnAction(e -> {
                openOnly[0] = false;
                load[0].run();
            });
            Button refresh = ForgeTheme.quietButton("Refresh");
            refresh.setOnAction(e -> load[0].run());
            filter.getChildren().addAll(open, all, refresh);

            list.getChildren().clear();
            List<FeedbackNote> notes;
            try {
                // At most 200 notes are asked for in one load.
                notes = api().inbox(ServerSession.username(), openOnly[0], 200);
            } catch (RuntimeException ex) {
                // On a failed call the list holds only this notice and no cards are built.
                list.getChildren().add(
                        ForgeTheme.status("Couldn't reach the game server.", true));
                return;
            }
            // The empty message follows the filter: "Nothing open." under Open, "No notes yet."
            // under All.
            if (notes.isEmpty()) {
                list.getChildren().add(ForgeTheme.label(
                        openOnly[0] ? "Nothing open." : "No notes yet.", "forge-caption"));
            }
            for (FeedbackNote n : notes) {
                // Each card gets the loader so its own button can refresh the whole list.
                list.getChildren().add(noteCard(n, load[0]));
            }
            ForgeTheme.fullText(list);
        };
        // The first load runs before the popup is shown, so it opens already filled.
        load[0].run();

        Button close = ForgeTheme.quietButton("Close");
        close.setOnAction(e -> popup.close());
        VBox body = new VBox(10, filter, scroll, row(close));
        body.setPadding(new Insets(10, 16, 14, 16));
        popup.setContent(body, 760, 560);
        popup.show();
    }

    private static Node noteCard(FeedbackNote n, Runnable reload) {
        // For reports the stored topic is a reason's enum name and is turned into its display
        // name; for feedback the topic is shown as stored.
        boolean report = n.getKind() == FeedbackNote.Kind.REPORT;
        String topic = report ? reasonName(n.getTopic()) : n.getTopic();
        // A report about "rival" reads like "REPORT: rival, <reason name>  from tester, 3 Mar
        // 14:05"; feedback reads "Feedback: <topic>  from ...".
        String head = (report ? "REPORT: " + n.getAbout() + ", " + topic
                              : "Feedback: " + topic)
                + "  from " + n.getAuthor() + ", " + WHEN.format(n.getCreatedAt());
        Label h = ForgeTheme.label(head, report ? "forge-status-bad" : "forge-name");
        h.setWrapText(true);
        Label text = ForgeTheme.label(n.getText(), "forge-text");
        text.setWrapText(true);
        Label ctx = ForgeTheme.label(n.getContext() == null ? "" : n.getContext(),
                "forge-caption");

        // The button label comes from the flag at the time the card was built, so it offers Reopen
        // for handled notes and Mark handled otherwise.
        Button mark = ForgeTheme.quietButton(n.isHandled() ? "Reopen" : "Mark handled");
        mark.setOnAction(e -> {
            try {
                // Sends the opposite of the card's flag; the card's note object is not updated, so
                // the reload below is what shows the new state.
                api().setHandled(ServerSession.username(), n.getId(), !n.isHandled());
            } catch (RuntimeException ex) {
                // Nothing to show in a card row; the reload below shows the current state.
            }
            reload.run();
        });
        HBox foot = new HBox(10, ctx, ForgeTheme.spacer(), mark);
        foot.setAlignment(Pos.CENTER_LEFT);

        VBox card = new VBox(4, h, text, foot);
        card.getStyleClass().add("forge-panel");
        card.setPadding(new Insets(8, 12, 8, 12));
        // Handled notes are dimmed to 60% opacity so open ones stand out under the All filter.
        if (n.isHandled()) {
            card.setOpacity(0.6);
        }
        return card;
    }

    /** A stored reason, as its human name; names that are not a known reason show as themselves. */
    private static String reasonName(String name) {
        try {
            // valueOf throws IllegalArgumentException for an unknown name and NullPointerException
            // for null, both caught below, so those inputs are returned unchanged.
            return FeedbackNote.Reason.valueOf(name).displayName();
        } catch (RuntimeException e) {
            return name;
        }
    }

    // ----------------------------------------------------------------------- shared

    /** The text, cut to at most 2000 characters; {@code null} becomes empty. */
    private static String cap(String s) {
        // Null becomes empty text, so the service never gets null from either form.
        if (s == null) {
            return "";
        }
        // The cut counts chars, so text exactly at the limit passes through untouched.
        return s.length() > FeedbackService.MAX_TEXT ? s.substring(0, FeedbackService.MAX_TEXT) : s;
    }

    private static void show(Label status, String text, boolean bad) {
        status.setText(text);
        // Both state classes are removed before one is added, so repeated sends never leave a
        // label carrying both looks.
        status.getStyleClass().removeAll("forge-status-bad", "forge-status-good");
        status.getStyleClass().add(bad ? "forge-status-bad" : "forge-status-good");
    }

    private static HBox row(Node... nodes) {
        // Buttons are spaced 12 apart and centered under the form.
        HBox r = new HBox(12, nodes);
        r.setAlignment(Pos.CENTER);
        return r;
    }
}

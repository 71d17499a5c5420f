package org.example.kardgame.ui;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayDeque;
import java.util.Deque;

import javafx.event.EventTarget;
import javafx.scene.Node;
import javafx.scene.control.Labeled;
import javafx.scene.control.TextInputControl;
import javafx.scene.input.KeyEvent;
import javafx.scene.input.MouseEvent;
import javafx.stage.Stage;

/**
 * Keeps a breadcrumb trail of what the player did — every click, with the
 * human-readable name of what was clicked, and every key pressed outside a text
 * field — plus a handler that prints a readable block when something throws.
 * “What were you doing?” is answered by reading a few lines above the stack trace.
 *
 * <p>Always on. The block is printed to standard error, delimited so it can be
 * copied out whole.
 *
 * <p>Click targets are described by walking up from the node that was hit to the
 * nearest ancestor with a label, accessible text or an id.
 */
public final class ActionLog {

    /**
     * The trail holds at most this many lines; older ones are dropped from the front.
     */
    private static final int KEEP = 40;
    private static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("HH:mm:ss.SSS");
    /**
     * ArrayDeque has no locking of its own, so every read and write goes through the synchronized
     * log and error.
     */
    private static final Deque<String> recent = new ArrayDeque<>();

    private ActionLog() {}

    /** Watch clicks and keys on {@code stage} and install the crash handler. */
    public static void install(Stage stage) {
        // A filter on the stage sees the click before any node handles it, so clicks that a
        // control consumes are still logged.
        stage.addEventFilter(MouseEvent.MOUSE_CLICKED, e ->
                log("click  " + describe(e.getTarget())
                        + (e.getClickCount() > 1 ? " (x" + e.getClickCount() + ")" : "")));
        stage.addEventFilter(KeyEvent.KEY_PRESSED, e -> {
            // Keys typed into a text field are left out of the trail.
            if (e.getTarget() instanceof TextInputControl) return;
            log("key    " + e.getCode().getName());
        });
        // A crash on a background thread is just as much a crash; report it the same way.
        Thread.setDefaultUncaughtExceptionHandler((t, ex) -> error("uncaught on " + t.getName(), ex));
    }

    /** Records one line and echoes it, so a tail of the log shows what led up to a crash. */
    public static synchronized void log(String what) {
        String line = "[" + LocalTime.now().format(TIME) + "] " + what;
        System.out.println("[trail] " + line);
        // Appending and then trimming means the deque never holds more than KEEP lines after a
        // call returns.
        recent.addLast(line);
        while (recent.size() > KEEP) recent.removeFirst();
    }

    /** Prints one complete, delimited block: when, where, the trace, and what was done before. */
    public static synchronized void error(String where, Throwable ex) {
        StringWriter trace = new StringWriter();
        ex.printStackTrace(new PrintWriter(trace));
        // The count in the header is taken under the same lock as log, so it matches the lines
        // listed below it.
        StringBuilder b = new StringBuilder()
                .append("\n================ CARDS OF MAGIC ERROR — copy from here ================\n")
                .append("When:  ").append(LocalTime.now().format(TIME)).append('\n')
                .append("Where: ").append(where).append('\n')
                .append(trace)
                .append("---- last ").append(recent.size()).append(" actions ----\n");
        recent.forEach(l -> b.append(l).append('\n'));
        b.append("================ copy to here ================\n");
        // The whole block is built first and printed with a single call, not line by line.
        System.err.print(b);
    }

    private static String describe(EventTarget target) {
        if (target instanceof Node node) {
            // The first ancestor with a label, accessible text or id names what was clicked.
            String fallback = node.getClass().getSimpleName();
            // This climbs until getParent returns null, which happens at the scene root.
            for (Node n = node; n != null; n = n.getParent()) {
                // Blank labels are skipped so the walk keeps climbing. Newlines are flattened so
                // the entry stays on one line.
                if (n instanceof Labeled l && l.getText() != null && !l.getText().isBlank())
                    return "\"" + l.getText().replace('\n', ' ').strip() + "\" (" + n.getClass().getSimpleName() + ")";
                // Each level checks label, then accessible text, then id, and the first match
                // wins. An id on the hit node therefore beats a label on its parent.
                if (n.getAccessibleText() != null) return "\"" + n.getAccessibleText() + "\"";
                if (n.getId() != null) return "#" + n.getId();
            }
            // The fallback is the class of the node that was hit, not of the topmost ancestor.
            return fallback;
        }
        // Targets that are not nodes, such as the scene or window, are logged by their toString. A
        // null target gives "null".
        return String.valueOf(target);
    }
}

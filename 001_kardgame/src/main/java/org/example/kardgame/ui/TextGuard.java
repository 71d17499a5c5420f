package org.example.kardgame.ui;

import java.lang.ref.WeakReference;
import java.util.Collections;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

import javafx.animation.KeyFrame;
import javafx.animation.Timeline;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.control.Labeled;
import javafx.scene.layout.Region;
import javafx.scene.text.Text;
import javafx.util.Duration;

/**
 * Backstop against truncated labels. Every 600 ms it scans a watched scene for
 * the one failure every cause shares — {@link Labeled#getText()} does not match
 * the drawn {@link Text}, the ellipsis is showing while the string is whole —
 * and walks such a label one step toward its natural size.
 */
public final class TextGuard {

    private TextGuard() {}

    private static final Duration EVERY = Duration.millis(600);
    /**
     * Weak keys let labels and scenes that leave the UI be collected. STEP remembers how far each
     * label has been unfolded.
     */
    private static final Map<Labeled, Integer> STEP = new WeakHashMap<>();
    private static final Set<String> LOGGED = new HashSet<>();

    private static final Set<Scene> WATCHED =
            Collections.newSetFromMap(new WeakHashMap<>());

    /** Idempotent: starts a repeating scan of {@code scene}. */
    public static void watch(Scene scene) {
        if (scene == null || !WATCHED.add(scene)) return;
        WeakReference<Scene> ref = new WeakReference<>(scene);
        Timeline scan = new Timeline();
        scan.getKeyFrames().add(new KeyFrame(EVERY, e -> {
            Scene s = ref.get();
            if (s == null) {
                scan.stop();
                return;
            }
            if (s.getRoot() != null) scan(s.getRoot());
        }));
        scan.setCycleCount(Timeline.INDEFINITE);
        scan.play();
    }

    private static void scan(Node node) {
        // Hidden subtrees are skipped whole, children included.
        if (!node.isVisible()) return;
        if (node instanceof Labeled l && truncated(l)) unfold(l);
        if (node instanceof Parent p)
            for (Node c : p.getChildrenUnmodifiable()) scan(c);
    }

    private static boolean truncated(Labeled l) {
        String full = l.getText();
        if (full == null || full.isEmpty()) return false;
        // Only the first Text child is compared.
        for (Node c : l.getChildrenUnmodifiable()) {
            if (c instanceof Text t) {
                String shown = t.getText();
                String dots = l.getEllipsisString();
                // A string that itself ends with the ellipsis text is never counted as truncated.
                return shown != null && !shown.equals(full) && dots != null
                        && !dots.isEmpty() && shown.endsWith(dots) && !full.endsWith(dots);
            }
        }
        return false;
    }

    private static void unfold(Labeled l) {
        // Each scan that still finds the label truncated escalates it: first a minimum width of
        // its preferred size, then wrapping, then unbounded height, reapplied on every later scan.
        int step = STEP.merge(l, 1, Integer::sum);
        if (step == 1) {
            l.setMinWidth(Region.USE_PREF_SIZE);
        } else if (step == 2) {
            l.setWrapText(true);
            l.setMinHeight(Region.USE_PREF_SIZE);
        } else {
            l.setMinHeight(Region.USE_PREF_SIZE);
            l.setMaxHeight(Double.MAX_VALUE);
        }
        l.requestLayout();
        // Logged once per text and step, across all labels.
        if (LOGGED.add(l.getText() + "#" + step))
            ActionLog.log("text guard: unfolded \"" + l.getText() + "\" ("
                    + where(l) + ", step " + step + ")");
    }

    /** Simple class name of the nearest ancestor from the game's own packages,
     *  skipping ForgeTheme; falls back to the node's own class. */
    private static String where(Node n) {
        for (Node p = n; p != null; p = p.getParent()) {
            String name = p.getClass().getName();
            if (name.startsWith("org.example.kardgame")
                    && !name.contains("ui.ForgeTheme")) {
                return p.getClass().getSimpleName();
            }
        }
        return n.getClass().getSimpleName();
    }
}

package org.example.kardgame.campaign.view;

import java.util.Collection;
import java.util.List;

import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.Label;
import javafx.scene.control.Tooltip;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;
import javafx.util.Duration;

import org.example.kardgame.arena.view.ArenaTheme;
import org.example.kardgame.campaign.model.Equipment;
import org.example.kardgame.campaign.model.GearSet;
import org.example.kardgame.gameplay.model.ascension.Grant;

/**
 * Builds the item panel shown as a tooltip over a gear frame.
 */
final class GearInfo {
    static final String PLUS_GREEN = "#4cd964";      // a flat (+) bonus
    static final String PASSIVE_GOLD = "#f3cd82";    // a passive / special
    static final String OFF_GREY = "#8c8378";        // an inactive set-bonus tier

    /**
     * Panel width in px. The wrap widths below are derived from it.
     */
    private static final double W = 250;

    private GearInfo() { }

    /** Attaches the rich item tooltip to {@code target}. {@code wearer} is the hero's name,
     *  {@code worn} the equipment currently on that hero (so set completion reflects it), and
     *  {@code wornBy} the names shown in the "Worn by" line (omitted if empty). */
    static void install(Node target, Equipment e, String wearer, Collection<Equipment> worn,
                        List<String> wornBy) {
        Tooltip t = new Tooltip();
        t.setGraphic(panel(e, wearer, worn, wornBy));
        // Appears quickly and stays up for as long as the pointer rests on the target.
        t.setShowDelay(Duration.millis(120));
        t.setShowDuration(Duration.INDEFINITE);
        t.setStyle("-fx-padding: 0;");          // the panel draws its own padding
        Tooltip.install(target, t);
    }

    /** The panel itself, reusable outside a Tooltip. */
    static Node panel(Equipment e, String wearer, Collection<Equipment> worn, List<String> wornBy) {
        Label name = ArenaTheme.text(e.displayName(), 15, e.rank().getHexColor(), true);
        name.setWrapText(true);
        // 250 minus 20 of padding, 10 of HBox spacing and the 64 px frame leaves 156 px.
        name.setMaxWidth(W - 20 - 10 - 64);      // wrap inside the width left beside the frame
        Label kind = ArenaTheme.text(e.rank().getDisplayName() + " " + e.slot().label(), 12, "#9fc7ff", false);
        // The gear frame leads the header.
        HBox head = new HBox(10, GearFrame.of(e, 64), new VBox(2, name, kind));
        head.setAlignment(Pos.CENTER_LEFT);

        VBox stats = new VBox(1);
        // Passive grants are gold; every other grant kind is green.
        for (Grant g : e.grants()) {
            stats.getChildren().add(ArenaTheme.text(g.describe(), 13,
                    g instanceof Grant.Passive ? PASSIVE_GOLD : PLUS_GREEN, true));
        }

        GearSet set = e.set();
        // Counts the set's pieces found in worn, shown as e.g. "2/4". worn must be non-null.
        long have = set.pieces().stream().filter(worn::contains).count();
        // Whether the bonus is active comes from set.complete, not from comparing have with the
        // piece count.
        boolean on = set.complete(wearer, worn);
        Label setName = ArenaTheme.text(set.displayName() + "  " + have + "/" + set.pieces().size(),
                12, "#e0c08a", true);
        Label bonus = ArenaTheme.text(set.bonusText() + (on ? "  Active." : ""), 12,
                on ? PLUS_GREEN : OFF_GREY, false);
        bonus.setWrapText(true);
        // Subtracting 20 keeps the text inside the 10 px padding on each side.
        bonus.setMaxWidth(W - 20);
        VBox box = new VBox(8, head, stats, new VBox(2, setName, bonus));

        // wornBy must be non-null; an empty list omits the line.
        if (!wornBy.isEmpty()) {
            Label by = ArenaTheme.text("Worn by " + String.join(", ", wornBy), 11, "#cccccc", false);
            by.setWrapText(true);
            by.setMaxWidth(W - 20);
            box.getChildren().add(by);
        }

        box.setPadding(new Insets(10));
        box.setPrefWidth(W);
        return box;
    }
}

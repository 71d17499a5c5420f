/*
 * Builds the quest log popup for one player and rebuilds its whole window after each click. popup
 * creates a host pane and a redraw closure, and window reads a fresh log from QuestService on
 * every rebuild to draw the chain-grouped list and the selected quest's panels. The selected quest
 * is kept in a field on the bean, so the selection survives rebuilds and carries over to the next
 * popup opened from the same instance. A status message and its error flag sit in one-element
 * arrays owned by popup, so they outlive each rebuild. A successful claim sets the message, plays
 * the completion banner over the finished screen, and then redraws.
 */
package org.example.kardgame.quest.view;

import java.util.List;
import java.util.function.Consumer;

import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.ScrollPane;
import javafx.scene.layout.FlowPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;

import org.example.kardgame.campaign.model.Material;
import org.example.kardgame.campaign.view.InventoryBagView;
import org.example.kardgame.quest.model.Quest;
import org.example.kardgame.quest.service.QuestService;
import org.example.kardgame.shop.model.PlayerWallet;
import org.example.kardgame.ui.ForgeTheme;
import org.example.kardgame.ui.QuestCompleteBanner;
import org.example.kardgame.ui.UiSfx;
import org.example.kardgame.ui.UiSkin;
import org.springframework.stereotype.Component;

/**
 * The quest log popup: quests grouped by chain, with the mission and the
 * rewards of the selected quest.
 */
@Component
public class QuestLogView {

    /**
     * Supplies the per-player log entries and performs reward claims.
     */
    private final QuestService quests;
    /**
     * The selected quest, matched by reference in window, so it stays selected only while the log
     * returns the same Quest objects.
     */
    private Quest picked;

    public QuestLogView(QuestService quests) {
        this.quests = quests;
    }

    /**
     * onClose is handed to the window's Close button; the returned node is the skinned backdrop
     * that holds the host pane.
     */
    public Node popup(String username, PlayerWallet wallet, Runnable onClose) {
        // The finished screen is kept so the completion banner can be played over it.
        StackPane host = new StackPane();
        // The one-element arrays let the lambdas read values that are set later or change between
        // rebuilds. screen[0] is still null during the first redraw, but the banner callback reads
        // it only when a claim happens, after popup has assigned it.
        javafx.scene.layout.StackPane[] screen = new javafx.scene.layout.StackPane[1];
        Runnable[] redraw = new Runnable[1];
        // Status text for the bottom bar and whether to show it as an error; they live outside
        // window so a message set by a claim is still there after the redraw.
        String[] notice = {null};
        boolean[] noticeBad = {false};
        // Each run replaces the host's content with a brand-new window and passes redraw[0] in, so
        // buttons inside that window can start the next rebuild.
        redraw[0] = () -> host.getChildren().setAll(
                ForgeTheme.ornate(window(username, wallet, onClose, redraw[0], notice, noticeBad,
                        q -> QuestCompleteBanner.play(screen[0], q.title))));
        redraw[0].run();
        // Caps the popup at 860 by 580 so it does not fill the whole backdrop.
        host.setMaxSize(860, 580);
        StackPane.setMargin(host, new Insets(28, 40, 28, 28));
        screen[0] = ForgeTheme.skin(ForgeTheme.backdrop(UiSkin.Wallpaper.WAR_COUNCIL, host));
        return screen[0];
    }

    /**
     * Rebuilds the entire window from the current log. The selection, the notice and the claim
     * callback are all it carries from the previous build.
     */
    private VBox window(String username, PlayerWallet wallet, Runnable onClose, Runnable redraw,
                        String[] notice, boolean[] noticeBad, Consumer<Quest> onClaimed) {
        List<QuestService.Entry> log = quests.log(username);
        // Keep the same quest selected until the player clicks another entry.
        QuestService.Entry current = log.stream()
                .filter(e -> e.quest() == picked).findFirst()
                .orElse(log.isEmpty() ? null : log.get(0));
        if (current != null) {
            picked = current.quest();
        }

        VBox list = new VBox(4);
        list.setPadding(new Insets(4));
        // A chain heading is added whenever an entry's chain differs from the previous entry's, so
        // the grouping depends on the log's order: chains A, A, B, A produce three headings.
        Quest.Chain chain = null;
        for (QuestService.Entry e : log) {
            if (e.quest().chain != chain) {
                chain = e.quest().chain;
                Label head = ForgeTheme.label("◈  " + chain.title, "forge-heading");
                HBox band = ForgeTheme.styled(ForgeTheme.row(0, head), "forge-panel");
                band.setAlignment(Pos.CENTER);
                band.setPadding(new Insets(5, 10, 5, 10));
                list.getChildren().add(band);
            }
            // A claimable quest shows ★ even if it is also reported as claimed; ✓ appears only for
            // claimed quests that are not claimable.
            String mark = e.claimable() ? "  ★" : e.claimed() ? "  ✓" : "";
            Button b = ForgeTheme.toggle(new Button(e.quest().title + mark), e == current);
            b.setMaxWidth(Double.MAX_VALUE);
            b.setOnAction(ev -> {
                picked = e.quest();
                // Clearing the notice stops an old claim message from staying on screen after a
                // different quest is picked.
                notice[0] = null;
                redraw.run();
            });
            list.getChildren().add(b);
        }
        ScrollPane listScroll = new ScrollPane(list);
        listScroll.setFitToWidth(true);
        listScroll.setPrefWidth(240);
        listScroll.setMinWidth(240);

        VBox right = new VBox(10);
        javafx.scene.layout.HBox.setHgrow(right, javafx.scene.layout.Priority.ALWAYS);
        if (current != null) {
            Quest q = current.quest();
            right.getChildren().addAll(missionPanel(current),
                    rewardsPanel(current, () -> {
                        // The claim runs only when the button fires. Its returned message goes
                        // through UiSfx.then with the reward sound and is shown as a normal
                        // notice. An IllegalStateException becomes a red notice instead, and the
                        // banner is skipped. Both paths redraw so the marks and the button state
                        // update.
                        try {
                            notice[0] = UiSfx.then(quests.claim(username, q, wallet), "reward_claim");
                            noticeBad[0] = false;
                            onClaimed.accept(q); // plays the completion banner
                        } catch (IllegalStateException ex) {
                            notice[0] = ex.getMessage();
                            noticeBad[0] = true;
                        }
                        redraw.run();
                    }));
        } else {
            right.getChildren().add(ForgeTheme.label("No quests yet.", "forge-text"));
        }

        javafx.scene.layout.HBox body = new javafx.scene.layout.HBox(10, listScroll, right);
        javafx.scene.layout.HBox bottom = ForgeTheme.bottomBar(
                ForgeTheme.status(notice[0] == null ? "" : notice[0], noticeBad[0]));
        return ForgeTheme.window("Quests", "Close", onClose, null, body, bottom);
    }

    /**
     * Title, objective with progress, and description of the quest.
     */
    private VBox missionPanel(QuestService.Entry e) {
        Quest q = e.quest();
        Label title = ForgeTheme.label(q.title, "forge-heading");
        HBox head = ForgeTheme.row(0, title);
        head.setAlignment(Pos.CENTER);
        Label objective = ForgeTheme.label(q.objective, "forge-enough");
        objective.setWrapText(true);
        HBox objectiveRow = ForgeTheme.row(10, objective, ForgeTheme.spacer(),
                ForgeTheme.count(e.have(), q.need));
        Label description = ForgeTheme.label(q.description, "forge-text");
        description.setWrapText(true);
        VBox panel = ForgeTheme.styled(new VBox(6, head,
                ForgeTheme.label("Mission objective:", "forge-name"), objectiveRow,
                ForgeTheme.label("Mission description:", "forge-name"), description), "forge-parchment");
        panel.setPadding(new Insets(10, 14, 14, 14));
        VBox.setVgrow(panel, Priority.ALWAYS);
        return panel;
    }

    /**
     * Experience, gold and item rewards of the quest, with the claim button.
     */
    private VBox rewardsPanel(QuestService.Entry e, Runnable onClaim) {
        Quest q = e.quest();
        Label title = ForgeTheme.label("Quest rewards", "forge-heading");
        HBox head = ForgeTheme.row(0, title);
        head.setAlignment(Pos.CENTER);

        HBox figures = ForgeTheme.row(16,
                ForgeTheme.row(6, ForgeTheme.label("Experience:", "forge-name"),
                        ForgeTheme.amount(String.valueOf(q.exp), true)),
                ForgeTheme.row(6, ForgeTheme.label("Gold:", "forge-name"),
                        ForgeTheme.pill(ForgeTheme.coin(16), ForgeTheme.amount(String.valueOf(q.gold), true))));

        FlowPane items = new FlowPane(8, 8);
        // Each entry of the item map becomes one tile showing the count, the material name and a
        // 40-pixel icon for that key.
        q.items.forEach((key, n) -> {
            Label name = ForgeTheme.label(n + " " + Material.nameOf(key), "forge-enough", "forge-strong");
            HBox tile = ForgeTheme.styled(ForgeTheme.row(8, InventoryBagView.icon(key, 40), name), "forge-tray");
            tile.setPadding(new Insets(6, 12, 6, 6));
            items.getChildren().add(tile);
        });

        Button claim = ForgeTheme.button(e.claimed() ? "Claimed" : "Claim rewards");
        claim.setDisable(!e.claimable());
        claim.setOnAction(ev -> onClaim.run());
        HBox claimRow = ForgeTheme.row(0, claim);
        claimRow.setAlignment(Pos.CENTER);

        VBox panel = ForgeTheme.styled(new VBox(10, head, figures), "forge-panel");
        // The item row is added only when the quest has item rewards, so quests with only
        // experience and gold show no empty strip.
        if (!items.getChildren().isEmpty()) {
            panel.getChildren().add(items);
        }
        panel.getChildren().add(claimRow);
        panel.setPadding(new Insets(10, 14, 14, 14));
        return panel;
    }
}

/*
 * Builds the guild-war admin screen: users on the settings' admin list get an action column and a
 * read-only report column side by side, and everyone else gets a refusal notice. Each action
 * button wraps a Supplier that calls the test-data, war or guild services and returns a summary
 * string. run executes that Supplier, then rebuilds the whole scene with the summary, or the
 * exception's message, in the status bar. Every click therefore re-reads all shown state from the
 * services. The live-settings controls write straight into the shared GuildWarSettings bean
 * through its setters.
 */
package org.example.kardgame.guildwar.view;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.Spinner;
import javafx.scene.control.TextField;
import javafx.scene.layout.HBox;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.stage.Stage;

import org.example.kardgame.ScreenSwitcher;
import org.example.kardgame.guildwar.entity.GuildEntity;
import org.example.kardgame.guildwar.entity.GuildWarEntity;
import org.example.kardgame.guildwar.entity.WarAttackEntity;
import org.example.kardgame.guildwar.entity.WarCastleEntity;
import org.example.kardgame.guildwar.model.WarDifficulty;
import org.example.kardgame.guildwar.service.GuildService;
import org.example.kardgame.guildwar.service.GuildWarService;
import org.example.kardgame.guildwar.service.GuildWarSettings;
import org.example.kardgame.guildwar.service.GuildWarTestDataService;
import org.example.kardgame.ui.ForgeTheme;
import org.example.kardgame.ui.UiSkin;
import org.springframework.stereotype.Component;

/**
 * The tools for the usernames listed in {@code guildwar.admin-users}.
 */
@Component
public class AdminPanelView {

    /**
     * Settings supply the admin check, the live values shown in the settings section and the
     * setters that Apply writes back to.
     */
    private final GuildWarSettings      settings;
    private final GuildWarTestDataService testData;
    private final GuildWarService        wars;
    private final GuildService           guilds;

    public AdminPanelView(GuildWarSettings settings,
                          GuildWarTestDataService testData,
                          GuildWarService wars,
                          GuildService guilds) {
        this.settings = settings;
        this.testData = testData;
        this.wars     = wars;
        this.guilds   = guilds;
    }

    /**
     * Opening the panel from outside passes no message, so the status bar starts empty and not in
     * the error style.
     */
    public void show(Stage stage, String username, Runnable onBack) {
        show(stage, username, onBack, null, false);
    }

    /**
     * Every redraw goes through here. message fills the status bar and bad selects the error style
     * for it.
     */
    private void show(Stage stage, String username, Runnable onBack, String message, boolean bad) {
        Label status = new Label();
        WarTheme.status(status, message, bad);

        Node body;
        // A non-admin gets only the notice, so none of the action or report builders run and no
        // other service is queried for them.
        if (!settings.isAdmin(username)) {
            VBox denied = new VBox(10,
                    WarTheme.title("Admin only"),
                    WarTheme.body("These tools are for the usernames listed in guildwar.admin-users."));
            denied.setAlignment(Pos.CENTER);
            body = denied;
        } else {
            // Both columns are rebuilt on every call, so the report and the castle dropdown
            // reflect the state after the last action.
            ScrollPane left  = scroll(actions(stage, username, onBack), 560);
            ScrollPane right = scroll(report(username), 560);
            body = new HBox(18, left, right);
        }

        StackPane root = ForgeTheme.screen(UiSkin.Wallpaper.WAR_COUNCIL,
                ForgeTheme.window("Guild War — Admin", "Back", onBack, null, body,
                        ForgeTheme.bottomBar(status)),
                new Insets(18, 22, 128, 22));

        // A fresh Scene is made on each redraw and swapped onto the same stage through
        // ScreenSwitcher.
        Scene scene = new Scene(root);
        stage.setTitle("Cards of Magic - Guild War Admin");
        ScreenSwitcher.show(stage, scene);
        stage.show();
    }

    // ---------------------------------------------------------------- actions

    private VBox actions(Stage stage, String username, Runnable onBack) {
        VBox box = new VBox(10);
        box.setPadding(new Insets(10));

        // Test data.
        Button seed = action(stage, username, onBack, "Seed test data",
                () -> testData.seed(username));
        Button reroll = action(stage, username, onBack, "Re-roll seeded decks",
                () -> "Gave " + testData.rerollSeededDecks() + " seeded members new war decks.");
        Button reset = WarTheme.secondaryButton("Reset all");
        // The first click only arms the button; the second one deletes.
        reset.setOnAction(e -> {
            // The button's own text is the arming flag. Any redraw builds a new button, so running
            // another action disarms it.
            if (!"Click again to delete everything".equals(reset.getText())) {
                reset.setText("Click again to delete everything");
                return;
            }
            run(stage, username, onBack, () -> {
                testData.resetAll();
                return "Deleted every guild-war row. Accounts and Grimoire decks are untouched.";
            });
        });
        box.getChildren().addAll(WarTheme.heading("Test data"),
                new HBox(8, seed, reroll, reset));

        // War lifecycle.
        Button open = action(stage, username, onBack, "Open a war now",
                () -> "War #" + testData.openWarNow(username).getId() + " is live.");
        // A null winner id is reported as a draw; otherwise the winning guild's name is fetched
        // for the message.
        Button settle = action(stage, username, onBack, "End and settle now", () -> {
            GuildWarEntity war = testData.endAndSettleNow(username);
            return "War #" + war.getId() + " settled "
                    + war.getHomeStars() + " – " + war.getAwayStars()
                    + (war.getWinnerGuildId() == null ? ", a draw."
                    : ", won by " + guilds.guild(war.getWinnerGuildId()).getName() + ".")
                    + " Tokens paid.";
        });
        Button clean = action(stage, username, onBack, "Reset castles and attacks", () -> {
            testData.resetCastlesAndAttacks(username);
            return "Star board and attack log wiped; castles rebuilt from the rosters.";
        });
        box.getChildren().addAll(WarTheme.heading("War"),
                new HBox(8, open, settle, clean));

        // Tokens.
        TextField amount = new TextField("500");
        amount.setPrefColumnCount(6);
        Button grant = action(stage, username, onBack, "Grant tokens", () -> {
            // Text that is not an integer throws NumberFormatException, which run catches and
            // shows as an error, so no tokens are granted. For example " 250 " trims to 250, and
            // "abc" shows the parse error.
            int n = Integer.parseInt(amount.getText().trim());
            testData.grantTokens(username, n);
            return "Granted " + n + " tokens to " + username + ".";
        });
        box.getChildren().addAll(WarTheme.heading("Tokens"),
                new HBox(8, amount, grant));

        // Castle override, picked from a dropdown of the enemy's castles.
        box.getChildren().add(WarTheme.heading("Castle override"));
        // The list is read once while building. The Set button indexes this same list, which works
        // only because the dropdown items are added in the same order.
        List<WarCastleEntity> enemyCastles = enemyCastles(username);
        if (enemyCastles.isEmpty()) {
            box.getChildren().add(WarTheme.caption("No live war with enemy castles."));
        } else {
            ComboBox<String> castle = new ComboBox<>();
            for (WarCastleEntity c : enemyCastles) {
                // Positions are shown plus one, so position 0 reads as "1 · …", followed by the
                // stars already earned.
                castle.getItems().add((c.getPosition() + 1) + " · "
                        + c.getDefenderDisplayName() + " (" + c.getStarsEarned() + "★)");
            }
            // Preselecting the first item guarantees a valid index for the Set handler, since this
            // branch runs only when the list is non-empty.
            castle.getSelectionModel().select(0);
            // The override is limited to 0 through MAX_STARS and starts at 0.
            Spinner<Integer> stars = new Spinner<>(0, WarDifficulty.MAX_STARS, 0);
            stars.setPrefWidth(70);
            Button set = action(stage, username, onBack, "Set stars", () -> {
                WarCastleEntity c = enemyCastles.get(castle.getSelectionModel().getSelectedIndex());
                testData.overrideCastle(c.getId(), stars.getValue());
                return c.getDefenderDisplayName() + "'s castle now has "
                        + stars.getValue() + " stars.";
            });
            box.getChildren().add(new HBox(8, castle, stars, set));
        }

        // Live settings.
        Spinner<Integer> budget = new Spinner<>(0, 99, settings.attacksPerMember());
        budget.setPrefWidth(80);
        CheckBox rerollScaling  = check("Re-roll scaling on every attempt", settings.rerollScalingEachAttempt());
        CheckBox ownership      = check("War decks need guild-shop cards", settings.warDeckRequiresOwnership());
        TextField admins = new TextField(settings.adminUsers());
        admins.setPrefColumnCount(18);
        // The four setters run in order. If one throws, the ones before it stay applied, and the
        // error is shown in the status bar.
        Button apply = action(stage, username, onBack, "Apply settings", () -> {
            settings.setAttacksPerMember(budget.getValue());
            settings.setRerollScalingEachAttempt(rerollScaling.isSelected());
            settings.setWarDeckRequiresOwnership(ownership.isSelected());
            settings.setAdminUsers(admins.getText());
            return "Settings applied. They go back to application.properties on restart.";
        });
        box.getChildren().addAll(WarTheme.heading("Live settings"),
                new HBox(8, WarTheme.body("Attacks per member (0 = unlimited)"), budget),
                rerollScaling,
                ownership,
                new HBox(8, WarTheme.body("Admins"), admins),
                apply);
        return box;
    }

    // ----------------------------------------------------------------- report

    private VBox report(String username) {
        VBox box = new VBox(8);
        box.setPadding(new Insets(10));
        box.getChildren().addAll(
                WarTheme.heading("Current state"),
                WarTheme.body(testData.currentState(username)),
                WarTheme.divider(),
                WarTheme.heading("Attack feed — last 20"));

        // The loop shows whatever list latestAttacks returns; the "last 20" in the heading rests
        // on that method.
        List<WarAttackEntity> feed = wars.latestAttacks();
        if (feed.isEmpty()) {
            box.getChildren().add(WarTheme.caption("No attacks yet."));
        }
        for (WarAttackEntity a : feed) {
            // Each line reads attacker → defender · rung · scaled stat or "unbuffed" when it is
            // null · the stars gained, or "lost".
            box.getChildren().add(WarTheme.caption(
                    a.getAttackerUsername() + " → " + a.getDefenderDisplayName()
                    + " · " + a.getDifficulty().displayName()
                    + " · " + (a.getScaledStat() == null ? "unbuffed" : a.getScaledStat().label())
                    + " · " + (a.isWon() ? "won, +" + a.getStarsGained() + "★" : "lost")));
        }
        return box;
    }

    /**
     * Returns an empty list when the user has no guild or the guild has no current war. Otherwise
     * it returns the castles of the opponent in that war.
     */
    private List<WarCastleEntity> enemyCastles(String username) {
        GuildEntity guild = guilds.guildOf(username).orElse(null);
        if (guild == null) return new ArrayList<>();
        GuildWarEntity war = wars.currentWar(guild);
        return war == null ? new ArrayList<>()
                : wars.castlesOf(war, war.opponentOf(guild.getId()));
    }

    // ----------------------------------------------------------------- helpers

    private Button action(Stage stage, String username, Runnable onBack, String text,
                          Supplier<String> work) {
        Button b = WarTheme.secondaryButton(text);
        // Every action shares run, so all buttons get the same redraw and error display.
        b.setOnAction(e -> run(stage, username, onBack, work));
        return b;
    }

    /** Runs the work, then redraws the panel with the summary or the error. */
    private void run(Stage stage, String username, Runnable onBack,
                     Supplier<String> work) {
        try {
            show(stage, username, onBack, work.get(), false);
        } catch (RuntimeException ex) {
            // Only RuntimeException is caught. When it has no message, toString still names the
            // exception type in the status bar.
            show(stage, username, onBack, ex.getMessage() == null ? ex.toString() : ex.getMessage(), true);
        }
    }

    private static CheckBox check(String text, boolean on) {
        CheckBox c = new CheckBox(text);
        c.setSelected(on);
        c.setStyle("-fx-text-fill: #f5ead2;");
        return c;
    }

    private static ScrollPane scroll(Node content, double width) {
        ScrollPane s = new ScrollPane(content);
        s.setFitToWidth(true);
        s.setPrefViewportWidth(width);
        ForgeTheme.styled(s, "forge-panel");
        s.setPadding(new Insets(4));
        return s;
    }
}

/*
 * Builds and runs the Ascension Tower screen: a tab strip of tiers, a stairway of the selected
 * tier's floors, a detail panel for the selected floor, and a bottom bar with the player's deck
 * and a start button. Tab and floor clicks change the selected, cleared and notice fields and then
 * call redraw, which rebuilds the whole scene from those fields. Climbing asks AccountService to
 * start the floor, sets up a one-vs-one game against a guardian bot through GameWindow, and
 * records the result through settle. Sprite loops are kept in running and stopped before each
 * rebuild and when leaving the screen.
 */
package org.example.kardgame.tower.view;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import javafx.animation.Animation;
import javafx.animation.AnimationTimer;
import javafx.animation.KeyFrame;
import javafx.animation.Timeline;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Cursor;
import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.ProgressBar;
import javafx.scene.image.ImageView;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.stage.Stage;
import javafx.util.Duration;

import org.example.kardgame.ScreenSwitcher;
import org.example.kardgame.arena.view.ArenaTheme;
import org.example.kardgame.auth.service.AccountService;
import org.example.kardgame.battleroom.service.RoomDecks;
import org.example.kardgame.battleroom.view.BattleRoomView;
import org.example.kardgame.gameplay.controller.BotDifficulty;
import org.example.kardgame.gameplay.model.card.Card;
import org.example.kardgame.gameplay.model.enums.GameMode;
import org.example.kardgame.gameplay.model.enums.PlayerId;
import org.example.kardgame.gameplay.model.enums.races.CreatureRace;
import org.example.kardgame.gameplay.model.game.GameState;
import org.example.kardgame.gameplay.view.GameWindow;
import org.example.kardgame.gameplay.view.grimoire.GrimoireView;
import org.example.kardgame.gameplay.view.sprite.SpriteRegistry;
import org.example.kardgame.gameplay.view.sprite.SpriteSheet;
import org.example.kardgame.gameplay.view.sprite.SpriteState;
import org.example.kardgame.shop.model.PlayerWallet;
import org.example.kardgame.tower.model.TowerFloor;
import org.example.kardgame.ui.ForgeTheme;
import org.example.kardgame.ui.Passage;
import org.example.kardgame.ui.UiSkin;
import org.springframework.stereotype.Component;

@Component
public class TowerView {

    /**
     * Height of the guardian figure; the slot around it is 20 taller.
     */
    private static final double FIGURE_H = 150;

    private final GameWindow gameWindow;
    private final RoomDecks decks;
    private final GrimoireView grimoire;
    private final SpriteRegistry sprites;
    private final AccountService accounts;

    /**
     * Floors this account has cleared; floor cleared + 1 is the next one to climb.
     */
    private int cleared;
    private TowerFloor selected = new TowerFloor(1);
    /**
     * One-shot message for the bottom bar; noticeBad picks its error styling, and bottomBar clears
     * it after showing it.
     */
    private String notice;
    private boolean noticeBad;
    /**
     * Username whose progress was last loaded, so progress is reloaded only when a different user
     * opens the screen.
     */
    private String loadedFor;
    /**
     * Sprite timelines started by figure during the current build, stopped by stopAnimations.
     */
    private final List<Animation> running = new ArrayList<>();

    private Stage stageRef;
    private String username;
    private PlayerWallet wallet;
    private Runnable onBack;

    public TowerView(GameWindow gameWindow, RoomDecks decks, GrimoireView grimoire,
                        SpriteRegistry sprites, AccountService accounts) {
        this.gameWindow = gameWindow;
        this.decks = decks;
        this.grimoire = grimoire;
        this.sprites = sprites;
        this.accounts = accounts;
    }

    /**
     * Stores the stage and back action for later redraws. For the same user the previous selection
     * is kept; for a new user, towerCleared 7 gives cleared 7 and selects floor 8, with the result
     * capped at TowerFloor.COUNT.
     */
    public void show(Stage stage, String username, PlayerWallet wallet, Runnable onBack) {
        this.stageRef = stage;
        this.username = username;
        this.wallet = wallet;
        this.onBack = onBack;
        if (!username.equals(loadedFor)) {
            loadedFor = username;
            cleared = Math.min(TowerFloor.COUNT, accounts.towerCleared());
            selected = new TowerFloor(nextFloor());
        }
        redraw();
    }

    /**
     * With cleared 7 this is floor 8; once cleared reaches COUNT the top floor stays selected
     * instead of a floor past the end.
     */
    private int nextFloor() { return Math.min(TowerFloor.COUNT, cleared + 1); }

    /**
     * Cleared floors plus the next one are playable: with cleared 7, floors 1 to 8.
     */
    private boolean unlocked(TowerFloor f) { return f.number() <= cleared + 1; }

    private void redraw() {
        // Old loops must stop first, because the rebuild calls figure again and starts new ones.
        stopAnimations();
        HBox body = new HBox(18, stairway(), floorPanel());
        StackPane root = ForgeTheme.screen(UiSkin.Wallpaper.ASCENSION_SANCTUM,
                ForgeTheme.window("Ascension Tower", "Back to town", () -> { stopAnimations(); onBack.run(); },
                        strip(), body, bottomBar()), new Insets(12, 18, 10, 18));
        Scene scene = new Scene(root);
        stageRef.setTitle("Cards of Magic - Ascension Tower");
        ScreenSwitcher.show(stageRef, scene);
        stageRef.show();
    }

    private Node strip() {
        HBox strip = ForgeTheme.tabStrip();
        for (TowerFloor.Tier t : TowerFloor.Tier.values()) {
            // A tier is locked when its first floor lies beyond the next floor; with cleared 9, a
            // tier starting at floor 11 is locked.
            boolean locked = t.firstFloor() > cleared + 1;
            Button tab = ForgeTheme.tab((locked ? "🔒 " : "") + t.firstFloor() + "–" + t.lastFloor()
                    + " · " + t.title(), t == selected.tier());
            tab.setDisable(locked);
            // Selects the next floor clamped into the tier: with next floor 15 and a tier of
            // floors 1 to 10, min gives 10, so the tier's last floor is chosen.
            tab.setOnAction(e -> { selected = new TowerFloor(Math.max(t.firstFloor(),
                    Math.min(t.lastFloor(), nextFloor()))); redraw(); });
            strip.getChildren().add(tab);
        }
        return strip;
    }

    private Node stairway() {
        VBox stairs = new VBox(6);
        List<TowerFloor> floors = new ArrayList<>(selected.tier().floors());
        // Reversed so the highest floor sits at the top of the stair.
        Collections.reverse(floors);
        for (TowerFloor f : floors) stairs.getChildren().add(floorRow(f));
        stairs.setPrefWidth(330);
        stairs.setMinWidth(330);
        return stairs;
    }

    private Node floorRow(TowerFloor f) {
        // Each floor is cleared, the single open but uncleared next floor, or locked; the mark and
        // its colour follow that order of checks.
        boolean done = f.number() <= cleared, open = unlocked(f), next = open && !done;
        String mark = done ? "✓" : next ? "▲" : "🔒";
        String markColor = done ? "#d9a845" : next ? "#ffd23c" : "#b9a58a";
        Label badge = ArenaTheme.text(mark, 15, markColor, true);
        badge.setMinWidth(24);
        Label number = ArenaTheme.text("Floor " + f.number(), 14, open ? "#f5ead2" : "#b9a58a", true);
        number.setMinWidth(Region.USE_PREF_SIZE);
        // Locked floors hide the guardian's name.
        Label who = ArenaTheme.text(open ? BattleRoomView.heroName(f.guardian()) : "Unknown guardian",
                12, open ? "#e2d3b4" : "#b9a58a", false);
        who.setWrapText(true);
        HBox row = ArenaTheme.row(10, badge, number, who, ArenaTheme.spacer());
        if (f.isBoss()) {
            row.getChildren().add(ForgeTheme.pill(ArenaTheme.text(f.isSummit() ? "Summit" : "Boss",
                    11, "#ff5a36", true)));
        }
        // The selected open floor gets the slot style; locked floors get the locked style, are
        // dimmed and get no click handler.
        HBox card = open ? ForgeTheme.styled(row, f.equals(selected) ? "forge-slot" : "forge-panel")
                : ForgeTheme.locked(row);
        card.setPadding(new Insets(6, 10, 6, 10));
        card.setMinHeight(Region.USE_PREF_SIZE);
        if (open) {
            card.setCursor(Cursor.HAND);
            card.setOnMouseClicked(e -> { selected = f; redraw(); });
        } else card.setOpacity(0.65);
        return card;
    }

    private Node floorPanel() {
        TowerFloor f = selected;
        VBox panel = ForgeTheme.styled(new VBox(10), "forge-panel");
        panel.setPadding(new Insets(14));
        HBox.setHgrow(panel, Priority.ALWAYS);
        panel.setMinWidth(420);

        Label tier = ForgeTheme.label(f.tier().title() + "  ·  Floors " + f.tier().firstFloor()
                + "–" + f.tier().lastFloor(), "forge-caption");
        Label title = ForgeTheme.label("Floor " + f.number() + "  ·  "
                + BattleRoomView.heroName(f.guardian())
                + (f.isSummit() ? "  ·  Summit" : f.isBoss() ? "  ·  Boss" : ""), "forge-heading");
        title.setStyle("-fx-font-size: 17px;");
        title.setWrapText(true);
        Label flavour = ArenaTheme.text(f.tier().flavour(), 12, "#e2d3b4", false);
        flavour.setWrapText(true);

        StackPane well = ForgeTheme.styled(new StackPane(figure(f.guardian(), FIGURE_H)), "forge-slot");
        well.setPrefHeight(FIGURE_H + 20);
        well.setMinHeight(FIGURE_H + 20);

        GridPane grid = new GridPane();
        grid.setHgap(18);
        grid.setVgap(6);
        info(grid, 0, "Guardian life", "♥ " + f.guardianLife(), "#ff5a36");
        info(grid, 1, "Guardian plays", f.level().displayName(), "#f5ead2");
        info(grid, 2, "Deck", strength(f) + races(f) + " cards", "#f5ead2");
        info(grid, 3, "Boss skills", f.bossSkills() == 0 ? "None" : String.valueOf(f.bossSkills()), "#f5ead2");

        // Cleared floors show that replays pay nothing; otherwise the gold reward shows and,
        // except on the summit, the floor it opens.
        boolean done = f.number() <= cleared;
        HBox reward = ArenaTheme.row(8, ForgeTheme.label("First clear", "forge-caption"), ArenaTheme.spacer());
        if (done) {
            reward.getChildren().add(ForgeTheme.pill(
                    ArenaTheme.text("Cleared · replays pay nothing", 11, "#e2d3b4", true)));
        } else {
            reward.getChildren().add(ForgeTheme.pill(ForgeTheme.coin(16),
                    ForgeTheme.amount("+" + f.goldReward() + " Gold", true)));
            if (!f.isSummit()) {
                reward.getChildren().add(ForgeTheme.pill(
                        ArenaTheme.text("Opens floor " + (f.number() + 1), 11, "#e2d3b4", true)));
            }
        }
        // Fraction of fifty floors climbed: cleared 25 gives 0.5.
        ProgressBar climb = new ProgressBar(cleared / 50.0);
        climb.setMaxWidth(Double.MAX_VALUE);
        HBox.setHgrow(climb, Priority.ALWAYS);
        HBox progress = ArenaTheme.row(10,
                ArenaTheme.text("Climbed", 12, "#b9a58a", false), climb,
                ArenaTheme.text(cleared + " / 50", 13, "#f5ead2", true));

        panel.getChildren().addAll(tier, title, flavour, well, grid, reward, progress);
        return panel;
    }

    /**
     * Each deckCut step removes 12 percent: deckCut 0 keeps 100 and gives "Any ", deckCut 2 gives
     * round(76.0) = 76 and "Strongest 76% of ". The result is put in front of races and " cards".
     */
    private static String strength(TowerFloor f) {
        int keep = (int) Math.round(100 * (1 - 0.12 * f.deckCut()));
        return keep >= 100 ? "Any " : "Strongest " + keep + "% of ";
    }

    /**
     * The tier's race display names joined by " and ", used in the deck line of the info grid.
     */
    private static String races(TowerFloor f) {
        return f.tier().races().stream().map(CreatureRace::getDisplayName)
                .collect(Collectors.joining(" and "));
    }

    /**
     * Writes a name in column 0 and a wrapped value in column 1 of the given row.
     */
    private static void info(GridPane grid, int row, String name, String value, String color) {
        grid.add(ArenaTheme.text(name, 12, "#b9a58a", false), 0, row);
        Label v = ArenaTheme.text(value, 13, color, true);
        v.setWrapText(true);
        grid.add(v, 1, row);
    }

    private Node bottomBar() {
        // An empty saved Grimoire deck falls back to the filler deck for this username, the same
        // fallback climb uses, so the shown power describes the deck that is played.
        List<Card> saved = grimoire.loadSavedPlayerDeck();
        boolean own = !saved.isEmpty();
        List<Card> deck = own ? saved : decks.fillerDeck(username);
        VBox deckInfo = new VBox(2,
                ArenaTheme.row(8, ArenaTheme.text("Deck", 12, "#b9a58a", false),
                        ArenaTheme.text(own ? "Your Grimoire deck"
                                        : "A seeded deck (Grimoire has under 5 cards)",
                                13, "#f5ead2", true)),
                ArenaTheme.row(8, ArenaTheme.text("Deck power", 12, "#b9a58a", false),
                        ArenaTheme.text(String.valueOf(RoomDecks.deckPower(deck)), 13, "#ffd23c", true),
                        ArenaTheme.text("·  " + deck.size() + " cards", 12, "#e2d3b4", false)));

        Label status = ForgeTheme.status(notice, noticeBad);
        // Cleared right after building the label, so a message appears in one rebuild only.
        notice = null;

        TowerFloor f = selected;
        Button start = ForgeTheme.button((f.number() <= cleared ? "Replay" : "Climb")
                + "  ·  Floor " + f.number());
        // Locked floors can be viewed but not started.
        start.setDisable(!unlocked(f));
        // Runs the passage transition to the duel screen and then starts the climb.
        start.setOnAction(e -> Passage.go(stageRef, Passage.Dest.DUEL, () -> climb(f)));
        HBox actions = ArenaTheme.row(10, status, start);

        StackPane bar = new StackPane(deckInfo, actions);
        StackPane.setAlignment(deckInfo, Pos.CENTER);
        StackPane.setAlignment(actions, Pos.CENTER_RIGHT);
        deckInfo.setMaxWidth(Region.USE_PREF_SIZE);
        actions.setMaxWidth(Region.USE_PREF_SIZE);
        HBox.setHgrow(bar, Priority.ALWAYS);
        return ForgeTheme.bottomBar(bar);
    }

    /**
     * The account service checks the start first; a refusal puts its message in the notice and
     * rebuilds the screen instead of starting a game.
     */
    private void climb(TowerFloor f) {
        try {
            accounts.startTower(f.number());
        } catch (IllegalStateException refused) {
            notice = refused.getMessage();
            redraw();
            return;
        }
        // A locked floor returns without a rebuild.
        if (!unlocked(f)) return;
        stopAnimations();

        List<Card> mine = grimoire.loadSavedPlayerDeck();
        if (mine.isEmpty()) mine = decks.fillerDeck(username);
        // The guardian deck comes from the tier's races, the floor's deck cut and boss skills; the
        // seed mixes the floor number with the clock, so each attempt gets a different draw.
        List<Card> theirs = decks.raceDeck(f.tier().races(), f.deckCut(),
                f.bossSkills(), f.number() * 7919L + System.nanoTime());

        // Insertion order keeps player 1 before player 2 in the seat and name maps.
        Map<PlayerId, List<Card>> seatDecks = new LinkedHashMap<>();
        seatDecks.put(PlayerId.PLAYER_1, mine);
        seatDecks.put(PlayerId.PLAYER_2, theirs);
        Map<PlayerId, String> names = new LinkedHashMap<>();
        names.put(PlayerId.PLAYER_1, username);
        names.put(PlayerId.PLAYER_2, BattleRoomView.heroName(f.guardian()) + " · Floor " + f.number());
        // Only seat 2 is a bot, playing at the floor's difficulty level.
        Map<PlayerId, BotDifficulty> bots = Map.of(PlayerId.PLAYER_2, f.level());

        // A one-element array so both the exit callback and the timer can flip it; whichever runs
        // first settles and the other skips.
        boolean[] settled = {false};
        gameWindow.setBotDifficulties(bots);
        gameWindow.setSeatHeroes(Map.of(PlayerId.PLAYER_2, f.guardianLife()),
                Map.of(PlayerId.PLAYER_2, f.guardian()));
        // When the game window hands back, a game not yet settled by the timer counts as a loss;
        // the screen is then rebuilt either way.
        gameWindow.initializeMultiplayer(stageRef, GameMode.ONE_VS_ONE, seatDecks, names, bots.keySet(),
                grimoire.resolvePlayerClass(), () -> {
                    if (!settled[0]) { settled[0] = true; settle(f, false); }
                    redraw();
                });

        GameState state = gameWindow.getGameState();
        // No game state means no game to poll.
        if (state == null) return;
        // Polls the running game and records the floor result once it ends.
        new AnimationTimer() {
            @Override public void handle(long now) {
                // Stops if another game has replaced this one or the exit callback has already
                // settled it.
                if (gameWindow.getGameState() != state || settled[0]) { stop(); return; }
                if (!state.isGameOver()) return;
                stop();
                settled[0] = true;
                // Team games compare the winning team with team 1; otherwise the winner id must be
                // player 1.
                boolean won = state.getWinnerTeam() != null
                        ? state.getWinnerTeam() == state.getTeam1()
                        : state.getWinnerId() == PlayerId.PLAYER_1;
                settle(f, won);
            }
        }.start();
    }

    /**
     * A loss only sets a bad notice. A win is reported with towerWon, and only a first clear
     * reloads cleared and moves the selection up.
     */
    private void settle(TowerFloor f, boolean won) {
        noticeBad = !won;
        if (!won) {
            notice = "Defeat on floor " + f.number() + ". "
                    + BattleRoomView.heroName(f.guardian()) + " holds the stair.";
            return;
        }
        // Must be read before cleared is reloaded below: with cleared 7, winning floor 8 is a
        // first clear, while replaying floor 5 is not.
        boolean firstClear = f.number() == cleared + 1;
        try {
            accounts.towerWon(f.number());
        } catch (IllegalStateException refused) {
            // A refused win report keeps the victory text but skips the gold message and any
            // change to progress.
            notice = "Victory, but " + refused.getMessage();
            return;
        }
        if (!firstClear) {
            notice = "Victory on floor " + f.number() + ". Already cleared, so no gold this time.";
            return;
        }
        cleared = accounts.towerCleared();
        if (f.isSummit()) {
            notice = "Victory. The summit is yours, all 50 floors cleared. +"
                    + f.goldReward() + " gold.";
        } else {
            notice = "Victory. Floor " + f.number() + " cleared, +" + f.goldReward()
                    + " gold. Floor " + (f.number() + 1) + " is open.";
            // The selection moves to the newly opened floor; on the summit it stays put since
            // there is no floor above.
            selected = new TowerFloor(f.number() + 1);
        }
    }

    /**
     * Shows the guardian's idle sprite, or an empty region 0.7 times as wide as it is tall when
     * there is none, so the panel layout keeps its size.
     */
    private Node figure(String key, double height) {
        Optional<SpriteSheet> idle = sprites.getSpritesByKey(key).flatMap(s -> s.sheet(SpriteState.IDLE));
        if (idle.isEmpty()) {
            Region blank = new Region();
            blank.setPrefSize(height * 0.7, height);
            return blank;
        }
        ImageView view = new ImageView();
        view.setPreserveRatio(true);
        view.setFitHeight(height);
        view.setSmooth(true);
        // Mirrored horizontally.
        view.setScaleX(-1);
        SpriteSheet sheet = idle.get();
        view.setImage(sheet.frame(0));
        // The viewport is taken from frame 0 and kept for all later frames.
        view.setViewport(BattleRoomView.figureBounds(sheet.frame(0)));
        if (sheet.frameCount() > 1) {
            int[] at = {0};
            // The frame time is at least 60 ms, even if the sheet asks for a shorter one.
            Timeline loop = new Timeline(new KeyFrame(Duration.millis(
                    Math.max(60.0, sheet.frameDurationMs())), e -> {
                // Wraps around: with 4 frames the index runs 0, 1, 2, 3, 0.
                at[0] = (at[0] + 1) % sheet.frameCount();
                view.setImage(sheet.frame(at[0]));
            }));
            loop.setCycleCount(Timeline.INDEFINITE);
            loop.play();
            // Registered so the next redraw or the back button stops this loop.
            running.add(loop);
        }
        return view;
    }

    private void stopAnimations() {
        running.forEach(Animation::stop);
        running.clear();
    }
}

/*
 * Builds the setup screen for a training match on a four-lane board and hands the finished seat
 * layout to GameWindow. Every button changes one field (wide, enemyCount, idle, level, yourHero or
 * an entry of enemies) and then calls redraw, which rebuilds the whole scene from those fields.
 * The nodes therefore hold no state of their own. show must run before anything else, because
 * redraw reads stage, username and onBack. The Start button reaches start through Passage, and
 * start turns the fields into per-seat decks, names, bot levels, figures and training rules for
 * GameWindow.
 */
package org.example.kardgame.battleroom.view;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Random;
import java.util.Set;

import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.Tooltip;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.layout.FlowPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.stage.Stage;

import org.example.kardgame.ScreenSwitcher;
import org.example.kardgame.arena.view.ArenaTheme;
import org.example.kardgame.battleroom.service.RoomDecks;
import org.example.kardgame.gameplay.controller.BotDifficulty;
import org.example.kardgame.gameplay.model.card.Card;
import org.example.kardgame.gameplay.model.card.CreatureCard;
import org.example.kardgame.gameplay.model.enums.GameMode;
import org.example.kardgame.gameplay.model.enums.PlayerId;
import org.example.kardgame.gameplay.model.game.TrainingRules;
import org.example.kardgame.gameplay.service.CardCatalog;
import org.example.kardgame.gameplay.view.GameWindow;
import org.example.kardgame.gameplay.view.grimoire.GrimoireView;
import org.example.kardgame.gameplay.view.sprite.SpriteRegistry;
import org.example.kardgame.gameplay.view.sprite.SpriteSheet;
import org.example.kardgame.gameplay.view.sprite.SpriteState;
import org.example.kardgame.shop.service.AscensionService;
import org.example.kardgame.ui.ForgeTheme;
import org.example.kardgame.ui.Passage;
import org.example.kardgame.ui.UiSkin;
import org.springframework.stereotype.Component;

/**
 * The Training Room: the Battle Room board with a chosen number of enemy heroes (1-4). The board
 * is either four lanes on one row each or two rows per lane
 * ({@link GameMode#FOUR_VS_FOUR} / {@link GameMode#FOUR_VS_FOUR_WIDE}). Enemy heroes either stand
 * idle as dummies or play their decks through a bot.
 *
 * <p>Lanes above the chosen count still exist on the board but hold no enemy hero.</p>
 */
@Component
public class TrainingRoomView {

    /** Lanes on the board, one enemy seat each. */
    private static final int LANES = 4;
    /**
     * Height in pixels of the player's figure; the enemy rows use a smaller 64 px figure, and the
     * player's well is this height plus 16.
     */
    private static final double FIGURE_H = 96.0;

    private final GameWindow gameWindow;
    private final RoomDecks decks;
    private final GrimoireView grimoire;
    private final SpriteRegistry sprites;
    private final CardCatalog catalog;
    private final AscensionService ascension;
    private final Random rnd = new Random();

    /**
     * wide picks FOUR_VS_FOUR_WIDE in start; enemyCount runs from 1 to LANES and decides how many
     * leading lanes get an enemy hero.
     */
    private boolean wide;
    private int enemyCount = 1;
    /** {@code null} until {@link #heroPool} is non-empty; every figure is then a real key. */
    private final String[] enemies = new String[LANES];
    private String yourHero;
    /**
     * idle decides whether enemy seats join the idle set in start; level still seeds every enemy
     * hero deck even when idle is true.
     */
    private boolean idle = true;
    private BotDifficulty level = BotDifficulty.MEDIUM;

    private Stage stage;
    private String username;
    private Runnable onBack;

    public TrainingRoomView(GameWindow gameWindow,
                            RoomDecks decks,
                            GrimoireView grimoire,
                            SpriteRegistry sprites,
                            CardCatalog catalog,
                            AscensionService ascension) {
        this.gameWindow = gameWindow;
        this.decks = decks;
        this.grimoire = grimoire;
        this.sprites = sprites;
        this.catalog = catalog;
        this.ascension = ascension;
    }

    /**
     * Stores what redraw needs: the stage to paint on, the player name shown on the "You" panel,
     * and the action for the window's back control.
     */
    public void show(Stage stage, String username, Runnable onBack) {
        this.stage = stage;
        this.username = username;
        this.onBack = onBack;
        redraw();
    }

    // ------------------------------------------------------------------
    // Screen
    // ------------------------------------------------------------------

    private void redraw() {
        // The pool is checked again on every redraw, so heroes left null while it was empty get
        // filled on a later redraw once keys have idle art.
        List<String> pool = heroPool();
        if (yourHero == null && !pool.isEmpty()) {
            yourHero = pool.get(rnd.nextInt(pool.size()));
        }
        // All four slots are filled, not just the first enemyCount, so raising the count shows a
        // hero at once. Each unused call sees the slots filled earlier in this loop, so the heroes
        // stay distinct while the pool is large enough.
        for (int i = 0; i < LANES; i++) {
            if (enemies[i] == null) {
                enemies[i] = unused(pool);
            }
        }

        // The left column is pinned to 380 px; the FlowPanes inside wrap at 320 px so their
        // toggles fit within it.
        VBox left = new VBox(12, boardPanel(), enemyModePanel(), yourPanel());
        left.setMinWidth(380);
        left.setPrefWidth(380);
        left.setMaxWidth(380);
        VBox right = enemyPanel();
        HBox.setHgrow(right, Priority.ALWAYS);
        HBox content = new HBox(18, left, right);

        // fitToWidth plus a disabled horizontal bar means the content only ever scrolls
        // vertically.
        ScrollPane body = new ScrollPane(content);
        body.setFitToWidth(true);
        body.setHbarPolicy(ScrollPane.ScrollBarPolicy.NEVER);

        HBox strip = ForgeTheme.tabStrip(ForgeTheme.tab("Training Room", true));
        Label tag = ArenaTheme.text(
                "A clear field: nobody falls, nothing is won or lost", 12, "#b9a58a", false);
        tag.setPadding(new Insets(0, 0, 8, 0));
        strip.getChildren().addAll(ArenaTheme.spacer(), tag);

        StackPane root = ForgeTheme.screen(UiSkin.Wallpaper.ARENA_GATE,
                ForgeTheme.window("Training Room", "Back to the Grimoire", onBack, strip,
                        body, bottomBar()),
                new Insets(18, 22, 128, 22));

        stage.setTitle("Cards of Magic - Training Room");
        // A new Scene replaces the old one on each redraw, so every toggle shows its current state
        // after a click.
        ScreenSwitcher.show(stage, new Scene(root));
        stage.show();
    }

    /** Choices wrap rather than scroll sideways: panels sit in a 380px column. */
    private static FlowPane flow() {
        FlowPane f = new FlowPane(6, 6);
        f.setAlignment(Pos.CENTER_LEFT);
        // A wrap length of 320 stays inside the 380 px column once the panel's 14 px padding on
        // each side is taken off.
        f.setPrefWrapLength(320);
        return f;
    }

    // ------------------------------------------------------------------
    // Panels
    // ------------------------------------------------------------------

    private Node boardPanel() {
        VBox panel = panel("Field");
        FlowPane picks = flow();
        // The loop makes the two field sizes, narrow then wide; each lambda captures its own w,
        // and the toggle matching the current wide is shown as selected.
        for (boolean w : new boolean[]{false, true}) {
            Button b = ForgeTheme.toggle(
                    ForgeTheme.quietButton(w ? "8 rows  ·  16 cols" : "4 rows  ·  12 cols"), w == wide);
            b.setOnAction(e -> {
                wide = w;
                redraw();
            });
            picks.getChildren().add(b);
        }
        Label blurb = ArenaTheme.text(wide
                ? "Each lane is two rows tall; the top two rows are sky, for flyers only."
                : "One row per lane, like a Battle Room match.", 11, "#b9a58a", false);
        blurb.setWrapText(true);
        panel.getChildren().addAll(picks, blurb);
        return panel;
    }

    /** "Stand idle" leaves every enemy hero as a dummy; "Play their decks" puts a bot of the
     *  chosen level on each enemy seat. */
    private Node enemyModePanel() {
        VBox panel = panel("Enemy heroes do");
        FlowPane modes = flow();
        Button dummy = ForgeTheme.toggle(ForgeTheme.quietButton("Stand idle"), idle);
        dummy.setOnAction(e -> {
            idle = true;
            redraw();
        });
        Button fight = ForgeTheme.toggle(ForgeTheme.quietButton("Play their decks"), !idle);
        fight.setOnAction(e -> {
            idle = false;
            redraw();
        });
        modes.getChildren().addAll(dummy, fight);
        panel.getChildren().add(modes);

        // The level buttons appear only when the enemies play their decks; while idle, level is
        // kept but not offered.
        if (!idle) {
            panel.getChildren().add(ArenaTheme.text("Bot level", 12, "#b9a58a", false));
            FlowPane levels = flow();
            for (BotDifficulty d : BotDifficulty.values()) {
                Button b = ForgeTheme.toggle(ForgeTheme.quietButton(d.displayName()), d == level);
                b.setOnAction(e -> {
                    level = d;
                    redraw();
                });
                levels.getChildren().add(b);
            }
            panel.getChildren().add(levels);
        }
        Label blurb = ArenaTheme.text(idle
                ? "Dummies never play a card: only the creatures you spawn for them fight."
                : level.blurb(), 11, "#b9a58a", false);
        blurb.setWrapText(true);
        panel.getChildren().add(blurb);
        return panel;
    }

    private Node yourPanel() {
        VBox panel = panel("You");
        // Swap moves the player's hero to the next pool key that no seated hero holds, as next
        // works it out.
        Button swap = compact("Swap", "Another hero");
        swap.setOnAction(e -> {
            yourHero = next(yourHero);
            redraw();
        });

        StackPane well = ForgeTheme.styled(new StackPane(figure(yourHero, FIGURE_H, false)),
                "forge-slot");
        well.setPrefSize(110, FIGURE_H + 16);
        VBox about = new VBox(4, ArenaTheme.row(8,
                        ArenaTheme.text(username, 15, "#f5ead2", true), ArenaTheme.spacer(), swap),
                ArenaTheme.text(BattleRoomView.heroName(yourHero), 12, "#e2d3b4", false),
                wrap(ArenaTheme.text("Your hand goes in any lane on your half.", 11, "#b9a58a", false)));
        HBox.setHgrow(about, Priority.ALWAYS);
        panel.getChildren().add(new HBox(10, well, about));
        return panel;
    }

    private VBox enemyPanel() {
        VBox panel = panel("Enemy heroes");
        HBox count = ArenaTheme.row(6,
                ArenaTheme.text("How many", 12, "#b9a58a", false), ArenaTheme.spacer());
        for (int n = 1; n <= LANES; n++) {
            // pick copies n because the lambda needs an effectively final value; capturing n
            // itself would not compile.
            int pick = n;
            Button b = ForgeTheme.toggle(ForgeTheme.quietButton(String.valueOf(n)), n == enemyCount);
            b.setOnAction(e -> {
                enemyCount = pick;
                redraw();
            });
            count.getChildren().add(b);
        }
        panel.getChildren().add(count);

        for (int i = 0; i < enemyCount; i++) {
            panel.getChildren().add(enemyRow(i));
        }
        // For example, enemyCount 2 gives the note "Lanes 3–4 stay empty"; with all four lanes
        // held the note is left out.
        if (enemyCount < LANES) {
            panel.getChildren().add(wrap(ArenaTheme.text(
                    "Lanes " + (enemyCount + 1) + "–" + LANES
                            + " stay empty: anything there walks through to nobody.",
                    11, "#b9a58a", false)));
        }
        return panel;
    }

    private Node enemyRow(int lane) {
        Button swap = compact("Swap", "Another hero");
        swap.setOnAction(e -> {
            // Each row's Swap changes only its own lane; next skips heroes held by the player or
            // any seated lane.
            enemies[lane] = next(enemies[lane]);
            redraw();
        });
        // The enemy figure is mirrored, so it faces the opposite way from the player's unmirrored
        // figure.
        StackPane well = ForgeTheme.styled(new StackPane(figure(enemies[lane], 64, true)), "forge-slot");
        well.setPrefSize(80, 72);

        HBox row = ArenaTheme.row(10,
                ForgeTheme.label("Lane " + (lane + 1), "forge-heading"),
                well,
                ArenaTheme.text(BattleRoomView.heroName(enemies[lane]), 14, "#f5ead2", true),
                ArenaTheme.text(RoomDecks.factionOf(enemies[lane]) == null ? ""
                        : "·  " + RoomDecks.factionOf(enemies[lane]).getDisplayName(), 12, "#e2d3b4", false),
                ArenaTheme.spacer(),
                swap);
        row.setAlignment(Pos.CENTER_LEFT);
        return row;
    }

    private Node bottomBar() {
        // The player's seat uses the saved Grimoire deck, or a seeded deck when none is saved.
        List<Card> saved = grimoire.loadSavedPlayerDeck();
        boolean own = !saved.isEmpty();
        Label deck = ArenaTheme.text(own
                ? "Your Grimoire deck  ·  " + saved.size() + " cards"
                : "A seeded deck (the Grimoire holds too few cards)", 13, "#f5ead2", true);
        Button start = ForgeTheme.button("Start training");
        // Passage.go runs start as its callback, so the match is built from the fields as they
        // stand at the moment of the click.
        start.setOnAction(e -> Passage.go(stage, Passage.Dest.DUEL, this::start));
        return ForgeTheme.bottomBar(
                ArenaTheme.row(8, ArenaTheme.text("Deck", 12, "#b9a58a", false), deck),
                ArenaTheme.spacer(), start);
    }

    // ------------------------------------------------------------------
    // Start
    // ------------------------------------------------------------------

    private void start() {
        // start fills the maps in lane order, two seats per lane, and then hands them all to
        // GameWindow in one go.
        GameMode mode = wide ? GameMode.FOUR_VS_FOUR_WIDE : GameMode.FOUR_VS_FOUR;
        Map<PlayerId, List<Card>> seatDecks = new LinkedHashMap<>();
        Map<PlayerId, String> names = new LinkedHashMap<>();
        Map<PlayerId, BotDifficulty> bots = new LinkedHashMap<>();
        Map<PlayerId, String> figures = new LinkedHashMap<>();
        Set<PlayerId> idleSeats = EnumSet.noneOf(PlayerId.class);
        Set<PlayerId> emptySeats = EnumSet.noneOf(PlayerId.class);
        // taken collects the player's hero and the seated enemy heroes so the Training Post
        // figures pick other keys where the pool allows.
        Set<String> taken = new LinkedHashSet<>();
        taken.add(yourHero);
        for (int i = 0; i < enemyCount; i++) {
            taken.add(enemies[i]);
        }

        for (int lane = 0; lane < LANES; lane++) {
            // Lane n maps to seats 2n (our side) and 2n+1 (their side); for example lane 3 gives
            // seats 6 and 7.
            PlayerId ours = PlayerId.forSeat(lane * 2);
            PlayerId theirs = PlayerId.forSeat(lane * 2 + 1);
            boolean held = lane < enemyCount;

            // Only lane 0's own seat belongs to the player; the own seats of lanes 1 to 3 become
            // Training Posts.
            if (lane == 0) {
                // The player's own hero - Grimoire deck (or a seeded one), no bot.
                seatDecks.put(ours, playerDeck());
                names.put(ours, username);
                figures.put(ours, yourHero);
            } else {
                // A Training Post: an idle seat with an empty deck, shown as a spare hero figure.
                String post = unused(new ArrayList<>(heroPool()), taken);
                taken.add(post);
                figures.put(ours, post);
                seatDecks.put(ours, new ArrayList<>());
                names.put(ours, "Training Post");
                bots.put(ours, BotDifficulty.MEDIUM);
                idleSeats.add(ours);
                // In a lane with no enemy, both seats end up in emptySeats. For example, with
                // enemyCount 2, seats 4 to 7 are all empty.
                if (!held) {
                    emptySeats.add(ours);
                }
            }
            if (held) {
                String hero = enemies[lane];
                figures.put(theirs, hero);
                // Each enemy deck gets its own random seed, along with the chosen level and the
                // hero key.
                seatDecks.put(theirs, decks.heroDeck(rnd.nextLong(), level, hero));
                names.put(theirs, BattleRoomView.heroName(hero)
                        + (idle ? " (Dummy)" : " (" + level.displayName() + ")"));
                // Idle and empty seats still get a MEDIUM entry. Every seat except the player's
                // ends up in bots: three posts and four enemy seats, seven keys in all.
                // bots.keySet() is then passed as the bot seats.
                bots.put(theirs, idle ? BotDifficulty.MEDIUM : level);
                if (idle) {
                    idleSeats.add(theirs);
                }
            } else {
                // No enemy hero in this lane.
                seatDecks.put(theirs, new ArrayList<>());
                names.put(theirs, "Empty lane");
                bots.put(theirs, BotDifficulty.MEDIUM);
                emptySeats.add(theirs);
            }
        }

        gameWindow.setBotDifficulties(bots);
        // The first map passed to setSeatHeroes is empty; only figures carries data.
        gameWindow.setSeatHeroes(Map.of(), figures);
        // Training rules: the idle and empty seats, with spawns drawn from spawnPool.
        gameWindow.setTrainingNext(new TrainingRules(idleSeats, emptySeats), this::spawnPool);
        gameWindow.initializeMultiplayer(stage, mode, seatDecks, names, bots.keySet(),
                grimoire.resolvePlayerClass(), this::redraw);
    }

    /** All creatures plus the summoned ones, with the player's ascension applied. */
    private List<CreatureCard> spawnPool() {
        // Summoned creatures are appended to the catalog's full creature list before the ascension
        // service transforms the combined list.
        List<CreatureCard> out = catalog.allCreatures();
        out.addAll(catalog.summonedCreatures());
        return ascension.applyTo(out);
    }

    /** The saved Grimoire deck unchanged, or a seeded deck when none is saved. */
    private List<Card> playerDeck() {
        List<Card> saved = grimoire.loadSavedPlayerDeck();
        // An empty saved deck falls back to a filler deck built from the username.
        return !saved.isEmpty() ? saved : decks.fillerDeck(username);
    }

    // ------------------------------------------------------------------
    // Hero catalog
    // ------------------------------------------------------------------

    private List<String> heroPool() {
        // Only keys with idle art are kept, in heroFigureKeys order. The list is rebuilt on every
        // call, so it follows whatever sprites currently has loaded.
        List<String> pool = new ArrayList<>();
        for (String k : SpriteRegistry.heroFigureKeys()) {
            if (sprites.hasIdle(k)) {
                pool.add(k);
            }
        }
        return pool;
    }

    /** A random hero nobody on this screen has, or any hero of the pool when all are taken. */
    private String unused(List<String> pool) {
        // Here every non-null enemy slot counts as taken, including lanes beyond enemyCount; next,
        // by contrast, counts only the seated lanes.
        Set<String> taken = new LinkedHashSet<>();
        if (yourHero != null) {
            taken.add(yourHero);
        }
        for (String e : enemies) {
            if (e != null) {
                taken.add(e);
            }
        }
        return unused(new ArrayList<>(pool), taken);
    }

    private String unused(List<String> pool, Set<String> taken) {
        // removeAll works on a copy, leaving the caller's list intact. If nothing is free, the
        // whole pool is used and repeats are allowed; the result is null only when the pool itself
        // is empty.
        List<String> free = new ArrayList<>(pool);
        free.removeAll(taken);
        if (free.isEmpty()) {
            free = pool;
        }
        if (free.isEmpty()) {
            return null;
        }
        // Shuffling and taking the first element picks one free key uniformly at random.
        Collections.shuffle(free, rnd);
        return free.get(0);
    }

    /** The hero after the current one on the pool that nobody on the screen already has. */
    private String next(String current) {
        List<String> pool = heroPool();
        if (pool.isEmpty()) {
            return current;
        }
        // held covers the player's hero and the first enemyCount enemies only, so a hero parked in
        // a hidden lane can be chosen.
        Set<String> held = new LinkedHashSet<>();
        held.add(yourHero);
        for (int i = 0; i < enemyCount; i++) {
            held.add(enemies[i]);
        }
        // A key not in the pool, or null, gives index -1, which is clamped to 0. For example, with
        // pool [A,B,C] and current B, the loop checks C, then A, then B. If all of them are held,
        // the loop ends and current is returned unchanged.
        int at = Math.max(0, pool.indexOf(current));
        for (int step = 1; step <= pool.size(); step++) {
            String k = pool.get((at + step) % pool.size());
            if (!held.contains(k)) {
                return k;
            }
        }
        return current;
    }

    /** A hero's idle figure at {@code height}, mirrored toward the enemy camp on request. */
    private Node figure(String key, double height, boolean faceWest) {
        Optional<SpriteSheet> idleArt = key == null ? Optional.empty()
                : sprites.getSpritesByKey(key).flatMap(s -> s.sheet(SpriteState.IDLE));
        // A missing key, missing sprite set or missing IDLE sheet all lead to the same blank
        // placeholder.
        if (idleArt.isEmpty()) {
            // No key or no idle art: an empty space that still holds its place in the well.
            Region blank = new Region();
            // The blank keeps the figure's footprint: 70% of the height wide, so 67.2 by 96 px for
            // the player's well.
            blank.setPrefSize(height * 0.7, height);
            return blank;
        }
        Image first = idleArt.get().frame(0);
        ImageView view = new ImageView(first);
        // The viewport crops the first idle frame to the bounds BattleRoomView computes for it;
        // the view then scales to the given height while keeping the aspect ratio.
        view.setViewport(BattleRoomView.figureBounds(first));
        view.setPreserveRatio(true);
        view.setFitHeight(height);
        view.setSmooth(true);
        if (faceWest) {
            // A horizontal scale of -1 mirrors the figure around its centre without changing its
            // size.
            view.setScaleX(-1);
        }
        return view;
    }

    // ------------------------------------------------------------------
    // Small parts
    // ------------------------------------------------------------------

    private static VBox panel(String heading) {
        // Each panel is a styled VBox with 10 px spacing and 14 px padding, headed by its title
        // label; callers append their own rows below it.
        VBox panel = ForgeTheme.styled(new VBox(10), "forge-panel");
        panel.setPadding(new Insets(14));
        panel.getChildren().add(ForgeTheme.label(heading, "forge-heading"));
        return panel;
    }

    private static Button compact(String text, String tip) {
        Button b = ForgeTheme.styled(ForgeTheme.quietButton(text), "forge-compact");
        // USE_PREF_SIZE as minimum width stops a crowded row from shrinking the button below its
        // text.
        b.setMinWidth(Region.USE_PREF_SIZE);
        b.setTooltip(new Tooltip(tip));
        return b;
    }

    private static Label wrap(Label l) {
        // Turning on wrapping lets long hints break across lines inside the fixed-width column
        // instead of being cut short.
        l.setWrapText(true);
        return l;
    }
}

package org.example.kardgame.gameplay.view.grimoire;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Random;

import javafx.animation.Animation;
import javafx.animation.AnimationTimer;
import javafx.animation.FadeTransition;
import javafx.animation.Interpolator;
import javafx.animation.KeyFrame;
import javafx.animation.KeyValue;
import javafx.animation.Timeline;
import javafx.animation.TranslateTransition;
import javafx.geometry.HPos;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.geometry.VPos;
import javafx.scene.Cursor;
import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.canvas.Canvas;
import javafx.scene.canvas.GraphicsContext;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.ScrollPane;
import javafx.scene.effect.ColorAdjust;
import javafx.scene.effect.DropShadow;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.layout.FlowPane;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.scene.shape.Rectangle;
import javafx.scene.text.Text;
import javafx.scene.text.TextAlignment;
import javafx.scene.text.TextFlow;
import javafx.stage.Stage;
import javafx.util.Duration;

import org.example.kardgame.ScreenSwitcher;
import org.example.kardgame.campaign.model.AscensionCost;
import org.example.kardgame.campaign.model.Material;
import org.example.kardgame.campaign.service.EquipmentService;
import org.example.kardgame.campaign.view.InventoryBagView;
import org.example.kardgame.chat.view.ChatOverlay;
import org.example.kardgame.gameplay.model.ability.SpecialAbility;
import org.example.kardgame.gameplay.model.ascension.AscensionStep;
import org.example.kardgame.gameplay.model.ascension.BaseStat;
import org.example.kardgame.gameplay.model.ascension.Grant;
import org.example.kardgame.gameplay.model.ascension.PassiveStat;
import org.example.kardgame.gameplay.model.card.CreatureCard;
import org.example.kardgame.gameplay.model.enums.CardRank;
import org.example.kardgame.gameplay.service.DeckPersistence;
import org.example.kardgame.gameplay.view.CardText;
import org.example.kardgame.gameplay.view.sprite.CreatureAnim;
import org.example.kardgame.gameplay.view.sprite.CreatureSprites;
import org.example.kardgame.gameplay.view.sprite.SpriteRegistry;
import org.example.kardgame.gameplay.view.sprite.SpriteState;
import org.example.kardgame.shop.service.AscensionService;
import org.example.kardgame.ui.ForgeTheme;
import org.example.kardgame.ui.UiSfx;
import org.example.kardgame.ui.UiSkin;
import org.springframework.stereotype.Component;

/**
 * The grimoire's ascension pages for a card: its skills and its path, and
 * ascending it.
 *
 * <p>The left column is the card's model with its stars and plus pips above
 * it, over its gear grid and stat sheet. The right column is a page slider:
 * <b>Skills</b>, then <b>Ascension</b>, and <b>Bonds</b> for the main
 * characters. Each page fills the whole column and scrolls on its own.</p>
 *
 * <p>On the ascension page the path is one row per rank. Clicking a node
 * shows what it grants, the materials it costs and what is needed to reach
 * it.</p>
 */
@Component
public class AscensionScreen {

    /** What opened the screen, which decides the page it opens on. */
    public enum Mode {

        /** Opens on the Skills page. */
        INFO,

        /** Opens on the Ascension page. */
        ASCEND
    }

    private static final String GREEN = "";
    private static final String GREY = "";
    private static final String RED = "";

    private final AscensionService ascension;
    private final SpriteRegistry sprites;
    private final EquipmentService gear;

    /** Animates the model while the screen shows. */
    private AnimationTimer timer;

    /** Owns the slow pulse on the next node while the screen shows. */
    private final List<Animation> pulses = new ArrayList<>();

    private static final String TRACK_GOLD = "";
    private static final double NODE = 64.0;

    public AscensionScreen(AscensionService ascension,
                           SpriteRegistry sprites, EquipmentService gear) {
        this.ascension = ascension;
        this.sprites = sprites;
        this.gear = gear;
    }

    /** Opens the pages for {@code card}. */
    public void show(Stage stage, CreatureCard card, Mode mode, Runnable onBack) {
        draw(stage, DeckPersistence.keyOf(card), mode, null, false, onBack);
    }

    private void draw(Stage stage, String key, Mode mode,
                      String message, boolean bad, Runnable onBack) {
        // A redraw starts new animations; the old ones must not run on.
        stopTimer();

        Optional<AscensionService.Option> found = ascension.option(null, key);
        if (found.isEmpty()) {
            onBack.run();
            return;
        }
        AscensionService.Option o = found.get();
        CreatureCard card = o.card();
        Runnable back = () -> {
            stopTimer();   // leaving the screen must not leave the animations running
            onBack.run();
        };

        Label name = new Label(card.getName()
                + (o.plus() > 0 ? "  +" + o.plus() : ""));
        name.setStyle(titleStyle(card.getRank().getHexColor(), 22));
        Label rank = new Label(card.getRank().getDisplayName());
        rank.setStyle(titleStyle("", 20));

        StackPane namePlate = new StackPane(name);
        namePlate.setPadding(new Insets(0, 28, 0, 12));
        Button close = ForgeTheme.styled(new Button(""), "forge-close");
        close.setOnAction(e -> back.run());
        HBox top = new HBox(18, namePlate, rank, ForgeTheme.spacer(), close);
        top.setAlignment(Pos.CENTER_LEFT);
        ForgeTheme.styled(top, "forge-titlebar");

        // The stat sheet is rebuilt whenever the gear or the picked step changes.
        StackPane statHost = new StackPane();
        // The preview starts on the next step, if there is one.
        AscensionStep[] picked = {o.next().orElse(null)};
        Runnable refreshStats = () -> statHost.getChildren()
                .setAll(statSheet(key, o, picked[0]));
        Node grid = InventoryBagView.equipGrid(
                gear, card.getName(), 72, null, () -> { refreshStats.run(); return statHost; });
        VBox model = new VBox(8, modelPanel(card, o.plus()), grid);
        model.setAlignment(Pos.TOP_CENTER);
        model.setPadding(new Insets(0, 0, 12, 0));
        Node right = pages(o, mode, step -> {
            picked[0] = step;
            refreshStats.run();
        }, picked[0]);

        Button toAscend = ForgeTheme.button("Ascend");
        toAscend.setDisable(!o.ready());
        toAscend.setOnAction(e -> {
            try {
                int now = ascension.ascend(null, key);
                UiSfx.play("ascend");
                draw(stage, key, Mode.ASCEND,
                        card.getName() + " is now " + card.getRank().getDisplayName()
                                + " +" + now + ".", false, onBack);
            } catch (IllegalStateException refused) {
                draw(stage, key, Mode.ASCEND, refused.getMessage(), true, onBack);
            }
        });
        Button backBtn = ForgeTheme.quietButton("Back");
        backBtn.setOnAction(e -> back.run());
        HBox buttons = new HBox(14, ForgeTheme.status(message, bad),
                ForgeTheme.spacer(), toAscend, backBtn);
        buttons.setAlignment(Pos.CENTER_RIGHT);
        buttons.setPadding(new Insets(10, 60, 0, 60));

        VBox rightSide = new VBox(right, buttons);
        VBox.setVgrow(right, Priority.ALWAYS);
        rightSide.setPadding(new Insets(10));
        VBox.setVgrow(rightSide, Priority.ALWAYS);
        VBox panel = ForgeTheme.styled(new VBox(rightSide), "forge-window");
        StackPane ornatePanel = ForgeTheme.ornate(panel, false);

        // The model column keeps its width; the pages take the rest.
        HBox body = new HBox(18, model, ornatePanel);
        HBox.setHgrow(ornatePanel, Priority.ALWAYS);
        VBox.setVgrow(body, Priority.ALWAYS);

        VBox page = new VBox(14, top, body);
        page.setPadding(new Insets(16, 22, 22, 22));
        StackPane root = ForgeTheme.skin(ForgeTheme.backdrop(
                UiSkin.Wallpaper.ASCENSION_SANCTUM, page, false,
                "-fx-background-size: 135% auto; -fx-background-position: 92% 70%;"));
        ChatOverlay.hideOn(root);

        Scene scene = new Scene(root);
        stage.setTitle(card.getName());
        ScreenSwitcher.show(stage, scene);
        stage.show();
    }

    // -------- model --------

    /**
     * The card itself above the gear grid: two faint rings, its rank stars
     * and plus pips, and its idle sprite animated off an
     * {@link AnimationTimer}, or the printed card when it has no sprites.
     */
    private Node modelPanel(CreatureCard card, int plus) {
        double w = 400;
        double h = 468;
        Canvas canvas = new Canvas(w, h);
        Optional<CreatureSprites> set = sprites.spritesFor(card);
        // The model stays in its idle pose.
        CreatureAnim anim = new CreatureAnim();
        anim.setState(SpriteState.IDLE);
        double scale = sprites.getNamedSpriteScale(card.getRace(), card.getName());

        Runnable paint = () -> {
            GraphicsContext g = canvas.getGraphicsContext2D();
            g.clearRect(0, 0, w, h);
            // Two faint rings behind the model.
            g.setStroke(Color.web("#ffd36a", 0.18));
            g.setLineWidth(2.0);
            g.strokeOval(w * 0.12, h * 0.22,               w * 0.76, w * 0.76);
            g.strokeOval(w * 0.20, h * 0.22 + w * 0.08,    w * 0.60, w * 0.60);
            drawStars(g, w / 2, 40, card.getRank().starCount(),
                    Color.web(card.getRank().getHexColor()).deriveColor(0, 0.8, 1.2, 1));
            drawPips(g, w / 2, 74, plus);

            // The model's current animation frame.
            Image frame = set.flatMap(s -> s.sheetOrFallback(anim.state()))
                    .map(sh -> sh.frame(Math.min(anim.frameIndex(), sh.frameCount() - 1)))
                    .orElse(null);
            if (frame != null) {
                double top = 100;
                // Fit the whole frame into the space below the pips, shrunk
                // by the card's sprite scale kept between 0.75 and 1.
                double maxW = w * 0.86;
                double maxH = h - top - 24;
                double fit = Math.min(maxW / frame.getWidth(), maxH / frame.getHeight())
                        * Math.min(1.0, Math.max(0.75, scale));
                double fw = frame.getWidth() * fit;
                double fh = frame.getHeight() * fit;
                g.setImageSmoothing(false);
                g.drawImage(frame, (w - fw) / 2, h - 24 - fh, fw, fh);
            } else {
                // No sprites: fall back to the printed card.
                CardArt.drawCard(g, card, w * 0.20, h * 0.22, w * 0.60, w * 0.60 * 1.46, null);
            }
        };
        paint.run();

        if (set.isPresent()) {
            long[] last = {0};
            timer = new AnimationTimer() {
                @Override
                public void handle(long now) {
                    double dt = last[0] == 0 ? 0 : (now - last[0]) / 1_000_000.0;
                    last[0] = now;
                    if (anim.tick(dt, set.get())) {
                        paint.run();
                    }
                }
            };
            timer.start();
        }

        StackPane box = new StackPane(canvas);
        box.setMinWidth(w);
        return box;
    }

    /** Stops the model animation and the node pulses. Safe to call again. */
    private void stopTimer() {
        if (timer != null) {
            timer.stop();
        }
        timer = null;
        pulses.forEach(Animation::stop);
        pulses.clear();
    }

    /** Draws {@code n} stars centred on the given point, outlined so they read on the canvas. */
    private static void drawStars(GraphicsContext g, double cx, double cy,
                                  int n, Color col) {
        double r = 11, gap = 6;
        double total = n * 2 * r + (n - 1) * gap;
        g.setFill(col);
        g.setStroke(Color.rgb(0, 0, 0, 0.8));
        g.setLineWidth(1.0);
        for (int i = 0; i < n; i++) {
            double x = cx - total / 2 + r + i * (2 * r + gap);
            double y = cy - Math.abs(i - (n - 1) / 2.0) * -3;
            double[] xs = new double[10];
            double[] ys = new double[10];
            for (int k = 0; k < 10; k++) {
                double a = Math.PI / 2 + k * Math.PI / 5;
                double rr = (k % 2 == 0) ? r : r * 0.45;
                xs[k] = x + Math.cos(a) * rr;
                ys[k] = y - Math.sin(a) * rr;
            }
            g.fillPolygon(xs, ys, 10);
            g.strokePolygon(xs, ys, 10);
        }
    }

    /** The three plus pips: a drawn diamond each, filled for every plus reached. */
    private static void drawPips(GraphicsContext g, double cx, double cy, int plus) {
        for (int i = 0; i < 3; i++) {
            double x = cx + (i - 1) * 26;
            double[] xs = {x,     x + 8, x,     x - 8};
            double[] ys = {cy - 8, cy,    cy + 8, cy};
            g.setFill(i < plus ? Color.web("#ffd36a") : Color.web("#2e2840"));
            g.fillPolygon(xs, ys, 4);
            g.setStroke(Color.web("#c88a1e"));
            g.strokePolygon(xs, ys, 4);
        }
    }

    // -------- stats --------

    /**
     * The card's stats as printed at its current plus with its gear applied,
     * with the gains of {@code selected} beside them. The gains are coloured
     * by whether that step is already taken. Two columns, so the sheet stays
     * short in a narrow host.
     */
    private Node statSheet(String key, AscensionService.Option o,
                           AscensionStep selected) {
        CreatureCard c = ascension.printAt(key, o.plus());
        if (c == null) {
            return new Region();
        }
        // Equipped gear counts toward the shown stats.
        if (gear != null) {
            gear.applyTo(List.of(c));
        }

        Map<BaseStat, Integer> base = new EnumMap<>(BaseStat.class);
        Map<PassiveStat, Integer> chance = new EnumMap<>(PassiveStat.class);
        if (selected != null) {
            for (Grant g : selected.grants()) {
                if (g instanceof Grant.Base b) {
                    base.merge(b.stat(), b.amount(), Integer::sum);
                } else if (g instanceof Grant.Passive p) {
                    chance.merge(p.stat(), p.pct(), Integer::sum);
                }
            }
        }

        boolean taken = selected != null && selected.reachedBy(o.card().getRank(), o.plus());
        String gainCol = taken ? GREEN : GREY;

        List<StatRow> rows = new ArrayList<>();
        rows.add(new StatRow("", String.valueOf(c.getMaxHealth()),
                gain(base.get(BaseStat.HEALTH), "+", "")));
        rows.add(new StatRow("", String.valueOf(c.getDamage()),
                gain(base.get(BaseStat.ATTACK), "+", "")));
        rows.add(new StatRow("", String.valueOf(c.getDefense()),
                gain(base.get(BaseStat.ARMOUR), "+", "")));
        rows.add(new StatRow(BaseStat.COOLDOWN.shortName(),
                String.valueOf(c.getInitialCooldown()),
                gain(base.get(BaseStat.COOLDOWN), "", "")));
        for (PassiveStat p : PassiveStat.values()) {
            rows.add(new StatRow(p.displayName(),
                    c.basePassive(p) + "%", gain(chance.get(p), "+", "%")));
        }

        GridPane sheet = new GridPane();
        sheet.setHgap(5);
        sheet.setVgap(1);
        int half = (rows.size() + 1) / 2;
        for (int i = 0; i < rows.size(); i++) {
            StatRow r = rows.get(i);
            boolean lit = r.gain() != null;

            Label n = new Label(r.name());
            n.setStyle("-fx-font-size: 11px; -fx-text-fill: "
                    + (lit ? "" : "") + ";"
                    + (lit ? "-fx-font-weight: bold;" : ""));
            Label v = new Label(r.value());
            v.setStyle("-fx-font-size: 11px; -fx-font-weight: bold; -fx-text-fill: #f5ead2;");
            Label d = new Label(lit ? r.gain() : "");
            d.setMinWidth(30);
            d.setStyle("-fx-font-size: 11px; -fx-font-weight: bold; -fx-text-fill: " + gainCol + ";");
            GridPane.setHalignment(v, HPos.RIGHT);

            int col = i < half ? 0 : 3;
            int row = i < half ? i : i - half;
            if (col == 3) {
                GridPane.setMargin(n, new Insets(0, 0, 0, 6));   // gutter between the columns
            }
            sheet.add(n, col, row);
            sheet.add(v, col + 1, row);
            sheet.add(d, col + 2, row);

            if (lit) {
                // A gain that just came on the table should read as arriving.
                FadeTransition in = new FadeTransition(Duration.millis(320), d);
                in.setFromValue(0);
                in.setToValue(1);
                in.play();
            }
        }

        StackPane box = ForgeTheme.styled(new StackPane(sheet), "forge-slot");
        box.setPadding(new Insets(6, 8, 6, 8));
        return box;
    }

    private static String gain(Integer amount, String sign, String unit) {
        return amount == null || amount == 0 ? null : sign + amount + unit;
    }

    // -------- right column: the page slider --------

    /**
     * The right column, as real pages. A fixed viewport clips one row of the
     * pages placed end to end; clicking a pill in the strip above slides the
     * row to that page.
     */
    private Node pages(AscensionService.Option o, Mode mode,
                       java.util.function.Consumer<AscensionStep> onPick,
                       AscensionStep firstPick) {
        List<String> names = new ArrayList<>();
        List<Node> pages = new ArrayList<>();

        names.add("Skills");
        pages.add(page(skillsPage(o)));
        names.add("Ascension");
        pages.add(page(ascensionPage(o, onPick, firstPick)));
        if (o.profile().isMainCharacter()) {
            names.add("Bonds");
            pages.add(page(bondsPage(o)));
        }

        HBox track = new HBox(pages.toArray(Node[]::new));
        Pane viewport = new Pane(track);
        viewport.setMinSize(0, 0);   // the window, not the page, sizes this
        viewport.setPrefSize(100, 100);
        Rectangle clip = new Rectangle();
        clip.widthProperty().bind(viewport.widthProperty());
        clip.heightProperty().bind(viewport.heightProperty());
        viewport.setClip(clip);
        for (Node n : pages) {
            Region r = (Region) n;
            r.minWidthProperty().bind(viewport.widthProperty());
            r.prefWidthProperty().bind(viewport.widthProperty());
            r.maxWidthProperty().bind(viewport.widthProperty());
            r.prefHeightProperty().bind(viewport.heightProperty());
        }

        // Ascend mode opens on the Ascension page; otherwise Skills.
        int[] at = {mode == Mode.ASCEND ? 1 : 0};
        List<Label> pills = new ArrayList<>();
        Runnable lightPills = () -> {
            for (int k = 0; k < pills.size(); k++) {
                pills.get(k).setStyle(titleStyle(
                        k == at[0] ? "" : "", 15)
                        + "-fx-padding: 5 22 5 22;"
                        + (k == at[0] ? "" : "-fx-opacity: 0.75;"));
            }
        };

        viewport.widthProperty().addListener((obs, was, w) ->
                track.setTranslateX(-at[0] * w.doubleValue()));
        TranslateTransition slide = new TranslateTransition(Duration.millis(260), track);
        slide.setInterpolator(Interpolator.EASE_BOTH);

        HBox tabs = new HBox(10);
        tabs.setAlignment(Pos.CENTER);
        tabs.setPadding(new Insets(6, 0, 8, 0));
        for (int i = 0; i < names.size(); i++) {
            Label pill = new Label(names.get(i));
            pill.getStyleClass().add("forge-pill");
            pill.setCursor(Cursor.HAND);
            int idx = i;
            pill.setOnMouseClicked(e -> {
                if (idx == at[0]) {
                    return;
                }
                at[0] = idx;
                lightPills.run();
                slide.stop();   // a quick second click restarts the slide from where it is
                slide.setToX(-idx * viewport.getWidth());
                slide.playFromStart();
                UiSfx.play("ui_tab");
            });
            pills.add(pill);
            tabs.getChildren().add(pill);
        }
        lightPills.run();

        // The pages sit in a framed panel.
        Node framedView = framed(viewport);
        VBox side = new VBox(tabs, framedView);
        VBox.setVgrow(framedView, Priority.ALWAYS);
        return side;
    }

    /**
     * One full-width page: scrolls on its own, so a long path never pushes
     * the column past the window, and never scrolls sideways.
     */
    private static Region page(Node content) {
        ScrollPane scroll = new ScrollPane(content);
        scroll.setFitToWidth(true);
        scroll.setHbarPolicy(ScrollPane.ScrollBarPolicy.NEVER);
        scroll.setStyle("-fx-background: transparent; -fx-background-color: transparent;");
        return scroll;
    }

    private static VBox pageList() {
        VBox list = new VBox(8);
        list.setPadding(new Insets(4, 10, 10, 4));
        return list;
    }

    // -------- pages --------

    private Node skillsPage(AscensionService.Option o) {
        CreatureCard card = o.card();
        VBox list = pageList();
        CardText.Info written = CardText.forCard(card);
        if (written != null) {
            for (CardText.Entry e : written.entries()) {
                Node title = e.title() == null ? null : itemTitle(e.title(), "");
                Node text = richBox(e.body(), "", card.getRank().getHexColor());
                // A clause tags its own skill with its ascended icon.
                list.getChildren().add(e.clause()
                        ? withHexIcon(card, e.title(), title, text)
                        : title == null ? text : new VBox(title, text));
            }
        } else {
            // Cards without written text list their special abilities.
            for (SpecialAbility a : card.getSpecialAbilities()) {
                if (a == null) {
                    continue;
                }
                list.getChildren().addAll(itemTitle(a.getName(), ""),
                        textBox(a.getDescription(), ""));
            }
        }
        if (card.isArcher()) {
            list.getChildren().addAll(itemTitle("Archer", ""),
                    textBox("Shoots 4 tiles further than its range.", ""));
        }
        if (card.isFlying()) {
            list.getChildren().addAll(itemTitle("Flying", ""),
                    textBox("Moves 2 more tiles and flies over non-flying enemies. "
                            + "Enemy flyers and barriers stop it.",
                            ""));
            list.getChildren().addAll(itemTitle("Fatigue", ""),
                    textBox("Can fly over up to 3 allies. Doing so costs 2 max health, "
                            + "1 Attack and 1 Movement for 3 turns.",
                            ""));
        }
        return list;
    }

    /**
     * Puts the card's ascended icon for {@code skill} beside its title when
     * the card shows one; otherwise just the text.
     */
    private static Node withHexIcon(CreatureCard card, String skill,
                                    Node title, Node text) {
        javafx.scene.image.ImageView icon =
                org.example.kardgame.gameplay.view.AscendedIcon.shownFor(card)
                        && skill != null
                        ? org.example.kardgame.gameplay.view.AscendedIcon.node(skill, 44) : null;
        VBox words = title == null ? new VBox(text) : new VBox(title, text);
        if (icon == null) {
            return words;
        }
        HBox.setHgrow(words, Priority.ALWAYS);
        HBox row = new HBox(10, icon, words);
        row.setAlignment(Pos.TOP_LEFT);
        return row;
    }

    private Node bondsPage(AscensionService.Option o) {
        VBox list = pageList();
        list.getChildren().add(textBox("Its +2 steps cost the Sigils of "
                + o.profile().bonds().get(0) + " and " + o.profile().bonds().get(1)
                + "; its +3 steps add " + o.profile().bonds().get(2) + ".", ""));
        return list;
    }

    private Node ascensionPage(AscensionService.Option o,
                               java.util.function.Consumer<AscensionStep> onPick,
                               AscensionStep firstPick) {
        CreatureCard card = o.card();
        List<AscensionStep> steps = o.profile().steps();
        AscensionStep next = o.next().orElse(null);

        VBox detail = new VBox(10);
        List<Node> rings = new ArrayList<>();
        List<StackPane> nodes = new ArrayList<>();
        List<AscensionStep> order = new ArrayList<>();
        java.util.function.IntConsumer[] pick = new java.util.function.IntConsumer[1];
        pick[0] = choice -> {
            for (int k = 0; k < nodes.size(); k++) {
                rings.get(k).setVisible(k == choice);
                nodes.get(k).setScaleX(k == choice ? 1.1 : 1.0);
                nodes.get(k).setScaleY(k == choice ? 1.1 : 1.0);
            }
            AscensionStep step = order.get(choice);
            detail.getChildren().setAll(nodeCard(o, step, next));
            onPick.accept(step);
        };

        GridPane path = new GridPane();
        path.setHgap(0);   // the links carry the spacing
        path.setVgap(0);
        path.setAlignment(Pos.CENTER);

        // One row per rank that has steps.
        CardRank[] bands = {CardRank.EPIC, CardRank.LEGENDARY, CardRank.GODLIKE};
        int gridRow = 0;
        for (int b = 0; b < bands.length; b++) {
            CardRank rank = bands[b];
            List<AscensionStep> band = o.profile().band(rank);
            if (band.isEmpty()) {
                continue;
            }
            if (gridRow > 0) {
                boolean lit = band.get(0).reachedBy(card.getRank(), o.plus());
                Region up = link(rank, lit, 6, 22);
                GridPane.setHalignment(up, HPos.CENTER);
                path.add(up, 0, gridRow++);
            }
            path.add(rankBadge(rank, card.getRank()), 0, gridRow);

            int col = 1;
            for (int i = 0; i < band.size(); i++) {
                AscensionStep s = band.get(i);
                boolean taken = s.reachedBy(card.getRank(), o.plus());
                Region join = link(rank, taken, 30, 6);
                GridPane.setValignment(join, VPos.TOP);   // level with the node's centre
                GridPane.setMargin(join, new Insets(42, 0, 0, 0));
                path.add(join, col++, gridRow);
                int idx = nodes.size();
                StackPane node = trackNode(o, s, taken, s.equals(next), rings);
                node.setOnMouseClicked(e -> {
                    pick[0].accept(idx);
                    UiSfx.play("ui_tab");
                });
                nodes.add(node);
                order.add(s);
                path.add(node, col++, gridRow);
            }
            gridRow++;
        }

        StackPane sky = starfield(path);
        VBox page = new VBox(14, sky, detail);
        page.setPadding(new Insets(6, 10, 10, 6));

        // Select the given step, or the last one when none is given.
        int first = firstPick == null ? order.size() - 1 : order.indexOf(firstPick);
        if (first >= 0) {
            pick[0].accept(first);
        }
        return page;
    }

    /** The rank badge at a row's left end, dimmed for ranks above the card's. */
    private static Node rankBadge(CardRank rank, CardRank cardRank) {
        String col = rank.getHexColor();
        Label stars = new Label("".repeat(rank.starCount()));
        stars.setStyle("-fx-font-size: 11px; -fx-text-fill: " + col + ";"
                + " -fx-effect: dropshadow(gaussian, " + col + ", 6, 0.3, 0, 0);");
        Label name = new Label(rank.getDisplayName().toUpperCase(Locale.ROOT));
        name.setStyle(titleStyle(col, 14));
        VBox box = new VBox(1, stars, name);
        box.setAlignment(Pos.CENTER);
        box.setMinWidth(104);
        box.setPrefSize(104, 86);
        boolean here = rank == cardRank;
        box.setStyle("-fx-background-color: linear-gradient(to bottom, #241c3a, #0f0b1c);"
                + " -fx-background-radius: 10;"
                + "-fx-border-color: " + col + "; -fx-border-radius: 10;"
                + " -fx-border-width: " + (here ? 2 : 1) + ";"
                // A tier out of reach stays the same, only fainter.
                + (rank.getTier() > cardRank.getTier()
                ? "-fx-opacity: 0.55;" : ""));
        return box;
    }

    /** A bar joining path pieces, lit in the rank's colour once reached. */
    private static Region link(CardRank rank, boolean lit, double w, double h) {
        Region r = new Region();
        r.setMinSize(w, h);
        r.setPrefSize(w, h);
        r.setMaxSize(w, h);
        String col = rank.getHexColor();
        r.setStyle(lit
                ? "-fx-background-color: linear-gradient(to right, "
                + col + "" + col + ");"
                + " -fx-background-radius: 3;"
                + "-fx-effect: dropshadow(gaussian, " + col + ", 8, 0.5, 0, 0);"
                : "-fx-background-color: #2e2840; -fx-background-radius: 3;");
        return r;
    }

    /**
     * A path node: the step's framed emblem, or a labelled hex when it has
     * none, marked as taken, next or locked. The +n is plain text below so it
     * stays readable when the node is dimmed.
     */
    private StackPane trackNode(AscensionService.Option o, AscensionStep s,
                                boolean taken, boolean next, List<Node> rings) {
        org.example.kardgame.gameplay.view.AscendedIcon.Tint tint =
                org.example.kardgame.gameplay.view.AscendedIcon.tint(s.rank());
        Image img = org.example.kardgame.gameplay.view.AscendedIcon.framed(nodeEmblem(s), NODE, tint);
        if (img == null) {
            img = org.example.kardgame.gameplay.view.AscendedIcon.labelled(nodeWord(s), NODE, tint);
        }
        ImageView icon = new ImageView(img);
        icon.setFitWidth(NODE);
        icon.setFitHeight(NODE);

        // A hex ring, drawn rather than bitmapped so it stays crisp; shown
        // when the node is selected.
        Canvas ring = new Canvas(76, 76);
        GraphicsContext rg = ring.getGraphicsContext2D();
        org.example.kardgame.gameplay.view.AscendedIcon.hex(rg, 76, 1.5);
        rg.setStroke(Color.web("#fffbe8"));
        rg.setLineWidth(2.5);
        rg.stroke();
        ring.setEffect(new DropShadow(10, Color.web("#fffbe8")));
        ring.setVisible(false);
        ring.setMouseTransparent(true);
        rings.add(ring);

        StackPane hex = new StackPane(ring, icon);
        hex.setPrefSize(76, 76);
        if (taken) {
            icon.setEffect(new DropShadow(14, Color.web(s.rank().getHexColor(), 0.85)));
            Label tick = new Label("");
            tick.setStyle("-fx-font-size: 11px; -fx-font-weight: bold; -fx-text-fill: #10200a;"
                    + " -fx-background-color: #8fe06a;"
                    + "-fx-background-radius: 9; -fx-min-width: 18; -fx-min-height: 18;"
                    + " -fx-alignment: center;");
            StackPane.setAlignment(tick, Pos.BOTTOM_RIGHT);
            StackPane.setMargin(tick, new Insets(0, 4, 4, 0));
            hex.getChildren().add(tick);
        } else if (next) {
            DropShadow glow = new DropShadow(12, Color.web("#ffd36a"));
            icon.setEffect(glow);
            Timeline pulse = new Timeline(
                    new KeyFrame(Duration.ZERO, new KeyValue(glow.radiusProperty(), 8)),
                    new KeyFrame(Duration.millis(900), new KeyValue(glow.radiusProperty(), 24)));
            pulse.setAutoReverse(true);
            pulse.setCycleCount(Animation.INDEFINITE);
            pulse.play();
            pulses.add(pulse);   // stopped when the screen is left or redrawn
            Label ribbon = new Label(o.hasItems() ? "READY" : "NEXT");
            ribbon.setStyle("-fx-font-size: 9px; -fx-font-weight: bold; -fx-text-fill: #2a1a00;"
                    + " -fx-padding: 1 6 1 6;"
                    + "-fx-background-color: linear-gradient(to bottom, #fff0b0, #ffd36a, #c88a1e);"
                    + " -fx-background-radius: 6;");
            StackPane.setAlignment(ribbon, Pos.TOP_CENTER);
            hex.getChildren().add(ribbon);
        } else {
            ColorAdjust grey = new ColorAdjust();
            grey.setSaturation(-0.85);
            grey.setBrightness(-0.45);
            icon.setEffect(grey);
            Label lock = new Label("");
            lock.setStyle("-fx-font-size: 13px;");
            StackPane.setAlignment(lock, Pos.BOTTOM_RIGHT);
            StackPane.setMargin(lock, new Insets(0, 4, 2, 0));
            hex.getChildren().add(lock);
        }
        Label plus = new Label("+" + s.plus());
        plus.setStyle(titleStyle((taken || next) ? s.rank().getHexColor() : "", 13));

        VBox cell = new VBox(0, hex, plus);
        cell.setAlignment(Pos.TOP_CENTER);
        StackPane node = new StackPane(cell);
        node.setCursor(Cursor.HAND);
        return node;
    }

    /**
     * Which icon art stands for a node: the unlocked clause when it has art,
     * else the skill-up icon for an ability stat, else the stat icon of its
     * passive or base gain; {@code null} when the step grants none of these.
     */
    private static String nodeEmblem(AscensionStep s) {
        String clause = null;
        String chance = null;
        String base = null;
        boolean skill = false;
        for (var g : s.grants()) {
            if (g instanceof Grant.Unlock u) {
                clause = u.clause() != null ? u.clause() : u.ability();
            } else if (g instanceof Grant.AbilityStat) {
                skill = true;
            } else if (g instanceof Grant.Passive p) {
                chance = "stat_" + p.stat().name().toLowerCase(Locale.ROOT);
            } else if (g instanceof Grant.Base b) {
                base = "stat_" + b.stat().name().toLowerCase(Locale.ROOT);
            }
        }
        if (clause != null && org.example.kardgame.gameplay.view.AscendedIcon.art(clause) != null) {
            return clause;
        }
        if (skill) {
            return "stat_skill_up";
        }
        return chance != null ? chance : base;
    }

    /**
     * One word for a node's fallback hex: NEW for an unlock, SKILL for an
     * ability stat, else the short name of the stat it grants, else its +n.
     */
    private static String nodeWord(AscensionStep s) {
        for (var g : s.grants()) {
            if (g instanceof Grant.Unlock) {
                return "NEW";
            }
        }
        for (var g : s.grants()) {
            if (g instanceof Grant.AbilityStat) {
                return "SKILL";
            }
        }
        for (var g : s.grants()) {
            if (g instanceof Grant.Passive p) {
                return p.stat().shortName();
            }
        }
        for (var g : s.grants()) {
            if (g instanceof Grant.Base b) {
                return b.stat().shortName();
            }
        }
        return "+" + s.plus();
    }

    /** The step's card: heading, skills it teaches, costs when it is in reach of the card's rank. */
    private Node nodeCard(AscensionService.Option o, AscensionStep s, AscensionStep next) {
        CreatureCard card = o.card();
        boolean taken = s.reachedBy(card.getRank(), o.plus());
        boolean isNext = s.equals(next);
        String col = s.rank().getHexColor();

        org.example.kardgame.gameplay.view.AscendedIcon.Tint tint =
                org.example.kardgame.gameplay.view.AscendedIcon.tint(s.rank());
        Image img = org.example.kardgame.gameplay.view.AscendedIcon.framed(nodeEmblem(s), 84, tint);
        if (img == null) {
            img = org.example.kardgame.gameplay.view.AscendedIcon.labelled(nodeWord(s), 84, tint);
        }
        ImageView big = new ImageView(img);
        big.setFitWidth(84);
        big.setFitHeight(84);
        big.setEffect(new DropShadow(16, Color.web(col, 0.7)));

        Label title = new Label(card.getName() + "  " + s.label());
        title.setStyle(titleStyle(col, 18));
        Label chip = new Label(taken ? "OBTAINED"
                : isNext ? (o.hasItems() ? "READY TO ASCEND" : "NEXT")
                : s.rank().getTier() > card.getRank().getTier()
                ? "LOCKED · " + s.rank().getDisplayName().toUpperCase(Locale.ROOT)
                : "LOCKED");
        String chipBg = taken ? "" : isNext ? "" : "";
        chip.setStyle("-fx-font-size: 10px; -fx-font-weight: bold; -fx-padding: 2 10 2 10;"
                + " -fx-background-radius: 9;"
                + "-fx-text-fill: " + (!taken && !isNext ? "" : "") + "; -fx-background-color: " + chipBg + ";");

        VBox heading = new VBox(6, title, chip);
        heading.setAlignment(Pos.CENTER_LEFT);
        HBox head = new HBox(14, big, heading);
        head.setAlignment(Pos.CENTER_LEFT);

        VBox body = new VBox(8, head);

        // A clause the step unlocks is a new skill; an ability stat it raises
        // is a skill up. A step with neither gets a hint instead.
        boolean teaches = false;
        for (var g : s.grants()) {
            if (g instanceof Grant.Unlock u) {
                String name = u.clause() != null ? u.clause() : u.ability();
                String said = u.text().isEmpty() ? ""
                        : Character.toUpperCase(u.text().charAt(0))
                        + u.text().substring(1) + ".";
                body.getChildren().add(skillLine("NEW SKILL", name, said, col));
                teaches = true;
            } else if (g instanceof Grant.AbilityStat a) {
                body.getChildren().add(skillLine("SKILL UP", a.ability(), a.label() + ".", col));
                teaches = true;
            }
        }
        if (!teaches) {
            // Stat-only step: say so plainly rather than letting the card
            // read as lighting a row and doing nothing else.
            Label hint = new Label("Stat boost: the gains are lit on "
                    + card.getName() + "'s stats.");
            hint.setWrapText(true);
            hint.setStyle("-fx-font-size: 12px; -fx-text-fill: #a89fbc;");
            body.getChildren().add(hint);
        }

        // Costs show for untaken steps of the card's current rank.
        if (!taken && s.rank() == card.getRank()) {
            // The next step shows the option's items; later ones their cost
            // from the table. Counts are read live from the bag.
            Map<String, Integer> cost = isNext
                    ? o.items()
                    : AscensionCost.of(card, o.profile(), s.plus() - 1);
            // Captions sit centred under each slot, so the section is a grid
            // of item cells rather than a text list.
            Label h = new Label("MATERIALS");
            h.setStyle("-fx-font-size: 11px; -fx-font-weight: bold; -fx-text-fill: #ffd36a;");
            FlowPane items = new FlowPane(10, 10);
            cost.forEach((item, need) -> items.getChildren().add(
                    materialSlot(item, need, ascension.bag().count(item))));
            body.getChildren().addAll(h, items);
            if (!isNext) {
                body.getChildren().add(note("Ascend to "
                        + s.rank().getDisplayName() + " +" + (s.plus() - 1) + " first."));
            }
        } else if (!taken) {
            // Beyond the current rank: the jump needs transmuting.
            body.getChildren().add(note(
                    "Transmute " + card.getName() + "" + s.rank().getDisplayName() + " to open this node."));
        }

        // Rank-coloured top edge.
        body.setStyle("-fx-background-color: linear-gradient(to bottom, rgba(34,26,58,0.92), rgba(10,8,20,0.92));"
                + "-fx-background-radius: 12; -fx-border-color: " + col + " transparent transparent transparent;"
                + "-fx-border-width: 2; -fx-border-radius: 12; -fx-padding: 14;");
        return body;
    }

    /** A skill line: a tag in the rank colour, the skill's name and its text. */
    private static Node skillLine(String tag, String name, String text, String col) {
        Label t = new Label(tag);
        t.setStyle("-fx-font-size: 9px; -fx-font-weight: bold; -fx-text-fill: #1a1206;"
                + " -fx-padding: 1 6 1 6;"
                + "-fx-background-radius: 5; -fx-background-color: " + col + ";");
        Label n = new Label(name);
        n.setStyle("-fx-font-size: 14px; -fx-font-weight: bold; -fx-text-fill: #ffd36a;");
        HBox top = new HBox(8, t, n);
        top.setAlignment(Pos.CENTER_LEFT);
        Label d = new Label(text);
        d.setWrapText(true);
        d.setStyle("-fx-font-size: 13px; -fx-text-fill: #ece6f6;");
        return new VBox(3, top, d);
    }

    /**
     * One material in its own slot with its have/need count and its name,
     * coloured by whether the bag covers it. Captions sit centred under the
     * slot so the row of costs stays one clean grid.
     */
    private static Node materialSlot(String item, int need, int have) {
        StackPane slot = new StackPane(InventoryBagView.icon(item, 48));
        slot.setPrefSize(60, 60);
        slot.setMaxSize(60, 60);
        boolean enough = have >= need;
        slot.setStyle("-fx-background-color: radial-gradient(center 50% 40%,"
                + " radius 70%, #3a2e5c, #15102a);"
                + "-fx-background-radius: 8; -fx-border-radius: 8;"
                + " -fx-border-width: 1.5;"
                + "-fx-border-color: " + (enough ? "" : "") + ";");

        Label count = new Label(have + "/" + need);
        count.setStyle("-fx-font-size: 11px; -fx-font-weight: bold; -fx-text-fill: "
                + (enough ? "" : "") + ";");
        Label nm = new Label(Material.nameOf(item));
        nm.setWrapText(true);
        nm.setTextAlignment(TextAlignment.CENTER);
        nm.setMaxWidth(76);
        nm.setStyle("-fx-font-size: 10px; -fx-text-fill: #a89fbc;");
        VBox box = new VBox(3, slot, count, nm);
        box.setAlignment(Pos.TOP_CENTER);
        box.setPrefWidth(76);
        return box;
    }

    private static Node note(String text) {
        Label l = new Label(text);
        l.setWrapText(true);
        l.setStyle("-fx-font-size: 12px; -fx-text-fill: #a89fbc;");
        return l;
    }

    /**
     * Faint stars behind the path, repainted from a fixed seed whenever the
     * sky is resized.
     */
    private static StackPane starfield(Node path) {
        Canvas stars = new Canvas();
        StackPane sky = new StackPane(stars, path);
        sky.setPadding(new Insets(16, 12, 16, 12));
        sky.setStyle("-fx-background-color: radial-gradient(center 50% 0%, radius 120%,"
                + " #33265e 0%, #150f2a 55%, #07050e 100%);"
                + "-fx-background-radius: 14;"
                + " -fx-border-color: rgba(255,211,106,0.35); -fx-border-radius: 14;");
        stars.setManaged(false);
        Runnable paint = () -> {
            double w = sky.getWidth();
            double h = sky.getHeight();
            stars.setWidth(w);
            stars.setHeight(h);
            GraphicsContext g = stars.getGraphicsContext2D();
            g.clearRect(0, 0, w, h);
            Random r = new Random(7);
            for (int i = 0, n = (int) (w * h / 2200); i < n; i++) {
                double x = r.nextDouble() * w;
                double y = r.nextDouble() * h;
                double s = r.nextDouble() < 0.12 ? 2.0 : 1.0;
                g.setFill(Color.web("#fffbe8", 0.15 + r.nextDouble() * 0.45));
                g.fillOval(x, y, s, s);
            }
        };
        sky.widthProperty().addListener((obs, was, now) -> paint.run());
        sky.heightProperty().addListener((obs, was, now) -> paint.run());
        return sky;
    }

    // -------- shared bits --------

    /** A bold skill or stat title in the given colour. */
    private static Node itemTitle(String text, String color) {
        Label l = new Label(text);
        l.setStyle("-fx-font-weight: bold; -fx-font-size: 14px; -fx-text-fill: " + color + ";");
        return l;
    }

    /**
     * A skill body whose parts are coloured {@code hi} (the card's rank
     * colour) after a U+0001 marker and {@code color} after a U+0002 marker.
     */
    private static Node richBox(String text, String color, String hi) {
        TextFlow flow = new TextFlow();
        boolean on = false;
        for (String part : text.split("")) {
            if (!part.isEmpty() && (part.charAt(0) == '\u0001' || part.charAt(0) == '\u0002')) {
                on = part.charAt(0) == '\u0001';
                part = part.substring(1);
            }
            if (!part.isEmpty()) {
                Text t = new Text(part);
                t.setStyle("-fx-font-size: 13px; -fx-fill: " + (on ? hi : color) + ";");
                flow.getChildren().add(t);
            }
        }
        flow.setMaxWidth(Double.MAX_VALUE);
        flow.getStyleClass().add("forge-slot");
        flow.setStyle("-fx-padding: 8 12 8 12;");
        return flow;
    }

    /** A wrapping body-text box in the given colour. */
    private static Node textBox(String text, String color) {
        Label l = new Label(text);
        l.setWrapText(true);
        l.setTextAlignment(TextAlignment.LEFT);
        l.setMaxWidth(Double.MAX_VALUE);
        l.getStyleClass().add("forge-slot");
        l.setStyle("-fx-padding: 8 12 8 12; -fx-font-size: 13px; -fx-text-fill: " + color + ";");
        return l;
    }

    /** Wraps {@code content} in the bordered panel. */
    private static Node framed(Node content) {
        StackPane frame = ForgeTheme.styled(new StackPane(content), "forge-panel");
        frame.setPadding(new Insets(6));
        return frame;
    }

    /** A bold title in the display font, the given colour and size, with a dark shadow. */
    private static String titleStyle(String color, int size) {
        return "-fx-font-family: " + ForgeTheme.FONT_DISPLAY
                + "; -fx-font-weight: bold; -fx-font-size: " + size + "px;"
                + "-fx-text-fill: " + color + ";"
                + " -fx-effect: dropshadow(gaussian, black, 3, 0.8, 0, 1);";
    }
}

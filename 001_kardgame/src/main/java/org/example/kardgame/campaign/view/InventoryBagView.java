package org.example.kardgame.campaign.view;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.IntSupplier;
import java.util.stream.Collectors;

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
import javafx.scene.control.Tooltip;
import javafx.scene.effect.DropShadow;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.layout.FlowPane;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.scene.paint.CycleMethod;
import javafx.scene.paint.LinearGradient;
import javafx.scene.paint.RadialGradient;
import javafx.scene.paint.Stop;
import javafx.scene.text.Font;
import javafx.scene.text.FontPosture;
import javafx.scene.text.FontWeight;
import javafx.scene.text.TextAlignment;
import javafx.stage.Stage;

import org.example.kardgame.ScreenSwitcher;
import org.example.kardgame.arena.view.ArenaTheme;
import org.example.kardgame.campaign.model.Campaign;
import org.example.kardgame.campaign.model.EquipSlot;
import org.example.kardgame.campaign.model.Equipment;
import org.example.kardgame.campaign.model.Material;
import org.example.kardgame.campaign.model.MaterialBag;
import org.example.kardgame.campaign.service.CampaignService;
import org.example.kardgame.campaign.service.EquipmentService;
import org.example.kardgame.gameplay.model.enums.races.CreatureRace;
import org.example.kardgame.gameplay.model.player.HeroStats;
import org.example.kardgame.ui.ForgeTheme;
import org.example.kardgame.ui.UiSkin;
import org.springframework.stereotype.Component;

/**
 * The inventory window: tabs of rank-up items (general items, catalysts, sigils) and a Hero
 * Equipment tab, with the hero column beside them.
 */
@Component
public class InventoryBagView {

    /**
     * The order here fixes the order of the General tab. Every Material not listed here counts as
     * a catalyst in keys() and gets the purple frame.
     */
    private static final List<Material> GENERAL =
            List.of(Material.ASHEN_DUST, Material.BOUND_EMBER, Material.LUCID_SHARD);

    private enum Tab {
        ALL("All"), GENERAL("General"), CATALYSTS("Catalysts"), SIGILS("Sigils"), HERO("Hero Equipment");

        private final String label;

        Tab(String label) {
            this.label = label;
        }
    }

    /** Loaded item images by name. */
    private static final Map<String, Image> ART = new HashMap<>();

    private final CampaignService service;
    private final EquipmentService gear;

    private MaterialBag bag;

    /** Current hero level — drives the hero's base stats. */
    private IntSupplier level;

    public void setLevel(IntSupplier level) { this.level = level; }

    /** The hero's live stats: level-based base plus the worn gear ({@link HeroStats}). */
    public HeroStats heroStats() {
        // A level supplier that was never set counts as level 1. The supplier is read on each
        // call, so stats follow the current level.
        return HeroStats.of(level == null ? 1 : level.getAsInt(), gear.heroGrants());
    }

    /**
     * The tab and the selected item are fields, so they persist across redraws and across
     * show/popup calls on this component.
     */
    private Tab tab = Tab.ALL;
    private String selected;

    public InventoryBagView(CampaignService service, EquipmentService gear) {
        this.service = service;
        this.gear = gear;
    }

    /** The inventory as a full screen ({@code onBack} is the Close action). */
    public void show(Stage stage, Runnable onBack) {
        // The redraw for the full-screen form re-runs show, which builds a new Scene each time. A
        // tab click therefore rebuilds the entire screen.
        StackPane root = ForgeTheme.screen(UiSkin.Wallpaper.FORBIDDEN_ARCHIVE,
                window(onBack, () -> show(stage, onBack)),
                new Insets(18, 22, 128, 22));
        stage.setTitle("Cards of Magic - Hero");
        ScreenSwitcher.show(stage, new Scene(root));
        stage.show();
    }

    /** The inventory as a popup panel on the right over a backdrop. {@code onClose} is the
     *  Close action. */
    public Node popup(Runnable onClose) {
        StackPane host = new StackPane();
        // A one-element array lets the lambda refer to itself. A local variable can't be read
        // inside its own initializer, and a tab click must rebuild the popup through this same
        // Runnable.
        Runnable[] redraw = new Runnable[1];
        // setAll swaps the whole window each time, so nothing from the previous render (selection
        // glow, tab state) survives except the fields of this view.
        redraw[0] = () -> host.getChildren().setAll(ForgeTheme.ornate(window(onClose, redraw[0])));
        redraw[0].run();
        host.setMaxSize(940, 640);
        StackPane.setAlignment(host, Pos.CENTER_RIGHT);
        StackPane.setMargin(host, new Insets(28, 40, 28, 28));
        return ForgeTheme.skin(ForgeTheme.backdrop(UiSkin.Wallpaper.FORBIDDEN_ARCHIVE, host));
    }

    /** The window shared by the screen and popup form; {@code redraw} re-renders it. */
    private VBox window(Runnable onClose, Runnable redraw) {
        // The bag is re-read on every render so counts reflect the latest progress. keys(), slot()
        // and detail() all read this field, so they must only run after it is set here.
        bag = service.progress().bag();

        HBox strip = ForgeTheme.tabStrip();
        for (Tab t : Tab.values()) {
            // The Hero tab counts worn slots of all slots; the other tabs count the items held.
            String count = t == Tab.HERO
                    ? gear.worn("Hero").size() + "/" + EquipSlot.values().length
                    : String.valueOf(keys(t).stream().filter(k -> bag.count(k) > 0).count());
            Button b = ForgeTheme.tab(t.label + "  (" + count + ")", t == tab);
            b.setOnAction(e -> {
                tab = t;
                redraw.run();
            });
            strip.getChildren().add(b);
        }

        Label tag = ArenaTheme.text(
                tab == Tab.HERO
                        ? "The gear your hero wears into every battle."
                        : "Rank-up items from the Campaign. Spent at the Alchemist's Transmute tab.",
                12, "#b9a58a", false);
        tag.setWrapText(true);
        tag.setPadding(new Insets(6, 4, 2, 4));

        Node page = tab == Tab.HERO ? heroEquipmentPage(redraw) : itemsPage(redraw);
        VBox items = new VBox(strip, tag, page);
        items.setMinWidth(0);
        VBox.setVgrow(page, Priority.ALWAYS);

        HBox body = new HBox(10, heroColumn(), items);
        HBox.setHgrow(items, Priority.ALWAYS);

        // The item tabs show the selected item's detail in the bottom bar. The Hero tab shows a
        // fixed hint instead.
        Node bottom = tab == Tab.HERO
                ? ArenaTheme.text("Click a slot to wear or take off a piece. The Wanderer's Kit is mockup gear with placeholder stats.", 12, "#b9a58a", false)
                : detail();
        return ForgeTheme.window("Hero", "Close", onClose, null, body, ForgeTheme.bottomBar(bottom));
    }

    // ---------- Tabs ----------

    /** The item tabs: a grid of the tab's items. */
    private Node itemsPage(Runnable redraw) {
        FlowPane grid = new FlowPane(10, 10);
        grid.setPadding(new Insets(8));
        List<String> shown = keys(tab);
        // ALL and GENERAL always list the three general items, so this sigil text can only appear
        // on a tab that filters by ownership or has no materials.
        if (shown.isEmpty())
            grid.getChildren().add(ForgeTheme.label(
                    "No Sigils yet. They drop from the large gears on the campaign maps.",
                    "forge-caption"));
        for (String k : shown) grid.getChildren().add(slot(k, redraw));
        ScrollPane scroll = new ScrollPane(grid);
        scroll.setFitToWidth(true);
        return scroll;
    }

    /** The Hero Equipment tab: the slot grid on the left, live hero stats on the right. */
    private Node heroEquipmentPage(Runnable redraw) {
        HBox page = new HBox(18,
                equipGrid(gear, "Hero", 84, redraw),
                heroStatsPanel());
        page.setAlignment(Pos.TOP_CENTER);
        page.setPadding(new Insets(10, 8, 8, 8));
        ScrollPane scroll = new ScrollPane(page);
        scroll.setFitToWidth(true);
        return scroll;
    }

    private static Node heroSprite() {
        double w = 132, h = 176;
        Image img = null;
        // The sprite is loaded from the stream on every call. If it is missing or unreadable, the
        // drawn silhouette below is used.
        try (var in = org.example.kardgame.net.Assets.stream(InventoryBagView.class, "/sprites/hero/hero.png")) {
            if (in != null) img = new Image(in);
        } catch (java.io.IOException ignored) { }
        if (img != null) {
            ImageView view = new ImageView(img);
            view.setFitWidth(w);
            view.setFitHeight(h);
            view.setPreserveRatio(true);
            view.setSmooth(false);
            return view;
        }
        // Silhouette fallback when the sprite is missing.
        Canvas c = new Canvas(w, h);
        GraphicsContext g = c.getGraphicsContext2D();
        g.setFill(Color.web("#000000", 0.45));
        g.fillOval(w * 0.3, h * 0.1, w * 0.4, w * 0.4);
        g.fillRoundRect(w * 0.22, h * 0.38, w * 0.56, h * 0.5, 30, 30);
        return c;
    }

    private Node heroColumn() {
        int lv = level == null ? 1 : level.getAsInt();
        VBox col = new VBox(10,
                ArenaTheme.text("Hero", 16, "#f3cd82", true),
                heroSprite(),
                ForgeTheme.label("Level " + lv, "forge-heading"));
        col.setAlignment(Pos.TOP_CENTER);
        col.setPadding(new Insets(4, 0, 8, 0));
        col.setMinWidth(132);
        return col;
    }

    /** The hero's battle stats: level-based base, what the worn gear adds, and the totals
     *  from {@link #heroStats()}. */
    private Node heroStatsPanel() {
        int lv = level == null ? 1 : level.getAsInt();
        // These are the stats with no gear. statRow takes the difference from the total as the
        // gear's share.
        HeroStats base = HeroStats.of(lv, List.of());
        HeroStats total = heroStats();
        VBox panel = ForgeTheme.styled(new VBox(6, ForgeTheme.label("Hero stats in battle", "forge-heading")),
                "forge-panel");
        panel.setPadding(new Insets(10, 16, 10, 16));
        panel.setMaxWidth(360);
        GridPane table = new GridPane();
        table.setHgap(22);
        table.setVgap(3);
        String[] head = {"", "Level " + lv, "Gear", "Total"};
        for (int c = 0; c < head.length; c++)
            table.add(ForgeTheme.label(head[c], "forge-caption"), c, 0);
        statRow(table, 1, "Life", base.maxHealth(), total.maxHealth(), "");
        statRow(table, 2, "ARM", base.armour(), total.armour(), "");
        statRow(table, 3, "Dodge", base.dodgePct(), total.dodgePct(), "%");
        statRow(table, 4, "Block", base.blockPct(), total.blockPct(), "%");
        panel.getChildren().add(table);
        Label rule = ForgeTheme.label(
                "Life is 100 and 2 more a level. ARM takes that much off every blow on your hero (+1 every 10 levels), "
                        + "Dodge is a chance a blow misses (+1% every 5 levels), Block a chance to halve it. "
                        + "Gear gives 5 life for each HP it lists; ATK, CD and attacking chances do nothing on a hero.",
                "forge-caption");
        rule.setWrapText(true);
        panel.getChildren().add(rule);
        ForgeTheme.fullText(panel);
        return panel;
    }

    private static void statRow(GridPane table, int row, String name,
            int fromLevel, int total, String unit) {
        // The gear column is the total minus the level base. For example, Life 120 and total 145
        // show "+25". Zero or a negative difference is shown without a plus and not highlighted.
        int fromGear = total - fromLevel;
        table.add(ForgeTheme.label(name, "forge-name"), 0, row);
        table.add(ForgeTheme.label(fromLevel + unit, "forge-text"), 1, row);
        table.add(ForgeTheme.label((fromGear > 0 ? "+" : "") + fromGear + unit,
                fromGear > 0 ? "forge-enough" : "forge-text"), 2, row);
        // Any positive total gets the highlight style, whether or not gear added to it.
        table.add(ForgeTheme.label(total + unit, total > 0 ? "forge-enough" : "forge-text"), 3, row);
    }

    /**
     * The equipped-gear grid for {@code wearer}, two slots a row, with an empty-slot glyph;
     * click a slot to pick a piece from a list under the grid, hover for its stats. A
     * {@code null} {@code gear} gives a display-only grid.
     */
    public static Node equipGrid(String wearer) {
        return equipGrid(null, wearer, 84);
    }

    public static Node equipGrid(EquipmentService gear, String wearer, double size) {
        return equipGrid(gear, wearer, size, null);
    }

    /**
     * Same grid with a hook run after an equip or take-off. A null {@code onChange} falls back
     * to re-rendering the grid itself.
     */
    public static Node equipGrid(EquipmentService gear, String wearer, double size, Runnable onChange) {
        return equipGrid(gear, wearer, size, onChange, null);
    }

    /**
     * Grid with an optional {@code middle} node placed between the two slot columns, across the
     * first two rows (vertically centered).
     */
    public static Node equipGrid(EquipmentService gear, String wearer, double size, Runnable onChange,
            java.util.function.Supplier<Node> middle) {
        VBox host = new VBox(10);
        host.setAlignment(Pos.TOP_CENTER);
        // A one-element array holds the currently opened slot, so the click lambdas can change it.
        // Null means no picker is open. Each call to equipGrid gets its own state.
        final EquipSlot[] picking = {null};
        Runnable[] redraw = new Runnable[1];
        redraw[0] = () -> {
            // With a null service the map is empty, so every slot renders empty. The GearInfo
            // branch that calls gear.wearersOf is then never reached, and no click handlers or
            // picker are added.
            Map<EquipSlot, Equipment> worn = gear == null ? Map.of() : gear.worn(wearer);
            GridPane grid = new GridPane();
            grid.setHgap(10);
            grid.setVgap(8);
            grid.setAlignment(Pos.CENTER);
            EquipSlot[] all = EquipSlot.values();
            for (int i = 0; i < all.length; i++) {
                EquipSlot s = all[i];
                Equipment on = worn.get(s);
                StackPane box = new StackPane(GearFrame.of(on, size));
                box.setPrefSize(size, size);
                box.setMaxSize(size, size);
                if (on == null) {
                    VBox name = new VBox(2,
                            ArenaTheme.text(s.glyph(), 28, "#b9a58a", false),
                            ArenaTheme.text(s.label(), 11, "#f3cd82", true));
                    name.setAlignment(Pos.CENTER);
                    name.setMouseTransparent(true);
                    box.getChildren().add(name);
                }
                if (on == null)
                    Tooltip.install(box, new Tooltip(wearer + "'s " + s.label().toLowerCase() + " slot — empty."));
                else
                    org.example.kardgame.campaign.view.GearInfo.install(box, on, wearer,
                            worn.values(), gear.wearersOf(on));
                if (s == picking[0]) box.setEffect(new DropShadow(14, Color.web("#f3cd82")));
                if (gear != null) {
                    box.setCursor(Cursor.HAND);
                    box.setOnMouseClicked(e -> {
                        // Clicking the open slot again closes it. Clicking another slot switches
                        // the picker to that slot.
                        picking[0] = picking[0] == s ? null : s;
                        redraw[0].run();
                    });
                }
                // Without a middle node the slots fill columns 0 and 1. With one they use columns
                // 0 and 2, leaving column 1 free. The row is i / 2, so the fourth slot (i = 3)
                // lands in row 1.
                grid.add(box, middle == null ? i % 2 : (i % 2) * 2, i / 2);
            }
            if (middle != null) {
                Node mid = middle.get();
                GridPane.setValignment(mid, VPos.CENTER);
                // The middle node sits in column 1 and spans rows 0 and 1. Only the first two rows
                // have a gap for it.
                grid.add(mid, 1, 0, 1, 2);
            }
            host.getChildren().setAll(grid);
            if (gear != null && picking[0] != null) {
                // The picker width is two slot widths plus the 10 px hgap. With size 84 that is
                // 178.
                host.getChildren().add(picker(gear, wearer, picking[0], worn, size * 2 + 10, () -> {
                    // The slot is closed before the hook runs, so a plain re-render shows the grid
                    // without the picker. If onChange is given, the caller is responsible for
                    // re-rendering.
                    picking[0] = null;
                    if (onChange != null) onChange.run(); else redraw[0].run();
                }));
            } else if (gear != null) {
                host.getChildren().add(ForgeTheme.label("Click a slot to change gear.", "forge-caption"));
            }
            ForgeTheme.fullText(host);
        };
        redraw[0].run();
        return host;
    }

    /** The change-gear list under an opened slot: every other owned piece for that slot (click
     *  to wear), and a Take off button when the slot is worn. */
    private static Node picker(EquipmentService gear, String wearer, EquipSlot slot,
                               Map<EquipSlot, Equipment> worn, double width, Runnable done) {
        VBox list = new VBox(6);
        list.setMaxWidth(width);
        for (Equipment e : gear.owned()) {
            // Identity comparison skips the exact piece already in this slot. Pieces for other
            // slots are skipped too.
            if (e.slot() != slot || e == worn.get(slot)) continue;
            Label name = ArenaTheme.text(e.displayName(), 12, "#f3cd82", true);
            Label stats = ArenaTheme.text(e.statsText().replace(", ", "\n"), 11, "#e2d3b4", false);
            VBox words = new VBox(1, name, stats);
            java.util.List<String> others = gear.wearersOf(e);
            if (!others.isEmpty()) {
                Label from = ArenaTheme.text("Worn by " + String.join(", ", others), 11, "#b9a58a", false);
                from.setWrapText(true);
                words.getChildren().add(from);
            }
            HBox row = ForgeTheme.styled(new HBox(8, GearFrame.of(e, 44), words), "forge-slot");
            row.setAlignment(Pos.CENTER_LEFT);
            row.setPadding(new Insets(4, 8, 4, 4));
            row.setCursor(Cursor.HAND);
            org.example.kardgame.campaign.view.GearInfo.install(row, e, wearer, worn.values(), others);
            row.setOnMouseClicked(ev -> {
                gear.equip(wearer, e);
                org.example.kardgame.ui.UiSfx.play("equip");
                done.run();
            });
            list.getChildren().add(row);
        }
        // "Take off" appears whenever the slot is worn. The "no gear yet" text appears only when
        // the slot is empty and no other piece fits it.
        if (worn.get(slot) != null) {
            Button off = ForgeTheme.quietButton("Take off");
            Tooltip.install(off, new Tooltip("Take off " + worn.get(slot).displayName() + "."));
            off.setOnAction(ev -> {
                gear.unequip(wearer, slot);
                org.example.kardgame.ui.UiSfx.play("unequip");
                done.run();
            });
            list.getChildren().add(off);
        } else if (list.getChildren().isEmpty()) {
            Label none = ForgeTheme.label("No " + slot.label().toLowerCase() + " gear yet.", "forge-caption");
            none.setWrapText(true);
            list.getChildren().add(none);
        }
        return list;
    }

    /** The items shown on a tab, in stable order (sigils only once obtained). */
    private List<String> keys(Tab t) {
        // The order is the general items in GENERAL order, then catalysts in Material declaration
        // order, then sigils in the order bag.all() iterates. Catalysts are listed even at zero
        // count, but sigils only with a positive count.
        List<String> out = new ArrayList<>();
        if (t == Tab.ALL || t == Tab.GENERAL) GENERAL.forEach(m -> out.add(m.key()));
        if (t == Tab.ALL || t == Tab.CATALYSTS) {
            for (Material m : Material.values()) if (!GENERAL.contains(m)) out.add(m.key());
        }
        if (t == Tab.ALL || t == Tab.SIGILS) {
            for (Map.Entry<String, Integer> e : bag.all().entrySet())
                if (isSigil(e.getKey()) && e.getValue() > 0) out.add(e.getKey());
        }
        return out;
    }

    // ---------- Item cell (click to select) ----------

    private Node slot(String key, Runnable redraw) {
        int n = bag.count(key);
        // A tile: the rarity-framed icon with a count badge, and the item name underneath.
        VBox box = ForgeTheme.styled(new VBox(4), "forge-tray");
        box.setAlignment(Pos.CENTER);
        box.setPadding(new Insets(8));
        box.setPrefSize(112, 132);
        Label name = ArenaTheme.text(Material.nameOf(key), 11, Material.colorOf(key), true);
        name.setWrapText(true);
        name.setTextAlignment(TextAlignment.CENTER);
        name.setMinHeight(Region.USE_PREF_SIZE);
        box.getChildren().addAll(framedIcon(key, 64, n), name);
        // Unowned items stay visible and clickable, dimmed to 45% opacity.
        box.setOpacity(n > 0 ? 1.0 : 0.45);  // nothing is hidden — just dim what you lack
        if (key.equals(selected)) box.setEffect(new DropShadow(14, Color.web("#f3cd82")));
        box.setCursor(Cursor.HAND);
        box.setOnMouseClicked(e -> { selected = key; redraw.run(); });
        Tooltip.install(box, new Tooltip(about(key)));   // hover reveals what it's for, even unowned
        return box;
    }

    /** The one-line explanation shown when hovering any item, owned or not: what it does and
     *  every place it drops. */
    private String about(String key) {
        if (isSigil(key)) {
            // The card name is the sigil's display name with the trailing " Sigil" removed. For
            // example, "Fire Imp Sigil" becomes "Fire Imp", and that is what sigilCards is matched
            // against.
            String card = Material.nameOf(key).replaceFirst(" Sigil$", "");
            String where = Arrays.stream(Campaign.values())
                    .filter(c -> service.sigilCards(c).contains(card))
                    .map(Campaign::title)
                    .collect(Collectors.joining(", "));
            // If no campaign drops this sigil, the list is empty and the text says "no campaign
            // yet" instead.
            return card + "'s own Sigil: 20 to rank it up to Legendary, 40 to Godlike. Drops in: "
                    + (where.isEmpty() ? "no campaign yet" : where) + ".";
        }
        // A non-sigil key must be the name of a Material constant, or valueOf throws
        // IllegalArgumentException.
        Material m = Material.valueOf(key);
        return switch (m) {
            case ASHEN_DUST ->
                    "General item, any card: Common → Uncommon and Uncommon → Rare. Drops from early small gears.";
            case BOUND_EMBER ->
                    "General item, any card: Uncommon → Rare and Rare → Epic. Drops from mid-rail small gears.";
            case LUCID_SHARD ->
                    "General item, any card: Rare → Epic and up. Drops from late small gears and elite gears.";
            default -> {
                String races = Arrays.stream(CreatureRace.values())
                        .filter(r -> Material.catalystFor(r) == m)
                        .map(CreatureRace::getDisplayName)
                        .collect(Collectors.joining(", "));
                String where = Arrays.stream(Campaign.values())
                        .filter(c -> c.catalyst() == m)
                        .map(Campaign::title)
                        .collect(Collectors.joining(", "));
                yield "Race catalyst for " + races + " cards, Rare → Epic and up. Drops in: "
                        + (where.isEmpty() ? "no campaign yet" : where) + " (elite gears and the ★14 chest).";
            }
        };
    }

    private Node detail() {
        if (selected == null)
            return ArenaTheme.text("Pick an item to see what it is for and where it drops.", 12, "#b9a58a", false);
        // The detail line reads the count live from the bag. A selected item that later drops to
        // zero shows "×0".
        Label text = ArenaTheme.text(Material.nameOf(selected) + "  ×" + bag.count(selected) + "  —  " + about(selected),
                12, "#e2d3b4", false);
        text.setWrapText(true);
        return ArenaTheme.row(10, icon(selected, 28), text);
    }

    private static boolean isSigil(String key) {
        // Every sigil key starts with the prefix sigilKey produces for an empty card name. The
        // frame, tint and icon code all test for sigils the same way.
        return key.startsWith(Material.sigilKey(""));
    }

    // ---------- Rarity-framed item tiles ----------

    /**
     * An item tile: a dark backing with the rarity frame (an image, or a drawn one), the icon,
     * and an italic-gold count.
     */
    static Canvas framedIcon(String key, double s, int count) {
        Canvas c = new Canvas(s, s);
        GraphicsContext g = c.getGraphicsContext2D();
        String[] tint = tintOf(key);
        // The corner radius is 20% of the tile and the rim is at least 2 px. For s = 64, r is 12.8
        // and rim is 3.84.
        double r = s * 0.20;
        double rim = Math.max(2, s * 0.06);
        // The badge backing + frame: prefer the frame_* image
        // (frame_<grey|green|blue|purple|gold>.png); fall back to the drawn frame when no file
        // is packaged.
        g.setFill(Color.web("#120a06"));
        g.fillRoundRect(0, 0, s, s, r * 2, r * 2);
        // This yields names like "frame_gold". art() tries /items/pixel/ first, then /items/.
        Image frame = art("frame_" + frameTier(key));
        if (frame != null) {
            // Nearest-neighbour keeps the pixel-art frame crisp at every size.
            g.setImageSmoothing(false);
            g.drawImage(frame, 0, 0, s, s);
        } else {
            drawnFrame(g, tint, s, r, rim);
        }
        // The icon is inset 12% on each side. For s = 64 the pad is 7.68 and the icon box is
        // 48.64.
        double pad = s * 0.12;
        // save/restore keeps the translate from shifting the count badge drawn afterwards.
        g.save();
        g.translate(pad, pad);
        paintIcon(g, key, s - pad * 2);
        g.restore();
        drawCount(g, count, s, rim);
        return c;
    }

    /** Which frame image an item wears: gold for sigils, grey/green/blue for the general items,
     *  purple for catalysts. A missing file falls back to the drawn frame. */
    private static String frameTier(String key) {
        if (key.startsWith(Material.sigilKey(""))) return "gold";
        if (key.equals(Material.ASHEN_DUST.key())) return "grey";
        if (key.equals(Material.BOUND_EMBER.key())) return "green";
        if (key.equals(Material.LUCID_SHARD.key())) return "blue";
        return "purple";
    }

    /** The fallback frame when no image is packaged: a gradient ring, a dark inner pane with
     *  faint diagonal lines and a top shade, and an outline. */
    private static void drawnFrame(GraphicsContext g, String[] tint, double s, double r, double rim) {
        // The gradient frame ring, then the inner pane.
        g.setFill(new LinearGradient(0, 0, 0, 1, true, CycleMethod.NO_CYCLE,
                new Stop(0, Color.web(tint[2])), new Stop(0.5, Color.web(tint[3])),
                new Stop(1, Color.web(tint[4]))));
        g.fillRoundRect(1, 1, s - 2, s - 2, r * 2, r * 2);
        // The inner pane sits one pixel inside the rim. For s = 64: in is 4.84, iw is 54.32, and
        // ir is max(2, 12.8 − 3.84) = 8.96.
        double in = rim + 1, iw = s - in * 2, ir = Math.max(2, r - rim);
        g.setFill(new RadialGradient(0, 0, 0.5, 0.4, 0.75, true, CycleMethod.NO_CYCLE,
                new Stop(0, Color.web(tint[0])), new Stop(1, Color.web(tint[1]))));
        g.fillRoundRect(in, in, iw, iw, ir * 2, ir * 2);
        // A faint diagonal sheen and a top shade, clipped to the pane.
        g.save();
        g.beginPath();
        g.rect(in, in, iw, iw);
        g.clip();
        g.setStroke(Color.web("#ffffff", 0.07));
        g.setLineWidth(Math.max(1, s / 40));
        // Lines start one tile-width to the left and run to two widths right, in steps of s/5.
        // This way both diagonal directions cover the whole pane, and the clip trims the overhang.
        for (double d = -s; d < s * 2; d += s / 5) {
            g.strokeLine(in + d, in, in + d + iw, in + iw);
            g.strokeLine(in + d, in + iw, in + d + iw, in);
        }
        g.setFill(new LinearGradient(0, 0, 0, 1, true, CycleMethod.NO_CYCLE,
                new Stop(0, Color.web("#000000", 0.45)), new Stop(0.25, Color.TRANSPARENT)));
        g.fillRect(in, in, iw, iw);
        g.restore();
        // The outline.
        g.setStroke(Color.web("#000000", 0.7));
        g.setLineWidth(1);
        g.strokeRoundRect(in, in, iw, iw, ir * 2, ir * 2);
    }

    /** The count badge: italic-gold with a dark stroke, bottom-right; skipped for a negative count. */
    private static void drawCount(GraphicsContext g, int count, double s, double rim) {
        // slot() passes the real count, so an unowned item still shows "×0". Only a negative count
        // hides the badge.
        if (count < 0) return;
        String txt = "×" + count;
        // The font is 24% of the tile, with a floor of 9. For s = 64 that is 15.36.
        g.setFont(Font.font(org.example.kardgame.ui.GameFont.FAMILY, FontWeight.BOLD, FontPosture.ITALIC, Math.max(9, s * 0.24)));
        g.setTextAlign(TextAlignment.RIGHT);
        // Right-aligned text is anchored at the bottom-right corner inside the rim, so longer
        // counts grow leftward.
        double tx = s - rim - 2, ty = s - rim - 2;
        g.setStroke(Color.web("#1a0e04"));
        g.setLineWidth(Math.max(2, s / 18));
        // The stroke is drawn before the fill, so the gold fill sits on top of the dark outline.
        g.strokeText(txt, tx, ty);
        g.setFill(new LinearGradient(0, 0, 0, 1, true, CycleMethod.NO_CYCLE,
                new Stop(0, Color.web("#fff6c8")), new Stop(1, Color.web("#e8b040"))));
        g.fillText(txt, tx, ty);
    }

    /** Per-item frame colours {@code {paneCenter, paneEdge, ringTop, ringMiddle, ringBottom}}
     *  (sigil = gold, catalyst = violet, general = its own tier colour). */
    private static String[] tintOf(String key) {
        if (key.startsWith(Material.sigilKey(""))) return new String[]{"#5a3a14", "#2a1806", "#fff1b0", "#d9a441", "#6e4410"};
        Material m;
        // An unknown key falls through to the violet catalyst colours instead of throwing.
        try { m = Material.valueOf(key); } catch (IllegalArgumentException e) { m = null; }
        if (m == Material.ASHEN_DUST) return new String[]{"#4a4a52", "#1e1e24", "#f4f4f8", "#a9aab6", "#4a4b56"};
        if (m == Material.BOUND_EMBER) return new String[]{"#245a3a", "#0c2416", "#d8ffe4", "#4ec27e", "#1a5a32"};
        if (m == Material.LUCID_SHARD) return new String[]{"#24406a", "#0c1830", "#dff0ff", "#5aa2e0", "#1c4a7a"};
        return new String[]{"#4a2f6e", "#1c1030", "#f2e8ff", "#a77ad8", "#3e2466"}; // catalyst (epic)
    }

    /** An item image by name from {@code /items/pixel/} first, then {@code /items/}; found
     *  images are cached. */
    private static Image art(String name) {
        // computeIfAbsent stores nothing when the loader returns null. A missing image is
        // therefore looked up again on every call, and only found images are cached.
        return ART.computeIfAbsent(name, n -> {
            Image px = load("/items/pixel/" + n + ".png");
            return px != null ? px : load("/items/" + n + ".png");
        });
    }

    private static Image load(String path) {
        // Null when the file isn't packaged or can't be read.
        java.io.InputStream in = org.example.kardgame.net.Assets.stream(InventoryBagView.class, path);
        if (in == null) return null;
        // try-with-resources closes the stream after the Image has read it. A read failure gives
        // null, the same as a missing file.
        try (in) {
            return new Image(in);
        } catch (java.io.IOException ignored) {
            return null;
        }
    }

    /** Draws an item's icon into an {@code s}×{@code s} canvas. */
    public static Canvas icon(String key, double s) {
        Canvas c = new Canvas(s, s);
        paintIcon(c.getGraphicsContext2D(), key, s);
        return c;
    }

    /** Draws an item's art in a {@code s}×{@code s} box (no backing). */
    private static void paintIcon(GraphicsContext g, String key, double s) {
        // Sigil images are smoothed; everything else is drawn nearest-neighbour.
        g.setImageSmoothing(key.startsWith(Material.sigilKey("")));
        Color col = Color.web(Material.colorOf(key));

        // A sigil may ship its own image named after its card (sigil_<card>.png); that beats
        // every other picture. Other sigils use the shared sigil.png or the drawn coin.
        Image own = key.startsWith(Material.sigilKey(""))
                ? art("sigil_" + Material.nameOf(key).replaceFirst(" Sigil$", "")
                      .toLowerCase().replaceAll("[^a-z0-9]+", "_"))
                : null;
        if (own != null) {
            g.drawImage(own, 0, 0, s, s);
            return;
        }
        // Packaged icon? Use it straight (sigils show their card's initial on the generic coin).
        Image painted = art(key.startsWith(Material.sigilKey("")) ? "sigil" : key);
        if (painted != null) {
            g.drawImage(painted, 0, 0, s, s);
            if (key.startsWith(Material.sigilKey(""))) {
                // The card's initial on the generic coin.
                g.setFill(Color.web("#4a2a06"));
                g.setFont(Font.font(org.example.kardgame.ui.GameFont.FAMILY, FontWeight.BOLD, s * 0.34));
                g.setTextAlign(TextAlignment.CENTER);
                // The initial is the first character of the display name, so the name must not be
                // empty.
                g.fillText(Material.nameOf(key).substring(0, 1), s / 2, s * 0.575);
            }
            return;
        }
        if (key.startsWith(Material.sigilKey(""))) {
            // Card Sigil fallback: a gold coin with the card's initial on its face.
            g.setFill(new javafx.scene.paint.RadialGradient(0, 0, 0.35, 0.3, 0.8, true,
                    javafx.scene.paint.CycleMethod.NO_CYCLE,
                    new javafx.scene.paint.Stop(0, Color.web("#fff3b0")),
                    new javafx.scene.paint.Stop(0.5, Color.web("#e0a83a")),
                    new javafx.scene.paint.Stop(1, Color.web("#7a4a10"))));
            g.fillOval(2, 2, s - 4, s - 4);
            g.setStroke(Color.web("#5a3408"));
            g.setLineWidth(Math.max(1, s / 20));
            g.strokeOval(s * 0.16, s * 0.16, s * 0.68, s * 0.68);
            g.setFill(Color.web("#4a2a06"));
            g.setFont(Font.font(org.example.kardgame.ui.GameFont.FAMILY, FontWeight.BOLD, s * 0.42));
            g.setTextAlign(TextAlignment.CENTER);
            g.fillText(Material.nameOf(key).substring(0, 1), s / 2, s * 0.66);
            return;
        }
        // As in about(), a non-sigil key must name a Material constant.
        Material m = Material.valueOf(key);
        if (m == Material.ASHEN_DUST) {
            // Common — a little weathered dust cloud.
            for (double[] p : new double[][]{{0.2, 0.55, 0.34}, {0.46, 0.5, 0.38}, {0.33, 0.32, 0.34}}) {
                g.setFill(new javafx.scene.paint.RadialGradient(0, 0, 0.4, 0.35, 0.7, true,
                        javafx.scene.paint.CycleMethod.NO_CYCLE,
                        new javafx.scene.paint.Stop(0, Color.WHITE),
                        new javafx.scene.paint.Stop(1, Color.web("#7a7470"))));
                g.fillOval(s * p[0], s * p[1], s * p[2], s * p[2]);
            }
        } else if (m == Material.BOUND_EMBER) {
            // Uncommon — a glowing ember crossed by two dark bands.
            g.setFill(new RadialGradient(0, 0, 0.5, 0.5, 0.5, true, CycleMethod.NO_CYCLE,
                    new Stop(0, Color.web("#fff6c0")), new Stop(0.4, col), new Stop(1, Color.TRANSPARENT)));
            g.fillOval(0, 0, s, s);
            g.setStroke(Color.web("#3a2a14"));
            g.setLineWidth(Math.max(1, s / 24));
            g.strokeLine(s * 0.2, s * 0.3, s * 0.8, s * 0.7);
            g.strokeLine(s * 0.2, s * 0.7, s * 0.8, s * 0.3);
        } else {
            // Rare and up (Lucid Shard + per-race catalysts) — a faceted gem in the item's colour.
            double[] xs = {s * 0.5, s * 0.82, s * 0.74, s * 0.5, s * 0.26, s * 0.18};
            double[] ys = {s * 0.04, s * 0.3, s * 0.82, s * 0.96, s * 0.82, s * 0.3};
            g.setFill(new LinearGradient(0, 0, 1, 1, true, CycleMethod.NO_CYCLE,
                    new Stop(0, col.brighter().brighter()), new Stop(0.5, col),
                    new Stop(1, col.darker().darker())));
            g.fillPolygon(xs, ys, 6);
            g.setStroke(col.darker().darker().darker());
            g.setLineWidth(Math.max(1, s / 22));
            g.strokePolygon(xs, ys, 6);
            g.setStroke(Color.web("#ffffff", 0.55));   // a bright facet edge
            g.strokeLine(s * 0.5, s * 0.04, s * 0.5, s * 0.96);
            g.strokeLine(s * 0.18, s * 0.3, s * 0.82, s * 0.3);
        }
    }
}

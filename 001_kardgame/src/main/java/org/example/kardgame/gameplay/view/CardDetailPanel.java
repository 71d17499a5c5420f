package org.example.kardgame.gameplay.view;

import javafx.scene.canvas.GraphicsContext;
import javafx.scene.paint.Color;
import javafx.scene.paint.CycleMethod;
import javafx.scene.paint.LinearGradient;
import javafx.scene.paint.Stop;
import javafx.scene.text.Font;
import javafx.scene.text.FontWeight;
import javafx.scene.text.TextAlignment;

import org.example.kardgame.gameplay.model.ascension.PassiveStat;
import org.example.kardgame.gameplay.model.board.Board;
import org.example.kardgame.gameplay.model.card.Card;
import org.example.kardgame.gameplay.model.card.CreatureCard;
import org.example.kardgame.gameplay.model.modifier.Modifier;
import org.example.kardgame.gameplay.model.modifier.ModifierBag;
import org.example.kardgame.gameplay.model.modifier.Status;
import org.example.kardgame.gameplay.view.sprite.SpriteRegistry;
import org.example.kardgame.ui.ForgeTheme;
import org.example.kardgame.ui.GameFont;

public final class CardDetailPanel {

    /** Who owns a card, how they relate to the viewer, and the colours to show it in. */
    public record Owner(String name, String relation, Color relationColor, Color seatColor) {}

    // =====================================================================
    // Geometry — the printed card sits on the left at its aspect ratio; text flows in
    // the right column.
    // =====================================================================
    private static final double PAD = 12;
    private static final double ART_SCALE = 1.75;
    // The printed card keeps its fixed aspect; the text column beside it takes the rest.
    private static final double ART_W = 227.5;
    private static final double ART_H = 332.5;
    private static final double ART_BOX = ART_W + PAD; // art plus its left margin
    /** Width of the in-play tooltip. */
    public static final double WIDTH_TOOLTIP = ART_BOX + 240;
    /** Width of the hand detail tile. */
    public static final double WIDTH_HAND = ART_BOX + 300;
    private static final double LINE_H = 14;

    private static final Color STAT_NEUTRAL = Color.web("#f4f4f4"); // an unmodified stat
    private static final Color STAT_BUFFED = Color.web("#4cd964");   // a buffed stat
    private static final Color STAT_DEBUFFED = Color.web("#ff4d4d"); // a debuffed stat
    private static final Color READY_GOLD = Color.web("#c8a400");    // the READY chip
    private static final Font NAME_FONT = Font.font(GameFont.FAMILY, FontWeight.BOLD, 14);
    private static final Font SUB_FONT = Font.font(GameFont.FAMILY, 11);
    private static final Font BODY_FONT = Font.font(GameFont.FAMILY, 11);
    private static final Font ABIL_FONT = Font.font(GameFont.FAMILY, FontWeight.BOLD, 11);
    private static final Font STAT_FONT = Font.font(GameFont.FAMILY, FontWeight.BOLD, 11);

    private CardDetailPanel() {}

    // =====================================================================
    // The tabbed design — band heading blue, ability orange, ascended gold, gear tan
    // =====================================================================
    private static final Color HEADER_BLUE = Color.web("#3fa9f5");
    private static final Color ABIL_ORANGE = Color.web("#f08a3c");
    private static final Color ASCENDED_GOLD = Color.web("#f2c94c");
    private static final Color GEAR_TAN = Color.web("#e0c08a");
    private static final Color RULE = Color.web("#5a4a2a");
    private static final Font HEADER_FONT = Font.font(GameFont.FAMILY, FontWeight.BOLD, 12);

    /** Width of the effects panel beside the card. */
    public static final double EFFECTS_WIDTH = 240;

    /** Width of the standing-effect (zone) panel. */
    public static final double ZONE_WIDTH = 260;

    /** The sections of the card, one pane each. */
    public enum Tab {
        ABILITIES("Abilities"), ASCENDED("Ascended"), STATS("Stats"), GEAR("Gear");
        private final String label;
        Tab(String label) { this.label = label; }
        public String label() { return label; }
    }

    private static final double TAB_SIZE = 48, TAB_GAP = 5, TAB_STRIP_H = 58;
    private static final Font TAB_FONT = Font.font(GameFont.FAMILY, FontWeight.BOLD, 9);
    private record TabHit(double x, double y, Tab tab) {}
    /** The current strip's rects — rebuilt while drawing, read by tabAt. */
    private static final java.util.List<TabHit> TABS = new java.util.ArrayList<>();

    // The tab tiles reuse the skin's frames: the main button for the active tab, the
    // slot for the inactive ones.
    private static org.example.kardgame.ui.UiSkin tabSkin;
    private static javafx.scene.image.Image tabOn, tabOff;

    /** Which tab is at the point, or null. */
    public static Tab tabAt(double x, double y) {
        for (TabHit t : TABS) {
            if (x >= t.x() && x <= t.x() + TAB_SIZE && y >= t.y() && y <= t.y() + TAB_SIZE) return t.tab();
        }
        return null;
    }

    private static void loadTabPieces() {
        org.example.kardgame.ui.UiSkin skin = org.example.kardgame.ui.UiSkin.current();
        if (skin == tabSkin) return;
        tabSkin = skin;
        String on = skin.piece("button_primary"), off = skin.piece("slot");
        tabOn = on == null ? null : new javafx.scene.image.Image(on);
        tabOff = off == null ? null : new javafx.scene.image.Image(off);
    }

    /** Draw the tab strip at {@code cx, y}. Rebuilds {@link #TABS} in the same ordinal
     * layout {@link #tabAt} hit-tests with.
     * The inactive tabs catch the cursor: lit cream and ringed gold so they read as buttons. */
    private static void drawTabs(GraphicsContext gc, Tab active, double cx, double y,
                                 double hoverX, double hoverY) {
        TABS.clear();
        loadTabPieces();
        Tab[] all = Tab.values();
        double total = all.length * TAB_SIZE + (all.length - 1) * TAB_GAP;
        double x = cx - total / 2;
        for (Tab t : all) {
            boolean on = t == active;
            boolean hot = !on && hoverX >= x && hoverX <= x + TAB_SIZE && hoverY >= y && hoverY <= y + TAB_SIZE;
            javafx.scene.image.Image piece = on ? tabOn : tabOff;
            if (piece != null && !piece.isError()) {
                // The skin's frame: 22 px slices, drawn with tight corners.
                double k = 8.8;
                ForgeTheme.drawSlices(gc, piece, x, y, TAB_SIZE, TAB_SIZE,
                        new double[]{22, 22, 22, 22}, new double[]{Math.min(7, k), Math.min(7, k),
                        Math.min(7, k), Math.min(7, k)});
            } else {
                gc.setFill(Color.web(on ? "#1d3f8f" : "#3a3631"));
                gc.fillRoundRect(x, y, TAB_SIZE, TAB_SIZE, 6, 6);
            }
            Color ink = on ? Color.web("#f3cd82") : hot ? Color.web("#f5ead2") : Color.web("#b9a58a");
            if (hot) { // ring the tab a player can click
                gc.setStroke(Color.web("#d9a845", 0.8));
                gc.setLineWidth(1.2);
                gc.strokeRoundRect(x + 1, y + 1, TAB_SIZE - 2, TAB_SIZE - 2, 6, 6);
            }
            // The glyph first, then the name tucked under it — nothing sits on the glyph.
            drawTabGlyph(gc, t, x + TAB_SIZE / 2, y + 17, ink);
            gc.setTextAlign(TextAlignment.CENTER);
            gc.setFont(TAB_FONT);
            gc.setFill(ink);
            gc.fillText(t.label(), x + TAB_SIZE / 2, y + TAB_SIZE - 7, TAB_SIZE - 4);
            TABS.add(new TabHit(x, y, t));
            x += TAB_SIZE + TAB_GAP;
        }
        gc.setTextAlign(TextAlignment.LEFT);
    }

    /** One small glyph per tab — a spark, stacked chevrons, a bar chart, a shield. */
    private static void drawTabGlyph(GraphicsContext gc, Tab t, double cx, double cy, Color ink) {
        gc.setFill(ink);
        gc.setStroke(ink);
        gc.setLineWidth(1.6);
        switch (t) {
            case ABILITIES -> { // a four-point spark
                double r = 9, w = 2.6;
                gc.fillPolygon(
                        new double[]{cx, cx + w, cx + r, cx + w, cx, cx - w, cx - r, cx - w},
                        new double[]{cy - r, cy - w, cy, cy + w, cy + r, cy + w, cy, cy - w}, 8);
            }
            case ASCENDED -> { // two chevrons under a dot
                for (int i = 0; i < 2; i++) {
                    double y0 = cy + 1 + i * 6;
                    gc.strokePolyline(new double[]{cx - 8, cx, cx + 8}, new double[]{y0 + 5, y0 - 3, y0 + 5}, 3);
                }
                gc.fillOval(cx - 2, cy - 9, 4, 4);
            }
            case STATS -> { // a rising bar chart — numbers made shapes
                double base = cy + 8;
                gc.fillRect(cx - 9, base - 7, 4, 7);
                gc.fillRect(cx - 2, base - 12, 4, 12);
                gc.fillRect(cx + 5, base - 16, 4, 16);
                gc.strokeLine(cx - 11, base + 1, cx + 11, base + 1);
            }
            case GEAR -> { // a shield
                double[] xs = {cx - 8, cx + 8, cx + 8, cx, cx - 8};
                double[] ys = {cy - 8, cy - 8, cy + 1, cy + 9, cy + 1};
                gc.strokePolygon(xs, ys, 5);
                gc.strokeLine(cx, cy - 8, cx, cy + 9);
            }
        }
    }

    private record StatRow(String label, String value, Color color, String note) {}

    /** The rows of the Stats tab. With a live board the numbers are the effective ones,
     * coloured green when buffed and red when debuffed; without one they are the printed
     * ones, with the gear part noted. */
    private static java.util.List<StatRow> statRows(CreatureCard cc, Board liveBoard) {
        org.example.kardgame.gameplay.model.ascension.AscensionBonus gear = cc.getGearBonus();
        int gearHp = gear.base(org.example.kardgame.gameplay.model.ascension.BaseStat.HEALTH);
        int gearDmg = gear.base(org.example.kardgame.gameplay.model.ascension.BaseStat.ATTACK);
        int gearArm = gear.base(org.example.kardgame.gameplay.model.ascension.BaseStat.ARMOUR);
        java.util.List<StatRow> rows = new java.util.ArrayList<>();
        if (liveBoard != null) {
            // HP is life plus shield.
            int shield = cc.modifiers().statusValue(org.example.kardgame.gameplay.model.modifier.Status.SHIELDED);
            int effDmg = org.example.kardgame.gameplay.model.combat.CombatEngine.totalAttackDamage(cc, liveBoard);
            rows.add(new StatRow("Health", cc.getHealth() + shield + " / " + cc.effectiveMaxHealth(),
                    healthColor(cc), shield > 0 ? "incl. " + shield + " shield" : gearNote(cc.getMaxHealth(), gearHp)));
            rows.add(new StatRow("Damage", String.valueOf(effDmg), attackColor(cc, effDmg), gearNote(cc.getDamage(), gearDmg)));
            rows.add(new StatRow("Armour", String.valueOf(cc.effectiveDefense()), STAT_NEUTRAL, gearNote(cc.getDefense(), gearArm)));
            rows.add(new StatRow("Range", String.valueOf(cc.effectiveRange()), Color.DEEPSKYBLUE, "base " + cc.getRange()));
            rows.add(new StatRow("Movement", String.valueOf(cc.effectiveMovement()), Color.DEEPSKYBLUE, "base " + cc.getMovement()));
        } else {
            // Without a board every stat is the printed one.
            rows.add(new StatRow("Health", String.valueOf(cc.getMaxHealth()), STAT_NEUTRAL, gearNote(cc.getMaxHealth(), gearHp)));
            rows.add(new StatRow("Damage", String.valueOf(cc.getDamage()), Color.ORANGERED, gearNote(cc.getDamage(), gearDmg)));
            rows.add(new StatRow("Armour", String.valueOf(cc.getDefense()), STAT_NEUTRAL, gearNote(cc.getDefense(), gearArm)));
            rows.add(new StatRow("Range", String.valueOf(cc.getRange()), Color.DEEPSKYBLUE, ""));
            rows.add(new StatRow("Movement", String.valueOf(cc.getMovement()), Color.DEEPSKYBLUE, ""));
        }
        if (cc.getRank() != null) rows.add(new StatRow("Rank", cc.rankLabel(), Color.web(cc.getRank().getHexColor()), ""));
        return rows;
    }

    /** "base X, gear +Y" — or nothing when the stat has no gear part. */
    private static String gearNote(int withGear, int gearPart) {
        return gearPart == 0 ? "" : "base " + (withGear - gearPart) + ", gear " + (gearPart > 0 ? "+" : "") + gearPart;
    }

    // =====================================================================
    // measure() and draw() share one layout pass, so the box is always exactly as
    // tall as what it paints.
    // =====================================================================

    /** Laid-out text lines, shared by measure() and draw(). */
    private static final class Layout {
        String subtitle;
        java.util.List<String> description = new java.util.ArrayList<>();
        java.util.List<String> abilityNames = new java.util.ArrayList<>();     // null = unnamed
        java.util.List<java.util.List<String>> abilityBodies = new java.util.ArrayList<>();
        java.util.List<String> ascendedNames = new java.util.ArrayList<>();    // clause heads
        java.util.List<java.util.List<String>> ascendedBodies = new java.util.ArrayList<>();
        /** A hex icon beside an ascended entry, or null. */
        java.util.List<javafx.scene.image.Image> ascendedIcons = new java.util.ArrayList<>();
        java.util.List<java.util.List<String>> gear = new java.util.ArrayList<>();
        /** Which section is open — null shows everything. */
        Tab tab;
        double height;
    }

    /** One effect line: its words, which way it cuts, its status or icon, and the card
     * behind it — rendered as a "from" link on its own line. */
    private record Fx(String text, boolean buff, Status status, String icon, Card from) {
        Fx(String text, boolean buff, Status status, String icon) { this(text, buff, status, icon, null); }
        Fx(String text, boolean buff, Status status) { this(text, buff, status, null, null); }
        Fx(String text, boolean buff) { this(text, buff, null, null, null); }
        /** Trace this line back to the card behind it. */
        Fx from(Card c) { return new Fx(text, buff, status, icon, c); }
    }

    /** Whoever put a modifier on the creature — the last source carrying this key, or null. */
    private static Card sourceOf(ModifierBag m, String key) {
        Card src = null;
        for (Modifier mod : m.all()) if (mod.key().equals(key) && mod.source() != null) src = mod.source();
        return src;
    }

    private static final Color DODGE_BLUE = Color.web("#9fd8ff");
    private static final Color PASSIVE_GOLD = Color.web("#f3cd82");
    private static final Color PASSIVE_NONE = Color.web("#6f6a62");
    /** Three columns of chance stats. */
    private static final double PASSIVES_H = Math.ceil(PassiveStat.values().length / 3.0) * LINE_H + 2;

    /** The chance stats in three columns. Live, dodge comes from its own formula and the
     * rest from the card's current chances; otherwise the card's base values. */
    private static void drawPassives(GraphicsContext gc, CreatureCard cc, double x, double y, double width,
                                     boolean live) {
        org.example.kardgame.gameplay.model.ascension.PassiveStat[] all =
                org.example.kardgame.gameplay.model.ascension.PassiveStat.values();
        gc.setFont(STAT_FONT);
        gc.setTextAlign(javafx.scene.text.TextAlignment.LEFT);
        double col = width / 3;
        for (int i = 0; i < all.length; i++) {
            var p = all[i];
            double pct = !live ? cc.basePassive(p)
                    : p == org.example.kardgame.gameplay.model.ascension.PassiveStat.DODGE
                    ? org.example.kardgame.gameplay.model.combat.Dodge.chance(cc) : cc.chancePct(p);
            gc.setFill(pct <= 0 ? PASSIVE_NONE
                    : p == org.example.kardgame.gameplay.model.ascension.PassiveStat.DODGE ? DODGE_BLUE : PASSIVE_GOLD);
            String shown = pct == Math.rint(pct) ? String.valueOf((int) pct) : String.format("%.1f", pct);
            gc.fillText(p.displayName() + " " + shown + "%", x + (i % 3) * col, y + (i / 3) * LINE_H, col - 4);
        }
    }

    private static java.util.List<Fx> effects(CreatureCard c) {
        ModifierBag m = c.modifiers();
        java.util.List<Fx> out = new java.util.ArrayList<>();
        // One line per status the creature carries, with its value and turns left.
        for (org.example.kardgame.gameplay.model.modifier.Status s
                : org.example.kardgame.gameplay.model.modifier.Status.values()) {
            if (!m.hasStatus(s)) continue;
            int v = m.statusValue(s);
            String t = turnsText(m, s);
            int before = out.size();
            switch (s) {
                case ENRAGED -> out.add(new Fx("Enraged: +" + v + " DMG, and it strikes only a neighbour of another faction, who strikes back" + t, false, s));
                case RAGE_IMMUNE -> out.add(new Fx("Immune to Sow Discord" + t, true, s));
                case WARBOUND -> out.add(new Fx("Warlord's Banner: Taunt, +" + v + " DMG and counter-attack while Belial stands", true, s));
                case STUN -> out.add(new Fx("Stunned: loses its turn" + t, false, s));
                case SILENCE -> out.add(new Fx("Silenced: abilities are off" + t, false, s));
                case ROOT -> out.add(new Fx("Rooted: cannot move" + t, false, s));
                case FROZEN -> out.add(new Fx("Frozen: cannot move, frozen in place" + t, false, s));
                case DISARM -> out.add(new Fx("Disarmed: cannot attack" + t, false, s));
                case MARKED -> out.add(new Fx("Marked: enemy ranged and row attacks in its row hit only it" + t, false, s));
                case EXPOSED -> out.add(new Fx("Exposed: takes " + v + "% more damage" + t, false, s));
                case TAUNT -> out.add(new Fx("Taunt: enemies target it first" + t, true, s));
                case INVULNERABLE -> out.add(new Fx("Invulnerable: takes no damage" + t, true, s));
                case SHIELDED -> out.add(new Fx("Shielded: soaks " + v + " damage" + t, true, s));
                case UNDYING -> out.add(new Fx("Undying: survives a lethal hit at 1 HP" + t, true, s));
                case EMPOWERED -> out.add(new Fx("Empowered: its next hit is amplified" + t, true, s));
                case KNOWING -> out.add(new Fx("Wonderfully Knowing: +" + v + " DMG" + t, true, s));
                case BURNING -> out.add(new Fx("Burning: " + v + " damage a turn" + t, false, s));
                case KUNDALINI -> out.add(new Fx("Kundalini Flame: burn turned to fire, +" + v + " DMG for good" + t, true, s));
                case BLEEDING -> out.add(new Fx("Bleeding: " + v + " damage a turn" + t, false, s));
                case POISONED -> out.add(new Fx("Poisoned: " + v + " damage a turn" + t, false, s));
                case VULNERABLE -> out.add(new Fx("Vulnerable: +" + v + " damage from every attack" + t, false, s));
                case BLIND -> out.add(new Fx("Blind: " + v + "% chance each of its attacks misses" + t, false, s));
                case LIGHTNING_CURRENT -> out.add(new Fx("Lightning Current: " + v + "% chance each turn to be Stunned for that turn" + t, false, s));
                case POSSESSED -> out.add(new Fx("Possessed by Verus: when it dies, Verus rises on its tile", false, s));
                case CARVED -> out.add(new Fx("Verus' sword is carved in: each undead on his side siphons 1 health a turn", false, s));
                case SHIELD_LOCK -> out.add(new Fx("Shield lock: cannot gain shields" + t, false, s));
                case SKELETAL_CURSE -> out.add(new Fx("Cursed: rises as a Skeleton Giant if it dies" + t, false, s));
                case HOUND_CURSE -> out.add(new Fx("Hound curse: becomes a BloodBone Hound when it ends" + t, false, s));
                case CHARGED -> out.add(new Fx("Charged: +" + v + " movement" + t, true, s));
                case CONDUIT -> out.add(new Fx("On a conduit: +" + v + " range while it stands here", true, s));
                case FATIGUED -> out.add(new Fx("Fatigued: -2 max HP, -1 DMG, -1 movement" + t, false, s));
                case CLEAVING -> out.add(new Fx("Cleave: its attack sweeps the 1x3 column in front, knocking back 1 tile" + t, true, s));
                case COUNTERATTACK -> out.add(new Fx("Counterattack: strikes back at attackers in range" + t, true, s));
                case FIRST_STRIKE -> out.add(new Fx("First Strike: hits attackers in range first" + t, true, s));
                case HEROIC -> out.add(new Fx("Heroic: +" + v + " DMG each time it deals damage" + t, true, s));
                case VETERAN -> out.add(new Fx("Veteran: +" + v + " DMG from fighting beside an ally" + t, true, s));
                case MARTYR -> out.add(new Fx("Martyr: takes the damage meant for adjacent allies" + t, true, s));
                case VIGILANT -> out.add(new Fx("Vigilance: attacks adjacent enemies, behind first" + t, true, s));
                case CAVALRY_BANE -> out.add(new Fx("Enmity: Cavalry: double damage to cavalry" + t, true, s));
                case WINGED -> out.add(new Fx("Hermes' Wings: flies over non-flying creatures" + t, true, s));
                case CHARGING -> out.add(new Fx("Charge: ignores roots, +" + v + " DMG per 2 tiles moved, double damage to archers" + t, true, s));
                case PROTECTED -> out.add(new Fx("Protected: its hero takes the damage instead" + t, true, s));
                case REGENERATION -> out.add(new Fx("Regeneration: restores " + v + " life a turn" + t, true, s));
                case RESISTANCE -> out.add(new Fx("Resistance: magic damage taken -" + v + t, true, s));
                case SANCTUARY -> out.add(new Fx("Sanctuary: reflects every hit" + t, true, s));
                case ARCTIC_BARRIER -> out.add(new Fx("Arctic Barrier: no new effects, good or bad" + t, true, s));
                case GUARDIAN_ANGEL -> out.add(new Fx("Guardian Angel: rises at full life the first time it dies" + t, true, s));
                case HOLY_ATTACK -> out.add(new Fx("Holy Attack: the damage it deals heals its hero" + t, true, s));
                case EXPLOSIVE -> out.add(new Fx("Explosive: deals " + v + " fire damage around it when it dies" + t, false, s));
                case DECAY -> out.add(new Fx("Decay: what it damages takes " + v + " shadow damage next turn" + t, true, s));
                case DISTRACTION -> out.add(new Fx("Distraction: delays an enemy card by " + v + " each turn" + t, true, s));
                case SUNDER -> out.add(new Fx("Sunder Armor: its damage cannot be reduced" + t, true, s));
                case FROSTBITE -> out.add(new Fx("Frostbite: " + v + " damage a turn" + t, false, s));
                case DECAYING -> out.add(new Fx("Decaying: takes " + v + " damage at the end of its turn", false, s));
                case CHARMED -> out.add(new Fx("Charmed: fights for the enemy" + t, false, s));
                case WALL -> out.add(new Fx("Wall: cannot move, attack or use abilities" + t, false, s));
                case UNHEALABLE -> out.add(new Fx("Cannot be healed" + t, false, s));
                case DOOMED -> out.add(new Fx("Time to Die: dies when its turn ends", false, s));
            }
            Card src = sourceOf(m, s.key());
            if (src != null && out.size() > before) out.set(out.size() - 1, out.get(out.size() - 1).from(src));
        }
        // The four stat bonuses, one line per source and duration.
        statLine(out, m, "STAT::DAMAGE_BONUS", "attack", n -> (n > 0 ? "+" : "") + n + " Attack");
        statLine(out, m, "STAT::DEFENSE_BONUS", "armor", n -> "Armor " + n + ": physical damage it takes is reduced by " + n);
        statLine(out, m, "STAT::MOVEMENT_BONUS", "movement", n -> (n > 0 ? "+" : "") + n + " Movement");
        statLine(out, m, "STAT::MAX_HEALTH_BONUS", "life", n -> (n > 0 ? "+" : "") + n + " max Life");

        // A skill zone under the creature's tile — the player's own or an enemy's.
        org.example.kardgame.gameplay.model.board.TileAttachment zone =
                org.example.kardgame.gameplay.model.spell.mythos.SkillRules.zoneUnder(c);
        if (zone != null && zone.look() != null) {
            org.example.kardgame.gameplay.model.spell.mythos.SkillDef def =
                    org.example.kardgame.gameplay.model.spell.mythos.SkillCatalog.get(zone.look());
            if (def != null) {
                // A zone counts as the creature's own when its owner is allied with the creature's.
                boolean mine = zone.owner() != null && c.getOwnerId() != null
                        && c.getOwnerId().isAlliedWith(zone.owner());
                out.add(new Fx("In " + (mine ? "your " : "an enemy ") + def.name()
                        + zoneTurns(zone) + ": " + def.textWith(zone.value()),
                        mine).from(zoneCard(zone)));
            }
        }
        return out;
    }

    /** Every copy of one STAT:: key, summed per source and remaining turns — one line per
     * group, skipping groups that sum to zero. */
    private static void statLine(java.util.List<Fx> out, ModifierBag m, String key, String icon,
                                 java.util.function.IntFunction<String> text) {
        record Group(Card from, int turns) {}
        java.util.Map<Group, Integer> groups = new java.util.LinkedHashMap<>();
        for (Modifier mod : m.all()) {
            if (!mod.key().equals(key)) continue;
            groups.merge(new Group(mod.source(), mod.turnsRemaining()), mod.value(), Integer::sum);
        }
        groups.forEach((g, sum) -> {
            if (sum == 0) return;
            int left = Math.max(1, g.turns() - 1);
            String t = g.turns() == -1 ? "" : " (" + left + (left == 1 ? " turn)" : " turns)");
            out.add(new Fx(text.apply(sum) + t, sum > 0, null, icon, g.from()));
        });
    }

    /** The skill card behind a zone: the rank whose value matches the zone, else the
     * last rank; null when the zone has no skill. */
    private static Card zoneCard(org.example.kardgame.gameplay.model.board.TileAttachment zone) {
        var def = zoneDef(zone);
        if (def == null || def.ranks().isEmpty()) return null;
        org.example.kardgame.gameplay.model.enums.CardRank rank = def.ranks().get(def.ranks().size() - 1);
        for (var r : def.ranks()) if (def.n(r) == zone.value()) { rank = r; break; }
        return new org.example.kardgame.gameplay.model.card.MythosSpellCard(def, rank);
    }

    /** The turns a zone has left, two ticks to a turn and never under one. */
    private static String zoneTurns(org.example.kardgame.gameplay.model.board.TileAttachment zone) {
        int rounds = Math.max(1, (zone.turnsRemaining() + 1) / 2);
        return " (" + rounds + (rounds == 1 ? " turn)" : " turns)");
    }

    private static org.example.kardgame.gameplay.model.spell.mythos.SkillDef zoneDef(
            org.example.kardgame.gameplay.model.board.TileAttachment zone) {
        return zone == null || zone.look() == null ? null
                : org.example.kardgame.gameplay.model.spell.mythos.SkillCatalog.get(zone.look());
    }

    /** The zone's rule text, wrapped to the zone panel. */
    private static java.util.List<String> zoneLines(org.example.kardgame.gameplay.model.board.TileAttachment zone) {
        org.example.kardgame.gameplay.model.spell.mythos.SkillDef def = zoneDef(zone);
        return def == null ? java.util.List.of()
                : wrapLines(def.textWith(zone.value()), ZONE_WIDTH - 24, BODY_FONT);
    }

    /** Height the standing-effect box needs — 0 when there is nothing to say. */
    public static double measureZone(org.example.kardgame.gameplay.model.board.TileAttachment zone) {
        if (zoneDef(zone) == null) return 0;
        return 36 + LINE_H * (1 + zoneLines(zone).size()) + 12 - 4;
    }

    /** The standing effect itself — name, side and turns left, the rule. */
    public static double drawZone(GraphicsContext gc, org.example.kardgame.gameplay.model.board.TileAttachment zone,
                                  boolean mine, double x, double y) {
        var def = zoneDef(zone);
        if (def == null) return 0;
        double w = ZONE_WIDTH, h = measureZone(zone);
        Color side = mine ? STAT_BUFFED : STAT_DEBUFFED;
        ForgeTheme.fillGlass(gc, x, y, w, h, 8);
        gc.setStroke(side);
        gc.setLineWidth(1);
        gc.strokeRoundRect(x, y, w, h, 8, 8);
        double ty = y + 12 + 12;
        gc.setTextAlign(TextAlignment.CENTER);
        gc.setFill(HEADER_BLUE);
        gc.setFont(HEADER_FONT);
        gc.fillText(def.name(), x + w / 2, ty);
        ty += 4;
        drawRule(gc, x + 12, ty, w - 24);
        ty += LINE_H + 4;
        gc.setTextAlign(TextAlignment.LEFT);
        gc.setFont(BODY_FONT);
        gc.setFill(side);
        gc.fillText((mine ? "Your battlefield" : "Enemy battlefield") + zoneTurns(zone), x + 12, ty);
        ty += LINE_H;
        gc.setFill(STAT_NEUTRAL);
        for (String ln : zoneLines(zone)) { gc.fillText(ln, x + 12, ty); ty += LINE_H; }
        return h;
    }

    /** " (N turns)" for what the status has left, or nothing when it is permanent. */
    private static String turnsText(ModifierBag m, org.example.kardgame.gameplay.model.modifier.Status s) {
        int left = 0;
        for (Modifier mod : m.all()) {
            if (!mod.key().equals(s.key())) continue;
            if (mod.turnsRemaining() == -1) return ""; // permanent
            left = Math.max(left, mod.turnsRemaining());
        }
        // Shown one below the largest tick count, never under one.
        left = Math.max(1, left - 1);
        return " (" + left + (left == 1 ? " turn)" : " turns)");
    }

    /** One ascended entry, with a hex icon beside it when the card shows them. */
    private static void addAscended(Layout l, Card card, String name, String body, double textW) {
        javafx.scene.image.Image icon = AscendedIcon.shownFor(card) ? AscendedIcon.framed(name, 34) : null;
        l.ascendedNames.add(name);
        l.ascendedIcons.add(icon);
        l.ascendedBodies.add(wrapLines(body, icon == null ? textW : textW - 34 - 6, BODY_FONT));
    }

    /** The layout shared by measure() and draw(); with no tab the whole card shows. */
    private static Layout layout(Card card, double width) { return layout(card, width, null); }
    private static Layout layout(Card card, double width, Owner owner) { return layout(card, width, owner, null); }
    private static Layout layout(Card card, double width, Owner owner, Tab tab) {
        Layout l = new Layout();
        double textW = width - ART_BOX - PAD * 2;

        CardText.Info text = CardText.forCard(card);
        l.subtitle = text != null && text.label() != null ? text.label() : subtitle(card);
        if (text != null) {
            for (CardText.Entry e : text.entries()) {
                if (e.clause()) {
                    addAscended(l, card, e.title(), e.body(), textW);
                } else {
                    l.abilityNames.add(e.title());
                    l.abilityBodies.add(wrapLines(e.body(), textW, BODY_FONT));
                }
            }
            if (card instanceof CreatureCard cc) {
                if (cc.isArcher() && !l.abilityNames.contains("Archer")) {
                    l.abilityNames.add(0, "Archer");
                    l.abilityBodies.add(0, wrapLines("Shoots 4 tiles further than its range.", textW, BODY_FONT));
                }
                if (cc.isFlying() && !l.abilityNames.contains("Flying")) {
                    l.abilityNames.add(0, "Fatigue");
                    l.abilityBodies.add(0, wrapLines(
                            "Can fly over up to 3 allies. Doing so costs 2 max health, 1 Attack and 1 Movement for 3 turns.",
                            textW, BODY_FONT));
                    l.abilityNames.add(0, "Flying");
                    l.abilityBodies.add(0, wrapLines(
                            "Moves 2 more tiles and flies over non-flying enemies. Enemy flyers and barriers stop it.",
                            textW, BODY_FONT));
                }
            }
        } else {
            l.description = wrapLines(card.getDescription(), textW, BODY_FONT);
        }

        if (text == null && card instanceof org.example.kardgame.gameplay.model.card.MythosSpellCard skill) {
            l.abilityNames.add(skill.getDef().target().hint());
            String rule = skill.getDef().pickRule();
            l.abilityBodies.add(wrapLines(rule == null ? "" : "The target: " + rule + ".", textW, BODY_FONT));
        }
        if (text == null && card instanceof CreatureCard) {
            for (var a : ((CreatureCard) card).getSpecialAbilities()) {
                l.abilityNames.add(a.getName());
                l.abilityBodies.add(wrapLines(a.getDescription(), textW, BODY_FONT));
            }
            if (((CreatureCard) card).isArcher()) {
                l.abilityNames.add("Archer");
                l.abilityBodies.add(wrapLines("Shoots 4 tiles further than its range.", textW, BODY_FONT));
            }
            if (((CreatureCard) card).isFlying()) {
                l.abilityNames.add("Flying");
                l.abilityBodies.add(wrapLines(
                        "Moves 2 more tiles and flies over non-flying enemies. Enemy flyers and barriers stop it.",
                        textW, BODY_FONT));
                l.abilityNames.add("Fatigue");
                l.abilityBodies.add(wrapLines(
                        "Can fly over up to 3 allies. Doing so costs 2 max health, 1 Attack and 1 Movement for 3 turns.",
                        textW, BODY_FONT));
            }
        }
        if (card instanceof CreatureCard cc) {
            java.util.Set<String> written = new java.util.HashSet<>(l.ascendedNames);
            for (var u : cc.getAscensionBonus().unlocks()) {
                if (u.clause() != null && written.contains(u.clause())) continue;
                String said = u.text().isEmpty() ? "" : Character.toUpperCase(u.text().charAt(0)) + u.text().substring(1);
                addAscended(l, card, u.clause() == null ? u.ability() : u.clause(),
                        (u.clause() == null ? "" : u.ability() + ": ") + said + ".", textW);
            }
        }
        if (card instanceof CreatureCard cc) {
            for (String g : cc.getGearLines()) l.gear.add(wrapLines(g, textW, BODY_FONT));
        }

        // Only creatures have tabs; everything else shows whole.
        if (!(card instanceof CreatureCard)) tab = null;
        boolean all = tab == null;
        l.tab = tab;
        double h = 46                                                  // name, subtitle (+ rank badge)
                + (owner != null ? 16 : 0)                             // controller line
                + 16;                                                  // base stats (atk/hp/mov/rng)
        if (!all) h += TAB_STRIP_H;
        if (all && card instanceof CreatureCard) h += PASSIVES_H;       // the chance stats
        if (all || tab == Tab.ABILITIES) {
            h += l.description.size() * LINE_H;
            if (!l.abilityNames.isEmpty()) h += LINE_H + 8;
            for (int i = 0; i < l.abilityBodies.size(); i++) {
                h += 6 + (l.abilityNames.get(i) != null ? LINE_H : 0) + l.abilityBodies.get(i).size() * LINE_H;
            }
            if (tab == Tab.ABILITIES && l.description.isEmpty() && l.abilityNames.isEmpty()) h += LINE_H;
        }
        if (all || tab == Tab.ASCENDED) {
            if (!l.ascendedNames.isEmpty()) h += LINE_H + 8;
            for (int i = 0; i < l.ascendedBodies.size(); i++) {
                double words = LINE_H + l.ascendedBodies.get(i).size() * LINE_H;
                h += 6 + (l.ascendedIcons.get(i) != null ? Math.max(words, 36) : words);
            }
            if (tab == Tab.ASCENDED && l.ascendedNames.isEmpty()) h += LINE_H;
        }
        if (tab == Tab.STATS) {
            // Measured without a board; the row count is the same either way.
            h += statRows((CreatureCard) card, null).size() * LINE_H;
            h += LINE_H + 8 + PASSIVES_H;
        }
        if (all || tab == Tab.GEAR) {
            if (!l.gear.isEmpty()) h += LINE_H + 8;
            for (java.util.List<String> body : l.gear) h += 4 + body.size() * LINE_H;
            if (tab == Tab.GEAR && l.gear.isEmpty()) h += LINE_H;
        }
        h += PAD;
        l.height = Math.max(h, ART_H + PAD * 2); // never shorter than the art it holds
        return l;
    }

    public static double measure(Card card, double width) { return measure(card, width, null); }

    public static double measure(Card card, double width, Owner owner) { return measure(card, width, owner, null); }

    public static double measure(Card card, double width, Owner owner, Tab tab) {
        return card == null ? 0 : layout(card, width, owner, tab).height;
    }

    /** The first width, stepping up by 20 from {@code width}, whose height fits in
     * {@code maxH}; the cap when none below it does. */
    public static double widthToFit(Card card, double width, double maxH, double maxW, Owner owner) {
        return widthToFit(card, width, maxH, maxW, owner, null);
    }

    public static double widthToFit(Card card, double width, double maxH, double maxW, Owner owner, Tab tab) {
        double cap = Math.max(width, maxW);
        for (double w = width; w < cap; w += 20) {
            if (measure(card, w, owner, tab) <= maxH) return w;
        }
        return cap;
    }

    /** Draw the printed card and its text at (x, y) in the given width; returns the height.
     * A live board shows the effective, coloured stats; null shows the printed ones. */
    public static double draw(GraphicsContext gc, Card card, double x, double y, double width,
                              Board liveBoard) {
        return draw(gc, card, x, y, width, liveBoard, null);
    }

    public static double draw(GraphicsContext gc, Card card, double x, double y, double width,
                              Board liveBoard, Owner owner) { return draw(gc, card, x, y, width, liveBoard, owner, null, -1, -1); }

    public static double draw(GraphicsContext gc, Card card, double x, double y, double width,
                              Board liveBoard, Owner owner, Tab tab, double hoverX, double hoverY) {
        if (card == null) return 0;

        Layout l = layout(card, width, owner, tab);
        tab = l.tab; // with no tab the whole card shows — what the tooltip gets
        boolean all = tab == null;

        ForgeTheme.fillGlass(gc, x, y, width, l.height, 8); // the glass backing: art sits inside
        gc.setStroke(owner != null ? owner.seatColor() : Color.web("#666666"));
        gc.setLineWidth(owner != null ? 1.5 : 1);
        gc.strokeRoundRect(x, y, width, l.height, 8, 8);

        // The printed card keeps its fixed aspect on the left
        org.example.kardgame.gameplay.view.grimoire.CardArt.drawPrinted(
                gc, card, x + PAD, y + PAD, ART_W, ART_H, null, true);

        x += ART_BOX;
        width -= ART_BOX;
        double tx = x + PAD;
        double cx = x + width / 2;
        double colW = width - PAD * 2;
        double ty = y + PAD + 12;

        gc.setTextAlign(TextAlignment.CENTER);
        gc.setFill(Color.WHITE);
        gc.setFont(NAME_FONT);
        gc.fillText(card.getName(), cx, ty, colW); ty += LINE_H + 4;
        // The class line and the rank on one row, centred together.
        String sub = l.subtitle + (card.getRank() != null ? " / " : "");
        String rank = card.getRank() != null ? card.getRank().getDisplayName() : "";
        double subW = textWidth(sub, HEADER_FONT), rankW = textWidth(rank, HEADER_FONT);
        double sx = cx - Math.min(subW + rankW, colW) / 2;
        gc.setTextAlign(TextAlignment.LEFT);
        gc.setFont(HEADER_FONT);
        gc.setFill(HEADER_BLUE);
        gc.fillText(sub, sx, ty, Math.max(10, colW - rankW));
        if (!rank.isEmpty()) {
            gc.setFill(Color.web(card.getRank().getHexColor()));
            gc.fillText(rank, sx + Math.min(subW, colW - rankW), ty);
        }
        gc.setTextAlign(TextAlignment.CENTER);
        ty += 16;
        if (owner != null) {
            gc.setFont(SUB_FONT);
            String who = "Owner: " + owner.name() + "  ", rel = "(" + owner.relation() + ")";
            double whoW = textWidth(who, SUB_FONT), relW = textWidth(rel, ABIL_FONT);
            double ox = cx - (whoW + relW) / 2;
            gc.setTextAlign(TextAlignment.LEFT);
            gc.setFill(Color.LIGHTGRAY);
            gc.fillText(who, ox, ty);
            gc.setFont(ABIL_FONT);
            gc.setFill(owner.relationColor());
            gc.fillText(rel, ox + whoW, ty);
            ty += 16;
        }
        gc.setTextAlign(TextAlignment.LEFT);

        drawStatsRow(gc, card, x, ty, width, liveBoard); ty += 16;
        if (!all) { drawTabs(gc, tab, cx, ty - 8, hoverX, hoverY); ty += TAB_STRIP_H; }
        if (all && card instanceof CreatureCard cc) { drawPassives(gc, cc, tx, ty, colW, liveBoard != null); ty += PASSIVES_H; }

        // The four panes, alone or stacked
        if (tab == Tab.STATS) {
            drawStatsTab(gc, (CreatureCard) card, liveBoard, tx, cx, ty, colW);
            gc.setTextAlign(TextAlignment.LEFT);
            return l.height;
        }
        boolean abilities = all || tab == Tab.ABILITIES, ascended = all || tab == Tab.ASCENDED;
        String none = tab == Tab.ABILITIES && l.description.isEmpty() && l.abilityNames.isEmpty() ? "No special abilities."
                : tab == Tab.ASCENDED && l.ascendedNames.isEmpty() ? "No ascended abilities yet." : null;
        if (none != null) {
            gc.setTextAlign(TextAlignment.CENTER);
            gc.setFill(PASSIVE_NONE);
            gc.setFont(BODY_FONT);
            gc.fillText(none, cx, ty, colW);
            ty += LINE_H;
        }
        gc.setTextAlign(TextAlignment.LEFT);
        gc.setFill(Color.web("#dddddd"));
        gc.setFont(BODY_FONT);
        if (abilities) for (String ln : l.description) { gc.fillText(ln, tx, ty); ty += LINE_H; }

        if (abilities && !l.abilityNames.isEmpty()) {
            ty += 2; drawRule(gc, tx, ty - 6, colW); ty += 6;
            gc.setTextAlign(TextAlignment.CENTER);
            gc.setFill(ABIL_ORANGE);
            gc.setFont(HEADER_FONT);
            gc.fillText(l.abilityNames.size() == 1 ? "Ability" : "Abilities", cx, ty); ty += LINE_H;
        }
        for (int i = 0; abilities && i < l.abilityNames.size(); i++) {
            ty += 6;
            if (l.abilityNames.get(i) != null) {
                gc.setTextAlign(TextAlignment.CENTER);
                gc.setFill(ABIL_ORANGE);
                gc.setFont(ABIL_FONT);
                gc.fillText(l.abilityNames.get(i), cx, ty, colW); ty += LINE_H;
            }
            gc.setTextAlign(TextAlignment.LEFT);
            gc.setFont(BODY_FONT);
            for (String ln : l.abilityBodies.get(i)) { fillRich(gc, ln, tx, ty, BODY_GREY, rankColour(card)); ty += LINE_H; }
        }
        if (ascended && !l.ascendedNames.isEmpty()) {
            ty += 2; drawRule(gc, tx, ty - 6, colW); ty += 6;
            gc.setTextAlign(TextAlignment.CENTER);
            gc.setFill(ASCENDED_GOLD);
            gc.setFont(HEADER_FONT);
            gc.fillText(l.ascendedNames.size() == 1 ? "Ascended Ability" : "Ascended Abilities", cx, ty); ty += LINE_H;
            for (int i = 0; i < l.ascendedNames.size(); i++) {
                ty += 6;
                javafx.scene.image.Image hexIcon = l.ascendedIcons.get(i);
                if (hexIcon != null) {
                    // The hex, then the name beside it and the words below — the entry is
                    // at least as tall as the hex.
                    double top = ty - LINE_H + 3;
                    gc.drawImage(hexIcon, tx, top, 34, 34);
                    double ix = tx + 34 + 6;
                    gc.setTextAlign(TextAlignment.LEFT);
                    gc.setFill(ASCENDED_GOLD);
                    gc.setFont(ABIL_FONT);
                    gc.fillText(l.ascendedNames.get(i), ix, ty, colW - 34 - 6);
                    double by = ty + LINE_H;
                    gc.setFont(BODY_FONT);
                    for (String ln : l.ascendedBodies.get(i)) { fillRich(gc, ln, ix, by, BODY_GREY, rankColour(card)); by += LINE_H; }
                    ty = Math.max(by, top + 34 + 2 + 11);
                } else {
                    // No icon: the name centred, then its words beneath
                    gc.setTextAlign(TextAlignment.CENTER);
                    gc.setFill(ASCENDED_GOLD);
                    gc.setFont(ABIL_FONT);
                    gc.fillText(l.ascendedNames.get(i), cx, ty, colW); ty += LINE_H;
                    gc.setTextAlign(TextAlignment.LEFT);
                    gc.setFont(BODY_FONT);
                    for (String ln : l.ascendedBodies.get(i)) { fillRich(gc, ln, tx, ty, BODY_GREY, rankColour(card)); ty += LINE_H; }
                }
            }
        }
        if (tab == Tab.GEAR && l.gear.isEmpty()) {
            gc.setTextAlign(TextAlignment.CENTER);
            gc.setFill(PASSIVE_NONE);
            gc.setFont(BODY_FONT);
            gc.fillText("No equipment worn.", cx, ty, colW);
            ty += LINE_H;
        }
        if ((all || tab == Tab.GEAR) && !l.gear.isEmpty()) {
            ty += 2; drawRule(gc, tx, ty - 6, colW); ty += 6;
            gc.setTextAlign(TextAlignment.CENTER);
            gc.setFill(GEAR_TAN);
            gc.setFont(HEADER_FONT);
            gc.fillText("Gear", cx, ty); ty += LINE_H;
            gc.setTextAlign(TextAlignment.LEFT);
            gc.setFont(BODY_FONT);
            java.util.List<String> lines = ((CreatureCard) card).getGearLines();
            for (int i = 0; i < l.gear.size(); i++) {
                ty += 4;
                boolean setBonus = lines.get(i).contains("Full set on "); // the set bonus line
                for (String ln : l.gear.get(i)) {
                    gc.setFill(setBonus ? STAT_BUFFED : BODY_GREY);
                    gc.fillText(ln, tx, ty);
                    ty += LINE_H;
                }
            }
        }
        gc.setTextAlign(TextAlignment.LEFT);
        return l.height;
    }

    private static void drawStatsTab(GraphicsContext gc, CreatureCard cc, Board liveBoard,
                                     double tx, double cx, double ty, double colW) {
        // Two labelled columns, so the numbers stand under one another
        double valueX = tx + 70;
        for (StatRow r : statRows(cc, liveBoard)) {
            gc.setTextAlign(TextAlignment.LEFT);
            gc.setFont(BODY_FONT);
            gc.setFill(Color.web("#b9a58a"));
            gc.fillText(r.label(), tx, ty, valueX - tx - 4);
            gc.setFont(STAT_FONT);
            gc.setFill(r.color());
            gc.fillText(r.value(), valueX, ty);
            if (!r.note().isEmpty()) {
                double nx = valueX + textWidth(r.value(), STAT_FONT) + 8;
                gc.setFont(BODY_FONT);
                gc.setFill(Color.web("#b9a58a", 0.85));
                gc.fillText(r.note(), nx, ty, Math.max(10, tx + colW - nx));
            }
            ty += LINE_H;
        }
        ty += 2; drawRule(gc, tx, ty - 6, colW); ty += 6;
        gc.setTextAlign(TextAlignment.CENTER);
        gc.setFill(PASSIVE_GOLD);
        gc.setFont(HEADER_FONT);
        gc.fillText("Chance Stats", cx, ty); ty += LINE_H;
        drawPassives(gc, cc, tx, ty, colW, liveBoard != null);
    }

    /** A wrapped effect line: the text, its colour, and the icon of what made it. */
    private record FxLine(String text, Color color, org.example.kardgame.gameplay.model.modifier.Status status,
                          String icon, boolean first, Card link) {
        FxLine(String text, Color color, org.example.kardgame.gameplay.model.modifier.Status status, String icon, boolean first) {
            this(text, color, status, icon, first, null);
        }
    }

    /** The "from" links laid at the last draw — the panel asks where you clicked. */
    private record Link(double x, double y, double w, double h, Card card) {}
    private static final java.util.List<Link> LINKS = new java.util.ArrayList<>();

    private static final Color FROM_GOLD = Color.web("#e8c25a");

    /** The card whose "from" name is at the point, or null. */
    public static Card linkAt(double x, double y) {
        for (Link l : LINKS) {
            if (x >= l.x() && x <= l.x() + l.w() && y >= l.y() && y <= l.y() + l.h()) return l.card();
        }
        return null;
    }

    /** Every line of the effects box, wrapped — measuring and drawing use the same lines. */
    private static java.util.List<FxLine> effectLines(CreatureCard c) {
        // The box width less its padding and the icon indent.
        double textW = EFFECTS_WIDTH - PAD * 2 - 20;
        java.util.List<FxLine> out = new java.util.ArrayList<>();
        for (Fx fx : effects(c)) {
            Color col = fx.buff() ? STAT_BUFFED : STAT_DEBUFFED;
            boolean first = true;
            for (String ln : wrapLines(fx.text(), textW, BODY_FONT)) {
                out.add(new FxLine(ln, col, fx.status(), fx.icon(), first));
                first = false;
            }
            if (fx.from() != null) out.add(new FxLine("from " + fx.from().getName(), FROM_GOLD, null, null, false, fx.from()));
        }
        return out;
    }

    /** The effects box's full height — 0 when there is nothing on the creature. */
    public static double measureEffects(Card card) {
        if (!(card instanceof CreatureCard)) return 0;
        int n = effectLines((CreatureCard) card).size();
        return n == 0 ? 0 : 36 + n * LINE_H + PAD - 4;
    }

    /** The effects box, drawn into its own panel: what is on the creature, and who or what
     * put it there. */
    public static double drawEffects(GraphicsContext gc, Card card, double x, double y) {
        if (!(card instanceof CreatureCard)) return 0;
        LINKS.clear();
        java.util.List<FxLine> lines = effectLines((CreatureCard) card);
        if (lines.isEmpty()) return 0;
        final double pad = PAD, w = EFFECTS_WIDTH;
        double h = measureEffects(card);
        boolean anyBuff = false, anyDebuff = false;
        for (FxLine l : lines) { anyBuff |= l.color() == STAT_BUFFED; anyDebuff |= l.color() == STAT_DEBUFFED; }
        ForgeTheme.fillGlass(gc, x, y, w, h, 8);
        gc.setStroke(anyBuff && !anyDebuff ? STAT_BUFFED : anyDebuff && !anyBuff ? STAT_DEBUFFED : Color.web("#666666"));
        gc.setLineWidth(1);
        gc.strokeRoundRect(x, y, w, h, 8, 8);

        double ty = y + pad + 12;
        gc.setTextAlign(TextAlignment.CENTER);
        gc.setFill(HEADER_BLUE);
        gc.setFont(HEADER_FONT);
        gc.fillText(anyBuff && anyDebuff ? "Buffs & Debuffs" : anyBuff ? "Buffs" : "Debuffs",
                x + w / 2, ty); ty += 4;
        drawRule(gc, x + pad, ty, w - pad * 2); ty += LINE_H + 4;

        gc.setTextAlign(TextAlignment.LEFT);
        gc.setFont(BODY_FONT);
        for (FxLine l : lines) {
            if (l.first()) drawFxIcon(gc, l, x + pad, ty - 11);
            gc.setFill(l.color());
            if (l.link() != null) {
                // The line ends in the name of whoever wrote it, underlined and clickable.
                double tx = x + pad + 20 + 8, nameX = tx + textWidth("from ", BODY_FONT),
                        nameW = textWidth(l.link().getName(), BODY_FONT);
                gc.fillText(l.text(), tx, ty);
                gc.setStroke(FROM_GOLD);
                gc.setLineWidth(1);
                gc.strokeLine(nameX, ty + 2, nameX + nameW, ty + 2);
                LINKS.add(new Link(nameX - 2, ty - 11, nameW + 4, LINE_H, l.link()));
            } else {
                gc.fillText(l.text(), x + pad + 20, ty);
            }
            ty += LINE_H;
        }
        return h;
    }

    /** The status icon, else the effect icon, framed in the line's colour; a dot when there
     * is neither. */
    private static void drawFxIcon(GraphicsContext gc, FxLine l, double ix, double iy) {
        javafx.scene.image.Image icon = l.status() != null ? SpriteRegistry.getStatusIcon(l.status())
                : l.icon() != null ? SpriteRegistry.getEffectIcon(l.icon()) : null;
        if (icon == null) {
            // No icon: keep a dot in the line's own colour rather than nothing.
            gc.setFill(l.color());
            gc.fillOval(ix + 7 - 3, iy + 7 - 3, 6, 6);
            return;
        }
        gc.setFill(Color.rgb(14, 16, 22, 0.88));
        gc.fillRoundRect(ix, iy, 14, 14, 4, 4);
        gc.setImageSmoothing(false); // keep the pixel art crisp at this size
        gc.drawImage(icon, ix + 1, iy + 1, 12, 12);
        gc.setImageSmoothing(true);
        gc.setStroke(l.color());
        gc.setLineWidth(1);
        gc.strokeRoundRect(ix, iy, 14, 14, 4, 4);
    }

    /** A gradient rule, so sections set themselves off without boxes. */
    private static void drawRule(GraphicsContext gc, double x, double y, double w) {
        gc.setStroke(new LinearGradient(x, 0, x + w, 0, false, CycleMethod.NO_CYCLE,
                new Stop(0, Color.TRANSPARENT), new Stop(0.5, RULE.brighter()),
                new Stop(1, Color.TRANSPARENT)));
        gc.setLineWidth(1);
        gc.strokeLine(x, y, x + w, y);
    }

    /** Pixel-exact width, via JavaFX's own Text measuring. */
    private static double textWidth(String s, Font font) {
        javafx.scene.text.Text probe = new javafx.scene.text.Text(s);
        probe.setFont(font);
        return probe.getLayoutBounds().getWidth();
    }

    /** The type line under the card's name. */
    private static String subtitle(Card card) {
        if (card instanceof CreatureCard) {
            return card.getCardType() + " — " + ((CreatureCard) card).getRace().getDisplayName();
        }
        if (card instanceof org.example.kardgame.gameplay.model.card.MythosSpellCard skill) {
            StringBuilder sb = new StringBuilder(skill.getDef().cls().displayName()).append(" Skill");
            for (var tag : skill.getDef().tags()) sb.append(" · ").append(tag.displayName());
            return sb.toString();
        }
        if (card instanceof org.example.kardgame.gameplay.model.card.SpellCard) {
            return card.getCardType() + " — " + ((org.example.kardgame.gameplay.model.card.SpellCard) card).getSpellType().getDisplayName();
        }
        return card.getCardType();
    }

    /** HP · DMG · RNG · MOV for creatures, with gear bonuses in green; the cooldown chip
     * when there is no live board. */
    private static void drawStatsRow(GraphicsContext gc, Card card, double x, double statsY, double width,
                                     Board liveBoard) {
        gc.setFont(STAT_FONT);
        double tx = x + PAD;
        if (card instanceof CreatureCard cc) {
            if (liveBoard != null) {
                // Live: the effective stats, with the shield counted into HP.
                int shield = cc.modifiers().statusValue(org.example.kardgame.gameplay.model.modifier.Status.SHIELDED);
                int effDmg = org.example.kardgame.gameplay.model.combat.CombatEngine.totalAttackDamage(cc, liveBoard);
                gc.setFill(healthColor(cc));
                gc.fillText("HP " + (cc.getHealth() + shield) + "/" + cc.effectiveMaxHealth(), tx, statsY);
                gc.setFill(attackColor(cc, effDmg));
                gc.fillText("DMG " + effDmg, tx + 72, statsY);
                gc.setFill(Color.DEEPSKYBLUE);
                gc.fillText("RNG " + cc.effectiveRange(), tx + 130, statsY);
                gc.fillText("MOV " + cc.effectiveMovement(), tx + 180, statsY);
                return; // no READY chip on the battlefield
            }
            // Apep's health and damage are hidden, and then no gear part is shown.
            boolean unknown = org.example.kardgame.gameplay.model.card.EgyptianGodCard.isApep(cc);
            var gear = cc.getGearBonus();
            int gearHp = gear.base(org.example.kardgame.gameplay.model.ascension.BaseStat.HEALTH);
            int gearDmg = gear.base(org.example.kardgame.gameplay.model.ascension.BaseStat.ATTACK);
            double sx = drawStatWithGear(gc, "HP " + (unknown ? "?" : cc.getMaxHealth() - gearHp), unknown ? 0 : gearHp, STAT_NEUTRAL, tx, statsY);
            sx = drawStatWithGear(gc, "DMG " + (unknown ? "?" : cc.getDamage() - gearDmg), unknown ? 0 : gearDmg, Color.ORANGERED, Math.max(tx + 72, sx), statsY);
            sx = drawStatWithGear(gc, "RNG " + cc.getRange(), 0, Color.DEEPSKYBLUE, Math.max(tx + 130, sx), statsY);
            drawStatWithGear(gc, "MOV " + cc.getMovement(), 0, Color.DEEPSKYBLUE, Math.max(tx + 180, sx), statsY);
        }
        if (liveBoard == null) {
            gc.setTextAlign(TextAlignment.RIGHT);
            gc.setFill(card.isReady() ? READY_GOLD : Color.LIGHTGRAY);
            gc.fillText(card.isReady() ? "READY" : "CD " + card.getCurrentCooldown() + "/" + card.getInitialCooldown(),
                    x + width - PAD, statsY);
            gc.setTextAlign(TextAlignment.LEFT);
        }
    }

    private static double drawStatWithGear(GraphicsContext gc, String text, int plus, Color color, double x, double y) {
        gc.setFill(color);
        gc.fillText(text, x, y);
        double end = x + textWidth(text, STAT_FONT);
        if (plus != 0) {
            String p = (plus > 0 ? "+" : "") + plus;
            double px = x + textWidth(text + " ", STAT_FONT);
            gc.setFill(STAT_BUFFED);
            gc.fillText(p, px, y);
            end = px + textWidth(p, STAT_FONT);
        }
        return end + 8;
    }

    public static void drawRankBadge(GraphicsContext gc, Card card, double rightX, double baselineY) {
        if (card == null || card.getRank() == null) return;
        gc.setTextAlign(TextAlignment.RIGHT);
        gc.setFill(Color.web(card.getRank().getHexColor()));
        gc.setFont(ABIL_FONT);
        gc.fillText(card.getRank().getDisplayName(), rightX, baselineY);
        gc.setTextAlign(TextAlignment.LEFT);
    }

    /** Health colour: red on a durability debuff, green on a durability buff. */
    public static Color healthColor(CreatureCard creature) {
        if (hasDurabilityDebuff(creature)) return STAT_DEBUFFED;
        if (hasDurabilityBuff(creature)) return STAT_BUFFED;
        return STAT_NEUTRAL;
    }

    /** Damage colouring for the live bar: painted when the effective number differs. */
    public static Color attackColor(CreatureCard creature, int effectiveDamage) {
        if (effectiveDamage > creature.getDamage()) return STAT_BUFFED;
        if (effectiveDamage < creature.getDamage()) return STAT_DEBUFFED;
        return STAT_NEUTRAL;
    }

    public static boolean hasDurabilityDebuff(CreatureCard creature) {
        ModifierBag mods = creature.modifiers();
        return mods.hasStatus(Status.BURNING)
                || mods.hasStatus(Status.BLEEDING)
                || mods.hasStatus(Status.POISONED)
                || mods.hasStatus(Status.MARKED)
                || mods.hasStatus(Status.EXPOSED)
                || mods.hasStatus(Status.VULNERABLE)
                || mods.hasStatus(Status.SKELETAL_CURSE)
                || mods.hasStatus(Status.HOUND_CURSE)
                // Armor stripped below its printed value counts.
                || creature.effectiveDefense() < creature.getDefense()
                || mods.sum("STAT::DAMAGE_REDUCTION_PCT") < 0;
    }

    public static boolean hasDurabilityBuff(CreatureCard creature) {
        ModifierBag mods = creature.modifiers();
        return mods.hasStatus(Status.SHIELDED)
                || mods.hasStatus(Status.INVULNERABLE)
                || mods.hasStatus(Status.UNDYING)
                || creature.effectiveDefense() > creature.getDefense()
                || mods.sum("STAT::DAMAGE_REDUCTION_PCT") > 0;
    }

    // =====================================================================
    // Rich text — a span opened by char 1 and closed by char 2 is drawn in the card's
    // rank colour; the rest in the body colour.
    // =====================================================================
    private static final Color BODY_GREY = Color.web("#cccccc"); // off-white body text

    /** The card's rank colour — body grey when it has no rank. */
    private static Color rankColour(Card card) {
        return card.getRank() == null ? BODY_GREY : Color.web(card.getRank().getHexColor());
    }

    /** Draws a line whose spans between char 1 and char 2 take {@code hi}; the rest take
     * {@code base}. */
    static void fillRich(GraphicsContext gc, String line, double x, double y, Color base, Color hi) {
        if (line.indexOf('\u0001') < 0) { gc.setFill(base); gc.fillText(line, x, y); return; }
        javafx.scene.text.Text probe = new javafx.scene.text.Text();
        probe.setFont(gc.getFont());
        // Each segment sits at the width of "prefix|" minus the bar's own width, so
        // trailing spaces in the prefix still count.
        probe.setText("|");
        double bar = probe.getLayoutBounds().getWidth();
        StringBuilder before = new StringBuilder(), seg = new StringBuilder();
        boolean on = false;
        for (int i = 0; i <= line.length(); i++) {
            char c = i < line.length() ? line.charAt(i) : '\u0001';
            if (c == '\u0001' || c == '\u0002') {
                if (seg.length() > 0) {
                    probe.setText(before + "|");
                    gc.setFill(on ? hi : base);
                    gc.fillText(seg.toString(), x + probe.getLayoutBounds().getWidth() - bar, y);
                    before.append(seg);
                    seg.setLength(0);
                }
                on = c == '\u0001';
            } else seg.append(c);
        }
    }

    // =====================================================================
    // Wrapping, measured on the plain (visible) text and cached by text, width and
    // font, so the same text at the same width never wraps twice.
    // =====================================================================
    public static java.util.List<String> wrapLines(String text, double maxWidth, Font font) {
        if (text == null || text.isEmpty()) return new java.util.ArrayList<>();
        WrapKey key = new WrapKey(text, maxWidth, font);
        java.util.List<String> hit = WRAP_CACHE.get(key);
        if (hit == null) WRAP_CACHE.put(key, hit = java.util.List.copyOf(measureLines(text, maxWidth, font)));
        return hit;
    }

    /** The cache key: text, wrap width and font. */
    private record WrapKey(String text, double maxWidth, Font font) {}

    private static final java.util.Map<WrapKey, java.util.List<String>> WRAP_CACHE =
            new java.util.LinkedHashMap<WrapKey, java.util.List<String>>(256, 0.75f, true) {
                @Override protected boolean removeEldestEntry(java.util.Map.Entry<WrapKey, java.util.List<String>> e) {
                    return size() > 512;
                }
            };

    /** Greedy wrap that measures the VISIBLE string — the part the player actually reads. */
    private static java.util.List<String> measureLines(String text, double maxWidth, Font font) {
        java.util.List<String> out = new java.util.ArrayList<>();
        javafx.scene.text.Text probe = new javafx.scene.text.Text();
        probe.setFont(font);
        StringBuilder line = new StringBuilder();
        for (String word : text.split("\\s+")) {
            String candidate = line.length() == 0 ? word : line + " " + word;
            probe.setText(org.example.kardgame.gameplay.view.CardText.plain(candidate));
            if (probe.getLayoutBounds().getWidth() <= maxWidth || line.length() == 0) {
                line.setLength(0); line.append(candidate);
            } else {
                out.add(line.toString()); line.setLength(0); line.append(word);
            }
        }
        if (line.length() > 0) out.add(line.toString());
        return out;
    }
}

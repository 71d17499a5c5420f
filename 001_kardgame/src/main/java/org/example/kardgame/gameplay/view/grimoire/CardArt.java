package org.example.kardgame.gameplay.view.grimoire;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javafx.geometry.Bounds;
import javafx.geometry.VPos;
import javafx.scene.canvas.GraphicsContext;
import javafx.scene.effect.DropShadow;
import javafx.scene.image.Image;
import javafx.scene.paint.Color;
import javafx.scene.paint.CycleMethod;
import javafx.scene.paint.LinearGradient;
import javafx.scene.paint.Paint;
import javafx.scene.paint.RadialGradient;
import javafx.scene.paint.Stop;
import javafx.scene.shape.StrokeLineJoin;
import javafx.scene.text.Font;
import javafx.scene.text.FontWeight;
import javafx.scene.text.Text;
import javafx.scene.text.TextAlignment;
import javafx.scene.text.TextBoundsType;

import org.example.kardgame.gameplay.model.ascension.BaseStat;
import org.example.kardgame.gameplay.model.card.ArchangelCard;
import org.example.kardgame.gameplay.model.card.Card;
import org.example.kardgame.gameplay.model.card.CreatureCard;
import org.example.kardgame.gameplay.model.card.EgyptianGodCard;
import org.example.kardgame.gameplay.model.card.MythosSpellCard;
import org.example.kardgame.gameplay.model.card.SpellCard;
import org.example.kardgame.gameplay.model.enums.CardRank;
import org.example.kardgame.gameplay.view.sprite.SpriteRegistry;
import org.example.kardgame.net.Assets;
import org.example.kardgame.ui.GameFont;

public final class CardArt {

    /** Access-ordered image cache capped at 200 entries; missing assets are cached as null. */
    private static final Map<String, Image> IMAGE_CACHE =
            new LinkedHashMap<>(256, 0.75f, true) {
                @Override
                protected boolean removeEldestEntry(java.util.Map.Entry<String, Image> eldest) {
                    // With access order (the true flag above), every get moves an entry to the
                    // tail, so the least recently drawn asset is evicted once the cache holds 201
                    // entries.
                    return size() > 200;
                }
            };

    /** Transparent margins around the frame art, as fractions of the card body width. */
    private static final double OVER_TOP = 0.085;
    private static final double OVER_RIGHT = 0.10;
    private static final double OVER_LEFT = 0.035;
    private static final double OVER_BOTTOM = 0.035;
    private CardArt() {}

    public static void drawCard(GraphicsContext gc, Card card, double x, double y, double w, double h,
                                Paint highlightedBorder) {
        // Passing a cooldown of -1 means the orb shows the card's current cooldown.
        drawCard(gc, card, x, y, w, h, highlightedBorder, 0, -1);
    }

    public static void drawPrinted(GraphicsContext gc, Card card, double x, double y, double w, double h,
                                   Paint highlightedBorder) {
        drawPrinted(gc, card, x, y, w, h, highlightedBorder, false);
    }

    public static void drawPrinted(GraphicsContext gc, Card card, double x, double y, double w, double h,
                                   Paint highlightedBorder, boolean hovered) {
        // A null card draws nothing.
        if (card == null) return;
        // Printed cards show the initial cooldown instead of the live one.
        drawCard(gc, card, x, y, w, h, highlightedBorder, 0, card.getInitialCooldown(), hovered);
    }

    /** Render the card in its hover state (gear bonuses shown as a separate "+N"). */
    public static void drawHovered(GraphicsContext gc, Card card, double x, double y, double w, double h,
                                   Paint highlightedBorder) {
        drawCard(gc, card, x, y, w, h, highlightedBorder, 0, -1, true);
    }

    public static void drawCard(GraphicsContext gc, Card card, double x, double y, double w, double h,
                                Paint highlightedBorder, double hourglassTurn, int cooldownShown) {
        drawCard(gc, card, x, y, w, h, highlightedBorder, hourglassTurn, cooldownShown, false);
    }

    public static void drawCard(GraphicsContext gc, Card card, double x, double y, double w, double h,
                                Paint highlightedBorder, double hourglassTurn, int cooldownShown, boolean hovered) {
        if (card == null) return;
        // The frame asset has transparent padding; shrink the drawn body so the trimmed visible
        // frame fills the requested box exactly. 1.135 = 1 + OVER_RIGHT + OVER_LEFT.
        double bw = Math.min(w / (1 + OVER_RIGHT + OVER_LEFT),
                h / ((h / w) + OVER_TOP + OVER_BOTTOM));
        // Worked example for a 200×280 box: h/w = 1.4 and 1.4 + 0.085 + 0.035 = 1.52. bw =
        // min(176.2, 184.2) = 176.2 and bh = 246.7. spareX = 0 and spareY ≈ 12.2, so the frame is
        // centred with about 6 px above and below.
        double bh = bw * h / w;
        double spareX = w - bw * (1 + OVER_RIGHT + OVER_LEFT);
        double spareY = h - bw * ((h / w) + OVER_TOP + OVER_BOTTOM);
        // The body is offset by the left and top margins, so the padded frame asset starts at the
        // box corner plus half the spare space.
        drawCardBody(gc, card, x + spareX / 2 + bw * OVER_LEFT,
                y + spareY / 2 + bw * OVER_TOP, bw, bh, highlightedBorder, hourglassTurn,
                cooldownShown, hovered);
    }

    private static void drawCardBody(GraphicsContext gc, Card card, double x, double y, double w, double h,
                                     Paint highlightedBorder, double hourglassTurn, int cooldownShown, boolean hovered) {
        CardRank rank = card.getRank();
        Color rarityColor = Color.web(rank.getHexColor());
        // An explicit highlight replaces the rarity colour for the fallback border.
        Paint border = highlightedBorder != null ? highlightedBorder : rarityColor;

        // Card body — dark rounded rectangle.
        double radius = 10;
        gc.setFill(Color.web("#0d0d0d"));
        gc.fillRoundRect(x, y, w, h, radius, radius);

        // Clip everything (art + frame) to the rounded body so the frame's sharp square
        // corners never poke past the card edge.
        gc.save();
        // The same body rectangle is traced with arcTo corners of radius 10 and used as the clip.
        gc.beginPath();
        gc.moveTo(x + radius, y);
        gc.lineTo(x + w - radius, y);
        gc.arcTo(x + w, y, x + w, y + radius, radius);
        gc.lineTo(x + w, y + h - radius);
        gc.arcTo(x + w, y + h, x + w - radius, y + h, radius);
        gc.lineTo(x + radius, y + h);
        gc.arcTo(x, y + h, x, y + h - radius, radius);
        gc.lineTo(x, y + radius);
        gc.arcTo(x, y, x + radius, y, radius);
        gc.closePath();
        gc.clip();

        // 1. Card art (background).

        drawCardArt(gc, card, x, y, w, h, rarityColor);

        // 2. Class-specific frame border, drawn over the art like a card frame.
        Image frame = firstImage(framePathsFor(card));
        if (frame != null) gc.drawImage(frame, x, y, w, h);

        // Restoring also resets any fill, effect or transform changed while drawing the art and
        // frame.
        gc.restore(); // drop the rounded clip

        // 3. Overlays (name, stars, cooldown, faction, stats) — drawn unclipped.
        double pad = w * 0.05;
        // Orbs sit a touch outside the frame's side borders so they rest on/over it.
        double costCx = x + w * 0.09;
        double factionCx = x + w * 0.91;
        double textY = y + h * 0.122;
        double nameW = w * 0.5;

        // Star strip is reserved first below the frame's inner top; the name is then placed
        // in the band above it.
        double starSize = (w - 20) * 0.065;
        double starStripH = starStripHeight(w);
        double stripLeft = x + w * 0.086, stripRight = x + w * 0.914;
        double panelTop = textY, panelBottom = textY + starStripH;
        // The chamfer is 45% of the strip height, cut at both lower corners.
        double chamfer = starStripH * 0.45; // angled lower corners
        gc.setFill(Color.rgb(0, 0, 0, 0.25));
        gc.fillPolygon(
                new double[]{stripLeft, stripRight, stripRight, stripRight - chamfer, stripLeft + chamfer, stripLeft},
                new double[]{panelTop, panelTop, panelBottom - chamfer, panelBottom, panelBottom, panelBottom - chamfer}, 6);

        // Title colour: the rarity hue, slightly less saturated and brighter.
        Color titleColor = rarityColor.deriveColor(0, 0.9, 1.15, 1.0);

        // Name sits in the band just above the star strip.
        drawHeaderName(gc, card.getName(), x + w * 0.5, y, textY, nameW, w * NAME_SIZE, titleColor);

        // Stars centred vertically in the strip.
        double row2Y = textY + starStripH / 2.0;
        // The x + 10 and w - 20 here match the (w - 20) factor in starSize and starStripHeight.
        drawStars(gc, x + 10, row2Y - starSize / 2.0, w - 20, rank, titleColor);

        // Cooldown orb (top-left over the frame border): the given cooldownShown when >= 0,
        // otherwise the card's current cooldown. Serpent cards show "?".
        double costSize = w * 0.23;
        boolean serpent = EgyptianGodCard.isApep(card);
        // Integer.MIN_VALUE is the "unknown" sentinel that num() prints as "?". It is assigned
        // directly, so Math.max never clamps it. Other values are clamped so a negative cooldown
        // shows as 0.
        int orbValue = serpent ? Integer.MIN_VALUE
                : Math.max(0, cooldownShown >= 0 ? cooldownShown : card.getCurrentCooldown());
        drawCooldownOrb(gc, costCx - costSize / 2, y + pad - costSize / 2, costSize, orbValue,
                hourglassTurn);

        // Faction orb (top-right over the frame border).
        double factionSize = w * 0.23;
        drawFaction(gc, card, factionCx - factionSize / 2, y + pad - factionSize / 2, factionSize);

        // Stats row (bottom-left ATK, bottom-right HP); the boxes hang slightly past the
        // frame's left/right borders and below its bottom.
        double statSize = w * 0.25;
        double statsY = y + h - statSize + w * 0.03;
        // Loaded on every draw but served from the cache after the first.
        Image dmgIcon = loadImage("/cards/icons/damage.png");
        Image hpIcon = loadImage("/cards/icons/health.png");
        if (card instanceof CreatureCard cc) {
            // Serpent cards have unknown combat stats → print "?".
            boolean unknownStats = EgyptianGodCard.isApep(cc);
            if (unknownStats) {
                // A dyFrac of 0.02 nudges the damage number down 2% of the icon size.
                if (dmgIcon != null) drawIconNumber(gc, dmgIcon, x - w * 0.03, statsY, statSize, Integer.MIN_VALUE, 0.02);
                if (hpIcon != null) drawIconNumber(gc, hpIcon, x + w - statSize + w * 0.03, statsY, statSize, Integer.MIN_VALUE, 0);
            } else {
                // On hover, subtract flat gear from the totals and show the base value plus a
                // trailing green "+N". Idle stays bare.
                int gDmg = hovered ? cc.getGearBonus().base(BaseStat.ATTACK) : 0;
                int gHp = hovered ? cc.getGearBonus().base(BaseStat.HEALTH) : 0;
                if (dmgIcon != null) drawIconNumber(gc, dmgIcon, x - w * 0.03, statsY, statSize, cc.getDamage() - gDmg, 0.02);
                else drawFloatingStat(gc, x + 8, statsY, statSize * 0.8, cc.getDamage() - gDmg, Color.web("#ff5e3a"), "/cards/icons/damage.png", "DMG", false);
                // With a gear bonus, shift the heart number left so that number + gap + "+N"
                // ends at 95.5% of the card width.
                double healthCx = x + w - statSize + w * 0.03 + statSize / 2;
                double baseHalfHp = numberHalfWidth(cc.getMaxHealth() - gHp, statSize);
                // hpDx is how far the heart number moves left. Its new centre is 95.5% of w, minus
                // the "+N" width, minus the 0.08·statSize gap, minus the number's half-width. With
                // no gear bonus it stays 0 and the number sits centred on the icon.
                double hpDx = gHp != 0
                        ? healthCx - (x + w * 0.955 - plusWidth(gHp, statSize)
                        - statSize * 0.08 - baseHalfHp) : 0;
                // The number is passed -hpDx, and the "+N" below uses hpCx - hpDx. Both must use
                // the same shift or the plus detaches from its number.
                if (hpIcon != null) drawIconNumber(gc, hpIcon, x + w - statSize + w * 0.03, statsY, statSize, cc.getMaxHealth() - gHp, 0, 0, -hpDx);
                else drawFloatingStat(gc, x + w - 8 - statSize * 0.8, statsY, statSize * 0.8, cc.getMaxHealth() - gHp, Color.web("#ff3a3a"), "/cards/icons/health.png", "HP", true);
                // Each "+N" is gapped off the right edge of its own number.
                double dmgCx = x - w * 0.03 + statSize / 2;
                double hpCx = x + w - statSize + w * 0.03 + statSize / 2;
                drawGearPlus(gc, gDmg, dmgCx + numberHalfWidth(cc.getDamage() - gDmg, statSize) + statSize * 0.08, statsY + statSize * 0.52, statSize, TextAlignment.LEFT);
                drawGearPlus(gc, gHp, hpCx - hpDx + numberHalfWidth(cc.getMaxHealth() - gHp, statSize) + statSize * 0.08, statsY + statSize * 0.50, statSize, TextAlignment.LEFT);
            }
            // Ascension "+N" just left of the faction orb, on the star strip row.
            drawAscension(gc, cc, factionCx - w * 0.13, row2Y, w);
        } else if (card instanceof SpellCard sp && !(card instanceof MythosSpellCard)) {
            // Mythos skills print no range stat; regular spells show RNG.
            drawFloatingStat(gc, x + 8, y + h - 6 - Math.min(w * 0.22, 32),
                    Math.min(w * 0.22, 32), sp.getTargetRange(), Color.DEEPSKYBLUE, "/cards/icons/range.png", "RNG", false);
        }

        // Fallback border: only when no PNG frame was found, or when an explicit
        // highlight was requested.
        if (frame == null || highlightedBorder != null) {
            // Drawn last so the border sits over the art, frame and overlays.
            gc.setStroke(border);
            gc.setLineWidth(highlightedBorder != null ? 4 : 3);
            gc.strokeRoundRect(x, y, w, h, radius, radius);
        }
    }

    // ── Ascension ────────────────────────────────────────────────────────────

    /** Ascension level printed as "+N", right-aligned at {@code rightX}. */
    private static void drawAscension(GraphicsContext gc, CreatureCard cc, double rightX, double cy, double cardW) {
        // Ascension 0 or below prints nothing.
        if (cc.getAscension() <= 0) return;
        // The font never goes below 8 px on small cards.
        double fs = Math.max(8, cardW * 0.085);
        gc.save();
        gc.setFont(titleFont(fs));
        gc.setTextAlign(TextAlignment.RIGHT);
        gc.setTextBaseline(VPos.CENTER);
        gc.setStroke(Color.rgb(0, 0, 0, 0.9));
        gc.setLineWidth(Math.max(1.5, fs * 0.18));
        gc.setLineJoin(StrokeLineJoin.ROUND);
        // The outline is stroked before the fill so the fill covers its inner half.
        gc.strokeText("+" + cc.getAscension(), rightX, cy);
        gc.setFill(Color.web("#f3cd82"));   // warm parchment gold
        gc.fillText("+" + cc.getAscension(), rightX, cy);
        gc.restore();
    }

    // ── Stars ────────────────────────────────────────────────────────────────

    private static void drawStars(GraphicsContext gc, double x, double y, double width, CardRank rank, Color rankColor) {
        int count = rank.starCount();
        // Returning here also keeps count from dividing by zero in the size calculation.
        if (count <= 0) return;
        // One image per rank, served from the cache after the first draw.
        Image starArt = loadImage("/cards/icons/stars/star_" + rank.name().toLowerCase() + ".png");
        double gap = 2;
        // The star size is the smaller of 6.5% of the width and an even share after the 2 px gaps.
        // Example: width 180 and 5 stars gives 11.7 px stars, a 66.5 px row, and a left offset of
        // 56.75.
        double size = Math.min(width * 0.065, (width - gap * (count - 1)) / count);
        double total = size * count + gap * (count - 1);
        double sx = x + (width - total) / 2.0;
        gc.save();
        // The shadow is set inside save/restore, so it ends with this method.
        gc.setEffect(new DropShadow(size * 0.5, Color.rgb(0, 0, 0, 0.95)));
        gc.setFill(rankColor);
        gc.setStroke(Color.rgb(0, 0, 0, 0.9));
        gc.setLineWidth(1.0);
        for (int i = 0; i < count; i++) {
            double cx = sx + i * (size + gap);
            // Per-rank PNG when present; otherwise a procedural faceted gem star.
            if (starArt != null) gc.drawImage(starArt, cx, y, size, size);
            else drawFacetStar(gc, cx + size / 2, y + size / 2, size / 2, rankColor);
        }
        gc.restore();
    }

    /** Faceted gem star: each of the 5 points is split left/right into two facets shaded
     *  with a simple lighting model (light from upper-left), plus thin edge strokes. */
    private static void drawFacetStar(GraphicsContext gc, double cx, double cy, double r, Color base) {
        double innerR = r * 0.50, start = -Math.PI / 2, step = 2 * Math.PI / 5;
        double[] ox = new double[5], oy = new double[5], ix = new double[5], iy = new double[5];
        for (int i = 0; i < 5; i++) {
            // start = -π/2 puts the first tip straight up. Each inner vertex sits half a step
            // after its tip.
            double ao = start + i * 2 * Math.PI / 5, ai = ao + step / 2;
            ox[i] = cx + Math.cos(ao) * r;  oy[i] = cy + Math.sin(ao) * r;
            ix[i] = cx + Math.cos(ai) * innerR;  iy[i] = cy + Math.sin(ai) * innerR;
        }
        // Two facets per point (outer-left, outer-right), shaded by facet direction vs lighting.
        double light = Math.toRadians(-125);
        for (int i = 0; i < 5; i++) {
            // (i + 4) % 5 is i - 1 with wrap-around, so point 0's left facet uses the inner vertex
            // before it.
            int prev = (i + 4) % 5;
            for (int side = 0; side < 2; side++) {
                double lox = side == 0 ? ix[prev] : ix[i]; // facet inner corner
                double loy = side == 0 ? iy[prev] : iy[i];
                double midx = (ox[i] + lox) / 2 - cx, midy = (oy[i] + loy) / 2 - cy;
                // The value maps the facet direction to 0..1, where 1 faces -125° (upper-left,
                // since canvas y grows downward). Shading therefore ranges from 0.48 (darker) to
                // 1.38 (brighter).
                double lit = (Math.cos(Math.atan2(midy, midx) - light) + 1) / 2; // 0..1
                Color fc = shade(base, 0.48 + lit * 0.9);
                // Per-facet linear gradient along the point direction.
                gc.setFill(new LinearGradient(cx, cy, ox[i], oy[i], false,
                        CycleMethod.NO_CYCLE,
                        new Stop(0, shade(fc, 1.10)),
                        new Stop(1, shade(fc, 0.88))));
                gc.fillPolygon(new double[]{cx, ox[i], lox}, new double[]{cy, oy[i], loy}, 3);
            }
        }
        // outline
        double[] px = new double[10], py = new double[10];
        // Tips and inner vertices are interleaved, so the 10-point outline traces the star's
        // zigzag edge.
        for (int i = 0; i < 5; i++) { px[i * 2] = ox[i]; py[i * 2] = oy[i]; px[i * 2 + 1] = ix[i]; py[i * 2 + 1] = iy[i]; }
        gc.setStroke(shade(base, 0.4));
        gc.setLineWidth(Math.max(0.5, r * 0.03));
        gc.strokePolygon(px, py, 10);
    }

    private static Color shade(Color c, double k) {
        // Factors up to 1 only darken by brightness. Above 1, the colour blends toward white (at
        // most 55%) and gains brightness. Example: k = 1.38 blends about 19% white and scales
        // brightness by 1.114.
        if (k <= 1) return c.deriveColor(0, 1, k, 1);
        // brighten past the base: blend toward white
        double t = Math.min(1.0, (k - 1) * 0.9);
        return c.interpolate(Color.WHITE, t * 0.55).deriveColor(0, 1, 1 + (k - 1) * 0.3, 1);
    }

    // ── Fonts ────────────────────────────────────────────────────────────────

    private static String titleFamily, numberFamily;

    private static String loadFamily(String path) {
        try (InputStream in = Assets.stream(CardArt.class, path)) {
            Font f = in != null ? Font.loadFont(in, 12) : null;
            if (f != null) return f.getFamily();
        } catch (Exception e) {
            System.err.println("[CardArt] Failed loading font " + path + ": " + e.getMessage());
        }
        // Used when the stream is null, loading fails, or no font is returned.
        return "Serif";
    }

    private static Font titleFont(double size) {
        // Resolved lazily on first use.
        if (titleFamily == null) titleFamily = GameFont.FAMILY;
        return Font.font(titleFamily, FontWeight.BOLD, size);
    }
    private static Font numberFont(double size) {
        if (numberFamily == null) numberFamily = GameFont.FAMILY;
        return Font.font(numberFamily, FontWeight.NORMAL, size);
    }

    /** Height of the star strip below the name, scaled from the card width. */
    private static double starStripHeight(double cardW) {
        // This is the star size (w - 20)·0.065 times 1.55. Example: w = 180 gives 10.4 px stars in
        // a 16.1 px strip. drawCardArt uses it to place the art window.
        return (cardW - 20) * 0.065 * 1.55;
    }

    /** Name size as a fraction of the card body width. */
    private static final double NAME_SIZE = 0.07570977917981073;
    /** Reference name whose cap height drives the name size, so it is the same for every card. */
    private static final String NAME_SIZE_REFERENCE = "Raphael";
    /** Gap between the name and the star strip, as a fraction of the name size. */
    private static final double NAME_PAD = 0.08333333333333333;

    /** Place the name in the band between {@code top} and {@code bottom} (the strip top): the
     *  size shrinks so the reference name's cap height plus stroke fits the band, and the
     *  baseline sits a small gap above {@code bottom}. Measurements use VISUAL text bounds. */
    private static void drawHeaderName(GraphicsContext gc, String text, double cx, double top, double bottom,
            double maxW, double maxFs, Color rarity) {
        // In drawCardBody, top is the card top and bottom is textY, so the band is 12.2% of the
        // body height.
        double band = bottom - top;
        double[] capRef = inkBounds(NAME_SIZE_REFERENCE, maxFs);
        double stroke = Math.max(2.0, maxFs * 0.24) / 2;
        // capRef[0] is the glyph top relative to the baseline and is negative, so negating it
        // gives the cap height. Adding 2 × stroke (the full line width) accounts for the outline
        // above and below.
        double capHeight = -capRef[0] + stroke * 2;          // cap height incl. its stroke
        // The factor is capped at 1.0, so the name only ever shrinks below maxFs. Because it is
        // driven by the fixed reference word, every card gets the same size. Long names are
        // squeezed by maxW instead.
        double fs = maxFs * Math.min(1.0, band / capHeight);
        double bandPad = fs * NAME_PAD;
        // The baseline is lifted by the pad plus half the outline width. This keeps the stroke
        // below the baseline from touching the star strip at bottom.
        drawNameLine(gc, text, cx, bottom - bandPad - Math.max(2.0, fs * 0.24) / 2, maxW, fs, rarity);
    }

    /** {topY, bottomY} of the glyphs relative to the baseline, using VISUAL bounds. */
    private static double[] inkBounds(String s, double fs) {
        // A detached Text node is used only to measure glyph bounds at this font.
        Text t = new Text(s);
        t.setFont(titleFont(fs));
        t.setBoundsType(TextBoundsType.VISUAL);
        t.setTextOrigin(VPos.BASELINE);
        Bounds b = t.getLayoutBounds();
        return new double[]{b.getMinY(), b.getMaxY()};
    }

    private static double textWidth(String s, double fs) {
        Text t = new Text(s);
        t.setFont(titleFont(fs));
        return t.getLayoutBounds().getWidth();
    }

    /** Card name: single centred line, dark outline and rarity fill, squeezed to {@code maxW}. */
    private static void drawNameLine(GraphicsContext gc, String text, double cx, double cy, double maxW,
            double fs, Color rarity) {
        gc.save();
        gc.setFont(titleFont(fs));
        gc.setTextAlign(TextAlignment.CENTER);
        gc.setTextBaseline(VPos.BASELINE);
        gc.setLineJoin(StrokeLineJoin.ROUND);
        // Drop shadow so the name lifts off the busy art.
        gc.setEffect(new DropShadow(fs * 0.35, 0, fs * 0.08, Color.rgb(0, 0, 0, 0.85)));
        // Thick dark rarity-toned outline, bright rarity fill.
        gc.setStroke(rarity.deriveColor(0, 1, 0.22, 1));
        gc.setLineWidth(Math.max(2, fs * 0.24));
        // The maxW argument makes the canvas compress the text horizontally when it is wider,
        // rather than clip or wrap it.
        gc.strokeText(text, cx, cy, maxW);
        // The effect is cleared before the fill so the drop shadow is cast once, by the outline,
        // and not again by the fill.
        gc.setEffect(null);
        gc.setFill(rarity);
        gc.fillText(text, cx, cy, maxW);
        gc.restore();
    }

    /** Format a stat for display: MIN_VALUE → "?" (unknown), else the value. */
    private static String num(int v) {
        // Integer.MIN_VALUE is reserved as the "unknown" marker and cannot be shown as a real
        // stat.
        return v == Integer.MIN_VALUE ? "?" : Integer.toString(v);
    }

    // ── Cooldown / cost orb (hourglass + number) ─────────────────────────────

    private static void drawCooldownOrb(GraphicsContext gc, double x, double y, double size, int value, double turn) {
        double rim = size * 0.09;
        // Golden coin rim with a vertical sheen.
        gc.setFill(new LinearGradient(0, y, 0, y + size, false,
                CycleMethod.NO_CYCLE,
                new Stop(0, Color.web("#f3d27a")),
                new Stop(1, Color.web("#8a5a14"))));
        gc.fillOval(x, y, size, size);
        // Face: domed pewter bowl (lit crown → shadowed rim).
        gc.setFill(new RadialGradient(0, 0, x + size * 0.38, y + size * 0.32,
                size * 0.55, false, CycleMethod.NO_CYCLE,
                new Stop(0, Color.web("#6a6a6a")),
                new Stop(1, Color.web("#141414"))));
        gc.fillOval(x + rim, y + rim, size - rim * 2, size - rim * 2);
        // The hourglass PNG, rotated 90° per unit of turn, clipped to the orb's inner circle.
        Image hg = loadImage("/cards/icons/hourglass.png");
        if (hg != null) {
            double inner = size - rim * 2, hw = inner * 0.84, hh = inner * 0.98;
            gc.save();
            gc.beginPath();
            gc.arc(x + size / 2, y + size / 2, inner / 2, inner / 2, 0, 360);
            gc.closePath();
            gc.clip();
            gc.translate(x + size / 2, y + size / 2);
            // One unit of turn is 90°, so turn 2 shows the hourglass upside down. The clip keeps
            // the rotated corners inside the face.
            gc.rotate(90 * turn);
            gc.drawImage(hg, -hw / 2, -hh / 2, hw, hh);
            gc.restore();
        }
        // Dark engraved ring.
        gc.setStroke(Color.web("#2a1a06"));
        gc.setLineWidth(Math.max(1, size * 0.03));
        gc.strokeOval(x, y, size, size);
        // Number — white with a black outline.
        String txt = num(value);
        double fs = size * 0.40;
        gc.setFont(numberFont(fs));
        gc.setTextAlign(TextAlignment.CENTER);
        gc.setTextBaseline(VPos.CENTER);
        gc.setLineJoin(StrokeLineJoin.ROUND);
        gc.setStroke(Color.rgb(0, 0, 0, 0.95));                 // hard black outline
        gc.setLineWidth(Math.max(1.5, fs * 0.16));
        gc.strokeText(txt, x + size / 2, y + size / 2);
        gc.setFill(Color.WHITE);
        gc.fillText(txt, x + size / 2, y + size / 2);
        // Only the baseline is reset afterwards. Font, alignment, stroke and fill stay changed for
        // later drawing on this context.
        gc.setTextBaseline(VPos.BASELINE);
    }

    /** Size a stat number so it stays inside its medallion: start at half the box size and
     *  shrink (up to 8 steps) until the rendered width fits 62% of the box. */
    private static double numberSize(String txt, double boxSize) {
        // The size shrinks by 10% per failed check. After 8 failures it ends at 0.5·0.9^8 ≈ 0.215
        // of the box, which is not re-checked. Example: a 40 px box starts at 20 px and bottoms
        // out near 8.6 px.
        double fs = boxSize * 0.5, maxW = boxSize * 0.62;
        Text probe = new Text(txt);
        for (int i = 0; i < 8; i++) {
            probe.setFont(numberFont(fs));
            if (probe.getLayoutBounds().getWidth() <= maxW) break;
            fs *= 0.9;
        }
        return fs;
    }

    /** Half-width the centered stat number will occupy — so modifiers can hang off its actual
     *  edge. */
    private static double numberHalfWidth(int value, double boxSize) {
        String txt = num(value);
        Text probe = new Text(txt);
        // This must use the same numberSize call as drawIconNumber. Otherwise the measured
        // half-width won't match the drawn number and the "+N" gap drifts.
        probe.setFont(numberFont(numberSize(txt, boxSize)));
        return probe.getLayoutBounds().getWidth() / 2;
    }

    /** Width of a gear "+N" at a stat box's font size (used to place the heart number and plus). */
    private static double plusWidth(int plus, double statSize) {
        // The text and the 0.44 font factor mirror drawGearPlus. If they diverge, the heart number
        // is shifted by the wrong amount.
        Text probe = new Text((plus > 0 ? "+" : "") + plus);
        probe.setFont(numberFont(statSize * 0.44));
        return probe.getLayoutBounds().getWidth();
    }

    private static final Color GEAR_PLUS = Color.web("#4cd964"); // green

    /** Faction badge layout, as fractions of the badge image size. */
    private static final double BADGE_CX = 0.5;
    private static final double BADGE_CY = 0.4427083333333333;
    private static final double BADGE_MEDALLION = 0.5208333333333334;
    /** Flag width and how far it tucks under the medallion, as fractions. */
    private static final double FLAG_WIDTH = 0.55;
    private static final double FLAG_TUCK = 0.52;

    /** Gear contribution as a green "+N" next to a stat number. */
    private static void drawGearPlus(GraphicsContext gc, int plus, double x, double y, double statSize, TextAlignment side) {
        // A zero bonus draws nothing. A negative bonus prints with its own minus sign and no "+".
        if (plus == 0) return;
        String txt = (plus > 0 ? "+" : "") + plus;
        double fs = statSize * 0.44;
        gc.setFont(numberFont(fs));
        gc.setTextAlign(side);
        gc.setTextBaseline(VPos.CENTER);
        gc.setLineJoin(StrokeLineJoin.ROUND);
        gc.setStroke(Color.rgb(0, 0, 0, 0.95));
        gc.setLineWidth(Math.max(1.5, fs * 0.24));
        gc.strokeText(txt, x, y);
        gc.setFill(GEAR_PLUS);
        gc.fillText(txt, x, y);
        gc.setTextBaseline(VPos.BASELINE);
        gc.setTextAlign(TextAlignment.LEFT);
    }

    /** Draw an icon and a number vertically centered on it. {@code dyFrac} nudges the number off
     *  the true center as a fraction of the icon size (positive = down). */
    private static void drawIconNumber(GraphicsContext gc, Image icon, double x, double y, double size,
            int value, double dyFrac) {
        drawIconNumber(gc, icon, x, y, size, value, dyFrac, 0, 0);
    }

    /** Icon drawn rotated {@code angleDeg} about its center (number stays upright). */
    private static void drawIconNumber(GraphicsContext gc, Image icon, double x, double y, double size,
            int value, double dyFrac, double angleDeg) {
        drawIconNumber(gc, icon, x, y, size, value, dyFrac, angleDeg, 0);
    }

    /** {@code numberDx} nudges just the number horizontally. */
    private static void drawIconNumber(GraphicsContext gc, Image icon, double x, double y, double size,
            int value, double dyFrac, double angleDeg, double numberDx) {
        if (angleDeg == 0) {
            // Smoothing is always set back to true afterwards, whatever it was before.
            gc.setImageSmoothing(false);                     // crisp scaling, no smoothing
            gc.drawImage(icon, x, y, size, size);
            gc.setImageSmoothing(true);
        } else {
            gc.save();
            gc.translate(x + size / 2, y + size / 2);
            gc.rotate(angleDeg);
            gc.drawImage(icon, -size / 2, -size / 2, size, size);
            gc.restore();
        }
        String txt = num(value);
        double fs = numberSize(txt, size);
        double cx = x + size / 2 + numberDx, cy = y + size * (0.5 + dyFrac);
        gc.setFont(numberFont(fs));
        gc.setTextAlign(TextAlignment.CENTER);
        gc.setTextBaseline(VPos.CENTER);
        gc.setLineJoin(StrokeLineJoin.ROUND);
        gc.setStroke(Color.rgb(0, 0, 0, 0.95));              // heavy dark outline
        gc.setLineWidth(Math.max(1.5, fs * 0.22));
        gc.strokeText(txt, cx, cy);
        gc.setFill(Color.web("#f6ece4"));                    // off-white
        gc.fillText(txt, cx, cy);
        gc.setTextBaseline(VPos.BASELINE);
    }

    // ── Faction orb (top-right) ──────────────────────────────────────────────

    private static void drawFaction(GraphicsContext gc, Card card, double x, double y, double size) {
        // Per-faction badge PNG when one exists — drawn larger than the orb, with the
        // faction flag behind it.
        String raceBadge = card instanceof CreatureCard fcc && fcc.getRace() != null
                ? fcc.getRace().name().toLowerCase() : null;
        // Only creatures with a non-null race look for a badge. Everything else gets the drawn
        // orb.
        Image badge = raceBadge != null ? loadImage("/cards/badges/" + raceBadge + ".png") : null;
        if (badge != null) {
            // b is scaled so the medallion part of the badge image equals the orb size. Example:
            // size 40 gives b ≈ 76.8. The BADGE_CY offset then puts the medallion centre on the
            // orb centre.
            double b = size / BADGE_MEDALLION;     // medallion ≈ the orb's size
            double cx = x + size / 2, cy = y + size / 2;
            double medallion = b * BADGE_MEDALLION;
            // Flag first (behind) — tucked under the medallion's lower edge.
            Image flag = loadImage("/cards/badges/" + raceBadge + "_flag.png");
            if (flag != null) {
                double fw = medallion * FLAG_WIDTH, fh = fw * flag.getHeight() / flag.getWidth();
                // The flag is drawn first so the badge covers it. Its top is set so 52% of its
                // height lies above the medallion's lower edge. The height keeps the flag's own
                // aspect ratio.
                gc.drawImage(flag, cx - fw / 2, cy + medallion / 2 - fh * FLAG_TUCK, fw, fh);
            }
            gc.drawImage(badge, cx - b * BADGE_CX, cy - b * BADGE_CY, b, b);
            return;
        }
        Color tint = factionTintFor(card);
        // Gold bezel with a vertical gradient.
        double rim = size * 0.09;
        gc.setFill(new LinearGradient(0, y, 0, y + size, false,
                CycleMethod.NO_CYCLE,
                new Stop(0, Color.web("#f3d27a")),
                new Stop(1, Color.web("#8a5a14"))));
        gc.fillOval(x, y, size, size);
        // Coloured face with a lit/shaded gradient (domed).
        gc.setFill(new RadialGradient(0, 0, x + size * 0.38, y + size * 0.32,
                size * 0.6, false, CycleMethod.NO_CYCLE,
                new Stop(0, tint.deriveColor(0, 0.8, 1.25, 1)),
                new Stop(1, tint.deriveColor(0, 1, 0.35, 1))));
        gc.fillOval(x + rim, y + rim, size - rim * 2, size - rim * 2);
        gc.setStroke(Color.web("#2a1a06"));
        gc.setLineWidth(Math.max(1, size * 0.03));
        gc.strokeOval(x, y, size, size);

        // Per-race or spell faction PNG, else the tinted initial.
        String factionPath = factionPathFor(card);
        Image iconImg = factionPath != null ? loadImage(factionPath) : null;
        if (iconImg != null) {
            double pad = size * 0.12;
            gc.drawImage(iconImg, x + pad, y + pad, size - pad * 2, size - pad * 2);
            return;
        }

        String initial = factionInitialFor(card);

        // No icon — tinted initial centered in the orb.
        gc.setFill(tint);
        // The font is set directly here, not through titleFont.
        gc.setFont(Font.font(GameFont.FAMILY, FontWeight.BOLD, size * 0.6));
        gc.setTextAlign(TextAlignment.CENTER);
        // Drawn with the baseline at 72% of the orb height so the capital sits roughly centred.
        gc.fillText(initial, x + size / 2, y + size * 0.72);
    }

    // ── Card art (background) ────────────────────────────────────────────────

    private static void drawCardArt(GraphicsContext gc, Card card, double x, double y, double w, double h, Color rarityColor) {
        // A zero or negative body size draws nothing.
        if (w <= 0 || h <= 0) return;
        for (String artPath : artPathsFor(card)) {
            Image img = loadImage(artPath);
            if (img != null) {
                // Cover-scale the art into the frame's inner window, starting below the star
                // strip; winW = w * (1 - 2 * 0.086).
                double winX = x + w * 0.086, winW = w * 0.8280000000000001;
                // winY is the star strip's bottom, the same value as panelBottom in drawCardBody.
                // The strip formula in starStripHeight must stay shared or art and strip will
                // overlap or gap.
                double winY = y + h * 0.122 + starStripHeight(w), winH = (y + h * 0.930) - winY;
                double iw = img.getWidth(), ih = img.getHeight();
                // Cover scaling picks the larger ratio, so the window is filled and the other axis
                // overflows. Example: a 512×512 image in a 149×150 window scales by about 0.293
                // and spills about 1 px past the sides.
                double scale = Math.max(winW / iw, winH / ih); // COVER: fill all four walls
                double dw = iw * scale, dh = ih * scale;
                gc.save();
                // Clip from the star strip's bottom down to the card bottom; art is top-anchored.
                gc.beginPath();
                // The clip runs to the card bottom rather than winY + winH. Art scaled to reach
                // 93% of the height can therefore continue behind the stats row.
                gc.rect(winX, winY, winW, (y + h) - winY);
                gc.clip();
                // The art is centred horizontally but top-anchored, so any vertical overflow is
                // cut at the bottom, never the top.
                double dx = winX + (winW - dw) / 2;
                gc.drawImage(img, dx, winY, dw, dh);
                gc.restore();
                // The first path that loads wins, so later fallbacks are never drawn.
                return;
            }
        }
        // Placeholder: dark panel + first letter.
        gc.setFill(Color.web("#1a1a1a"));
        gc.fillRoundRect(x, y, w, h, 6, 6);
        gc.setStroke(rarityColor.deriveColor(0, 1, 1, 0.5));
        gc.setLineWidth(1);
        gc.strokeRoundRect(x, y, w, h, 6, 6);
        // An empty name shows "?" as the placeholder initial.
        String initial = card.getName().isEmpty() ? "?" : String.valueOf(Character.toUpperCase(card.getName().charAt(0)));
        gc.setFill(rarityColor.deriveColor(0, 1, 1, 0.7));
        gc.setFont(Font.font(GameFont.FAMILY, FontWeight.BOLD, Math.min(w, h) * 0.55));
        gc.setTextAlign(TextAlignment.CENTER);
        gc.fillText(initial, x + w / 2, y + h / 2 + Math.min(w, h) * 0.18);
    }

    /** Icon with its number beside it; a tinted disc with a text label when the icon is missing. */
    private static void drawFloatingStat(GraphicsContext gc, double x, double y, double size,
                                         int value, Color tint, String iconPath, String fallbackLabel, boolean iconOnRight) {
        Image icon = loadImage(iconPath);
        double iconSize = size;
        double numGap = size * 0.05;
        double numFontSize = size * 0.85;
        double iconX = x;
        double numCenterX = iconOnRight
                ? iconX - iconSize * 0.5 - numGap          // number LEFT of a right-hand icon
                : iconX + iconSize + numGap + iconSize * 0.5; // number to the RIGHT
        gc.setFont(Font.font(GameFont.FAMILY, FontWeight.BOLD, numFontSize));
        gc.setTextAlign(TextAlignment.CENTER);
        gc.setFill(Color.rgb(0, 0, 0, 0.85));
        // The dark copy, offset 1 px down and right, acts as a hard shadow under the white number.
        gc.fillText(Integer.toString(value), numCenterX + 1, y + size * 0.82 + 1);
        gc.setFill(Color.WHITE);
        gc.fillText(Integer.toString(value), numCenterX, y + size * 0.82);
        if (icon != null) {
            gc.drawImage(icon, iconX, y, iconSize, iconSize);
        } else {
            gc.setFill(tint);
            gc.fillOval(iconX, y + size * 0.1, iconSize * 0.8, iconSize * 0.8);
            gc.setFill(Color.WHITE);
            gc.setFont(Font.font(GameFont.FAMILY, FontWeight.BOLD, size * 0.32));
            gc.fillText(fallbackLabel, iconX + iconSize * 0.4, y + size * 0.62);
        }
    }

    // ── Resource resolution ──────────────────────────────────────────────────

    private static String subtitleFor(Card card) {
        if (card instanceof ArchangelCard ac) return ac.getArchangel().getSephirahName().toUpperCase();
        if (card instanceof EgyptianGodCard eg) return eg.getGod().getCultCenter().toUpperCase();
        if (card instanceof CreatureCard cc) return cc.getRace().getDisplayName();
        if (card instanceof MythosSpellCard ms) return ms.getDef().cls().displayName().toUpperCase() + " SKILL";
        if (card instanceof SpellCard sc) return sc.getSpellType().getDisplayName();
        return null;
    }

    private static List<String> framePathsFor(Card card) {
        // A creature with a null race falls back to the default frame.
        if (card instanceof CreatureCard cc && cc.getRace() != null) {
            return List.of("/cards/frames/" + cc.getRace().name().toLowerCase() + ".png", "/cards/frames/default.png");
        }
        if (card instanceof MythosSpellCard ms) return List.of("/cards/frames/" + ms.getDef().cls().name().toLowerCase() + ".png", "/cards/frames/default.png");
        return List.of("/cards/frames/default.png");
    }

    private static Image firstImage(List<String> paths) {
        for (String p : paths) {
            Image img = loadImage(p);
            if (img != null) return img;
        }
        return null;
    }

    private static String factionPathFor(Card card) {
        if (card instanceof CreatureCard cc) return cc.getRace() == null ? null : "/cards/factions/" + cc.getRace().name().toLowerCase() + ".png";
        if (card instanceof SpellCard) return "/cards/factions/spell.png";
        return null;
    }

    /** The card-specific illustration as a bare {@link Image} (no frame, overlays, or
     *  placeholder). Null when no art exists. */
    public static Image portrait(Card card) {
        // A null card returns null, and so does a card with no art file.
        return card == null ? null : firstImage(artPathsFor(card));
    }

    /** Card-specific art, most specific first; each png's jpg sibling is tried before it. */
    private static List<String> artPathsFor(Card card) {
        List<String> out = new ArrayList<>();
        for (String png : pngPathsFor(card)) {
            // For each PNG, the JPG with the same base name is tried first.
            if (png.endsWith(".png")) out.add(png.substring(0, png.length() - 4) + ".jpg");
            out.add(png);
        }
        return out;
    }

    private static List<String> pngPathsFor(Card card) {
        if (card instanceof ArchangelCard ac) return List.of("/cards/art/archangels/" + ac.getArchangel().name().toLowerCase() + ".png");
        if (card instanceof EgyptianGodCard eg) return List.of("/cards/art/egyptian/" + eg.getGod().name().toLowerCase() + ".png");
        if (card instanceof CreatureCard cc) {
            String dir = cc.getRace() == null ? "creature" : cc.getRace().name().toLowerCase();
            // SpriteRegistry.artSlug maps the card name to a file name. A missing file falls back
            // to the race default, then the generic creature art.
            return List.of("/cards/art/" + dir + "/" + SpriteRegistry.artSlug(card.getName()) + ".png",
                    "/cards/art/" + dir + "/default.png", "/cards/art/default-creature.png");
        }
        if (card instanceof MythosSpellCard ms) return List.of(
                "/cards/art/skills/" + ms.getDef().cls().name().toLowerCase() + "/"
                        + SpriteRegistry.artSlug(card.getName()) + ".png", "/cards/art/default-spell.png");
        if (card instanceof SpellCard) return List.of("/cards/art/default-spell.png");
        // No paths means drawCardArt paints the lettered placeholder.
        return List.of();
    }

    private static Color factionTintFor(Card card) {
        if (card instanceof ArchangelCard) return Color.GOLD;
        if (card instanceof EgyptianGodCard) return Color.web("#daa520");
        if (card instanceof MythosSpellCard ms) return Color.web(ms.getDef().cls().hexColor());
        if (card instanceof SpellCard) return Color.web("#9b59b6");
        // Checks run in order and the first matching type wins, so reordering them changes the
        // tint.
        if (card instanceof CreatureCard cc && cc.getRace() != null) {
            return switch (cc.getRace()) {
                case ANGEL -> Color.GOLD;
                case EGYPTIAN -> Color.web("#daa520");
                case DAATH -> Color.web("#c9d2de");
                case GEBURAH -> Color.web("#8b0000");
                case TEPHIRATH -> Color.web("#e6b422");
                case VOID -> Color.web("#2a1a3d");
                case DEMON -> Color.web("#8b1a1a");
                case IMP -> Color.web("#d2691e");
                case UNDEAD -> Color.web("#5b2c8b");
                case ABYSS -> Color.web("#3b0a0a");
                case ENOCHIAN -> Color.web("#3a7bd5");
                case GOLEM -> Color.web("#7fa7b8");
                case NORSE -> Color.web("#5f7f78");
                case GOBLIN -> Color.web("#c9a640");
                case DRAGON -> Color.web("#cc4400");
                case ELF -> Color.web("#2e8b57");
                case DWARF -> Color.web("#8b6914");
                case ORC -> Color.web("#556b2f");
                case HUMAN -> Color.web("#4682b4");
                default -> Color.GRAY;
            };
        }
        return Color.GRAY;
    }

    private static String factionInitialFor(Card card) {
        // The same first-match order as the tint decides the initial.
        if (card instanceof ArchangelCard) return "A";
        if (card instanceof EgyptianGodCard) return "E";
        if (card instanceof MythosSpellCard ms) return ms.getDef().cls().displayName().substring(0, 1);
        if (card instanceof SpellCard) return "S";
        if (card instanceof CreatureCard cc) return cc.getRace() == null ? "?" : String.valueOf(cc.getRace().name().charAt(0));
        return "?";
    }

    private static Image loadImage(String classpathPath) {
        if (classpathPath == null) return null;
        // Missing assets are cached as null, so a plain get cannot tell "known missing" from
        // "never tried". The containsKey check stops a missing file from being re-read on every
        // frame.
        if (IMAGE_CACHE.containsKey(classpathPath)) return IMAGE_CACHE.get(classpathPath);
        Image img = null;
        try (InputStream in = Assets.stream(CardArt.class, classpathPath)) {
            if (in != null) img = new Image(in);
        } catch (Exception e) {
            System.err.println("[CardArt] Failed loading " + classpathPath + ": " + e.getMessage());
        }
        // A null result is stored too, so each absent path costs one failed lookup until it is
        // evicted.
        IMAGE_CACHE.put(classpathPath, img);
        return img;
    }
}

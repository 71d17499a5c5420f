package org.example.kardgame.arena.view;

import java.io.InputStream;
import java.util.Collection;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.Map;

import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.ProgressBar;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.StackPane;
import javafx.scene.paint.Color;
import javafx.scene.shape.Rectangle;

import org.example.kardgame.arena.model.ArenaAvatar;
import org.example.kardgame.arena.model.RankTier;
import org.example.kardgame.gameplay.model.card.Card;
import org.example.kardgame.gameplay.model.enums.CardRank;
import org.example.kardgame.gameplay.view.sprite.SpriteRegistry;
import org.example.kardgame.net.Assets;
import org.example.kardgame.ui.ForgeTheme;

/**
 * Shared look for the arena screens — the Forge palette plus the avatar/tier
 * widgets the arena panels reuse.
 */
public final class ArenaTheme {

    private ArenaTheme() {}

    // Palette.
    public static final String WELL     = "#081e27";
    public static final String ACCENT   = "#d9a845";
    public static final String ACCENT_BRIGHT = "#ffd23c";
    public static final String INK      = "#f5ead2";
    public static final String INK_SOFT = "#e2d3b4";
    public static final String INK_DIM  = "#b9a58a";
    public static final String WIN      = "#6fdc6a";
    public static final String LOSS     = "#ff5a36";

    /**
     * A rounded-square portrait: the avatar's art clipped inside a ring, or a
     * tinted disc with the avatar's initial when there is no art. The ring
     * takes the portrait card's rank colour when known, otherwise
     * {@code ringHex}, otherwise the avatar's own colour.
     */
    public static Region portrait(ArenaAvatar avatar, double size, String ringHex) {
        // A null avatar is drawn as DEFAULT.
        ArenaAvatar a = (avatar == null) ? ArenaAvatar.DEFAULT : avatar;
        Color tint = Color.web(a.hexColor());
        CardRank rank = a.cardName() == null ? null
                : RANKS.get(SpriteRegistry.artSlug(a.cardName()));
        Color ring = Color.web(rank != null ? rank.getHexColor()
                : (ringHex == null) ? a.hexColor() : ringHex);
        // Corner arc and ring width scale with size: 84 gives an arc of 14 and a ring of 3.5, and
        // below 36 the ring stays at 1.5.
        double arc = size / 6.0;
        Image art = art(a);
        // The disc is the face when there is no art, and only the ring when there is.
        Rectangle disc = new Rectangle(size, size,
                art != null ? Color.TRANSPARENT : tint.deriveColor(0, 1, 0.35, 1));
        disc.setArcWidth(arc);
        disc.setArcHeight(arc);
        disc.setStroke(ring);
        disc.setStrokeWidth(Math.max(1.5, size / 24.0));
        StackPane portrait = new StackPane();
        if (art != null) {
            ImageView view = new ImageView(art);
            view.setFitWidth(size);
            view.setFitHeight(size);
            view.setSmooth(true);
            Rectangle clip = new Rectangle(size, size);
            clip.setArcWidth(arc);
            clip.setArcHeight(arc);
            view.setClip(clip);
            // The disc goes on top, so its ring is drawn over the edge of the clipped art.
            portrait.getChildren().addAll(view, disc);
        } else {
            portrait.getChildren().add(disc);
            // displayName must not be empty, as its first character is the initial. The font is 45
            // percent of size, so a size of 64 gives 29px.
            Label initial = new Label(a.displayName().substring(0, 1));
            initial.setStyle("-fx-font-size: " + Math.round(size * 0.45)
                    + "px; -fx-font-weight: bold; -fx-text-fill: " + a.hexColor() + ";");
            portrait.getChildren().add(initial);
        }
        portrait.setMinSize(size, size);
        portrait.setMaxSize(size, size);
        return portrait;
    }

    /** Card rank by art slug, set by {@link #useCardRanks}. */
    private static Map<String, CardRank> RANKS = Map.of();

    /** Learn the portrait ranks from the given cards; elites count as at least EPIC. */
    public static void useCardRanks(Collection<? extends Card> cards) {
        Map<String, CardRank> ranks = new HashMap<>();
        for (Card c : cards) {
            if (c.getRank() == null) continue;
            // An elite card below EPIC is raised to EPIC, and cards without a rank are skipped.
            CardRank r = c.isElite() && !c.getRank().isAtLeast(CardRank.EPIC)
                    ? CardRank.EPIC : c.getRank();
            // Cards that share an art slug keep the highest rank.
            ranks.merge(SpriteRegistry.artSlug(c.getName()), r,
                    (x, y) -> x.isAtLeast(y) ? x : y);
        }
        RANKS = Map.copyOf(ranks);
    }

    /** Portrait images per avatar; a missing or unreadable image is cached as null. */
    private static final Map<ArenaAvatar, Image> ART = new EnumMap<>(ArenaAvatar.class);

    private static Image art(ArenaAvatar a) {
        // containsKey rather than get, so a cached null is not loaded again. EnumMap allows null
        // values.
        if (ART.containsKey(a)) return ART.get(a);
        Image img = null;
        // A null stream is allowed: try-with-resources skips closing a null resource, and the
        // avatar gets no art.
        try (InputStream in = Assets.stream(ArenaTheme.class, a.imagePath())) {
            if (in != null) img = new Image(in);
        } catch (Exception ignored) {
            // unreadable art falls back to the disc
        }
        // An image that loaded with an error is cached as null, like a missing one.
        ART.put(a, (img == null || img.isError()) ? null : img);
        return ART.get(a);
    }

    /** A small rank chip in the tier's own colour. */
    public static Label tierChip(RankTier tier) {
        Label chip = new Label(tier.getDisplayName());
        chip.setStyle("-fx-background-color: " + tier.getHexColor() + ";"
                + " -fx-text-fill: #0f0c08; -fx-font-size: 11px; -fx-font-weight: bold;"
                + " -fx-padding: 2 8 2 8; -fx-background-radius: 10;");
        return chip;
    }

    /** A progress bar toward the next rank, in the tier's colour. */
    public static ProgressBar tierBar(double progress, RankTier tier) {
        // progress is a fraction from 0 to 1. A negative value shows the indeterminate bar.
        ProgressBar bar = new ProgressBar(progress);
        bar.setMaxWidth(Double.MAX_VALUE);
        bar.setPrefHeight(10);
        bar.setStyle("-fx-accent: " + tier.getHexColor() + "; -fx-control-inner-background: " + WELL + ";");
        return bar;
    }

    /** A themed label. */
    public static Label text(String s, double size, String color, boolean bold) {
        Label l = new Label(s);
        l.setStyle("-fx-font-size: " + size + "px; -fx-text-fill: " + color + ";"
                + (bold ? " -fx-font-weight: bold;" : ""));
        return l;
    }

    /** A Forge-themed button, primary or quiet. */
    public static Button button(String text, boolean primary) {
        return primary ? ForgeTheme.button(text) : ForgeTheme.quietButton(text);
    }

    /** A horizontal spacer. */
    public static Region spacer() {
        Region r = new Region();
        // The spacer grows only when placed in an HBox.
        HBox.setHgrow(r, Priority.ALWAYS);
        return r;
    }

    /** A row of nodes with {@code spacing} between them, centred vertically on the left. */
    public static HBox row(double spacing, Node... nodes) {
        HBox row = new HBox(spacing, nodes);
        row.setAlignment(Pos.CENTER_LEFT);
        return row;
    }
}

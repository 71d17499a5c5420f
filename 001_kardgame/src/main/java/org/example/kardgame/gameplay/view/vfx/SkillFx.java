package org.example.kardgame.gameplay.view.vfx;

import java.util.List;
import java.util.Map;

import javafx.scene.image.Image;

/**
 * The skill-effect library: maps each effect directory
 * (`factionId/cardSlug/action`) to its vector-painted frames, so the board
 * never hard-codes a card -> FX wiring.
 */
public final class SkillFx {
  private SkillFx() {}

  private static final double CARD_FX = 60;
  private static final double ABILITY = 46;
  /** Frame duration of the looping row auras. */
  private static final double TILE_LOOP = 110;
  private static final double IMPACT = 50;

  private static VectorFrames once(int frames, VectorFrames.Painter p) {
    return new VectorFrames(frames, 1, false, p);
  }

  private static VectorFrames loop(int frames, VectorFrames.Painter p) {
    return new VectorFrames(frames, 1, true, p, true);
  }

  /** Frame count for an effect of `ms` at `frameMs`. */
  private static int lasting(double ms, double frameMs) {
    // Rounded to the nearest frame. For example, 3300 / 110 = 30 frames and 1100 / 46 ≈ 23.9,
    // giving 24.
    return (int) Math.round(ms / frameMs);
  }

  /**
   * Directory key (faction/card/action, no leading or trailing slash) ->
   * vector-painted frames.
   */
  private static final Map<String, List<Image>> FX =
      Map.<String, List<Image>>ofEntries(
          Map.entry(
              "egyptian/ra/ability", once(lasting(FireFx.RADIANCE_MS, ABILITY), FireFx::radiance)),
          Map.entry(
              "demon/belial/banner", once(lasting(PuppetFx.BANNER_MS, CARD_FX), PuppetFx::banner)),
          // Persistent row-wide auras loop seamlessly.
          Map.entry(
              "archangels/michael/row_aura", loop(lasting(RowAuraFx.LOOP_MS, TILE_LOOP), RowAuraFx::michael)),
          Map.entry(
              "egyptian/horus/row_aura", loop(lasting(RowAuraFx.LOOP_MS, TILE_LOOP), RowAuraFx::horus)),
          Map.entry("goblin/goblin_archer/projectile", new VectorFrames(8, GoblinFx.ARROW_ASPECT, true, GoblinFx::arrow)),
          Map.entry(
              "goblin/goblin_archer/impact", once(lasting(GoblinFx.HIT_MS, IMPACT), GoblinFx::hit)),
          Map.entry(
              "goblin/goblin_archer/evade", once(lasting(GoblinFx.SMOKE_MS, CARD_FX), GoblinFx::smoke)),
          Map.entry(
              "goblin/avasir/portal", once(lasting(AvasirFx.PORTAL_MS, CARD_FX), AvasirFx::portal)));

  /**
   * Look up a vector FX by its picture directory (tolerates a leading
   * '/sprites/' or a trailing slash). Null when no FX is registered.
   */
  public static List<Image> lookup(String dirPath) {
    // Only one "/sprites/" prefix and one trailing slash are stripped, and the rest must match a
    // key exactly. For example, "/sprites/egyptian/ra/ability/" becomes "egyptian/ra/ability".
    String key = dirPath;
    if (key.startsWith("/sprites/")) key = key.substring("/sprites/".length());
    if (key.endsWith("/")) key = key.substring(0, key.length() - 1);
    return FX.get(key);
  }
}

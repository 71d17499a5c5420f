package org.example.kardgame.gameplay.view.vfx;

import java.lang.ref.WeakReference;
import java.util.Map;
import java.util.WeakHashMap;

import javafx.scene.canvas.GraphicsContext;
import javafx.scene.effect.BlendMode;

/**
 * Routes emissions between a board's graphics context and its paired light
 * layer. Pairings are held weakly in both directions, so a collected face
 * simply reads as unpaired. A board with no light face draws its additive
 * emissions directly on itself in {@link BlendMode#ADD}.
 */
public final class LightLayer {
    /** board face → its light face; reads as null once the light face is collected. */
    private static final Map<GraphicsContext, WeakReference<GraphicsContext>> LIGHT_OF = new WeakHashMap<>();

    /** light face → its board face — so {@link #painted} can find the board. */
    private static final Map<GraphicsContext, WeakReference<GraphicsContext>> BOARD_OF = new WeakHashMap<>();

    /**
     * Static registry only; never instantiated.
     */
    private LightLayer() {}

    /** Records the pairing of a board face and its light face. */
    public static void pair(GraphicsContext board, GraphicsContext light) {
        // Both maps hold their values through WeakReference. If the values were strong, each face
        // would keep the other's key alive across the two maps, and neither entry would ever be
        // dropped.
        LIGHT_OF.put(board, new WeakReference<>(light));
        BOARD_OF.put(light, new WeakReference<>(board));
    }

    /** Drops the pairing of a board face and its light face. */
    public static void unpair(GraphicsContext board, GraphicsContext light) {
        // Each map is cleared independently, so both halves must name the same pair.
        LIGHT_OF.remove(board);
        BOARD_OF.remove(light);
    }

    private static GraphicsContext get(Map<GraphicsContext, WeakReference<GraphicsContext>> map, GraphicsContext key) {
        WeakReference<GraphicsContext> r = map.get(key);
        // A collected face reads as null, the same as no pairing.
        return r == null ? null : r.get();
    }

    /**
     * The face for a normally painted emission: the board paired with this
     * light face, or the given face itself. Either way its blend mode is reset
     * to SRC_OVER.
     */
    public static GraphicsContext painted(GraphicsContext gc) {
        GraphicsContext board = get(BOARD_OF, gc);
        GraphicsContext out = board != null ? board : gc;
        // Undoes the ADD that additive may have left on an unpaired board; otherwise later normal
        // paints there would blend additively.
        out.setGlobalBlendMode(BlendMode.SRC_OVER);
        return out;
    }

    /**
     * The face for an additive emission: a light face is returned as is; a
     * board with a light face gets that face, synced to the board's transform,
     * alpha and line style; a board without one is switched to ADD and returned.
     */
    public static GraphicsContext additive(GraphicsContext gc) {
        // Checked before the light lookup, so a light face is never redirected to a further face.
        if (BOARD_OF.containsKey(gc)) return gc;        // already a light face
        GraphicsContext light = get(LIGHT_OF, gc);
        if (light == null) {
            gc.setGlobalBlendMode(BlendMode.ADD);       // no light face: blend additively on the board
            return gc;
        }
        // carry the board's drawing state over so the emission lands in the same place
        light.setTransform(gc.getTransform());
        light.setGlobalAlpha(gc.getGlobalAlpha());
        light.setLineCap(gc.getLineCap());
        light.setLineJoin(gc.getLineJoin());
        // The light face always draws in SRC_OVER, whatever mode it was last left in.
        light.setGlobalBlendMode(BlendMode.SRC_OVER);
        return light;
    }
}

package org.example.kardgame.gameplay.view.sprite;

import java.util.List;

import javafx.scene.image.Image;

/**
 * A contiguous sequence of frames for one {@link SpriteState}.
 */
public class SpriteSheet {

    private final SpriteState state;
    private final List<Image> frames;
    private final double frameDurationMs;
    private final boolean loops;
    private final int contactFrame;

    public SpriteSheet(SpriteState state, List<Image> frames, double frameDurationMs, boolean loops) {
        this(state, frames, frameDurationMs, loops, -1);
    }

    public SpriteSheet(SpriteState state, List<Image> frames, double frameDurationMs,
                       boolean loops, int contactFrame) {
        // Guarantees frameCount() is at least 1, which frame() and CreatureAnim.tick rely on.
        if (frames == null || frames.isEmpty()) {
            throw new IllegalArgumentException("SpriteSheet needs at least one frame");
        }
        this.state = state;
        this.frames = List.copyOf(frames);
        // A floor of 1 ms keeps the frame timer in CreatureAnim moving; a duration of 0 becomes 1.
        this.frameDurationMs = Math.max(1, frameDurationMs);
        this.loops = loops;
        // Negative values become -1 and values past the end become the last frame: contact 10 on a
        // 6-frame sheet becomes 5.
        this.contactFrame = contactFrame < 0 ? -1 : Math.min(contactFrame, this.frames.size() - 1);
    }

    public Image frame(int index) {
        // Out-of-range indices show the nearest end frame instead of throwing.
        if (index < 0) index = 0;
        if (index >= frames.size()) index = frames.size() - 1;
        return frames.get(index);
    }

    public SpriteState state() { return state; }
    public int frameCount()    { return frames.size(); }
    public double frameDurationMs() { return frameDurationMs; }
    public boolean loops()     { return loops; }

    /** Frame index where the blow lands, or -1 when no contact point is marked. */
    public int contactFrame() { return contactFrame; }

    /** Milliseconds from the start of the swing to impact, or -1 without a contact point. */
    public double contactMs() { return contactFrame < 0 ? -1 : contactFrame * frameDurationMs; }

    /** Total animation duration in ms. */
    public double totalDurationMs() { return frameDurationMs * frames.size(); }
}

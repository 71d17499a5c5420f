/*
 * Drives the frame-by-frame playback of one creature's sprite. It keeps the current state, frame
 * index, time spent in the frame, ping-pong direction and finished/held flags. Each tick looks up
 * the state's sheet in CreatureSprites, advances at most one frame, and reports whether a redraw
 * is needed. Looping sheets bounce back and forth. One-shot sheets either wrap (holdLoop) or stop
 * on their last frame and drop back to IDLE, except DEATH, which stays on its last frame.
 */
package org.example.kardgame.gameplay.view.sprite;

public class CreatureAnim {

    private SpriteState state = SpriteState.IDLE;
    private int frameIndex = 0;
    private double timeInFrameMs = 0;
    private boolean finished = false;
    private int direction = 1;
    private boolean held = false;

    public void setState(SpriteState newState) {
        // DEATH never restarts itself, even once finished, so a dead creature stays on its final
        // frame.
        if (state == SpriteState.DEATH && newState == SpriteState.DEATH) return;
        // Re-requesting the running state is ignored until it finishes; a finished one-shot is
        // replayed from frame 0.
        if (newState == state && !finished) return;
        this.state = newState;
        this.frameIndex = 0;
        this.timeInFrameMs = 0;
        this.finished = false;
        this.direction = 1;
        this.held = false;
    }

    public void restart(SpriteState newState) {
        // Forcing finished bypasses setState's same-state guard, so the state replays from frame
        // 0; once in DEATH this does nothing.
        if (this.state == SpriteState.DEATH) return;
        this.finished = true;
        setState(newState);
    }

    public void skipTo(int frame) {
        // Only the lower bound is clamped; tick and SpriteSheet.frame pull an oversized index back
        // to the last frame.
        this.frameIndex = Math.max(0, frame);
        this.timeInFrameMs = 0;
    }

    /**
     * Play the state and wrap back to frame 0 instead of finishing when a
     * one-shot sheet runs past its last frame.
     */
    public void holdLoop(SpriteState newState) {
        setState(newState);
        // Must follow setState, which clears held.
        this.held = true;
    }

    /**
     * Returns true when the shown frame changed or the anim is finished. Leftover time carries
     * over, so with 100 ms frames a 250 ms delta advances one frame and keeps 150 ms for later
     * ticks.
     */
    public boolean tick(double deltaMs, CreatureSprites sprites) {
        if (sprites == null) return false;
        var sheet = sprites.sheet(state).orElse(null);
        if (sheet == null) {
            sheet = sprites.sheetOrFallback(state).orElse(null);
            if (sheet == null) return false;
        }
        timeInFrameMs += deltaMs;
        if (timeInFrameMs < sheet.frameDurationMs()) return false;
        timeInFrameMs -= sheet.frameDurationMs();

        int prev = frameIndex;
        if (sheet.loops()) {
            frameIndex = nextPingPongFrame(sheet.frameCount());
        } else {
            frameIndex++;
            // A held one-shot wraps to frame 0 and never finishes.
            if (frameIndex >= sheet.frameCount() && held) {
                frameIndex = 0;
                return true;
            }
            if (frameIndex >= sheet.frameCount()) {
                frameIndex = sheet.frameCount() - 1;
                finished = true;
                // A finished non-DEATH state resets to IDLE frame 0; DEATH stays finished, so
                // every later frame-ready tick returns true.
                if (state != SpriteState.DEATH) {
                    setState(SpriteState.IDLE);
                    return true;
                }
            }
        }
        return frameIndex != prev || finished;
    }

    private int nextPingPongFrame(int count) {
        // For 4 frames the sequence runs 0,1,2,3,2,1,0,1; with one frame it stays on 0.
        if (count <= 1) return 0;
        int next = frameIndex + direction;
        if (next >= count) {
            direction = -1;
            next = count - 2;
        } else if (next < 0) {
            direction = 1;
            next = 1;
        }
        return next;
    }

    /**
     * Park this anim on frame 0, reset the frame timer and the ping-pong
     * direction. Returns whether the shown frame changed.
     */
    public boolean parkOnFirstFrame() {
        // State and the finished flag are left untouched.
        boolean moved = frameIndex != 0;
        frameIndex = 0;
        timeInFrameMs = 0;
        direction = 1;
        return moved;
    }

    public SpriteState state() { return state; }
    public int frameIndex() { return frameIndex; }
    public boolean isDead() { return state == SpriteState.DEATH && finished; }
}

/*
 * Holds a frame sequence in which each frame has its own duration and its own x and y offset, and
 * finds the frame and offset for a running time that loops over the summed durations. frameAt and
 * offsetAt walk the same cumulative durations, so the arrays must be index-aligned. With a single
 * frame, time is ignored.
 */
package app.ui;

import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.math.Vector2;

/** Frame animation with per-frame durations and offsets. */
public final class FrameAnimation2 {
    private final int frameCount;
    private final TextureRegion[] frames;
    private final float[] durations; // per-frame durations
    private final int[] xPositions;
    private final int[] yPositions;
    public final int anchorIndex;
    public final Color tint;

    // Scratch vector to avoid allocations
    private final Vector2 scratchOffset = new Vector2();

    public FrameAnimation2(int frameCount, TextureRegion[] frames, float[] durations, int[] x, int[] y, int anchorIndex, Color tint) {
        this.frameCount = frameCount;
        this.frames = frames;
        this.durations = durations;
        this.xPositions = x;
        this.yPositions = y;
        this.anchorIndex = anchorIndex;
        this.tint = tint;
    }

    public boolean isAnimated() { return frames.length > 1; }

    /**
     * Durations 0.1 and 0.2 sum to 0.3, so time 0.45 gives t = 0.15, which passes frame 0 and
     * lands in frame 1. If the durations sum to zero, t is NaN, no comparison holds, and the last
     * frame is returned.
     */
    public TextureRegion frameAt(float timeSeconds) {
        if (!isAnimated()) return frames[0];
        float total = 0f; for (float d : durations) total += d;
        float t = timeSeconds % total;
        for (int i = 0; i < durations.length; i++) {
            if (t < durations[i]) return frames[i];
            t -= durations[i];
        }
        return frames[frames.length - 1];
    }

    /** Returns a frame offset at given time (backed by a reused Vector2). */
    public Vector2 offsetAt(float timeSeconds) {
        // The same vector is returned on every call, so a caller must copy it before calling
        // again.
        if (!isAnimated()) {
            return scratchOffset.set(xPositions[0], yPositions[0]);
        }
        float total = 0f; for (float d : durations) total += d;
        float t = timeSeconds % total;
        for (int i = 0; i < durations.length; i++) {
            if (t < durations[i]) return scratchOffset.set(xPositions[i], yPositions[i]);
            t -= durations[i];
        }
        return scratchOffset.set(xPositions[xPositions.length - 1], yPositions[yPositions.length - 1]);
    }

    /** Total duration of the animation sequence in seconds. */
    public float totalDuration() {
        float total = 0f; for (float d : durations) total += d; return total;
    }
}

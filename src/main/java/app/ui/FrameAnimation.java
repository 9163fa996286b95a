/*
 * Holds the frames, per-frame durations and per-frame pixel offsets of one looping animation, and
 * picks the frame or offset for a given time. Both lookups walk the same duration table, so the
 * three arrays are read at the same index.
 */
package app.ui;

import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.math.Vector2;

public final class FrameAnimation {
    private final int frameCount;
    private final TextureRegion[] frames;
    /**
     * Seconds each frame is shown; their sum is the loop length.
     */
    public final float[] durations;
    private final int[] offsetsX;
    private final int[] offsetsY;
    /**
     * Shared result vector: getOffset overwrites it on each call, so callers must copy it if they
     * keep it.
     */
    private final Vector2 offset = new Vector2();

    public FrameAnimation(int frameCount, TextureRegion[] frames, float[] durations,
                          int[] offsetsX, int[] offsetsY) {
        this.frameCount = frameCount;
        this.frames = frames;
        this.durations = durations;
        this.offsetsX = offsetsX;
        this.offsetsY = offsetsY;
    }

    private boolean hasMultipleFrames() {
        return frames.length > 1;
    }

    public final TextureRegion getFrame(float timeSeconds) {
        // With a single frame, durations are ignored and the time does not matter.
        if (!hasMultipleFrames()) return frames[0];
        float totalDuration = 0f;
        for (float d : durations) totalDuration += d;
        // Example: durations 0.1 and 0.2 give a 0.3 loop; time 0.35 leaves 0.05, which is frame 0,
        // and time 0.15 passes frame 0 and lands in frame 1. A negative time keeps its sign under
        // %, so it selects frame 0.
        float remaining = timeSeconds % totalDuration;
        for (int i = 0; i < durations.length; i++) {
            if (remaining < durations[i]) return frames[i];
            remaining -= durations[i];
        }
        // Reached only when the walk finds no frame, such as when float rounding leaves remaining
        // at or past the last duration.
        return frames[frames.length - 1];
    }

    public final Vector2 getOffset(float timeSeconds) {
        // Follows the same walk as getFrame, returning frame i's offsets in the shared vector.
        if (!hasMultipleFrames()) return offset.set(offsetsX[0], offsetsY[0]);
        float totalDuration = 0f;
        for (float d : durations) totalDuration += d;
        float remaining = timeSeconds % totalDuration;
        for (int i = 0; i < durations.length; i++) {
            if (remaining < durations[i]) return offset.set(offsetsX[i], offsetsY[i]);
            remaining -= durations[i];
        }
        return offset.set(offsetsX[offsetsX.length - 1], offsetsY[offsetsY.length - 1]);
    }
}

/*
 * Represents one item's animation: frame regions with per-frame durations in seconds and pixel
 * offsets, read in parallel by index, plus optional light strength and color. getFrame and
 * getOffset run the same lookup. Each takes the elapsed time modulo the summed durations and walks
 * the frames until the remainder fits.
 */
package app.ui;

import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.math.Vector2;

public final class AnimatedItem {

    private final int id;
    private final TextureRegion[] frames;
    private final float[] durations;
    private final int[] xs;
    private final int[] ys;
    public final int lightLevel;
    /**
     * Null when ItemLoader finds no light element, and lightLevel is then 0.
     */
    public final Color lightColor;
    /**
     * getOffset overwrites and returns this one vector on every call.
     */
    private final Vector2 tmpOffset = new Vector2();

    public AnimatedItem(int id, TextureRegion[] frames, float[] durations,
                        int[] xs, int[] ys, int lightLevel, Color lightColor) {
        this.id         = id;
        this.frames     = frames;
        this.durations  = durations;
        this.xs         = xs;
        this.ys         = ys;
        this.lightLevel = lightLevel;
        this.lightColor = lightColor;
    }

    public final boolean isAnimated() {
        return frames.length > 1;
    }

    public final TextureRegion getFrame(float stateTime) {
        if (!isAnimated()) {
            return frames[0];
        }
        float total = 0f;
        for (float d : durations) {
            total += d;
        }
        // For durations {0.1, 0.2} and stateTime 0.45, elapsed is 0.15; it passes frame 0, leaving
        // 0.05, and frame 1 is returned.
        float elapsed = stateTime % total;
        for (int i = 0; i < durations.length; i++) {
            if (elapsed < durations[i]) {
                return frames[i];
            }
            elapsed -= durations[i];
        }
        return frames[frames.length - 1];
    }

    public final Vector2 getOffset(float stateTime) {
        if (!isAnimated()) {
            return tmpOffset.set(xs[0], ys[0]);
        }
        float total = 0f;
        for (float d : durations) {
            total += d;
        }
        float elapsed = stateTime % total;
        for (int i = 0; i < durations.length; i++) {
            if (elapsed < durations[i]) {
                return tmpOffset.set(xs[i], ys[i]);
            }
            elapsed -= durations[i];
        }
        return tmpOffset.set(xs[xs.length - 1], ys[ys.length - 1]);
    }
}

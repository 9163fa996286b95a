/*
 * Picks, for an elapsed time, one frame and its pixel offset from parallel arrays, cycling through
 * per-frame durations in seconds. It works like AnimatedItem but carries no light data and exposes
 * durations.
 */
package app.ui;

import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.math.Vector2;

public final class PlainAnimation {

    private final int           id;
    private final TextureRegion[] frames;
    /**
     * The constructor stores the caller's array directly, so changes through this field alter
     * later getFrame and getOffset timing.
     */
    public final  float[]         durations;
    private final int[]           xs;
    private final int[]           ys;

    private final Vector2 tmpOffset = new Vector2();

    public PlainAnimation(int id, TextureRegion[] frames, float[] durations,
                          int[] xs, int[] ys) {
        this.id        = id;
        this.frames    = frames;
        this.durations = durations;
        this.xs        = xs;
        this.ys        = ys;
    }

    /**
     * With one frame neither method reads durations, so the array may then be empty.
     */
    private boolean isAnimated() {
        return frames.length > 1;
    }

    /** frame atual com base no tempo decorrido */
    public final TextureRegion getFrame(float stateTime) {
        if (!isAnimated()) {
            return frames[0];
        }
        float total = 0f;
        for (float d : durations) total += d;
        // For durations {0.2, 0.2, 0.2} and stateTime 1.3, t is about 0.1, which selects frame 0.
        float t = stateTime % total;
        for (int i = 0; i < durations.length; i++) {
            if (t < durations[i]) {
                return frames[i];
            }
            t -= durations[i];
        }
        return (TextureRegion) frames[frames.length - 1];
    }

    /** devolve o offset do frame atual — reutiliza o mesmo Vector2 */
    public final Vector2 getOffset(float stateTime) {
        if (!isAnimated()) {
            return tmpOffset.set((float) xs[0], (float) ys[0]);
        }
        float total = 0f;
        for (float d : durations) total += d;
        float t = stateTime % total;
        for (int i = 0; i < durations.length; i++) {
            if (t < durations[i]) {
                return tmpOffset.set((float) xs[i], (float) ys[i]);
            }
            t -= durations[i];
        }
        // Reached when t survives every subtraction, for example through float rounding.
        return tmpOffset.set((float) xs[xs.length - 1], (float) ys[ys.length - 1]);
    }
}

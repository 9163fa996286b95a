/*
 * Holds one creature animation as parallel arrays of frames, durations in seconds and draw
 * offsets, plus loop and light settings. The constructor sums the durations into totalDuration,
 * which wrapTime uses to map elapsed time into the animation for MobSet's lookups.
 */
package app.ui;

import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.math.Vector2;

public final class MobAnimation {
    final TextureRegion[] frames;
    final float[] durations;
    final Vector2[] offsets;
    private final String[] labels;
    private final boolean looping;
    private final boolean mirrored;
    public float totalDuration;
    public final int lightStrength;
    public final Color lightColor;
    final Vector2 scratch = new Vector2();

    public MobAnimation(TextureRegion[] frames, float[] durations, Vector2[] offsets, String[] labels, boolean looping, boolean mirrored, int lightStrength, Color lightColor) {
        this.frames = frames;
        this.durations = durations;
        this.offsets = offsets;
        this.labels = labels;
        this.looping = looping;
        this.mirrored = mirrored;
        this.lightStrength = lightStrength;
        this.lightColor = lightColor;
        this.totalDuration = 0.0F;
        float[] durationArray = durations;
        int count = durations.length;

        for(int index = 0; index < count; ++index) {
            float d = durationArray[index];
            this.totalDuration += d;
        }

    }

    /**
     * Looping wraps with float modulo, so a total of 0.4 with elapsed 0.9 gives about 0.1;
     * otherwise elapsed is clamped at 0.4 and the last frame holds.
     */
    final float wrapTime(float elapsed) {
        return this.looping ? elapsed % this.totalDuration : Math.min(elapsed, this.totalDuration);
    }
}

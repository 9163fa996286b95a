/*
 * Looks up a creature animation by pose id and picks the frame or offset for an elapsed time. Both
 * lookups pass the time through MobAnimation.wrapTime, then walk the durations, subtracting each
 * one until the remaining time falls inside a frame.
 */
package app.ui;

import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.math.Vector2;

import java.util.HashMap;
import java.util.Map;

public final class MobSet {
    private final int mobId;
    public final Map<Integer, MobAnimation> animations;
    private final Vector2 scratch;

    public MobSet(int mobId, Map animations) {
        this.scratch = new Vector2();
        this.mobId = mobId;
        // Shallow copy, so later changes to the caller's map do not affect this set.
        this.animations = new HashMap(animations);
    }

    public final TextureRegion getFrame(int pose, float elapsed) {
        MobAnimation anim = (MobAnimation)this.animations.get(pose);
        if (anim != null && anim.frames.length != 0) {
            if (anim.frames.length == 1) {
                return anim.frames[0];
            } else {
                float time = anim.wrapTime(elapsed);

                // With three durations of 0.1 and a wrapped time of 0.25, time goes 0.25, 0.15,
                // 0.05, and frame 2 is returned.
                for(int i = 0; i < anim.durations.length; ++i) {
                    if (time < anim.durations[i]) {
                        return anim.frames[i];
                    }

                    time -= anim.durations[i];
                }

                // Reached when time equals the total, as a clamped non-looping animation does at
                // its end.
                return anim.frames[anim.frames.length - 1];
            }
        } else {
            return null;
        }
    }

    public final Vector2 getFrameOffset(int pose, float elapsed) {
        MobAnimation anim = (MobAnimation)this.animations.get(pose);
        if (anim == null) {
            // Returns a shared mutable vector that the next such call overwrites, so callers must
            // copy it to keep the value.
            return this.scratch.set(0.0F, 0.0F);
        } else if (anim.offsets != null && anim.offsets.length != 0) {
            if (anim.offsets.length == 1) {
                // The stored Vector2 itself is returned, so changing it alters the animation.
                return anim.offsets[0];
            } else {
                float time = anim.wrapTime(elapsed);

                for(int i = 0; i < anim.durations.length; ++i) {
                    if (time < anim.durations[i]) {
                        return anim.offsets[i];
                    }

                    time -= anim.durations[i];
                }

                return anim.offsets[anim.offsets.length - 1];
            }
        } else {
            return anim.scratch.set(0.0F, 0.0F);
        }
    }
}

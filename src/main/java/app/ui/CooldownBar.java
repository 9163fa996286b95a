/*
 * Draws a thin progress bar on top of another actor, in one of three modes. Modes 1 and 4 add
 * frame time in act, and once it reaches the duration they run the finish callback and remove
 * themselves. Mode 5 shows a fixed fraction and never expires. draw paints a backing patch one
 * unit larger on every side, then a tinted region whose width depends on the mode.
 */
package app.ui;

import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.g2d.Batch;
import com.badlogic.gdx.scenes.scene2d.Actor;

public final class CooldownBar extends Actor {
    private final int mode;
    private final float duration;
    private final Color color;
    private float elapsed = 0f;
    private float fraction = 0f;
    private final Runnable onFinish;

    public CooldownBar(int mode, Color color, float duration, float fraction, Runnable onFinish) {
        this.mode = mode;
        this.color = color;
        this.duration = duration;
        this.fraction = fraction;
        this.onFinish = onFinish;
    }

    @Override
    public void act(float delta) {
        super.act(delta);
        // Mode 5 skips the timer, so its finish callback never runs.
        if (mode == 5) return; // fixed fraction, never expires
        elapsed += delta;
        // The callback runs before remove(), so the owner can drop its references while the bar is
        // still attached.
        if (elapsed >= duration) {
            if (onFinish != null) onFinish.run();
            remove();
        }
    }

    @Override
    public void draw(Batch batch, float alpha) {
        float x = getX();
        float y = getY();
        float w = getWidth();
        float h = getHeight();
        // Draw bar background
        batch.setColor(com.badlogic.gdx.graphics.Color.WHITE);
        Assets.objectBarPatch.draw(batch, x - 1, y - 1, w + 2, h + 2);
        // Draw fill
        float filled = 0f;
        if (mode == 1) { // fills up over time
            // With duration 2, elapsed 0.5 and width 100, the fill is 25; the min caps it at full
            // width.
            filled = w * Math.min(elapsed / duration, 1f);
        } else if (mode == 4) { // drains over time
            // The same numbers give 75 here, because the bar shrinks as time passes.
            filled = w * (1f - Math.min(elapsed / duration, 1f));
        } else if (mode == 5) { // fixed fraction
            filled = w * fraction;
        }
        // The color's own alpha is replaced by the parent alpha, so fades on the parent apply to
        // the fill.
        batch.setColor(color.r, color.g, color.b, alpha);
        batch.draw(Assets.objectBarRegion, x, y, filled, h);
        // Resetting to white keeps the tint from leaking into actors drawn later with the same
        // batch.
        batch.setColor(com.badlogic.gdx.graphics.Color.WHITE);
    }
}

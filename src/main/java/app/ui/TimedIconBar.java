/*
 * Draws a countdown bar with an optional icon at its left. act subtracts frame time from remaining
 * and runs the expiry callback once, when remaining reaches zero. draw maps remaining /
 * totalDuration to the fill width of a bar 10 units high, centered vertically in the actor, over a
 * backing patch one unit larger on each side. Timing, tint and icon fields are package-visible so
 * TimedBarGroup can set them directly.
 */
package app.ui;

import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.g2d.Batch;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.Touchable;

public final class TimedIconBar extends Actor {
    private final String label;
    private final Runnable onExpire;
    float totalDuration = 1f;
    float remaining = 1f;
    final Color tint = new Color(1f, 1f, 1f, 1f);
    boolean finished = false;
    // Optional icon drawn on the left side of the bar
    public TextureRegion icon = null;
    public boolean showIcon = false;
    public float iconSize = 0f;
    public float iconPadding = 0f;

    public TimedIconBar(String label, Runnable onExpire) {
        this.label = label;
        this.onExpire = onExpire;
        this.setTouchable(Touchable.disabled);
    }

    @Override
    public void act(float delta) {
        super.act(delta);
        // The flag stops the countdown after expiry and keeps the callback from running twice.
        if (finished) return;
        remaining -= delta;
        if (remaining <= 0f) {
            finished = true;
            if (onExpire != null) onExpire.run();
        }
    }

    @Override
    public void draw(Batch batch, float alpha) {
        float x = getX();
        float y = getY();
        float w = getWidth();
        float h = getHeight();

        // The clamp keeps the fill within the bar: remaining 1.5 of 3 gives half width, and a
        // negative remaining gives none.
        float pct = Math.max(0f, Math.min(1f, remaining / totalDuration));

        // The bar is shifted right only when showIcon is set, while the icon is drawn whenever one
        // is present.
        float iconInset = showIcon ? (iconSize + iconPadding) : 0f;
        if (icon != null) {
            // draw icon centered vertically
            float iy = y + (h - iconSize) / 2f;
            batch.setColor(1f, 1f, 1f, alpha);
            batch.draw(icon, x, iy, iconSize, iconSize);
        }

        float bx = x + iconInset;
        // The bar keeps at least 1 unit of width even when the inset exceeds the actor width.
        float bw = Math.max(1f, w - iconInset);

        float bh = 10f;
        float by = y + (h - bh) / 2f;

        // Outline
        batch.setColor(com.badlogic.gdx.graphics.Color.WHITE);
        Assets.objectBarPatch.draw(batch, bx - 1f, by - 1f, bw + 2f, bh + 2f);

        // Filled portion with tint colored alpha
        batch.setColor(tint.r, tint.g, tint.b, alpha);
        // The fill uses the tint color with the parent alpha. With bw 100 and pct 0.5 it covers
        // the left 50 units.
        batch.draw(Assets.objectBarRegion, bx, by, bw * pct, bh);
        batch.setColor(com.badlogic.gdx.graphics.Color.WHITE);
    }

}

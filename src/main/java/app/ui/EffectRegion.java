package app.ui;

import com.badlogic.gdx.graphics.g2d.TextureRegion;

/**
 * Region of one effect t element with its o offset, both already scaled to the texture's pixels.
 */
final class EffectRegion {
    final TextureRegion region;
    final int offsetX;
    final int offsetY;

    EffectRegion(TextureRegion region, int offsetX, int offsetY) {
        this.region = region;
        this.offsetX = offsetX;
        this.offsetY = offsetY;
    }
}

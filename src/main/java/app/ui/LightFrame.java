/*
 * Holds one tile's texture region together with the integer draw offset parsed for it by
 * LightLoader.
 */
package app.ui;

import com.badlogic.gdx.graphics.g2d.TextureRegion;

final class LightFrame {
    final TextureRegion region;
    final int offsetX;
    final int offsetY;

    LightFrame(TextureRegion region, int offsetX, int offsetY) {
        this.region = region;
        this.offsetX = offsetX;
        this.offsetY = offsetY;
    }
}

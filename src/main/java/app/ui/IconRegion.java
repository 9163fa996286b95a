/*
 * Pairs a cut texture region with the pixel offset from its t element's o attribute.
 */
package app.ui;

import com.badlogic.gdx.graphics.g2d.TextureRegion;

final class IconRegion {
    final TextureRegion region;
    final int offsetX;
    final int offsetY;

    IconRegion(TextureRegion region, int offsetX, int offsetY) {
        this.region = region;
        this.offsetX = offsetX;
        this.offsetY = offsetY;
    }
}

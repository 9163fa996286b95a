/*
 * Pairs an atlas region with its pixel offset, both already multiplied by the texture's scale when
 * built.
 */
package app.ui;

import com.badlogic.gdx.graphics.g2d.TextureRegion;

final class OffsetRegion {
        final TextureRegion region;
        final int offsetX;
        final int offsetY;

        OffsetRegion(TextureRegion region, int offsetX, int offsetY) {
            this.region = region;
            this.offsetX = offsetX;
            this.offsetY = offsetY;
        }
    }

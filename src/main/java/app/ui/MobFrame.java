/*
 * Pairs one parsed tile region with its integer draw offset; MobLoader copies it, and may flip the
 * copy, for each animation frame.
 */
package app.ui;

import com.badlogic.gdx.graphics.g2d.TextureRegion;

final class MobFrame {
    final TextureRegion region;
    final int offsetX;
    final int offsetY;

    MobFrame(TextureRegion region, int offsetX, int offsetY) {
        this.region = region;
        this.offsetX = offsetX;
        this.offsetY = offsetY;
    }
}

/*
 * Texture region with the position and size to draw it at.
 */
package app.ui;

import com.badlogic.gdx.graphics.g2d.TextureRegion;

final class SpriteFrame {
    TextureRegion region;
    float x, y, width, height;
}

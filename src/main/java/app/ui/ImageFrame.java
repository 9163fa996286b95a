/*
 * An immutable holder that pairs a texture region with a width and height.
 */
package app.ui;

import com.badlogic.gdx.graphics.g2d.TextureRegion;

final class ImageFrame {
   final TextureRegion region;
   final int width;
   final int height;

   ImageFrame(TextureRegion region, int width, int height) {
      this.region = region;
      this.width = width;
      this.height = height;
   }
}

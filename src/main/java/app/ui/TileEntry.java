/*
 * Holds one atlas region together with the pixel offset read from its tile's o attribute.
 */
package app.ui;

import com.badlogic.gdx.graphics.g2d.TextureRegion;

final class TileEntry {
  final TextureRegion region;
  final int offsetX;
  final int offsetY;

  TileEntry(TextureRegion region, int offsetX, int offsetY) {
    this.region = region;
    this.offsetX = offsetX;
    this.offsetY = offsetY;
  }
}

/*
 * Returns a TextureRegion for a float argument, as each implementation decides.
 */
package app.ui;

import com.badlogic.gdx.graphics.g2d.TextureRegion;

interface RegionProvider {
  TextureRegion get(float param1);
}

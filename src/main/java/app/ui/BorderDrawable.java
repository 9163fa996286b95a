/*
 * Draws a texture as a resizable frame. The constructor cuts the texture into four corners, four
 * edges and a center using the border sizes. draw places the corners at their natural size,
 * stretches the edges along one axis and tiles the center, clipping the last row and column. The
 * Drawable setters only change the sizes reported for layout; draw always uses the border ints
 * fixed in the constructor.
 */
package app.ui;

import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g2d.Batch;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.scenes.scene2d.utils.Drawable;

public final class BorderDrawable implements Drawable {
  private final TextureRegion topLeft, topRight, bottomLeft, bottomRight;
  private final TextureRegion topEdge, bottomEdge, leftEdge, rightEdge;
  private final TextureRegion center;

  /**
   * Kept public and used directly by draw for the clipped center tiles, which need explicit source
   * pixel rectangles.
   */
  public final Texture bg;

  private float leftWidth, rightWidth, topHeight, bottomHeight;
  private float minWidth, minHeight;

  private final int leftBorder, rightBorder, topBorder, bottomBorder;

  /**
   * Border arguments come in left, right, bottom, top order. Example with a 64x64 texture and 8 px
   * borders: corners are 8x8, edges are 48x8 or 8x48, and the center is the 48x48 block starting
   * at pixel (8, 8).
   */
  public BorderDrawable(Texture bg, int leftBorder, int rightBorder, int bottomBorder, int topBorder) {
    this.bg = bg;
    this.leftBorder = leftBorder;
    this.rightBorder = rightBorder;
    this.topBorder = topBorder;
    this.bottomBorder = bottomBorder;

    // The wrap mode is state of the texture object itself, so it applies wherever this texture is
    // drawn.
    bg.setWrap(Texture.TextureWrap.Repeat, Texture.TextureWrap.Repeat);

    int texWidth = bg.getWidth();
    int texHeight = bg.getHeight();

    this.topLeft = new TextureRegion(bg, 0, texHeight - topBorder, leftBorder, topBorder);
    this.topRight = new TextureRegion(bg, texWidth - rightBorder, texHeight - topBorder, rightBorder, topBorder);
    this.bottomLeft = new TextureRegion(bg, 0, 0, leftBorder, bottomBorder);
    this.bottomRight = new TextureRegion(bg, texWidth - rightBorder, 0, rightBorder, bottomBorder);
    this.topEdge = new TextureRegion(bg, leftBorder, texHeight - topBorder, texWidth - leftBorder - rightBorder, topBorder);
    this.bottomEdge = new TextureRegion(bg, leftBorder, 0, texWidth - leftBorder - rightBorder, bottomBorder);
    this.leftEdge = new TextureRegion(bg, 0, bottomBorder, leftBorder, texHeight - bottomBorder - topBorder);
    this.rightEdge = new TextureRegion(bg, texWidth - rightBorder, bottomBorder, rightBorder, texHeight - bottomBorder - topBorder);
    this.center = new TextureRegion(bg, leftBorder, bottomBorder, texWidth - leftBorder - rightBorder, texHeight - bottomBorder - topBorder);

    this.leftWidth = leftBorder;
    this.rightWidth = rightBorder;
    this.topHeight = bottomBorder;
    this.bottomHeight = topBorder;
    // Minimum size is the sum of opposite borders, e.g. 8 + 8 = 16 for the example above.
    this.minWidth = leftBorder + rightBorder;
    this.minHeight = bottomBorder + topBorder;
  }

  @Override
  public float getLeftWidth() {
    return leftWidth;
  }

  @Override
  public void setLeftWidth(float leftWidth) {
    this.leftWidth = leftWidth;
  }

  @Override
  public float getRightWidth() {
    return rightWidth;
  }

  @Override
  public void setRightWidth(float rightWidth) {
    this.rightWidth = rightWidth;
  }

  @Override
  public float getTopHeight() {
    return topHeight;
  }

  @Override
  public void setTopHeight(float topHeight) {
    this.topHeight = topHeight;
  }

  @Override
  public float getBottomHeight() {
    return bottomHeight;
  }

  @Override
  public void setBottomHeight(float bottomHeight) {
    this.bottomHeight = bottomHeight;
  }

  @Override
  public float getMinWidth() {
    return minWidth;
  }

  @Override
  public void setMinWidth(float minWidth) {
    this.minWidth = minWidth;
  }

  @Override
  public float getMinHeight() {
    return minHeight;
  }

  @Override
  public void setMinHeight(float minHeight) {
    this.minHeight = minHeight;
  }

  @Override
  public void draw(Batch batch, float x, float y, float width, float height) {
    batch.draw(this.topLeft, x, y, this.leftBorder, this.topBorder);
    batch.draw(this.topRight, x + width - this.rightBorder, y, this.rightBorder, this.topBorder);
    batch.draw(this.bottomLeft, x, y + height - this.bottomBorder, this.leftBorder, this.bottomBorder);
    batch.draw(this.bottomRight, x + width - this.rightBorder, y + height - this.bottomBorder, this.rightBorder, this.bottomBorder);

    // Space left between the borders: with width 100 and 8 px side borders it is 84. It goes
    // negative when the target is narrower than both borders together.
    float centerSrcWidth = width - this.leftBorder - this.rightBorder;
    float centerSrcHeight = height - this.bottomBorder - this.topBorder;

    batch.draw(this.topEdge, x + this.leftBorder, y, centerSrcWidth, this.topBorder);
    batch.draw(this.bottomEdge, x + this.leftBorder, y + height - this.bottomBorder, centerSrcWidth, this.bottomBorder);
    batch.draw(this.leftEdge, x, y + this.topBorder, this.leftBorder, centerSrcHeight);
    batch.draw(this.rightEdge, x + width - this.rightBorder, y + this.topBorder, this.rightBorder, centerSrcHeight);

    int centerTexWidth = this.center.getRegionWidth();
    int centerTexHeight = this.center.getRegionHeight();

    // tile the center region, clipping the last row and column
    int tilesX = (int)(centerSrcWidth / centerTexWidth);
    // Whole tiles and leftover pixels: 84 over a 48 px center gives 1 tile and 36 left. A negative
    // span gives 0 tiles and a negative remainder, since Java's % keeps the dividend's sign, so no
    // center is drawn at all.
    int remainderX = (int)(centerSrcWidth % centerTexWidth);
    int tilesY = (int)(centerSrcHeight / centerTexHeight);
    int remainderY = (int)(centerSrcHeight % centerTexHeight);

    float drawStartX = x + this.leftBorder;
    float drawStartY = y + this.topBorder;

    for (int yTile = 0; yTile < tilesY; yTile++) {
      float posY = drawStartY + (yTile * centerTexHeight);


      for (int xTile = 0; xTile < tilesX; xTile++) {
        float posX = drawStartX + (xTile * centerTexWidth);
        batch.draw(this.center, posX, posY, centerTexWidth, centerTexHeight);
      }


      if (remainderX > 0) {
        float posX = drawStartX + (tilesX * centerTexWidth);
        // The partial column draws the texture with an explicit source rectangle of remainderX
        // pixels from the center's origin, so the tile is cut off rather than squeezed.
        batch.draw(this.bg, posX, posY, remainderX, centerTexHeight, this.center.getRegionX(), this.center.getRegionY(), remainderX, centerTexHeight, false, false);
      }
    }

    if (remainderY > 0) {
      float posY = drawStartY + (tilesY * centerTexHeight);

      for (int xTile = 0; xTile < tilesX; xTile++) {
        float posX = drawStartX + (xTile * centerTexWidth);
        // The partial row takes the last remainderY source rows of the center region; for a 20 px
        // remainder in a 48 px center it starts 48 - 20 = 28 rows down.
        batch.draw(this.bg, posX, posY, centerTexWidth, remainderY, this.center.getRegionX(), this.center.getRegionY() + centerTexHeight - remainderY, centerTexWidth, remainderY, false, false);
      }


      if (remainderX > 0) {
        float posX = drawStartX + (tilesX * centerTexWidth);
        // The corner piece where the partial row and the partial column meet is cut on both axes.
        batch.draw(this.bg, posX, posY, remainderX, remainderY, this.center.getRegionX(), this.center.getRegionY() + centerTexHeight - remainderY, remainderX, remainderY, false, false);
      }
    }
  }
}

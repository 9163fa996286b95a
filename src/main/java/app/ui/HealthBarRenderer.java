/*
 * Draws two vertical bars on either side of a center point: health on the left, energy on the
 * right. Each bar is a dark translucent backdrop with a partial fill on top. getInstance returns
 * one shared instance, and its dim flag turns the energy fill gray. drawFill cuts both the bar's
 * height and its texture range to the given ratio.
 */
package app.ui;

import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.math.Vector2;

public final class HealthBarRenderer {
  private static final HealthBarRenderer instance = new HealthBarRenderer();
  public boolean dim = false;

  public static HealthBarRenderer getInstance() {
    return instance;
  }

  public final void draw(SpriteBatch batch, Vector2 center, float unitSize, float healthRatio, float energyRatio, LayoutConfig context) {
    // Nothing is drawn when the bar texture is missing.
    if (Assets.arcBarRegion != null) {
      float fillWidth = unitSize * 1.0F;
      float barHeight = unitSize * 1.8F;
      float barRadius = context.hudArcSpacing * unitSize;
      float leftAnchor = center.x - barRadius;
      // The bars sit hudArcSpacing * unitSize to each side of center. Example: center.x 100,
      // unitSize 10, hudArcSpacing 2 gives a left bar at x 80 and a right bar at 110, so it ends at 120.
      float rightAnchor = center.x + barRadius - fillWidth;
      float barY = center.y - barHeight / 2.0F;

      batch.setColor(0.0F, 0.0F, 0.0F, 0.45F);
      TextureRegion barTexture = Assets.arcBarRegion;
      batch.draw(barTexture, leftAnchor, barY, fillWidth, barHeight);
      // The right backdrop passes U2 before U, which mirrors the texture horizontally. drawFill
      // swaps U the same way when rightSide is true.
      batch.draw(barTexture.getTexture(), rightAnchor, barY, fillWidth, barHeight, barTexture.getU2(), barTexture.getV(), barTexture.getU(), barTexture.getV2());

      // The thresholds are strict: 0.6 is green, 0.5 and 0.3 are yellow, and 0.25 and below are
      // red.
      Color fillColor = healthRatio > 0.5F ? Color.GREEN : (healthRatio > 0.25F ? Color.YELLOW : Color.RED);
      batch.setColor(fillColor);
      drawFill(batch, barTexture, leftAnchor, barY, fillWidth, barHeight, healthRatio, false);

      batch.setColor(this.dim ? Color.GRAY : Color.ROYAL);
      drawFill(batch, barTexture, rightAnchor, barY, fillWidth, barHeight, energyRatio, true);

      // Resets the tint so later draws on this batch are not colored.
      batch.setColor(Color.WHITE);
    }
  }

  private static void drawFill(SpriteBatch batch, TextureRegion barTexture, float x, float y, float barWidth, float barHeight, float ratio, boolean rightSide) {
    // Zero or negative ratios draw no fill. Ratios above 1 are clamped so the fill never exceeds
    // the bar.
    if (ratio <= 0.0F) {
      return;
    }

    if (ratio > 1.0F) {
      ratio = 1.0F;
    }

    float scaledHeight = barHeight * ratio;
    // The fill's top edge stays at y + barHeight. Example: barHeight 18 and ratio 0.5 give a
    // height of 9 starting at y + 9.
    float y2 = y + (barHeight - scaledHeight);
    float vRange = barTexture.getV2() - barTexture.getV();
    // The texture range is cut in the same proportion, keeping the part of the V span that ends at
    // V2.
    float v2 = barTexture.getV2() - vRange * ratio;
    float uLeft = rightSide ? barTexture.getU2() : barTexture.getU();
    float uRight = rightSide ? barTexture.getU() : barTexture.getU2();
    batch.draw(barTexture.getTexture(), x, y2, barWidth, scaledHeight, uLeft, v2, uRight, barTexture.getV2());
  }
}

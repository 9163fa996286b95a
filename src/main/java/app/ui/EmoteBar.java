/*
 * Draws one animated icon, fetched by id from the shared icon loader, using the animation's frame
 * and offset at the time accumulated in act(). Draws nothing while the loader, the icon or the
 * current frame is null.
 */
package app.ui;

import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.g2d.Batch;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.scenes.scene2d.Actor;

public final class EmoteBar extends Actor {
   private int iconId;
   /**
    * Advances only while visible, so a hidden bar resumes its animation where it stopped instead
    * of jumping ahead.
    */
   private float elapsed = 0.0F;

   public EmoteBar() {
      this.iconId = 532;
   }

   public final void act(float delta) {
      super.act(delta);
      if(this.isVisible()) {
         this.elapsed += delta;
      }

   }

   public final void draw(Batch batch, float parentAlpha) {
      if(Assets.iconLoaderInstance != null) {
         FrameAnimation2 effect = Assets.iconLoaderInstance.getIcon(this.iconId);
         if(effect != null) {
            TextureRegion region = effect.frameAt(this.elapsed);
            if(region != null) {
               Color color = this.getColor();
               batch.setColor(color.r, color.g, color.b, color.a * parentAlpha);
               float regionWidth = (float)region.getRegionWidth();
               float regionHeight = (float)region.getRegionHeight();
               Vector2 offset = effect.offsetAt(this.elapsed);
               float scaleX = this.getScaleX();
               float scaleY = this.getScaleY();
               float drawX = this.getX() + offset.x * scaleX;
               // The offset's y is measured down from the actor's top, so it is flipped into y-up
               // space: height 40, offset.y 4 and a 30-tall frame give drawY = y + 6 at scale 1.
               float drawY = this.getY() + (this.getHeight() - offset.y - regionHeight) * scaleY;
               float drawWidth = regionWidth * scaleX;
               float drawHeight = regionHeight * scaleY;
               batch.draw(region, drawX, drawY, drawWidth, drawHeight);
               // Restores the tint so later draws in the same batch are not coloured by this
               // actor.
               batch.setColor(Color.WHITE);
            }
         }
      }
   }
}

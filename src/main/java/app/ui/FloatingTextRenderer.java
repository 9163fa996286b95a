/*
 * Draws queued FloatingText labels with one BitmapFont. Each label rises one tile over 1.1 seconds
 * and is then dropped. Callers append to entries oldest first, because draw expires labels only
 * from the front. The queue is cleared whenever settings.posZ changes. Each draw swaps in a
 * zoomed, Y-flipped projection and puts the batch's own projection back before returning.
 */
package app.ui;

import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.g2d.BitmapFont;
import com.badlogic.gdx.graphics.g2d.GlyphLayout;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;
import com.badlogic.gdx.math.Matrix4;

import java.util.ArrayDeque;

  public final class FloatingTextRenderer
 {
   public static final float LIFETIME_SECONDS = 1.1F;

   /**
    * Raw deque of FloatingText ordered by spawn time; an older label behind a newer one is skipped
    * while drawing but stays queued.
    */
   public final ArrayDeque entries = new ArrayDeque<>();
   public final BitmapFont font;
   public final GlyphLayout layout = new GlyphLayout();

  /**
   * Last posZ seen; starting at MIN_VALUE makes the first draw record the level.
   */
  private int lastFrameId = Integer.MIN_VALUE;
   private final Color fillColor;
   private final Color outlineColor;
   private final Color shadowColor;
   private final Matrix4 scaledProjection;
   private final Matrix4 savedProjection;

   public FloatingTextRenderer(BitmapFont font)
   {
     fillColor = new Color(Color.WHITE);
     outlineColor = new Color(0.0F, 0.0F, 0.0F, 1.0F);
     shadowColor = new Color(0.0F, 0.0F, 0.0F, 1.0F);
     scaledProjection = new Matrix4();
     savedProjection = new Matrix4();
     this.font = font;
     font.getData().setScale(1.0F);
     font.setUseIntegerPositions(true);
   }

   public final void draw(SpriteBatch batch, LayoutConfig settings, float now, float worldZoom)
   {
     // Drop all pending texts when the level changes
     if (settings.posZ != lastFrameId) {
       entries.clear();
       lastFrameId = settings.posZ;
     }
     while (!entries.isEmpty())
     {
       FloatingText first = (FloatingText)entries.peekFirst();
       float age = now - first.age;
       // Stops at the first label still alive; any later expired ones are skipped in the loop
       // below.
       if (!(age >= LIFETIME_SECONDS)) break;
       entries.removeFirst();
     }
     if (entries.isEmpty()) {
       return;
     }
     // Render in a zoomed, vertically flipped space; restored at the end
     Matrix4 original = savedProjection;
     original.set(batch.getProjectionMatrix());
     Matrix4 compensation = scaledProjection;
     // Negative Y scale flips the axis, so text is drawn at -localY. With zoom 2 and posY 100,
     // localY is 50, drawn at -50, which lands at 100 again.
     compensation.set(original).scale(worldZoom, -worldZoom, 1.0F);
     batch.setProjectionMatrix(compensation);
     font.getData().setScale(1.0F);

     float invZoom = 1.0F / worldZoom;
     float riseDistance = 1.0F * settings.tileSize;

     for (FloatingText entry : (ArrayDeque<FloatingText>) entries)
     {
       float age = now - entry.age;
       if (age >= LIFETIME_SECONDS)
         continue;

       // Example: age 0.55 gives progress 0.5, so with tileSize 32 the label rises 16.
       float progress = age / LIFETIME_SECONDS;
       if (progress < 0.0F) progress = 0.0F; else if (progress > 1.0F) progress = 1.0F;

       float rise = riseDistance * progress;
       // Centres the label on posX. Width 40 at zoom 2 shifts it left by 40 before dividing by
       // zoom.
       float screenX = entry.posX - entry.width * worldZoom / 2.0F;
       float screenY = entry.posY - rise;

       float localX = screenX * invZoom;
       float localY = screenY * invZoom;

       Color tone;
       // Kind 2 is red, kind 3 is green and any other kind is white.
       if (entry.kind == 2) tone = Color.RED;
       else if (entry.kind == 3) tone = Color.GREEN;
       else tone = Color.WHITE;

       fillColor.set(tone.r, tone.g, tone.b, 1.0F);

       // Draws a faint shadow offset down-right, then four one-pixel outline copies, before the
       // fill goes on top.
       if (entry.outlined)
       {
         shadowColor.a = 0.55F;
         font.setColor(shadowColor);
         font.draw(batch, entry.text, localX + 1.0F, -localY - 1.0F);

         outlineColor.a = 0.9F;
         font.setColor(outlineColor);
         font.draw(batch, entry.text, localX - 1.0F, -localY);
         font.draw(batch, entry.text, localX + 1.0F, -localY);
         font.draw(batch, entry.text, localX, -localY - 1.0F);
         font.draw(batch, entry.text, localX, -localY + 1.0F);
       }

       font.setColor(fillColor);
       font.draw(batch, entry.text, localX, -localY);
     }

     // Restores the saved projection so later batch drawing is not zoomed or flipped.
     batch.setProjectionMatrix(savedProjection);
     font.getData().setScale(1.0F);
     font.setColor(Color.WHITE);
   }
 }

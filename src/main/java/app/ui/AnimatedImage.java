/*
 * Draws a scene2d image whose texture region and draw position are driven by elapsed time. act
 * adds each frame's delta to a running clock, asks the region provider and the offset track for
 * that time, and keeps the results in fields. draw reads those fields and places the current
 * region relative to the actor: it is centred by the first region's size and shifted by how far
 * the offset has moved from its time-zero value. With no region provider it behaves like a plain
 * Image.
 */
package app.ui;

import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.g2d.Batch;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.scenes.scene2d.Touchable;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.badlogic.gdx.scenes.scene2d.utils.TextureRegionDrawable;
import com.badlogic.gdx.utils.Scaling;

/**
 * {@link Image} subclass that swaps its drawable each frame using a
 * {@link RegionProvider}, and offsets the draw position using a
 * {@link VectorProvider}.
 */
final class AnimatedImage extends Image
{
	private final RegionProvider animation;
	private final VectorProvider offsetTrack;
	private final TextureRegionDrawable drawable;
	private final Vector2 origin, offset = new Vector2();
	/**
	 * Fixed from the first region and clamped to at least 1, so centring in draw keeps using the
	 * initial size even after frames of other sizes are swapped in.
	 */
	private final float regionWidth, regionHeight;
	private TextureRegion region;
	private float elapsed = 0f;

	AnimatedImage(RegionProvider animation, VectorProvider offsetTrack, TextureRegion initial)
	{
		this.animation = animation;
		this.offsetTrack = offsetTrack;
		TextureRegion region = (initial != null) ? initial : new TextureRegion(Dialogs.asRegion(null));
		drawable = new TextureRegionDrawable(region);
		setDrawable(drawable);
		setScaling(Scaling.none);
		setTouchable(Touchable.disabled);
		this.region = region;
		regionWidth = Math.max(1f, region.getRegionWidth());
		regionHeight = Math.max(1f, region.getRegionHeight());

		if (offsetTrack != null)
		{
			// The offset at time zero becomes the reference point; later offsets are drawn
			// relative to it.
			Vector2 offset = offsetTrack.get(0f);
			origin = (offset != null) ? new Vector2(offset) : new Vector2(0f, 0f);
		}
		else
		{
			origin = new Vector2(0f, 0f);
		}
		offset.set(origin);
	}

	@Override
	public final void act(float delta)
	{
		super.act(delta);
		if (animation == null)
		{
			return;
		}
		elapsed += delta;
		TextureRegion newRegion = animation.get(elapsed);

		// The drawable is only updated when the provider returns a different region object; a null
		// result keeps the previous frame.
		if (newRegion != null && newRegion != region)
		{
			drawable.setRegion(newRegion);
			region = newRegion;
		}
		if (offsetTrack != null)
		{
			Vector2 newOffset = offsetTrack.get(elapsed);
			if (newOffset != null)
			{
				offset.set(newOffset);
			}
		}
	}

	@Override
	public final void draw(Batch batch, float parentAlpha)
	{
		if (animation == null)
		{
			super.draw(batch, parentAlpha);
			return;
		}
		TextureRegion region = this.region;
		Vector2 offset = this.offset;
		if (region == null || offset == null)
		{
			super.draw(batch, parentAlpha);
			return;
		}

		Color color = getColor();

		batch.setColor(color.r, color.g, color.b, color.a * parentAlpha);

		float x = getX(), y = getY();
		float width = getWidth(), height = getHeight();
		float regionWidth = region.getRegionWidth();
		float regionHeight = region.getRegionHeight();
		float baseX = (width - this.regionWidth) / 2f;
		float baseY = (height - this.regionHeight) / 2f;
		// Offsets are measured from the top, so y is flipped against the actor height. For
		// example, with height 100, first region height 20 and origin.y 10, originY is 70 and
		// baseY is 40. When the offset equals the origin, drawY works out to y + 40, which is
		// exactly centred.
		float originY = height - origin.y - this.regionHeight;
		float baseOriginX = baseX - origin.x;
		float baseOriginY = baseY - originY;
		float offsetX = offset.x;
		float offsetY = height - offset.y - regionHeight;
		float drawX = x + offsetX + baseOriginX;
		float drawY = y + offsetY + baseOriginY;

		// The pivot is given relative to the draw position, so scale and rotation still turn about
		// the actor's own origin.
		batch.draw(region, drawX, drawY, getOriginX() - (drawX - x), getOriginY() - (drawY - y),
			regionWidth, regionHeight, getScaleX(), getScaleY(), getRotation());
	}
}

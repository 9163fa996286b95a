package app.ui;

import com.badlogic.gdx.scenes.scene2d.ui.HorizontalGroup;

/**
 * A {@link HorizontalGroup} that, when in wrap mode and not yet given a real
 * width (width of at most 1), measures the preferred HEIGHT against a
 * fallback width rather than the actual tiny width. This avoids the group
 * collapsing to a single column during layout.
 */
final class WrappingHorizontalGroup extends HorizontalGroup
{
	@Override
	public final float getPrefHeight()
	{
		float width = getWidth();

		if (getWrap() && width <= 1f)
		{
			float preferredWidth = (Dialogs.labelWidth > 0) ? Dialogs.labelWidth : 800f;

			// Example: width 0 with labelWidth 0 means the group is measured at 800.
			setWidth(preferredWidth);
			invalidate();
			float height = super.getPrefHeight();

			// The width is restored and invalidated again, so the next real layout uses the true
			// width.
			setWidth(width);
			invalidate();
			return height;
		}
		return super.getPrefHeight();
	}
}

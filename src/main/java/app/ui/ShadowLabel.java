package app.ui;

import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.g2d.Batch;
import com.badlogic.gdx.scenes.scene2d.ui.Label;

/**
 * A plain {@link Label} that draws a 1-pixel black outline around
 * the text, giving legible caption overlays even when they
 * sit over a bright background.
 */
final class ShadowLabel extends Label
{
	ShadowLabel(CharSequence text, LabelStyle style)
	{
		super(text, style);
	}

	@Override
	public final void draw(Batch batch, float parentAlpha)
	{
		float originalX = getX(), originalY = getY();
		Color originalColor = getStyle().fontColor;
		// The style object is changed in place. The four black copies offset by one pixel form the
		// outline, and the real-colour pass is drawn last, on top.
		getStyle().fontColor = Color.BLACK;
		setPosition(originalX + 1, originalY);
		super.draw(batch, parentAlpha);
		setPosition(originalX - 1, originalY);
		super.draw(batch, parentAlpha);
		setPosition(originalX, originalY + 1);
		super.draw(batch, parentAlpha);
		setPosition(originalX, originalY - 1);
		super.draw(batch, parentAlpha);
		// Restoring is needed because any other label sharing this style would otherwise draw in
		// black.
		getStyle().fontColor = originalColor;
		setPosition(originalX, originalY);
		super.draw(batch, parentAlpha);
	}
}

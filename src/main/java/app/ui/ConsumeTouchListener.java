package app.ui;

import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.InputListener;

/** This listener consumes every touch-down to prevent click-through. */
final class ConsumeTouchListener extends InputListener
{
	@Override
	public final boolean touchDown(InputEvent event, float x, float y, int pointer, int button)
	{
		// Returning true marks the touch as handled and gives this actor touch focus for the rest
		// of the gesture.
		return true;
	}
}

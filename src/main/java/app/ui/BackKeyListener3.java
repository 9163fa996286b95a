package app.ui;

import com.badlogic.gdx.Input.Keys;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.InputListener;

/**
 * An {@link InputListener} that listens for
 * the Android back button (Keys.BACK) and the
 * escape key (Keys.ESCAPE) and
 * forwards the press to the back callback.
 */
final class BackKeyListener3 extends InputListener
{
	final Runnable action;

	BackKeyListener3(Runnable action)
	{
		this.action = action;
	}

	@Override
	public final boolean keyDown(InputEvent event, int key)
	{
		if (key == Keys.ESCAPE || key == Keys.BACK)
		{
			if (action != null)
			{
				action.run();
			}
			// The key is consumed even when action is null, so no later listener sees Escape or
			// Back.
			return true;
		}
		return false;
	}
}

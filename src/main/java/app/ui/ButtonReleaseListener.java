package app.ui;

import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.InputListener;

/**
 * This listener accepts the press and, on release, runs the
 * {@code onLongPress} runnable held by the {@code owner} entry.
 */
final class ButtonReleaseListener extends InputListener
{
	final MenuOption owner;

	ButtonReleaseListener(MenuOption owner)
	{
		this.owner = owner;
	}

	@Override
	public final boolean touchDown(InputEvent event, float x, float y, int pointer, int button)
	{
		// Returning true is what makes touchUp reach this listener.
		return true;
	}

	@Override
	public final void touchUp(InputEvent event, float x, float y, int pointer, int button)
	{
		// Runs on every release, however short the press and wherever the pointer ends up.
		if (owner.onLongPress != null)
		{
			owner.onLongPress.run();
		}
	}
}

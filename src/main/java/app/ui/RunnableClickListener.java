package app.ui;

import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;

/** Click listener that plays sound 3 and then executes the wrapped {@link #callback}. */
final class RunnableClickListener extends ClickListener
{
	final Runnable callback;

	RunnableClickListener(Runnable callback)
	{
		this.callback = callback;
	}

	@Override
	public final void clicked(InputEvent event, float x, float y)
	{
		// The sound plays even when the callback is null.
		AudioManager.playSound(3);
		if (callback != null)
		{
			callback.run();
		}
	}
}

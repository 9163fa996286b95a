package app.ui;

import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.InputListener;

/**
 * Touch listener that passes the tooltip text of the associated {@link MenuOption} to
 * {@link Dialogs#setMessage} when the user presses down.
 * Returns {@code false} so the input continues propagating to other listeners.
 */
final class ButtonSelectListener extends InputListener
{
	final MenuOption holder;

	ButtonSelectListener(MenuOption holder)
	{
		this.holder = holder;
	}

	@Override
	public final boolean touchDown(InputEvent event, float x, float y, int pointer, int button)
	{
		// The message is set on press, not release, so it shows even if the touch is then dragged
		// away. A null tooltip is passed as is.
		Dialogs.setMessage(holder.tooltip);
		return false;
	}
}

package app.ui;

import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.InputListener;

/**
 * Mirrors {@link ButtonSelectListener} for {@link MenuButton} rows: when the user presses the
 * button, the row's text is passed to {@link Dialogs#setMessage}. Returns {@code false}.
 */
final class ItemSelectListener extends InputListener
{
	final MenuButton item;

	ItemSelectListener(MenuButton item)
	{
		this.item = item;
	}

	@Override
	public final boolean touchDown(InputEvent event, float x, float y, int pointer, int button)
	{
		// The text field is filled after construction. Until then, null is passed.
		Dialogs.setMessage(item.text);
		return false;
	}
}

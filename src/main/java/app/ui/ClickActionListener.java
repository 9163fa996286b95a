/*
 * Hands the game, stage, text field and callback it captured at construction to
 * Dialogs.bindKeyboard each time the actor is clicked.
 */
package app.ui;

import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.Stage;
import com.badlogic.gdx.scenes.scene2d.ui.TextField;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;

/** Click listener that passes its stored game, stage, field and callback to {@link Dialogs#bindKeyboard}. */
final class ClickActionListener extends ClickListener
{
	final ClientGame owner;
	final Stage stage;
	final TextField field;
	final Runnable action;

	ClickActionListener(ClientGame owner, Stage stage, TextField field, Runnable action)
	{
		this.owner = owner;
		this.stage = stage;
		this.field = field;
		this.action = action;
	}

	@Override
	public final void clicked(InputEvent event, float x, float y)
	{
		// The same four stored values are passed on every click, and no sound is played here.
		Dialogs.bindKeyboard(owner, stage, field, action);
	}
}

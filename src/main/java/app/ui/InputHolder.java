package app.ui;

import com.badlogic.gdx.scenes.scene2d.Stage;
import com.badlogic.gdx.scenes.scene2d.ui.TextField;

/**
 * Holds a {@link TextField} together with its game, stage and callback.
 */
final class InputHolder
{
	final TextField field;
	final ClientGame owner;
	final Stage stage;
	final Runnable action;

	/**
	 * Fields are assigned once and never changed; only the references are kept.
	 */
	InputHolder(TextField field, ClientGame owner, Stage stage, Runnable action)
	{
		this.field = field;
		this.owner = owner;
		this.stage = stage;
		this.action = action;
	}
}

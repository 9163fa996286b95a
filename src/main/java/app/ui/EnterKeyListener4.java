/*
 * Handles keys in a dialog's text field: Ctrl+A selects all, and an Enter key submits. A plain
 * Enter submits when the flag is false; when it is true, only Ctrl+Enter submits.
 */
package app.ui;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Input.Keys;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.InputListener;
import com.badlogic.gdx.scenes.scene2d.ui.TextField;

/**
 * Key listener for a user-text field: Ctrl+A selects all, and ENTER submits the dialog
 * (Ctrl+ENTER when {@code submitOnEnter} is set).
 */
final class EnterKeyListener4 extends InputListener
{
	final TextField field;
	final boolean submitOnEnter;
	final Dialog owner;

	EnterKeyListener4(TextField field, boolean submitOnEnter, Dialog owner)
	{
		this.field = field;
		this.submitOnEnter = submitOnEnter;
		this.owner = owner;
	}

	@Override
	public final boolean keyDown(InputEvent event, int key)
	{
		// Ctrl is read from the polled key state, since the event carries only the key code.
		boolean ctrlHeld = Gdx.input.isKeyPressed(Keys.CONTROL_LEFT)
			|| Gdx.input.isKeyPressed(Keys.CONTROL_RIGHT);

		if (ctrlHeld && key == Keys.A)
		{
			field.selectAll();
			return true;
		}

		// Plain Enter is ignored when the flag is set and returns false, so the field can use it.
		if (!submitOnEnter && (key == Keys.ENTER || key == Keys.NUMPAD_ENTER))
		{
			// Focus is dropped and the soft keyboard is hidden before the confirm callback runs.
			if (Dialogs.stage != null)
			{
				Dialogs.stage.setKeyboardFocus(null);
				Gdx.input.setOnscreenKeyboardVisible(false);
			}
			if (owner.buttonConfig.onConfirm != null)
			{
				owner.buttonConfig.onConfirm.run();
			}
			// The dialog animates out whether or not a confirm callback exists.
			Dialogs.animateOutAndRun(null);
			return true;
		}

		if (submitOnEnter && ctrlHeld
			&& (key == Keys.ENTER || key == Keys.NUMPAD_ENTER))
		{
			if (Dialogs.stage != null)
			{
				Dialogs.stage.setKeyboardFocus(null);
				Gdx.input.setOnscreenKeyboardVisible(false);
			}
			if (owner.buttonConfig.onConfirm != null)
			{
				owner.buttonConfig.onConfirm.run();
			}
			Dialogs.animateOutAndRun(null);
			return true;
		}

		return false;
	}
}

/*
 * Keeps a text field and its wrapper table in step with keyboard focus. On each focus change the
 * field gets the focused or unfocused style, and the wrapper gets the active or idle nine-patch
 * background.
 */
package app.ui;

import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.ui.Table;
import com.badlogic.gdx.scenes.scene2d.ui.TextField;
import com.badlogic.gdx.scenes.scene2d.utils.FocusListener;
import com.badlogic.gdx.scenes.scene2d.utils.NinePatchDrawable;

/**
 * This listener swaps the input field and the surrounding wrapper background between their
 * idle and active styles depending on keyboard focus.
 */
final class FocusStyleListener3 extends FocusListener
{
	final TextField input;
	final TextField.TextFieldStyle focusedStyle;
	final TextField.TextFieldStyle unfocusedStyle;
	final Table container;

	FocusStyleListener3(TextField input, TextField.TextFieldStyle focusedStyle, TextField.TextFieldStyle unfocusedStyle,
		Table container)
	{
		this.input = input;
		this.focusedStyle = focusedStyle;
		this.unfocusedStyle = unfocusedStyle;
		this.container = container;
	}

	@Override
	public final void keyboardFocusChanged(FocusEvent e, Actor actor, boolean focused)
	{
		input.setStyle(focused ? focusedStyle : unfocusedStyle);
		// A new NinePatchDrawable is made on each focus change, not cached.
		container.setBackground(
			new NinePatchDrawable(focused ? Assets.userTextActivePatch : Assets.userTextIdlePatch));
	}
}

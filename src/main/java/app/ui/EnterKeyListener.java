/*
 * Enter or numpad Enter in a field submits the form after dropping focus and hiding the keyboard.
 * Such keys return true to mark them handled, and other keys return false.
 */
package app.ui;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Input;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.InputListener;

final class EnterKeyListener extends InputListener {
	final AddCharacterScreen screen;

	EnterKeyListener(AddCharacterScreen s) {
		screen = s;
	}

	@Override
	public final boolean keyDown(InputEvent event, int keycode) {
		if (keycode == Input.Keys.ENTER || keycode == Input.Keys.NUMPAD_ENTER) {
			screen.stage.setKeyboardFocus(null);
			Gdx.input.setOnscreenKeyboardVisible(false);
			screen.submitForm();
			return true;
		}
		return false;
	}
}

/*
 * Stage-wide key handling. Escape and Back play sound 3 and slide the panel out before opening a
 * new MenuScreen. Enter and numpad Enter drop focus, hide the keyboard and submit the form. Both
 * cases return true to consume the key.
 */
package app.ui;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Input;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.InputListener;

final class ScreenKeyListener extends InputListener {
	final AddCharacterScreen screen;
	final ClientGame game;

	ScreenKeyListener(AddCharacterScreen s, ClientGame g) {
		screen = s;
		game = g;
	}

	@Override
	public final boolean keyDown(InputEvent event, int keycode) {
		if (keycode == Input.Keys.ESCAPE || keycode == Input.Keys.BACK) {
			AudioManager.playSound(3);
			screen.closeWithAnimation(() -> game.setScreen(new MenuScreen(game)));
			return true;
		}
		if (keycode == Input.Keys.ENTER || keycode == Input.Keys.NUMPAD_ENTER) {
			screen.stage.setKeyboardFocus(null);
			Gdx.input.setOnscreenKeyboardVisible(false);
			screen.submitForm();
			return true;
		}
		return false;
	}
}

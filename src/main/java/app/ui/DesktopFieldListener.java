/*
 * A click anywhere on a field's wrapper table gives that field keyboard focus, requests the
 * on-screen keyboard and puts the cursor after the last character, so clicks on the padding also
 * start editing.
 */
package app.ui;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.ui.TextField;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;

final class DesktopFieldListener extends ClickListener {
	final AddCharacterScreen screen;
	final TextField field;

	DesktopFieldListener(AddCharacterScreen s, TextField f) {
		screen = s;
		field = f;
	}

	@Override
	public final void clicked(InputEvent event, float x, float y) {
		screen.stage.setKeyboardFocus(field);
		Gdx.input.setOnscreenKeyboardVisible(true);
		field.setCursorPosition(field.getText().length());
	}
}

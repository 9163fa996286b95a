/*
 * A tap outside every text field clears keyboard focus and hides the on-screen keyboard.
 * makeTapToFocus attaches this listener to the panel and layout roots.
 */
package app.ui;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.ui.TextField;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;

final class OutsideTapListener extends ClickListener {
	final AddCharacterScreen screen;

	OutsideTapListener(AddCharacterScreen s) {
		screen = s;
	}

	@Override
	public final void clicked(InputEvent event, float x, float y) {
		// Taps on a text field or its wrapper keep the keyboard focus
		Actor a = event.getTarget();
		// Checks the target and every ancestor, so a tap on anything nested inside a wrapper still
		// counts as inside.
		while (a != null) {
			if (a instanceof TextField)
				return;
			if ("INPUT_WRAPPER".equals(a.getName()))
				return;
			a = a.getParent();
		}
		screen.stage.setKeyboardFocus(null);
		Gdx.input.setOnscreenKeyboardVisible(false);
	}
}

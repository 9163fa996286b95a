/*
 * A tap on the dimmed backdrop behind the panel clears field focus and hides the on-screen
 * keyboard; it does not close the screen.
 */
package app.ui;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;

final class DimmerTapListener extends ClickListener {
	final AddCharacterScreen screen;

	DimmerTapListener(AddCharacterScreen s) {
		screen = s;
	}

	@Override
	public final void clicked(InputEvent event, float x, float y) {
		screen.stage.setKeyboardFocus(null);
		Gdx.input.setOnscreenKeyboardVisible(false);
	}
}

/*
 * On each click it receives, clears keyboard focus on the owning options screen's stage and asks
 * the platform to hide the on-screen keyboard.
 */
package app.ui;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;

final class KeyboardDismissListener extends ClickListener {
	final OptionsScreen owner;

	KeyboardDismissListener(OptionsScreen owner) {
		this.owner = owner;
	}

	@Override
	public final void clicked(InputEvent event, float x, float y) {
		owner.stage.setKeyboardFocus(null);
		Gdx.input.setOnscreenKeyboardVisible(false);
	}
}

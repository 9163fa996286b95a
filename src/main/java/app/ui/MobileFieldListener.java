/*
 * Used on Android and iOS, where the field ignores touches. A tap on the wrapper hands the field
 * to Dialogs.bindKeyboard, along with a callback that runs submitForm.
 */
package app.ui;

import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.ui.TextField;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;

final class MobileFieldListener extends ClickListener {
	final TextField field;
	final AddCharacterScreen screen;

	MobileFieldListener(AddCharacterScreen s, TextField f) {
		screen = s;
		field = f;
	}

	@Override
	public final void clicked(InputEvent event, float x, float y) {
		Dialogs.bindKeyboard(
				screen.game,
				screen.stage,
				field,
				() -> screen.submitForm()
		);
	}
}

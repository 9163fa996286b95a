/*
 * Handles a change on the wide layout's back button: it plays sound 3 and slides the panel out,
 * then switches to a new MenuScreen.
 */
package app.ui;

import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.utils.ChangeListener;

final class BackButtonListener extends ChangeListener {
	final AddCharacterScreen screen;

	BackButtonListener(AddCharacterScreen s) {
		screen = s;
	}

	@Override
	public final void changed(ChangeListener.ChangeEvent ev, Actor a) {
		AudioManager.playSound(3);
		screen.closeWithAnimation(() -> screen.game.setScreen(new MenuScreen(screen.game)));
	}
}

/*
 * On a change event, plays sound 3 and calls the options screen's dismiss with a callback. When
 * the callback runs, it opens a new vocation selection screen built from the owner's game, login
 * listener and server connector.
 */
package app.ui;

import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.utils.ChangeListener;

final class MobileNewGameListener extends ChangeListener {
	final OptionsScreen owner;

	MobileNewGameListener(OptionsScreen owner) {
		this.owner = owner;
	}

	@Override public final void changed(ChangeEvent event, Actor actor) {
		AudioManager.playSound(3);
		owner.dismiss(() -> owner.game.setScreen(new VocationSelectScreen(owner.game, owner.loginListener, owner.serverConnector)));
	}
}

/*
 * Forwards each change event from the actor it is attached to on to the owning options screen's
 * submit method, and does nothing else.
 */
package app.ui;

import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.utils.ChangeListener;

final class StartGameListener extends ChangeListener {
	final OptionsScreen owner;

	StartGameListener(OptionsScreen owner) {
		this.owner = owner;
	}

	@Override
	public final void changed(ChangeEvent event, Actor actor) {
		owner.submit();
	}
}

/*
 * Passes any change event from the actor it is attached to straight to the screen's
 * confirmSelection, ignoring both the event and the actor.
 */
package app.ui;

import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.utils.ChangeListener;

/**
 * Confirm button alt listener: confirms the current selection.
 */
final class ResetAltListener extends ChangeListener {
    final VocationSelectScreen screen;

    ResetAltListener(VocationSelectScreen screen) {
        this.screen = screen;
    }

    @Override
    public void changed(ChangeEvent event, Actor actor) {
        screen.confirmSelection();
    }
}

/*
 * Reacts to a change event on its actor by calling the screen's confirmSelection; the event and
 * actor themselves are not used.
 */
package app.ui;

import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.utils.ChangeListener;

/**
 * Confirm button listener: confirms the current selection.
 */
final class ResetListener extends ChangeListener {
    final VocationSelectScreen screen;

    ResetListener(VocationSelectScreen screen) {
        this.screen = screen;
    }

    @Override
    public void changed(ChangeEvent event, Actor actor) {
        screen.confirmSelection();
    }
}

/*
 * Scene2D change listener that passes the string captured at construction, unchanged, to
 * PasswordScreen.toggleAutoSave each time its widget fires a change.
 */
package app.ui;

import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.utils.ChangeListener;

final class ApplyStringListener extends ChangeListener {
    final String value;
    final PasswordScreen screen;
    ApplyStringListener(PasswordScreen screen, String value) {
        this.screen = screen;
        this.value = value;
    }
    @Override
    public final void changed(ChangeEvent event, Actor actor) {
        screen.toggleAutoSave(value);
    }
}

/*
 * Selects the whole password field when Ctrl+A is pressed with either Control key, and reports
 * that key as handled.
 */
package app.ui;

import com.badlogic.gdx.Input.Keys;
import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.InputListener;

final class SelectAllKeyListener extends InputListener {
    final PasswordScreen owner;

    SelectAllKeyListener(PasswordScreen owner) {
        this.owner = owner;
    }

    @Override
    public final boolean keyDown(InputEvent event, int keycode) {
        // Ctrl+A selects the whole field
        boolean ctrl = Gdx.input.isKeyPressed(Keys.CONTROL_LEFT) || Gdx.input.isKeyPressed(Keys.CONTROL_RIGHT);
        // Control is read from the live key state, since this listener only receives the A key
        // event itself.
        if (ctrl && keycode == Keys.A) {
            owner.passwordField.selectAll();
            return true;
        }
        return false;
    }
}

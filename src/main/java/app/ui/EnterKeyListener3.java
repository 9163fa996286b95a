/*
 * Key handler on the password field that submits the form after clearing focus and hiding the
 * on-screen keyboard.
 */
package app.ui;

import com.badlogic.gdx.Input.Keys;
import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.InputListener;

final class EnterKeyListener3 extends InputListener {
    final PasswordScreen owner;

    EnterKeyListener3(PasswordScreen owner) {
        this.owner = owner;
    }

    @Override
    public final boolean keyDown(InputEvent event, int keycode) {
        // Enter or numpad Enter submits
        if (keycode == Keys.ENTER || keycode == Keys.NUMPAD_ENTER) {
            // Focus is dropped first, so the keyboard closes even when submit then stops on an
            // empty password or a repeat submission.
            owner.stage.setKeyboardFocus(null);
            Gdx.input.setOnscreenKeyboardVisible(false);
            owner.submit();
            return true;
        }
        return false;
    }
}

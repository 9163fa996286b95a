/*
 * Clears keyboard focus and hides the on-screen keyboard when a tap lands on the dialog or its
 * background but outside the password input.
 */
package app.ui;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.ui.TextField;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;

final class OutsideTapDismissListener extends ClickListener {
    final PasswordScreen owner;

    OutsideTapDismissListener(PasswordScreen owner) {
        this.owner = owner;
    }

    @Override
    public final void clicked(InputEvent event, float x, float y) {
        // Taps on the input field or its wrapper keep the keyboard open
        for (Actor a = event.getTarget(); a != null; a = a.getParent()) {
            if (a instanceof TextField) return;
            if ("INPUT_WRAPPER".equals(a.getName())) return;
        }
        owner.stage.setKeyboardFocus(null);
        Gdx.input.setOnscreenKeyboardVisible(false);
    }
}

/*
 * Treats key codes 66 and 160 as submit on the options screen: focus and the on-screen keyboard
 * are dropped before submit runs, and the key is reported as handled.
 */
package app.ui;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.InputListener;

final class EnterKeyListener2 extends InputListener {
    EnterKeyListener2(OptionsScreen registerScreen) {
        super();
        owner = registerScreen;
    }

    @Override
    public final boolean keyDown(InputEvent inputEvent, int i) {
        if (i == 66 || i == 160) {
            owner.stage.setKeyboardFocus(null);
            Gdx.input.setOnscreenKeyboardVisible(false);
            owner.submit();
            return true;
        } else {
            // Other keys return false so they stay unhandled by this listener.
            return false;
        }
    }

    OptionsScreen owner;
}

/*
 * Dismisses text input on the options screen: a click is traced up the actor tree and, unless it
 * landed in a text field or a wrapper, keyboard focus is cleared and the on-screen keyboard
 * hidden.
 */
package app.ui;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.ui.TextField;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;

final class ClickOutsideListener extends ClickListener {
    ClickOutsideListener(OptionsScreen registerScreen) {
        super();
        owner = registerScreen;
    }

    @Override
    public final void clicked(InputEvent inputEvent, float f, float f1) {
        // clicks on a text field or inside an input wrapper keep the focus
        Actor actor = inputEvent.getTarget();
        do {
            // A null actor means the walk went past the root without a match, so the loop exits
            // and the focus-clearing code runs.
            if (actor == null) break;
            if (!(actor instanceof TextField)) {
                if (!"INPUT_WRAPPER".equals(actor.getName()))
                    actor = actor.getParent();
                else
                    return;
            } else
                return;
        } while (true);
        owner.stage.setKeyboardFocus(null);
        Gdx.input.setOnscreenKeyboardVisible(false);
    }

    OptionsScreen owner;
}

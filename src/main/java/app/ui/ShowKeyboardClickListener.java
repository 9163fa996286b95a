/*
 * Mobile tap handler for the password wrapper: a tap outside the show/hide toggle passes the
 * field, the stage and the submit callback to Dialogs.bindKeyboard.
 */
package app.ui;

import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.ui.ImageButton;
import com.badlogic.gdx.scenes.scene2d.ui.TextField;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;

final class ShowKeyboardClickListener extends ClickListener {
    final TextField field;
    final Runnable onShown;
    final PasswordScreen owner;

    ShowKeyboardClickListener(PasswordScreen owner, TextField field, Runnable onShown) {
        this.owner = owner;
        this.field = field;
        this.onShown = onShown;
    }

    @Override
    public final void clicked(InputEvent event, float x, float y) {
        // The field itself ignores touches on mobile, so taps arrive here through the wrapper; the
        // toggle button and its image are excluded.
        if (event.getTarget() instanceof ImageButton) return;
        if (event.getTarget().getParent() instanceof ImageButton) return;
        Dialogs.bindKeyboard(owner.game, owner.stage, field, onShown);
    }
}

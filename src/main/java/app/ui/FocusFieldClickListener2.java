/*
 * Desktop click handler for the password field's wrapper: a click anywhere in the wrapper focuses
 * the field, asks for the on-screen keyboard and puts the cursor after the last character.
 */
package app.ui;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.ui.ImageButton;
import com.badlogic.gdx.scenes.scene2d.ui.TextField;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;

final class FocusFieldClickListener2 extends ClickListener {
    final TextField field;
    final PasswordScreen owner;

    FocusFieldClickListener2(PasswordScreen owner, TextField field) {
        this.owner = owner;
        this.field = field;
    }

    @Override
    public final void clicked(InputEvent event, float x, float y) {
        // The show/hide toggle is an ImageButton, so clicks on it or on its image are skipped here
        // and do not move focus.
        if (event.getTarget() instanceof ImageButton) return;
        if (event.getTarget().getParent() instanceof ImageButton) return;
        owner.stage.setKeyboardFocus(field);
        Gdx.input.setOnscreenKeyboardVisible(true);
        field.setCursorPosition(field.getText().length());
    }
}

/*
 * On click, gives keyboard focus to the bound text field, shows the on-screen keyboard and moves
 * the cursor to the end of the existing text.
 */
package app.ui;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.ui.TextField;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;

final class FocusFieldClickListener extends ClickListener {
    FocusFieldClickListener(OptionsScreen registerScreen, TextField textField) {
        super();
        owner = registerScreen;
        field = textField;
    }

    @Override
    public final void clicked(InputEvent inputEvent, float f, float f1) {
        owner.stage.setKeyboardFocus(field);
        Gdx.input.setOnscreenKeyboardVisible(true);
        // The cursor goes after the last character, for example position 5 for "hello", so typing
        // appends.
        field.setCursorPosition(field.getText().length());
    }

    TextField field;
    OptionsScreen owner;
}

/*
 * On click, passes the game, stage and bound text field to Dialogs.bindKeyboard, together with a
 * callback that submits the options screen.
 */
package app.ui;

import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.Stage;
import com.badlogic.gdx.scenes.scene2d.ui.TextField;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;

final class OpenInputDialogListener extends ClickListener {
    OpenInputDialogListener(OptionsScreen registerScreen, TextField textField) {
        super();
        owner = registerScreen;
        field = textField;
    }

    @Override
    public final void clicked(InputEvent inputEvent, float f, float f1) {
        ClientGame clientgame = owner.game;
        Stage stage = owner.stage;
        TextField textfield = field;
        OptionsScreen registerscreen = owner;
        // The lambda captures the screen instance held at click time, so submit runs on that
        // screen when the callback fires.
        Runnable runnable = () -> registerscreen.submit();
        Dialogs.bindKeyboard(clientgame, stage, textfield, runnable);
    }

    TextField field;
    OptionsScreen owner;
}

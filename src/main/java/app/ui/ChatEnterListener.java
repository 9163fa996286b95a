/*
 * Key handler for the chat input: Enter sends the field's current text through the owner, and
 * Ctrl+A selects all of it.
 */
package app.ui;

import com.badlogic.gdx.Input.Keys;
import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.InputListener;

final class ChatEnterListener extends InputListener {
    final DepotWindow owner;

    ChatEnterListener(DepotWindow owner) {
        this.owner = owner;
    }

    @Override
    public final boolean keyDown(InputEvent event, int keycode) {
        if (keycode == Keys.ENTER) {
            owner.sendInput(owner.inputField.getText());
            return true;
        }
        // Either Control key counts; returning false for other keys lets the field handle them
        // normally.
        boolean ctrlPressed = Gdx.input.isKeyPressed(Keys.CONTROL_LEFT) || Gdx.input.isKeyPressed(Keys.CONTROL_RIGHT);
        if (ctrlPressed && keycode == Keys.A) {
            owner.inputField.selectAll();
            return true;
        }
        return false;
    }
}

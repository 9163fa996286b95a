package app.ui;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.InputListener;

final class ChatEnterListener extends InputListener {
    final DepotWindow owner;

    ChatEnterListener(DepotWindow owner) {
        this.owner = owner;
    }

    /**
     * Enter sends the field's text. Ctrl+A, with either Control key, selects it all. Other keys
     * fall through to the field.
     */
    @Override
    public final boolean keyDown(InputEvent event, int keycode) {
        if (keycode == 66) {
            owner.sendInput(owner.inputField.getText());
            return true;
        }
        boolean ctrlPressed = Gdx.input.isKeyPressed(129) || Gdx.input.isKeyPressed(130);
        if (ctrlPressed && keycode == 29) {
            owner.inputField.selectAll();
            return true;
        }
        return false;
    }
}

package app.ui;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.InputListener;

final class SelectAllKeyListener extends InputListener {
    final PasswordScreen owner;

    SelectAllKeyListener(PasswordScreen owner) {
        this.owner = owner;
    }

    @Override
    public final boolean keyDown(InputEvent event, int keycode) {
        // Ctrl+A selects the whole field
        boolean ctrl = Gdx.input.isKeyPressed(129) || Gdx.input.isKeyPressed(130);
        if (ctrl && keycode == 29) {
            owner.passwordField.selectAll();
            return true;
        }
        return false;
    }
}

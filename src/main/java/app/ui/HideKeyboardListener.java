package app.ui;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;

/**
 * Remove o foco do teclado e esconde o teclado virtual ao clicar.
 */
final class HideKeyboardListener extends ClickListener {
    final PasswordScreen screen;
    HideKeyboardListener(PasswordScreen screen) {
        this.screen = screen;
    }
    /**
     * Clears stage keyboard focus first, then hides the on-screen keyboard, on every click.
     */
    @Override
    public final void clicked(InputEvent event, float x, float y) {
        screen.stage.setKeyboardFocus(null);
        Gdx.input.setOnscreenKeyboardVisible(false);
    }
}

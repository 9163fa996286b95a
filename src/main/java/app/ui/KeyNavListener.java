/*
 * Handles keys on the vocation selection screen. Escape or Back plays a sound and asks the screen
 * to hide its panel, with a callback that opens a new menu screen. Enter or Numpad Enter clears
 * stage keyboard focus, hides the on-screen keyboard and confirms the selection.
 */
package app.ui;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Input;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.InputListener;

/**
 * Keyboard navigation: Enter/Numpad Enter confirms, ESC/Back returns to menu.
 */
final class KeyNavListener extends InputListener {
    final VocationSelectScreen screen;
    final ClientGame game;

    KeyNavListener(VocationSelectScreen screen, ClientGame game) {
        this.screen = screen;
        this.game = game;
    }

    @Override
    public boolean keyDown(InputEvent event, int keyCode) {
        if (keyCode == Input.Keys.ESCAPE
                || keyCode == Input.Keys.BACK) {
            AudioManager.playSound(3);
            screen.hidePanel(() -> game.setScreen(new MenuScreen(game)));
            return true;
        }
        if (keyCode != Input.Keys.ENTER
                && keyCode != Input.Keys.NUMPAD_ENTER) {
            // Returning false leaves every other key unhandled, so other listeners still receive
            // it.
            return false;
        }
        // Dismiss the on-screen keyboard before confirming
        screen.stage.setKeyboardFocus(null);
        Gdx.input.setOnscreenKeyboardVisible(false);
        screen.confirmSelection();
        return true;
    }
}

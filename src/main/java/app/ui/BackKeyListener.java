/*
 * Handles the back keys on the password dialog's stage: it plays a sound, drops the login
 * connection when one was given, and slides the dialog out before switching to a fresh menu
 * screen.
 */
package app.ui;

import com.badlogic.gdx.Input.Keys;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.InputListener;

final class BackKeyListener extends InputListener {
    final LoginClient callback;
    final ClientGame game;
    final PasswordScreen screen;

    BackKeyListener(PasswordScreen screen, LoginClient callback, ClientGame game) {
        this.screen = screen;
        this.callback = callback;
        this.game = game;
    }

    @Override
    public final boolean keyDown(InputEvent event, int keycode) {
        // Escape or the Android back key
        if (keycode == Keys.ESCAPE || keycode == Keys.BACK) {
            AudioManager.playSound(3);
            if (callback != null) callback.disconnect();
            // The screen change is passed to dismiss, so it runs only after the slide-out
            // animation has finished.
            screen.dismiss(() -> game.setScreen(new MenuScreen(game)));
            return true;
        }
        return false;
    }
}

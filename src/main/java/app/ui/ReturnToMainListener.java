/*
 * On change, plays sound 3 and cancels the password screen's callback if one is set. It then calls
 * dismiss with a runnable that sets a new MenuScreen on the game.
 */
package app.ui;

import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.utils.ChangeListener;

final class ReturnToMainListener extends ChangeListener {
    final PasswordScreen screen;
    ReturnToMainListener(PasswordScreen screen) {
        this.screen = screen;
    }
    @Override
    public final void changed(ChangeEvent event, Actor actor) {
        AudioManager.playSound(3);
        if (screen.callback != null) screen.callback.cancel();
        screen.dismiss(() -> screen.game.setScreen(new MenuScreen(screen.game)));
    }
}

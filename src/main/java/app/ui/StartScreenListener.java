/*
 * Plays sound 3 on a change event, then hands hidePanel a callback that switches the screen's game
 * to a new MenuScreen.
 */
package app.ui;

import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.utils.ChangeListener;

/**
 * Back button listener: return to menu.
 */
final class StartScreenListener extends ChangeListener {
    final VocationSelectScreen screen;

    StartScreenListener(VocationSelectScreen screen) {
        this.screen = screen;
    }

    @Override
    public void changed(ChangeEvent event, Actor actor) {
        AudioManager.playSound(3);
        screen.hidePanel(() -> screen.game.setScreen(new MenuScreen(screen.game)));
    }
}

/*
 * On a change event, plays sound 3 and asks the screen to hide its panel, passing a callback that
 * sets a new MenuScreen for the same game.
 */
package app.ui;

import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.utils.ChangeListener;

/**
 * Back button alt listener: return to menu.
 */
final class StartScreenAltListener extends ChangeListener {
    final VocationSelectScreen screen;

    StartScreenAltListener(VocationSelectScreen screen) {
        this.screen = screen;
    }

    @Override
    public void changed(ChangeEvent event, Actor actor) {
        AudioManager.playSound(3);
        screen.hidePanel(() -> screen.game.setScreen(new MenuScreen(screen.game)));
    }
}

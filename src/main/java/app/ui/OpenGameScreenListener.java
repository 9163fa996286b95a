/*
 * On any change event, plays a sound and closes the character screen with its animation, passing a
 * callback that switches the game to a new menu screen.
 */
package app.ui;

import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.utils.ChangeListener;

final class OpenGameScreenListener extends ChangeListener {
    OpenGameScreenListener(AddCharacterScreen addCharacterScreen) {
        super();
        screen = addCharacterScreen;
    }

    @Override
    public final void changed(ChangeListener.ChangeEvent changeEvent, Actor actor) {
        AudioManager.playSound(3);
        screen.closeWithAnimation(() -> screen.game.setScreen(new MenuScreen(screen.game)));
    }

    AddCharacterScreen screen;
}

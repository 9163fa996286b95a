/*
 * Turns each change event on its actor into a submitForm call on the character screen it was built
 * with, ignoring which actor fired the event.
 */
package app.ui;

import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.utils.ChangeListener;

final class ChangeRefreshListenerB extends ChangeListener {
    ChangeRefreshListenerB(AddCharacterScreen addCharacterScreen) {
        super();
        screen = addCharacterScreen;
    }

    @Override
    public final void changed(ChangeListener.ChangeEvent changeEvent, Actor actor) {
        screen.submitForm();
    }

    AddCharacterScreen screen;
}

/*
 * On each change event, refreshes the prompt visibility and the input style of the window.
 */
package app.ui;

import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.utils.ChangeListener;

/** Mudança no campo. */
final class NameFieldKeyListener extends ChangeListener {
    final DepotWindow window;
    NameFieldKeyListener(DepotWindow w){ this.window=w; }
    @Override public void changed(ChangeEvent event, Actor actor){ window.updatePromptVisibility(); window.updateInputStyle(); }
}

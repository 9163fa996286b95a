/*
 * Click handler that toggles the owner's minimap, with a click sound.
 */
package app.ui;

import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;

final class LeftClickListener extends ClickListener {
    final DepotWindow owner;

    LeftClickListener(DepotWindow owner) {
        this.owner = owner;
    }

    @Override
    public final void clicked(InputEvent event, float x, float y) {
        // Button 0 is the primary button; other mouse buttons are ignored without a sound.
        if (event.getButton() != 0) return;
        AudioManager.playSound(3);
        owner.toggleMinimap();
    }
}

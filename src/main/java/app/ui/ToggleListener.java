/*
 * Click handler that toggles the owner's text input: it deactivates input when the input stack is
 * visible and activates it otherwise, with a click sound either way.
 */
package app.ui;

import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;

final class ToggleListener extends ClickListener {
    final DepotWindow owner;

    ToggleListener(DepotWindow owner) {
        this.owner = owner;
    }

    @Override
    public final void clicked(InputEvent event, float x, float y) {
        Actor target = event.getTarget();
        // Clicks landing inside the input stack, the field, the button scroll pane or the private
        // panel are ignored, so using those controls does not toggle input.
        if (DepotWindow.isDescendant(target, owner.inputStack)) return;
        if (DepotWindow.isDescendant(target, owner.inputField)) return;
        if (target.isDescendantOf(owner.buttonScroll)) return;
        if (DepotWindow.isDescendant(target, owner.privatePanel)) return;
        if (owner.inputStack.isVisible()) {
            AudioManager.playSound(3);
            owner.deactivateInput();
        } else {
            AudioManager.playSound(3);
            owner.activateInput();
        }
    }
}

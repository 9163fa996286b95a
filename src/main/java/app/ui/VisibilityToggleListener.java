/*
 * Click handler that shows the chat when chatPanel2 is hidden and hides it otherwise, going by the
 * panel's current visibility rather than a stored flag.
 */
package app.ui;

import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;

final class VisibilityToggleListener extends ClickListener {
    final DepotWindow owner;

    VisibilityToggleListener(DepotWindow owner) {
        this.owner = owner;
    }

    @Override
    public final void clicked(InputEvent event, float x, float y) {
        if (!owner.chatPanel2.isVisible()) {
            owner.showChat();
        } else {
            owner.hideChat();
        }
    }
}

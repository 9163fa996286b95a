/*
 * Touch handler that first closes an open popup menu; otherwise, on a click, it sends an action
 * request when the owner is neither locked nor shown.
 */
package app.ui;

import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;

final class TouchDownListener extends ClickListener {
    final DepotWindow owner;

    TouchDownListener(DepotWindow owner) {
        this.owner = owner;
    }

    @Override
    public final boolean touchDown(InputEvent event, float x, float y, int pointer, int button) {
        if (owner.menuGroup != null) {
            owner.hidePopup();
            // Returning without calling super swallows this touch for ClickListener, so closing
            // the menu never also counts as a click.
            return true;
        }
        return super.touchDown(event, x, y, pointer, button);
    }

    @Override
    public final void clicked(InputEvent event, float x, float y) {
        if (owner.locked || owner.isShown()) return;
        AudioManager.playSound(3);
        owner.connection.sendAction(0, 118);
    }
}

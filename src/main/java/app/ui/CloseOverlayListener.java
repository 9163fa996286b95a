/*
 * Click handler that hides the overlay group, clears the owner's expanded flag and then leaves the
 * shop.
 */
package app.ui;

import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;

final class CloseOverlayListener extends ClickListener {
    final DepotWindow owner;

    CloseOverlayListener(DepotWindow owner) {
        this.owner = owner;
    }

    @Override
    public final void clicked(InputEvent event, float x, float y) {
        owner.overlayGroup.setVisible(false);
        owner.expanded = false;
        owner.leaveShop();
    }
}

/*
 * Makes a click on the attached actor ask the shop screen to leave, through the same call the Back
 * key uses when no dialog is open.
 */
package app.ui;

import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;

final class CloseClickListener extends ClickListener {
    final OutfitShop screen;

    CloseClickListener(OutfitShop screen) {
        this.screen = screen;
    }

    @Override
    public final void clicked(InputEvent event, float x, float y) {
        // The click position and event are ignored, so a click anywhere on the actor has the same
        // effect.
        screen.requestLeave();
    }
}

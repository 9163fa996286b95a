/*
 * Hides the outfit panel's dialog when the attached actor is clicked, by handing the panel to the
 * shop's static reset method.
 */
package app.ui;

import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;

/** Closes the given panel when clicked. */
final class ItemClickListener extends ClickListener {
    final OutfitShop screen;
    final OutfitPanel panel;

    ItemClickListener(OutfitShop screen, OutfitPanel panel) {
        this.screen = screen;
        this.panel = panel;
    }

    @Override
    public final void clicked(InputEvent event, float x, float y) {
        // This is the same reset the Escape or Back key runs when the panel's dialog table is
        // visible.
        OutfitShop.resetToMain(panel);
    }
}

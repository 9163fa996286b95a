/*
 * Turns a click on an option cell into a call on the shop screen, passing the panel and the slot
 * index and key captured when the listener was built.
 */
package app.ui;

import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;

/** Option cell click — opens the items panel. */
final class OptionClickListener extends ClickListener {
    final OutfitShop screen;
    final OutfitPanel panel;
    /**
     * Index and key are fixed per listener, so each option cell needs its own instance.
     */
    final int index;
    final String key;

    OptionClickListener(OutfitShop screen, OutfitPanel panel, int index, String key) {
        this.screen = screen;
        this.panel = panel;
        this.index = index;
        this.key = key;
    }

    @Override
    public final void clicked(InputEvent event, float x, float y) {
        screen.selectSlot(panel, index, key);
    }
}

/*
 * Flips the slotSelected flag for its slot index on each click, refreshes that slot's image and
 * lays the panel out again at the stage size.
 */
package app.ui;

import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.Stage;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;

final class ToggleCellClickListener extends ClickListener {
    ToggleCellClickListener(ChatPanel layoutEditable, int i, Stage stage) {
        super();
        owner = layoutEditable;
        index = i;
        this.stage = stage;
    }

    @Override
    public final void clicked(InputEvent inputEvent, float f, float f2) {
        // The index must be within the bounds of slotSelected; a second click restores the
        // original value.
        owner.slotSelected[index] = !owner.slotSelected[index];
        owner.refreshSlotImage(index);
        owner.layoutPanel(stage.getWidth(), stage.getHeight());
    }

    int index;
    ChatPanel owner;
    Stage stage;
}

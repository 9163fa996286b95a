/*
 * Left-click handler that moves a depot item into the first free backpack position, or shows a
 * translated notice when no position is free.
 */
package app.ui;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;

final class DepotTakeListener extends ClickListener {
    /**
     * Zero-based index into slotLocked and slotItemIds; moveItem receives it as slot + 1.
     */
    final int slot;
    final DepotWindow owner;

    DepotTakeListener(DepotWindow owner, int slot) {
        this.owner = owner;
        this.slot = slot;
    }

    @Override
    public final void clicked(InputEvent event, float x, float y) {
        if (owner.slotLocked[slot]) return;
        if (owner.slotItemIds[slot] == 0) return;
        // Only button 0, the primary button, proceeds; locked or empty slots were already ignored
        // above.
        if (event.getButton() != 0) return;
        int freePos = owner.findEmptySlot();
        // findEmptySlot returns 0 when no position is free.
        if (freePos == 0) {
            String noSpace = Assets.translate(owner.config.language, "id_no_free_backpack_position_found");
            owner.connection.showNotice(noSpace);
            return;
        }
        try {
            owner.connection.moveItem(slot + 1, freePos);
        } catch (Exception e) {
            Gdx.app.error("Depot", "RequestTakeDepotItem", e);
        }
    }
}

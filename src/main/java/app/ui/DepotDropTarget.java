/*
 * Drop target for one slot. During a drag it accepts the payload only when its own slot is empty
 * and the dragged entry is unlocked and holds an item; on drop it asks the connection to move the
 * item from the dragged slot to this one. Payloads may carry a plain Integer index or a
 * DepotItemPayload.
 */
package app.ui;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.utils.DragAndDrop;

final class DepotDropTarget extends DragAndDrop.Target {
    final DepotWindow owner;
    /**
     * One-based slot number of this target.
     */
    final int slot;

    DepotDropTarget(DepotWindow owner, Actor actor, int slot) {
        super(actor);
        this.owner = owner;
        this.slot = slot;
    }

    @Override
    public final boolean drag(DragAndDrop.Source source, DragAndDrop.Payload payload, float x, float y, int pointer) {
        if (!owner.isShown()) return false;
        // Emptiness of the target is judged from slotIds, while the dragged entry is checked
        // against slotLocked and slotItemIds.
        boolean freeTarget = owner.slotIds[slot - 1] == 0;
        if (payload == null) return false;
        Object obj = payload.getObject();
        Integer draggedIndex = null;
        if (obj instanceof Integer) {
            draggedIndex = (Integer) obj;
        } else if (obj instanceof DepotItemPayload) {
            DepotItemPayload state = (DepotItemPayload) obj;
            // A DepotItemPayload whose active flag is false is refused at once.
            if (!state.active) return false;
            draggedIndex = state.index;
        }
        boolean hasDepotItem = false;
        // The index must lie in 1..extraButtons.length; an index of 0, a negative index or an
        // unknown payload type leaves hasDepotItem false.
        if (draggedIndex != null && draggedIndex > 0 && draggedIndex <= owner.extraButtons.length) {
            hasDepotItem = !owner.slotLocked[draggedIndex - 1] && owner.slotItemIds[draggedIndex - 1] != 0;
        }
        return freeTarget && hasDepotItem;
    }

    @Override
    public final void drop(DragAndDrop.Source source, DragAndDrop.Payload payload, float x, float y, int pointer) {
        // DragAndDrop calls drop only after drag returned true, so the checks above are not
        // repeated here.
        if (payload == null) return;
        Object obj = payload.getObject();
        int sourceSlot;
        if (obj instanceof Integer) {
            sourceSlot = (Integer) obj;
        } else if (obj instanceof DepotItemPayload) {
            sourceSlot = ((DepotItemPayload) obj).index;
        } else {
            return;
        }
        // Send failures are logged, so the drop still ends normally.
        try {
            owner.connection.moveItem(sourceSlot, this.slot);
        } catch (Exception e) {
            Gdx.app.error("Depot/DnD", "RequestTakeDepotItem falhou", e);
        }
    }
}

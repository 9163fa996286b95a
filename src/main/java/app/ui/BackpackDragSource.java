/*
 * Drag source for a backpack slot. When a drag begins on an occupied slot of the shown window, it
 * builds a payload naming the slot, attaches an icon of the item and sets the owner's dragging
 * flag, which dragStop clears again. What happens on drop is up to the DragAndDrop targets that
 * receive the payload.
 */
package app.ui;

import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.badlogic.gdx.scenes.scene2d.utils.DragAndDrop;
import com.badlogic.gdx.scenes.scene2d.utils.TextureRegionDrawable;
import com.badlogic.gdx.utils.Scaling;

final class BackpackDragSource extends DragAndDrop.Source {
    /**
     * One-based slot number; slotIds is read at slot - 1.
     */
    final int slot;
    final DepotWindow owner;

    BackpackDragSource(DepotWindow owner, Actor actor, int slot) {
        super(actor);
        this.owner = owner;
        this.slot = slot;
    }

    @Override
    public final DragAndDrop.Payload dragStart(InputEvent event, float x, float y, int pointer) {
        // Returning null refuses the drag, so nothing starts while the window is hidden or the
        // slot holds item id 0.
        if (!owner.isShown() || owner.slotIds[slot - 1] == 0) return null;
        DragAndDrop.Payload payload = new DragAndDrop.Payload();
        payload.setObject(new DepotItemPayload(false, slot));
        float baseSize = owner.config.tileSize;
        int itemId = owner.slotIds[slot - 1];
        TextureRegion itemRegion = null;
        AnimatedItem animated;
        if (Assets.itemLoaderInstance != null && (animated = Assets.itemLoaderInstance.getItem(itemId)) != null) {
            itemRegion = animated.getFrame(0f);
        }
        // Without a loaded item frame, the icon falls back to the owner's button drawable at the
        // tile size.
        float iconWidth = itemRegion != null ? itemRegion.getRegionWidth() : baseSize;
        float iconHeight = itemRegion != null ? itemRegion.getRegionHeight() : baseSize;
        Image dragIcon = new Image(itemRegion != null ? new TextureRegionDrawable(itemRegion) : owner.buttonDrawable);
        dragIcon.setScaling(Scaling.none);
        dragIcon.setSize(iconWidth, iconHeight);
        payload.setDragActor(dragIcon);
        // The offsets center the icon on the tile under the pointer: with tile 32, icon 24 and
        // touch x 10, offsetX is -(10 - 4) = -6.
        float offsetX = -(x - (baseSize - iconWidth) * 0.5f);
        float offsetY = -(y - (baseSize - iconHeight) * 0.5f);
        owner.dragAndDrop.setDragActorPosition(offsetX, offsetY);
        owner.dragging = true;
        return payload;
    }

    @Override
    public final void dragStop(InputEvent event, float x, float y, int pointer, DragAndDrop.Payload payload, DragAndDrop.Target target) {
        // Runs whether or not the drop landed on a target, so the flag never stays set after a
        // drag ends.
        owner.dragging = false;
    }
}

/*
 * Drag source for a depot slot. Like the backpack source, it refuses drags while the window is
 * hidden or the slot is empty, and otherwise hands DragAndDrop a payload naming the slot plus an
 * item icon. It leaves the owner's dragging flag alone and keeps the default dragStop.
 */
package app.ui;

import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.badlogic.gdx.scenes.scene2d.utils.DragAndDrop;
import com.badlogic.gdx.scenes.scene2d.utils.TextureRegionDrawable;
import com.badlogic.gdx.utils.Scaling;

final class DepotDragSource extends DragAndDrop.Source {
    final int slot;
    final DepotWindow owner;

    DepotDragSource(DepotWindow owner, Actor actor, int slot) {
        super(actor);
        this.owner = owner;
        this.slot = slot;
    }

    @Override
    public final DragAndDrop.Payload dragStart(InputEvent event, float x, float y, int pointer) {
        // slot is one-based; an id of 0 in slotIds means the slot is empty, and a null return
        // means no drag starts.
        if (!owner.isShown() || owner.slotIds[slot - 1] == 0) return null;
        DragAndDrop.Payload payload = new DragAndDrop.Payload();
        payload.setObject(new DepotItemPayload(false, slot));
        float baseSize = owner.config.tileSize;
        int itemId = owner.slotIds[slot - 1];
        TextureRegion itemRegion = null;
        AnimatedItem animated;
        // The icon is the first frame of the item's animation, read at time 0, when the loader
        // knows the item.
        if (Assets.itemLoaderInstance != null && (animated = Assets.itemLoaderInstance.getItem(itemId)) != null) {
            itemRegion = animated.getFrame(0f);
        }
        float iconWidth = itemRegion != null ? itemRegion.getRegionWidth() : baseSize;
        float iconHeight = itemRegion != null ? itemRegion.getRegionHeight() : baseSize;
        Image dragIcon = new Image(itemRegion != null ? new TextureRegionDrawable(itemRegion) : owner.buttonDrawable);
        dragIcon.setScaling(Scaling.none);
        dragIcon.setSize(iconWidth, iconHeight);
        payload.setDragActor(dragIcon);
        // With an icon the size of the tile, the offsets are just -x and -y, so the icon stays
        // where it was grabbed; smaller icons shift by half the size difference.
        float offsetX = -(x - (baseSize - iconWidth) * 0.5f);
        float offsetY = -(y - (baseSize - iconHeight) * 0.5f);
        owner.dragAndDrop.setDragActorPosition(offsetX, offsetY);
        return payload;
    }
}

/*
 * Starts a drag from an occupied, unlocked depot slot while the window is shown, carrying a
 * DepotItemPayload flagged true with the item index. The drag image is the item's first animation
 * frame at native size, or the window's button drawable at tile size when no icon is available.
 */
package app.ui;

import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.badlogic.gdx.scenes.scene2d.utils.DragAndDrop;
import com.badlogic.gdx.scenes.scene2d.utils.TextureRegionDrawable;
import com.badlogic.gdx.utils.Scaling;

/** Origem de arrasto de um item de um slot do depósito. */
final class DepotDragSource2 extends DragAndDrop.Source {
    final DepotWindow window; final int slotIndex; final int itemIndex;
    DepotDragSource2(DepotWindow w, Actor a, int slotIndex, int itemIndex) { super(a); this.window = w; this.slotIndex = slotIndex; this.itemIndex = itemIndex; }
    @Override public DragAndDrop.Payload dragStart(InputEvent e, float x, float y, int pointer) {
        // Each null return refuses the drag: a hidden window, a locked slot, a missing id array or
        // an id of 0 all mean there is nothing to move.
        if (!window.isShown()) return null; if (window.slotLocked!=null && window.slotLocked[slotIndex]) return null; int itemId = (window.slotItemIds!=null)? window.slotItemIds[slotIndex]:0; if (itemId==0) return null;
        DragAndDrop.Payload p = new DragAndDrop.Payload(); p.setObject(new DepotItemPayload(true, itemIndex));
        float slot = window.config.tileSize;
        AnimatedItem icon = (Assets.itemLoaderInstance!=null)? Assets.itemLoaderInstance.getItem(itemId) : null;
        TextureRegion reg = icon!=null? icon.getFrame(0f) : null;
        float w = (reg!=null? reg.getRegionWidth(): slot), h = (reg!=null? reg.getRegionHeight(): slot);
        Image img = new Image(reg!=null? new TextureRegionDrawable(reg): window.buttonDrawable);
        img.setScaling(Scaling.none); img.setSize(w, h); p.setDragActor(img);
        // The offsets keep the icon centred in the slot under the grab point: with tileSize 32, a
        // 16-pixel icon and a grab at x=10, ax = -(10 - 8) = -2.
        float ax=-(x - (slot - w)*0.5f); float ay=-(y - (slot - h)*0.5f); window.dragAndDrop.setDragActorPosition(ax, ay);
        return p;
    }
}

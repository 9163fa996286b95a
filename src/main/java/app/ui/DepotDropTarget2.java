/*
 * Accepts a drop onto an empty, unlocked depot slot only while the window is shown, and only for a
 * DepotItemPayload whose active flag is false, which DepotDragSource2 never produces. A drop asks
 * the connection to store the payload's item index at this target's depotIndex.
 */
package app.ui;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.utils.DragAndDrop;

/** Alvo de drop de um slot do depósito; aceita itens que não vieram do próprio depósito. */
final class DepotDropTarget2 extends DragAndDrop.Target {
    final DepotWindow window; final int slotIndex; final int depotIndex;
    DepotDropTarget2(DepotWindow w, Actor a, int slotIndex, int depotIndex) { super(a); this.window = w; this.slotIndex = slotIndex; this.depotIndex = depotIndex; }
    @Override public boolean drag(DragAndDrop.Source s, DragAndDrop.Payload p, float x, float y, int pointer) {
        if (!window.isShown()) return false;
// A null slotItemIds array counts as not empty, so the slot refuses the drop.
if (p==null||!(p.getObject() instanceof DepotItemPayload)) return false; if(((DepotItemPayload)p.getObject()).active) return false; boolean locked=window.slotLocked!=null&&window.slotLocked[slotIndex]; boolean empty=(window.slotItemIds!=null)&&(window.slotItemIds[slotIndex]==0); return !locked && empty; }
    @Override public void drop(DragAndDrop.Source src, DragAndDrop.Payload p, float x, float y, int pointer) { 
        // Failures of the store request are logged and not rethrown, so the drag still ends
        // normally.
        DepotItemPayload data=(DepotItemPayload)p.getObject(); try{ window.connection.requestStoreDepotItem(data.index, depotIndex); }catch(Exception e){ Gdx.app.error("Depot/DnD","RequestStoreDepotItem falhou", e); } }
}

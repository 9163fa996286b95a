/*
 * Handles the drag handle of one row. Pressing selects the row and dims the handle. Dragging moves
 * the screen's selected overlay and reports the pointer height. Releasing restores the handle and
 * finishes the reorder. Drag and release act only while the screen is busy with pressedIndex equal
 * to this row, and only the first pointer is handled.
 */
package app.ui;

import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.InputListener;
import com.badlogic.gdx.scenes.scene2d.ui.Button;
import com.badlogic.gdx.scenes.scene2d.ui.Image;

final class DragReorderListener extends InputListener {
   final Image dragHandle;
   final int index;
   final Button button;
   final MenuScreen list;

   DragReorderListener(MenuScreen list, Image dragHandle, int index, Button button) {
      this.list = list;
      this.dragHandle = dragHandle;
      this.index = index;
      this.button = button;
   }

   @Override
   public final boolean touchDown(InputEvent event, float x, float y, int pointer, int mouseButton) {
      // Returning false for other pointers means scene2d sends them no drag or up events. For the
      // first pointer, stop() ends the propagation of the press.
      if (pointer != 0) {
         return false;
      } else {
         event.stop();
         this.dragHandle.setColor(1.0F, 1.0F, 1.0F, 0.25F);
         if (!this.list.busy) {
            // The row is selected only when no other operation is running.
            this.list.selectWorld(this.index, this.button);
         }

         return true;
      }
   }

   @Override
   public final void touchDragged(InputEvent event, float x, float y, int pointer) {
      if (pointer == 0 && this.list.busy && this.list.pressedIndex == this.index) {
         if (this.list.selectedOverlay != null && this.list.worldScroll != null) {
            MenuScreen screen = this.list;
            screen.tmpPos.set(0.0F, 0.0F);
            screen.worldScroll.localToStageCoordinates(screen.tmpPos);
            float scrollBottom = screen.tmpPos.y;
            float scrollHeight = screen.worldScroll.getHeight();
            float overlayHeight = screen.selectedOverlay.getHeight();
            // keep the dragged overlay inside the scroll pane
            float overlayY = Math.max(scrollBottom, Math.min(scrollBottom + scrollHeight - overlayHeight, event.getStageY() - overlayHeight * 0.5F));
            screen.selectedOverlay.setY(overlayY);
         } else if (this.list.selectedOverlay != null) {
            this.list.selectedOverlay.setY(event.getStageY() - this.list.selectedOverlay.getHeight() * 0.5F);
         }

         // updateDragOverlap gets the raw pointer Y, not the clamped overlay position.
         float stageY = event.getStageY();
         this.list.updateDragOverlap(stageY);
      }
   }

   @Override
   public final void touchUp(InputEvent event, float x, float y, int pointer, int mouseButton) {
      if (pointer == 0) {
         // The alpha goes back to 0.55 on every first-pointer release, even when no reorder was in
         // progress.
         this.dragHandle.setColor(1.0F, 1.0F, 1.0F, 0.55F);
         if (this.list.busy && this.list.pressedIndex == this.index) {
            this.list.finishReorder();
         }

      }
   }
}

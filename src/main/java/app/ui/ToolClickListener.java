/*
 * Handles taps, long presses and right clicks on one DepotWindow slot. A left press schedules a
 * 0.6 s delayed action on the target actor that fires onLongPress unless the pointer lifts or
 * drags more than 20 units first. A plain click either stores the item, while owner.isShown() is
 * true, or uses or takes it; a long press or right click opens a popup instead. longPressed keeps
 * a finished long press from also counting as a click.
 */
package app.ui;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.scenes.scene2d.Action;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.actions.Actions;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;

final class ToolClickListener extends ClickListener {
   final DepotWindow owner;
   /**
    * Storage slots start at 101 and others at 1: slotIndex 101 maps to extraItems[0], and
    * slotIndex 1 maps to slotIds[0].
    */
   private final int slotIndex;
   private final boolean storage;
   private final Actor target;
   private boolean longPressed = false;
   /**
    * Where the left press began, in listener-local coordinates, for the drag-distance check.
    */
   private final Vector2 pressPoint = new Vector2();
   /**
    * Pending long-press timer; touchUp and large drags remove it.
    */
   private Action pressAction;

   public ToolClickListener(DepotWindow owner, int slotIndex, boolean storage, Actor target) {
      super();
      this.owner = owner;
      this.slotIndex = slotIndex;
      this.storage = storage;
      this.target = target;
   }

   /**
    * Only a left press resets longPressed, so the flag set by the last long press stays until the
    * next left press.
    */
   public final boolean touchDown(InputEvent event, float x, float y, int pointer, int button) {
      if(button == 0) {
         this.longPressed = false;
      }

      if(this.owner.isShown()) {
         return super.touchDown(event, x, y, pointer, button);
      } else if(this.owner.menuGroup != null) {
         this.owner.hidePopup();
         return true;
      } else if(button == 1) {
         this.onLongPress();
         return true;
      } else {
         if(button == 0) {
            this.pressPoint.set(x, y);
            // Removes a timer left by an earlier press so only one is ever pending.
            if(this.pressAction != null) {
               this.target.removeAction(this.pressAction);
            }

            this.pressAction = Actions.sequence(Actions.delay(0.6F), Actions.run(() -> {
               this.longPressed = true;
               this.onLongPress();
            }));
            this.target.addAction(this.pressAction);
         }

         return super.touchDown(event, x, y, pointer, button);
      }
   }

   public final void touchDragged(InputEvent event, float x, float y, int pointer) {
      // Moving more than 20 units from the press point cancels the long press. Once it has fired,
      // the check is skipped.
      if(this.pressAction != null && !this.longPressed && Vector2.dst(this.pressPoint.x, this.pressPoint.y, x, y) > 20.0F) {
         this.target.removeAction(this.pressAction);
         this.pressAction = null;
      }

      super.touchDragged(event, x, y, pointer);
   }

   public final void touchUp(InputEvent event, float x, float y, int pointer, int button) {
      if(this.pressAction != null) {
         this.target.removeAction(this.pressAction);
         this.pressAction = null;
      }

      super.touchUp(event, x, y, pointer, button);
   }

   public final void clicked(InputEvent event, float x, float y) {
      // A press that already fired the long-press action is not treated as a click.
      if(!this.longPressed) {
         if(this.owner.menuGroup != null || event.getButton() == 1) {
            return;
         }

         if(this.owner.isShown()) {
            if(!this.owner.switchPending && event.getButton() == 0) {
               // Same slot-to-array index mapping as in onLongPress and canUseSlot.
               int itemIndex = this.storage?this.slotIndex - 101:this.slotIndex - 1;
               if(this.canUseSlot(itemIndex)) {
                  int targetSlot = this.owner.findTargetSlot();
                  // 0 from findTargetSlot means no free depot position, so the user gets a message
                  // instead of a store request.
                  if(targetSlot != 0) {
                     try {
                        this.owner.connection.storeItem(this.slotIndex, targetSlot);
                     } catch (Exception e) {
                        Gdx.app.error("Depot", "Store fail", e);
                     }
                  } else {
                     this.owner.connection.showMessage(Assets.translate(this.owner.config.language, "id_no_free_depot_position_found"));
                  }
               }
            }
         } else {
            int itemIndex = this.storage?this.slotIndex - 101:this.slotIndex - 1;
            if(this.canUseSlot(itemIndex)) {
               // On mobile with tapToUse off, a tap opens the slot popup instead of using the
               // item.
               if(Assets.isMobilePlatform() && !this.owner.config.tapToUse) {
                  this.onLongPress();
                  return;
               }

               try {
                  this.owner.connection.useItem(this.slotIndex);
               } catch (Exception e) {
                  Gdx.app.error("GameUI", "UseItem: " + this.slotIndex, e);
               }
            } else if(this.storage || this.owner.hasUnit()) {
               try {
                  this.owner.connection.requestTake(this.slotIndex);
               } catch (Exception e) {
                  Gdx.app.error("GameUI", "RequestTake: " + this.slotIndex, e);
               }
            }
         }

      }
   }

   /**
    * Anchors the popup at the target's bottom-left corner in stage coordinates. A filled slot gets
    * the slot popup; an empty storage slot requests a take; an empty other slot gets the plain
    * popup only when the owner has a unit.
    */
   private void onLongPress() {
      Vector2 stagePos = this.target.localToStageCoordinates(new Vector2(0.0F, 0.0F));
      int itemIndex = this.storage?this.slotIndex - 101:this.slotIndex - 1;
      if(this.canUseSlot(itemIndex)) {
         this.owner.showSlotPopup(this.slotIndex, stagePos.x, stagePos.y);
      } else if(this.storage) {
         try {
            this.owner.connection.requestTake(this.slotIndex);
         } catch (Exception e) {
            Gdx.app.error("GameUI", "RequestTake: " + this.slotIndex, e);
         }
      } else if(this.owner.hasUnit()) {
         this.owner.showPlainPopup(this.slotIndex, stagePos.x, stagePos.y);
      }

   }

   /**
    * True only for an in-range index whose id is non-zero; zero marks an empty slot.
    */
   private boolean canUseSlot(int index) {
      if(this.storage) {
         return index >= 0 && index < this.owner.extraItems.length && this.owner.extraItems[index] != 0;
      } else {
         return index >= 0 && index < this.owner.slotIds.length && this.owner.slotIds[index] != 0;
      }
   }
}

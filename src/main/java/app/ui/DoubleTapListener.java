/*
 * Selects a row when the pointer is released and opens it when it is tapped again quickly. touchUp
 * marks this row selected, re-checks the row buttons so that only the selected one is checked,
 * refreshes the play button, and compares the current time with tapTimes[0]. tapTimes is a
 * one-element array passed in by the caller, and it keeps the last tap time between events.
 */
package app.ui;

import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.InputListener;
import com.badlogic.gdx.scenes.scene2d.ui.Button;

final class DoubleTapListener extends InputListener {
   final int index;
   final long[] tapTimes;
   final MenuScreen list;

   DoubleTapListener(MenuScreen list, int index, long[] tapTimes) {
      this.list = list;
      this.index = index;
      this.tapTimes = tapTimes;
   }

   @Override
   public final boolean touchDown(InputEvent event, float x, float y, int pointer, int button) {
      // Accepting the first pointer's press is what makes scene2d deliver the matching touchUp to
      // this listener.
      return pointer == 0;
   }

   @Override
   public final void touchUp(InputEvent event, float x, float y, int pointer, int button) {
      if (pointer == 0 && !this.list.busy) {
         // This is read before the selection is overwritten, so a first tap on an unselected row
         // only selects it.
         boolean wasSelected = this.list.selectedIndex == this.index;
         this.list.selectedIndex = this.index;
         AudioManager.playSound(3);

         for(int i = 0; i < this.list.worldButtons.size(); ++i) {
            Button worldButton = (Button)this.list.worldButtons.get(i);
            worldButton.setChecked(i == this.list.selectedIndex);
         }

         this.list.updatePlayButton();
         long now = System.currentTimeMillis();
         // a second tap on the selected entry within 380 ms enters it
         if (wasSelected && now - this.tapTimes[0] < 380L && this.index >= 0 && this.index < this.list.worlds.size()) {
            SavedCharacter character = (SavedCharacter)this.list.worlds.get(this.index);
            this.list.enterWorld(character);
         }

         // Every accepted tap is recorded, so the next tap is timed from this one.
         this.tapTimes[0] = now;
      }
   }
}

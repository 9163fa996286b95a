/*
 * Opens the selected entry on click. It does nothing when no entry is selected or the index is
 * outside worlds, so a stale index after a deletion cannot reach the list.
 */
package app.ui;

import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.utils.ChangeListener;

final class OpenSelectedListener extends ChangeListener {
   final MenuScreen list;

   OpenSelectedListener(MenuScreen list) {
      this.list = list;
   }

   @Override
   public final void changed(ChangeEvent event, Actor actor) {
      if (this.list.selectedIndex >= 0 && this.list.selectedIndex < this.list.worlds.size()) {
         AudioManager.playSound(3);
         SavedCharacter character = (SavedCharacter)this.list.worlds.get(this.list.selectedIndex);
         this.list.enterWorld(character);
      }

   }
}

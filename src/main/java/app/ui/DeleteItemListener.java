/*
 * Deletes one saved character after the player confirms in a dialog. The row index is fixed at
 * construction; the confirm callback removes that row from the screen's list and from the saved
 * settings, saves the settings, shifts the selection and rebuilds the rows.
 */
package app.ui;

import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.InputListener;
import com.badlogic.gdx.scenes.scene2d.Stage;

final class DeleteItemListener extends InputListener {
   final int index;
   final MenuScreen list;

   DeleteItemListener(MenuScreen list, int index) {
      this.list = list;
      this.index = index;
   }

   @Override
   public final boolean touchDown(InputEvent event, float x, float y, int pointer, int button) {
      event.stop();
      AudioManager.playSound(3);
      ClientGame game = this.list.game;
      Stage stage = this.list.stage;
      int removed = this.index;
      // The removal runs only if the dialog calls back. worlds and savedCharacters are removed at
      // the same index, so the two lists must stay parallel.
      OptionsMenus.confirmDelete(game, stage, () -> {
         this.list.worlds.remove(removed);
         this.list.game.settings.savedCharacters.remove(removed);
         ConfigManager.saveSettings(this.list.game.settings);
         // If the selected row was deleted, the selection is cleared to -1, and the next test then
         // skips it. If the selection was below the deleted row, it moves up by one: with row 4
         // selected, deleting row 2 leaves row 3 selected.
         if (this.list.selectedIndex == removed) {
            this.list.selectedIndex = -1;
         }

         if (this.list.selectedIndex > removed) {
            --this.list.selectedIndex;
         }

         this.list.reloadWorlds();
      });
      return true;
   }
}

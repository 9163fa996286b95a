/*
 * Keyboard control for the world list. Escape or Back leaves the application, Enter opens the
 * selected entry, and Up and Down move the selection. When a root actor exists, leaving is
 * animated: the dimmer fades to transparent over 0.2 s, the root slides to the viewport's right
 * edge over 0.3 s, and then Gdx.app.exit runs. Without a root, it exits at once. Any other key
 * returns false, so other listeners can handle it.
 */
package app.ui;

import com.badlogic.gdx.Input.Keys;
import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.InputListener;
import com.badlogic.gdx.scenes.scene2d.actions.Actions;
import com.badlogic.gdx.scenes.scene2d.ui.Button;

final class KeyNavListener2 extends InputListener {
   final MenuScreen list;

   KeyNavListener2(MenuScreen list) {
      this.list = list;
   }

   @Override
   public final boolean keyDown(InputEvent event, int keycode) {
      if (keycode == Keys.ESCAPE || keycode == Keys.BACK) {
         MenuScreen screen = this.list;
         Runnable onExit = Gdx.app::exit;
         if (screen.root == null) {
            if (onExit != null) {
               onExit.run();
            }
         } else {
            if (screen.dimmer != null) {
               // The dimmer fades to fully transparent black, so it vanishes while the root slides
               // away.
               screen.dimmer.addAction(Actions.color(new Color(0.0F, 0.0F, 0.0F, 0.0F), 0.2F));
            }

            float worldWidth = screen.stage.getViewport().getWorldWidth();
            float rootY = screen.root.getY();
            AudioManager.playSound(2);
            screen.root.addAction(Actions.sequence(Actions.moveTo(worldWidth, rootY, 0.3F), Actions.run(onExit)));
         }

         return true;
      } else if ((keycode == Keys.ENTER || keycode == Keys.NUMPAD_ENTER) && this.list.playButton != null && !this.list.playButton.isDisabled() && this.list.selectedIndex >= 0 && this.list.selectedIndex < this.list.worlds.size()) {
         AudioManager.playSound(3);
         SavedCharacter character = (SavedCharacter)this.list.worlds.get(this.list.selectedIndex);
         this.list.enterWorld(character);
         return true;
      } else {
         Button button;
         if (keycode == Keys.DOWN && !this.list.worlds.isEmpty()) {
            // From no selection (-1), Down goes to 0. Row 2 of 5 goes to 3. The last row, 4, stays
            // at 4 with no sound, yet the key is still consumed.
            int next = this.list.selectedIndex < 0 ? 0 : Math.min(this.list.selectedIndex + 1, this.list.worlds.size() - 1);
            if (next != this.list.selectedIndex) {
               this.list.selectedIndex = next;
               AudioManager.playSound(3);

               // Re-checking every button keeps only the newly selected row checked.
               for(int i = 0; i < this.list.worldButtons.size(); ++i) {
                  button = (Button)this.list.worldButtons.get(i);
                  button.setChecked(i == this.list.selectedIndex);
               }

               this.list.updatePlayButton();
            }

            return true;
         } else if (keycode == Keys.UP && !this.list.worlds.isEmpty() && this.list.selectedIndex > 0) {
            --this.list.selectedIndex;
            AudioManager.playSound(3);

            for(int i = 0; i < this.list.worldButtons.size(); ++i) {
               button = (Button)this.list.worldButtons.get(i);
               button.setChecked(i == this.list.selectedIndex);
            }

            this.list.updatePlayButton();
            return true;
         } else {
            return false;
         }
      }
   }
}

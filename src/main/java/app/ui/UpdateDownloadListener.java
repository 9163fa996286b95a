/*
 * Starts the update download when the update button is clicked. The button is disabled and
 * relabelled before downloadUpdate receives it.
 */
package app.ui;

import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.ui.TextButton;
import com.badlogic.gdx.scenes.scene2d.utils.ChangeListener;

final class UpdateDownloadListener extends ChangeListener {
   final TextButton button;
   final String bundle;
   final MenuScreen list;

   UpdateDownloadListener(MenuScreen list, TextButton button, String bundle) {
      this.list = list;
      this.button = button;
      this.bundle = bundle;
   }

   @Override
   public final void changed(ChangeEvent event, Actor actor) {
      AudioManager.playSound(3);
      // Disabling the button first stops a second click from starting another download while
      // connecting. The label uses the language passed in as bundle and falls back to English
      // text.
      this.button.setDisabled(true);
      String label;
      if ((label = Assets.translate(this.bundle, "id_update_connecting")) == null) {
         label = "Connecting...";
      }

      this.button.setText(label);
      this.list.downloadUpdate(this.button);
   }
}

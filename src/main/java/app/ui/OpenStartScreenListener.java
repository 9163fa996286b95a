/*
 * Switches to VocationSelectScreen on click, passing on the screen's game, store and connection
 * after playing the click sound.
 */
package app.ui;

import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.utils.ChangeListener;

final class OpenStartScreenListener extends ChangeListener {
   final MenuScreen list;

   OpenStartScreenListener(MenuScreen list) {
      this.list = list;
   }

   @Override
   public final void changed(ChangeEvent event, Actor actor) {
      AudioManager.playSound(3);
      this.list.game.setScreen(new VocationSelectScreen(this.list.game, this.list.store, this.list.connection));
   }
}

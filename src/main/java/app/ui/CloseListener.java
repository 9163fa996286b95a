/*
 * When its widget fires a change event, plays sound 3 and closes the login screen.
 */
package app.ui;

import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.utils.ChangeListener;

final class CloseListener extends ChangeListener {
   final LoginScreen screen;

   CloseListener(LoginScreen loginScreen) {
      this.screen = loginScreen;
   }

   public final void changed(ChangeListener.ChangeEvent event, Actor actor) {
      AudioManager.playSound(3);
      this.screen.close();
   }
}

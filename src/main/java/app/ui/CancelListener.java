/*
 * When its widget fires a change event, such as a button click, plays a sound and closes the login
 * screen.
 */
package app.ui;

import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.utils.ChangeListener;

final class CancelListener extends ChangeListener {
   final LoginScreen screen;

   CancelListener(LoginScreen loginScreen) {
      this.screen = loginScreen;
   }

   public final void changed(ChangeListener.ChangeEvent event, Actor actor) {
      AudioManager.playSound(2);
      this.screen.close();
   }
}

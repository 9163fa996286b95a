/*
 * When its widget fires a change event, plays sound 3 and calls submit() to confirm the status
 * shown on the login screen.
 */
package app.ui;

import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.utils.ChangeListener;

final class SubmitListener extends ChangeListener {
   final LoginScreen screen;

   SubmitListener(LoginScreen loginScreen) {
      this.screen = loginScreen;
   }

   public final void changed(ChangeListener.ChangeEvent event, Actor actor) {
      AudioManager.playSound(3);
      this.screen.submit();
   }
}

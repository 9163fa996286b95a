/*
 * Closes the login screen when Escape or the Back key reaches the stage, playing a sound first;
 * any other key is left unconsumed for other listeners.
 */
package app.ui;

import com.badlogic.gdx.Input.Keys;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.InputListener;

final class BackKeyListener2 extends InputListener {
   final LoginScreen screen;

   BackKeyListener2(LoginScreen loginScreen) {
      this.screen = loginScreen;
   }

   public final boolean keyDown(InputEvent event, int keycode) {
      // Returning true consumes the key.
      if(keycode == Keys.ESCAPE || keycode == Keys.BACK) {
         AudioManager.playSound(3);
         this.screen.close();
         return true;
      } else {
         return false;
      }
   }
}

package app.ui;

import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.InputListener;

final class BackKeyListener2 extends InputListener {
   final LoginScreen screen;

   BackKeyListener2(LoginScreen loginScreen) {
      this.screen = loginScreen;
   }

   public final boolean keyDown(InputEvent event, int keycode) {
      // 111 and 4 are libGDX Keys.ESCAPE and Keys.BACK. Returning true consumes the key.
      if(keycode == 111 || keycode == 4) {
         AudioManager.playSound(3);
         this.screen.close();
         return true;
      } else {
         return false;
      }
   }
}

/*
 * Plays the click sound and asks the owning LoginScreen to submit whenever the attached widget
 * fires a change event.
 */
package app.ui;

import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.utils.ChangeListener;

final class OwnerRefreshListener extends ChangeListener {
   final LoginScreen owner;

   OwnerRefreshListener(LoginScreen owner) {
      this.owner = owner;
   }

   @Override
   public final void changed(ChangeEvent event, Actor actor) {
      AudioManager.playSound(3);
      this.owner.submit();
   }
}

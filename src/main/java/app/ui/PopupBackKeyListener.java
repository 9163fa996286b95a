/*
 * Sends Escape and the Back key to the popup's goBack, which runs its back callback; other keys
 * return false and pass on. show adds this listener to the root and gives the root keyboard focus.
 */
package app.ui;

import com.badlogic.gdx.Input.Keys;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.InputListener;

public final class PopupBackKeyListener extends InputListener {
    final Popup popup;

    public PopupBackKeyListener(Popup popup) {
      this.popup = popup;
    }

    @Override
    public final boolean keyDown(InputEvent event, int keycode) {
      // Returning true consumes the key.
      if (keycode != Keys.ESCAPE && keycode != Keys.BACK) {
        return false;
      } else {
        this.popup.goBack();
        return true;
      }
    }
  }

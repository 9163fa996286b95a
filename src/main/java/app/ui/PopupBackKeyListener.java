package app.ui;

import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.InputListener;

public final class PopupBackKeyListener extends InputListener {
    final Popup popup;

    public PopupBackKeyListener(Popup popup) {
      this.popup = popup;
    }

    @Override
    public final boolean keyDown(InputEvent event, int keycode) {
      // In libGDX 4 is Keys.BACK and 111 is Keys.ESCAPE. Returning true consumes the key.
      if (keycode != 111 && keycode != 4) {
        return false;
      } else {
        this.popup.goBack();
        return true;
      }
    }
  }

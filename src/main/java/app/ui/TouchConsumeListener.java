/*
 * Claims every touch-down by returning true, which marks the event handled and gives this listener
 * the rest of that touch.
 */
package app.ui;

import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.InputListener;

public final class TouchConsumeListener extends InputListener {
    final Popup popup;

    public TouchConsumeListener(Popup popup) {
      this.popup = popup;
    }

    @Override
    public final boolean touchDown(InputEvent event, float x, float y, int pointer, int button) {
      return true;
    }
  }

/*
 * Supplies a scene2d height equal to 30 percent of the sized actor's parent height minus offset.
 * It returns 100 while the actor has no parent.
 */
package app.ui;

import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.ui.Value;

public final class DialogHeightValue extends Value {
    final float offset;
    final Popup popup;

    public DialogHeightValue(Popup popup, float offset) {
      this.popup = popup;
      this.offset = offset;
    }

    @Override
    public final float get(Actor context) {
      if (context.getParent() == null) {
        return 100.0F;
      } else {
        // Example: a parent height of 510 and an offset of 60 give (510 - 60) * 0.3 = 135.
        return (context.getParent().getHeight() - this.offset) * 0.3F;
      }
    }
  }

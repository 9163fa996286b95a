/*
 * Click listener that calls goBack on the owning popup each time a click completes on the listened
 * actor.
 */
package app.ui;

import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;

public final class ActionClickListener4 extends ClickListener {
  final Popup owner;

  public ActionClickListener4(final Popup owner) {
    this.owner = owner;
  }

  @Override
  public final void clicked(final InputEvent e, final float x, final float y) {
    this.owner.goBack();
  }
}

/*
 * Gives a table a pressed look while it is touched, and runs the click callback only if the touch
 * stays within dragSlop of where it began. A drag, such as scrolling a list, therefore does not
 * count as a click. The highlight turns on at press and turns off when the touch moves too far or
 * ends.
 */
package app.ui;

import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.ui.Table;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;

final class PressHighlightListener extends ClickListener {
  private final Runnable onClick;
  private final Table target;
  private final int highlightMode;
  private final float dragSlop;
  private float pressX;
  private float pressY;
  private boolean dragged;

  PressHighlightListener(Runnable onClick, Table target, int highlightMode, float dragSlop) {
    this.onClick = onClick;
    this.target = target;
    this.highlightMode = highlightMode;
    this.dragSlop = dragSlop;
  }

  @Override
  public boolean touchDown(InputEvent event, float x, float y, int pointer, int button) {
    // Each press starts out undragged, measured from its own stage position.
    this.dragged = false;
    this.pressX = event.getStageX();
    this.pressY = event.getStageY();
    Dialogs.setTableBackground(this.target, this.highlightMode, true);
    return super.touchDown(event, x, y, pointer, button);
  }

  @Override
  public void touchDragged(InputEvent event, float x, float y, int pointer) {
    // Distances use stage coordinates, so they do not change if the row itself moves. Example:
    // with dragSlop 10, a 12 pixel vertical move marks a drag.
    float dx = Math.abs(event.getStageX() - this.pressX);
    float dy = Math.abs(event.getStageY() - this.pressY);
    if (!this.dragged && (dx > this.dragSlop || dy > this.dragSlop)) {
      this.dragged = true;
      Dialogs.setTableBackground(this.target, this.highlightMode, false);
    }
    super.touchDragged(event, x, y, pointer);
  }

  @Override
  public void touchUp(InputEvent event, float x, float y, int pointer, int button) {
    Dialogs.setTableBackground(this.target, this.highlightMode, false);
    super.touchUp(event, x, y, pointer, button);
  }

  @Override
  public void clicked(InputEvent event, float x, float y) {
    // A dragged touch skips the callback even if the click listener still reports a click.
    if (!this.dragged && this.onClick != null) {
      this.onClick.run();
    }
  }
}

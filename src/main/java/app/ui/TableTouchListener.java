/*
 * Gives a table press feedback and a click action: touch-down sets the active list-item
 * background, touch-up restores the idle one, and a completed click runs the supplied action.
 */
package app.ui;

import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.ui.Table;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;
import com.badlogic.gdx.scenes.scene2d.utils.NinePatchDrawable;

final class TableTouchListener extends ClickListener {
  final Table table;
  final Runnable action;
  final Popup owner;

  TableTouchListener(final Popup owner, final Table table, final Runnable action) {
    this.owner = owner;
    this.table = table;
    this.action = action;
  }

  @Override
  public final boolean touchDown(final InputEvent e, final float x, final float y, final int pointer, final int button) {
    // Each swap is skipped while its patch asset is null, leaving the current background in place.
    if (Assets.listItemActive != null) this.table.setBackground(new NinePatchDrawable(Assets.listItemActive));
    // Returning the parent result keeps ClickListener tracking the press so clicked can fire.
    return super.touchDown(e, x, y, pointer, button);
  }

  @Override
  public final void touchUp(final InputEvent e, final float x, final float y, final int pointer, final int button) {
    if (Assets.listItemIdle != null) this.table.setBackground(new NinePatchDrawable(Assets.listItemIdle));
    super.touchUp(e, x, y, pointer, button);
  }

  @Override
  public final void clicked(final InputEvent e, final float x, final float y) {
    if (this.action != null) this.action.run();
  }
}

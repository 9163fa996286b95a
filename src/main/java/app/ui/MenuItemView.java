/*
 * Gives access to a menu entry's view table, integer type and action.
 */
package app.ui;

import com.badlogic.gdx.scenes.scene2d.ui.Table;

interface MenuItemView {
  Table getView();

  int getType();

  Runnable getAction();
}

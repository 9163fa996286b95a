package app.ui;

import com.badlogic.gdx.math.Rectangle;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.ui.Table;
import com.badlogic.gdx.utils.SnapshotArray;

/**
 * Table that calls act() only on children overlapping its culling area. Children outside it get no
 * updates, so their actions wait until they overlap again.
 */
final class CullingTable extends Table {

  CullingTable() {
  }

  @Override
  public void act(float delta) {
    // A hidden table updates nothing, not even its own actions.
    if (!this.isVisible())
      return;

    Rectangle bounds = this.getCullingArea();
    if (bounds == null) {
      super.act(delta);
      return;
    }

    float minX = bounds.x;
    float maxX = bounds.x + bounds.width;
    float minY = bounds.y;
    float maxY = bounds.y + bounds.height;

    SnapshotArray<Actor> children = this.getChildren();
    // begin()/end() iterate over a snapshot, so children may be added or removed during act().
    // end() sits in finally so it still runs if act() throws.
    Actor[] array = children.begin();
    try {
      int i = 0;

      for (int n = children.size; i < n; ++i) {
        Actor a = array[i];
        float cx = a.getX();
        float cy = a.getY();
        float cw = a.getWidth();
        float ch = a.getHeight();

        // The comparisons are strict, so a child that only touches the edge still counts as
        // inside.
        if (cx + cw < minX || cx > maxX || cy + ch < minY || cy > maxY) {
          continue;
        }
        a.act(delta);
      }
    } finally {
      children.end();
    }
  }
}

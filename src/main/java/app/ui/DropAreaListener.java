/*
 * Claims every touch on its actor by returning true from touchDown. Because super is skipped,
 * ClickListener never tracks the press, so clicked never fires.
 */
package app.ui;

import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;

final class DropAreaListener extends ClickListener {
    final DepotWindow owner;

    DropAreaListener(DepotWindow owner) {
        this.owner = owner;
    }

    @Override
    public final boolean touchDown(InputEvent event, float x, float y, int pointer, int button) {
        return true;
    }
}

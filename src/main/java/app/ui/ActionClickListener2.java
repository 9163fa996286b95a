/*
 * Click handler that asks the owning DepotWindow to open its menu; it keeps no state beyond that
 * owner reference.
 */
package app.ui;

import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;

final class ActionClickListener2 extends ClickListener {
    final DepotWindow owner;

    ActionClickListener2(DepotWindow owner) {
        this.owner = owner;
    }

    @Override
    public final void clicked(InputEvent event, float x, float y) {
        owner.showMenu();
    }
}

/*
 * Click handler that moves the owner to its next page; any bounds checking is left to nextPage.
 */
package app.ui;

import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;

final class PageNextListener extends ClickListener {
    final DepotWindow owner;

    PageNextListener(DepotWindow owner) {
        this.owner = owner;
    }

    @Override
    public final void clicked(InputEvent event, float x, float y) {
        owner.nextPage();
    }
}

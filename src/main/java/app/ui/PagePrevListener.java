/*
 * Click handler that moves the owner to its previous page; any bounds checking is left to
 * prevPage.
 */
package app.ui;

import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;

final class PagePrevListener extends ClickListener {
    final DepotWindow owner;

    PagePrevListener(DepotWindow owner) {
        this.owner = owner;
    }

    @Override
    public final void clicked(InputEvent event, float x, float y) {
        owner.prevPage();
    }
}

/*
 * Click handler that requests a preview of its slot from the connection and then hides the owner's
 * popup.
 */
package app.ui;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;

final class PreviewClickListener extends ClickListener {
    final int slot;
    final DepotWindow owner;

    PreviewClickListener(DepotWindow owner, int slot) {
        this.owner = owner;
        this.slot = slot;
    }

    @Override
    public final void clicked(InputEvent event, float x, float y) {
        // A failed request is logged rather than thrown, so hidePopup still runs.
        try {
            owner.connection.requestPreview(slot);
        } catch (Exception e) {
            Gdx.app.error("GameUI", "Preview click", e);
        }
        owner.hidePopup();
    }
}

/*
 * Click handler that plays a click sound, asks the connection to take the item in its slot and
 * then hides the owner's popup.
 */
package app.ui;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;

final class TakeRequestListener extends ClickListener {
    final int slot;
    final DepotWindow owner;

    TakeRequestListener(DepotWindow owner, int slot) {
        this.owner = owner;
        this.slot = slot;
    }

    @Override
    public final void clicked(InputEvent event, float x, float y) {
        // Errors from the request are logged and swallowed, so the popup closes in every case.
        try {
            AudioManager.playSound(3);
            owner.connection.requestTake(slot);
        } catch (Exception e) {
            Gdx.app.error("GameUI", "Falha ao enviar RequestTake", e);
        }
        owner.hidePopup();
    }
}

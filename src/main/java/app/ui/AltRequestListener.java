/*
 * Click handler that plays a click sound and sends one action request through the owner's
 * connection.
 */
package app.ui;

import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;

final class AltRequestListener extends ClickListener {
    final DepotWindow owner;

    AltRequestListener(DepotWindow owner) {
        this.owner = owner;
    }

    @Override
    public final void clicked(InputEvent event, float x, float y) {
        // Clicks do nothing while the owner is locked or its window is shown, so neither the sound
        // nor the request goes out then.
        if (owner.locked || owner.isShown()) return;
        AudioManager.playSound(3);
        owner.connection.sendAction(0, 13);
    }
}

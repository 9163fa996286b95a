/*
 * Click handler that plays a click sound and sends one action request through the owner's
 * connection, with no lock or visibility check.
 */
package app.ui;

import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;

final class SendRequestListener extends ClickListener {
    final DepotWindow owner;

    SendRequestListener(DepotWindow owner) {
        this.owner = owner;
    }

    @Override
    public final void clicked(InputEvent event, float x, float y) {
        AudioManager.playSound(3);
        owner.connection.sendAction(0, 12);
    }
}

/*
 * Click handler for a depot popup entry that picks its request by mode. Modes 0 and 1 send a
 * two-byte packet of a code followed by the slot, and any other mode requests a preview of the
 * slot.
 */
package app.ui;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;

final class DepotActionListener extends ClickListener {
    final int mode;
    final int slot;
    final DepotWindow owner;

    DepotActionListener(DepotWindow owner, int mode, int slot) {
        this.owner = owner;
        this.mode = mode;
        this.slot = slot;
    }

    @Override
    public final void clicked(InputEvent event, float x, float y) {
        // Exceptions from sending are logged, and the popup is hidden either way.
        try {
            AudioManager.playSound(3);
            // Example: mode 0 with slot 5 writes the bytes 111 then 5.
            if (mode == 0) {
                PacketWriter packet = new PacketWriter();
                packet.writeByte(111);
                packet.writeByte(slot);
                owner.connection.sendPacket(packet.toBytes());
            } else if (mode == 1) {
                PacketWriter packet = new PacketWriter();
                packet.writeByte(131);
                packet.writeByte(slot);
                owner.connection.sendPacket(packet.toBytes());
            } else {
                owner.connection.requestPreview(slot);
            }
        } catch (Exception e) {
            Gdx.app.error("DepotActionListener", "Depot action failed for slot " + slot, e);
        }
        // The popup closes after every click, whether or not the send succeeded.
        owner.hidePopup();
    }
}

/*
 * Builds and sends a request carrying the panel's nine equipped ids when the Set button is
 * clicked. It then marks a request as pending on the session and calls its sent callback.
 */
package app.ui;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;

/** "Set" button — sends RequestSetOutfit. */
final class SetOutfitClickListener extends ClickListener {
    final OutfitShop screen;
    final OutfitPanel panel;

    SetOutfitClickListener(OutfitShop screen, OutfitPanel panel) {
        this.screen = screen;
        this.panel = panel;
    }

    @Override
    public final void clicked(InputEvent event, float x, float y) {
        try {
            // Opcode 0xAA followed by the nine equipped ids
            PacketWriter out = new PacketWriter();
            // The shorts after the opcode follow the order body, head, legs, hands, back, feet,
            // face, hair, tail, which differs from the panel's field order.
            out.writeByte(0xAA);
            // BODY
            out.writeShort(panel.equippedBody);
            // HEAD
            out.writeShort(panel.equippedHead);
            // LEGS
            out.writeShort(panel.equippedLegs);
            // HANDS
            out.writeShort(panel.equippedHands);
            // BACK
            out.writeShort(panel.equippedBack);
            // FEET
            out.writeShort(panel.equippedFeet);
            // FACE
            out.writeShort(panel.equippedFace);
            // HAIR
            out.writeShort(panel.equippedHair);
            // TAIL
            out.writeShort(panel.equippedTail);
            // The pending flag and callback come after send, so if send throws, neither runs and
            // only the log line below records the failure.
            screen.session.send(out.toBytes());
            screen.session.outfitRequestPending = true;
            screen.session.onOutfitRequestSent();
        } catch (Exception e) {
            // Any exception is caught and logged here, and the click ends without rethrowing.
            Gdx.app.error("OutfitShop0", "Falha ao enviar RequestSetOutfit", e);
        }
    }
}

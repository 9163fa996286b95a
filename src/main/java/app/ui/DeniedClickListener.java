/*
 * Plays sound 3 and sends message 0/141 over the panel's connection, but only while the panel is
 * not locked and isShown returns false.
 */
package app.ui;

import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;

final class DeniedClickListener extends ClickListener {
    DeniedClickListener(ChatPanel layoutEditable) {
        super();
        owner = layoutEditable;
    }

    @Override
    public final void clicked(InputEvent inputEvent, float f, float f2) {
        // The empty statement lets the allowed case fall through; any other state returns before
        // the sound plays.
        if (!owner.locked && !owner.isShown()) ;
        else return;
        AudioManager.playSound(3);
        owner.connection.send(0, 141);
    }

    ChatPanel owner;
}

/*
 * Sends message 0/13 over the panel's connection on click, but only while the panel is not locked
 * and isShown returns false; unlike the 141 listener, it plays no sound.
 */
package app.ui;

import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;

final class SendMessageClickListener extends ClickListener {
    SendMessageClickListener(ChatPanel layoutEditable) {
        super();
        owner = layoutEditable;
    }

    @Override
    public final void clicked(InputEvent inputEvent, float f, float f2) {
        if (!owner.locked && !owner.isShown()) ;
        else return;
        owner.connection.send(0, 13);
    }

    ChatPanel owner;
}

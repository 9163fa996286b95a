/*
 * Click listener whose only effect is to call closeChat on the owning chat panel.
 */
package app.ui;

import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;

final class ResetClickListener extends ClickListener {
    ResetClickListener(ChatPanel layoutEditable) {
        super();
        owner = layoutEditable;
    }

    @Override
    public final void clicked(InputEvent inputEvent, float f, float f2) {
        if (owner.context.cache != null) {
            ChatHost host = owner.context.cache;
        }
        owner.closeChat();
    }

    ChatPanel owner;
}

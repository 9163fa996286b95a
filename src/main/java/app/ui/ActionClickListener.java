package app.ui;

import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;

final class ActionClickListener extends ClickListener {
    ActionClickListener(ChatPanel layoutEditable) {
        super();
        owner = layoutEditable;
    }

    @Override
    public final void clicked(InputEvent inputEvent, float f, float f2) {
        // Clicks do nothing unless a chat host is set; only then does openChat run.
        if (owner.context.cache != null) {
            ChatHost host = owner.context.cache;
            new ActionClickContext(this);
            owner.openChat();
            ChatHost currentHost = owner.context.cache;
            owner.inputField.getText();
        }
    }

    ChatPanel owner;
}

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
        // Clicks do nothing unless a chat host is set; only then does performAction run.
        if (owner.chatHost.host != null) {
            ChatHost host = owner.chatHost.host;
            new ActionClickContext(this);
            owner.performAction();
            ChatHost currentHost = owner.chatHost.host;
            owner.inputField.getText();
        }
    }

    ChatPanel owner;
}

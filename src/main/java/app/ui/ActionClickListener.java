package app.ui;

import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;

final class ActionClickListener extends ClickListener {
    ActionClickListener(LayoutEditable layoutEditable) {
        super();
        owner = layoutEditable;
    }

    @Override
    public final void clicked(InputEvent inputEvent, float f, float f2) {
        // Clicks do nothing unless a chat host is set; only then does performAction run.
        if (owner.chatHost.host != null) {
            ChatHandler host = owner.chatHost.host;
            new ActionClickContext(this);
            owner.performAction();
            ChatHandler currentHost = owner.chatHost.host;
            owner.inputField.getText();
        }
    }

    LayoutEditable owner;
}

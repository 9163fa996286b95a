/*
 * Click listener that asks the chat panel to refresh its messages, passing true; the click
 * position is ignored.
 */
package app.ui;

import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;

final class ShowClickListener extends ClickListener {
    ShowClickListener(ChatPanel layoutEditable) {
        super();
        owner = layoutEditable;
    }

    @Override
    public final void clicked(InputEvent inputEvent, float f, float f2) {
        owner.refreshMessages(true);
    }

    ChatPanel owner;
}

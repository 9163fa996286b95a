/*
 * On click, plays sound 3, empties the chat input field, closes the chat and then updates prompt
 * visibility, so that update runs after both the text and the chat state have changed.
 */
package app.ui;

import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;

final class ClearTextClickListener extends ClickListener {
    ClearTextClickListener(ChatPanel layoutEditable) {
        super();
        owner = layoutEditable;
    }

    @Override
    public final void clicked(InputEvent inputEvent, float f, float f2) {
        AudioManager.playSound(3);
        owner.inputField.setText("");
        if (owner.context.cache != null) {
            ChatHost host = owner.context.cache;
        }
        owner.closeChat();
        owner.updatePromptVisibility();
    }

    ChatPanel owner;
}

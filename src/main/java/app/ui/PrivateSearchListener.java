/*
 * Click handler that, only in private chat mode, opens the input field for entering a name. It
 * sets awaitingName, clears and enables the field, refreshes the prompt, style and private panel,
 * and gives the field keyboard focus.
 */
package app.ui;

import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;

final class PrivateSearchListener extends ClickListener {
    final DepotWindow owner;

    PrivateSearchListener(DepotWindow owner) {
        this.owner = owner;
    }

    @Override
    public final void clicked(InputEvent event, float x, float y) {
        if (owner.chatMode != ChatMode.PRIVATE) return;
        owner.updatePrivatePanel();
        owner.awaitingName = true;
        owner.inputField.setText("");
        owner.inputStack.setVisible(true);
        owner.inputField.setVisible(true);
        owner.inputField.setDisabled(false);
        owner.refreshPrompt();
        owner.updatePromptVisibility();
        owner.updateInputStyle();
        owner.updatePrivatePanel();
        // Focus is given last, after the field is visible and enabled.
        owner.stage.setKeyboardFocus(owner.inputField);
    }
}

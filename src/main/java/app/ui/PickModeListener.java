/*
 * On click, switches the window to GUILD chat, rebuilds the log for that mode, drops input focus,
 * then refreshes the prompt, its visibility and the private panel.
 */
package app.ui;

import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;

/** Seleciona o modo de chat da guilda. */
final class PickModeListener extends ClickListener {
    final DepotWindow window;
    PickModeListener(DepotWindow w){ this.window=w; }
    @Override public void clicked(InputEvent e, float x, float y){
        window.chatMode = ChatMode.GUILD; window.rebuildLog(); window.deactivateInput(); window.refreshPrompt(); window.updatePromptVisibility(); window.updatePrivatePanel();
    }
}

/*
 * On click, switches the window to GLOBAL chat, rebuilds the log for that mode, drops input focus,
 * then refreshes the prompt, its visibility and the private panel.
 */
package app.ui;

import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;

/** Seleciona o modo de chat global. */
final class BrushModeListener extends ClickListener {
    final DepotWindow window;
    BrushModeListener(DepotWindow w){ this.window=w; }
    @Override public void clicked(InputEvent e, float x, float y){
        window.chatMode = ChatMode.GLOBAL; window.rebuildLog(); window.deactivateInput(); window.refreshPrompt(); window.updatePromptVisibility(); window.updatePrivatePanel();
    }
}

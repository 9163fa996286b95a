/*
 * On click, switches the window to LOCAL chat, rebuilds the log for that mode, drops input focus,
 * then refreshes the prompt, its visibility and the private panel.
 */
package app.ui;

import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;

/** Seleciona o modo de chat local. */
final class EraserModeListener extends ClickListener {
    final DepotWindow window;
    EraserModeListener(DepotWindow w){ this.window=w; }
    @Override public void clicked(InputEvent e, float x, float y){
        window.chatMode = ChatMode.LOCAL; window.rebuildLog(); window.deactivateInput(); window.refreshPrompt(); window.updatePromptVisibility(); window.updatePrivatePanel();
    }
}

/*
 * On click, switches to PRIVATE chat and rebuilds the log. awaitingName becomes true only when
 * window.label is null, and the input is focused rather than deactivated before the prompt, its
 * visibility and the private panel are refreshed.
 */
package app.ui;

import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;

/** Seleciona o modo de chat privado. */
final class FillModeListener extends ClickListener {
    final DepotWindow window;
    FillModeListener(DepotWindow w){ this.window=w; }
    @Override public void clicked(InputEvent e, float x, float y){
        window.chatMode = ChatMode.PRIVATE; window.rebuildLog(); window.awaitingName = (window.label==null);
        window.focusInput(); window.refreshPrompt(); window.updatePromptVisibility(); window.updatePrivatePanel();
    }
}

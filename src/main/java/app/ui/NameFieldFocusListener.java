/*
 * Swaps the input field between its focused and normal styles when it gains or loses keyboard
 * focus, ignoring every other actor, then refreshes prompt visibility and input style.
 */
package app.ui;

import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.utils.FocusListener;

/** Troca o estilo do campo de texto ao ganhar/perder o foco. */
final class NameFieldFocusListener extends FocusListener {
    final DepotWindow window;
    NameFieldFocusListener(DepotWindow w){ this.window=w; }
    @Override public void keyboardFocusChanged(FocusEvent event, Actor actor, boolean focused){
        if (actor != window.inputField) return;
        if (focused) { window.inputField.setStyle(window.focusFieldStyle); } else { window.inputField.setStyle(window.fieldStyle); }
        // invalidate forces a fresh layout, since the new style can change the field's size.
        window.inputField.invalidate(); window.updatePromptVisibility(); window.updateInputStyle();
    }
}

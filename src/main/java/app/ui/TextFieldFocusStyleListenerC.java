/*
 * Applies focus styling to the screen's worldField and a background table. Gaining focus selects
 * the first style and the active patch, and losing focus selects the second style and the idle
 * patch.
 */
package app.ui;

import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.ui.Table;
import com.badlogic.gdx.scenes.scene2d.ui.TextField;
import com.badlogic.gdx.scenes.scene2d.utils.FocusListener;
import com.badlogic.gdx.scenes.scene2d.utils.NinePatchDrawable;

final class TextFieldFocusStyleListenerC extends FocusListener {
    TextFieldFocusStyleListenerC(AddCharacterScreen addCharacterScreen, TextField.TextFieldStyle textFieldStyle, TextField.TextFieldStyle textFieldStyle2, Table table) {
        super();
        screen = addCharacterScreen;
        focusedStyle = textFieldStyle;
        unfocusedStyle = textFieldStyle2;
        panel = table;
    }

    @Override
    public final void keyboardFocusChanged(FocusEvent focusEvent, Actor actor, boolean z) {
        // The field comes from the screen rather than the event's actor, so worldField must be
        // assigned before focus events arrive; each change allocates a fresh drawable.
        screen.worldField.setStyle(z ? focusedStyle : unfocusedStyle);
        panel.setBackground(new NinePatchDrawable(z ? Assets.userTextActivePatch : Assets.userTextIdlePatch));
    }

    TextField.TextFieldStyle focusedStyle, unfocusedStyle;
    Table panel;
    AddCharacterScreen screen;
}

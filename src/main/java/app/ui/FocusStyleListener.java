/*
 * Gives the password field a focused or idle look as keyboard focus enters or leaves the listened
 * actor, by swapping both the text style and the container's nine-patch background.
 */
package app.ui;

import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.ui.Table;
import com.badlogic.gdx.scenes.scene2d.ui.TextField;
import com.badlogic.gdx.scenes.scene2d.utils.FocusListener;
import com.badlogic.gdx.scenes.scene2d.utils.NinePatchDrawable;

final class FocusStyleListener extends FocusListener {
    final TextField.TextFieldStyle focusedStyle, unfocusedStyle;
    final Table container;
    final PasswordScreen owner;
    FocusStyleListener(PasswordScreen owner,
            TextField.TextFieldStyle focusedStyle, TextField.TextFieldStyle unfocusedStyle, Table container) {
        this.owner = owner;
        this.focusedStyle = focusedStyle;
        this.unfocusedStyle = unfocusedStyle;
        this.container = container;
    }
    @Override
    public final void keyboardFocusChanged(FocusEvent event, Actor actor, boolean focused) {
        // This targets the owner's passwordField, not the event's actor, so it restyles that field
        // wherever the listener is attached.
        owner.passwordField.setStyle(focused ? focusedStyle : unfocusedStyle);
        // A new NinePatchDrawable is built from the shared Assets patch on every focus change.
        container.setBackground(new NinePatchDrawable(focused ? Assets.userTextActivePatch : Assets.userTextIdlePatch));
    }
}

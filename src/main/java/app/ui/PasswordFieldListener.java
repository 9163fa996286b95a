/*
 * Keeps the password field's look in step with keyboard focus. Gaining focus switches the field to
 * the focused style and the background table to the active patch. Losing focus restores the normal
 * style and the idle patch.
 */
package app.ui;

import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.ui.Table;
import com.badlogic.gdx.scenes.scene2d.ui.TextField;
import com.badlogic.gdx.scenes.scene2d.utils.FocusListener;
import com.badlogic.gdx.scenes.scene2d.utils.NinePatchDrawable;

final class PasswordFieldListener extends FocusListener {
	/**
	 * The focused style comes first and the normal style second, so swapping the arguments inverts
	 * the highlight.
	 */
	PasswordFieldListener(OptionsScreen owner, TextField.TextFieldStyle focusedStyle, TextField.TextFieldStyle normalStyle, Table backgroundTable) {
		this.owner = owner;
		this.normalStyle = normalStyle;
		this.focusedStyle = focusedStyle;
		this.backgroundTable = backgroundTable;
	}

	final OptionsScreen owner;
	final TextField.TextFieldStyle normalStyle;
	final TextField.TextFieldStyle focusedStyle;
	final Table backgroundTable;

	@Override
	public final void keyboardFocusChanged(FocusEvent event, Actor actor, boolean focused) {
		this.owner.passwordField.setStyle(focused ? focusedStyle : normalStyle);
		this.backgroundTable.setBackground(new NinePatchDrawable(
				focused ? Assets.userTextActivePatch : Assets.userTextIdlePatch));
	}
}

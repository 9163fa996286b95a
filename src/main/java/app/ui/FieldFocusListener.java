/*
 * Switches a field's text style and its wrapper's nine-patch between active and idle as keyboard
 * focus changes.
 */
package app.ui;

import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.ui.Table;
import com.badlogic.gdx.scenes.scene2d.ui.TextField;
import com.badlogic.gdx.scenes.scene2d.utils.FocusListener;
import com.badlogic.gdx.scenes.scene2d.utils.NinePatchDrawable;

final class FieldFocusListener extends FocusListener {
	final Table wrapper;
	final TextField.TextFieldStyle activeNote, defaultNote;
	final AddCharacterScreen screen;

	FieldFocusListener(AddCharacterScreen s, TextField.TextFieldStyle active, TextField.TextFieldStyle base, Table w) {
		screen = s;
		activeNote = active;
		defaultNote = base;
		wrapper = w;
	}

	@Override
	public final void keyboardFocusChanged(FocusListener.FocusEvent ev, Actor a, boolean focused) {
		// The style always goes to the screen's current nameField rather than the actor in the
		// event, so this listener belongs to the name field; a new drawable is built on each
		// change.
		screen.nameField.setStyle(focused ? activeNote : defaultNote);
		wrapper.setBackground(new NinePatchDrawable(focused ? Assets.userTextActivePatch : Assets.userTextIdlePatch));
	}
}
